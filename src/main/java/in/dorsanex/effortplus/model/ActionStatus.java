/*
 * Carries one action_statuses row between SQLite and the rest of the app. fromCursor fills the
 * fields from a query row, the setters change them, and toContentValues turns them back into
 * column values for an insert or update. Both methods use the same sixteen column names, with
 * formId kept under local_form_id, so a row that is read and written back keeps its columns. Flags
 * and times are read back from the column text.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of one action performed on a work (action_statuses): the action spec, the form filled
 * for it, whether it is completed, and the check-in it was done under.
 */
public class ActionStatus implements Serializable {

    /**
     * The row's _id. It is null until the row has one, and while it is null toContentValues leaves
     * _id out of the values.
     */
    private Long localId;
    /**
     * The server's id for this action status. Nothing here sets it except fromCursor, which reads
     * it from remote_id.
     */
    private Long remoteId;
    /**
     * The local _id of the work the action was performed on, kept in local_work_id.
     */
    private Long localWorkId;
    private Long workSpecId;
    private Long actionSpecId;
    private Long formId;
    private Integer actionStatus;
    private Integer access;
    /**
     * May be null after fromCursor when the column is NULL or not selected. getCompleted turns
     * that null into false.
     */
    private Boolean completed;
    private Date completedTime;
    /**
     * The check-in the action was done under, and the check-in work row it belongs to. Only the
     * setters and fromCursor fill them.
     */
    private Long checkInId;
    private Long checkInWorkId;
    private Boolean performForce;
    private Boolean formAssociated;
    private Boolean dirty;
    private Date modifiedTime;

    /**
     * Reads the columns of an action_statuses row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        // Each column is looked up by name. getColumnIndex gives -1 when the query did not select
        // that column, and that case, like an SQL NULL, sets the field to null rather than reading
        // a 0. Any value the field held before is replaced.
        index = cursor.getColumnIndex("_id");
        this.localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_work_id");
        this.localWorkId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_spec_id");
        this.workSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_spec_id");
        this.actionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_form_id");
        this.formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_status");
        this.actionStatus = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("access");
        this.access = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("completed");
        // Flags come back from the column text. Boolean.valueOf gives true only for "true" in any
        // letter case, so "1" or "yes" reads as false.
        this.completed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("completed_time");
        // Times are parsed from text by DateUtils2.parseDateTime. The text AppUtils.putDate writes
        // and the text this parser reads must agree for a time to survive a write and a read.
        this.completedTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("check_in_id");
        this.checkInId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("check_in_work_id");
        this.checkInWorkId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("perform_force");
        this.performForce = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("form_associated");
        this.formAssociated = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        this.dirty = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("modified_time");
        this.modifiedTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when localId is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        // A caller may pass its own ContentValues to add these columns to. The same object is
        // filled and returned.
        if (values == null) {
            values = new ContentValues();
        }
        // _id is put directly and only when set, so an action status without a local id adds no
        // _id entry at all.
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "local_work_id", localWorkId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putLong(values, "action_spec_id", actionSpecId);
        // formId is written to local_form_id, the name fromCursor reads it from. Renaming one side
        // alone would lose the form link on the next read.
        AppUtils.putLong(values, "local_form_id", formId);
        AppUtils.putInteger(values, "action_status", actionStatus);
        AppUtils.putInteger(values, "access", access);
        AppUtils.putBoolean(values, "completed", completed);
        AppUtils.putDate(values, "completed_time", completedTime);
        AppUtils.putLong(values, "check_in_id", checkInId);
        AppUtils.putLong(values, "check_in_work_id", checkInWorkId);
        AppUtils.putBoolean(values, "perform_force", performForce);
        AppUtils.putBoolean(values, "form_associated", formAssociated);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getLocalWorkId() {
        return localWorkId;
    }

    public void setLocalWorkId(Long localWorkId) {
        this.localWorkId = localWorkId;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public Long getActionSpecId() {
        return actionSpecId;
    }

    public void setActionSpecId(Long actionSpecId) {
        this.actionSpecId = actionSpecId;
    }

    /** The local id of the form filled for the action. */
    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Integer getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(Integer actionStatus) {
        this.actionStatus = actionStatus;
    }

    /** How the action's form may be reached again: 2 or 3, as AccessRepository.setAccess stores it. */
    public Integer getAccess() {
        return access;
    }

    public Boolean getCompleted() {
        // Never returns null. An unset completed reads as false, so callers can unbox the result
        // directly.
        return Boolean.valueOf(completed != null && completed.booleanValue());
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

    public void setCheckInId(Long checkInId) {
        this.checkInId = checkInId;
    }

    public void setCheckInWorkId(Long checkInWorkId) {
        this.checkInWorkId = checkInWorkId;
    }

    public void setPerformForce(Boolean performForce) {
        this.performForce = performForce;
    }

    public void setFormAssociated(Boolean formAssociated) {
        this.formAssociated = formAssociated;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
