package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a field filter (table field_filters). Kind 1, the customer filter of a customer
 * picker: the customers offered are those of the type filter (with its condition), or those
 * matching the filter value in filter mode; a filter without a value takes it from its source
 * field (setFilterValue). Kind 2, a field that a list field (type 24) drives: when the list
 * field's value equals value (or always, for an empty value) the target field (getFieldId) is
 * reset, and the section (getSectionId) is refreshed. Kind 3, an option filter of a list or
 * employee picker: the option value it allows (getValue; empty allows none), the employee it
 * limits to, or a value taken from its source field.
 */
public class CustomerFilter implements Serializable {

    public static final int KIND_CUSTOMER = 1;
    public static final int KIND_LINK = 2;
    public static final int KIND_LIST = 3;

    private Long id;
    private Long formSpecId;
    private Long fieldSpecId;
    private String fieldUniqueId;
    private Integer kind;
    private String typeFilter;
    private String condition;
    private String sourceFieldKey;
    private String filterValue;
    private Integer filterMode;
    private Long targetFieldId;
    private String value;
    private Long sectionId;
    private Long employeeId;

    public static CustomerFilter fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        CustomerFilter filter = new CustomerFilter();
        filter.id = AppUtils.getJsonLong(json, "id");
        filter.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        filter.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        filter.fieldUniqueId = AppUtils.getJsonString(json, "fieldUniqueId");
        filter.kind = AppUtils.getJsonInteger(json, "kind");
        filter.typeFilter = AppUtils.getJsonString(json, "typeFilter");
        filter.condition = AppUtils.getJsonString(json, "condition");
        filter.sourceFieldKey = AppUtils.getJsonString(json, "sourceFieldKey");
        filter.filterValue = AppUtils.getJsonString(json, "filterValue");
        filter.filterMode = AppUtils.getJsonInteger(json, "filterMode");
        filter.targetFieldId = AppUtils.getJsonLong(json, "targetFieldId");
        filter.value = AppUtils.getJsonString(json, "value");
        filter.sectionId = AppUtils.getJsonLong(json, "sectionId");
        filter.employeeId = AppUtils.getJsonLong(json, "employeeId");
        return filter;
    }

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_unique_id");
        fieldUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("kind");
        kind = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("type_filter");
        typeFilter = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("condition");
        condition = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("source_field_key");
        sourceFieldKey = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("filter_value");
        filterValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("filter_mode");
        filterMode = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("target_field_id");
        targetFieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("value");
        value = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("section_id");
        sectionId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("employee_id");
        employeeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putString(values, "field_unique_id", fieldUniqueId);
        AppUtils.putInteger(values, "kind", kind);
        AppUtils.putString(values, "type_filter", typeFilter);
        AppUtils.putString(values, "condition", condition);
        AppUtils.putString(values, "source_field_key", sourceFieldKey);
        AppUtils.putString(values, "filter_value", filterValue);
        AppUtils.putInteger(values, "filter_mode", filterMode);
        AppUtils.putLong(values, "target_field_id", targetFieldId);
        AppUtils.putString(values, "value", value);
        AppUtils.putLong(values, "section_id", sectionId);
        AppUtils.putLong(values, "employee_id", employeeId);
        return values;
    }

    /** The customer type(s) offered (the picker's "typeFilter" extra). */
    public String getTypeFilter() {
        return typeFilter;
    }

    public String getCondition() {
        return condition;
    }

    /** The key (identifier, unique id or label) of the field a dynamic filter takes its value from. */
    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    /** The value customers are matched on (numeric text), or null. */
    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    /** How customers are matched on the filter value; 0 when not set. */
    public int getFilterMode() {
        return filterMode == null ? 0 : filterMode;
    }

    /** For a link: the field it resets. */
    public Long getFieldId() {
        return targetFieldId;
    }

    /** For a link: the list value it applies to; empty for every value. */
    public String getValue() {
        return value;
    }

    /** For a link: the section it refreshes. */
    public Long getSectionId() {
        return sectionId;
    }

    /** For an option filter: the employee it limits a picker to, or null. */
    public Long getEmployeeId() {
        return employeeId;
    }
}
