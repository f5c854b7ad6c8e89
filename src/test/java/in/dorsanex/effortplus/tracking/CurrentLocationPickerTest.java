/*
 * Drives CurrentLocationPickerActivity under Robolectric through its Sign In, Sign Out and Current
 * Location actions. Each test checks the outcome in preferences, the active work record, the
 * events and locations tables, started intents and toasts. Screens are built by open, which keeps
 * every controller so closeScreens can take each through pause, stop and destroy after the test. A
 * screen that finishes mid-test is taken out of that list first. noClientYet clears the activity's
 * static client before each test, because a static field would otherwise keep an earlier test's
 * value in the same JVM.
 */
package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import android.widget.Button;

import in.dorsanex.effortplus.CurrentLocationPickerActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.model.WorkRecord;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.RecordRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 66 and 67: the map picker signs the employee in and out, and shows and shares where they are. */
public class CurrentLocationPickerTest extends TrackingTest {

    /**
     * Controllers in the order open built them; the sign-in test relies on its first screen being
     * at index 0 when it removes it.
     */
    private final List<ActivityController<CurrentLocationPickerActivity>> screens =
            new ArrayList<ActivityController<CurrentLocationPickerActivity>>();

    /** A new process: no tracking client of an earlier screen. */
    @Before
    public void noClientYet() {
        // The field is static, so without this a client set by an earlier test's screen would
        // carry into this one.
        CurrentLocationPickerActivity.googleApiClient = null;
    }

    /**
     * setup takes the activity through create, start, resume and visible, so the returned screen
     * is live and ready for fixes and clicks.
     */
    private CurrentLocationPickerActivity open(String action) {
        Intent intent = new Intent(app, CurrentLocationPickerActivity.class).setAction(action);
        ActivityController<CurrentLocationPickerActivity> screen =
                Robolectric.buildActivity(CurrentLocationPickerActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The screens go as Android ends them. */
    @After
    public void closeScreens() {
        // Every screen still listed reaches destroy, so none outlives its test.
        for (ActivityController<CurrentLocationPickerActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * The options items sit on the layout's Toolbar, so the tests read and trigger menu actions
     * through its Menu.
     */
    private static Menu menu(CurrentLocationPickerActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void signInWithPhotoThenSignOutRecordTheDayAndItsPlaces() throws Exception {
        provision();
        locationOn();
        // Camera permission, one front-facing camera and mounted external storage are set up
        // because captureImageAtStartWork is true and the sign-in has to take and save a photo.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        settings("captureImageAtStartWork", "true", "working", "false");

        CurrentLocationPickerActivity signInScreen = open("Sign In");
        // The map was opened: a type 2 event of the employee (server id 101).
        assertTrue(idleUntil(() -> !rows("SELECT * FROM events WHERE type = 2").isEmpty()));
        assertEquals(1, rows("SELECT * FROM events WHERE type = 2 AND employee_id = 101").size());
        Button signIn = signInScreen.findViewById(R.id.signInButton);
        assertEquals("Sign In", signIn.getText().toString());
        // The button stays disabled until a fix arrives, and the test waits for it to become
        // enabled before clicking.
        simulate(fix("gps", 12.9716, 77.5946));
        assertTrue(idleUntil(signIn::isEnabled));
        signIn.performClick();
        assertTrue(idleUntil(signInScreen::isFinishing));
        // The finished sign-in screen is ended here and removed from the list, so closeScreens
        // does not destroy it a second time.
        screens.remove(0).pause().stop().destroy();

        PreferenceStore preferences = PreferenceStore.getInstance(app);
        assertTrue(preferences.getBoolean("working", false));
        WorkRecord day = RecordRepository.getInstance(app).getActiveRecord();
        // The active record's id matches the one stored under startWorkForId.
        assertEquals(Long.valueOf(preferences.getString("startWorkForId")), day.getId());
        String photo = day.toContentValues(null).getAsString("image_path");
        // The photo is saved under external storage, in a folder named after the app, with a
        // signin- prefix.
        assertTrue(photo, photo.startsWith(Environment.getExternalStorageDirectory() + "/"
                + app.getString(R.string.app_name) + "/signin-"));
        assertTrue(new File(photo).isFile());
        // The sign-in fix (latitude 12.9716) is stored against the day's record under purpose 50.
        List<String> signInPlace = rows("SELECT latitude FROM locations WHERE purpose = 50 AND work_record_id = " + day.getId());
        assertEquals("[latitude=12.9716]", signInPlace.toString());

        // The new fix arrives before the sign-out screen opens, so a single idle is enough before
        // the click. The purpose 60 row then holds 12.9352, not the sign-in latitude.
        simulate(fix("gps", 12.9352, 77.6245));
        CurrentLocationPickerActivity signOutScreen = open("Sign Out");
        // Sign-out uses the same button id as sign-in; the label follows the intent's action.
        Button signOut = signOutScreen.findViewById(R.id.signInButton);
        assertEquals("Sign Out", signOut.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        signOut.performClick();
        assertTrue(idleUntil(signOutScreen::isFinishing));

        // The default of true means this check passes only if working was actually written as
        // false, not merely left missing.
        assertFalse(preferences.getBoolean("working", true));
        assertEquals(null, RecordRepository.getInstance(app).getActiveRecord());
        assertEquals("[latitude=12.9352]",
                rows("SELECT latitude FROM locations WHERE purpose = 60 AND work_record_id = " + day.getId()).toString());
    }

    @Test
    public void currentLocationIsShownSharedAndRefreshed() throws Exception {
        provision();
        locationOn();
        CurrentLocationPickerActivity screen = open("Current Location");
        assertEquals("Current location", screen.getSupportActionBar().getTitle().toString());
        // In Current Location mode the sign button is gone and the title is set for that mode.
        assertEquals(View.GONE, screen.findViewById(R.id.signInButton).getVisibility());
        simulate(fix("gps", 12.9716, 77.5946));
        // The share item stays hidden until a fix exists, so its becoming visible shows that the
        // fix arrived.
        assertTrue(idleUntil(() -> menu(screen).findItem(R.id.shareLocation).isVisible()));

        menu(screen).performIdentifierAction(R.id.shareLocation, 0);
        // Sharing goes through a chooser, so the send intent is read from its EXTRA_INTENT. Its
        // text is a map query built from the fix's latitude and longitude.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://maps.google.com/maps?q=12.9716,77.5946", share.getStringExtra(Intent.EXTRA_TEXT));
        // Directions-to uses the fix as the destination (the daddr parameter).
        screen.findViewById(R.id.directionsToButton).performClick();
        assertEquals("https://maps.google.com/maps?daddr=12.9716,77.5946",
                shadowOf(screen).getNextStartedActivity().getDataString());

        // Customers off the map; a refresh takes the next fix.
        menu(screen).performIdentifierAction(R.id.customersItem, 0);
        // The customers item turns the setting off; it is stored as the string false.
        assertEquals("false", PreferenceStore.getInstance(app).getString("showCustomerPlacesInMap"));
        // After a refresh, the next fix replaces the old one: directions-from now starts at
        // 12.9352,77.6245 (the saddr parameter).
        menu(screen).performIdentifierAction(R.id.refreshLocation, 0);
        simulate(fix("gps", 12.9352, 77.6245));
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.directionsFromButton).performClick();
        assertEquals("https://maps.google.com/maps?saddr=12.9352,77.6245",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void signInAwayFromTheWorkLocationIsRefused() throws Exception {
        provision();
        locationOn();
        // The proximity check is mandatory, but no work location is defined, so the click is
        // refused with a toast.
        settings("working", "false", "nearWorkLocationMandatoryCheck", "true");
        CurrentLocationPickerActivity screen = open("Sign In");
        Button signIn = screen.findViewById(R.id.signInButton);
        simulate(fix("gps", 12.9716, 77.5946));
        assertTrue(idleUntil(signIn::isEnabled));
        signIn.performClick();

        assertEquals("Your work location is not defined, please contact your manager", ShadowToast.getTextOfLatestToast());
        // After the refusal the screen stays open and the button stays enabled for another try. No
        // purpose 50 row is written and working stays false.
        assertFalse(screen.isFinishing());
        assertTrue(signIn.isEnabled());
        assertTrue(rows("SELECT * FROM locations WHERE purpose = 50").isEmpty());
        assertFalse(PreferenceStore.getInstance(app).getBoolean("working", false));
    }
}
