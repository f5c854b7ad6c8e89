/*
 * Holds one work row and converts it between the server's JSON (fromJson), a database cursor
 * (fromCursor) and ContentValues for writing (toContentValues). fromJson asks the form and work
 * repositories to turn server ids into local ids. It also carries over the fields of an already
 * stored row that the JSON lacks, then marks the result synced and clean. fromCursor and
 * toContentValues use one set of column names, several of which differ from the field names. Most
 * flag getters pass through flag(), which turns null into FALSE, and the derived checks at the end
 * build on those getters.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.WorkRepository;

/**
 * Row model of a work (a job of a work spec, with its actions): a row of the works table, read
 * from a cursor, written through ContentValues, and built from the server's JSON. The local key
 * is localId (_id), the server's id remoteId; the work's own form is the form record formId.
 * Flags read as false when unset, except the server-driven fetchable and actionable, whose null
 * means "not known yet".
 */
public class Work implements Serializable {

    /**
     * Key of the works row (_id). Null for a work not stored yet; fromJson first takes it from
     * clientWorkId and then replaces it with the stored row's id when a stored copy is found.
     */
    private Long localId;
    /**
     * Server id. Null means the server has not assigned one: isNew tests exactly this, and
     * fromJson uses it first when looking for a stored copy.
     */
    private Long remoteId;
    /**
     * Local id of the work's form record, kept in column local_form_id rather than form_id. With
     * remoteId set and this null, needsDownload is true.
     */
    private Long formId;
    private Long formSpecId;
    /**
     * Read through getWorkSpecId, which turns null into 0.
     */
    private Long workSpecId;
    private Long workTypeId;
    private String name;
    private String workCode;
    private Long parentLocalId;
    private Long parentRemoteId;
    private Long parentActionId;
    private Long parentActionSpecId;
    private Boolean hasParent;
    private Long linkedWorkId;
    private Long globalWorkId;
    private Long createdBy;
    private Long modifiedBy;
    private Long assignedBy;
    private Date createdTime;
    private Date modifiedTime;
    private Long employeeId;
    /**
     * Comma-separated employee ids; fromJson reads them from the JSON key assignTo, not from a key
     * named after the field.
     */
    private String assignedEmployeeIds;
    private Long assignmentRoleId;
    private Integer accessMode;
    /**
     * Kept in column work_date; the JSON key is date.
     */
    private Date date;
    private Long stageId;
    private Long statusId;
    private Integer version;
    private Integer actionsCount;
    /**
     * actionsPending and subTasksPending are tested with Boolean.TRUE.equals, so null counts the
     * same as FALSE.
     */
    private Boolean actionsPending;
    private Boolean subTasksPending;
    /**
     * Unlike most flags, this is returned raw by getActionable, so null reaches callers.
     */
    private Boolean actionable;
    /**
     * Comma-separated action spec ids; isActionAllowed treats null or empty as allowing every
     * action.
     */
    private String allowedActionIds;
    private String visibleFields;
    private Long lastActionSpecId;
    private Long checkInId;
    private Long checkInRecordId;
    private Boolean checkedIn;
    private Long rejectionFormId;
    private Boolean rejectAllowed;
    private Boolean rejected;
    private Long rejectedBy;
    private Date rejectedTime;
    private Boolean completed;
    private Boolean ended;
    private Boolean closed;
    private Date closedTime;
    private Boolean cancelled;
    /**
     * Kept in column is_invitation.
     */
    private Boolean invitation;
    private Integer invitationState;
    private Integer invitationAccepted;
    private Date invitationTime;
    private Date invitationResponseTime;
    private Boolean invitationPending;
    private Boolean responseAllowed;
    private Boolean actionableToShowWorkInvitation;
    private Boolean workSharing;
    private String historyKey;
    private String remarks;
    private Boolean favorite;
    private Boolean locked;
    private Boolean draft;
    private Boolean temporary;
    private Boolean sent;
    private Boolean editable;
    private Boolean localOnly;
    /**
     * fromJson never leaves this null. It becomes FALSE when the JSON held the full details,
     * otherwise it keeps the server's value, or TRUE when the server sent none.
     */
    private Boolean fetchable;
    private Boolean relevant;
    private String relevantEmployees;
    private Boolean selfAssigned;
    private Boolean selfCreated;
    private Boolean formAssociated;
    private Boolean fromAdvancedSearch;
    /**
     * For every work built by fromJson, synced is TRUE, dirty is FALSE, and syncedOn is the
     * server's time or the device's current time.
     */
    private Boolean synced;
    private Date syncedOn;
    private Boolean dirty;
    private Boolean deleted;
    private Date startTime;
    private Date endTime;
    private Long locationId;
    /**
     * latitude and longitude feed getLocation, which needs both to be non-null.
     */
    private Double latitude;
    private Double longitude;
    private Long customerId;
    private String linkedFieldIds;
    private Date checkInTime;
    /**
     * Kept in column is_read.
     */
    private Boolean read;
    private String uniqueKey;

    /** The work's form is loaded in the screen (not stored). */
    private boolean formLoaded;
    /** Edited in the screen since it was loaded (not stored). */
    private boolean modified;
    /** Held only for display, such as a search result (not stored). */
    private boolean transientWork;

    /**
     * Builds a work from the server's JSON (the keys FormJsonBuilder sends, plus the work's
     * attributes by their field names). A work already stored under the same server id keeps its
     * local id, its local form and its local flags, so saving it updates that row. detailsFetched
     * is true when the JSON is the work's full details, which then need no further download.
     * Returns null for null JSON.
     */
    public static Work fromJson(JSONObject json, Context ctx, boolean detailsFetched) {
        // Null JSON returns before any repository is queried.
        if (json == null) {
            return null;
        }
        Work work = new Work();
        // Each getJson call reads one key. Most keys match field names; the exceptions are workId,
        // parentLocalWorkId, parentRemoteWorkId, assignTo, clientWorkId, clientFormId and formId.
        work.remoteId = AppUtils.getJsonLong(json, "workId");
        work.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        work.workSpecId = AppUtils.getJsonLong(json, "workSpecId");
        work.workTypeId = AppUtils.getJsonLong(json, "workTypeId");
        work.name = AppUtils.getJsonString(json, "name");
        work.workCode = AppUtils.getJsonString(json, "workCode");
        work.parentLocalId = AppUtils.getJsonLong(json, "parentLocalWorkId");
        work.parentRemoteId = AppUtils.getJsonLong(json, "parentRemoteWorkId");
        work.parentActionId = AppUtils.getJsonLong(json, "parentActionId");
        work.parentActionSpecId = AppUtils.getJsonLong(json, "parentActionSpecId");
        work.hasParent = AppUtils.getJsonBoolean(json, "hasParent");
        work.linkedWorkId = AppUtils.getJsonLong(json, "linkedWorkId");
        work.globalWorkId = AppUtils.getJsonLong(json, "globalWorkId");
        work.createdBy = AppUtils.getJsonLong(json, "createdBy");
        work.modifiedBy = AppUtils.getJsonLong(json, "modifiedBy");
        work.assignedBy = AppUtils.getJsonLong(json, "assignedBy");
        work.createdTime = AppUtils.getJsonDate(json, "createdTime");
        work.modifiedTime = AppUtils.getJsonDate(json, "modifiedTime");
        work.employeeId = AppUtils.getJsonLong(json, "employeeId");
        work.assignedEmployeeIds = AppUtils.getJsonString(json, "assignTo");
        work.assignmentRoleId = AppUtils.getJsonLong(json, "assignmentRoleId");
        work.accessMode = AppUtils.getJsonInteger(json, "accessMode");
        work.date = AppUtils.getJsonDate(json, "date");
        work.stageId = AppUtils.getJsonLong(json, "stageId");
        work.statusId = AppUtils.getJsonLong(json, "statusId");
        work.version = AppUtils.getJsonInteger(json, "version");
        work.actionsCount = AppUtils.getJsonInteger(json, "actionsCount");
        work.actionsPending = AppUtils.getJsonBoolean(json, "actionsPending");
        work.subTasksPending = AppUtils.getJsonBoolean(json, "subTasksPending");
        // Left as the JSON gives it, so a missing key leaves actionable null.
        work.actionable = AppUtils.getJsonBoolean(json, "actionable");
        work.allowedActionIds = AppUtils.getJsonString(json, "allowedActionIds");
        work.visibleFields = AppUtils.getJsonString(json, "visibleFields");
        work.lastActionSpecId = AppUtils.getJsonLong(json, "lastActionSpecId");
        work.checkInId = AppUtils.getJsonLong(json, "checkInId");
        work.checkInRecordId = AppUtils.getJsonLong(json, "checkInRecordId");
        work.checkedIn = AppUtils.getJsonBoolean(json, "checkedIn");
        work.rejectionFormId = AppUtils.getJsonLong(json, "rejectionFormId");
        work.rejectAllowed = AppUtils.getJsonBoolean(json, "rejectAllowed");
        work.rejected = AppUtils.getJsonBoolean(json, "rejected");
        work.rejectedBy = AppUtils.getJsonLong(json, "rejectedBy");
        work.rejectedTime = AppUtils.getJsonDate(json, "rejectedTime");
        work.completed = AppUtils.getJsonBoolean(json, "completed");
        work.ended = AppUtils.getJsonBoolean(json, "ended");
        work.closed = AppUtils.getJsonBoolean(json, "closed");
        work.closedTime = AppUtils.getJsonDate(json, "closedTime");
        work.cancelled = AppUtils.getJsonBoolean(json, "cancelled");
        work.invitation = AppUtils.getJsonBoolean(json, "invitation");
        work.invitationState = AppUtils.getJsonInteger(json, "invitationState");
        work.invitationAccepted = AppUtils.getJsonInteger(json, "invitationAccepted");
        work.invitationTime = AppUtils.getJsonDate(json, "invitationTime");
        work.invitationResponseTime = AppUtils.getJsonDate(json, "invitationResponseTime");
        work.invitationPending = AppUtils.getJsonBoolean(json, "invitationPending");
        work.responseAllowed = AppUtils.getJsonBoolean(json, "responseAllowed");
        work.actionableToShowWorkInvitation = AppUtils.getJsonBoolean(json, "actionableToShowWorkInvitation");
        work.workSharing = AppUtils.getJsonBoolean(json, "workSharing");
        work.historyKey = AppUtils.getJsonString(json, "historyKey");
        work.remarks = AppUtils.getJsonString(json, "remarks");
        work.locked = AppUtils.getJsonBoolean(json, "locked");
        work.sent = AppUtils.getJsonBoolean(json, "sent");
        // Read here, but may be replaced below depending on detailsFetched.
        work.fetchable = AppUtils.getJsonBoolean(json, "fetchable");
        work.relevant = AppUtils.getJsonBoolean(json, "relevant");
        work.selfAssigned = AppUtils.getJsonBoolean(json, "selfAssigned");
        work.selfCreated = AppUtils.getJsonBoolean(json, "selfCreated");
        work.syncedOn = AppUtils.getJsonDate(json, "syncedOn");
        work.deleted = AppUtils.getJsonBoolean(json, "deleted");
        work.startTime = AppUtils.getJsonDate(json, "startTime");
        work.endTime = AppUtils.getJsonDate(json, "endTime");
        work.locationId = AppUtils.getJsonLong(json, "locationId");
        work.latitude = AppUtils.getJsonDouble(json, "latitude");
        work.longitude = AppUtils.getJsonDouble(json, "longitude");
        work.customerId = AppUtils.getJsonLong(json, "customerId");
        work.checkInTime = AppUtils.getJsonDate(json, "checkInTime");
        work.uniqueKey = AppUtils.getJsonString(json, "uniqueKey");
        // localId and formId start as the local ids found in the JSON; the stored-row lookup below
        // may replace localId.
        work.localId = AppUtils.getJsonLong(json, "clientWorkId");
        work.formId = AppUtils.getJsonLong(json, "clientFormId");
        // Example: with clientFormId absent and formId 42 in the JSON, formId becomes the local id
        // that FormRepository maps server form 42 to.
        if (work.formId == null) {
            // Otherwise the server names the work's form by its own id (its answers store the forms first).
            work.formId = FormRepository.getInstance(ctx).getLocalIdByRemoteId(AppUtils.getJsonLong(json, "formId"));
        }

        // Looks first by server id, then by local id. A stored row whose remote_id matches
        // therefore wins over one that clientWorkId points to.
        Work stored = null;
        if (work.remoteId != null) {
            stored = WorkRepository.getInstance(ctx).getWorkByRemoteId(work.remoteId);
        }
        // The local-id lookup runs only when the server id found nothing or was absent.
        if (stored == null && work.localId != null) {
            stored = WorkRepository.getInstance(ctx).getWork(work.localId);
        }
        if (stored != null) {
            // The row found by the lookup decides localId, even when clientWorkId named a
            // different row.
            work.localId = stored.localId;
            // The stored form id is a fallback only: a form id from the JSON, or from the
            // repository mapping, takes precedence.
            if (work.formId == null) {
                work.formId = stored.formId;
            }
            // favorite, draft, localOnly, fromAdvancedSearch, relevantEmployees, formAssociated,
            // linkedFieldIds and read are never read from the JSON. Without this copy they would
            // be null in the result and would overwrite the stored values on save.
            work.favorite = stored.favorite;
            work.draft = stored.draft;
            work.localOnly = stored.localOnly;
            work.fromAdvancedSearch = stored.fromAdvancedSearch;
            work.relevantEmployees = stored.relevantEmployees;
            work.formAssociated = stored.formAssociated;
            work.linkedFieldIds = stored.linkedFieldIds;
            work.read = stored.read;
        }
        // Example: detailsFetched true gives FALSE whatever the JSON said. detailsFetched false
        // with no fetchable key gives TRUE, and with the key present the server's value stays.
        if (detailsFetched) {
            work.fetchable = Boolean.FALSE;
        } else if (work.fetchable == null) {
            work.fetchable = Boolean.TRUE;
        }
        // A work built from server JSON is marked as in step with the server: not temporary, no
        // pending local changes, synced.
        work.temporary = Boolean.FALSE;
        work.dirty = Boolean.FALSE;
        work.synced = Boolean.TRUE;
        // syncedOn keeps the server's time when one was sent; otherwise it takes the device's
        // current time.
        if (work.syncedOn == null) {
            work.syncedOn = new Date();
        }
        return work;
    }

    /**
     * Reads the columns of a works row by name, so any projection that names them will do.
     */
    public void fromCursor(Cursor cursor) {
        // Every column follows one rule. getColumnIndex gives -1 when the projection lacks the
        // column, and that or SQL NULL sets the field to null. A partial projection therefore
        // clears the fields it does not name rather than keeping their earlier values.
        int index;
        index = cursor.getColumnIndex("_id");
        this.localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_form_id");
        this.formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        this.formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_spec_id");
        this.workSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_type_id");
        this.workTypeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("name");
        this.name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("work_code");
        this.workCode = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("parent_local_work_id");
        this.parentLocalId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("parent_remote_work_id");
        this.parentRemoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("parent_action_id");
        this.parentActionId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("parent_action_spec_id");
        this.parentActionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("has_parent");
        // Boolean columns are read as text through Boolean.valueOf, which gives true only for
        // "true" in any letter case; "1", "yes" or any other text reads as false.
        this.hasParent = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("linked_work_id");
        this.linkedWorkId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("global_work_id");
        this.globalWorkId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("created_by");
        this.createdBy = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("modified_by");
        this.modifiedBy = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("assigned_by");
        this.assignedBy = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("created_time");
        // Date columns are read as text and parsed by DateUtils2.parseDateTime.
        this.createdTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("modified_time");
        this.modifiedTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("employee_id");
        this.employeeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("assigned_employee_ids");
        this.assignedEmployeeIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("assignment_role_id");
        this.assignmentRoleId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("access_mode");
        // Integer columns such as access_mode become Integer through getInt, while id columns
        // become Long through getLong.
        this.accessMode = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("work_date");
        // The date field comes from work_date, matching toContentValues.
        this.date = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("stage_id");
        this.stageId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("status_id");
        this.statusId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("version");
        this.version = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("actions_count");
        this.actionsCount = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("actions_pending");
        this.actionsPending = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("sub_tasks_pending");
        this.subTasksPending = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("actionable");
        this.actionable = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("allowed_action_ids");
        this.allowedActionIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("visible_fields");
        this.visibleFields = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("last_action_spec_id");
        this.lastActionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("check_in_id");
        this.checkInId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("check_in_record_id");
        this.checkInRecordId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("checked_in");
        this.checkedIn = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("rejection_form_id");
        this.rejectionFormId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("reject_allowed");
        this.rejectAllowed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("rejected");
        this.rejected = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("rejected_by");
        this.rejectedBy = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("rejected_time");
        this.rejectedTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("completed");
        this.completed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("ended");
        this.ended = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("closed");
        this.closed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("closed_time");
        this.closedTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("cancelled");
        this.cancelled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("is_invitation");
        // is_invitation holds the invitation flag.
        this.invitation = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("invitation_state");
        this.invitationState = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("invitation_accepted");
        this.invitationAccepted = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("invitation_time");
        this.invitationTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("invitation_response_time");
        this.invitationResponseTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("invitation_pending");
        this.invitationPending = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("response_allowed");
        this.responseAllowed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("is_actionable_to_show_work_invitation");
        this.actionableToShowWorkInvitation = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("work_sharing");
        this.workSharing = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("history_key");
        this.historyKey = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("remarks");
        this.remarks = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("favorite");
        this.favorite = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("locked");
        this.locked = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("draft");
        this.draft = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("temporary");
        this.temporary = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("sent");
        this.sent = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("editable");
        this.editable = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("local_only");
        this.localOnly = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("fetchable");
        this.fetchable = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("relevant");
        this.relevant = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("relevant_employees");
        this.relevantEmployees = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("self_assigned");
        this.selfAssigned = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("self_created");
        this.selfCreated = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("form_associated");
        this.formAssociated = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("from_advanced_search");
        this.fromAdvancedSearch = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("synced");
        this.synced = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("synced_on");
        this.syncedOn = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        this.dirty = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("deleted");
        this.deleted = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("start_time");
        this.startTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("end_time");
        this.endTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("location_id");
        this.locationId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("latitude");
        // Coordinates are read with getDouble and feed getLocation.
        this.latitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("longitude");
        this.longitude = index < 0 || cursor.isNull(index) ? null : cursor.getDouble(index);
        index = cursor.getColumnIndex("customer_id");
        this.customerId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("linked_field_ids");
        this.linkedFieldIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("check_in_time");
        this.checkInTime = index < 0 || cursor.isNull(index) ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("is_read");
        // is_read holds the read flag.
        this.read = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("unique_key");
        this.uniqueKey = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when localId is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        // The given ContentValues is filled and returned as the same object, so callers can
        // pre-fill other columns before the call.
        if (values == null) {
            values = new ContentValues();
        }
        // Without localId no _id key is added, leaving the row key to the database on insert.
        if (localId != null) {
            values.put("_id", localId);
        }
        // The column names written here match those fromCursor reads, so a column added or renamed
        // on one side needs the same change on the other.
        AppUtils.putLong(values, "remote_id", remoteId);
        // formId goes to local_form_id.
        AppUtils.putLong(values, "local_form_id", formId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putLong(values, "work_type_id", workTypeId);
        AppUtils.putString(values, "name", name);
        AppUtils.putString(values, "work_code", workCode);
        AppUtils.putLong(values, "parent_local_work_id", parentLocalId);
        AppUtils.putLong(values, "parent_remote_work_id", parentRemoteId);
        AppUtils.putLong(values, "parent_action_id", parentActionId);
        AppUtils.putLong(values, "parent_action_spec_id", parentActionSpecId);
        AppUtils.putBoolean(values, "has_parent", hasParent);
        AppUtils.putLong(values, "linked_work_id", linkedWorkId);
        AppUtils.putLong(values, "global_work_id", globalWorkId);
        AppUtils.putLong(values, "created_by", createdBy);
        AppUtils.putLong(values, "modified_by", modifiedBy);
        AppUtils.putLong(values, "assigned_by", assignedBy);
        AppUtils.putDate(values, "created_time", createdTime);
        AppUtils.putDate(values, "modified_time", modifiedTime);
        AppUtils.putLong(values, "employee_id", employeeId);
        AppUtils.putString(values, "assigned_employee_ids", assignedEmployeeIds);
        AppUtils.putLong(values, "assignment_role_id", assignmentRoleId);
        AppUtils.putInteger(values, "access_mode", accessMode);
        // date goes to work_date.
        AppUtils.putDate(values, "work_date", date);
        AppUtils.putLong(values, "stage_id", stageId);
        AppUtils.putLong(values, "status_id", statusId);
        AppUtils.putInteger(values, "version", version);
        AppUtils.putInteger(values, "actions_count", actionsCount);
        AppUtils.putBoolean(values, "actions_pending", actionsPending);
        AppUtils.putBoolean(values, "sub_tasks_pending", subTasksPending);
        AppUtils.putBoolean(values, "actionable", actionable);
        AppUtils.putString(values, "allowed_action_ids", allowedActionIds);
        AppUtils.putString(values, "visible_fields", visibleFields);
        AppUtils.putLong(values, "last_action_spec_id", lastActionSpecId);
        AppUtils.putLong(values, "check_in_id", checkInId);
        AppUtils.putLong(values, "check_in_record_id", checkInRecordId);
        AppUtils.putBoolean(values, "checked_in", checkedIn);
        AppUtils.putLong(values, "rejection_form_id", rejectionFormId);
        AppUtils.putBoolean(values, "reject_allowed", rejectAllowed);
        AppUtils.putBoolean(values, "rejected", rejected);
        // These two columns use ContentValues.put directly. A null rejectedBy stores NULL, and the
        // time goes through DateUtils2.formatDateTime.
        values.put("rejected_by", rejectedBy);
        values.put("rejected_time", DateUtils2.formatDateTime(rejectedTime));
        AppUtils.putBoolean(values, "completed", completed);
        AppUtils.putBoolean(values, "ended", ended);
        AppUtils.putBoolean(values, "closed", closed);
        AppUtils.putDate(values, "closed_time", closedTime);
        AppUtils.putBoolean(values, "cancelled", cancelled);
        // invitation goes to is_invitation.
        AppUtils.putBoolean(values, "is_invitation", invitation);
        AppUtils.putInteger(values, "invitation_state", invitationState);
        AppUtils.putInteger(values, "invitation_accepted", invitationAccepted);
        AppUtils.putDate(values, "invitation_time", invitationTime);
        AppUtils.putDate(values, "invitation_response_time", invitationResponseTime);
        AppUtils.putBoolean(values, "invitation_pending", invitationPending);
        AppUtils.putBoolean(values, "response_allowed", responseAllowed);
        AppUtils.putBoolean(values, "is_actionable_to_show_work_invitation", actionableToShowWorkInvitation);
        AppUtils.putBoolean(values, "work_sharing", workSharing);
        AppUtils.putString(values, "history_key", historyKey);
        AppUtils.putString(values, "remarks", remarks);
        AppUtils.putBoolean(values, "favorite", favorite);
        AppUtils.putBoolean(values, "locked", locked);
        AppUtils.putBoolean(values, "draft", draft);
        AppUtils.putBoolean(values, "temporary", temporary);
        AppUtils.putBoolean(values, "sent", sent);
        AppUtils.putBoolean(values, "editable", editable);
        AppUtils.putBoolean(values, "local_only", localOnly);
        AppUtils.putBoolean(values, "fetchable", fetchable);
        AppUtils.putBoolean(values, "relevant", relevant);
        AppUtils.putString(values, "relevant_employees", relevantEmployees);
        AppUtils.putBoolean(values, "self_assigned", selfAssigned);
        AppUtils.putBoolean(values, "self_created", selfCreated);
        AppUtils.putBoolean(values, "form_associated", formAssociated);
        AppUtils.putBoolean(values, "from_advanced_search", fromAdvancedSearch);
        AppUtils.putBoolean(values, "synced", synced);
        AppUtils.putDate(values, "synced_on", syncedOn);
        AppUtils.putBoolean(values, "dirty", dirty);
        AppUtils.putBoolean(values, "deleted", deleted);
        AppUtils.putDate(values, "start_time", startTime);
        AppUtils.putDate(values, "end_time", endTime);
        AppUtils.putLong(values, "location_id", locationId);
        AppUtils.putDouble(values, "latitude", latitude);
        AppUtils.putDouble(values, "longitude", longitude);
        AppUtils.putLong(values, "customer_id", customerId);
        AppUtils.putString(values, "linked_field_ids", linkedFieldIds);
        AppUtils.putDate(values, "check_in_time", checkInTime);
        // read goes to is_read.
        AppUtils.putBoolean(values, "is_read", read);
        AppUtils.putString(values, "unique_key", uniqueKey);
        return values;
    }

    /** A flag as callers read it: FALSE when unset. */
    private static Boolean flag(Boolean value) {
        // Example: null and FALSE both give FALSE, and TRUE gives TRUE. The result is never null,
        // so callers can unbox it.
        return Boolean.valueOf(value != null && value.booleanValue());
    }

    // ---- ids and spec

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(Long remoteId) {
        this.remoteId = remoteId;
    }

    /** The local id of the work's form record. */
    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    /** 0 when unset. */
    public long getWorkSpecId() {
        // Callers cannot tell an unset work spec from one whose id is 0.
        return workSpecId == null ? 0L : workSpecId.longValue();
    }

    public void setWorkSpecId(Long workSpecId) {
        this.workSpecId = workSpecId;
    }

    public Long getWorkTypeId() {
        return workTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWorkCode() {
        return workCode;
    }

    // ---- parent and linked works

    public Long getParentLocalId() {
        return parentLocalId;
    }

    public void setParentLocalId(Long parentLocalId) {
        this.parentLocalId = parentLocalId;
    }

    public void setParentRemoteId(Long parentRemoteId) {
        this.parentRemoteId = parentRemoteId;
    }

    public void setParentActionId(Long parentActionId) {
        this.parentActionId = parentActionId;
    }

    public void setParentActionSpecId(Long parentActionSpecId) {
        this.parentActionSpecId = parentActionSpecId;
    }

    public void setHasParent(Boolean hasParent) {
        this.hasParent = hasParent;
    }

    public Long getLinkedWorkId() {
        return linkedWorkId;
    }

    /** The id of the work shared across employees (work sharing), when it is shared. */
    public Long getGlobalWorkId() {
        return globalWorkId;
    }

    // ---- people

    public Long getCreatedBy() {
        return createdBy;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public Long getAssignedBy() {
        return assignedBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    /** The employee the work is assigned to. */
    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    /** Comma-separated ids of the employees the work is assigned to. */
    public String getAssignedEmployeeIds() {
        return assignedEmployeeIds;
    }

    public Long getAssignmentRoleId() {
        return assignmentRoleId;
    }

    public Integer getAccessMode() {
        return accessMode;
    }

    public Boolean isSelfAssigned() {
        return flag(selfAssigned);
    }

    public Boolean isSelfCreated() {
        return flag(selfCreated);
    }

    public Boolean isRelevant() {
        return flag(relevant);
    }

    /** Comma-separated ids of the employees who marked the work relevant. */
    public String getRelevantEmployees() {
        return relevantEmployees;
    }

    public void setRelevantEmployees(String relevantEmployees) {
        this.relevantEmployees = relevantEmployees;
    }

    // ---- state

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getStageId() {
        return stageId;
    }

    public Long getStatusId() {
        return statusId;
    }

    public void setStatusId(Long statusId) {
        this.statusId = statusId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getActionsCount() {
        return actionsCount;
    }

    public void setActionsCount(Integer actionsCount) {
        this.actionsCount = actionsCount;
    }

    public void setActionsPending(Boolean actionsPending) {
        this.actionsPending = actionsPending;
    }

    public void setSubTasksPending(Boolean subTasksPending) {
        this.subTasksPending = subTasksPending;
    }

    /** Null while the server has not said whether the work is actionable. */
    public Boolean getActionable() {
        return actionable;
    }

    public void setActionable(Boolean actionable) {
        this.actionable = actionable;
    }

    public void setVisibleFields(String visibleFields) {
        this.visibleFields = visibleFields;
    }

    public void setLastActionSpecId(Long lastActionSpecId) {
        this.lastActionSpecId = lastActionSpecId;
    }

    public Long getCheckInId() {
        return checkInId;
    }

    public Long getCheckInRecordId() {
        return checkInRecordId;
    }

    /** When the employee checked in to the work, or null. */
    public Date getCheckInTime() {
        return checkInTime;
    }

    public Boolean isCheckedIn() {
        return flag(checkedIn);
    }

    public void setCheckedIn(Boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    public Long getRejectionFormId() {
        return rejectionFormId;
    }

    public void setRejectionFormId(Long rejectionFormId) {
        this.rejectionFormId = rejectionFormId;
    }

    /** Rejecting is allowed unless the server said otherwise (null reads as allowed). */
    public Boolean getRejectAllowed() {
        // Returned as stored, without flag(), so null reaches the caller.
        return rejectAllowed;
    }

    public Boolean getRejected() {
        // Despite the get prefix, this goes through flag(), so an unset rejected reads as FALSE.
        return flag(rejected);
    }

    public void setRejected(Boolean rejected) {
        this.rejected = rejected;
    }

    public Long getRejectedBy() {
        return rejectedBy;
    }

    public void setRejectedBy(Long rejectedBy) {
        this.rejectedBy = rejectedBy;
    }

    public Date getRejectedTime() {
        return rejectedTime;
    }

    public void setRejectedTime(Date rejectedTime) {
        this.rejectedTime = rejectedTime;
    }

    public Boolean isCompleted() {
        return flag(completed);
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setEnded(Boolean ended) {
        this.ended = ended;
    }

    public Boolean isClosed() {
        return flag(closed);
    }

    public void setClosed(Boolean closed) {
        this.closed = closed;
    }

    public void setClosedTime(Date closedTime) {
        this.closedTime = closedTime;
    }

    public Date getClosedTime() {
        return closedTime;
    }

    public Boolean isCancelled() {
        return flag(cancelled);
    }

    // ---- invitation

    /** Whether the work came as an invitation. */
    public Boolean getInvitation() {
        // Goes through flag(), so a work with no invitation value reads as not an invitation.
        return flag(invitation);
    }

    /** 1 while the invitation awaits an answer. */
    public Integer getInvitationState() {
        return invitationState;
    }

    /** 0 unanswered, 1 accepted, -1 declined. */
    public Integer getInvitationAccepted() {
        return invitationAccepted;
    }

    public void setInvitationAccepted(Integer invitationAccepted) {
        this.invitationAccepted = invitationAccepted;
    }

    public Date getInvitationTime() {
        return invitationTime;
    }

    public void setInvitationResponseTime(Date invitationResponseTime) {
        this.invitationResponseTime = invitationResponseTime;
    }

    public Boolean isInvitationPending() {
        return flag(invitationPending);
    }

    public Boolean isResponseAllowed() {
        return flag(responseAllowed);
    }

    // ---- sharing, display and local flags

    public Boolean getWorkSharing() {
        // Goes through flag(); null reads as not shared.
        return flag(workSharing);
    }

    public String getHistoryKey() {
        return historyKey;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Boolean getFavorite() {
        // Goes through flag(); the value itself comes from the stored row, since fromJson never
        // reads it from JSON.
        return flag(favorite);
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public Boolean isLocked() {
        return flag(locked);
    }

    public boolean hasDraft() {
        // Gives the same result as flag(draft), returned as a primitive.
        return Boolean.TRUE.equals(draft);
    }

    public Boolean isTemporary() {
        return flag(temporary);
    }

    public void setTemporary(Boolean temporary) {
        this.temporary = temporary;
    }

    public void setSent(Boolean sent) {
        this.sent = sent;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public void setLocalOnly(Boolean localOnly) {
        this.localOnly = localOnly;
    }

    /** Null when the server has not said; true while the work's details still have to be fetched. */
    public Boolean getFetchable() {
        return fetchable;
    }

    public void setFormAssociated(Boolean formAssociated) {
        this.formAssociated = formAssociated;
    }

    public void setFromAdvancedSearch(Boolean fromAdvancedSearch) {
        this.fromAdvancedSearch = fromAdvancedSearch;
    }

    public Boolean isSynced() {
        return flag(synced);
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public Date getSyncedOn() {
        return syncedOn;
    }

    public Boolean isDirty() {
        return flag(dirty);
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public Boolean isDeleted() {
        return flag(deleted);
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isModified() {
        // Screen-side state: neither toContentValues nor fromCursor touches it, so a work read
        // back from the database starts with it false.
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** The work's form is drawn in the screen's form fragment (refreshFormFragment), so saving goes through it. */
    public boolean hasForm() {
        // Returns formLoaded, which is set only through setFormLoaded.
        return formLoaded;
    }

    public void setFormLoaded(boolean formLoaded) {
        this.formLoaded = formLoaded;
    }

    public boolean isTransient() {
        // Like modified and formLoaded, this is not written to or read from the table.
        return transientWork;
    }

    public void setTransient(boolean transientWork) {
        this.transientWork = transientWork;
    }

    // ---- schedule, place and links

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    /** "lat,lng", or null when the work has no position. */
    public String getLocation() {
        // Example: latitude 12.5 and longitude 77.25 give "12.5,77.25"; the numbers use Double's
        // string form.
        return latitude == null || longitude == null ? null : latitude + "," + longitude;
    }

    // ---- derived

    /** Not yet known to the server. */
    public boolean isNew() {
        // Since fromJson sets remoteId from workId, a server JSON without workId also yields a
        // work that counts as new.
        return remoteId == null;
    }


    /** A server work whose form has not been downloaded yet. */
    public boolean needsDownload() {
        // Example: remoteId 9 with formId null gives true; a set formId, or a null remoteId, gives
        // false.
        return remoteId != null && formId == null;
    }

    /**
     * Whether the work allows the action: a work that names its allowed actions allows only
     * those; one that names none allows all.
     */
    public boolean isActionAllowed(Long actionSpecId, Work work) {
        // Reads the list from the work passed in, not from this instance.
        String allowed = work.allowedActionIds;
        // TextUtils.isEmpty is true for both null and "", so either allows every action.
        if (TextUtils.isEmpty(allowed)) {
            return true;
        }
        // Example: with allowed "3,7,12", actionSpecId 7 gives true because "7" is a whole entry,
        // and 1 gives false even though "12" contains it. A null actionSpecId gives false. Entries
        // are compared as exact strings, so "3, 7" with a space would not match 7.
        return actionSpecId != null
                && Arrays.asList(TextUtils.split(allowed, ",")).contains(String.valueOf(actionSpecId));
    }

    /** Actions can be performed on an open work: not closed, cancelled, deleted or rejected. */
    public boolean canPerformActions(Context context, Work work) {
        // Goes through the flag() getters, so a null closed, cancelled, deleted or rejected counts
        // as false. A work with none of them set is open.
        return !work.isClosed() && !work.isCancelled() && !work.isDeleted() && !work.getRejected();
    }

    /** A new action can be started on an open work that has not been completed. */
    public boolean canStartAction(Context context, Work work) {
        // Example: an open work with completed TRUE can still take actions through
        // canPerformActions, but no new action can start; completed null counts as not completed.
        return canPerformActions(context, work) && !work.isCompleted();
    }

    public boolean hasActionsPending(Context context, Work work) {
        // Only an explicit TRUE counts; null and FALSE both mean no actions pending.
        return Boolean.TRUE.equals(work.actionsPending);
    }

    public boolean hasSubTasksPending(Context context, Work work) {
        // Only an explicit TRUE counts; null and FALSE both mean no sub-tasks pending.
        return Boolean.TRUE.equals(work.subTasksPending);
    }

    @Override
    public String toString() {
        // Prints the raw Boolean fields, so an unset flag shows as null rather than false.
        return "Work{localId=" + localId + ", remoteId=" + remoteId + ", workSpecId=" + workSpecId
                + ", name='" + name + "', formId=" + formId + ", employeeId=" + employeeId
                + ", statusId=" + statusId + ", completed=" + completed + ", closed=" + closed
                + ", rejected=" + rejected + ", dirty=" + dirty + ", temporary=" + temporary + "}";
    }
}
