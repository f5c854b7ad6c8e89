package in.dorsanex.effortplus.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;


import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppTest;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.ArrayList;
import java.util.List;


/**
 * Base of the location, background and misc-screen tests: settings as the sync writes them,
 * location fixes through Robolectric's LocationManager shadow, rows read back from the app's
 * database.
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
