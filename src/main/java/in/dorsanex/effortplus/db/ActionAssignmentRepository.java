package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DbSession;

/**
 * Access to the assignments table: the actions of works assigned (or reassigned) to employees,
 * as the sync stores them, and whether the employee has been told of a reassignment.
 */
public class ActionAssignmentRepository {
    private static ActionAssignmentRepository instance;
    private final Context context;

    private ActionAssignmentRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActionAssignmentRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ActionAssignmentRepository(context);
        }
        return instance;
    }

    /** The actions of the work reassigned to someone that the employee has not been told of yet. */
    public ArrayList<Long> getReassignedActionIds(Long localWorkId) {
        ArrayList<Long> ids = new ArrayList<>();
        if (localWorkId == null) {
            return ids;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.rawQuery("SELECT DISTINCT action_spec_id FROM assignments WHERE local_work_id = "
                + localWorkId + " AND action_spec_id IS NOT NULL AND (notified IS NULL OR notified = 'false')", null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /** The employee the work was last assigned to, or null. */
    public Long getReassignEmployeeId(Long localWorkId) {
        if (localWorkId == null) {
            return null;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.rawQuery("SELECT employee_id FROM assignments WHERE local_work_id = " + localWorkId
                + " AND employee_id IS NOT NULL ORDER BY assigned_time DESC, _id DESC LIMIT 1", null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Records that the employee has (or has not) been told of the work's reassignments. */
    public synchronized void markReassigned(Long localWorkId, boolean notified) {
        if (localWorkId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "notified", Boolean.valueOf(notified));
        AppComponents.getInstance(context).writeSession().update("assignments", values,
                "local_work_id = " + localWorkId, null);
    }
}
