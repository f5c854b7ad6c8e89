package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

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

    private Long localId;
    private Long remoteId;
    private Long formId;
    private Long formSpecId;
    private String formUniqueId;
    private Long workflowSpecId;
    private Long currentFormSpecId;
    private Long status;
    private String statusMessage;
    private String statusName;
    private Long statusValueId;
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
    private Long syncStatus;
    private Boolean dirty;
    private Date createdTime;
    private Date modifiedTime;
    private Date localCreatedTime;
    private Date localModifiedTime;

    public static ApprovalRecord2 fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        ApprovalRecord2 record = new ApprovalRecord2();
        record.remoteId = RowValues.getJsonLong(json, "id");
        record.formId = RowValues.getJsonLong(json, "clientFormId");
        record.formSpecId = RowValues.getJsonLong(json, "formSpecId");
        record.formUniqueId = RowValues.getJsonString(json, "formSpecUniqueId");
        record.workflowSpecId = RowValues.getJsonLong(json, "workflowSpecId");
        record.currentFormSpecId = RowValues.getJsonLong(json, "currentFormSpecId");
        record.status = RowValues.getJsonLong(json, "status");
        record.statusMessage = RowValues.getJsonString(json, "statusMessage");
        record.statusName = RowValues.getJsonString(json, "statusName");
        record.statusValueId = RowValues.getJsonLong(json, "statusValueId");
        record.currentStage = RowValues.getJsonLong(json, "currentStage");
        record.stageName = RowValues.getJsonString(json, "stageName");
        record.stageNumber = RowValues.getJsonLong(json, "stageNumber");
        record.level = RowValues.getJsonLong(json, "level");
        record.creatorFlag = RowValues.getJsonLong(json, "creatorFlag");
        record.submittedBy = RowValues.getJsonLong(json, "submittedBy");
        record.submittedByName = RowValues.getJsonString(json, "submittedByName");
        record.assigneeId = RowValues.getJsonLong(json, "assigneeId");
        record.actionId = RowValues.getJsonLong(json, "actionId");
        record.actionType = RowValues.getJsonInteger(json, "actionType");
        record.remarks = RowValues.getJsonString(json, "remarks");
        record.startTime = RowValues.getJsonDate(json, "startTime");
        record.endTime = RowValues.getJsonDate(json, "endTime");
        record.createdTime = RowValues.getJsonDate(json, "createdTime");
        record.modifiedTime = RowValues.getJsonDate(json, "modifiedTime");
        record.syncStatus = 1L;
        record.dirty = false;
        return record;
    }

    public void readFrom(Cursor cursor) {
        localId = RowValues.getLong(cursor, "_id");
        remoteId = RowValues.getLong(cursor, "remote_id");
        formId = RowValues.getLong(cursor, "local_form_id");
        formSpecId = RowValues.getLong(cursor, "form_spec_id");
        formUniqueId = RowValues.getString(cursor, "form_unique_id");
        workflowSpecId = RowValues.getLong(cursor, "work_flow_id");
        currentFormSpecId = RowValues.getLong(cursor, "current_form_spec_id");
        status = RowValues.getLong(cursor, "status");
        statusMessage = RowValues.getString(cursor, "status_message");
        statusName = RowValues.getString(cursor, "status_name");
        statusValueId = RowValues.getLong(cursor, "status_value_id");
        currentStage = RowValues.getLong(cursor, "stage");
        stageName = RowValues.getString(cursor, "stage_name");
        stageNumber = RowValues.getLong(cursor, "stage_number");
        level = RowValues.getLong(cursor, "level");
        creatorFlag = RowValues.getLong(cursor, "creator_flag");
        submittedBy = RowValues.getLong(cursor, "submitted_by");
        submittedByName = RowValues.getString(cursor, "submitted_by_name");
        assigneeId = RowValues.getLong(cursor, "assignee_id");
        actionId = RowValues.getLong(cursor, "action_id");
        actionType = RowValues.getInteger(cursor, "action_type");
        remarks = RowValues.getString(cursor, "remarks");
        startTime = RowValues.getDate(cursor, "start_time");
        endTime = RowValues.getDate(cursor, "end_time");
        syncStatus = RowValues.getLong(cursor, "sync_status");
        dirty = RowValues.getBoolean(cursor, "dirty");
        createdTime = RowValues.getDate(cursor, "remote_creation_time");
        modifiedTime = RowValues.getDate(cursor, "remote_modification_time");
        localCreatedTime = RowValues.getDate(cursor, "local_creation_time");
        localModifiedTime = RowValues.getDate(cursor, "local_modification_time");
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when localId is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        RowValues.putLong(values, "_id", localId);
        RowValues.putLong(values, "remote_id", remoteId);
        RowValues.putLong(values, "local_form_id", formId);
        RowValues.putLong(values, "form_spec_id", formSpecId);
        RowValues.putString(values, "form_unique_id", formUniqueId);
        RowValues.putLong(values, "work_flow_id", workflowSpecId);
        RowValues.putLong(values, "current_form_spec_id", currentFormSpecId);
        RowValues.putLong(values, "status", status);
        RowValues.putString(values, "status_message", statusMessage);
        RowValues.putString(values, "status_name", statusName);
        RowValues.putLong(values, "status_value_id", statusValueId);
        RowValues.putLong(values, "stage", currentStage);
        RowValues.putString(values, "stage_name", stageName);
        RowValues.putLong(values, "stage_number", stageNumber);
        RowValues.putLong(values, "level", level);
        RowValues.putLong(values, "creator_flag", creatorFlag);
        RowValues.putLong(values, "submitted_by", submittedBy);
        RowValues.putString(values, "submitted_by_name", submittedByName);
        RowValues.putLong(values, "assignee_id", assigneeId);
        RowValues.putLong(values, "action_id", actionId);
        RowValues.putInteger(values, "action_type", actionType);
        RowValues.putString(values, "remarks", remarks);
        RowValues.putDate(values, "start_time", startTime);
        RowValues.putDate(values, "end_time", endTime);
        RowValues.putLong(values, "sync_status", syncStatus);
        RowValues.putBoolean(values, "dirty", dirty);
        RowValues.putDate(values, "remote_creation_time", createdTime);
        RowValues.putDate(values, "remote_modification_time", modifiedTime);
        RowValues.putDate(values, "local_creation_time", localCreatedTime);
        RowValues.putDate(values, "local_modification_time", localModifiedTime);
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

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setLocalCreatedTime(Date localCreatedTime) {
        this.localCreatedTime = localCreatedTime;
    }

    public void setLocalModifiedTime(Date localModifiedTime) {
        this.localModifiedTime = localModifiedTime;
    }
}
