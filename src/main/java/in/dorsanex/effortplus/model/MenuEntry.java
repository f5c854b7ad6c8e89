package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

/**
 * Row model of a menu entry (table menu_entries): a module or menu item of the app as the company
 * configured it (moduleId; e.g. 50 invitations, 18 route plans, 38 day planner, 32 start/stop
 * work), with its label, whether it is shown (visible, column enabled), and a type and value (type 3
 * entries are "add" actions whose value names what they add). The dashboard also builds entries
 * of its own (label and type only).
 */
public class MenuEntry implements Serializable {
    private Long moduleId;
    private String label;
    private Integer type;
    private String value;
    private Boolean visible;
    private Integer displayOrder;

    /**
     * Reads a row of menu_entries by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("module_id");
        this.moduleId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("name");
        this.label = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("type");
        this.type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("value");
        this.value = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("enabled");
        this.visible = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("display_order");
        this.displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "module_id", moduleId);
        AppUtils.putString(values, "name", label);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putString(values, "value", value);
        AppUtils.putBoolean(values, "enabled", visible);
        AppUtils.putInteger(values, "display_order", displayOrder);
        return values;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Whether the entry is shown; an entry with no setting is not.
     */
    public boolean isVisible() {
        return visible != null && visible;
    }
}
