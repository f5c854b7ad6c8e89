package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.CleanUpEvent;
import in.dorsanex.effortplus.model.DayPlan;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Access to day_plans: one plan per date (plan_date, "yyyy-MM-dd"), holding its customers and
 * custom entities as comma-separated local ids; the plan of today, its counts, and the updates
 * the day plan screens make. A change marks the plan dirty for the sync when asked to.
 */
public class DayPlanRepository {
    /** The event name of a deleted plan's clean-up event. */
    public static final String CLEAN_UP_EVENT_NAME = "DayPlan";

    private static DayPlanRepository instance;

    private final Context context;

    private DayPlanRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static DayPlanRepository getInstance(Context context) {
        if (instance == null) {
            instance = new DayPlanRepository(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    private DbSession writeSession() {
        return AppComponents.getInstance(context).writeSession();
    }

    private DayPlan findOne(String selection, String[] args) {
        Cursor cursor = readSession().query("day_plans", null, selection, args, null, null, "_id DESC");
        try {
            if (cursor.moveToFirst()) {
                DayPlan dayPlan = new DayPlan();
                dayPlan.load(cursor);
                return dayPlan;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The plan with this local id; null when there is none.
     */
    public DayPlan getDayPlan(Long dayPlanId) {
        if (dayPlanId == null) {
            return null;
        }
        return findOne("_id = ?", new String[] { String.valueOf(dayPlanId) });
    }

    /**
     * Today's plan; null when there is none.
     */
    public DayPlan getTodayDayPlan() {
        return findOne("plan_date = ?", new String[] { DateUtils2.getTodayDateString() });
    }

    /**
     * The local id of the plan of a date ("yyyy-MM-dd"); null when there is none.
     */
    public Long getDayPlanId(String planDate) {
        DayPlan dayPlan = planDate == null ? null : findOne("plan_date = ?", new String[] { planDate });
        return dayPlan == null ? null : dayPlan.getId();
    }

    public boolean hasDayPlan(String planDate) {
        return getDayPlanId(planDate) != null;
    }

    /**
     * Whether there is a plan for today.
     */
    public boolean hasDayPlan() {
        return hasDayPlan(DateUtils2.getTodayDateString());
    }

    /**
     * The customers of today's plan, comma-separated local ids; "" when there is no plan.
     */
    public String getDayPlanCustomerIds() {
        DayPlan dayPlan = getTodayDayPlan();
        return dayPlan == null || dayPlan.getCustomerIds() == null ? "" : dayPlan.getCustomerIds();
    }

    private static Set<String> split(String ids) {
        Set<String> values = new HashSet<String>();
        if (!TextUtils.isEmpty(ids)) {
            for (String id : ids.split(",")) {
                if (!TextUtils.isEmpty(id.trim())) {
                    values.add(id.trim());
                }
            }
        }
        return values;
    }

    /**
     * The customers of the plans from today on, as local ids (text).
     */
    public Set<String> getPlannedCustomerIds() {
        Set<String> ids = new HashSet<String>();
        Cursor cursor = readSession().query("day_plans", new String[] { "customer_ids" }, "plan_date >= ?",
                new String[] { DateUtils2.getTodayDateString() }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.addAll(split(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * The number of customers in the plan.
     */
    public int getCustomerCount(Long dayPlanId) {
        DayPlan dayPlan = getDayPlan(dayPlanId);
        return dayPlan == null ? 0 : split(dayPlan.getCustomerIds()).size();
    }

    /**
     * The number of custom entities in the plan.
     */
    public int getCustomEntityCount(Long dayPlanId) {
        DayPlan dayPlan = getDayPlan(dayPlanId);
        return dayPlan == null ? 0 : split(dayPlan.getCustomEntityIds()).size();
    }

    /**
     * Today's plan's counts for the dashboard: "allDayPlanCustomersCount" (its customers) and
     * "visitedCustomersCount" (those covered); empty when there is no plan today.
     */
    public Map<String, Integer> getDayPlanCounts() {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        DayPlan dayPlan = getTodayDayPlan();
        if (dayPlan != null) {
            counts.put("allDayPlanCustomersCount", split(dayPlan.getCustomerIds()).size());
            counts.put("visitedCustomersCount",
                    CustomerDayPlanStore.getInstance(context).getCoveredCount(dayPlan.getId()));
        }
        return counts;
    }

    /**
     * When the plan was made: its server creation time, else when this device made it; null when
     * there is no such plan.
     */
    public Date getCreatedDate(Long dayPlanId) {
        if (dayPlanId == null) {
            return null;
        }
        Cursor cursor = readSession().rawQuery("SELECT COALESCE(created_time, local_creation_time) FROM day_plans"
                + " WHERE _id = ?", new String[] { String.valueOf(dayPlanId) });
        try {
            return cursor.moveToFirst() ? DateUtils2.parseDateTime(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the plan and sets its new local id on it. Runs on the given session when there is
     * one.
     */
    public synchronized Long insertDayPlan(DayPlan dayPlan, DbSession session) {
        DbSession dbSession = session != null ? session : writeSession();
        long id = dbSession.insert("day_plans", null, dayPlan.toContentValues(null));
        if (id == -1) {
            return null;
        }
        dayPlan.setId(id);
        return id;
    }

    /**
     * Stores a day plan from the server on the caller's session: the plan with its server id is
     * updated (its local id is set on the model), or inserted when there is none. A plan with
     * changes not yet uploaded (dirty) is left as it is.
     */
    public synchronized void save(DbSession session, DayPlan dayPlan) {
        if (dayPlan == null || dayPlan.getRemoteId() == null) {
            return;
        }
        Cursor cursor = session.query("day_plans", new String[] { "_id", "dirty" },
                "remote_id = ?", new String[] { String.valueOf(dayPlan.getRemoteId()) }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                dayPlan.setId(cursor.getLong(0));
                if ("true".equals(cursor.getString(1))) {
                    return;
                }
                ContentValues values = dayPlan.toContentValues(null);
                values.remove("_id");
                session.update("day_plans", values, "_id = ?", new String[] { String.valueOf(dayPlan.getId()) });
                return;
            }
        } finally {
            cursor.close();
        }
        insertDayPlan(dayPlan, session);
    }

    private synchronized void update(Long dayPlanId, String column, String value, boolean dirty) {
        if (dayPlanId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        if (column != null) {
            values.put(column, value);
        }
        if (dirty) {
            values.put("dirty", "true");
        }
        values.put("local_modification_time", DateUtils2.formatDateTime(new Date()));
        writeSession().update("day_plans", values, "_id = ?", new String[] { String.valueOf(dayPlanId) });
    }

    public void updateCustomerIds(Long dayPlanId, String localCustomerIds, boolean dirty) {
        update(dayPlanId, "customer_ids", localCustomerIds, dirty);
    }

    public void updateDeletedCustomerIds(Long dayPlanId, String localCustomerIds, boolean dirty) {
        update(dayPlanId, "deleted_customer_ids", localCustomerIds, dirty);
    }

    public void updateCustomEntityIds(Long dayPlanId, String localEntityIds, boolean dirty) {
        update(dayPlanId, "custom_entity_ids", localEntityIds, dirty);
    }

    /**
     * Adds the customer to the plan's checked-in customers (CSV of local ids) unless it is there;
     * the plan then waits for the sync.
     */
    public void addCheckedInCustomer(Long dayPlanId, Long localCustomerId) {
        DayPlan plan = getDayPlan(dayPlanId);
        if (plan != null && localCustomerId != null) {
            update(dayPlanId, "checked_in_customers", withId(plan.getCheckedInCustomers(), localCustomerId), true);
        }
    }

    /**
     * Adds the custom entity to the plan's checked-in entities (CSV of local ids) unless it is
     * there; the plan then waits for the sync.
     */
    public void addCheckedInEntity(Long dayPlanId, Long localEntityId) {
        DayPlan plan = getDayPlan(dayPlanId);
        if (plan != null && localEntityId != null) {
            update(dayPlanId, "checked_in_entities", withId(plan.getCheckedInEntities(), localEntityId), true);
        }
    }

    private static String withId(String csv, Long id) {
        if (TextUtils.isEmpty(csv)) {
            return String.valueOf(id);
        }
        return Arrays.asList(csv.split(",")).contains(String.valueOf(id)) ? csv : csv + "," + id;
    }

    /**
     * Marks the plan dirty (changed since the last sync), or clean.
     */
    public synchronized void updateDirtyFlag(Long dayPlanId, boolean dirty) {
        if (dayPlanId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("dirty", String.valueOf(dirty));
        writeSession().update("day_plans", values, "_id = ?", new String[] { String.valueOf(dayPlanId) });
    }

    /**
     * Deletes the plan; with deleteDependents also its customers' and entities' states, time
     * slots, filter and approval requests; with recordCleanUp a clean-up event tells the server
     * about the deletion at the next sync.
     */
    public synchronized void deleteDayPlan(DayPlan dayPlan, boolean deleteDependents, boolean recordCleanUp) {
        if (dayPlan == null || dayPlan.getId() == null) {
            return;
        }
        Long dayPlanId = dayPlan.getId();
        DbSession session = writeSession();
        session.beginTransaction();
        try {
            Long remoteId = null;
            String[] planId = { String.valueOf(dayPlanId) };
            Cursor cursor = session.rawQuery("SELECT remote_id FROM day_plans WHERE _id = ?", planId);
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    remoteId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
            session.delete("day_plans", "_id = ?", planId);
            if (deleteDependents) {
                for (String table : new String[] { "day_plan_customer_states", "day_plan_entity_states",
                        "day_plan_customer_time_slots", "day_plan_filters", "day_plan_approval_statuses" }) {
                    session.delete(table, "day_plan_id = ?", planId);
                }
            }
            if (recordCleanUp) {
                CleanUpEvent event = new CleanUpEvent();
                event.setEventName(CLEAN_UP_EVENT_NAME);
                event.setEventLocalId(dayPlanId);
                event.setEventRemoteId(remoteId);
                event.setDeletedAt(new Date());
                session.insert("clean_up_events", null, event.toContentValues(null));
            }
            session.setTransactionSuccessful();
        } finally {
            session.endTransaction();
        }
    }
}
