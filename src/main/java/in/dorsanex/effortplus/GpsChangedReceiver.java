/*
 * Records whether the GPS and network location providers are on whenever a provider-change
 * broadcast arrives. onReceive passes straight to the static handleProviderChange, which does
 * nothing unless both location settings checked through AppUtils.isSettingEnabled are enabled.
 * When both providers are off the event gets status 4 and the location notification may be shown;
 * otherwise the status is 3 and the notification is cleared. The on/off pair is written as JSON
 * and compared with the text stored under "previousLocationProvider", and a LocationEvent is
 * enqueued only when that text has changed, so repeated broadcasts with the same state add no
 * events.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import in.dorsanex.effortplus.y3.EventQueue;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.LocationEvent;
import in.dorsanex.effortplus.provider.EffortProvider;

import org.json.JSONObject;

public class GpsChangedReceiver extends BroadcastReceiver {

  /**
   * Static, so other code can run the same check without a receiver instance; the intent is
   * accepted but not read.
   */
  public static void handleProviderChange(Context context, Intent intent) {
    boolean featureEnabled = AppUtils.isSettingEnabled(EffortProvider.LOCATION_FEATURE, context);
    boolean moduleEnabled = AppUtils.isSettingEnabled(EffortProvider.LOCATION_MODULE,context);
    if (featureEnabled && moduleEnabled) {
        LocationEvent eventAirplaneStatus = new LocationEvent();
        try {
            final LocationManager manager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            JSONObject dataObject = new JSONObject();
            // Only the case where both providers are off leads to status 4; if either one is on,
            // the else branch sets status 3 and clears the notification.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                eventAirplaneStatus.setStatus(4);
                // Both providers are off: show the location notification when airplane mode is on
                boolean isAirplaneMode = AppUtils.isAirplaneModeOn(context);
                if (isAirplaneMode
                        && isAirplaneMode) {
                    int employeeTrackType =
                            PreferenceStore.getInstance(context)
                                    .getInt("empTrackTypeId", 2);
                    boolean isTrackStarted = PreferenceStore.getInstance(context).getBoolean(
                            "working", false);
                  // Track types 1 and 3 show the notification only while the "working" flag is
                  // true. Any other type, including the default 2 when nothing is stored, shows it
                  // whatever that flag is.
                  if (employeeTrackType == 3
                          || employeeTrackType == 1) {
                      if (isTrackStarted) {
                          AppUtils.showLocationNotification(context,
                                  context.getString(R.string.location_services_are_not_enabled_msg));
                      }
                  } else {
                      AppUtils.showLocationNotification(context,
                              context.getString(R.string.location_services_are_not_enabled_msg));
                  }
                }
            } else {
                eventAirplaneStatus.setStatus(3);
                AppUtils.clearLocationNotification(context);
            }
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AppUtils.putJsonString(dataObject, "gps", "on");
            } else {
                AppUtils.putJsonString(dataObject, "gps", "off");
            }
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AppUtils.putJsonString(dataObject, "network", "on");
            } else {
                AppUtils.putJsonString(dataObject, "network", "off");
            }

            // The comparison ignores case. On the first run the stored default "" never matches,
            // so an event is always enqueued then. After that, for example, GPS off with network
            // on produces the same JSON text on every broadcast, and only the first of those
            // broadcasts is queued.
            if (!PreferenceStore.getInstance(context)
                    .getString("previousLocationProvider", "")
                    .equalsIgnoreCase(dataObject.toString())) {
                // The new text becomes the baseline for the comparison on the next broadcast.
                PreferenceStore.getInstance(context)
                        .putString("previousLocationProvider",
                                dataObject.toString());
                eventAirplaneStatus.setDetails("" + dataObject.toString());
                EventQueue.getInstance(context).enqueue(eventAirplaneStatus);
            }
        } catch (Exception exception) {
          // ignored
        }
    }
}

  @Override
  public void onReceive(Context context, Intent intent) {
    handleProviderChange(context, intent);
  }
}
