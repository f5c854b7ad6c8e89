/*
 * Decides, on each sync alarm broadcast, whether to request a sync. It first returns early when
 * the last attempted sync time is within one sync-frequency interval of now. It goes on only if
 * the sync URI, secure or regular as chosen by isSecureDatabaseEnabled, has records and no sync
 * screen or running sync is detected. An inactive employee is then synced after 24 hours without a
 * local sync. Otherwise a sync is requested right away or once a multiple of the frequency has
 * passed. Any Throwable is only logged.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.Date;

public class SyncAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		EffortApplication.logToDbIfEnabled("SyncAlarmReceiver", "SyncAlarmReceived");

		PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
		AppUtils.setRefreshRequired(context, "SyncAlarmReceiver", false);
		String timeZone = DateUtils2.getCurrentDateTime();
		Date currentDate = DateUtils2.parseDateTime(timeZone);
		// With no stored attempt time this defaults to now, so the difference is 0 and, for a
		// non-negative frequency, the early return below fires.
		Date lastSyncAttemptedDate = DateUtils2.parseDateTime(preferenceStore.getString("last_attempted_sync_time", timeZone));
		long syncFrequency = EffortApplication.getSyncFrequency(AppUtils.getSyncFrequencyPreference(context));

		// The frequency is compared with millisecond differences. Example: last attempt 10:00, now
		// 10:10, frequency 900000 gives 600000 ≤ 900000, so the receiver returns without syncing.
		if (currentDate != null && lastSyncAttemptedDate != null
				&& (currentDate.getTime() - lastSyncAttemptedDate.getTime() <= syncFrequency)) {
			EffortApplication.logMessage("SyncAlarmReceiver", "In onReceive of Sync Alarm Receiver and returning as cond met. "
					+ " currentDate:" + currentDate.getTime() + ", lastSyncAttemptedDate:" + lastSyncAttemptedDate.getTime() + ", syncFrequency :"
					+ syncFrequency);
			return;
		} else if (currentDate != null && lastSyncAttemptedDate != null) {
			EffortApplication.logMessage("SyncAlarmReceiver", "In onReceive of Sync Alarm Receiver and cond not met and dates not null. "
					+ " currentDate:" + currentDate.getTime() + ", lastSyncAttemptedDate:" + lastSyncAttemptedDate.getTime() + ", syncFrequency :"
					+ syncFrequency);
		} else {
			// at least one of the dates is null
			EffortApplication.logMessage("SyncAlarmReceiver", "In onReceive of Sync Alarm Receiver and in else cond. , syncFrequency :" + syncFrequency);
		}
		// If either date failed to parse, the interval gate above is skipped and these checks
		// still run.
		boolean somethingToSync = false;
        if(AppUtils.isSecureDatabaseEnabled()) {
            somethingToSync = AppUtils.hasRecordsToSync(EffortProvider.ALTERNATE_SYNC_URI, context);
        }else{
            somethingToSync = AppUtils.hasRecordsToSync(EffortProvider.SYNC_URI, context);
        }
		if (somethingToSync) {
			try {
				// Both the service flag and isSyncInProgress must hold for a sync to count as
				// running; the progress activity being open is enough on its own.
				if (!(AppUtils.isActivityRunning(context, "in.dorsanex.effortplus.SyncProgressActivity") || (SyncService.isSyncRunning() &&
                        AppUtils.isSyncInProgress(context.getApplicationContext())))) { // Sync is not already running. There is something to be synced and sync is not running
					boolean pendingItems = AppUtils.hasPendingItems(context, true);
					String localSyncTime = preferenceStore.getString("localSyncTime");

					if (preferenceStore.getBoolean("isEmployeeInactive", false)) {
						Date lastSyncDate = DateUtils2.parseDateTime(localSyncTime);
						if(lastSyncDate != null) {
							long lastSyncTime = lastSyncDate.getTime();
							// 86400000 ms is 24 hours. If localSyncTime does not parse, nothing is
							// requested for an inactive employee.
							if (System.currentTimeMillis() - lastSyncTime > 86400000L) {
								EffortApplication.logMessage("SyncAlarmReceiver", "SyncAlaramReceiver_isEmpInActive_true : local sync time: " + localSyncTime);
								AppUtils.requestSync(context.getApplicationContext(), "SyncAlarmReceiverWhenEmpInActive");
							}
						}
					} else {
						int numberOfSyncFrequenciesForSyncWhenNoSyncPending = preferenceStore.getInt("numberOfSyncFrequenciesForSyncWhenNoSyncPending", 0);
						// A multiplier of 0 means every alarm that passes the frequency gate
						// requests a sync.
						if(TextUtils.isEmpty(localSyncTime) || pendingItems || numberOfSyncFrequenciesForSyncWhenNoSyncPending ==0 ) {
							EffortApplication.logToDbIfEnabled("sync_log: ", "local sync time: " + localSyncTime + ", pending items: " + pendingItems);
							AppUtils.requestSync(context.getApplicationContext(),
									"FromSyncAlarmReceiver"); // If localSyncTime is empty  or if there any pending items  then sync.
						} else {
							Date lastSyncDate = DateUtils2.parseDateTime(localSyncTime);
							if(lastSyncDate != null) {
								long lastSyncTime = lastSyncDate.getTime();
								// The int multiplier is widened to long before multiplying.
								// Example: multiplier 4 and frequency 900000 give 3600000, so a
								// last local sync 70 minutes ago triggers a sync.
								if (System.currentTimeMillis() - lastSyncTime > numberOfSyncFrequenciesForSyncWhenNoSyncPending * syncFrequency) {
									EffortApplication.logMessage("sync_log: ", "local sync time: " + localSyncTime + ", pending items: " + pendingItems);
									AppUtils.requestSync(context.getApplicationContext(), "SyncAlarmReceiverWhenSyncFreqMet");
								} else {
									EffortApplication.logToDbIfEnabled("sync_log: ", "Skipping sync, because there are no pending items");
								}
							}
						}
					}

					EffortApplication.logToDbIfEnabled("sync_log: ", "onreceive() in sync alarm receiver");
				}
			} catch (Throwable th) {
				EffortApplication.logToDbIfEnabled("SyncAlarmReceiver", "Caught throwable: " + th.toString());
			}
		}
	}
}
