package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.dao.WorkflowStatusStore;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.y3.FormRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 22: a form waiting for approval is approved or rejected with remarks, and the decision goes to the server. */
public class WorkflowTest extends FormsTestBase {

    /** Asha's downloaded visit report, submitted for approval (status 0), opened by its approver. */
    private AdvancedFormActivity openForApproval(Long localFormId) throws Exception {
        ApprovalRecord2 record = new ApprovalRecord2();
        record.setFormId(localFormId);
        record.setFormSpecId(201L);
        record.setStatus(0L);
        record.setSubmittedBy(101L);
        record.setSyncStatus(1L);
        record.setDirty(false);
        WorkflowStatusStore.getInstance(app).saveApproval(record, null);
        FormHost.FormOptions options = new FormHost.FormOptions();
        options.editable = true;
        AdvancedFormActivity activity = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createApprovalIntent(app, localFormId, options, FormHost.FormMode.VIEW)).setup().get();
        settle();
        return activity;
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
        provision();
        Long localFormId = FormRepository.getInstance(app).getLocalIdByRemoteId(1201L);
        AdvancedFormActivity activity = openForApproval(localFormId);
        assertEquals("Quarterly maintenance", input(activity, "Purpose of visit").getText().toString());
        decide(activity, R.id.approveButton, "Checked on site");

        ApprovalRecord2 record = WorkflowStatusStore.getInstance(app).getApproval(localFormId);
        assertEquals((Long) 1L, record.getStatus());
        assertTrue(activity.isFinishing());
        // The sync it asked for took the decision to the server.
        boolean sent = false;
        for (JSONObject status : server.getStore().records("workFlowStatus")) {
            sent |= "Checked on site".equals(status.optString("remarks")) && status.optLong("status") == 1;
        }
        assertTrue(sent);
    }

    @Test
    public void approverRejects() throws Exception {
        provision();
        Long localFormId = FormRepository.getInstance(app).getLocalIdByRemoteId(1201L);
        decide(openForApproval(localFormId), R.id.rejectButton, "Photo missing");
        ApprovalRecord2 record = WorkflowStatusStore.getInstance(app).getApproval(localFormId);
        assertEquals((Long) (-1L), record.getStatus());
        boolean sent = false;
        for (JSONObject status : server.getStore().records("workFlowStatus")) {
            sent |= "Photo missing".equals(status.optString("remarks")) && status.optLong("status") == -1;
        }
        assertTrue(sent);
    }
}
