package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of an attribute (table attributes): a named field of an entity type (entity spec or
 * custom entity spec) whose value per entity is kept in attribute_values. The row's _id is the
 * server's attribute id. The primary attribute is the one an entity is shown by; a linked one
 * fills form fields when an entity is picked. The type is a field type (14 custom entity, 17
 * several custom entities, else plain values).
 */
public class Attribute implements Serializable {

    private Long id;
    private String name;
    private Long entitySpecId;
    private Integer type;
    private Boolean primary;
    private Boolean linked;
    private Integer displayOrder;

    public static Attribute fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        Attribute attribute = new Attribute();
        attribute.id = AppUtils.getJsonLong(json, "id");
        attribute.name = AppUtils.getJsonString(json, "name");
        attribute.entitySpecId = AppUtils.getJsonLong(json, "entitySpecId");
        attribute.type = AppUtils.getJsonInteger(json, "type");
        attribute.primary = AppUtils.getJsonBoolean(json, "primary");
        attribute.linked = AppUtils.getJsonBoolean(json, "linked");
        attribute.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        return attribute;
    }

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("name");
        name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("entity_spec_id");
        entitySpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("type");
        type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("primary_attribute");
        primary = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("linked");
        linked = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("display_order");
        displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putString(values, "name", name);
        AppUtils.putLong(values, "entity_spec_id", entitySpecId);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putBoolean(values, "primary_attribute", primary);
        AppUtils.putBoolean(values, "linked", linked);
        AppUtils.putInteger(values, "display_order", displayOrder);
        return values;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The entity type the attribute belongs to. */
    public Long getEntitySpecId() {
        return entitySpecId;
    }

    /** The field type of its values; 0 when unknown. */
    public int getType() {
        return type == null ? 0 : type;
    }

    public Boolean isPrimary() {
        return primary;
    }

    public Boolean isLinked() {
        return linked;
    }
}
