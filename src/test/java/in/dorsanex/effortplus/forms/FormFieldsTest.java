/*
 * Checks the field widgets of FormActivity forms: a photo and a signature captured into
 * FileProvider files, a customer picked from a list, a barcode scanned, contacts permission
 * requested, and range, required, date and email checks that stop the save. One test checks that
 * AdvancedFormActivity's date picker has the same bounds. openNewForm serves and provisions one of
 * the two JSON specs and opens a new form. Each test then drives the views by row label, feeds
 * started activities their results through receiveResult, saves through the menu, and reads the
 * stored values back by the local form id found in the result intent.
 */
package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.FormActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SignatureCaptureActivity;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.db.FormFilesDb;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.y3.CustomerRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Job 26: media captured and values picked inside a form's fields (FormFragment), saved with the form. */
public class FormFieldsTest extends FormsTestBase {

    /** An equipment audit: a photo, a signature, the site (a customer), a contact phone, a scanned serial. */
    static final String AUDIT = "{\"formSpecs\": [{\"formSpecId\": 9250, \"uniqueId\": \"fs-audit\","
            + " \"title\": \"Equipment Audit\", \"visible\": true, \"deleted\": false}],"
            + " \"fieldSpecs\": ["
            + "{\"fieldSpecId\": 9350, \"formSpecId\": 9250, \"uniqueId\": \"photo\", \"label\": \"Photo\", \"type\": 12,"
            + " \"displayOrder\": 1, \"visible\": true},"
            + "{\"fieldSpecId\": 9351, \"formSpecId\": 9250, \"uniqueId\": \"sign\", \"label\": \"Signature\", \"type\": 13,"
            + " \"displayOrder\": 2, \"visible\": true},"
            + "{\"fieldSpecId\": 9352, \"formSpecId\": 9250, \"uniqueId\": \"site\", \"label\": \"Site\", \"type\": 7,"
            + " \"displayOrder\": 3, \"visible\": true},"
            + "{\"fieldSpecId\": 9353, \"formSpecId\": 9250, \"uniqueId\": \"phone\", \"label\": \"Contact phone\", \"type\": 9,"
            + " \"displayOrder\": 4, \"visible\": true},"
            + "{\"fieldSpecId\": 9354, \"formSpecId\": 9250, \"uniqueId\": \"serial\", \"label\": \"Serial number\", \"type\": 1,"
            + " \"scanEnabled\": true, \"displayOrder\": 5, \"visible\": true}]}";

    /** A meter reading: a bounded required number, a date that can't lie ahead, an email. */
    static final String METER_READING = "{\"formSpecs\": [{\"formSpecId\": 9260, \"uniqueId\": \"fs-meter\","
            + " \"title\": \"Meter Reading\", \"visible\": true, \"deleted\": false}],"
            + " \"fieldSpecs\": ["
            + "{\"fieldSpecId\": 9360, \"formSpecId\": 9260, \"uniqueId\": \"reading\", \"label\": \"Reading\", \"type\": 2,"
            + " \"required\": true, \"minValue\": 0, \"maxValue\": 9999, \"displayOrder\": 1, \"visible\": true},"
            + "{\"fieldSpecId\": 9361, \"formSpecId\": 9260, \"uniqueId\": \"readOn\", \"label\": \"Read on\", \"type\": 3,"
            + " \"required\": true, \"minDate\": \"30\", \"maxDate\": \"0\", \"displayOrder\": 2, \"visible\": true},"
            + "{\"fieldSpecId\": 9362, \"formSpecId\": 9260, \"uniqueId\": \"email\", \"label\": \"Email\", \"type\": 8,"
            + " \"displayOrder\": 3, \"visible\": true}]}";

    /**
     * Opens a form with local id 0 for the given spec id. External storage is marked mounted
     * before any capture is clicked, because draw writes the captured images under the external
     * storage directory.
     */
    private FormActivity openNewForm(String spec, long formSpecId) throws Exception {
        serveWith(spec);
        provision();
        Intent intent = new Intent(app, FormActivity.class);
        intent.putExtra("_id", 0L);
        intent.putExtra("form_spec_id", formSpecId);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        settle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return form;
    }

    /**
     * Draws a small picture into the file the capture screen was given (the FileProvider uri of a
     * file in the external storage): what the camera app or the signature pad writes there.
     */
    private static void draw(Uri output) throws Exception {
        // The encoded path is decoded and its leading "/external/" is stripped, leaving a path
        // relative to the external storage directory; for example "/external/Pictures/a.jpg"
        // becomes Pictures/a.jpg there. This only works when the provider path starts with that
        // segment.
        String path = Uri.decode(output.getEncodedPath());
        File file = new File(Environment.getExternalStorageDirectory(), path.substring("/external/".length()));
        try (OutputStream out = new FileOutputStream(file)) {
            // An 8x8 ARGB bitmap compressed as PNG at quality 100 gives a non-empty file, which
            // the length > 0 checks after the save require.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void mediaAndPickedValuesAreSavedWithTheForm() throws Exception {
        FormActivity form = openNewForm(AUDIT, 9250);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The photo's button starts the camera with a file of the app's own to write to.
        row(form, "Photo").findViewById(R.id.capture_button).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri belongs to the app's FileProvider; draw fills the file behind it before
        // the result comes back, as the camera app would.
        assertEquals("in.dorsanex.effortplus.fileprovider", photo.getAuthority());
        draw(photo);
        // The result carries an empty Intent, so the photo exists only in the file that draw
        // wrote.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        settle();
        // The row's edit controls become visible once a photo has been taken.
        assertEquals(View.VISIBLE, row(form, "Photo").findViewById(R.id.edit_controls_layout).getVisibility());

        // The signature: the terms are accepted and the app's own pad opens. What the pad writes is
        // written here: its FileProvider stream needs java.io opened to Robolectric in this JVM.
        row(form, "Signature").findViewById(R.id.capture_button).performClick();
        // The terms dialog must be accepted before the signature pad is started for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAccept).performClick();
        ShadowActivity.IntentForResult sign = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(SignatureCaptureActivity.class.getName(), sign.intent.getComponent().getClassName());
        draw(sign.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The signature result carries no data at all, unlike the photo's empty Intent.
        shadowOf(form).receiveResult(sign.intent, Activity.RESULT_OK, null);
        settle();

        // The site is picked from the customers list.
        row(form, "Site").getChildAt(1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CustomersActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("pick", pick.intent.getAction());
        // The local id of the customer with remote id 902 is returned as the long extra
        // "localCustomerId"; the cast unboxes the Long, so a null lookup would throw at this
        // point.
        Long customer = CustomerRepository.getInstance(app).getLocalIdByRemoteId(902L);
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("localCustomerId", (long) customer));
        settle();
        assertEquals("Green Leaf Apartments", ((TextView) row(form, "Site").getChildAt(1)).getText().toString());

        save(form);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Every read below is keyed by this local form id; getLongExtra gives 0 if the extra is
        // missing.
        long localFormId = shadowOf(form).getResultIntent().getLongExtra("localFormId", 0);
        FieldValue picture = FormFilesDb.getInstance(app).getAttachment(9350L, localFormId);
        // The attachments are looked up by field spec id (9350 for the photo, 9351 for the
        // signature) and the local form id; the photo is stored as JPEG even though draw wrote PNG
        // bytes.
        assertEquals("image/jpeg", picture.getMimeType());
        assertTrue(new File(picture.getLocalPath()).length() > 0);
        FieldValue signature = FormFilesDb.getInstance(app).getAttachment(9351L, localFormId);
        assertEquals("image/png", signature.getMimeType());
        assertTrue(new File(signature.getLocalPath()).length() > 0);
        // The Site field stores the customer's local id as a string, not the name shown on screen.
        assertEquals(String.valueOf(customer), FieldValueRepository.getInstance(app).getFieldValue(localFormId, "site").getValue());
    }

    @Test
    public void deniedContactsPermissionLeadsToTheAppSettings() throws Exception {
        FormActivity form = openNewForm(AUDIT, 9250);
        // The phone field's contacts button asks for the contacts first; the user says no for good.
        ((ViewGroup) row(form, "Contact phone").getChildAt(0)).getChildAt(2).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        // The denial is delivered by calling onRequestPermissionsResult directly with
        // PERMISSION_DENIED for the requested code.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        // Clearing the started activities here makes the next started activity read below the one
        // opened by the dialog's positive button.
        shadowOf(form).clearNextStartedActivities();

        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent open = shadowOf(form).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.getAction());
        // The data uri is "package:" followed by the app's package name.
        assertEquals("package:in.dorsanex.effortplus", open.getData().toString());
    }

    @Test
    public void barcodeIsScannedIntoItsFieldOrTheScannerOffered() throws Exception {
        FormActivity form = openNewForm(AUDIT, 9250);
        // No scanner app: the user is offered the Play Store's.
        View scan = ((ViewGroup) row(form, "Serial number").getChildAt(0)).getChildAt(2);
        scan.performClick();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // With no activity that resolves the scan intent, the offer's positive button opens a
        // market search for the scanner's package.
        assertEquals("market://search?q=pname:com.google.zxing.client.android",
                shadowOf(form).getNextStartedActivity().getData().toString());

        // With the scanner installed, its result fills the field and is saved with the form.
        Intent scanner = new Intent("com.google.zxing.client.android.SCAN").setPackage("com.google.zxing.client.android");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registering a ResolveInfo for the package-bound SCAN intent lets it resolve, so the
        // second click starts the scan for a result instead of showing the offer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(scanner, info);
        scan.performClick();
        ShadowActivity.IntentForResult scanning = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanning.intent.getAction());
        // The scanner returns its code under the "SCAN_RESULT" extra, which fills the serial
        // field.
        shadowOf(form).receiveResult(scanning.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SN-88213"));
        settle();
        assertEquals("SN-88213", input(form, "Serial number").getText().toString());
        save(form);
        long localFormId = shadowOf(form).getResultIntent().getLongExtra("localFormId", 0);
        assertEquals("SN-88213", FieldValueRepository.getInstance(app).getFieldValue(localFormId, "serial").getValue());
    }

    @Test
    public void fieldChecksStopTheSaveUntilTheValuesFit() throws Exception {
        FormActivity form = openNewForm(METER_READING, 9260);
        save(form);
        // Each failed save shows one toast. An empty required Reading is reported first, before
        // any other field is checked.
        assertEquals("Reading is required, but not specified.", ShadowToast.getTextOfLatestToast());

        type(form, "Reading", "12000");
        save(form);
        // 12000 exceeds maxValue 9999, and the bounds appear in the message with grouping
        // separators ("9,999").
        assertEquals("Reading should be between 0 and 9,999.", ShadowToast.getTextOfLatestToast());
        // A negative reading keeps its sign, and so is below the minimum.
        type(form, "Reading", "-5");
        save(form);
        assertEquals("Reading should be between 0 and 9,999.", ShadowToast.getTextOfLatestToast());

        // The date picker offers the last 30 days up to today (minDate 30 days back, maxDate 0 ahead).
        type(form, "Reading", "450");
        row(form, "Read on").getChildAt(1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(picker.getDatePicker().getMaxDate() - now) < 60_000);
        // Both bounds are compared within 60 seconds of now: maxDate "0" gives today, and minDate
        // "30" gives 30 × 86,400,000 ms = 2,592,000,000 ms earlier.
        assertTrue(Math.abs(picker.getDatePicker().getMinDate() - (now - 30 * 86_400_000L)) < 60_000);
        Calendar readOn = Calendar.getInstance();
        // A date three days back lies inside the 30-day range; it is set with updateDate and
        // confirmed with the positive button.
        readOn.add(Calendar.DAY_OF_MONTH, -3);
        picker.updateDate(readOn.get(Calendar.YEAR), readOn.get(Calendar.MONTH), readOn.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // An address with nothing after the @ fails the email check, and the form stays open.
        type(form, "Email", "asha@");
        save(form);
        assertEquals("Email is not a valid email address.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        type(form, "Email", "asha@rao.example");
        save(form);
        // A save that passes every check finishes the form, which sets the result intent read
        // next.
        assertTrue(form.isFinishing());
        long localFormId = shadowOf(form).getResultIntent().getLongExtra("localFormId", 0);
        FieldValueRepository values = FieldValueRepository.getInstance(app);
        assertEquals("450", values.getFieldValue(localFormId, "reading").getValue());
        // The date is stored as yyyy-MM-dd, formatted here with the US locale from the same
        // Calendar that was picked.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(readOn.getTime()), values.getFieldValue(localFormId, "readOn").getValue());
        assertEquals("asha@rao.example", values.getFieldValue(localFormId, "email").getValue());
    }

    @Test
    public void theAdvancedFormsDatePickerOffersTheSameDays() throws Exception {
        serveWith(METER_READING);
        provision();
        AdvancedFormActivity form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createNewFormIntent(app, 9260)).setup().get();
        settle();
        // Here the date input itself opens the picker, whereas in FormActivity the Read on row's
        // second child is clicked.
        input(form, "Read on").performClick();
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(picker.getDatePicker().getMaxDate() - now) < 60_000);
        assertTrue(Math.abs(picker.getDatePicker().getMinDate() - (now - 30 * 86_400_000L)) < 60_000);
    }

    /**
     * Takes a FormActivity only; the AdvancedFormActivity tests click the save menu item
     * themselves.
     */
    private static void save(FormActivity form) throws InterruptedException {
        shadowOf(form).clickMenuItem(R.id.saveForm);
        settle();
    }
}
