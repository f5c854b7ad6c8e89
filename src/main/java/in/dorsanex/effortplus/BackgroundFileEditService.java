package in.dorsanex.effortplus;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The background sender of edited files. Nothing in the app starts it (files are uploaded by
 * BackgroundFileTransferService); the form and work screens' "Interrupt sync" clears its running
 * flag together with the other background senders' flags (SendTracksService,
 * BackgroundFileTransferService). isRunning is true from the service's creation to its end.
 */
public class BackgroundFileEditService extends Service {

    /** True while the service runs. */
    public static volatile boolean isRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
