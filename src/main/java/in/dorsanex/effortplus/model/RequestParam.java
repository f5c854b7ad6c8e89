/*
 * Carries one param of an external request between three places: fromJson builds it from the
 * server's JSON, readFrom fills it from a form_request_params row, and toContentValues writes it
 * back as column values. The JSON keys are the camel-case forms of the column names, such as
 * requestId for request_id. The getters give the sender the name, the fixed value, or the field
 * key and type from which the value is resolved.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a param of an external request (table form_request_params): a header (kind 1) or
 * a query param (kind 2) sent with a fixed value, or with the value of the form field named by
 * its key. Field types -15 (the employee) and -100 (the pending form) need no field.
 */
public class RequestParam implements Serializable {

    /**
     * These are compared with the kind column, which is held as a nullable Integer; a param whose
     * kind is unset matches neither.
     */
    public static final int KIND_HEADER = 1;
    public static final int KIND_QUERY = 2;

    private Long id;
    private Long requestId;
    private String requestUniqueId;
    private Integer kind;
    private String name;
    private Boolean fixed;
    private String fixedValue;
    private String fieldKey;
    private Long fieldType;
    private Integer displayOrder;

    /**
     * Returns null for null JSON. Otherwise it makes a new param whose fields are copied key by
     * key with no check between them, so a fixed param may also carry a field key.
     */
    public static RequestParam fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        RequestParam param = new RequestParam();
        param.id = AppUtils.getJsonLong(json, "id");
        param.requestId = AppUtils.getJsonLong(json, "requestId");
        param.requestUniqueId = AppUtils.getJsonString(json, "requestUniqueId");
        param.kind = AppUtils.getJsonInteger(json, "kind");
        param.name = AppUtils.getJsonString(json, "name");
        param.fixed = AppUtils.getJsonBoolean(json, "fixed");
        param.fixedValue = AppUtils.getJsonString(json, "fixedValue");
        param.fieldKey = AppUtils.getJsonString(json, "fieldKey");
        param.fieldType = AppUtils.getJsonLong(json, "fieldType");
        param.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        return param;
    }

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("request_id");
        requestId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("request_unique_id");
        requestUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("kind");
        kind = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("name");
        name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("fixed");
        // Unlike the other columns, fixed is read with Boolean.parseBoolean, so a missing column,
        // a NULL or any text but "true" (in any case) yields false, never null. After readFrom the
        // param is therefore either fixed or not.
        fixed = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("fixed_value");
        fixedValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("field_key");
        fieldKey = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("field_type");
        // Read as a Long, so the codes -15 and -100 arrive as -15L and -100L.
        fieldType = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("display_order");
        displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null, and returns it. All ten columns,
     * including _id, go through the same one-for-one mapping that readFrom reads back.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "request_id", requestId);
        AppUtils.putString(values, "request_unique_id", requestUniqueId);
        AppUtils.putInteger(values, "kind", kind);
        AppUtils.putString(values, "name", name);
        AppUtils.putBoolean(values, "fixed", fixed);
        AppUtils.putString(values, "fixed_value", fixedValue);
        AppUtils.putString(values, "field_key", fieldKey);
        AppUtils.putLong(values, "field_type", fieldType);
        AppUtils.putInteger(values, "display_order", displayOrder);
        return values;
    }

    public String getName() {
        return name;
    }

    /** Whether the param is sent with its fixed value rather than a field's. */
    public boolean isFixed() {
        // Boolean.TRUE.equals treats an unset (null) fixed as not fixed, so the value then comes
        // from the field.
        return Boolean.TRUE.equals(fixed);
    }

    public String getFixedValue() {
        return fixedValue;
    }

    /** The unique id or identifier of the field whose value is sent. */
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * Null when the type is unset. The value is boxed, so compare it with equals or after unboxing
     * rather than with ==.
     */
    public Long getFieldType() {
        return fieldType;
    }
}
