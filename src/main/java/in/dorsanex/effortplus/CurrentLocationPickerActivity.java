/*
 * Shows a Google map centred on the device's position and works in one of two modes, chosen by the
 * intent action. With "Current Location" it is a viewer that offers sharing and directions. With
 * any other action it is a sign-in or sign-out screen for work. Fused location fixes arrive in
 * onLocationChanged, which rebroadcasts them locally to CurrentLocationReceiver. The receiver
 * passes a fix on to onLocationReceived only while locationReady is false, and
 * restartLocationRequest clears that gate again. The sign-in button writes WorkRecord rows and can
 * take a front-camera picture, open a sign-in or sign-out form, or ask for a reason. Every path
 * ends in updateWorkingStateAndFinish, which flips the persisted "working" flag that decides the
 * next button label.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.x3.MessageSink;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.RecordRepository;
import in.dorsanex.effortplus.y3.WorkModeHelper;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.LocationEvent;
import in.dorsanex.effortplus.model.WorkRecord;
import in.dorsanex.effortplus.model.WorkShift;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CurrentLocationPickerActivity
        extends BaseActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        MessageSink,
        View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, OnMapReadyCallback
{

    /**
     * Set to this in onCreate, so anonymous listeners and AppUtils helpers get the activity as
     * their Context. pictureCallback also casts it back to Activity to work out the camera
     * rotation.
     */
    Context context;
    /**
     * Assigned only in onLocationReceived and only in "Current Location" mode. In pick mode it
     * stays null, so shareLocation shows a toast and both directions handlers return without doing
     * anything.
     */
    LatLng currentLatLng;
    LocationManager locationManager;

    ImageView userImageView;
    FrameLayout cameraPreviewLayout;
    private TextView providerDisabledTextView;
    private Button signInButton;
    private Button cancelButton;
    private Button directionsFromButton;
    private Button directionsToButton;
    private Button fetchMoreButton;
    private ImageView radiusImageView;

    /**
     * Persists WorkRecord rows. save(record, null) is called before a record's id is read, because
     * the id is stored under "startWorkForId" and passed to saveLocation.
     */
    RecordRepository recordRepository;
    /**
     * Receives the LocationEvent that onMapReady builds for the signed-in employee once the map is
     * available.
     */
    in.dorsanex.effortplus.y3.EventQueue recordSaver;
    in.dorsanex.effortplus.y3.EmployeeRepository dateTimeFormatter;
    PreferenceStore preferenceStore;

    /**
     * Latest accepted fix. It is null after restartLocationRequest until the next broadcast gets
     * through. It is passed to saveLocation, to the proximity checks and to the reason dialog.
     */
    private Location currentLocation;
    /**
     * Set to true by onLocationReceived once a provider rule is met. Nothing in this class sets it
     * back to false, so after the first good fix any later fix enables the sign-in button.
     */
    private boolean locationAvailable;
    private ProgressBar progressSpinner;
    private String imagePath;
    /**
     * Drives onCreateOptionsMenu: when true, the share item is shown and both directions buttons
     * are enabled. It becomes true only when a fix arrives in "Current Location" mode.
     */
    private boolean hasSelectedLocation;
    private GoogleMap googleMap;
    private boolean fetchMore;


    in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository;
    /**
     * The launching intent's action. A case-insensitive match with "Current Location" selects
     * viewer mode everywhere in this class. Null or any other value selects pick or sign-in mode.
     */
    private String action;

    /**
     * Static; onDestroy disconnects and clears it, so the next instance of this screen builds its
     * own.
     */
    public static GoogleApiClient googleApiClient;

    private ImageView atmImageView;
    private ImageView companyImageView;
    private ImageView hospitalImageView;
    private ImageView theaterImageView;
    private ImageView restaurantImageView;
    /**
     * Maps each entry of placeTypes to whether it is selected. onCreate fills it from the stored
     * pipe-separated list, and onClick flips an entry after updateSelectedPlaces has read its old
     * value.
     */
    private HashMap<String, Boolean> placeSelection;
    /**
     * Pipe-separated selected place types, mirrored to the "selectedPlacesForSearch" preference,
     * for example "atm|hospital".
     */
    private String selectedPlaces;
    private CardView cardView;
    private String[] placeTypes;
    private String[] placeTypeNames;

    /**
     * Zoom level for animateToLocation. It stays at 0 until onMapReady sets it to 12, and
     * animateToLocation does nothing before the map exists anyway.
     */
    int zoom = 0;

    /**
     * Set by detectFrontCamera. openCamera clears it when opening fails. releaseCamera only acts
     * while it is true, and both picture-taking branches require it together with a non-null
     * camera.
     */
    boolean hasFrontCamera = false;
    int frontCameraId = 0;

    private CameraPreview cameraPreview;
    private Camera camera;
    /**
     * Work record being signed in. It is created in the sign-in click handler or in
     * onActivityResult, and pictureCallback later adds the image path to it.
     */
    private WorkRecord workRecord;
    /**
     * Holds the decoded and rotated picture. pictureCallback decodes only while it is null and
     * resets it after a routed capture. The "cancel" message also clears it, so a retry decodes a
     * fresh frame.
     */
    private Bitmap capturedBitmap;

    /**
     * Shared by every instance. onConnected hands it to FusedLocationApi with this activity as the
     * listener.
     */
    private static final LocationRequest locationRequest = createLocationRequest();
    /**
     * Cleared whenever the place types, the radius or the job, customer and work filters change,
     * so results fetched under old settings are dropped.
     */
    List<HashMap<String, String>> placeResults = null;
    private boolean jobVisible;
    private boolean customerVisible;
    private boolean workVisible;
    private boolean captureImageAtStart;
    /**
     * Copied into the work record via setPendingId only when non-zero. onRequestPermissionsResult
     * sets it to -1 when the permission is denied, and startCameraPreview sets it to -2 when there
     * is no front camera.
     */
    private long pendingId = 0;
    private CurrentLocationReceiver currentLocationReceiver;
    private Toolbar toolbar;

    /**
     * Asks for high-accuracy fixes about every 5 seconds (5 * 1000 ms). It also accepts fixes from
     * other requesters as often as every 16 ms.
     */
    private static LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(5 * 1000);
        locationRequest.setFastestInterval(16);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return locationRequest;
    }
    private MessageSink messageSink;
    /**
     * Gate for CurrentLocationReceiver. While false, the next broadcast fix is accepted and the
     * flag flips back to true. onCreate and restartLocationRequest set it to false. The options
     * menu shows the progress spinner and hides refresh while it is false.
     */
    private boolean locationReady = true;
    /**
     * Reset to null when a new radius is set.
     */
    private String nearbySearchKey;

    public CurrentLocationPickerActivity() {
        new ArrayList<>();
        new HashMap<>();
    }

    /**
     * Moves the camera instantly with moveCamera, not with an animation. It is a no-op until
     * onMapReady has stored the map or when no position is given.
     */
    private void animateToLocation(final LatLng newLatLng) {
        if (googleMap == null) {
            return;
        }
        if (newLatLng == null) {
            return;
        }

        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(newLatLng, zoom);
        googleMap.moveCamera(cu);
    }

    /**
     * Registered in onCreate for the local "currentLocation" action and unregistered in onDestroy.
     * Because of the locationReady gate, each restartLocationRequest lets exactly one fix through.
     * Later fixes are ignored until the gate is cleared again.
     */
    private class CurrentLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!locationReady) {

                locationReady = true;
                Location location = intent.getParcelableExtra("location");
                onLocationReceived(location);
            }
        }
    }


    /**
     * Updates the stored pipe-separated list for one place type using its state before the click,
     * then clears cached results. Precondition: type must be a key of placeSelection, because its
     * Boolean value is unboxed. It only runs when more than one place type name is configured.
     */
    private void updateSelectedPlaces(String type) {
        if (placeTypeNames != null && placeTypeNames.length > 1) {
            String selectedPlacesKey = "selectedPlacesForSearch";
            selectedPlaces = preferenceStore.getString(selectedPlacesKey);
            if (!TextUtils.isEmpty(type)) {
                // Not currently selected means the click selects it, so the type is appended.
                // Example: the stored value "atm" becomes "atm|hospital", and an empty value
                // becomes just "hospital".
                if (placeSelection != null && !placeSelection.get(type)) {
                    if (!TextUtils.isEmpty(selectedPlaces)) {
                        selectedPlaces = selectedPlaces + "|" + type;
                    } else {
                        selectedPlaces = type;
                    }

                } else {
                    if (!TextUtils.isEmpty(selectedPlaces)) {
                        // Removal example with "atm|hospital|restaurant" and the type "hospital":
                        // the first replace gives "atm|restaurant" and the next two find nothing.
                        // The "|null" replace strips any literal "null" entries.
                        selectedPlaces = selectedPlaces.replace("|" + type, "");
                        selectedPlaces = selectedPlaces.replace(type, "");
                        selectedPlaces = selectedPlaces.replace("|null", "");
                    }
                }

                if (placeResults != null) {
                    placeResults.clear();
                }


            }
            // Written back even when type is empty, so the preference ends up holding whatever
            // value was just read.
            preferenceStore.putString(selectedPlacesKey, selectedPlaces);
        }

    }

    /**
     * Forces a fresh fix: it disables sign-in, forgets the current location and reopens the
     * receiver gate. Invalidating the menu makes onCreateOptionsMenu show the spinner and hide
     * refresh until the next fix arrives.
     */
    private void restartLocationRequest() {
        signInButton.setEnabled(false);
        currentLocation = null;
        locationReady = false;
        supportInvalidateOptionsMenu();
    }

    /**
     * Called once the map fragment has its map. The map is needed for the marker and for camera
     * moves, which are skipped until then. When an employee is found for the stored id, it also
     * queues a LocationEvent for that employee with the current time.
     */
    @Override
    @SuppressLint({"MissingPermission"})
    public void onMapReady(GoogleMap googleMapParam) {
        googleMap = googleMapParam;
        if (googleMap == null) {
            Toast.makeText(this, "Failed to get map object.", Toast.LENGTH_LONG).show();
        } else {
            Employee employee = dateTimeFormatter.getEmployee(preferenceStore.getEmployeeId());
            if (employee != null) {
                Date eventTime = Calendar.getInstance().getTime();

                LocationEvent locationEvent = AppUtils.createLocationEvent(
                        employee.getServerId(),
                        employee.getCompanyId(), 2, eventTime);
                recordSaver.enqueue(locationEvent);

            }
            // The blue my-location layer needs a location permission at run time. The lint warning
            // about it is suppressed on this method.
            googleMap.setMyLocationEnabled(true);
            // Fixes of the city-level zoom 12 are used from now on. Any fix handled before this
            // point moved nothing, because the map was still null.
            zoom = 12;
            progressSpinner.setVisibility(View.GONE);
        }
    }


    /**
     * Only runs when a front camera was found. Nulling the field makes startCameraPreview reopen
     * the camera on the next resume.
     */
    private void releaseCamera() {
        if (hasFrontCamera) {
            if (camera != null) {
                camera.release();        // release the camera for other applications
                camera = null;
            }
        }
    }

    /**
     * The client is static. It is built once with the location API and this activity as its
     * callbacks, and reused while it exists. connect is skipped when it is already connected or
     * connecting, so repeated calls do not start a second connection. onConnected then requests
     * updates.
     */
    private void connectGoogleApi() {
        if (googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getApplicationContext());
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            googleApiClient = builder.build();
        }

        if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    /**
     * Appends "lat,lng" to the location_share_url string and offers the result through a
     * text/plain send chooser. currentLatLng is only set in "Current Location" mode, so elsewhere
     * this shows a toast.
     */
    private void shareLocation() {
        if (currentLatLng != null) {
            String shareLocationMessage;
            String baseUrl = getResources().getString(R.string.location_share_url);
            shareLocationMessage = baseUrl + currentLatLng.latitude + "," + currentLatLng.longitude;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Location");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareLocationMessage);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
        } else {
            Toast.makeText(getApplicationContext(), "No location is selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user pick a nearby-search radius from 5 to 50 in steps of 5. The choice is stored
     * as text under "setRadiusForNearbyPlaces". Touching outside does not close the dialog; only
     * the Set or Cancel buttons do.
     */
    private void showRadiusDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.custom_dialog_for_set_radius, null);
        TextView dialogTitleTextView = layout.findViewById(R.id.dialogTitle);
        dialogTitleTextView.setText("Set Radius");
        LinearLayout radiusLayout = layout.findViewById(R.id.radiusLayout);
        Button setRadiusButon = layout.findViewById(R.id.setRadiusButton);
        Button cancelButton = layout.findViewById(R.id.cancelButton);
        setButtonTextTheme(cancelButton);
        Spinner radiusSpinner = layout.findViewById(R.id.radiusSpinner);
        AppUtils.styleFieldView(radiusLayout, radiusSpinner, context);
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add("5");
        arrayList.add("10");
        arrayList.add("15");
        arrayList.add("20");
        arrayList.add("25");
        arrayList.add("30");
        arrayList.add("35");
        arrayList.add("40");
        arrayList.add("45");
        arrayList.add("50");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        radiusSpinner.setAdapter(dataAdapter);
        String preferenceKey = "setRadiusForNearbyPlaces";
        String radius = preferenceStore.getString(preferenceKey, null);
        // Preselects the stored value by looking up its position in the same list. For example, a
        // stored "15" selects index 2.
        if (!TextUtils.isEmpty(radius)) {
            radiusSpinner.setSelection(arrayList.indexOf(preferenceStore.getString(preferenceKey, null)));
        }

        setRadiusButon.setText("Set");
        cancelButton.setText("Cancel");
        setRadiusButon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String preferenceKey = "setRadiusForNearbyPlaces";
                // Saving a new radius makes cached results stale, so it also clears placeResults
                // and resets nearbySearchKey.
                preferenceStore.putString(preferenceKey, radiusSpinner.getSelectedItem().toString());
                if (placeResults != null) {
                    placeResults.clear();
                }
                nearbySearchKey = null;
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setView(layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Handles one accepted fix. It stores the fix, decides whether providers allow sign-in, then
     * either marks the location as selected ("Current Location" mode) or moves the single marker
     * there. After that it recentres the map and enables sign-in once a location is available.
     */
    private void onLocationReceived(Location location) {
        currentLocation = location;

        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // Rules are checked in order. If GPS is mandatory, GPS being on is enough. If
        // network-or-GPS is allowed, either one is enough. Otherwise both must be on. If none
        // applies, the warning text stays visible and locationAvailable keeps its old value.
        if (AppUtils.isGpsMandatory(preferenceStore) && isGPSEnabled) {
            locationAvailable = true;
            providerDisabledTextView.setVisibility(View.GONE);
        } else if (AppUtils.isNetworkOrGpsAllowed(preferenceStore) && (isNetworkEnabled || isGPSEnabled)) {
            locationAvailable = true;
            providerDisabledTextView.setVisibility(View.GONE);
        } else if (isNetworkEnabled && isGPSEnabled) {
            locationAvailable = true;
            providerDisabledTextView.setVisibility(View.GONE);
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // In viewer mode no marker is drawn, because the my-location layer already shows the
        // position. The menu is invalidated so share and directions become enabled.
        if (!TextUtils.isEmpty(action) && "Current Location".equalsIgnoreCase(action)) {
            hasSelectedLocation = true;
            currentLatLng = latLng;
            supportInvalidateOptionsMenu();
        } else {
            updateMarker(latLng);
        }
        animateToLocation(latLng);
        supportInvalidateOptionsMenu();
        // This is the only place in the fix path that re-enables sign-in, after
        // restartLocationRequest or the initial preference check disabled it.
        if (location != null && locationAvailable) {
            signInButton.setEnabled(true);
        }
    }

    // Flips the stored working flag, schedules the shift alarm after signing in and closes the picker.
    private void updateWorkingStateAndFinish() {
        boolean working = preferenceStore.getBoolean("working", false);
        boolean recordFromServer = preferenceStore.getBoolean("signInSignOutRecordFromServer", false);
        String falseValue = "false";
        // With a server-sourced record the flag is rewritten unchanged. Otherwise it is toggled: a
        // stored false becomes "true" after signing in, and true becomes "false" after signing
        // out. The value is written as text and read back with getBoolean.
        if (recordFromServer) {
            preferenceStore.putString("working", working ? "true" : falseValue);
        } else {
            preferenceStore.putString("working", !working ? "true" : falseValue);
        }
        // Only a sign-in leaves "working" true, so only then is the end of today's shift
        // scheduled.
        if (preferenceStore.getBoolean("working", false)) {
            // Calendar.DAY_OF_WEEK counts from Sunday as 1 to Saturday as 7, and WorkModeHelper
            // looks up the shift for that day. Nothing is scheduled when there is no shift or no
            // end time.
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            WorkShift workShift = WorkModeHelper.getInstance(getApplicationContext()).getShiftForDay(dayOfWeek);
            if (workShift != null && workShift.getEndTime() != null) {
                AppUtils.scheduleWorkEnd(context, workShift.getEndTime().getTime());
            }
        }
        finish();
    }

    /**
     * Keeps at most one marker on the map. Its title shows latitude and longitude on two lines.
     */
    private void updateMarker(LatLng latLng) {
        if (googleMap == null) {
            return;
        }
        if (latLng != null) {
            // clear removes every marker and overlay, so markers never pile up across fixes.
            googleMap.clear();
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title(latLng.latitude + " ,\n " + latLng.longitude);
            markerOptions.position(latLng);
            googleMap.addMarker(markerOptions);
        }
    }

    /**
     * Checks out the checked-in customer on stop work when that setting is on. With proximity
     * checking on and the user not near the customer, it returns without checking out, unless
     * forceCustomerCheckOut is set. In that case it checks out with the force flag.
     */
    private void autoCheckOutCustomer() {
        Long checkInCustomerId = preferenceStore.getLong("checkInCustomer");
        if (preferenceStore.getBoolean("autoCheckOutCustomerOnStopWork", false) && checkInCustomerId != null) {
            boolean forceCheckOut = false;
            //if enable proximity for checkout is enabled don't check out customer if proxmity not satisfied
            if (preferenceStore.getBoolean("enableProximityForCustomerCheckOut", false)) {
                if (!AppUtils.isNearCustomer(context, currentLocation, checkInCustomerId)) {
                    if (preferenceStore.getBoolean("forceCustomerCheckOut", false)) {
                        forceCheckOut = true;
                    } else {
                        return;
                    }
                }
            }
            AppUtils.checkOutCustomer(getApplicationContext(), null, false,forceCheckOut);
        }
    }

    /**
     * Scans every camera and records the index of a front-facing one. If there are several, the
     * last one found wins. Each candidate is opened and released straight away, so a camera that
     * cannot be opened throws, and the catch marks no front camera.
     */
    private void detectFrontCamera() {
        try {
            if (Build.VERSION.SDK_INT >= 9)
            {
                System.out.println("num of cameras " + Camera.getNumberOfCameras());
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++)
                {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        System.out.println("has front cam");
                        Camera cam = Camera.open(i);
                        hasFrontCamera = true;
                        frontCameraId = i;
                        cam.release();
                    }
                }
            }
        } catch (Exception ex) {
            hasFrontCamera = false;
        }
    }

    /**
     * Returns null instead of throwing when the camera cannot be opened, for example while another
     * app holds it. It also clears hasFrontCamera, so the sign-in handler skips capture.
     */
    private Camera openCamera(int frontCameraId) {

        Camera camera = null;
        try {
            camera = Camera.open(frontCameraId);
        } catch (Exception ex) {
            hasFrontCamera = false;
        }
        return camera;
    }

    /**
     * Runs after takePicture. It decodes and rotates the frame, writes it as a PNG to imagePath,
     * then overwrites that file with a copy stamped with the time. It stores the path on
     * workRecord and then routes the same way the sign-in handler does: sign-in form, reason
     * dialog, or file transfer and finish.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {


        public void onPictureTaken(byte[] data, Camera camera) {

            // A bitmap left from an earlier capture is reused rather than decoded again. The
            // "cancel" message and the routed paths below reset it to null.
            if (capturedBitmap == null) {
                try {
                    capturedBitmap = AppUtils.decodeBitmap(data, context);
                    Matrix matrix = new Matrix();
                    // The front-camera rotation is offset by 360 in landscape and by 180 in
                    // portrait. For example, with a rotation of 90 the matrix turns 450 degrees
                    // (the same as 90) in landscape and 270 in portrait.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        matrix.postRotate(
                                AppUtils.getCameraRotation((Activity) context,
                                        Camera.CameraInfo.CAMERA_FACING_FRONT,
                                        camera) + 360);
                    } else {
                        matrix.postRotate(
                                AppUtils.getCameraRotation((Activity) context,
                                        Camera.CameraInfo.CAMERA_FACING_FRONT,
                                        camera) + 180);
                    }

                    // Builds a new bitmap from the full source with the rotation applied. The true
                    // argument asks for filtered sampling.
                    capturedBitmap = Bitmap.createBitmap(
                            capturedBitmap,
                            0,
                            0,
                            capturedBitmap.getWidth(),
                            capturedBitmap.getHeight(),
                            matrix,
                            true);
                } catch (Exception ex)

                {
                }
            }


            // Without storage permission the callback stops here, and the record keeps no image
            // path.
            if (!AppUtils.hasStoragePermission(CurrentLocationPickerActivity.this, true)) {
                return;
            }
            AppUtils.prepareStorage(getApplicationContext());
            File pictureFile = new File(imagePath);
            // Creates the parent folder, the app-named directory under external storage, when it
            // does not exist yet.
            File file = new File(pictureFile.getParent());
            if (!file.exists()) {
                file.mkdirs();
            }
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(CurrentLocationPickerActivity.this,
                        "in.dorsanex.effortplus.fileprovider", pictureFile);
            } else {
                fileUri = Uri.fromFile(pictureFile);

            }
            try {

                // A content URI's path is not a file path: the picture goes to the file itself.
                File image = pictureFile;
                // PNG is lossless, so Bitmap.compress ignores the quality argument of 90. This
                // first write saves the unstamped image.
                FileOutputStream fout = new FileOutputStream(image);
                capturedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
                fout.flush();
                fout.close();
                // A mutable ARGB_8888 copy is needed, because Canvas can only draw on a mutable
                // bitmap.
                Bitmap mutableBitmap = capturedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(mutableBitmap);
                Paint paint = new Paint();
                paint.setTextSize(15f);
                paint.setColor(Color.RED);
                canvas.drawBitmap(capturedBitmap, 0, 0, null);
                float textHeight = paint.measureText("yY");
                // Draws the current timestamp in red 15-pixel text near the top-left corner,
                // offset by the measured width of "yY" plus 15.
                canvas.drawText(AppUtils.getCurrentTimestamp() + "", 20f, textHeight + 15f, paint);
                try {
                    // Overwrites the unstamped file at the same path with the stamped image. A
                    // FileNotFoundException here is swallowed, and the unstamped file stays in
                    // place.
                    FileOutputStream stampedOut = new FileOutputStream(new File(imagePath));
                    mutableBitmap.compress(
                            Bitmap.CompressFormat.PNG,
                            100,
                            stampedOut);
                    stampedOut.flush();
                    stampedOut.close();
                } catch (FileNotFoundException ex) {
                }
                // Saving after the file write lets the record carry the path of an image that
                // already exists.
                workRecord.setImagePath(imagePath);
                recordRepository.save(workRecord, null);


                //if show form is enabled start form activity with workrecord id
                int reasonCollectionPoint = preferenceStore.getInt("startWorkReasonRequired", 0);
                boolean signInActivityVisible = preferenceStore.getBoolean("signInActivitiyVisibility", false);
                int formOnSignInSignOut = preferenceStore.getInt("formOnSignInSignOut", 0);
                String formUniqueId = preferenceStore.getString("signInFormSpecUniqueId", "");
                Long formId = formSpecRepository.getFormSpecId(formUniqueId);


                // Either a start-work reason or a sign-in form makes the capture continue into
                // that step instead of finishing straight away. The form wins when it is visible,
                // enabled (value 1) and resolves to a form spec id.
                if ((reasonCollectionPoint == 1) || (signInActivityVisible && (formOnSignInSignOut == 1))) {
                    if (signInActivityVisible && (formOnSignInSignOut == 1 && formId != null)) {
                        Intent intent;
                        if (preferenceStore.isAdvancedFormsEnabled()) {
                            intent = AdvancedFormActivity.formIntentForAction(
                                    context,
                                    formId,
                                    FormHost.FormType.FILL_SIGN_IN_FORM
                            );
                        } else {
                            intent = FormActivity.createSignInOutIntent(context, formId, true);
                        }

                        // Request code 1 routes the form's result to onActivityResult. On
                        // RESULT_OK that creates and starts the work record.
                        startActivityForResult(intent, 1);
                    } else {

                        // The dialog calls back into showMessage. "performStartWorkUpdate"
                        // finishes the sign-in and "cancel" restores the camera. The return leaves
                        // capturedBitmap set until one of those arrives.
                        AppUtils.showWorkReasonDialog(context, messageSink, "performStartWorkUpdate", currentLocation,  workRecord.getId(), pendingId, imagePath);
                        return;
                    }

                } else {
                    // This is the direct sign-in path, where the record already has its start
                    // time. It uploads pending files when it can, then flips the working flag and
                    // closes the screen.
                    startFileTransferIfNeeded();
                    updateWorkingStateAndFinish();
                }
                capturedBitmap = null;
            } catch (Exception e) {
                // Any failure while writing or routing re-enables the button, so the user can
                // capture again.
                Toast.makeText(getApplicationContext(), "Image captured failed.Please try again", Toast.LENGTH_SHORT).show();
                signInButton.setEnabled(true);
            }
        }
    };

    /**
     * Returns true when the network and storage permission allow a transfer and the background
     * transfer service is already running or has just been started. Otherwise it returns false.
     * prepareFileTransfer runs on every call.
     */
    public boolean startFileTransferIfNeeded() {
        AppUtils.prepareFileTransfer(getApplicationContext());
        boolean transferFile = false;
        if (AppUtils.isNetworkAvailable(getApplicationContext()) && AppUtils.hasStoragePermission(getApplicationContext(), false)) {
            transferFile = true;
        }
        if (transferFile) {
            if (AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService")) {
                return true;   // already running
            }
            Intent service = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
            BackgroundFileTransferService.start(getApplicationContext(), service);
            return true;
        }
        return false;
    }

    /**
     * Only RESULT_OK continues. Any other result, such as a backed-out form, re-enables sign-in so
     * the user can try again. Request 1 is the sign-in form and request 2 is the sign-out form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1:
                        // A new record replaces the one created on the click. Its id is stored
                        // under "startWorkForId", which the sign-out path later reads to set the
                        // stop time.
                        workRecord = new WorkRecord();
                        recordRepository.save(workRecord, null);
                        preferenceStore.putString("startWorkForId", workRecord.getId() + "");
                        AppUtils.saveLocation(context.getApplicationContext(), currentLocation, false, 50, null,workRecord.getId());
                        workRecord.setDirty(true);
                        workRecord.setStartTime(new Date());
                        // pendingId is copied only when non-zero. For example, -2 from a device
                        // without a front camera is recorded, while the default 0 is not.
                        if (pendingId != 0) {
                            workRecord.setPendingId(pendingId);
                        }
                        workRecord.setImagePath(imagePath);
                        recordRepository.save(workRecord, null);
                        updateWorkingStateAndFinish();
                        AppUtils.setRefreshRequired(getApplicationContext(),"MapActivity", true );
                        break;
                    // The sign-out record already got its stop time before the form opened, so
                    // only the flag flip and finish remain.
                    case 2:
                        updateWorkingStateAndFinish();
                        break;
                    default:
                        break;
                }
                break;
            default:
                signInButton.setEnabled(true);
                break;
        }
    }

    /**
     * Each place icon updates the stored list while its old state is still in placeSelection, then
     * flips that state and its icon. Finally it calls restartLocationRequest, so the next fix is
     * handled. Precondition: placeTypes has at least five entries, in the order atm, company,
     * hospital, theater, restaurant.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.atmImageView:
                updateSelectedPlaces(placeTypes[0]);
                if (placeSelection != null && placeSelection.get(placeTypes[0])) {
                    placeSelection.put(placeTypes[0], false);
                    atmImageView.setImageResource(R.drawable.ic_atm_unselected);
                } else {
                    placeSelection.put(placeTypes[0], true);
                    atmImageView.setImageResource(R.drawable.ic_atm_selected);
                }
                restartLocationRequest();
                break;
            case R.id.companyImageView:
                updateSelectedPlaces(placeTypes[1]);
                if (placeSelection != null && placeSelection.get(placeTypes[1])) {
                    placeSelection.put(placeTypes[1], false);
                    companyImageView.setImageResource(R.drawable.ic_moving_unselected);
                } else {
                    placeSelection.put(placeTypes[1], true);
                    companyImageView.setImageResource(R.drawable.ic_moving_selected);
                }
                restartLocationRequest();
                break;
            case R.id.hospitalImageView:
                updateSelectedPlaces(placeTypes[2]);
                if (placeSelection != null && placeSelection.get(placeTypes[2])) {
                    placeSelection.put(placeTypes[2], false);
                    hospitalImageView.setImageResource(R.drawable.ic_hospital_unselected);
                } else {
                    placeSelection.put(placeTypes[2], true);
                    hospitalImageView.setImageResource(R.drawable.ic_hospital_selected);
                }
                restartLocationRequest();
                break;
            case R.id.theaterImageView:
                updateSelectedPlaces(placeTypes[3]);
                if (placeSelection != null && placeSelection.get(placeTypes[3])) {
                    placeSelection.put(placeTypes[3], false);
                    theaterImageView.setImageResource(R.drawable.ic_film_unselected);
                } else {
                    placeSelection.put(placeTypes[3], true);
                    theaterImageView.setImageResource(R.drawable.ic_film_selected);
                }
                restartLocationRequest();
                break;
            case R.id.restaurantImageView:
                updateSelectedPlaces(placeTypes[4]);
                if (placeSelection != null && placeSelection.get(placeTypes[4])) {
                    placeSelection.put(placeTypes[4], false);
                    restaurantImageView.setImageResource(R.drawable.ic_restaurant_unselected);
                } else {
                    placeSelection.put(placeTypes[4], true);
                    restaurantImageView.setImageResource(R.drawable.ic_restaurant_selected);
                }
                restartLocationRequest();
                break;
            // The radius icon only opens the dialog. It does not restart the location request.
            case R.id.radiusImageView:
                showRadiusDialog();
                break;
        }
    }

    /**
     * Updates are requested only after the client is connected. Each fix arrives in
     * onLocationChanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }

    }

    /**
     * Wires the screen. It reads preferences and role flags, restores the place-type icons,
     * configures the mode from the intent action and sets the sign-in button label from "working".
     * It starts the map and the Google API connection. The sign-in click handler defined here
     * holds the whole sign-in and sign-out flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // messageSink is this same activity. It is handed to AppUtils.showWorkReasonDialog so the
        // dialog's outcome comes back through showMessage.
        context = this;
        messageSink = this;
        setContentView(R.layout.activity_current_location_picker);
        toolbar = findViewById(R.id.toolbar);
        progressSpinner = findViewById(R.id.progress_spinner);
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        EffortApplication.setCurrentActivityName(null);
        action = null;
        // Opens the receiver gate, so the first fix after connecting is accepted.
        locationReady = false;
        Intent intent = getIntent();
        action = intent.getAction();

        preferenceStore=PreferenceStore.getInstance(getApplicationContext());
        recordSaver = in.dorsanex.effortplus.y3.EventQueue.getInstance(getApplicationContext());
        dateTimeFormatter = in.dorsanex.effortplus.y3.EmployeeRepository.getInstance(getApplicationContext());
        // These getInstance calls keep no reference. They only obtain the shared instances.
        in.dorsanex.effortplus.db.JobStore.getInstance(getApplicationContext());
        in.dorsanex.effortplus.y3.CustomerRepository.getInstance(getApplicationContext());
        WorkRepository.getInstance(getApplicationContext());

        formSpecRepository = in.dorsanex.effortplus.y3.FormSpecRepository.getInstance(getApplicationContext());
        jobVisible = preferenceStore.getBoolean("label_job_visibility", true);
        customerVisible = preferenceStore.getBoolean("label_customer_visibility", true);
        workVisible = preferenceStore.getBoolean("label_job_visibility", true);
        captureImageAtStart = preferenceStore.getBoolean("captureImageAtStartWork", false);
        currentLocationReceiver = new CurrentLocationReceiver();
        // Registered before connectGoogleApi runs, so no rebroadcast fix can arrive before a
        // receiver exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(currentLocationReceiver, new IntentFilter("currentLocation"));
        boolean viewCustomer = preferenceStore.getBoolean("viewCustomer", true);
        boolean modifyCustomer = preferenceStore.getBoolean("modifyCustomer", true);
        boolean viewJob = preferenceStore.getBoolean("viewJob", true);
        boolean modifyJob = preferenceStore.getBoolean("modifyJob", true);
        boolean viewWork = preferenceStore.getBoolean("viewJob", true);
        boolean modifyWork = preferenceStore.getBoolean("modifyJob", true);
        preferenceStore.getBoolean("frontCameraCaptureSignature", true);

        // Each entity type is offered in the menu only if its label is visible and the user may
        // view or modify it. For example, a visible label with both viewJob and modifyJob false
        // hides jobs.
        jobVisible = jobVisible && (viewJob || modifyJob);
        workVisible = workVisible && (viewWork || modifyWork);
        customerVisible = customerVisible && (viewCustomer || modifyCustomer);

        // placeTypes holds the stored type keys and placeTypeNames their labels. The
        // place-selection logic only runs when more than one name is configured.
        placeTypes = getResources().getStringArray(R.array.place_type);
        placeTypeNames = getResources().getStringArray(R.array.place_type_name);
        signInButton = findViewById(R.id.signInButton);
        cancelButton = findViewById(R.id.cancelButton);
        userImageView = findViewById(R.id.userImage);
        cameraPreviewLayout = findViewById(R.id.camera_preview);
        cardView = findViewById(R.id.card_view);
        LinearLayout signInCaptureLayout = findViewById(R.id.signInCaptureLayout);

        setButtonTextTheme(cancelButton);
        providerDisabledTextView = findViewById(R.id.providerDisabledTextView);
        directionsFromButton = findViewById(R.id.directionsFromButton);
        directionsToButton = findViewById(R.id.directionsToButton);
        fetchMoreButton = findViewById(R.id.fetchMoreButton);
        atmImageView = findViewById(R.id.atmImageView);
        companyImageView = findViewById(R.id.companyImageView);
        hospitalImageView = findViewById(R.id.hospitalImageView);
        theaterImageView = findViewById(R.id.theaterImageView);
        restaurantImageView = findViewById(R.id.restaurantImageView);
        radiusImageView = findViewById(R.id.radiusImageView);
        LinearLayout typesLayout = findViewById(R.id.typesLayout);
        // The place-type row starts hidden. Its listeners and icons are still set up below.
        typesLayout.setVisibility(View.GONE);

        atmImageView.setOnClickListener(this);
        companyImageView.setOnClickListener(this);
        hospitalImageView.setOnClickListener(this);
        theaterImageView.setOnClickListener(this);
        restaurantImageView.setOnClickListener(this);
        radiusImageView.setOnClickListener(this);
        placeSelection = new HashMap<>();
        if (placeTypeNames != null && placeTypeNames.length > 1) {
            String keyForPlaces = "selectedPlacesForSearch";
            selectedPlaces = preferenceStore.getString(keyForPlaces);
            for (int i = 0; i < placeTypes.length; i++) {
                if (!TextUtils.isEmpty(selectedPlaces)) {
                    // A substring test against the stored list. For example, "atm|hospital" marks
                    // atm and hospital as selected and the rest as unselected.
                    if (selectedPlaces.contains(placeTypes[i])) {
                        placeSelection.put(placeTypes[i], true);
                    } else {
                        placeSelection.put(placeTypes[i], false);
                    }
                } else {
                    placeSelection.put(placeTypes[i], false);
                }
            }
            if (placeSelection.get(placeTypes[0])) {
                atmImageView.setImageResource(R.drawable.ic_atm_selected);
            } else {
                atmImageView.setImageResource(R.drawable.ic_atm_unselected);
            }
            if (placeSelection.get(placeTypes[1])) {
                companyImageView.setImageResource(R.drawable.ic_moving_selected);
            } else {
                companyImageView.setImageResource(R.drawable.ic_moving_unselected);
            }
            if (placeSelection.get(placeTypes[2])) {
                hospitalImageView.setImageResource(R.drawable.ic_hospital_selected);
            } else {
                hospitalImageView.setImageResource(R.drawable.ic_hospital_unselected);
            }
            if (placeSelection.get(placeTypes[3])) {
                theaterImageView.setImageResource(R.drawable.ic_film_selected);
            } else {
                theaterImageView.setImageResource(R.drawable.ic_film_unselected);
            }
            if (placeSelection.get(placeTypes[4])) {
                restaurantImageView.setImageResource(R.drawable.ic_restaurant_selected);
            } else {
                restaurantImageView.setImageResource(R.drawable.ic_restaurant_unselected);
            }
            radiusImageView.setImageResource(R.drawable.ic_radius_selected);


        }
        AppUtils.setupProvider(EffortProvider.AUTHORITY, context);

        // The map fragment must exist in the layout, because getMapAsync is called on it without a
        // null check.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        recordRepository = RecordRepository.getInstance(getApplicationContext());
        in.dorsanex.effortplus.y3.DatabaseHelper.getInstance(getApplicationContext());
        hasSelectedLocation = false;
        // Viewer mode hides the sign-in controls and the camera, and shows the card. Pick mode
        // hides the directions buttons.
        if (!TextUtils.isEmpty(action) && "Current Location".equalsIgnoreCase(action)) {
            actionBar.setTitle("Current location");
            userImageView.setVisibility(View.GONE);
            cameraPreviewLayout.setVisibility(View.GONE);
            signInButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            cardView.setVisibility(View.VISIBLE);
            fetchMoreButton.setVisibility(View.VISIBLE);
        } else {
            actionBar.setTitle("Pick location");
            directionsFromButton.setVisibility(View.GONE);
            directionsToButton.setVisibility(View.GONE);
            fetchMoreButton.setVisibility(View.GONE);
        }
        // onMapReady arrives later on the main thread. Until then, camera moves and markers are
        // skipped.
        mapFragment.getMapAsync(this);

        // When sign-in is not allowed, the button starts disabled. onLocationReceived can still
        // enable it once a fix and a provider are available.
        if (!AppUtils.isSignInAllowed(preferenceStore)) {
            signInButton.setEnabled(false);
        }
        // Signing out needs no picture, so the image and camera views are hidden when already
        // working.
        boolean working = preferenceStore.getBoolean("working", false);
        if (working) {
            userImageView.setVisibility(View.GONE);
            cameraPreviewLayout.setVisibility(View.GONE);
            signInButton.setText("Sign Out");

        } else {
            signInButton.setText("Sign In");
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The warning text depends on the provider rules and on whether the user is working or in
        // viewer mode. It stays visible until onLocationReceived hides it.
        if (!isGPSEnabled && AppUtils.isGpsMandatory(preferenceStore)) {
            if (working) {
                providerDisabledTextView.setText("Please turn on gps to signout");
            } else {
                if (!TextUtils.isEmpty(action) && "Current Location".equalsIgnoreCase(action)) {
                    providerDisabledTextView.setText("Please turn on gps");
                } else {
                    providerDisabledTextView.setText("Please turn on gps to signin");
                }
            }
        } else {
            if ((!isGPSEnabled) && (!isNetworkEnabled)) {
                providerDisabledTextView.setText("Please turn on location services");
            } else {
                providerDisabledTextView.setVisibility(View.GONE);
            }
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Disables the button, applies the optional work-location check and then branches on
        // "working". Sign-out stamps the stop time and may open the sign-out form. Sign-in creates
        // a record, then takes a picture, opens a form, asks for a reason or finishes. Every early
        // exit re-enables the button.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean working = preferenceStore.getBoolean("working", false);
                signInButton.setEnabled(false);
                boolean nearWorkLocationMandatoryCheck = preferenceStore.getBoolean("nearWorkLocationMandatoryCheck", false);
                in.dorsanex.effortplus.y3.EmployeeRepository dateTimeFormatter = in.dorsanex.effortplus.y3.EmployeeRepository.getInstance(context);

                signInButton.setEnabled(false);

                // When the work-location check is mandatory, an employee with no stored work
                // coordinates cannot sign in or out.
                if (nearWorkLocationMandatoryCheck) {
                    Employee currentEmp = dateTimeFormatter.getEmployee(preferenceStore.getLong("employeeId", 0l));
                    //check is work location of current employee is null
                    if (currentEmp == null || currentEmp.getWorkLatitude() == null || currentEmp.getWorkLongitude() == null) {
                        Toast.makeText(context, "Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
                        signInButton.setEnabled(true);
                        return;
                    } else {
                        //check for enable check for work work location if enabled check is employee near work location  or not
                        int radiusInKm = preferenceStore.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);
                        boolean isNearWorkLocation = true;
                        // With no current fix the distance check is skipped and the action is
                        // allowed. The radius comes from
                        // "defaultNearWorkLocationMandatoryCheckRadius" and defaults to 0.
                        if (currentLocation != null) {
                            LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                            isNearWorkLocation = AppUtils.isNearWorkLocation(context, radiusInKm, currentLatLng);
                            if (!isNearWorkLocation) {
                                Toast.makeText(getApplicationContext(), "You are not near your work location, cannot " + (working ? "sign out" : "sign in"), Toast.LENGTH_SHORT).show();
                                signInButton.setEnabled(true);
                                return;
                            }
                        }
                    }
                }
                AppUtils.logEvent("actionClick", "signIn","From current location picker", getClass().getSimpleName());
                // Re-read from preferences. This is the same flag as the local variable above.
                if (preferenceStore.getBoolean("working", false)) {
                    Long workId = preferenceStore.getLong("startWorkForId", 0l);
                    // Falls back to a new record when the stored id has no row, so a stop time is
                    // always saved.
                    WorkRecord workRecord = recordRepository.getWorkRecord(workId);
                    if (workRecord == null) {
                        workRecord = new WorkRecord();
                    }
                    workRecord.setDirty(true);
                    workRecord.setStopTime(new Date());
                    recordRepository.save(workRecord, null);
                    // Sign-out passes 60 where sign-in passes 50, and both are tied to the
                    // record's id.
                    AppUtils.saveLocation(context.getApplicationContext(), currentLocation, false, 60, null,workRecord.getId());
                    Long customerId = preferenceStore.getLong("checkInCustomer");
                    if (preferenceStore.getBoolean("autoCheckOutCustomerOnStopWork", false) && customerId != null) {
                        autoCheckOutCustomer();
                    }

                    boolean signOutActivityVisible = preferenceStore.getBoolean("signOutActivitiyVisibility", false);
                    int formOnSignInSignOut = preferenceStore.getInt("formOnSignInSignOut", 0);
                    String formUniqueId = preferenceStore.getString("signOutFormSpecUniqueId", "");
                    Long formId = formSpecRepository.getFormSpecId(formUniqueId);
                    // The sign-out form opens only when it is visible, enabled (value 1) and
                    // found. Otherwise the screen finishes immediately.
                    if (signOutActivityVisible && (formOnSignInSignOut == 1 && formId != null)) {
                        Intent intent;
                        if (preferenceStore.isAdvancedFormsEnabled()) {
                            intent = AdvancedFormActivity.formIntentForAction(
                                    context,
                                    formId,
                                    FormHost.FormType.FILL_SIGN_OUT_FORM
                            );
                        } else {
                            intent = FormActivity.createSignInOutIntent(context, formId, false);
                        }
                        startActivityForResult(intent, 2);
                    } else {
                        updateWorkingStateAndFinish();
                    }

                } else {
                    boolean signInActivityVisible = preferenceStore.getBoolean("signInActivitiyVisibility", false);
                    int formOnSignInSignOut = preferenceStore.getInt("formOnSignInSignOut", 0);
                    int reasonCollectionPoint = preferenceStore.getInt("startWorkReasonRequired", 0);
                    // The record is saved first so it has an id. That id goes to "startWorkForId"
                    // and to the reason dialog. On this path the start time is not set here.
                    workRecord = new WorkRecord();
                    recordRepository.save(workRecord, null);
                    preferenceStore.putString("startWorkForId", workRecord.getId() + "");
                    if ((reasonCollectionPoint == 1) || (signInActivityVisible && (formOnSignInSignOut == 1))) {

                        Long formId;
                        String formUniqueId;
                        Intent intent = null;
                        formUniqueId = preferenceStore.getString("signInFormSpecUniqueId", "");
                        formId = formSpecRepository.getFormSpecId(formUniqueId);

                        // When capture is required and possible, the picture comes first.
                        // pictureCallback then chooses between the form and the reason dialog.
                        if (captureImageAtStart && hasFrontCamera && camera != null) {

                            // File name pattern: external storage, then the app name folder, then
                            // "signin-" plus the timestamp and ".png".
                            imagePath = Environment.getExternalStorageDirectory() + "/"
                                    + context.getString(R.string.app_name) + "/" + "signin-" + AppUtils.getCurrentTimestamp() + ".png";
                            try {
                                // takePicture needs an active preview. It is asynchronous, so
                                // routing continues later in pictureCallback.
                                camera.startPreview();
                                camera.takePicture(null, null, pictureCallback);
                            } catch (RuntimeException ex) {
                                Toast.makeText(getApplicationContext(), "Image captured failed.Please try again", Toast.LENGTH_SHORT).show();
                                signInButton.setEnabled(true);
                            }
                        } else {


                            // Request 1 leads to onActivityResult, which creates and starts the
                            // record on RESULT_OK.
                            if (signInActivityVisible && (formOnSignInSignOut == 1 && formId != null)) {
                                if (preferenceStore.isAdvancedFormsEnabled()) {
                                    intent = AdvancedFormActivity.formIntentForAction(
                                            context,
                                            formId,
                                            FormHost.FormType.FILL_SIGN_IN_FORM
                                    );

                                } else {
                                    intent = FormActivity.createSignInOutIntent(context, formId, true);
                                }


                                startActivityForResult(intent, 1);
                            } else {
                                // imagePath is still null here unless an earlier capture set it.
                                AppUtils.showWorkReasonDialog(context, messageSink, "performStartWorkUpdate", currentLocation, workRecord.getId(), pendingId,  imagePath);
                            }
                        }
                    } else {
                        // This is the direct sign-in path. The location and start time are saved
                        // before any picture, so the record is complete even if capture fails.
                        AppUtils.saveLocation(context.getApplicationContext(), currentLocation, false, 50, null,workRecord.getId());
                        workRecord.setDirty(true);
                        workRecord.setStartTime(new Date());
                        if (pendingId != 0) {
                            workRecord.setPendingId(pendingId);
                        }
                        recordRepository.save(workRecord, null);
                        // Without capture the screen finishes at once. With capture,
                        // pictureCallback finishes it after saving the image.
                        if (captureImageAtStart && hasFrontCamera && camera != null) {

                            imagePath = Environment.getExternalStorageDirectory() + "/"
                                    + context.getString(R.string.app_name) + "/" + "signin-" + AppUtils.getCurrentTimestamp() + ".png";
                            try {
                                camera.startPreview();
                                camera.takePicture(null, null, pictureCallback);
                            } catch (RuntimeException ex) {
                                Toast.makeText(getApplicationContext(), "Image captured failed.Please try again", Toast.LENGTH_SHORT).show();
                                signInButton.setEnabled(true);
                            }
                        } else {
                            updateWorkingStateAndFinish();
                        }
                        // Runs right after the picture is requested, before pictureCallback, so
                        // the map screen is marked for refresh either way.
                        AppUtils.setRefreshRequired(getApplicationContext(),"MapActivity", true );
                    }
                }
            }
        });

        // Sets fetchMore and reopens the location gate, so the next fix is handled.
        fetchMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchMore = true;
                restartLocationRequest();
            }
        });
        // Leaves the fetch-more button hidden in both modes, after the listener has been attached.
        fetchMoreButton.setVisibility(View.GONE);

        EffortApplication.activityResumed();
        // When Play services are missing or outdated, the standard error dialog is shown. The
        // connection attempt below still runs.
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.showErrorDialogFragment(errorCode, this, 0);
        }

        connectGoogleApi();

    }

    /**
     * Rebuilt on every supportInvalidateOptionsMenu call. It also drives views outside the menu:
     * the directions buttons follow hasSelectedLocation and the progress spinner follows
     * locationReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.current_location_picker, menu);
        if (hasSelectedLocation) {
            menu.findItem(R.id.shareLocation).setVisible(true);
            directionsFromButton.setEnabled(true);
            directionsToButton.setEnabled(true);
        } else {
            directionsFromButton.setEnabled(false);
            directionsToButton.setEnabled(false);
            menu.findItem(R.id.shareLocation).setVisible(false);
        }
        // While waiting for a fix, refresh is hidden and the spinner is shown. Once a fix arrives,
        // refresh appears only in viewer mode.
        if (!locationReady) {
            menu.findItem(R.id.refreshLocation).setVisible(false);
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            progressSpinner.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(action) && "Current Location".equalsIgnoreCase(action)) {
                menu.findItem(R.id.refreshLocation).setVisible(true);
            } else {
                menu.findItem(R.id.refreshLocation).setVisible(false);
            }

        }
        MenuItem jobWorkCustomerFiltersMenuItem = menu.findItem(R.id.jobWorkCustomerFilters);
        MenuItem jobsMenuItem = menu.findItem(R.id.jobsItem);
        MenuItem customersMenuItem = menu.findItem(R.id.customersItem);
        MenuItem worksMenuItem = menu.findItem(R.id.worksItem);
        boolean jobChecked = preferenceStore.getBoolean("showJobPlacesInMap", true);
        boolean customerChecked = preferenceStore.getBoolean("showCustomerPlacesInMap", true);
        boolean workChecked = preferenceStore.getBoolean("showWorkPlacesInMap", true);
        jobsMenuItem.setChecked(jobChecked);
        customersMenuItem.setChecked(customerChecked);
        worksMenuItem.setChecked(workChecked);
        // The entity filter items appear only in viewer mode and only for the types the user may
        // see. Their checked state comes from the stored "show...InMap" flags, which default to
        // true.
        if ((customerVisible || jobVisible || workVisible) && !TextUtils.isEmpty(action) && "Current Location".equalsIgnoreCase(action)) {
            if (customerVisible) {
                customersMenuItem.setVisible(true);
            } else {
                customersMenuItem.setVisible(false);
            }
            if (jobVisible) {
                jobsMenuItem.setVisible(true);
            } else {
                jobsMenuItem.setVisible(false);
            }
            if (workVisible) {
                worksMenuItem.setVisible(true);
            } else {
                worksMenuItem.setVisible(false);
            }
        } else {
            jobWorkCustomerFiltersMenuItem.setVisible(false);
        }
        // The jobs filter group is hidden in every mode.
        menu.setGroupVisible(R.id.jobsFilterGroup, false);


        return true;
    }

    /**
     * Stops updates and the receiver, so no fix reaches this destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.disconnect();
            // The client calls back the screen that built it: the next screen builds its own.
            googleApiClient = null;
        }
        if (currentLocationReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(currentLocationReceiver);
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Opens the Google Maps web URL with this point as the start address (saddr). The destination
     * is left for the user to enter.
     */
    public void onDirectionsFromButtonClick(View view) {

        if (currentLatLng == null) {
            return;
        }
        String from = "https://maps.google.com/maps?saddr=" + currentLatLng.latitude + "," + currentLatLng.longitude;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(from));
        startActivity(i);
    }

    /**
     * Same as the from button, but with this point as the destination address (daddr).
     */
    public void onDirectionsToButtonClick(View view) {
        if (currentLatLng == null) {
            return;
        }
        String to = "https://maps.google.com/maps?daddr=" + currentLatLng.latitude + "," + currentLatLng.longitude;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(to));
        startActivity(i);
    }

    /**
     * Does not update the UI directly. It rebroadcasts the fix on the local "currentLocation"
     * action, and CurrentLocationReceiver applies its gate there. Any other local sender of that
     * action reaches the same receiver.
     */
    @Override
    public void onLocationChanged(Location location) {
        System.out.println("onlocation changed");
        Intent intent = new Intent("currentLocation");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * The filter toggles store the negated value as text, for example "false". They flip the check
     * mark and drop cached results. Refresh reopens the location gate, and home behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shareLocation:
                shareLocation();
                break;
            case R.id.jobsItem:
                boolean checked = preferenceStore.getBoolean("showJobPlacesInMap", true);
                preferenceStore.putString("showJobPlacesInMap", !checked + "");
                item.setChecked(!checked);
                if (placeResults != null) {
                    placeResults.clear();
                }
                break;
            case R.id.customersItem:
                checked = preferenceStore.getBoolean("showCustomerPlacesInMap", true);
                preferenceStore.putString("showCustomerPlacesInMap", !checked + "");
                item.setChecked(!checked);
                if (placeResults != null) {
                    placeResults.clear();
                }
                break;
            case R.id.worksItem:
                checked = preferenceStore.getBoolean("showWorkPlacesInMap", true);
                preferenceStore.putString("showWorkPlacesInMap", !checked + "");
                item.setChecked(!checked);
                if (placeResults != null) {
                    placeResults.clear();
                }
                break;
            case R.id.refreshLocation:
                restartLocationRequest();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            // The numeric menu id 100001 also opens the radius dialog.
            case 100001:
                showRadiusDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The camera is released on pause so other apps can use it. onResume reopens it through
     * startCameraPreview.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
        releaseCamera();
    }

    /**
     * Request code 1 covers the camera and storage permissions. When they are granted, the preview
     * starts if capture at sign-in is on, or the camera views are hidden otherwise. A denial
     * records -1 in pendingId, which is later copied to the work record.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.logPermissionResults(context, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (AppUtils.arePermissionsGranted(grantResults, permissions, true, getApplicationContext())) {
                    if (captureImageAtStart) {
                        startCameraPreview();
                    } else {
                        cameraPreviewLayout.setVisibility(View.GONE);
                        userImageView.setVisibility(View.GONE);
                    }
                } else {
                    pendingId = -1l;
                }
                break;
        }
    }

    /**
     * The preview is restarted on every resume, because onPause released the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        if (captureImageAtStart) {
            startCameraPreview();
        }
        AppUtils.onActivityResumed(this);
    }

    /**
     * Detects a camera only while none is open. It then opens the front camera and replaces any
     * old preview view with a new CameraPreview. Calling it while a camera is held does nothing
     * beyond the lookup.
     */
    void startCameraPreview() {
        if (camera == null) {
            detectFrontCamera();
        }
        cameraPreviewLayout = findViewById(R.id.camera_preview);
        if (hasFrontCamera) {
            if (camera == null) {
                camera = openCamera(frontCameraId);
                cameraPreview = new CameraPreview(this, camera);
                cameraPreviewLayout.removeAllViews();
                cameraPreviewLayout.addView(cameraPreview);
            }

        } else {
            // -2 is recorded in pendingId and later copied to the work record. The camera views
            // are hidden, so sign-in continues without a picture.
            pendingId = -2l;
            cameraPreviewLayout.setVisibility(View.GONE);
            userImageView.setVisibility(View.GONE);
        }
    }
    /**
     * Receives the outcome of the reason dialog started with this sink. "performStartWorkUpdate"
     * completes the sign-in, and "cancel" lets the user try again.
     */
    @Override
    public void showMessage(String message) {
        switch (message) {
            case "cancel":
                // Re-enables sign-in. When capture is on, it drops the captured bitmap and reopens
                // the camera so the next attempt takes a fresh picture.
                signInButton.setEnabled(true);
                if (captureImageAtStart) {
                    capturedBitmap = null;
                    releaseCamera();
                    startCameraPreview();

                }
                break;

            case "performStartWorkUpdate":
                updateWorkingStateAndFinish();
                break;
            default:
                break;

        }
    }
}
