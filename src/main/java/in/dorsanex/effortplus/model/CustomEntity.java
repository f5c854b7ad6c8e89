/*
 * Converts a custom entity between the server's JSON (fromJson), a custom_entities row (readFrom
 * and toContentValues) and the getters and setters the app uses. readFrom and toContentValues use
 * the same column names, so every field goes out to and comes back from the same column. fromJson
 * marks a record as synced and clean and leaves the local row id unset. The local row id, the link
 * to another local record and the modified flag therefore come only from the database or from
 * setters.
 */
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

    /**
     * The row's _id on this device; the server's id is kept apart in remoteId.
     */
    private Long localId;
    private Long remoteId;
    private Long specId;
    private String name;
    private String identifiers;
    private String location;
    private Boolean locked;
    private Long customerId;
    private Long localEntityId;
    private Long formId;
    private Long duration;
    private Integer status;
    private Integer syncStatus;
    private Boolean active;
    private Boolean modified;
    private Boolean dirty;
    private Boolean deleted;

    /**
     * Returns null for null JSON rather than an empty entity.
     */
    public static CustomEntity fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        CustomEntity entity = new CustomEntity();
        // The server's "id" becomes remoteId; localId stays null here because the JSON carries no
        // local row id.
        entity.remoteId = AppUtils.getJsonLong(json, "id");
        // The JSON key customEntitySpecId maps to the column custom_entity_spec_id.
        entity.specId = AppUtils.getJsonLong(json, "customEntitySpecId");
        entity.name = AppUtils.getJsonString(json, "name");
        entity.identifiers = AppUtils.getJsonString(json, "identifiers");
        entity.location = AppUtils.getJsonString(json, "location");
        entity.locked = AppUtils.getJsonBoolean(json, "locked");
        entity.deleted = AppUtils.getJsonBoolean(json, "deleted");
        entity.customerId = AppUtils.getJsonLong(json, "customerId");
        entity.formId = AppUtils.getJsonLong(json, "formId");
        entity.duration = AppUtils.getJsonLong(json, "duration");
        entity.status = AppUtils.getJsonInteger(json, "status");
        entity.active = AppUtils.getJsonBoolean(json, "active");
        // A record received from the server is stored as synced (1, not the 0 of a record awaiting
        // upload) and not dirty. Neither modified nor localEntityId is set from the JSON.
        entity.syncStatus = 1;
        entity.dirty = false;
        return entity;
    }

    /**
     * Reads a custom_entities row by column name, so a projection may leave columns out. A missing
     * or NULL column leaves its field null, except for the flag columns.
     */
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
        // Flags are parsed from the column's text, and only "true" in any case reads as true. A
        // missing column or a NULL value reads as false, so after readFrom locked, active,
        // modified, dirty and deleted are never null.
        locked = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("customer_id");
        customerId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_entity_id");
        localEntityId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_id");
        formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("duration");
        duration = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("status");
        status = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("sync_status");
        syncStatus = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("active");
        active = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("modified");
        modified = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        dirty = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("deleted");
        deleted = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
    }

    /**
     * Returns the given ContentValues, or a new one when null, filled under the same column names
     * readFrom reads. _id is written from localId like any other column.
     */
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
        AppUtils.putLong(values, "customer_id", customerId);
        AppUtils.putLong(values, "local_entity_id", localEntityId);
        AppUtils.putLong(values, "form_id", formId);
        AppUtils.putLong(values, "duration", duration);
        AppUtils.putInteger(values, "status", status);
        AppUtils.putInteger(values, "sync_status", syncStatus);
        AppUtils.putBoolean(values, "active", active);
        AppUtils.putBoolean(values, "modified", modified);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Sets the _id that toContentValues writes.
     */
    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    /**
     * Written to the dirty column; fromJson sets it to false.
     */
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

    /**
     * Returns the field as it is, with no default. After readFrom it is never null.
     */
    public Boolean isLocked() {
        return locked;
    }

    /**
     * The server's id, written to remote_id.
     */
    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * The custom_entity_spec_id column, filled from customEntitySpecId in the JSON.
     */
    public void setSpecId(Long specId) {
        this.specId = specId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Written to the deleted column; fromJson takes it from the JSON "deleted" key.
     */
    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /** The customer the record is about, or null. */
    public Long getCustomerId() {
        return customerId;
    }

    /**
     * Written to customer_id.
     */
    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    /** The local id of the record (of another entity type) this one belongs to, or null. */
    public void setLocalEntityId(Long localEntityId) {
        this.localEntityId = localEntityId;
    }

    /** The filled form the record was made from, or null. */
    public void setFormId(Long formId) {
        this.formId = formId;
    }

    /** A time span or date (millis) the record holds, or null. */
    public void setDuration(Long duration) {
        this.duration = duration;
    }

    /**
     * Written to status; readFrom reads that column back as an int.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    /** 0 while the record waits for upload. */
    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Written to active; readFrom turns a NULL there into false.
     */
    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * The modified column; fromJson never sets it, so only readFrom or this setter fills it.
     */
    public void setModified(Boolean modified) {
        this.modified = modified;
    }
}
