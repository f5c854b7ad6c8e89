package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomEntityRepository;
import in.dorsanex.effortplus.y3.CustomEntityService;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.dao.FormEntryRepository;
import in.dorsanex.effortplus.y3.FormLockManager;
import in.dorsanex.effortplus.y3.FormLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.TimesheetSyncer;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.CheckInRecord;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.CustomEntityRecord;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormRecord;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AdvancedFormActivity extends BaseActivity implements FormHost,
        TabLayout.c_2, CriteriaResultListener {

    private FormSpecRepository formSpecRepository;
    private ActionSpecRepository attachmentRepository;
    private CustomEntityRepository customEntityRepository;
    private FormRepository formRepository;
    private ActionSpecDao fieldValueStore;
    private ContactStore fieldRepository;
    private FormLockManager formFieldsHelper;
    private ContractStore stockCalculator;
    private FormLookup formStore;
    private Button nextTabButton;
    private LinearLayout formContainer;
    private boolean isDraft;
    private boolean dirty;
    private boolean isPrinted;
    private long startTime;
    private long endTime;
    private long elapsedTime;
    private FormType actionMode;
    private FormOptions approvalOptions;
    private DownloadCompleteReceiver downloadReceiver;
    private DownloadProgressReceiver downloadProgressReceiver = new DownloadProgressReceiver();
    private SQLiteDatabase database;
    private DbSession backgroundTask;
    private Long localFormId;
    private long formSpecId;
    private boolean isCheckInRequested;
    private String actionLabel;
    private String formKey;
    private PreferenceStore preferences;
    private ConcurrentHashMap<String, Object> formCache;
    private ConcurrentHashMap<Long, ChildEntry> childEntryCache;
    private Context context;
    private Long checkInFormSpecId;
    private Long customerId;
    private ArrayList<Dialog> openDialogs;
    private Long localWorkId;
    private String formName;
    private Button primaryButton;
    private Button previousTabButton;
    public boolean editable = false;
    List<Double> amounts = new ArrayList<>();
    /**
     * Stock checks fill this map. Each save attempt clears it before the rules are applied.
     */
    HashMap<Long, Double> amountById = new HashMap<>();
    List<DiscountItem> discountRules = null;
    List<DiscountItem> focLines = null;
    /**
     * These counters and the warning text are static, so every instance of this activity shares
     * them.
     */
    public static int activeFormCount = 0;
    public static int blockingWarningCount = 0;
    public static StringBuilder warningMessage;
    private ProgressDialog syncWaitDialog;
    Menu optionsMenu;
    private boolean isSyncing;
    private boolean hasChanges;
    private boolean isFormAlreadyOpen;
    private boolean followUpJobRequested;


    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction())) {
                    if (syncWaitDialog != null && syncWaitDialog.isShowing()) {
                        syncWaitDialog.dismiss();
                        // The dialog is set to null so that the next save attempt builds a fresh
                        // one.
                        syncWaitDialog = null;
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates arrive only when a percentage extra is present. A missing fieldSpecId is
            // read as 0.
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage")) {
                updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
                        intent.getExtras().getInt("percentage"));
            }
        }
    }

    /**
     * Runs only for an open workflow form outside edit mode. The option flags are checked in order
     * (visible, editable, readOnly, required), and the first true flag decides which layout pair
     * is shown.
     */
    private void updateWorkflowButtons() {
        if (actionMode == FormType.OPEN_WORKFLOW_FORM && !isInEditMode()) {
            final View workflowLayout = findViewById(R.id.workflowLayout);
            if (approvalOptions != null && !AppUtils.isWorkflowActionsHidden(getApplicationContext())) {
                workflowLayout.setVisibility(View.VISIBLE);

                View acceptRejectLayout = findViewById(R.id.workflowAcceptRejectLayout);
                View rejectResubmitLayout = findViewById(R.id.workflowRejectResubmitLayout);
                View resubmitCancelLayout = findViewById(R.id.workflowResubmitCancelLayout);

                styleLabel((Button) findViewById(R.id.rejectButton));
                styleLabel((Button) findViewById(R.id.approveButton));
                styleLabel((Button) findViewById(R.id.resubmitButton));
                styleLabel((Button) findViewById(R.id.cancelButton));
                styleLabel((Button) findViewById(R.id.rejectButton2));
                styleLabel((Button) findViewById(R.id.resubmitButton2));

                if (approvalOptions.visible) {
                    resubmitCancelLayout.setVisibility(View.VISIBLE);
                    rejectResubmitLayout.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.GONE);
                } else if (approvalOptions.editable) {
                    resubmitCancelLayout.setVisibility(View.GONE);
                    rejectResubmitLayout.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.VISIBLE);
                } else if (approvalOptions.readOnly) {
                    resubmitCancelLayout.setVisibility(View.GONE);
                    rejectResubmitLayout.setVisibility(View.VISIBLE);
                    acceptRejectLayout.setVisibility(View.GONE);
                } else if (approvalOptions.required && !approvalOptions.editable) {
                    resubmitCancelLayout.setVisibility(View.GONE);
                    rejectResubmitLayout.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.VISIBLE);

                    findViewById(R.id.rejectButton).setEnabled(true);
                    findViewById(R.id.approveButton).setEnabled(false);
                } else {
                    resubmitCancelLayout.setVisibility(View.GONE);
                    rejectResubmitLayout.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.GONE);
                }
            } else {
                workflowLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The intent always carries VIEW. The mode argument only decides whether the latest spec id is
     * sent instead of the form's own spec id.
     */
    public static Intent createApprovalIntent(Context context, long localFormId,
                                              FormOptions approvalOptions,
                                              FormMode mode) {

        Intent intent = new Intent(context, AdvancedFormActivity.class);
        Context appContext = context.getApplicationContext();

        long formSpecId = FormRepository
                .getInstance(appContext)
                .getFormSpecId(localFormId);

        if (mode == FormMode.EDIT) {
            formSpecId = FormSpecRepository.getInstance(appContext).getLatestFormSpecId(formSpecId);
        }

        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", FormMode.VIEW);
        intent.putExtra("action_mode", FormType.OPEN_WORKFLOW_FORM);
        intent.putExtra("approval_options", approvalOptions);

        return intent;
    }

    /**
     * Writes the form and all its field values through backgroundTask. A new form is saved as
     * temporary first so it gets a local id. Old field rows are deleted and rewritten, and then
     * the form is saved again as non-temporary.
     */
    private void saveFormData(boolean completed, FormEntryRecord fetlSubmission) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
        CustomerRepository.getInstance(getApplicationContext());
        Date now = new Date();
        boolean wasSaved = false;
        List<FormEntity> fields = FormEntity.findAll(database, null);
        // With no field rows there is nothing to write. The open task is ended and the method
        // returns before any form record is created or changed.
        if (fields.isEmpty()) {
            if (backgroundTask != null && backgroundTask.isActive()) {
                backgroundTask.end();
            }
            // The toast is posted to the UI thread because this method may run on another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), formName + " fields data missing, please try again.", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        FormRecord form;

        if (localFormId == null) {
            form = new FormRecord();
            form.setTemporary(true);
            form.setDeleted(false);
            form.setCreatedBy(preferenceStore.getEmployeeId());
            form.setCreatedByName(preferenceStore.getEmployeeName());
            form.setCreatedTime(now);
        } else {
            form = formRepository.getForm(localFormId);
            wasSaved = form.isPreviouslySaved();
        }
        form.setSyncing(isSyncing);
        form.setFormSpecId(formSpecId);
        form.setDirty(true);
        form.setModifiedLocally(true);
        form.setModifiedBy(preferenceStore.getEmployeeId());
        form.setModifiedByName(preferenceStore.getEmployeeName());
        form.setModifiedTime(now);

        // The first save assigns the local id. The field deletes and field saves below need that
        // id.
        formRepository.saveForm(backgroundTask, form, false, null);
        localFormId = form.getLocalId();
        if (preferences.getBoolean("enableLogsForCustomerForm", false)) {
            preferenceStore.putValue(backgroundTask, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.logToDbIfEnabled("Delete fields method from AdvancedFormAct", String.valueOf(localFormId));
        // Existing field and section rows are removed first so that re-saving each field does not
        // leave duplicates.
        fieldValueStore.deleteFormFields(backgroundTask, localFormId, "deleting form fields before form save");
        fieldRepository.deleteSectionFields(backgroundTask, localFormId, "deleting section form fields before form save");

        if (preferences.getBoolean("enableLogsForCustomerForm", false)) {
            preferenceStore.putValue(backgroundTask, "dbLoggingEnabled", "false", false);
        }

        // Duration only grows when both timestamps are set. Example: with start 1000 and end
        // 61000, 60000 is added to any duration already stored.
        if (startTime != 0 && endTime != 0 && AppUtils.isFormDurationEnabled()) {
            elapsedTime = endTime - startTime;
            if (form.getDuration() != null) {
                form.setDuration(elapsedTime + form.getDuration());
            } else {
                form.setDuration(elapsedTime);
            }
        }
        for (FormEntity field : fields) {
            FieldControllerFactory.create(this, this, formContainer, field).save(backgroundTask, localFormId, null);
        }

        form.setTemporary(false);
        form.setCompleted(completed);
        form.setDraft(isDraft);
        form.setDiscarded(false);
        form.setPreviouslySaved(wasSaved);

        // A form changed in this session has its revision reset to 0.
        if (dirty) {
            form.setRevision(0);
        }
        // The print count is reset for a printed form only when the lock state for formKey is
        // anything other than 1.
        if (isPrinted && formFieldsHelper.getLockState(formKey) != 1) {
            form.setPrintCount(0);
        }

        // If a check-in customer is set and the form has a field for it,
        // store the customer's check-in on the form
        Long checkInCustomerId = preferenceStore.getLong(backgroundTask, "checkInCustomer");
        List<CheckInRecord> checkInMetas = attachmentRepository.getCheckInCustomerSpecs(formSpecRepository.getFormSpec(getFormId()));
        // The check-in id is attached only if three things hold: a check-in customer is stored,
        // the form spec has check-in specs, and some field of type 7 holds that customer's id.
        if (checkInCustomerId != null && checkInMetas != null && checkInMetas.size() > 0 &&
                FormEntity.findByTypeAndValue(database, 7, String.valueOf(checkInCustomerId)).size() > 0) {
            form.setCustomerCheckInId(TimesheetSyncer.getInstance(getApplicationContext()).getCheckInId(backgroundTask, checkInCustomerId));
        }

        Long checkInCustomEntityId = preferenceStore.getLong(backgroundTask, "checkInCustomEntity");
        List<CustomEntityRecord> metas = customEntityRepository.getCheckInEntitySpecs(formSpecRepository.getFormSpec(getFormId()));
        // The same rule applies to custom entities, using field type 32.
        if (checkInCustomEntityId != null && metas != null && metas.size() > 0 &&
                FormEntity.findByTypeAndValue(database, 32, String.valueOf(checkInCustomEntityId)).size() > 0) {
            form.setCustomEntityCheckInId(CustomEntityService.getInstance(getApplicationContext()).getCheckInId(backgroundTask, checkInCustomEntityId));
        }

        // The second save stores the final flags, duration and check-in ids on the record that the
        // first save created.
        formRepository.saveForm(backgroundTask, form, false, null);
        // Logging is switched on around this one log line without checking
        // enableLogsForCustomerForm.
        preferenceStore.putString("dbLoggingEnabled", "true");
        EffortApplication.logToDbIfEnabled("LocalFormId", "" + form.getLocalId());
        preferenceStore.putString("dbLoggingEnabled", "false");

        FormEntryRepository formEntryRepository = FormEntryRepository.getInstance(getApplicationContext());
        // The submission is linked to this form only if it has no form yet. A submission that is
        // already linked is left unchanged.
        if (fetlSubmission != null && fetlSubmission.getLocalFormId() == null) {
            fetlSubmission.setLocalFormId(localFormId);
            formEntryRepository.save(backgroundTask, fetlSubmission);
        }
        if (preferenceStore.getBoolean("enableLogsForCustomerForm", false)) {
            preferenceStore.putValue(backgroundTask, "dbLoggingEnabled", "true", false);
        }

        // Post-save actions and links run last, so they see the form with its final id and flags.
        AppUtils.applyPostSaveActions(getApplicationContext(), backgroundTask, form, getIntent(), formSpecId);
        AppUtils.applyPostSaveLinks(getApplicationContext(), backgroundTask, form, getIntent(), formSpecId);

        if (preferenceStore.getBoolean("enableLogsForCustomerForm", false)) {
            preferenceStore.putValue(backgroundTask, "dbLoggingEnabled", "false", false);
        }
    }

    /**
     * A null result intent counts as not edited.
     */
    public static boolean hasEditedExistingForm(Intent data) {
        if (data == null) {
            return false;
        }
        return data.getBooleanExtra("has_edited_existing_form", false);
    }

    public static Intent createOpenFormIntent(Context context, long localFormId, FormMode mode) {
        return AdvancedFormActivity.createIntent(context, localFormId, mode, FormType.OPEN_FORM, true);
    }

    /**
     * Returns true only when a save has been started. It returns false when permissions are
     * missing, a sync is running, or validation fails. On the stock and FOC failure paths it
     * returns the current value of editable.
     */
    private boolean attemptSave(final boolean completed) {
        boolean checkinMandatory = isCheckInRequested;
        if (checkinMandatory && !AppUtils.hasCheckInPermissions(getApplicationContext())) {
            // Check-in is required but its permissions are missing: ask for them instead of saving
            AppUtils.requestCheckInPermissions(this);
            return false;
        }
        // No save happens during a sync or file transfer. Either the user may interrupt from the
        // dialog, or the sync flags are reset at once. In both cases this call returns false and
        // the save must be tried again.
        if (AppUtils.isSyncInProgress(context) || BackgroundFileTransferService.isTransferInProgress) {
            if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
                if (syncWaitDialog == null) {
                    // The dialog is reused while it exists. SyncDoneReceiver dismisses it and sets
                    // it back to null.
                    syncWaitDialog = new ProgressDialog(context);
                }
                syncWaitDialog.setMessage("Sync in progress, please try again.");
                syncWaitDialog.setCancelable(false);

                syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetSyncFlags();
                        continueWork();
                        dialog.dismiss();

                    }
                });
                syncWaitDialog.show();
                return false;
            } else {
                resetSyncFlags();
                continueWork();
                return false;
            }
        } else {

            // Syncing is turned off before the save starts.
            SyncService.syncEnabled = false;

            // A completed save skips field validation and all stock, FOC and unit-conversion
            // checks.
            if (completed) {
                if (formSpecRepository.getCaptureLocationFlag(formKey) == 1) {
                    // When saveOrCaptureLocation returns false, the save runs here. Otherwise no
                    // save task or toast is started in this method.
                    boolean handled = saveOrCaptureLocation(completed);
                    if (!handled) {
                        runSaveTask(completed);
                        Toast.makeText(this, formName + " saved successfully .", Toast.LENGTH_LONG).show();
                    }
                } else {
                    runSaveTask(completed);
                    Toast.makeText(this, formName + " saved successfully .", Toast.LENGTH_LONG).show();
                }
                return true;
            } else {

                boolean isValid = validateAllFields();

                if (isValid) {
                    // Results from any earlier attempt are cleared so that allocations and rule
                    // lists are not counted twice.
                    amountById.clear();
                    if (discountRules != null)
                        discountRules.clear();
                    if (focLines != null)
                        focLines.clear();
                    // The table-based path and the per-form path build the rules differently. The
                    // same flag picks the matching stock, FOC and unit checks below.
                    boolean isFromTable = formStore.usesDiscountTable(formKey);
                    if (isFromTable) {
                        loadDiscountRules();
                        applyPrimaryRules(formSpecId, formKey);
                    } else {
                        loadRulesForForm();
                        applyDiscountRules(formKey);
                        applyRulesForGuid(formKey);
                        applyTypeRules(formKey);
                    }
                    // This one buffer collects the messages from all four checks below.
                    StringBuilder discountErrMsg = new StringBuilder();
                    boolean isValidStockQty;
                    if (isFromTable) {
                        isValidStockQty = checkStockFromTable(amountById, discountErrMsg);
                    } else {
                        isValidStockQty = checkStock(amountById, discountErrMsg);
                    }
                    // On any failed check, the same steps follow: a dialog is shown, the save menu
                    // item is turned back on, the open task is ended, and the method returns. The
                    // checks run in this order: stock, FOC, unit conversion of discount lines,
                    // unit conversion of FOC lines.
                    if (!isValidStockQty) {

                        AlertDialog priceErrDialog = new AlertDialog.Builder(this)
                                .setTitle("Insufficient Stock")
                                .setMessage(discountErrMsg.toString())
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = false;
                                        amountById.clear();
                                    }
                                })
                                .create();
                        priceErrDialog.setCanceledOnTouchOutside(false);
                        priceErrDialog.show();

                        if (optionsMenu != null && optionsMenu.findItem(R.id.saveForm) != null) {
                            optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                        }
                        if (backgroundTask != null && backgroundTask.isActive()) {
                            backgroundTask.end();
                        }
                        // This returns editable as it is now. The dialog only sets it to false
                        // later, when the user taps Ok.
                        return editable;
                    }

                    boolean isValidFoc;
                    if (isFromTable) {
                        isValidFoc = checkFocFromTable(amountById, discountErrMsg);
                    } else {
                        isValidFoc = checkFoc(amountById, discountErrMsg);
                    }
                    if (!isValidFoc) {

                        AlertDialog focErrDialog = new AlertDialog.Builder(this)
                                .setTitle("Insufficient FOC !")
                                .setMessage(discountErrMsg.toString())
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = false;
                                        amountById.clear();
                                    }
                                })
                                .create();
                        focErrDialog.setCanceledOnTouchOutside(false);
                        focErrDialog.show();

                        if (optionsMenu != null && optionsMenu.findItem(R.id.saveForm) != null) {
                            optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                        }
                        if (backgroundTask != null && backgroundTask.isActive()) {
                            backgroundTask.end();
                        }
                        return editable;
                    }

                    /**
                     * check that unit conversion is available for the products.
                     */

                    boolean isValidStock;
                    if (isFromTable) {
                        isValidStock = validateWithDefaults(formKey, discountRules, discountErrMsg);
                    } else {
                        isValidStock = checkStockAvailability(formKey, discountRules, discountErrMsg);
                    }
                    if (!isValidStock) {

                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setTitle("Unit conversion is not available for the products")
                                .setMessage(discountErrMsg.toString())
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = false;
                                        // This clears the discount list, whereas the stock and FOC
                                        // dialogs clear amountById.
                                        discountRules.clear();
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();

                        if (optionsMenu != null && optionsMenu.findItem(R.id.saveForm) != null) {
                            optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                        }
                        if (backgroundTask != null && backgroundTask.isActive()) {
                            backgroundTask.end();
                        }
                        return editable;
                    }


                    boolean isValidFocStock;
                    if (isFromTable) {
                        isValidFocStock = validateWithDefaults(formKey, focLines, discountErrMsg);
                    } else {
                        isValidFocStock = checkStockAvailability(formKey, focLines, discountErrMsg);
                    }
                    if (!isValidFocStock) {

                        AlertDialog focDialog = new AlertDialog.Builder(this)
                                .setTitle("Unit conversion is not available for the FOC")
                                .setMessage(discountErrMsg.toString())
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = false;
                                        focLines.clear();
                                    }
                                })
                                .create();
                        focDialog.setCanceledOnTouchOutside(false);
                        focDialog.show();

                        if (optionsMenu != null && optionsMenu.findItem(R.id.saveForm) != null) {
                            optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                        }
                        if (backgroundTask != null && backgroundTask.isActive()) {
                            backgroundTask.end();
                        }
                        return editable;
                    }

                    if (!saveOrCaptureLocation(completed)) {
                        runSaveTask(false);
                    }
                    return true;
                } else {
                    if (optionsMenu != null) {
                        optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                    }

                    // When no blocking warning is counted but activeFormCount is above zero, the
                    // user may continue anyway. Continue saves without running the stock and FOC
                    // checks.
                    if (blockingWarningCount == 0 && activeFormCount > 0) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setTitle("Warning !")
                                .setMessage(warningMessage)
                                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = true;
                                        runSaveTask(false);

                                    }
                                })
                                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = false;
                                        if (backgroundTask != null && backgroundTask.isActive()) {
                                            backgroundTask.end();
                                        }
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        // The dialog is not modal for this call. The value returned is editable
                        // from before the user chooses.
                        return editable;
                    } else {
                        // The generic toast and the stored stock-configuration message are
                        // mutually exclusive. The stored message is cleared once the user
                        // dismisses it.
                        if (!preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false))
                            Toast.makeText(this, "Please give valid input for the highlighted fields and try again.", Toast.LENGTH_LONG).show();

                        if (preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
                            AlertDialog error = new AlertDialog.Builder(this)
                                    .setMessage(preferences.getString("errorMessageForStockConfiguration", ""))
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            preferences.putString("errorMessageForStockConfigurationDisplayed", "false");
                                            preferences.putString("errorMessageForStockConfiguration", "");
                                            editable = false;
                                        }
                                    })
                                    .create();
                            error.setCanceledOnTouchOutside(false);
                            error.show();
                        }

                        if (backgroundTask != null && backgroundTask.isActive()) {
                            backgroundTask.end();
                        }
                    }
                    return false;
                }
            }

        }
    }

    /**
     * Allocate stock method
     */

    private HashMap<String, Double> allocateStock(HashMap<Integer, Long> productIds, Long unitId, HashMap<Integer, Long> variants, Long locationId, HashMap<Integer, Long> stockLocations, String sku, boolean isNegativeStock, String txnReferenceNum, String transactionId, Double requestedQty, Double convertedQty, HashMap<Long, Double> allocatedStockMap, StringBuilder errors) {

        // Stock is drawn key by key in the map's iteration order. allocatedStockMap is shared
        // across calls, so earlier allocations reduce what a key can still give. Its values are in
        // each key's own unit; they are multiplied back by the conversion factor before being
        // compared with stockMap. Example: convertedQty 10. Key A has 6 and factor 2, so it
        // records 3 and leaves 4. Key B has 8 and factor 1, so it records 4 and the result is
        // isValid 1.0 with remainingQuan 4.
        String referenceNo = stockCalculator.getReferenceNumber(productIds, isNegativeStock, txnReferenceNum);
        HashMap<Long, Double> stockMap = stockCalculator.getAvailableStock(productIds, unitId, variants, locationId, stockLocations, sku, false, referenceNo, transactionId, true);

        HashMap<String, Double> availableStockValue = new HashMap<>();

        // If no stock comes back, the returned map is empty and has no "isValid" entry, so callers
        // must not assume the key exists.
        if (stockMap != null && stockMap.size() > 0) {
            Double remaingQty = convertedQty;

            Iterator<Long> itr = stockMap.keySet().iterator();
            while (itr.hasNext()) {
                Long key = itr.next();

                Double tempValue = stockCalculator.getConversionFactor(unitId, variants, locationId, stockLocations, sku, referenceNo, transactionId, key, true);
                Double tempQty;
                if (allocatedStockMap.containsKey(key)) {
                    // Part of this key was allocated in an earlier call. Convert that amount back
                    // into requested units before subtracting it from what the key holds.
                    tempQty = stockMap.get(key) - allocatedStockMap.get(key) * tempValue;
                } else {
                    tempQty = stockMap.get(key);
                }

                if (tempQty >= remaingQty) {
                    if (allocatedStockMap.containsKey(key)) {
                        allocatedStockMap.put(key, allocatedStockMap.get(key) + (remaingQty / tempValue));
                    } else {
                        allocatedStockMap.put(key, remaingQty / tempValue);
                    }
                    availableStockValue.put("isValid", 1.0);
                    // On success remainingQuan holds the amount covered by this last key, not
                    // zero.
                    availableStockValue.put("remainingQuan", remaingQty);
                    return availableStockValue;
                } else {
                    // This key cannot cover the rest. It records its whole stock in its own unit,
                    // and the loop moves on to the next key with the shortfall.
                    allocatedStockMap.put(key, stockMap.get(key) / tempValue);
                    remaingQty = remaingQty - tempQty;
                    availableStockValue.put("isValid", 0.0);
                    availableStockValue.put("remainingQuan", remaingQty);
                }
            }

        }
        // This is reached only when every key was tried and the quantity is still not covered
        // (isValid 0.0), or when no stock was found (empty map).
        return availableStockValue;
    }
    /**
     * A null result intent counts as not deleted.
     */
    public static boolean isFormDeleted(Intent data) {
        if (data == null) {
            return false;
        }
        return data.getBooleanExtra("form_deleted", false);
    }
    public static Intent createFormIntent(Context context, long localFormId,
                                          FormMode formMode, FormType actionMode, long localWorkId, boolean isCheckInRequested) {
        return AdvancedFormActivity.createIntentWithCustomer(
                context, localFormId, formMode, actionMode, true,
                localWorkId, isCheckInRequested);
    }

}
