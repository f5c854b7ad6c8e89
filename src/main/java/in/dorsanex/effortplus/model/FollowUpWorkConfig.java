package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a follow-up work configuration (table follow_up_work_configs): after a form of the
 * spec (formSpecUniqueId) is saved, a work of workSpecId can be created from it.
 */
public class FollowUpWorkConfig implements Serializable {

    private Long id;
    private String formSpecUniqueId;
    private Long workSpecId;

    public static FollowUpWorkConfig fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FollowUpWorkConfig config = new FollowUpWorkConfig();
        config.id = RowValues.getJsonLong(json, "id");
        config.formSpecUniqueId = RowValues.getJsonString(json, "formSpecUniqueId");
        config.workSpecId = RowValues.getJsonLong(json, "workSpecId");
        return config;
    }

    public void readFrom(Cursor cursor) {
        id = RowValues.getLong(cursor, "_id");
        formSpecUniqueId = RowValues.getString(cursor, "form_spec_unique_id");
        workSpecId = RowValues.getLong(cursor, "work_spec_id");
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        RowValues.putLong(values, "_id", id);
        RowValues.putString(values, "form_spec_unique_id", formSpecUniqueId);
        RowValues.putLong(values, "work_spec_id", workSpecId);
        return values;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }
}
