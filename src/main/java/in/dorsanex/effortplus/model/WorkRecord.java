/*
 * Holds one work record row in memory and converts it to and from the work_records table. load
 * fills every field from a Cursor by column name, and toContentValues writes the same twelve
 * columns back through AppUtils helpers, with start and stop times stored as text and read back
 * through DateUtils2.parseDateTime. The setters let callers change a record between a load and a
 * write; nothing here checks the values or the order of calls, so any mix of set and unset fields
 * can be written.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of a work record (table work_records): one sign-in (start of work) to sign-out (stop),
 * with the sign-in and sign-out forms filled, the photo or media captured at sign-in, and the
 * pending media request id.
 */
public class WorkRecord implements Serializable {

    /**
     * Local row id, the _id column; it is kept apart from remoteId, which maps to the remote_id
     * column, and either may be null.
     */
    private Long id;
    private Long remoteId;
    private Date startTime;
    private Date stopTime;
    private Long signInFormId;
    private Long signOutFormId;
    private Long mediaId;
    private String mediaPath;
    private String imagePath;
    private String reason;
    private Long pendingId;
    private Boolean dirty;

    /**
     * Reads a row of its table by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        // getColumnIndex returns -1 for a column the cursor lacks, and the index < 0 test turns
        // that into null instead of an exception, so a query that selects only some columns still
        // loads, leaving the rest null.
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("start_time");
        // The time is stored as text, so whatever AppUtils.putDate writes must be text that
        // DateUtils2.parseDateTime accepts, or the start and stop times will not survive a write
        // followed by a load.
        this.startTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("stop_time");
        this.stopTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("sign_in_form_id");
        this.signInFormId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("sign_out_form_id");
        this.signOutFormId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("media_id");
        this.mediaId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("media_path");
        this.mediaPath = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("image_path");
        this.imagePath = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("reason");
        this.reason = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("pending_id");
        this.pendingId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("dirty");
        // Boolean.valueOf yields true only for the text "true" in any letter case, so the column
        // must hold that text; a stored 1 or "yes" loads as false.
        this.dirty = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // Because unset fields are left out, passing these values to an update changes only the
        // columns whose fields were set, so a record built from just an id and a stop time leaves
        // the other stored columns untouched.
        AppUtils.putLong(values, "_id", this.id);
        AppUtils.putLong(values, "remote_id", this.remoteId);
        AppUtils.putDate(values, "start_time", this.startTime);
        AppUtils.putDate(values, "stop_time", this.stopTime);
        AppUtils.putLong(values, "sign_in_form_id", this.signInFormId);
        AppUtils.putLong(values, "sign_out_form_id", this.signOutFormId);
        AppUtils.putLong(values, "media_id", this.mediaId);
        AppUtils.putString(values, "media_path", this.mediaPath);
        AppUtils.putString(values, "image_path", this.imagePath);
        AppUtils.putString(values, "reason", this.reason);
        AppUtils.putLong(values, "pending_id", this.pendingId);
        AppUtils.putBoolean(values, "dirty", this.dirty);
        return values;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStopTime() {
        return stopTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    public void setSignInFormId(Long signInFormId) {
        this.signInFormId = signInFormId;
    }

    public void setSignOutFormId(Long signOutFormId) {
        this.signOutFormId = signOutFormId;
    }

    public void setMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setPendingId(Long pendingId) {
        this.pendingId = pendingId;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }
}
