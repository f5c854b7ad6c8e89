package in.dorsanex.effortplus.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.LocationCaptureActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.WorkActivity;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Jobs 33, 34, 37 (and job 35's rejection form): the work screen's actions, check-in and check-out
 * at the work, and the forms it opens for an attachment or a rejection, each screen it starts run
 * as Android runs it and its result handed back.
 */
public class WorkActionTest extends WorkTestBase {

    private static final long REPAIR_SPEC = 611L;

    /** The work screen; it goes to the background while a screen it started is on top. */
    private ActivityController<WorkActivity> screen;

    /**
     * A Repair work spec: "Inspect" fills the Service Checklist, "Confirm on site" has no form,
     * needs the location and ends the work; the Service Checklist may be attached to its works.
     * Asha's work W-1341 "Pump repair - Metro Textiles".
     * With rejectionForm, the spec asks for its "Rejection Note" form (a required Reason) when one
     * of its works is rejected, and Asha made W-1341 herself.
     */
    private long repairWork(boolean rejectionForm) throws Exception {
        JSONObject work = work(1341, "Pump repair - Metro Textiles", 101, 903, 1241L).put("workSpecId", REPAIR_SPEC);
        if (rejectionForm) {
            work.put("createdBy", 101).put("selfCreated", true);
        }
        serverAlsoHolds("workSpecs", new JSONObject().put("id", REPAIR_SPEC).put("uniqueId", "ws-repair")
                        .put("name", "Repair").put("label", "Repair").put("formSpecId", 202)
                        .put("formSpecUniqueId", "fs-service-check").put("workType", 1).put("displayOrder", 2)
                        .put("checkInEnabled", true).put("locationRequired", false).put("locationCheckMandatory", true)
                        .put("rejectAllowed", true).put("rejectionFormEnabled", rejectionForm)
                        .put("rejectionFormSpecUniqueId", "fs-rejection").put("deleted", false),
                "workSpecEntries", new JSONObject().put("id", 7611).put("workSpecId", REPAIR_SPEC).put("type", "4")
                        .put("name", "fs-service-check").put("displayOrder", 1).put("visible", true),
                "formSpecs", new JSONObject().put("formSpecId", 9401).put("uniqueId", "fs-rejection")
                        .put("title", "Rejection Note").put("entityType", 2).put("captureLocation", 0)
                        .put("visible", false).put("deleted", false),
                "fieldSpecs", new JSONObject().put("fieldSpecId", 9451).put("formSpecId", 9401)
                        .put("uniqueId", "fld-reject-reason").put("label", "Reason").put("identifier", "reason")
                        .put("type", 1).put("displayOrder", 1).put("required", true).put("visible", true),
                "workActionSpecs", new JSONObject().put("id", 711).put("workSpecId", REPAIR_SPEC)
                        .put("uniqueId", "act-inspect").put("name", "Inspect").put("formSpecId", 202)
                        .put("formSpecUniqueId", "fs-service-check").put("actionType", 1).put("displayOrder", 1)
                        .put("startAction", true).put("nextActionSpecIds", "712").put("deleted", false),
                new JSONObject().put("id", 712).put("workSpecId", REPAIR_SPEC).put("uniqueId", "act-confirm")
                        .put("name", "Confirm on site").put("actionType", 1).put("displayOrder", 2)
                        .put("locationMandatory", true).put("finalAction", true).put("workEndAction", true)
                        .put("previousActionSpecIds", "711").put("deleted", false),
                "works", work,
                "forms", form(1241, 101, "PR-1"), "formFields", value(1241, 304, "PR-1"), value(1241, 305, "Leaking"));
        provision();
        return localId(1341);
    }

    private WorkActivity open(long localWorkId, long workSpecId) throws Exception {
        Intent intent = new Intent(app, WorkActivity.class).putExtra("_id", localWorkId)
                .putExtra("workSpecId", workSpecId).putExtra("editMode", false);
        screen = Robolectric.buildActivity(WorkActivity.class, intent).setup();
        WorkActivity activity = screen.get();
        View loader = activity.findViewById(R.id.progress_spinner);
        assertTrue(idleUntil(() -> loader.getVisibility() == View.GONE));
        return activity;
    }

    /** Lets the screens work a second: the looper with its delayed posts, and background tasks. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** The action's row in the screen's action list ("Start action" shows it), laid out as a frame would. */
    private static View action(WorkActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.parentRecyclerView);
        if (list.getAdapter() == null) {
            activity.findViewById(R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i)).startsWith(name + "\n")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Runs the form screen the work screen started: types the values (label, value ...), saves, hands the result back. */
    private void fill(WorkActivity activity, IntentForResult started, String... labelsAndValues)
            throws Exception {
        AdvancedFormActivity form = (AdvancedFormActivity) onTop(activity, started);
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            EditText input = (EditText) input(form.findViewById(android.R.id.content), labelsAndValues[i]);
            input.requestFocus();
            input.setText(labelsAndValues[i + 1]);
            input.clearFocus();
        }
        shadowOf(form).clickMenuItem(R.id.saveForm);
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.formSaveButton).performClick();
        settle();
        // an action's form is saved once its location is captured
        IntentForResult locate = shadowOf(form).getNextStartedActivityForResult();
        if (locate != null) {
            capture(form, locate);
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), form.isFinishing());
        back(activity, started, form);
    }

    /** Starts the screen the caller started, as Android does (the work screen pauses, then stops). */
    private Activity onTop(Activity caller, IntentForResult started) throws Exception {
        if (caller == screen.get()) {
            screen.pause();
        }
        Activity top = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
        if (caller == screen.get()) {
            screen.stop();
        }
        settle();
        return top;
    }

    /** Hands the finished screen's result back to its caller, as Android does (the work screen restarts). */
    private void back(Activity caller, IntentForResult started, Activity top) throws Exception {
        if (caller == screen.get()) {
            screen.restart();
        }
        shadowOf(caller).receiveResult(started.intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        if (caller == screen.get()) {
            screen.resume();
        }
        settle();
    }

    /** The text box of the form field with this label (label and box share a row). */
    private static View input(View view, String label) {
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().startsWith(label)) {
            return ((ViewGroup) view.getParent().getParent()).getChildAt(1);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = input(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the location capture the screen started, as Android would, while the phone is at the
     * Metro Textiles site, and hands its result back to the screen.
     */
    private void capture(Activity caller, IntentForResult started) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity capture = onTop(caller, started);
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 19.0176, 72.8562));
        shadowOf(Looper.getMainLooper()).idle();
        // the map screen waits for its button
        Button done = capture.findViewById(R.id.signInButton);
        if (!capture.isFinishing() && done != null && done.isShown()) {
            done.performClick();
        }
        assertTrue(idleUntil(capture::isFinishing));
        back(caller, started, capture);
    }

    /**
     * Job 33: the form action opens its form as the list opens it; the filled form becomes the
     * action's, the work's status moves to it; the action without a form is done once the location
     * is captured (request 5) and, being the end action, completes the work. The next sync takes
     * them up.
     */
    @Test
    public void actionsAreDoneThroughTheirFormOrTheLocationAndCompleteTheWork() throws Exception {
        long id = repairWork(false);
        WorkActivity activity = open(id, REPAIR_SPEC);

        action(activity, "Inspect").performClick();
        IntentForResult fillAction = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, fillAction.requestCode);
        assertEquals(FormHost.FormType.FILL_ACTION_FORM, fillAction.intent.getSerializableExtra("action_mode"));
        assertEquals(711L, fillAction.intent.getLongExtra("action_spec_id", 0));
        assertEquals(id, fillAction.intent.getLongExtra("localWorkId", 0));
        fill(activity, fillAction, "Machine serial number", "PR-1-B", "Condition", "Seal replaced");

        String formId = value("SELECT local_form_id FROM action_statuses WHERE action_spec_id = 711 AND local_work_id = " + id);
        assertEquals("Seal replaced", value("SELECT value FROM form_fields WHERE field_spec_id = 305 AND local_form_id = " + formId));
        assertEquals("711", value("SELECT action_spec_id FROM work_statuses WHERE local_work_id = " + id));
        assertEquals(formId, value("SELECT local_form_id FROM work_statuses WHERE local_work_id = " + id));

        action(activity, "Confirm on site").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult locate = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, locate.requestCode);
        assertEquals(LocationCaptureActivity.class.getName(), locate.intent.getComponent().getClassName());
        assertEquals(5, locate.intent.getIntExtra("currentAction", 0));
        assertEquals(712L, locate.intent.getLongExtra("actionSpecId", 0));
        capture(activity, locate);

        assertEquals("1", value("SELECT count(*) FROM action_statuses WHERE action_spec_id = 712 AND local_work_id = " + id));
        assertEquals("true", value("SELECT completed FROM work_statuses WHERE local_work_id = " + id));
        assertEquals("This Repair has been completed.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        AppUtils.requestSync(app, "test");
        assertTrue(idleUntil(() -> serverRecord("actionStatuses", "actionSpecId", "712") != null
                && serverRecord("workStatuses", "completed", "true") != null));
    }

    /** Job 33's check: a capture given up (no location) leaves the action undone and the work open. */
    @Test
    public void anActionWhoseLocationCaptureIsCancelledIsNotDone() throws Exception {
        long id = repairWork(false);
        WorkActivity activity = open(id, REPAIR_SPEC);

        action(activity, "Confirm on site").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult locate = shadowOf(activity).getNextStartedActivityForResult();
        Activity capture = onTop(activity, locate);
        capture.onBackPressed();
        back(activity, locate, capture);

        assertEquals("Location not found", ShadowToast.getTextOfLatestToast());
        assertEquals("0", value("SELECT count(*) FROM action_statuses WHERE local_work_id = " + id));
        assertEquals("false", value("SELECT completed FROM work_statuses WHERE local_work_id = " + id));
        assertFalse(activity.isFinishing());
    }

    /**
     * Job 34: with the location required for work check-ins, the switch captures the current
     * location (request 1001) and checks in to the work there; switched off, it checks out. The
     * syncs they ask for take the check-in to the server, then its check-out to the same record.
     */
    @Test
    public void theSwitchChecksInAndOutAtTheCapturedLocation() throws Exception {
        long id = repairWork(false);
        PreferenceStore.getInstance(app).putString("locationMandatoryCheckForWork", "true");
        WorkActivity activity = open(id, REPAIR_SPEC);
        View checkIn = activity.findViewById(R.id.workCheckInCheckOut);
        TextView label = activity.findViewById(R.id.workCheckInText);

        checkIn.performClick();
        IntentForResult locate = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, locate.requestCode);
        assertEquals(CaptureCurrentLocationDialogActivity.class.getName(), locate.intent.getComponent().getClassName());
        capture(activity, locate);

        assertEquals(String.valueOf(id), PreferenceStore.getInstance(app).getString("checkInWork"));
        assertEquals("19.0176", value("SELECT check_in_latitude FROM check_ins WHERE type = 2 AND for_id = " + id));
        assertNull(value("SELECT check_out_time FROM check_ins WHERE type = 2 AND for_id = " + id));
        assertTrue(((CompoundButton) checkIn).isChecked());
        assertEquals("Check out", label.getText().toString());
        assertTrue(idleUntil(() -> value("SELECT remote_id FROM check_ins WHERE dirty = 'false'") != null));
        assertTrue(serverRecord("checkIns", "forId", "1341") != null);

        checkIn.performClick();
        capture(activity, shadowOf(activity).getNextStartedActivityForResult());

        assertNull(PreferenceStore.getInstance(app).getString("checkInWork"));
        assertEquals("72.8562", value("SELECT check_out_longitude FROM check_ins WHERE type = 2 AND for_id = " + id));
        assertEquals("1", value("SELECT count(*) FROM check_ins"));
        assertFalse(((CompoundButton) checkIn).isChecked());
        assertEquals("Check in", label.getText().toString());
        assertTrue(idleUntil(() -> serverRecord("checkIns", "checkOutLongitude", "72.8562") != null));
        assertEquals(1, server.getStore().records("checkIns").size());
    }

    /** Job 34: checking in at a second work first checks out of the one checked in. */
    @Test
    public void checkingInAtAnotherWorkChecksOutOfTheFirst() throws Exception {
        long repair = repairWork(false);
        long installation = localId(1301);
        PreferenceStore.getInstance(app).putString("locationMandatoryCheckForWork", "true");
        WorkActivity first = open(installation, WORK_SPEC);
        first.findViewById(R.id.workCheckInCheckOut).performClick();
        capture(first, shadowOf(first).getNextStartedActivityForResult());
        assertEquals(String.valueOf(installation), PreferenceStore.getInstance(app).getString("checkInWork"));

        WorkActivity second = open(repair, REPAIR_SPEC);
        second.findViewById(R.id.workCheckInCheckOut).performClick();
        IntentForResult locate = shadowOf(second).getNextStartedActivityForResult();
        assertEquals("Do you want to check out of Chiller installation - Sunrise Hospital and check in to Pump repair - Metro Textiles?",
                ((ActionResult) locate.intent.getSerializableExtra("object")).getMessage());
        capture(second, locate);

        assertEquals(String.valueOf(repair), PreferenceStore.getInstance(app).getString("checkInWork"));
        assertEquals("19.0176", value("SELECT check_out_latitude FROM check_ins WHERE type = 2 AND for_id = " + installation));
        assertNull(value("SELECT check_out_time FROM check_ins WHERE type = 2 AND for_id = " + repair));
        assertTrue(((CompoundButton) second.findViewById(R.id.workCheckInCheckOut)).isChecked());
    }

    /**
     * Job 35 through the rejection form: a spec that asks for one opens it (request 1); the saved
     * form rejects the work, stays linked as its rejection note, and the rejection is synced.
     */
    @Test
    public void aWorkRejectedThroughItsRejectionFormKeepsTheFormAndIsSynced() throws Exception {
        long id = repairWork(true);
        String workFormId = value("SELECT local_form_id FROM works WHERE _id = " + id);
        WorkActivity activity = open(id, REPAIR_SPEC);

        shadowOf(activity).clickMenuItem(R.id.rejectWork);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult reject = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, reject.requestCode);
        assertEquals(FormHost.FormType.FILL_WORK_REJECTION_FORM, reject.intent.getSerializableExtra("action_mode"));
        fill(activity, reject, "Reason", "Customer postponed");

        assertEquals("true", value("SELECT rejected FROM works WHERE _id = " + id));
        assertEquals(workFormId, value("SELECT local_form_id FROM works WHERE _id = " + id));
        String rejectionFormId = value("SELECT rejection_form_id FROM works WHERE _id = " + id);
        assertEquals("Customer postponed", value("SELECT value FROM form_fields WHERE field_spec_id = 9451"
                + " AND local_form_id = " + rejectionFormId));
        AppUtils.requestSync(app, "test");
        assertTrue(idleUntil(() -> serverRecord("works", "rejected", "true") != null));
    }

    /**
     * Job 37: "Add attachment" offers the spec's attachment forms, as the sync brought them; the one
     * filled and saved comes back (request 3) and is linked to the work, listed under its
     * attachments, and synced.
     */
    @Test
    public void aFilledAttachmentFormIsLinkedToTheWork() throws Exception {
        long id = repairWork(false);
        WorkActivity activity = open(id, REPAIR_SPEC);

        activity.findViewById(R.id.button2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup choices = dialog.findViewById(R.id.parent);
        assertEquals(1, choices.getChildCount());
        assertEquals("Service Checklist", ((Button) choices.getChildAt(0)).getText().toString());
        choices.getChildAt(0).performClick();
        IntentForResult attach = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, attach.requestCode);
        assertEquals(FormHost.FormType.FILL_WORK_ATTACHMENT_FORM, attach.intent.getSerializableExtra("action_mode"));
        fill(activity, attach, "Machine serial number", "PR-1-C", "Condition", "Spare pump fitted");

        String formId = value("SELECT local_form_id FROM work_form_links WHERE local_work_id = " + id);
        assertEquals("Spare pump fitted", value("SELECT value FROM form_fields WHERE field_spec_id = 305 AND local_form_id = " + formId));
        assertEquals("true", value("SELECT dirty FROM work_form_links WHERE local_work_id = " + id));
        activity.findViewById(R.id.headerAttachMent).performClick();
        settle();
        String attachments = shown(activity.findViewById(R.id.expandAttachments));
        assertTrue(attachments, attachments.endsWith("Add attachment\nService Checklist\n"));
        AppUtils.requestSync(app, "test");
        assertTrue(idleUntil(() -> serverRecord("workFormLinks", "localFormId", formId) != null));
    }

    /** Job 33's check: an action's form that comes back without its form leaves the database free. */
    @Test
    public void aFormResultWithoutItsFormLeavesNoTransactionOpen() throws Exception {
        long id = repairWork(false);
        WorkActivity activity = open(id, REPAIR_SPEC);

        action(activity, "Inspect").performClick();
        IntentForResult fillAction = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(fillAction.intent, Activity.RESULT_OK, new Intent());

        assertFalse(AppComponents.getInstance(app).writeSession().inTransaction());
        assertEquals("0", value("SELECT count(*) FROM action_statuses WHERE local_work_id = " + id));
    }
}
