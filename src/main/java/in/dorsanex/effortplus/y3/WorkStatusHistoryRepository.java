package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;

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
     * The history of the work, newest first: the work_status_histories columns plus action_name.
     * Works sharing the work's history key (a work and its follow-ups) show one history; with no
     * key only the work's own rows. workSpecId names the spec whose screen asks.
     */
    public Cursor getHistoryCursor(long workSpecId, long localWorkId, String historyKey) {
        String works = "h.local_work_id = " + localWorkId;
        String[] args = null;
        if (historyKey != null && !historyKey.isEmpty()) {
            works = "(" + works + " OR h.local_work_id IN (SELECT _id FROM works WHERE history_key = ?))";
            args = new String[] { historyKey };
        }
        return AppComponents.getInstance(context).readSession().rawQuery("SELECT h.*, a.name AS action_name"
                + " FROM work_status_histories h LEFT JOIN work_actions a ON a._id = h.action_spec_id"
                + " WHERE " + works + " ORDER BY h.action_time DESC, h._id DESC", args);
    }
}
