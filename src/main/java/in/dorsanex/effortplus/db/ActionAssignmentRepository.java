package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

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
        Cursor cursor = session.rawQuery("SELECT DISTINCT action_spec_id FROM assignments WHERE local_work_id = ?"
                + " AND action_spec_id IS NOT NULL AND (notified IS NULL OR notified = 'false')",
                new String[] {String.valueOf(localWorkId)});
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
        Cursor cursor = session.rawQuery("SELECT employee_id FROM assignments WHERE local_work_id = ?"
                + " AND employee_id IS NOT NULL ORDER BY assigned_time DESC, _id DESC LIMIT 1",
                new String[] {String.valueOf(localWorkId)});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The employee (emp_id) the work's action is assigned to, or null. */
    public Long getAssignedEmployeeId(Long localWorkId, Long actionSpecId) {
        if (localWorkId == null || actionSpecId == null) {
            return null;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.rawQuery("SELECT employee_id FROM assignments WHERE local_work_id = ?"
                + " AND action_spec_id = ? ORDER BY assigned_time DESC, _id DESC LIMIT 1",
                new String[] {String.valueOf(localWorkId), String.valueOf(actionSpecId)});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Assigns the work's action to the employee (emp_id): updates the work's row of that action,
     * else inserts one, stamped now, not yet notified and waiting to be sent.
     */
    public synchronized void assign(Long localWorkId, Long actionSpecId, Long employeeId) {
        if (localWorkId == null || actionSpecId == null) {
            return;
        }
        DbSession session = AppComponents.getInstance(context).writeSession();
        ContentValues values = new ContentValues();
        values.put("local_work_id", localWorkId);
        values.put("action_spec_id", actionSpecId);
        if (employeeId == null) {
            values.putNull("employee_id");
        } else {
            values.put("employee_id", employeeId);
        }
        Cursor cursor = session.rawQuery("SELECT remote_id FROM works WHERE _id = ?",
                new String[] {String.valueOf(localWorkId)});
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                values.put("work_id", cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        AppUtils.putDate(values, "assigned_time", new Date());
        AppUtils.putBoolean(values, "notified", Boolean.FALSE);
        AppUtils.putBoolean(values, "dirty", Boolean.TRUE);
        if (session.update("assignments", values, "local_work_id = ? AND action_spec_id = ?",
                new String[] {String.valueOf(localWorkId), String.valueOf(actionSpecId)}) == 0) {
            session.insert("assignments", null, values);
        }
    }

    /**
     * Stores an assignment the server sent ("id" its id, "workId" the server's work id,
     * "actionSpecId", "employeeId", "notified", "assignedTime"); the local work is found by its
     * server id. session may be null (the app's session is used). Returns the row's _id, or -1.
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
        AppUtils.putLong(values, "employee_id", AppUtils.getJsonLong(row, "employeeId"));
        AppUtils.putBoolean(values, "notified", AppUtils.getJsonBoolean(row, "notified"));
        AppUtils.putDate(values, "assigned_time", AppUtils.getJsonDate(row, "assignedTime"));
        AppUtils.putBoolean(values, "dirty", Boolean.FALSE);
        return upsert(session, "assignments", values, remoteId);
    }

    /** Records that the employee has (or has not) been told of the work's reassignments. */
    public synchronized void markReassigned(Long localWorkId, boolean notified) {
        if (localWorkId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "notified", Boolean.valueOf(notified));
        AppComponents.getInstance(context).writeSession().update("assignments", values,
                "local_work_id = ?", new String[] {String.valueOf(localWorkId)});
    }

    /** The local id of the work the server knows under remoteWorkId, or null. */
    private Long localWorkId(DbSession session, Long remoteWorkId) {
        if (remoteWorkId == null) {
            return null;
        }
        Cursor cursor = session.rawQuery("SELECT _id FROM works WHERE remote_id = ?",
                new String[] {String.valueOf(remoteWorkId)});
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
                    new String[] {String.valueOf(remoteId)});
            try {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(0);
                    session.update(table, values, "_id = ?", new String[] {String.valueOf(id)});
                    return id;
                }
            } finally {
                cursor.close();
            }
        }
        return session.insert(table, null, values);
    }
}
