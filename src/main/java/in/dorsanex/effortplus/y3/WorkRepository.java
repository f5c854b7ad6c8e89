package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatus;
import in.dorsanex.effortplus.model.WorkSpec;

/**
 * Access to the works table: the works (jobs of a work spec) the employee holds, keyed by the
 * local id, with the server's id in remote_id. Besides reading and saving works it keeps the
 * values derived from a work's actions and sub-works (status, completion, pending actions and
 * sub-tasks, action count) and answers the dashboard's work counts.
 *
 * <p>Writing methods are synchronized on the single instance; the ones taking a session write
 * inside the caller's transaction.
 */
public class WorkRepository {
    /** Works that are not deleted. */
    private static final String LIVE = "(deleted IS NULL OR deleted = 'false')";
    /** Works that are neither completed nor closed. */
    private static final String OPEN = " AND (completed IS NULL OR completed = 'false')"
            + " AND (closed IS NULL OR closed = 'false')";
    /** Work invitations not answered yet. */
    private static final String PENDING_INVITATION = "invitation_state = 1 AND is_invitation = 'true'"
            + " AND (invitation_accepted IS NULL OR invitation_accepted = 0)";
    /** The employee's live works started (or created) since a moment; args from lastSixDays. */
    private static final String LAST_SIX_DAYS = LIVE
            + " AND employee_id = ? AND COALESCE(start_time, created_time) >= ?";
    /** Field spec type of a form field that holds a customer. */
    private static final int CUSTOMER_FIELD_TYPE = 3;
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * The messages of the rules that failed in the last isActionValid call; empty when they all
     * held.
     */
    public static final List<String> validationErrors = new ArrayList<>();

    private static WorkRepository instance;
    private final Context context;

    private WorkRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkRepository getInstance(Context context) {
        if (instance == null) {
            instance = new WorkRepository(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    private DbSession writeSession() {
        return AppComponents.getInstance(context).writeSession();
    }

    // ---- reading works

    /** The work with this local id, or null. */
    public Work getWork(Long localWorkId) {
        return localWorkId == null ? null : find(readSession(), "_id = ?", String.valueOf(localWorkId));
    }

    public Work getWork(DbSession session, Long localWorkId) {
        return localWorkId == null ? null : find(session, "_id = ?", String.valueOf(localWorkId));
    }

    /** The work the server knows under this id, or null. */
    public Work getWorkByRemoteId(Long remoteId) {
        return remoteId == null ? null : find(readSession(), "remote_id = ?", String.valueOf(remoteId));
    }

    /** The work whose own form is this local form, or null. */
    public Work getWorkByFormId(Long localFormId) {
        return localFormId == null ? null : find(readSession(), "local_form_id = ?", String.valueOf(localFormId));
    }

    /** The work of this form spec whose own form is this local form, or null. */
    public Work getWorkByFormId(DbSession session, Long formSpecId, Long localFormId) {
        if (localFormId == null) {
            return null;
        }
        return formSpecId == null ? find(session, "local_form_id = ?", String.valueOf(localFormId))
                : find(session, "local_form_id = ? AND form_spec_id = ?", String.valueOf(localFormId),
                        String.valueOf(formSpecId));
    }

    /** The works with these local ids (comma-separated). */
    public List<Work> getWorks(String localWorkIds) {
        if (TextUtils.isEmpty(localWorkIds)) {
            return new ArrayList<>();
        }
        String[] ids = localWorkIds.split(",");
        return query(readSession(), "_id IN ("
                + DbSession.placeholders(ids.length) + ")", "_id", ids);
    }

    public boolean workExists(Long remoteId) {
        return remoteId != null && count("remote_id = ?", String.valueOf(remoteId)) > 0;
    }

    /** The local id of the work the server knows under this id, or 0. */
    public long getLocalId(Long remoteId) {
        if (remoteId == null) {
            return 0L;
        }
        Long id = firstLong("SELECT _id FROM works WHERE remote_id = ?", String.valueOf(remoteId));
        return id == null ? 0L : id.longValue();
    }

    public Long getRemoteId(Long localWorkId) {
        return column(localWorkId, "remote_id");
    }

    /** The local id of the work's own form. */
    public Long getFormId(Long localWorkId) {
        return column(localWorkId, "local_form_id");
    }

    public Long getWorkSpecId(Long localWorkId) {
        return column(localWorkId, "work_spec_id");
    }

    /** The employee (emp_id) the work is assigned to, or null. */
    public Long getEmployeeId(Long localWorkId) {
        return column(localWorkId, "employee_id");
    }

    /** The spec (template) the work was made from. */
    public Long getTemplateId(Long localWorkId) {
        return getWorkSpecId(localWorkId);
    }

    /** The work this one branched from: its parent work, or null. */
    public Long getBranchId(Long localWorkId) {
        return column(localWorkId, "parent_local_work_id");
    }

    public Long getCheckInRecordId(long localWorkId) {
        return column(localWorkId, "check_in_record_id");
    }

    /** When the employee checked in to the work, in epoch milliseconds, or null. */
    public Long getCheckInTime(long localWorkId) {
        Work work = getWork(localWorkId);
        return work == null || work.getCheckInTime() == null ? null : work.getCheckInTime().getTime();
    }

    public Integer getVersion(Long localWorkId) {
        Long version = column(localWorkId, "version");
        return version == null ? null : Integer.valueOf(version.intValue());
    }

    public String getWorkCode(Long localWorkId) {
        Work work = getWork(localWorkId);
        return work == null ? null : work.getWorkCode();
    }

    /** The own form (local id) of the work with this code in the work spec, or null. */
    public Long getFormIdByCode(String workCode, long workSpecId) {
        if (workCode == null) {
            return null;
        }
        Cursor cursor = readSession().rawQuery("SELECT local_form_id FROM works WHERE work_code = ?"
                + " AND work_spec_id = ? AND local_form_id IS NOT NULL ORDER BY _id DESC LIMIT 1",
                new String[] { workCode, String.valueOf(workSpecId) });
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    public String getWorkName(Long localWorkId) {
        Work work = getWork(localWorkId);
        return work == null ? null : work.getName();
    }

    /** The label of the work's spec, such as "Installation". */
    public String getWorkLabel(Long localWorkId) {
        WorkSpec workSpec = WorkSpecRepository.getInstance(context).getWorkSpec(getWorkSpecId(localWorkId));
        return workSpec == null ? null : workSpec.getLabel();
    }

    /** The work's position as "lat,lng", or null. */
    public String getWorkLocation(long localWorkId) {
        Work work = getWork(localWorkId);
        return work == null ? null : work.getLocation();
    }

    /** The local ids of the works of the customer. */
    public List<Long> getWorkIds(Long customerId) {
        return ids(customerId == null ? null : LIVE + " AND customer_id = ?", String.valueOf(customerId));
    }

    /** The local ids of the works of the spec. */
    public List<Long> getWorkIdsForSpec(Long workSpecId) {
        return ids(workSpecId == null ? null : LIVE + " AND work_spec_id = ?", String.valueOf(workSpecId));
    }

    /** The local ids of the spec's works that carry this unique key. */
    public ArrayList<Long> getWorkIdsByUniqueKey(Long workSpecId, String uniqueKey) {
        ArrayList<Long> ids = new ArrayList<>();
        if (workSpecId == null || TextUtils.isEmpty(uniqueKey)) {
            return ids;
        }
        Cursor cursor = readSession().query("works", new String[] { "_id" },
                LIVE + " AND work_spec_id = ? AND unique_key = ?",
                new String[] { String.valueOf(workSpecId), uniqueKey },
                null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /** The local ids of the spec's open works the employee can act on. */
    public List<Long> getActionableWorks(Long workSpecId) {
        return ids(workSpecId == null ? null
                : LIVE + OPEN + " AND work_spec_id = ? AND actionable = 'true'", String.valueOf(workSpecId));
    }

    /**
     * The works of a spec that the condition of an action waits for: works of workSpecId linked
     * to linkedWorkId, or shared under globalWorkId (0 or null for none). Each row holds
     * "localWorkId", "remoteWorkId" and "name".
     */
    public List<HashMap<String, String>> getEligibleWorks(long workSpecId, Long linkedWorkId, Long globalWorkId) {
        String selection = LIVE + " AND work_spec_id = ?";
        List<String> links = new ArrayList<>();
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(workSpecId));
        if (linkedWorkId != null) {
            links.add("linked_work_id = ?");
            args.add(String.valueOf(linkedWorkId));
        }
        if (globalWorkId != null && globalWorkId != 0L) {
            links.add("global_work_id = ?");
            args.add(String.valueOf(globalWorkId));
        }
        if (!links.isEmpty()) {
            selection += " AND (" + TextUtils.join(" OR ", links) + ")";
        }
        return rows(query(readSession(), selection, "_id", args.toArray(new String[0])));
    }

    /**
     * The works created by the action parentActionSpecId of a work (its sub-works): its next works
     * and the works added as its sub-tasks (a sub-task's spec, with a parent), for the employee (0
     * or null for everyone's). name is the parent work's name, which the sub-works carry as the
     * name of their parent. Each row holds "localWorkId", "remoteWorkId" and "name".
     */
    public List<HashMap<String, String>> getSubWorks(Long parentActionSpecId, String name, Long employeeId) {
        if (parentActionSpecId == null) {
            return null;
        }
        String selection = LIVE + " AND (parent_action_spec_id = ? OR (has_parent = 'true'"
                + " AND work_spec_id IN (SELECT work_spec_id FROM work_sub_tasks WHERE parent_action_spec_id = ?)))";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(parentActionSpecId));
        args.add(String.valueOf(parentActionSpecId));
        if (!TextUtils.isEmpty(name)) {
            selection += " AND parent_local_work_id IN (SELECT _id FROM works WHERE name = ?)";
            args.add(name);
        }
        if (employeeId != null && employeeId != 0L) {
            selection += " AND employee_id = ?";
            args.add(String.valueOf(employeeId));
        }
        List<Work> works = new ArrayList<>();
        Cursor cursor = readSession().query("works", null, selection, args.toArray(new String[0]), null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                Work work = new Work();
                work.fromCursor(cursor);
                works.add(work);
            }
        } finally {
            cursor.close();
        }
        return rows(works);
    }

    /**
     * Whether a work of linkedWorkSpecId has been made under (as a sub-work of) a work of
     * workSpecId.
     */
    public boolean isLinked(long workSpecId, Long linkedWorkSpecId) {
        return linkedWorkSpecId != null && firstLong("SELECT w._id FROM works w, works p WHERE w.parent_local_work_id = p._id"
                + " AND p.work_spec_id = ? AND w.work_spec_id = ?"
                + " AND (w.deleted IS NULL OR w.deleted = 'false') LIMIT 1", String.valueOf(workSpecId),
                String.valueOf(linkedWorkSpecId)) != null;
    }

    /**
     * The employees (emp_id) of the works of linkedWorkSpecId (an id as text) made under works of
     * workSpecId, each once.
     */
    public List<Long> getLinkedIds(long workSpecId, String linkedWorkSpecId) {
        List<Long> ids = new ArrayList<>();
        if (TextUtils.isEmpty(linkedWorkSpecId) || !TextUtils.isDigitsOnly(linkedWorkSpecId)) {
            return ids;
        }
        Cursor cursor = readSession().rawQuery("SELECT DISTINCT w.employee_id FROM works w, works p"
                + " WHERE w.parent_local_work_id = p._id AND p.work_spec_id = ?"
                + " AND w.work_spec_id = ? AND w.employee_id IS NOT NULL"
                + " AND (w.deleted IS NULL OR w.deleted = 'false')",
                new String[] { String.valueOf(workSpecId), linkedWorkSpecId });
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    // ---- flags read from the row

    public boolean isClosed(Long localWorkId) {
        Work work = getWork(localWorkId);
        return work != null && work.isClosed();
    }

    /** Whether the work's flag column (such as EffortProvider.Works.COMPLETED) holds 'true'. */
    public boolean isCompleted(Long localWorkId, String flagColumn) {
        return localWorkId != null && flagColumn != null
                && "true".equals(workColumnString(localWorkId, flagColumn));
    }

    /** Whether the work is not known to the server yet. */
    public boolean isNewWork(long localWorkId) {
        Work work = getWork(localWorkId);
        return work == null || work.isNew();
    }

    /** Whether the work is assigned to this employee. */
    public boolean isAssignedTo(long employeeId, Long localWorkId) {
        Work work = getWork(localWorkId);
        if (work == null) {
            return false;
        }
        if (work.getEmployeeId() != null && work.getEmployeeId() == employeeId) {
            return true;
        }
        String assigned = work.getAssignedEmployeeIds();
        return !TextUtils.isEmpty(assigned)
                && ("," + assigned.replace(" ", "") + ",").contains("," + employeeId + ",");
    }

    /** The stored pending-actions flag of the work. */
    public boolean isActionsPending(Long localWorkId) {
        return localWorkId != null && count("_id = ? AND actions_pending = 'true'", String.valueOf(localWorkId)) > 0;
    }

    /** The stored pending-sub-tasks flag of the work. */
    public boolean isSubTasksPending(Long localWorkId) {
        return localWorkId != null && count("_id = ? AND sub_tasks_pending = 'true'", String.valueOf(localWorkId)) > 0;
    }

    /** Whether the work may be rejected: the work allows it and it is still open. */
    public boolean canRejectWork(long localWorkId) {
        Work work = getWork(localWorkId);
        return work != null && (work.getRejectAllowed() == null || work.getRejectAllowed())
                && !work.isClosed() && !work.isCompleted() && !work.getRejected();
    }

    /**
     * Whether a sub-work at this status lets its parent go on: the parent exists and is still
     * open. statusId is the sub-work's status; any status of an open parent qualifies.
     */
    public boolean isStatusAllowedForParent(Long parentLocalId, Long statusId) {
        Work parent = getWork(parentLocalId);
        return parent != null && !parent.isClosed() && !parent.isCompleted() && !parent.isDeleted();
    }

    /**
     * Whether the work may be shown the action: the spec is not deleted and the work allows the
     * action.
     */
    public boolean isActionVisible(ActionSpec actionSpec, Work work) {
        return actionSpec != null && work != null && !actionSpec.getDeleted()
                && work.isActionAllowed(actionSpec.getId(), work);
    }

    /**
     * Checks the action's rules against the work: the work must exist and be open, and the action
     * must belong to the work's spec and not be locked. The messages of the rules that fail are
     * left in validationErrors.
     */
    public boolean isActionValid(Long actionSpecId, Long localWorkId) {
        validationErrors.clear();
        Work work = getWork(localWorkId);
        ActionSpec spec = ActionSpecRepository.getInstance(context).getActionSpec(actionSpecId);
        if (work == null || spec == null) {
            validationErrors.add("The work or its action is not available.");
            return false;
        }
        String message = TextUtils.isEmpty(spec.getRuleFailMessage())
                ? "'" + spec.getName() + "' cannot be performed on this work." : spec.getRuleFailMessage();
        if (work.isClosed() || work.isDeleted() || work.isCancelled()) {
            validationErrors.add(message);
        } else if (spec.isLocked()
                || (spec.getWorkSpecId() != null && spec.getWorkSpecId().longValue() != work.getWorkSpecId())) {
            validationErrors.add(message);
        }
        return validationErrors.isEmpty();
    }

    // ---- linked fields

    /** The comma-separated ids of the fields whose values the work overrides, or null. */
    public String getLinkedFieldIds(Long localWorkId) {
        return localWorkId == null ? null : workColumnString(localWorkId, "linked_field_ids");
    }

    public boolean hasLinkedFields(Long localWorkId) {
        return !TextUtils.isEmpty(getLinkedFieldIds(localWorkId));
    }

    public synchronized void setLinkedFieldIds(Long localWorkId, String linkedFieldIds) {
        if (localWorkId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("linked_field_ids", linkedFieldIds);
        writeSession().update("works", values, "_id = ?", new String[] { String.valueOf(localWorkId) });
    }

    // ---- counts for the dashboard and the invitation notice

    /**
     * The number of the spec's works a dashboard key counts, as WorksActivity lists them (live,
     * not temporary): WORK_TODAY open works starting today, WORK_INCOMPLETE open works started and
     * not past their end, WORK_OVERDUE open works past their end, LEAD_ASSIGNED open works assigned
     * to the employee, LEAD_TOUCHED works with an action done, LEAD_UNTOUCHED open works without.
     */
    public int getDashboardCount(long workSpecId, String key) {
        Calendar dayStart = Calendar.getInstance();
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        String today = DateUtils2.formatDateTime(dayStart.getTime());
        String tomorrow = DateUtils2.formatDateTime(new Date(dayStart.getTimeInMillis() + DAY_MILLIS));
        String now = DateUtils2.formatDateTime(new Date());
        String touched = "_id IN (SELECT local_work_id FROM action_statuses WHERE local_work_id IS NOT NULL)";
        String selection = LIVE + " AND (temporary IS NULL OR temporary = 'false') AND work_spec_id = ?";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(workSpecId));
        switch (key) {
            case "WORK_TODAY":
                selection += OPEN + " AND start_time >= ? AND start_time < ?";
                args.add(today);
                args.add(tomorrow);
                break;
            case "WORK_INCOMPLETE":
                selection += OPEN + " AND start_time < ? AND (end_time IS NULL OR end_time >= ?)";
                args.add(now);
                args.add(now);
                break;
            case "WORK_OVERDUE":
                selection += OPEN + " AND end_time < ?";
                args.add(now);
                break;
            case "LEAD_ASSIGNED":
                selection += OPEN + " AND employee_id = ?";
                args.add(String.valueOf(PreferenceStore.getInstance(context).getEmployeeId()));
                break;
            case "LEAD_TOUCHED":
                selection += " AND " + touched;
                break;
            case "LEAD_UNTOUCHED":
                selection += OPEN + " AND NOT " + touched;
                break;
            default:
                return 0;
        }
        return count(selection, args.toArray(new String[0]));
    }

    /** Work invitations not answered yet. */
    public int getPendingWorkInvitationCount() {
        return count(LIVE + OPEN + " AND " + PENDING_INVITATION);
    }

    /**
     * The invitations waiting for the employee: unanswered work invitations and works with action
     * invitations still to accept, as the invitations screen lists them.
     */
    public int getWorkInvitationCount() {
        return count(LIVE + OPEN + " AND (" + PENDING_INVITATION
                + " OR _id IN (SELECT local_work_id FROM action_invitations"
                + " WHERE (active IS NULL OR active = 'true') AND (accepted IS NULL OR accepted = 'false')"
                + " AND (rejected IS NULL OR rejected = 'false')))");
    }

    /** The employee's works of the last six days that have not started yet. */
    public int getLastSixDaysPendingCount(long employeeId) {
        return count(LAST_SIX_DAYS + OPEN + " AND (rejected IS NULL OR rejected = 'false')"
                + " AND _id NOT IN (SELECT local_work_id FROM action_statuses WHERE local_work_id IS NOT NULL)",
                lastSixDays(employeeId));
    }

    /** The employee's works of the last six days with actions done but not completed. */
    public int getLastSixDaysInProgressCount(long employeeId) {
        return count(LAST_SIX_DAYS + OPEN + " AND (rejected IS NULL OR rejected = 'false')"
                + " AND _id IN (SELECT local_work_id FROM action_statuses WHERE local_work_id IS NOT NULL)",
                lastSixDays(employeeId));
    }

    public int getLastSixDaysCompletedCount(long employeeId) {
        return count(LAST_SIX_DAYS + " AND completed = 'true'", lastSixDays(employeeId));
    }

    public int getLastSixDaysRejectedCount(long employeeId) {
        return count(LAST_SIX_DAYS + " AND rejected = 'true'", lastSixDays(employeeId));
    }

    /**
     * The employee's open work that starts next, from now on, as the dashboard shows it (title,
     * start, customer), or null.
     */
    public FollowUpJob getNextWork() {
        Long employeeId = PreferenceStore.getInstance(context).getEmployeeId();
        String selection = LIVE + OPEN + " AND start_time >= ?" + (employeeId == null ? "" : " AND employee_id = ?");
        Cursor cursor = readSession().query("works", null, selection,
                DbSession.args(DateUtils2.formatDateTime(new Date()), employeeId), null, null, "start_time LIMIT 1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Work work = new Work();
            work.fromCursor(cursor);
            FollowUpJob next = new FollowUpJob();
            next.setLocalId(work.getLocalId());
            next.setTitle(work.getName());
            next.setStartTime(work.getStartTime());
            next.setCustomerId(work.getCustomerId());
            next.setEmployeeId(work.getEmployeeId());
            return next;
        } finally {
            cursor.close();
        }
    }

    /** The first moment of the month of the work's start (or of today), as stored dates read. */
    public String getMonthStartTime(DbSession session, long localWorkId) {
        Calendar calendar = monthOf(session, localWorkId);
        return DateUtils2.formatDateTime(calendar.getTime());
    }

    /** The last moment of the month of the work's start (or of today). */
    public String getMonthEndTime(DbSession session, long localWorkId) {
        Calendar calendar = monthOf(session, localWorkId);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.SECOND, -1);
        return DateUtils2.formatDateTime(calendar.getTime());
    }

    /**
     * How many works of the place (locationId, 0 for any) overlap the period from..to (stored
     * date text), other than the work localWorkId.
     */
    public int countOverlappingWorks(String from, String to, Long locationId, Long localWorkId) {
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(to)) {
            return 0;
        }
        String selection = LIVE + OPEN + " AND start_time IS NOT NULL AND start_time <= ?"
                + " AND COALESCE(end_time, start_time) >= ?";
        List<String> args = new ArrayList<>();
        args.add(to);
        args.add(from);
        if (locationId != null && locationId != 0L) {
            selection += " AND location_id = ?";
            args.add(String.valueOf(locationId));
        }
        if (localWorkId != null) {
            selection += " AND _id != ?";
            args.add(String.valueOf(localWorkId));
        }
        Cursor cursor = readSession().rawQuery("SELECT COUNT(_id) FROM works WHERE " + selection,
                args.toArray(new String[0]));
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** How many actions have been performed on the work. */
    public Integer getActionsCount(Long localWorkId) {
        return AccessRepository.getInstance(context).getActionStatusCount(localWorkId);
    }

    // ---- saving

    /**
     * Inserts the work, or updates its row (found by local id, else by server id), and sets its
     * local id. values are written along with the work's columns and may be null. fromServer is
     * true for a work as the server sent it, which is stored as synced. Returns the number of rows
     * written.
     */
    public synchronized int saveWork(Work work, ContentValues values, boolean fromServer) {
        return saveWork(writeSession(), work, values, fromServer);
    }

    public synchronized int saveWork(DbSession session, Work work, ContentValues values, boolean fromServer) {
        if (work.getLocalId() == null && work.getRemoteId() != null) {
            Long id = firstLong(session, "SELECT _id FROM works WHERE remote_id = ?",
                    String.valueOf(work.getRemoteId()));
            work.setLocalId(id);
        }
        Date now = new Date();
        if (fromServer) {
            work.setDirty(Boolean.FALSE);
            work.setSynced(Boolean.TRUE);
        } else if (work.getModifiedTime() == null || work.isDirty()) {
            work.setModifiedTime(now);
        }
        ContentValues row = work.toContentValues(values == null ? null : new ContentValues(values));
        if (work.getLocalId() != null
                && session.update("works", row, "_id = ?", new String[] { String.valueOf(work.getLocalId()) }) > 0) {
            return 1;
        }
        if (work.getCreatedTime() == null) {
            work.setCreatedTime(now);
            row.put("created_time", DateUtils2.formatDateTime(now));
        }
        long id = session.insert("works", null, row);
        if (id == -1) {
            return 0;
        }
        work.setLocalId(id);
        return 1;
    }

    /** Marks the work deleted (or not), to be synced. */
    public synchronized void markDeleted(boolean deleted, Long localWorkId) {
        if (localWorkId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "deleted", Boolean.valueOf(deleted));
        AppUtils.putBoolean(values, "dirty", Boolean.TRUE);
        writeSession().update("works", values, "_id = ?", new String[] { String.valueOf(localWorkId) });
    }

    /** Records that the employee has (or has not) opened the work. */
    public synchronized void markAsRead(long localWorkId, boolean read) {
        ContentValues values = new ContentValues();
        AppUtils.putBoolean(values, "is_read", Boolean.valueOf(read));
        writeSession().update("works", values, "_id = ?", new String[] { String.valueOf(localWorkId) });
    }

    /**
     * Deletes the works that were only held for the time being: works still being created
     * (temporary, never saved) and works kept from an online search, unless they carry local
     * changes. reason says why, for the log.
     */
    public synchronized void deleteTemporaryWorks(String reason) {
        writeSession().delete("works", "temporary = 'true' OR (from_advanced_search = 'true'"
                + " AND (dirty IS NULL OR dirty = 'false'))", null);
    }

    // ---- values derived from the work's actions and sub-works

    /**
     * Brings the work's status link up to date from its work status (the action it is at and
     * whether that completed it) and saves the work.
     */
    public void updateWorkStatus(WorkSpecRepository workSpecs, long workSpecId, Work work) {
        updateWorkStatus(writeSession(), workSpecs, workSpecId, work, false);
    }

    public synchronized void updateWorkStatus(DbSession session, WorkSpecRepository workSpecs, long workSpecId,
            Work work, boolean fromServer) {
        WorkStatus status = WorkStatusRepository.getInstance(context).getWorkStatus(session, work.getLocalId());
        if (status == null) {
            return;
        }
        work.setStatusId(status.getId());
        if (status.getActionSpecId() != null) {
            work.setLastActionSpecId(status.getActionSpecId());
        }
        saveWork(session, work, null, fromServer);
    }

    /**
     * Completes the work when its status is completed (the last action was a work end action) and
     * saves it; a completed work is closed with the completion time.
     */
    public void updateWorkCompletion(WorkSpecRepository workSpecs, long workSpecId, Work work) {
        updateWorkCompletion(writeSession(), workSpecs, workSpecId, work);
    }

    public synchronized void updateWorkCompletion(DbSession session, WorkSpecRepository workSpecs,
            long workSpecId, Work work) {
        WorkStatus status = WorkStatusRepository.getInstance(context).getWorkStatus(session, work.getLocalId());
        boolean completed = status != null && status.isCompleted();
        if (completed == work.isCompleted()) {
            return;
        }
        work.setCompleted(Boolean.valueOf(completed));
        work.setClosed(Boolean.valueOf(completed));
        work.setClosedTime(completed ? (status.getCompletedTime() != null ? status.getCompletedTime() : new Date()) : null);
        work.setDirty(Boolean.TRUE);
        saveWork(session, work, null, false);
    }

    /**
     * Sets the work's pending-actions flag: whether a mandatory action of its spec has not been
     * completed on it yet. The spec is the work's own; workSpecId (which some callers fill with
     * the work type) is not needed.
     */
    public void updateActionsPending(WorkSpecRepository workSpecs, long workSpecId, Work work) {
        updateActionsPending(writeSession(), workSpecs, workSpecId, work, false);
    }

    public synchronized void updateActionsPending(DbSession session, WorkSpecRepository workSpecs, Long workSpecId,
            Work work, boolean fromServer) {
        boolean pending = false;
        for (ActionSpec spec : ActionSpecRepository.getInstance(context).getActionSpecs(session, work.getWorkSpecId())) {
            if (spec.isMandatory() && firstLong(session, "SELECT _id FROM action_statuses WHERE local_work_id = ?"
                    + " AND action_spec_id = ? AND completed = 'true'", String.valueOf(work.getLocalId()),
                    String.valueOf(spec.getId())) == null) {
                pending = true;
                break;
            }
        }
        work.setActionsPending(Boolean.valueOf(pending));
        saveWork(session, work, null, fromServer);
    }

    /** Sets the work's pending-sub-tasks flag: whether one of its sub-works is still open. */
    public synchronized void updateSubTasksPending(WorkSpecRepository workSpecs, long workSpecId, Work work) {
        DbSession session = writeSession();
        work.setSubTasksPending(Boolean.valueOf(hasOpenSubWorks(session, work.getLocalId())));
        saveWork(session, work, null, false);
    }

    /** Stores how many actions have been performed on the work. */
    public synchronized void updateActionCounts(DbSession session, WorkSpecRepository workSpecs, Long workSpecId,
            Work work) {
        Cursor cursor = session.rawQuery("SELECT COUNT(_id) FROM action_statuses WHERE local_work_id = ?",
                new String[] { String.valueOf(work.getLocalId()) });
        try {
            work.setActionsCount(cursor.moveToFirst() ? cursor.getInt(0) : 0);
        } finally {
            cursor.close();
        }
        saveWork(session, work, null, false);
    }

    /**
     * Brings the work's parent up to date after the work changed: the parent's pending-sub-tasks
     * flag.
     */
    public synchronized void updateDependents(DbSession session, WorkSpecRepository workSpecs, Long localWorkId,
            Work work) {
        Work parent = work.getParentLocalId() == null ? null
                : find(session, "_id = ?", String.valueOf(work.getParentLocalId()));
        if (parent == null) {
            return;
        }
        parent.setSubTasksPending(Boolean.valueOf(hasOpenSubWorks(session, parent.getLocalId())));
        saveWork(session, parent, null, false);
    }

    /**
     * Copies the values of the work's form into the work's fields (work_fields), which the work's
     * rules read.
     */
    public synchronized void syncWorkFields(DbSession session, WorkSpecRepository workSpecs, long workSpecId,
            Work work, boolean fromServer) {
        if (work.getLocalId() == null) {
            return;
        }
        session.delete("work_fields", "local_work_id = ?", new String[] { String.valueOf(work.getLocalId()) });
        if (work.getFormId() == null) {
            return;
        }
        session.execSQL("INSERT INTO work_fields (local_work_id, field_spec_id, value, display_value)"
                + " SELECT ?, field_spec_id, value, display_value FROM form_fields WHERE local_form_id = ?",
                new Object[] { work.getLocalId(), work.getFormId() });
    }

    /** Takes the work's customer from the customer field of its form, and saves the work. */
    public synchronized void syncWorkCustomers(DbSession session, WorkSpecRepository workSpecs, long workSpecId,
            Work work) {
        if (work.getFormId() == null) {
            return;
        }
        Cursor cursor = session.rawQuery("SELECT f.value FROM form_fields f JOIN field_specs s"
                + " ON s._id = f.field_spec_id WHERE f.local_form_id = ? AND s.type = ?"
                + " AND f.value IS NOT NULL LIMIT 1",
                new String[] { String.valueOf(work.getFormId()), String.valueOf(CUSTOMER_FIELD_TYPE) });
        try {
            if (cursor.moveToFirst()) {
                try {
                    work.setCustomerId(Long.valueOf(cursor.getString(0).trim()));
                } catch (NumberFormatException e) {
                    return;
                }
                saveWork(session, work, null, false);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets the actionable flag of the works: a work is actionable while it is open and its spec
     * has an action it can still take.
     */
    public synchronized void updateActionableFlags(List<Long> localWorkIds) {
        if (localWorkIds == null) {
            return;
        }
        DbSession session = writeSession();
        ActionSpecRepository actionSpecs = ActionSpecRepository.getInstance(context);
        for (Long id : localWorkIds) {
            Work work = find(session, "_id = ?", String.valueOf(id));
            if (work == null) {
                continue;
            }
            boolean actionable = work.canPerformActions(context, work)
                    && !actionSpecs.getActionSpecs(session, work.getWorkSpecId()).isEmpty();
            ContentValues values = new ContentValues();
            AppUtils.putBoolean(values, "actionable", Boolean.valueOf(actionable));
            session.update("works", values, "_id = ?", new String[] { String.valueOf(id) });
        }
    }

    /** Recomputes the works' pending-actions and pending-sub-tasks flags. */
    public synchronized void refreshWorks(List<Long> localWorkIds) {
        if (localWorkIds == null) {
            return;
        }
        DbSession session = writeSession();
        WorkSpecRepository workSpecs = WorkSpecRepository.getInstance(context);
        for (Long id : localWorkIds) {
            Work work = find(session, "_id = ?", String.valueOf(id));
            if (work == null) {
                continue;
            }
            work.setSubTasksPending(Boolean.valueOf(hasOpenSubWorks(session, id)));
            updateActionsPending(session, workSpecs, work.getWorkSpecId(), work, !work.isDirty());
        }
    }

    // ---- helpers

    private boolean hasOpenSubWorks(DbSession session, Long localWorkId) {
        return localWorkId != null && firstLong(session, "SELECT _id FROM works WHERE " + LIVE + OPEN
                + " AND parent_local_work_id = ? LIMIT 1", String.valueOf(localWorkId)) != null;
    }

    /** The args of LAST_SIX_DAYS: the employee, and the moment six days ago. */
    private String[] lastSixDays(long employeeId) {
        String since = DateUtils2.formatDateTime(new Date(System.currentTimeMillis() - 6L * DAY_MILLIS));
        return new String[] { String.valueOf(employeeId), since };
    }

    private Calendar monthOf(DbSession session, long localWorkId) {
        Work work = find(session, "_id = ?", String.valueOf(localWorkId));
        Calendar calendar = Calendar.getInstance();
        if (work != null && work.getStartTime() != null) {
            calendar.setTime(work.getStartTime());
        }
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private List<HashMap<String, String>> rows(List<Work> works) {
        List<HashMap<String, String>> rows = new ArrayList<>();
        for (Work work : works) {
            HashMap<String, String> row = new HashMap<>();
            row.put("localWorkId", String.valueOf(work.getLocalId()));
            row.put("remoteWorkId", work.getRemoteId() == null ? null : String.valueOf(work.getRemoteId()));
            row.put("name", work.getName());
            rows.add(row);
        }
        return rows;
    }

    private Work find(DbSession session, String selection, String... args) {
        List<Work> works = query(session, selection, "_id DESC", args);
        return works.isEmpty() ? null : works.get(0);
    }

    private List<Work> query(DbSession session, String selection, String orderBy, String... args) {
        List<Work> works = new ArrayList<>();
        Cursor cursor = session.query("works", null, selection, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                Work work = new Work();
                work.fromCursor(cursor);
                works.add(work);
            }
        } finally {
            cursor.close();
        }
        return works;
    }

    private List<Long> ids(String selection, String... args) {
        List<Long> ids = new ArrayList<>();
        if (selection == null) {
            return ids;
        }
        Cursor cursor = readSession().query("works", new String[] { "_id" }, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    private int count(String selection, String... args) {
        Cursor cursor = readSession().rawQuery("SELECT COUNT(_id) FROM works WHERE " + selection, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private Long column(Long localWorkId, String column) {
        if (localWorkId == null) {
            return null;
        }
        return firstLong("SELECT " + column + " FROM works WHERE _id = ?", String.valueOf(localWorkId));
    }

    private String workColumnString(Long localWorkId, String column) {
        Cursor cursor = readSession().rawQuery("SELECT " + column + " FROM works WHERE _id = ?",
                new String[] { String.valueOf(localWorkId) });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private Long firstLong(String sql, String... args) {
        return firstLong(readSession(), sql, args);
    }

    private Long firstLong(DbSession session, String sql, String... args) {
        Cursor cursor = session.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
