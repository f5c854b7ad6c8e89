package in.dorsanex.effortplus.db;

import android.content.Context;

/**
 * The rows made on the device that wait for the sync to upload them (dirty 'true' in the synced
 * tables; EffortProvider's SYNC_URI counts them). The form and work screens only hold it.
 */
public class SyncQueue {
    private static SyncQueue instance;

    private final Context context;

    private SyncQueue(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static SyncQueue getInstance(Context context) {
        if (instance == null) {
            instance = new SyncQueue(context);
        }
        return instance;
    }
}
