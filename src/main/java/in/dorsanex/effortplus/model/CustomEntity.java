package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a custom entity (table custom_entities): a record of a custom entity spec (its
 * type), with the name shown for it, the identifiers of its form shown under the name, and its
 * location as "latitude,longitude".
 */
public class CustomEntity implements Serializable {

    private Long localId;
    private Long remoteId;
    private Long specId;
    private String name;
    private String identifiers;
    private String location;
    private Boolean locked;
    private Boolean dirty;
    private Boolean deleted;

    public static CustomEntity fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        CustomEntity entity = new CustomEntity();
        entity.remoteId = RowValues.getJsonLong(json, "id");
        entity.specId = RowValues.getJsonLong(json, "customEntitySpecId");
        entity.name = RowValues.getJsonString(json, "name");
        entity.identifiers = RowValues.getJsonString(json, "identifiers");
        entity.location = RowValues.getJsonString(json, "location");
        entity.locked = RowValues.getJsonBoolean(json, "locked");
        entity.deleted = RowValues.getJsonBoolean(json, "deleted");
        entity.dirty = false;
        return entity;
    }

    public void readFrom(Cursor cursor) {
        localId = RowValues.getLong(cursor, "_id");
        remoteId = RowValues.getLong(cursor, "remote_id");
        specId = RowValues.getLong(cursor, "custom_entity_spec_id");
        name = RowValues.getString(cursor, "name");
        identifiers = RowValues.getString(cursor, "identifiers");
        location = RowValues.getString(cursor, "location");
        locked = RowValues.getBoolean(cursor, "locked");
        dirty = RowValues.getBoolean(cursor, "dirty");
        deleted = RowValues.getBoolean(cursor, "deleted");
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        RowValues.putLong(values, "_id", localId);
        RowValues.putLong(values, "remote_id", remoteId);
        RowValues.putLong(values, "custom_entity_spec_id", specId);
        RowValues.putString(values, "name", name);
        RowValues.putString(values, "identifiers", identifiers);
        RowValues.putString(values, "location", location);
        RowValues.putBoolean(values, "locked", locked);
        RowValues.putBoolean(values, "dirty", dirty);
        RowValues.putBoolean(values, "deleted", deleted);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    /** The custom entity spec (the entity's type). */
    public Long getSpecId() {
        return specId;
    }

    public String getName() {
        return name;
    }

    public String getIdentifiers() {
        return identifiers;
    }

    /** "latitude,longitude", or null. */
    public String getLocation() {
        return location;
    }

    public Boolean isLocked() {
        return locked;
    }
}
