package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.TimesheetEntry;

import java.util.ArrayList;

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
                "group_id = " + groupId, null, null, null, "start_time, _id");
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
}
