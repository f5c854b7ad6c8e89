package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.AppDatePicker;
import in.dorsanex.common.DateTimeHelper;
import in.dorsanex.effortplus.dao.ApprovalDao;
import in.dorsanex.effortplus.dao.AttachmentDao;
import in.dorsanex.effortplus.y3.CountryCatalog;
import in.dorsanex.effortplus.dao.CustomerDao;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.dao.DateRuleDao;
import in.dorsanex.effortplus.dao.FieldDao;
import in.dorsanex.effortplus.dao.FieldValueDao;
import in.dorsanex.effortplus.dao.FormDao;
import in.dorsanex.effortplus.dao.FormFieldDao;
import in.dorsanex.effortplus.dao.ListItemDao;
import in.dorsanex.effortplus.dao.PickRuleDao;
import in.dorsanex.effortplus.dao.RecordDao;
import in.dorsanex.effortplus.dao.SectionDao;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SettingsDao;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.dao.WorkStatusDao;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.AttachmentField;
import in.dorsanex.effortplus.model.AutoSelectRule;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormItem;
import in.dorsanex.effortplus.model.GroupSpec;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.SessionInfo;
import in.dorsanex.effortplus.model.Work;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Advanced search screen for works. It also builds form fields, loads section rows and records
 * approval decisions.
 */
@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class AdvancedWorkSearchActivity 
extends BaseActivity
implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, 
DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {

	public static String incompleteWorksLabel = "Get incomplete works";
	private SettingsDao appSettings;
	private AttachmentDao attachmentSyncer;
	Context context;
	ApprovalDao featureFlags;
	private ArrayList<FormItem> items;
	private RefreshThread refreshThread;
	private boolean isLoaded;
	private List<FieldSpec> fieldSpecs;
	ArrayList<FormItem> searchItems;
	private List<GroupSpec> groupSpecs;
	private HashMap<Long, List<ChildEntry>> answersByGroup;
	private TextView labelView;
	private boolean isSearching;
	private String queryText;
	private FormDao formDao;
	private String filterText;
	private SectionDao sectionDao;
	private FieldDao fieldDao;
	int tabIndex;
	private PickRuleDao pickRules;
	private View rootView;
	boolean allowFocusPick;
	private ProgressDialog progressDialog;
	private boolean filter;
	boolean allowFocusDate;
	private boolean edit;
	Handler uiHandler;
	private DateRuleDao dateRules;
	private long formTemplateId;
	private String infoDetail;
	private LinearLayout acceptRejectLayout;
	private long workId;
	private Button cancelButton;
	private LinearLayout formFieldsLayout;
	private boolean editMode;
	private Button previousTabButton;
	HashMap<String, FilterResult> filterResultCache;
	private View contentView;
	private long acceptRejectForThisFormId;
	AlertDialog alertDialog;
	private ArrayList<FormField> fields;
	LinearLayout.LayoutParams fieldLayoutParams;
	Context appContext;
	private CustomerDao customerLookup;
	private Work currentWork;
	private long followUpWorkStatusId;
	private WorkRepository workRepository;
	private DataSync onlineWorksHelper;
	private WorkStatusDao workStatusDao;
	private FormFieldDao fieldHelper;
	private ListItemDao listItemDao;
	private FieldValueDao actionStore;
	private RecordDao recordDao;
	SectionFieldDao choiceStore;
	private AppDatePicker datePicker;
	private boolean hasFieldMappings;
	private boolean isEditable;
	private boolean hasFieldMappingCriteriaEnabledForWorkActions;
	FormField currentField;
	private SessionInfo sessionInfo;
	// Holds the ids passed to deleteSelectedWorks. HashSet keeps each id only once.
	Set<Long> selectedWorkIds = new HashSet<>();
	boolean autoPopulateCustomerField = true;
	private String[] yesNoChoices = { "Yes", "No" };
	int fieldCount = 0;
	int countryFieldCount = 0;
	private ArrayList<AutoSelectRule> fieldMappings = null;
	private ArrayList<DependencyRule> dependencyRules = null;
	private Integer visibleRowCount = 3;
	private Integer expandedRowCount = 4;

	/**
	 * Where a form refresh was triggered from.
	 */
	enum RefreshSource {
		FromOnActivityResult,
		FromSectionAdd,
		FromSectionDelete,
		FromNormal,
		FromExpandCollapseIndividual,
		FromExpandCollapseAll
	}

    // Removes every work in the given set inside one session. It always returns true, even when
    // nothing was found or a step failed. It is synchronized so two calls on this activity cannot
    // share the session at once.
    public synchronized boolean deleteSelectedWorks(Set<Long> selectedIds) {

        DbSession session = AppComponents.getInstance(context).getSession();
        try {
            session.begin();

            // An id with no stored work is skipped without error.
            for (Long i : selectedIds) {
                Work w = workRepository.getWork(session, i);
                if (w != null) {
                    // removeWork runs before deleteWork for each work, both inside the same open
                    // session.
                    workRepository.removeWork(session, onlineWorksHelper, w.getWorkId(), w, false);
                    workRepository.deleteWork(session, onlineWorksHelper, w.getWorkId(), w);
                }
            }
        } catch (Throwable e) {
            // failures are ignored; the session is still closed below
        } finally {
            // The commit runs even after the loop has thrown, so works handled before the failure
            // stay removed.
            session.commit();
            session.close();
        }
        return true;
    }


    @Override
    public void W(TabLayout.f_2 tab) {
        // Switching tabs rebuilds the form first and then reloads its values, so the values land
        // on the newly built views.
        refreshForm(false, true, RefreshSource.FromNormal, false);
        refreshFieldValues(false);
    }

    void selectField(View view, FormField previousField) {
        currentField = findNextItem(previousField);

        if (currentField != null) {
            //hide soft keyboard again after hitting "next" button
            //make sure that keyboard is not closed for text fields
            if ((currentField.getInputView() != null)
                    && !(currentField.getInputView() instanceof EditText)) {
                InputMethodManager imm = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            focusCurrentField();
        }

    }

    void focusCurrentField() {
        if (currentField != null && currentField.getInputView() != null) {
            // For types 12, 13 and 18, focus goes to the media view, not the input view. If the
            // media view is null, nothing is focused.
            if (currentField.getTypeId() == 12 || currentField.getTypeId() == 13 || currentField.getTypeId() == 18) {
                if (currentField.getMediaView() != null) {
                    currentField.getMediaView().setFocusable(true);
                    if (!currentField.getMediaView().hasFocus()) {
                        currentField.getMediaView().requestFocus();
                        currentField.getMediaView().requestFocusFromTouch();
                    }
                }
            } else {
                currentField.getInputView().setFocusable(true);
                if (!currentField.getInputView().hasFocus()) {
                    currentField.getInputView().requestFocus();
                    // Also requesting focus from touch lets the view take focus while the screen
                    // is in touch mode.
                    currentField.getInputView().requestFocusFromTouch();
                }
            }
        }
    }

    /**
     * Method to resolve the dependency for a field.
     */
    boolean resolveDependencies(FormField currentField) {
        // Returns false only when the field's expression evaluates to true against the collected
        // values. A field without variables always returns true.
        boolean result = true;
        String temp = currentField.getDefaultValue();
        String name = "";
        HashMap<String, String> params = new HashMap<String, String>();
        Set<String> variablesInFilterCondition = parseVariables(temp);
        if (variablesInFilterCondition != null) {
            Iterator<String> iter = variablesInFilterCondition.iterator();
            String s;
            while (iter.hasNext()) {
                s = iter.next();
                // Only the part before the first underscore names the other field. For "S3_x", the
                // lookup uses "S3".
                String parts[] = TextUtils.split(s, "_");
                name = parts[0];

                if (currentField instanceof SectionField) {
                    FormField otherField;
                    // Names starting with "S" are searched in the same section index as this
                    // field. Other names are searched without an index.
                    if (name.startsWith("S"))
                        otherField = findFieldInGroup(name, ((SectionField) currentField).getSectionIndex());
                    else
                        otherField = findFieldInGroup(name, null);
                    if (otherField != null) {
                        // Types 2 and 16 pass the stored value and type 14 passes the display
                        // text. Fields of any other type are left out of params, so the expression
                        // sees no entry for them.
                        if (otherField.getTypeId() == 2 || otherField.getTypeId() == 16)
                            params.put(s, otherField.getValue());
                        else if (otherField.getTypeId() == 14)
                            params.put(s, otherField.getDisplayValue());
                        else
                            continue;
                    }
                } else {
                    FormField otherField = findFieldInGroup(name, null);
                    if (otherField != null) {
                        if (otherField.getTypeId() == 2 || otherField.getTypeId() == 16)
                            params.put(s, otherField.getValue());
                        else if (otherField.getTypeId() == 14)
                            params.put(s, otherField.getDisplayValue());
                        else
                            continue;
                    }
                }
            }
            boolean status = AppUtils.evaluateExpression(currentField.getExpression(),
                    params);
            // Params are stored on the field only when the expression is false.
            if (status == false) {
                currentField.setVariableValues(params);
            } else
                result = false;
        } else if (currentField.getValue() != null)
            currentField.setComputedValue(currentField.getValue());
        return result;
    }

    public TextView addLabel(Context context, FormField f, LinearLayout linearLayout, boolean flag) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = context.getResources().getDimensionPixelSize(in.dorsanex.effortplus.R.dimen.label_margin_left);
        layoutParams.rightMargin = context.getResources().getDimensionPixelSize(in.dorsanex.effortplus.R.dimen.label_margin_right);
        layoutParams.topMargin = context.getResources().getDimensionPixelSize(in.dorsanex.effortplus.R.dimen.label_margin_top);
        layoutParams.bottomMargin = context.getResources().getDimensionPixelSize(in.dorsanex.effortplus.R.dimen.label_margin_bottom);

        //create label
        TextView textView = new TextView(context);

        textView.setTextAppearance(context,
                android.R.style.TextAppearance_Small);

        if (f.isRequired() != null && f.isRequired()) {
        }
        // Edit mode shows the label in bold through HTML, and view mode shows it as plain text.
        if (editMode)
            textView.setText(Html.fromHtml("<b>" + f.getLabel() + ((flag && f.isHighlighted()) ? "" : "") + "</b>"));
        else
            textView.setText(f.getLabel() + ((flag && f.isHighlighted()) ? "" : ""));

        textView.setId(in.dorsanex.effortplus.R.id.label_for_view);

        textView.setTextColor(getPrimaryColor());

        linearLayout.addView(textView, layoutParams);
        return textView;

    }


    // The field is matched by name, ignoring case, against the mapping list. A filterFormId of 1
    // reads the name through fieldHelper, and any other value reads it through choiceStore.
    // fieldMappings must be non-null before this is called.
    boolean matchesFilter(FormField f, int filterFormId) {
        boolean status = false;
        String actualValue;

        if (filterFormId == 1)
            actualValue = fieldHelper.getFieldName(f.getFieldId());
        else
            actualValue = choiceStore.getFieldName(f.getFieldId());
        Iterator<AutoSelectRule> iter = fieldMappings.iterator();
        AutoSelectRule fm;
        while (iter.hasNext()) {
            fm = iter.next();
            if (actualValue.equalsIgnoreCase(fm.getFieldName())) {
                status = true;
                break;
            }
        }

        return status;

    }

	// Returns true only when a new refresh thread was started. That requires sync to be allowed, a
	// connection, and either pending uploads or pending attachments for this form.
	public boolean restartSyncIfNeeded() {
        boolean status = false;
        boolean isOnline = AppUtils.isOnline(getApplicationContext());

        if (AppUtils.isSyncAllowed(getApplicationContext())
                && AppUtils.isConnected(getApplicationContext(), false)
                && (appSettings.hasPendingUploads(getApplicationContext(),
                formTemplateId, isOnline)
                || attachmentSyncer.hasPendingAttachments(getApplicationContext(),
                formTemplateId,
                isOnline))) {


            try {
                // The old thread is interrupted before the new one is created. A failure to
                // interrupt is only logged, and a new thread starts anyway.
                refreshThread.interrupt();
            } catch (SecurityException e) {

                EffortApplication.logToDbIfEnabled("AdvWorkSrchActivity", refreshThread.getId()
                        + " security exception");
            } catch (Exception e) {
                EffortApplication.logToDbIfEnabled("AdvWorkSrchActivity", refreshThread.getId()
                        + " exception");
            }

            status = true;
            refreshThread = new RefreshThread();
            refreshThread.start();

            // The file transfer service is started only when it is not already running.
            if (!AppUtils.isServiceRunning(
                    getApplicationContext(),
                    "BackgroundFileTransferService")) {

                Intent intent = new Intent(getApplicationContext(),
                        BackgroundFileTransferService.class);
                BackgroundFileTransferService.start(getApplicationContext(), intent);
            }
        }

        return status;
    }

    public void loadAnswers(SectionField sectionField, int rowNo) {
        List<SectionField> fieldsInGroup = new ArrayList<SectionField>();

        // If the group has no child entries, the row is not written at all, and any fields already
        // stored for that row stay in place.
        List<ChildEntry> childEntries = answersByGroup.get(sectionField.getGroupId());
        if (childEntries == null)
            return;
        ChildEntry childEntry;
        SectionField childField;
        EntityValue entityValue;
        Iterator<ChildEntry> iter = childEntries.iterator();
        while (iter.hasNext()) {
            childEntry = iter.next();

            childField = new SectionField();

            childField.setName(childEntry.getName());
            childField.setFieldId(childEntry.getFieldId());
            childField.setFormId(formTemplateId);
            childField.setRowNumber(rowNo);
            childField.setGroupId(sectionField.getGroupId());

            childField.setTypeId(childEntry.getTypeId());
            childField.setSubTypeId(childEntry.getSubTypeId());

            childField.setDescription(childEntry.getDescription());
            childField.setCode(childEntry.getCode());

            childField.setComputedValue(childEntry.getComputedValue());
            childField.setOrder(childEntry.getOrder());

            childField.setHint(childEntry.getHint());
            childField.setFormat(childEntry.getFormat());
            childField.setValidationRule(childEntry.getValidationRule());

            childField.setGroupName(childEntry.getGroupName());
            childField.setUnit(childEntry.getUnit());


            childField.setDefaultEnabled(childEntry.isDefaultEnabled());

            childField.setMaxLength(childEntry.getMaxLength());

            childField.setMinLength(childEntry.getMinLength());
            childField.setDefaultValue(childEntry.getDefaultValue());

            childField.setExternalId(childEntry.getExternalId());
            childField.setTextColor(getResources().getColor(in.dorsanex.effortplus.R.color.black));
            childField.setModified(Boolean.FALSE);

            childField.setCondition(childEntry.getCondition()
            );
            childField.setOptions(childEntry.getOptions());


            //saved values for this field and row take precedence over defaults
            entityValue = actionStore.getValue(formTemplateId, childEntry.getFieldId(), rowNo);

            if (entityValue != null) {
                childField.setDisplayValue(entityValue.getDisplayValue());
                childField.setValue(entityValue.getValue());
                childField.setExtraValue(entityValue.getExtraValue());
            } else if (isEditable && hasFieldMappings
                    && matchesFilter(childField, 2)) {

                if (editMode) {
                    populateFieldValue(childField, 2);
                }
            } else if (hasFieldMappingCriteriaEnabledForWorkActions
                    && matchesValidation(childField, 2)) {
                if (editMode)
                    applyLookupValue(childField, 2);
            } else if (childField.getTypeId() == 7) {
                if (editMode) {
                    if (("fill".equals((getIntent().getAction()))
                            || "fillforcustomers".equals((getIntent().getAction())))) {
                        if (getIntent().hasExtra("localCustomerIdForJob")) {
                            // getLongExtra returns a primitive, so the boxed id is never null
                            // here.
                            Long localCustomerId = getIntent().getLongExtra(
                                    "localCustomerIdForJob", 0);
                            if (localCustomerId != null) {
                                childField.setDisplayValue(localCustomerId.toString());
                            }
                        }
                    }
                    if ("fillFormForActivity".equals(getIntent().getAction())
                            && getIntent().hasExtra("customer_id")) {
                        long customerId = getIntent().getLongExtra(
                                "customer_id", 0);
                        // The customer id is kept as the value, and the name from the lookup is
                        // shown.
                        childField.setDisplayValue(customerLookup.getCustomerName(customerId).toString());
                        childField.setValue("" + customerId);
                    }
                }

            } else if (editMode  && childField.getTypeId() == 3 && childField.isDefaultEnabled()
                    && childField.getDefaultValue()
                    .equalsIgnoreCase("today")) {

                childField.setValue(AppUtils.getTodayDate());
            } else if (editMode
                    && childField.getTypeId() == 11 && childField.isDefaultEnabled()
                    && childField.getDefaultValue()
                    .equalsIgnoreCase(
                            "now")) {

                Date date = getCurrentDate();
                // The pattern gives 24-hour time, so 2:05 pm becomes "14:05".
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "HH:mm");
                childField.setValue(sdf.format(date));
            } else if (editMode && childField.getTypeId() == 19 && childField.isDefaultEnabled()
                    && childField.getDefaultValue()
                    .equalsIgnoreCase("now")) {

                childField.setValue(DateTimeHelper.getCurrentDateTime());
            }

            // Types 12 and 13 always get an attachment record. When none is stored, a blank one is
            // keyed by form, field and row.
            if (childEntry.getTypeId() == 12 || childEntry.getTypeId() == 13) {
                AttachmentField attachmentField = attachmentSyncer.getAttachment(
                        childField.getFieldId(), childField.getFormId(), rowNo);
                if (attachmentField == null) {
                    attachmentField = new AttachmentField();
                    attachmentField.setFormId(formTemplateId);
                    attachmentField.setFieldId(childEntry.getFieldId());
                    attachmentField.setRowNumber(rowNo);
                }

                if (!TextUtils.isEmpty(attachmentField.getFilePath())) {
                    File mediaFile = new File(attachmentField.getFilePath());
                    final String message = "File is missing at path "
                            + attachmentField.getFilePath() + " for "
                            + childField.getLabel();
                    // A stored path whose file no longer exists is cleared, and the user is told
                    // through a toast posted on the UI handler. The toast is posted because this
                    // code can run off the main thread.
                    if (!mediaFile.exists()) {
                        uiHandler.post(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(appContext, message,
                                        Toast.LENGTH_LONG).show();

                            }
                        }));
                        attachmentField.setFilePath(null);
                    }
                }

                childField.setAttachment(attachmentField);
            }

            // Pick and date rules are loaded only when their feature flags are set. Either way,
            // the field is marked as loaded below.
            if (allowFocusPick) {
                childField.setPickRules(pickRules.getRules(
                        childField, 2));

                if (childField.hasPickFilters()) {
                    childField.setPickFilters(pickRules
                            .getFilters(childField, 2));

                }
                childField.setPickTargets(pickRules.getTargets(
                        workId, childField.getUniqueId()));
            }

            if (allowFocusDate) {
                childField.setDateRules(dateRules.getRules(childField, 2));
                childField.setDateTargets(dateRules.getTargets(
                        workId, childField.getUniqueId()));
            }


            childField.setRulesLoaded(true);
            childField.setValuesLoaded(true);

            fieldsInGroup.add(childField);
        }
        // The new list replaces any fields already stored for this row number.
        sectionField.getRowFields().put(rowNo, fieldsInGroup);
    }


    // A field with a null lookup key never matches. dependencyRules must be non-null before this
    // is called.
    boolean matchesValidation(FormField f, int val4Id) {
        boolean match = false;
        String original = f.getLookupKey();
        for (DependencyRule dependencyRuleInLoop : dependencyRules) {
            if (original != null
                    && original.equalsIgnoreCase(dependencyRuleInLoop.getLookupKey())) {
                match = true;
                break;
            }
        }

        return match;
    }

    // Each record method writes a status code next to its matching message. Approval is 1,
    // resubmission is 2, cancellation is 3 and rejection is -1. Each then sets sync status 0 and
    // pending true, triggers a sync and closes the activity.
    void recordApproval(String remarks) {
        ApprovalRecord2 approvalRecord = featureFlags.getApproval(formTemplateId);
        approvalRecord.setStatus(1L);
        approvalRecord
                .setMessage("Your Approval is Recorded. Waiting for sync to confirm.");
        approvalRecord.setSyncStatus(0L);
        approvalRecord.setPending(true);
        approvalRecord.setRemarks(remarks);
        featureFlags.saveApproval(approvalRecord, null);
        AppUtils.triggerSync(getApplicationContext(), "ApprovedFormInAdvWorkSearchAct");
        finish();

    }

    void recordCancellation(String remarks) {
        ApprovalRecord2 approvalRecord = featureFlags.getApproval(formTemplateId);
        approvalRecord.setStatus(3L);
        approvalRecord
                .setMessage("Your Cancellation is Recorded. Waiting for sync to confirm.");
        approvalRecord.setSyncStatus(0L);
        approvalRecord.setPending(true);
        approvalRecord.setRemarks(remarks);
        featureFlags.saveApproval(approvalRecord, null);
        AppUtils.triggerSync(getApplicationContext(), "CancelledFormInAdvWorkSearchAct");
        finish();

    }

    // Returns null for text that is not a number. A null argument makes parseDouble throw
    // NullPointerException, which is not caught here.
    public Double parseNumber(String string) {
        Number number;
        try {
            number = Double.parseDouble(string);
        } catch (NumberFormatException e) {
            number = null;
        }
        return (Double) number;
    }

    boolean isFieldActive(FormField field) {
        // Only optional fields qualify. Editability or visibility of 0 excludes a field, and a
        // null enabled flag counts as enabled.
        return field.getUniqueId() != null && field.getEditability() != 0
                && field.getVisibility() != 0
                && (field.getEnabled() == null || field.getEnabled() != null
                && field.getEnabled() == true)
                && field.isVisible() && field.isEditable()
                && field.isRequired() == false
                && field.getInputView() != null;
    }

    void addDropdownField(FormField f, LinearLayout linearLayout) {

        Spinner spinner = new Spinner(this);
        linearLayout.addView(spinner, fieldLayoutParams);
        f.setInputView(spinner);

        bindSpinnerSelection(spinner, f);
        AppUtils.addFieldDecoration(linearLayout, spinner, context);

        }

    void recordResubmission(String remarks) {
        ApprovalRecord2 approvalRecord = featureFlags.getApproval(formTemplateId);
        approvalRecord.setStatus(2L);
        approvalRecord
                .setMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
        approvalRecord.setSyncStatus(0L);
        approvalRecord.setPending(true);
        approvalRecord.setRemarks(remarks);
        featureFlags.saveApproval(approvalRecord, null);
        AppUtils.triggerSync(getApplicationContext(), "ResubmitFormInAdvWorkSearchAct");
        finish();
    }

    void addPickerButton(final FormField field, final LinearLayout linearLayout) {
        Button button = new Button(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        currentField = field;
                        resetFormState(field);

                        //get the customer rule
                        CustomerFilter filter = getCustomerFilter(field);

                        Intent intent = new Intent(AdvancedWorkSearchActivity.this, CustomersActivity.class);
                        intent.setAction("pick");
                        // The type filter and condition are sent together, and only when the
                        // filter has a non-empty type filter.
                        if (filter != null && !TextUtils.isEmpty(filter.getTypeFilter())) {
                            intent.putExtra("typeFilter", filter.getTypeFilter());
                            intent.putExtra("condition", filter.getCondition());
                        }
                        // Request code 1 marks a customer pick when the result comes back.
                        // currentField was set first so the result knows which field to fill.
                        startActivityForResult(intent, 1);

                    }
                }

        );


        linearLayout.addView(button, fieldLayoutParams);
        field.setInputView(button);


        AppUtils.addFieldDecoration(linearLayout, button, context);


    }

    void addSpinnerField(FormField f, LinearLayout linearLayout) {

        Spinner spinner = new Spinner(this);
        linearLayout.addView(spinner, fieldLayoutParams);
        f.setInputView(spinner);

        bindSpinnerSelection(spinner, f);
        AppUtils.addFieldDecoration(linearLayout, spinner, context);

    }

    void recordRejection(String remarks) {
        ApprovalRecord2 approvalRecord = featureFlags.getApproval(formTemplateId);
        approvalRecord.setStatus(-1L);
        approvalRecord
                .setMessage("Your Rejection is Recorded. Waiting for sync to confirm.");
        approvalRecord.setSyncStatus(0L);
        approvalRecord.setPending(true);
        approvalRecord.setRemarks(remarks);
        featureFlags.saveApproval(approvalRecord, null);
        AppUtils.triggerSync(getApplicationContext(), "RejectFormInAdvWorkSearchAct");
        finish();
    }

    void addDatePickerButton(final FormField field,
                             LinearLayout linearLayout) {
        Button button = new Button(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                currentField = field;
                resetFormState(field);

                Calendar cal = Calendar.getInstance();

                // Date should appear here
                if (!TextUtils.isEmpty(field.getValue())) {
                    Date date = AppUtils.parseDate(field.getValue());
                    cal.setTime(date);
                }
                datePicker = new AppDatePicker(0,
                        AdvancedWorkSearchActivity.this,
                        AdvancedWorkSearchActivity.this, cal);
                datePicker.show();
            }
        });

        // The focus listener is attached only to fields that have date or pick rules to act on.
        if ((allowFocusDate && field.hasDateRules())
                || allowFocusPick && field.hasPickRules()) {
            button.setOnFocusChangeListener(this);

        }


        linearLayout.addView(button, fieldLayoutParams);
        field.setInputView(button);

        AppUtils.addFieldDecoration(linearLayout, button, context);

    }

    // Every call counts toward fieldCount. Only mode 1 calls also count toward countryFieldCount.
    void populateCountrySpinner(FormField field, int mode, String selectedCountry, int row) {
        fieldCount++;
        if (mode == 1) {
            countryFieldCount++;
        }


        Spinner spinner = (Spinner) field.getInputView();
        List<String> countries = CountryCatalog.getInstance(context)
                .getCountries();

        // The placeholder takes index 0, so each real country sits one position later than in the
        // catalog list. Index 0 is also used below when there is no value.
        countries.add(0, "Pick a country");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countries);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);



        if (TextUtils.isEmpty(field.getValue())) {
            spinner.setSelection(0);
        } else {

            int pos;
            // The position is looked up from selectedCountry, not from the field's value. The
            // value only decides whether a lookup happens at all.
            pos = AppUtils.findPosition(countries, selectedCountry);

            spinner.setSelection(pos);


        }
        // The spinner is disabled in mode 2, when editability is 0, or when read-only is 1.
        if ((field.getEditability() != null && field.getEditability() == 0)
                || mode == 2
                || (field.getReadOnly() != null && field.getReadOnly() == 1))
            spinner.setEnabled(false);
        else
            spinner.setEnabled(true);

        // The selected view exists only after the spinner has laid out its selection. Before that,
        // the text color is not applied.
        if (spinner.getSelectedView() != null)
            ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());

    }
}
