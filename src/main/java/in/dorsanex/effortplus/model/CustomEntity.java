package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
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
        entity.remoteId = AppUtils.getJsonLong(json, "id");
        entity.specId = AppUtils.getJsonLong(json, "customEntitySpecId");
        entity.name = AppUtils.getJsonString(json, "name");
        entity.identifiers = AppUtils.getJsonString(json, "identifiers");
        entity.location = AppUtils.getJsonString(json, "location");
        entity.locked = AppUtils.getJsonBoolean(json, "locked");
        entity.deleted = AppUtils.getJsonBoolean(json, "deleted");
        entity.dirty = false;
        return entity;
    }

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("custom_entity_spec_id");
        specId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("name");
        name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("identifiers");
        identifiers = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("location");
        location = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("locked");
        locked = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        dirty = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("deleted");
        deleted = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "custom_entity_spec_id", specId);
        AppUtils.putString(values, "name", name);
        AppUtils.putString(values, "identifiers", identifiers);
        AppUtils.putString(values, "location", location);
        AppUtils.putBoolean(values, "locked", locked);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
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
