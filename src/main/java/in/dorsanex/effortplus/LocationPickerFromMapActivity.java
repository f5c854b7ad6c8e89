/*
 * Keeps the two coordinate fields as the only record of the chosen point. Typing, the my-location
 * button and the first location fix all write to those fields. A text watcher redraws the marker
 * from readPoint whenever both fields parse. The map arrives later in onMapReady, and until then
 * showPoint does nothing, so onMapReady draws whatever the fields already hold. Done checks the
 * fields again and returns them with RESULT_OK, while up or back finish with no result, which the
 * caller sees as RESULT_CANCELED.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Picks a point for a customer's or a field's location (CustomerActivity request 1, forms request
 * 7): starts at extras latitude/longitude when given (marker titled with extra of), takes the
 * coordinates typed in or the device's current location, and returns them as the string extras
 * latitude and longitude.
 */
public class LocationPickerFromMapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Camera zoom used for every point shown.
     */
    private static final float ZOOM = 15f;

    private GoogleMap map;
    /**
     * At most one marker exists, because showPoint removes the previous one before adding another.
     */
    private Marker marker;
    private EditText latitudeInput;
    private EditText longitudeInput;
    /**
     * Extra of serves as both the toolbar subtitle and the marker title, and may be null.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker_from_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        title = getIntent().getStringExtra("of");
        getSupportActionBar().setTitle(R.string.picker_title);
        getSupportActionBar().setSubtitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        latitudeInput = findViewById(R.id.pickerLatitudeEditText);
        longitudeInput = findViewById(R.id.pickerLongitudeEditText);
        // The start point is written before the watcher is attached and before the map exists, so
        // onMapReady is what first draws it.
        if (hasStartPoint()) {
            latitudeInput.setText(String.valueOf(getIntent().getDoubleExtra("latitude", 0)));
            longitudeInput.setText(String.valueOf(getIntent().getDoubleExtra("longitude", 0)));
        }
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields are parsed again on every edit. "12." parses as 12.0 and moves the
                // marker, while a lone "-" fails and the marker stays where it was.
                LatLng point = readPoint();
                if (point != null) {
                    showPoint(point);
                }
            }
        };
        latitudeInput.addTextChangedListener(watcher);
        longitudeInput.addTextChangedListener(watcher);

        Button myLocationButton = findViewById(R.id.pickerMyLocationButton);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map's own location is only available once onMapReady has enabled the
                // my-location layer, which needs the fine location permission. Without the layer
                // or a fix, the toast is shown instead.
                Location location = map == null ? null : map.getMyLocation();
                if (location == null) {
                    Toast.makeText(LocationPickerFromMapActivity.this, R.string.picker_no_location, Toast.LENGTH_SHORT).show();
                } else {
                    // Writing the fields fires the watcher, which moves the marker to the new
                    // point.
                    fillIn(location);
                }
            }
        });
        Button doneButton = findViewById(R.id.pickerDoneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPoint();
            }
        });
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);
    }

    /**
     * Checks that both extras are present, since getDoubleExtra alone cannot tell a missing value
     * from 0.
     */
    private boolean hasStartPoint() {
        return getIntent().getExtras() != null && getIntent().getExtras().get("latitude") != null
                && getIntent().getExtras().get("longitude") != null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Without the fine location permission the layer stays off and no suggestion listener is
        // set.
        if (AppUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, getApplicationContext())) {
            map.setMyLocationEnabled(true);
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public void onMyLocationChange(Location location) {
                    // Without a start point the first fix is the suggestion.
                    if (location == null) {
                        return;
                    }
                    // Removing the listener after the first non-null fix makes the suggestion
                    // happen only once, so later movement never overwrites the fields.
                    map.setOnMyLocationChangeListener(null);
                    // The fix is used only when both fields are empty, so a start point or
                    // anything already typed is kept.
                    if (TextUtils.isEmpty(AppUtils.getText(latitudeInput))
                            && TextUtils.isEmpty(AppUtils.getText(longitudeInput))) {
                        fillIn(location);
                    }
                }
            });
        }
        // showPoint skipped any point typed or passed in before the map was ready, so it is drawn
        // here.
        LatLng point = readPoint();
        if (point != null) {
            showPoint(point);
        }
    }

    private void fillIn(Location location) {
        latitudeInput.setText(String.valueOf(location.getLatitude()));
        longitudeInput.setText(String.valueOf(location.getLongitude()));
    }

    /** The typed coordinates; null unless both are numbers in range. */
    private LatLng readPoint() {
        String latitudeText = AppUtils.getText(latitudeInput);
        String longitudeText = AppUtils.getText(longitudeInput);
        if (TextUtils.isEmpty(latitudeText) || TextUtils.isEmpty(longitudeText)) {
            return null;
        }
        try {
            double latitude = Double.parseDouble(latitudeText);
            double longitude = Double.parseDouble(longitudeText);
            // Out-of-range values such as latitude 95 or longitude -181 give null, just like text
            // that is not a number.
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                return null;
            }
            return new LatLng(latitude, longitude);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void showPoint(LatLng point) {
        if (map == null) {
            return;
        }
        if (marker != null) {
            marker.remove();
        }
        marker = map.addMarker(new MarkerOptions().position(point).title(title));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, ZOOM));
    }

    private void returnPoint() {
        LatLng point = readPoint();
        if (point == null) {
            // An invalid entry leaves the picker open so the user can correct it.
            Toast.makeText(this, R.string.picker_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        // The result is returned as strings, while the incoming start point is read as doubles.
        data.putExtra("latitude", String.valueOf(point.latitude));
        data.putExtra("longitude", String.valueOf(point.longitude));
        setResult(RESULT_OK, data);
        finish();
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
