package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.DayPlanCustomerTimeSlot;

/**
 * Access to day_plan_customer_time_slots: the planned visit time of a customer in a day plan, one
 * row per plan and customer.
 */
public class CustomerTimeSlotRepository {
    private static CustomerTimeSlotRepository instance;

    private final Context context;

    private CustomerTimeSlotRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static CustomerTimeSlotRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerTimeSlotRepository(context);
        }
        return instance;
    }

    /**
     * The customer's time slot in the plan; null when none is stored.
     */
    public DayPlanCustomerTimeSlot getTimeSlot(Long customerId, Long dayPlanId) {
        if (customerId == null || dayPlanId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("day_plan_customer_time_slots",
                null, "day_plan_id = ? AND customer_id = ?",
                new String[] { String.valueOf(dayPlanId), String.valueOf(customerId) }, null, null, "_id DESC");
        try {
            if (cursor.moveToFirst()) {
                DayPlanCustomerTimeSlot timeSlot = new DayPlanCustomerTimeSlot();
                timeSlot.load(cursor);
                return timeSlot;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the time slot, replacing the customer's earlier one in the same plan.
     */
    public synchronized void saveTimeSlot(DayPlanCustomerTimeSlot timeSlot) {
        DbSession session = AppComponents.getInstance(context).writeSession();
        ContentValues values = timeSlot.toContentValues(null);
        if (session.update("day_plan_customer_time_slots", values, "day_plan_id = ? AND customer_id = ?",
                new String[] { String.valueOf(values.getAsLong("day_plan_id")),
                        String.valueOf(values.getAsLong("customer_id")) }) == 0) {
            session.insert("day_plan_customer_time_slots", null, values);
        }
    }
}
