package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a binding of a form (by its form code) to an action of a work spec
 * (work_form_bindings): when the form is opened for the action, bound says whether the binding
 * applies and mediaId names the set of field dependencies that pre-select its values.
 */
public class WorkFormBinding implements Serializable {

    private Long id;
    private Long actionSpecId;
    private String formCode;
    private Boolean bound;
    private Long mediaId;

    /**
     * Reads a binding from the server's JSON ("id" the server's id, the other keys the field
     * names). Returns null for null JSON.
     */
    public static WorkFormBinding fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        WorkFormBinding binding = new WorkFormBinding();
        binding.id = AppUtils.getJsonLong(json, "id");
        binding.actionSpecId = AppUtils.getJsonLong(json, "actionSpecId");
        binding.formCode = AppUtils.getJsonString(json, "formCode");
        binding.bound = AppUtils.getJsonBoolean(json, "bound");
        binding.mediaId = AppUtils.getJsonLong(json, "mediaId");
        return binding;
    }

    /**
     * Reads the columns of a work_form_bindings row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_spec_id");
        this.actionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_code");
        this.formCode = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("bound");
        this.bound = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("media_id");
        this.mediaId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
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
        AppUtils.putLong(values, "action_spec_id", actionSpecId);
        AppUtils.putString(values, "form_code", formCode);
        AppUtils.putBoolean(values, "bound", bound);
        AppUtils.putLong(values, "media_id", mediaId);
        return values;
    }

    /** Whether the binding applies; false when unset. */
    public boolean isBound() {
        return bound != null && bound.booleanValue();
    }

    public Long getMediaId() {
        return mediaId;
    }
}
