package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AdvancedFormSearchActivity;
import in.dorsanex.effortplus.AdvancedFormsActivity;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.MyEffortActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.WorkFlowDetailsActivity;
import in.dorsanex.effortplus.dao.WorkflowStatusStore;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.y3.DatabaseHelper;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 22: Vikram's travel request waits for Meera's approval on the server; her phone's sync brings
 * it down, and she approves or rejects it with remarks, which go to the server. A travel request
 * saved on a phone enters the workflow its template is mapped to.
 */
public class WorkflowTest extends FormsTestBase {

    /** Meera Iyer logs in on a new phone; the sync brings her team's forms and what she approves. */
    private Long loginAsApprover() throws Exception {
        PreferenceStore.getInstance(app).putString("code", NEW_PHONE);
        return loginAsMeera(1202L);
    }

    /** Meera logs in on this phone and waits for the form of the server's id to come down. */
    private Long loginAsMeera(long remoteFormId) throws Exception {
        SyncService.enqueue(app, new Data.Builder().putBoolean(SyncService.KEY_LOGIN, true)
                .putString(SyncService.KEY_USERNAME, "meera.iyer@acme.example")
                .putString(SyncService.KEY_PASSWORD, "Meera#2024").build(), ExistingWorkPolicy.REPLACE);
        assertTrue(idleUntil(() -> FormRepository.getInstance(app).getLocalIdByRemoteId(remoteFormId) != null));
        return FormRepository.getInstance(app).getLocalIdByRemoteId(remoteFormId);
    }

    /** The approvals list holds the travel request; a tap opens it for approval. */
    private AdvancedFormActivity openForApproval() throws Exception {
        return openForApproval(1, 0);
    }

    private AdvancedFormActivity openForApproval(int count, int position) throws Exception {
        AdvancedFormsActivity list = Robolectric.buildActivity(AdvancedFormsActivity.class,
                AdvancedFormsActivity.createIntent(app, AdvancedFormsActivity.ListMode.APPROVALS, 0)).setup().get();
        settle();
        RecyclerView forms = list.findViewById(R.id.recycler_view);
        assertEquals(count, forms.getAdapter().getItemCount());
        forms.getChildAt(position).findViewById(R.id.card_view).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        AdvancedFormActivity activity = Robolectric.buildActivity(AdvancedFormActivity.class, open).setup().get();
        settle();
        return activity;
    }

    /** Asha's new travel request to the Pune office, its save dialog open. */
    private AdvancedFormActivity openSaveDialogOfANewRequest() throws Exception {
        provision();
        AdvancedFormActivity activity = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createNewFormIntent(app, 203)).setup().get();
        settle();
        type(activity, "Destination", "Pune office");
        shadowOf(activity).clickMenuItem(R.id.saveForm);
        settle();
        return activity;
    }

    /** The server's record of Asha's travel request. */
    private JSONObject ashasRequest() throws Exception {
        JSONObject request = null;
        for (JSONObject status : server.getStore().records("workFlowStatus")) {
            request = status.optLong("workflowSpecId") == 811 && status.optLong("submittedBy") == 101 ? status : request;
        }
        return request;
    }

    private void decide(AdvancedFormActivity activity, int button, String remarks) throws InterruptedException {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.workflowLayout).getVisibility());
        activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(remarks);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void approverApprovesWithRemarks() throws Exception {
        Long localFormId = loginAsApprover();
        ApprovalRecord2 waiting = WorkflowStatusStore.getInstance(app).getApproval(localFormId);
        assertEquals((Long) 0L, waiting.getStatus());
        assertEquals((Long) 102L, waiting.getSubmittedBy());
        AdvancedFormActivity activity = openForApproval();
        assertEquals("Chennai plant", input(activity, "Destination").getText().toString());
        decide(activity, R.id.approveButton, "Checked on site");

        ApprovalRecord2 record = WorkflowStatusStore.getInstance(app).getApproval(localFormId);
        assertEquals((Long) 1L, record.getStatus());
        assertTrue(activity.isFinishing());
        // The sync it asked for took the decision to the server, as its own status of the request.
        assertEquals(1, server.getStore().records("workFlowStatus").size());
        JSONObject sent = server.getStore().records("workFlowStatus").get(0);
        assertEquals(831L, sent.getLong("id"));
        assertEquals(1L, sent.getLong("status"));
        assertEquals("Checked on site", sent.optString("remarks"));
    }

    @Test
    public void approverRejects() throws Exception {
        Long localFormId = loginAsApprover();
        decide(openForApproval(), R.id.rejectButton, "Photo missing");
        ApprovalRecord2 record = WorkflowStatusStore.getInstance(app).getApproval(localFormId);
        assertEquals((Long) (-1L), record.getStatus());
        boolean sent = false;
        for (JSONObject status : server.getStore().records("workFlowStatus")) {
            sent |= "Photo missing".equals(status.optString("remarks")) && status.optLong("status") == -1;
        }
        assertTrue(sent);
    }

    /**
     * Asha's request, saved on her phone, goes to her manager Meera, who signs in on the same phone
     * (a database file of her own) and rejects it; Asha, back on her account, sees the decision.
     */
    @Test
    public void savedFormOfAMappedTemplateEntersItsWorkflow() throws Exception {
        AdvancedFormActivity activity = openSaveDialogOfANewRequest();
        // The template is mapped to a workflow: the save dialog submits for approval.
        Button submit = ShadowDialog.getLatestDialog().findViewById(R.id.formSaveWorkflowButton);
        assertEquals("Save & submit for approval", submit.getText().toString());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.formSaveButton).getVisibility());
        submit.performClick();
        settle();
        captureLocation(activity, shadowOf(activity).getNextStartedActivity());

        JSONObject sent = ashasRequest();
        assertEquals(0L, sent.getLong("status"));
        assertEquals(103L, sent.getLong("assigneeId"));
        String ashasFile = activeDatabase();
        Long ashasForm = sent.getLong("clientFormId");

        loginAsMeera(sent.getLong("formId"));
        MyEffortActivity home = Robolectric.buildActivity(MyEffortActivity.class).setup().get();
        TextView toApprove = home.findViewById(R.id.workFlowApprovalsValueTV);
        assertTrue(settle(() -> "2".equals(toApprove.getText().toString())));
        decide(openForApproval(2, 0), R.id.rejectButton, "Take the train");
        assertEquals(-1L, ashasRequest().getLong("status"));

        DatabaseHelper.switchTo(app, ashasFile);
        AppUtils.requestSync(app, "test");
        assertTrue(settle(() -> Long.valueOf(-1).equals(WorkflowStatusStore.getInstance(app).getApproval(ashasForm).getStatus())));
        try (Cursor status = AppComponents.getInstance(app).readSession().rawQuery(
                "SELECT remarks FROM work_flow_status WHERE local_form_id = ?", new String[] {String.valueOf(ashasForm)})) {
            assertTrue(status.moveToFirst());
            assertEquals("Take the train", status.getString(0));
        }
        // Her request's status view shows its stage and the step Meera took.
        AdvancedFormActivity form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createOpenFormIntent(app, ashasForm, FormHost.FormMode.VIEW)).setup().get();
        settle();
        shadowOf(form).clickMenuItem(R.id.viewWorkflowStatus);
        WorkFlowDetailsActivity details = Robolectric.buildActivity(WorkFlowDetailsActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("Manager approval(1)", ((TextView) details.findViewById(R.id.stageNameText)).getText().toString());
        RecyclerView history = details.findViewById(R.id.recycler_view);
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("Rejected by: Meera Iyer", ((TextView) history.getChildAt(0).findViewById(R.id.approvedByTextView)).getText().toString());
        assertEquals("Take the train", ((TextView) history.getChildAt(0).findViewById(R.id.remarksTextView)).getText().toString());
        assertTrue(((TextView) history.getChildAt(0).findViewById(R.id.approvedOnTextView)).getText().length() > "Rejected on: ".length());
    }

    /** Asha resubmits her own travel request from the approvals list, with remarks. */
    @Test
    public void submitterResubmitsHerRequest() throws Exception {
        AdvancedFormActivity activity = openSaveDialogOfANewRequest();
        ShadowDialog.getLatestDialog().findViewById(R.id.formSaveWorkflowButton).performClick();
        settle();
        captureLocation(activity, shadowOf(activity).getNextStartedActivity());
        Long ashasForm = ashasRequest().getLong("clientFormId");

        AdvancedFormActivity request = openForApproval();
        decide(request, R.id.resubmitButton, "Dates changed");
        assertTrue(request.isFinishing());
        assertEquals((Long) 2L, WorkflowStatusStore.getInstance(app).getApproval(ashasForm).getStatus());
    }

    /** On the search screen Meera views the request's workflow status, then rejects it with remarks. */
    @Test
    public void searchScreenShowsWorkflowStatusAndRejects() throws Exception {
        Long localFormId = loginAsApprover();
        Intent open = new Intent(app, AdvancedFormSearchActivity.class)
                .setAction("action_open_workflow_form").putExtra("_id", localFormId)
                .putExtra("form_spec_id", FormRepository.getInstance(app).getFormSpecId(localFormId))
                .putExtra("showWorkFlowButtons", true).putExtra("canShowApproveButton", true);
        AdvancedFormSearchActivity screen = Robolectric.buildActivity(AdvancedFormSearchActivity.class, open).setup().get();
        settle();
        shadowOf(screen).clickMenuItem(R.id.viewWorkflowStatus);
        assertEquals(WorkFlowDetailsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        screen = Robolectric.buildActivity(AdvancedFormSearchActivity.class, open).setup().get();
        settle();
        screen.findViewById(R.id.rejectButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Photo missing");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals((Long) (-1L), WorkflowStatusStore.getInstance(app).getApproval(localFormId).getStatus());
        assertTrue(screen.isFinishing());
    }

    /** A travel request filled on the search screen for a caller is submitted for approval once. */
    @Test
    public void requestFilledOnTheSearchScreenIsSubmittedOnce() throws Exception {
        provision();
        AdvancedFormSearchActivity screen = Robolectric.buildActivity(AdvancedFormSearchActivity.class,
                new Intent(app, AdvancedFormSearchActivity.class).setAction("fill").putExtra("form_spec_id", 203L)).setup().get();
        settle();
        shadowOf(screen).clickMenuItem(R.id.saveForm);
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.formSaveWorkflowButton).performClick();
        settle();
        assertTrue(screen.isFinishing());
        // The save is routed once: one workflow entry, told once.
        assertEquals("Saved to workflow", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
