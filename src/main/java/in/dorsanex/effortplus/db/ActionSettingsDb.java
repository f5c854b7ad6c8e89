package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;

/**
 * Access to the actions pending on filled forms (table action_settings): a row per action type
 * (e.g. 4, a follow-up job) a form has, done once the action was taken.
 */
public class ActionSettingsDb {
    private static ActionSettingsDb instance;

    private final Context context;

    private ActionSettingsDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ActionSettingsDb getInstance(Context context) {
        if (instance == null) {
            instance = new ActionSettingsDb(context);
        }
        return instance;
    }

    /** Whether the form has an action of the type. */
    public boolean hasAction(int actionType, long localFormId) {
        return exists("action_type = ? AND local_form_id = ?", String.valueOf(actionType), String.valueOf(localFormId));
    }

    /** Whether the form's action of the type was taken. */
    public boolean isActionDone(int actionType, long localFormId) {
        return exists("action_type = ? AND local_form_id = ? AND done = 'true'", String.valueOf(actionType),
                String.valueOf(localFormId));
    }

    private boolean exists(String selection, String... selectionArgs) {
        Cursor cursor = AppComponents.getInstance(context).readSession().query("action_settings",
                new String[]{"_id"}, selection, selectionArgs, null, null, "_id LIMIT 1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
