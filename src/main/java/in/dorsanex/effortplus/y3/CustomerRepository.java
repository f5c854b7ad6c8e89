package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.Customer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Access to the customers table: the customer rows themselves, their lookups by local and server
 * id, and the flags the customer screens keep on them (lock, favorite, distance, skip, visited,
 * recently used, day plan). Ids in and out of the CSV methods are local ids, ready for
 * {@code _id IN (...)}.
 */
public class CustomerRepository {
    /** Check-in rows of customers in check_ins (see CheckInDao). */
    private static final int CUSTOMER_CHECK_IN = CheckInDao.TYPE_CUSTOMER;

    private static CustomerRepository instance;

    private final Context context;

    private CustomerRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static CustomerRepository getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerRepository(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    private DbSession writeSession() {
        return AppComponents.getInstance(context).writeSession();
    }

    /**
     * The customer with this local id, or null when there is none.
     */
    public Customer getCustomer(Long localId) {
        if (localId == null) {
            return null;
        }
        Cursor cursor = readSession().query("customers", null, "_id = ?", new String[] { String.valueOf(localId) },
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                Customer customer = new Customer();
                customer.load(cursor);
                return customer;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the customer, or updates its row when its local id names one; a new row's id is set
     * on the customer. The modification time is stamped, and a customer that doesn't say whether it
     * is deleted is stored as not deleted, so the lists (deleted = 'false') show it. Runs on the
     * given session when there is one.
     */
    public synchronized Long save(Customer customer, DbSession session) {
        DbSession dbSession = session != null ? session : writeSession();
        ContentValues values = customer.toContentValues(null);
        String now = DateUtils2.formatDateTime(new Date());
        values.put("local_modification_time", now);
        if (customer.getLocalId() != null && exists(dbSession, customer.getLocalId())) {
            dbSession.update("customers", values, "_id = ?", new String[] { String.valueOf(customer.getLocalId()) });
            return customer.getLocalId();
        }
        if (!values.containsKey("deleted")) {
            values.put("deleted", "false");
        }
        values.put("local_creation_time", now);
        long id = dbSession.insert("customers", null, values);
        if (id != -1) {
            customer.setLocalId(id);
        }
        return id == -1 ? null : Long.valueOf(id);
    }

    private boolean exists(DbSession session, long localId) {
        Cursor cursor = session.rawQuery("SELECT 1 FROM customers WHERE _id = ?",
                new String[] { String.valueOf(localId) });
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Whether a row with this local id exists (deleted or not).
     */
    public boolean customerExists(long localId) {
        return exists(readSession(), localId);
    }

    /**
     * Whether the customer (local id) is of the customer type; false when it is not stored.
     */
    public boolean matchesFilter(long localId, int customerTypeId) {
        return getString("SELECT _id FROM customers WHERE _id = ? AND customer_type_id = ?", String.valueOf(localId),
                String.valueOf(customerTypeId)) != null;
    }

    private String getString(String sql, String... args) {
        Cursor cursor = readSession().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private Long getLong(String sql, String... args) {
        Cursor cursor = readSession().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    private List<String> getStrings(String sql, String... args) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = readSession().rawQuery(sql, args);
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

    private List<Long> getLongs(String sql, String... args) {
        List<Long> values = new ArrayList<Long>();
        Cursor cursor = readSession().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    values.add(cursor.getLong(0));
                }
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * The customer's name by local id; null when there is no such customer.
     */
    public String getCustomerName(Long localId) {
        if (localId == null) {
            return null;
        }
        return getString("SELECT name FROM customers WHERE _id = ?", String.valueOf(localId));
    }

    /**
     * The name of the customer with this server id; null when none is stored.
     */
    public String getNameByRemoteId(Long remoteId) {
        if (remoteId == null) {
            return null;
        }
        return getString("SELECT name FROM customers WHERE remote_id = ?", String.valueOf(remoteId));
    }

    /**
     * The local id of the customer with this server id; null when none is stored.
     */
    public Long getLocalIdByRemoteId(Long remoteId) {
        if (remoteId == null) {
            return null;
        }
        return getLong("SELECT _id FROM customers WHERE remote_id = ?", String.valueOf(remoteId));
    }

    /**
     * The server id of the customer with this local id; null when it has none yet.
     */
    public Long getRemoteId(Long localId) {
        if (localId == null) {
            return null;
        }
        return getLong("SELECT remote_id FROM customers WHERE _id = ?", String.valueOf(localId));
    }

    /**
     * The local id of the customer's custom-field form record (local_form_id).
     */
    public Long getFormRecordId(Long localId) {
        if (localId == null) {
            return null;
        }
        return getLong("SELECT local_form_id FROM customers WHERE _id = ?", String.valueOf(localId));
    }

    /**
     * Whether the customer has changes the server hasn't received: never uploaded, or dirty.
     */
    public boolean isSyncPending(Long localId) {
        if (localId == null) {
            return false;
        }
        return getLong("SELECT _id FROM customers WHERE _id = ?"
                + " AND (remote_id IS NULL OR dirty = 'true')", String.valueOf(localId)) != null;
    }

    /**
     * Only a customer the server knows (with a server id) can be a favorite, since favorites are
     * kept on the server's mapping.
     */
    public boolean canBeFavorite(long localId) {
        return getRemoteId(localId) != null;
    }

    /**
     * Whether another employee holds the customer's lock.
     */
    public boolean isLockedByOther(Long localId) {
        if (localId == null) {
            return false;
        }
        Long employeeId = PreferenceStore.getInstance(context).getEmployeeId();
        String sql = "SELECT _id FROM customers WHERE _id = ? AND locked = 'true' AND locked_by IS NOT NULL"
                + (employeeId == null ? "" : " AND locked_by != ?");
        return getLong(sql, DbSession.args(localId, employeeId)) != null;
    }

    /**
     * Locks the customer for the employee, or releases the lock; the row is marked dirty for the
     * sync.
     */
    public synchronized void setLocked(Long localId, boolean locked, Long employeeId) {
        if (localId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("locked", String.valueOf(locked));
        if (locked && employeeId != null) {
            values.put("locked_by", employeeId);
        } else {
            values.putNull("locked_by");
        }
        values.put("dirty", "true");
        values.put("local_modification_time", DateUtils2.formatDateTime(new Date()));
        writeSession().update("customers", values, "_id = ?", new String[] { String.valueOf(localId) });
    }

    /**
     * Whether the current employee may lock one more customer: the setting maxCustomerLocks
     * bounds how many customers one employee holds locked at a time (0 or unset: no bound).
     */
    public boolean canLockMore() {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        int maxLocks = preferences.getInt("maxCustomerLocks", 0);
        if (maxLocks <= 0) {
            return true;
        }
        Long employeeId = preferences.getEmployeeId();
        Long locked = getLong("SELECT COUNT(_id) FROM customers WHERE locked = 'true' AND locked_by = ?",
                String.valueOf(employeeId));
        return locked == null || locked < maxLocks;
    }

    /**
     * Marks the customer picked into a form field, or clears the mark. The row is not made dirty:
     * the flag is local.
     */
    public void setRecentlyUsed(Long localId, boolean recentlyUsed) {
        setRecentlyUsed(writeSession(), localId, recentlyUsed);
    }

    /**
     * As {@link #setRecentlyUsed(Long, boolean)}, inside the caller's session.
     */
    public void setRecentlyUsed(DbSession session, Long localId, boolean recentlyUsed) {
        if (localId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("recently_used", String.valueOf(recentlyUsed));
        session.update("customers", values, "_id = ?", new String[] { String.valueOf(localId) });
    }

    /**
     * As {@link #setRecentlyUsed(DbSession, Long, boolean)} for a customer field's value, the
     * customer's local id as text; other text is ignored.
     */
    public void setRecentlyUsed(DbSession session, String localId, boolean recentlyUsed) {
        if (TextUtils.isEmpty(localId)) {
            return;
        }
        try {
            setRecentlyUsed(session, Long.valueOf(localId.trim()), recentlyUsed);
        } catch (NumberFormatException e) {
            // not a customer id
        }
    }

    /**
     * Marks the customers of a comma-separated id list as being in a day plan, or clears it.
     */
    public void setInDayPlan(String localIds, boolean inDayPlan) {
        if (TextUtils.isEmpty(localIds)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("in_day_plan", String.valueOf(inDayPlan));
        String[] ids = localIds.split(",");
        writeSession().update("customers", values, "_id IN ("
                + DbSession.placeholders(ids.length) + ")", ids);
    }

    /**
     * Stores one customer's distance (meters) from the current location.
     */
    public void updateDistance(float distance, Long localId) {
        if (localId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("distance", distance);
        writeSession().update("customers", values, "_id = ?", new String[] { String.valueOf(localId) });
    }

    /**
     * Recomputes every located customer's distance (meters) from the given location, for the
     * nearness order; does nothing without a location.
     */
    public synchronized void updateDistances(Location location) {
        if (location == null) {
            return;
        }
        DbSession session = writeSession();
        Cursor cursor = session.rawQuery("SELECT _id, latitude, longitude FROM customers"
                + " WHERE latitude IS NOT NULL AND longitude IS NOT NULL", null);
        session.beginTransaction();
        try {
            float[] results = new float[1];
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        cursor.getDouble(1), cursor.getDouble(2), results);
                values.put("distance", results[0]);
                session.update("customers", values, "_id = ?", new String[] { cursor.getString(0) });
            }
            session.setTransactionSuccessful();
        } finally {
            cursor.close();
            session.endTransaction();
        }
    }

    /**
     * Local ids of the customers the list filter lets through: every list-filter field of the
     * customer form that is switched on (setting list_filter&lt;fieldSpecId&gt;) must hold a value
     * other than empty or 'false' in the customer's form. Comma-separated; empty when no filter
     * field is on.
     */
    public String getListFilterCustomerIds() {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        List<String> conditions = new ArrayList<String>();
        List<String> args = new ArrayList<String>();
        for (String fieldSpecId : getStrings("SELECT _id FROM field_specs WHERE list_filter = 'true'")) {
            if (preferences.getBoolean("list_filter" + fieldSpecId, false)) {
                conditions.add("EXISTS (SELECT 1 FROM form_fields f WHERE f.local_form_id = c.local_form_id"
                        + " AND f.field_spec_id = ?"
                        + " AND f.value IS NOT NULL AND f.value != '' AND f.value != 'false')");
                args.add(fieldSpecId);
            }
        }
        if (conditions.isEmpty()) {
            return "";
        }
        return TextUtils.join(",", getStrings("SELECT c._id FROM customers c WHERE c.deleted = 'false' AND "
                + TextUtils.join(" AND ", conditions), args.toArray(new String[0])));
    }

    /**
     * Local ids of the customers of the type, for the auto-selection of a customer field: type 0
     * takes every customer; filter mode 1 takes the customers not of the type instead.
     */
    public List<Long> getCustomerIds(int customerTypeId, int filterMode) {
        String selection = "deleted = 'false'";
        String[] args = {};
        if (customerTypeId != 0) {
            selection += filterMode == 1
                    ? " AND (customer_type_id IS NULL OR customer_type_id != ?)"
                    : " AND customer_type_id = ?";
            args = new String[] { String.valueOf(customerTypeId) };
        }
        return getLongs("SELECT _id FROM customers WHERE " + selection + " ORDER BY _id", args);
    }

    /**
     * Of a comma-separated id list, the customers that still exist and have a location, in the
     * list's order (for the map).
     */
    public List<Long> getCustomerIds(String localIds) {
        List<Long> ids = new ArrayList<Long>();
        if (TextUtils.isEmpty(localIds)) {
            return ids;
        }
        String[] idArgs = localIds.split(",");
        Set<Long> located = new HashSet<Long>(getLongs("SELECT _id FROM customers WHERE _id IN ("
                + DbSession.placeholders(idArgs.length)
                + ") AND deleted = 'false' AND latitude IS NOT NULL AND longitude IS NOT NULL", idArgs));
        for (String id : localIds.split(",")) {
            try {
                Long localId = Long.valueOf(id.trim());
                if (located.contains(localId) && !ids.contains(localId)) {
                    ids.add(localId);
                }
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return ids;
    }

    /**
     * Returns localIds as it is ("" for null): getVisitedCustomerIds, getVisitedCustomerCount and
     * getCompletedCustomerIds take the comma-separated local id list itself as their filter.
     */
    public String getCustomerFilter(String localIds) {
        return localIds == null ? "" : localIds;
    }

    /** The ids of a customer filter, one arg each. */
    private static List<String> filterIds(String customerFilter) {
        return TextUtils.isEmpty(customerFilter) ? new ArrayList<String>() : Arrays.asList(customerFilter.split(","));
    }

    private static String daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return DateUtils2.formatDateTime(calendar.getTime());
    }

    /**
     * Local ids (as text) of the filter's customers checked in during the past thirty days.
     */
    public Set<String> getVisitedCustomerIds(String customerFilter) {
        List<String> ids = filterIds(customerFilter);
        List<String> args = new ArrayList<String>(Arrays.asList(String.valueOf(CUSTOMER_CHECK_IN), daysAgo(30)));
        args.addAll(ids);
        return new HashSet<String>(getStrings("SELECT DISTINCT customer_id FROM (SELECT for_id AS customer_id"
                + " FROM check_ins WHERE type = ? AND check_in_time >= ?) WHERE customer_id IN ("
                + DbSession.placeholders(ids.size()) + ")", args.toArray(new String[0])));
    }

    public int getVisitedCustomerCount(String customerFilter) {
        return getVisitedCustomerIds(customerFilter).size();
    }

    /**
     * Local ids (as text) of the filter's customers whose visit on an assigned route is completed.
     */
    public Set<String> getCompletedCustomerIds(String customerFilter) {
        List<String> ids = filterIds(customerFilter);
        return new HashSet<String>(getStrings("SELECT DISTINCT customer_id FROM customer_status WHERE status = 'true'"
                + " AND customer_id IN ("
                + DbSession.placeholders(ids.size()) + ")", ids.toArray(new String[0])));
    }

    /**
     * The time of the latest customer check-in; null when no customer was checked in yet, and so
     * nothing can be skipped.
     */
    public Date getLastSkipCheck() {
        return DateUtils2.parseDateTime(getString("SELECT MAX(check_in_time) FROM check_ins WHERE type = ?",
                String.valueOf(CUSTOMER_CHECK_IN)));
    }

    /**
     * The customers the skip check looks at: those ever checked in. Comma-separated local ids.
     */
    public String getSkipCheckCustomerIds() {
        return TextUtils.join(",", getStrings("SELECT DISTINCT for_id FROM check_ins WHERE type = ?"
                + " AND for_id IS NOT NULL", String.valueOf(CUSTOMER_CHECK_IN)));
    }

    /**
     * Of the given customers, those now marked skipped. Comma-separated local ids.
     */
    public String getPreviouslySkippedIds(String localIds) {
        if (TextUtils.isEmpty(localIds)) {
            return "";
        }
        String[] ids = localIds.split(",");
        return TextUtils.join(",", getStrings("SELECT _id FROM customers WHERE skip_customer = 1 AND _id IN ("
                + DbSession.placeholders(ids.length) + ")", ids));
    }

    /**
     * The customers to skip now: those checked in during the last {@code days} days (none when
     * days is 0 or less). The ones already skipped come first, then the newly skipped.
     */
    public List<String> getSkippedCustomerIds(String previouslySkippedIds, int days) {
        List<String> skipped = new ArrayList<String>();
        if (days <= 0) {
            return skipped;
        }
        List<String> recent = getStrings("SELECT for_id FROM check_ins WHERE type = ?"
                + " AND for_id IS NOT NULL GROUP BY for_id HAVING MAX(check_in_time) >= ?",
                String.valueOf(CUSTOMER_CHECK_IN), daysAgo(days));
        Set<String> ordered = new LinkedHashSet<String>();
        if (!TextUtils.isEmpty(previouslySkippedIds)) {
            for (String id : previouslySkippedIds.split(",")) {
                if (recent.contains(id.trim())) {
                    ordered.add(id.trim());
                }
            }
        }
        ordered.addAll(recent);
        skipped.addAll(ordered);
        return skipped;
    }

    /**
     * Marks exactly the customers of the comma-separated list as skipped (skip_customer 1) and
     * every other customer as not skipped (0), for the "skip_customer, distance" order.
     */
    public synchronized void saveSkippedCustomers(String localIds) {
        DbSession session = writeSession();
        ContentValues values = new ContentValues();
        values.put("skip_customer", 0);
        session.update("customers", values, null, null);
        if (!TextUtils.isEmpty(localIds)) {
            values.put("skip_customer", 1);
            String[] ids = localIds.split(",");
            session.update("customers", values, "_id IN ("
                    + DbSession.placeholders(ids.length) + ")", ids);
        }
    }

    /**
     * Sets each customer's visited column to the time of its latest check-in within the last
     * {@code days} days (all time when days is null or 0 or less), or NULL, so that
     * ORDER BY visited puts the latest visits last (first when descending).
     */
    public synchronized int applySortOrderSettings(Integer days) {
        boolean all = days == null || days <= 0;
        DbSession session = writeSession();
        int changed = 0;
        Cursor cursor = session.rawQuery("SELECT c._id, c.visited, (SELECT MAX(check_in_time) FROM check_ins"
                + " WHERE type = ? AND for_id = c._id" + (all ? "" : " AND check_in_time >= ?") + ") FROM customers c",
                all ? new String[] { String.valueOf(CUSTOMER_CHECK_IN) }
                        : new String[] { String.valueOf(CUSTOMER_CHECK_IN), daysAgo(days) });
        session.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            while (cursor.moveToNext()) {
                String visited = cursor.isNull(2) ? null : cursor.getString(2);
                String current = cursor.isNull(1) ? null : cursor.getString(1);
                if (!TextUtils.equals(visited, current)) {
                    values.put("visited", visited);
                    session.update("customers", values, "_id = ?", new String[] { cursor.getString(0) });
                    changed++;
                }
            }
            session.setTransactionSuccessful();
        } finally {
            cursor.close();
            session.endTransaction();
        }
        return changed;
    }

    /**
     * Brings every customer's visited column in line with its check-ins (all time) before the list
     * is loaded; returns how many customers changed.
     */
    public int refreshCustomers() {
        return applySortOrderSettings(null);
    }

    /**
     * Clears what an earlier customers screen may have left: the customers a search brought in
     * and nobody saved (transient), and fetches that never finished.
     */
    public synchronized void prepare() {
        DbSession session = writeSession();
        session.delete("customers", "transient = 'true'", null);
        ContentValues values = new ContentValues();
        values.put("fetching", "false");
        session.update("customers", values, "fetching = 'true'", null);
    }

    private static final String[][] SEARCH_FIELDS = {
        { "name", "Name" }, { "customerNo", "Customer number" }, { "phone", "Phone" },
        { "street", "Street" }, { "area", "Area" }, { "city", "City" }, { "landmark", "Landmark" },
        { "state", "State" }, { "country", "Country" }, { "pin_code", "Pin code" },
        { "district", "District" }, { "pc_first_name", "Contact first name" },
        { "pc_last_name", "Contact last name" }, { "pc_email", "Contact email" },
        { "pc_phone", "Contact phone" },
    };

    private static String[] searchValues(Customer customer) {
        return new String[] { customer.getName(), customer.getCustomerNumber(), customer.getPhone(),
                customer.getStreet(), customer.getArea(), customer.getCity(), customer.getLandmark(),
                customer.getState(), customer.getCountry(), customer.getPinCode(), customer.getDistrict(),
                customer.getPcFirstName(), customer.getPcLastName(), customer.getPcEmail(),
                customer.getPcPhone() };
    }

    /**
     * The selection of an advanced search: each text field filled in the template customer must
     * occur in the column (LIKE), and its type and territory, when set, must match.
     */
    public String buildSearchSelection(Customer customer) {
        List<String> conditions = new ArrayList<String>();
        String[] values = searchValues(customer);
        for (int i = 0; i < SEARCH_FIELDS.length; i++) {
            if (!TextUtils.isEmpty(values[i])) {
                conditions.add(SEARCH_FIELDS[i][0] + " LIKE '%" + values[i].trim().replace("'", "''") + "%'");
            }
        }
        if (customer.getCustomerTypeId() != null) {
            conditions.add("customer_type_id = " + customer.getCustomerTypeId());
        }
        if (customer.getTerritoryId() != null) {
            conditions.add("territory_id = " + customer.getTerritoryId());
        }
        return TextUtils.join(" AND ", conditions);
    }

    /**
     * The label of an advanced search, e.g. "Name: Ram, City: Pune".
     */
    public String buildSearchDescription(Customer customer) {
        List<String> parts = new ArrayList<String>();
        String[] values = searchValues(customer);
        for (int i = 0; i < SEARCH_FIELDS.length; i++) {
            if (!TextUtils.isEmpty(values[i])) {
                parts.add(SEARCH_FIELDS[i][1] + ": " + values[i].trim());
            }
        }
        return TextUtils.join(", ", parts);
    }

    /**
     * The customers column of a field number of the customer layouts (1 name … 22 district), as
     * getColumnForSortKey in CustomersActivity maps it; 4 is the location "latitude,longitude".
     */
    private static String columnForField(int field) {
        switch (field) {
            case 1: return "name";
            case 2: return "customerNo";
            case 3: return "phone";
            case 4: return "(latitude || ',' || longitude)";
            case 5: return "street";
            case 6: return "area";
            case 7: return "city";
            case 8: return "landmark";
            case 9: return "state";
            case 10: return "country";
            case 11: return "pin_code";
            case 12: return "pc_first_name";
            case 13: return "pc_last_name";
            case 14: return "pc_title";
            case 15: return "pc_email";
            case 16: return "pc_phone";
            case 17: return "sc_first_name";
            case 18: return "sc_last_name";
            case 19: return "sc_title";
            case 20: return "sc_email";
            case 21: return "sc_phone";
            case 22: return "district";
            default: return null;
        }
    }

    /**
     * Whether another (not deleted) customer already holds the value in the field (a field number
     * of {@link #columnForField}); text compares ignoring case. Unknown fields never clash.
     */
    public boolean valueExists(String value, int field, long localCustomerId) {
        String column = columnForField(field);
        if (column == null || value == null) {
            return false;
        }
        Cursor cursor = readSession().rawQuery("SELECT 1 FROM customers WHERE UPPER(TRIM(" + column
                + ")) = UPPER(TRIM(?)) AND _id != ? AND (deleted IS NULL OR deleted = 'false')",
                new String[] { value, String.valueOf(localCustomerId) });
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
