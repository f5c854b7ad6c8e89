package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ActionStatus;

/**
 * Access to the action_statuses table: the actions performed on each work, the form filled for
 * each, and whether that form may still be reached (access 3 closes it, 2 opens it again).
 * Writing methods are synchronized on the single instance.
 */
public class AccessRepository {
    /** access value of an action whose form is closed to further edits. */
    private static final int ACCESS_CLOSED = 3;

    private static AccessRepository instance;
    private final Context context;

    private AccessRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AccessRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AccessRepository(context);
        }
        return instance;
    }

    /** Whether the form, when it was filled for an action, may still be edited. */
    public boolean canEdit(Long localFormId) {
        return !isReadOnly(localFormId);
    }

    /** Whether the form was filled for an action whose form has been closed. */
    public boolean isReadOnly(Long localFormId) {
        if (localFormId == null) {
            return false;
        }
        return count("local_form_id = ? AND access = ?", String.valueOf(localFormId),
                String.valueOf(ACCESS_CLOSED)) > 0;
    }

    /** How many actions the form was filled for. */
    public Long getAccessCount(Long localFormId) {
        if (localFormId == null) {
            return 0L;
        }
        return Long.valueOf(count("local_form_id = ?", String.valueOf(localFormId)));
    }

    /**
     * Opens (2) or closes (3) the forms of the work's performed actions of this action spec.
     */
    public synchronized void setAccess(Long localWorkId, Long actionSpecId, int access) {
        if (localWorkId == null || actionSpecId == null) {
            return;
        }
        DbSession session = AppComponents.getInstance(context).writeSession();
        ContentValues values = new ContentValues();
        values.put("access", access);
        session.update("action_statuses", values, "local_work_id = ? AND action_spec_id = ?",
                new String[] { String.valueOf(localWorkId), String.valueOf(actionSpecId) });
    }

    /** The local id of the work the form was filled for, or null. */
    public Long getWorkId(long localFormId) {
        return firstLong("SELECT local_work_id FROM action_statuses WHERE local_form_id = ?"
                + " ORDER BY _id DESC LIMIT 1", String.valueOf(localFormId));
    }

    /** The form filled most recently for the action on the work, or null. */
    public Long findLatestFormIdForAction(long localWorkId, Long actionSpecId) {
        if (actionSpecId == null) {
            return null;
        }
        return findLatestFormIdForActions(localWorkId, String.valueOf(actionSpecId));
    }

    /**
     * The form filled most recently on the work for any of the actions (comma-separated action
     * spec ids), or null.
     */
    public Long findLatestFormIdForActions(long localWorkId, String actionSpecIds) {
        if (TextUtils.isEmpty(actionSpecIds)) {
            return null;
        }
        String[] args = (localWorkId + "," + actionSpecIds).split(","); // the work, then the actions
        return firstLong("SELECT local_form_id FROM action_statuses WHERE local_work_id = ? AND action_spec_id IN ("
                + DbSession.placeholders(args.length - 1) + ") AND local_form_id IS NOT NULL"
                + " ORDER BY modified_time DESC, _id DESC LIMIT 1", args);
    }

    /** How many actions have been performed on the work. */
    public int getActionStatusCount(Long localWorkId) {
        if (localWorkId == null) {
            return 0;
        }
        return count("local_work_id = ?", String.valueOf(localWorkId));
    }

    /** Whether a form has been filled for any action of the work. */
    public boolean hasActions(Long localWorkId) {
        if (localWorkId == null) {
            return false;
        }
        return count("local_work_id = ? AND local_form_id IS NOT NULL", String.valueOf(localWorkId)) > 0;
    }

    /** The last performed action of this spec on the work, or null. */
    public ActionStatus getActionStatus(Long localWorkId, Long actionSpecId) {
        if (localWorkId == null || actionSpecId == null) {
            return null;
        }
        return find(AppComponents.getInstance(context).readSession(), "local_work_id = ? AND action_spec_id = ?",
                String.valueOf(localWorkId), String.valueOf(actionSpecId));
    }

    /**
     * The performed action of this spec and form on the work whose status has this id (a
     * performed action without a form matches any form), or null.
     */
    public ActionStatus findActionStatus(DbSession session, Long workStatusId, Long actionSpecId,
            long localFormId) {
        if (workStatusId == null || actionSpecId == null) {
            return null;
        }
        return find(session, "local_work_id = (SELECT local_work_id FROM work_statuses WHERE _id = ?)"
                + " AND action_spec_id = ? AND (local_form_id IS NULL OR local_form_id = ?)",
                String.valueOf(workStatusId), String.valueOf(actionSpecId), String.valueOf(localFormId));
    }

    /**
     * The location record of the check-in under which the work's last checked-in action was
     * performed, or null.
     */
    public Long getCheckInActionId(Long localWorkId) {
        if (localWorkId == null) {
            return null;
        }
        return firstLong("SELECT check_in_id FROM action_statuses WHERE local_work_id = ?"
                + " AND check_in_id IS NOT NULL ORDER BY _id DESC LIMIT 1", String.valueOf(localWorkId));
    }

    /**
     * Inserts the performed action, or updates its row when it has a local id, inside the
     * caller's transaction, and sets its local id.
     */
    public synchronized void save(DbSession session, ActionStatus actionStatus) {
        ContentValues values = actionStatus.toContentValues(null);
        if (actionStatus.getLocalId() != null
                && session.update("action_statuses", values, "_id = ?",
                        new String[] { String.valueOf(actionStatus.getLocalId()) }) > 0) {
            return;
        }
        long id = session.insert("action_statuses", null, values);
        if (id != -1) {
            actionStatus.setLocalId(id);
        }
    }

    private ActionStatus find(DbSession session, String selection, String... args) {
        Cursor cursor = session.query("action_statuses", null, selection, args, null, null, "_id DESC");
        try {
            if (cursor.moveToFirst()) {
                ActionStatus actionStatus = new ActionStatus();
                actionStatus.fromCursor(cursor);
                return actionStatus;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    private int count(String selection, String... args) {
        Cursor cursor = AppComponents.getInstance(context).readSession()
                .rawQuery("SELECT COUNT(_id) FROM action_statuses WHERE " + selection, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private Long firstLong(String sql, String... args) {
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
