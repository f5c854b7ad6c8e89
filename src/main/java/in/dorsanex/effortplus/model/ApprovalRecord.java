package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

/**
 * Row model of a day plan's filter and approval flags (table day_plan_filters): whether the filter
 * is on, whether it includes the plan's customers, which custom entity specs it includes
 * (comma-separated ids), and whether the plan is approved, pending approval, with the reason given.
 */
public class ApprovalRecord implements Serializable {

    private Long id;
    private Long dayPlanId;
    private Boolean enabled;
    private Boolean customersIncluded;
    private String customEntitySpecIds;
    private Boolean approved;
    private Boolean pending;
    private String reason;

    /**
     * Reads a row of its table by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("day_plan_id");
        this.dayPlanId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("enabled");
        this.enabled = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("customers_included");
        this.customersIncluded = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("custom_entity_spec_ids");
        this.customEntitySpecIds = index < 0 || cursor.isNull(index) ? null
                : cursor.getString(index);
        index = cursor.getColumnIndex("approved");
        this.approved = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("pending");
        this.pending = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("reason");
        this.reason = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", this.id);
        AppUtils.putLong(values, "day_plan_id", this.dayPlanId);
        AppUtils.putBoolean(values, "enabled", this.enabled);
        AppUtils.putBoolean(values, "customers_included", this.customersIncluded);
        AppUtils.putString(values, "custom_entity_spec_ids", this.customEntitySpecIds);
        AppUtils.putBoolean(values, "approved", this.approved);
        AppUtils.putBoolean(values, "pending", this.pending);
        AppUtils.putString(values, "reason", this.reason);
        return values;
    }

    public boolean isEnabled() {
        return enabled != null && enabled;
    }

    public boolean isCustomersIncluded() {
        return customersIncluded != null && customersIncluded;
    }

    public boolean isApproved() {
        return approved != null && approved;
    }

    public void setDayPlanId(Long dayPlanId) {
        this.dayPlanId = dayPlanId;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setCustomersIncluded(Boolean customersIncluded) {
        this.customersIncluded = customersIncluded;
    }

    public String getCustomEntitySpecIds() {
        return customEntitySpecIds;
    }

    public void setCustomEntitySpecIds(String customEntitySpecIds) {
        this.customEntitySpecIds = customEntitySpecIds;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public void setPending(Boolean pending) {
        this.pending = pending;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
