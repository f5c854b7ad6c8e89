package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DbSession;

/**
 * Access to the work_status_histories table: the status changes of works as the server reports
 * them, shown in the work screen's history drawer. WorkStatusRepository.hasStatusHistory reads it
 * too.
 */
public class WorkStatusHistoryRepository {
    private static WorkStatusHistoryRepository instance;
    private final Context context;

    private WorkStatusHistoryRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkStatusHistoryRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WorkStatusHistoryRepository(context);
        }
        return instance;
    }

    /**
     * The history of the work, newest first: the work_status_histories columns plus action_name,
     * except that employee_id is the local employees._id of the row's employee (NULL when not
     * stored) and employee_server_id the stored emp_id; for the drawer list also name (=
     * action_name) and description (= action_time). Works sharing the work's history key (a work
     * and its follow-ups) show one history; with no key only the work's own rows. workSpecId
     * names the spec whose screen asks.
     */
    public Cursor getHistoryCursor(long workSpecId, long localWorkId, String historyKey) {
        String works = "h.local_work_id = ?";
        String[] args = { String.valueOf(localWorkId) };
        if (historyKey != null && !historyKey.isEmpty()) {
            works = "(" + works + " OR h.local_work_id IN (SELECT _id FROM works WHERE history_key = ?))";
            args = new String[] { args[0], historyKey };
        }
        return AppComponents.getInstance(context).readSession().rawQuery("SELECT h._id, h.remote_id, h.work_id,"
                + " h.local_work_id, h.action_spec_id, h.status, h.local_form_id, h.action_time,"
                + " h.employee_id AS employee_server_id, a.name AS action_name, a.name AS name,"
                + " h.action_time AS description,"
                + " (SELECT MIN(e._id) FROM employees e WHERE e.emp_id = h.employee_id) AS employee_id"
                + " FROM work_status_histories h LEFT JOIN work_actions a ON a._id = h.action_spec_id"
                + " WHERE " + works + " ORDER BY h.action_time DESC, h._id DESC", args);
    }

    /**
     * Stores a history row the server sent ("id" its id, "workId" the server's work id,
     * "actionSpecId", "status", "employeeId" (emp_id), "actionTime", "clientFormId" the local form
     * id when it echoes it); the local work is found by its server id. session may be null (the
     * app's session is used). Returns the row's _id, or -1.
     */
    public synchronized long save(DbSession session, JSONObject row) {
        if (row == null) {
            return -1;
        }
        if (session == null) {
            session = AppComponents.getInstance(context).writeSession();
        }
        Long remoteId = AppUtils.getJsonLong(row, "id");
        Long remoteWorkId = AppUtils.getJsonLong(row, "workId");
        ContentValues values = new ContentValues();
        AppUtils.putLong(values, "remote_id", remoteId);
        AppUtils.putLong(values, "work_id", remoteWorkId);
        AppUtils.putLong(values, "local_work_id", localWorkId(session, remoteWorkId));
        AppUtils.putLong(values, "action_spec_id", AppUtils.getJsonLong(row, "actionSpecId"));
        AppUtils.putInteger(values, "status", AppUtils.getJsonInteger(row, "status"));
        AppUtils.putLong(values, "local_form_id", AppUtils.getJsonLong(row, "clientFormId"));
        AppUtils.putLong(values, "employee_id", AppUtils.getJsonLong(row, "employeeId"));
        AppUtils.putDate(values, "action_time", AppUtils.getJsonDate(row, "actionTime"));
        return upsert(session, "work_status_histories", values, remoteId);
    }

    /** The local id of the work the server knows under remoteWorkId, or null. */
    private Long localWorkId(DbSession session, Long remoteWorkId) {
        if (remoteWorkId == null) {
            return null;
        }
        Cursor cursor = session.rawQuery("SELECT _id FROM works WHERE remote_id = ?",
                new String[] { String.valueOf(remoteWorkId) });
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Updates the row with the same server id (remote_id), else inserts it; the row's _id or -1. */
    private long upsert(DbSession session, String table, ContentValues values, Long remoteId) {
        if (remoteId != null) {
            Cursor cursor = session.rawQuery("SELECT _id FROM " + table + " WHERE remote_id = ?",
                    new String[] { String.valueOf(remoteId) });
            try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    session.update(table, values, "_id = ?", new String[] { String.valueOf(id) });
                    return id;
                }
            } finally {
                cursor.close();
            }
        }
        return session.insert(table, null, values);
    }
}
