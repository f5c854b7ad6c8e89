/*
 * Moves one workflow spec between the server's JSON, a local row and the code that decides what
 * the employee may do with its forms. fromJson and readFrom fill the same twelve fields,
 * toContentValues writes them back under the column names readFrom reads, and the getters answer
 * from those fields. The two loading paths treat flags differently: fromJson keeps what AppUtils
 * returns, while readFrom turns a missing or NULL flag column into false. The boolean getters
 * treat anything but TRUE as false, so callers see the same answer either way.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a workflow spec (table work_flow_specs): the approval flow the forms mapped to it
 * (work_flow_entity_mappings) go through, as the employee may use it. The row's _id is the
 * server's id. accessible: the employee acts in it; canSubmit: he may submit its forms;
 * editable: its forms stay editable while in the flow; restricted: not for employees without a
 * user type; requiresEmployee: not without an employee id. A new submission starts in the
 * initial status (name and value id).
 */
public class FormAccess implements Serializable {

    private Long id;
    private String title;
    private Boolean visible;
    private Boolean withdrawn;
    /**
     * Kept as a number, not a flag: both the JSON key isSystemDefined and the is_system_defined
     * column carry an integer.
     */
    private Integer systemDefined;
    private Boolean accessible;
    private Boolean canSubmit;
    private Boolean editable;
    private Boolean restricted;
    private Boolean requiresEmployee;
    private String initialStatusName;
    private Long initialStatusValueId;

    /**
     * Returns null for null JSON; the context argument is not read.
     */
    public static FormAccess fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FormAccess access = new FormAccess();
        access.id = AppUtils.getJsonLong(json, "id");
        access.title = AppUtils.getJsonString(json, "title");
        access.visible = AppUtils.getJsonBoolean(json, "visible");
        access.withdrawn = AppUtils.getJsonBoolean(json, "withdrawn");
        access.systemDefined = AppUtils.getJsonInteger(json, "isSystemDefined");
        access.accessible = AppUtils.getJsonBoolean(json, "accessible");
        access.canSubmit = AppUtils.getJsonBoolean(json, "canSubmit");
        access.editable = AppUtils.getJsonBoolean(json, "editable");
        access.restricted = AppUtils.getJsonBoolean(json, "restricted");
        access.requiresEmployee = AppUtils.getJsonBoolean(json, "requiresEmployee");
        access.initialStatusName = AppUtils.getJsonString(json, "initialStatusName");
        access.initialStatusValueId = AppUtils.getJsonLong(json, "initialStatusValueId");
        return access;
    }

    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("title");
        title = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("visible");
        // parseBoolean gives true only for the text "true" in any case. A missing column or a
        // NULL, for which getString yields null, gives false, so after readFrom no flag field is
        // null, unlike after fromJson.
        visible = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("withdrawn");
        withdrawn = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("is_system_defined");
        // Unlike the flags, this number stays null when its column is missing or NULL.
        systemDefined = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("accessible");
        accessible = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("can_submit");
        canSubmit = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("editable");
        editable = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("restricted");
        restricted = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("requires_employee");
        requiresEmployee = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("initial_status_name");
        initialStatusName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("initial_status_value_id");
        initialStatusValueId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * Reuses and returns a passed ContentValues, so callers can set their own columns before or
     * after.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putString(values, "title", title);
        AppUtils.putBoolean(values, "visible", visible);
        AppUtils.putBoolean(values, "withdrawn", withdrawn);
        AppUtils.putInteger(values, "is_system_defined", systemDefined);
        AppUtils.putBoolean(values, "accessible", accessible);
        AppUtils.putBoolean(values, "can_submit", canSubmit);
        AppUtils.putBoolean(values, "editable", editable);
        AppUtils.putBoolean(values, "restricted", restricted);
        AppUtils.putBoolean(values, "requires_employee", requiresEmployee);
        AppUtils.putString(values, "initial_status_name", initialStatusName);
        AppUtils.putLong(values, "initial_status_value_id", initialStatusValueId);
        return values;
    }

    /** The workflow spec's id. */
    public Long getSpecId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Boolean.TRUE.equals maps both null and false to false, so a spec loaded from JSON without
     * "canSubmit" reads as not submittable.
     */
    public boolean canSubmit() {
        return Boolean.TRUE.equals(canSubmit);
    }

    public boolean isEditable() {
        return Boolean.TRUE.equals(editable);
    }

    public boolean isRestricted() {
        return Boolean.TRUE.equals(restricted);
    }

    public boolean requiresEmployee() {
        return Boolean.TRUE.equals(requiresEmployee);
    }

    /** The status a new submission starts in, or null when the spec names none. */
    public TypedValue getInitialStatus() {
        // Null only when both parts are null; with just one set, e.g. a name but no value id, the
        // TypedValue is built with the other part null.
        return initialStatusName == null && initialStatusValueId == null ? null
                : new TypedValue(initialStatusName, initialStatusValueId);
    }
}
