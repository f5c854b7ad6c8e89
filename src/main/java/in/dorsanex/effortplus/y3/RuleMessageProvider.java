package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ActionSpec;

/**
 * The rules an action must pass before it is performed and the message shown when they fail: an
 * action has rules when conditions lead to it (action_spec_conditions) or its spec carries a rule
 * message.
 */
public class RuleMessageProvider {
    private static RuleMessageProvider instance;
    private final Context context;
    /** Rule messages of the actions that follow the action last passed to loadRules. */
    private final Map<Long, String> messages = new HashMap<>();

    private RuleMessageProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RuleMessageProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RuleMessageProvider(context);
        }
        return instance;
    }

    public boolean hasRules(Long actionSpecId) {
        if (actionSpecId == null) {
            return false;
        }
        ActionSpec spec = ActionSpecRepository.getInstance(context).getActionSpec(actionSpecId);
        if (spec != null && !TextUtils.isEmpty(spec.getRuleFailMessage())) {
            return true;
        }
        DbSession session = AppComponents.getInstance(context).readSession();
        Cursor cursor = session.rawQuery("SELECT COUNT(_id) FROM action_spec_conditions WHERE next_action_spec_id = ?",
                new String[] { String.valueOf(actionSpecId) });
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /** Reads the rule messages of the actions that may follow currentActionSpecId. */
    public synchronized void loadRules(Long currentActionSpecId) {
        messages.clear();
        ActionSpecRepository actionSpecs = ActionSpecRepository.getInstance(context);
        ActionSpec current = actionSpecs.getActionSpec(currentActionSpecId);
        if (current == null) {
            return;
        }
        for (Long id : current.getNextActionSpecIds()) {
            ActionSpec next = actionSpecs.getActionSpec(id);
            if (next != null && next.getRuleFailMessage() != null) {
                messages.put(id, next.getRuleFailMessage());
            }
        }
    }

    /** The message shown when the action's rules fail, or null. */
    public synchronized String getRuleMessage(Long actionSpecId) {
        if (messages.containsKey(actionSpecId)) {
            return messages.get(actionSpecId);
        }
        ActionSpec spec = ActionSpecRepository.getInstance(context).getActionSpec(actionSpecId);
        return spec == null ? null : spec.getRuleFailMessage();
    }
}
