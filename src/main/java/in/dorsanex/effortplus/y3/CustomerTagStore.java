package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Access to customer_tags: the tags of customers, one row per tag (remote_id, name) and customer
 * (customer_id, local id), and which tags the customers list is narrowed to (selected). A tag named
 * after a day of the week ("Monday") marks the customers of that day's beat.
 */
public class CustomerTagStore {
    private static CustomerTagStore instance;

    private final Context context;

    private CustomerTagStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static CustomerTagStore getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerTagStore(context);
        }
        return instance;
    }

    private List<String> getStrings(String sql, String[] args) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    values.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * The names of the customer's tags, in name order.
     */
    public List<String> getTagNames(long localCustomerId) {
        return getStrings("SELECT DISTINCT name FROM customer_tags WHERE customer_id = ?"
                + " AND name IS NOT NULL AND (deleted IS NULL OR deleted = 'false') ORDER BY UPPER(name)",
                new String[] { String.valueOf(localCustomerId) });
    }

    /**
     * The ids of the tags the customers list is narrowed to, comma-separated.
     */
    public String getSelectedTagIds() {
        return TextUtils.join(",", getStrings("SELECT DISTINCT remote_id FROM customer_tags WHERE selected = 'true'"
                + " AND remote_id IS NOT NULL", null));
    }

    /**
     * The local ids of the customers with any of the tags (comma-separated ids), comma-separated.
     */
    public String getCustomerIdsForTags(String tagIds) {
        if (TextUtils.isEmpty(tagIds)) {
            return "";
        }
        String[] ids = tagIds.split(",");
        return TextUtils.join(",", getStrings("SELECT DISTINCT customer_id FROM customer_tags WHERE remote_id IN ("
                + DbSession.placeholders(ids.length) + ") AND customer_id IS NOT NULL"
                + " AND (deleted IS NULL OR deleted = 'false')", ids));
    }

    private static String dayName(Calendar day) {
        return new SimpleDateFormat("EEEE", Locale.US).format(day.getTime());
    }

    /**
     * The local ids of the customers tagged for a day: with the tags given (comma-separated ids),
     * else with the tag named after the day's weekday; selectedOnly keeps to the selected tags.
     * Comma-separated.
     */
    public String getTaggedCustomerIds(String tagIds, Calendar day, boolean selectedOnly) {
        String[] args = !TextUtils.isEmpty(tagIds) ? tagIds.split(",") : new String[] { dayName(day) };
        String selection = !TextUtils.isEmpty(tagIds) ? "remote_id IN ("
                + DbSession.placeholders(args.length) + ")" : "UPPER(name) = UPPER(?)";
        return TextUtils.join(",", getStrings("SELECT DISTINCT customer_id FROM customer_tags WHERE " + selection
                + (selectedOnly ? " AND selected = 'true'" : "")
                + " AND customer_id IS NOT NULL AND (deleted IS NULL OR deleted = 'false')", args));
    }

    /**
     * With autoFilterCustomersBasedOnTags on, selects today's weekday tag (and only it) for the
     * customers list.
     */
    public synchronized void initialize() {
        if (!PreferenceStore.getInstance(context).getBoolean("autoFilterCustomersBasedOnTags", false)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("selected", "false");
        AppComponents.getInstance(context).writeSession().update("customer_tags", values, null, null);
        values.put("selected", "true");
        AppComponents.getInstance(context).writeSession().update("customer_tags", values, "UPPER(name) = UPPER(?)",
                new String[] { dayName(Calendar.getInstance()) });
    }

    /**
     * One row per tag (not deleted), by name: _id (the tag id, remote_id), name, and selected
     * ('true' when the customers list is narrowed to the tag). The caller closes it.
     */
    public Cursor getTagsCursor() {
        return AppComponents.getInstance(context).readSession().rawQuery("SELECT remote_id AS _id, MAX(name) AS name,"
                + " CASE WHEN MAX(CASE WHEN selected = 'true' THEN 1 ELSE 0 END) = 1 THEN 'true' ELSE 'false' END"
                + " AS selected FROM customer_tags WHERE remote_id IS NOT NULL AND (deleted IS NULL OR deleted = 'false')"
                + " GROUP BY remote_id ORDER BY UPPER(MAX(name))", null);
    }

    /**
     * Narrows the customers list to the tag, or stops doing so (every row of the tag).
     */
    public synchronized void setTagSelected(long tagId, boolean selected) {
        ContentValues values = new ContentValues();
        values.put("selected", String.valueOf(selected));
        AppComponents.getInstance(context).writeSession().update("customer_tags", values, "remote_id = ?",
                new String[] { String.valueOf(tagId) });
    }
}
