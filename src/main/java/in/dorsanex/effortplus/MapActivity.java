/*
 * Waits for the map in onMapReady, then either places the marker from the coordinate extras at
 * once or geocodes the address. The geocoding runs on a plain background thread and posts its
 * result back to the UI thread. Coordinates win when both are present. With neither coordinates
 * nor an address, the map stays without a marker. showPlace adds a marker and moves the camera,
 * and each path calls it at most once.
 */
package in.dorsanex.effortplus;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Shows a place on the map: extras latitude and longitude, or, without them, address (found with
 * the platform's Geocoder); the marker is titled with extra name.
 */
public class MapActivity extends BaseActivity implements OnMapReadyCallback {

    private static final float ZOOM = 15f;

    private GoogleMap map;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        name = getIntent().getStringExtra("name");
        getSupportActionBar().setTitle(TextUtils.isEmpty(name) ? getString(R.string.map_title) : name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Both extras are needed. If only one is present, the code falls through to the address.
        if (getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude")) {
            showPlace(new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0)));
            return;
        }
        final String address = getIntent().getStringExtra("address");
        if (TextUtils.isEmpty(address)) {
            return;
        }
        // Geocoder.getFromLocationName blocks while it looks the address up, so it runs off the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LatLng place = geocode(address);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may be finishing by the time the lookup returns, and then
                        // the map is left alone.
                        if (isFinishing()) {
                            return;
                        }
                        if (place == null) {
                            Toast.makeText(MapActivity.this, R.string.map_address_not_found, Toast.LENGTH_LONG).show();
                        } else {
                            showPlace(place);
                        }
                    }
                });
            }
        }).start();
    }

    /** The first match of the address; null when none (or no geocoder on the device). */
    private LatLng geocode(String address) {
        // Geocoder.isPresent is false when the device has no geocoding service, and calling it
        // would then fail.
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            // Asking for at most one result means only the first match is ever shown.
            List<Address> found = new Geocoder(getApplicationContext(), Locale.getDefault()).getFromLocationName(address, 1);
            if (found == null || found.isEmpty() || !found.get(0).hasLatitude() || !found.get(0).hasLongitude()) {
                return null;
            }
            return new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private void showPlace(LatLng place) {
        map.addMarker(new MarkerOptions().position(place).title(name));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, ZOOM));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes rather than opening a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
