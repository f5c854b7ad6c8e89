package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Row model of a timesheet entry (table timesheet_entries): a time span of a timesheet group, from
 * and to as "HH:mm" text.
 */
public class TimesheetEntry implements Serializable {
    private Long id;
    private String startTime;
    private String endTime;

    /**
     * Reads a row of timesheet_entries by column name.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("start_time");
        this.startTime = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("end_time");
        this.endTime = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public Long getId() {
        return id;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
