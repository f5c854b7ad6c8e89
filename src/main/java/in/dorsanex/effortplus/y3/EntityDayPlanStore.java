package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.EntityDayPlanState;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to day_plan_entity_states: one row per custom entity of a day plan (day_plan_id, custom_entity_id), whether its
 * visit is covered and when.
 */
public class EntityDayPlanStore {
    private static EntityDayPlanStore instance;

    private final Context context;

    private EntityDayPlanStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static EntityDayPlanStore getInstance(Context context) {
        if (instance == null) {
            instance = new EntityDayPlanStore(context);
        }
        return instance;
    }

    /**
     * The state of the custom entity in the plan; null when none is stored.
     */
    public EntityDayPlanState getState(Long dayPlanId, Long customEntityId) {
        if (dayPlanId == null || customEntityId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("day_plan_entity_states", null,
                "day_plan_id = ? AND custom_entity_id = ?",
                new String[] { String.valueOf(dayPlanId), String.valueOf(customEntityId) }, null, null, "_id DESC");
        try {
            if (cursor.moveToFirst()) {
                EntityDayPlanState state = new EntityDayPlanState();
                state.load(cursor);
                return state;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the state, replacing the one the same custom entity has in the same plan. Runs on the given
     * session when there is one.
     */
    public synchronized void save(EntityDayPlanState state, DbSession session) {
        DbSession dbSession = session != null ? session : AppComponents.getInstance(context).writeSession();
        ContentValues values = state.toContentValues(null);
        if (dbSession.update("day_plan_entity_states", values, "day_plan_id = ? AND custom_entity_id = ?",
                new String[] { String.valueOf(values.getAsLong("day_plan_id")),
                        String.valueOf(values.getAsLong("custom_entity_id")) }) == 0) {
            dbSession.insert("day_plan_entity_states", null, values);
        }
    }

    /**
     * The number of the plan's custom entities whose visit is covered.
     */
    public int getCoveredCount(Long dayPlanId) {
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT COUNT(_id) FROM day_plan_entity_states WHERE day_plan_id = ? AND covered = 'true'",
                new String[] { String.valueOf(dayPlanId) });
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Keeps the plan's states in line with its custom entities (comma-separated local ids): the states
     * of custom entities no longer in the plan are removed.
     */
    public synchronized void updateForDayPlan(Long dayPlanId, String customEntityIds) {
        if (dayPlanId == null) {
            return;
        }
        List<String> ids = new ArrayList<String>();
        if (!TextUtils.isEmpty(customEntityIds)) {
            for (String id : customEntityIds.split(",")) {
                if (TextUtils.isDigitsOnly(id.trim()) && !TextUtils.isEmpty(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        List<String> args = new ArrayList<String>(ids);
        args.add(0, String.valueOf(dayPlanId)); // the plan, then the ids it keeps
        AppComponents.getInstance(context).writeSession().delete("day_plan_entity_states",
                "day_plan_id = ? AND custom_entity_id NOT IN ("
                + DbSession.placeholders(ids.size()) + ")", args.toArray(new String[0]));
    }
}
