/*
 * Drives the first-run flow under Robolectric. Each test sets the phone's identifier or a stored
 * code, builds ProvisionActivity, and waits with idleUntil until the background provisioning check
 * has changed the screen. It then checks views, stored preferences, started intents and the fake
 * server's store. Started activities come from the shadow's queue: peekNextStartedActivity waits
 * for one without using it up, and getNextStartedActivity takes each intent off exactly once.
 * Preferences are reached through the lazily cached prefs() of SetupTestBase, whose @After hook
 * drains background tasks so one test's results don't reach the next.
 */
package in.dorsanex.effortplus.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import in.dorsanex.effortplus.HomeActivity;
import in.dorsanex.effortplus.LoginActivity;
import in.dorsanex.effortplus.MyEffortActivity;
import in.dorsanex.effortplus.ProvisionActivity;
import in.dorsanex.effortplus.QuickTourActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1–3: a fresh install provisions the phone (ProvisionActivity, the launcher), offers how to
 * start (HomeActivity's hand-off), and takes an account over from another phone.
 */
public class ProvisioningTest extends SetupTestBase {

    @Test
    public void registeredPhoneIsProvisionedAndLaunchesTheApp() throws Exception {
        // With the registered identifier the check succeeds. The wait is needed because the check
        // ends off the main thread, and the actions layout stays hidden until then.
        setImei(REGISTERED_IMEI);
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        View actions = activity.findViewById(R.id.actionsLayout);
        assertTrue(idleUntil(() -> actions.getVisibility() == View.VISIBLE));

        PreferenceStore prefs = PreferenceStore.getInstance(app);
        // Success stores the identifier as "code" and the server's employee id as "employeeId",
        // both in the same PreferenceStore that later screens read.
        assertEquals(REGISTERED_IMEI, prefs.getString("code"));
        assertEquals("101", prefs.getString("employeeId"));

        // The button's label follows the screen's state, as the takeover test shows, so the id
        // dontSendButton alone doesn't say which action it runs; here it launches the app.
        Button launchApp = activity.findViewById(R.id.dontSendButton);
        launchApp.performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be asserted only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Launching directly marks the quick tour as done.
        assertEquals("true", prefs.getString("quick_tour_done"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownPhoneIsSentToLogin() throws Exception {
        setImei("490154203237518");
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so the assertion below still finds the
        // login intent.
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 2, the other button: the dashboard the company chose opens with the quick tour over it. */
    @Test
    public void quickTourButtonOpensTheDashboardWithTheTourOnTop() throws Exception {
        setImei(REGISTERED_IMEI);
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        View actions = activity.findViewById(R.id.actionsLayout);
        assertTrue(idleUntil(() -> actions.getVisibility() == View.VISIBLE));
        TextView details = activity.findViewById(R.id.detailsTextView);
        // Each detail line ends in a newline, including the last, so the expected text ends with
        // "\n".
        assertEquals("Employee Name: Asha Rao\nEmployee ID: AC-101\n", details.getText().toString());

        ((Button) activity.findViewById(R.id.SendButton)).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        // navigationScreen names the dashboard HomeActivity opens. The flags left here (tour not
        // done, helpFromSplash true) are what make HomeActivity start the tour.
        assertEquals("MyEffort", home.getStringExtra("navigationScreen"));
        assertEquals("false", prefs().getString("quick_tour_done"));
        assertEquals("true", prefs().getString("helpFromSplash"));

        // Building HomeActivity from the captured intent replays the hand-off as Android would
        // deliver it.
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Started in this order: the dashboard, then the tour over it (the shadow hands back the latest first).
        assertEquals(QuickTourActivity.class.getName(),
                shadowOf(homeActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MyEffortActivity.class.getName(),
                shadowOf(homeActivity).getNextStartedActivity().getComponent().getClassName());
        // HomeActivity sets the flag to true once it has started the tour, and finishes itself.
        assertEquals("true", prefs().getString("quick_tour_done"));
        assertTrue(homeActivity.isFinishing());
    }

    /** Job 8: the tour HomeActivity opens pages through five images, ignores Back and closes on Skip. */
    @Test
    public void quickTourPagesThroughItsImagesAndClosesOnSkip() throws Exception {
        // Setting the flag to false directly reproduces the state the tour button leaves, without
        // going through ProvisionActivity.
        prefs().putString("quick_tour_done", "false");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("navigationScreen", "MyEffort")).setup().get();
        Intent tourIntent = shadowOf(home).getNextStartedActivity();
        QuickTourActivity tour = Robolectric.buildActivity(QuickTourActivity.class, tourIntent).setup().get();
        ViewPager pager = tour.findViewById(R.id.view_pager);
        // Five pages, one per image, matching the five dots below.
        assertEquals(5, pager.getAdapter().getCount());

        // Selecting page 2, the third page, should mark only dots[2]. The loop expects
        // selected_dot at i == 2 and unselected_dot for the other four, read from the resource
        // each dot's drawable was created from.
        pager.setCurrentItem(2);
        int[] dots = {R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4, R.id.dot5};
        for (int i = 0; i < dots.length; i++) {
            ImageView dot = tour.findViewById(dots[i]);
            assertEquals(i == 2 ? R.drawable.selected_dot : R.drawable.unselected_dot,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }

        // Back counts as ignored because onKeyDown returns false for it and the activity does not
        // start finishing.
        assertFalse(tour.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(tour.isFinishing());
        // Skip is found by its label, through a depth-first search from the content view.
        skipButton((ViewGroup) tour.findViewById(android.R.id.content)).performClick();
        assertTrue(tour.isFinishing());
    }

    /**
     * Depth-first search for the first Button whose text is exactly "Skip"; returns null when the
     * tree holds none. A child group that contains it is searched once to test for the match and
     * again to return it.
     */
    private static Button skipButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // contentEquals compares against the CharSequence getText returns, which need not be a
            // String.
            if (child instanceof Button && "Skip".contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup && skipButton((ViewGroup) child) != null) {
                return skipButton((ViewGroup) child);
            }
        }
        return null;
    }

    /** Job 1's refusals: each code the server answers for a phone leads where the screen says. */
    @Test
    public void refusedPhonesGetWhatTheirCodeCallsFor() throws Exception {
        // Rahul's account has expired (4028), Nisha's is suspended (4037).
        TextView details = provisionRefused("358240054444440");
        // Each refusal code gets its own message; the two phones differ only in the code the
        // server answers.
        assertEquals("We're sorry, but it looks like your account has expired or has been suspended. "
                + "Please contact our support team.", details.getText().toString());
        details = provisionRefused("358240055555550");
        assertEquals("Your account is suspended. Please contact your administrator.", details.getText().toString());

        // Arjun must log in again (4031): the login screen opens.
        prefs().putString("code", "358240056666660");
        // The code is stored directly rather than set through setImei, as in provisionRefused.
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Being sent to login leaves no employeeId stored.
        assertNull(prefs().getString("employeeId"));
    }

    /**
     * Shared path for refusals: stores the code, builds the screen, and waits for the details text
     * to show. It then checks that the action buttons stay gone and nothing was started, and hands
     * the text view back for the caller's message check.
     */
    private TextView provisionRefused(String code) throws InterruptedException {
        prefs().putString("code", code);
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        TextView details = activity.findViewById(R.id.detailsTextView);
        assertTrue(idleUntil(() -> details.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.actionsLayout).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return details;
    }

    /** No server reached, then Refresh without a network: the screen says so and sends nothing. */
    @Test
    public void unreachableServerAndRefreshWithoutNetwork() throws Exception {
        // A server base URL that nothing answers is written to the app's myPreferences file, so
        // the check fails. commit() writes it synchronously, before the activity is built.
        app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                .putString("server_base_url", "http://127.0.0.1:1/").commit();
        setImei(REGISTERED_IMEI);
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        TextView details = activity.findViewById(R.id.detailsTextView);
        assertTrue(idleUntil(() -> details.getVisibility() == View.VISIBLE));
        // Only the start of the message is fixed; the rest may carry the failure's details.
        assertTrue(details.getText().toString().startsWith("Provisioning check failed."));
        assertEquals(View.GONE, activity.findViewById(R.id.actionsLayout).getVisibility());

        // With no active network, Refresh stops at the connectivity check with a toast, so nothing
        // is sent and no employeeId is stored.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals("Please connect to internet.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("employeeId"));
    }

    /**
     * Job 3: Asha's account was moved to another phone; this phone's sync is refused (4019), "No"
     * keeps it so, "Yes" takes the account over and the launch options follow.
     */
    @Test
    public void phoneTakesTheAccountOverFromAnotherPhone() throws Exception {
        // This identifier differs from the deviceCode the server holds for employee 101, which is
        // what makes the sync refuse this phone.
        String thisPhone = "490154203237518";
        prefs().putString("code", thisPhone);
        prefs().putString("employeeId", "101");
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        Button yes = activity.findViewById(R.id.SendButton);
        Button no = activity.findViewById(R.id.dontSendButton);
        // The buttons are relabelled Yes and No once the refusal arrives, so waiting on the label
        // waits for the server's answer.
        assertTrue(idleUntil(() -> "Yes".contentEquals(yes.getText())));
        assertEquals("No", no.getText().toString());
        assertEquals(REGISTERED_IMEI, server.getStore().employee(101).getString("deviceCode"));

        // No only shows a toast; the server's deviceCode stays on the other phone.
        no.performClick();
        assertEquals("Please use your other device for EFFORT.", ShadowToast.getTextOfLatestToast());
        assertEquals(REGISTERED_IMEI, server.getStore().employee(101).getString("deviceCode"));

        // Offline, "Yes" says so and sends nothing.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after the offline attempt.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Counting SyncService's unique work before and after the offline Yes shows that it
        // enqueued no sync.
        int syncs = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncService.TAG).get().size();
        yes.performClick();
        assertEquals("Please connect to internet.", ShadowToast.getTextOfLatestToast());
        assertEquals(syncs, WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncService.TAG).get().size());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Online, Yes moves the deviceCode to this phone and stores a remote sync time. The
        // buttons then become the same launch options a fresh provisioning offers.
        yes.performClick();
        assertTrue(idleUntil(() -> "Launch Quick tour".contentEquals(yes.getText())));
        assertEquals("Launch app", no.getText().toString());
        assertEquals(thisPhone, server.getStore().employee(101).getString("deviceCode"));
        assertFalse(prefs().getString("remoteSyncTime").isEmpty());
    }
}
