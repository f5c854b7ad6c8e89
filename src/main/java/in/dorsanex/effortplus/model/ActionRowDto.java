package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a reassignment rule of an action (action_assignment_rules): when the action ends,
 * the work goes to the employee held in the work's field assigneeFieldId if the rule's conditions
 * hold (each a condition on one field of the work: conditionType and value; joinType "0" ORs a
 * row into the result, any other value ANDs it), or always when autoAssign is 1.
 */
public class ActionRowDto implements Serializable {

    private Long id;
    private Long actionSpecId;
    private Long fieldSpecId;
    private Integer conditionType;
    private String value;
    private String joinType;
    private Integer autoAssign;
    private Long assigneeFieldId;
    private Integer displayOrder;

    /**
     * Reads a rule from the server's JSON ("id" the server's id, the other keys the field names).
     * Returns null for null JSON.
     */
    public static ActionRowDto fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ActionRowDto row = new ActionRowDto();
        row.id = AppUtils.getJsonLong(json, "id");
        row.actionSpecId = AppUtils.getJsonLong(json, "actionSpecId");
        row.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        row.conditionType = AppUtils.getJsonInteger(json, "conditionType");
        row.value = AppUtils.getJsonString(json, "value");
        row.joinType = AppUtils.getJsonString(json, "joinType");
        row.autoAssign = AppUtils.getJsonInteger(json, "autoAssign");
        row.assigneeFieldId = AppUtils.getJsonLong(json, "assigneeFieldId");
        row.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        return row;
    }

    /**
     * Reads the columns of an action_assignment_rules row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_spec_id");
        this.actionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        this.fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("condition_type");
        this.conditionType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("condition_value");
        this.value = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("join_type");
        this.joinType = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("auto_assign");
        this.autoAssign = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("assignee_field_spec_id");
        this.assigneeFieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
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
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putInteger(values, "condition_type", conditionType);
        AppUtils.putString(values, "condition_value", value);
        AppUtils.putString(values, "join_type", joinType);
        AppUtils.putInteger(values, "auto_assign", autoAssign);
        AppUtils.putLong(values, "assignee_field_spec_id", assigneeFieldId);
        AppUtils.putInteger(values, "display_order", displayOrder);
        return values;
    }

    public Long getActionSpecId() {
        return actionSpecId;
    }

    /** The work field the condition reads. */
    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public Integer getConditionType() {
        return conditionType;
    }

    /** The value the field is compared with. */
    public String getValue() {
        return value;
    }

    /** "0" ORs the row's condition into the result, any other value ANDs it. */
    public String getJoinType() {
        return joinType == null ? "1" : joinType;
    }

    /** 1 when the work is reassigned whatever the conditions say. */
    public long getAutoAssign() {
        return autoAssign == null ? 0L : autoAssign.longValue();
    }

    /** The work field holding the employee the work goes to. */
    public Long getAssigneeFieldId() {
        return assigneeFieldId;
    }
}
