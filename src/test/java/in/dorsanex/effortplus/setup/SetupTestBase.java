package in.dorsanex.effortplus.setup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.AppTest;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The setup tests' base: the app's local broadcasts as they are sent, and a phone provisioned for
 * Asha Rao (company.json) by the first sync, as ProvisionActivity starts it.
 */
abstract class SetupTestBase extends AppTest {

    protected PreferenceStore prefs;

    /** The local broadcasts the app sent since {@link #listen(String...)}. */
    protected final List<Intent> broadcasts = new ArrayList<Intent>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    protected PreferenceStore prefs() {
        if (prefs == null) {
            prefs = PreferenceStore.getInstance(app);
        }
        return prefs;
    }

    /** Records the local broadcasts of these actions from now on. */
    protected void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Lets the screens' background tasks end within their test (their results would otherwise
     * reach the next test's main looper), then stops recording.
     */
    @After
    public void finishBackgroundTasks() throws InterruptedException {
        finishTasks();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Runs the screens' background tasks (and those their results start) to their end. */
    protected static void finishTasks() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            CountDownLatch queued = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            queued.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first recorded broadcast of the action, waiting for it (null if none came). */
    protected Intent awaitBroadcast(String action) throws InterruptedException {
        idleUntil(() -> find(action) != null);
        return find(action);
    }

    private Intent find(String action) {
        for (Intent intent : new ArrayList<Intent>(broadcasts)) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Asha's phone provisioned and synced once (the device code is stored first, as ProvisionActivity does). */
    protected void provisionAndSync() throws InterruptedException {
        prefs().putString("code", REGISTERED_IMEI);
        listen("in.dorsanex.effortplus.SYNC_DONE");
        AppUtils.startSync(app, false, true, "fromProvisionAct");
        Intent done = awaitBroadcast("in.dorsanex.effortplus.SYNC_DONE");
        assertTrue("the first sync ended", done != null && !done.hasExtra("code") && !done.hasExtra("description"));
        broadcasts.clear();
    }
}
