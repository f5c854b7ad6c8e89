package in.dorsanex.effortplus.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The records of an entity type that pass a field's filter: the where clause they were found by
 * (a later search with the same clause reuses the result) and their local ids as text. The key
 * names the field the result is cached for.
 */
public class FilterResult implements Serializable {

    private final String whereClause;
    private final List<String> ids;
    private String key;

    public FilterResult(String whereClause, List<String> ids) {
        this.whereClause = whereClause;
        this.ids = ids == null ? new ArrayList<String>() : ids;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public List<String> getIds() {
        return ids;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
