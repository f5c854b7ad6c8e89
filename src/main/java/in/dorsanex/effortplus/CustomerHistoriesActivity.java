package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer's history (CustomerActivity's history button, extra "localCustomerId"): the forms
 * filled for the customer (forms.entity_id), newest first. A form opens in AdvancedFormActivity to
 * be viewed as customer history.
 */
public class CustomerHistoriesActivity extends BaseActivity {

    private long localCustomerId;
    private final List<Long> formIds = new ArrayList<Long>();
    private final List<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.sc_customer_history_title);

        localCustomerId = getIntent().getLongExtra("localCustomerId", 0L);
        TextView header = findViewById(R.id.listHeader);
        header.setVisibility(View.VISIBLE);
        header.setText(CustomerRepository.getInstance(getApplicationContext()).getCustomerName(localCustomerId));

        ListView listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(AdvancedFormActivity.createIntentWithCustomer(CustomerHistoriesActivity.this,
                        formIds.get(position), FormHost.FormMode.VIEW, FormHost.FormType.OPEN_CUSTOMER_HISTORY_FORM,
                        false, localCustomerId, true));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        loadForms();
    }

    @Override
    protected void onPause() {
        EffortApplication.activityPaused(this);
        super.onPause();
    }

    private void loadForms() {
        formIds.clear();
        rows.clear();
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(getApplicationContext());
        Cursor cursor = getContentResolver().query(EffortProvider.Forms.CONTENT_URI,
                new String[] { "_id", "form_spec_id", "form_identifier",
                        "COALESCE(remote_creation_time, local_creation_time) AS filled_time" },
                "entity_id = ? AND (deleted IS NULL OR deleted = 'false') AND (temporary IS NULL OR temporary = 'false')",
                new String[] { String.valueOf(localCustomerId) }, "filled_time DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String row = formSpecRepository.getFormSpecTitle(cursor.getLong(1));
                    if (!TextUtils.isEmpty(cursor.getString(2))) {
                        row += " - " + cursor.getString(2);
                    }
                    if (!TextUtils.isEmpty(cursor.getString(3))) {
                        row += "\n" + cursor.getString(3);
                    }
                    formIds.add(cursor.getLong(0));
                    rows.add(row);
                }
            } finally {
                cursor.close();
            }
        }
        adapter.notifyDataSetChanged();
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
