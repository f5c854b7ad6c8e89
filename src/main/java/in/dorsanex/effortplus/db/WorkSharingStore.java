package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DbSession;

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
                "work_id = ?", new String[] {String.valueOf(remoteWorkId)});
    }

    /**
     * Stores a sharing row the server sent ("id" its id, "workId" the server's work id,
     * "employeeId" the employee it is shared with, "sharedBy", "sharedTime"). session may be null
     * (the app's session is used). Returns the row's _id, or -1.
     */
    public synchronized long save(DbSession session, JSONObject row) {
        if (row == null) {
            return -1;
        }
        if (session == null) {
            session = AppComponents.getInstance(context).writeSession();
        }
        Long remoteId = AppUtils.getJsonLong(row, "id");
        ContentValues values = new ContentValues();
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "work_id", AppUtils.getJsonLong(row, "workId"));
        AppUtils.putLong(values, "employee_id", AppUtils.getJsonLong(row, "employeeId"));
        AppUtils.putLong(values, "shared_by", AppUtils.getJsonLong(row, "sharedBy"));
        AppUtils.putDate(values, "shared_time", AppUtils.getJsonDate(row, "sharedTime"));
        if (remoteId != null) {
            Cursor cursor = session.rawQuery("SELECT _id FROM work_sharing_mappings WHERE remote_id = ?",
                    new String[] {String.valueOf(remoteId)});
            try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    session.update("work_sharing_mappings", values, "_id = ?", new String[] {String.valueOf(id)});
                    return id;
                }
            } finally {
                cursor.close();
            }
        }
        return session.insert("work_sharing_mappings", null, values);
    }
}
