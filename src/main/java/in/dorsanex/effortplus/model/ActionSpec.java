/*
 * Carries one action spec between the server's JSON (fromJson), a work_actions row read through a
 * Cursor (fromCursor) and the ContentValues that write that row (toContentValues), then answers
 * the work screens through its getters. The row's _id is the server's own id, so JSON and database
 * share one key. Flags are held as nullable Booleans and every flag getter folds null into false
 * through flag. Id lists stay comma-separated text in every form and become List<Long> only when a
 * getter reads them, through toIds, parsed again on each call.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

/**
 * Row model of an action spec: one action that works of a work spec offer (work_actions), keyed
 * by the server's action spec id. It names the form filled for the action, the group it is shown
 * in, and its rules: which actions may follow it (nextActionSpecIds), which actions' forms it
 * opens or closes when done (accessType 2 or 3 on accessActionSpecIds), and the flags the work
 * screen asks about.
 */
public class ActionSpec implements Serializable {

    /**
     * The server's action spec id and also the row's _id; the spec has no separate local id.
     */
    private Long id;
    private Long workSpecId;
    /**
     * Stored and read alongside the numeric id; formSpecUniqueId pairs the same way with
     * formSpecId.
     */
    private String uniqueId;
    private String name;
    private Long formSpecId;
    private String formSpecUniqueId;
    private Integer actionType;
    private Long groupId;
    private Integer displayOrder;
    private Boolean mandatory;
    private Boolean manual;
    private Boolean startAction;
    private Boolean workEndAction;
    private Boolean finalAction;
    private Boolean systemAction;
    private Boolean rejectable;
    /**
     * Whether this action rejects the work; stored in the reject_action column and distinct from
     * rejectable.
     */
    private Boolean reject;
    private Boolean invitationEnabled;
    private Boolean showToolGroup;
    private Boolean assignable;
    private Boolean locked;
    private Boolean externalAccess;
    /**
     * Stored in the has_workflow column.
     */
    private Boolean workflow;
    private Boolean locationMandatory;
    private Boolean checkOutAction;
    private Boolean checkOutPrompt;
    private Boolean reuseEnabled;
    /**
     * These id lists are held as comma-separated text, such as "12,15", and parsed by toIds only
     * when a getter reads them.
     */
    private String reuseActionSpecIds;
    private String previousActionSpecIds;
    private String nextActionSpecIds;
    private String nextWorkSpecIds;
    private Long roleId;
    /**
     * Read and written through getType and setType; the column is access_type.
     */
    private Integer accessType;
    private String accessActionSpecIds;
    private String ruleFailMessage;
    /**
     * Stored as a flag rather than by removing the row; getDeleted reads an unset value as false.
     */
    private Boolean deleted;

    /**
     * Reads the spec from the server's JSON; "id" is the server's action spec id, the other keys
     * are the field names (id lists as comma-separated text). Returns null for null JSON.
     */
    public static ActionSpec fromJson(JSONObject json) {
        // No JSON gives no spec rather than one with every field null.
        if (json == null) {
            return null;
        }
        ActionSpec actionSpec = new ActionSpec();
        // The server's "id" becomes the row key directly, with no local id in between.
        actionSpec.id = AppUtils.getJsonLong(json, "id");
        actionSpec.workSpecId = AppUtils.getJsonLong(json, "workSpecId");
        actionSpec.uniqueId = AppUtils.getJsonString(json, "uniqueId");
        actionSpec.name = AppUtils.getJsonString(json, "name");
        actionSpec.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        actionSpec.formSpecUniqueId = AppUtils.getJsonString(json, "formSpecUniqueId");
        actionSpec.actionType = AppUtils.getJsonInteger(json, "actionType");
        actionSpec.groupId = AppUtils.getJsonLong(json, "groupId");
        actionSpec.displayOrder = AppUtils.getJsonInteger(json, "displayOrder");
        actionSpec.mandatory = AppUtils.getJsonBoolean(json, "mandatory");
        actionSpec.manual = AppUtils.getJsonBoolean(json, "manual");
        actionSpec.startAction = AppUtils.getJsonBoolean(json, "startAction");
        actionSpec.workEndAction = AppUtils.getJsonBoolean(json, "workEndAction");
        actionSpec.finalAction = AppUtils.getJsonBoolean(json, "finalAction");
        actionSpec.systemAction = AppUtils.getJsonBoolean(json, "systemAction");
        actionSpec.rejectable = AppUtils.getJsonBoolean(json, "rejectable");
        actionSpec.reject = AppUtils.getJsonBoolean(json, "reject");
        actionSpec.invitationEnabled = AppUtils.getJsonBoolean(json, "invitationEnabled");
        actionSpec.showToolGroup = AppUtils.getJsonBoolean(json, "showToolGroup");
        actionSpec.assignable = AppUtils.getJsonBoolean(json, "assignable");
        actionSpec.locked = AppUtils.getJsonBoolean(json, "locked");
        actionSpec.externalAccess = AppUtils.getJsonBoolean(json, "externalAccess");
        actionSpec.workflow = AppUtils.getJsonBoolean(json, "workflow");
        actionSpec.locationMandatory = AppUtils.getJsonBoolean(json, "locationMandatory");
        actionSpec.checkOutAction = AppUtils.getJsonBoolean(json, "checkOutAction");
        actionSpec.checkOutPrompt = AppUtils.getJsonBoolean(json, "checkOutPrompt");
        actionSpec.reuseEnabled = AppUtils.getJsonBoolean(json, "reuseEnabled");
        // The id lists are copied as text, unparsed, so a malformed list goes unnoticed here and
        // only fails when toIds later reads it.
        actionSpec.reuseActionSpecIds = AppUtils.getJsonString(json, "reuseActionSpecIds");
        actionSpec.previousActionSpecIds = AppUtils.getJsonString(json, "previousActionSpecIds");
        actionSpec.nextActionSpecIds = AppUtils.getJsonString(json, "nextActionSpecIds");
        actionSpec.nextWorkSpecIds = AppUtils.getJsonString(json, "nextWorkSpecIds");
        actionSpec.roleId = AppUtils.getJsonLong(json, "roleId");
        actionSpec.accessType = AppUtils.getJsonInteger(json, "accessType");
        actionSpec.accessActionSpecIds = AppUtils.getJsonString(json, "accessActionSpecIds");
        actionSpec.ruleFailMessage = AppUtils.getJsonString(json, "ruleFailMessage");
        actionSpec.deleted = AppUtils.getJsonBoolean(json, "deleted");
        return actionSpec;
    }

    /**
     * Reads the columns of a work_actions row by name.
     */
    public void fromCursor(Cursor cursor) {
        int index;
        // Each column is looked up by name, so a query that leaves a column out (index -1) sets
        // that field to null instead of failing; an SQL NULL reads as null too.
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("work_spec_id");
        this.workSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("unique_id");
        this.uniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("name");
        this.name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("form_spec_id");
        this.formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_unique_id");
        this.formSpecUniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("action_type");
        this.actionType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("group_id");
        this.groupId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("display_order");
        this.displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("mandatory");
        // Flags are stored as text: Boolean.valueOf gives true only for "true" in any letter case,
        // so a stored "1" reads false.
        this.mandatory = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("manual");
        this.manual = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("start_action");
        this.startAction = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("work_end_action");
        this.workEndAction = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("final_action");
        this.finalAction = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("system_action");
        this.systemAction = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("rejectable");
        this.rejectable = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        // The reject field reads the reject_action column, while the JSON key is "reject".
        index = cursor.getColumnIndex("reject_action");
        this.reject = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("invitation_enabled");
        this.invitationEnabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("show_tool_group");
        this.showToolGroup = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("assignable");
        this.assignable = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("locked");
        this.locked = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("external_access");
        this.externalAccess = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        // The workflow field reads the has_workflow column.
        index = cursor.getColumnIndex("has_workflow");
        this.workflow = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("location_mandatory");
        this.locationMandatory = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("check_out_action");
        this.checkOutAction = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("check_out_prompt");
        this.checkOutPrompt = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("reuse_enabled");
        this.reuseEnabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("reuse_action_spec_ids");
        // The comma-separated text is kept as stored; nothing is parsed until a getter calls
        // toIds.
        this.reuseActionSpecIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("previous_action_spec_ids");
        this.previousActionSpecIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("next_action_spec_ids");
        this.nextActionSpecIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("next_work_spec_ids");
        this.nextWorkSpecIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("role_id");
        this.roleId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("access_type");
        this.accessType = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("access_action_spec_ids");
        this.accessActionSpecIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("rule_fail_message");
        this.ruleFailMessage = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("deleted");
        this.deleted = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null.
     */
    public ContentValues toContentValues(ContentValues values) {
        // A caller may pass ContentValues it already holds; the same object comes back filled.
        if (values == null) {
            values = new ContentValues();
        }
        // _id is written even when id is null, unlike the columns that go through the AppUtils
        // helpers; ContentValues.put with a null Long stores a null under the key.
        values.put("_id", id);
        AppUtils.putLong(values, "work_spec_id", workSpecId);
        AppUtils.putString(values, "unique_id", uniqueId);
        AppUtils.putString(values, "name", name);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putString(values, "form_spec_unique_id", formSpecUniqueId);
        AppUtils.putInteger(values, "action_type", actionType);
        AppUtils.putLong(values, "group_id", groupId);
        AppUtils.putInteger(values, "display_order", displayOrder);
        AppUtils.putBoolean(values, "mandatory", mandatory);
        AppUtils.putBoolean(values, "manual", manual);
        AppUtils.putBoolean(values, "start_action", startAction);
        AppUtils.putBoolean(values, "work_end_action", workEndAction);
        AppUtils.putBoolean(values, "final_action", finalAction);
        AppUtils.putBoolean(values, "system_action", systemAction);
        AppUtils.putBoolean(values, "rejectable", rejectable);
        // Written to reject_action, the column fromCursor reads it back from.
        AppUtils.putBoolean(values, "reject_action", reject);
        AppUtils.putBoolean(values, "invitation_enabled", invitationEnabled);
        AppUtils.putBoolean(values, "show_tool_group", showToolGroup);
        AppUtils.putBoolean(values, "assignable", assignable);
        AppUtils.putBoolean(values, "locked", locked);
        AppUtils.putBoolean(values, "external_access", externalAccess);
        // Written to has_workflow, matching fromCursor.
        AppUtils.putBoolean(values, "has_workflow", workflow);
        AppUtils.putBoolean(values, "location_mandatory", locationMandatory);
        AppUtils.putBoolean(values, "check_out_action", checkOutAction);
        AppUtils.putBoolean(values, "check_out_prompt", checkOutPrompt);
        AppUtils.putBoolean(values, "reuse_enabled", reuseEnabled);
        // The id lists go back as the same text they were read as, so a round trip through the
        // database leaves them unchanged.
        AppUtils.putString(values, "reuse_action_spec_ids", reuseActionSpecIds);
        AppUtils.putString(values, "previous_action_spec_ids", previousActionSpecIds);
        AppUtils.putString(values, "next_action_spec_ids", nextActionSpecIds);
        AppUtils.putString(values, "next_work_spec_ids", nextWorkSpecIds);
        AppUtils.putLong(values, "role_id", roleId);
        AppUtils.putInteger(values, "access_type", accessType);
        AppUtils.putString(values, "access_action_spec_ids", accessActionSpecIds);
        AppUtils.putString(values, "rule_fail_message", ruleFailMessage);
        AppUtils.putBoolean(values, "deleted", deleted);
        return values;
    }

    /** The ids in a comma-separated list; empty for null or blank text. */
    public static List<Long> toIds(String csv) {
        // A new list on each call, so a caller may change the result without touching the spec's
        // text.
        List<Long> ids = new ArrayList<>();
        // TextUtils.isEmpty is true for null and "", which return the empty list at once; blank
        // text such as " " passes here but yields no ids below.
        if (TextUtils.isEmpty(csv)) {
            return ids;
        }
        // TextUtils.split keeps empty pieces, so "12, 15,,20" gives "12", " 15", "" and "20";
        // trimming and skipping the empty piece leaves [12, 15, 20].
        for (String part : TextUtils.split(csv, ",")) {
            String id = part.trim();
            if (!id.isEmpty()) {
                // A piece that is not a whole number, such as "12a", makes Long.valueOf throw
                // NumberFormatException out of the method, so one bad entry loses the whole list.
                ids.add(Long.valueOf(id));
            }
        }
        return ids;
    }

    /**
     * Folds an unset flag into false; every flag getter below goes through it, so none returns
     * null.
     */
    private static boolean flag(Boolean value) {
        return value != null && value.booleanValue();
    }

    /** The server's action spec id, which is also the row's _id. */
    public Long getId() {
        return id;
    }

    /**
     * The work spec whose works offer this action; null when the source had none.
     */
    public Long getWorkSpecId() {
        return workSpecId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    /** The form spec filled for the action, or null when the action has no form. */
    public Long getFormSpecId() {
        return formSpecId;
    }

    public String getFormSpecUniqueId() {
        return formSpecUniqueId;
    }

    /** The kind of action; 15 is an action an external user performs. */
    public Integer getActionType() {
        return actionType;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * An unset flag reads as not mandatory.
     */
    public boolean isMandatory() {
        return flag(mandatory);
    }

    /** The employee completes the action by hand; the app does not complete it on its own. */
    public boolean isManual() {
        return flag(manual);
    }

    /**
     * Unset reads false, as with every flag.
     */
    public boolean isStartAction() {
        return flag(startAction);
    }

    /** Completing the action completes the work. */
    public boolean isWorkEndAction() {
        return flag(workEndAction);
    }

    public boolean isFinalAction() {
        return flag(finalAction);
    }

    public boolean isSystemAction() {
        return flag(systemAction);
    }

    /**
     * Typed Boolean but never null, since flag already turned an unset value into false.
     */
    public Boolean getRejectable() {
        return Boolean.valueOf(flag(rejectable));
    }

    /** The action rejects the work. */
    public boolean isReject() {
        return flag(reject);
    }

    /**
     * Never null; an unset value reads false.
     */
    public Boolean getInvitationEnabled() {
        return Boolean.valueOf(flag(invitationEnabled));
    }

    /**
     * Never null; an unset value reads false.
     */
    public Boolean getShowToolGroup() {
        return Boolean.valueOf(flag(showToolGroup));
    }

    /** The action may be assigned to another employee. */
    public boolean isAssignable() {
        return flag(assignable);
    }

    public boolean isLocked() {
        return flag(locked);
    }

    /** An external user (outside the app) may perform the action through a link. */
    public boolean hasExternalAccess() {
        return flag(externalAccess);
    }

    /** The action's form goes through an approval workflow. */
    public boolean hasWorkflow() {
        return flag(workflow);
    }

    /**
     * Unset reads false, so an action is only location-bound when the flag was explicitly stored
     * as true.
     */
    public boolean isLocationMandatory() {
        return flag(locationMandatory);
    }

    /**
     * Unset reads false.
     */
    public boolean isCheckOutAction() {
        return flag(checkOutAction);
    }

    public boolean isCheckOutPrompt() {
        return flag(checkOutPrompt);
    }

    /** A new form of the action may start from the last form of the same or a listed action. */
    public boolean isReuseEnabled() {
        return flag(reuseEnabled);
    }

    /**
     * Parsed on every call through toIds; returns an empty list when no ids are set.
     */
    public List<Long> getReuseActionSpecIds() {
        return toIds(reuseActionSpecIds);
    }

    /** The actions whose forms this action's form is filled from. */
    public List<Long> getPreviousActionSpecIds() {
        return toIds(previousActionSpecIds);
    }

    /** The actions that may follow this one. */
    public List<Long> getNextActionSpecIds() {
        return toIds(nextActionSpecIds);
    }

    /** The work specs whose works may be created when this action is done. */
    public List<Long> getNextWorkSpecIds() {
        return toIds(nextWorkSpecIds);
    }

    /** The role an employee needs to perform the action, or null for any. */
    public Long getRoleId() {
        return roleId;
    }

    /**
     * What completing the action does to the forms of accessActionSpecIds: 2 opens them again, 3
     * closes them; null for nothing.
     */
    public Integer getType() {
        // Returns the field as stored, so null passes through unchanged, unlike the flag getters.
        return accessType;
    }

    /**
     * Despite its name, sets accessType, which toContentValues writes to access_type.
     */
    public void setType(Integer accessType) {
        this.accessType = accessType;
    }

    /**
     * The actions that getType's value applies to; empty when none are listed, and parsed on each
     * call.
     */
    public List<Long> getAccessActionSpecIds() {
        return toIds(accessActionSpecIds);
    }

    /** The message shown when the action's rules do not hold. */
    public String getRuleFailMessage() {
        return ruleFailMessage;
    }

    /** Whether the spec is deleted; never null (unset reads false). */
    public Boolean getDeleted() {
        return Boolean.valueOf(flag(deleted));
    }

    @Override
    public String toString() {
        // Shows only id, workSpecId, name, formSpecId and actionType; flags and id lists are left
        // out.
        return "ActionSpec{id=" + id + ", workSpecId=" + workSpecId + ", name='" + name
                + "', formSpecId=" + formSpecId + ", actionType=" + actionType + "}";
    }
}
