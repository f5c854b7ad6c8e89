package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.LocationDao;

/**
 * Each broadcast asks for the last known fused location, then either saves it as a track or, when
 * it is null, either warns the user or retries.
 */
public class FusedTrackReceiver extends BroadcastReceiver {
    private int failureCount = 0;
    private LocationManager locationManager;
    private int locationProvider;
    private PreferenceStore appSettings;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        EffortApplication.logToDbIfEnabled("FusedTrackReceiver", "In onReceive.");
        final LocationDao trackRepository = LocationDao.getInstance(context);
        appSettings = PreferenceStore.getInstance(context);
        // The broadcast is kept alive until the location callback below has done its work.
        final PendingResult pendingResult = goAsync();
        try {
            // The broadcast is skipped only when a sync is running and location is blocked at the
            // same time.
            if (SyncService.isSyncRunning() && AppUtils.shouldSkipDuringSync(context.getApplicationContext())) {
                pendingResult.finish();
                return;
            }

            EffortApplication.logToDbIfEnabled("FusedTrackReceiver", "Has location extra.");
            EffortApplication.logToDbIfEnabled("wakeservice", "fused track reciever " + (Object) null);

            // The callback body runs once the location task succeeds, so the catch below covers
            // only the checks and the listener registration.
            LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location == null) {
                        // The provider setting defaults to "3" and must be numeric, or parseInt
                        // throws inside the callback.
                        locationProvider = Integer.parseInt(appSettings.getString("locationProvider", "3"));
                        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        boolean isGPSReady = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean isNetworkReady = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        // With neither GPS nor network enabled, there is no alert and no retry,
                        // only the log line.
                        if (isGPSReady || isNetworkReady) {
                            failureCount = trackRepository.getLocationFailureCount(locationProvider);
                            // Three or more recorded failures for this provider show the alert;
                            // fewer trigger another capture attempt.
                            if (failureCount >= 3) {
                                String alertMsg = context.getResources().getString(R.string.app_name) + " App couldn't capture the device location. Please follow the basic steps.\n1. Check if the location is getting captured in another app, like Google Maps. \n2. Turn off location services and turn it on\n3. Turn off location services and turn it on from outdoors\n4. Restart the device";
                                AppUtils.showLocationErrorNotification(context, alertMsg);
                            }
                            else {
                                AppUtils.retryLocation(context);
                            }
                        }
                        EffortApplication.logToDbIfEnabled("FusedTrackReceiver", "Location is null. Not doing further processing.");
                    }
                    else {
                        EffortApplication.logToDbIfEnabled("FusedTrackReceiver", "save track called " + location.toString());
                        AppUtils.saveLocation(context.getApplicationContext(), location, true, 1, null, null);
                        // Unsynced non-track data is only logged here; no sync is started.
                        if (trackRepository.hasUnsyncedNonTracks()) {
                            EffortApplication.logToDbIfEnabled("sync_log: ", "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
                        }
                    }
                    pendingResult.finish();
                }
            });
        } catch (Throwable t) {
            EffortApplication.logToDbIfEnabled("FusedTrackReceiver", "Caught throwable in thread: " + t.toString());
            pendingResult.finish();
        }
    }
}
