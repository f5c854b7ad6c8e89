package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppTest;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.MyEffortActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the location, background and misc-screen tests: settings as the sync writes them,
 * location fixes through Robolectric's LocationManager shadow, the sign-in and sign-out on the
 * home screen, rows read back from the app's database.
 */
public abstract class TrackingTest extends AppTest {

    /** Writes settings rows (key, value, key, value ...) as the sync stores them. */
    protected void settings(String... keysAndValues) {
        PreferenceStore preferences = PreferenceStore.getInstance(app);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            preferences.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Location permissions granted and GPS and network switched on. */
    protected void locationOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The device reports the fix, as its location provider would. */
    protected void simulate(Location location) {
        shadowOf(locationManager()).simulateLocation(location);
    }

    /** The provisioning sync against the server's replacement, as the launcher starts it. */
    protected void provision() throws InterruptedException {
        setImei(REGISTERED_IMEI);
        settings("code", REGISTERED_IMEI);
        AppUtils.startSync(app, false, true, "fromProvisionAct");
        idleUntil(() -> !PreferenceStore.getInstance(app).getString("localSyncTime", "").isEmpty());
    }

    /**
     * The employee signs in on the home screen's switch, as users do, on a provisioned phone with
     * location on; the company's settings (key, value ...) are stored as the sync stores them.
     */
    protected MyEffortActivity signIn(String... companySettings) throws Exception {
        provision();
        settings(companySettings);
        locationOn();
        MyEffortActivity home = Robolectric.buildActivity(MyEffortActivity.class).setup().get();
        SwitchCompat startStop = home.findViewById(R.id.startStopWorkSwitch);
        assertTrue(idleUntil(startStop::isEnabled));
        startStop.performClick();
        captureLocation(home, 1, 12.9700, 77.5900);
        assertTrue(idleUntil(() -> "Stop work".equals(label(home))));
        return home;
    }

    /** The employee signs out on the home screen's switch. */
    protected void signOut(MyEffortActivity home) throws Exception {
        home.findViewById(R.id.startStopWorkSwitch).performClick();
        captureLocation(home, 2, 12.9700, 77.5900);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertTrue(idleUntil(() -> "Start work".equals(label(home))));
    }

    private static String label(MyEffortActivity home) {
        return ((TextView) home.findViewById(R.id.startStopWorkLabel)).getText().toString();
    }

    /** Rows of a table, each as column values joined "name=value" by ", " (for assertions). */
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
}
