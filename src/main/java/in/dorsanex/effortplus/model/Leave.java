/*
 * Holds one leave request as it moves between the leaves table and the rest of the app. load fills
 * the fields from a cursor row, the setters change them, and toContentValues turns them back into
 * column values for an insert or update. Columns and fields are matched by name, so a cursor that
 * selects only some columns leaves the other fields null, and those null fields are then left out
 * when writing.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of a leave request (table leaves): whose leave (employeeId), from when to when, who
 * approves it (approverId), why, and its status: 0 waiting for approval, 1 approved, -1 rejected,
 * 3 cancelled. Dirty while the server hasn't received the latest change.
 */
public class Leave implements Serializable {
    /**
     * These are the values of the status column. getStatus returns a boxed Integer that is null
     * when the column was NULL, so check it for null before comparing it with these ints, since
     * unboxing null throws NullPointerException.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_APPROVED = 1;
    public static final int STATUS_REJECTED = -1;
    public static final int STATUS_CANCELLED = 3;

    /**
     * localId maps to the row's _id and remoteId to the remote_id column; each is read and written
     * on its own, so either can be set without the other.
     */
    private Long localId;
    private Long remoteId;
    private Long employeeId;
    private Date startTime;
    private Date endTime;
    private Integer status;
    private Long approverId;
    private String reason;
    /**
     * These are held as Boolean so that null (not read or not set) stays distinct from false; load
     * yields null only for a missing or NULL column.
     */
    private Boolean dirty;
    private Boolean deleted;

    /**
     * Reads a row of leaves by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("employee_id");
        this.employeeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("start_time");
        // Both times are stored as text and parsed by DateUtils2.parseDateTime, so the column text
        // must be in a form that helper parses.
        this.startTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("end_time");
        this.endTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("status");
        this.status = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("approver_id");
        this.approverId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("reason");
        this.reason = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("dirty");
        // Boolean.valueOf(String) gives true only for the text "true" in any letter case; any
        // other stored text, such as "1", reads as false, while NULL reads as null.
        this.dirty = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("deleted");
        this.deleted = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        // Passing an existing ContentValues lets a caller add these columns to keys it already
        // holds; the same object is filled in place and returned.
        if (values == null) {
            values = new ContentValues();
        }
        // _id is put like any other column, so when localId is set the values carry the row id
        // along with the data.
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "employee_id", employeeId);
        AppUtils.putDate(values, "start_time", startTime);
        AppUtils.putDate(values, "end_time", endTime);
        AppUtils.putInteger(values, "status", status);
        AppUtils.putLong(values, "approver_id", approverId);
        AppUtils.putString(values, "reason", reason);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getApproverId() {
        return approverId;
    }

    public void setApproverId(Long approverId) {
        this.approverId = approverId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Boolean getDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
