/*
 * Checks the round trip of form-field files between the app and the test server. Saving an audit
 * with a captured photo, and optionally a signature, leads the started
 * BackgroundFileTransferService to upload them. A file whose upload failed is sent by a later
 * sync, a file held only by the server is downloaded on request, and leaving a form whose file
 * waits stops its refresher thread. Each test provisions through FormsTestBase, drives
 * FormActivity through Robolectric shadows, runs the transfer service by hand with
 * runStartedTransfer, then checks FormFilesDb against the server's "media" records.
 */
package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.FormActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.db.FormFilesDb;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.y3.FormRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

/** Job 26: the files of form fields go to the server (BackgroundFileTransferService) and come back when asked. */
public class MediaTransferTest extends FormsTestBase {

    /**
     * Encodes a blank size-by-size bitmap as PNG (lossless, so the quality argument has no
     * effect); the sizes 8, 4 and 6 give the photo, the signature and the downloaded picture
     * different bytes, so a comparison cannot pass on the wrong file.
     */
    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Writes what the camera or the signature pad writes into the FileProvider uri it was given. */
    private static void write(Uri output, byte[] bytes) throws Exception {
        // The uri path is decoded first so escaped characters match the real file name; its
        // "/external/" prefix is then cut and the rest resolved under external storage, so
        // ".../external/Pictures/a.png" becomes "Pictures/a.png" there.
        String path = Uri.decode(output.getEncodedPath());
        // Closing the stream before the result is delivered makes the whole file readable when the
        // screen picks it up.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
                path.substring("/external/".length())))) {
            out.write(bytes);
        }
    }

    /** A new Equipment Audit with a photo (and a signature), saved as FormFieldsTest fills it; its local id. */
    private long saveAudit(boolean signed) throws Exception {
        serveWith(FormFieldsTest.AUDIT);
        provision();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Id 0 with spec 9250 (the audit served by FormFieldsTest.AUDIT) opens a blank form of
        // that spec.
        Intent intent = new Intent(app, FormActivity.class).putExtra("_id", 0L).putExtra("form_spec_id", 9250L);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        settle();
        // External storage must read as mounted before the capture click, because the camera
        // output uri points into it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        row(form, "Photo").findViewById(R.id.capture_button).performClick();
        // Robolectric only records the camera intent, so the test plays the camera: it writes the
        // PNG to EXTRA_OUTPUT and returns RESULT_OK with empty data, the file already sitting at
        // that uri.
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        write(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), png(8));
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        settle();
        if (signed) {
            row(form, "Signature").findViewById(R.id.capture_button).performClick();
            // The signature button first opens a dialog; its accept button is what starts the
            // capture activity.
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonAccept).performClick();
            ShadowActivity.IntentForResult sign = shadowOf(form).getNextStartedActivityForResult();
            write(sign.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), png(4));
            shadowOf(form).receiveResult(sign.intent, Activity.RESULT_OK, null);
            settle();
        }
        // Saving also starts a sync that sends the form up; the form's local id comes back in the
        // result intent, 0 if it is missing.
        shadowOf(form).clickMenuItem(R.id.saveForm);
        settle();
        return shadowOf(form).getResultIntent().getLongExtra("localFormId", 0);
    }

    /**
     * Collects every broadcast of the actions in arrival order; the receiver stays registered for
     * the rest of the test.
     */
    private List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Linear search of the server's stored media records by id; null when no record matches.
     */
    private JSONObject media(long mediaId) throws Exception {
        for (JSONObject media : server.getStore().records("media")) {
            if (media.getLong("mediaId") == mediaId) {
                return media;
            }
        }
        return null;
    }

    @Test
    public void savedFormsFilesAreUploadedAfterItsSync() throws Exception {
        long localFormId = saveAudit(true);
        // The save's sync took the form up; the files follow it.
        runStartedTransfer();
        Long remoteFormId = FormRepository.getInstance(app).getRemoteId(localFormId);
        assertNotNull(remoteFormId);
        FormFilesDb files = FormFilesDb.getInstance(app);
        // 9350 is the photo field and 9351 the signature field of the audit spec.
        for (long fieldSpecId : new long[] {9350L, 9351L}) {
            FieldValue file = files.getAttachment(fieldSpecId, localFormId);
            assertTrue(file.isUploaded());
            JSONObject media = media(file.getMediaId());
            assertNotNull(media);
            // The server keeps the content in Base64, so it is decoded and compared byte for byte
            // with the file on the phone.
            assertArrayEquals(Files.readAllBytes(new File(file.getLocalPath()).toPath()),
                    Base64.getDecoder().decode(media.getString("content")));
            assertEquals(file.getMimeType(), media.getString("mimeType"));
            assertEquals(fieldSpecId, media.getLong("fieldSpecId"));
            // The server stores the form id as a string, so the remote id is compared in that
            // form.
            assertEquals(String.valueOf(remoteFormId), media.getString("formId"));
        }
        assertTrue(files.getPendingUploads().isEmpty());
    }

    @Test
    public void fileWaitsForTheNextTryWhenTheServerIsDown() throws Exception {
        long localFormId = saveAudit(false);
        // Registered before the server stops, so the error broadcast sent during the failed upload
        // is caught.
        List<Intent> errors = listen("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR");
        // The form itself went up with the save's sync; stopping the server now makes only the
        // file upload fail.
        server.stop();
        runStartedTransfer();
        assertEquals(1, errors.size());
        FieldValue photo = FormFilesDb.getInstance(app).getAttachment(9350L, localFormId);
        // A failed upload leaves no media id and keeps exactly one pending row, the photo.
        assertNull(photo.getMediaId());
        assertEquals(1, FormFilesDb.getInstance(app).getPendingUploads().size());

        // The server is back: the next sync sends the file that waited.
        serveWith(FormFieldsTest.AUDIT);
        AppUtils.requestSync(app, "test");
        settle();
        runStartedTransfer();
        photo = FormFilesDb.getInstance(app).getAttachment(9350L, localFormId);
        assertNotNull(media(photo.getMediaId()));
        assertTrue(FormFilesDb.getInstance(app).getPendingUploads().isEmpty());
    }

    @Test
    public void missingFileOfASyncedFormIsDownloadedWhenAsked() throws Exception {
        byte[] picture = png(6);
        JSONObject data = new JSONObject(FormFieldsTest.AUDIT);
        // A completed form 9950 already on the server, owned by the provisioned employee 101.
        data.put("forms", new JSONArray().put(new JSONObject().put("formId", 9950).put("formSpecId", 9250)
                .put("formSpecUniqueId", "fs-audit").put("employeeId", 101).put("employeeName", "Asha Rao")
                .put("createdBy", 101).put("createdTime", "2024-03-01 10:00:00").put("modifiedTime", "2024-03-01 10:00:00")
                .put("draft", false).put("deleted", false).put("completed", true).put("editable", true)));
        // Its photo field names media 9960, whose bytes exist only in the server's media records.
        data.put("formFields", new JSONArray().put(new JSONObject().put("formId", 9950).put("formSpecId", 9250)
                .put("fieldSpecId", 9350).put("fieldValue", "9960").put("displayValue", "pump.png").put("mediaId", 9960)
                .put("fileName", "pump.png").put("mimeType", "image/png").put("url", "service/media/download/101/9960")));
        data.put("media", new JSONArray().put(new JSONObject().put("mediaId", 9960).put("employeeId", 101)
                .put("fileName", "pump.png").put("mimeType", "image/png")
                .put("content", Base64.getEncoder().encodeToString(picture))));
        serveWith(data.toString());
        provision();
        long localFormId = FormRepository.getInstance(app).getLocalIdByRemoteId(9950L);
        // The sync brings the field's details but not the file, so no local path is set yet.
        assertNull(FormFilesDb.getInstance(app).getAttachment(9350L, localFormId).getLocalPath());

        // The saved form, opened to be seen: the photo is on the server only.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, FormActivity.class).putExtra("_id", localFormId).putExtra("form_spec_id", 9250L);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        settle();
        // Listening starts after the form is set up, so only broadcasts caused by the download
        // click are collected.
        List<Intent> broadcasts = listen("download_progress", "download");
        Button download = button(form.findViewById(android.R.id.content), "Tap to download");
        assertNotNull(download);
        download.performClick();
        runStartedTransfer();

        FieldValue file = FormFilesDb.getInstance(app).getAttachment(9350L, localFormId);
        assertArrayEquals(picture, Files.readAllBytes(new File(file.getLocalPath()).toPath()));
        // Earlier progress broadcasts may precede these; the last two must be a 100 percent
        // progress for field 9350 and then the "download" action.
        Intent progress = broadcasts.get(broadcasts.size() - 2);
        assertEquals("download_progress", progress.getAction());
        assertEquals(100, progress.getIntExtra("percentage", 0));
        assertEquals(9350L, progress.getLongExtra("fieldSpecId", 0));
        assertEquals("download", broadcasts.get(broadcasts.size() - 1).getAction());
        // A finished download clears the field's download request flag.
        assertFalse(FormFilesDb.getInstance(app).getAttachment(9350L, localFormId).isDownloadRequested());
    }

    /** A saved form whose photo waits, opened offline and left: its refresher stops with it. */
    @Test
    public void leavingAFormWhoseFileWaitsStopsItsRefresher() throws Exception {
        long localFormId = saveAudit(false);
        // With no active network the photo cannot go up, so the opened form keeps a refresher
        // waiting on it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The threads alive before the screen opens are noted so that only threads the screen
        // starts are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Intent intent = new Intent(app, FormActivity.class).putExtra("_id", localFormId).putExtra("form_spec_id", 9250L);
        ActivityController<FormActivity> form = Robolectric.buildActivity(FormActivity.class, intent).setup();
        settle();
        List<Thread> refreshers = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The refresher is found by its class name ending, a thread class nested in
            // FormFragment.
            if (!before.contains(thread) && thread.getClass().getName().endsWith("FormFragment$RefreshThread")) {
                refreshers.add(thread);
            }
        }
        assertEquals(1, refreshers.size());

        // Driving the lifecycle to destroy must end the refresher; the five-second join keeps the
        // test from hanging if it does not, and the assertion then fails.
        form.pause().stop().destroy();
        refreshers.get(0).join(5000);
        assertFalse(refreshers.get(0).isAlive());
    }
}
