/*
 * Checks behaviour every screen shares, using AppSettingsActivity and ProvisionActivity as hosts.
 * Local broadcasts open the sync progress screen or show a sync error dialog, but only while a
 * screen is resumed. The launcher turns the device away when its build tags include test-keys or
 * when a listed package is installed. On creation the screen also applies the company theme and
 * the secure-window and keep-screen-on flags, and prompts about developer settings.
 * EffortApplication.themeColor is static and outlives a test, so the @After method sets it back to
 * "Default".
 */
package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.AppSettingsActivity;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.ProvisionActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SyncInProgressActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Jobs 74 and 84: what every screen (BaseActivity) does: sync progress and errors, and its guards. */
public class ScreenGuardsTest extends TrackingTest {

    @After
    public void defaultTheme() {
        EffortApplication.themeColor = "Default";
    }

    private ActivityController<AppSettingsActivity> screen() {
        // setup runs create, start and resume, so receivers tied to the resumed state are live
        // when broadcasts arrive.
        return Robolectric.buildActivity(AppSettingsActivity.class).setup();
    }

    private void localBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so the
        // looper is idled to deliver before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aLargeSyncOpensItsProgressAndASyncErrorIsShownWhileTheScreenIsUp() throws Exception {
        ActivityController<AppSettingsActivity> controller = screen();
        localBroadcast(new Intent("in.dorsanex.effortplus.ACTION_HUGE_AMOUNT_OF_SYNC_DATA_PROCESSING")
                .putExtra("in.dorsanex.effortplus.EXTRA_SYNC_TYPE", "sync"));
        // The progress screen is started from the application context, hence read from the app's
        // shadow and launched with FLAG_ACTIVITY_NEW_TASK.
        Intent progress = shadowOf(app).getNextStartedActivity();
        assertEquals(SyncInProgressActivity.class.getName(), progress.getComponent().getClassName());
        assertEquals("sync", progress.getStringExtra("in.dorsanex.effortplus.EXTRA_SYNC_TYPE"));
        assertTrue((progress.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        List<String> done = new ArrayList<String>();
        // Registered before the error arrives so it records what the dialog's OK button sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent.getAction());
            }
        }, new IntentFilter("in.dorsanex.effortplus.SYNC_DONE"));
        localBroadcast(new Intent("SyncExceptionAction").putExtra("exceptionCaughtFromSync", "org.json.JSONException: bad answer"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("org.json.JSONException: bad answer",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking OK sends SYNC_DONE exactly once.
        assertEquals("[in.dorsanex.effortplus.SYNC_DONE]", done.toString());

        // In the background the screen no longer reacts.
        controller.pause();
        // After pause, the same broadcast starts nothing, so the screen's receivers are no longer
        // active.
        localBroadcast(new Intent("in.dorsanex.effortplus.ACTION_HUGE_AMOUNT_OF_SYNC_DATA_PROCESSING"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The launcher screen of the app started anew (a new process: the application first). */
    private ProvisionActivity startApp() {
        // Re-running the application's onCreate mimics a fresh process, so startup checks see the
        // current build tags and installed packages.
        app.onCreate();
        return Robolectric.buildActivity(ProvisionActivity.class).setup().get();
    }

    @Test
    public void aRootedOrCompromisedDeviceIsTurnedAway() throws Exception {
        setImei(REGISTERED_IMEI);
        // Robolectric's device (build tags "robolectric", no root apps) passes the check.
        assertFalse(startApp().isFinishing());

        // Tags that include test-keys make the launcher finish and send the user to the home
        // screen with a toast.
        ShadowBuild.setTags("release-keys,test-keys");
        ProvisionActivity rooted = startApp();
        assertTrue(rooted.isFinishing());
        Intent home = shadowOf(rooted).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("It seems your device is rooted."));

        // Tags go back to release-keys so that only the installed package causes the second
        // refusal.
        ShadowBuild.setTags("release-keys");
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(magisk);
        ProvisionActivity compromised = startApp();
        assertTrue(compromised.isFinishing());
        assertTrue(shadowOf(compromised).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Potentially dangerous apps found on your device."));
    }

    @Test
    public void theScreenFollowsTheCompanysThemeAndPrivacyAndTheDevicesSettings() throws Exception {
        // Set before the screen is built, because the theme is applied as the activity is created.
        EffortApplication.themeColor = "Green";
        settings("restrictScreenshotCapture", "true");
        // A value of 1 turns on "Don't keep activities", which the screen detects on creation.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        AppSettingsActivity screen = screen().get();

        TypedValue primary = new TypedValue();
        screen.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        // With resolveRefs true, data holds the final colour int, which can be compared directly
        // with the green resource.
        assertEquals(ContextCompat.getColor(app, R.color.primary_green), primary.data);
        int flags = screen.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // "Don't keep activities" is on: the user is sent to the developer settings.
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The positive button opens the system developer settings.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
