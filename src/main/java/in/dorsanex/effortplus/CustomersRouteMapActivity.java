package in.dorsanex.effortplus;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.y3.CustomerRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The customers of a day plan on the map (DayPlanActivity, action "dayPlan"): extra "customerids"
 * holds their local ids, comma-separated, in plan order. Each customer with a location gets a
 * marker titled with its name, and a line joins them in that order.
 */
public class CustomersRouteMapActivity extends BaseActivity implements OnMapReadyCallback {

    private final List<Customer> located = new ArrayList<Customer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customers_route_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.sc_route_map_title);

        CustomerRepository customerRepository = CustomerRepository.getInstance(getApplicationContext());
        String ids = getIntent().getStringExtra("customerids");
        int total = 0;
        if (!TextUtils.isEmpty(ids)) {
            for (String id : ids.split(",")) {
                if (TextUtils.isEmpty(id.trim())) {
                    continue;
                }
                total++;
                Customer customer = customerRepository.getCustomer(Long.valueOf(id.trim()));
                if (customer != null && customer.getLatitude() != null && customer.getLongitude() != null) {
                    located.add(customer);
                }
            }
        }
        TextView summary = findViewById(R.id.routeMapSummary);
        summary.setText(getString(R.string.sc_route_map_summary, located.size(), total));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.customersRouteMapFragment);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (located.isEmpty()) {
            return;
        }
        PolylineOptions line = new PolylineOptions();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (Customer customer : located) {
            LatLng position = new LatLng(customer.getLatitude(), customer.getLongitude());
            map.addMarker(new MarkerOptions().position(position).title(customer.getName()));
            line.add(position);
            bounds.include(position);
        }
        map.addPolyline(line);
        if (located.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(located.get(0).getLatitude(), located.get(0).getLongitude()), 15));
        } else {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), width, height, 64));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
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
