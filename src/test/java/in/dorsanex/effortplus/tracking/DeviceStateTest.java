/*
 * Checks that location-provider and airplane-mode broadcasts become rows in the events table, and
 * that those rows reach the server on the next sync. broadcast sends an intent app-wide, then
 * idles the main looper so the receivers run before the test asserts. The provider test also
 * checks that turning off both providers posts one notification, and that turning one back on
 * removes it.
 */
package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 71 and 72: location-provider and airplane-mode changes are logged as device events. */
public class DeviceStateTest extends TrackingTest {

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // A sent broadcast is only queued on the main looper; idling delivers it before the caller
        // reads the table.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void providerChangesAreQueuedOnceEachAndLocationOffIsNotified() throws Exception {
        locationOn();
        settings("locationFeatureEnabled", "true", "locationModuleEnabled", "true", "empTrackTypeId", "2");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // Location switched off in airplane mode (Android broadcasts PROVIDERS_CHANGED).
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // This broadcast repeats a change that was already delivered, so the final event list
        // shows that it adds no row of its own.
        broadcast(LocationManager.PROVIDERS_CHANGED_ACTION);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Network back on: the notification goes.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The event list that follows holds exactly two rows: status 4 with both providers off,
        // then status 3 once network is back. Each row carries the providers' states as JSON.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // One event per change, the repeated broadcast adding none.
        assertEquals("[status=4, details={\"gps\":\"off\",\"network\":\"off\"}, "
                + "status=3, details={\"gps\":\"off\",\"network\":\"on\"}]",
                rows("SELECT status, details FROM events ORDER BY _id").toString());
    }

    @Test
    public void airplaneModeIsQueuedWhileTracked() throws Exception {
        // Switching airplane mode on and then off while trackingEnabled is true logs type 10 and
        // then type 11, in that order.
        settings("trackingEnabled", "true");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        assertEquals("[type=10, type=11]", rows("SELECT type FROM events ORDER BY _id").toString());

        // Not tracked: nothing is logged.
        settings("trackingEnabled", "false");
        // With trackingEnabled false, a third change adds nothing and the count stays at two.
        broadcast(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        assertEquals(2, rows("SELECT type FROM events").size());

        // The next sync takes them to the server.
        provision();
        // After the sync run by provision, the server store holds both events in order, the second
        // of type 11, and no local row is still dirty.
        List<JSONObject> uploaded = server.getStore().records("events");
        assertEquals(2, uploaded.size());
        assertEquals(11, uploaded.get(1).getInt("type"));
        assertEquals(0, rows("SELECT * FROM events WHERE dirty = 'true'").size());
    }
}
