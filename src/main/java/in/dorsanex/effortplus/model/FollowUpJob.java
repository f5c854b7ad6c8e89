/*
 * Holds one job row and moves it between three forms: the server's JSON (fromJson), a local
 * database cursor (fromCursor) and ContentValues for writing back (toContentValues). The
 * custom-field values stay as raw JSON text in every form and are parsed only when getCustomFields
 * is called. Column names are repeated by hand in fromCursor and toContentValues, so a rename must
 * change both. Booleans and dates travel as text in the database columns. fromCursor overwrites
 * every field, so it should run on a fresh object or one whose earlier values may be dropped.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a job (jobs): a scheduled visit or task with a title, a time, a customer and an
 * address, and values for the job type's custom fields (kept as JSON text, field spec id to
 * value). Follow-up jobs created from a form are jobs too. Read from a cursor, written through
 * ContentValues, and built from the server's JSON.
 */
public class FollowUpJob implements Serializable {

    /**
     * The local row id; it is null until the row exists locally, and toContentValues writes _id
     * only when it is set.
     */
    private Long localId;
    private Long remoteId;
    private Long jobTypeId;
    private String title;
    private String description;
    private Long customerId;
    private Long entityId;
    private Long employeeId;
    private Date startTime;
    private Date endTime;
    private String addressStreet;
    private String addressArea;
    private String addressCity;
    private String addressState;
    private String addressCountry;
    private String addressPincode;
    private String addressLandmark;
    private Integer priority;
    private Integer status;
    private Boolean invitation;
    private Integer invitationAccepted;
    /**
     * Raw JSON object text keyed by field spec id, for example {"12":"Blue"}; it is never
     * validated on write, so bad text shows up only as a null from getCustomFields.
     */
    private String customFieldsJson;
    private Boolean completed;
    private Boolean rejected;
    private Boolean editable;
    private Boolean temporary;
    /**
     * Forced to false by fromJson, whatever the server sent.
     */
    private Boolean dirty;
    private Boolean deleted;
    private Date createdTime;
    private Date modifiedTime;

    /**
     * Reads a job from the server's JSON ("id" the server's id, "clientSideId" the local id, the
     * other keys the field names; "customFields" an object of field spec id to value). Returns
     * null for null JSON.
     */
    public static FollowUpJob fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        FollowUpJob job = new FollowUpJob();
        // clientSideId is optional in the JSON; when absent the job has no local id, and getId
        // returns null until setLocalId is called.
        job.localId = AppUtils.getJsonLong(json, "clientSideId");
        job.remoteId = AppUtils.getJsonLong(json, "id");
        job.jobTypeId = AppUtils.getJsonLong(json, "jobTypeId");
        job.title = AppUtils.getJsonString(json, "title");
        job.description = AppUtils.getJsonString(json, "description");
        job.customerId = AppUtils.getJsonLong(json, "customerId");
        job.entityId = AppUtils.getJsonLong(json, "entityId");
        job.employeeId = AppUtils.getJsonLong(json, "employeeId");
        job.startTime = AppUtils.getJsonDate(json, "startTime");
        job.endTime = AppUtils.getJsonDate(json, "endTime");
        job.addressStreet = AppUtils.getJsonString(json, "addressStreet");
        job.addressArea = AppUtils.getJsonString(json, "addressArea");
        job.addressCity = AppUtils.getJsonString(json, "addressCity");
        job.addressState = AppUtils.getJsonString(json, "addressState");
        job.addressCountry = AppUtils.getJsonString(json, "addressCountry");
        job.addressPincode = AppUtils.getJsonString(json, "addressPincode");
        job.addressLandmark = AppUtils.getJsonString(json, "addressLandmark");
        job.priority = AppUtils.getJsonInteger(json, "priority");
        job.status = AppUtils.getJsonInteger(json, "status");
        job.invitation = AppUtils.getJsonBoolean(json, "invitation");
        job.invitationAccepted = AppUtils.getJsonInteger(json, "invitationAccepted");
        job.completed = AppUtils.getJsonBoolean(json, "completed");
        job.rejected = AppUtils.getJsonBoolean(json, "rejected");
        job.editable = AppUtils.getJsonBoolean(json, "editable");
        job.temporary = AppUtils.getJsonBoolean(json, "temporary");
        job.dirty = AppUtils.getJsonBoolean(json, "dirty");
        job.deleted = AppUtils.getJsonBoolean(json, "deleted");
        job.createdTime = AppUtils.getJsonDate(json, "createdTime");
        job.modifiedTime = AppUtils.getJsonDate(json, "modifiedTime");
        // optJSONObject gives null when the key is missing or does not hold an object, so an array
        // or string under customFields is dropped and stored as a null column.
        JSONObject customFields = json.optJSONObject("customFields");
        // Re-serializing keeps the object as text; key order may differ from the input, which
        // matters only when the text is compared directly.
        job.customFieldsJson = customFields == null ? null : customFields.toString();
        // This overrides the value read from the JSON a few lines above, so a job built from the
        // server's copy never starts out dirty.
        job.dirty = Boolean.FALSE;
        return job;
    }

    /**
     * Reads the columns of a jobs row by name.
     */
    public void fromCursor(Cursor cursor) {
        // getColumnIndex returns -1 for a column the cursor's projection lacks; such a field is
        // set to null rather than left as it was, and so is a column holding SQL NULL.
        int index;
        index = cursor.getColumnIndex("_id");
        this.localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("job_type_id");
        this.jobTypeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("title");
        this.title = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("description");
        this.description = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("customer_id");
        this.customerId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("entity_id");
        this.entityId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("employee_id");
        this.employeeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("start_time");
        // Dates are stored as text and parsed back by DateUtils2; the text must be in the format
        // AppUtils.putDate writes, or the parse result decides what the field holds.
        this.startTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("end_time");
        this.endTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("address_street");
        this.addressStreet = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("address_area");
        this.addressArea = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("address_city");
        this.addressCity = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("address_state");
        this.addressState = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("address_country");
        this.addressCountry = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("address_pincode");
        this.addressPincode = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("address_landmark");
        this.addressLandmark = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("priority");
        this.priority = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("status");
        this.status = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("is_invitation");
        // Booleans are stored as text and read with Boolean.valueOf, which is true only for "true"
        // in any letter case. So "TRUE" reads as true, but "1" reads as false.
        this.invitation = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("invitation_accepted");
        this.invitationAccepted = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("custom_fields");
        // Stored text is taken as is, with no parse, so a malformed value surfaces only later in
        // getCustomFields.
        this.customFieldsJson = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("completed");
        this.completed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("rejected");
        this.rejected = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("editable");
        this.editable = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("temporary");
        this.temporary = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        // dirty is read from the row here, unlike fromJson, which always clears it.
        this.dirty = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("deleted");
        this.deleted = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("created_time");
        this.createdTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("modified_time");
        this.modifiedTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when localId is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // Leaving _id out lets the same method serve an insert of a new job, while a known id is
        // written so the row can be matched or replaced.
        if (localId != null) {
            values.put("_id", localId);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "job_type_id", jobTypeId);
        AppUtils.putString(values, "title", title);
        AppUtils.putString(values, "description", description);
        AppUtils.putLong(values, "customer_id", customerId);
        AppUtils.putLong(values, "entity_id", entityId);
        AppUtils.putLong(values, "employee_id", employeeId);
        AppUtils.putDate(values, "start_time", startTime);
        AppUtils.putDate(values, "end_time", endTime);
        AppUtils.putString(values, "address_street", addressStreet);
        AppUtils.putString(values, "address_area", addressArea);
        AppUtils.putString(values, "address_city", addressCity);
        AppUtils.putString(values, "address_state", addressState);
        AppUtils.putString(values, "address_country", addressCountry);
        AppUtils.putString(values, "address_pincode", addressPincode);
        AppUtils.putString(values, "address_landmark", addressLandmark);
        AppUtils.putInteger(values, "priority", priority);
        AppUtils.putInteger(values, "status", status);
        // The column name is_invitation differs from the field name and must match the name
        // fromCursor reads.
        AppUtils.putBoolean(values, "is_invitation", invitation);
        AppUtils.putInteger(values, "invitation_accepted", invitationAccepted);
        // The text is stored exactly as held, so the column round-trips through fromCursor
        // unchanged.
        AppUtils.putString(values, "custom_fields", customFieldsJson);
        AppUtils.putBoolean(values, "completed", completed);
        AppUtils.putBoolean(values, "rejected", rejected);
        AppUtils.putBoolean(values, "editable", editable);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    /** The id the screens show and pass on: the local id. */
    public Long getId() {
        // This is the local id, not remoteId; a job known only from the server has no id here.
        return localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getTitle() {
        return title;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getAddressStreet() {
        return addressStreet;
    }

    public String getAddressArea() {
        return addressArea;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public String getAddressState() {
        return addressState;
    }

    public String getAddressCountry() {
        return addressCountry;
    }

    public String getAddressPincode() {
        return addressPincode;
    }

    public String getAddressLandmark() {
        return addressLandmark;
    }

    /**
     * The values of the job type's custom fields, by field spec id; null when the job has none.
     */
    public HashMap<Long, String> getCustomFields() {
        if (customFieldsJson == null) {
            return null;
        }
        // A new map is built on each call, so changing it does not change the job; write back
        // through a new JSON text to alter the values.
        HashMap<Long, String> fields = new HashMap<>();
        try {
            JSONObject json = new JSONObject(customFieldsJson);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each key must be a decimal number: "12" becomes 12L, but a key such as "abc"
                // throws NumberFormatException. A JSON null becomes a null map value, so the key
                // stays present, unlike a missing field.
                fields.put(Long.valueOf(key), json.isNull(key) ? null : json.optString(key));
            }
        } catch (JSONException | NumberFormatException e) {
            // A parse failure on any key or on the text drops every value and returns null. A
            // caller therefore cannot tell broken text from a job with no custom fields.
            return null;
        }
        return fields;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setJobTypeId(Long jobTypeId) {
        this.jobTypeId = jobTypeId;
    }

    /** Whether the job came as an invitation; false when unset. */
    public Boolean getInvitation() {
        // This folds null into false, so callers cannot tell an unset flag from an explicit false;
        // the field itself can still hold null.
        return invitation != null && invitation.booleanValue();
    }

    /** The answer to the invitation: 1 accepted, -1 rejected, 0 or null not answered. */
    public Integer getInvitationAccepted() {
        // The value is returned unconverted, so null comes back as null, not 0.
        return invitationAccepted;
    }

    public void setInvitationAccepted(Integer invitationAccepted) {
        this.invitationAccepted = invitationAccepted;
    }

    /** Whether the job is completed; false when unset. */
    public Boolean getCompleted() {
        // As with getInvitation, null reads as false here, while setCompleted still accepts null
        // and toContentValues passes that null on.
        return completed != null && completed.booleanValue();
    }
}
