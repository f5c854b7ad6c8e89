package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.CheckInRecord;
import in.dorsanex.effortplus.model.FormSpec;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Access to check_ins: the visits to customers, works and custom entities, each from check-in to
 * check-out (type {@link #TYPE_CUSTOMER}, {@link #TYPE_WORK} or {@link #TYPE_CUSTOM_ENTITY};
 * for_id is the local id of what was visited). The check-in and check-out times are text in the
 * database date format, so the day counts compare them as text.
 */
public class CheckInDao {
    public static final int TYPE_CUSTOMER = 1;
    public static final int TYPE_WORK = 2;
    public static final int TYPE_CUSTOM_ENTITY = 3;

    /**
     * The columns of {@link #getCheckInCursor}, in this order: 3 is the check-in time, 7 the
     * check-out time, 16/17 the check-in and 18/19 the check-out coordinates.
     */
    public static final String[] CHECK_IN_COLUMNS = { "_id", "remote_id", "type", "check_in_time", "for_id",
            "employee_id", "check_in_address", "check_out_time", "check_out_address", "reason", "remark",
            "local_form_id", "dirty", "deleted", "local_creation_time", "local_modification_time",
            "check_in_latitude", "check_in_longitude", "check_out_latitude", "check_out_longitude" };

    private static CheckInDao instance;

    private final Context context;

    private CheckInDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static CheckInDao getInstance(Context context) {
        if (instance == null) {
            instance = new CheckInDao(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    private static Long getLong(DbSession session, String sql, String... args) {
        Cursor cursor = session.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    private String getString(String sql, String... args) {
        Cursor cursor = readSession().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The check-in with this local id, in {@link #CHECK_IN_COLUMNS} order (no row when there is
     * none). The caller closes it.
     */
    public Cursor getCheckInCursor(Long localId) {
        return readSession().query("check_ins", CHECK_IN_COLUMNS, "_id = ?", new String[] { String.valueOf(localId) },
                null, null, null);
    }

    public CheckInRecord getById(Long localId) {
        if (localId == null) {
            return null;
        }
        Cursor cursor = readSession().query("check_ins", CHECK_IN_COLUMNS, "_id = ?",
                new String[] { String.valueOf(localId) }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                CheckInRecord record = new CheckInRecord();
                record.load(cursor);
                return record;
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The address captured at check-in, kept for check-ins without coordinates; null when none.
     */
    public String getCheckInAddress(long localId) {
        return getString("SELECT check_in_address FROM check_ins WHERE _id = ?", String.valueOf(localId));
    }

    public String getCheckOutAddress(long localId) {
        return getString("SELECT check_out_address FROM check_ins WHERE _id = ?", String.valueOf(localId));
    }

    private static Long latestCheckIn(DbSession session, int type, Long forId) {
        if (forId == null) {
            return null;
        }
        return getLong(session, "SELECT _id FROM check_ins WHERE type = ? AND for_id = ?"
                + " ORDER BY check_in_time DESC, _id DESC LIMIT 1", String.valueOf(type), String.valueOf(forId));
    }

    /**
     * The local id of the work's latest check-in; null when it has none.
     */
    public Long getWorkCheckInId(DbSession session, Long localWorkId) {
        return latestCheckIn(session, TYPE_WORK, localWorkId);
    }

    public Long getWorkCheckInId(Long localWorkId) {
        return latestCheckIn(readSession(), TYPE_WORK, localWorkId);
    }

    /**
     * The local id of the customer's latest check-in; null when it has none.
     */
    public Long getCustomerCheckInId(DbSession session, Long localCustomerId) {
        return latestCheckIn(session, TYPE_CUSTOMER, localCustomerId);
    }

    /**
     * The local id of the custom entity's latest check-in; null when it has none.
     */
    public Long getCustomEntityCheckInId(DbSession session, Long localEntityId) {
        return latestCheckIn(session, TYPE_CUSTOM_ENTITY, localEntityId);
    }

    /**
     * Whether the employee's check-ins on the work have all reached the server (and there is at
     * least one).
     */
    public boolean isSynced(Long employeeId, long localWorkId) {
        if (employeeId == null) {
            return false;
        }
        DbSession session = readSession();
        String[] args = { String.valueOf(TYPE_WORK), String.valueOf(localWorkId), String.valueOf(employeeId) };
        Long all = getLong(session, "SELECT COUNT(_id) FROM check_ins WHERE type = ?"
                + " AND for_id = ? AND employee_id = ?", args);
        Long pending = getLong(session, "SELECT COUNT(_id) FROM check_ins WHERE type = ?"
                + " AND for_id = ? AND employee_id = ?"
                + " AND (remote_id IS NULL OR dirty = 'true')", args);
        return all != null && all > 0 && (pending == null || pending == 0);
    }

    /**
     * Checks the customer out of its open check-in (the latest one without a check-out), now; the
     * row is marked dirty for the sync.
     */
    public synchronized void markCheckedOut(Long localCustomerId) {
        if (localCustomerId == null) {
            return;
        }
        DbSession session = AppComponents.getInstance(context).writeSession();
        Long checkInId = getLong(session, "SELECT _id FROM check_ins WHERE type = ?"
                + " AND for_id = ? AND check_out_time IS NULL"
                + " ORDER BY check_in_time DESC, _id DESC LIMIT 1", String.valueOf(TYPE_CUSTOMER),
                String.valueOf(localCustomerId));
        if (checkInId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        String now = DateUtils2.formatDateTime(new Date());
        values.put("check_out_time", now);
        values.put("local_modification_time", now);
        values.put("dirty", "true");
        session.update("check_ins", values, "_id = ?", new String[] { String.valueOf(checkInId) });
    }

    /**
     * Opens a check-in (type, for_id = the local id of what is visited) at checkInTime, with where
     * it happened (coordinates kept as text), the reason and the form it is made for; the row
     * waits for the sync. Nulls leave their columns NULL. Returns the new _id, or null.
     */
    public synchronized Long checkIn(int type, Long forId, Date checkInTime, Double latitude, Double longitude,
                                     String address, String reason, Long localFormId) {
        ContentValues values = new ContentValues();
        String now = DateUtils2.formatDateTime(new Date());
        values.put("type", type);
        values.put("for_id", forId);
        values.put("employee_id", PreferenceStore.getInstance(context).getEmployeeId());
        values.put("check_in_time", DateUtils2.formatDateTime(checkInTime != null ? checkInTime : new Date()));
        values.put("check_in_latitude", latitude == null ? null : String.valueOf(latitude));
        values.put("check_in_longitude", longitude == null ? null : String.valueOf(longitude));
        values.put("check_in_address", address);
        values.put("reason", reason);
        values.put("local_form_id", localFormId);
        values.put("dirty", "true");
        values.put("deleted", "false");
        values.put("local_creation_time", now);
        values.put("local_modification_time", now);
        long id = AppComponents.getInstance(context).writeSession().insert("check_ins", null, values);
        return id == -1 ? null : id;
    }

    /**
     * Closes the latest open check-in (no check-out yet) of that type and for_id at checkOutTime,
     * with where it happened; the row waits for the sync. Nothing happens when none is open.
     */
    public synchronized void checkOut(int type, Long forId, Date checkOutTime, Double latitude, Double longitude,
                                      String address) {
        if (forId == null) {
            return;
        }
        DbSession session = AppComponents.getInstance(context).writeSession();
        Long checkInId = getLong(session, "SELECT _id FROM check_ins WHERE type = ?"
                + " AND for_id = ? AND check_out_time IS NULL"
                + " ORDER BY check_in_time DESC, _id DESC LIMIT 1", String.valueOf(type), String.valueOf(forId));
        if (checkInId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("check_out_time", DateUtils2.formatDateTime(checkOutTime != null ? checkOutTime : new Date()));
        values.put("check_out_latitude", latitude == null ? null : String.valueOf(latitude));
        values.put("check_out_longitude", longitude == null ? null : String.valueOf(longitude));
        values.put("check_out_address", address);
        values.put("local_modification_time", DateUtils2.formatDateTime(new Date()));
        values.put("dirty", "true");
        session.update("check_ins", values, "_id = ?", new String[] { String.valueOf(checkInId) });
    }

    /**
     * Customer check-ins with a check-in time from start (inclusive) to end (inclusive), both text
     * in the database date format.
     */
    public int getCheckInCount(String start, String end) {
        Cursor cursor = readSession().rawQuery("SELECT COUNT(_id) FROM check_ins WHERE type = ?"
                + " AND check_in_time >= ? AND check_in_time <= ?",
                new String[] { String.valueOf(TYPE_CUSTOMER), start, end });
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static String monthStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return DateUtils2.formatDateTime(calendar.getTime());
    }

    /**
     * Customer check-ins since the start of the current month.
     */
    public int getMonthCheckInCount() {
        Long count = getLong(readSession(), "SELECT COUNT(_id) FROM check_ins WHERE type = ?"
                + " AND check_in_time >= ?", String.valueOf(TYPE_CUSTOMER), monthStart());
        return count == null ? 0 : count.intValue();
    }

    /**
     * Local ids (as text) of the customers checked in since the start of the current month.
     */
    public Set<String> getCheckedInCustomerIds() {
        Set<String> ids = new HashSet<String>();
        Cursor cursor = readSession().rawQuery("SELECT DISTINCT for_id FROM check_ins WHERE type = ?"
                + " AND for_id IS NOT NULL AND check_in_time >= ?",
                new String[] { String.valueOf(TYPE_CUSTOMER), monthStart() });
        try {
            while (cursor.moveToNext()) {
                if (!TextUtils.isEmpty(cursor.getString(0))) {
                    ids.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * Customer check-ins with a check-in time from start to end (inclusive, database date text),
     * latest first: _id, for_id, check_in_time, check_out_time, check_in_address and customer_name
     * (the checked-in customer's name; NULL when the customer is gone).
     */
    public Cursor getCheckInsCursor(String start, String end) {
        return readSession().rawQuery("SELECT c._id AS _id, c.for_id AS for_id, c.check_in_time AS check_in_time,"
                + " c.check_out_time AS check_out_time, c.check_in_address AS check_in_address,"
                + " cu.name AS customer_name FROM check_ins c LEFT JOIN customers cu ON cu._id = c.for_id"
                + " WHERE c.type = ? AND c.check_in_time >= ? AND c.check_in_time <= ?"
                + " ORDER BY c.check_in_time DESC, c._id DESC",
                new String[] { String.valueOf(TYPE_CUSTOMER), start, end });
    }

    /**
     * Whether forms of the spec are filled at customer visits: its server JSON has
     * "customerCheckIn" true. Such a form is linked to the customer check-in, and its customer
     * picker lists only the checked-in customer (with enforceCustomerCheckIn).
     */
    private static boolean isCustomerCheckInSpec(FormSpec formSpec) {
        if (formSpec == null || TextUtils.isEmpty(formSpec.getJson())) {
            return false;
        }
        try {
            return new JSONObject(formSpec.getJson()).optBoolean("customerCheckIn", false);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Whether the customer picker of a form of this spec lists only the checked-in customer
     * (see {@link #isCustomerCheckInSpec}).
     */
    public boolean isCheckInOnly(long formSpecId) {
        return isCustomerCheckInSpec(FormSpecRepository.getInstance(context).getFormSpec(formSpecId));
    }

    /**
     * The open customer check-ins (not checked out yet, latest first) a form of this spec can be
     * linked to; empty when the spec's forms are not filled at customer visits.
     */
    public List<CheckInRecord> getCheckInCustomerSpecs(FormSpec formSpec) {
        List<CheckInRecord> records = new ArrayList<CheckInRecord>();
        if (!isCustomerCheckInSpec(formSpec)) {
            return records;
        }
        Cursor cursor = readSession().query("check_ins", CHECK_IN_COLUMNS, "type = ? AND check_out_time IS NULL",
                new String[] { String.valueOf(TYPE_CUSTOMER) }, null, null, "check_in_time DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                CheckInRecord record = new CheckInRecord();
                record.load(cursor);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * The open custom-entity check-ins (not checked out yet, latest first) a form of this spec
     * can be linked to; empty unless the spec's server JSON has "customEntityCheckIn" true (forms
     * filled at custom-entity visits).
     */
    public List<CheckInRecord> getCheckInEntitySpecs(FormSpec formSpec) {
        List<CheckInRecord> records = new ArrayList<CheckInRecord>();
        if (formSpec == null || TextUtils.isEmpty(formSpec.getJson())) {
            return records;
        }
        try {
            if (!new JSONObject(formSpec.getJson()).optBoolean("customEntityCheckIn", false)) {
                return records;
            }
        } catch (JSONException e) {
            return records;
        }
        Cursor cursor = readSession().query("check_ins", CHECK_IN_COLUMNS, "type = ? AND check_out_time IS NULL",
                new String[] { String.valueOf(TYPE_CUSTOM_ENTITY) }, null, null, "check_in_time DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                CheckInRecord record = new CheckInRecord();
                record.load(cursor);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }
}
