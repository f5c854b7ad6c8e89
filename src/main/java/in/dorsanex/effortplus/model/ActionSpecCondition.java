package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a condition on the way from one action of a work to the next (action_spec_conditions):
 * the next action is offered only when its conditions hold. Conditions fold left to right; a
 * joinType of 0 ORs a condition into the result, any other value ANDs it.
 */
public class ActionSpecCondition implements Serializable {

    private Long id;
    private Long actionSpecId;
    private Long nextActionSpecId;
    private Integer type;
    private Integer conditionType;
    private Long fieldId;
    private Long fieldSpecId;
    private String operator;
    private String value;
    private Integer valueType;
    private Integer valueSource;
    private Integer source;
    private Integer formSource;
    private String target;
    private Integer joinType;
    private Integer displayOrder;

    /**
     * Reads a condition from the server's JSON ("id" the server's id, the other keys the field
     * names). Returns null for null JSON.
     */
    public static ActionSpecCondition fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ActionSpecCondition condition = new ActionSpecCondition();
        condition.id = AppUtils.getJsonLong(json, "id");
        condition.actionSpecId = AppUtils.getJsonLong(json, "actionSpecId");
        condition.nextActionSpecId = AppUtils.getJsonLong(json, "nextActionSpecId");
        condition.type = AppUtils.getJsonInteger(json, "type");
        condition.conditionType = AppUtils.getJsonInteger(json, "conditionType");
        condition.fieldId = AppUtils.getJsonLong(json, "fieldId");
        condition.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        condition.operator = AppUtils.getJsonString(json, "operator");
        condition.value = AppUtils.getJsonString(json, "value");
        condition.valueType = AppUtils.getJsonInteger(json, "valueType");
        condition.valueSource = AppUtils.getJsonInteger(json, "valueSource");
        condition.source = AppUtils.getJsonInteger(json, "source");
        condition.formSource = AppUtils.getJsonInteger(json, "formSource");
        condition.target = AppUtils.getJsonString(json, "target");
        condition.joinType = AppUtils.getJsonInteger(json, "joinType");
        condition.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        return condition;
    }

    /**
     * Reads the columns of an action_spec_conditions row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_spec_id");
        this.actionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("next_action_spec_id");
        this.nextActionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("type");
        this.type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("condition_type");
        this.conditionType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("field_id");
        this.fieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        this.fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("operator");
        this.operator = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("condition_value");
        this.value = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("value_type");
        this.valueType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("value_source");
        this.valueSource = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("source");
        this.source = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("form_source");
        this.formSource = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("target");
        this.target = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("join_type");
        this.joinType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("display_order");
        this.displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "action_spec_id", actionSpecId);
        AppUtils.putLong(values, "next_action_spec_id", nextActionSpecId);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putInteger(values, "condition_type", conditionType);
        AppUtils.putLong(values, "field_id", fieldId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putString(values, "operator", operator);
        AppUtils.putString(values, "condition_value", value);
        AppUtils.putInteger(values, "value_type", valueType);
        AppUtils.putInteger(values, "value_source", valueSource);
        AppUtils.putInteger(values, "source", source);
        AppUtils.putInteger(values, "form_source", formSource);
        AppUtils.putString(values, "target", target);
        AppUtils.putInteger(values, "join_type", joinType);
        AppUtils.putInteger(values, "display_order", displayOrder);
        return values;
    }

    /** The action the condition leads from. */
    public Long getActionSpecId() {
        return actionSpecId;
    }

    /** The action the condition leads to. */
    public Long getNextActionSpecId() {
        return nextActionSpecId;
    }

    /** 1 for a condition on a field value. */
    public Integer getType() {
        return type;
    }

    /** With value type -1, 0 is "the linked works of target are completed". */
    public Integer getConditionType() {
        return conditionType;
    }

    /** The field (of the form spec) whose value is tested. */
    public Long getFieldId() {
        return fieldId;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    /** The comparison, such as "=", "!=", "<", ">", "contains". */
    public String getOperator() {
        return operator;
    }

    /** The value compared with. */
    public String getValue() {
        return value;
    }

    public Integer getValueType() {
        return valueType;
    }

    /** 1 reads the field from the work's own form instead of the action's form. */
    public Integer getValueSource() {
        return valueSource;
    }

    public Integer getSource() {
        return source;
    }

    public Integer getFormSource() {
        return formSource;
    }

    /** For a linked-works condition, the work spec id of the linked works. */
    public String getTarget() {
        return target;
    }

    /** 0 ORs the condition into the result, any other value ANDs it; unset reads as AND. */
    public Integer getJoinType() {
        return joinType == null ? Integer.valueOf(1) : joinType;
    }

    @Override
    public String toString() {
        return "ActionSpecCondition{actionSpecId=" + actionSpecId + ", nextActionSpecId=" + nextActionSpecId
                + ", type=" + type + ", fieldId=" + fieldId + ", operator='" + operator + "', value='" + value
                + "', joinType=" + joinType + "}";
    }
}
