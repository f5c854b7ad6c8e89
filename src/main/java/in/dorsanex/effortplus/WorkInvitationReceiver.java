/*
 * Runs a series of checks and returns at the first one that fails. The work entity setting must be
 * on, a running sync may skip the broadcast, notifications must be allowed, and at least an hour
 * must have passed since the stored time. The current time is stored before the invitation count
 * is read, so the hour restarts even when no notification follows.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.provider.EffortProvider;

/**
 * Receiver that shows a work invitation notification, at most once an hour, when invitations are pending.
 */
public class WorkInvitationReceiver extends BroadcastReceiver {

    PreferenceStore settings;
    @Override
    public void onReceive(Context context, Intent intent) {
        if((AppUtils.isSettingEnabled(EffortProvider.WORK_ENTITY,context))) {
            if (SyncService.isSyncRunning() && AppUtils.shouldSkipDuringSync(context.getApplicationContext())) {
                return;
            }

            settings = PreferenceStore.getInstance(context);

            if(!AppUtils.canNotify(context)){
                return;
            }

            // A missing value reads as 0, so the first broadcast always passes the hour check.
            Long lastNotificationTime = settings.getLong("workInvitationLastNotificationTime", 0L);
            // One hour between notifications
            if(System.currentTimeMillis() - lastNotificationTime < 3600000L){
                return;
            }

            settings.putString("workInvitationLastNotificationTime", System.currentTimeMillis() + "");
            // Get invitations count
            Integer invitationsCount = WorkRepository.getInstance(context).getWorkInvitationCount();
            // A null or zero count shows nothing.
            if (invitationsCount!= null && invitationsCount > 0) {
                AppUtils.showWorkInvitationNotification(EffortApplication.getInstance().getApplicationContext());
            }
        }

    }
}
