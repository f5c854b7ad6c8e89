package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.f_2;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.AppDatePicker;
import in.dorsanex.effortplus.callback.ActivityCallback;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.DependencyResolver;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormRepository2;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.JobStateStore;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.AutoSelectRule;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.SectionField;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Activity that shows a form's fields and workflow buttons and saves the record, routing the
 * result by the intent action. It listens for clicks, focus changes, date and time picks, and tab
 * changes.
 */
@SuppressLint({"SimpleDateFormat","InflateParams"})
public class AdvancedFormSearchActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener,DatePickerDialog.OnDateSetListener, TabLayout.c_2, android.app.TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2, ActivityCallback {
    // Static, so one client is shared by every instance of this activity and outlives any single
    // one; onReady builds it only on the first call.
    public static f_2 googleApiClient;
    private boolean cancelOnDismiss;
    private boolean isFormLocked;
    private boolean isDirty;
    Context context;
    private boolean hasPendingChanges;
    LocationRequest locationRequest;
    private boolean hasPendingChanges2;
    private TextView statusText;
    private DependencyResolver actionRepository;
    private boolean allowEditFields;
    private boolean processingOnlineForm;
    private boolean focusListenersEnabled;
    private PreferenceReader fieldMappingHelper;
    private long formId;
    private long formId2;
    private boolean isDataReady;
    private boolean cameFromOther;
    private ActionSpecDao fileHelper;
    private String remarks;
    private LinearLayout sectionContainer;
    private LinearLayout approveButtonLayout;
    LinearLayout.LayoutParams childLayoutParams;
    private LinearLayout buttonContainer;
    SaveButtonTiming saveTiming;
    private LinearLayout footerContainer;
    Context activityContext;
    private PreferenceStore preferences;
    boolean captureLocationInUpdate;
    private FormRepository formRepository;
    private FollowUpJob followUpJob;
    private FormSettings settings;
    private ActionRecordRepository codeTranslator;
    AlertStore fieldTypeHelper;
    private JobStateStore customerHelper;
    private AppDatePicker commonHelper;
    private boolean hasFieldMappingCriteriaEnabled;
    private SimpleDateFormat dateFormat;
    FormField pickerViewField;
    private AttachmentStore6 attachmentManager2;
    private SectionStore attachmentStore2;
    FormRepository2 fileStore;
    private FormRefreshThread fileTransferThread;
    private List<FieldSpec> entityList;
    private ArrayList<AutoSelectRule> fieldDefinitions = null;
    private ArrayList<DependencyRule> itemValues = null;

    public enum SaveButtonTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    // remarks is reset on every open, so a cancelled dialog leaves it empty. Touching outside does
    // not close the dialog. An action code other than 1, -1, 2 or 3 only stores the remarks.
    void showRemarksDialog(final long action) {
        remarks = "";
        final EditText input = new EditText(this);
        AppUtils.applyEditTextStyle(input, getApplicationContext());
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Remarks")
                .setMessage(R.string.workflow_remarks_label).setView(input)
                .setPositiveButton(R.string.workflow_remarks_submit_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        remarks = input.getText().toString();
                        // 1 approves, -1 rejects, 2 resubmits, 3 cancels
                        if (action == 1L) {
                            approveForm(remarks);
                        } else if (action == -1L) {
                            rejectForm(remarks);
                        } else if (action == 2L) {
                            resubmitForm(remarks);
                        } else if (action == 3L) {
                            cancelForm(remarks);
                        }
                    }
                }).setNegativeButton(R.string.workflow_remarks_cancel_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // pTime carries the remarks text. Status 1 marks approval, and the retry count restarts at 0.
    // The activity finishes right after the local save, before sync confirms anything.
    void approveForm(final String pTime) {
        ApprovalRecord fileRecord = fileStore.getRecord(formId);
        fileRecord.setStatus(1L);
        fileRecord.setMessage("Your Approval is Recorded. Waiting for sync to confirm.");
        fileRecord.setRetryCount(0L);
        fileRecord.setNotified(true);
        fileRecord.setRemarks(pTime);


        fileStore.saveRecord(fileRecord,null);
        AppUtils.logEvent(getApplicationContext(), "ApproveFormInAdvFormSearchAct");
        finish();
    }

    // The record is always saved once with temporary and submitted cleared before any routing, so
    // a save happens even when the intent action matches no branch. Employee id and name are
    // filled only when missing, while the modified-by fields always take the current employee.
    // Only the "fill" route can make the result false.
    boolean saveFormAndRoute(final FormRecord2 fileRecord, boolean isDirty, boolean hasPendingChanges, boolean hasPendingChanges2) {
        fileRecord.setTemporary(false);
        if (fileRecord.getEmployeeId() == null) {
            fileRecord.setEmployeeId(preferences.getString("employeeId"));
        }
        if (TextUtils.isEmpty(fileRecord.getEmployeeName())) {
            fileRecord.setEmployeeName(preferences.getStringValue("employeeName"));
        }

        fileRecord.setModifiedById(preferences.getString("employeeId"));
        fileRecord.setModifiedByName(preferences.getStringValue("employeeName"));
        fileRecord.setSubmitted(false);
        fileRecord.setModifiedDate(new Date());
        formRepository.saveRecord(fileRecord,false,null);
        // The save event is logged only for records that already have a server id, and only when
        // captureLocationInUpdate is off.
        if (fileRecord.getServerId() != null && !captureLocationInUpdate) {
            AppUtils.logSaveEvent(getApplicationContext(), "FormSaveInAdvFormSearchAct");
        }

        AppUtils.notifyFormChanged(getApplicationContext());

        boolean isAllValid = true;
        if ("fill".equals(getIntent().getAction())) {

            Intent intent = new Intent();
            intent.putExtra("localFormId", fileRecord.getLocalId());
            // Validation runs only when an action_spec_id extra is present and the completed flag
            // is explicitly false. A null completed flag skips validation and counts as valid.
            if (getIntent().hasExtra("action_spec_id") && (fileRecord != null && fileRecord.isCompleted() != null && !fileRecord.isCompleted())) {
                isAllValid = validateWorkActions(getIntent().getLongExtra("action_spec_id", 0L));

            }
            if (isAllValid) {
                if (getIntent().hasExtra("temporary")) {
                    boolean isTemporary = getIntent().getBooleanExtra("temporary", false);
                    // While cancelOnDismiss is set, the temporary flag keeps the value set at the
                    // top of this method, which is false.
                    if (!cancelOnDismiss) {
                        fileRecord.setTemporary(isTemporary);
                    }
                    fileRecord.setSubmitted(false);
                    fileRecord.setModifiedDate(new Date());
                    formRepository.saveRecord(fileRecord,false,null);
                } else {
                    fileRecord.setSubmitted(false);
                    fileRecord.setModifiedDate(new Date());
                    formRepository.saveRecord(fileRecord,false,null);
                }
                if (!cancelOnDismiss) {
                    finishWithResult(fileRecord, isDirty, hasPendingChanges, hasPendingChanges2, isAllValid);
                }
            } else {
                // On failed validation, a completed flag of true is kept; false or null is stored
                // as null. For example, a record with completed false is saved with completed
                // null.
                if (fileRecord.isCompleted() != null && fileRecord.isCompleted()) {
                    fileRecord.setCompleted(true);
                } else {
                    fileRecord.setCompleted(null);
                }
                fileRecord.setSubmitted(false);
                fileRecord.setModifiedDate(new Date());
                formRepository.saveRecord(fileRecord,false,null);

            }

        } else if ("fillFormForActivity".equals(getIntent().getAction())) {
            if (!cancelOnDismiss) {
                finishWithResult(fileRecord, isDirty, hasPendingChanges, hasPendingChanges2, true);
            }
        } else if ("fillFormForWorkAttachMent".equals(getIntent().getAction())) {
            if (getIntent().hasExtra("temporary")) {

                boolean isTemporary = getIntent().getBooleanExtra("temporary", false);
                fileRecord.setSubmitted(false);
                if (!cancelOnDismiss) {
                    fileRecord.setTemporary(isTemporary);
                }
                fileRecord.setModifiedDate(new Date());
                formRepository.saveRecord(fileRecord,false,null);
            } else {
                fileRecord.setSubmitted(false);
                fileRecord.setModifiedDate(new Date());
                formRepository.saveRecord(fileRecord,false,null);
            }
            if (!cancelOnDismiss) {
                finishWithResult(fileRecord, isDirty, hasPendingChanges, hasPendingChanges2, true);
            }
        }

        // This repeats the completed-flag rule for dirty records that failed validation, so such a
        // record ends up saved with true or null, never false.
        if (isDirty && !isAllValid) {
            if (fileRecord.isCompleted() != null && fileRecord.isCompleted()) {
                fileRecord.setCompleted(true);
            } else {
                fileRecord.setCompleted(null);
            }

            fileRecord.setSubmitted(false);
            fileRecord.setModifiedDate(new Date());
            formRepository.saveRecord(fileRecord,false,null);
        }
        if (!cancelOnDismiss)
            finishWithResult(fileRecord, isDirty, hasPendingChanges, hasPendingChanges2, isAllValid);
        this.isFormLocked = isDirty;
        this.isDirty = hasPendingChanges;
        this.hasPendingChanges = hasPendingChanges2;
        this.hasPendingChanges2 = isAllValid;

        try {

            // Only runs while cancelOnDismiss is set. Any exception here is swallowed, so the
            // return value reflects only validation.
            if (cancelOnDismiss) {
                if (fileRecord.getServerId() == null) {
                    processingOnlineForm = true;
                    showProgressDialog();
                    statusText.setText("Processing please wait...");
                    AppUtils.logEvent(context, "AdvFormSearchActWhenOnlineFormIsProcessing");
                    // 30000 ms is a 30-second timeout for the processing state shown above.
                    AppUtils.scheduleTimeout(context, 30000L);
                } else {
                    new FormCommitTask(fileRecord.getServerId(), 1);
                }
            }
        } catch (Exception e) {
        }
        return isAllValid;
    }

    // Retry runs the commit task in mode 1. Cancel runs it in mode 0 when online; when offline it
    // asks for confirmation instead. Failures while building or showing the dialog are swallowed.
    public void showRetryDialog(final long recordId) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.try_again));
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    new FormCommitTask(recordId,1).execute();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (AppUtils.isOnline(getApplicationContext())) {
                        new FormCommitTask(recordId,0).execute();
                    } else {
                        showCancelConfirmation(recordId);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }
    }

    // The location request is created only once and kept for later calls. The client is built only
    // when the shared static field is still null; later calls reuse it and branch on its current
    // state.
    @Override
    public void onReady() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.A1(100);
        }
        if (googleApiClient != null) {
            Log.d("google", "" + googleApiClient.n());
            if (googleApiClient.n()) {
                googleApiClient.r();
            } else {
                googleApiClient.f();
            }
        } else {
            f_2.a_2 builder =
                    new f_2.a_2(this);
            builder.a(com.google.android.gms.location.e_2.c);
            builder.c(this);
            builder.d(this);

            googleApiClient = builder.e();

            googleApiClient.f();
        }
    }

    // Workflow buttons show only for action_open_workflow_form with showWorkFlowButtons true; a
    // missing extra counts as false. Precedence is cancel, then approve, then resubmit, and at
    // most one button group is visible.
    void updateWorkflowButtons() {
        if (("action_open_workflow_form".equals(getIntent().getAction())) && getIntent().getExtras() != null && getIntent().getExtras().containsKey("showWorkFlowButtons") && getIntent().getExtras().getBoolean("showWorkFlowButtons")) {

            sectionContainer.setVisibility(View.VISIBLE);

            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowCancelButton") && getIntent().getExtras().getBoolean("canShowCancelButton")) {
                buttonContainer.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.GONE);
                approveButtonLayout.setVisibility(View.GONE);
            } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowApproveButton") && getIntent().getExtras().getBoolean("canShowApproveButton")) {
                buttonContainer.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
                approveButtonLayout.setVisibility(View.VISIBLE);
            } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("canShowResubmitButton") && getIntent().getExtras().getBoolean("canShowResubmitButton")) {
                buttonContainer.setVisibility(View.GONE);
                footerContainer.setVisibility(View.VISIBLE);
                approveButtonLayout.setVisibility(View.GONE);
            } else {
                buttonContainer.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);
                approveButtonLayout.setVisibility(View.GONE);
            }
        } else {
            sectionContainer.setVisibility(View.GONE);
        }

        // Runs after the checks above, so completion or a performed work action hides the section
        // whatever was chosen before.
        if (AppUtils.isCompleted(getApplicationContext()) || (getIntent().getExtras() != null && getIntent().getExtras().containsKey("workActionPerformed") && getIntent().getExtras().getBoolean("workActionPerformed"))) {

            sectionContainer.setVisibility(View.GONE);
        }
    }

    // When there is no next field, nothing changes and focus stays put. The keyboard is hidden
    // only when the next field has a view that is not an EditText.
    void focusField(final View view, final FormField field) {
        // focus next editable field
        pickerViewField = findNextField(field);
        if (pickerViewField != null) {
            if (pickerViewField.getView() != null && !(pickerViewField.getView() instanceof EditText)) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            focusCurrentField();
        }
    }

    void validateField(final FormField field) {
        setFieldValidity(validateField(field, false, saveTiming == SaveButtonTiming.AfterSaveButtonClick), field);
    }

    // Same steps as approveForm, but with status 3 and a cancellation message.
    void cancelForm(final String pTime) {
        ApprovalRecord fileRecord = fileStore.getRecord(formId);
        fileRecord.setStatus(3L);
        fileRecord.setMessage("Your Cancellation is Recorded. Waiting for sync to confirm.");
        fileRecord.setRetryCount(0L);
        fileRecord.setNotified(true);
        fileRecord.setRemarks(pTime);


        fileStore.saveRecord(fileRecord,null);
        AppUtils.logEvent(getApplicationContext(), "CancelFormInAdvFormSearchAct");
        finish();
    }

    void focusCurrentField() {
        FormField current = pickerViewField;
        if (current != null && current.getView() != null) {
            // types 12, 13 and 18 take focus on their separate focusable view
            if (pickerViewField.getType().intValue() != 12 && pickerViewField.getType().intValue() != 13
                    && pickerViewField.getType().intValue() != 18) {
                pickerViewField.getView().setFocusable(true);
                if (!pickerViewField.getView().hasFocus()) {
                    pickerViewField.getView().requestFocus();
                    // requestFocusFromTouch also moves focus while the device is in touch mode,
                    // where requestFocus alone may not.
                    pickerViewField.getView().requestFocusFromTouch();
                }
            } else if (pickerViewField.getFocusableView() != null) {
                pickerViewField.getFocusableView().setFocusable(true);
                if (!pickerViewField.getFocusableView().hasFocus()) {
                    pickerViewField.getFocusableView().requestFocus();
                    pickerViewField.getFocusableView().requestFocusFromTouch();
                }
            }
        }
    }

    // The field argument is not used. Values are refreshed before state, so the state refresh sees
    // current values.
    void prepareFieldEdit(final FormField field) {
        refreshFormValues(false);
        refreshFormState();
    }

    // Collects the current values of the fields referenced by the field's formula;
    // returns false when they are unchanged since the last time.
    boolean updateFormulaValues(final FormField field) {
        String formula = field.getFormula();
        HashMap<String, String> values = new HashMap<>();
        Set<String> keys = getFormulaKeys(formula);
        boolean changed = true;
        if (keys != null) {
            for (String key : keys) {
                // Only the part before the first underscore names the field. For example, "S2_3"
                // looks up "S2".
                String fieldKey = TextUtils.split(key, "_")[0];
                if (field instanceof SectionField) {
                    FormField referenced;
                    // Keys starting with "S" resolve inside this section field's own section
                    // index; all others resolve form-wide.
                    if (fieldKey.startsWith("S")) {
                        referenced = findField(fieldKey, ((SectionField) field).getSectionIndex());
                    } else {
                        referenced = findField(fieldKey, null);
                    }
                    if (referenced != null) {
                        // Types 2 and 16 contribute their display value and type 14 its internal
                        // value. Any other type, or a field that is not found, leaves the key out
                        // of the map.
                        if (referenced.getType().intValue() != 2 && referenced.getType().intValue() != 16) {
                            if (referenced.getType().intValue() == 14) {
                                values.put(key, referenced.getInternalValue());
                            }
                            continue;
                        }
                        values.put(key, referenced.getDisplayValue());
                    }
                    continue;
                }
                FormField referenced = findField(fieldKey, null);
                if (referenced != null) {
                    if (referenced.getType().intValue() != 2 && referenced.getType().intValue() != 16) {
                        if (referenced.getType().intValue() == 14) {
                            values.put(key, referenced.getInternalValue());
                        }
                        continue;
                    }
                    values.put(key, referenced.getDisplayValue());
                }
            }
            // The stored map is replaced only when it differs, so a second call with unchanged
            // inputs returns false.
            if (AppUtils.areMapsEqual(field.getFormulaValues(), values)) {
                changed = false;
            } else {
                field.setFormulaValues(values);
            }
        } else if (field.getDisplayValue() != null) {
            field.setComputedValue(field.getDisplayValue());
        }
        return changed;
    }

    // Both valid states use black and Invalid uses red. Any other value keeps the current colour,
    // but the view is still refreshed.
    void setFieldValidity(EffortApplication.FieldValidity validity, final FormField field) {
        if (validity == EffortApplication.FieldValidity.ValidWithData) {
            field.setLabelColor(getResources().getColor(R.color.black));
        } else if (validity == EffortApplication.FieldValidity.ValidWithoutData) {
            field.setLabelColor(getResources().getColor(R.color.black));
        } else if (validity == EffortApplication.FieldValidity.Invalid) {
            field.setLabelColor(getResources().getColor(R.color.red));
        }
        refreshFieldView(field);
    }

    // Re-renders with FromNormal, then refreshes values; W does the same.
    @Override
    public void U0(TabLayout.f_2 tab) {
        renderForm(false,true, RefreshSource.FromNormal,false);
        refreshFormValues(false);
    }

    // fieldDefinitions starts as null and must be set before this is called. Type 1 resolves the
    // name through codeTranslator; any other type uses fieldTypeHelper. The match ignores case.
    boolean matchesLookupItem(final FormField field, int type) {
        String fieldName = type == 1 ? codeTranslator.resolveCode(field.getId()) : fieldTypeHelper.resolveName(field.getId());

        for (AutoSelectRule lookupField : fieldDefinitions) {
            if (fieldName.equalsIgnoreCase(lookupField.getKey())) {
                return true;
            }
        }
        return false;
    }

    // type is not used. A null text value never matches, and itemValues must be set before the
    // call.
    boolean matchesUserItem(final FormField field, int type) {
        String value1 = field.getTextValue();

        for (DependencyRule item : itemValues) {
            if (value1 != null && value1.equalsIgnoreCase(item.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void W(TabLayout.f_2 tab) {
        renderForm(false,true, RefreshSource.FromNormal,false);
        refreshFormValues(false);
    }

    // A null required flag counts as required. Both length limits must be non-zero, and the field
    // needs an attached view.
    boolean isFieldReady(final FormField field) {
        return field.getOptionsList() != null
                && field.getMinLength() != 0 && field.getMaxLength() != 0
                && (field.isRequired() == null || (field.isRequired() != null && field.isRequired()))
                && field.isVisible() && field.isEnabled() && !field.isHidden()
                && field.getView() != null;
    }

    // The result comes from isFormReadyToSubmit for formId2.
    public boolean isFormLocked() {
        return isFormReadyToSubmit(formId2);
    }

    // followUpJob must be set; its entity id is stored with formId on a new active record.
    void deleteForm() {
        FormRecord formRecord = new FormRecord();
        formRecord.setFormId(formId);
        formRecord.setEntityId(followUpJob.getEntityId());
        formRecord.setActive(true);
        customerHelper.saveRecord(formRecord);
        finish();
    }

    void addLookupSpinner(final FormField field, final LinearLayout layout) {
        final Spinner spinner = new Spinner(this);
        layout.addView(spinner, childLayoutParams);
        field.attachView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.registerFieldView(layout, spinner, context);
    }

    // Starts work only when online, transfers are allowed, and form or section files are pending.
    // Any running refresh thread is interrupted and replaced, and failures are only logged.
    // Returns true whenever pending files were found, even if the service was already running.
    public boolean startFileTransfer() {
        boolean isStarted = false;
        boolean syncEnabled = AppUtils.isSyncEnabled(getApplicationContext());
        if (AppUtils.isOnline(getApplicationContext()) && AppUtils.isFileTransferAllowed(getApplicationContext(), false)) {
            if (attachmentManager2.hasPendingAttachments(getApplicationContext(), formId, syncEnabled) || attachmentStore2.hasPendingSectionFiles(getApplicationContext(), formId, syncEnabled)) {
                isStarted = true;
                if (fileTransferThread != null) {
                    try {
                        fileTransferThread.interrupt();
                    } catch (SecurityException e) {
                        EffortApplication.logToDbIfEnabled("AdFSActivity",fileTransferThread.getId() + " security exception");
                    } catch (Exception e) {
                        EffortApplication.logToDbIfEnabled("AdFSActivity",fileTransferThread.getId() + " exception");
                    }
                }
                fileTransferThread = new FormRefreshThread();
                fileTransferThread.start();
                if (!AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
                    Intent intent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
                    BackgroundFileTransferService.startService(getApplicationContext(), intent);
                }
            }
        }
        return isStarted;
    }

    void addCustomerButton(final FormField field, final LinearLayout layout) {
        final Button button = new Button(this);
        // setAllCaps exists only from API 14, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        // Resource id 0 removes the button background.
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());

        setButtonTextTheme(button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerViewField = field;
                prepareFieldEdit(field);
                CustomerFilter customerFilter = getCustomerFilter(field);
                Intent intent = new Intent(AdvancedFormSearchActivity.this, CustomersActivity.class);
                intent.setAction("pick");
                if (customerFilter != null && !TextUtils.isEmpty(customerFilter.getType())) {
                    intent.putExtra("typeFilter", customerFilter.getType());
                    intent.putExtra("condition", customerFilter.getCondition());
                }
                // Request code 1 marks the customer-pick result.
                startActivityForResult(intent, 1);
            }
        });

        layout.addView(button, childLayoutParams);
        field.attachView(button);
        AppUtils.registerFieldView(layout, button, context);
    }

    // Returns null for text that is not a number, for example "abc"; "12.5" gives 12.5. Callers
    // must pass non-null text, because parseDouble throws NullPointerException on null, and only
    // NumberFormatException is caught.
    public Double parseDoubleOrNull(String input) {
        Double result = null;
        try {
            result = Double.parseDouble(input);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    void addChoiceSpinner(final FormField field, final LinearLayout layout) {
        final Spinner spinner = new Spinner(this);
        layout.addView(spinner, childLayoutParams);
        field.attachView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.registerFieldView(layout, spinner, context);
    }

    void addDatePickerButton(final FormField field, final LinearLayout layout) {
        final Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());

        setButtonTextTheme(button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerViewField = field;
                prepareFieldEdit(field);
                Calendar calendar = Calendar.getInstance();
                // An empty display value opens the picker at the current date and time.
                if (!TextUtils.isEmpty(field.getDisplayValue())) {
                    calendar.setTime(AppUtils.parseDate(field.getDisplayValue()));
                }

                commonHelper = new AppDatePicker(0, AdvancedFormSearchActivity.this, AdvancedFormSearchActivity.this, calendar);
                commonHelper.show();
            }
        });

        // The focus listener is attached only when focus listeners are enabled and the field
        // requires focus, or when editing is allowed and the field permits edits.
        if ((focusListenersEnabled && field.isFocusRequired())
                || (allowEditFields && field.isEditAllowed())) {
            button.setOnFocusChangeListener(this);
        }

        layout.addView(button, childLayoutParams);
        field.attachView(button);
        AppUtils.registerFieldView(layout, button, context);
    }
}
