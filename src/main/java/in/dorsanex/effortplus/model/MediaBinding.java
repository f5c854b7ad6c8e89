package in.dorsanex.effortplus.model;

import java.io.Serializable;

/**
 * A binding of a form from its spec's JSON: an action's binding (the dependency rules, as JSON,
 * that fill the form from the work's form) or the group binding of a form (its id).
 */
public class MediaBinding implements Serializable {

    private final Long id;
    private final String bindingJson;
    private final boolean available;

    public MediaBinding(Long id, String bindingJson, boolean available) {
        this.id = id;
        this.bindingJson = bindingJson;
        this.available = available;
    }

    public Long getId() {
        return id;
    }

    public String getBindingJson() {
        return bindingJson;
    }

    public boolean isAvailable() {
        return available;
    }
}
