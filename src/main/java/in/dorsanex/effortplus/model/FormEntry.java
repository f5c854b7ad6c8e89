package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a display entry the company configures for a work spec (work_spec_entries), by
 * type: "1" a detail row of the work screen (name such as "Current Status", "Created By",
 * "Modified By"; label, visible), "2" an action button (name "Start Action", "Next Action" or
 * "Attachment"; label, order), "3" a status name (status such as "In Progress"; its displayName), "4" an attachment form
 * (name = the form spec's unique id; order).
 */
public class FormEntry implements Serializable {

    private Long id;
    private Long workSpecId;
    private String type;
    private String name;
    private String label;
    private String displayName;
    private String status;
    private Integer order;
    private Boolean visible;

    /**
     * Reads an entry from the server's JSON ("id" the server's id, the other keys the field
     * names). Returns null for null JSON.
     */
    public static FormEntry fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        FormEntry entry = new FormEntry();
        entry.id = AppUtils.getJsonLong(json, "id");
        entry.workSpecId = AppUtils.getJsonLong(json, "workSpecId");
        entry.type = AppUtils.getJsonString(json, "type");
        entry.name = AppUtils.getJsonString(json, "name");
        entry.label = AppUtils.getJsonString(json, "label");
        entry.displayName = AppUtils.getJsonString(json, "displayName");
        entry.status = AppUtils.getJsonString(json, "status");
        entry.order = AppUtils.getJsonInteger(json, "displayOrder");
        entry.visible = AppUtils.getJsonBoolean(json, "visible");
        return entry;
    }

    /**
     * Reads the columns of a work_spec_entries row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_spec_id");
        this.workSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("type");
        this.type = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("name");
        this.name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("label");
        this.label = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("display_name");
        this.displayName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("status");
        this.status = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("display_order");
        this.order = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("visible");
        this.visible = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when the id is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        if (id != null) {
            values.put("_id", id);
        }
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putString(values, "type", type);
        AppUtils.putString(values, "name", name);
        AppUtils.putString(values, "label", label);
        AppUtils.putString(values, "display_name", displayName);
        AppUtils.putString(values, "status", status);
        AppUtils.putInteger(values, "display_order", order);
        AppUtils.putBoolean(values, "visible", visible);
        return values;
    }

    /** The entry's key (what it configures); "" when unset. */
    public String getName() {
        return name == null ? "" : name;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStatus() {
        return status;
    }

    /** The entry's position; 0 when unset. */
    public int getOrder() {
        return order == null ? 0 : order.intValue();
    }

    public Boolean isVisible() {
        return visible;
    }
}
