package in.dorsanex.effortplus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Captures the device's location for a form or one of its fields (AdvancedFormSearchActivity:
 * extras purpose, 4 for the form, and for_id, the form's or the value's local id): it stores a
 * location record that waits for a fix, listens to the providers the setting locationProvider
 * allows, and hands every fix to LocationUpdateServiceForForm, which fills in the waiting records
 * and broadcasts LOCATION_FINALIZED. It stops once no record waits any more, or when the form's
 * capture times out (LOCATION_TIMED_OUT).
 */
public class LocationCaptureService extends Service implements LocationListener {

    private static final String TAG = "LocationCaptureService";
    private static final int PURPOSE_FORM = 4;
    /** LocationUpdateServiceForForm's job id and class (started by name). */
    private static final int UPDATE_JOB_ID = 1000;
    private static final String UPDATE_SERVICE = "in.dorsanex.effortplus.LocationUpdateServiceForForm";
    /** How long it listens at most, whatever happens. */
    private static final long MAX_LISTEN_MILLIS = 5 * 60 * 1000L;

    private LocationManager locationManager;
    private final List<String> providers = new ArrayList<String>();
    private Handler handler;

    private final BroadcastReceiver doneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopWhenNothingWaits();
        }
    };

    private final Runnable giveUp = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        IntentFilter filter = new IntentFilter("in.dorsanex.effortplus.LOCATION_FINALIZED");
        filter.addAction("in.dorsanex.effortplus.LOCATION_TIMED_OUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(doneReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !intent.hasExtra("for_id")) {
            stopWhenNothingWaits();
            return START_NOT_STICKY;
        }
        int purpose = intent.getIntExtra("purpose", PURPOSE_FORM);
        long forId = intent.getLongExtra("for_id", 0L);
        boolean gps = useProvider(LocationManager.GPS_PROVIDER);
        boolean network = useProvider(LocationManager.NETWORK_PROVIDER);

        FormEntryRecord record = new FormEntryRecord();
        record.setPurpose(purpose);
        record.setForId(forId);
        if (purpose == PURPOSE_FORM) {
            record.setLocalFormId(forId);
        }
        record.setGpsPending(gps);
        record.setNetworkPending(network);
        record.setFusedPending(false);
        record.setCapturePending(true);
        record.setLocationFinalized(false);
        record.setDirty(true);
        record.setCreatedTime(new Date());
        LocationDao.getInstance(getApplicationContext()).save(record);
        EffortApplication.logToDbIfEnabled(TAG, "waiting for a location for purpose " + purpose + ", id " + forId);

        listen(gps, network);
        handler.removeCallbacks(giveUp);
        handler.postDelayed(giveUp, MAX_LISTEN_MILLIS);
        return START_NOT_STICKY;
    }

    /**
     * Whether the setting locationProvider lets the provider be used (3 any, 1 both, 4 GPS only,
     * 5 network only) and the device has it switched on.
     */
    private boolean useProvider(String provider) {
        String setting = PreferenceStore.getInstance(getApplicationContext()).getString("locationProvider", "3");
        boolean allowed = LocationManager.GPS_PROVIDER.equals(provider) ? !"5".equals(setting) : !"4".equals(setting);
        return allowed && locationManager != null && locationManager.isProviderEnabled(provider);
    }

    private void listen(boolean gps, boolean network) {
        try {
            if (gps && !providers.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (network && !providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            EffortApplication.logToDbIfEnabled(TAG, "no location permission: " + e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent work = new Intent();
        work.putExtra("location", location);
        JobIntentService.enqueueWork(getApplicationContext(), new ComponentName(this, UPDATE_SERVICE),
                UPDATE_JOB_ID, work);
        // The update service stores the fix on the main thread after it returns: look again then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopWhenNothingWaits();
            }
        }, 2000L);
    }

    private void stopWhenNothingWaits() {
        if (LocationDao.getInstance(getApplicationContext()).getLastUnfinalizedLocation() == null) {
            stopSelf();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        providers.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doneReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
