package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ActionInvitation;
import in.dorsanex.effortplus.model.Work;

/**
 * Access to the action_invitations table: the invitations to perform actions of a work (keyed by
 * the local work id) and their answers. An invitation is open while it is active and neither
 * accepted nor rejected. Writing methods are synchronized on the single instance; the ones taking
 * a session write inside the caller's transaction.
 */
public class ActionInvitationDao {
    private static final String OPEN = "(active IS NULL OR active = 'true')"
            + " AND (accepted IS NULL OR accepted = 'false') AND (rejected IS NULL OR rejected = 'false')";

    private static ActionInvitationDao instance;
    private final Context context;

    private ActionInvitationDao(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActionInvitationDao getInstance(Context context) {
        if (instance == null) {
            instance = new ActionInvitationDao(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    /** The invitation with this id, or null. */
    public ActionInvitation getInvitation(Long id) {
        if (id == null) {
            return null;
        }
        List<ActionInvitation> invitations = query(readSession(), "_id = ?", String.valueOf(id));
        return invitations.isEmpty() ? null : invitations.get(0);
    }

    /**
     * The invitation to the action on the work, found by the local work id or, for a work the
     * server sent, by its server id (remoteWorkId, may be null). Null when there is none.
     */
    public ActionInvitation findActionInvitation(Long actionSpecId, long localWorkId, Long remoteWorkId) {
        return findActionInvitation(readSession(), actionSpecId, localWorkId, remoteWorkId);
    }

    public ActionInvitation findActionInvitation(DbSession session, Long actionSpecId, long localWorkId,
            Long remoteWorkId) {
        if (actionSpecId == null) {
            return null;
        }
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(localWorkId));
        String work = "local_work_id = ?";
        if (remoteWorkId != null && remoteWorkId != 0L) {
            work = "(" + work + " OR work_id = ?)";
            args.add(String.valueOf(remoteWorkId));
        }
        args.add(String.valueOf(actionSpecId));
        List<ActionInvitation> invitations = query(session, work + " AND action_spec_id = ?",
                args.toArray(new String[0]));
        return invitations.isEmpty() ? null : invitations.get(0);
    }

    /** All invitations of the work. */
    public List<ActionInvitation> getInvitations(Long localWorkId) {
        return localWorkId == null ? new ArrayList<ActionInvitation>()
                : query(readSession(), "local_work_id = ?", String.valueOf(localWorkId));
    }

    /** The work's invitations still waiting for an answer. */
    public List<ActionInvitation> getActionInvitations(Work work) {
        return query(readSession(), "local_work_id = ? AND " + OPEN, String.valueOf(work.getLocalId()));
    }

    /** The work's accepted invitations whose action has not been done yet. */
    public List<ActionInvitation> getPendingInvitations(Work work) {
        return query(readSession(), "local_work_id = ? AND accepted = 'true'"
                + " AND (completed IS NULL OR completed = 'false')", String.valueOf(work.getLocalId()));
    }

    /** The work's open invitations to every invited employee. */
    public List<ActionInvitation> getFullInvitations(Long localWorkId) {
        return query(readSession(), "local_work_id = ? AND " + OPEN
                + " AND (partial IS NULL OR partial = 'false')", String.valueOf(localWorkId));
    }

    /**
     * The work's open invitations offered only to employees allowed the action, for the actions
     * in allowedActionSpecIds (comma-separated).
     */
    public List<ActionInvitation> getPartialInvitations(Long localWorkId, String allowedActionSpecIds) {
        if (TextUtils.isEmpty(allowedActionSpecIds)) {
            return new ArrayList<>();
        }
        String[] args = (localWorkId + "," + allowedActionSpecIds).split(","); // the work, then the actions
        return query(readSession(), "local_work_id = ? AND " + OPEN + " AND partial = 'true' AND action_spec_id IN ("
                + DbSession.placeholders(args.length - 1) + ")", args);
    }

    /** Open invitations to actions of works of the spec. */
    public int getInvitationCount(Long workSpecId) {
        if (workSpecId == null) {
            return 0;
        }
        Cursor cursor = readSession().rawQuery("SELECT COUNT(_id) FROM action_invitations WHERE " + OPEN
                + " AND work_spec_id = ?", new String[] {String.valueOf(workSpecId)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Whether actions of the work are offered by invitation. */
    public boolean isConditionalWork(Long localWorkId) {
        return localWorkId != null && !getInvitations(localWorkId).isEmpty();
    }

    /** The actions of the work the employee accepted and may still reject. */
    public List<Long> getRejectableActionIds(Work work) {
        List<Long> ids = new ArrayList<>();
        for (ActionInvitation invitation : getPendingInvitations(work)) {
            if (!invitation.isRejected() && !ids.contains(invitation.getActionSpecId())) {
                ids.add(invitation.getActionSpecId());
            }
        }
        return ids;
    }

    /**
     * Inserts the invitation, or updates its row when it has an id, and sets its id. values are
     * written along with its columns and may be null.
     */
    public synchronized void saveInvitation(ActionInvitation invitation, ContentValues values) {
        saveInvitation(AppComponents.getInstance(context).writeSession(), invitation, values);
    }

    public synchronized void saveInvitation(DbSession session, ActionInvitation invitation, ContentValues values) {
        ContentValues row = invitation.toContentValues(values == null ? null : new ContentValues(values));
        if (invitation.getId() != null
                && session.update("action_invitations", row, "_id = ?",
                        new String[] {String.valueOf(invitation.getId())}) > 0) {
            return;
        }
        long id = session.insert("action_invitations", null, row);
        if (id != -1) {
            invitation.setId(id);
        }
    }

    /**
     * After invitations of the work were answered: the work's invitation stays pending while any
     * of them is still open; a change is marked for sync.
     */
    public synchronized void updateInvitations(List<ActionInvitation> invitations, Long localWorkId) {
        if (localWorkId == null) {
            return;
        }
        boolean pending = false;
        for (ActionInvitation invitation : invitations) {
            pending |= !invitation.isAccepted() && !invitation.isRejected();
        }
        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "invitation_pending", Boolean.valueOf(pending));
        AppUtils.putBoolean(values, "dirty", Boolean.TRUE);
        AppComponents.getInstance(context).writeSession().update("works", values,
                "_id = ? AND (invitation_pending IS NULL OR invitation_pending != ?)",
                new String[] {String.valueOf(localWorkId), String.valueOf(pending)});
    }

    /** Drops the work's invitations. */
    public synchronized void removeWork(Long localWorkId) {
        if (localWorkId == null) {
            return;
        }
        AppComponents.getInstance(context).writeSession().delete("action_invitations",
                "local_work_id = ?", new String[] {String.valueOf(localWorkId)});
    }

    private List<ActionInvitation> query(DbSession session, String selection, String... selectionArgs) {
        List<ActionInvitation> invitations = new ArrayList<>();
        Cursor cursor = session.query("action_invitations", null, selection, selectionArgs, null, null,
                "invitation_time, _id");
        try {
            while (cursor.moveToNext()) {
                ActionInvitation invitation = new ActionInvitation();
                invitation.fromCursor(cursor);
                invitations.add(invitation);
            }
        } finally {
            cursor.close();
        }
        return invitations;
    }
}
