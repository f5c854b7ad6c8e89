package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of a device or app event the server is told about (table events): its type (2 the
 * location map opened, 10 airplane mode on, 11 off; device location providers changed: status 4
 * both off, 3 otherwise, with details {"gps":"on|off","network":"on|off"}), the employee and
 * company, and when it happened.
 */
public class LocationEvent implements Serializable {

    private Long id;
    private Long remoteId;
    private Integer type;
    private Integer status;
    private String details;
    private Long employeeId;
    private Long companyId;
    private Date eventTime;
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
        index = cursor.getColumnIndex("type");
        this.type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("status");
        this.status = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("details");
        this.details = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("employee_id");
        this.employeeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("company_id");
        this.companyId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("event_time");
        this.eventTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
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
        AppUtils.putInteger(values, "type", this.type);
        AppUtils.putInteger(values, "status", this.status);
        AppUtils.putString(values, "details", this.details);
        AppUtils.putLong(values, "employee_id", this.employeeId);
        AppUtils.putLong(values, "company_id", this.companyId);
        AppUtils.putDate(values, "event_time", this.eventTime);
        AppUtils.putBoolean(values, "dirty", this.dirty);
        return values;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }
}
