/*
 * On any broadcast, reschedules the works notification through AppUtils with the application
 * context and a false flag, ignoring the intent's contents.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionableWorksNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context= context.getApplicationContext();
        AppUtils.scheduleWorksNotification(context,false);
    }
}
