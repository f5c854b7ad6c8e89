package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.Leave;
import in.dorsanex.effortplus.y3.PreferenceStore;

/**
 * Access to leaves: the user's leave requests and those the user is to approve (approver_id). A
 * leave's status is 0 while it waits for approval, 1 approved, -1 rejected, 3 cancelled; its
 * start and end times are text in the database date format.
 */
public class LeaveStore {
    private static final int PENDING = 0;
    private static final int APPROVED = 1;

    private static LeaveStore instance;

    private final Context context;

    private LeaveStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static LeaveStore getInstance(Context context) {
        if (instance == null) {
            instance = new LeaveStore(context);
        }
        return instance;
    }

    private int count(String selection, String... args) {
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT COUNT(_id) FROM leaves WHERE (deleted IS NULL OR deleted = 'false') AND " + selection, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String me() {
        return String.valueOf(PreferenceStore.getInstance(context).getEmployeeId());
    }

    private String now() {
        return DateUtils2.getCurrentDateTime();
    }

    /**
     * Leave requests waiting for the user's approval.
     */
    public int getLeaveApprovalsCount() {
        return count("status = ? AND approver_id = ?", String.valueOf(PENDING), me());
    }

    /**
     * The user's own leave requests still waiting for approval.
     */
    public int getMyLeaveApprovalsCount() {
        return count("status = ? AND employee_id = ?", String.valueOf(PENDING), me());
    }

    /**
     * Whether the user is on an approved leave now.
     */
    public boolean isOnLeave() {
        return count("status = ? AND employee_id = ? AND start_time <= ? AND end_time >= ?", String.valueOf(APPROVED),
                me(), now(), now()) > 0;
    }

    /**
     * Whether the user has applied for a leave, not yet approved, that covers now.
     */
    public boolean hasAppliedLeave() {
        return count("status = ? AND employee_id = ? AND start_time <= ? AND end_time >= ?", String.valueOf(PENDING),
                me(), now(), now()) > 0;
    }

    /**
     * The leaves to approve (approver is the user) or, with toApprove false, the user's own
     * leaves; deleted ones left out, latest start first. Columns _id, employee_id, start_time,
     * end_time, status, reason (and the rest of the row).
     */
    public Cursor getLeavesCursor(boolean toApprove) {
        return AppComponents.getInstance(context).readSession().query("leaves", null,
                (toApprove ? "approver_id = ?" : "employee_id = ?") + " AND (deleted IS NULL OR deleted = 'false')",
                new String[] {me()}, null, null, "start_time DESC, _id DESC");
    }

    /**
     * The leave with the local id; null when there is none.
     */
    public Leave getLeave(Long localId) {
        if (localId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("leaves", null, "_id = ?",
                new String[] {String.valueOf(localId)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Leave leave = new Leave();
            leave.load(cursor);
            return leave;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the leave (no local id yet; the new id is set on it) or updates its row, marked for
     * upload (dirty).
     */
    public synchronized void save(Leave leave) {
        leave.setDirty(true);
        ContentValues values = leave.toContentValues(null);
        values.remove("_id");
        DbSession session = AppComponents.getInstance(context).writeSession();
        if (leave.getLocalId() == null || leave.getLocalId() == 0) {
            long id = session.insert("leaves", null, values);
            if (id > 0) {
                leave.setLocalId(id);
            }
        } else {
            session.update("leaves", values, "_id = ?", new String[] {String.valueOf(leave.getLocalId())});
        }
    }
}
