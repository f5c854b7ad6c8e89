package in.dorsanex.effortplus.dao;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ActionRowDto;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.y3.ActionSpecRepository;

/**
 * The rules a work spec sets for who holds a work and for the employee's check-in as actions are
 * performed: the reassignment rules of an action (action_assignment_rules), read against the
 * work's fields (work_fields), and whether an action checks the employee out (flags of the action
 * spec in work_actions).
 */
public class WorkAssignmentRules {
    private static WorkAssignmentRules instance;
    private final Context context;

    private WorkAssignmentRules(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkAssignmentRules getInstance(Context context) {
        if (instance == null) {
            instance = new WorkAssignmentRules(context);
        }
        return instance;
    }

    /** Whether performing the action checks the employee out of the work. */
    public boolean isCheckOutAction(long workSpecId, Long actionSpecId) {
        ActionSpec spec = ActionSpecRepository.getInstance(context).getActionSpec(actionSpecId);
        return spec != null && spec.isCheckOutAction();
    }

    /** Whether the employee is asked before the action checks them out. */
    public boolean isCheckOutPromptEnabled(long workSpecId, Long actionSpecId) {
        ActionSpec spec = ActionSpecRepository.getInstance(context).getActionSpec(actionSpecId);
        return spec != null && spec.isCheckOutAction() && spec.isCheckOutPrompt();
    }

    /** The reassignment rules of the action, in order; empty when it has none. */
    public List<ActionRowDto> getActionConditions(long actionSpecId) {
        DbSession session = AppComponents.getInstance(context).readSession();
        List<ActionRowDto> rows = new ArrayList<>();
        Cursor cursor = session.query("action_assignment_rules", null, "action_spec_id = ?",
                new String[] {String.valueOf(actionSpecId)}, null, null, "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                ActionRowDto row = new ActionRowDto();
                row.fromCursor(cursor);
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** The work's value of the field the rule reads, or null when the work has none. */
    public FieldValue2 getFieldValue(ActionRowDto rule, Long localWorkId) {
        if (rule == null || rule.getFieldSpecId() == null || localWorkId == null) {
            return null;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.query("work_fields", new String[] { "value", "display_value" },
                "local_work_id = ? AND field_spec_id = ?",
                new String[] {String.valueOf(localWorkId), String.valueOf(rule.getFieldSpecId())}, null, null,
                "_id DESC");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            FieldValue2 fieldValue = new FieldValue2();
            fieldValue.setFieldSpecId(rule.getFieldSpecId());
            fieldValue.setValue(cursor.getString(0));
            fieldValue.setDisplayValue(cursor.getString(1));
            return fieldValue;
        } finally {
            cursor.close();
        }
    }

    /**
     * The employee held in the work's field (an employee field stores the employee's id), or
     * null.
     */
    public Long getEmployeeForField(Long localWorkId, Long fieldSpecId) {
        if (localWorkId == null || fieldSpecId == null) {
            return null;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.query("work_fields", new String[] { "value" },
                "local_work_id = ? AND field_spec_id = ?",
                new String[] {String.valueOf(localWorkId), String.valueOf(fieldSpecId)}, null, null, "_id DESC");
        try {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            return Long.valueOf(cursor.getString(0).trim());
        } catch (NumberFormatException e) {
            return null;
        } finally {
            cursor.close();
        }
    }
}
