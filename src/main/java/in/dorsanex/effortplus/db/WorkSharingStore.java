package in.dorsanex.effortplus.db;

import android.content.Context;

import in.dorsanex.effortplus.AppComponents;

/**
 * Access to the work_sharing_mappings table: the employees a work is shared with, as the server
 * sends them (keyed by the server's work id).
 */
public class WorkSharingStore {
    private static WorkSharingStore instance;
    private final Context context;

    private WorkSharingStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkSharingStore getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSharingStore(context);
        }
        return instance;
    }

    /** Forgets the work's sharing, before the server's current sharing is stored again. */
    public synchronized void clearForWork(Long remoteWorkId) {
        if (remoteWorkId == null) {
            return;
        }
        AppComponents.getInstance(context).writeSession().delete("work_sharing_mappings",
                "work_id = " + remoteWorkId, null);
    }
}
