package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import in.dorsanex.common.AppDatePicker;
import in.dorsanex.common.CalendarPickerDialog;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.db.ApprovalRepository;
import in.dorsanex.effortplus.y3.CountryCatalog;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.DependencyResolver;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.db.FieldValueStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.ThemeHelper;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.CustomerCriteria;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.FieldLayoutHelper;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormTemplate;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.Work;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedFormSearchActivity extends BaseActivity implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener,
        DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2, ApiClientCallbacks {

    public static com.google.android.gms.common.api.f_2 googleApiClient;

    private EntityLookup approvalStore;
    private String[] yesNoChoices = {"Pick Yes or No", "Yes", "No"};
    private CustomerRepository customerRepository;
    private PreferenceStore preferences;
    private ActionRecordRepository codeTranslator;
    private CalendarPickerDialog dialogHelper;

    int minValue = 0;
    int maxValue = 0;


    private long formId;


    HashMap<String, FilterResult> cachedFilteringResults;

    LinearLayout.LayoutParams childLayoutParams;


    private SimpleDateFormat dateFormat;


    private FormRepository formRepository;


    ApprovalRepository approvalRepository;


    private FormSettings settings;


    private FormTemplate secondaryTemplate;


    private FormTemplate formTemplate;
    private FieldValueStore fieldValues;
    private boolean allowEditFields;
    private boolean hasPendingChanges2;
    private Work followUpWork;
    private boolean editMode;
    private ThemeHelper recordStore;
    private Integer defaultSelection = 1;

    private int jobStateId;
    private boolean employeeAutoSelect;
    FormField pickerViewField;

    private boolean autoSelectEnabled;
    private AppDatePicker commonHelper;
    private boolean hasFieldMappingCriteriaEnabled;
    private PreferenceReader fieldMappingHelper;

    private DateTimeFormatter dropdownLookup;

    private boolean focusListenersEnabled;


    private List<FieldSpec> entityList;
    private EnumLookup choiceLookup;
    private DependencyResolver actionRepository;
    Context context;

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Each edit in a numeric field refreshes form values, unless focusLocked is set at that
         * moment.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!focusLocked) {
                refreshFormValues(false);
            }
        }
    }

    void addDateTimeRow(final FormField field, LinearLayout layout) {
        //Create horizontal linear layout for date and time
        Button datePickerTextView = new Button(this);
        // setAllCaps is guarded because it is only available from API 14 (Ice Cream Sandwich).
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            datePickerTextView.setAllCaps(true);
        }
        // Resource 0 removes the button background, so the picker shows as coloured text.
        datePickerTextView.setBackgroundResource(0);
        datePickerTextView.setTextColor(getPrimaryColor());
        setButtonTextTheme(datePickerTextView);
        Button timePickerTextView = new Button(this);
        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            timePickerTextView.setAllCaps(true);
        }
        timePickerTextView.setBackgroundResource(0);
        timePickerTextView.setTextColor(getPrimaryColor());
        setButtonTextTheme(timePickerTextView);
        // bindDateTimeButtons finds the two buttons by these ids inside the row, so the ids must
        // stay unique within it.
        datePickerTextView.setId(R.id.pick_date_button);
        timePickerTextView.setId(R.id.pick_time_buton);

        datePickerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerViewField = field;
                prepareFieldEdit(field);
                Calendar calendar = Calendar.getInstance();
                // An empty value opens the picker at the current time. A value that fails to parse
                // also falls back to now.
                if (!TextUtils.isEmpty(field.getValue())) {
                    try {
                        calendar.setTime(DateUtils2.parseDate(field.getValue()));
                    } catch (ParseException e) {
                        calendar.setTime(new Date());
                    }
                }
                commonHelper = new AppDatePicker(0, AdvancedFormSearchActivity.this, AdvancedFormSearchActivity.this, calendar);
                commonHelper.show();
            }
        });

        timePickerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerViewField = field;
                prepareFieldEdit(field);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentDate());
                if (!TextUtils.isEmpty(field.getValue())) {
                    calendar.setTime(DateUtils2.parseDate(field.getValue()));
                }
                dialogHelper = new CalendarPickerDialog(0, AdvancedFormSearchActivity.this, AdvancedFormSearchActivity.this, calendar);
                dialogHelper.show();
            }
        });
        LinearLayout dateTimeLayout = new LinearLayout(this);
        dateTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
        dateTimeLayout.addView(datePickerTextView, createWeightedLayoutParams());
        dateTimeLayout.addView(timePickerTextView, createWeightedLayoutParams());
        layout.addView(dateTimeLayout, childLayoutParams);
        // The time button becomes the secondary view only the first time. A secondary view type
        // that is already set is left alone.
        if (field.getSecondaryViewType() == null) {
            field.setSecondaryViewType(defaultSelection);
            field.setSecondaryView(timePickerTextView);
        }

        // The field's view is the horizontal container, not a button. bindDateTimeButtons casts it
        // to LinearLayout.
        field.setView(dateTimeLayout);
    }

    void addTextField(FormField field, LinearLayout layout) {
        // A null isComputed counts as not computed.
        boolean disabled = field.isComputed() == null ? false : field.isComputed();
        TextInputLayout inputLayout = new TextInputLayout(this);
        EditText editText = new EditText(this);
        if (editMode) {
            String ruleAssociation = AppUtils.getRuleAssociation(field);

            String tooltip = TextUtils.isEmpty(ruleAssociation) ? "" : "(" + ruleAssociation + ")";
            editText.setHint(Html.fromHtml("<b>" + field.getLabel() + (editMode ? (field.isMandatory() ? "" : "") : "") + tooltip + "</b>"));
        } else {
            editText.setHint(field.getLabel() + (editMode ? (field.isMandatory() ? "" : "") : ""));

        }
        if (disabled) {
            editText.setEnabled(false);
            // For computed fields this hint replaces the label hint set above.
            editText.setHint("Computed field");
        }
        switch (field.getType()) {
            case 2:
            case 16:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                // Only numeric types 2 and 16 get the watcher, and only when they are not
                // computed. Other types and computed fields never trigger a refresh on typing.
                if (!disabled)
                    editText.addTextChangedListener(new SearchTextWatcher());
                break;
            case 8:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 9:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 10:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                break;
        }
        inputLayout.addView(editText, childLayoutParams);
        layout.addView(inputLayout, childLayoutParams);
        field.setView(editText);
        editText.setTag(field);
        editText.setOnFocusChangeListener(this);
        inputLayout.setId(R.id.label_for_view);
        AppUtils.decorateFieldView(layout, inputLayout, context);
        bindEditTextAction(editText, field);


    }

    // Status 2, sync state 0 and dirty true queue the resubmission for the next sync. The remarks
    // carry the reason.
    void resubmitRecord(String reason) {
        ApprovalRecord2 approvalRecord = approvalRepository.getApproval(formId);
        approvalRecord.setStatus(2L);
        approvalRecord.setStatusMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
        approvalRecord.setSyncState(0L);
        approvalRecord.setDirty(Boolean.TRUE);
        approvalRecord.setRemarks(reason);
        approvalRepository.saveApproval(approvalRecord, null);
        // Sync is triggered after the save so it picks up the updated record. The tag names the
        // source of the request.
        AppUtils.triggerSync(getApplicationContext(),"ResubmitFormInAdvFormSearchAct");

        finish();
    }

    void addEmployeePicker(final FormField field, LinearLayout layout) {
        final Button employeeTextView = new Button(this);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            employeeTextView.setAllCaps(true);
        }
        employeeTextView.setBackgroundResource(0);
        employeeTextView.setTextColor(getPrimaryColor());
        setButtonTextTheme(employeeTextView);
        employeeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // pickerViewField records which field receives the picker result. It must be set
                // before the activity starts.
                pickerViewField = field;
                prepareFieldEdit(field);
                Intent employeeIntent = new Intent(AdvancedFormSearchActivity.this, EmployeesActivity.class);
                employeeIntent.setAction("pick");
                // Request code 11 marks the result as an employee pick. The entity picker uses 5.
                startActivityForResult(employeeIntent, 11);
            }
        });

        layout.addView(employeeTextView, childLayoutParams);
        field.setView(employeeTextView);
        AppUtils.decorateFieldView(layout, employeeTextView, context);
    }

    void addEntityPicker(final FormField field, LinearLayout layout, final int previousRow, final int jsonColumnIndex) {
        Button customerTextView = new Button(this);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            customerTextView.setAllCaps(true);
        }
        customerTextView.setBackgroundResource(0);
        customerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Form values are refreshed first so that the filtering criteria read the current
                // inputs.
                refreshFormValues(false);
                pickerViewField = field;
                prepareFieldEdit(field);
                List<CustomerCriteria> customerCriteriaList = new ArrayList<>();
                // previousRow 1 builds form-level criteria and 2 builds criteria for the section
                // column. Any other value sends an empty list.
                if (previousRow == 1) {
                    customerCriteriaList = loadFieldValues(field, 1, null);
                } else if (previousRow == 2) {
                    customerCriteriaList = loadFieldValues(field, 2, jsonColumnIndex);
                }
                Intent intent = new Intent(AdvancedFormSearchActivity.this, EntitiesActivity.class);
                intent.setAction("pick");
                // entityTypeId must be numeric. parseLong throws otherwise.
                intent.putExtra("_id", Long.parseLong(field.getEntityTypeId()));
                intent.putExtra("filteringCriterias", (ArrayList) customerCriteriaList);
                startActivityForResult(intent, 5);
            }
        });

        layout.addView(customerTextView, childLayoutParams);

        field.setView(customerTextView);
        field.setTextColor(getPrimaryColor());

        AppUtils.decorateFieldView(layout, customerTextView, context);
    }

    void rejectRecord(String reason) {
        ApprovalRecord2 approvalRecord = approvalRepository.getApproval(formId);
        // Rejection is stored as status -1 and goes through the same dirty/sync path as a
        // resubmission.
        approvalRecord.setStatus(-1L);
        approvalRecord.setStatusMessage("Your Rejection is Recorded. Waiting for sync to confirm.");
        approvalRecord.setSyncState(0L);
        approvalRecord.setDirty(Boolean.TRUE);
        approvalRecord.setRemarks(reason);
        approvalRepository.saveApproval(approvalRecord, null);
        AppUtils.triggerSync(getApplicationContext(),"RejectFormInAdvFormSearchAct");

        finish();
    }

    void addSpinnerField(FormField field, LinearLayout layout) {
        Spinner spinner = new Spinner(this);
        layout.addView(spinner, childLayoutParams);
        field.setView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.decorateFieldView(layout, spinner, context);
    }

    void bindCountrySpinner(FormField field, int previousRow, String displayValue, int jsonColumnIndex) {
        // minValue counts every bound spinner, while maxValue counts only form-level ones
        // (previousRow 1).
        minValue++;
        if (previousRow == 1)
            maxValue++;
        Spinner spinner = (Spinner) field.getView();
        CountryCatalog countryCatalog = CountryCatalog.getInstance(context);
        List list = countryCatalog.getCountries();
        // The placeholder sits at index 0, so selection 0 means no country chosen.
        list.add(0, "Pick a country");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (TextUtils.isEmpty(field.getValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOfItem(list, displayValue));
        }
        // The spinner is disabled for editable 0, readOnly 1, or any section row. A null editable
        // or readOnly leaves it enabled.
        if (field.getEditable() != null && field.getEditable() == 0 ||
                previousRow == 2 || (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }

        // The selected view can be null before the spinner is laid out. In that case the text
        // colour is not applied.
        if (spinner.getSelectedView() != null)
            ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());


    }

    void addDateField(final FormField field, LinearLayout layout) {

        Button datePickerTextView = new Button(this);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            datePickerTextView.setAllCaps(true);
        }
        datePickerTextView.setBackgroundResource(0);

        datePickerTextView.setTextColor(getPrimaryColor());
        datePickerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerViewField = field;
                prepareFieldEdit(field);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(currentDate());
                if (!TextUtils.isEmpty(field.getValue())) {
                    // Stored value starts with "HH:mm"
                    String dateString = field.getValue();
                    calendar.setTime(AppUtils.timeToDate(Integer.parseInt(dateString.substring(0, 2)),
                            Integer.parseInt(dateString.substring(3, 5))));
                }
                dialogHelper = new CalendarPickerDialog(0, AdvancedFormSearchActivity.this, AdvancedFormSearchActivity.this, calendar);
                dialogHelper.show();
            }
        });
        // The focus listener is attached only when dependents must react, with focus listeners
        // enabled, or when validations apply with editing allowed.
        if ((focusListenersEnabled && field.hasDependents()) ||
                (allowEditFields && field.hasValidations())) {
            datePickerTextView.setOnFocusChangeListener(this);
        }
        layout.addView(datePickerTextView, childLayoutParams);
        field.setView(datePickerTextView);
        AppUtils.decorateFieldView(layout, datePickerTextView, context);

    }

    void bindCustomerButton(FormField field, int previousRow, String displayValue) {
        Button button = (Button) field.getView();
        CustomerFilter parentDySection = findCustomerFilter(field);
        List<Long> selectedCustomers;
        // The filter value must parse as an int, or parseInt throws. Without a filter value the
        // ids come from getCustomerIds(0, 0).
        if (parentDySection != null && !TextUtils.isEmpty(parentDySection.getFilterValue())) {
            selectedCustomers = customerRepository.getCustomerIds(
                    Integer.parseInt(parentDySection.getFilterValue()), parentDySection.getFilterType());
        } else {
            selectedCustomers = customerRepository.getCustomerIds(0, 0);
        }
        // This uses the same 1/2 convention as previousRow: 1 for a form-level field, 2 for a row
        // of a section.
        int sectionFlag;
        if (field instanceof SectionField) {
            sectionFlag = 2;
        } else {
            sectionFlag = 1;
        }

        // Only one branch applies, in this priority: field-mapping auto-select, then employee
        // auto-select, then a lone candidate customer. In the employee branch the saved value is
        // loaded only in edit mode.
        if (hasFieldMappingCriteriaEnabled && autoSelectEnabled && matchesLookupItem(field, sectionFlag)) {
            fillFieldValue(field, sectionFlag);
        } else if (employeeAutoSelect &&
                matchesUserItem(field, sectionFlag)) {
            if (editMode) {
                loadSavedValue(field, sectionFlag);
            }
        } else if (selectedCustomers != null && selectedCustomers.size() == 1) {
            // A single candidate customer is picked automatically
            Long selectedId = selectedCustomers.get(0);
            // The lone customer is marked selected in the repository as well as on the field. The
            // button then shows its display value instead of the placeholder.
            customerRepository.setSelected(selectedId, true);
            field.setSelectedId(selectedCustomers.get(0) + "");
            displayValue = getDisplayValue(field);
        }

        if (TextUtils.isEmpty(displayValue)) {
            // The configured singular label is lowercased. For example, "Customer" gives "Pick a
            // customer".
            button.setText("Pick a " + settings.getLabel("label_customer_singular", "Customer").toLowerCase());
        } else {
            button.setText(displayValue);
        }
        if (field.getEditable() != null && field.getEditable() == 0 || previousRow == 2 ||
                (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
        button.setTextColor(getPrimaryColor());
    }

    void saveAndClose() {

        // An existing status is saved unchanged. Only a newly created one is marked completed and
        // dirty.
        if (followUpWork != null) {
            FieldLayoutHelper jobData = recordStore.findStatus(followUpWork.getId(), formId);
            if (jobData == null) {
                jobData = new FieldLayoutHelper();
                jobData.setFormId(formId);
                jobData.setWorkTypeId(followUpWork.getTypeId());
                jobData.setCompleted(true);
                jobData.setDirty(true);
            }
            recordStore.saveStatus(jobData);
        }

        finish();
    }


    void bindCustomerTypeSpinner(FormField field, int previousRow, String selection, int baseIndex) {
        minValue++;
        if (previousRow == 1)
            maxValue++;
        Spinner spinner = (Spinner) field.getView();
        List<String> options = choiceLookup.getCustomerTypes();
        // An empty type list is replaced by a new list holding only "No customer types". Index 0
        // is always a placeholder.
        if (!options.isEmpty()) {
            options.add(0, "Pick customer type");
        } else {
            options = new ArrayList<>();
            options.add(0, "No customer types");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (TextUtils.isEmpty(field.getValue())) {
            spinner.setSelection(0);
        } else {
            spinner.setSelection(AppUtils.indexOfItem(options, selection));
        }
        if (field.getEditable() != null && field.getEditable() == 0 ||
                previousRow == 2 || (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
        if (spinner.getSelectedView() != null)
            ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());


    }

    void addListSpinner(FormField field, LinearLayout layout) {
        Spinner spinner = new Spinner(this);
        layout.addView(spinner, childLayoutParams);
        field.setView(spinner);
        bindSpinnerListener(spinner, field);
        AppUtils.decorateFieldView(layout, spinner, context);
    }

    void bindDateButton(FormField field, int previousRow, String displayValue) {
        Button pickerView = (Button) field.getView();
        if (TextUtils.isEmpty(displayValue)) {
            pickerView.setText(R.string.pick_date);
        } else {
            pickerView.setText(displayValue);
        }
        if (field.getEditable() != null && field.getEditable() == 0 || previousRow == 2 ||
                (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            pickerView.setEnabled(false);
        } else {
            pickerView.setEnabled(true);
        }

        applyTextColor(field);
    }

    void saveDraftRecord() {
        // Cached field values are cleared before the record is saved.
        if (formTemplate.hasCachedValues()) {
            fieldValues.clear();
        }
        FormRecord2 formRecord;
        // formId 0 means no stored form yet, so a new record is created.
        if (formId != 0) {
            formRecord = formRepository.getForm(formId);
        } else {
            formRecord = new FormRecord2();
        }
        // The record is saved as dirty and not completed, with the local modification time set to
        // now.
        formRecord.setDirty(true);
        formRecord.setCompleted(false);
        formRecord.setLocalModifiedTime(new Date());
        formRepository.saveForm(formRecord, false, null);
    }

    void bindDateTimeButtons(FormField field,int jsonColumnIndex, String value) {
        LinearLayout layout = (LinearLayout) field.getView();
        Button datePicker = (Button) layout.findViewById(R.id.pick_date_button);
        Button timePicker = (Button) layout.findViewById(R.id.pick_time_buton);
        // An empty value shows the pick prompts on both buttons. Otherwise one parsed date feeds
        // both labels, using the app's date and time formats.
        if (TextUtils.isEmpty(value)) {
            datePicker.setText(getString(R.string.pick_date_text));
            timePicker.setText(getString(R.string.pick_time_text));
        } else {
            Date savedDate = DateUtils2.parseDate(value);
            SimpleDateFormat dateLabelFormat = AppUtils.getDateFormat(getApplicationContext());
            SimpleDateFormat timeLabelFormat = AppUtils.getTimeFormat(getApplicationContext());
            datePicker.setText(dateLabelFormat.format(savedDate));
            timePicker.setText(timeLabelFormat.format(savedDate));
        }


    }


    void saveRecordState() {
        if (formTemplate.hasCachedValues()) {
            fieldValues.clear();
        }
        FormRecord2 formRecord;
        if (formId != 0) {
            formRecord = formRepository.getForm(formId);
        } else {
            formRecord = new FormRecord2();
        }

        formRecord.setDirty(true);
        formRecord.setCompleted(false);
        formRecord.setLocalModifiedTime(new Date());
        formRepository.saveForm(formRecord, false, null);


    }


    void bindTextField(FormField field, int previousRow, String displayValue) {
        boolean disabled = field.isComputed() == null ? false : field.isComputed();
        EditText editText = (EditText) field.getView();
        editText.setText(displayValue);
        // Besides the read-only rules, computed fields are always disabled.
        if ((field.getEditable() != null &&
                field.getEditable() == 0) || previousRow == 2 || disabled ||
                (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            editText.setEnabled(false);
        } else {
            editText.setEnabled(true);
        }
        editText.setTextColor(field.getTextColor());


    }

    void bindEmployeeButton(FormField field, int previousRow, String displayValue) {
        Button button = (Button) field.getView();
        List<Long> employeesList = actionRepository.getEmployeeIds();
        // With exactly one employee available, that employee is auto-selected and shown.
        if (employeesList != null && employeesList.size() == 1) {
            field.setSelectedId(employeesList.get(0) + "");
            displayValue = getDisplayValue(field);
        }
        if (TextUtils.isEmpty(displayValue)) {
            button.setText("Pick a " + settings.getLabel("label_employee_singular", "Employee").toLowerCase());
        } else {
            button.setText(displayValue);
        }
        if (field.getEditable() != null && field.getEditable() == 0 || previousRow == 2 ||
                (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
        applyTextColor(field);
    }

    // With no filtering criteria the selection is always cleared, so the button falls back to
    // "Pick <label>". With criteria, the candidate ids decide: several (or null) keep the
    // selection only if it is among them, exactly one is auto-selected, and an empty list leaves
    // the selection as it was.
    void bindEntityButton(FormField field, int previousRow, String previousRowValue, int baseIndex, int jsonColumnIndex) {
        Button button = (Button) field.getView();
        boolean buildUniqueListApproach = field.hasFilteringCriteria();
        if (!buildUniqueListApproach) {
            field.setSelectedId(null);
            field.setDisplayValue(null);
            previousRowValue = "";
        } else {
            List<String> uniquePossibleValues = new ArrayList<>();
            if (baseIndex == 1) {
                ArrayList<CustomerCriteria> formLevelFilteringCustomers =
                        (ArrayList<CustomerCriteria>) loadFieldValues(field, 1, null);
                String formLevelWhereClause = approvalStore.buildWhereClause(
                        formLevelFilteringCustomers, "", Long.parseLong(field.getEntityTypeId()));
                FilterResult filteringResults = cachedFilteringResults.get(field.getIdentifier());
                // Drop the cached result if it no longer holds the selected entity
                if (!TextUtils.isEmpty(field.getSelectedId()) && filteringResults != null &&
                        !containsAtLeast(filteringResults.getIds(),
                                Long.parseLong
                                        (field.getSelectedId()))) {
                    filteringResults = null;
                }
                if (filteringResults == null ||
                        (filteringResults != null && !formLevelWhereClause.equalsIgnoreCase(filteringResults.getWhereClause()))) {
                    filteringResults = approvalStore.getFilterResult(formLevelWhereClause, Long.parseLong(field.getEntityTypeId()));
                }
                // The key stored on the result matches the map key it is cached under, so the
                // result can be found again by that key.
                filteringResults.setKey(field.getIdentifier());
                cachedFilteringResults.put(field.getIdentifier(), filteringResults);
                uniquePossibleValues = filteringResults.getIds();
            } else if (baseIndex == 2) {
                // Section rows are cached per row as identifier plus "[rowIndex]". A row with
                // neither a selected id nor a value shares the "[-1]" key. For example, identifier
                // "f7" in row 3 gives "f7[3]".
                String cacheKey ;
                if (field.getSelectedId() == null &&
                        field.getValue() == null) {
                    cacheKey = field.getIdentifier() + "[-1]";
                } else {
                    // The baseIndex 2 path requires the field to be a SectionField. Any other
                    // FormField fails this cast.
                    cacheKey = field.getIdentifier() + "[" + ((SectionField) field).getRowIndex() + "]";
                }
                String formLevelWhereClause = approvalStore.buildWhereClause(
                        (ArrayList) loadFieldValues(field, 2, jsonColumnIndex), "", Long.parseLong(field.getEntityTypeId()));
                FilterResult filteringResults =
                        cachedFilteringResults.get(cacheKey);
                if (!TextUtils.isEmpty(field.getSelectedId()) && filteringResults != null &&
                        !containsAtLeast(filteringResults.getIds(),
                                Long.parseLong
                                        (field.getSelectedId()))) {
                    filteringResults = null;
                }
                if (filteringResults == null ||
                        (filteringResults != null && !formLevelWhereClause.equalsIgnoreCase(filteringResults.getWhereClause()))) {
                    filteringResults = approvalStore.getFilterResult(formLevelWhereClause, Long.parseLong(field.getEntityTypeId()));
                }
                filteringResults.setKey(cacheKey);
                cachedFilteringResults.put(cacheKey, filteringResults);
                uniquePossibleValues = filteringResults.getIds();
            }
            // When the list is null or holds several ids, only a selection outside the list is
            // cleared. A single candidate replaces whatever was selected and refreshes the
            // displayed text.
            if (uniquePossibleValues == null || uniquePossibleValues.size() > 1) {
                if (AppUtils.indexOfValue(uniquePossibleValues, field.getSelectedId
                        ()) == -1) {
                    field.setSelectedId(null);
                    field.setDisplayValue(null);
                    previousRowValue = "";
                }
            } else if (uniquePossibleValues != null && uniquePossibleValues.size() == 1) {
                field.setSelectedId(uniquePossibleValues.get(0));
                previousRowValue = getDisplayValue(field);
            }
        }
         if (TextUtils.isEmpty(previousRowValue)) {
            button.setText("Pick " + field.getLabel());
        } else {
            button.setText(previousRowValue);
        }
        if (field.getEditable() != null && field.getEditable() == 0 || previousRow == 2 ||
                (field.getReadOnly() != null && field.getReadOnly() == 1)) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
        button.setTextColor(field.getTextColor());
    }
}
