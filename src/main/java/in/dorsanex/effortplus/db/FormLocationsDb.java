package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import in.dorsanex.effortplus.AppComponents;

/**
 * Access to the locations captured for filled forms: the rows of table locations whose
 * local_form_id is the form. A form waits for its pending ones to be finalized before it is sent.
 */
public class FormLocationsDb {
    private static final String TAG = "FormLocationsDb";
    private static FormLocationsDb instance;

    private final Context context;

    private FormLocationsDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FormLocationsDb getInstance(Context context) {
        if (instance == null) {
            instance = new FormLocationsDb(context);
        }
        return instance;
    }

    /**
     * Removes the locations captured for the form. reason is logged.
     */
    public synchronized void deleteByFormId(Long localFormId, String reason) {
        if (localFormId == null) {
            return;
        }
        Log.i(TAG, "deleting locations of form " + localFormId + ": " + reason);
        AppComponents.getInstance(context).writeSession().delete("locations", "local_form_id = ?",
                new String[] {String.valueOf(localFormId)});
    }

    /**
     * Capturing a location for the form timed out: its pending locations are finalized as they
     * are, without a fix, so the form no longer waits for them.
     */
    public synchronized void onLocationTimedOut(long localFormId) {
        ContentValues values = new ContentValues();
        values.put("location_finalized", "true");
        values.put("capture_pending", "false");
        AppComponents.getInstance(context).writeSession().update("locations", values,
                "local_form_id = ? AND (location_finalized IS NULL OR location_finalized = 'false')",
                new String[] {String.valueOf(localFormId)});
    }
}
