package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Row model of a column of a saved customer sort order (table sort_columns): the sort key (a
 * customer field number "1"-"24", "111" for visited, or "F" for a customer-form field, fieldId),
 * and its direction (order 1 ascending, anything else descending).
 */
public class SortColumn implements Serializable {
    private String key;
    private Integer order;
    private Long fieldId;

    /**
     * Reads a row of sort_columns by column name.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("column_key");
        this.key = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("sort_direction");
        this.order = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("field_id");
        this.fieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    public String getKey() {
        return key;
    }

    public Integer getOrder() {
        return order;
    }

    public Long getFieldId() {
        return fieldId;
    }
}
