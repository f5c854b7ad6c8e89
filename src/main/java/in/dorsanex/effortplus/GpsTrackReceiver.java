/*
 * Handles location-update broadcasts that carry a Location under
 * LocationManager.KEY_LOCATION_CHANGED, and only while both location settings are enabled. A
 * non-null location is saved through AppUtils.saveLocation. A null location, while GPS or network
 * is on, counts as a failure through LocationDao.recordFailure, keyed by the stored provider type.
 * Below three failures the code retries, and from the third failure on it shows an error
 * notification instead. Updates are dropped while a sync runs with the network available, and any
 * Throwable is logged to the database rather than rethrown.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.provider.EffortProvider;

public class GpsTrackReceiver extends BroadcastReceiver {
  /**
   * Holds the count returned by recordFailure; a value of 3 or more switches from retrying to
   * showing the error notification.
   */
  private int failureCount = 0;
  private LocationManager locationManager;
  /**
   * Parsed from the string preference "locationProvider", default "3"; a non-numeric stored value
   * throws NumberFormatException, which the Throwable handler below catches.
   */
  private int locationProviderType;
  private PreferenceStore preferences;

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean featureEnabled = AppUtils.isSettingEnabled(EffortProvider.LOCATION_FEATURE, context);
    boolean modulesEnabled = AppUtils.isSettingEnabled(EffortProvider.LOCATION_MODULE,context);
    LocationDao trackRepository = LocationDao.getInstance(context);
    preferences = PreferenceStore.getInstance(context);
    if (featureEnabled && modulesEnabled) {
      EffortApplication.logToDbIfEnabled("GpsTrackReceiver", "In onReceive.");
      try {
        boolean hasLocationExtra = intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);

        if (hasLocationExtra) {
          // The update is skipped only when a sync is running and the network is also available;
          // with a sync running but no network, the location is still processed.
          if (SyncService.isSyncRunning()) {
            if (AppUtils.isNetworkAvailable(context.getApplicationContext())) {
              return;
            }
          }
          EffortApplication.logToDbIfEnabled("GpsTrackReceiver", "Has location extra.");
          final Location location =
              (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);

          EffortApplication.logToDbIfEnabled("wakeservice", "gps track reciever " + location);
          if (location == null) {
            locationProviderType = Integer.parseInt(preferences.getString(
                "locationProvider", "3"));
            locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off, no failure is recorded and nothing is retried; only the log
            // line below runs.
            if (gpsEnabled || networkEnabled) {
              failureCount = trackRepository.recordFailure(locationProviderType);
              // Example: recordFailure returning 1 or 2 leads to retryLocation, while returning 3
              // shows the notification instead of retrying.
              if (failureCount >= 3) {
                AppUtils.showLocationErrorNotification(context, context.getResources().
                    getString(R.string.app_name) + " App couldn't capture the device location. Please follow the basic steps.\n1. Check if the location is getting captured in another app, like Google Maps. \n2. Turn off location services and turn it on\n3. Turn off location services and turn it on from outdoors\n4. Restart the device");
              } else {
                AppUtils.retryLocation(context);
              }
            }
            EffortApplication.logToDbIfEnabled("GpsTrackReceiver",
                "Location is null. Not doing further processing.");

          } else {
            // Successful location update received. Save the location to DB.
            AppUtils.saveLocation(context.getApplicationContext(), location, true,
                1, null, null);

            // Only a log entry is written when unsynced non-track records exist; nothing else
            // happens in this branch.
            if (trackRepository.hasUnsyncedNonTracks()) {
              EffortApplication.logToDbIfEnabled("sync_log: ",
                  "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
            }

          }

        }

      } catch (Throwable t) {
        // Because Throwable is caught, errors as well as exceptions end here, including a parse
        // failure of the provider type.
        EffortApplication.logToDbIfEnabled("GpsTrackReceiver",
            "Caught throwable: " + t.toString());
      }
    }
  }
}
