package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import in.dorsanex.effortplus.FusedLocationHandler;
import in.dorsanex.effortplus.FusedTrackReceiver;
import in.dorsanex.effortplus.GpsTrackHandler;
import in.dorsanex.effortplus.GpsTrackReceiver;
import in.dorsanex.effortplus.MyEffortActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** Jobs 68 and 69: the tracked employee's GPS and fused fixes become track points (locations, purpose 1). */
public class TrackPointsTest extends TrackingTest {

    /** The company's settings for tracking its employees every minute, as the sync stores them. */
    private static final String[] TRACKED = {"locationFeatureEnabled", "true", "locationModuleEnabled", "true",
            "trackingEnabled", "true", "locationSettingEnabled", "true", "gpsSettingEnabled", "true",
            "trackFrequency", "60000"};

    /** The employee signs in on the home screen; the company tracks them by this provider. */
    private MyEffortActivity trackedAndSignedIn(String locationProvider) throws Exception {
        List<String> settings = new ArrayList<String>(Arrays.asList(TRACKED));
        settings.addAll(Arrays.asList("locationProvider", locationProvider));
        return signIn(settings.toArray(new String[0]));
    }

    private List<String> tracks() {
        return rows("SELECT provider, latitude, longitude FROM locations WHERE purpose = 1 ORDER BY _id");
    }

    private void oneMinuteLater() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    @Test
    public void gpsFixesOfTheTrackingAlarmAreSaved() throws Exception {
        MyEffortActivity home = trackedAndSignedIn("3");
        // The sign-in set the tracking alarm: LocationManager hands GPS fixes to GpsTrackReceiver.
        List<PendingIntent> alarm = shadowOf(locationManager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER);
        assertEquals(1, alarm.size());
        int before = tracks().size();
        alarm.get(0).send(app, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix("gps", 12.9716, 77.5946)));
        alarm.get(0).send(app, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix("gps", 12.9721, 77.5950)));
        idleUntil(() -> tracks().size() == before + 2);
        assertEquals("[provider=gps, latitude=12.9716, longitude=77.5946, provider=gps, latitude=12.9721, longitude=77.595]",
                tracks().subList(before, tracks().size()).toString());

        signOut(home);
        assertTrue(shadowOf(locationManager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void missingGpsFixesAreRetriedThenReported() throws Exception {
        locationOn();
        settings(TRACKED);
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
        MyEffortActivity home = trackedAndSignedIn("3");
        // The sign-in connected the fused tracking client (FusedLocationHandler); network fixes
        // reach it alone (the GPS alarm takes GPS fixes).
        assertTrue(FusedLocationHandler.apiClient.isConnected());
        int before = tracks().size();
        simulate(fix("network", 12.9716, 77.5946));
        oneMinuteLater();
        simulate(fix("network", 12.9721, 77.5950));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[provider=network, latitude=12.9716, longitude=77.5946, provider=network, latitude=12.9721, longitude=77.595]",
                tracks().subList(before, tracks().size()).toString());

        // The tracking alarm's broadcast saves the last fused fix as a track too.
        app.sendBroadcast(new Intent(app, FusedTrackReceiver.class));
        idleUntil(() -> tracks().size() == before + 3);
        assertEquals("provider=network, latitude=12.9721, longitude=77.595", tracks().get(before + 2));

        // Signed out: tracking stops, later fixes are not tracks.
        signOut(home);
        assertNull(FusedLocationHandler.apiClient);
        int signedOut = tracks().size();
        oneMinuteLater();
        simulate(fix("gps", 12.9800, 77.6000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signedOut, tracks().size());
    }

    @Test
    public void gpsTrackingIsJoinedWhenTheCompanyAsksForGps() throws Exception {
        // The sign-in connects GpsTrackHandler's client, not the fused handler's.
        MyEffortActivity home = trackedAndSignedIn("4");
        assertNull(FusedLocationHandler.apiClient);
        assertTrue(GpsTrackHandler.googleApiClient.isConnected());

        // Its one GPS fix and its fused updates each save the fix as a track (as the GPS alarm does).
        int before = tracks().size();
        simulate(fix("gps", 12.9716, 77.5946));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> saved = tracks().subList(before, tracks().size());
        assertEquals(3, saved.size());
        assertEquals(Collections.singleton("provider=gps, latitude=12.9716, longitude=77.5946"), new HashSet<String>(saved));

        // Signed out: the GPS client is torn down, later fixes are not tracks.
        signOut(home);
        assertNull(GpsTrackHandler.googleApiClient);
        int signedOut = tracks().size();
        oneMinuteLater();
        simulate(fix("gps", 12.9800, 77.6000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signedOut, tracks().size());
    }
}
