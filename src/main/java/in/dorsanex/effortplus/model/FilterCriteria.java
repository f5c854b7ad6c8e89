package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a filtering criterion (table form_filtering_criterias): it narrows the records a
 * lookup field of a form spec offers. A criterion takes the value of another field on the form
 * being filled (the one whose identifier is fieldIdentifier, of spec targetFieldId) and keeps the
 * linked records whose field valueFieldId holds that value. type is 1 for a form field and 2 for
 * a table column.
 */
public class FilterCriteria implements Serializable {

    private Long id;
    private Long formSpecId;
    private Long fieldSpecId;
    private Integer type;
    private String fieldIdentifier;
    private Long targetFieldId;
    private Long valueFieldId;
    private Long attributeId;
    private Integer condition;
    /** The value taken from the form being filled; not stored. */
    private String value;

    public static FilterCriteria fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FilterCriteria criteria = new FilterCriteria();
        criteria.id = AppUtils.getJsonLong(json, "id");
        criteria.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        criteria.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        criteria.type = AppUtils.getJsonInteger(json, "type");
        criteria.fieldIdentifier = AppUtils.getJsonString(json, "referenceFieldExpressionId");
        criteria.targetFieldId = AppUtils.getJsonLong(json, "targetFieldSpecId");
        criteria.valueFieldId = AppUtils.getJsonLong(json, "valueFieldSpecId");
        criteria.attributeId = AppUtils.getJsonLong(json, "attributeId");
        criteria.condition = AppUtils.getJsonInteger(json, "condition");
        return criteria;
    }

    /**
     * Reads the columns of EffortProvider.FormFilteringCriterias.ALL_COLUMNS (by name).
     */
    public void readFrom(Cursor cursor, Context context) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("type");
        type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("reference_field_expression_id");
        fieldIdentifier = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("target_field_spec_id");
        targetFieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("value_field_spec_id");
        valueFieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("attribute_id");
        attributeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("condition");
        condition = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when id is set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putString(values, "reference_field_expression_id", fieldIdentifier);
        AppUtils.putLong(values, "target_field_spec_id", targetFieldId);
        AppUtils.putLong(values, "value_field_spec_id", valueFieldId);
        AppUtils.putLong(values, "attribute_id", attributeId);
        AppUtils.putInteger(values, "condition", condition);
        return values;
    }

    public Long getId() {
        return id;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public Integer getType() {
        return type;
    }

    /** The identifier of the field on the form being filled that supplies the value. */
    public String getFieldIdentifier() {
        return fieldIdentifier;
    }

    /** The field spec of the field that supplies the value. */
    public Long getTargetFieldId() {
        return targetFieldId;
    }

    /** The field spec, in the linked records, whose value must match. */
    public Long getValueFieldId() {
        return valueFieldId;
    }

    /** The attribute (of the target entity type) whose value must match, or null. */
    public Long getAttributeId() {
        return attributeId;
    }

    public Integer getCondition() {
        return condition;
    }

    /** The value to match, taken from the form being filled; null when that field is empty. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
