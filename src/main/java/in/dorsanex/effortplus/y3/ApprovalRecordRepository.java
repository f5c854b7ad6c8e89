package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ApprovalRecord;

/**
 * Access to day_plan_filters: a day plan's filter and approval flags ({@link ApprovalRecord}), one
 * row per plan.
 */
public class ApprovalRecordRepository {
    private static ApprovalRecordRepository instance;

    private final Context context;

    private ApprovalRecordRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ApprovalRecordRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ApprovalRecordRepository(context);
        }
        return instance;
    }

    /**
     * The plan's filter; null when it has none.
     */
    public ApprovalRecord getFilter(Long dayPlanId) {
        if (dayPlanId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("day_plan_filters", null,
                "day_plan_id = ?", new String[] { String.valueOf(dayPlanId) }, null, null, "_id DESC");
        try {
            if (cursor.moveToFirst()) {
                ApprovalRecord filter = new ApprovalRecord();
                filter.load(cursor);
                return filter;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public boolean hasRecord(Long dayPlanId) {
        return getFilter(dayPlanId) != null;
    }

    /**
     * Stores the filter, replacing the plan's earlier one.
     */
    public synchronized void saveFilter(ApprovalRecord filter) {
        DbSession session = AppComponents.getInstance(context).writeSession();
        ContentValues values = filter.toContentValues(null);
        values.remove("_id");
        if (session.update("day_plan_filters", values, "day_plan_id = ?",
                new String[] { String.valueOf(values.getAsLong("day_plan_id")) }) == 0) {
            session.insert("day_plan_filters", null, values);
        }
    }
}
