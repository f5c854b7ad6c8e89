/*
 * Exercises AppUpdateActivity against the version code and checksum held in the settings. When the
 * APK file is already on disk and matches, the screen shows full progress and, after a delay,
 * starts the package installer through a FileProvider URI. Otherwise the screen schedules a
 * JobScheduler job for DownloadLatestAPKService, which the download helper runs by hand. The file
 * is then kept and installed only if its MD5 matches the announced checksum. A version code equal
 * to the installed one finishes the screen with a toast and schedules nothing.
 */
package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.dorsanex.effortplus.AppUpdateActivity;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.DownloadLatestAPKService;
import in.dorsanex.effortplus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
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
        // Any bytes serve as the update; the only requirement is that their MD5 matches the
        // announced checksum.
        byte[] apk = "the company's next build".getBytes(StandardCharsets.US_ASCII);
        File file = new File(AppUtils.getApkFilePath(app));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(apk);
        }
        // BigInteger with signum 1 keeps a digest whose first bit is set positive, and %032x pads
        // to 32 hex digits so leading zero bytes survive; the result is a lowercase MD5 hex
        // string.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        // A version one above the installed one is what makes the screen treat this as an update.
        settings("versionCode", String.valueOf(AppUtils.getVersionCode(app) + 1), "latestAPKChecksum", md5);

        AppUpdateActivity screen = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        // With the file already present and matching, progress reads 100% at once, with no
        // download.
        assertEquals("100%", ((TextView) screen.findViewById(R.id.progress_percent)).getText().toString());
        // Back doesn't leave the screen while it updates.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals("App updating please wait...", ShadowToast.getTextOfLatestToast());

        // The installer intent is started after a delay; 3.5 seconds of main-looper time covers
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://in.dorsanex.effortplus.fileprovider/", install.getData().toString().substring(0, 46));
    }

    /**
     * The sync's settings announce the server's build (then the given settings change); the
     * screen's download job runs as JobScheduler would run it.
     */
    private AppUpdateActivity download(String... changedSettings) throws Exception {
        // Provisioning first makes the sync store the server's build settings; the given pairs
        // then override them.
        provision();
        settings(changedSettings);
        AppUpdateActivity screen = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        // The test reads the pending job by its id instead of waiting for the platform to run it.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1002);
        assertEquals(DownloadLatestAPKService.class.getName(), job.getService().getClassName());
        DownloadLatestAPKService service = Robolectric.buildService(DownloadLatestAPKService.class).create().get();
        // onHandleWork is not public, so reflection calls it with a plain intent and runs the
        // whole download on the test thread.
        Method onHandleWork = DownloadLatestAPKService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, new Intent(app, DownloadLatestAPKService.class));
        // Idling the main looper delivers the service's progress broadcasts to the screen before
        // its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void anUpdateNotYetDownloadedIsFetchedCheckedAndInstalled() throws Exception {
        AppUpdateActivity screen = download();
        // The service's progress broadcast moves the bar; the file is the server's, matching its checksum.
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.apk_download_progress)).getProgress());
        assertEquals("100/100", ((TextView) screen.findViewById(R.id.progress_number)).getText().toString());
        // The downloaded file passes isApkDownloaded for the checksum the fake server announces,
        // which confirms it kept the served bytes.
        assertTrue(DownloadLatestAPKService.isApkDownloaded(app, "12762348fb6ad0b10a3174b6e0b2469b"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aDownloadNotMatchingItsChecksumIsDropped() throws Exception {
        // A checksum that doesn't match the served file leaves progress at 0, removes the file and
        // starts no installer.
        AppUpdateActivity screen = download("latestAPKChecksum", "0123456789abcdef0123456789abcdef");
        assertEquals(0, ((ProgressBar) screen.findViewById(R.id.apk_download_progress)).getProgress());
        assertFalse(new File(AppUtils.getApkFilePath(app)).exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anUpToDateAppHasNothingToInstall() {
        // An equal version code means no update: the screen finishes during setup, shows a toast
        // and leaves no job pending.
        settings("versionCode", String.valueOf(AppUtils.getVersionCode(app)));
        AppUpdateActivity screen = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals("Your app is upto date", ShadowToast.getTextOfLatestToast());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(1002));
    }
}
