package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

/**
 * Row model of a customer's planned visit time in a day plan (table
 * day_plan_customer_time_slots): from and to, as "HH:mm" text.
 */
public class DayPlanCustomerTimeSlot implements Serializable {

    private Long id;
    private Long dayPlanId;
    private Long customerId;
    private String fromTime;
    private String toTime;

    /**
     * Reads a row of its table by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("day_plan_id");
        this.dayPlanId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("customer_id");
        this.customerId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("start_time");
        this.fromTime = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("end_time");
        this.toTime = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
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
        AppUtils.putLong(values, "customer_id", this.customerId);
        AppUtils.putString(values, "start_time", this.fromTime);
        AppUtils.putString(values, "end_time", this.toTime);
        return values;
    }

    public void setDayPlanId(Long dayPlanId) {
        this.dayPlanId = dayPlanId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getFromTime() {
        return fromTime;
    }

    public void setFromTime(String fromTime) {
        this.fromTime = fromTime;
    }

    public String getToTime() {
        return toTime;
    }

    public void setToTime(String toTime) {
        this.toTime = toTime;
    }
}
