package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppTest;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.CustomEntitySearchService;
import in.dorsanex.effortplus.LocationCaptureActivity;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the customer, day plan and route tests: the phone is Asha Rao's, provisioned and synced
 * with the company server's replacement (her customers, territories and today's day plan come down).
 */
public abstract class CustomersAppTest extends AppTest {

    /** Local broadcasts the app sent since {@link #listen(String...)}. */
    protected final List<Intent> broadcasts = new ArrayList<Intent>();

    /** Provisions Asha's phone (its IMEI as the app's ID) and runs the first sync, as ProvisionActivity starts it. */
    protected void syncDown() throws Exception {
        PreferenceStore.getInstance(app).putString("code", REGISTERED_IMEI);
        listen(SyncService.ACTION_SYNC_DONE);
        AppUtils.startSync(app, false, true, "fromProvisionAct");
        assertTrue(idleUntil(() -> received(SyncService.ACTION_SYNC_DONE) != null));
        Intent done = received(SyncService.ACTION_SYNC_DONE);
        assertNull(done.getStringExtra("description"), done.getStringExtra("code"));
        broadcasts.clear();
    }

    /** Rows of a query, each as its column values joined "name=value" by ", " (for assertions). */
    protected List<String> rows(String sql) {
        List<String> rows = new ArrayList<String>();
        try (Cursor cursor = AppComponents.getInstance(app).readSession().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : ", ").append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The local id of the customer the server knows by this id. */
    protected Long customer(long remoteId) {
        return CustomerRepository.getInstance(app).getLocalIdByRemoteId(remoteId);
    }

    /** Location permissions granted and GPS and network switched on. */
    protected void locationOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Runs the location capture the screen started (as Android would) while the phone is at the
     * given place, and hands its result back to the screen.
     */
    protected Intent captureAt(Activity screen, ShadowActivity.IntentForResult capture, double latitude, double longitude)
            throws Exception {
        LocationCaptureActivity activity = Robolectric.buildActivity(LocationCaptureActivity.class, capture.intent)
                .setup().get();
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(idleUntil(activity::isFinishing));
        Intent result = shadowOf(activity).getResultIntent();
        shadowOf(screen).receiveResult(capture.intent, shadowOf(activity).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** The row of the list whose text shows the name, or null. */
    protected static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the view, or a view inside it, shows the text. */
    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the search service the app started last, as Android would, until it reports. */
    protected Intent runSearchService() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CustomEntitySearchService.class.getName(), started.getComponent().getClassName());
        listen("in.dorsanex.effortplus.SEARCH_DONE");
        Robolectric.buildService(CustomEntitySearchService.class, started).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> received("in.dorsanex.effortplus.SEARCH_DONE") != null));
        return started;
    }

    /** Records the app's local broadcasts of these actions. */
    protected void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The last recorded broadcast of the action, or null. */
    protected Intent received(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
