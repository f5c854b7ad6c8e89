package in.dorsanex.effortplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import in.dorsanex.effortplus.server.EffortServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's Robolectric tests: each test gets the company server's replacement on a free
 * port with the app pointed at it, a WorkManager that runs work at once, and a fresh process as
 * far as the app's singletons go (they are cleared after each test, as a new process would).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Asha Rao's registered phone in the server's company.json. */
    protected static final String REGISTERED_IMEI = "358240051111110";
    /** A phone the server's records don't know. */
    protected static final String NEW_PHONE = "490154203237518";

    private static List<Field> singletons;

    protected Application app;
    protected EffortServer server;

    @Before
    public void startAppTest() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = EffortServer.start(0);
        app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                .putString("server_base_url", server.getBaseUrl()).commit();
        Executor direct = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    @After
    public void endAppTest() throws Exception {
        server.stop();
        WorkManagerImpl.setDelegate(null);
        for (Field field : singletons()) {
            field.set(null, null);
        }
        // JobIntentService, LocalBroadcastManager and FileProvider keep, per process, what the first
        // Application gave them (its JobScheduler, its context, its folders), and a form screen may
        // have paused the background sync: the next test starts as a new process would.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        SyncService.syncEnabled = true;
    }

    /**
     * Restarts the server's replacement with its data file plus these records (arrays appended to
     * the file's arrays of the same name), and points the app at it.
     */
    protected void restartServerWith(JSONObject records) throws Exception {
        JSONObject data;
        try (InputStream in = EffortServer.class.getResourceAsStream(EffortServer.DEFAULT_DATA)) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Iterator<String> kinds = records.keys(); kinds.hasNext(); ) {
            String kind = kinds.next();
            JSONArray rows = records.getJSONArray(kind);
            JSONArray target = data.optJSONArray(kind);
            if (target == null) {
                data.put(kind, rows);
            } else {
                for (int i = 0; i < rows.length(); i++) {
                    target.put(rows.get(i));
                }
            }
        }
        server.stop();
        server = EffortServer.start(0, new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                .putString("server_base_url", server.getBaseUrl()).commit();
    }

    /** The phone's IMEI, readable as the app reads it. */
    protected void setImei(String imei) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(0, imei);
    }

    /** Runs the main looper until the condition holds (or ten seconds have passed). */
    protected static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The server's record of this kind whose key holds this value, or null. */
    protected JSONObject serverRecord(String kind, String key, String value) {
        try {
            for (JSONObject record : server.getStore().records(kind)) {
                if (value.equals(record.optString(key))) {
                    return record;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file name of the active database (myPreferences/activeDB), or null. */
    protected String activeDatabase() {
        return app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("activeDB", null);
    }

    /** The button under the view showing the text (case aside), or null. */
    protected static Button button(View view, String text) {
        if (view instanceof Button && text.equalsIgnoreCase(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the LocationCaptureActivity the home screen started (rc 123) with a GPS fix, and hands its result back. */
    protected Intent captureLocation(MyEffortActivity home, int action, double latitude, double longitude) throws Exception {
        ShadowActivity shadow = shadowOf(home);
        assertTrue(idleUntil(() -> shadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(123, started.requestCode);
        Intent intent = started.intent;
        assertEquals(LocationCaptureActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getIntExtra("currentAction", 0));
        LocationCaptureActivity capture = Robolectric.buildActivity(LocationCaptureActivity.class, intent).setup().get();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix("gps", latitude, longitude));
        assertTrue(idleUntil(capture::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadow.receiveResult(intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        return intent;
    }

    /** The alarms set for the receiver. */
    protected List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            ComponentName component = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (component != null && receiver.getName().equals(component.getClassName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    /** A fix of the provider, taken now. */
    protected static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The app's static fields that hold its own single instance (getInstance singletons). */
    private static synchronized List<Field> singletons() throws Exception {
        if (singletons == null) {
            singletons = new ArrayList<Field>();
            String self = "in/dorsanex/effortplus/EffortApplication.class";
            String url = EffortApplication.class.getClassLoader().getResource(self).toURI().getPath();
            File root = new File(url.substring(0, url.length() - self.length()));
            collect(root, root, singletons);
        }
        return singletons;
    }

    private static void collect(File root, File dir, List<Field> out) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = root.toURI().relativize(file.toURI()).getPath();
            if (file.isDirectory()) {
                if (path.startsWith("in/") || path.startsWith("dayplan/") || path.startsWith("app/")
                        || path.startsWith("commons/")) {
                    collect(root, file, out);
                }
            } else if (path.endsWith(".class") && (path.startsWith("in/dorsanex/") || path.startsWith("dayplan/")
                    || path.startsWith("app/") || path.startsWith("commons/"))) {
                Class<?> type = Class.forName(path.substring(0, path.length() - 6).replace('/', '.'), false,
                        AppTest.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
                        field.setAccessible(true);
                        out.add(field);
                    }
                }
            }
        }
    }
}
