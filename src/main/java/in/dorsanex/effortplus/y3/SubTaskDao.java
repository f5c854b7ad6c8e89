package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.SubTaskDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpec;

/**
 * Access to the work_sub_tasks table: the sub-tasks a work spec offers (works of another spec
 * created under a work), whether one may be added to a work, and whom its sub-work goes to.
 */
public class SubTaskDao {
    private static final String LIVE = "(deleted IS NULL OR deleted = 'false')";

    private static SubTaskDao instance;
    private final Context context;

    private SubTaskDao(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SubTaskDao getInstance(Context context) {
        if (instance == null) {
            instance = new SubTaskDao(context);
        }
        return instance;
    }

    /**
     * The sub-tasks of the work spec, in display order; with creatableOnly only those the employee
     * may create from the app (creatable not 'false').
     */
    public List<SubTaskDto> getSubTasks(long workSpecId, boolean creatableOnly) {
        String selection = LIVE + " AND parent_work_spec_id = ?";
        if (creatableOnly) {
            selection += " AND (creatable IS NULL OR creatable = 'true')";
        }
        return query(selection, String.valueOf(workSpecId));
    }

    /**
     * Whether a sub-task of this link type makes a work of linkedWorkSpecId a required link of a
     * saved work (one whose form, localFormId, exists).
     */
    public boolean isLinkRequired(Integer linkType, Long linkedWorkSpecId, Long localFormId) {
        return linkType != null && linkType.intValue() == SubTaskDto.LINK_REQUIRED
                && linkedWorkSpecId != null && localFormId != null;
    }

    /**
     * Whether the sub-task may be shown on the work: it is not deleted and its parent action (when
     * it has one) has been done on the work.
     */
    public boolean isSubTaskAllowed(Long subTaskId, Long parentActionSpecId, Long localWorkId) {
        if (subTaskId == null || query(LIVE + " AND _id = ?", String.valueOf(subTaskId)).isEmpty()) {
            return false;
        }
        if (parentActionSpecId == null) {
            return true;
        }
        return localWorkId != null && exists("SELECT _id FROM action_statuses WHERE local_work_id = ?"
                + " AND action_spec_id = ? AND completed = 'true'", String.valueOf(localWorkId),
                String.valueOf(parentActionSpecId));
    }

    /**
     * Whether a sub-work of the spec workSpecId (filled with formSpecId) may be added under the
     * work whose form is localFormId: both specs are stored and the work is still open.
     */
    public boolean canAddSubTask(Long formSpecId, String workSpecId, Long localFormId) {
        Long subWorkSpecId = toId(workSpecId);
        WorkSpec workSpec = subWorkSpecId == null ? null
                : WorkSpecRepository.getInstance(context).getWorkSpec(subWorkSpecId);
        if (workSpec == null || workSpec.isDeleted()) {
            return false;
        }
        if (formSpecId != null && FormSpecRepository.getInstance(context).getFormSpec(formSpecId) == null) {
            return false;
        }
        Work work = WorkRepository.getInstance(context).getWorkByFormId(localFormId);
        return work != null && !work.isClosed() && !work.isCompleted();
    }

    /**
     * The employees a sub-work of the sub-task (its work spec and form spec, under the work whose
     * form is localFormId) may be assigned to: its eligible employees, or every employee when it
     * names none.
     */
    public List<Employee> getEligibleEmployees(Long localFormId, Long formSpecId, String workSpecId) {
        EmployeeRepository employees = EmployeeRepository.getInstance(context);
        Work work = WorkRepository.getInstance(context).getWorkByFormId(localFormId);
        Long parentWorkSpecId = work == null ? null : work.getWorkSpecId();
        String selection = LIVE + " AND work_spec_id = ?" + (formSpecId == null ? "" : " AND form_spec_id = ?")
                + (parentWorkSpecId == null ? "" : " AND parent_work_spec_id = ?");
        List<SubTaskDto> subTasks = toId(workSpecId) == null ? new ArrayList<SubTaskDto>()
                : query(selection, DbSession.args(toId(workSpecId), formSpecId, parentWorkSpecId));
        String eligible = subTasks.isEmpty() ? null : subTasks.get(0).getEligibleEmployeeIds();
        if (TextUtils.isEmpty(eligible)) {
            return employees.loadEmployees();
        }
        List<Employee> result = new ArrayList<>();
        for (Long employeeId : employees.parseIds(eligible)) {
            Employee employee = employees.getEmployee(employeeId);
            if (employee != null) {
                result.add(employee);
            }
        }
        return result;
    }

    /**
     * The employees of the work whose form is localFormId: the one it is assigned to, then the
     * others it is assigned to, each once.
     */
    public List<Employee> getFormEmployees(Long localFormId) {
        List<Employee> result = new ArrayList<>();
        Work work = WorkRepository.getInstance(context).getWorkByFormId(localFormId);
        if (work == null) {
            return result;
        }
        EmployeeRepository employees = EmployeeRepository.getInstance(context);
        List<Long> ids = new ArrayList<>();
        if (work.getEmployeeId() != null) {
            ids.add(work.getEmployeeId());
        }
        for (Long employeeId : employees.parseIds(work.getAssignedEmployeeIds())) {
            if (!ids.contains(employeeId)) {
                ids.add(employeeId);
            }
        }
        for (Long employeeId : ids) {
            Employee employee = employees.getEmployee(employeeId);
            if (employee != null) {
                result.add(employee);
            }
        }
        return result;
    }

    /**
     * The candidate a new sub-work of workSpecId under the work (localWorkId, or remoteWorkId on
     * the server) goes to: the assignee of an earlier such sub-work when a candidate, otherwise the
     * first candidate who is the current employee or one of the employees under them
     * (employeeUnderIds); null when none fits.
     */
    public Employee findAssignee(ArrayList<Employee> candidates, String workSpecId, Long localWorkId,
            List<Long> employeeUnderIds, Long remoteWorkId) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        Long subWorkSpecId = toId(workSpecId);
        if (subWorkSpecId != null && (localWorkId != null || remoteWorkId != null)) {
            String parent = localWorkId == null ? "" : "parent_local_work_id = ?";
            if (remoteWorkId != null) {
                parent += (parent.isEmpty() ? "" : " OR ") + "parent_remote_work_id = ?";
            }
            Long previous = firstLong("SELECT employee_id FROM works WHERE " + LIVE + " AND work_spec_id = ?"
                    + " AND (" + parent + ") ORDER BY _id DESC LIMIT 1",
                    DbSession.args(subWorkSpecId, localWorkId, remoteWorkId));
            for (Employee candidate : candidates) {
                if (previous != null && previous.equals(candidate.getServerId())) {
                    return candidate;
                }
            }
        }
        Long self = PreferenceStore.getInstance(context).getEmployeeId();
        for (Employee candidate : candidates) {
            Long id = candidate.getServerId();
            if (id != null && (id.equals(self) || (employeeUnderIds != null && employeeUnderIds.contains(id)))) {
                return candidate;
            }
        }
        return null;
    }

    private Long toId(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        try {
            return Long.valueOf(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private List<SubTaskDto> query(String selection, String... args) {
        List<SubTaskDto> subTasks = new ArrayList<>();
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.query("work_sub_tasks", null, selection, args, null, null, "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                SubTaskDto subTask = new SubTaskDto();
                subTask.fromCursor(cursor);
                subTasks.add(subTask);
            }
        } finally {
            cursor.close();
        }
        return subTasks;
    }

    private boolean exists(String sql, String... args) {
        return firstLong(sql + " LIMIT 1", args) != null;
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
