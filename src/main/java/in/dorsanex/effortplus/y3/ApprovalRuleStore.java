/*
 * Reads the conditions stored in action_spec_conditions for moving from one action spec to a next
 * one. One getConditions reads them inside the caller's session, ordered by display_order and then
 * _id. The other first finds the action spec of the form's latest action_statuses row through the
 * app's read session, then hands it to the first. One instance is created lazily under a lock and
 * keeps the application context.
 */
package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ActionSpecCondition;

/**
 * Access to the action_spec_conditions table: the conditions under which an action of a work
 * leads to a next action.
 */
public class ApprovalRuleStore {
    private static ApprovalRuleStore instance;
    private final Context context;

    private ApprovalRuleStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two first calls cannot build two instances; contexts passed on later
     * calls are ignored.
     */
    public static synchronized ApprovalRuleStore getInstance(Context context) {
        if (instance == null) {
            instance = new ApprovalRuleStore(context);
        }
        return instance;
    }

    /** The conditions on the way from actionSpecId to nextActionSpecId, in order. */
    public ArrayList<ActionSpecCondition> getConditions(DbSession session, Long actionSpecId, Long nextActionSpecId) {
        ArrayList<ActionSpecCondition> conditions = new ArrayList<>();
        // A null on either side gives an empty list rather than null, so callers can iterate
        // without a check.
        if (actionSpecId == null || nextActionSpecId == null) {
            return conditions;
        }
        Cursor cursor = session.query("action_spec_conditions", null, "action_spec_id = ? AND next_action_spec_id = ?",
                new String[] { String.valueOf(actionSpecId), String.valueOf(nextActionSpecId) }, null, null,
                "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                ActionSpecCondition condition = new ActionSpecCondition();
                condition.fromCursor(cursor);
                conditions.add(condition);
            }
        } finally {
            cursor.close();
        }
        return conditions;
    }

    /**
     * The conditions on the way from the action the form was filled for to nextActionSpecId.
     */
    public ArrayList<ActionSpecCondition> getConditions(long localFormId, Long nextActionSpecId) {
        DbSession session = AppComponents.getInstance(context).readSession();
        Long actionSpecId = null;
        // Only the newest status row (highest _id) of the form counts when it has several.
        Cursor cursor = session.rawQuery("SELECT action_spec_id FROM action_statuses WHERE local_form_id = ?"
                + " ORDER BY _id DESC LIMIT 1", new String[] { String.valueOf(localFormId) });
        try {
            // With no row or a null action_spec_id, actionSpecId stays null and the delegate
            // returns an empty list.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                actionSpecId = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return getConditions(session, actionSpecId, nextActionSpecId);
    }
}
