package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.FormEntryRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Access to locations: the location records ({@link FormEntryRecord}) of forms, works, sign-ins
 * and customer visits, and the GPS track points (purpose {@link #PURPOSE_TRACK}). A record waits
 * for its providers' fixes (gps/network/fused pending) and is finalized when none is pending any
 * more and it may be finalized; location_finalized is 'false' only while it waits.
 */
public class LocationDao {
    private static final String TAG = "LocationDao";

    /** Purpose of a GPS track point. */
    public static final int PURPOSE_TRACK = 1;
    /** Purpose of the location of a customer's visit on an assigned route (customer_status). */
    public static final int PURPOSE_CUSTOMER_STATUS = 8;

    private static LocationDao instance;

    private final Context context;

    private LocationDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static LocationDao getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDao(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    private List<FormEntryRecord> find(String selection, String[] args, String orderBy, String limit) {
        List<FormEntryRecord> records = new ArrayList<FormEntryRecord>();
        Cursor cursor = readSession().getDatabase().query("locations", null, selection, args, null, null, orderBy,
                limit);
        try {
            while (cursor.moveToNext()) {
                FormEntryRecord record = new FormEntryRecord();
                record.load(cursor);
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    private FormEntryRecord findOne(String selection, String[] args) {
        List<FormEntryRecord> records = find(selection, args, "_id DESC", "1");
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * The record with this local id; null when there is none.
     */
    public FormEntryRecord findById(Long localId) {
        return localId == null ? null : findOne("_id = ?", new String[] { String.valueOf(localId) });
    }

    /**
     * The latest location of a form (local form id); null when it has none.
     */
    public FormEntryRecord getByFormId(Long localFormId) {
        return localFormId == null ? null : findOne("local_form_id = ?", new String[] { String.valueOf(localFormId) });
    }

    /**
     * The latest location of a form (local form id) in the given status (4: stored with the saved
     * form); null when there is none.
     */
    public FormEntryRecord findEntry(int status, long localFormId) {
        return findOne("status = ? AND local_form_id = ?",
                new String[] { String.valueOf(status), String.valueOf(localFormId) });
    }

    /**
     * The latest location of an action status (local id); null when it has none.
     */
    public FormEntryRecord getFormEntry(Long actionStatusId) {
        return actionStatusId == null ? null
                : findOne("action_status_id = ?", new String[] { String.valueOf(actionStatusId) });
    }

    /**
     * Inserts the record, or updates its row when its local id names one; a new row's id is set on
     * the record. Its finalized state follows its pending providers. Runs on the given session.
     */
    public synchronized void save(DbSession session, FormEntryRecord record) {
        ContentValues values = record.toContentValues(null);
        boolean pending = record.isGpsPending() || record.isNetworkPending() || record.isFusedPending();
        values.put("location_finalized", String.valueOf(!pending));
        String now = DateUtils2.formatDateTime(new Date());
        values.put("local_modification_time", now);
        if (record.getLocalId() != null && session.update("locations", values, "_id = ?",
                new String[] { String.valueOf(record.getLocalId()) }) > 0) {
            return;
        }
        if (!values.containsKey("created_time")) {
            values.put("created_time", now);
        }
        values.put("local_creation_time", now);
        values.put("dirty", "true");
        long id = session.insert("locations", null, values);
        if (id != -1) {
            record.setLocalId(id);
        }
    }

    public void save(FormEntryRecord record) {
        save(AppComponents.getInstance(context).writeSession(), record);
    }

    /**
     * Deletes the location recorded for the customer status with this id (for_id, purpose 8).
     */
    public synchronized void deleteById(long customerStatusId) {
        AppComponents.getInstance(context).writeSession().delete("locations", "for_id = ? AND purpose = ?",
                new String[] { String.valueOf(customerStatusId), String.valueOf(PURPOSE_CUSTOMER_STATUS) });
    }

    /**
     * Deletes the locations recorded for what (purpose) with this local id (for_id), e.g. 11/12 a
     * form's or a section's media value, before a new one is captured for it.
     */
    public synchronized void deleteByPurpose(int purpose, long forId) {
        AppComponents.getInstance(context).writeSession().delete("locations", "for_id = ? AND purpose = ?",
                new String[] { String.valueOf(forId), String.valueOf(purpose) });
    }

    /**
     * Removes the locations captured for the form; the reason is logged.
     */
    public synchronized void deleteByFormId(Long localFormId, String reason) {
        if (localFormId == null) {
            return;
        }
        Log.i(TAG, "deleting locations of form " + localFormId + ": " + reason);
        AppComponents.getInstance(context).writeSession().delete("locations", "local_form_id = ?",
                new String[] { String.valueOf(localFormId) });
    }

    /**
     * Capturing a location for the form timed out: its waiting records are finalized as they are,
     * without a fix, so the form no longer waits for them.
     */
    public synchronized void onLocationTimedOut(long localFormId) {
        ContentValues values = new ContentValues();
        values.put("location_finalized", "true");
        values.put("capture_pending", "false");
        values.put("gps_pending", "false");
        values.put("network_pending", "false");
        values.put("fused_pending", "false");
        AppComponents.getInstance(context).writeSession().update("locations", values,
                "local_form_id = ? AND location_finalized = 'false'", new String[] { String.valueOf(localFormId) });
    }

    private List<FormEntryRecord> getUnfinalized(String provider, String time) {
        List<FormEntryRecord> records = find("location_finalized = 'false' AND " + provider
                + "_pending = 'true' AND created_time <= ?", new String[] { time }, "_id", null);
        return records.isEmpty() ? null : records;
    }

    /**
     * The records waiting for a gps fix, created at or before time (database date format); null,
     * not an empty list, when there is none.
     */
    public List<FormEntryRecord> getUnfinalizedGpsLocations(String time) {
        return getUnfinalized("gps", time);
    }

    public List<FormEntryRecord> getUnfinalizedNetworkLocations(String time) {
        return getUnfinalized("network", time);
    }

    public List<FormEntryRecord> getUnfinalizedFusedLocations(String time) {
        return getUnfinalized("fused", time);
    }

    /**
     * The newest record still waiting for a fix; null when none waits.
     */
    public FormEntryRecord getLastUnfinalizedLocation() {
        List<FormEntryRecord> records = find("location_finalized = 'false'", null, "created_time DESC, _id DESC", "1");
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * The records the server hasn't received yet (no server id, or changed since), tracks left
     * out, oldest first.
     */
    public List<FormEntryRecord> getLocationRecords() {
        return find("(remote_id IS NULL OR dirty = 'true') AND (purpose IS NULL OR purpose != ?)",
                new String[] { String.valueOf(PURPOSE_TRACK) }, "_id", null);
    }

    /**
     * Whether any record other than a track point waits for the sync.
     */
    public boolean hasUnsyncedNonTracks() {
        return !find("(remote_id IS NULL OR dirty = 'true') AND (purpose IS NULL OR purpose != ?)",
                new String[] { String.valueOf(PURPOSE_TRACK) }, null, "1").isEmpty();
    }

    /**
     * How many track points (purpose {@link #PURPOSE_TRACK}) the server hasn't received yet.
     */
    public int getPendingTrackCount() {
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery("SELECT COUNT(*) FROM locations"
                + " WHERE purpose = ? AND (remote_id IS NULL OR dirty = 'true')",
                new String[] { String.valueOf(PURPOSE_TRACK) });
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static String failureKey(int locationProvider) {
        return "locationFailureCount" + locationProvider;
    }

    /**
     * How many times in a row the provider (the locationProvider setting's value) failed to give a
     * fix.
     */
    public int getLocationFailureCount(int locationProvider) {
        return PreferenceStore.getInstance(context).getInt(failureKey(locationProvider), 0);
    }

    /**
     * Counts one more failure of the provider; returns the new count.
     */
    public synchronized int recordFailure(int locationProvider) {
        int count = getLocationFailureCount(locationProvider) + 1;
        PreferenceStore.getInstance(context).putString(failureKey(locationProvider), String.valueOf(count));
        return count;
    }

    /**
     * Whether the user asked for nearby customers to be fetched (setting nearbyFetchRequested),
     * so that each new fix is broadcast for it.
     */
    public boolean isNearbyFetchRequested() {
        return PreferenceStore.getInstance(context).getBoolean("nearbyFetchRequested", false);
    }
}
