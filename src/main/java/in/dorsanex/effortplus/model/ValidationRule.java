/*
 * Carries one field validation rule between three forms: the server's JSON, a field_validations
 * row, and the ContentValues that write that row. fromJson reads camelCase keys and readFrom reads
 * snake_case columns. toContentValues writes the same columns readFrom reads, so a rule saved and
 * loaded again comes back field for field. No method checks the values or joins rules; the getters
 * hand them to callers. They turn a missing join type, operator or error level into 0, so callers
 * get a number instead of null.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a validation rule of a field (table field_validations): the field's value (or the
 * left value / left field / left formula) is compared by the operator with the right value or
 * the right field (identifier or unique id); operator 14 (between) also takes the second value or
 * field. A field's rules join in order (join type 0 OR, else AND); the first rule's message and
 * error level (2 a warning, else blocking) report a failure.
 */
public class ValidationRule implements Serializable {

    /**
     * Set from the JSON "id" as it is, so the row's _id is the id the server sent.
     */
    private Long id;
    private Long formSpecId;
    private Long fieldSpecId;
    /**
     * Boxed so that a missing value stays null here; getJoinType, getOperator and getErrorLevel
     * map that null to 0 only when it is read.
     */
    private Integer joinType;
    private Integer operator;
    private String message;
    private Integer errorLevel;
    private String leftValue;
    private String leftField;
    private String leftFormula;
    private String rightValue;
    private String rightField;
    private String secondValue;
    private String secondField;
    private Integer displayOrder;

    /**
     * Returns null for null JSON. Otherwise each field comes from the key of the same name, with
     * "id" going to id.
     */
    public static ValidationRule fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        ValidationRule rule = new ValidationRule();
        rule.id = AppUtils.getJsonLong(json, "id");
        rule.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        rule.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        rule.joinType = AppUtils.getJsonInteger(json, "joinType");
        rule.operator = AppUtils.getJsonInteger(json, "operator");
        rule.message = AppUtils.getJsonString(json, "message");
        rule.errorLevel = AppUtils.getJsonInteger(json, "errorLevel");
        rule.leftValue = AppUtils.getJsonString(json, "leftValue");
        rule.leftField = AppUtils.getJsonString(json, "leftField");
        rule.leftFormula = AppUtils.getJsonString(json, "leftFormula");
        rule.rightValue = AppUtils.getJsonString(json, "rightValue");
        rule.rightField = AppUtils.getJsonString(json, "rightField");
        rule.secondValue = AppUtils.getJsonString(json, "secondValue");
        rule.secondField = AppUtils.getJsonString(json, "secondField");
        rule.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        return rule;
    }

    /**
     * Each column is looked up by name. When the cursor lacks it (index -1) or holds NULL, the
     * field becomes null. A query that selects only some columns still loads, but the fields it
     * leaves out are cleared rather than kept from an earlier load.
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("join_type");
        joinType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("operator");
        operator = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("message");
        message = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("error_level");
        errorLevel = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("left_value");
        leftValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("left_field");
        leftField = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("left_formula");
        leftFormula = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("right_value");
        rightValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("right_field");
        rightField = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("second_value");
        secondValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("second_field");
        secondField = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("display_order");
        displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Returns the passed object when it is not null, so a caller can add more columns to it before
     * the write.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // The column names here match the ones readFrom looks up; renaming one on only one side
        // would leave that field null after a round trip.
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putInteger(values, "join_type", joinType);
        AppUtils.putInteger(values, "operator", operator);
        AppUtils.putString(values, "message", message);
        AppUtils.putInteger(values, "error_level", errorLevel);
        AppUtils.putString(values, "left_value", leftValue);
        AppUtils.putString(values, "left_field", leftField);
        AppUtils.putString(values, "left_formula", leftFormula);
        AppUtils.putString(values, "right_value", rightValue);
        AppUtils.putString(values, "right_field", rightField);
        AppUtils.putString(values, "second_value", secondValue);
        AppUtils.putString(values, "second_field", secondField);
        AppUtils.putInteger(values, "display_order", displayOrder);
        return values;
    }

    /** 0 OR, else AND. */
    public int getJoinType() {
        // Null becomes 0, so a rule stored without a join type counts as OR, not AND.
        return joinType == null ? 0 : joinType;
    }

    /** The comparison; 14 is "between" (right and second value). 0 when not set. */
    public int getOperator() {
        // A null operator reads as 0. Since 0 is not 14, a rule without an operator is never
        // treated as "between" and never takes the second value or field.
        return operator == null ? 0 : operator;
    }

    public String getMessage() {
        return message;
    }

    /** 2 a warning, else a blocking error. */
    public Integer getErrorLevel() {
        // Declared as Integer but never returns null. Null maps to 0, and since only 2 is a
        // warning, a rule with no error level is treated as blocking.
        return errorLevel == null ? 0 : errorLevel;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public String getLeftField() {
        return leftField;
    }

    public String getLeftFormula() {
        return leftFormula;
    }

    public String getRightValue() {
        return rightValue;
    }

    public String getRightField() {
        return rightField;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public String getSecondField() {
        return secondField;
    }
}
