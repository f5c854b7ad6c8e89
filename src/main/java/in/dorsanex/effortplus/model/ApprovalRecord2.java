/*
 * Carries one work_flow_status row between three places. fromJson builds it from a server JSON
 * object, readFrom fills it from a local query row, and toContentValues turns it back into column
 * values. A record built by fromJson is marked synced and clean, with no local id and no local
 * times; those come from readFrom or the setters. Several fields have other names in the table
 * than in the JSON or the code, such as workflowSpecId kept as work_flow_id and currentStage as
 * stage. readFrom and toContentValues must keep these names in step.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of a filled form's place in its workflow (table work_flow_status): the form, the
 * workflow spec and stage it is at, its status (0 submitted, 1 approved, -1 rejected, 2
 * resubmitted, 3 cancelled; 0 and 2 await approval), who submitted it and who must act, and the
 * remarks of the last action. A status changed on the device is dirty with sync status 0 until
 * the server confirms it.
 */
public class ApprovalRecord2 implements Serializable {

    /**
     * The row's _id in work_flow_status. fromJson leaves it null.
     */
    private Long localId;
    /**
     * Filled from the JSON key "id" in fromJson and from remote_id in readFrom. No setter changes
     * it.
     */
    private Long remoteId;
    /**
     * Arrives from the server under clientFormId and is kept in local_form_id.
     */
    private Long formId;
    private Long formSpecId;
    /**
     * Comes from the JSON key formSpecUniqueId and is kept in form_unique_id.
     */
    private String formUniqueId;
    private Long workflowSpecId;
    private Long currentFormSpecId;
    private Long status;
    private String statusMessage;
    private String statusName;
    private Long statusValueId;
    /**
     * Kept in the column named stage, not current_stage.
     */
    private Long currentStage;
    private String stageName;
    private Long stageNumber;
    private Long level;
    private Long creatorFlag;
    private Long submittedBy;
    private String submittedByName;
    private Long assigneeId;
    private Long actionId;
    private Integer actionType;
    private String remarks;
    private Date startTime;
    private Date endTime;
    /**
     * 1 for a record as received from the server. Any other value comes from setSyncStatus or a
     * stored row.
     */
    private Long syncStatus;
    /**
     * Set by both fromJson and readFrom, so it is null only on a record built with the constructor
     * and never given a value.
     */
    private Boolean dirty;
    /**
     * createdTime and modifiedTime hold the server's times. The two local times are kept apart in
     * local_creation_time and local_modification_time, and fromJson never sets them.
     */
    private Date createdTime;
    private Date modifiedTime;
    private Date localCreatedTime;
    private Date localModifiedTime;

    /**
     * Returns null for null JSON. For example, {"id":42,"clientFormId":7,"status":0} gives
     * remoteId 42, formId 7, status 0, syncStatus 1, dirty false, and localId null.
     */
    public static ApprovalRecord2 fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        ApprovalRecord2 record = new ApprovalRecord2();
        // The server's own id goes to remoteId, not localId, so this record carries no _id of its
        // own.
        record.remoteId = AppUtils.getJsonLong(json, "id");
        // The server sends the form's local id back under clientFormId, and that is the value
        // linked to local_form_id.
        record.formId = AppUtils.getJsonLong(json, "clientFormId");
        record.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        record.formUniqueId = AppUtils.getJsonString(json, "formSpecUniqueId");
        record.workflowSpecId = AppUtils.getJsonLong(json, "workflowSpecId");
        record.currentFormSpecId = AppUtils.getJsonLong(json, "currentFormSpecId");
        record.status = AppUtils.getJsonLong(json, "status");
        record.statusMessage = AppUtils.getJsonString(json, "statusMessage");
        record.statusName = AppUtils.getJsonString(json, "statusName");
        record.statusValueId = AppUtils.getJsonLong(json, "statusValueId");
        record.currentStage = AppUtils.getJsonLong(json, "currentStage");
        record.stageName = AppUtils.getJsonString(json, "stageName");
        record.stageNumber = AppUtils.getJsonLong(json, "stageNumber");
        record.level = AppUtils.getJsonLong(json, "level");
        record.creatorFlag = AppUtils.getJsonLong(json, "creatorFlag");
        record.submittedBy = AppUtils.getJsonLong(json, "submittedBy");
        record.submittedByName = AppUtils.getJsonString(json, "submittedByName");
        record.assigneeId = AppUtils.getJsonLong(json, "assigneeId");
        record.actionId = AppUtils.getJsonLong(json, "actionId");
        record.actionType = AppUtils.getJsonInteger(json, "actionType");
        record.remarks = AppUtils.getJsonString(json, "remarks");
        // startTime and endTime bound the period in which the stage can be acted on. createdTime
        // and modifiedTime are the server's own times.
        record.startTime = AppUtils.getJsonDate(json, "startTime");
        record.endTime = AppUtils.getJsonDate(json, "endTime");
        record.createdTime = AppUtils.getJsonDate(json, "createdTime");
        record.modifiedTime = AppUtils.getJsonDate(json, "modifiedTime");
        // Marks the record as received from the server, synced (1) and not dirty, so it is not
        // taken for a change made on the device.
        record.syncStatus = 1L;
        record.dirty = false;
        return record;
    }

    /**
     * Fills the fields by column name. A column the query did not select, or an SQL NULL, leaves
     * its field null, except dirty, which always ends as true or false. Every field is
     * overwritten, whatever it held before.
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_form_id");
        formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_unique_id");
        formUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        // The workflow spec id is read from work_flow_id. toContentValues writes it back there.
        index = cursor.getColumnIndex("work_flow_id");
        workflowSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("current_form_spec_id");
        currentFormSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("status");
        status = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("status_message");
        statusMessage = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("status_name");
        statusName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("status_value_id");
        statusValueId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        // The current stage comes from the column stage, the same name toContentValues writes it
        // to.
        index = cursor.getColumnIndex("stage");
        currentStage = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("stage_name");
        stageName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("stage_number");
        stageNumber = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("level");
        level = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("creator_flag");
        creatorFlag = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("submitted_by");
        submittedBy = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("submitted_by_name");
        submittedByName = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("assignee_id");
        assigneeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_id");
        actionId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("action_type");
        actionType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("remarks");
        remarks = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("start_time");
        // Time columns hold text that DateUtils2.parseDateTime turns back into a Date. A column
        // the query did not select gives null.
        startTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("end_time");
        endTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("sync_status");
        syncStatus = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("dirty");
        // A missing column gives false. Boolean.parseBoolean gives true only for "true" in any
        // letter case, and false for anything else, including null.
        dirty = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("remote_creation_time");
        // The server's creation and modification times live in remote_creation_time and
        // remote_modification_time. They are read into createdTime and modifiedTime, apart from
        // the local times below.
        createdTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("remote_modification_time");
        modifiedTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("local_creation_time");
        localCreatedTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("local_modification_time");
        localModifiedTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when localId is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        // A caller may pass its own ContentValues to add these columns to. The same object is
        // filled and returned.
        if (values == null) {
            values = new ContentValues();
        }
        // Every field is written under the name readFrom reads it from, so a record written and
        // read back keeps its values. This holds as long as AppUtils.putDate and
        // DateUtils2.parseDateTime agree on the time text.
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "local_form_id", formId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putString(values, "form_unique_id", formUniqueId);
        // workflowSpecId goes to work_flow_id, matching readFrom.
        AppUtils.putLong(values, "work_flow_id", workflowSpecId);
        AppUtils.putLong(values, "current_form_spec_id", currentFormSpecId);
        AppUtils.putLong(values, "status", status);
        AppUtils.putString(values, "status_message", statusMessage);
        AppUtils.putString(values, "status_name", statusName);
        AppUtils.putLong(values, "status_value_id", statusValueId);
        AppUtils.putLong(values, "stage", currentStage);
        AppUtils.putString(values, "stage_name", stageName);
        AppUtils.putLong(values, "stage_number", stageNumber);
        AppUtils.putLong(values, "level", level);
        AppUtils.putLong(values, "creator_flag", creatorFlag);
        AppUtils.putLong(values, "submitted_by", submittedBy);
        AppUtils.putString(values, "submitted_by_name", submittedByName);
        AppUtils.putLong(values, "assignee_id", assigneeId);
        AppUtils.putLong(values, "action_id", actionId);
        AppUtils.putInteger(values, "action_type", actionType);
        AppUtils.putString(values, "remarks", remarks);
        AppUtils.putDate(values, "start_time", startTime);
        AppUtils.putDate(values, "end_time", endTime);
        // Written as the field holds it. A record from fromJson writes 1, while one changed on the
        // device carries whatever setSyncStatus and setDirty gave it.
        AppUtils.putLong(values, "sync_status", syncStatus);
        AppUtils.putBoolean(values, "dirty", dirty);
        // Server times go to the remote_ columns and device times to the local_ columns, so
        // neither overwrites the other.
        AppUtils.putDate(values, "remote_creation_time", createdTime);
        AppUtils.putDate(values, "remote_modification_time", modifiedTime);
        AppUtils.putDate(values, "local_creation_time", localCreatedTime);
        AppUtils.putDate(values, "local_modification_time", localModifiedTime);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    /** The server's id of the record; null until the server has it. */
    public Long getRemoteId() {
        return remoteId;
    }

    /** The local id of the form. */
    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    /** The form key of the form's spec. */
    public void setFormUniqueId(String formUniqueId) {
        this.formUniqueId = formUniqueId;
    }

    public void setWorkflowSpecId(Long workflowSpecId) {
        this.workflowSpecId = workflowSpecId;
    }

    /** The form spec the current stage is filled with. */
    public void setCurrentFormSpecId(Long currentFormSpecId) {
        this.currentFormSpecId = currentFormSpecId;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /** The name of the status the workflow spec gives this stage. */
    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusValueId(Long statusValueId) {
        this.statusValueId = statusValueId;
    }

    public void setCurrentStage(Long currentStage) {
        this.currentStage = currentStage;
    }

    public String getStageName() {
        return stageName;
    }

    public Long getStageNumber() {
        return stageNumber;
    }

    /** The approval level the record is at (1 for the first). */
    public Long getLevel() {
        return level;
    }

    /** 1 when the creator of the form may act at this stage. */
    public Long getCreatorFlag() {
        return creatorFlag;
    }

    public Long getSubmittedBy() {
        return submittedBy;
    }

    public void setSubmittedBy(Long submittedBy) {
        this.submittedBy = submittedBy;
    }

    public void setSubmittedByName(String submittedByName) {
        this.submittedByName = submittedByName;
    }

    /** The employee who must act at this stage. */
    public Long getAssigneeId() {
        return assigneeId;
    }

    /** The work action the stage is performed as, if any. */
    public Long getActionId() {
        return actionId;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /** When the stage may start being acted on. */
    public Date getStartTime() {
        return startTime;
    }

    /** When the stage must be acted on by. */
    public Date getEndTime() {
        return endTime;
    }

    /** 0 while a change made on the device waits for the server's confirmation. */
    public void setSyncStatus(Long syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Returns the raw field, so a constructed record that was never filled gives null here.
     */
    public Boolean getDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Sets the server-side creation time, written to remote_creation_time, not the local one.
     */
    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Sets the server-side modification time, written to remote_modification_time.
     */
    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * Sets the device-side creation time, kept in local_creation_time apart from the server's.
     */
    public void setLocalCreatedTime(Date localCreatedTime) {
        this.localCreatedTime = localCreatedTime;
    }

    /**
     * Sets the device-side modification time, kept in local_modification_time.
     */
    public void setLocalModifiedTime(Date localModifiedTime) {
        this.localModifiedTime = localModifiedTime;
    }
}
