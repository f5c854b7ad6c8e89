/*
 * One list view serves two levels: when routeId is null the rows are routes, otherwise they are
 * that route's customers. rowIds and rows are parallel lists rebuilt together by showRoutes or
 * showCustomers. The ArrayAdapter wraps rows itself, so each rebuild ends with
 * notifyDataSetChanged. Clicks, back, Up and onResume test routeId to choose or reload a level,
 * and onSaveInstanceState keeps the chosen route across recreation.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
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

import in.dorsanex.effortplus.db.RouteRepository;
import in.dorsanex.effortplus.model.CustomerStatus;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerStatusDao;

import java.util.ArrayList;
import java.util.List;

/**
 * The route plans assigned to the user (home dashboard: extras "title", "fromDashboard", "id" 3
 * for the completed ones, i.e. every customer visited, 0 for all). A route lists its customers with their visit status on the
 * route; a customer opens CustomerActivity with the route as its parent id
 * (CustomerActivities.EXTRA_PARENT_ID), where its route activities are filled.
 */
public class RoutePlansActivity extends BaseActivity {

    private RouteRepository routeRepository;
    private CustomerRepository customerRepository;
    private CustomerStatusDao customerStatusDao;
    /**
     * True when extra "id" is 3. showRoutes then hides routes that have no customers or fewer
     * visited customers than listed ones.
     */
    private boolean completedOnly;
    private String title;

    /**
     * rowIds.get(i) is the route or customer id for rows.get(i). Both lists must change in step,
     * because a click indexes both by the same position.
     */
    private final List<Long> rowIds = new ArrayList<Long>();
    private final List<String> rows = new ArrayList<String>();
    /**
     * The adapter is backed by rows itself, so changes to rows appear only after
     * notifyDataSetChanged.
     */
    private ArrayAdapter<String> adapter;
    private TextView header;
    /** The route whose customers are listed; null while the routes are listed. */
    private Long routeId;
    private String routeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        title = getIntent().getStringExtra("title");
        actionBar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.sc_route_plans_title) : title);
        completedOnly = getIntent().getIntExtra("id", 0) == 3;

        routeRepository = RouteRepository.getInstance(getApplicationContext());
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        customerStatusDao = CustomerStatusDao.getInstance(getApplicationContext());
        // Restoring the route here, before onResume runs, makes onResume reopen the customer level
        // instead of the routes.
        if (savedInstanceState != null && savedInstanceState.containsKey("routeId")) {
            routeId = savedInstanceState.getLong("routeId");
            routeName = savedInstanceState.getString("routeName");
        }

        header = findViewById(R.id.listHeader);
        ListView listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (routeId == null) {
                    // At the route level a click only descends a level. showCustomers rebuilds
                    // both lists and sets the header from routeName.
                    routeId = rowIds.get(position);
                    routeName = rows.get(position);
                    showCustomers();
                } else {
                    Intent intent = new Intent(RoutePlansActivity.this, CustomerActivity.class);
                    // The customer is identified by its id from the route's customer_ids, and the
                    // route goes along as the parent id.
                    intent.putExtra("_id", rowIds.get(position).longValue());
                    intent.putExtra(CustomerActivities.EXTRA_PARENT_ID, routeId.longValue());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        // Reloading on every resume picks up visit statuses that changed while CustomerActivity
        // was open.
        if (routeId == null) {
            showRoutes();
        } else {
            showCustomers();
        }
    }

    @Override
    protected void onPause() {
        EffortApplication.activityPaused(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (routeId != null) {
            // Only the customer level is saved. Without a key, the restored activity starts at the
            // route list.
            outState.putLong("routeId", routeId);
            outState.putString("routeName", routeName);
        }
    }

    /**
     * Parses the comma-separated customer_ids column into ids and drops blank pieces. " 4, ,9"
     * gives [4, 9], while null or empty gives an empty list. A non-numeric piece throws
     * NumberFormatException.
     */
    private static List<Long> splitIds(String ids) {
        List<Long> values = new ArrayList<Long>();
        if (!TextUtils.isEmpty(ids)) {
            for (String id : ids.split(",")) {
                if (!TextUtils.isEmpty(id.trim())) {
                    values.add(Long.valueOf(id.trim()));
                }
            }
        }
        return values;
    }

    private void showRoutes() {
        header.setVisibility(View.GONE);
        rowIds.clear();
        rows.clear();
        Cursor cursor = routeRepository.getRoutes();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                int customers = splitIds(cursor.getString(cursor.getColumnIndexOrThrow("customer_ids"))).size();
                int visited = customerStatusDao.countCompletedByRoute(id);
                // The customer count is the number of listed ids, and the visited count is the
                // number of completed status rows for the route. With 5 ids and 5 visited a route
                // passes the completed-only filter; with 5 and 4 it is skipped.
                if (completedOnly && (customers == 0 || visited < customers)) {
                    continue;
                }
                rowIds.add(id);
                rows.add(getString(R.string.sc_route_row, name, customers, visited));
            }
        } finally {
            cursor.close();
        }
        adapter.notifyDataSetChanged();
    }

    private void showCustomers() {
        header.setVisibility(View.VISIBLE);
        header.setText(routeName);
        rowIds.clear();
        rows.clear();
        String customerIds = null;
        // The route's customer_ids are found by scanning all routes for routeId. If none matches,
        // customerIds stays null and the list comes out empty.
        Cursor cursor = routeRepository.getRoutes();
        try {
            while (cursor.moveToNext()) {
                // The comparison unboxes routeId, which is non-null at this level.
                if (cursor.getLong(cursor.getColumnIndexOrThrow("_id")) == routeId) {
                    customerIds = cursor.getString(cursor.getColumnIndexOrThrow("customer_ids"));
                }
            }
        } finally {
            cursor.close();
        }
        for (Long customerId : splitIds(customerIds)) {
            String name = customerRepository.getCustomerName(customerId);
            // Customers missing from the customer table are left out of both lists together, which
            // keeps them aligned.
            if (name == null) {
                continue;
            }
            // The arguments go customer first, then route.
            CustomerStatus status = customerStatusDao.findByRouteAndCustomer(customerId, routeId);
            // Only a status equal to TRUE counts as visited. A missing row or a null status shows
            // as pending.
            boolean visited = status != null && Boolean.TRUE.equals(status.getStatus());
            rowIds.add(customerId);
            rows.add(name + "  " + getString(visited ? R.string.sc_route_customer_done : R.string.sc_route_customer_pending));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back at the customer level returns to the routes instead of leaving the activity.
        // routeName keeps its old value until the next pick overwrites it.
        if (routeId != null) {
            routeId = null;
            showRoutes();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up takes the same path as back, so it also steps out of the customer level first.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
