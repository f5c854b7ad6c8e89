package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Row model of a quick link's URL parameter (table quick_link_params): its name, and either a
 * static value or a field of the customer form (field type and field value, the field's id or
 * -100 for the customer number) whose value is sent, looked up when required; a mandatory one
 * must have a value.
 */
public class QuickLinkParam implements Serializable {
    private String paramName;
    private Integer fieldType;
    private String fieldValue;
    private String staticValue;
    private boolean isStatic;
    private boolean lookupRequired;
    private boolean mandatory;

    /**
     * Reads a row of quick_link_params by column name.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("name");
        this.paramName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("field_type");
        this.fieldType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("field_value");
        this.fieldValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("static_value");
        this.staticValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("is_static");
        this.isStatic = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("lookup_required");
        this.lookupRequired = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("mandatory");
        this.mandatory = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
    }

    public String getParamName() {
        return paramName;
    }

    public Integer getFieldType() {
        return fieldType;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public String getStaticValue() {
        return staticValue;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public boolean isLookupRequired() {
        return lookupRequired;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
