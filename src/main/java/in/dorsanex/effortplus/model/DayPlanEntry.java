package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Row model of a work plan entry (table plan_entries): what a module of the app (type; 2 the
 * customers and day planner, 4 the forms) allows during a sign-in (workId, the work record's
 * local id) or on a date (workDate, "yyyy-MM-dd"): whether it is enabled, whether its plan may be
 * edited, whether a location is required, and, for forms, the unique ids of the forms planned
 * (which may be filled before work is started).
 */
public class DayPlanEntry implements Serializable {
    private Long id;
    private Long remoteId;
    private Integer type;
    private Long workId;
    private String workDate;
    private Boolean enabled;
    private Boolean editable;
    private Boolean required;
    private String formUniqueIds;

    /**
     * Reads a row of plan_entries by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("type");
        this.type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("work_id");
        this.workId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_date");
        this.workDate = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("enabled");
        this.enabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("editable");
        this.editable = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("required");
        this.required = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("form_unique_ids");
        this.formUniqueIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putLong(values, "work_id", workId);
        AppUtils.putString(values, "work_date", workDate);
        AppUtils.putBoolean(values, "enabled", enabled);
        AppUtils.putBoolean(values, "editable", editable);
        AppUtils.putBoolean(values, "required", required);
        AppUtils.putString(values, "form_unique_ids", formUniqueIds);
        return values;
    }

    /**
     * Whether the module is enabled; true unless the entry says otherwise.
     */
    public boolean isEnabled() {
        return enabled == null || enabled;
    }

    /**
     * Whether the plan may be changed; true unless the entry says otherwise.
     */
    public boolean isEditable() {
        return editable == null || editable;
    }

    /**
     * Whether a location is required; true unless the entry says otherwise.
     */
    public boolean isRequired() {
        return required == null || required;
    }

    /**
     * The unique ids of the forms planned (column form_unique_ids, comma-separated); empty when
     * none.
     */
    public List<String> getFormUniqueIds() {
        List<String> ids = new ArrayList<String>();
        if (!TextUtils.isEmpty(formUniqueIds)) {
            for (String id : formUniqueIds.split(",")) {
                if (!TextUtils.isEmpty(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }
}
