package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

/**
 * Row model of a timesheet group (table timesheet_groups): the timesheet of a work code for an
 * employee, whether it is in use, and its entries (TimesheetEntry, by group id).
 */
public class TimesheetEntryInfo implements Serializable {
    private Long id;
    private Boolean enabled;

    /**
     * Reads a row of timesheet_groups by column name.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        this.id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("enabled");
        this.enabled = index < 0 || cursor.isNull(index) ? null : Boolean.valueOf(cursor.getString(index));
    }

    public Long getId() {
        return id;
    }

    public Boolean isEnabled() {
        return enabled;
    }
}
