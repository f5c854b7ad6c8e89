package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

/**
 * Row model of a customer type (table customer_types): its id, which customers.customer_type_id
 * holds, its name, and whether the customers list shows it (checked).
 */
public class CustomFieldDefinition implements Serializable {
    /** Menu item ids of the type filter items are this base plus the type id. */
    public static final int MENU_ITEM_ID_BASE = 0x4000;

    private Integer id;
    private String name;
    private Boolean checked;
    private Boolean deleted;

    /**
     * Builds a type from the server's JSON ("id", "name", "deleted").
     */
    public static CustomFieldDefinition fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        CustomFieldDefinition type = new CustomFieldDefinition();
        type.id = AppUtils.getJsonInteger(json, "id");
        type.name = AppUtils.getJsonString(json, "name");
        type.deleted = AppUtils.getJsonBoolean(json, "deleted");
        return type;
    }

    /**
     * Reads a row of customer_types by column name.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("name");
        this.name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("checked");
        this.checked = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("deleted");
        this.deleted = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null; unset fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putInteger(values, "_id", id);
        AppUtils.putString(values, "name", name);
        AppUtils.putBoolean(values, "checked", checked);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The id of this type's item in the customers screen's type filter menu.
     */
    public int getMenuItemId() {
        return MENU_ITEM_ID_BASE + (id == null ? 0 : id);
    }
}
