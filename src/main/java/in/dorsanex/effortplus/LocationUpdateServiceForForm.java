/*
 * Takes a location fix delivered in a work Intent and writes it onto stored form-entry location
 * records that are still waiting for a fix from the same provider ("fused", "gps" or "network").
 * onHandleWork first refreshes the location-error notification from the stored failure count, then
 * requires the authenticated and activated settings and drops fixes that arrive too soon after the
 * newest waiting record, using the static lastSkippedLocationTime. It then passes the fix to the
 * update method for its provider. That method loads the unfinalized records up to the fix time,
 * fills them in and marks whether they are finalizable; when none are found, it calls the matching
 * stop method. After saving, it broadcasts LOCATION_FINALIZED when a form is waiting and enqueues
 * SendTracksService.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * This deals with check, populate and finalize data in tables for each provider(Fused, Gps, and Network).
 */
public class LocationUpdateServiceForForm extends JobIntentService {

    private LocationDao locationRepository;
    /**
     * Parsed from a settings string that defaults to "3"; it is used only to look up the stored
     * failure count.
     */
    private int locationProvider;
    private LocationManager locationManager;
    private PreferenceStore settings;
    private FormRepository formRepository;
    /**
     * Reloaded on each run where GPS or network is enabled; a value of 3 or more shows the error
     * notification.
     */
    private int locationErrorCount = 0;
    /**
     * Static, so the value carries over between work runs in the same process; 0 means no fix is
     * currently being held back as skipped.
     */
    public static long lastSkippedLocationTime;

    /**
     * JobIntentService runs queued work one item at a time in onHandleWork on a background thread;
     * the job id 1000 must be the same on every enqueue for this class.
     */
    static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(
                context,
                LocationUpdateServiceForForm.class,
                1000,
                work);
    }

    /**
     * The three stop methods differ only in their log text and make the same
     * AppUtils.stopLocationUpdates call.
     */
    private void stopFusedReceiver() {
        // The flag defaults to false, so updates stop unless it was set; the same flag governs the
        // fused and network receivers as well as GPS.
        boolean keepListening = settings.getBoolean("keepListeningForGpsUpdates", false);
        if (!keepListening) {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "Forcefully stopped fused receiver (no more locations to be updated).");
            AppUtils.stopLocationUpdates(getApplicationContext(), true);
        } else {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "Not stopping fused receiver because of keepListeningForGpsUpdates flag");
        }
    }

    private void stopGpsReceiver() {
        boolean keepListening = settings.getBoolean("keepListeningForGpsUpdates", false);
        if (!keepListening) {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "Forcefully stopped gps receiver (no more locations to be updated).");
            AppUtils.stopLocationUpdates(getApplicationContext(), true);
        } else {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "Not stopping gps receiver because of keepListeningForGpsUpdates flag");
        }
    }

    private void stopNetworkReceiver() {
        boolean keepListening = settings.getBoolean("keepListeningForGpsUpdates", false);
        if (!keepListening) {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "Forcefully stopped network receiver (no more locations to be updated).");
            AppUtils.stopLocationUpdates(getApplicationContext(), true);
        } else {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "Not stopping network receiver because of keepListeningForGpsUpdates flag");
        }
    }

    private List<FormEntryRecord> updateFusedLocations(Location location, boolean isFinalizable) {
        // Records are matched against the fix time formatted by DateUtils2.formatDateTime. Only a
        // null result stops the receiver; an empty list runs the loop zero times and leaves
        // updates running.
        List<FormEntryRecord> visitList = locationRepository.getUnfinalizedFusedLocations(DateUtils2.formatDateTime(new Date(location.getTime())));
        if (visitList == null) {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "No unfinalized fused locations.");
            stopFusedReceiver();
        } else {
            for (int i = 0; i < visitList.size(); i++) {
                FormEntryRecord entryRecord = visitList.get(i);
                EffortApplication.logToDbIfEnabled("LocationUpdateService", "Updating location " + entryRecord.getLocalId() + " with received fused location.");
                AppUtils.populateLocation(entryRecord, "fused", location, false, true, getApplicationContext());
                entryRecord.setFinalizable(isFinalizable);
                // Unlike the GPS and network variants, this one saves each record here, and
                // onHandleWork saves the returned list a second time.
                locationRepository.save(entryRecord);
                EffortApplication.logToDbIfEnabled("LocationUpdateService", "Saved fused location: " + entryRecord.toString());
            }
        }
        return visitList;
    }

    private List<FormEntryRecord> updateGpsLocations(Location location, boolean isFinalizable) {
        // Same query-and-populate flow as the fused variant, but records are not saved here;
        // onHandleWork saves the returned list.
        List<FormEntryRecord> visitList = locationRepository.getUnfinalizedGpsLocations(DateUtils2.formatDateTime(new Date(location.getTime())));
        if (visitList == null) {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "No unfinalized gps locations.");
            stopGpsReceiver();
        } else {
            for (int i = 0; i < visitList.size(); i++) {
                FormEntryRecord entryRecord = visitList.get(i);
                EffortApplication.logToDbIfEnabled("LocationUpdateService", "Updating location " + entryRecord.getLocalId() + " with received gps location.");
                AppUtils.populateLocation(entryRecord, "gps", location, false, true, getApplicationContext());
                entryRecord.setFinalizable(isFinalizable);
                // At this point the record has only been changed in memory; it is persisted by the
                // caller after this method returns.
                EffortApplication.logToDbIfEnabled("LocationUpdateService", "Saved gps location: " + entryRecord.toString());
            }
        }
        return visitList;
    }

    private List<FormEntryRecord> updateNetworkLocations(Location location, boolean isFinalizable) {
        List<FormEntryRecord> visitList = locationRepository.getUnfinalizedNetworkLocations(DateUtils2.formatDateTime(new Date(location.getTime())));
        if (visitList == null) {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "No unfinalized network locations.");
            stopNetworkReceiver();
        } else {
            for (int i = 0; i < visitList.size(); i++) {
                FormEntryRecord entryRecord = visitList.get(i);
                EffortApplication.logToDbIfEnabled("LocationUpdateService", "Updating location " + entryRecord.getLocalId() + " with received network location.");
                AppUtils.populateLocation(entryRecord, "network", location, false, true, getApplicationContext());
                entryRecord.setFinalizable(isFinalizable);
                EffortApplication.logToDbIfEnabled("LocationUpdateService", "Saved network location: " + entryRecord.toString());
            }
        }
        return visitList;
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // The flags are read before the location-error check, so the notification is still
        // refreshed when the user is not authenticated or activated.
        boolean isAuthenticated = AppUtils.isSettingEnabled(EffortProvider.AUTHENTICATED_FLAG, getApplicationContext());
        boolean isActivated = AppUtils.isSettingEnabled(EffortProvider.ACTIVATED_FLAG, getApplicationContext());
        locationRepository = LocationDao.getInstance(getApplicationContext());
        settings = PreferenceStore.getInstance(getApplicationContext());
        formRepository = FormRepository.getInstance(getApplicationContext());

        // initialize provider to use
        locationProvider = Integer.parseInt(settings.getString("locationProvider", "3"));

        // check provider status
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // If both GPS and network are off, the notification is neither shown nor cancelled, so its
        // current state stays as it is.
        if (gpsProviderEnabled || networkProviderEnabled) {
            locationErrorCount = locationRepository.getLocationFailureCount(locationProvider);
            // For example, a stored failure count of 3 shows the message, while a count of 2
            // cancels any notification already showing.
            if (locationErrorCount >= 3) {
                String msg = this.getApplicationContext().getResources().getString(R.string.app_name) + " App couldn't capture the device location." +
                        " Please follow the basic steps.\n1. Check if the location is getting captured in another app, like Google Maps. " +
                        "\n2. Turn off location services and turn it on\n3. Turn off location services and turn it on from outdoors\n4. Restart the device";
                AppUtils.showLocationErrorNotification(getApplicationContext(), msg);
            } else {
                AppUtils.cancelLocationErrorNotification(getApplicationContext());
            }
        }

        if (!(isAuthenticated && isActivated)) {
            return;
        }

        // Each missing-input case only logs and returns, so no receiver is stopped and no record
        // is touched.
        if (intent == null || !intent.hasExtra("location")) {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "Location missing.");
            return;
        }

        Location newLocation = (Location) intent.getParcelableExtra("location");
        if (newLocation == null) {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "Location is null.");
            return;
        }

        // The newest waiting record serves two roles: it decides whether any record needs a fix at
        // all, and its creation time is the reference for the 10-second skip below.
        FormEntryRecord lastEntryRecord = locationRepository.getLastUnfinalizedLocation();
        if ("gps".equals(newLocation.getProvider())) {
            // The GPS fix time is saved even when the fix is later skipped or no record is
            // waiting; a JSONException from saving it is ignored.
            try {
                AppUtils.saveGpsFixTime(settings, new Date(newLocation.getTime()), getApplicationContext());
            } catch (JSONException me) {
                // eat it.
            }
        }

        // Computed once from the provider name and applied to every record this fix updates.
        boolean isFinalizable = AppUtils.canFinalizeLocation(settings, newLocation.getProvider());
        // With nothing waiting, only the receiver for this fix's provider is stopped; a fix from
        // any other provider just returns.
        if (lastEntryRecord == null) {
            if ("fused".equals(newLocation.getProvider())) {
                stopFusedReceiver();
            } else if ("gps".equals(newLocation.getProvider())) {
                stopGpsReceiver();
            } else if ("network".equals(newLocation.getProvider())) {
                stopNetworkReceiver();
            }
            return;
        }

        // skip locations received within 10 seconds of the record's time, unless one was already skipped earlier
        Date recordTime = lastEntryRecord.getCreatedTime();
        // Trace with the record created at T. A fix at T+4s with lastSkipped 0 stores T+4s and
        // returns. A fix at T+8s is 4s after lastSkipped, so it returns. A fix at T+15s is outside
        // the window and is processed. A fix dated before T has a negative difference and also
        // falls in the window. A record time in the future disables skipping. A fix inside the
        // window whose time is 10s or more past lastSkipped falls through and is processed.
        if (recordTime.getTime() <= System.currentTimeMillis() && (newLocation.getTime() - recordTime.getTime() < 10 * 1000L)) {
            EffortApplication.logToDbIfEnabled("LocationUpdateService", "Returning from this, Not updating");
            if (lastSkippedLocationTime > 0L && newLocation.getTime() - lastSkippedLocationTime < 10 * 1000L) {
                return;
            }
            if (lastSkippedLocationTime == 0L) {
                lastSkippedLocationTime = newLocation.getTime();
                return;
            }
        }
        // Reached only when the fix is processed; the reset lets the next close-timed fix be held
        // back once again.
        lastSkippedLocationTime = 0L;

        AppUtils.saveLastKnownLocation(getApplicationContext(), newLocation);

        // Fetching nearby customers...

        String lat = settings.getString("nearbyLatitude");
        // The stored nearby coordinates are passed together with the new fix, but only when
        // nearByCustomer is on.
        String lng = settings.getString("nearbyLongitude");

        if (settings.getBoolean("nearByCustomer", false)) {
            AppUtils.fetchNearbyCustomers(getApplicationContext(), lat, lng,
                    newLocation.getLatitude(), newLocation.getLongitude());
        }


        // A provider other than the three names leaves this null, so nothing is saved, broadcast
        // or enqueued for records.
        List<FormEntryRecord> entryRecords = null;
        if ("fused".equals(newLocation.getProvider())) {
            entryRecords = updateFusedLocations(newLocation, isFinalizable);
        } else if ("gps".equals(newLocation.getProvider())) {
            entryRecords = updateGpsLocations(newLocation, isFinalizable);
        } else if ("network".equals(newLocation.getProvider())) {
            entryRecords = updateNetworkLocations(newLocation, isFinalizable);
        }

        // save the updated records before the broadcasts and the SendTracksService enqueue below
        if (entryRecords != null) {
            // This loop is the only save for GPS and network records.
            for (FormEntryRecord entryRecord : entryRecords) {
                locationRepository.save(entryRecord);
            }
        }

        // The manual nearby broadcast carries the new coordinates whether or not any record was
        // updated.
        if (locationRepository.isNearbyFetchRequested()) {
            Intent nearbyIntent = new Intent("in.dorsanex.effortplus.FETCH_NEARBY_MANNUAL_DONE");
            nearbyIntent.putExtra("latitude", newLocation.getLatitude());
            nearbyIntent.putExtra("longitude", newLocation.getLongitude());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(nearbyIntent);
        }

        // Both branches send the same LOCATION_FINALIZED broadcast, so either a form waiting for a
        // location or the locationWaitProgressOpenInForm flag triggers it. SendTracksService is
        // enqueued whenever at least one record was updated, even if no broadcast was sent.
        if(entryRecords != null && entryRecords.size() > 0){
            if (formRepository.hasFormAwaitingLocation()) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("in.dorsanex.effortplus.LOCATION_FINALIZED"));
            }
            else if(settings.getBoolean("locationWaitProgressOpenInForm",false)){
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("in.dorsanex.effortplus.LOCATION_FINALIZED"));
            }
            Intent sendTracksIntent = new Intent(this, SendTracksService.class);
            SendTracksService.enqueueWork(getApplicationContext(), sendTracksIntent);
        }
        // This branch only writes a log entry.
        if (locationRepository.hasUnsyncedNonTracks()) {
            EffortApplication.logToDbIfEnabled("sync_log: ", "SyncService calling from LocationUpdateService due to it has unsynced non tracks");
        }
    }
}
