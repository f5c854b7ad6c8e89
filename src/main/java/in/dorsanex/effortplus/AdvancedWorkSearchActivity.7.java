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
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.CustomerCriteria;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SectionField;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as focus, click, date and time listener for every field view it builds, so the shared
 * handlers use currentField to know which field is active.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {

    public static String incompleteWorksLabel = "Get incomplete works";
    public static String actionableWorksLabel = "Get actionable works";
    Context appContext;
    Context context;
    private AccessRepository attributeStore;
    FormField currentField;
    private CustomerRepository customerLookup;
    private PreferenceStore preferences;
    private AttributeDao dropdownStore;
    private InvitationDao formStateStore;
    private ChoiceLookup choiceStore;
    private EnumLookup countryLookup;
    private AppDatePicker datePicker;
    private CalendarPickerDialog datePickerDialog;
    int fieldCount = 0;
    int countryFieldCount = 0;

    LinearLayout.LayoutParams fieldLayoutParams;
    private String searchQuery;
    private TextView titleView;
    private Integer defaultSelection = 1;
    private boolean pendingRefresh;
    private boolean hasFieldMappings;
    private boolean hasFieldMappingCriteriaEnabledForWorkActions;
    private boolean isEditable;
    private boolean editMode;

    void addDateTimeButtons(final FormField field, LinearLayout parent) {
        final Button dateButton = new Button(this);
        final int version = Build.VERSION.SDK_INT;
        // setAllCaps needs API 14, so older devices keep the default case.
        if (version >= 14) {
            dateButton.setAllCaps(true);
        }
        // Resource 0 clears the button background so only the tinted text shows.
        dateButton.setBackgroundResource(0);
        dateButton.setTextColor(getPrimaryColor());

        final Button timeButton = new Button(this);
        if (version >= 14) {
            timeButton.setAllCaps(true);
        }
        timeButton.setBackgroundResource(0);
        timeButton.setTextColor(getPrimaryColor());

        // bindDateTimeButtons finds the two buttons inside the container by these IDs, so they
        // must stay the same in both places.
        dateButton.setId(R.id.pick_date_button);
        timeButton.setId(R.id.pick_time_buton);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentField = field;
                // currentField is set before the picker opens so the date callback writes into
                // this field.
                resetFormState(field);
                Calendar calendar = Calendar.getInstance();
                // An empty value leaves the picker on the current time; an unparseable value also
                // falls back to now.
                if (!TextUtils.isEmpty(field.getValue())) {
                    try {
                        calendar.setTime(DateUtils2.parseDate(field.getValue()));
                    } catch (ParseException parEx) {
                        calendar.setTime(new Date());
                    }
                }
                datePicker = new AppDatePicker(0, AdvancedWorkSearchActivity.this, AdvancedWorkSearchActivity.this, calendar);
                datePicker.show();
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentField = field;
                resetFormState(field);
                Calendar calendar = Calendar.getInstance();
                // Defaults to the current time, replaced only when the field already holds a
                // value.
                calendar.setTime(nowDate());
                if (!TextUtils.isEmpty(field.getValue())) {
                    calendar.setTime(DateUtils2.parseDate(field.getValue()));
                }
                datePickerDialog = new CalendarPickerDialog(0, AdvancedWorkSearchActivity.this, AdvancedWorkSearchActivity.this, calendar);
                datePickerDialog.show();
            }
        });

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(dateButton, buttonLayoutParams());
        container.addView(timeButton, buttonLayoutParams());
        parent.addView(container, fieldLayoutParams);

        // The secondary view is assigned only once, so rebuilding keeps any view set earlier.
        if (field.getSecondaryView() == null) {
            field.setSecondaryViewType(defaultSelection);
            field.setSecondaryView(timeButton);
        }
        // The field's view is the container, not a button; bindDateTimeButtons casts it to
        // LinearLayout.
        field.setView(container);
    }

    void bindCustomerPicker(FormField field, int mode, String displayValue) {
        Button btn = (Button) field.getView();
        List customers;
        CustomerFilter filter = findCustomerFilter(field);
        if (filter != null && !TextUtils.isEmpty(filter.getTypeId())) {
            // The type ID must be numeric, otherwise parseInt throws NumberFormatException.
            int qualifier = Integer.parseInt(filter.getTypeId());
            customers = customerLookup.findCustomers(qualifier, filter.getScope());
        } else {
            customers = customerLookup.findCustomers(0, 0);
        }
        // Section fields are checked with 2 and top-level fields with 1.
        int value = field instanceof SectionField ? 2 : 1;
        if (isEditable && hasFieldMappings && this.matchesFilter(field, value)) {
            populateFieldValue(field, value);
        } else if (hasFieldMappingCriteriaEnabledForWorkActions && this.matchesValidation(field, value)) {
            if (editMode) {
                applyLookupValue(field, value);
            }
        } else if (customers != null && customers.size() == 1) {
            customerLookup.markSelected((Long) customers.get(0), true);
            field.setValue(customers.get(0) + "");
            displayValue = getDisplayValue(field);
        }

        if (TextUtils.isEmpty(displayValue)) {
            // With no value the label comes from preferences, e.g. the default "Customer" gives
            // "Pick a customer".
            btn.setText("Pick a " + preferences.getString("label_customer_singular", "Customer").toLowerCase());
        } else {
            btn.setText(displayValue);
        }

        // Enabled only when editable is not 0, mode is not 2 and read-only is not 1; a null flag
        // counts as editable and not read-only.
        if ((field.getEditable() == null || field.getEditable() != 0) && (mode != 2 && (field.getReadOnly() == null || field.getReadOnly() != 1))) {
            btn.setEnabled(true);
        } else {
            btn.setEnabled(false);
        }
        btn.setTextColor(getPrimaryColor());
    }

    void addTextField(FormField field, LinearLayout parent) {
        boolean isComputed = field.getComputed() != null && field.getComputed();
        TextInputLayout textInputLayout = new TextInputLayout(this);
        EditText editText = new EditText(this);

        if (editMode) {
            String hintSuffix = AppUtils.getHintSuffix(field);
            String suffix = TextUtils.isEmpty(hintSuffix) ? "" : "(" + hintSuffix + ")";
            // The hint is bold, and the suffix is wrapped in parentheses only when it is
            // non-empty.
            editText.setHint(Html.fromHtml("<b>" + field.getLabel() + (editMode ? field.getRequired()?"":"":"") + suffix + "</b>"));
        } else {
            editText.setHint(field.getLabel() + (editMode ? field.getRequired()?"":"":""));
        }
        // A computed field is disabled, and its hint replaces the label set above.
        if (isComputed) {
            editText.setEnabled(false);
            editText.setHint("Computed field");
        }

        int fieldType = field.getType();
        // Types 2 and 16 accept signed decimals; only non-computed ones get the watcher that
        // refreshes values while typing.
        if (fieldType == 2 || fieldType == 16) {
            editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
            if (!isComputed) {
                editText.addTextChangedListener(new SearchTextWatcher());
            }
        } else if (fieldType == 28) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (fieldType == 8) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (fieldType == 9) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (fieldType == 10) {
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        }

        textInputLayout.addView(editText, fieldLayoutParams);
        parent.addView(textInputLayout, fieldLayoutParams);
        // The field keeps the EditText, not the layout, and the tag lets the shared focus listener
        // find the field from the view.
        field.setView(editText);
        editText.setTag(field);
        editText.setOnFocusChangeListener(this);
        textInputLayout.setId(R.id.label_for_view);
        AppUtils.addFieldLabel(parent, textInputLayout, context);
        AppUtils.styleEditText(editText, getApplicationContext());
        bindEditorAction(editText, field);
    }

    void bindCustomerTypeSpinner(FormField field, int mode, String displayValue, int positionLabel) {
        // countryFieldCount counts every call; fieldCount counts only mode 1.
        countryFieldCount++;
        if (mode == 1) {
            fieldCount++;
        }
        Spinner spinner = (Spinner) field.getView();
        List customerTypes = countryLookup.getCustomerTypes();

        // The prompt takes index 0, so real types sit one position later and position 0 means
        // nothing is picked. With no types the list holds only a placeholder.
        if (!customerTypes.isEmpty()) {
            customerTypes.add(0, "Pick customer type");
        } else {
            customerTypes = new ArrayList();
            customerTypes.add(0, "No customer types");
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, customerTypes);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        if (TextUtils.isEmpty(field.getValue())) {
            spinner.setSelection(0);
        } else {
            // The lookup runs against the list including the prompt, so the returned index already
            // allows for the offset.
            spinner.setSelection(AppUtils.findIndex(customerTypes, displayValue));
        }

        if ((field.getEditable() == null || field.getEditable() != 0) && (mode != 2 && (field.getReadOnly() == null || field.getReadOnly() != 1))) {
            spinner.setEnabled(true);
        } else {
            spinner.setEnabled(false);
        }

        // The selected view can be null before the spinner has been laid out.
        if (spinner.getSelectedView() != null) {
            ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());
        }
    }

    void addReassignmentButton(final FormField field, LinearLayout parent) {
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setTextColor(getPrimaryColor());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentField = field;
                resetFormState(field);
                Intent intent = new Intent(AdvancedWorkSearchActivity.this, EmployeesActivity.class);
                intent.setAction("pick_work_reassignment");
                // Request code 11 identifies the reassignment result in the activity-result
                // handler.
                startActivityForResult(intent, 11);
            }
        });
        parent.addView(button, fieldLayoutParams);
        field.setView(button);
        AppUtils.addFieldLabel(parent, button, context);
    }

    void bindDateButton(FormField field, int mode, String displayValue) {
        Button btn = (Button) field.getView();
        if (TextUtils.isEmpty(displayValue)) {
            btn.setText(R.string.pick_date);
        } else {
            btn.setText(displayValue);
        }
        if ((field.getEditable() == null || field.getEditable() != 0) && (mode != 2 && (field.getReadOnly() == null || field.getReadOnly() != 1))) {
            btn.setEnabled(true);
        } else {
            btn.setEnabled(false);
        }
        applyTextColor(field);
    }

    void addEntityPickerButton(final FormField field, LinearLayout parent, int mode, int sectionIndex) {
        Button button = new Button(this);
        if (Build.VERSION.SDK_INT >= 14) {
            button.setAllCaps(true);
        }
        button.setBackgroundResource(0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are refreshed first so the filtering criteria reflect what is currently
                // entered.
                refreshFieldValues(false);
                currentField = field;
                resetFormState(field);
                List<CustomerCriteria> criteria = new ArrayList<>();
                // Mode 1 collects top-level values with no section; mode 2 uses this field's
                // section index; any other mode sends an empty criteria list.
                if (mode == 1) {
                    criteria = loadFormValues(field, 1, null);
                } else if (mode == 2) {
                    criteria = loadFormValues(field, 2, sectionIndex);
                }
                Intent intent = new Intent(AdvancedWorkSearchActivity.this, EntitiesActivity.class);
                intent.setAction("pick");
                // The entity type ID must be numeric, or parseLong throws.
                intent.putExtra("_id", Long.parseLong(field.getEntityTypeId()));
                intent.putExtra("filteringCriterias", (ArrayList) criteria);
                // Request code 5 identifies the entity pick result.
                startActivityForResult(intent, 5);
            }
        });
        parent.addView(button, fieldLayoutParams);
        field.setView(button);
        // The colour is stored on the field rather than the button, to be applied when the field
        // is bound.
        field.setTextColor(getPrimaryColor());
        AppUtils.addFieldLabel(parent, button, context);
    }

    void bindDateTimeButtons(FormField field, int mode, String displayValue) {
        String timeString;
        String dateString;
        LinearLayout layout = (LinearLayout) field.getView();
        Button dateButton = (Button) layout.findViewById(R.id.pick_date_button);
        Button timeButton = (Button) layout.findViewById(R.id.pick_time_buton);
        if (TextUtils.isEmpty(displayValue)) {
            dateButton.setText(getString(R.string.pick_date_text));
            timeButton.setText(getString(R.string.pick_time_text));
        } else {
            // Both buttons show the same parsed instant, split into the app's date and time
            // formats.
            Date date = DateUtils2.parseDate(displayValue);
            SimpleDateFormat dateFormat = AppUtils.getDateFormat(getApplicationContext());
            SimpleDateFormat timeFormat = AppUtils.getTimeFormat(getApplicationContext());
            dateString = dateFormat.format(date);
            timeString = timeFormat.format(date);
            dateButton.setText(dateString);
            timeButton.setText(timeString);
        }
    }

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Refreshing is skipped while a camera capture request is pending.
            if (!cameraCaptureRequested) {
                refreshFieldValues(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
