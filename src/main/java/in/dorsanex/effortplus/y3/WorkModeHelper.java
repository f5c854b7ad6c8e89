package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.WorkShift;

/**
 * Access to work_shifts: the user's working hours for each day of the week.
 */
public class WorkModeHelper {
    private static WorkModeHelper instance;

    private final Context context;

    private WorkModeHelper(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static WorkModeHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WorkModeHelper(context);
        }
        return instance;
    }

    /**
     * The shift of a day of the week (Calendar.DAY_OF_WEEK); null when none is stored.
     */
    public WorkShift getShiftForDay(int dayOfWeek) {
        Cursor cursor = AppComponents.getInstance(context).readSession().query("work_shifts", null,
                "day_of_week = ?", new String[] { String.valueOf(dayOfWeek) }, null, null, "_id DESC");
        try {
            if (cursor.moveToFirst()) {
                WorkShift shift = new WorkShift();
                shift.load(cursor);
                return shift;
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
