/*
 * Holds one day plan as it moves between the server, the database and callers. fromJson builds it
 * from a server JSON object, turning the server ids of customers and custom entities into local
 * ids through CustomerRepository and CustomEntityDao and deriving approved from status. load fills
 * it from a cursor row by column name, and toContentValues writes the fields back for an insert or
 * update. Callers change a plan through the setters; the dirty flag is set false for plans from
 * the server and is otherwise left to callers.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerRepository;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of a day plan (table day_plans): the customers and custom entities planned for one
 * date (planDate, "yyyy-MM-dd"), as comma-separated local ids, those checked in so far, and its
 * approval status (0 pending, 1 approved, -1 rejected, 3 cancelled), which the plan's latest
 * approval request sets.
 */
public class DayPlan implements Serializable {

    /**
     * Local row id (_id); fromJson leaves it null, so a plan built from the server has one only
     * after a caller sets it or load reads it back.
     */
    private Long id;
    /**
     * Server id, set only from the JSON "id" or the column remote_id; there is no setter, so a
     * plan built locally keeps null here.
     */
    private Long remoteId;
    private String planDate;
    /**
     * Comma-separated local ids kept as one string, exactly as stored in customer_ids; nothing in
     * this class splits or checks the list.
     */
    private String customerIds;
    private String customEntityIds;
    /**
     * Set only through setDeletedCustomerIds or load, and read back only by toContentValues; there
     * is no getter.
     */
    private String deletedCustomerIds;
    private String checkedInCustomers;
    private String checkedInEntities;
    /**
     * Nullable, so a plan whose source has no status writes no status column; getStatus turns null
     * into 0 for callers.
     */
    private Integer status;
    /**
     * Kept apart from status: fromJson derives it from status, but load and setApproved take it as
     * given, so the two fields can disagree.
     */
    private Boolean approved;
    private Boolean dirty;
    private Date createdTime;
    private Date modifiedTime;
    private Date localCreatedTime;
    private Date localModifiedTime;

    /**
     * Builds a day plan from the server's JSON: "id" (server id), "date" ("yyyy-MM-dd"),
     * "customerIds" (the customers' server ids; those not stored on the device are left out, so
     * store the customers first), "customEntityIds" (the same for custom entities) and "status". A
     * plan from the server is not dirty.
     */
    public static DayPlan fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        DayPlan dayPlan = new DayPlan();
        dayPlan.remoteId = AppUtils.getJsonLong(json, "id");
        dayPlan.planDate = AppUtils.getJsonString(json, "date");
        dayPlan.status = AppUtils.getJsonInteger(json, "status");
        // The null check comes first so a missing status does not unbox into a
        // NullPointerException; status 1 gives true, while 0, -1, 3 or null give false.
        dayPlan.approved = dayPlan.status != null && dayPlan.status == 1;
        // The bound method reference fixes the repository instance once, here, and maps each
        // server id to a local id; the array is passed on even when null, unlike the entity ids
        // below.
        dayPlan.customerIds = AppUtils.localIds(AppUtils.getJsonArray(json, "customerIds"),
                CustomerRepository.getInstance(context)::getLocalIdByRemoteId);
        JSONArray remoteEntityIds = AppUtils.getJsonArray(json, "customEntityIds");
        // When the array is null, customEntityIds stays null, so toContentValues writes no
        // custom_entity_ids column for this plan.
        if (remoteEntityIds != null) {
            dayPlan.customEntityIds = AppUtils.localIds(remoteEntityIds, CustomEntityDao.getInstance(context)::getLocalId);
        }
        dayPlan.dirty = false;
        return dayPlan;
    }

    /**
     * Reads a row of its table by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        // A negative index means the cursor's projection lacks the column; testing it before
        // isNull lets a cursor that selects only some columns still load.
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("plan_date");
        this.planDate = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("customer_ids");
        this.customerIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("custom_entity_ids");
        this.customEntityIds = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("deleted_customer_ids");
        this.deletedCustomerIds = index < 0 || cursor.isNull(index) ? null
                : cursor.getString(index);
        index = cursor.getColumnIndex("checked_in_customers");
        this.checkedInCustomers = index < 0 || cursor.isNull(index) ? null
                : cursor.getString(index);
        index = cursor.getColumnIndex("checked_in_entities");
        this.checkedInEntities = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("status");
        this.status = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("approved");
        // Boolean.valueOf gives true only for the text "true" in any letter case, so a stored "1"
        // or any other text reads as false.
        this.approved = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        this.dirty = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("created_time");
        // DateUtils2.parseDateTime turns the stored text back into a Date; all four timestamp
        // columns are read this same way.
        this.createdTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("modified_time");
        this.modifiedTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("local_creation_time");
        // Column local_creation_time feeds localCreatedTime; the names differ, so this mapping and
        // the one in toContentValues have to stay in step.
        this.localCreatedTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("local_modification_time");
        this.localModifiedTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // _id goes in whenever id is set, so values taken from a stored plan carry its key along
        // with the other columns.
        AppUtils.putLong(values, "_id", this.id);
        AppUtils.putLong(values, "remote_id", this.remoteId);
        AppUtils.putString(values, "plan_date", this.planDate);
        AppUtils.putString(values, "customer_ids", this.customerIds);
        AppUtils.putString(values, "custom_entity_ids", this.customEntityIds);
        AppUtils.putString(values, "deleted_customer_ids", this.deletedCustomerIds);
        AppUtils.putString(values, "checked_in_customers", this.checkedInCustomers);
        AppUtils.putString(values, "checked_in_entities", this.checkedInEntities);
        // Writes the raw field rather than getStatus, so a null status is left out instead of
        // being stored as 0.
        AppUtils.putInteger(values, "status", this.status);
        AppUtils.putBoolean(values, "approved", this.approved);
        AppUtils.putBoolean(values, "dirty", this.dirty);
        AppUtils.putDate(values, "created_time", this.createdTime);
        AppUtils.putDate(values, "modified_time", this.modifiedTime);
        AppUtils.putDate(values, "local_creation_time", this.localCreatedTime);
        AppUtils.putDate(values, "local_modification_time", this.localModifiedTime);
        return values;
    }

    /**
     * The approval status; a plan never sent for approval reads as 0 (pending).
     */
    public int getStatus() {
        // Unboxes with 0 as the default: a null status gives 0, a status of -1 gives -1, and 3
        // gives 3.
        return status == null ? 0 : status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPlanDate() {
        return planDate;
    }

    public void setPlanDate(String planDate) {
        this.planDate = planDate;
    }

    public String getCustomerIds() {
        return customerIds;
    }

    public void setCustomerIds(String customerIds) {
        this.customerIds = customerIds;
    }

    public String getCustomEntityIds() {
        return customEntityIds;
    }

    public void setDeletedCustomerIds(String deletedCustomerIds) {
        this.deletedCustomerIds = deletedCustomerIds;
    }

    public String getCheckedInCustomers() {
        return checkedInCustomers;
    }

    public String getCheckedInEntities() {
        return checkedInEntities;
    }

    /**
     * Changes only approved; status keeps whatever value it had.
     */
    public void setApproved(Boolean approved) {
        this.approved = approved;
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

    public Long getRemoteId() {
        return remoteId;
    }
}
