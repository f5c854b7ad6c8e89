package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.DayPlanEntry;

/**
 * Access to plan_entries: what each module of the app allows during a sign-in or on a date
 * (see {@link DayPlanEntry}). With no entry the callers use their defaults.
 */
public class PlanStore {
    private static PlanStore instance;

    private final Context context;

    private PlanStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static PlanStore getInstance(Context context) {
        if (instance == null) {
            instance = new PlanStore(context);
        }
        return instance;
    }

    private DayPlanEntry findOne(String selection, String[] args) {
        Cursor cursor = AppComponents.getInstance(context).readSession().query("plan_entries", null, selection, args,
                null, null, "_id DESC");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            DayPlanEntry entry = new DayPlanEntry();
            entry.load(cursor);
            return entry;
        } finally {
            cursor.close();
        }
    }

    /**
     * The entry of the module type for the sign-in (work record local id); null when there is
     * none or no sign-in is given.
     */
    public DayPlanEntry getEntry(int type, Long workId) {
        if (workId == null) {
            return null;
        }
        return findOne("type = ? AND work_id = ?", new String[] { String.valueOf(type), String.valueOf(workId) });
    }

    /**
     * The entry of the module type for the date ("yyyy-MM-dd"); null when there is none.
     */
    public DayPlanEntry findPlan(int type, String workDate) {
        if (workDate == null) {
            return null;
        }
        return findOne("type = ? AND work_date = ?", new String[] { String.valueOf(type), workDate });
    }
}
