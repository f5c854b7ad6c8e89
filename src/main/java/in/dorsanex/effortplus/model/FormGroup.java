package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a group of actions of a work spec (action_groups), under which the work screen
 * lists the actions; actions outside any group go under UNCATEGORIZED_ID.
 */
public class FormGroup implements Serializable {
    /** The id of the group of the actions that belong to no group (ActionSpec.getGroupId() null). */
    public static final Long UNCATEGORIZED_ID = 0L;

    private Long id;
    private Long workSpecId;
    private String name;
    private Integer displayOrder;

    /**
     * Reads a group from the server's JSON ("id" the server's id). Returns null for null JSON.
     */
    public static FormGroup fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        FormGroup group = new FormGroup();
        group.id = AppUtils.getJsonLong(json, "id");
        group.workSpecId = AppUtils.getJsonLong(json, "workSpecId");
        group.name = AppUtils.getJsonString(json, "name");
        group.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        return group;
    }

    /**
     * Reads the columns of an action_groups row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_spec_id");
        this.workSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("name");
        this.name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("display_order");
        this.displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putString(values, "name", name);
        AppUtils.putInteger(values, "display_order", displayOrder);
        return values;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }
}
