package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to reminders (the reminders set on works). The work screen only holds it; the sync fills the table.
 */
public class ReminderRepository {
    private static ReminderRepository instance;

    private final Context context;

    private ReminderRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ReminderRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ReminderRepository(context);
        }
        return instance;
    }
}
