/*
 * Tests the two ways a saved form leaves the phone: as a print job handed to EvolutePrintActivity,
 * and as a server PDF fetched through DownloadManager. Most cases serve DELIVERY_NOTE, whose spec
 * 9230 has a print template with <item> and <qty> placeholders and whose server form 9901 holds
 * "Gasket kit" and "4". view maps a remote form id to its local row and opens that row in VIEW
 * mode. print also provisions the phone and stores printer preferences before opening the form and
 * tapping Print. Print cases read the started intent's extras, while PDF cases read the download
 * request, the completion dialog and the viewer intent, or the toast shown when nothing may start.
 */
package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.EvolutePrintActivity;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Jobs 23 and 24: a saved form is printed on the Bluetooth printer, or downloaded from the server as a PDF. */
public class PrintAndPdfTest extends FormsTestBase {

    /** A delivery note with a print template, and one filled note of Asha's on the server. */
    private static final String DELIVERY_NOTE = "{\"formSpecs\": [{\"formSpecId\": 9230, \"uniqueId\": \"fs-delivery\","
            + " \"title\": \"Delivery Note\", \"printTemplate\": \"Delivered <item> x <qty>\", \"webPrintEnabled\": true,"
            + " \"visible\": true, \"deleted\": false}],"
            + " \"fieldSpecs\": [{\"fieldSpecId\": 9330, \"formSpecId\": 9230, \"uniqueId\": \"item\", \"identifier\": \"item\","
            + " \"label\": \"Item\", \"type\": 1, \"displayOrder\": 1, \"visible\": true},"
            + " {\"fieldSpecId\": 9331, \"formSpecId\": 9230, \"uniqueId\": \"qty\", \"identifier\": \"qty\","
            + " \"label\": \"Quantity\", \"type\": 1, \"displayOrder\": 2, \"visible\": true}],"
            + " \"forms\": [{\"formId\": 9901, \"formSpecId\": 9230, \"formSpecUniqueId\": \"fs-delivery\", \"employeeId\": 101,"
            + " \"createdBy\": 101, \"createdTime\": \"2024-03-01 10:00:00\", \"modifiedTime\": \"2024-03-01 10:00:00\","
            + " \"draft\": false, \"deleted\": false, \"completed\": true, \"editable\": true}],"
            + " \"formFields\": [{\"formId\": 9901, \"formSpecId\": 9230, \"fieldSpecId\": 9330, \"fieldValue\": \"Gasket kit\","
            + " \"displayValue\": \"Gasket kit\"}, {\"formId\": 9901, \"formSpecId\": 9230, \"fieldSpecId\": 9331,"
            + " \"fieldValue\": \"4\", \"displayValue\": \"4\"}]}";

    /**
     * The remote id must already have a local row, so call this only after provision has brought
     * the served forms down.
     */
    private AdvancedFormActivity view(long remoteFormId) throws Exception {
        Long localFormId = FormRepository.getInstance(app).getLocalIdByRemoteId(remoteFormId);
        AdvancedFormActivity activity = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createOpenFormIntent(app, localFormId, FormHost.FormMode.VIEW)).setup().get();
        settle();
        return activity;
    }

    /** Asha's phone with the Evolute printer chosen: the saved form viewed and its Print tapped. */
    private AdvancedFormActivity print(long remoteFormId) throws Exception {
        // provision returns the PreferenceStore, and the printer keys are written before the form
        // opens so they are in place when Print is tapped.
        PreferenceStore prefs = provision();
        prefs.putString("printerName", "BT-Printer 58");
        prefs.putString("printerModel", "Evolute");
        AdvancedFormActivity activity = view(remoteFormId);
        shadowOf(activity).clickMenuItem(R.id.printForm);
        settle();
        return activity;
    }

    @Test
    public void savedFormIsPrintedWithItsTemplate() throws Exception {
        serveWith(DELIVERY_NOTE);
        AdvancedFormActivity activity = print(9901);

        // The print intent carries the spec title, the local form id, and the rendered text as
        // bytes.
        Intent print = shadowOf(activity).getNextStartedActivity();
        assertEquals(EvolutePrintActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("Delivery Note", print.getStringExtra("title"));
        assertEquals(FormRepository.getInstance(app).getLocalIdByRemoteId(9901L), (Long) print.getLongExtra("localFormId", 0));
        // The content is decoded as UTF-8. "Delivered <item> x <qty>" with the values "Gasket kit"
        // and "4" renders as "Delivered Gasket kit x 4".
        assertTrue(new String(print.getByteArrayExtra("content"), StandardCharsets.UTF_8).contains("Delivered Gasket kit x 4"));
    }

    /** A label | value line whose number field is empty prints the label with no value. */
    @Test
    public void emptyNumberOfATemplateLinePrintsBlank() throws Exception {
        // Three edits to the served JSON: the template becomes two "label | <field>" lines (the
        // Java "\\n" is a JSON \n, so a real newline once parsed), the Quantity field's type goes
        // from 1 to 2, and its stored value becomes empty.
        serveWith(DELIVERY_NOTE.replace("Delivered <item> x <qty>", "Item | <item>\\nQty | <qty>")
                .replace("\"Quantity\", \"type\": 1", "\"Quantity\", \"type\": 2")
                .replace("\"fieldValue\": \"4\", \"displayValue\": \"4\"", "\"fieldValue\": \"\", \"displayValue\": \"\""));
        AdvancedFormActivity activity = print(9901);

        String content = new String(shadowOf(activity).getNextStartedActivity().getByteArrayExtra("content"), StandardCharsets.UTF_8);
        // The label is padded with spaces, followed by ": ", and the newline comes straight after
        // with no value. Passing content as the message prints the whole rendering if the check
        // fails.
        assertTrue(content, content.contains("Qty                 : \n"));
    }

    @Test
    public void formWithoutTemplateIsNotPrinted() throws Exception {
        // No serveWith call precedes this one, so form 1201 comes from whatever provision serves
        // by default. The asserted toast shows that its spec has no mobile print template.
        AdvancedFormActivity activity = print(1201);
        assertEquals("Cannot print because mobile print template is empty. Please specify it in the web panel.",
                ShadowToast.getTextOfLatestToast());
        // null means no print screen was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void syncedFormIsDownloadedAsPdfAndOpened() throws Exception {
        serveWith(DELIVERY_NOTE);
        provision();
        AdvancedFormActivity activity = view(9901);
        // As on a phone, the public Downloads folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // printWebForm is the PDF path: with a network, it enqueues a download instead of starting
        // a print screen.
        shadowOf(activity).clickMenuItem(R.id.printWebForm);
        settle();

        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        // The last request is read; with exactly one request, that is index 0.
        DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
        String url = shadowOf(request).getUri().toString();
        // The path carries 101 and 9901, which are the note's employeeId and formId, followed by
        // entityType=1.
        assertEquals(server.getBaseUrl() + "service/process/pdf/download/101/9901?entityType=1", url);

        // When the download is done, the screen offers to open the PDF.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        settle();
        // The dialog appears only after the completion broadcast, so the screen must be listening
        // for it.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to open PDF?", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The viewer intent is an ACTION_VIEW with type application/pdf, and its URI comes from
        // the app's FileProvider authority.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("in.dorsanex.effortplus.fileprovider", open.getData().getAuthority());
    }

    @Test
    public void pdfNeedsTheNetwork() throws Exception {
        serveWith(DELIVERY_NOTE);
        provision();
        AdvancedFormActivity activity = view(9901);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A null active network stands for no connection. The toast is checked right after the
        // click with no settle, and no download request is enqueued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.printWebForm);
        assertEquals("Please ensure that you are connected to the Internet to download the pdf", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }
}
