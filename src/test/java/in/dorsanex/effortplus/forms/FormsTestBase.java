package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.effortplus.AppTest;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.BackgroundFileTransferService;
import in.dorsanex.effortplus.LocationCaptureActivity;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.json.JSONObject;
import org.robolectric.Robolectric;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Forms tests start from a phone the provisioning sync has set up (specs, forms and customers down). */
public abstract class FormsTestBase extends AppTest {

    /**
     * Lets the screen work: runs the main looper, delayed posts included (the clock moves on), while
     * background tasks finish, until the condition holds or ten seconds have passed.
     */
    protected static boolean settle(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Lets the screen work for a second (delayed posts and background tasks). */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Restarts the server's replacement with its data file plus these records (a JSON object of
     * arrays, appended to the file's arrays of the same name), and points the app at it.
     */
    protected void serveWith(String records) throws Exception {
        restartServerWith(new JSONObject(records));
    }

    /** Provisions Asha Rao's phone as the app does and waits for the first sync to end. */
    protected PreferenceStore provision() throws Exception {
        setImei(REGISTERED_IMEI);
        // The device id ProvisionActivity stores before its first sync.
        PreferenceStore.getInstance(app).putString("code", REGISTERED_IMEI);
        List<Intent> done = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent);
            }
        }, new IntentFilter(SyncService.ACTION_SYNC_DONE));
        AppUtils.startSync(app, false, true, "test");
        assertTrue(idleUntil(() -> !done.isEmpty()));
        assertNull(String.valueOf(done.get(0).getExtras()), done.get(0).getStringExtra("description"));
        PreferenceStore prefs = PreferenceStore.getInstance(app);
        assertNotNull(prefs.getString("employeeId"));
        return prefs;
    }

    /** The label of the form field whose label (or hint) starts with the text (null when none is shown; not the title). */
    private static View label(View view, String label) {
        if (view instanceof TextInputLayout && String.valueOf(((TextInputLayout) view).getHint()).startsWith(label)) {
            return view;
        }
        if (view instanceof TextView && !(view instanceof EditText) && !(view instanceof Button)
                && ((TextView) view).getText().toString().startsWith(label)) {
            return view;
        }
        if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = label(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a form field (its label's group and the input beside it), by the label's text. */
    protected static ViewGroup row(Activity activity, String label) {
        View found = label(activity.findViewById(android.R.id.content), label);
        return found == null ? null : (ViewGroup) found.getParent().getParent();
    }

    /** The input of a form field: the text box of a hinted field, else the view after the label. */
    protected static TextView input(Activity activity, String label) {
        View found = label(activity.findViewById(android.R.id.content), label);
        if (found instanceof TextInputLayout) {
            return ((TextInputLayout) found).getEditText();
        }
        return (TextView) ((ViewGroup) found.getParent().getParent()).getChildAt(1);
    }

    /** Types into a field as a user does: focus on it, type, move on. */
    protected static void type(Activity activity, String label, String text) {
        EditText input = (EditText) input(activity, label);
        input.requestFocus();
        input.setText(text);
        input.clearFocus();
    }

    /**
     * Runs the location capture the screen started (a GPS fix is at hand) and hands its result
     * back to the screen, as Android does.
     */
    protected void captureLocation(Activity caller, Intent started) throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationCaptureActivity capture = Robolectric.buildActivity(LocationCaptureActivity.class, started).setup().get();
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 12.9716, 77.5946));
        assertTrue(settle(capture::isFinishing));
        shadowOf(caller).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        settle();
    }

    /** Runs the transfer service the app started (as Android runs it) until it is done. */
    protected void runStartedTransfer() throws Exception {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("BackgroundFileTransferService was not started", started);
        } while (!BackgroundFileTransferService.class.getName().equals(started.getComponent().getClassName()));
        BackgroundFileTransferService service = Robolectric.buildService(BackgroundFileTransferService.class, started)
                .create().startCommand(0, 1).get();
        // An IntentService works on its own thread and stops itself when done.
        assertTrue(idleUntil(() -> shadowOf(service).isStoppedBySelf()));
        settle();
    }
}
