package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;

/**
 * Access to employee_groups: named groups of employees (their server ids, comma-separated in
 * employee_ids), keyed by the server's group id.
 */
public class GroupRepository {
    private static GroupRepository instance;

    private final Context context;

    private GroupRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static GroupRepository getInstance(Context context) {
        if (instance == null) {
            instance = new GroupRepository(context);
        }
        return instance;
    }

    private String getString(String column, Long groupId) {
        if (groupId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("employee_groups",
                new String[] { column }, "remote_id = ?", new String[] { String.valueOf(groupId) }, null, null,
                "_id DESC");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The group's name; null when the group is unknown.
     */
    public String getGroupName(Long groupId) {
        return getString("name", groupId);
    }

    /**
     * The server ids of the group's employees, comma-separated (for emp_id IN (...)); "" when the
     * group is unknown or empty.
     */
    public String getEmployeeIds(Long groupId) {
        String ids = getString("employee_ids", groupId);
        return ids == null ? "" : ids;
    }

    /**
     * How many employees the group has (its employee_ids); 0 when the group is unknown or empty.
     * The employee is the one the count is made for (the work's assignee); the group is the one
     * resolved for that employee's team type, so the employee need not be counted apart.
     */
    public int getGroupCount(Long employeeId, Long groupId) {
        int count = 0;
        for (String id : getEmployeeIds(groupId).split(",")) {
            if (!id.trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
