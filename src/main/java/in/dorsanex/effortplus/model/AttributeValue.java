/*
 * Converts one attribute value between three forms: a server JSON object (fromJson), a database
 * row read by column name (readFrom) and ContentValues for writing a row (toContentValues). The
 * JSON path sets the server id and the dirty flag, while the local id, times and title come from a
 * row or from the setters. readFrom and toContentValues use the same column keys, so a written row
 * reads back into the same fields, except title, which is read but never written.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of an attribute value (table attribute_values): the value of one field (field spec
 * or attribute) of a record, the record being a custom entity (entityId) or a filled form
 * (formId). value is what is shown and compared, text the raw id or number behind it, quantity a
 * running amount (stock, totals). The title is the record's name when read with it.
 */
public class AttributeValue implements Serializable {

    /**
     * Local row id. It stays null on an object built by fromJson until setId sets it or readFrom
     * reads a row.
     */
    private Long id;
    /**
     * The server's id, taken from the JSON key "id" and kept apart from the local _id.
     */
    private Long remoteId;
    private Long attributeId;
    private Long entityId;
    private Long entitySpecId;
    private Long fieldSpecId;
    /**
     * The owner when the record is a filled form; entityId is the owner when it is a custom
     * entity.
     */
    private Long formId;
    private String value;
    private String text;
    private String quantity;
    /**
     * Boxed, so it is null on a new object until fromJson, readFrom or setDirty sets it.
     */
    private Boolean dirty;
    private Date createdTime;
    private Date modifiedTime;
    /**
     * Only readFrom fills it; fromJson and toContentValues leave it out.
     */
    private String title;

    public static AttributeValue fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        AttributeValue value = new AttributeValue();
        // The JSON id is the server's, so it goes to remoteId and id is left for the local row.
        value.remoteId = AppUtils.getJsonLong(json, "id");
        value.attributeId = AppUtils.getJsonLong(json, "attributeId");
        value.entityId = AppUtils.getJsonLong(json, "entityId");
        value.entitySpecId = AppUtils.getJsonLong(json, "entitySpecId");
        value.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        value.formId = AppUtils.getJsonLong(json, "formId");
        value.value = AppUtils.getJsonString(json, "value");
        value.text = AppUtils.getJsonString(json, "text");
        value.quantity = AppUtils.getJsonString(json, "quantity");
        // A value received from the server starts not dirty. createdTime, modifiedTime and title
        // are not read from the JSON and stay null.
        value.dirty = false;
        return value;
    }

    public void readFrom(Cursor cursor) {
        int index;
        // Each column is looked up by name, so a cursor with only some columns fills those fields
        // and leaves the rest null. A column that is present but SQL NULL also gives null.
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("attribute_id");
        attributeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("entity_id");
        entityId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("entity_spec_id");
        entitySpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_id");
        formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("value");
        value = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("text");
        text = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("quantity");
        quantity = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("dirty");
        // Stored as text. A missing column or any text but "true" (in any case) reads as false, so
        // dirty is never null after readFrom.
        dirty = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("created_time");
        // Times are stored as text and turned back into Date by DateUtils2.parseDateTime.
        createdTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("modified_time");
        modifiedTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("title");
        // This class never writes a title column, so title is only set when the query itself
        // supplies that column.
        title = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public ContentValues toContentValues(ContentValues values) {
        // The caller may pass a ContentValues to fill, for example one reused across rows. With
        // null, a new one is made, and the filled instance is returned either way.
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "attribute_id", attributeId);
        AppUtils.putLong(values, "entity_id", entityId);
        AppUtils.putLong(values, "entity_spec_id", entitySpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putLong(values, "form_id", formId);
        AppUtils.putString(values, "value", value);
        AppUtils.putString(values, "text", text);
        AppUtils.putString(values, "quantity", quantity);
        AppUtils.putBoolean(values, "dirty", dirty);
        // Written through AppUtils.putDate; readFrom reads these two columns back with
        // DateUtils2.parseDateTime.
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        // No title key is put, so a row written from this object gets no title from it.
        return values;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setEntitySpecId(Long entitySpecId) {
        this.entitySpecId = entitySpecId;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The raw id or number behind the shown value. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /** The name of the record, when read with it. */
    public String getTitle() {
        return title;
    }
}
