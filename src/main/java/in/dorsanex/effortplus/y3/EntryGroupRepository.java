package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.TimesheetEntry;

import java.util.ArrayList;
import java.util.Date;

/**
 * Access to timesheet_entries: the time spans of a timesheet group.
 */
public class EntryGroupRepository {
    private static EntryGroupRepository instance;

    private final Context context;

    private EntryGroupRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static EntryGroupRepository getInstance(Context context) {
        if (instance == null) {
            instance = new EntryGroupRepository(context);
        }
        return instance;
    }

    /**
     * The group's entries, by start time.
     */
    public ArrayList<TimesheetEntry> getEntries(Long groupId) {
        ArrayList<TimesheetEntry> entries = new ArrayList<TimesheetEntry>();
        if (groupId == null) {
            return entries;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("timesheet_entries", null,
                "group_id = ?", new String[] { String.valueOf(groupId) }, null, null, "start_time, _id");
        try {
            while (cursor.moveToNext()) {
                TimesheetEntry entry = new TimesheetEntry();
                entry.load(cursor);
                entries.add(entry);
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * Whether an action done now falls in the timesheet entry's span (its start and end times, in
     * the storage date-time format); false when either can't be read. The ids say which form, work,
     * action status and entry of the work's timesheet are checked.
     */
    public boolean checkTimesheetEntry(String startTime, String endTime, Long localFormId, Long localWorkId,
            Long currentWorkId, Integer actionStatus, Long entryId) {
        Date start = DateUtils2.parseDateTime(startTime);
        Date end = DateUtils2.parseDateTime(endTime);
        if (start == null || end == null) {
            return false;
        }
        Date now = new Date();
        return !now.before(start) && !now.after(end);
    }
}
