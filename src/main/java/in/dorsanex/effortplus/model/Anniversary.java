package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;

/**
 * Row model of a customer's dated event (table customer_events), such as a birthday or an
 * anniversary: its event type, and the day, month and year (0 when not given). The customer is known
 * by its local id (as text) and, once synced, its server id. An event type on its own (typeId) is
 * also carried as an Anniversary.
 */
public class Anniversary implements Serializable {

    private Long id;
    private Long remoteId;
    private String customerId;
    private Long customerRemoteId;
    private Long typeId;
    private Integer day;
    private Integer month;
    private Integer year;
    private Boolean deleted;
    private Boolean dirty;

    /**
     * Reads a row of its table by column name; a missing or NULL column reads as null.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("customer_id");
        this.customerId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("customer_remote_id");
        this.customerRemoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("event_type_id");
        this.typeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("day");
        this.day = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("month");
        this.month = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("year");
        this.year = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("deleted");
        this.deleted = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        this.dirty = index < 0 || cursor.isNull(index) ? null
                : Boolean.valueOf(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. Unset (null) fields are left out.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", this.id);
        AppUtils.putLong(values, "remote_id", this.remoteId);
        AppUtils.putString(values, "customer_id", this.customerId);
        AppUtils.putLong(values, "customer_remote_id", this.customerRemoteId);
        AppUtils.putLong(values, "event_type_id", this.typeId);
        AppUtils.putInteger(values, "day", this.day);
        AppUtils.putInteger(values, "month", this.month);
        AppUtils.putInteger(values, "year", this.year);
        AppUtils.putBoolean(values, "deleted", this.deleted);
        AppUtils.putBoolean(values, "dirty", this.dirty);
        return values;
    }

    /**
     * The day of the month; 0 when not given.
     */
    public int getDay() {
        return day == null ? 0 : day;
    }

    /**
     * The month (1-12); 0 when not given.
     */
    public int getMonth() {
        return month == null ? 0 : month;
    }

    /**
     * The year; 0 when not given.
     */
    public int getYear() {
        return year == null ? 0 : year;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCustomerRemoteId(Long customerRemoteId) {
        this.customerRemoteId = customerRemoteId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }
}
