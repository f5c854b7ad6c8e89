package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;

/**
 * Access to regions (customers.region_id): their names. A region's local key is the server id.
 */
public class RegionStore {
    private static RegionStore instance;

    private final Context context;

    private RegionStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static RegionStore getInstance(Context context) {
        if (instance == null) {
            instance = new RegionStore(context);
        }
        return instance;
    }

    /**
     * The region's name; null for null or an unknown id.
     */
    public String getRegionName(Long regionId) {
        if (regionId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("regions", new String[] { "name" },
                "_id = ?", new String[] {String.valueOf(regionId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
