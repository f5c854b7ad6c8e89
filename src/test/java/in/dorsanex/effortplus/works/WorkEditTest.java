package in.dorsanex.effortplus.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.JobsActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.WorkActivity;
import in.dorsanex.effortplus.WorksActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 32, 35, 36: creating, editing, rejecting and deleting a work. */
public class WorkEditTest extends WorkTestBase {

    private WorkActivity open(long localWorkId, boolean editMode) throws Exception {
        return open(new Intent(app, WorkActivity.class).putExtra("_id", localWorkId)
                .putExtra("workSpecId", WORK_SPEC).putExtra("editMode", editMode));
    }

    private WorkActivity open(Intent intent) throws Exception {
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class, intent).setup().get();
        View loader = activity.findViewById(R.id.progress_spinner);
        assertTrue(idleUntil(() -> loader.getVisibility() == View.GONE));
        return activity;
    }

    /** The text box of the work form's field with this label. */
    static EditText field(View view, String label) {
        if (view instanceof TextInputLayout && String.valueOf(((TextInputLayout) view).getHint()).startsWith(label)) {
            return ((TextInputLayout) view).getEditText();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Menu Save, then the save dialog's button with this id. */
    private void save(WorkActivity activity, int button) {
        shadowOf(activity).clickMenuItem(R.id.saveWork);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A work Asha made herself: W-1331 "Pump overhaul", with its Service Checklist form. */
    private long ownWork() throws Exception {
        serverAlsoHolds("works", work(1331, "Pump overhaul", 101, 903, 1231L).put("createdBy", 101).put("selfCreated", true),
                "forms", form(1231, 101, "P-77"), "formFields", value(1231, 304, "P-77"), value(1231, 305, "Worn"));
        provision();
        return localId(1331);
    }

    /** Home's quick add opens the works list, whose Add opens a new installation; it is filled and saved. */
    private void addWork(String serialNumber) throws Exception {
        WorksActivity list = openWorksFromHome().get();
        shadowOf(list).clickMenuItem(R.id.addWork);
        WorkActivity activity = open(shadowOf(list).getNextStartedActivity());
        assertEquals("Create installation", String.valueOf(activity.getSupportActionBar().getTitle()));
        View form = activity.findViewById(R.id.formHolderEditWork);
        assertTrue(idleUntil(() -> field(form, "Machine serial number") != null));
        field(form, "Machine serial number").setText(serialNumber);
        field(form, "Condition").setText("Leaking");
        save(activity, R.id.workSaveButton);
        assertTrue(idleUntil(activity::isFinishing));
    }

    /** Job 32: a new work is filled, saved and synced. */
    @Test
    public void aNewWorkIsSavedAndSynced() throws Exception {
        provision();
        addWork("CH-9001");
        String localId = value("SELECT _id FROM works WHERE remote_id IS NULL OR remote_id != 1301 ORDER BY _id DESC");
        assertEquals("false", value("SELECT temporary FROM works WHERE _id = " + localId));
        String formId = value("SELECT local_form_id FROM works WHERE _id = " + localId);
        assertEquals("CH-9001", value("SELECT value FROM form_fields WHERE field_spec_id = 304 AND local_form_id = " + formId));
        assertEquals("Leaking", value("SELECT value FROM form_fields WHERE field_spec_id = 305 AND local_form_id = " + formId));
        // the sync after the save took the work and its form to the server
        assertTrue(idleUntil(() -> value("SELECT remote_id FROM works WHERE _id = " + localId) != null));
        assertEquals(localId, serverRecord("works", "clientWorkId", localId).optString("clientWorkId"));
        assertEquals("304", serverRecord("formFields", "fieldValue", "CH-9001").optString("fieldSpecId"));
        // The server has its status too: opened again, the work does not say it is waiting for it.
        assertTrue(idleUntil(() -> "false".equals(value("SELECT dirty FROM work_statuses WHERE local_work_id = " + localId))));
        assertFalse(shown(open(Long.parseLong(localId), false).findViewById(android.R.id.content)).contains("not yet synced"));
        // The status went up naming the work, and came back to the phone's row, not to a new one.
        String remoteId = value("SELECT remote_id FROM works WHERE _id = " + localId);
        assertEquals(remoteId, serverRecord("workStatuses", "clientWorkId", localId).optString("workId"));
        assertEquals(remoteId, value("SELECT work_id FROM work_statuses WHERE local_work_id = " + localId));
        assertEquals("0", value("SELECT count(*) FROM work_statuses WHERE local_work_id IS NULL"));
    }

    /** Job 32 without the server: the work saved on the phone opens again, the employee's own to discard. */
    @Test
    public void aNewWorkSavedBeforeTheSyncOpensAgain() throws Exception {
        provision();
        server.stop();
        addWork("CH-9002");
        String localId = value("SELECT _id FROM works WHERE remote_id IS NULL AND temporary = 'false'");

        WorkActivity again = open(Long.parseLong(localId), false);
        assertTrue(shown(again.getWindow().getDecorView()).contains("Created\nAsha Rao"));
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.discardWork).isVisible());
    }

    /** Job 32's check: a required field left empty keeps the work open and unsaved. */
    @Test
    public void aWorkWithoutItsRequiredFieldIsNotSaved() throws Exception {
        provision();
        WorkActivity activity = open(0L, true);
        View form = activity.findViewById(R.id.formHolderEditWork);
        assertTrue(idleUntil(() -> field(form, "Machine serial number") != null));

        field(form, "Condition").setText("Leaking");
        save(activity, R.id.workSaveButton);
        idleUntil(() -> false);

        assertFalse(activity.isFinishing());
        assertEquals("Machine serial number is required, but not specified.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getStore().records("works").size());
    }

    /** Job 32, editing: menu Edit opens the work's form for editing; the saved change goes up. */
    @Test
    public void anEditedWorkKeepsTheChangeAndSyncsIt() throws Exception {
        long id = ownWork();
        WorkActivity activity = open(id, false);

        shadowOf(activity).clickMenuItem(R.id.editWork);
        assertEquals("Edit installation", String.valueOf(activity.getSupportActionBar().getTitle()));
        View form = activity.findViewById(R.id.formHolderEditWork);
        assertTrue(idleUntil(() -> field(form, "Condition") != null
                && "Worn".equals(field(form, "Condition").getText().toString())));
        field(form, "Condition").setText("Overhauled");
        // The synced form is active: the save dialog offers Save & new.
        shadowOf(activity).clickMenuItem(R.id.saveWork);
        assertEquals("Select action for Work",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogTitle)).getText().toString());
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.workSaveAndNewButton).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.workSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(idleUntil(activity::isFinishing));
        String formId = value("SELECT local_form_id FROM works WHERE _id = " + id);
        assertEquals("Overhauled", value("SELECT value FROM form_fields WHERE field_spec_id = 305 AND local_form_id = " + formId));
        assertTrue(idleUntil(() -> serverRecord("formFields", "fieldValue", "Overhauled") != null));
        assertEquals("1231", serverRecord("formFields", "fieldValue", "Overhauled").optString("formId"));
        // the shown text changed with it, on the phone and at the server
        assertEquals("Overhauled", value("SELECT display_value FROM form_fields WHERE field_spec_id = 305 AND local_form_id = " + formId));
        assertEquals("Overhauled", serverRecord("formFields", "fieldValue", "Overhauled").optString("displayValue"));
    }

    /** The latest dialog's button (AlertDialog.Builder buttons answer through the looper). */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Job 35: rejecting a work of one's own marks it rejected, by whom, for the next sync; a
     * second Reject undoes it.
     */
    @Test
    public void aRejectedWorkIsMarkedAndSynced() throws Exception {
        long id = ownWork();
        WorkActivity activity = open(id, false);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.rejectWork).isVisible());

        shadowOf(activity).clickMenuItem(R.id.rejectWork);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("true", value("SELECT rejected FROM works WHERE _id = " + id));
        assertEquals("101", value("SELECT rejected_by FROM works WHERE _id = " + id));
        AppUtils.requestSync(app, "test");
        assertTrue(idleUntil(() -> "true".equals(serverRecord("works", "workId", "1331").optString("rejected"))));

        // a second Reject offers to undo it
        shadowOf(activity).clickMenuItem(R.id.rejectWork);
        assertEquals("Do you want to undo the rejection of this work?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", value("SELECT rejected FROM works WHERE _id = " + id));
    }

    /** Job 36: deleting a synced work marks it deleted for the server and leaves the screen. */
    @Test
    public void aDeletedWorkIsMarkedDeletedAndTheScreenCloses() throws Exception {
        long id = ownWork();
        WorkActivity activity = open(id, false);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.discardWork).isVisible());

        shadowOf(activity).clickMenuItem(R.id.discardWork);
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertEquals("Work deleted successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("true", value("SELECT deleted FROM works WHERE _id = " + id));
        AppUtils.requestSync(app, "test");
        assertTrue(idleUntil(() -> "true".equals(serverRecord("works", "workId", "1331").optString("deleted"))));
    }

    /**
     * Job 36, a new work: discarding it leaves nothing behind to sync; opened from a
     * notification, leaving goes to the jobs list.
     */
    @Test
    public void aDiscardedNewWorkLeavesNothingBehind() throws Exception {
        provision();
        Intent intent = new Intent(app, WorkActivity.class).putExtra("_id", 0L).putExtra("workSpecId", WORK_SPEC)
                .putExtra("editMode", true).putExtra("launchedFromNotification", true);
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class, intent).setup().get();
        assertEquals("2", value("SELECT count(*) FROM works"));

        shadowOf(activity).clickMenuItem(R.id.discardChanges);
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertEquals(JobsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", value("SELECT count(*) FROM works"));
    }
}
