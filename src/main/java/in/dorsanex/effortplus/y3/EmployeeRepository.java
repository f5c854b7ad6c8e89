package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.WorkRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to employees. Employees are identified by the server's employee id (emp_id), as the
 * settings (employeeId), forms and works hold it; the local row id (_id) is used only by the
 * screens that list rows.
 */
public class EmployeeRepository {
    private static EmployeeRepository instance;

    private final Context context;

    private EmployeeRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static EmployeeRepository getInstance(Context context) {
        if (instance == null) {
            instance = new EmployeeRepository(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    private List<Employee> find(String selection, String... args) {
        List<Employee> employees = new ArrayList<Employee>();
        Cursor cursor = readSession().query("employees", null, selection, args, null, null,
                "UPPER(first_name), UPPER(last_name), _id");
        try {
            while (cursor.moveToNext()) {
                Employee employee = new Employee();
                employee.load(cursor);
                employees.add(employee);
            }
        } finally {
            cursor.close();
        }
        return employees;
    }

    /**
     * The employee with this server id; null when none is stored.
     */
    public Employee getEmployee(Long employeeId) {
        if (employeeId == null) {
            return null;
        }
        List<Employee> employees = find("emp_id = ?", String.valueOf(employeeId));
        return employees.isEmpty() ? null : employees.get(0);
    }

    /**
     * The current user (setting employeeId); null before provisioning.
     */
    public Employee getSelectedEmployee() {
        return getEmployee(PreferenceStore.getInstance(context).getEmployeeId());
    }

    /**
     * Every employee, in name order.
     */
    public List<Employee> loadEmployees() {
        return find(null);
    }

    public boolean employeeExists(long employeeId) {
        return getEmployee(employeeId) != null;
    }

    /**
     * The employee's first and last name; null when the employee is unknown.
     */
    public String getEmployeeName(Long employeeId) {
        Employee employee = getEmployee(employeeId);
        return employee == null ? null : employee.getName();
    }

    /**
     * The names of the employees of a comma-separated server id list, joined with ", "; unknown
     * ids are left out.
     */
    public String getEmployeeNames(String employeeIds) {
        List<String> names = new ArrayList<String>();
        for (Long employeeId : parseIds(employeeIds)) {
            String name = getEmployeeName(employeeId);
            if (!TextUtils.isEmpty(name)) {
                names.add(name);
            }
        }
        return TextUtils.join(", ", names);
    }

    /**
     * The ids of a comma-separated list; blanks and text that is not a number are skipped.
     */
    public List<Long> parseIds(String ids) {
        List<Long> values = new ArrayList<Long>();
        if (!TextUtils.isEmpty(ids)) {
            for (String id : ids.split(",")) {
                try {
                    values.add(Long.valueOf(id.trim()));
                } catch (NumberFormatException e) {
                    // not an id
                }
            }
        }
        return values;
    }

    /**
     * Whether the employee is one the app may show (not hidden by the server).
     */
    public boolean isVisibleEmployee(Long employeeId) {
        if (employeeId == null) {
            return false;
        }
        return !find("emp_id = ? AND (visible IS NULL OR visible != 'false')", String.valueOf(employeeId)).isEmpty();
    }

    /**
     * The server ids of the employees a form's employee picker offers (EmployeesActivity, action
     * pick: every employee the app may show), in name order.
     */
    public List<Long> getEmployeeIds() {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = readSession().query("employees", new String[]{"emp_id"},
                "emp_id IS NOT NULL AND (visible IS NULL OR visible != 'false')", null, null, null,
                "UPPER(first_name), UPPER(last_name)");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    private Long getLong(String sql, String... args) {
        Cursor cursor = readSession().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The server id of the employee with this local row id; null when there is none.
     */
    public Long getServerId(Long localId) {
        if (localId == null) {
            return null;
        }
        return getLong("SELECT emp_id FROM employees WHERE _id = ?", String.valueOf(localId));
    }

    /**
     * The server id the setting text names (the setting employeeId holds the user's server id);
     * null when it is blank or not a number.
     */
    public Long getRemoteEmployeeId(String employeeId) {
        if (TextUtils.isEmpty(employeeId)) {
            return null;
        }
        try {
            return Long.valueOf(employeeId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The local row id of the employee with this server id; null when none is stored.
     */
    public Long findEmployeeId(Long employeeId) {
        if (employeeId == null) {
            return null;
        }
        return getLong("SELECT _id FROM employees WHERE emp_id = ?", String.valueOf(employeeId));
    }

    /**
     * The employee's role type; null when unknown.
     */
    public Long getUserType(Long employeeId) {
        Employee employee = getEmployee(employeeId);
        return employee == null ? null : employee.getRoleType();
    }

    /**
     * The employee's team type; null when unknown.
     */
    public Long getTeamTypeId(Long employeeId) {
        if (employeeId == null) {
            return null;
        }
        return getLong("SELECT team_type_id FROM employees WHERE emp_id = ?", String.valueOf(employeeId));
    }

    /**
     * Where the employee's photo is stored on the device; null when there is none.
     */
    public String getImagePath(Long employeeId) {
        if (employeeId == null) {
            return null;
        }
        Cursor cursor = readSession().rawQuery("SELECT image_path FROM employees WHERE emp_id = ?",
                new String[] { String.valueOf(employeeId) });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * For the current user: when the open sign-in (start of work) began, as epoch milliseconds, or
     * 0 when not signed in; null for any other employee or none.
     */
    public Long getPresentTime(Long employeeId) {
        if (employeeId == null || !employeeId.equals(PreferenceStore.getInstance(context).getEmployeeId())) {
            return null;
        }
        WorkRecord record = RecordRepository.getInstance(context).getActiveRecord();
        return record == null || record.getStartTime() == null ? Long.valueOf(0) : record.getStartTime().getTime();
    }

    /**
     * Stores an employee from the server on the caller's session: the row with its server id
     * (emp_id) is updated, or inserted when there is none. An employee without a server id is
     * ignored.
     */
    public void save(DbSession session, Employee employee) {
        if (employee == null || employee.getServerId() == null) {
            return;
        }
        ContentValues values = employee.toContentValues(null);
        values.remove("_id");
        if (session.update("employees", values, "emp_id = ?",
                new String[] { String.valueOf(employee.getServerId()) }) == 0) {
            session.insert("employees", null, values);
        }
    }
}
