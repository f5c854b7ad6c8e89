/*
 * Works through filled-form attachments in one pass for each start request. IntentService runs
 * onHandleIntent on a single worker thread, one intent after another. Each pass uploads the rows
 * FormFilesDb reports as pending and then downloads the rows it reports as requested. Each row is
 * saved back through saveAttachment once it succeeds. The two static volatile flags are shared
 * with the screens. This service sets them, and the screens clear isRunning to end a pass; each
 * loop checks that flag only between files.
 */
package in.dorsanex.effortplus;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.db.FormFilesDb;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves the files of filled forms between the device and the company server in the background.
 * The files waiting for upload are sent (service/media/upload; the server's media id is kept on
 * the file's row), each announced by the local broadcasts MEDIA_UPLOAD_START, then
 * MEDIA_UPLOAD_DONE or MEDIA_UPLOAD_ERROR (extra error; the run stops there). The files the user
 * asked to see are downloaded (service/media/download), with "download_progress" (fieldSpecId,
 * percentage) while one comes in and "download" (localId, fieldSpecId, percentage) once it is
 * stored. The screens clear isRunning and isTransferring to interrupt it ("Interrupt sync"); it
 * then stops after the current file.
 */
public class BackgroundFileTransferService extends IntentService {

    /**
     * Also the name of the IntentService worker thread, through the constructor.
     */
    private static final String TAG = "BackgroundFileTransferService";
    private static final String ACTION_UPLOAD_START = "in.dorsanex.effortplus.MEDIA_UPLOAD_START";
    private static final String ACTION_UPLOAD_DONE = "in.dorsanex.effortplus.MEDIA_UPLOAD_DONE";
    private static final String ACTION_UPLOAD_ERROR = "in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR";
    /**
     * Uploads go as the file's raw bytes with this content type, not as a multipart form.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /** True while the service works through the pending files. */
    public static volatile boolean isRunning;
    /** True while one file is on its way. */
    public static volatile boolean isTransferring;

    public BackgroundFileTransferService() {
        super(TAG);
    }

    /**
     * The intent must target this service; onHandleIntent does not read its extras or action, so
     * any start triggers a full upload-then-download pass.
     */
    public static void start(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isRunning = true;
        try {
            // Without a network nothing is tried, and every row stays pending for the next start.
            if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                uploadPendingFiles();
                downloadRequestedFiles();
            }
        } finally {
            // Runs even when an unchecked exception ends the pass, so the screens never see a
            // stale running flag.
            isTransferring = false;
            isRunning = false;
        }
    }

    private void uploadPendingFiles() {
        FormFilesDb files = FormFilesDb.getInstance(getApplicationContext());
        for (FieldValue value : files.getPendingUploads()) {
            // Checked before each file, so an interrupt takes effect only after the file in
            // progress finishes.
            if (!isRunning) {
                return;
            }
            send(new Intent(ACTION_UPLOAD_START));
            isTransferring = true;
            String error;
            try {
                Long mediaId = upload(value);
                value.setMediaId(mediaId);
                value.setUploaded(true);
                // The row is saved only after a media id came back, together with that id and the
                // uploaded mark.
                files.saveAttachment(value);
                error = null;
            } catch (IOException | JSONException e) {
                error = "Could not upload " + value.getFileName() + ": " + e.getMessage();
                EffortApplication.logToDbIfEnabled(TAG, error);
            }
            isTransferring = false;
            if (error == null) {
                send(new Intent(ACTION_UPLOAD_DONE));
            } else {
                send(new Intent(ACTION_UPLOAD_ERROR).putExtra("error", error));
                // The first failure ends the upload loop, but onHandleIntent still goes on to the
                // download pass.
                return;
            }
        }
    }

    /** Sends the file's bytes; the server's id of the media. */
    private Long upload(FieldValue value) throws IOException, JSONException {
        Context context = getApplicationContext();
        File file = new File(value.getLocalPath());
        String employeeId = PreferenceStore.getInstance(context).getString("employeeId", "");
        Uri.Builder builder = Uri.parse(AppUtils.getServerBaseUrl(context)).buildUpon()
                .appendEncodedPath("service/media/upload/" + employeeId);
        AppUtils.appendCommonParameters(context, builder, true);
        // Falls back to the local file's own name when the row has no file name.
        builder.appendQueryParameter("fileName", TextUtils.isEmpty(value.getFileName()) ? file.getName() : value.getFileName());
        // Prefers the stored type and otherwise guesses from the path. The parameter is left out
        // when neither gives one.
        String mimeType = !TextUtils.isEmpty(value.getMimeType()) ? value.getMimeType() : AppUtils.getMimeType(file.getPath());
        if (mimeType != null) {
            builder.appendQueryParameter("mimeType", mimeType);
        }
        // clientFormId is the device's form id. formId, the id from FormRepository.getRemoteId, is
        // added only when that lookup returns a value.
        if (value.getFormId() != null) {
            builder.appendQueryParameter("clientFormId", String.valueOf(value.getFormId()));
            Long formId = FormRepository.getInstance(context).getRemoteId(value.getFormId());
            if (formId != null) {
                builder.appendQueryParameter("formId", String.valueOf(formId));
            }
        }
        builder.appendQueryParameter("fieldSpecId", String.valueOf(fieldSpecIdOf(value)));
        if (value.getInstanceId() != null) {
            builder.appendQueryParameter("instanceId", String.valueOf(value.getInstanceId()));
        }
        Request request = new Request.Builder().url(builder.build().toString())
                .post(RequestBody.create(OCTET_STREAM, file))
                .build();
        // try-with-resources closes the response and its body on every exit path, including the
        // throws.
        try (Response response = AppUtils.getHttpClient(context).newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            JSONObject answer = new JSONObject(response.body().string());
            // A successful HTTP answer without mediaId still counts as a failure, with the
            // server's "description" used as the error text when present.
            if (!answer.has("mediaId")) {
                throw new IOException(answer.optString("description", "no media id in the answer"));
            }
            return answer.getLong("mediaId");
        }
    }

    private void downloadRequestedFiles() {
        FormFilesDb files = FormFilesDb.getInstance(getApplicationContext());
        List<FieldValue> pending = files.getPendingDownloads();
        for (FieldValue value : pending) {
            if (!isRunning) {
                return;
            }
            // Rows without a server media id cannot be fetched; they are skipped and stay in the
            // pending list.
            if (value.getMediaId() == null) {
                continue;
            }
            isTransferring = true;
            String path = download(value);
            isTransferring = false;
            // A failed download leaves the row unchanged and still requested, and no "download"
            // broadcast is sent.
            if (path != null) {
                value.setLocalPath(path);
                if (TextUtils.isEmpty(value.getFileName())) {
                    value.setFileName(new File(path).getName());
                }
                // Cleared so the row is not fetched again on the next pass.
                value.setDownloadRequested(false);
                files.saveAttachment(value);
                Intent done = new Intent("download");
                done.putExtra("localId", value.getLocalId());
                done.putExtra("fieldSpecId", fieldSpecIdOf(value));
                done.putExtra("percentage", 100);
                send(done);
            }
        }
    }

    /** Fetches the file into the media folder; its path, or null when it failed. */
    private String download(FieldValue value) {
        Context context = getApplicationContext();
        Request request = AppUtils.mediaDownloadRequest(context, value.getMediaId());
        AppUtils.prepareStorage(context);
        // A row without a file name gets "media-" plus its id, so media id 42 is stored as
        // media-42. FileOutputStream replaces any existing file of that name.
        String name = !TextUtils.isEmpty(value.getFileName()) ? value.getFileName() : "media-" + value.getMediaId();
        File target = new File(AppUtils.getMediaDirectoryPath(), name);
        long fieldSpecId = fieldSpecIdOf(value);
        try (Response response = AppUtils.getHttpClient(context).newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                EffortApplication.logToDbIfEnabled(TAG, "download of media " + value.getMediaId() + " failed: HTTP "
                        + response.code());
                return null;
            }
            // contentLength is -1 when the server sends no length, and the percentage then stays
            // 0.
            long total = body.contentLength();
            long done = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Example: with total 20000, the first 8192-byte chunk gives 819200 / 20000 =
                    // 40. A broadcast goes out only when the whole-number percentage changes, so
                    // with a known length there are at most 101 progress broadcasts.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        Intent progress = new Intent("download_progress");
                        progress.putExtra("fieldSpecId", fieldSpecId);
                        progress.putExtra("percentage", percent);
                        send(progress);
                    }
                }
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            EffortApplication.logToDbIfEnabled(TAG, "download of media " + value.getMediaId() + " failed: " + e);
            // Removes the partly written file so a broken copy is never left under the final name.
            target.delete();
            return null;
        }
    }

    /**
     * Uses the field spec id, then the field id, and 0 when the row has neither. This same value
     * keys the upload parameter and both download broadcasts.
     */
    private static long fieldSpecIdOf(FieldValue value) {
        return value.getFieldSpecId() != null ? value.getFieldSpecId()
                : value.getFieldId() != null ? value.getFieldId() : 0L;
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside the app's process and reach only receivers registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
