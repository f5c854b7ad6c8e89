package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a form recorded for the entity of a follow-up job (job_states): the local form
 * (localId, the row's key), the job's entity and whether the record is active.
 */
public class JobState implements Serializable {

    private Long localId;
    private Long entityId;
    private Boolean active;

    /**
     * Reads the columns of a job_states row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("entity_id");
        this.entityId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("active");
        this.active = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when the local
     * form id is set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "entity_id", entityId);
        AppUtils.putBoolean(values, "active", active);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /** The local id of the form the record is about. */
    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
