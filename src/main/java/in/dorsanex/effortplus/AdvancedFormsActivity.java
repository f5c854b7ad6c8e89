package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;

import in.dorsanex.effortplus.dao.WorkflowStatusStore;
import in.dorsanex.effortplus.model.ApprovalRecord2;

import java.util.List;

/**
 * Forms listed by workflow state, opened from the home screen's approval counts. ListMode.APPROVALS
 * lists the submitted forms whose workflow is waiting (work_flow_status 0 submitted or 2
 * resubmitted), of one form spec or, with spec id 0, of all; a tap opens the form for its
 * workflow step (approve/reject, or resubmit/cancel for its submitter).
 */
public class AdvancedFormsActivity extends FormsActivity {

    private static final String EXTRA_LIST_MODE = "listMode";

    /** Which forms the list holds. */
    public enum ListMode {
        APPROVALS
    }

    public static Intent createIntent(Context context, ListMode mode, long formSpecId) {
        Intent intent = new Intent(context, AdvancedFormsActivity.class);
        intent.putExtra(EXTRA_LIST_MODE, mode);
        intent.putExtra("form_spec_id", formSpecId);
        return intent;
    }

    @Override
    protected String getListTitle() {
        return "Approvals";
    }

    @Override
    protected String buildSelection(List<String> args) {
        StringBuilder selection = new StringBuilder("_id IN (SELECT local_form_id FROM work_flow_status"
                + " WHERE status = 0 OR status = 2)"
                + " AND (temporary IS NULL OR temporary = 'false') AND (draft IS NULL OR draft = 'false')"
                + " AND (deleted IS NULL OR deleted = 'false')");
        if (getFormSpecId() != 0L) {
            String uniqueId = formSpecRepository.getUniqueId(getFormSpecId());
            selection.append(" AND form_spec_unique_id = ?");
            args.add(uniqueId == null ? "" : uniqueId);
        }
        return selection.toString();
    }

    /**
     * Opens the form for its workflow step: the one who submitted it may resubmit or cancel it,
     * anyone else approves or rejects it. With advanced forms off it is only shown.
     */
    @Override
    protected void onFormSelected(long localFormId) {
        if (!preferences.isAdvancedFormsEnabled()) {
            openForm(localFormId, false);
            return;
        }
        ApprovalRecord2 approval = WorkflowStatusStore.getInstance(getApplicationContext()).getApproval(localFormId);
        FormHost.FormOptions options = new FormHost.FormOptions();
        if (approval != null && approval.getSubmittedBy() != null
                && AppUtils.areEqual(approval.getSubmittedBy(), preferences.getEmployeeId())) {
            options.visible = true;
        } else {
            options.editable = true;
        }
        startActivity(AdvancedFormActivity.createApprovalIntent(this, localFormId, options, FormHost.FormMode.VIEW));
    }
}
