package in.dorsanex.effortplus.db;

import android.content.Context;
import android.util.Log;

import in.dorsanex.effortplus.AppComponents;

/**
 * Access to the media captured for a filled form outside its fields (table form_media).
 */
public class FormMediaDb {
    private static final String TAG = "FormMediaDb";
    private static FormMediaDb instance;

    private final Context context;

    private FormMediaDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FormMediaDb getInstance(Context context) {
        if (instance == null) {
            instance = new FormMediaDb(context);
        }
        return instance;
    }

    /**
     * Removes the form's media rows (the files stay on disk). reason is logged.
     */
    public synchronized void deleteByFormId(Long localFormId, String reason) {
        if (localFormId == null) {
            return;
        }
        Log.i(TAG, "deleting media of form " + localFormId + ": " + reason);
        AppComponents.getInstance(context).writeSession().delete("form_media", "local_form_id = ?",
                new String[] {String.valueOf(localFormId)});
    }
}
