/*
 * Downloads the app's APK on a JobIntentService worker thread: enqueueWork queues the job, and
 * onHandleWork streams the response into a ".part" file, broadcasting the percentage by local
 * broadcast. It then moves the file onto the target path, checks it with isApkDownloaded against
 * the stored checksum, and starts the installer through installApk. The two static helpers let
 * callers check for and install an already downloaded file without a new download. Progress 100 is
 * broadcast only after the check passes.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the latest version of the app from the company server (service/apk/download) to
 * AppUtils.getApkFilePath, telling AppUpdateActivity how far it got by local broadcast, checks it
 * against the MD5 checksum the sync stored (setting latestAPKChecksum) and hands it to the
 * installer.
 */
public class DownloadLatestAPKService extends JobIntentService {

    private static final String TAG = "DownloadLatestAPKService";
    /**
     * JobIntentService expects every piece of work for one service class to use the same job id.
     */
    private static final int JOB_ID = 1002;
    private static final String ACTION_PERCENTAGE = "in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_BROADCAST_ACTION";
    private static final String EXTRA_PERCENTAGE = "in.dorsanex.effortplus.extra.APK_DOWNLOAD_PERCENTAGE_EXTRA";
    private static final String FILE_PROVIDER_AUTHORITY = "in.dorsanex.effortplus.fileprovider";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DownloadLatestAPKService.class, JOB_ID, work);
    }

    /**
     * Whether the update is already on the device: the APK file exists and its MD5 is the given
     * checksum (hex, any case).
     */
    public static boolean isApkDownloaded(Context context, String checksum) {
        File file = new File(AppUtils.getApkFilePath(context));
        if (!file.isFile() || checksum == null) {
            return false;
        }
        String md5 = md5Of(file);
        return md5 != null && md5.equalsIgnoreCase(checksum.trim());
    }

    /**
     * Opens the system installer on the downloaded APK.
     */
    public static void installApk(Context context) {
        File file = new File(AppUtils.getApkFilePath(context));
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the FileProvider uri; NEW_TASK is needed because
        // the context can be the service's application context rather than an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Context context = getApplicationContext();
        File target = new File(AppUtils.getApkFilePath(context));
        // The body is written to the ".part" file so that the target is only replaced after the
        // whole body has been read; on an IOException the partial file is deleted.
        File partial = new File(target.getPath() + ".part");
        Uri.Builder builder = Uri.parse(AppUtils.getServerBaseUrl(context)).buildUpon()
                .appendEncodedPath("service/apk/download");
        AppUtils.appendCommonParameters(context, builder, true);
        Request request = new Request.Builder().url(builder.build().toString()).build();
        try (Response response = AppUtils.getHttpClient(context).newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                EffortApplication.logToDbIfEnabled(TAG, "APK download failed: HTTP " + response.code());
                return;
            }
            long total = body.contentLength();
            long done = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(partial)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // With an unknown length (contentLength -1) every broadcast says 0. With
                    // 2,000,000 bytes, 8192 bytes done gives 0 and 1,000,000 gives 50.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // A broadcast is sent only when the value changes, and never 100 inside the
                    // loop; 100 is kept for a verified file.
                    if (percent != lastPercent && percent < 100) {
                        lastPercent = percent;
                        sendProgress(percent);
                    }
                }
            }
        } catch (IOException e) {
            EffortApplication.logToDbIfEnabled(TAG, "APK download failed: " + e);
            partial.delete();
            return;
        }
        // The old file is deleted first, since File.renameTo onto an existing file behaves
        // differently from platform to platform.
        target.delete();
        if (!partial.renameTo(target)) {
            EffortApplication.logToDbIfEnabled(TAG, "could not move the APK to " + target);
            return;
        }
        String checksum = PreferenceStore.getInstance(context).getString("latestAPKChecksum");
        // Without a stored checksum the check is skipped. On a mismatch the file is deleted, so a
        // later isApkDownloaded call reports false.
        if (checksum != null && !isApkDownloaded(context, checksum)) {
            EffortApplication.logToDbIfEnabled(TAG, "the downloaded APK does not match checksum " + checksum);
            target.delete();
            return;
        }
        sendProgress(100);
        installApk(context);
    }

    private void sendProgress(int percent) {
        Intent progress = new Intent(ACTION_PERCENTAGE);
        progress.putExtra(EXTRA_PERCENTAGE, percent);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(progress);
    }

    /** The file's MD5 as lower-case hex; null when it can't be read. */
    private static String md5Of(File file) {
        // The file is hashed in 8 KB chunks, so the whole APK is never held in memory.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x gives each byte two lower-case digits, e.g. 10 gives "0a" and -1 gives
                // "ff", so the digest always yields 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
