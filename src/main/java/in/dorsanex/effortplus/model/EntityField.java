/*
 * Carries one entity's value for one field spec in three forms: server JSON through fromJson, a
 * database row through readFrom, and ContentValues through toContentValues. toContentValues uses
 * the column names readFrom reads, so a row read and written back keeps its columns.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of an entity field (table entity_fields): the value one field (field spec) has for
 * one entity (a record of an entity spec, table entities).
 */
public class EntityField implements Serializable {

    private Long id;
    private Long entityId;
    private Long fieldSpecId;
    private String value;

    public static EntityField fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        // The JSON carries no id, so a field built here keeps a null id, and only readFrom sets
        // it.
        EntityField field = new EntityField();
        field.entityId = AppUtils.getJsonLong(json, "entityId");
        field.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        field.value = AppUtils.getJsonString(json, "value");
        return field;
    }

    public void readFrom(Cursor cursor) {
        // A column missing from the cursor (index -1) or holding NULL reads as null, so a partial
        // projection still fills the fields it has.
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("entity_id");
        entityId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("value");
        value = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "entity_id", entityId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putString(values, "value", value);
        return values;
    }

    public Long getId() {
        return id;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // All four fields are printed, and null ones appear as "null".
        return "EntityField{id=" + id + ", entityId=" + entityId + ", fieldSpecId=" + fieldSpecId + ", value=" + value + "}";
    }
}
