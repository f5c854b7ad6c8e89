package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.File;

/**
 * The application (the manifest's android:name). Its start-up initializes WorkManager, which
 * nothing else does in this build. It holds the app-wide state the screens share (theme colour,
 * the visible activity, the network restriction) and the log calls: every line goes to logcat,
 * and the database variants also to the db_logs table while the {@code dbLoggingEnabled} setting
 * is "true" (callers switch it on around the checks they want kept). Its start-up also runs the
 * device check ({@link #checkDevice}).
 */
public class EffortApplication extends Application {

    private static final String TAG = "EffortApplication";

    /** Sync runs at most this often when the setting gives no usable frequency. */
    private static final int DEFAULT_SYNC_FREQUENCY_MINUTES = 15;

    /** Request code of the tracking fixes LocationManager sends to GpsTrackReceiver. */
    private static final int TRACK_FIX_REQUEST = 7;

    /** The theme colour name the screens pick their styles by ("Default", "Red", ...); never null. */
    public static String themeColor = "Default";

    private static EffortApplication instance;
    private static String currentActivityName;
    private static boolean activityVisible;
    private static boolean networkRestricted;
    private static String pendingAction;

    /** The outcome of checking one field's value. */
    public enum ValidationResult {
        ValidWithData,
        ValidWithoutData,
        Invalid
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            WorkManager.initialize(this, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // A second application object in one process (as tests create) keeps the first
            // WorkManager.
            Log.w(TAG, "WorkManager already initialized");
        }
        checkDevice(this);
    }

    /** Where an su binary usually lies on a rooted device. */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};

    /** Apps that grant root (Magisk, SuperSU, Superuser, KingRoot) or hide it (RootCloak, Hide My Root). */
    private static final String[] ROOT_PACKAGES = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.noshufou.android.su", "com.koushikdutta.superuser", "com.kingroot.kinguser",
            "com.devadvance.rootcloak", "com.devadvance.rootcloakplus", "com.amphoras.hidemyroot"};

    /**
     * The device check the screens enforce (BaseActivity.isDeviceCompromised), run at the app's
     * start and whenever another account's database becomes the active one: rooted when an su
     * binary lies on a usual path or the build is signed with test keys, dangerous apps when a
     * root-granting or root-hiding app is installed.
     */
    public static void checkDevice(Context context) {
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String path : SU_PATHS) {
            rooted |= new File(path).exists();
        }
        boolean dangerous = false;
        for (String packageName : ROOT_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                dangerous = true;
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // not on this device
            }
        }
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        preferences.putString("key_is_this_device_rooted", String.valueOf(rooted));
        preferences.putString("key_dangerous_apps_installed_on_this_device", String.valueOf(dangerous));
    }

    /** The running application; null before its onCreate. */
    public static EffortApplication getInstance() {
        return instance;
    }

    /** Sync frequency in milliseconds for a setting in minutes (0 or less: 15 minutes). */
    public static long getSyncFrequency(int minutes) {
        return (minutes > 0 ? minutes : DEFAULT_SYNC_FREQUENCY_MINUTES) * 60L * 1000L;
    }

    /**
     * The network type of the device's data connection (TelephonyManager.NETWORK_TYPE_*), or -1
     * when it can't be read.
     */
    public int getSignalStrength() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return -1;
        }
        try {
            return telephonyManager.getDataNetworkType();
        } catch (SecurityException e) {
            return -1;
        }
    }

    // ---- the visible activity

    public static void setCurrentActivityName(String name) {
        currentActivityName = name;
    }

    /** The name of the resumed activity, as registered on resume; null when none is. */
    public static String getCurrentActivityName() {
        return currentActivityName;
    }

    /** Called from onResume: an activity of the app is in front again. */
    public static void activityResumed() {
        activityVisible = true;
    }

    /** Called from onPause: the activity leaves the front. */
    public static void activityPaused(Activity activity) {
        activityPaused(activity, "");
    }

    /**
     * Called from onPause by screens that register under their class name plus a suffix (one
     * per form spec, for instance); the registration is cleared when it is this activity's.
     */
    public static void activityPaused(Activity activity, String suffix) {
        activityVisible = false;
        String name = activity.getClass().getName() + (suffix == null ? "" : suffix);
        if (name.equals(currentActivityName)) {
            currentActivityName = null;
        }
    }

    public static void setNetworkRestricted(boolean restricted) {
        networkRestricted = restricted;
    }

    /** Whether network use is restricted for this run (set after an offline PIN validation). */
    public static boolean isNetworkRestricted() {
        return networkRestricted;
    }

    /** The check-in action waiting for its location result; null when none is. */
    public static void setPendingAction(String action) {
        pendingAction = action;
    }

    // ---- tracking

    /**
     * Re-arms the periodic tracking fixes that LocationManager sends to GpsTrackReceiver: the
     * old request is removed and, while tracking is enabled, made again every trackFrequency ms
     * (default 10 minutes) from the provider the company uses (network when locationProvider is
     * "5", as LocationCaptureActivity reads it; else GPS).
     */
    public static void resetTrackingAlarms() {
        if (instance == null) {
            return;
        }
        Context context = instance.getApplicationContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        PendingIntent fixes = PendingIntent.getBroadcast(context, TRACK_FIX_REQUEST,
                new Intent(context, GpsTrackReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        manager.removeUpdates(fixes);
        if (!AppUtils.isTrackingEnabled(context)) {
            return;
        }
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        long frequency = preferences.getLong("trackFrequency", 600000L);
        String provider = "5".equals(preferences.getString("locationProvider", "3"))
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            manager.requestLocationUpdates(provider, frequency, 0f, fixes);
        } catch (SecurityException | IllegalArgumentException e) {
            logToDbIfEnabled(TAG, "tracking fixes not requested: " + e);
        }
    }

    /**
     * Restarts the tracking client: the old one is disconnected and, while tracking is enabled, a
     * new one connects with FusedLocationHandler, or GpsTrackHandler when the company asks for GPS
     * (locationProvider "4", "GPS+"), as its callbacks; the handler requests the updates once
     * connected.
     */
    public static void resetTrackingService() {
        if (instance == null) {
            return;
        }
        Context context = instance.getApplicationContext();
        if (FusedLocationHandler.apiClient != null) {
            FusedLocationHandler.FusedLocationCallback callback = FusedLocationHandler.getInstance(context).callback;
            if (callback != null) {
                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(callback);
            }
            FusedLocationHandler.apiClient.disconnect();
            FusedLocationHandler.apiClient = null;
        }
        if (GpsTrackHandler.googleApiClient != null) {
            GpsTrackHandler gpsHandler = GpsTrackHandler.getInstance(context);
            if (gpsHandler.callback != null) {
                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(gpsHandler.callback);
            }
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsHandler);
            GpsTrackHandler.googleApiClient.disconnect();
            GpsTrackHandler.googleApiClient = null;
        }
        if (!AppUtils.isTrackingEnabled(context)) {
            return;
        }
        if ("4".equals(PreferenceStore.getInstance(context).getString("locationProvider", "3"))) {
            GpsTrackHandler.googleApiClient = newClient(context, GpsTrackHandler.getInstance(context));
            GpsTrackHandler.googleApiClient.connect();
            return;
        }
        FusedLocationHandler.apiClient = newClient(context, FusedLocationHandler.getInstance(context));
        FusedLocationHandler.apiClient.connect();
    }

    /** A location client with the handler as its callbacks (kept before it connects: they read it). */
    private static <H extends GoogleApiClient.ConnectionCallbacks & GoogleApiClient.OnConnectionFailedListener>
            GoogleApiClient newClient(Context context, H handler) {
        return new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(handler)
                .addOnConnectionFailedListener(handler)
                .build();
    }

    // ---- logging

    /** A line for logcat only. */
    public static void logMessage(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /** A line for logcat, and for the db_logs table while database logging is switched on. */
    public static void logToDbIfEnabled(String tag, String message) {
        logMessage(tag, message);
        if (instance == null) {
            return;
        }
        try {
            if ("true".equals(PreferenceStore.getInstance(instance).getString("dbLoggingEnabled"))) {
                writeLog(AppComponents.getInstance(instance).writeSession(), tag, message);
            }
        } catch (RuntimeException e) {
            // Logging never breaks the caller.
            Log.w(TAG, "db log failed", e);
        }
    }

    /**
     * As {@link #logToDbIfEnabled(String, String)}, written through the caller's session, so the
     * line joins the transaction the caller has open.
     */
    public static void logToDbWith(String tag, String message, DbSession session) {
        logMessage(tag, message);
        if (instance == null || session == null) {
            return;
        }
        try {
            if ("true".equals(PreferenceStore.getInstance(instance).getString(session, "dbLoggingEnabled"))) {
                writeLog(session, tag, message);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "db log failed", e);
        }
    }

    private static void writeLog(DbSession session, String tag, String message) {
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("message", message);
        values.put("log_time", DateUtils2.getCurrentDateTime());
        session.insert("db_logs", null, values);
    }
}
