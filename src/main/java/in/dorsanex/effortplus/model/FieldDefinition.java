package in.dorsanex.effortplus.model;

import java.io.Serializable;

/**
 * The group configuration of a section under a form's group binding: a JSON object from team
 * type id to employee group id (see data.EntityStore.resolveGroupId).
 */
public class FieldDefinition implements Serializable {

    private final String config;

    public FieldDefinition(String config) {
        this.config = config;
    }

    public String getConfig() {
        return config;
    }
}
