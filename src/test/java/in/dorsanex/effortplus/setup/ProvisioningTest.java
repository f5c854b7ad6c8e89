package in.dorsanex.effortplus.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import in.dorsanex.effortplus.AppTest;
import in.dorsanex.effortplus.HomeActivity;
import in.dorsanex.effortplus.LoginActivity;
import in.dorsanex.effortplus.ProvisionActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 and 2: a fresh install provisions the phone, then offers how to start. */
public class ProvisioningTest extends AppTest {

    @Test
    public void registeredPhoneIsProvisionedAndLaunchesTheApp() throws Exception {
        setImei(REGISTERED_IMEI);
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        View actions = activity.findViewById(R.id.actionsLayout);
        assertTrue(idleUntil(() -> actions.getVisibility() == View.VISIBLE));

        PreferenceStore prefs = PreferenceStore.getInstance(app);
        assertEquals(REGISTERED_IMEI, prefs.getString("code"));
        assertEquals("101", prefs.getString("employeeId"));

        Button launchApp = activity.findViewById(R.id.dontSendButton);
        launchApp.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", prefs.getString("quick_tour_done"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownPhoneIsSentToLogin() throws Exception {
        setImei("490154203237518");
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
