package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository2;
import in.dorsanex.effortplus.y3.AttachmentStore;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DataFactory;
import in.dorsanex.effortplus.y3.DependencyResolver;
import in.dorsanex.effortplus.y3.FollowUpJobStore;
import in.dorsanex.effortplus.db.FollowUpWorkStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormRepository2;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.FormStore2;
import in.dorsanex.effortplus.y3.JobStateStore;
import in.dorsanex.effortplus.db.LocationCaptureStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.RangeLookup;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.y3.SyncStatusStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.ActionSpec2;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.AttachmentField;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.TypedValue;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkflowForm;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Screen for filling in and saving an advanced form record, with listeners for focus, pickers,
 * tabs, clicks and API callbacks. A save can also submit for approval or create a follow-up job or
 * work.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedFormSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        androidx.core.app.a_2.c_2, ApiClientCallbacks {

    private long formId2;
    private long formId;
    private int jobStateId;
    private ArrayList<FormField> currentFields;

    private CustomerRepository customerRepository;
    private AttachmentStore6 attachmentManager2;
    private FollowUpJob followUpJob;
    private FollowUpJob stageJob;
    private long followUpWorkStatusId;
    private WorkRepository formFieldHelper;
    private DependencyResolver actionRepository;
    private WorkStatusRepository attachmentManager;
    private SyncStatusStore fieldValues;
    private ContactStore answerHelper;
    private AttachmentStore fileHelper;
    private FormRepository formRepository;
    private ActionSpecRepository2 formSettings;
    private Work followUpWork;
    private FormStore2 formDraftHelper;
    private FormSettings formSettingsStore;
    private FollowUpWorkStore followUpWorkStore;
    private FormSpecRepository accessChecker;
    FormRepository2 locationTracker;
    private SectionStore attachmentStore2;
    private PreferenceStore preferences;
    private ActionSpecDao actionHandler;
    private JobStateStore jobStateStore;

    private LocationCaptureStore appUtils;

    Context appContext;

    private String currentTitle;
    private boolean hasPendingChanges2;

    int currentLocationIndex;

    private boolean isDirty2;
    private boolean hasCameraImage;

    boolean isFirstRender = true;
    private Integer defaultSelection = 1;
    private boolean captureLocationInMedia;
    boolean captureLocationInUpdate;
    private boolean hasFieldMappingCriteriaEnabled;

    private boolean busy;
    private boolean cameFromJobWorks;
    private boolean cancelOnDismiss;
    private SimpleDateFormat timeFormat;

    // Set to AfterSaveButtonClick at the start of commitRecord, before the form is re-rendered and
    // validated.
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
        FromExpandCollapseAll,
    }

    SaveButtonTiming saveTiming;

    // Builds the save-action dialog. refreshFormValues runs first so the follow-up criteria check
    // reads the values currently on screen.
    private void showSaveActionDialog() {

        refreshFormValues(false);

        String formType = accessChecker.H(formId2);

        FollowUpJobStore followUpStore = FollowUpJobStore.b(getApplicationContext());
        FormSpec mappedCriteria = followUpStore.a(formType);

        ActionSpec2 currentAction = formSettings.c(formType);


        final AlertDialog currentDialog;

        // The follow-up job option needs all of these: c() true for the form type, a mapped spec
        // whose field c() has a value here, and k() false for this record.
        boolean hasMappedCriteria = followUpStore.c(formType) && mappedCriteria != null && (findFieldValue(mappedCriteria.c(), false) != null && !formSettingsStore.k(formId));
        boolean hasWork = currentAction != null && !followUpWorkStore.v(formId);
        boolean isApprovalEnabled = isFormLocked();

        // When opened through the workflow-form action, approval and both follow-up options are
        // hidden, leaving only save, draft and discard.
        if("action_open_workflow_form".equals(getIntent().getAction())) {
            hasMappedCriteria = false;
            hasWork =false;
            isApprovalEnabled = false;
        }

        String formLabel = preferences.m("label_form_singular", "Form");
        String jobLabel = preferences.m("label_job_singular","Job");
        String workLabel = preferences.m("label_work_singular","Work");

        currentDialog = new AlertDialog.Builder(appContext).create();
        LayoutInflater layoutInflater = LayoutInflater.from(appContext);

        ScrollView scrollView = (ScrollView) layoutInflater.inflate(R.layout.custom_dialog_for_form, null);

        TextView title = scrollView.findViewById(R.id.dialogTitle);
        title.setText("Select action for " + formLabel.toLowerCase());

        final Button saveButton = scrollView.findViewById(R.id.formSaveButton);
        final Button saveDraftButton = scrollView.findViewById(R.id.formSaveDraftButton);
        final Button saveApprovalButton = scrollView.findViewById(R.id.formSaveWorkflowButton);
        final Button saveAndCreateFollowUpJobButton = scrollView.findViewById(R.id.formSaveFollowUpJobButton);
        final Button saveAndCreateFollowUpWorkButton = scrollView.findViewById(R.id.formSaveFollowUpWorkButton);
        final Button saveAndCreateFollowUpJobApprovalButton = scrollView.findViewById(R.id.formSaveFollowUpJobAndCreateWorkflowButton);
        final Button saveAndCreateFollowUpWorkApprovalButton = scrollView.findViewById(R.id.formSaveFollowUpWorkAndCreateWorkflowButton);
        final Button discard = scrollView.findViewById(R.id.formDiscardButton);


        setButtonTextTheme(saveButton);
        setButtonTextTheme(saveDraftButton);
        setButtonTextTheme(saveApprovalButton);
        setButtonTextTheme(saveAndCreateFollowUpJobButton);
        setButtonTextTheme(saveAndCreateFollowUpWorkButton);
        setButtonTextTheme(saveAndCreateFollowUpJobApprovalButton);
        setButtonTextTheme(saveAndCreateFollowUpWorkApprovalButton);
        setButtonTextTheme(discard);

        FormRecord2 currentRecord = formRepository.H(formId);
        // i() is a nullable Boolean, so it is checked for null before unboxing. Only an explicit
        // true changes the label.
        if (currentRecord != null && currentRecord.i() != null && currentRecord.i()) {
            saveButton.setText("Save as Form");
        } else {
            saveButton.setText("Save");
        }
        saveDraftButton.setText("Save as draft");
        // The draft button is hidden when the preference is off (it defaults to on). It is also
        // hidden when the record's i() is explicitly false or cancelOnDismiss is set. A null i()
        // keeps it.
        if (preferences.c("allowUserToSaveFormAsDraft", true)) {
            if (currentRecord != null && currentRecord.i() != null && !currentRecord.i() || cancelOnDismiss) {
                saveDraftButton.setVisibility(View.GONE);
            }
        } else {
            saveDraftButton.setVisibility(View.GONE);
        }
        saveApprovalButton.setText("Save & submit for approval");
        saveAndCreateFollowUpJobButton.setText("Save & create follow up " + jobLabel.toLowerCase());
        saveAndCreateFollowUpWorkButton.setText("Save & create follow up " + workLabel);
        saveAndCreateFollowUpJobApprovalButton.setText("Save, submit for approval & create follow up " + jobLabel.toLowerCase());
        saveAndCreateFollowUpWorkApprovalButton.setText("Save, submit for approval & create follow up " + workLabel.toLowerCase());
        discard.setText("Discard");

        saveApprovalButton.setVisibility(isApprovalEnabled ? View.VISIBLE : View.GONE);
        saveAndCreateFollowUpJobButton.setVisibility(hasMappedCriteria ? View.VISIBLE : View.GONE);
        saveAndCreateFollowUpWorkButton.setVisibility(hasWork ? View.VISIBLE : View.GONE);
        // The combined buttons show only when both of their options are enabled on their own.
        saveAndCreateFollowUpJobApprovalButton.setVisibility(isApprovalEnabled && hasMappedCriteria ? View.VISIBLE : View.GONE);
        saveAndCreateFollowUpWorkApprovalButton.setVisibility(isApprovalEnabled && hasWork ? View.VISIBLE : View.GONE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDialog.dismiss();
                // Every save button runs this same guard. When K() holds and s9() fails, ae() is
                // called and nothing is saved. The dialog is already dismissed by then.
                if(accessChecker.K(formId2) && !AppUtils.s9(getApplicationContext())) {
                    AppUtils.ae(getApplicationContext());
                    return;
                }
                // The commitRecord arguments are, in order: submit for approval, draft, follow-up
                // job, follow-up work.
                commitRecord(false, false, false, false);
            }
        });

        saveDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
                if(accessChecker.K(formId2) && !AppUtils.s9(getApplicationContext())) {
                    AppUtils.ae(getApplicationContext());
                    return;
                }
                commitRecord(false, true, false, false);
            }
        });

        saveApprovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
                if(accessChecker.K(formId2) && !AppUtils.s9(getApplicationContext())) {
                    AppUtils.ae(getApplicationContext());
                    return;
                }
                commitRecord(true, false, false, false);
            }
        });

        saveAndCreateFollowUpJobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDialog.dismiss();
                if(accessChecker.K(formId2) && !AppUtils.s9(getApplicationContext())) {
                    AppUtils.ae(getApplicationContext());
                    return;
                }
                commitRecord(false, false, true, false);
            }
        });

        saveAndCreateFollowUpWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDialog.dismiss();
                if(accessChecker.K(formId2) && !AppUtils.s9(getApplicationContext())) {
                    AppUtils.ae(getApplicationContext());
                    return;
                }
                commitRecord(false, false, false, true);
            }
        });

        saveAndCreateFollowUpJobApprovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
                if(accessChecker.K(formId2) && !AppUtils.s9(getApplicationContext())) {
                    AppUtils.ae(getApplicationContext());
                    return;
                }
                commitRecord(true, false, true, false);
            }
        });

        saveAndCreateFollowUpWorkApprovalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDialog.dismiss();
                if(accessChecker.K(formId2) && !AppUtils.s9(getApplicationContext())) {
                    AppUtils.ae(getApplicationContext());
                    return;
                }
                commitRecord(true, false, false, true);
            }
        });

        discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog.dismiss();
                checkMissingFilesAndFinish();
            }
        });

        currentDialog.setView(scrollView);

        // Only outside taps are blocked; the back key can still cancel the dialog, and no button
        // handler then runs.
        currentDialog.setCanceledOnTouchOutside(false);

        currentDialog.show();
    }

    // Fills in the filter's g() only when it is empty. It uses c0() of the field labelled e(),
    // searched within the same section for section fields. Returns null when DataFactory has no
    // filter for this field.
    private CustomerFilter resolveCustomerFilter(FormField fieldToMap) {

        CustomerFilter customerFilter = DataFactory.d(appContext).b(fieldToMap.w());

        if (customerFilter != null && TextUtils.isEmpty(customerFilter.g())) {
            String predefinedMappedFieldLabel = customerFilter.e();
            FormField mappedField;
            if (fieldToMap instanceof SectionField) {
                mappedField = findItemByLabel(predefinedMappedFieldLabel, ((SectionField) fieldToMap).E2());
            } else {
                mappedField = findItemByLabel(predefinedMappedFieldLabel, null);
            }
            if (mappedField != null) {
                customerFilter.k(mappedField.c0());
            }
        }

        return customerFilter;
    }

    // Starts one FormFetchTask for each stored attachment of the field. Ids of 0 and ids without
    // an Attachment row are skipped. Non-section fields pass section index -1.
    final void fetchAttachments(FormField fieldObj) {

        if (fieldObj.x() != null) {
            List<Long> attachmentIds = actionHandler.b(fieldObj.x());

            if (attachmentIds != null && attachmentIds.size() > 0) {
                for (int fileCount = 0; fileCount < attachmentIds.size(); fileCount++) {
                    long attachmentId = attachmentIds.get(fileCount);
                    if (attachmentId != 0) {
                        Attachment attachment =
                                actionRepository.e(attachmentId);
                        if (attachment != null) {
                            int sectionIndex = -1;
                            if (fieldObj instanceof SectionField) {
                                sectionIndex = ((SectionField) fieldObj).E2();
                            }
                            new FormFetchTask(attachment, sectionIndex, false).execute();
                        }
                    }
                }
            }
        }
    }

    // Keeps only hour and minute. clear() resets the date to 1 Jan 1970 and zeroes seconds and
    // millis, so 14:37:52 on any day becomes 1970-01-01 14:37:00.000 in the default time zone.
    private static Date currentTimeOfDay() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTime();
    }

    // Example title: with label "Visit" and an empty N(), the title becomes "Follow up: Untitled
    // visit". With N() "Audit" it becomes "Follow up: Audit".
    private void prepareFollowUpJob() {

        String jobLabel = preferences.m("label_job_singular","Job");

        if (TextUtils.isEmpty(followUpJob.N())) {
            followUpJob.N0("Follow up: Untitled " + jobLabel.toLowerCase());
        } else {
            followUpJob.N0("Follow up: " + followUpJob.N());
        }

        followUpJob.l0(preferences.p("employeeId"));


        followUpJob.j0(true);
        followUpJob.B0(true);
        followUpJob.M0(false);
        followUpJob.c0(false);

        // The two calls after this use the job's v(), so they must stay after T().
        fieldValues.T(followUpJob, null);

        formRepository.Q0(followUpJob.v(), false);

        jobStateStore.A(followUpJob.v(), false);
    }

    private void prepareFollowUpWork() {

        followUpWork.Z0(false);

        formFieldHelper.R1(followUpWork, null, false);

        formRepository.P0(followUpWork.A(), false);

        attachmentManager.s(followUpWorkStatusId, false);
    }

    /**
     * Creates full-width, wrap-content layout parameters with the edit margins applied.
     * @return the layout parameters with the edit margins set
     */
    private LinearLayout.LayoutParams createFieldLayoutParams() {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.leftMargin = getResources().
                getDimensionPixelSize(R.dimen.edit_margin_left);
        params.rightMargin = getResources().
                getDimensionPixelSize(R.dimen.edit_margin_right);
        params.topMargin = getResources().
                getDimensionPixelSize(R.dimen.edit_margin_top);
        params.bottomMargin = getResources().
                getDimensionPixelSize(R.dimen.edit_margin_bottom);
        return params;
    }

    // Saves the on-screen values into the local record. Field rows are deleted and rewritten each
    // time, and the record is then routed according to the flags.
    private void commitRecord(boolean shouldCreateProcess, boolean isDraft, boolean followup, boolean followupWork) {

        saveTiming = SaveButtonTiming.AfterSaveButtonClick;
        renderForm(true, false, RefreshSource.FromNormal, false);
        refreshFormValues(false);
        validateAllFields();

        if(!isDraft && captureLocationInMedia && (!captureLocationInMedia || !AppUtils.ja(appContext))) {
            FormRecord2 formDetails;
            if(formId != 0) {
                formDetails = formRepository.H(formId);
            } else {
                formDetails = new FormRecord2();
            }
            formDetails.Y(true);
            formDetails.R(false);
            formDetails.m0(new Date());

            formRepository.E0(formDetails, false, null);

            refreshIfNeeded(isDraft, formDetails);
            return;
        }

        // Drafts skip validation. Otherwise the first invalid field stops the save before the
        // record or any field value is written.
        if (!isDraft) {
            for (FormField currentField : currentFields) {

                if (currentField instanceof SectionField) {

                    SectionField currentSectionField = (SectionField) currentField;

                    for (int sectionNumber : currentSectionField.w2().keySet()) {
                        for (SectionField currentSectionFieldFields : (List<SectionField>) (List) currentSectionField.w2().get(sectionNumber)) {
                            EffortApplication.ValidationResult fieldValidity = validateField(currentSectionFieldFields, true, true);
                            // For section fields, the validity is recorded against the enclosing
                            // section field, not the inner field that was checked.
                            setFieldValidity(fieldValidity, currentField);
                            if(fieldValidity == EffortApplication.ValidationResult.Invalid) {
                                return;
                            }
                        }
                    }
                } else {
                    EffortApplication.ValidationResult fieldValidity = validateField(currentField, true, true);
                    setFieldValidity(fieldValidity, currentField);
                    if(fieldValidity == EffortApplication.ValidationResult.Invalid) {
                        return;
                    }
                }

            }
        }

        FormRecord2 formDetails;

        if(formId != 0) {
            formDetails = formRepository.H(formId);
        } else {
            formDetails = new FormRecord2();
        }

        // H() returns null when the record was removed locally while this screen was open.
        if(formDetails == null) {
            Toast.makeText(AdvancedFormSearchActivity.this, currentTitle + " cannot be saved, as it no longer exists locally.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        formDetails.e0(formId2);
        formDetails.X(false);
        formDetails.M(false);

        formDetails.Y(isDraft);
        formDetails.u0(isFirstRender);
        formDetails.R(false);
        formDetails.m0(new Date());

        formRepository.E0(formDetails, false, null);

        // A new record (formId 0) only gets its id from E0, so every field row below must be built
        // after this line.
        formId = formDetails.s();

        // When customer-form logging is on, DB logging is switched on just for the deletes and
        // then set to "false", whatever its earlier value.
        if (preferences.c("enableLogsForCustomerForm", false)) {
            preferences.C("dbLoggingEnabled", "true");
        }
        EffortApplication.logToDbIfEnabled("Delete fields method called from advFormSearchAct with localFormID", String.valueOf(formId));
        // All field and section values of the record are deleted here. Fields whose F0() is false
        // are not rewritten below, so their stored values are dropped.
        fileHelper.f(formId, "Deleting form fields on AdvFormSearchAct");
        answerHelper.d(formId, "Deleting section form fields on AdvFormSearchAct");
        if (preferences.c("enableLogsForCustomerForm", false)) {
            preferences.C("dbLoggingEnabled", "false");
        }

        for (FormField currentField : currentFields) {

            if (currentField instanceof SectionField) {

                SectionField currentSectionField = (SectionField) currentField;
                // Sections are renumbered 1, 2, 3… in the order keySet returns them, not by their
                // keys. For example, keys {2, 5} are stored as sections 1 and 2.
                int sectionNumber = 1;

                for (int sectionField : currentSectionField.w2().keySet()) {

                    for (SectionField currentSectionFieldFields : (List<SectionField>) (List) currentSectionField.w2().get(sectionField)) {

                        EntityValue sectionFieldValue = new EntityValue();
                        sectionFieldValue.w(currentSectionFieldFields.w());
                        sectionFieldValue.y(currentSectionFieldFields.E());
                        sectionFieldValue.G(currentSectionFieldFields.G2());
                        sectionFieldValue.F(sectionNumber);
                        sectionFieldValue.B(formId);
                        sectionFieldValue.D(currentSectionFieldFields.T());
                        sectionFieldValue.E(currentSectionFieldFields.c0());

                        // For type 7 the value text is parsed as a customer id. Text that is not a
                        // number throws NumberFormatException and aborts the save after the
                        // deletes above.
                        if(currentSectionFieldFields.m0() == 7 && !TextUtils.isEmpty(currentSectionFieldFields.T())) {
                            Long customerId = Long.parseLong(currentSectionFieldFields.T());
                            customerRepository.B0(customerId, true);
                        }
                        // Types 12 and 13 carry an attachment. It is saved only if it has m() text
                        // or a non-null n() and F0() holds. Otherwise the store receives the
                        // field's w() and S() for this section.
                        if (currentSectionFieldFields.m0() == 12 || currentSectionFieldFields.m0() == 13) {
                            AttachmentField attachmentField = (AttachmentField) currentSectionFieldFields.A();
                            if(attachmentField != null && (!TextUtils.isEmpty(attachmentField.m()) || attachmentField.n() != null) &&
                                    currentSectionFieldFields.F0()) {
                                attachmentField.M(sectionNumber);
                                // With cancelOnDismiss set, the attachment is stamped with the
                                // current time in milliseconds.
                                if(cancelOnDismiss) {
                                    attachmentField.J(System.currentTimeMillis());
                                }
                                attachmentStore2.F((AttachmentField) currentSectionFieldFields.A());
                                // Location capture is started only for an attachment that has m()
                                // but no n(), has s() set, and belongs to a record whose i() is
                                // not true. Code 12 is used for section fields and 11 for plain
                                // fields.
                                if (attachmentField.n() == null && attachmentField.m() != null && attachmentField.s()) {
                                    if (captureLocationInMedia && (formDetails.i() == null || !formDetails.i())) {
                                        appUtils.i(12, currentSectionFieldFields.A().l());
                                        if ((formDetails.i() == null || !formDetails.i())) {
                                            startLocationCaptureFor(12, currentSectionFieldFields.A().l());
                                        }
                                    }
                                }
                            } else {
                                attachmentStore2.b(currentSectionFieldFields.w(), currentSectionFieldFields.S(), sectionNumber, false);
                            }
                        }

                        if (currentSectionFieldFields.F0()) {
                            answerHelper.F(sectionFieldValue);
                        }

                    }

                    sectionNumber++;
                }
            } else {

                FieldValue2 fieldValue = new FieldValue2();
                fieldValue.y(currentField.w());
                fieldValue.A(currentField.E());
                fieldValue.E(formId);
                fieldValue.G(currentField.T());
                fieldValue.H(currentField.c0());

                if(currentField.m0() == 7 && !TextUtils.isEmpty(currentField.T())) {
                    Long customerId = Long.parseLong(currentField.T());
                    customerRepository.B0(customerId, true);
                }
                if (currentField.m0() == 12 || currentField.m0() == 13) {
                    FieldValue attachment = currentField.A();
                    if(attachment != null && (!TextUtils.isEmpty(attachment.m()) || attachment.n() != null) &&
                            currentField.F0()) {
                        if(cancelOnDismiss) {
                            attachment.J(System.currentTimeMillis());
                        }
                        attachmentManager2.S(currentField.A());
                        if (attachment.n() == null && attachment.m() != null && attachment.s()) {
                            if (captureLocationInMedia && (formDetails.i() == null || !formDetails.i())) {
                                appUtils.i(11, currentField.A().l());
                                if ((formDetails.i() == null || !formDetails.i())) {
                                    startLocationCaptureFor(11, currentField.A().l());
                                }
                            }
                        }
                    } else {
                        attachmentManager2.f(currentField.w(), currentField.S(), false);
                    }
                }

                if (currentField.F0()) {
                    fileHelper.i0(fieldValue);
                }

            }
        }

        formDetails.R(false);
        formDetails.X(true);
        // These changes stay in memory unless a later step stores the record. Only the last branch
        // below calls E0 itself.
        formDetails.g0(formRepository.L(formId));

        // Routing happens right away when i() is true, captureLocationInUpdate is off and z() is
        // explicitly false. Otherwise it needs a draft save or a true ja().
        if (formDetails.i() != null && formDetails.i() && !captureLocationInUpdate && formDetails.z() != null && !formDetails.z()) {

            refreshIfNeeded(isDraft, formDetails);

            if (followup) {
                openFollowUpJob(formDetails, shouldCreateProcess);
            } else if(followupWork) {
                openFollowupWork(formDetails, shouldCreateProcess);
            } else {
                saveFormAndRoute(formDetails, shouldCreateProcess, false, false);
            }

        } else if (isDraft || AppUtils.ja(appContext)) {

            refreshIfNeeded(isDraft, formDetails);

            if (followup) {
                openFollowUpJob(formDetails, shouldCreateProcess);
            } else if(followupWork) {
                openFollowupWork(formDetails, shouldCreateProcess);
            }
            else {
                saveFormAndRoute(formDetails, shouldCreateProcess, false, false);
            }
        } else {
            // Otherwise the record is stored with Y(true) and a fresh date, and no follow-up or
            // approval step runs.
            formDetails.Y(true);
            formDetails.R(false);
            formDetails.m0(new Date());

            formRepository.E0(formDetails, false, null);
        }

    }

    // The formId parameter hides the field of the same name. Nothing happens when the id is 0 or
    // formDraftHelper has no access entry for formId2.
    private void saveToWorkflow(Long formId) {
        FormAccess formAccess = formDraftHelper.c(formId2);
        Long formSpecId;

        if (formId != 0 && formAccess != null) {
            formSpecId = formAccess.e();
            RangeLookup rangeStore = RangeLookup.a(getApplicationContext());
            // An existing workflow row for this record is reused and overwritten instead of being
            // added again.
            WorkflowForm lastUnsentWorkflowForm = locationTracker.i(formId);
            WorkflowForm workflowForm;
            if (lastUnsentWorkflowForm == null) {
                workflowForm = new WorkflowForm();
            } else {
                workflowForm = lastUnsentWorkflowForm;
            }

            workflowForm.y(formId);
            workflowForm.z(preferences.p("employeeId"));
            workflowForm.A(preferences.u("employeeName"));
            workflowForm.P(formSpecId);
            workflowForm.E(new Date());
            workflowForm.G(new Date());
            workflowForm.M(0L);

            TypedValue range = rangeStore.b(formSpecId);

            workflowForm.N("Waiting");
            // Without a range for the spec, L and Q are left unset, or keep their old values on a
            // reused row.
            if(range != null) {
                workflowForm.L(range.c());
                workflowForm.Q(range.b());
            }

            workflowForm.P(formSpecId);
            workflowForm.B(new Date());
            workflowForm.J(new Date());
            workflowForm.C(true);
            workflowForm.x(0L);

            if(formId != null) {
                FormRecord2 form = formRepository.H(formId);
                workflowForm.O(form.k());
            }

            workflowForm.D(0L);

            locationTracker.o(workflowForm, null);
            Toast.makeText(getApplicationContext(), "Saved to workflow", Toast.LENGTH_SHORT).show();
        }
    }

    // Both buttons close the screen. Only Submit saves the workflow entry first. currentTitle must
    // be non-null for the message to be built.
    private void confirmSubmitForApproval() {

        AlertDialog alertDialog = new AlertDialog.Builder(appContext)
                .setTitle("Submit for approval?")
                .setMessage("Do you want to submit this " + currentTitle.toLowerCase() + " for approval process?")
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        saveToWorkflow(formId);
                        finish();
                   }
                })
                .setNegativeButton("Don't submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                   }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

}
