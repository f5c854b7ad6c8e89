package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AudioCaptureActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.LocationCaptureActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SignatureCaptureActivity;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.db.FormFilesDb;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.FormRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 26 in AdvancedFormActivity: a list value picked, media captured, a document and a customer picked inside a form's fields. */
public class AdvancedFormFieldsTest extends FormsTestBase {

    /** A site check: a list with three options, a photo, the site (a customer), a signature, audio, video, a document. */
    static final String SITE_CHECK = "{\"formSpecs\": [{\"formSpecId\": 9270, \"uniqueId\": \"fs-site-check\","
            + " \"title\": \"Site Check\", \"visible\": true, \"deleted\": false}],"
            + " \"fieldSpecs\": ["
            + "{\"fieldSpecId\": 9370, \"formSpecId\": 9270, \"uniqueId\": \"grade\", \"label\": \"Grade\", \"type\": 5,"
            + " \"displayOrder\": 1, \"visible\": true},"
            + "{\"fieldSpecId\": 9371, \"formSpecId\": 9270, \"uniqueId\": \"photo\", \"label\": \"Photo\", \"type\": 12,"
            + " \"displayOrder\": 2, \"visible\": true},"
            + "{\"fieldSpecId\": 9372, \"formSpecId\": 9270, \"uniqueId\": \"site\", \"label\": \"Site\", \"type\": 7,"
            + " \"displayOrder\": 3, \"visible\": true},"
            + "{\"fieldSpecId\": 9373, \"formSpecId\": 9270, \"uniqueId\": \"sign\", \"label\": \"Signature\", \"type\": 13,"
            + " \"displayOrder\": 4, \"visible\": true},"
            + "{\"fieldSpecId\": 9374, \"formSpecId\": 9270, \"uniqueId\": \"voice\", \"label\": \"Voice\", \"type\": 22,"
            + " \"displayOrder\": 5, \"visible\": true},"
            + "{\"fieldSpecId\": 9375, \"formSpecId\": 9270, \"uniqueId\": \"clip\", \"label\": \"Clip\", \"type\": 27,"
            + " \"displayOrder\": 6, \"visible\": true},"
            + "{\"fieldSpecId\": 9376, \"formSpecId\": 9270, \"uniqueId\": \"report\", \"label\": \"Report\", \"type\": 33,"
            + " \"displayOrder\": 7, \"visible\": true}],"
            + " \"fieldOptions\": ["
            + "{\"id\": 9801, \"fieldSpecId\": 9370, \"name\": \"Good\", \"displayOrder\": 1},"
            + "{\"id\": 9802, \"fieldSpecId\": 9370, \"name\": \"Fair\", \"displayOrder\": 2},"
            + "{\"id\": 9803, \"fieldSpecId\": 9370, \"name\": \"Poor\", \"displayOrder\": 3}]}";

    /** A new Site Check, opened as FormSpecsFragment opens a tapped spec. */
    private AdvancedFormActivity openNewForm() throws Exception {
        return openNewForm(SITE_CHECK);
    }

    /** A new Site Check of these records, opened as FormSpecsFragment opens a tapped spec. */
    private AdvancedFormActivity openNewForm(String records) throws Exception {
        serveWith(records);
        provision();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdvancedFormActivity form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createNewFormIntent(app, 9270)).setup().get();
        settle();
        return form;
    }

    /** The photo's button: the camera is started with a FileProvider file of the app's own to write to. */
    private ShadowActivity.IntentForResult capture(AdvancedFormActivity form) throws Exception {
        input(form, "Photo").performClick();
        settle();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals("in.dorsanex.effortplus.fileprovider",
                ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        return camera;
    }

    /**
     * The capture screen writes its picture into the file it was given and hands RESULT_OK back
     * (for the signature pad too: its own FileProvider stream needs java.io opened to Robolectric).
     */
    private File draw(AdvancedFormActivity form, ShadowActivity.IntentForResult capture) throws Exception {
        String path = Uri.decode(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getEncodedPath());
        File picture = new File(Environment.getExternalStorageDirectory(), path.substring("/external/".length()));
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        settle();
        return picture;
    }

    /** The grade list touched and an option picked, as a user does. */
    private static void pickGrade(AdvancedFormActivity form, int position) throws Exception {
        Spinner grade = (Spinner) row(form, "Grade").getChildAt(1);
        grade.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        grade.setSelection(position);
        settle();
    }

    /** Menu Save, then the dialog's Save. */
    private static void pressSave(AdvancedFormActivity form) throws Exception {
        shadowOf(form).clickMenuItem(R.id.saveForm);
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.formSaveButton).performClick();
        settle();
    }

    /** A new form saved: Save pressed, the location captured; the saved form's local id. */
    private long save(AdvancedFormActivity form) throws Exception {
        pressSave(form);
        Intent location = shadowOf(form).getNextStartedActivity();
        assertEquals(LocationCaptureActivity.class.getName(), location.getComponent().getClassName());
        captureLocation(form, location);
        assertTrue(form.isFinishing());
        return shadowOf(form).getNextStartedActivity().getLongExtra("localFormId", 0);
    }

    @Test
    public void listPhotoAndCustomerAreSavedWithTheForm() throws Exception {
        AdvancedFormActivity form = openNewForm();

        // The list offers the field's options; the user touches it and picks "Fair".
        Spinner grade = (Spinner) row(form, "Grade").getChildAt(1);
        assertEquals(4, grade.getCount());
        assertEquals("Poor", grade.getItemAtPosition(3));
        pickGrade(form, 2);

        File picture = draw(form, capture(form));
        assertEquals(picture.getName(), input(form, "Photo").getText().toString());

        // The signature is drawn on the app's own pad.
        assertEquals("Capture signature", input(form, "Signature").getText().toString());
        input(form, "Signature").performClick();
        settle();
        ShadowActivity.IntentForResult pad = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(SignatureCaptureActivity.class.getName(), pad.intent.getComponent().getClassName());
        File signature = draw(form, pad);
        assertEquals(signature.getName(), input(form, "Signature").getText().toString());

        // Audio is recorded by the app's own recorder into the file it is given.
        input(form, "Voice").performClick();
        settle();
        ShadowActivity.IntentForResult recorder = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(AudioCaptureActivity.class.getName(), recorder.intent.getComponent().getClassName());
        File audio = new File(recorder.intent.getStringExtra("audioPath"));
        try (OutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        shadowOf(form).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals(audio.getName(), input(form, "Voice").getText().toString());

        // The video is taken by the camera into a FileProvider file of the app's own.
        input(form, "Clip").performClick();
        settle();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        File video = draw(form, camera);
        assertEquals(video.getName(), input(form, "Clip").getText().toString());

        // The document is picked from another app (a content uri) and copied into the app's files.
        input(form, "Report").performClick();
        settle();
        ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertTrue(Arrays.asList(getContent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/pdf"));
        File pdf = new File(Environment.getExternalStorageDirectory(), "Download/report.pdf");
        pdf.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4 report".getBytes());
        }
        Uri picked = FileProvider.getUriForFile(app, "in.dorsanex.effortplus.fileprovider", pdf);
        // The provider's stream is a file descriptor Robolectric can't open without java.io: the resolver's shadow serves it.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(pdf));
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        settle();
        assertTrue(input(form, "Report").getText().toString().matches("doc-.*\\.pdf"));

        // The site is picked from the customers list.
        assertEquals("Pick a customer", input(form, "Site").getText().toString());
        input(form, "Site").performClick();
        settle();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CustomersActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("pick", pick.intent.getAction());
        Long customer = CustomerRepository.getInstance(app).getLocalIdByRemoteId(902L);
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("localCustomerId", (long) customer));
        settle();
        assertEquals("Green Leaf Apartments", input(form, "Site").getText().toString());

        long localFormId = save(form);
        FieldValueRepository values = FieldValueRepository.getInstance(app);
        assertEquals("9802", values.getFieldValue(localFormId, "grade").getValue());
        assertEquals(String.valueOf(customer), values.getFieldValue(localFormId, "site").getValue());
        // The server has the picks' names; the saved form shows them again.
        List<String> shown = new ArrayList<>();
        for (JSONObject value : server.getStore().records("formFields")) {
            shown.add(value.optLong("fieldSpecId") + "=" + value.optString("displayValue"));
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("9370=Fair", "9372=Green Leaf Apartments")));
        AdvancedFormActivity viewer = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createOpenFormIntent(app, localFormId, FormHost.FormMode.VIEW)).setup().get();
        settle();
        assertEquals("Fair", input(viewer, "Grade").getText().toString());
        assertEquals("Green Leaf Apartments", input(viewer, "Site").getText().toString());
        FieldValue file = FormFilesDb.getInstance(app).getAttachment(9371L, localFormId);
        assertEquals("image/jpeg", file.getMimeType());
        assertEquals(picture.getPath(), file.getLocalPath());
        assertEquals(picture.length(), (long) file.getFileSize());
        FieldValue sign = FormFilesDb.getInstance(app).getAttachment(9373L, localFormId);
        assertEquals("image/png", sign.getMimeType());
        assertEquals(signature.getPath(), sign.getLocalPath());
        assertEquals("audio/3gpp", FormFilesDb.getInstance(app).getAttachment(9374L, localFormId).getMimeType());
        assertEquals(audio.getPath(), FormFilesDb.getInstance(app).getAttachment(9374L, localFormId).getLocalPath());
        assertEquals("video/mp4", FormFilesDb.getInstance(app).getAttachment(9375L, localFormId).getMimeType());
        assertEquals(video.getPath(), FormFilesDb.getInstance(app).getAttachment(9375L, localFormId).getLocalPath());
        FieldValue document = FormFilesDb.getInstance(app).getAttachment(9376L, localFormId);
        assertEquals("application/pdf", document.getMimeType());
        assertEquals(new File(app.getFilesDir(), input(form, "Report").getText().toString()).getPath(),
                document.getLocalPath());
        assertEquals(pdf.length(), (long) document.getFileSize());
    }

    /** A list field whose list has the id of the Grade field: each list offers its own options only. */
    @Test
    public void aListFieldOffersTheOptionsOfItsListOnly() throws Exception {
        JSONObject records = new JSONObject(SITE_CHECK);
        records.getJSONArray("fieldSpecs").put(new JSONObject("{\"fieldSpecId\": 9377, \"formSpecId\": 9270,"
                + " \"uniqueId\": \"size\", \"label\": \"Size\", \"type\": 5, \"listId\": 9370, \"displayOrder\": 8,"
                + " \"visible\": true}"));
        records.getJSONArray("fieldOptions").put(new JSONObject("{\"id\": 9804, \"listId\": 9370, \"name\": \"Large\","
                + " \"displayOrder\": 1}"));
        AdvancedFormActivity form = openNewForm(records.toString());

        Spinner size = (Spinner) row(form, "Size").getChildAt(1);
        assertEquals(2, size.getCount());
        assertEquals("Large", size.getItemAtPosition(1));
        assertEquals(4, ((Spinner) row(form, "Grade").getChildAt(1)).getCount());
    }

    @Test
    public void anEditedFormKeepsItsPhoto() throws Exception {
        AdvancedFormActivity form = openNewForm();
        File picture = draw(form, capture(form));
        long localFormId = save(form);
        // The save's sync took the form up; the photo follows it to the server's form.
        runStartedTransfer();
        // (the server also holds the employees' photos)
        List<JSONObject> media = new ArrayList<>();
        for (JSONObject file : server.getStore().records("media")) {
            if (file.has("formId")) {
                media.add(file);
            }
        }
        assertEquals(1, media.size());
        assertEquals(picture.getName(), media.get(0).getString("fileName"));
        assertEquals(String.valueOf(FormRepository.getInstance(app).getRemoteId(localFormId)), media.get(0).getString("formId"));

        // Opened again for editing, as FormsActivity opens a saved form: the photo shows its file; the grade is changed.
        form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createOpenFormIntent(app, localFormId, FormHost.FormMode.EDIT)).setup().get();
        settle();
        assertEquals(picture.getName(), input(form, "Photo").getText().toString());
        pickGrade(form, 3);

        // Saved again (no new location): the form returns the edited form to its caller.
        pressSave(form);
        assertTrue(form.isFinishing());
        assertTrue(AdvancedFormActivity.hasEditedExistingForm(shadowOf(form).getResultIntent()));
        assertEquals(localFormId, shadowOf(form).getResultIntent().getLongExtra("localFormId", 0));
        assertEquals("9803", FieldValueRepository.getInstance(app).getFieldValue(localFormId, "grade").getValue());
        FieldValue file = FormFilesDb.getInstance(app).getAttachment(9371L, localFormId);
        assertEquals(picture.getPath(), file.getLocalPath());
        assertEquals(picture.length(), (long) file.getFileSize());
        // The server has that photo: it is not sent again.
        assertTrue(FormFilesDb.getInstance(app).getPendingUploads().isEmpty());
    }

    @Test
    public void cancelledCaptureLeavesThePhotoEmpty() throws Exception {
        AdvancedFormActivity form = openNewForm();
        ShadowActivity.IntentForResult camera = capture(form);
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("Capture photo", input(form, "Photo").getText().toString());

        long localFormId = save(form);
        assertNull(FormFilesDb.getInstance(app).getAttachment(9371L, localFormId));
        assertNull(FieldValueRepository.getInstance(app).getFieldValue(localFormId, "photo"));
    }
}
