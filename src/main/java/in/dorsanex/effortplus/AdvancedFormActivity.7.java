package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormRepository2;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AdvancedFormActivity extends BaseActivity implements
        FormHost, TabLayout.c_2,
        CriteriaResultListener {

    private long time;
    private long formSpecId;
    private String formName;
    private Long localFormId;
    private boolean followUpJobRequested;
    private String followUpJobName;
    private String followUpWorkName;
    private boolean followUpWorkRequested;
    private PreferenceStore preferences;
    private DateTimeFormatter dataHelper;
    private FormRepository formRepository;
    private FormSpecRepository formSpecRepository;
    private ProjectStore entityStore;
    private ContractStore stockCalculator;
    private EntityLookup actionService;

    private FormHost.FormType actionMode;
    boolean isActionLocked;
    private boolean isSaveRequested = false;
    private boolean saveAndNew = false;
    private boolean saveAndPrint = false;
    private boolean isDirty2;
    private boolean hasEditPermission;
    private boolean hasLocation = false;
    private boolean isApprovalPending;
    private DbSession backgroundTask;
    private ArrayList<FieldMapping> pendingFields = null;

    private HashMap<Integer, Long> fieldIdMap2;
    private boolean isAutoSave  = false;

    // Forwards download progress broadcasts to the form's progress display.
    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Requires the "download_progress" action, compared ignoring case, plus a percentage
            // extra. A missing fieldSpecId reads as 0 through Bundle.getLong.
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
            }
        }
    }

    private void saveOptionRecords(String customerName, List<DiscountItem> discountItems, String duration, int i, DbSession destination) {
        // Throws NumberFormatException if the item's customer id is not a plain integer. i must be
        // a valid index into discountItems.
        Long customerId = Long.parseLong(discountItems.get(i).getCustomerId());
        String mappingName = stockCalculator.findMappingName(false, String.valueOf(customerId));
        // A mapped id replaces the customer id only when a mapping name exists and findMappedId
        // returns non-null. In every other case the item's own id is kept. The chosen id feeds the
        // tag, the id attribute and both lookups below.
        if (mappingName != null) {
            Long mappingId = stockCalculator.findMappedId(customerName, mappingName, discountItems.get(i).getTypeId());
            if (mappingId != null) {
                customerId = mappingId;
            } else {
                customerId = Long.parseLong(discountItems.get(i).getCustomerId());
            }
        }
        CustomerTag customerTag = new CustomerTag();
        customerTag.setRemoteId(null);
        // duration must parse as a long here and again for the date attribute. The date attribute
        // keeps both the formatted value and the raw duration text.
        customerTag.setDuration(Long.parseLong(duration));
        Long customerTagUniqueId = EffortProvider.CustomerColumns.primaryEntitySpecId;
        customerTag.setEntitySpecId(customerTagUniqueId);
        customerTag.setDeleted(false);
        customerTag.setStatus(0);
        customerTag.setDirty(true);
        // The tag must be saved before any attribute below, because every attribute takes its
        // local and entity ids from getCurrentId(). Moving this call later would key the
        // attributes to whatever id was current before.
        customerTag.setLocalEntityId(actionService.getLocalId(customerId));
        customerTag.setActive(true);
        actionService.saveCustomerTag(customerTag, destination, null);

        AttributeValue customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setLocalId(actionService.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryIdFieldSpecId);
        customerAttribute.setEntityId(actionService.getCurrentId());
        customerAttribute.setValue(String.valueOf(customerId));
        stockCalculator.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setLocalId(actionService.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryAmountFieldSpecId);
        customerAttribute.setEntityId(actionService.getCurrentId());
        // Two decimals, so a discount of 12.5 is stored as "12.50". String.format uses the default
        // locale, so the decimal separator follows the device setting.
        customerAttribute.setTextValue(String.format("%.2f", discountItems.get(i).getDiscount()));
        stockCalculator.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setLocalId(actionService.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryDateFieldSpecId);
        customerAttribute.setEntityId(actionService.getCurrentId());
        customerAttribute.setValue(dataHelper.format(Long.parseLong(duration)) + "");
        customerAttribute.setTextValue(duration);
        stockCalculator.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setLocalId(actionService.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryTypeFieldSpecId);
        customerAttribute.setEntityId(actionService.getCurrentId());
        customerAttribute.setValue(discountItems.get(i).getTypeId() + "");
        stockCalculator.saveAttributeValue(customerAttribute, destination);

        String customerRemark = stockCalculator.getPrimaryExtraValue();
        // The remark is written only when it is neither null nor empty. The account and location
        // below are skipped only on null, so an empty string is still saved for them.
        if (!TextUtils.isEmpty(customerRemark)) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setLocalId(actionService.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryExtraFieldSpecId);
            customerAttribute.setEntityId(actionService.getCurrentId());
            customerAttribute.setTextValue(customerRemark);
            stockCalculator.saveAttributeValue(customerAttribute, destination);
        }

        String customerAccount = stockCalculator.lookupValue(EffortProvider.CustomerColumns.primaryLookupKey, String.valueOf(customerId));
        if (customerAccount != null) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setLocalId(actionService.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryLookupFieldSpecId);
            customerAttribute.setEntityId(actionService.getCurrentId());
            customerAttribute.setTextValue(customerAccount);
            stockCalculator.saveAttributeValue(customerAttribute, destination);
        }

        String customerLocation = stockCalculator.findLinkedValue(false, String.valueOf(customerId));
        if (customerLocation != null) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setLocalId(actionService.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryLinkedFieldSpecId);
            customerAttribute.setEntityId(actionService.getCurrentId());
            customerAttribute.setTextValue(customerLocation);
            stockCalculator.saveAttributeValue(customerAttribute, destination);
        }
    }

    private void showSaveOptionsDialog() {
        // The save request is flagged and broadcast before any button is built. This happens even
        // when the dialog ends up not shown.
        isSaveRequested = true;
        notifyFormChanged();
        // When the preference is off, which is the default, the full set of buttons is considered.
        // When it is on, the buttons hidden just below are never shown.
        boolean showCustomForm = preferences.getBoolean("showConfirmationDialogOnSave", false);
        boolean hasSubForm = formSpecRepository.hasSubForm(formSpecId);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the back-key release passes through to the dialog's normal handling. Every
                // other key event, including the back-key press, is consumed.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    return false; // Pass on to be processed as normal
                }
                return true;
            }
        });
        ScrollView dialogView = (ScrollView) LayoutInflater.from(AdvancedFormActivity.this).inflate(R.layout.custom_dialog_for_form, null);
        ((TextView) dialogView.findViewById(R.id.dialogTitle)).setText("Select action for " + formName.toLowerCase());
        Button saveForm = (Button) dialogView.findViewById(R.id.formSaveButton);
        Button saveAndNew = (Button) dialogView.findViewById(R.id.formSaveAndNewButton);
        Button saveAsFormDraft = (Button) dialogView.findViewById(R.id.formSaveDraftButton);
        Button saveFormForApproval = (Button) dialogView.findViewById(R.id.formSaveWorkflowButton);
        Button saveFormAndCreateFollowUpJob = (Button) dialogView.findViewById(R.id.formSaveFollowUpJobButton);
        Button saveAndCreateFollowUpWork = (Button) dialogView.findViewById(R.id.formSaveFollowUpWorkButton);
        Button saveApprovalAndFollowUpJob = (Button) dialogView.findViewById(R.id.formSaveFollowUpJobAndCreateWorkflowButton);
        Button saveApprovalAndFollowUpWork = (Button) dialogView.findViewById(R.id.formSaveFollowUpWorkAndCreateWorkflowButton);
        Button formDiscard = (Button) dialogView.findViewById(R.id.formDiscardButton);
        Button saveAndPrint = (Button) dialogView.findViewById(R.id.formSaveAndPrint);
        styleLabel(saveForm);
        styleLabel(saveAsFormDraft);
        styleLabel(saveFormForApproval);
        styleLabel(saveFormAndCreateFollowUpJob);
        styleLabel(saveAndCreateFollowUpWork);
        styleLabel(saveApprovalAndFollowUpJob);
        styleLabel(saveApprovalAndFollowUpWork);
        styleLabel(formDiscard);
        styleLabel(saveAndNew);
        styleLabel(saveAndPrint);


        // The visibility rules below run in sequence, and later blocks override earlier ones. The
        // canSubmitForm block and the showCustomForm block after it both rewrite saveForm, and the
        // follow-up-work blocks re-show discard. Reordering them changes which buttons appear.
        if (showCustomForm) {
            saveForm.setVisibility(View.GONE);
            saveAndNew.setVisibility(View.GONE);
            saveFormAndCreateFollowUpJob.setVisibility(View.GONE);
            saveApprovalAndFollowUpJob.setVisibility(View.GONE);
            formDiscard.setVisibility(View.GONE);
            saveAndPrint.setVisibility(View.GONE);
        }

        FormRecord2 record = null;
        if (localFormId != null) {
            record = formRepository.getForm(localFormId);
        }
        // Sign-in, sign-out and check-in only relabel the save button. In confirmation mode they
        // also hide discard until later blocks reconsider it.
        if(actionMode == FormType.FILL_SIGN_IN_FORM) {
            saveForm.setText("Sign-in");
            if (showCustomForm)
                formDiscard.setVisibility(View.GONE);
        }else if(actionMode == FormType.FILL_SIGN_OUT_FORM) {
            saveForm.setText("Sign-out");
            if (showCustomForm)
                formDiscard.setVisibility(View.GONE);
        }else if(actionMode == FormType.FILL_CHECK_IN_FORM) {
            saveForm.setText("Check-in");
            if (showCustomForm)
                formDiscard.setVisibility(View.GONE);
        } else if (record != null && record.getSaveAsForm() != null && record.getSaveAsForm()) {
            saveForm.setVisibility(View.VISIBLE);
            saveForm.setText("Save as " + formName.toLowerCase());
        } else {
            saveForm.setText("Save");
        }


        // Save & new needs edit rights and a spec with a sub form, and is never shown in
        // confirmation mode.
        if (canEditForm() && !showCustomForm && hasSubForm ) {
            saveAndNew.setVisibility(View.VISIBLE);
            saveAndNew.setText("Save & new");
        } else {
            saveAndNew.setVisibility(View.GONE);
        }
        // Print is offered only when the form has a status and both printer name and model
        // preferences are non-empty.
        if (hasFormStatus() && !TextUtils.isEmpty(preferences.getString("printerName")) && !TextUtils.isEmpty(preferences.getString("printerModel"))) {
            saveAndPrint.setVisibility(View.VISIBLE);
            saveAndPrint.setText("Save & print");
        }else {
            saveAndPrint.setVisibility(View.GONE);
        }

        // A locked action never offers a draft. In confirmation mode an allowed draft also brings
        // back save and discard.
        if (canSaveAsDraft() && !isActionLocked) {
            saveAsFormDraft.setVisibility(View.VISIBLE);
            saveAsFormDraft.setText("Save as draft");
            if(showCustomForm){
                saveForm.setVisibility(View.VISIBLE);
                formDiscard.setVisibility(View.VISIBLE);
            }
        } else {
            if (showCustomForm)
                formDiscard.setVisibility(View.GONE);
            saveAsFormDraft.setVisibility(View.GONE);
        }

        // Submitting hides plain save and shows the approval button. The exception is an existing
        // approval at level 1, where plain save is shown instead. Status -1 changes only the
        // label.
        if (canSubmitForm()) {
            saveFormForApproval.setText("Save & submit for approval");
            if (localFormId != null) {
                ApprovalRecord2 approvalRecord = FormRepository2.getInstance(getApplicationContext()).getApproval(localFormId);
                if (approvalRecord != null && approvalRecord.getStatus() == -1L) {
                    saveFormForApproval.setText("Update & submit for approval");
                }
                if (approvalRecord != null && approvalRecord.getLevel() == 1) {
                    saveFormForApproval.setVisibility(View.GONE);
                    saveForm.setVisibility(View.VISIBLE);
                } else {
                    saveFormForApproval.setVisibility(View.VISIBLE);
                    saveForm.setVisibility(View.GONE);
                }
            } else {
                saveFormForApproval.setVisibility(View.VISIBLE);
                saveForm.setVisibility(View.GONE);
            }
        } else {
            saveFormForApproval.setVisibility(View.GONE);
            saveForm.setVisibility(View.VISIBLE);
        }
        // In confirmation mode this has the last word on saveForm. It shows when no submit is
        // possible and the alt form is completed, or when a draft is allowed. Otherwise it is
        // hidden, even if an earlier block showed it.
        if(showCustomForm && !canSubmitForm() && isAltFormCompleted()){
            formDiscard.setVisibility(View.GONE);
            saveForm.setVisibility(View.VISIBLE);
        }else if(showCustomForm && canSaveAsDraft() && !canSubmitForm()){
            saveForm.setVisibility(View.VISIBLE);
        }else if(showCustomForm){
            saveForm.setVisibility(View.GONE);
        }


        // followUpJobName must be non-null whenever a completed form reaches this label; the same
        // holds for followUpWorkName below.
        if (isFormCompleted() && !canSubmitForm() && !showCustomForm ) {
            saveFormAndCreateFollowUpJob.setText("Save & create follow up " + followUpJobName.toLowerCase());
            saveFormAndCreateFollowUpJob.setVisibility(View.VISIBLE);
        } else {
            saveFormAndCreateFollowUpJob.setVisibility(View.GONE);
        }
        // Follow-up work also re-shows discard, overriding any earlier hiding in confirmation
        // mode.
        if (isAltFormCompleted() && !canSubmitForm() ) {
            saveAndCreateFollowUpWork.setText("Save & create follow up " + followUpWorkName.toLowerCase());
            saveAndCreateFollowUpWork.setVisibility(View.VISIBLE);
            formDiscard.setVisibility(View.VISIBLE);
        } else {
            saveAndCreateFollowUpWork.setVisibility(View.GONE);
        }

        if (isFormCompleted() && canSubmitForm() && !showCustomForm ) {
            saveApprovalAndFollowUpJob.setText("Save, submit for approval & create follow up " + followUpJobName.toLowerCase());
            saveApprovalAndFollowUpJob.setVisibility(View.VISIBLE);
        } else {
            saveApprovalAndFollowUpJob.setVisibility(View.GONE);
        }

        if (isAltFormCompleted() && canSubmitForm()) {
            saveApprovalAndFollowUpWork.setText("Save, submit for approval & create follow up " + followUpWorkName.toLowerCase());
            saveApprovalAndFollowUpWork.setVisibility(View.VISIBLE);
            formDiscard.setVisibility(View.VISIBLE);
        } else {
            saveApprovalAndFollowUpWork.setVisibility(View.GONE);
        }

        formDiscard.setText("Discard");

        saveAsFormDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Draft save skips prepareForSave(), unlike every other save path.
                resetFlags();
                // The start time is recorded only when timing is enabled and this is an auto save.
                if (AppUtils.isTimingEnabled() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(true);
            }
        });

        saveForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                prepareForSave();
                if (AppUtils.isTimingEnabled() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                // A JSONException from trySaveForm is only printed. The dialog is already
                // dismissed, so the user sees no result for that save.
                try{

                    trySaveForm();

                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });

        saveAndNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                prepareForSave();
                if (AppUtils.isTimingEnabled() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                // The local Buttons named saveAndNew and saveAndPrint shadow the fields. The
                // qualifier is needed to set the activity's flags.
                AdvancedFormActivity.this.saveAndNew = true;
                attemptSave(false);
            }
        });
        saveFormForApproval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EffortApplication.logToDefaultHelper("AdvancedFormActivity","Save and Submit button Clicked In Form " + System.currentTimeMillis());
                dialog.dismiss();
                resetFlags();
                prepareForSave();
                // The submit-for-approval paths all set hasLocation; the plain save paths leave it
                // as resetFlags() left it.
                hasLocation = true;
                if (AppUtils.isTimingEnabled() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                try{

                    trySaveForm();

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

        saveFormAndCreateFollowUpJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                prepareForSave();
                // Each handler sets its own request flags after resetFlags(), so the reset runs
                // before the choice is recorded.
                followUpJobRequested = true;
                if (AppUtils.isTimingEnabled() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(false);
            }
        });

        saveAndCreateFollowUpWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                prepareForSave();
                followUpWorkRequested = true;
                if (AppUtils.isTimingEnabled() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(false);
            }
        });

        saveApprovalAndFollowUpJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                prepareForSave();
                followUpJobRequested = true;
                hasLocation = true;
                if (AppUtils.isTimingEnabled() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(false);
            }
        });

        saveApprovalAndFollowUpWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                prepareForSave();
                followUpWorkRequested = true;
                hasLocation = true;
                if (AppUtils.isTimingEnabled() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(false);
            }
        });
        saveAndPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                prepareForSave();
                // Qualified for the same reason: the local Button saveAndPrint shadows the field.
                AdvancedFormActivity.this.saveAndPrint = true;
                if (AppUtils.isTimingEnabled() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(false);
            }
        });

        formDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDiscardDialog();
            }
        });

        if(!showCustomForm){
            dialog.setView(dialogView);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }else if(showCustomForm && (saveForm.getVisibility() == View.VISIBLE || saveFormForApproval.getVisibility() == View.VISIBLE || saveAsFormDraft.getVisibility() == View.VISIBLE || saveAndNew.getVisibility() == View.VISIBLE || saveApprovalAndFollowUpWork.getVisibility() == View.VISIBLE || saveAndCreateFollowUpWork.getVisibility() == View.VISIBLE || formDiscard.getVisibility() == View.VISIBLE || saveAndPrint.getVisibility() == View.VISIBLE)){
            formDiscard.setVisibility(View.VISIBLE);
            dialog.setView(dialogView);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }else{
            resetFlags();
            if (AppUtils.isTimingEnabled() && isAutoSave){
                time = System.currentTimeMillis();
            }
            attemptSave(false);
        }
    }
    /**
     * Builds an edit-mode intent for the latest version of the given form spec.
     * getLatestFormSpecId must return non-null, since longValue() unboxes it.
     */
    public static Intent createEditIntent(Context context, long formSpecId, FormType actionMode, Long localCustomerId, Long customerId, boolean isForced) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId", FormSpecRepository.getInstance(context.getApplicationContext()).getLatestFormSpecId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode",actionMode);
        intent.putExtra("is_forced", isForced);
        // A server customer id is resolved to a local id only when no local id is given. If both
        // are null, the extra is omitted.
        if (localCustomerId == null && customerId != null) {
            localCustomerId = CustomerRepository.getInstance(context.getApplicationContext()).getLocalId(customerId);
        }
        if (localCustomerId != null) {
            intent.putExtra("localCustomerId", localCustomerId);
        }
        return intent;
    }

    /**
     * A new task is created on every call, because the task object is executed only once here.
     */
    private void runSaveTask(boolean isDraft) {
        new SaveFormTask(isDraft, null, null).execute();
    }

    /**
     * Same record set as saveOptionRecords, but with the secondary entity spec and field spec ids.
     * Mapping and linked lookups pass true instead of false. As there, the tag is saved first so
     * getCurrentId() keys the attributes.
     */
    private void saveOptionRecordsAlt(String customerName, List<DiscountItem> discountItems, String duration, int i, DbSession destination) {
        Long customerId = Long.parseLong(discountItems.get(i).getCustomerId());
        String mappingName = stockCalculator.findMappingName(true, String.valueOf(customerId));
        if (mappingName != null) {
            Long mappingId = stockCalculator.findMappedId(customerName, mappingName, discountItems.get(i).getTypeId());
            if (mappingId != null ) {
                customerId = mappingId;
            } else {
               customerId = Long.parseLong(discountItems.get(i).getCustomerId());
            }
        }
        CustomerTag customerTag = new CustomerTag();
        customerTag.setRemoteId(null);
        customerTag.setDuration(Long.parseLong(duration));
        Long customerTagUniqueId = EffortProvider.CustomerColumns.secondaryEntitySpecId;
        customerTag.setEntitySpecId(customerTagUniqueId);
        customerTag.setDeleted(false);
        customerTag.setStatus(0);
        customerTag.setActive(true);
        customerTag.setDirty(true);
        customerTag.setLocalEntityId(actionService.getLocalId(customerId));
        actionService.saveCustomerTag(customerTag, destination, null);

        AttributeValue customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setLocalId(actionService.getCurrentId());
        customerAttribute.setEntityId(actionService.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryIdFieldSpecId);
        customerAttribute.setValue(String.valueOf(customerId));
        stockCalculator.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(actionService.getCurrentId());
        customerAttribute.setLocalId(actionService.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryAmountFieldSpecId);
        customerAttribute.setTextValue(String.format("%.2f", discountItems.get(i).getDiscount()));
        stockCalculator.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(actionService.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryDateFieldSpecId);
        customerAttribute.setLocalId(actionService.getCurrentId());
        customerAttribute.setValue(dataHelper.format(Long.parseLong(duration)) + "");
        customerAttribute.setTextValue(duration);
        stockCalculator.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(actionService.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryTypeFieldSpecId);
        customerAttribute.setLocalId(actionService.getCurrentId());
        customerAttribute.setValue(discountItems.get(i).getTypeId() + "");
        stockCalculator.saveAttributeValue(customerAttribute, destination);

        String customerRemark = stockCalculator.getSecondaryExtraValue();
        if (!TextUtils.isEmpty(customerRemark)) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setEntityId(actionService.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryExtraFieldSpecId);
            customerAttribute.setLocalId(actionService.getCurrentId());
            customerAttribute.setTextValue(customerRemark);
            stockCalculator.saveAttributeValue(customerAttribute, destination);
        }

        String customerAccount = stockCalculator.lookupValue(EffortProvider.CustomerColumns.secondaryLookupKey, String.valueOf(customerId));
        if (customerAccount != null) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setLocalId(actionService.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryLookupFieldSpecId);
            customerAttribute.setEntityId(actionService.getCurrentId());
            customerAttribute.setTextValue(customerAccount);
            stockCalculator.saveAttributeValue(customerAttribute, destination);
        }

        String customerLocation = stockCalculator.findLinkedValue(true, String.valueOf(customerId));
        if (customerLocation != null) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setLocalId(actionService.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryLinkedFieldSpecId);
            customerAttribute.setEntityId(actionService.getCurrentId());
            customerAttribute.setTextValue(customerLocation);
            stockCalculator.saveAttributeValue(customerAttribute, destination);
        }
    }

}
