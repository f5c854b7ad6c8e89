package in.dorsanex.effortplus.model;

import java.io.Serializable;

/**
 * A status of a workflow: its name and the id of its value.
 */
public class TypedValue implements Serializable {

    private final String name;
    private final Long valueId;

    public TypedValue(String name, Long valueId) {
        this.name = name;
        this.valueId = valueId;
    }

    public String getName() {
        return name;
    }

    public Long getValueId() {
        return valueId;
    }
}
