package in.dorsanex.effortplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dorsanex.effortplus.server.EffortServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, not a test of the suite (surefire leaves it out): starts the company server's
 * replacement on this machine, points the app at it, runs the launcher activity, ProvisionActivity,
 * under Robolectric (the application class first, as Android does) and prints what the screen
 * shows once provisioning has answered. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        EffortServer server = EffortServer.start(Integer.getInteger("port", 0));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The phone: its IMEI is one the company registered (-Dimei=... for another device).
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf(app.getSystemService(TelephonyManager.class)).setImei(0, System.getProperty("imei", "358240051111110"));
            app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                    .putString("server_base_url", server.getBaseUrl()).commit();
            ActivityController<ProvisionActivity> controller = Robolectric.buildActivity(ProvisionActivity.class).setup();
            Activity activity = controller.get();
            View actions = activity.findViewById(R.id.actionsLayout);
            for (int i = 0; i < 300 && (actions == null || actions.getVisibility() != View.VISIBLE); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Server: " + server.getBaseUrl());
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
