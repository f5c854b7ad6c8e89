package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ActionSpec;

/**
 * The action flow of works, from the action specs' rules: which actions may follow an action,
 * and which actions' forms an action opens or closes when it is done.
 */
public class ActionRuleEvaluator {
    private static ActionRuleEvaluator instance;
    private final Context context;

    private ActionRuleEvaluator(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActionRuleEvaluator getInstance(Context context) {
        if (instance == null) {
            instance = new ActionRuleEvaluator(context);
        }
        return instance;
    }

    /**
     * The actions that may follow actionSpecId on the work; with no action yet, the start actions
     * of the work's spec.
     */
    public List<ActionSpec> getNextActions(Long actionSpecId, Long localWorkId) {
        return getNextActions(AppComponents.getInstance(context).readSession(), actionSpecId, localWorkId);
    }

    public List<ActionSpec> getNextActions(DbSession session, Long actionSpecId, Long localWorkId) {
        ActionSpecRepository actionSpecs = ActionSpecRepository.getInstance(context);
        List<ActionSpec> next = new ArrayList<>();
        if (actionSpecId == null) {
            Long workSpecId = WorkRepository.getInstance(context).getWorkSpecId(localWorkId);
            return workSpecId == null ? next : actionSpecs.getStartActions(workSpecId);
        }
        ActionSpec current = actionSpecs.getActionSpec(session, actionSpecId);
        if (current == null) {
            return next;
        }
        for (Long id : current.getNextActionSpecIds()) {
            ActionSpec spec = actionSpecs.getActionSpec(session, id);
            if (spec != null && !spec.getDeleted()) {
                next.add(spec);
            }
        }
        return next;
    }

    /** The actions that may follow the action the form was filled for. */
    public List<ActionSpec> getActions(long localFormId) {
        DbSession session = AppComponents.getInstance(context).readSession();
        Long actionSpecId = null;
        Long localWorkId = null;
        Cursor cursor = session.rawQuery("SELECT action_spec_id, local_work_id FROM action_statuses"
                + " WHERE local_form_id = ? ORDER BY _id DESC LIMIT 1", new String[] { String.valueOf(localFormId) });
        try {
            if (cursor.moveToFirst()) {
                actionSpecId = cursor.isNull(0) ? null : cursor.getLong(0);
                localWorkId = cursor.isNull(1) ? null : cursor.getLong(1);
            }
        } finally {
            cursor.close();
        }
        if (actionSpecId == null) {
            return new ArrayList<>();
        }
        return getNextActions(session, actionSpecId, localWorkId);
    }

    /**
     * The actions whose forms change access when actionSpecId is done on the work, each carrying
     * in getType() what happens to it (2 opens its forms again, 3 closes them). onCompletion is
     * true when the action has just been completed; otherwise nothing changes.
     */
    public List<ActionSpec> evaluate(DbSession session, Long actionSpecId, Long localWorkId, boolean onCompletion) {
        List<ActionSpec> targets = new ArrayList<>();
        ActionSpecRepository actionSpecs = ActionSpecRepository.getInstance(context);
        ActionSpec current = actionSpecs.getActionSpec(session, actionSpecId);
        if (!onCompletion || current == null || current.getType() == null) {
            return targets;
        }
        for (Long id : current.getAccessActionSpecIds()) {
            ActionSpec target = actionSpecs.getActionSpec(session, id);
            if (target != null) {
                target.setType(current.getType());
                targets.add(target);
            }
        }
        return targets;
    }
}
