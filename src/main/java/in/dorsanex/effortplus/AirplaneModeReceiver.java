/*
 * Turns a system broadcast into a queued location event that records the airplane-mode state.
 * onReceive hands straight to the static handleAirplaneMode, which other code can also call
 * directly. Nothing happens unless tracking is enabled in whichever settings store is active. When
 * it is, background services are refreshed and an event with type 10 (airplane mode on) or 11
 * (off) is added to the shared EventQueue.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import in.dorsanex.effortplus.y3.EventQueue;
import in.dorsanex.effortplus.model.LocationEvent;
import in.dorsanex.effortplus.provider.EffortProvider;

public class AirplaneModeReceiver extends BroadcastReceiver {
    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        AirplaneModeReceiver.handleAirplaneMode(context, intent);
    }

    public static void handleAirplaneMode(Context context, Intent intent) {
        boolean shouldQueue;
        // The secure-database flag picks which settings URI is read for the tracking switch.
        if(AppUtils.isSecureDatabaseEnabled()) {
            shouldQueue = AppUtils.isTrackingEnabled(EffortProvider.ALTERNATE_SETTINGS_URI,context);
        } else {
            shouldQueue = AppUtils.isTrackingEnabled(EffortProvider.SETTINGS_URI,context);
        }
        if(shouldQueue) {
            AppUtils.refreshBackgroundServices(context.getApplicationContext());
            try {
                LocationEvent airplaneStatus = new LocationEvent();
                int isAirplaneMode;
                // Up to Jelly Bean the flag is read from Settings.System, and after that from
                // Settings.Global; a missing setting reads as 0, so it is recorded as off.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    isAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
                } else {
                    isAirplaneMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
                }
                if(isAirplaneMode == 1) {
                    airplaneStatus.setType(10);
                } else {
                    airplaneStatus.setType(11);
                }
                EventQueue.getInstance(context.getApplicationContext()).enqueue(airplaneStatus);
            } catch (Exception e) {
            }
        }
    }
}
