package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.WorkRecord;

/**
 * Access to work_records: the user's sign-ins (start of work) and sign-outs, one row from start to
 * stop. The open record is the latest one started and not yet stopped.
 */
public class RecordRepository {
    private static RecordRepository instance;

    private final Context context;

    private RecordRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static RecordRepository getInstance(Context context) {
        if (instance == null) {
            instance = new RecordRepository(context);
        }
        return instance;
    }

    private static WorkRecord findOne(DbSession session, String selection, String orderBy, String... args) {
        Cursor cursor = session.query("work_records", null, selection, args, null, null, orderBy);
        try {
            if (cursor.moveToFirst()) {
                WorkRecord record = new WorkRecord();
                record.load(cursor);
                return record;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The record with this local id; null when there is none.
     */
    public WorkRecord getWorkRecord(Long localId) {
        return getWorkRecord(AppComponents.getInstance(context).readSession(), localId);
    }

    /**
     * As {@link #getWorkRecord(Long)}, on the caller's session.
     */
    public WorkRecord getWorkRecord(DbSession session, Long localId) {
        if (localId == null) {
            return null;
        }
        return findOne(session, "_id = ?", null, String.valueOf(localId));
    }

    /**
     * The open record: the latest started and not stopped; null when not signed in.
     */
    public WorkRecord getActiveRecord() {
        return findOne(AppComponents.getInstance(context).readSession(),
                "start_time IS NOT NULL AND stop_time IS NULL", "start_time DESC, _id DESC");
    }

    /**
     * The latest sign-in; null when there was none.
     */
    public WorkRecord getLastSignInRecord() {
        return findOne(AppComponents.getInstance(context).readSession(), "start_time IS NOT NULL",
                "start_time DESC, _id DESC");
    }

    /**
     * The latest sign-out; null when there was none.
     */
    public WorkRecord getLastSignOutRecord() {
        return findOne(AppComponents.getInstance(context).readSession(), "stop_time IS NOT NULL",
                "stop_time DESC, _id DESC");
    }

    /**
     * Sign-ins from start to end inclusive, both text in the database date format.
     */
    public int getSignInCount(String start, String end) {
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT COUNT(_id) FROM work_records WHERE start_time >= ? AND start_time <= ?",
                new String[] { start, end });
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The records started from start to end (inclusive, database date text), latest first:
     * _id, start_time, stop_time, reason.
     */
    public Cursor getWorkRecordsCursor(String start, String end) {
        return AppComponents.getInstance(context).readSession().query("work_records",
                new String[] { "_id", "start_time", "stop_time", "reason" }, "start_time >= ? AND start_time <= ?",
                new String[] { start, end }, null, null, "start_time DESC, _id DESC");
    }

    /**
     * Inserts the record, or updates its row when its id names one; a new row's id is set on the
     * record. Runs on the given session when there is one.
     */
    public synchronized void save(WorkRecord record, DbSession session) {
        DbSession dbSession = session != null ? session : AppComponents.getInstance(context).writeSession();
        if (record.getId() != null
                && dbSession.update("work_records", record.toContentValues(null), "_id = ?",
                        new String[] { String.valueOf(record.getId()) }) > 0) {
            return;
        }
        // A new record may hold nothing yet (the sign-in takes its id first): remote_id NULL makes the row.
        long id = dbSession.insert("work_records", "remote_id", record.toContentValues(null));
        if (id != -1) {
            record.setId(id);
        }
    }
}
