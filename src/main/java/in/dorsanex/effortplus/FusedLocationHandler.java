/*
 * Requests balanced-power fused location updates once the Google API client connects, and saves
 * each delivered fix as a track. getInstance keeps one shared handler and replaces its context on
 * every call. onConnected reads the track interval from preferences, checks the location and GPS
 * settings and the sync state, then swaps any earlier FusedLocationCallback for a new one. The
 * inner callback saves each non-null fix. For a null fix, when a provider is on, it shows a
 * location-error notification after three or more recorded failures and cancels it otherwise.
 */
package in.dorsanex.effortplus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;

/**
 * Requests fused location updates for tracking and saves the received locations.
 */
public class FusedLocationHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static GoogleApiClient apiClient;
    private static FusedLocationHandler instance;
    /**
     * Static and overwritten by each getInstance call, so onConnected works with the context of
     * the most recent caller.
     */
    private static Context appContext;
    /**
     * dataHelper and preferences are filled in onConnected before the callback is registered; the
     * callback reads both, so it depends on that order.
     */
    public LocationDao dataHelper;
    public PreferenceStore preferences;
    /**
     * locationProvider, failureCount and locationManager are scratch values rewritten each time a
     * null fix arrives.
     */
    private int locationProvider;
    private int failureCount = 0;
    private LocationManager locationManager;
    /** The callback the fixes go to, until the tracking client is reset (EffortApplication). */
    public FusedLocationCallback callback;

    private FusedLocationHandler() {
    }

    /**
     * Creates the handler on the first call and returns that same instance afterwards; only the
     * stored context changes.
     */
    public static FusedLocationHandler getInstance(Context context) {
        if (instance == null) {
            instance = new FusedLocationHandler();
        }
        appContext = context;
        return instance;
    }

    @Override
    public void onConnected(Bundle bundle) {
		EffortApplication.logMessage("FusedTrackClientHandler", "Connected to location client.");
        dataHelper = LocationDao.getInstance(appContext);
        preferences = PreferenceStore.getInstance(appContext);
        // Nothing is requested unless apiClient is non-null and apiClient.isConnected() returns true.
        if (apiClient != null && apiClient.isConnected()) {

            EffortApplication.logMessage("FusedTrackClientHandler", "google api client is connected");
            LocationRequest request = new LocationRequest();
            // Balanced power accuracy lets the provider favour battery use over precision; the
            // interval set below controls how often fixes come.
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // The default track frequency is 10 × 60 × 1000 = 600,000 ms, ten minutes. The same
            // value is passed to both setInterval and setFastestInterval.
            long trackFrequency = preferences.getLong("trackFrequency", 10 * 60 * 1000);
			request.setInterval(trackFrequency);
			request.setFastestInterval(trackFrequency);
            Intent intent = new Intent(EffortApplication.getInstance().getApplicationContext(), FusedTrackReceiver.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getBroadcast(EffortApplication.getInstance().getApplicationContext(), 6, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                PendingIntent.getBroadcast(EffortApplication.getInstance().getApplicationContext(), 6, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Updates are requested only when both the location and GPS settings are enabled;
            // otherwise nothing is registered.
            boolean locationState = AppUtils.isSettingEnabled(EffortProvider.LOCATION_SETTING, appContext);
            boolean gpsState = AppUtils.isSettingEnabled(EffortProvider.GPS_SETTING, appContext);

            if (locationState && gpsState) {
                EffortApplication.logToDbIfEnabled("FusedTrackClientHandler", "In onReceive.");
                try {
                    // While a sync runs and AppUtils.shouldSkipDuringSync agrees, it returns
                    // before the removal below, so any earlier callback stays registered and no
                    // new request is made.
                    if (SyncService.isSyncRunning() && AppUtils.shouldSkipDuringSync(appContext)) {
                        return;
                    }
                    // Register the callback for fused location updates
                    if (callback != null) {
                        // Removing the previous callback first keeps a single active request;
                        // without it each reconnect would add another stream of fixes to the same
                        // provider client.
                        com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(EffortApplication.getInstance().getApplicationContext()).removeLocationUpdates(callback);
                    }
                    com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(EffortApplication.getInstance().getApplicationContext()).requestLocationUpdates(request, callback = new FusedLocationCallback(), null);
                } catch (Exception e) {
					// Any exception from the sync checks or the registration is logged and
					// swallowed, so the connection callback never throws.
					EffortApplication.logMessage("FusedTrackClientHandler", "In Fused onConnected, exception : " + e);
                }
            }
			EffortApplication.logMessage("FusedTrackClientHandler", "Requested fused location updates (for tracking).");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
		EffortApplication.logMessage("FusedTrackClientHandler", "onConnectionSuspended : " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
		EffortApplication.logMessage("FusedTrackClientHandler", "Connection to location client failed.");
    }

    /**
     * An inner, non-static class, so it reads the handler's dataHelper, preferences and scratch
     * fields directly.
     */
    public class FusedLocationCallback extends LocationCallback {

        /**
         * Handles location results received from the fused location provider.
         */
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
				EffortApplication.logMessage("FusedTrackClientHandler",
                        "In FusedCallback, onLocationResult: received null locationResult from fused location client");
                return;
            }
            // Only the most recent fix in the result is used, so earlier fixes in a batched result
            // are not saved.
            Location location = locationResult.getLastLocation();
            if ((location) == null) {
                // The provider is stored as a string preference, defaulting to "3"; a non-numeric
                // value throws NumberFormatException.
                locationProvider = Integer.parseInt(preferences.getString("locationProvider", "3"));
                locationManager = (LocationManager) EffortApplication.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // With both the GPS and network providers off, the failure count is not read and
                // the notification is neither shown nor cancelled.
                if (isGPSEnabled || isNetworkEnabled) {
					failureCount = dataHelper.getLocationFailureCount(locationProvider);

                    // The failure count for the configured provider decides the notification: a
                    // count of 2 cancels any shown notification, while 3 or more shows the
                    // troubleshooting message.
                    if (failureCount >= 3) {
                        String alertMsg = EffortApplication.getInstance().getApplicationContext().getResources().getString(R.string.app_name) + " App couldn't capture the device location."
                                + " Please follow the basic steps.\n" +
                                "1. Check if the location is getting captured in another app, like Google Maps. \n" +
                                "2. Turn off location services and turn it on\n" +
                                "3. Turn off location services and turn it on from outdoors\n" +
                                "4. Restart the device";
                        AppUtils.showLocationErrorNotification(EffortApplication.getInstance().getApplicationContext(), alertMsg);
                    } else {
                        AppUtils.cancelLocationErrorNotification(EffortApplication.getInstance().getApplicationContext());
                    }
                }
				EffortApplication.logMessage("FusedTrackClientHandler", "Location is null. Not doing further processing.");
            } else {
				EffortApplication.logMessage("FusedTrackClientHandler", "save track called " + (location).toString());
				AppUtils.saveLocation(EffortApplication.getInstance().getApplicationContext().getApplicationContext(), location, true, 1, null, null);

                if (dataHelper.hasUnsyncedNonTracks()) {
					EffortApplication.logMessage("sync_log: ", "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
                }
            }
        }
    }

}
