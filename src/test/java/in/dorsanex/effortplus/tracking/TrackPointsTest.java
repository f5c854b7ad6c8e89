package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.FusedLocationHandler;
import in.dorsanex.effortplus.FusedTrackReceiver;
import in.dorsanex.effortplus.GpsTrackHandler;
import in.dorsanex.effortplus.GpsTrackReceiver;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

/** Jobs 68 and 69: the tracked employee's GPS and fused fixes become track points (locations, purpose 1). */
public class TrackPointsTest extends TrackingTest {

    /** A signed-in employee whose company tracks them, as the sync and the sign-in leave it. */
    private void trackedAndWorking() {
        locationOn();
        settings("locationFeatureEnabled", "true", "locationModuleEnabled", "true", "trackingEnabled", "true",
                "locationSettingEnabled", "true", "gpsSettingEnabled", "true", "working", "true",
                "locationProvider", "3", "trackFrequency", "60000");
    }

    private List<String> tracks() {
        return rows("SELECT provider, latitude, longitude FROM locations WHERE purpose = 1 ORDER BY _id");
    }

    private void oneMinuteLater() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    @Test
    public void gpsFixesOfTheTrackingAlarmAreSaved() throws Exception {
        trackedAndWorking();
        // The sign-in (MyEffortActivity) resets the tracking alarms: GPS fixes to GpsTrackReceiver.
        EffortApplication.resetTrackingAlarms();
        assertEquals(1, shadowOf(locationManager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());

        simulate(fix("gps", 12.9716, 77.5946));
        oneMinuteLater();
        simulate(fix("gps", 12.9721, 77.5950));
        idleUntil(() -> tracks().size() == 2);

        assertEquals("[provider=gps, latitude=12.9716, longitude=77.5946, provider=gps, latitude=12.9721, longitude=77.595]",
                tracks().toString());
    }

    @Test
    public void missingGpsFixesAreRetriedThenReported() throws Exception {
        trackedAndWorking();
        Intent noFix = new Intent(app, GpsTrackReceiver.class).putExtra(LocationManager.KEY_LOCATION_CHANGED, (Location) null);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(noFix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Twice: one more GPS fix is asked for (of GpsTrackReceiver), nobody is bothered yet.
        assertEquals(1, shadowOf(locationManager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        app.sendBroadcast(noFix);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Location not captured", shadowOf(posted.get(0)).getContentTitle());
        assertTrue(tracks().isEmpty());
    }

    @Test
    public void fusedFixesAreSavedUntilTheEmployeeSignsOut() throws Exception {
        trackedAndWorking();
        // The sign-in restarts the fused tracking client (FusedLocationHandler).
        EffortApplication.resetTrackingService();
        shadowOf(Looper.getMainLooper()).idle();
        simulate(fix("network", 12.9716, 77.5946));
        oneMinuteLater();
        simulate(fix("gps", 12.9721, 77.5950));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tracks().size());

        // The tracking alarm's broadcast saves the last fused fix as a track too.
        app.sendBroadcast(new Intent(app, FusedTrackReceiver.class));
        idleUntil(() -> tracks().size() == 3);
        assertEquals("provider=gps, latitude=12.9721, longitude=77.595", tracks().get(2));

        // Signed out: tracking stops, later fixes are not tracks.
        settings("working", "false");
        EffortApplication.resetTrackingService();
        shadowOf(Looper.getMainLooper()).idle();
        oneMinuteLater();
        simulate(fix("gps", 12.9800, 77.6000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, tracks().size());
    }

    @Test
    public void gpsTrackingIsJoinedWhenTheCompanyAsksForGps() throws Exception {
        trackedAndWorking();
        settings("locationProvider", "4");
        // The sign-in's reset connects GpsTrackHandler's client, not the fused handler's.
        EffortApplication.resetTrackingService();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FusedLocationHandler.apiClient);
        assertTrue(GpsTrackHandler.googleApiClient.isConnected());

        // Its one GPS fix and its fused updates each save the fix as a track.
        simulate(fix("gps", 12.9716, 77.5946));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[provider=gps, latitude=12.9716, longitude=77.5946, provider=gps, latitude=12.9716, longitude=77.5946]",
                tracks().toString());

        // Signed out: the GPS client is torn down, later fixes are not tracks.
        settings("working", "false");
        EffortApplication.resetTrackingService();
        assertNull(GpsTrackHandler.googleApiClient);
        oneMinuteLater();
        simulate(fix("gps", 12.9800, 77.6000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tracks().size());
    }
}
