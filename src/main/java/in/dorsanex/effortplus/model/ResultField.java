/*
 * Carries one mapping from a key of an external request's JSON answer to a form field. fromJson
 * builds it from the server's JSON, readFrom builds it from a form_request_results row, and
 * toContentValues writes it back; all three handle the same six values. requestId ties the mapping
 * to its request, and the getters give the answer key, the target field and the type.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a result field of an external request (table form_request_results): the key of the
 * JSON answer whose value fills the form field named by its key (or spec id). Type 2 fills the
 * field's customer.
 */
public class ResultField implements Serializable {

    private Long id;
    private Long requestId;
    private String remoteKey;
    private String fieldKey;
    private Long fieldSpecId;
    private Integer type;

    /**
     * Returns null for null JSON. Otherwise each field is copied from the camel-case key matching
     * its column, such as remoteKey for remote_key, with no check that a target field is named.
     */
    public static ResultField fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        ResultField field = new ResultField();
        field.id = AppUtils.getJsonLong(json, "id");
        field.requestId = AppUtils.getJsonLong(json, "requestId");
        field.remoteKey = AppUtils.getJsonString(json, "remoteKey");
        field.fieldKey = AppUtils.getJsonString(json, "fieldKey");
        field.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        field.type = AppUtils.getJsonInteger(json, "type");
        return field;
    }

    /**
     * Every column is read by name, and a missing or NULL one reads as null, so a cursor that
     * selects fewer columns leaves those fields null.
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("request_id");
        requestId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_key");
        remoteKey = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("field_key");
        fieldKey = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("type");
        type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "request_id", requestId);
        AppUtils.putString(values, "remote_key", remoteKey);
        AppUtils.putString(values, "field_key", fieldKey);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putInteger(values, "type", type);
        return values;
    }

    /** The key of the answer's JSON value. */
    public String getRemoteKey() {
        return remoteKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    /**
     * Null when unset; comparing it with 2 using == unboxes it, which throws NullPointerException
     * on null.
     */
    public Integer getType() {
        return type;
    }
}
