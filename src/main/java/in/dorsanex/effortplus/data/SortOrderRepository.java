package in.dorsanex.effortplus.data;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to sort_orders: the saved customer sort orders, by id (a menu item id of the customers
 * screen, so never 0 or 1, which mean nearness and name), and which one is the default.
 */
public class SortOrderRepository {
    private static SortOrderRepository instance;

    private final Context context;

    private SortOrderRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static SortOrderRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SortOrderRepository(context);
        }
        return instance;
    }

    private List<String> getStrings(String column, String selection, String... selectionArgs) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query("sort_orders", new String[] { column },
                selection, selectionArgs, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    public List<String> getSortOrderNames() {
        return getStrings("name", null);
    }

    /**
     * The ids, in the order of {@link #getSortOrderNames()}.
     */
    public List<Integer> getSortOrderIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (String id : getStrings("_id", null)) {
            ids.add(Integer.valueOf(id));
        }
        return ids;
    }

    /**
     * The id of the default sort order; null when none is the default.
     */
    public Long getDefaultSortOrder() {
        List<String> ids = getStrings("_id", "is_default = 'true'");
        return ids.isEmpty() ? null : Long.valueOf(ids.get(0));
    }

    /**
     * How many past days of check-ins the sort order's visited key looks at; null for all.
     */
    public Integer getVisitedSortSettings(Long sortOrderId) {
        List<String> days = getStrings("visited_days", "_id = ?", String.valueOf(sortOrderId));
        return days.isEmpty() || days.get(0) == null ? null : Integer.valueOf(days.get(0));
    }
}
