package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;

import java.util.ArrayList;

/**
 * Access to routes and assigned_routes: the routes assigned to the user (route plans), each a
 * named list of customers (customer_ids, comma-separated local ids), and whether each is done.
 */
public class RouteRepository {
    private static RouteRepository instance;

    private final Context context;

    private RouteRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static RouteRepository getInstance(Context context) {
        if (instance == null) {
            instance = new RouteRepository(context);
        }
        return instance;
    }

    /**
     * The assigned routes: _id (the assigned route's local id, customer_status's
     * local_assigned_route_id), name and customer_ids of the route, by start date. The caller closes
     * the cursor.
     */
    public Cursor getRoutes() {
        return AppComponents.getInstance(context).readSession().rawQuery("SELECT a._id AS _id, r.name AS name,"
                + " r.customer_ids AS customer_ids FROM assigned_routes a JOIN routes r ON r._id = a.route_id"
                + " ORDER BY a.start_date, a._id", null);
    }

    /**
     * The numbers of assigned routes completed (index 0) and not yet completed (index 1).
     */
    public ArrayList<Integer> getRoutePlanCounts() {
        DbSession session = AppComponents.getInstance(context).readSession();
        ArrayList<Integer> counts = new ArrayList<Integer>();
        Cursor cursor = session.rawQuery("SELECT SUM(CASE WHEN completed = 'true' THEN 1 ELSE 0 END),"
                + " SUM(CASE WHEN completed = 'true' THEN 0 ELSE 1 END) FROM assigned_routes", null);
        try {
            if (cursor.moveToFirst()) {
                counts.add(cursor.isNull(0) ? 0 : cursor.getInt(0));
                counts.add(cursor.isNull(1) ? 0 : cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }
        return counts;
    }
}
