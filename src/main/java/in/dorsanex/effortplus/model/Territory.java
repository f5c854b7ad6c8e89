package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

/**
 * Row model of a territory (table territories): a named area customers belong to
 * (customers.territory_id), of a territory type, with an optional centre point. Its local key
 * (_id) is the server id.
 */
public class Territory implements Serializable {
    private Long id;
    private Long remoteId;
    private String name;
    private Long typeId;
    private String typeName;
    private Double latitude;
    private Double longitude;

    /**
     * Builds a territory from the server's JSON; "id" is the server's id.
     */
    public static Territory fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        Territory territory = new Territory();
        // The server id is the local key too, as customers.territory_id holds it.
        territory.remoteId = AppUtils.getJsonLong(json, "id");
        territory.id = territory.remoteId;
        territory.name = AppUtils.getJsonString(json, "name");
        territory.typeId = AppUtils.getJsonLong(json, "typeId");
        territory.typeName = AppUtils.getJsonString(json, "typeName");
        territory.latitude = AppUtils.getJsonDouble(json, "latitude");
        territory.longitude = AppUtils.getJsonDouble(json, "longitude");
        return territory;
    }

    /**
     * Reads a row of territories by column name.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("name");
        this.name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("type_id");
        this.typeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("type_name");
        this.typeName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("latitude");
        this.latitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("longitude");
        this.longitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null; unset fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putString(values, "name", name);
        AppUtils.putLong(values, "type_id", typeId);
        AppUtils.putString(values, "type_name", typeName);
        AppUtils.putDouble(values, "latitude", latitude);
        AppUtils.putDouble(values, "longitude", longitude);
        return values;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
