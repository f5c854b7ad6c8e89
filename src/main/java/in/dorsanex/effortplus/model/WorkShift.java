package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * Row model of a working-hours shift (table work_shifts): for a day of the week (Calendar's
 * DAY_OF_WEEK), when work starts and ends, as "HH:mm" text.
 */
public class WorkShift implements Serializable {
    private Integer dayOfWeek;
    private String startTime;
    private String endTime;

    /**
     * Reads a row of work_shifts by column name.
     */
    public void load(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("day_of_week");
        this.dayOfWeek = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("start_time");
        this.startTime = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("end_time");
        this.endTime = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * Today at the "HH:mm" time; null for no time or text that is not one.
     */
    private static Date today(String time) {
        if (time == null) {
            return null;
        }
        String[] parts = time.trim().split(":");
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            calendar.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * When work starts today; null when the shift has no start.
     */
    public Date getStartTime() {
        return today(startTime);
    }

    /**
     * When work ends today; null when the shift has no end.
     */
    public Date getEndTime() {
        return today(endTime);
    }
}
