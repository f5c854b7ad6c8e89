package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a sub-task a work spec offers (work_sub_tasks): works of another work spec
 * (workSpecId, filled with the form spec formSpecId) that may be created under a work of the
 * parent spec once its action parentActionSpecId is done. linkType LINK_REQUIRED makes a work of
 * linkedWorkSpecId a required link of the parent work. eligibleEmployeeIds (employees' emp_id,
 * comma-separated) limit who the sub-works may be assigned to; empty means anyone.
 */
public class SubTaskDto implements Serializable {

    /** linkType of a sub-task whose linked work must exist before the parent work is valid. */
    public static final int LINK_REQUIRED = 1;

    private Long id;
    private Long remoteId;
    private Long parentWorkSpecId;
    private Long parentActionSpecId;
    private Long workSpecId;
    private Long formSpecId;
    private String name;
    private Integer linkType;
    private Long linkedWorkSpecId;
    private Boolean creatable;
    private String eligibleEmployeeIds;
    private Integer displayOrder;
    private Boolean deleted;

    /**
     * Reads a sub-task from the server's JSON ("id" the server's id, the other keys the field
     * names). Returns null for null JSON.
     */
    public static SubTaskDto fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        SubTaskDto row = new SubTaskDto();
        row.remoteId = AppUtils.getJsonLong(json, "id");
        row.parentWorkSpecId = AppUtils.getJsonLong(json, "parentWorkSpecId");
        row.parentActionSpecId = AppUtils.getJsonLong(json, "parentActionSpecId");
        row.workSpecId = AppUtils.getJsonLong(json, "workSpecId");
        row.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        row.name = AppUtils.getJsonString(json, "name");
        row.linkType = AppUtils.getJsonInteger(json, "linkType");
        row.linkedWorkSpecId = AppUtils.getJsonLong(json, "linkedWorkSpecId");
        row.creatable = AppUtils.getJsonBoolean(json, "creatable");
        row.eligibleEmployeeIds = AppUtils.getJsonString(json, "eligibleEmployeeIds");
        row.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        row.deleted = AppUtils.getJsonBoolean(json, "deleted");
        return row;
    }

    /**
     * Reads the columns of a work_sub_tasks row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("parent_work_spec_id");
        this.parentWorkSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("parent_action_spec_id");
        this.parentActionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_spec_id");
        this.workSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        this.formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("name");
        this.name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("link_type");
        this.linkType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("linked_work_spec_id");
        this.linkedWorkSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("creatable");
        this.creatable = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("eligible_employee_ids");
        this.eligibleEmployeeIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("display_order");
        this.displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("deleted");
        this.deleted = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when the id is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (id != null) {
            values.put("_id", id);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "parent_work_spec_id", parentWorkSpecId);
        AppUtils.putLong(values, "parent_action_spec_id", parentActionSpecId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putString(values, "name", name);
        AppUtils.putInteger(values, "link_type", linkType);
        AppUtils.putLong(values, "linked_work_spec_id", linkedWorkSpecId);
        AppUtils.putBoolean(values, "creatable", creatable);
        AppUtils.putString(values, "eligible_employee_ids", eligibleEmployeeIds);
        AppUtils.putInteger(values, "display_order", displayOrder);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    public Long getId() {
        return id;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public Long getParentWorkSpecId() {
        return parentWorkSpecId;
    }

    public Long getParentActionSpecId() {
        return parentActionSpecId;
    }

    /** The sub-works' work spec id as text (the callers parse it), or null. */
    public String getWorkSpecId() {
        return workSpecId == null ? null : String.valueOf(workSpecId);
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public String getName() {
        return name;
    }

    public Integer getLinkType() {
        return linkType;
    }

    public Long getLinkedWorkSpecId() {
        return linkedWorkSpecId;
    }

    /** The employees (emp_id) the sub-works may be assigned to, comma-separated; null for anyone. */
    public String getEligibleEmployeeIds() {
        return eligibleEmployeeIds;
    }
}
