package in.dorsanex.effortplus;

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
 * list filters on them and asks the server for more.
 */
public class AdvancedCustomerSearchActivity extends BaseActivity {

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
    private final List<FieldSpec> fieldSpecs = new ArrayList<FieldSpec>();
    private final List<EditText> fieldTexts = new ArrayList<EditText>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_customer_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.sc_advanced_customer_search_title);

        LinearLayout layout = (LinearLayout) findViewById(R.id.searchFieldsLayout);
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

        formSpecId = FormSpecRepository.getInstance(getApplicationContext()).getFormSpecId(4);
        if (formSpecId != null) {
            for (FieldSpec spec : FieldSpecStore.getInstance(getApplicationContext()).getFieldSpecs(formSpecId, false, true)) {
                fieldSpecs.add(spec);
                fieldTexts.add(addText(layout, spec.getLabel()));
            }
        }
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
        ArrayList<FieldValue2> fields = new ArrayList<FieldValue2>();
        for (int i = 0; i < fieldSpecs.size(); i++) {
            String value = textOf(fieldTexts.get(i));
            if (value != null) {
                FieldSpec spec = fieldSpecs.get(i);
                FieldValue2 field = new FieldValue2();
                field.setFormSpecId(formSpecId);
                field.setFieldSpecId(spec.getId());
                field.setType(spec.getType());
                field.setIdentifier(spec.getIdentifier());
                field.setLabel(spec.getLabel());
                field.setValue(value);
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
