package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.WorkStatus;

/**
 * Access to the work_statuses table: one status per work (keyed by the local work id), saying
 * which action the work is at and whether it is completed. Writing methods are synchronized on
 * the single instance; the ones taking a session write inside the caller's transaction.
 */
public class WorkStatusRepository {
    private static WorkStatusRepository instance;
    private final Context context;

    private WorkStatusRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkStatusRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WorkStatusRepository(context);
        }
        return instance;
    }

    /** The status of the work, or null when it has none. */
    public WorkStatus getWorkStatus(Long localWorkId) {
        return getWorkStatus(AppComponents.getInstance(context).readSession(), localWorkId);
    }

    public WorkStatus getWorkStatus(DbSession session, Long localWorkId) {
        if (localWorkId == null) {
            return null;
        }
        return find(session, "local_work_id = ?", String.valueOf(localWorkId));
    }

    /** The status whose current action's form is this local form, or null. */
    public WorkStatus getByFormId(long localFormId) {
        return find(AppComponents.getInstance(context).readSession(), "local_form_id = ?", String.valueOf(localFormId));
    }

    /** Whether the work's status says it is completed. */
    public boolean isWorkCompleted(Long localWorkId) {
        WorkStatus workStatus = getWorkStatus(localWorkId);
        return workStatus != null && workStatus.isCompleted();
    }

    /** Whether any status change of the work has been recorded in its history. */
    public boolean hasStatusHistory(Long localWorkId) {
        if (localWorkId == null) {
            return false;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.rawQuery(
                "SELECT COUNT(_id) FROM work_status_histories WHERE local_work_id = ?",
                new String[] { String.valueOf(localWorkId) });
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the status, or updates the work's existing one, and sets the status's id. values are
     * written along with its columns and may be null. Returns the number of rows written.
     */
    public synchronized int saveWorkStatus(WorkStatus workStatus, ContentValues values) {
        return saveWorkStatus(AppComponents.getInstance(context).writeSession(), workStatus, values);
    }

    public synchronized int saveWorkStatus(DbSession session, WorkStatus workStatus, ContentValues values) {
        if (workStatus.getId() == null && workStatus.getLocalWorkId() != null) {
            WorkStatus stored = getWorkStatus(session, workStatus.getLocalWorkId());
            if (stored != null) {
                workStatus.setId(stored.getId());
            }
        }
        ContentValues row = workStatus.toContentValues(values == null ? null : new ContentValues(values));
        if (workStatus.getId() != null
                && session.update("work_statuses", row, "_id = ?",
                        new String[] { String.valueOf(workStatus.getId()) }) > 0) {
            return 1;
        }
        long id = session.insert("work_statuses", null, row);
        if (id == -1) {
            return 0;
        }
        workStatus.setId(id);
        return 1;
    }

    /**
     * Sets whether the status is temporary: a status saved with a work that is still being
     * created stays temporary until the work is committed.
     */
    public synchronized void updateStatus(long workStatusId, boolean temporary) {
        DbSession session = AppComponents.getInstance(context).writeSession();
        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "temporary", Boolean.valueOf(temporary));
        session.update("work_statuses", values, "_id = ?", new String[] { String.valueOf(workStatusId) });
    }

    private WorkStatus find(DbSession session, String selection, String... args) {
        Cursor cursor = session.query("work_statuses", null, selection, args, null, null, "_id DESC");
        try {
            if (cursor.moveToFirst()) {
                WorkStatus workStatus = new WorkStatus();
                workStatus.fromCursor(cursor);
                return workStatus;
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
