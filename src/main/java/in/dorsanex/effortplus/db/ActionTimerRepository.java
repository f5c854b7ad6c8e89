package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * Access to the timers of the actions performed on works. The work screen only opens it.
 */
public class ActionTimerRepository {
    private static ActionTimerRepository instance;

    private ActionTimerRepository() {
    }

    public static synchronized ActionTimerRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ActionTimerRepository();
        }
        return instance;
    }
}
