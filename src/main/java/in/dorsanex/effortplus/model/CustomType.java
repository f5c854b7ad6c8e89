/*
 * Converts a custom entity spec between the server's JSON and a custom_entity_specs row. fromJson
 * keeps the id, unique id and name as fields and the whole object as text. readFrom and
 * toContentValues then move all four through columns of matching names.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a custom entity spec (table custom_entity_specs): a type of custom entity.
 */
public class CustomType implements Serializable {

    private Long id;
    private String uniqueId;
    private String name;
    private String json;

    public static CustomType fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        CustomType type = new CustomType();
        type.id = AppUtils.getJsonLong(json, "id");
        type.uniqueId = AppUtils.getJsonString(json, "uniqueId");
        type.name = AppUtils.getJsonString(json, "name");
        // The full object is kept as text, so keys that have no field here stay available through
        // getJson.
        type.json = json.toString();
        return type;
    }

    /**
     * Reads a custom_entity_specs row by column name; a missing or NULL column leaves its field
     * null.
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("unique_id");
        uniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("name");
        name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("json");
        json = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is the server's id.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // The same id is read back from _id by readFrom.
        AppUtils.putLong(values, "_id", id);
        AppUtils.putString(values, "unique_id", uniqueId);
        AppUtils.putString(values, "name", name);
        AppUtils.putString(values, "json", json);
        return values;
    }

    public Long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    /** The spec as the server sent it (JSON text), or null. */
    public String getJson() {
        return json;
    }
}
