package in.dorsanex.effortplus;

import android.content.Context;
import android.database.Cursor;

/**
 * The user's route plans at a glance (tables assigned_routes and customer_status): how many
 * routes are assigned, how many are completed, how many are under way (not completed, with at
 * least one customer visited) and how many are yet to start.
 */
public class RoutePlanSummary {
    private int totalCount;
    private int completedCount;
    private int inProgressCount;
    private int yetToStartCount;

    /**
     * Counts the assigned routes now.
     */
    public static RoutePlanSummary load(Context context) {
        RoutePlanSummary summary = new RoutePlanSummary();
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery("SELECT COUNT(a._id),"
                + " SUM(CASE WHEN a.completed = 'true' THEN 1 ELSE 0 END),"
                + " SUM(CASE WHEN a.completed = 'true' THEN 0 WHEN EXISTS (SELECT 1 FROM customer_status s"
                + " WHERE s.local_assigned_route_id = a._id AND s.status = 'true') THEN 1 ELSE 0 END)"
                + " FROM assigned_routes a", null);
        try {
            if (cursor.moveToFirst()) {
                summary.totalCount = cursor.getInt(0);
                summary.completedCount = cursor.isNull(1) ? 0 : cursor.getInt(1);
                summary.inProgressCount = cursor.isNull(2) ? 0 : cursor.getInt(2);
            }
        } finally {
            cursor.close();
        }
        summary.yetToStartCount = summary.totalCount - summary.completedCount - summary.inProgressCount;
        return summary;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public int getInProgressCount() {
        return inProgressCount;
    }

    public int getYetToStartCount() {
        return yetToStartCount;
    }
}
