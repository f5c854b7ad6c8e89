/*
 * Checks that one fix completes the location rows that forms wait on. captureFor starts
 * LocationCaptureService for a form id, which leaves a pending purpose 4 row and enqueues job
 * 1000. runUpdateJob then calls the job service's onHandleWork by reflection with the fix and
 * idles the main looper. The tests assert coordinates and flags through formLocations, along with
 * the broadcast, the stored last location, job 1003 and the nearby-customer request.
 * handleOnJobThread skips the final idle, so one test can show that the rows are written before
 * the main thread runs anything more.
 */
package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.LocationCaptureService;
import in.dorsanex.effortplus.LocationUpdateServiceForForm;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 70: a fix finalizes the locations that forms wait for (LocationUpdateServiceForForm, job 1000). */
public class FormLocationsTest extends TrackingTest {

    /** The form screen asks for its location (AdvancedFormSearchActivity.startLocationCapture). */
    private void captureFor(long formId) {
        // purpose 4 and for_id tie the capture to one form; two calls give two waiting rows, ids
        // 41 and 42.
        Intent intent = new Intent(app, LocationCaptureService.class).putExtra("purpose", 4).putExtra("for_id", formId);
        Robolectric.buildService(LocationCaptureService.class, intent).create().startCommand(0, 1);
    }

    /** Runs job 1000 as the JobScheduler runs what LocationCaptureService enqueued: the fix in extra "location". */
    private void runUpdateJob(Location location) throws Exception {
        handleOnJobThread(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The job's run alone, as on its own thread while the main thread is still busy. */
    private void handleOnJobThread(Location location) throws Exception {
        // Idling first lets the capture service finish enqueueing, and the pending job 1000 shows
        // that it did.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1000));
        LocationUpdateServiceForForm service = Robolectric.buildService(LocationUpdateServiceForForm.class).create().get();
        // onHandleWork is called by reflection with setAccessible, on a service that has only been
        // created, so its access level does not block the call.
        Method onHandleWork = LocationUpdateServiceForForm.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, new Intent().putExtra("location", location));
    }

    /** The GPS fix that comes 15 s after the forms asked (fixes within 10 s of the ask are skipped). */
    private static Location laterFix() {
        Location gps = fix("gps", 12.9716, 77.5946);
        gps.setTime(gps.getTime() + 15000);
        return gps;
    }

    /**
     * One row string per form, ordered by local_form_id, so assertions with several forms compare
     * in a fixed order.
     */
    private List<String> formLocations() {
        return rows("SELECT local_form_id, gps_latitude, gps_longitude, gps_pending, finalizable FROM locations"
                + " WHERE purpose = 4 ORDER BY local_form_id");
    }

    @Test
    public void aGpsFixFillsEveryWaitingFormLocation() throws Exception {
        locationOn();
        settings("authenticated", "true", "activated", "true", "locationProvider", "3", "nearByCustomer", "true",
                "locationWaitProgressOpenInForm", "true");
        // Records the action of each local LOCATION_FINALIZED broadcast, so the test can count how
        // many the job sends.
        List<String> broadcasts = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("in.dorsanex.effortplus.LOCATION_FINALIZED"));
        captureFor(41);
        captureFor(42);
        Location gps = laterFix();
        simulate(gps);
        // The same fix goes to the location feed and to the job. rows brackets each row
        // separately, so the assertion replaces "], [" to join both rows into one list.
        runUpdateJob(gps);

        assertEquals("[local_form_id=41, gps_latitude=12.9716, gps_longitude=77.5946, gps_pending=false, finalizable=true, "
                + "local_form_id=42, gps_latitude=12.9716, gps_longitude=77.5946, gps_pending=false, finalizable=true]",
                formLocations().toString().replace("], [", ", "));
        // One fix fills both rows but produces a single broadcast.
        assertEquals("[in.dorsanex.effortplus.LOCATION_FINALIZED]", broadcasts.toString());
        // The fix is also saved as lastKnownLocation, and job 1003 is pending afterwards.
        assertTrue(PreferenceStore.getInstance(app).getString("lastKnownLocation").contains("12.9716"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1003));
        // The customers around the fix are asked for.
        Intent nearby = shadowOf(app).getNextStartedService();
        // Other services may have been started first; the loop skips ahead to the first one whose
        // type is area, and its query carries the fix's latitude.
        while (nearby != null && !"area".equals(nearby.getStringExtra("type"))) {
            nearby = shadowOf(app).getNextStartedService();
        }
        assertEquals(12.9716, ((Customer) nearby.getSerializableExtra("query")).getLatitude(), 1e-9);
    }

    @Test
    public void theFixIsStoredByTheTimeTheUpdateJobEnds() throws Exception {
        // The job tells listeners and enqueues the track sync as it ends; the fix must be stored by then.
        locationOn();
        settings("authenticated", "true", "activated", "true", "locationProvider", "3");
        captureFor(41);
        Location gps = laterFix();
        simulate(gps);
        // There is no main-looper idle after the job, so the row must already be final when
        // onHandleWork returns.
        handleOnJobThread(gps);
        assertEquals("[local_form_id=41, gps_latitude=12.9716, gps_longitude=77.5946, gps_pending=false, finalizable=true]",
                formLocations().toString());
    }

    @Test
    public void nothingIsFilledOnADeviceNotActivated() throws Exception {
        locationOn();
        // With activated false, the same run leaves the row as captured: no coordinates, still
        // pending, and finalizable unset.
        settings("authenticated", "true", "activated", "false", "locationProvider", "3");
        captureFor(41);
        Location gps = laterFix();
        simulate(gps);
        runUpdateJob(gps);
        assertEquals("[local_form_id=41, gps_latitude=null, gps_longitude=null, gps_pending=true, finalizable=null]",
                formLocations().toString());
    }
}
