/*
 * Holds one work's status row and converts it three ways: from server JSON through fromJson, from
 * a database cursor through fromCursor, and into ContentValues through toContentValues. The cursor
 * and ContentValues sides use the same column names. fromJson also asks WorkRepository and
 * WorkStatusRepository to link the status to the local work and to an already stored row. The
 * Boolean fields may be null, and the is/should accessors read null as false. setDirty ties the
 * two sync flags together: marking the status dirty also marks it unsynced.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;

/**
 * Row model of a work's status, one per work (work_statuses): the action the work is at, that
 * action's form, and whether the work is completed or closed. Read from a cursor, written through
 * ContentValues, and built from the server's JSON.
 */
public class WorkStatus implements Serializable {

    /**
     * Local row id (_id). It is null until the row is stored, or until fromJson matches a stored
     * status for the same local work.
     */
    private Long id;
    private Long workId;
    /**
     * Local id of the work. It comes from "clientWorkId", or fromJson looks it up from workId; it
     * stays null when no local work is found.
     */
    private Long localWorkId;
    private Long workSpecId;
    private Long actionSpecId;
    private Long actionId;
    private Long currentActionId;
    private String actionName;
    private Integer actionStatus;
    /**
     * Local form id, stored as local_form_id and filled from the JSON key "clientFormId".
     */
    private Long formId;
    private Long checkInId;
    private Boolean completed;
    private Date completedTime;
    private Boolean closed;
    private Boolean checkOut;
    private Boolean formAssociated;
    private Boolean temporary;
    /**
     * Set to true by setDirty(true); fromJson always resets it to false.
     */
    private Boolean unsynced;
    /**
     * fromJson always resets this to false, whatever the JSON held.
     */
    private Boolean dirty;
    private Boolean deleted;
    private Date modifiedTime;

    /**
     * Builds the status from the server's JSON ("workId" is the server's work id). The local work
     * is found by that id, and a status already stored for it keeps its row id and its local form,
     * so saving updates that row. Returns null for null JSON.
     */
    public static WorkStatus fromJson(JSONObject json, Context ctx) {
        if (json == null) {
            return null;
        }
        WorkStatus workStatus = new WorkStatus();
        workStatus.workId = AppUtils.getJsonLong(json, "workId");
        workStatus.localWorkId = AppUtils.getJsonLong(json, "clientWorkId");
        workStatus.workSpecId = AppUtils.getJsonLong(json, "workSpecId");
        workStatus.actionSpecId = AppUtils.getJsonLong(json, "actionSpecId");
        workStatus.actionId = AppUtils.getJsonLong(json, "actionId");
        workStatus.currentActionId = AppUtils.getJsonLong(json, "currentActionId");
        workStatus.actionName = AppUtils.getJsonString(json, "actionName");
        workStatus.actionStatus = AppUtils.getJsonInteger(json, "actionStatus");
        workStatus.formId = AppUtils.getJsonLong(json, "clientFormId");
        workStatus.checkInId = AppUtils.getJsonLong(json, "checkInId");
        workStatus.completed = AppUtils.getJsonBoolean(json, "completed");
        workStatus.completedTime = AppUtils.getJsonDate(json, "completedTime");
        workStatus.closed = AppUtils.getJsonBoolean(json, "closed");
        workStatus.checkOut = AppUtils.getJsonBoolean(json, "checkOut");
        workStatus.formAssociated = AppUtils.getJsonBoolean(json, "formAssociated");
        workStatus.temporary = AppUtils.getJsonBoolean(json, "temporary");
        workStatus.unsynced = AppUtils.getJsonBoolean(json, "unsynced");
        workStatus.dirty = AppUtils.getJsonBoolean(json, "dirty");
        workStatus.deleted = AppUtils.getJsonBoolean(json, "deleted");
        workStatus.modifiedTime = AppUtils.getJsonDate(json, "modifiedTime");
        // Only when the JSON has no clientWorkId is the server work id mapped to a local one. A
        // lookup result of 0 is kept as null rather than as a local id.
        if (workStatus.localWorkId == null && workStatus.workId != null) {
            long localWorkId = WorkRepository.getInstance(ctx).getLocalId(workStatus.workId);
            workStatus.localWorkId = localWorkId == 0L ? null : Long.valueOf(localWorkId);
        }
        // A stored status for the same local work passes on its row id, so toContentValues writes
        // that _id. Its form id is used only when the JSON has none: for example, JSON without
        // clientFormId over a stored row with local_form_id 7 keeps 7.
        if (workStatus.localWorkId != null) {
            WorkStatus stored = WorkStatusRepository.getInstance(ctx).getWorkStatus(workStatus.localWorkId);
            if (stored != null) {
                workStatus.id = stored.id;
                if (workStatus.formId == null) {
                    workStatus.formId = stored.formId;
                }
            }
        }
        // These lines override the dirty and unsynced values read from the JSON, so a status built
        // from the server is not counted among rows with dirty = 'true'.
        workStatus.dirty = Boolean.FALSE;
        workStatus.unsynced = Boolean.FALSE;
        return workStatus;
    }

    /**
     * Reads the columns of a work_statuses row by name.
     */
    public void fromCursor(Cursor cursor) {
        // Each column is looked up by name. A column missing from the cursor (index below 0) or
        // holding SQL NULL leaves its field null, so a cursor with only some columns still fills
        // the fields it has.
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_id");
        this.workId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_work_id");
        this.localWorkId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_spec_id");
        this.workSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_spec_id");
        this.actionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_id");
        this.actionId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("current_action_id");
        this.currentActionId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_name");
        this.actionName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("action_status");
        this.actionStatus = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("local_form_id");
        this.formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("check_in_id");
        this.checkInId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("completed");
        // Boolean columns are read as text. Boolean.valueOf returns true only for "true" (ignoring
        // case), so a stored "1" or "yes" reads as false, and only NULL reads as null.
        this.completed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("completed_time");
        // Date columns are stored as text and parsed with DateUtils2.parseDateTime.
        this.completedTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("closed");
        this.closed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("check_out");
        this.checkOut = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("form_associated");
        this.formAssociated = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("temporary");
        this.temporary = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("unsynced");
        this.unsynced = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        this.dirty = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("deleted");
        this.deleted = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("modified_time");
        this.modifiedTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when id is set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // Leaving _id out when id is null lets the database assign a new row id on insert; when id
        // is set, that row id is written.
        if (id != null) {
            values.put("_id", id);
        }
        // These column names must match the ones fromCursor reads, or a round trip through the
        // database loses fields.
        AppUtils.putLong(values, "work_id", workId);
        AppUtils.putLong(values, "local_work_id", localWorkId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putLong(values, "action_spec_id", actionSpecId);
        AppUtils.putLong(values, "action_id", actionId);
        AppUtils.putLong(values, "current_action_id", currentActionId);
        AppUtils.putString(values, "action_name", actionName);
        AppUtils.putInteger(values, "action_status", actionStatus);
        // formId is written under local_form_id, the same column fromCursor reads it from.
        AppUtils.putLong(values, "local_form_id", formId);
        AppUtils.putLong(values, "check_in_id", checkInId);
        AppUtils.putBoolean(values, "completed", completed);
        AppUtils.putDate(values, "completed_time", completedTime);
        AppUtils.putBoolean(values, "closed", closed);
        AppUtils.putBoolean(values, "check_out", checkOut);
        AppUtils.putBoolean(values, "form_associated", formAssociated);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "unsynced", unsynced);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        return values;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The server's id of the work. */
    public Long getWorkId() {
        return workId;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    /** The action spec of the action the work is at. */
    public Long getActionSpecId() {
        return actionSpecId;
    }

    public void setActionSpecId(Long actionSpecId) {
        this.actionSpecId = actionSpecId;
    }

    public Long getActionId() {
        return actionId;
    }

    public Long getCurrentActionId() {
        return currentActionId;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public Integer getActionStatus() {
        return actionStatus;
    }

    /** The local id of the form filled for the current action. */
    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getCheckInId() {
        return checkInId;
    }

    public void setCheckInId(Long checkInId) {
        this.checkInId = checkInId;
    }

    /**
     * Never returns null: a null completed field reads as FALSE through isCompleted.
     */
    public Boolean getCompleted() {
        return Boolean.valueOf(isCompleted());
    }

    public boolean isCompleted() {
        return completed != null && completed.booleanValue();
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public Date getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(Date completedTime) {
        this.completedTime = completedTime;
    }

    /**
     * Returns a Boolean that is never null; a null closed field reads as FALSE.
     */
    public Boolean isClosed() {
        return Boolean.valueOf(closed != null && closed.booleanValue());
    }

    /** Whether reaching this status checks the employee out of the work. */
    public boolean shouldCheckOut() {
        return checkOut != null && checkOut.booleanValue();
    }

    public void setFormAssociated(Boolean formAssociated) {
        this.formAssociated = formAssociated;
    }

    /** Whether the server has not taken this status yet. */
    public boolean isUnsynced() {
        // A null unsynced field counts as synced.
        return unsynced != null && unsynced.booleanValue();
    }

    /**
     * Setting true also sets unsynced to true. Setting false or null leaves unsynced unchanged, so
     * clearing dirty does not by itself mark the status as synced.
     */
    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
        if (dirty != null && dirty.booleanValue()) {
            this.unsynced = Boolean.TRUE;
        }
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    @Override
    public String toString() {
        // Prints only the ids and the state flags, not every field.
        return "WorkStatus{id=" + id + ", localWorkId=" + localWorkId + ", workId=" + workId
                + ", actionSpecId=" + actionSpecId + ", formId=" + formId + ", completed=" + completed
                + ", closed=" + closed + ", dirty=" + dirty + "}";
    }
}
