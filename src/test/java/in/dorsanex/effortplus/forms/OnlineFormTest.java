/*
 * Tests the online-form path from save to server outcome, using a spec whose onlineForm flag is
 * set. The submit helper serves STOCK_REQUEST, provisions the phone, fills and saves a new form,
 * answers the location capture, and returns the OnlineFormCommitActivity start that follows. press
 * then drives that commit screen, and serverForm reads the server's "forms" store back, so each
 * test can compare the server with FormRepository's local record. Two cases serve edited copies of
 * the same JSON: one adds a locked work action whose save goes straight to the server and is
 * imported back, and the other adds a photo field and an existing server form edited on
 * AdvancedFormSearchActivity. The form field holds the activity submit built, so a test can later
 * hand the commit result back to it.
 */
package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AdvancedFormSearchActivity;
import in.dorsanex.effortplus.LocationCaptureActivity;
import in.dorsanex.effortplus.OnlineFormCommitActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.y3.FormRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 21: an online form is saved, sent at once, then committed or rolled back on the server. */
public class OnlineFormTest extends FormsTestBase {

    /**
     * Spec 9220 with one required text field: its label "Item" is what type() fills, and its
     * uniqueId "item" is the key getFieldValue reads back. The string ends in "}]}", which the
     * last two tests cut or replace to extend it.
     */
    private static final String STOCK_REQUEST = "{\"formSpecs\": [{\"formSpecId\": 9220, \"uniqueId\": \"fs-stock-request\","
            + " \"title\": \"Stock Request\", \"onlineForm\": true, \"visible\": true, \"deleted\": false}],"
            + " \"fieldSpecs\": [{\"fieldSpecId\": 9320, \"formSpecId\": 9220, \"uniqueId\": \"item\", \"label\": \"Item\","
            + " \"type\": 1, \"required\": true, \"displayOrder\": 1, \"visible\": true}]}";

    /** Fills and saves a Stock Request; returns the commit screen it opens (request code 16). */
    private ShadowActivity.IntentForResult submit(String item) throws Exception {
        serveWith(STOCK_REQUEST);
        provision();
        // The permissions are granted before the form is built, because the save goes on to
        // LocationCaptureActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // createNewFormIntent with spec id 9220 opens a blank form of that spec. setup() takes it
        // through create, start and resume before the first settle.
        form = Robolectric.buildActivity(AdvancedFormActivity.class, AdvancedFormActivity.createNewFormIntent(app, 9220)).setup().get();
        settle();
        type(form, "Item", item);
        shadowOf(form).clickMenuItem(R.id.saveForm);
        settle();
        // An online form is never a draft.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.formSaveDraftButton).isShown());
        // Save is the only button left for an online form. The location capture it starts comes
        // before the commit screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.formSaveButton).performClick();
        settle();
        // getNextStartedActivity consumes this intent, so the later for-result lookup sees only
        // the commit screen that follows it.
        Intent capture = shadowOf(form).getNextStartedActivity();
        assertEquals(LocationCaptureActivity.class.getName(), capture.getComponent().getClassName());
        // Answering the capture is what lets the form go on; the commit screen is looked for only
        // after it.
        captureLocation(form, capture);
        ShadowActivity.IntentForResult commit = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(OnlineFormCommitActivity.class.getName(), commit.intent.getComponent().getClassName());
        // The request code is asserted because the commit result is routed back to the form by
        // this same started intent.
        assertEquals(16, commit.requestCode);
        return commit;
    }

    private AdvancedFormActivity form;

    /**
     * Returns the first server record of spec 9220, or null if there is none. optLong yields 0 for
     * a record without formSpecId, so such records never match. The rollback test relies on the
     * null.
     */
    private JSONObject serverForm() throws Exception {
        for (JSONObject record : server.getStore().records("forms")) {
            if (record.optLong("formSpecId") == 9220) {
                return record;
            }
        }
        return null;
    }

    /**
     * Builds the commit screen from the form's own intent, so it receives the same localFormId
     * extra. The button must be enabled before the click, and the method then waits until the
     * screen finishes.
     */
    private OnlineFormCommitActivity press(Intent intent, int button) throws Exception {
        OnlineFormCommitActivity screen = Robolectric.buildActivity(OnlineFormCommitActivity.class, intent).setup().get();
        settle();
        assertTrue(screen.findViewById(button).isEnabled());
        screen.findViewById(button).performClick();
        // settle with a condition gives a boolean that is asserted here, so a screen that never
        // finishes fails the test instead of hanging on.
        assertTrue(settle(screen::isFinishing));
        return screen;
    }

    @Test
    public void onlineFormIsSentAndCommitted() throws Exception {
        ShadowActivity.IntentForResult commit = submit("Copper pipe 15 mm");
        // The sync the save started took the form up before the commit screen asks.
        long localFormId = commit.intent.getLongExtra("localFormId", 0);
        // getLongExtra falls back to 0 when the extra is absent. The server's formId must equal
        // the remote id that FormRepository mapped to the local form, which shows the upload
        // happened before commit.
        assertEquals(serverForm().getLong("formId"), (long) FormRepository.getInstance(app).getRemoteId(localFormId));

        OnlineFormCommitActivity screen = press(commit.intent, R.id.commitButton);
        // A commit answers RESULT_OK. The committed flag must then be set on both the server
        // record and the local FormRecord2.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(serverForm().getBoolean("committed"));
        FormRecord2 record = FormRepository.getInstance(app).getForm(localFormId);
        assertTrue(record.getCommitted());

        // receiveResult hands the commit screen's code and data back to the form as the answer to
        // the intent it started. The form finishing afterwards is what is checked.
        shadowOf(form).receiveResult(commit.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void onlineFormIsRolledBack() throws Exception {
        ShadowActivity.IntentForResult commit = submit("Brass valve");
        OnlineFormCommitActivity screen = press(commit.intent, R.id.rollbackButton);
        // A rollback answers RESULT_CANCELED and leaves no server record of spec 9220. The local
        // form still exists, but it is not committed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(null, serverForm());
        assertFalse(FormRepository.getInstance(app).getForm(commit.intent.getLongExtra("localFormId", 0)).getCommitted());
    }

    @Test
    public void lockedActionFormIsSubmittedOnlineAndImported() throws Exception {
        // substring drops only the final "}", so the JSON ends "...true}]". The appended text adds
        // a workActionSpecs array and the closing brace again, giving the same object plus a
        // locked action 703 of work spec 601 that points at form spec 9220.
        serveWith(STOCK_REQUEST.substring(0, STOCK_REQUEST.length() - 1) + ", \"workActionSpecs\": [{\"id\": 703,"
                + " \"workSpecId\": 601, \"uniqueId\": \"act-stock\", \"name\": \"Request stock\", \"formSpecId\": 9220,"
                + " \"formSpecUniqueId\": \"fs-stock-request\", \"actionType\": 1, \"locked\": true, \"deleted\": false}]}");
        provision();
        // The local id of work 1301 after provisioning; the action intent ties the form to that
        // work.
        Long localWorkId = in.dorsanex.effortplus.y3.WorkRepository.getInstance(app).getLocalId(1301L);
        form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createFillActionIntent(app, 9220, 703, localWorkId)).setup().get();
        settle();
        type(form, "Item", "Gasket kit");
        shadowOf(form).clickMenuItem(R.id.saveForm);
        settle();
        // This path shows no commit screen: the save click alone sends the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.formSaveButton).performClick();
        settle();

        // The form goes straight to the server, which answers with the stored form as a database.
        JSONObject sent = serverForm();
        boolean valueSent = false;
        for (JSONObject value : server.getStore().records("formFields")) {
            // The flag is OR-ed over every formFields record, so the check passes if any one row
            // has the sent formId, field 9320 and "Gasket kit".
            valueSent |= value.optLong("formId") == sent.getLong("formId") && value.optLong("fieldSpecId") == 9320
                    && "Gasket kit".equals(value.optString("fieldValue"));
        }
        assertTrue(valueSent);
        // The answer is imported in the background.
        long remoteFormId = sent.getLong("formId");
        in.dorsanex.effortplus.db.FieldValueRepository values = in.dorsanex.effortplus.db.FieldValueRepository.getInstance(app);
        // The condition polls both lookups. Because of &&, the field value is read only once the
        // remote form has a local id.
        assertTrue(idleUntil(() -> FormRepository.getInstance(app).getLocalIdByRemoteId(remoteFormId) != null
                && values.getFieldValue(FormRepository.getInstance(app).getLocalIdByRemoteId(remoteFormId), "item") != null));
        Long localFormId = FormRepository.getInstance(app).getLocalIdByRemoteId(remoteFormId);
        assertEquals("Gasket kit", values.getFieldValue(localFormId, "item").getValue());
        assertTrue(form.isFinishing());
    }

    /** A sent online form with a photo field, filled again on the search screen, is committed at once. */
    @Test
    public void savedOnlineFormWithMediaIsCommittedFromTheSearchScreen() throws Exception {
        // The only place "\"visible\": true}]}" occurs is the end of the string, since the spec's
        // own "visible" is followed by a comma. The replacement appends field 9321 of type 12,
        // closes fieldSpecs, and adds a "forms" array holding one completed, non-draft server form
        // 1220 of spec 9220.
        serveWith(STOCK_REQUEST.replace("\"visible\": true}]}", "\"visible\": true},"
                + " {\"fieldSpecId\": 9321, \"formSpecId\": 9220, \"uniqueId\": \"photo\", \"label\": \"Photo\","
                + " \"type\": 12, \"displayOrder\": 2, \"visible\": true}],"
                + " \"forms\": [{\"formId\": 1220, \"formSpecId\": 9220, \"formSpecUniqueId\": \"fs-stock-request\","
                + " \"employeeId\": 101, \"createdTime\": \"2024-03-01 10:00:00\", \"modifiedTime\": \"2024-03-01 10:00:00\","
                + " \"draft\": false, \"deleted\": false, \"completed\": true}]}"));
        provision();
        Long localFormId = FormRepository.getInstance(app).getLocalIdByRemoteId(1220L);
        // Action "fill", together with _id, form_spec_id and editMode, reopens the existing local
        // form for editing on the search screen.
        AdvancedFormSearchActivity screen = Robolectric.buildActivity(
                AdvancedFormSearchActivity.class, new Intent(app, AdvancedFormSearchActivity.class)
                        .setAction("fill").putExtra("_id", localFormId).putExtra("form_spec_id", 9220L).putExtra("editMode", true)).setup().get();
        settle();
        shadowOf(screen).clickMenuItem(R.id.saveForm);
        settle();
        // As while a form screen is open, the background sync waits.
        SyncService.syncEnabled = false;
        ShadowDialog.getLatestDialog().findViewById(R.id.formSaveButton).performClick();
        // No location capture or commit screen is answered here; the search screen finishes on its
        // own once the save is done.
        assertTrue(settle(screen::isFinishing));
        assertTrue(serverForm().getBoolean("committed"));
        // The caller gets the form back, which the phone knows is committed.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result intent's localFormId must be the edited form's own local id. The default 0
        // would show up as a mismatch.
        assertEquals((long) localFormId, shadowOf(screen).getResultIntent().getLongExtra("localFormId", 0));
        assertTrue(FormRepository.getInstance(app).getForm(localFormId).getCommitted());
    }
}
