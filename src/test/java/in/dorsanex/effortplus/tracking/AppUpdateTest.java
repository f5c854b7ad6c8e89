package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.AppUpdateActivity;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DownloadLatestAPKService;
import in.dorsanex.effortplus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 79: AppUpdateActivity installs the newer app the sync announced, downloading it first. */
public class AppUpdateTest extends TrackingTest {

    @Test
    public void aDownloadedUpdateIsInstalled() throws Exception {
        byte[] apk = "the company's next build".getBytes(StandardCharsets.US_ASCII);
        File file = new File(AppUtils.getApkFilePath(app));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk);
        }
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        settings("versionCode", String.valueOf(AppUtils.getVersionCode(app) + 1), "latestAPKChecksum", md5);

        AppUpdateActivity screen = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        assertEquals("100%", ((TextView) screen.findViewById(R.id.progress_percent)).getText().toString());
        // Back doesn't leave the screen while it updates.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals("App updating please wait...", ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://in.dorsanex.effortplus.fileprovider/", install.getData().toString().substring(0, 46));
    }

    @Test
    public void anUpdateNotYetDownloadedIsFetchedWithItsProgressShown() throws Exception {
        settings("versionCode", String.valueOf(AppUtils.getVersionCode(app) + 1), "latestAPKChecksum", "0123456789abcdef");
        AppUpdateActivity screen = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        JobInfo download = app.getSystemService(JobScheduler.class).getPendingJob(1002);
        assertNotNull(download);
        assertEquals(DownloadLatestAPKService.class.getName(), download.getService().getClassName());

        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_BROADCAST_ACTION")
                        .putExtra("in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_EXTRA", 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, ((ProgressBar) screen.findViewById(R.id.apk_download_progress)).getProgress());
        assertEquals("40/100", ((TextView) screen.findViewById(R.id.progress_number)).getText().toString());
    }

    @Test
    public void anUpToDateAppHasNothingToInstall() {
        settings("versionCode", String.valueOf(AppUtils.getVersionCode(app)));
        AppUpdateActivity screen = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals("Your app is upto date", ShadowToast.getTextOfLatestToast());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(1002));
    }
}
