package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a job type (job_types): its name and whether the job list filter shows jobs of
 * this type.
 */
public class JobType implements Serializable {

    private Long id;
    private Long remoteId;
    private String name;
    private Boolean selected;

    /**
     * Reads a job type from the server's JSON ("id" the server's id). A new type is selected, so
     * the filter shows its jobs. Returns null for null JSON.
     */
    public static JobType fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        JobType jobType = new JobType();
        jobType.remoteId = AppUtils.getJsonLong(json, "id");
        jobType.name = AppUtils.getJsonString(json, "name");
        jobType.selected = Boolean.TRUE;
        return jobType;
    }

    /**
     * Reads the columns of a job_types row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("name");
        this.name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("selected");
        this.selected = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when id is set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (id != null) {
            values.put("_id", id);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putString(values, "name", name);
        AppUtils.putBoolean(values, "selected", selected);
        return values;
    }

    public String getName() {
        return name;
    }

    /** Unset reads as selected. */
    public boolean isSelected() {
        return selected == null || selected.booleanValue();
    }

    public void setSelected(boolean selected) {
        this.selected = Boolean.valueOf(selected);
    }
}
