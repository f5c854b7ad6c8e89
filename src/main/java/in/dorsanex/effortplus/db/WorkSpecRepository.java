package in.dorsanex.effortplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.WorkRepository;

/**
 * Access to the work_specs table: the kinds of work the employee may handle, keyed by the
 * server's work spec id, and what each allows (check-in, assigning, rejecting, searching ...).
 * A spec that is not stored reads as allowing nothing it has to allow explicitly.
 */
public class WorkSpecRepository {
    private static WorkSpecRepository instance;
    private final Context context;

    private WorkSpecRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkSpecRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WorkSpecRepository(context);
        }
        return instance;
    }

    /**
     * The work spec whose form is the form spec with this unique id (the same across the form
     * spec's versions), or null when none is stored.
     */
    public WorkSpec getWorkSpecForForm(String formSpecUniqueId) {
        if (formSpecUniqueId == null) {
            return null;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.query("work_specs", null, "form_spec_unique_id = ?", new String[]{formSpecUniqueId},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                WorkSpec workSpec = new WorkSpec();
                workSpec.fromCursor(cursor);
                return workSpec;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The spec with this id, or null when it is not stored.
     */
    public WorkSpec getWorkSpec(Long workSpecId) {
        if (workSpecId == null) {
            return null;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.query("work_specs", null, "_id = ?", new String[] {String.valueOf(workSpecId)}, null,
                null, null);
        try {
            if (cursor.moveToFirst()) {
                WorkSpec workSpec = new WorkSpec();
                workSpec.fromCursor(cursor);
                return workSpec;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The specs that are not deleted, in display order then name.
     */
    public List<WorkSpec> getWorkSpecs() {
        DbSession session = AppComponents.getInstance(context).readSession();
        List<WorkSpec> workSpecs = new ArrayList<>();
        Cursor cursor = session.query("work_specs", null, "deleted IS NULL OR deleted = 'false'", null,
                null, null, "display_order, UPPER(name)");
        try {
            while (cursor.moveToNext()) {
                WorkSpec workSpec = new WorkSpec();
                workSpec.fromCursor(cursor);
                workSpecs.add(workSpec);
            }
        } finally {
            cursor.close();
        }
        return workSpecs;
    }

    public String getWorkSpecName(Long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec == null ? null : workSpec.getName();
    }

    /**
     * The server's id of the spec. Specs are stored under the server's id, so this is the id
     * itself when the spec is known, and null otherwise.
     */
    public Long getRemoteId(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec == null ? null : workSpec.getId();
    }

    /**
     * The title of the search screen for works of this spec, such as "Search Installations".
     */
    public String buildTitle(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec == null ? "Search" : "Search " + workSpec.getLabel();
    }

    /** Whether works of the spec may be assigned to other employees. */
    public boolean canAssign(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && workSpec.isAssignAllowed();
    }

    /** Whether the actions of the spec's works may be assigned to other employees. */
    public boolean canAssignActions(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && workSpec.isActionAssignAllowed();
    }

    /** Whether works of the spec may be rejected. */
    public boolean canReject(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && workSpec.isRejectAllowed();
    }

    /** Whether invitations to works of the spec may be declined. */
    public boolean canRejectInvitation(Long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && workSpec.isInvitationRejectAllowed();
    }

    /** Whether the spec sets which operations the employee's role may perform on its works. */
    public boolean hasPermissions(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && !TextUtils.isEmpty(workSpec.getPermissions());
    }

    /** Whether the spec's permissions allow the operation (3 edit, 4 discard). */
    public boolean isAllowed(long workSpecId, int operation) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        if (workSpec == null || TextUtils.isEmpty(workSpec.getPermissions())) {
            return false;
        }
        for (String code : TextUtils.split(workSpec.getPermissions(), ",")) {
            if (code.trim().equals(String.valueOf(operation))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the employee may modify works of the spec: always, unless its permissions forbid editing. */
    public boolean canModifyWork(Long workSpecId) {
        return workSpecId == null || !hasPermissions(workSpecId) || isAllowed(workSpecId, 3);
    }

    /** Whether the work screen shows the history of the spec's works. */
    public boolean isHistoryEnabled(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && workSpec.isHistoryEnabled();
    }

    /** Whether the spec's actions follow one another as a flow. */
    public boolean isActionFlow(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && workSpec.isActionFlow();
    }

    public boolean isCheckInEnabled(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && workSpec.isCheckInEnabled();
    }

    /**
     * Whether check-in is enabled for works of the spec; forParent and remoteWorkId name the work
     * that asks (a work of the spec, not its parent) and do not change the answer.
     */
    public boolean isCheckInEnabled(long workSpecId, boolean forParent, Long remoteWorkId) {
        return isCheckInEnabled(workSpecId);
    }

    /** Whether check-in is enabled for the spec of the parent work. */
    public boolean isCheckInEnabledForParent(Long parentLocalWorkId) {
        Long workSpecId = WorkRepository.getInstance(context).getWorkSpecId(parentLocalWorkId);
        return workSpecId != null && isCheckInEnabled(workSpecId);
    }

    /** Whether the employee must be near the work's location to act on it. */
    public boolean isLocationCheckMandatory(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && workSpec.isLocationCheckMandatory();
    }

    /** Whether saving a work of the spec needs a location fix. */
    public boolean isLocationRequired(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && workSpec.isLocationRequired();
    }

    public boolean isWebPrintEnabled(long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec != null && workSpec.isWebPrintEnabled();
    }

    /**
     * The field spec the spec links to its works' schedule (the field a schedule start must not
     * pass), or null.
     */
    public Long getLinkedFieldId(Long workSpecId) {
        WorkSpec workSpec = getWorkSpec(workSpecId);
        return workSpec == null ? null : workSpec.getLinkedFieldId();
    }

    /**
     * Remembers whether the work list of the spec shows only the works the employee can act on.
     */
    public synchronized void setShowOnlyActionable(boolean showOnlyActionable, Long workSpecId) {
        if (workSpecId == null) {
            return;
        }
        DbSession session = AppComponents.getInstance(context).writeSession();
        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "show_only_actionable", Boolean.valueOf(showOnlyActionable));
        session.update("work_specs", values, "_id = ?", new String[] {String.valueOf(workSpecId)});
    }

    /** The work specs whose works may be created once the action is done. */
    public List<WorkSpec> getNextWorkSpecs(Long actionSpecId) {
        List<WorkSpec> workSpecs = new ArrayList<>();
        ActionSpec actionSpec = ActionSpecRepository.getInstance(context).getActionSpec(actionSpecId);
        if (actionSpec == null) {
            return workSpecs;
        }
        for (Long id : actionSpec.getNextWorkSpecIds()) {
            WorkSpec workSpec = getWorkSpec(id);
            if (workSpec != null && !workSpec.isDeleted()) {
                workSpecs.add(workSpec);
            }
        }
        return workSpecs;
    }

    /**
     * Stores a work spec from the server: updates the row with its id, else inserts it. Columns
     * the spec leaves unset keep their stored value (such as show_only_actionable).
     */
    public synchronized void save(DbSession session, WorkSpec workSpec) {
        if (workSpec == null || workSpec.getId() == null) {
            return;
        }
        ContentValues values = workSpec.toContentValues(null);
        if (session.update("work_specs", values, "_id = ?", new String[] {String.valueOf(workSpec.getId())}) == 0) {
            session.insert("work_specs", null, values);
        }
    }
}
