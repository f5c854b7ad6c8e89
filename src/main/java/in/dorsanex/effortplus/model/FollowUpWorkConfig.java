/*
 * Carries one follow-up work rule between the server's JSON, the local table and callers. fromJson
 * builds it from a server object, readFrom fills it from a row, and toContentValues writes the
 * same four columns back under the names readFrom reads. A config can therefore be loaded by one
 * path and stored or reloaded by the other without losing a field. Unlike the job variant, it
 * names only the work spec to create and the criteria field, with no customer, date or template
 * fields.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a follow-up work configuration (table follow_up_work_configs): after a form of the
 * spec (formSpecUniqueId) is saved, a work of workSpecId can be created from it.
 */
public class FollowUpWorkConfig implements Serializable {

    /**
     * Stored as _id; fromJson takes it from the server's "id", so a saved row is keyed by the
     * server's id.
     */
    private Long id;
    private String formSpecUniqueId;
    private Long workSpecId;
    private String criteriaField;

    /**
     * Returns null for null JSON; the context argument is not read here.
     */
    public static FollowUpWorkConfig fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FollowUpWorkConfig config = new FollowUpWorkConfig();
        config.id = AppUtils.getJsonLong(json, "id");
        config.formSpecUniqueId = AppUtils.getJsonString(json, "formSpecUniqueId");
        config.workSpecId = AppUtils.getJsonLong(json, "workSpecId");
        config.criteriaField = AppUtils.getJsonString(json, "criteriaField");
        return config;
    }

    /**
     * A column the cursor lacks, or a NULL in it, leaves that field null, so a partial projection
     * such as only _id and work_spec_id still loads.
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_unique_id");
        formSpecUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("work_spec_id");
        workSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("criteria_field");
        criteriaField = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * An existing ContentValues is filled in place and returned, so a caller can merge these
     * columns with its own.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putString(values, "criteria_field", criteriaField);
        return values;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    /** The field (unique id) whose value decides that a follow-up work is offered; null when none. */
    public String getCriteriaField() {
        return criteriaField;
    }
}
