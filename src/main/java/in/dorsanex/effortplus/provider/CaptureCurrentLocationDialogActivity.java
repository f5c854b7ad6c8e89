/*
 * Waits for the base class to report location permission, then asks the fused location provider
 * for one high-accuracy fix and ends the dialog with the first fix it receives. The listening flag
 * pairs each location-update request with exactly one removal. Every exit (fix, Cancel, back,
 * destroy) calls stopListening first. If permission is denied, the dialog shows a toast and ends
 * with RESULT_CANCELED.
 */
package in.dorsanex.effortplus.provider;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import in.dorsanex.effortplus.CaptureActivityBase;
import in.dorsanex.effortplus.R;

import java.io.Serializable;

/**
 * A dialog that waits for the device's current location before a check-in, check-out or work
 * action goes on. The caller's pending action comes in as the extra "object" and goes back
 * unchanged with RESULT_OK, together with the fix as the Location extra "location"; Cancel
 * returns RESULT_CANCELED.
 */
public class CaptureCurrentLocationDialogActivity extends CaptureActivityBase {

    private FusedLocationProviderClient locationClient;
    /**
     * True only between requestLocationUpdates and stopListening. It guards the removal call, so
     * locationClient, which stays null when permissions are denied, is never touched from
     * onDestroy.
     */
    private boolean listening;

    /**
     * A result without a last location is ignored and the dialog keeps waiting for the next one.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            Location location = result == null ? null : result.getLastLocation();
            if (location != null) {
                finishWithLocation(location);
            }
        }
    };

    @Override
    protected String[] getRequiredPermissions() {
        return new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside does not dismiss the dialog, so it ends only through a fix, Cancel,
        // back or a permission denial.
        setFinishOnTouchOutside(false);
    }

    @Override
    protected void onPermissionsGranted(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_capture_current_location);
        setTitle(R.string.capture_location_title);
        Button cancelButton = findViewById(R.id.captureLocationCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopListening();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // setNumUpdates(1) limits the request to a single update; the 5000 ms interval and 1000 ms
        // fastest interval only matter until that update arrives.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(5000)
                .setFastestInterval(1000)
                .setNumUpdates(1);
        // Delivering on the main looper runs the callback on the UI thread, where it can set the
        // result and finish.
        locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        listening = true;
    }

    @Override
    protected void onPermissionsDenied() {
        Toast.makeText(this, R.string.capture_location_permission_denied, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishWithLocation(Location location) {
        stopListening();
        // A late result that arrives after finishing has begun is dropped, so the result is set
        // only once.
        if (isFinishing()) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("location", location);
        // The pending action goes back only if the caller sent one.
        Serializable pendingAction = getIntent().getSerializableExtra("object");
        if (pendingAction != null) {
            data.putExtra("object", pendingAction);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void stopListening() {
        if (listening) {
            locationClient.removeLocationUpdates(locationCallback);
            listening = false;
        }
    }

    @Override
    protected void onDestroy() {
        stopListening();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        stopListening();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
