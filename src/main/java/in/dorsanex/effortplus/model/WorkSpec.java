/*
 * Holds a work spec in memory and moves it between the server's JSON, the work_specs table and
 * ContentValues. fromJson and fromCursor each fill the fields, and toContentValues writes them
 * back under the same column names that fromCursor reads. The getters turn the stored Booleans
 * into plain answers with a default: most flags go through flag and read false when unset, while
 * reject, invitation reject, search and access read true when unset. show_only_actionable is read
 * only by fromCursor, so its value comes only from the table.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of a work spec (a kind of work: its form, its actions and what its works allow): a
 * row of the work_specs table, keyed by the server's work spec id. Built from the server's JSON,
 * read from a cursor and written through ContentValues.
 */
public class WorkSpec implements Serializable {

    /**
     * The server's work spec id, used unchanged as the table's _id, so a spec read from JSON and
     * its stored row share one key and a second write of the same spec targets the same row.
     */
    private Long id;
    private String uniqueId;
    private String name;
    private String label;
    private Long formSpecId;
    private String formSpecUniqueId;
    private Long workType;
    private Long restrictionType;
    private Long durationHours;
    /**
     * Comes from the JSON key linkedFieldId but lives in the column linked_field_spec_id; a change
     * to either name must be made in fromJson, fromCursor and toContentValues together.
     */
    private Long linkedFieldId;
    private Integer displayOrder;
    private Boolean checkInEnabled;
    private Boolean locationRequired;
    private Boolean locationCheckMandatory;
    private Boolean assignAllowed;
    private Boolean actionAssignAllowed;
    private Boolean rejectAllowed;
    private Boolean invitationRejectAllowed;
    private Boolean actionFlow;
    private Boolean webPrintEnabled;
    private Boolean rejectionFormEnabled;
    private String rejectionFormSpecUniqueId;
    private Boolean searchEnabled;
    private Boolean onlineSearchEnabled;
    private Boolean relevanceMarkingEnabled;
    private Boolean showOnlyActionable;
    /**
     * Comes from the JSON key hasAccess and the column has_access, not a key named after the
     * field; hasAccess() counts null as granted.
     */
    private Boolean access;
    /**
     * Kept as the raw text received; callers split and interpret the codes themselves.
     */
    private String permissions;
    private Boolean historyEnabled;
    private Boolean deleted;

    /**
     * Reads the spec from the server's JSON; "id" is the server's work spec id, the other keys are
     * the field names. Returns null for null JSON.
     */
    public static WorkSpec fromJson(JSONObject json) {
        // A null object yields null instead of an empty spec, so callers looping over a server
        // array must skip null results.
        if (json == null) {
            return null;
        }
        WorkSpec workSpec = new WorkSpec();
        workSpec.id = AppUtils.getJsonLong(json, "id");
        workSpec.uniqueId = AppUtils.getJsonString(json, "uniqueId");
        workSpec.name = AppUtils.getJsonString(json, "name");
        workSpec.label = AppUtils.getJsonString(json, "label");
        workSpec.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        workSpec.formSpecUniqueId = AppUtils.getJsonString(json, "formSpecUniqueId");
        workSpec.workType = AppUtils.getJsonLong(json, "workType");
        workSpec.restrictionType = AppUtils.getJsonLong(json, "restrictionType");
        workSpec.durationHours = AppUtils.getJsonLong(json, "durationHours");
        workSpec.linkedFieldId = AppUtils.getJsonLong(json, "linkedFieldId");
        workSpec.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        workSpec.checkInEnabled = AppUtils.getJsonBoolean(json, "checkInEnabled");
        workSpec.locationRequired = AppUtils.getJsonBoolean(json, "locationRequired");
        workSpec.locationCheckMandatory = AppUtils.getJsonBoolean(json, "locationCheckMandatory");
        workSpec.assignAllowed = AppUtils.getJsonBoolean(json, "assignAllowed");
        workSpec.actionAssignAllowed = AppUtils.getJsonBoolean(json, "actionAssignAllowed");
        workSpec.rejectAllowed = AppUtils.getJsonBoolean(json, "rejectAllowed");
        workSpec.invitationRejectAllowed = AppUtils.getJsonBoolean(json, "invitationRejectAllowed");
        workSpec.actionFlow = AppUtils.getJsonBoolean(json, "actionFlow");
        workSpec.webPrintEnabled = AppUtils.getJsonBoolean(json, "webPrintEnabled");
        workSpec.rejectionFormEnabled = AppUtils.getJsonBoolean(json, "rejectionFormEnabled");
        workSpec.rejectionFormSpecUniqueId = AppUtils.getJsonString(json, "rejectionFormSpecUniqueId");
        workSpec.searchEnabled = AppUtils.getJsonBoolean(json, "searchEnabled");
        workSpec.onlineSearchEnabled = AppUtils.getJsonBoolean(json, "onlineSearchEnabled");
        workSpec.relevanceMarkingEnabled = AppUtils.getJsonBoolean(json, "relevanceMarkingEnabled");
        // The one key here that does not match its field name; a server payload with an "access"
        // key would leave the field null, which hasAccess() reads as granted.
        workSpec.access = AppUtils.getJsonBoolean(json, "hasAccess");
        workSpec.permissions = AppUtils.getJsonString(json, "permissions");
        workSpec.historyEnabled = AppUtils.getJsonBoolean(json, "historyEnabled");
        workSpec.deleted = AppUtils.getJsonBoolean(json, "deleted");
        return workSpec;
    }

    /**
     * Reads the columns of a work_specs row by name.
     */
    public void fromCursor(Cursor cursor) {
        // A column the cursor lacks gives index -1, which the index < 0 test turns into null, so a
        // query that selects only some columns loads the rest as unset and the getters fall back
        // to their defaults.
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("unique_id");
        this.uniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("name");
        this.name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("label");
        this.label = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("form_spec_id");
        this.formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_unique_id");
        this.formSpecUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("work_type");
        this.workType = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("restriction_type");
        this.restrictionType = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("duration_hours");
        this.durationHours = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        // The column name differs from the field and JSON key; toContentValues writes the same
        // linked_field_spec_id name, so a write and a reload agree.
        index = cursor.getColumnIndex("linked_field_spec_id");
        this.linkedFieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("display_order");
        this.displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("check_in_enabled");
        // Boolean.valueOf is true only for the text "true" in any letter case, so each flag column
        // below must hold that text; a stored 1 reads as false, and for the true-by-default
        // getters an explicit false is stored as "false", not as a missing value.
        this.checkInEnabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("location_required");
        this.locationRequired = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("location_check_mandatory");
        this.locationCheckMandatory = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("assign_allowed");
        this.assignAllowed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("action_assign_allowed");
        this.actionAssignAllowed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("reject_allowed");
        this.rejectAllowed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("invitation_reject_allowed");
        this.invitationRejectAllowed = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("action_flow");
        this.actionFlow = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("web_print_enabled");
        this.webPrintEnabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("rejection_form_enabled");
        this.rejectionFormEnabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("rejection_form_spec_unique_id");
        this.rejectionFormSpecUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("search_enabled");
        this.searchEnabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("online_search_enabled");
        this.onlineSearchEnabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("relevance_marking_enabled");
        this.relevanceMarkingEnabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("show_only_actionable");
        // The only place this field is set, since fromJson reads no key for it.
        this.showOnlyActionable = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("has_access");
        this.access = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("permissions");
        this.permissions = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("history_enabled");
        this.historyEnabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("deleted");
        this.deleted = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. show_only_actionable is a local
     * choice and is written only when set, so a spec from the server keeps it.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // _id is put directly on ContentValues, not through AppUtils, so the key is present even
        // when id is null.
        values.put("_id", id);
        AppUtils.putString(values, "unique_id", uniqueId);
        AppUtils.putString(values, "name", name);
        AppUtils.putString(values, "label", label);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putLong(values, "work_type", workType);
        AppUtils.putLong(values, "restriction_type", restrictionType);
        AppUtils.putLong(values, "duration_hours", durationHours);
        AppUtils.putLong(values, "linked_field_spec_id", linkedFieldId);
        AppUtils.putInteger(values, "display_order", displayOrder);
        AppUtils.putBoolean(values, "check_in_enabled", checkInEnabled);
        AppUtils.putBoolean(values, "location_required", locationRequired);
        AppUtils.putBoolean(values, "location_check_mandatory", locationCheckMandatory);
        AppUtils.putBoolean(values, "assign_allowed", assignAllowed);
        AppUtils.putBoolean(values, "action_assign_allowed", actionAssignAllowed);
        AppUtils.putBoolean(values, "reject_allowed", rejectAllowed);
        AppUtils.putBoolean(values, "invitation_reject_allowed", invitationRejectAllowed);
        AppUtils.putBoolean(values, "action_flow", actionFlow);
        AppUtils.putBoolean(values, "web_print_enabled", webPrintEnabled);
        AppUtils.putBoolean(values, "rejection_form_enabled", rejectionFormEnabled);
        AppUtils.putString(values, "rejection_form_spec_unique_id", rejectionFormSpecUniqueId);
        AppUtils.putBoolean(values, "search_enabled", searchEnabled);
        AppUtils.putBoolean(values, "online_search_enabled", onlineSearchEnabled);
        AppUtils.putBoolean(values, "relevance_marking_enabled", relevanceMarkingEnabled);
        AppUtils.putBoolean(values, "has_access", access);
        AppUtils.putString(values, "permissions", permissions);
        AppUtils.putBoolean(values, "history_enabled", historyEnabled);
        AppUtils.putBoolean(values, "deleted", deleted);
        // A spec built by fromJson always has this field null, so the step is skipped and an
        // update from the server leaves the stored column as it was, while a spec loaded by
        // fromCursor writes back the value it read.
        if (showOnlyActionable != null) {
            AppUtils.putBoolean(values, "show_only_actionable", showOnlyActionable);
        }
        return values;
    }

    /**
     * Turns an unset flag into false: null gives false, Boolean.TRUE gives true and Boolean.FALSE
     * gives false.
     */
    private static boolean flag(Boolean value) {
        return value != null && value.booleanValue();
    }

    /** The server's work spec id, which is also the row's _id. */
    public Long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    /** The label works of this spec are shown under; the name when none is set. */
    public String getLabel() {
        // Falls back to the name, so with label null and name "Install" this returns "Install"; it
        // returns null only when both are null.
        return label != null ? label : name;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    /** The unique id of the form spec the spec's works are filled with. */
    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    public Long getWorkType() {
        return workType;
    }

    public Long getRestrictionType() {
        return restrictionType;
    }

    /** How long a work of this spec lasts, in hours (0 when unset). */
    public long getDurationHours() {
        // Unboxes with 0 as the default, so a spec with no duration yields 0L and a stored 8
        // yields 8L, and callers never meet a null.
        return durationHours == null ? 0L : durationHours.longValue();
    }

    public Long getLinkedFieldId() {
        return linkedFieldId;
    }

    public boolean isCheckInEnabled() {
        return flag(checkInEnabled);
    }

    public boolean isLocationRequired() {
        return flag(locationRequired);
    }

    public boolean isLocationCheckMandatory() {
        return flag(locationCheckMandatory);
    }

    public boolean isAssignAllowed() {
        return flag(assignAllowed);
    }

    public boolean isActionAssignAllowed() {
        return flag(actionAssignAllowed);
    }

    /** Rejecting a work is allowed unless the spec says otherwise. */
    public boolean isRejectAllowed() {
        // Opposite default to flag: null counts as allowed, so only an explicit false, as in a
        // stored "false", forbids rejecting.
        return rejectAllowed == null || rejectAllowed.booleanValue();
    }

    /** Rejecting an invitation is allowed unless the spec says otherwise. */
    public boolean isInvitationRejectAllowed() {
        // Same default as isRejectAllowed: unset means allowed and only an explicit false forbids.
        return invitationRejectAllowed == null || invitationRejectAllowed.booleanValue();
    }

    public boolean isActionFlow() {
        return flag(actionFlow);
    }

    public boolean isWebPrintEnabled() {
        return flag(webPrintEnabled);
    }

    public Boolean getRejectionFormEnabled() {
        // Boxed again after flag, so this never returns null even though the return type is
        // Boolean; unset reads as Boolean.FALSE.
        return Boolean.valueOf(flag(rejectionFormEnabled));
    }

    public String getRejectionFormSpecUniqueId() {
        return rejectionFormSpecUniqueId;
    }

    /** Whether works of this spec may be searched (unless the spec says otherwise). */
    public boolean canSearch() {
        // Unset counts as searchable; only an explicit false turns search off.
        return searchEnabled == null || searchEnabled.booleanValue();
    }

    public boolean isOnlineSearchEnabled() {
        return flag(onlineSearchEnabled);
    }

    public boolean isRelevanceMarkingEnabled() {
        return flag(relevanceMarkingEnabled);
    }

    public boolean isShowOnlyActionable() {
        return flag(showOnlyActionable);
    }

    /** Whether the employee may create works of the spec (unless the spec says otherwise). */
    public boolean hasAccess() {
        // Unset counts as granted, so a row read without the has_access column allows creating
        // works.
        return access == null || access.booleanValue();
    }

    /**
     * The operations the employee's role may perform on works of the spec (comma-separated codes:
     * 3 edit, 4 discard), or null when the spec sets no permissions.
     */
    public String getPermissions() {
        return permissions;
    }

    public boolean isHistoryEnabled() {
        // Same result as flag(historyEnabled), written out inline: unset reads as false.
        return historyEnabled != null && historyEnabled.booleanValue();
    }

    public boolean isDeleted() {
        // Unset reads as not deleted, so only an explicit true from the server or table marks the
        // spec deleted.
        return flag(deleted);
    }
}
