package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.TimesheetEntryInfo;

/**
 * Access to timesheet_groups: the timesheet of a work code for an employee.
 */
public class EntryRepository {
    private static EntryRepository instance;

    private final Context context;

    private EntryRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static EntryRepository getInstance(Context context) {
        if (instance == null) {
            instance = new EntryRepository(context);
        }
        return instance;
    }

    /**
     * The timesheet of the work code for the employee (server id); null when there is none.
     */
    public TimesheetEntryInfo getEntryInfo(String code, Long employeeId) {
        if (code == null || employeeId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("timesheet_groups", null,
                "code = ? AND employee_id = ?", new String[] { code, String.valueOf(employeeId) }, null, null,
                "_id DESC");
        try {
            if (cursor.moveToFirst()) {
                TimesheetEntryInfo info = new TimesheetEntryInfo();
                info.load(cursor);
                return info;
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
