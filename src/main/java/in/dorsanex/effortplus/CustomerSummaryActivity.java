package in.dorsanex.effortplus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The summary of a planned customer (day plan row, action "add_day_planer", extra "_id" the
 * customer's local id): its name, number, phone, address and contact, and its customer form
 * (form spec of entity type 4) shown in a FormFragment, as CustomerActivity shows it in view mode.
 */
public class CustomerSummaryActivity extends BaseActivity {

    private static final String FORM_TAG = "formView";

    private Customer customer;
    private boolean formLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_summary);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        long localCustomerId = getIntent().getLongExtra("_id", 0L);
        customer = CustomerRepository.getInstance(getApplicationContext()).getCustomer(localCustomerId);
        if (customer == null) {
            Toast.makeText(this, R.string.sc_customer_missing, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        actionBar.setTitle(customer.getName());
        List<String> lines = new ArrayList<String>();
        addLine(lines, R.string.sc_customer_number_label, customer.getCustomerNumber());
        addLine(lines, R.string.sc_phone_label, customer.getPhone());
        addLine(lines, R.string.sc_address_label, customer.getAddress());
        addLine(lines, R.string.sc_contact_label, customer.getContactPerson());
        ((TextView) findViewById(R.id.customerSummaryDetails)).setText(TextUtils.join("\n", lines));

        if (getSupportFragmentManager().findFragmentByTag(FORM_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.summaryFormContainer, new FormFragment(), FORM_TAG).commitNow();
        }
    }

    private void addLine(List<String> lines, int labelId, String value) {
        if (!TextUtils.isEmpty(value)) {
            lines.add(getString(labelId, value));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the fragment has its views once the activity has started
        Long formSpecId = FormSpecRepository.getInstance(getApplicationContext()).getFormSpecId(4);
        if (!formLoaded && customer != null && formSpecId != null && customer.getFormRecordId() != null) {
            JobActions form = (JobActions) getSupportFragmentManager().findFragmentByTag(FORM_TAG);
            if (form != null) {
                form.saveEntry(formSpecId, customer.getFormRecordId(), false, false, false, true);
                formLoaded = true;
            }
        }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
