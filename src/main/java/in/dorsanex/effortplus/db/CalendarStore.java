package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to holidays: the company's holidays (name, description, start_time, end_time). The form
 * screen only holds it; the sync fills the table and the holidays screen reads it through EffortProvider.
 */
public class CalendarStore {
    private static CalendarStore instance;

    private final Context context;

    private CalendarStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static CalendarStore getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarStore(context);
        }
        return instance;
    }
}
