package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FollowUpJob;

/**
 * Access to the jobs table: saving jobs, the job counts of the dashboard and the next job due.
 * A job is pending before its start time and in progress after it, until it is completed or
 * rejected. Writing methods are synchronized on the single instance.
 */
public class JobStore {
    private static final String LIVE = "(deleted IS NULL OR deleted = 'false')"
            + " AND (temporary IS NULL OR temporary = 'false')";
    private static final String OPEN = " AND (completed IS NULL OR completed = 'false')"
            + " AND (rejected IS NULL OR rejected = 'false')";

    private static JobStore instance;
    private final Context context;

    private JobStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized JobStore getInstance(Context context) {
        if (instance == null) {
            instance = new JobStore(context);
        }
        return instance;
    }

    /**
     * Inserts the job, or updates its row when it has a local id, and sets its local id. values
     * are written along with the job's own columns and may be null. Returns the local id, or -1
     * when the insert failed.
     */
    public synchronized long saveJob(FollowUpJob job, ContentValues values) {
        DbSession session = AppComponents.getInstance(context).writeSession();
        job.setModifiedTime(new Date());
        ContentValues row = job.toContentValues(values == null ? null : new ContentValues(values));
        if (job.getLocalId() != null
                && session.update("jobs", row, "_id = ?", new String[] {String.valueOf(job.getLocalId())}) > 0) {
            return job.getLocalId();
        }
        long id = session.insert("jobs", null, row);
        if (id != -1) {
            job.setLocalId(id);
        }
        return id;
    }

    /** The job with this local id, or null. */
    public FollowUpJob getJob(Long localId) {
        if (localId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("jobs", null, "_id = ?",
                new String[] {String.valueOf(localId)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                FollowUpJob job = new FollowUpJob();
                job.fromCursor(cursor);
                return job;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /** Sets the job's temporary flag (a job stays temporary until its form is kept). */
    public synchronized void setTemporary(Long localJobId, boolean temporary) {
        if (localJobId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("temporary", String.valueOf(temporary));
        AppComponents.getInstance(context).writeSession().update("jobs", values, "_id = ?",
                new String[] {String.valueOf(localJobId)});
    }

    /** Open jobs of the employee whose start is still ahead. */
    public int getPendingJobsCount(long employeeId) {
        return count("employee_id = ?" + OPEN + " AND (start_time IS NULL OR start_time > ?)",
                String.valueOf(employeeId), DateUtils2.formatDateTime(new Date()));
    }

    /** Open jobs of the employee that have started. */
    public int getInProgressJobsCount(long employeeId) {
        return count("employee_id = ?" + OPEN + " AND start_time <= ?",
                String.valueOf(employeeId), DateUtils2.formatDateTime(new Date()));
    }

    public int getCompletedJobsCount(long employeeId) {
        return count("employee_id = ? AND completed = 'true'", String.valueOf(employeeId));
    }

    public int getRejectedJobsCount(long employeeId) {
        return count("employee_id = ? AND rejected = 'true'", String.valueOf(employeeId));
    }

    /** Job invitations not answered yet. */
    public int getPendingInvitationCount() {
        return count("is_invitation = 'true' AND (invitation_accepted IS NULL OR invitation_accepted = 0)" + OPEN);
    }

    /**
     * The open job that comes next by start time: the first one still to start when upcoming is
     * true, else the earliest open one. Null when there is none.
     */
    public FollowUpJob getNextJob(boolean upcoming) {
        DbSession session = AppComponents.getInstance(context).readSession();
        String selection = LIVE + OPEN + " AND start_time IS NOT NULL"
                + " AND (is_invitation IS NULL OR is_invitation = 'false')";
        String[] args = null;
        if (upcoming) {
            selection += " AND start_time >= ?";
            args = new String[] { DateUtils2.formatDateTime(new Date()) };
        }
        Cursor cursor = session.query("jobs", null, selection, args, null, null, "start_time LIMIT 1");
        try {
            if (cursor.moveToFirst()) {
                FollowUpJob job = new FollowUpJob();
                job.fromCursor(cursor);
                return job;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private int count(String selection, String... args) {
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.rawQuery("SELECT COUNT(_id) FROM jobs WHERE " + LIVE + " AND " + selection,
                args.length == 0 ? null : args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
