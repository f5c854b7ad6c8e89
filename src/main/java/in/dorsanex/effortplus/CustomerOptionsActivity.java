package in.dorsanex.effortplus;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The forms the user can fill for a customer (CustomerActivity's add button, the day plan's add
 * button: action "fillforcustomers", extras "localCustomerIdForJob" and "myParentActivity"). A
 * form opens in AdvancedFormActivity to be filled for that customer.
 */
public class CustomerOptionsActivity extends BaseActivity {

    private long localCustomerId;
    private final List<FormSpec> formSpecs = new ArrayList<FormSpec>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.sc_fill_form_title);

        localCustomerId = getIntent().getLongExtra("localCustomerIdForJob", 0L);
        TextView header = findViewById(R.id.listHeader);
        header.setVisibility(View.VISIBLE);
        header.setText(CustomerRepository.getInstance(getApplicationContext()).getCustomerName(localCustomerId));

        List<String> titles = new ArrayList<String>();
        for (FormSpec spec : FormSpecRepository.getInstance(getApplicationContext()).getFormSpecs(getApplicationContext())) {
            // the customer record's own form (entity type 4) is filled in CustomerActivity
            if (spec.getEntityType() == null || spec.getEntityType().intValue() != 4) {
                formSpecs.add(spec);
                titles.add(spec.getTitle());
            }
        }
        ListView listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(AdvancedFormActivity.createEditIntent(CustomerOptionsActivity.this,
                        formSpecs.get(position).getFormSpecId(), FormHost.FormType.FILL_CUSTOMER_FORM,
                        localCustomerId, null, false));
                finish();
            }
        });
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
