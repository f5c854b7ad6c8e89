/*
 * Exercises LocationCaptureActivity with intents shaped like a sign-in request against two work
 * locations, varying the extras in each test. The cases are: a capture near a work location, a
 * selfie sign-in on the map, a refusal or forced sign-in far from both, a customer without
 * coordinates, and a timeout with no fix. Each test feeds fixes with simulate and waits for the
 * screen to finish. It then reads the result code and result intent, decoding the captured record
 * with getLocationFromIntent. Refusals appear as a toast or an alert dialog, read through
 * Robolectric's shadows.
 */
package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import in.dorsanex.effortplus.LocationCaptureActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.model.FormEntryRecord;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 65: LocationCaptureActivity captures the location (and a selfie) for an action. */
public class LocationCaptureTest extends TrackingTest {

    /** Two work locations, as MyEffortActivity passes them for a sign-in (currentAction 1). */
    private Intent signInIntent(boolean forceAllowed) {
        ArrayList<LatLng> workLocations = new ArrayList<LatLng>();
        // Both points go into LAT_LNG; the first test's fix is accepted near the second point, and
        // the third test's fix is refused far from both.
        workLocations.add(new LatLng(12.9716, 77.5946));
        workLocations.add(new LatLng(13.0827, 80.2707));
        Bundle bundle = new Bundle();
        bundle.putInt("trackingType", 2);
        bundle.putString("key_reqLocAccuracy", "1");
        bundle.putBoolean("useAvailableLocations", false);
        bundle.putBoolean("isLocationCheckMandatory", true);
        bundle.putString("proximityCheckFailureMessage", " You are not near your work location, cannot sign in");
        bundle.putBoolean("signInOrSignOut", false);
        bundle.putBoolean("showDialog", true);
        bundle.putBoolean("captureSelfie", false);
        bundle.putSerializable("LAT_LNG", workLocations);
        bundle.putBoolean("checkOutInCheckInLocation", false);
        // forceCheckIn is the only flag varied through this helper; other changes are made by
        // later putExtra calls on the returned intent.
        bundle.putBoolean("forceCheckIn", forceAllowed);
        bundle.putInt("proximityRadius", 200);
        bundle.putInt("currentAction", 1);
        // putExtras merges the bundle into the activity's own intent, so a later putExtra with the
        // same key replaces the value set here.
        return LocationCaptureActivity.newIntent(app).putExtras(bundle);
    }

    @Test
    public void signInCaptureReturnsTheFixTheDeviceGave() throws Exception {
        locationOn();
        settings("locationProvider", "3");
        // Operator 40445 splits into mcc 404 (the first three digits) and mnc 45 (the rest), which
        // the record's values carry.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setNetworkOperator("40445");
        ActivityController<LocationCaptureActivity> controller =
                Robolectric.buildActivity(LocationCaptureActivity.class, signInIntent(false)).setup();
        LocationCaptureActivity activity = controller.get();

        // Near the second work location (about 50 m away).
        simulate(fix("fused", 13.0831, 80.2707));
        // 0.0004 degrees of latitude is about 44 m, inside the 200 radius, so the screen finishes
        // on the fix alone with no click.
        assertTrue(idleUntil(activity::isFinishing));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        FormEntryRecord record = LocationCaptureActivity.getLocationFromIntent(result);
        assertNotNull(record);
        Location location = record.getLocation();
        assertEquals(13.0831, location.getLatitude(), 1e-9);
        assertEquals(80.2707, location.getLongitude(), 1e-9);
        ContentValues values = record.toContentValues(null);
        assertEquals(Integer.valueOf(404), values.getAsInteger("mcc"));
        assertEquals(Integer.valueOf(45), values.getAsInteger("mnc"));
        // The read defaults to true, so the check fails if the extra is missing rather than false.
        assertFalse(result.getBooleanExtra("forceCheckIn", true));
        assertNotNull(LocationCaptureActivity.getNeighboringCellInfo(result));
    }

    @Test
    public void selfieSignInOnTheMapSavesThePictureAndTheMapVisit() throws Exception {
        provision();
        locationOn();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = signInIntent(false);
        // These extras replace the bundle's values: no dialog, a selfie, and no mandatory
        // proximity check, so the Sign In button finishes the capture.
        intent.putExtra("showDialog", false);
        intent.putExtra("captureSelfie", true);
        intent.putExtra("isLocationCheckMandatory", false);
        LocationCaptureActivity activity =
                Robolectric.buildActivity(LocationCaptureActivity.class, intent).setup().get();
        idleUntil(() -> !rows("SELECT * FROM events WHERE type = 2").isEmpty());
        // The map screen was opened: a type 2 event of the employee.
        assertEquals(1, rows("SELECT * FROM events WHERE type = 2 AND employee_id = 101").size());

        simulate(fix("gps", 13.0831, 80.2707));
        shadowOf(Looper.getMainLooper()).idle();
        Button signIn = activity.findViewById(R.id.signInButton);
        assertEquals("Sign In", signIn.getText().toString());
        signIn.performClick();
        assertTrue(idleUntil(activity::isFinishing));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        String mediaPath = result.getStringExtra("mediaPath");
        // The selfie is saved in app-private files with a signin- prefix and a .png suffix, not
        // under external storage.
        assertTrue(mediaPath, mediaPath.startsWith(app.getFilesDir().getAbsolutePath() + "/signin-"));
        assertTrue(mediaPath, mediaPath.endsWith(".png"));
        assertEquals(13.0831, LocationCaptureActivity.getLocationFromIntent(result).getLocation().getLatitude(), 1e-9);
        assertTrue(new File(mediaPath).isFile());
    }

    @Test
    public void signInFarFromEveryWorkLocationIsRefusedUnlessForced() throws Exception {
        locationOn();
        settings("locationProvider", "3");
        LocationCaptureActivity refused =
                Robolectric.buildActivity(LocationCaptureActivity.class, signInIntent(false)).setup().get();
        // This fix is far from both work locations; without force allowed, the screen finishes
        // cancelled and shows the bundle's failure message as a toast.
        simulate(fix("fused", 19.0760, 72.8777));
        assertTrue(idleUntil(refused::isFinishing));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals(" You are not near your work location, cannot sign in", ShadowToast.getTextOfLatestToast());

        // Allowed to force: the employee is asked, and Yes signs in where they are (the device's
        // last fix reaches the new screen).
        LocationCaptureActivity forced =
                Robolectric.buildActivity(LocationCaptureActivity.class, signInIntent(true)).setup().get();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button accepts the force, so the result carries forceCheckIn true and the
        // far fix's latitude.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(forced::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(forced).getResultCode());
        Intent result = shadowOf(forced).getResultIntent();
        assertTrue(result.getBooleanExtra("forceCheckIn", false));
        assertEquals(19.0760, LocationCaptureActivity.getLocationFromIntent(result).getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void checkInAtACustomerWithoutCoordinatesAsksToForce() throws Exception {
        locationOn();
        settings("locationProvider", "3");
        Intent intent = signInIntent(true);
        // With LAT_LNG removed there are no coordinates to compare against, so action 3 with force
        // allowed asks whether to force.
        intent.removeExtra("LAT_LNG");
        intent.putExtra("currentAction", 3);
        intent.putExtra("showLatLngInfo", true);
        Robolectric.buildActivity(LocationCaptureActivity.class, intent).setup();
        simulate(fix("fused", 19.0760, 72.8777));

        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Customer doesn't have location, so do you want to do the force check-in/check-out?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void noFixBeforeTheTimeoutCancelsWhenALocationIsRequired() throws Exception {
        locationOn();
        // locationRequired 2 with a 15 s timeout means the screen counts down while waiting, and
        // cancels if no fix comes in time.
        settings("locationProvider", "3", "locationRequired", "2", "locationTimeoutForActivity", "15");
        LocationCaptureActivity activity =
                Robolectric.buildActivity(LocationCaptureActivity.class, signInIntent(false)).setup().get();
        // At 10 s into the 15 s timeout, the countdown reads 4 seconds and the screen is still
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Please wait for up to 4 seconds...",
                ((TextView) activity.findViewById(R.id.time_remaining_text_view)).getText().toString());
        assertFalse(activity.isFinishing());

        // Six more seconds, 16 s in all, passes the timeout, and the screen finishes with
        // RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
