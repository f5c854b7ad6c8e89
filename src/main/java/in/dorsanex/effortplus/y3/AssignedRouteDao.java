package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;

/**
 * Access to assigned_routes: the routes assigned to the user, each with its server id.
 */
public class AssignedRouteDao {
    private static AssignedRouteDao instance;

    private final Context context;

    private AssignedRouteDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static AssignedRouteDao getInstance(Context context) {
        if (instance == null) {
            instance = new AssignedRouteDao(context);
        }
        return instance;
    }

    /**
     * The local id of the assigned route with this server id; null when none is stored.
     */
    public Long getLocalId(Long remoteId) {
        if (remoteId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("assigned_routes",
                new String[] { "_id" }, "remote_id = ?", new String[] { String.valueOf(remoteId) }, null, null,
                "_id DESC");
        try {
            return cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
