/*
 * Holds one employee record in three forms: fromJson reads a server JSON object, load reads a
 * cursor row, and toContentValues writes the fields back to the same column names load reads.
 * fromJson fills every field except the local row id, and there is no setter for it, so only load
 * supplies that id. Every field is a nullable wrapper, and a missing or NULL column leaves its
 * field null rather than a zero or false. getName builds a display name from the two name parts.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

/**
 * Row model of an employee (table employees): the user and the people in the user's company the
 * app shows, keyed everywhere by the server's employee id (emp_id, {@link #getServerId()}); their
 * manager, role, company, team, where they are and where they work, and their photo.
 */
public class Employee implements Serializable {

    /**
     * Local row id (_id); fromJson never sets it and no setter exists, so only load fills it.
     */
    private Long localId;
    /**
     * The server's employee id, from JSON "id" or column emp_id; a different number from localId.
     */
    private Long serverId;
    private String employeeNumber;
    private String firstName;
    private String lastName;
    private String designation;
    private String phone;
    private String email;
    /**
     * Read from JSON managerId and column manager_id and kept as given; nothing here looks up the
     * matching employee.
     */
    private Long managerId;
    private Long roleId;
    /**
     * A Long like the id fields, read with getJsonLong and cursor getLong, and written with
     * putLong to role_type.
     */
    private Long roleType;
    private Long companyId;
    private Long teamTypeId;
    private Long entityId;
    private Long formDataId;
    private String formUniqueId;
    /**
     * Two coordinate pairs, this one and the separate workLatitude and workLongitude; each is a
     * nullable Double, so an unknown value stays null rather than 0.0.
     */
    private Double latitude;
    private Double longitude;
    private Double workLatitude;
    private Double workLongitude;
    /**
     * Path and MIME type of the photo, kept as plain strings with no check in this class.
     */
    private String imagePath;
    private String imageMimeType;
    /**
     * Nullable flag from JSON visible or column visible; load parses the column text with
     * Boolean.valueOf.
     */
    private Boolean visible;

    /**
     * Builds an employee from the server's JSON ("id" is the server's employee id).
     */
    public static Employee fromJson(JSONObject json, Context context) {
        // A null JSON object yields null rather than an empty employee, so callers have to check
        // the result.
        if (json == null) {
            return null;
        }
        Employee employee = new Employee();
        // JSON "id" is the server id, so it goes to serverId; localId stays null for an employee
        // built here.
        employee.serverId = AppUtils.getJsonLong(json, "id");
        employee.employeeNumber = AppUtils.getJsonString(json, "employeeNumber");
        employee.firstName = AppUtils.getJsonString(json, "firstName");
        employee.lastName = AppUtils.getJsonString(json, "lastName");
        employee.designation = AppUtils.getJsonString(json, "designation");
        employee.phone = AppUtils.getJsonString(json, "phone");
        employee.email = AppUtils.getJsonString(json, "email");
        employee.managerId = AppUtils.getJsonLong(json, "managerId");
        employee.roleId = AppUtils.getJsonLong(json, "roleId");
        employee.roleType = AppUtils.getJsonLong(json, "roleType");
        employee.companyId = AppUtils.getJsonLong(json, "companyId");
        employee.teamTypeId = AppUtils.getJsonLong(json, "teamTypeId");
        employee.entityId = AppUtils.getJsonLong(json, "entityId");
        employee.formDataId = AppUtils.getJsonLong(json, "formDataId");
        employee.formUniqueId = AppUtils.getJsonString(json, "formUniqueId");
        employee.latitude = AppUtils.getJsonDouble(json, "latitude");
        employee.longitude = AppUtils.getJsonDouble(json, "longitude");
        employee.workLatitude = AppUtils.getJsonDouble(json, "workLatitude");
        employee.workLongitude = AppUtils.getJsonDouble(json, "workLongitude");
        employee.imagePath = AppUtils.getJsonString(json, "imagePath");
        employee.imageMimeType = AppUtils.getJsonString(json, "imageMimeType");
        employee.visible = AppUtils.getJsonBoolean(json, "visible");
        return employee;
    }

    /**
     * Reads a row of its table by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        // The negative-index check lets a cursor that selects only some columns still load,
        // leaving the other fields null.
        this.localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("emp_id");
        this.serverId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("emp_no");
        this.employeeNumber = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("first_name");
        this.firstName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("last_name");
        this.lastName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("designation");
        this.designation = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("phone");
        this.phone = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("email");
        this.email = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("manager_id");
        this.managerId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("role_id");
        this.roleId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("role_type");
        this.roleType = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("company_id");
        this.companyId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("team_type_id");
        this.teamTypeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("entity_id");
        this.entityId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_data_id");
        this.formDataId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_unique_id");
        this.formUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("latitude");
        // getDouble is reached only when isNull is false, so a NULL coordinate reads as null and
        // not as 0.0.
        this.latitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("longitude");
        this.longitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("work_latitude");
        this.workLatitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("work_longitude");
        this.workLongitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("image_path");
        this.imagePath = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("image_mime_type");
        this.imageMimeType = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("visible");
        // Only the text "true", in any letter case, reads as true; "1" or any other text reads as
        // false.
        this.visible = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // localId maps to _id; for an employee built by fromJson it is null, so no _id column is
        // written.
        AppUtils.putLong(values, "_id", this.localId);
        AppUtils.putLong(values, "emp_id", this.serverId);
        AppUtils.putString(values, "emp_no", this.employeeNumber);
        AppUtils.putString(values, "first_name", this.firstName);
        AppUtils.putString(values, "last_name", this.lastName);
        AppUtils.putString(values, "designation", this.designation);
        AppUtils.putString(values, "phone", this.phone);
        AppUtils.putString(values, "email", this.email);
        AppUtils.putLong(values, "manager_id", this.managerId);
        AppUtils.putLong(values, "role_id", this.roleId);
        AppUtils.putLong(values, "role_type", this.roleType);
        AppUtils.putLong(values, "company_id", this.companyId);
        AppUtils.putLong(values, "team_type_id", this.teamTypeId);
        AppUtils.putLong(values, "entity_id", this.entityId);
        AppUtils.putLong(values, "form_data_id", this.formDataId);
        AppUtils.putString(values, "form_unique_id", this.formUniqueId);
        AppUtils.putDouble(values, "latitude", this.latitude);
        AppUtils.putDouble(values, "longitude", this.longitude);
        AppUtils.putDouble(values, "work_latitude", this.workLatitude);
        AppUtils.putDouble(values, "work_longitude", this.workLongitude);
        AppUtils.putString(values, "image_path", this.imagePath);
        AppUtils.putString(values, "image_mime_type", this.imageMimeType);
        AppUtils.putBoolean(values, "visible", this.visible);
        return values;
    }

    /**
     * First and last name.
     */
    public String getName() {
        // Each missing part becomes "" before joining; for example, first name "A" with last name
        // null gives "A ", which trim turns into "A", and both null give an empty string.
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        // trim also removes spaces stored at the outer ends of the name parts, but a space inside
        // either part stays.
        return (first + " " + last).trim();
    }

    public Long getLocalId() {
        return localId;
    }

    /**
     * Null when the source row had no emp_id or the JSON had no "id".
     */
    public Long getServerId() {
        return serverId;
    }

    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public Long getManagerId() {
        return managerId;
    }

    public Long getRoleId() {
        return roleId;
    }

    public Long getRoleType() {
        return roleType;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getFormDataId() {
        return formDataId;
    }

    public String getFormUniqueId() {
        return formUniqueId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * These work coordinates are separate from getLatitude and getLongitude; either pair may be
     * null on its own.
     */
    public Double getWorkLatitude() {
        return workLatitude;
    }

    public Double getWorkLongitude() {
        return workLongitude;
    }

    public String getImageMimeType() {
        return imageMimeType;
    }
}
