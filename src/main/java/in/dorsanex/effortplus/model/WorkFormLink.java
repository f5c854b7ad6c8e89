package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a link between a work and a form filled for it outside its actions, such as an
 * attachment form (work_form_links). workId is the local work id.
 */
public class WorkFormLink implements Serializable {

    private Long id;
    private Long remoteId;
    private Long remoteWorkId;
    private Long workId;
    private Long localFormId;
    private Boolean deleted;
    private Boolean dirty;
    private Boolean linked;

    /**
     * Reads the row from the server's JSON ("id" the server's id, "workId" the server's work id,
     * the other keys the field names). The local ids are not known to the server and stay unset
     * unless it echoes them ("clientSideId", "clientWorkId"). Returns null for null JSON.
     */
    public static WorkFormLink fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        WorkFormLink row = new WorkFormLink();
        row.remoteId = AppUtils.getJsonLong(json, "id");
        row.id = AppUtils.getJsonLong(json, "clientSideId");
        row.remoteWorkId = AppUtils.getJsonLong(json, "workId");
        row.deleted = AppUtils.getJsonBoolean(json, "deleted");
        row.dirty = AppUtils.getJsonBoolean(json, "dirty");
        row.workId = AppUtils.getJsonLong(json, "clientWorkId");
        row.localFormId = AppUtils.getJsonLong(json, "clientFormId");
        row.linked = AppUtils.getJsonBoolean(json, "linked");
        row.dirty = Boolean.FALSE;
        return row;
    }

    /**
     * Reads the columns of a row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_id");
        this.remoteWorkId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_work_id");
        this.workId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_form_id");
        this.localFormId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("deleted");
        this.deleted = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        this.dirty = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("linked");
        this.linked = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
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
        AppUtils.putLong(values, "work_id", remoteWorkId);
        AppUtils.putLong(values, "local_work_id", workId);
        AppUtils.putLong(values, "local_form_id", localFormId);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "linked", linked);
        return values;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getWorkId() {
        return workId;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public Long getLocalFormId() {
        return localFormId;
    }

    public void setLocalFormId(Long localFormId) {
        this.localFormId = localFormId;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /** Whether the form was filled as the work's linked (follow-up) form. */
    public void setLinked(Boolean linked) {
        this.linked = linked;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }
}
