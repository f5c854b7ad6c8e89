package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.FormGroup;

/**
 * Access to the work_actions table: the action specs of each work spec (keyed by the server's
 * action spec id) and the rules the work screen reads from them. Deleted specs are left out of
 * every list. Methods taking a session read inside the caller's transaction.
 */
public class ActionSpecRepository {
    private static final String LIVE = "(deleted IS NULL OR deleted = 'false')";

    private static ActionSpecRepository instance;
    private final Context context;

    private ActionSpecRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActionSpecRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ActionSpecRepository(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    /** The action spec with this id, or null. */
    public ActionSpec getActionSpec(Long actionSpecId) {
        return getActionSpec(readSession(), actionSpecId);
    }

    public ActionSpec getActionSpec(DbSession session, Long actionSpecId) {
        if (actionSpecId == null) {
            return null;
        }
        List<ActionSpec> specs = query(session, "_id = ?", String.valueOf(actionSpecId));
        return specs.isEmpty() ? null : specs.get(0);
    }

    /** The work spec's action specs in display order. */
    public List<ActionSpec> getActionSpecs(long workSpecId) {
        return getActionSpecs(readSession(), workSpecId);
    }

    public List<ActionSpec> getActionSpecs(DbSession session, long workSpecId) {
        return query(session, LIVE + " AND work_spec_id = ?", String.valueOf(workSpecId));
    }

    /** Whether the work spec has action specs; assignableOnly counts the assignable ones only. */
    public boolean hasActionSpecs(DbSession session, long workSpecId, boolean assignableOnly) {
        for (ActionSpec spec : getActionSpecs(session, workSpecId)) {
            if (!assignableOnly || spec.isAssignable()) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the work spec's action specs in display order. */
    public ArrayList<Long> getActionSpecIds(long workSpecId) {
        ArrayList<Long> ids = new ArrayList<>();
        for (ActionSpec spec : getActionSpecs(workSpecId)) {
            ids.add(spec.getId());
        }
        return ids;
    }

    /**
     * The work spec's action specs by action group (FormGroup.UNCATEGORIZED_ID for specs outside
     * any group), groups in the order their first spec is displayed.
     */
    public Map<Long, List<ActionSpec>> getActionSpecsByGroup(long workSpecId) {
        Map<Long, List<ActionSpec>> groups = new LinkedHashMap<>();
        for (ActionSpec spec : getActionSpecs(workSpecId)) {
            Long groupId = spec.getGroupId() == null ? FormGroup.UNCATEGORIZED_ID : spec.getGroupId();
            List<ActionSpec> group = groups.get(groupId);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(groupId, group);
            }
            group.add(spec);
        }
        return groups;
    }

    /** The actions a work of the spec can start with. */
    public List<ActionSpec> getStartActions(Long workSpecId) {
        List<ActionSpec> startActions = new ArrayList<>();
        if (workSpecId == null) {
            return startActions;
        }
        for (ActionSpec spec : getActionSpecs(workSpecId)) {
            if (spec.isStartAction()) {
                startActions.add(spec);
            }
        }
        return startActions;
    }

    /** The actions whose forms the action's form is filled from. */
    public List<Long> getPreviousFormActionIds(Long workSpecId, Long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        return spec == null ? new ArrayList<Long>() : spec.getPreviousActionSpecIds();
    }

    public boolean hasPreviousFormActions(long workSpecId, Long actionSpecId) {
        return !getPreviousFormActionIds(workSpecId, actionSpecId).isEmpty();
    }

    /**
     * Whether any action of the work spec may be assigned to another employee. withForm counts
     * only the assignable actions that have a form.
     */
    public boolean hasAssignableActions(long workSpecId, boolean withForm) {
        for (ActionSpec spec : getActionSpecs(workSpecId)) {
            if (spec.isAssignable() && (!withForm || spec.getFormSpecId() != null)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the work spec's works may be handed to other employees through an action. */
    public boolean hasAssignableWorks(long workSpecId) {
        return hasAssignableActions(workSpecId, false);
    }

    /** Whether the action can be performed on a work of the spec: it exists and is not locked. */
    public boolean canPerform(Long workSpecId, Long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        return spec != null && !spec.getDeleted() && !spec.isLocked()
                && (workSpecId == null || spec.getWorkSpecId() == null || workSpecId.equals(spec.getWorkSpecId()));
    }

    /**
     * Whether a form may be submitted for the action (AdvancedFormActivity's canSubmitForm): the
     * action spec exists, is not deleted and not locked.
     */
    public boolean isActionAllowed(Long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        return spec != null && !Boolean.TRUE.equals(spec.getDeleted()) && !spec.isLocked();
    }

    public boolean isLocked(Long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        return spec != null && spec.isLocked();
    }

    /** Whether performing the action needs a location fix. */
    public boolean isLocationMandatory(long workSpecId, Long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        return spec != null && spec.isLocationMandatory();
    }

    /** Whether completing the action completes the work. */
    public boolean isWorkEndAction(DbSession session, long workSpecId, Long actionSpecId) {
        ActionSpec spec = getActionSpec(session, actionSpecId);
        return spec != null && spec.isWorkEndAction();
    }

    /** Whether the action is the last one of the work spec's flow. */
    public boolean isFinalAction(long workSpecId, long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        return spec != null && spec.isFinalAction();
    }

    /** Whether an external user may perform the action through a link. */
    public boolean hasExternalAccess(Long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        return spec != null && spec.hasExternalAccess();
    }

    /** The work spec the action belongs to, or null. */
    public Long getWorkSpecId(Long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        return spec == null ? null : spec.getWorkSpecId();
    }

    /** Whether the action is done by the app itself rather than by the employee. */
    public boolean isSystemAction(Long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        return spec != null && spec.isSystemAction();
    }

    /**
     * The actions the app performs by itself (system actions) on the work whose own form is
     * localFormId and that are not done on it yet, in display order; null for a null form id.
     */
    public ArrayList<Long> getAutoActionIds(Long localFormId) {
        if (localFormId == null) {
            return null;
        }
        DbSession session = readSession();
        Cursor cursor = session.rawQuery("SELECT a._id FROM work_actions a, works w WHERE w.local_form_id = ?"
                + " AND a.work_spec_id = w.work_spec_id AND a.system_action = 'true'"
                + " AND (a.deleted IS NULL OR a.deleted = 'false') AND NOT EXISTS (SELECT s._id FROM"
                + " action_statuses s WHERE s.local_work_id = w._id AND s.action_spec_id = a._id"
                + " AND s.completed = 'true') ORDER BY a.display_order, a._id",
                new String[] { String.valueOf(localFormId) });
        ArrayList<Long> ids = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /** Whether a new form of the action may start from an earlier one. */
    public boolean isReuseEnabled(long workSpecId, Long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        return spec != null && spec.isReuseEnabled();
    }

    /**
     * The actions whose latest form a new form of this action starts from: the listed ones, or
     * the action itself when it lists none.
     */
    public List<Long> getReuseActionSpecIds(Long workSpecId, Long actionSpecId) {
        ActionSpec spec = getActionSpec(actionSpecId);
        List<Long> ids = spec == null ? new ArrayList<Long>() : spec.getReuseActionSpecIds();
        if (ids.isEmpty() && actionSpecId != null) {
            ids.add(actionSpecId);
        }
        return ids;
    }

    /**
     * The work spec's actions as rows for the work screen's action list: the work_actions columns
     * plus done_count (how often the action was performed on the work) and last_done_time, and for
     * the drawer list description (= last_done_time) and employee_id (NULL). Actions follow display
     * order. stageId is not used to narrow the list: action specs carry no stage.
     */
    public Cursor getActionsCursor(long workSpecId, long localWorkId, Long stageId) {
        return readSession().rawQuery("SELECT a.*, COUNT(s._id) AS done_count,"
                + " MAX(s.modified_time) AS last_done_time, MAX(s.modified_time) AS description,"
                + " NULL AS employee_id FROM work_actions a"
                + " LEFT JOIN action_statuses s ON s.action_spec_id = a._id AND s.local_work_id = ?"
                + " WHERE (a.deleted IS NULL OR a.deleted = 'false') AND a.work_spec_id = ?"
                + " GROUP BY a._id ORDER BY a.display_order, a._id",
                new String[] { String.valueOf(localWorkId), String.valueOf(workSpecId) });
    }

    /**
     * The actions performed on the work, newest first, for the history drawer: the
     * action_statuses columns plus action_name, and for the drawer list name (= action_name),
     * description (the time it was done) and employee_id (NULL). A filterId other than null or 0
     * keeps only the actions of that action spec.
     */
    public Cursor getDrawerCursor(Long filterId, long localWorkId, long workSpecId) {
        return getDrawerCursor(filterId == null || filterId == 0L ? null : String.valueOf(filterId), localWorkId,
                workSpecId);
    }

    /**
     * getDrawerCursor narrowed to the action specs whose ids are comma-joined in actionSpecIds
     * (null or empty: all of them).
     */
    public Cursor getDrawerCursor(String actionSpecIds, long localWorkId, long workSpecId) {
        boolean all = TextUtils.isEmpty(actionSpecIds) || !actionSpecIds.matches("\\d+(,\\d+)*");
        // the args: the work, then the actions
        String[] args = (all ? String.valueOf(localWorkId) : localWorkId + "," + actionSpecIds).split(",");
        String filter = all ? "" : " AND s.action_spec_id IN ("
                + DbSession.placeholders(args.length - 1) + ")";
        return readSession().rawQuery("SELECT s.*, a.name AS action_name, a.name AS name,"
                + " s.modified_time AS description, NULL AS employee_id FROM action_statuses s"
                + " LEFT JOIN work_actions a ON a._id = s.action_spec_id"
                + " WHERE s.local_work_id = ?" + filter
                + " ORDER BY s.modified_time DESC, s._id DESC", args);
    }

    private List<ActionSpec> query(DbSession session, String selection, String... args) {
        List<ActionSpec> specs = new ArrayList<>();
        Cursor cursor = session.query("work_actions", null, selection, args, null, null, "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                ActionSpec spec = new ActionSpec();
                spec.fromCursor(cursor);
                specs.add(spec);
            }
        } finally {
            cursor.close();
        }
        return specs;
    }

    /**
     * Stores an action spec from the server: updates the row with its id, else inserts it.
     */
    public synchronized void save(DbSession session, ActionSpec actionSpec) {
        if (actionSpec == null || actionSpec.getId() == null) {
            return;
        }
        ContentValues values = actionSpec.toContentValues(null);
        if (session.update("work_actions", values, "_id = ?",
                new String[] { String.valueOf(actionSpec.getId()) }) == 0) {
            session.insert("work_actions", null, values);
        }
    }
}
