package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.model.CustomFieldDefinition;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.Territory;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.TerritoryRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The advanced customer search (CustomersActivity's menu, request code 2): the customer's own
 * fields (name, phone, address, type, territory) and the searchable fields of the customer form.
 * Search returns the filled fields as a template "customer", the form fields' values as "fields"
 * (a Bundle holding the list under "fields") and the customer form's "formSpecId"; the customers
 * list filters on them and asks the server for more. The form fields are FormFields, which the
 * search screen's picker and spinner listeners (CustomerItemSelectedListener, ShowPickerClickListener
 * and the rest) read and reload through the members below.
 */
public class AdvancedCustomerSearchActivity extends BaseActivity {

    /** Where a reload of the fields was asked from. */
    enum RefreshSource {
        FromNormal
    }

    final Context activityContext = this;
    /** Spinner selections to let pass (the ones binding causes) before a selection reloads. */
    int bindCount;
    /** Spinner selections seen since the last reload. */
    int bindCountType1;
    /** Whether a field looks up employees (type 15) or countries (type 20). */
    boolean hasEmployeeField;
    boolean hasCountryField;
    boolean isDelayLogging;
    /** The field specs, for the default of a field that is not on the screen. */
    FieldSpecStore photoManager;
    /** The field last picked or changed. */
    FormField selectedItem;

    private EditText nameText;
    private EditText phoneText;
    private EditText streetText;
    private EditText areaText;
    private EditText cityText;
    private EditText stateText;
    private EditText countryText;
    private EditText pinCodeText;
    private Spinner typeSpinner;
    private Spinner territorySpinner;
    private List<CustomFieldDefinition> types;
    private List<Territory> territories;
    private Long formSpecId;
    private final List<FormField> searchFields = new ArrayList<FormField>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_customer_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.sc_advanced_customer_search_title);

        LinearLayout layout = findViewById(R.id.searchFieldsLayout);
        nameText = addText(layout, getString(R.string.sc_name_hint));
        phoneText = addText(layout, getString(R.string.sc_phone_hint));
        streetText = addText(layout, getString(R.string.sc_street_hint));
        areaText = addText(layout, getString(R.string.sc_area_hint));
        cityText = addText(layout, getString(R.string.sc_city_hint));
        stateText = addText(layout, getString(R.string.sc_state_hint));
        countryText = addText(layout, getString(R.string.sc_country_hint));
        pinCodeText = addText(layout, getString(R.string.sc_pin_code_hint));

        types = EnumLookup.getInstance(getApplicationContext()).getAll();
        List<String> typeNames = new ArrayList<String>();
        typeNames.add(getString(R.string.sc_any_type));
        for (CustomFieldDefinition type : types) {
            typeNames.add(type.getName());
        }
        typeSpinner = addSpinner(layout, typeNames);

        territories = TerritoryRepository.getInstance(getApplicationContext()).getTerritories();
        List<String> territoryNames = new ArrayList<String>();
        territoryNames.add(getString(R.string.sc_any_territory));
        for (Territory territory : territories) {
            territoryNames.add(territory.getName());
        }
        territorySpinner = addSpinner(layout, territoryNames);

        photoManager = FieldSpecStore.getInstance(getApplicationContext());
        formSpecId = FormSpecRepository.getInstance(getApplicationContext()).getFormSpecId(4);
        if (formSpecId != null) {
            for (FieldSpec spec : photoManager.getFieldSpecs(formSpecId, false, true)) {
                FormField field = new FormField();
                field.setFieldSpecId(spec.getId());
                field.setFormSpecId(formSpecId);
                field.setIdentifier(spec.getIdentifier());
                field.setLabel(spec.getLabel());
                field.setType(spec.getType());
                field.setPattern(spec.getPattern());
                field.setValidationMessage(spec.getValidationMessage());
                field.setDefaultValue(spec.getDefaultValue());
                field.setView(addText(layout, spec.getLabel()));
                searchFields.add(field);
                Integer type = spec.getType();
                hasEmployeeField |= type != null && type.intValue() == 15;
                hasCountryField |= type != null && type.intValue() == 20;
            }
        }
    }

    /** The search field of the field spec, or null when it is not on the screen. */
    FormField findFieldById(Long fieldSpecId) {
        for (FormField field : searchFields) {
            if (field.getFieldSpecId() != null && field.getFieldSpecId().equals(fieldSpecId)) {
                return field;
            }
        }
        return null;
    }

    /** Sets the field of the field spec back to the given value (its default). */
    void clearValueById(Long fieldSpecId, String value) {
        FormField field = findFieldById(fieldSpecId);
        if (field != null) {
            field.setValue(value);
            showValue(field);
        }
    }

    /** Reads the field's view into its value; prefill keeps a value the view does not hold yet. */
    void readFieldValue(FormField field, boolean prefill) {
        if (field.getView() instanceof TextView && !(field.getView() instanceof android.widget.Button)) {
            String text = textOf((TextView) field.getView());
            if (text != null || !prefill) {
                field.setValue(text);
            }
        }
    }

    /** Reads every field's view into its value. */
    void refreshDerivedValues(boolean prefill) {
        for (FormField field : searchFields) {
            readFieldValue(field, prefill);
        }
    }

    /** Marks the fields whose value does not match the field's pattern. */
    void validateAllFields() {
        for (FormField field : searchFields) {
            if (field.getView() instanceof EditText) {
                boolean valid = TextUtils.isEmpty(field.getValue()) || TextUtils.isEmpty(field.getPattern())
                        || field.getValue().matches(field.getPattern());
                ((EditText) field.getView()).setError(valid ? null : field.getValidationMessage());
            }
        }
    }

    /** After a pick: the picked value is read and every field shown again. */
    void resetAndRefresh(FormField field) {
        selectedItem = field;
        refreshDerivedValues(false);
        scheduleLoad(RefreshSource.FromNormal);
    }

    /** Shows every field's value again, after the current event. */
    void scheduleLoad(RefreshSource source) {
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                for (FormField field : searchFields) {
                    showValue(field);
                }
                validateAllFields();
            }
        });
    }

    private void showValue(FormField field) {
        if (field.getView() instanceof EditText) {
            EditText editText = (EditText) field.getView();
            String value = field.getValue() == null ? "" : field.getValue();
            if (!value.equals(editText.getText().toString())) {
                editText.setText(value);
            }
        }
    }

    /** Moves the focus to the field last picked or changed. */
    void focusCurrentField() {
        if (selectedItem != null && selectedItem.getView() != null) {
            selectedItem.getView().requestFocus();
        }
    }

    /** Search fields hold no media, so nothing is downloaded for them. */
    void downloadAttachments(FormField field) {
    }

    private EditText addText(LinearLayout layout, String hint) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(editText);
        return editText;
    }

    private Spinner addSpinner(LinearLayout layout, List<String> items) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        layout.addView(spinner);
        return spinner;
    }

    private static String textOf(TextView view) {
        String text = view.getText().toString().trim();
        return TextUtils.isEmpty(text) ? null : text;
    }

    private void search() {
        Customer customer = new Customer();
        customer.setName(textOf(nameText));
        customer.setPhone(textOf(phoneText));
        customer.setStreet(textOf(streetText));
        customer.setArea(textOf(areaText));
        customer.setCity(textOf(cityText));
        customer.setState(textOf(stateText));
        customer.setCountry(textOf(countryText));
        customer.setPinCode(textOf(pinCodeText));
        if (typeSpinner.getSelectedItemPosition() > 0) {
            customer.setCustomerTypeId(types.get(typeSpinner.getSelectedItemPosition() - 1).getId());
        }
        if (territorySpinner.getSelectedItemPosition() > 0) {
            customer.setTerritoryId(territories.get(territorySpinner.getSelectedItemPosition() - 1).getId());
        }
        refreshDerivedValues(false);
        ArrayList<FieldValue2> fields = new ArrayList<FieldValue2>();
        for (FormField searchField : searchFields) {
            if (!TextUtils.isEmpty(searchField.getValue())) {
                FieldValue2 field = new FieldValue2();
                field.setFormSpecId(formSpecId);
                field.setFieldSpecId(searchField.getFieldSpecId());
                field.setType(searchField.getType());
                field.setIdentifier(searchField.getIdentifier());
                field.setLabel(searchField.getLabel());
                field.setValue(searchField.getValue());
                fields.add(field);
            }
        }
        Bundle fieldsBundle = new Bundle();
        fieldsBundle.putSerializable("fields", fields);
        Intent data = new Intent();
        data.putExtra("customer", customer);
        data.putExtra("fields", fieldsBundle);
        data.putExtra("formSpecId", formSpecId == null ? 0L : formSpecId.longValue());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.advanced_customer_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.customerSearchGo) {
            search();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        EffortApplication.activityPaused(this);
        super.onPause();
    }
}
