/*
 * Converts one customer's day-plan state row between the Android database types and this object.
 * load reads a Cursor column by column, and toContentValues writes the same six columns back
 * through AppUtils helpers. The setters let callers fill in the plan, the customer and the covered
 * status before the row is written.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of a customer's state in a day plan (table day_plan_customer_states): whether the
 * visit is covered (done) and when.
 */
public class CustomerDayPlanState implements Serializable {

    private Long id;
    private Long dayPlanId;
    private Long customerId;
    private Boolean covered;
    private Date coveredTime;
    private Date modifiedTime;

    /**
     * Reads a row of its table by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        // One index variable is reused for every column; getColumnIndex gives -1 for a column the
        // cursor lacks, which the index < 0 checks turn into null.
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("day_plan_id");
        this.dayPlanId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("customer_id");
        this.customerId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("covered");
        // The flag is read as text and parsed with Boolean.valueOf, so only "true" in any letter
        // case reads as true; text such as "1" or "yes" reads as false.
        this.covered = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("covered_time");
        // Both timestamps are stored as text and parsed with DateUtils2.parseDateTime.
        this.coveredTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("modified_time");
        this.modifiedTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        // When a caller passes its own ContentValues, the columns are added to it and any other
        // entries it holds are kept.
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", this.id);
        AppUtils.putLong(values, "day_plan_id", this.dayPlanId);
        AppUtils.putLong(values, "customer_id", this.customerId);
        AppUtils.putBoolean(values, "covered", this.covered);
        AppUtils.putDate(values, "covered_time", this.coveredTime);
        AppUtils.putDate(values, "modified_time", this.modifiedTime);
        return values;
    }

    public void setDayPlanId(Long dayPlanId) {
        this.dayPlanId = dayPlanId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Boolean getCovered() {
        return covered;
    }

    public void setCovered(Boolean covered) {
        this.covered = covered;
    }

    public void setCoveredTime(Date coveredTime) {
        this.coveredTime = coveredTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
