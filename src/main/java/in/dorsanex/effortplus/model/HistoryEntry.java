package in.dorsanex.effortplus.model;

import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import java.util.Date;

/**
 * Row model of one step in a filled form's approval history (table work_flow_history): who
 * submitted the form, who acted on it, when, with which status (0 submitted, 1 approved, -1
 * rejected, 2 resubmitted, 3 cancelled) and remarks.
 */
public class HistoryEntry {

    private Long id;
    private Long formId;
    private long status;
    private String statusMessage;
    private String actionBy;
    private Date actionTime;
    private String remarks;
    private String submittedBy;
    private Date submittedTime;
    private Long submitterId;

    /**
     * Reads a row of EffortProvider.WorkFlowHistory.ALL_COLUMNS (by name).
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_form_id");
        formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("status");
        Long statusValue = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        status = statusValue == null ? 0L : statusValue;
        index = cursor.getColumnIndex("status_message");
        statusMessage = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("action_by");
        actionBy = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("action_time");
        actionTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("remarks");
        remarks = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("submitted_by");
        submittedBy = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("submitted_time");
        submittedTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("submitter_id");
        submitterId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    public Long getId() {
        return id;
    }

    public Long getFormId() {
        return formId;
    }

    public long getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** The name of who approved, rejected or cancelled at this step; null for a submission. */
    public String getActionBy() {
        return actionBy;
    }

    public Date getActionTime() {
        return actionTime;
    }

    public String getRemarks() {
        return remarks;
    }

    /** The name of who submitted the form. */
    public String getSubmittedBy() {
        return submittedBy;
    }

    public Date getSubmittedTime() {
        return submittedTime;
    }

    /** The employee id of who submitted the form. */
    public Long getSubmitterId() {
        return submitterId;
    }
}
