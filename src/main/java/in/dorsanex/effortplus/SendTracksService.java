package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import in.dorsanex.effortplus.y3.LocationDao;

/**
 * Sends the recorded track points to the server once new fixes are stored
 * (LocationUpdateServiceForForm enqueues it): the track points are rows of locations that the
 * sync uploads, so it asks for a sync when some wait, the network is up and none is running.
 * isRunning is cleared by the screens' "Interrupt sync" as the other background senders' flags
 * are.
 */
public class SendTracksService extends JobIntentService {

    private static final int JOB_ID = 1003;

    /** True while a run is deciding whether to send. */
    public static volatile boolean isRunning;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SendTracksService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Context context = getApplicationContext();
        isRunning = true;
        try {
            if (LocationDao.getInstance(context).getPendingTrackCount() == 0
                    || !AppUtils.isNetworkAvailable(context) || AppUtils.isSyncInProgress(context)) {
                return;
            }
            if (isRunning) {
                AppUtils.requestSync(context, "SendTracksService");
            }
        } finally {
            isRunning = false;
        }
    }
}
