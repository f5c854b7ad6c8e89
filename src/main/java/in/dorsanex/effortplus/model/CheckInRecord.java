/*
 * Holds one check_ins row as read from a database cursor: load fills every field by column name,
 * and getRemoteId is the only value the class hands out. load must run before getRemoteId can
 * return anything but null.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import in.dorsanex.common.DateUtils2;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of a check-in (table check_ins): one visit to a customer, a work or a custom entity
 * (type, see CheckInDao), from check-in to check-out, with where each happened. Coordinates are
 * kept as the text they were captured as.
 */
public class CheckInRecord implements Serializable {

    /**
     * Local row id (_id); remoteId is the server's id for the same check-in.
     */
    private Long localId;
    private Long remoteId;
    private Integer type;
    /**
     * The customer, work or custom entity that was visited; type tells which of these it is.
     */
    private Long forId;
    private Long employeeId;
    private Date checkInTime;
    private String checkInAddress;
    private Date checkOutTime;
    private String checkOutAddress;
    private String reason;
    private String remark;
    /**
     * Local id of the form tied to the visit; null when the column is missing or null.
     */
    private Long localFormId;
    /**
     * Primitive, so it reads false rather than null when the column is missing.
     */
    private boolean dirty;
    /**
     * Coordinates stay strings exactly as captured, so load does no number parsing or rounding on
     * them.
     */
    private String checkInLatitude;
    private String checkInLongitude;
    private String checkOutLatitude;
    private String checkOutLongitude;

    /**
     * Reads a row of check_ins by column name.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        // A missing column (index -1) or a SQL NULL gives null for each boxed field, so load works
        // on a cursor that selects only some columns.
        this.localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("remote_id");
        this.remoteId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("type");
        this.type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("for_id");
        this.forId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("employee_id");
        this.employeeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("check_in_time");
        // Times are stored as text and parsed with DateUtils2.parseDateTime. A null check_out_time
        // leaves checkOutTime null.
        this.checkInTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("check_in_address");
        this.checkInAddress = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("check_out_time");
        this.checkOutTime = index < 0 || cursor.isNull(index) ? null
                : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("check_out_address");
        this.checkOutAddress = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("reason");
        this.reason = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("remark");
        this.remark = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("local_form_id");
        this.localFormId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("dirty");
        // Any text but "true" (ignoring case) reads as false, and a missing column also reads as
        // false.
        this.dirty = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
        index = cursor.getColumnIndex("check_in_latitude");
        this.checkInLatitude = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("check_in_longitude");
        this.checkInLongitude = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("check_out_latitude");
        this.checkOutLatitude = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("check_out_longitude");
        this.checkOutLongitude = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public Long getRemoteId() {
        // Null until load reads a row that has a non-null remote_id.
        return remoteId;
    }
}
