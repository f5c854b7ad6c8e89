package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a custom entity spec (table custom_entity_specs): a type of custom entity.
 */
public class CustomType implements Serializable {

    private Long id;
    private String uniqueId;
    private String name;

    public static CustomType fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        CustomType type = new CustomType();
        type.id = RowValues.getJsonLong(json, "id");
        type.uniqueId = RowValues.getJsonString(json, "uniqueId");
        type.name = RowValues.getJsonString(json, "name");
        return type;
    }

    public void readFrom(Cursor cursor) {
        id = RowValues.getLong(cursor, "_id");
        uniqueId = RowValues.getString(cursor, "unique_id");
        name = RowValues.getString(cursor, "name");
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is the server's id.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        RowValues.putLong(values, "_id", id);
        RowValues.putString(values, "unique_id", uniqueId);
        RowValues.putString(values, "name", name);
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
}
