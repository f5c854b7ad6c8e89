package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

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
    private Integer condition;
    /** The value taken from the form being filled; not stored. */
    private String value;

    public static FilterCriteria fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FilterCriteria criteria = new FilterCriteria();
        criteria.id = RowValues.getJsonLong(json, "id");
        criteria.formSpecId = RowValues.getJsonLong(json, "formSpecId");
        criteria.fieldSpecId = RowValues.getJsonLong(json, "fieldSpecId");
        criteria.type = RowValues.getJsonInteger(json, "type");
        criteria.fieldIdentifier = RowValues.getJsonString(json, "referenceFieldExpressionId");
        criteria.targetFieldId = RowValues.getJsonLong(json, "targetFieldSpecId");
        criteria.valueFieldId = RowValues.getJsonLong(json, "valueFieldSpecId");
        criteria.condition = RowValues.getJsonInteger(json, "condition");
        return criteria;
    }

    /**
     * Reads the columns of EffortProvider.FormFilteringCriterias.ALL_COLUMNS (by name).
     */
    public void readFrom(Cursor cursor, Context context) {
        id = RowValues.getLong(cursor, "_id");
        formSpecId = RowValues.getLong(cursor, "form_spec_id");
        fieldSpecId = RowValues.getLong(cursor, "field_spec_id");
        type = RowValues.getInteger(cursor, "type");
        fieldIdentifier = RowValues.getString(cursor, "reference_field_expression_id");
        targetFieldId = RowValues.getLong(cursor, "target_field_spec_id");
        valueFieldId = RowValues.getLong(cursor, "value_field_spec_id");
        condition = RowValues.getInteger(cursor, "condition");
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when id is set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        RowValues.putLong(values, "_id", id);
        RowValues.putLong(values, "form_spec_id", formSpecId);
        RowValues.putLong(values, "field_spec_id", fieldSpecId);
        RowValues.putInteger(values, "type", type);
        RowValues.putString(values, "reference_field_expression_id", fieldIdentifier);
        RowValues.putLong(values, "target_field_spec_id", targetFieldId);
        RowValues.putLong(values, "value_field_spec_id", valueFieldId);
        RowValues.putInteger(values, "condition", condition);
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
