package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a field rule (table field_rules). A rule belongs to a field (fieldSpecId, or the
 * field's unique id) and reads another field (fieldKey: its identifier or unique id; fieldLabel
 * for the searches). Its kind says what it is for:
 * <ul>
 * <li>1: a condition on the other field's value (operator, comparison value) that, with the
 * field's other rules (join type 0 OR, else AND), triggers the first rule's action (0 show,
 * 1 hide and clear, 2 read-only, 3 colour) or outcome (sections: 1 hide);</li>
 * <li>2 pick on focus, 3 date (formula) on focus, 4 limit, 5 show/hide condition: the fields
 * named by fieldKey feed the field when it gets focus; target holds the expression or values;</li>
 * <li>6 colour: when the condition holds the field is shown in the colour (target, hex digits);
 * 7 reference check: the field's value is checked against the field it reads, target holding
 * the message.</li>
 * </ul>
 */
public class FieldRule implements Serializable {

    public static final int KIND_RULE = 1;
    public static final int KIND_PICK = 2;
    public static final int KIND_DATE = 3;
    public static final int KIND_LIMIT = 4;
    public static final int KIND_CONDITION = 5;
    public static final int KIND_COLOR = 6;
    public static final int KIND_REFERENCE = 7;

    private Long id;
    private Long formSpecId;
    private Long fieldSpecId;
    private String fieldUniqueId;
    private Integer kind;
    private Integer conditionType;
    private String fieldKey;
    private String fieldLabel;
    private Integer fieldType;
    private Integer joinType;
    private Integer operator;
    private String comparisonValue;
    private Integer action;
    private Integer outcome;
    private Boolean negated;
    private Boolean valueRequired;
    private Boolean visibilityRequired;
    private Boolean active;
    private String target;
    private Integer displayOrder;

    public static FieldRule fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FieldRule rule = new FieldRule();
        rule.id = AppUtils.getJsonLong(json, "id");
        rule.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        rule.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        rule.fieldUniqueId = AppUtils.getJsonString(json, "fieldUniqueId");
        rule.kind = AppUtils.getJsonInteger(json, "kind");
        rule.conditionType = AppUtils.getJsonInteger(json, "conditionType");
        rule.fieldKey = AppUtils.getJsonString(json, "fieldKey");
        rule.fieldLabel = AppUtils.getJsonString(json, "fieldLabel");
        rule.fieldType = AppUtils.getJsonInteger(json, "fieldType");
        rule.joinType = AppUtils.getJsonInteger(json, "joinType");
        rule.operator = AppUtils.getJsonInteger(json, "operator");
        rule.comparisonValue = AppUtils.getJsonString(json, "comparisonValue");
        rule.action = AppUtils.getJsonInteger(json, "action");
        rule.outcome = AppUtils.getJsonInteger(json, "outcome");
        rule.negated = AppUtils.getJsonBoolean(json, "negated");
        rule.valueRequired = AppUtils.getJsonBoolean(json, "valueRequired");
        rule.visibilityRequired = AppUtils.getJsonBoolean(json, "visibilityRequired");
        rule.active = AppUtils.getJsonBoolean(json, "active");
        rule.target = AppUtils.getJsonString(json, "target");
        rule.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        return rule;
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
        index = cursor.getColumnIndex("condition_type");
        conditionType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("field_key");
        fieldKey = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("field_label");
        fieldLabel = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("field_type");
        fieldType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("join_type");
        joinType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("operator");
        operator = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("comparison_value");
        comparisonValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("action");
        action = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("outcome");
        outcome = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("negated");
        negated = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("value_required");
        valueRequired = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("visibility_required");
        visibilityRequired = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("active");
        active = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("target");
        target = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("display_order");
        displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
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
        AppUtils.putInteger(values, "condition_type", conditionType);
        AppUtils.putString(values, "field_key", fieldKey);
        AppUtils.putString(values, "field_label", fieldLabel);
        AppUtils.putInteger(values, "field_type", fieldType);
        AppUtils.putInteger(values, "join_type", joinType);
        AppUtils.putInteger(values, "operator", operator);
        AppUtils.putString(values, "comparison_value", comparisonValue);
        AppUtils.putInteger(values, "action", action);
        AppUtils.putInteger(values, "outcome", outcome);
        AppUtils.putBoolean(values, "negated", negated);
        AppUtils.putBoolean(values, "value_required", valueRequired);
        AppUtils.putBoolean(values, "visibility_required", visibilityRequired);
        AppUtils.putBoolean(values, "active", active);
        AppUtils.putString(values, "target", target);
        AppUtils.putInteger(values, "display_order", displayOrder);
        return values;
    }

    /** The identifier or unique id of the field the rule reads. */
    public String getFieldKey() {
        return fieldKey;
    }

    /** The label of the field the rule reads (the searches find fields by label). */
    public String getFieldLabel() {
        return fieldLabel;
    }

    /** The type of the field the rule reads; 0 when not set. */
    public int getFieldType() {
        return fieldType == null ? 0 : fieldType;
    }

    /** How the rule joins the field's other rules: 0 OR, else AND. */
    public Integer getJoinType() {
        return joinType == null ? 0 : joinType;
    }

    /** The comparison (e.g. 21 equals, 23 is blank, 24 is not blank); 0 when not set. */
    public Integer getOperator() {
        return operator == null ? 0 : operator;
    }

    public String getComparisonValue() {
        return comparisonValue;
    }

    /** 0 show, 1 hide and clear, 2 read-only, 3 colour. */
    public Integer getAction() {
        return action == null ? 0 : action;
    }

    /** For a section: 1 hides it and clears its fields. */
    public Integer getOutcome() {
        return outcome == null ? 0 : outcome;
    }

    public boolean isNegated() {
        return Boolean.TRUE.equals(negated);
    }

    /** Whether the rule counts only once the field it reads has a value. */
    public boolean isValueRequired() {
        return Boolean.TRUE.equals(valueRequired);
    }

    /** Whether the rule counts only while the field it reads is shown. */
    public boolean isVisibilityRequired() {
        return Boolean.TRUE.equals(visibilityRequired);
    }

    /** Whether the rule counts only while the field it reads is enabled for the form. */
    public boolean isActive() {
        return Boolean.TRUE.equals(active);
    }

    public String getTarget() {
        return target;
    }
}
