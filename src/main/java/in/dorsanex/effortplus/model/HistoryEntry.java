package in.dorsanex.effortplus.model;

import android.database.Cursor;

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
        id = RowValues.getLong(cursor, "_id");
        formId = RowValues.getLong(cursor, "local_form_id");
        Long statusValue = RowValues.getLong(cursor, "status");
        status = statusValue == null ? 0L : statusValue;
        statusMessage = RowValues.getString(cursor, "status_message");
        actionBy = RowValues.getString(cursor, "action_by");
        actionTime = RowValues.getDate(cursor, "action_time");
        remarks = RowValues.getString(cursor, "remarks");
        submittedBy = RowValues.getString(cursor, "submitted_by");
        submittedTime = RowValues.getDate(cursor, "submitted_time");
        submitterId = RowValues.getLong(cursor, "submitter_id");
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
