/*
 * Receives tracking location fixes and saves them. The handler is one process-wide instance. When
 * the Google API client connects, onConnected reads the tracking interval from preferences. It
 * asks LocationManager for one GPS fix, delivered to onLocationChanged, and registers a new
 * FusedLocationCallback with the fused provider after removing the previous one. Both paths treat
 * a fix the same way: a non-null location is saved through AppUtils.saveLocation. For a null one,
 * when GPS or network is enabled, the handler shows a notification after three or more recorded
 * failures and otherwise asks for a retry. The fix handlers depend on dataStore and settings,
 * which onConnected sets.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;

public class GpsTrackHandler implements
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, LocationListener {


    /* Client used to interact with Google Play services */
    public static com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    /**
     * getInstance creates the instance on first use and replaces appContext on every call, so the
     * most recent caller's context is the one used later.
     */
    private static GpsTrackHandler instance = null;
    private static Context appContext = null;
    public PreferenceStore settings;
    public LocationDao dataStore;

    private LocationManager locationManager;
    /**
     * failureCount and providerType are refreshed from the store and preferences each time a null
     * fix arrives.
     */
    private int failureCount = 0;
    private int providerType;
    /** The callback the fused fixes go to, until the tracking client is reset (EffortApplication). */
    public FusedLocationCallback callback;

    private GpsTrackHandler() {
    }

    public static GpsTrackHandler getInstance(Context context) {
        if (instance == null) {
            instance = new GpsTrackHandler();
        }
        appContext = context;
        return instance;
    }

    /*
     * Called by Location Services when the request to connect the client
     * finishes successfully. At this point, you can request the current
     * location or start periodic updates
     */
    @Override
    public void onConnected(Bundle bundle) {
        EffortApplication.logMessage("GPSTrackClientHandler", "Connected to location client.");
        dataStore = LocationDao.getInstance(appContext);
        settings = PreferenceStore.getInstance(appContext);
        if (googleApiClient != null && googleApiClient.isConnected()) {
            EffortApplication.logMessage("GPSTrackClientHandler", "google api client called");
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(100);
            // The default is 600000 ms, ten minutes. Interval and fastest interval are set equal,
            // so fused fixes should arrive no more often than that.
            long trackInterval = PreferenceStore.getInstance(appContext)
                    .getLong("trackFrequency", 600000L);
            locationRequest.setInterval(trackInterval);
            locationRequest.setFastestInterval(trackInterval);
            Intent intent = new Intent(EffortApplication.getInstance().getApplicationContext(), FusedTrackReceiver.class);
            boolean trackingEnabled = AppUtils.isSettingEnabled(EffortProvider.TRACKING_SETTING, appContext);
            boolean locationEnabled = AppUtils.isSettingEnabled(EffortProvider.LOCATION_SETTING, appContext);

            // Updates are requested only when both the tracking and location settings are on.
            if (trackingEnabled && locationEnabled) {
                EffortApplication.logToDbIfEnabled("GPSTrackClientHandler", "In onReceive.");
                try {
                    // Returning here skips removal as well as registration, so any fused callback
                    // registered earlier stays active.
                    if (SyncService.isSyncRunning() && AppUtils.shouldSkipDuringSync(appContext)) {
                        return;
                    }
                    LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                    // A null looper means the fix is delivered on the calling thread's looper, to
                    // onLocationChanged.
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                    // The old callback is removed before a new one is registered and stored, so
                    // repeated connections do not stack callbacks.
                    if (callback != null) {
                        com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(EffortApplication.getInstance().getApplicationContext()).removeLocationUpdates(callback);
                    }
                    com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(EffortApplication.getInstance().getApplicationContext()).requestLocationUpdates(locationRequest, callback = new FusedLocationCallback(), null);
                    EffortApplication.logMessage("GPSTrackClientHandler", "Requested GPS(Fused) location updates (for tracking).");
                } catch (Exception e) {
                    // Any exception from the requests is logged and not rethrown.
                    EffortApplication.logMessage("GPSTrackClientHandler", "In GPS onConnected, exception : " + e);
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failure and suspension are only logged; no retry is started here.
        EffortApplication.logMessage("GPSTrackClientHandler", "Connection to location client failed.");

    }

    @Override
    public void onConnectionSuspended(int i) {
        EffortApplication.logMessage("GPSTrackClientHandler", "onConnectionSuspended : " + i);

    }


    /**
     * Inner class, so it reads and updates the handler's settings, dataStore and failure fields.
     */
    public class FusedLocationCallback extends com.google.android.gms.location.LocationCallback {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                EffortApplication.logMessage("GPSTrackClientHandler", "In FusedCallback, onLocationResult: received null locationResult from fused location client");
                return;
            }
            // Only the newest location of a batch is handled.
            Location location = locationResult.getLastLocation();
            if (location == null) {
                // The provider type is read from preferences, with "3" as the default.
                providerType = Integer.parseInt(settings.getString("locationProvider", "3"));
                locationManager = (LocationManager) EffortApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = false;
                boolean network_enabled = false;

                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // With both providers disabled, the failure count is not checked and only the log
                // line below is written.
                if (gps_enabled || network_enabled) {
                    failureCount = dataStore.getLocationFailureCount(providerType);
                    // Three or more stored failures show the notification; a count of 2, for
                    // example, triggers another retry instead.
                    if (failureCount >= 3) {
                        String toastMessage = EffortApplication.getInstance().getApplicationContext().getResources().getString(R.string.app_name) + " App couldn't capture the device location. Please follow the basic steps." +
                                "\n1. Check if the location is getting captured in another app, like Google Maps. " +
                                "\n2. Turn off location services and turn it on" +
                                "\n3. Turn off location services and turn it on from outdoors" +
                                "\n4. Restart the device";
                        AppUtils.showLocationErrorNotification(EffortApplication.getInstance().getApplicationContext(), toastMessage);

                    } else {
                        AppUtils.retryLocation(EffortApplication.getInstance().getApplicationContext());
                    }
                }
                EffortApplication.logMessage("GPSTrackClientHandler", "Location is null. Not doing further processing.");
                return;
            } else {
                EffortApplication.logMessage("GPSTrackClientHandler", "save track called " + location.toString());
                AppUtils.saveLocation(
                        EffortApplication.getInstance().getApplicationContext().getApplicationContext(), location,
                        true, 1, null,
                        null);

                // When unsynced non-track records exist, a note is written to the sync log.
                boolean isUnsyncedNonTrackTransactionsPresent = dataStore.hasUnsyncedNonTracks();
                if (isUnsyncedNonTrackTransactionsPresent) {
                    EffortApplication.logMessage("sync_log: ",
                            "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
                }

            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Mirrors the fused callback for the single GPS fix. It needs settings and dataStore,
        // which onConnected sets before requesting the fix.
        if (location == null) {

            providerType = Integer.parseInt(settings.getString("locationProvider", "3"));
            locationManager = (LocationManager) EffortApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gps_enabled || network_enabled) {
                failureCount = dataStore.getLocationFailureCount(providerType);
                if (failureCount >= 3) {
                    String toastMessage = EffortApplication.getInstance().getApplicationContext().getResources().getString(R.string.app_name) + " App couldn't capture the device location. Please follow the basic steps." +
                            "\n1. Check if the location is getting captured in another app, like Google Maps. " +
                            "\n2. Turn off location services and turn it on" +
                            "\n3. Turn off location services and turn it on from outdoors" +
                            "\n4. Restart the device";
                    AppUtils.showLocationErrorNotification(EffortApplication.getInstance().getApplicationContext(), toastMessage);

                } else {
                    AppUtils.retryLocation(EffortApplication.getInstance().getApplicationContext());
                }
            }
            EffortApplication.logMessage("GPSTrackClientHandler", "Location is null. Not doing further processing.");
            return;

        } else {
            EffortApplication.logMessage("GPSTrackClientHandler", "save track called " + location.toString());
            AppUtils.saveLocation(
                    EffortApplication.getInstance().getApplicationContext().getApplicationContext(), location,
                    true, 1, null,
                    null);

            boolean isUnsyncedNonTrackTransactionsPresent = dataStore.hasUnsyncedNonTracks();
            if (isUnsyncedNonTrackTransactionsPresent) {
                EffortApplication.logMessage("sync_log: ",
                        "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
            }
        }

    }

    /**
     * These provider callbacks defer to LocationListener's default implementations.
     */
    @Override
    public void onProviderDisabled(String provider) {
        LocationListener.super.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        LocationListener.super.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LocationListener.super.onStatusChanged(provider, status, extras);
    }

}
