package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.model.CustomerStatus;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerStatusDao;
import in.dorsanex.effortplus.y3.FormSpecRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The route-plan activities of a customer: CustomerActivity opened from a route plan (it carries
 * the route as {@link #EXTRA_PARENT_ID}) sends the customer here by server id and name. A form
 * opens in AdvancedFormActivity for the customer on that route; once it is saved, the customer's
 * visit on the route is marked done (customer_status) and synced.
 */
public class CustomerActivities extends BaseActivity {

    /** The customer's server id (Long). */
    public static final String EXTRA_CUSTOMER_REMOTE_ID = "in.dorsanex.effortplus.CustomerActivities.CustomerRemoteId";
    /** The assigned route (assigned_routes._id) the customer is visited on (long). */
    public static final String EXTRA_PARENT_ID = "in.dorsanex.effortplus.CustomerActivities.ParentId";
    /** The customer's name, shown above the activities. */
    public static final String EXTRA_CUSTOMER_NAME = "in.dorsanex.effortplus.CustomerActivities.CustomerName";

    private static final int FILL_FORM_REQUEST = 1;

    private Long localCustomerId;
    private long routeId;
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
        actionBar.setTitle(R.string.sc_route_activities_title);

        routeId = getIntent().getLongExtra(EXTRA_PARENT_ID, 0L);
        Long remoteId = (Long) getIntent().getSerializableExtra(EXTRA_CUSTOMER_REMOTE_ID);
        localCustomerId = CustomerRepository.getInstance(getApplicationContext()).getLocalIdByRemoteId(remoteId);
        TextView header = findViewById(R.id.listHeader);
        header.setVisibility(View.VISIBLE);
        header.setText(getIntent().getStringExtra(EXTRA_CUSTOMER_NAME));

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
                startActivityForResult(AdvancedFormActivity.getRoutePlanFormIntent(CustomerActivities.this,
                        formSpecs.get(position).getFormSpecId(), FormHost.FormType.FILL_ACTIVITY_FORM,
                        routeId, null, localCustomerId), FILL_FORM_REQUEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILL_FORM_REQUEST && resultCode == RESULT_OK && localCustomerId != null && routeId != 0L) {
            CustomerStatus status = new CustomerStatus();
            status.setAssignedRouteId(routeId);
            status.setCustomerId(localCustomerId);
            status.setStatus(true);
            status.setDirty(true);
            status.setStatusChangeTime(new Date());
            CustomerStatusDao.getInstance(getApplicationContext()).save(status, null);
            AppUtils.requestSync(getApplicationContext(), "CustomerActivities");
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
