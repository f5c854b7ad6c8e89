/*
 * Carries one action invitation between three forms: the server's JSON (fromJson), a database row
 * read through a Cursor (fromCursor), and the ContentValues that write that row (toContentValues),
 * with accessors for the screens. Two sets of ids travel together: remoteId and remoteWorkId are
 * the server's, while id, workId and formId are local and reach fromJson only through the
 * client-side keys. Flags are nullable Booleans kept as text in the database; isAccepted and
 * isRejected read an unset flag as false. A row built from JSON is always marked not dirty.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of an invitation to perform an action of a work (action_invitations): the work and
 * action spec, the employee invited, and the answer (accepted or rejected, when and by whom). A
 * partial invitation is offered only to employees allowed that action; a full one to every
 * employee invited to the work.
 */
public class ActionInvitation implements Serializable {

    /**
     * Local row id, the _id column; null until the row is stored or the server echoes it as
     * "clientSideId".
     */
    private Long id;
    /**
     * The server's id of the invitation: JSON key "id", column remote_id.
     */
    private Long remoteId;
    /**
     * The server's id of the work, kept in the work_id column, while the local work id lives in
     * local_work_id.
     */
    private Long remoteWorkId;
    private Long workId;
    private Long workSpecId;
    private Long actionSpecId;
    private Long employeeId;
    /**
     * The local form id, column local_form_id; from JSON only through "clientFormId".
     */
    private Long formId;
    private Boolean partial;
    private Boolean accepted;
    private Boolean rejected;
    private Long rejectedBy;
    private Date rejectedTime;
    private Boolean active;
    private Boolean mandatory;
    private Boolean completed;
    private Boolean sent;
    /**
     * Stored in the sent_time column and read from the JSON key "date", so the field, the column
     * and the key all differ in name.
     */
    private Date date;
    private Date invitationTime;
    private Date responseTime;
    private Long respondedBy;
    private Date createdTime;
    /**
     * Whether the row has local changes; fromJson always leaves it false, while fromCursor keeps
     * what the column holds.
     */
    private Boolean dirty;

    /**
     * Reads the row from the server's JSON ("id" the server's id, "workId" the server's work id,
     * the other keys the field names). The local ids are not known to the server and stay unset
     * unless it echoes them ("clientSideId", "clientWorkId"). Returns null for null JSON.
     */
    public static ActionInvitation fromJson(JSONObject json) {
        // No JSON gives no row rather than one with every field null.
        if (json == null) {
            return null;
        }
        ActionInvitation row = new ActionInvitation();
        // "id" and "workId" in the JSON are the server's ids, so they fill the remote fields and
        // never the local ones.
        row.remoteId = AppUtils.getJsonLong(json, "id");
        row.remoteWorkId = AppUtils.getJsonLong(json, "workId");
        row.workSpecId = AppUtils.getJsonLong(json, "workSpecId");
        row.actionSpecId = AppUtils.getJsonLong(json, "actionSpecId");
        row.employeeId = AppUtils.getJsonLong(json, "employeeId");
        row.partial = AppUtils.getJsonBoolean(json, "partial");
        row.accepted = AppUtils.getJsonBoolean(json, "accepted");
        row.rejected = AppUtils.getJsonBoolean(json, "rejected");
        row.rejectedBy = AppUtils.getJsonLong(json, "rejectedBy");
        row.rejectedTime = AppUtils.getJsonDate(json, "rejectedTime");
        row.active = AppUtils.getJsonBoolean(json, "active");
        row.mandatory = AppUtils.getJsonBoolean(json, "mandatory");
        row.completed = AppUtils.getJsonBoolean(json, "completed");
        row.sent = AppUtils.getJsonBoolean(json, "sent");
        row.date = AppUtils.getJsonDate(json, "date");
        row.invitationTime = AppUtils.getJsonDate(json, "invitationTime");
        row.responseTime = AppUtils.getJsonDate(json, "responseTime");
        row.respondedBy = AppUtils.getJsonLong(json, "respondedBy");
        row.createdTime = AppUtils.getJsonDate(json, "createdTime");
        row.dirty = AppUtils.getJsonBoolean(json, "dirty");
        // The local ids come only from the client-side keys, because the server's "id" and
        // "workId" already went to remoteId and remoteWorkId.
        row.id = AppUtils.getJsonLong(json, "clientSideId");
        row.workId = AppUtils.getJsonLong(json, "clientWorkId");
        row.formId = AppUtils.getJsonLong(json, "clientFormId");
        // Overrides the "dirty" value read a few lines above, so a row built from server JSON
        // starts clean whatever the JSON carried.
        row.dirty = Boolean.FALSE;
        return row;
    }

    /**
     * Reads the columns of a row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        // Each column is looked up by name, so a query that leaves a column out (index -1) sets
        // that field to null instead of failing, and an SQL NULL reads as null too.
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_id");
        // The work_id column holds the server's work id, so it fills remoteWorkId; the local work
        // id comes from local_work_id.
        this.remoteWorkId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_work_id");
        this.workId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_spec_id");
        this.workSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_spec_id");
        this.actionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("employee_id");
        this.employeeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_form_id");
        this.formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("partial");
        // Flags are stored as text: Boolean.valueOf gives true only for "true" in any letter case,
        // so a stored "1" or "yes" reads false.
        this.partial = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("accepted");
        this.accepted = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("rejected");
        this.rejected = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("rejected_by");
        this.rejectedBy = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("rejected_time");
        // Dates are kept as text and parsed with DateUtils2.parseDateTime.
        this.rejectedTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("active");
        this.active = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("mandatory");
        this.mandatory = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("completed");
        this.completed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("sent");
        this.sent = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("sent_time");
        // The sent_time column fills the date field, mirroring what toContentValues writes.
        this.date = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("invitation_time");
        this.invitationTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("response_time");
        this.responseTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("responded_by");
        this.respondedBy = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("created_time");
        this.createdTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        this.dirty = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when the id is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        // A caller may pass ContentValues it already holds to add these columns to them; the same
        // object comes back.
        if (values == null) {
            values = new ContentValues();
        }
        // _id is put only when known, so a row with no local id adds no _id key, and an _id
        // already in caller-supplied values stays as it was.
        if (id != null) {
            values.put("_id", id);
        }
        AppUtils.putLong(values, "remote_id", remoteId);
        // The server's work id goes to work_id and the local one to local_work_id; swapping them
        // would point the row at the wrong work.
        AppUtils.putLong(values, "work_id", remoteWorkId);
        AppUtils.putLong(values, "local_work_id", workId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putLong(values, "action_spec_id", actionSpecId);
        AppUtils.putLong(values, "employee_id", employeeId);
        AppUtils.putLong(values, "local_form_id", formId);
        AppUtils.putBoolean(values, "partial", partial);
        AppUtils.putBoolean(values, "accepted", accepted);
        AppUtils.putBoolean(values, "rejected", rejected);
        AppUtils.putLong(values, "rejected_by", rejectedBy);
        AppUtils.putDate(values, "rejected_time", rejectedTime);
        AppUtils.putBoolean(values, "active", active);
        AppUtils.putBoolean(values, "mandatory", mandatory);
        AppUtils.putBoolean(values, "completed", completed);
        AppUtils.putBoolean(values, "sent", sent);
        // The date field is written to sent_time, the column fromCursor reads it back from.
        AppUtils.putDate(values, "sent_time", date);
        AppUtils.putDate(values, "invitation_time", invitationTime);
        AppUtils.putDate(values, "response_time", responseTime);
        AppUtils.putLong(values, "responded_by", respondedBy);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putBoolean(values, "dirty", dirty);
        return values;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The local work id (local_work_id), not the server's work id.
     */
    public Long getWorkId() {
        return workId;
    }

    public void setWorkId(Long workId) {
        this.workId = workId;
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public Long getActionSpecId() {
        return actionSpecId;
    }

    public void setActionSpecId(Long actionSpecId) {
        this.actionSpecId = actionSpecId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public boolean isAccepted() {
        // An unset flag counts as not accepted, so callers never see null.
        return accepted != null && accepted.booleanValue();
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isRejected() {
        // As with isAccepted, an unset flag reads as false.
        return rejected != null && rejected.booleanValue();
    }

    public void setRejected(Boolean rejected) {
        this.rejected = rejected;
    }

    public void setRejectedBy(Long rejectedBy) {
        this.rejectedBy = rejectedBy;
    }

    public void setRejectedTime(Date rejectedTime) {
        this.rejectedTime = rejectedTime;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getInvitationTime() {
        return invitationTime;
    }

    public void setResponseTime(Date responseTime) {
        this.responseTime = responseTime;
    }

    public void setRespondedBy(Long respondedBy) {
        this.respondedBy = respondedBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    /**
     * fromJson forces this to false; set it here to mark a local change in the row.
     */
    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }
}
