/*
 * Collects a device location fix for the calling screen, optionally with a selfie, tests it
 * against reference coordinates passed in the intent and returns the result together with device,
 * radio and serving-cell data. onCreate builds a location settings client, getRequiredPermissions
 * reads the provider settings, and onPermissionsGranted picks one of two modes: a compact
 * countdown dialog fed by LocationManager or fused single updates, or a full map screen fed by the
 * map's my-location callbacks, with a camera preview when a selfie is wanted. Both modes run
 * initLocationCapture, which may first detour through a settings check (startLocationRequest,
 * onConnected, onResult) before captureLocation builds the FormEntryRecord. Every fix source
 * writes the shared location fields and that record, and checkProximity then decides the outcome.
 * It ends through returnResult, which packs the extras that the static getters read back from the
 * result intent.
 */
package in.dorsanex.effortplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.y3.EventQueue;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.LocationEvent;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.NeighboringCell;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Captures the device location, optionally together with a selfie, checks it
 * against the given locations and returns the location information together
 * with the current and neighboring cell information to the invoking activity.
 */
public class LocationCaptureActivity extends CaptureActivityBase implements
		LocationListener, OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener,
		ApiClientCallbacks {
	/**
	 * Extras key that returnResult uses to copy the caller's customer id into the result intent;
	 * this class only reads it and never assigns it.
	 */
	public static String customerIdExtraKey;
	EmployeeRepository dataStore;
	PreferenceStore companySettings;
	/**
	 * Extras of the launching intent, captured in onPermissionsGranted; most option getters below
	 * read it and fall back to a default when it is null.
	 */
	Bundle extras;
	/**
	 * Read from the "signInOrSignOut" extra in initLocationCapture; when true it sets the button
	 * label to "Sign Out", turns off the selfie, and lets action 1 or 2 succeed in checkProximity
	 * without a radius test.
	 */
	boolean isSignInOut;
	/**
	 * When false, captureLocation returns RESULT_OK at once unless the action code is 1 or 2, and
	 * initLocationCapture starts capture without checking the device settings first.
	 */
	boolean considerLocStrictness;
	/**
	 * Setting "locationRequired", 0 by default; value 2 makes the sign-in button wait for a fix
	 * and cancels when no location arrives, 1 and 2 route through checkLocationSettings, and 0
	 * lets capture proceed with GPS off.
	 */
	int locationRequired;
	/**
	 * Setting read in getRequiredPermissions; value 3 asks for no permissions at all.
	 */
	private int trackTypeId;
	Context appContext;
	/**
	 * Request built by startLocationRequest and consumed in onConnected, so it must be set before
	 * apiClient connects.
	 */
	private LocationRequest locationRequest;
	private FusedLocationProviderClient fusedClient;
	private FusedCallback fusedCallback;
	/**
	 * Static, rebuilt in every onCreate and cleared in onDestroy; a connect on it leads to
	 * onConnected and then onResult.
	 */
	public static GoogleApiClient apiClient;
	/**
	 * Cells reported as registered, filled by captureCellInfo and returned under
	 * "neighboring_cell_info_list"; it is null if captureCellInfo never ran.
	 */
	private ArrayList<NeighboringCell> cellInfoList;
	private LocationManager locationManager;
	private PreferenceStore settings;
	private CountDownTimer countDownTimer;
	/**
	 * Record returned to the caller; captureLocation creates a new one each time it runs, and each
	 * fix callback fills it through AppUtils.populateLocation.
	 */
	private FormEntryRecord locationData;
	private ProgressBar progressBar, progressSpinner;
	/**
	 * Setting "locServCheckInCheckOut", "1" by default; "2" makes the sign-in click wait for a
	 * usable fix and enables the automatic click in onMyLocationChange for several actions.
	 */
	private String checkInCheckOutMode;
	/**
	 * Local customer id from the extras, echoed back in the result under the fully qualified key
	 * that getCustomerIdFromIntent reads.
	 */
	private Long localCustomerId;
	private Toolbar toolbar;
	private Button signInButton, cancelButton;
	ImageView userImage;
	FrameLayout cameraPreviewLayout;
	private TextView timeRemainingView, providerDisabledText;
	private GoogleMap map;
	/**
	 * Setting "locationProvider", 1 by default, that picks the fix sources in
	 * requestLocationUpdates: 1 GPS and network, 2 or 3 fused only, 4 GPS plus fused, 5 network
	 * only.
	 */
	private int locationProvider;
	private LinearLayout distanceHelpLayout;
	private Button timerCancelButton;
	private Bitmap capturedBitmap;
	/**
	 * Request code for the system location settings dialog started in onResult and matched in
	 * onActivityResult.
	 */
	static final int REQUEST_LOCATION = 456;
	private Camera camera;
	private CameraPreview cameraPreview;
	private EventQueue attendanceStore;
	/**
	 * Copied from the "saveAsDraft" extra and always returned, false when the extra is absent.
	 */
	boolean saveAsDraft;
	/**
	 * Set by detectFrontCamera and cleared when opening fails; the selfie path and releaseCamera
	 * both require it.
	 */
	boolean hasFrontCamera = false;
	int frontCameraId = 0;
	private static final String TAG = "LocationCaptureActivity";
	private static final String LOCATION_KEY = "location";
	/**
	 * Extras key for the serialized List<LatLng> of reference coordinates; index 0 and 1 have
	 * roles in checkProximity and showForceDialog.
	 */
	private static final String COORDINATE_KEY = "LAT_LNG";
	private static final String REQUEST_LOCATION_ACCURACY_KEY = "key_reqLocAccuracy";
	private static final String TRACK_TYPE_ID = "empTrackTypeId";
	private static final String SHOW_DIALOG = "showDialog";
	/**
	 * Latest fix from any source, and the one checkProximity tests; the fused callback, the map
	 * listener and onLocationChanged all overwrite it.
	 */
	private Location location = null;
	/**
	 * Under provider 4 this holds the fused fix, which onFinish prefers when provider fallback is
	 * on.
	 */
	private Location gpsLocation = null;
	/**
	 * Under provider 4 this holds a network fix kept aside, used by onFinish only when no fused
	 * fix arrived.
	 */
	private Location networkLocation = null;
	/**
	 * From the "showMismatchLocDialog" extra; when false, an out-of-radius fix is treated as a
	 * success instead of prompting or cancelling.
	 */
	private boolean showMismatchDialog = true;
	/**
	 * From the "canCheckProximity" extra; when false, checkProximity returns RESULT_OK at once
	 * without looking at any location.
	 */
	private boolean canCheckProximity = true;
	/**
	 * Setting "providerFallBackKey"; under provider 4 it lets the countdown accept any stored fix
	 * instead of requiring one from the GPS provider.
	 */
	private boolean providerFallBack;
	/**
	 * Path of the selfie file, built when the sign-in button is clicked and returned under
	 * "mediaPath"; it stays null when no picture was taken.
	 */
	private String mediaPath;
	private List<LatLng> customerLocations = null;
	/**
	 * Object passed in the "object" extra and handed back unchanged in the result intent.
	 */
	public ActionResult attachedObject;
	/**
	 * Turns the raw camera bytes into a rotated bitmap, saves it as PNG, stamps the current time
	 * on it, saves it again to the same path, and only then runs checkProximity; any failure
	 * re-enables the sign-in button so the user can retry.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] bytes, Camera camera) {

			// A bitmap is decoded only when none is held; both exits below reset the field to
			// null, so each new picture is decoded afresh.
			if (capturedBitmap == null) {
				// Exceptions in decoding are swallowed here; if decoding failed, the null bitmap
				// makes the compress call below throw, which lands in the outer catch and
				// re-enables the button.
				try {
					capturedBitmap = AppUtils.decodeBitmap(bytes,
							getApplicationContext());
					Matrix matrix = new Matrix();
					// Orientation 2 is the Android landscape value, where 360 is added to the
					// camera rotation, a full turn that leaves the angle unchanged; portrait adds
					// 180, so a reported rotation of 90 becomes 270.
					if (getResources().getConfiguration().orientation == 2) {
						matrix.postRotate(AppUtils.getCameraRotation(
								LocationCaptureActivity.this, 1, camera) + 360);
					} else {
						matrix.postRotate(AppUtils.getCameraRotation(
								LocationCaptureActivity.this, 1, camera) + 180);
					}
					// Bitmap.createBitmap applies the matrix to produce a rotated copy; the filter
					// flag smooths the pixels during rotation.
					capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0,
							capturedBitmap.getWidth(),
							capturedBitmap.getHeight(), matrix, true);
				} catch (Exception e) {

				}
			}
			// AppUtils decides whether storage can be used; when it reports false, the callback
			// stops without saving anything or running the proximity check.
			if (!AppUtils.isStorageAvailable(LocationCaptureActivity.this, true))
				return;
			AppUtils.prepareStorage(getApplicationContext());

			// The parent directory is created when missing so the FileOutputStream below can open
			// the file.
			File file = new File(mediaPath);
			File parentFile = new File(file.getParent());
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			FileOutputStream out;
			try {
				out = new FileOutputStream(file);
				// PNG is lossless, so the quality arguments of 90 here and 100 below do not change
				// the output.
				capturedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
				// A decoded picture is immutable; the stamp is drawn on a copy.
				capturedBitmap = capturedBitmap.copy(Bitmap.Config.ARGB_8888, true);
				// The canvas draws onto the mutable copy, and the timestamp text is burned into
				// those pixels.
				Canvas canvas = new Canvas(capturedBitmap);
				Paint paint = new Paint();
				paint.setTextSize(15);
				paint.setColor(Color.RED);
				canvas.drawBitmap(capturedBitmap, 0, 0, null);
				// The measured width of "yY" serves as the line offset; if it measures 16 px, the
				// text baseline sits at y = 31 px, 20 px from the left edge.
				float height = paint.measureText("yY");
				String timeStamp = AppUtils.getCurrentTimestamp();
				canvas.drawText(timeStamp + "", 20f, height + 15f, paint);
				try {
					// The stamped image overwrites the unstamped file at the same path, so only
					// the stamped version remains when this succeeds.
					FileOutputStream stampedOut = new FileOutputStream(new File(mediaPath));
					boolean stamped = capturedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stampedOut);
					stampedOut.close();
					// A false result from compress is turned into an IOException so it takes the
					// same failure path as a write error.
					if (!stamped) {
						throw new IOException("Selfie not written");
					}
				} catch (FileNotFoundException e) {
					// Rethrown unchanged; the outer catch treats it like any other failure.
					throw e;
				}
				// Cleared so the next capture decodes its own bytes rather than reusing this
				// bitmap.
				capturedBitmap = null;

			} catch (Exception e) {
				// Failure path: it drops the bitmap, lets the user press the button again, shows a
				// toast and skips the proximity check.
				capturedBitmap = null;
				signInButton.setEnabled(true);
				Toast.makeText(getApplicationContext(),
						"Image captured failed.Please try again",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Runs only when the selfie was saved.
			checkProximity();
		}
	};

	/**
	 * Get the customer id from the given intent.
	 *
	 * @param resultIntent the intent.
	 * @return the customer id or 0.
	 */
	public static Long getCustomerIdFromIntent(Intent resultIntent) {
		// The key matches the one returnResult writes; an intent without it, or a null intent,
		// yields 0.
		if (resultIntent != null
				&& resultIntent.hasExtra("in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId")) {
			return resultIntent.getLongExtra("in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId", 0);
		} else {
			return 0L;
		}
	}

	/**
	 * Get the location from the given intent.
	 *
	 * @param intent the intent
	 * @return the location object or null.
	 */
	public static FormEntryRecord getLocationFromIntent(Intent intent) {
		// LOCATION_KEY is private, so callers read the record through this helper; the value
		// itself may be null.
		if (intent != null && intent.hasExtra(LOCATION_KEY)) {
			return (FormEntryRecord) intent.getSerializableExtra(LOCATION_KEY);
		} else {
			return null;
		}
	}

	/**
	 * Get the neighboring cell information from the given intent.
	 *
	 * @param intent the intent
	 * @return the list of neighboring cell information or null.
	 */

	public static ArrayList<NeighboringCell> getNeighboringCellInfo(
			Intent intent) {
		if (intent != null
				&& intent.hasExtra("neighboring_cell_info_list")) {
			// Unchecked cast of the serialized list written by returnResult.
			return (ArrayList<NeighboringCell>) intent
					.getSerializableExtra("neighboring_cell_info_list");
		} else {
			return null;
		}
	}

	/**
	 * Indicates if the given intent carries any location information.
	 *
	 * @param intent the intent
	 * @return true if the given intent carries any location information, false
	 * otherwise.
	 */
	public static boolean hasLocation(Intent intent) {
		// returnResult always puts this key, even for cancellations, so any result it builds
		// answers true, while the back-press result, which carries no intent, answers false.
		return intent != null && intent.hasExtra(LOCATION_KEY);
	}

	/**
	 * Indicates if the intent was fired by a check-out operation embedded
	 * within a check-in operation.
	 *
	 * @return true if the intent was fired by a check-out operation embedded
	 * within a check-in operation, false otherwise.
	 */
	private boolean isCheckOutInCheckIn() {
		// When true, checkProximity compares only the first reference location, even if more are
		// given.
		return extras != null && extras.getBoolean("checkOutInCheckInLocation");
	}

	/**
	 * Returns true if the given target is not further from the origin than the
	 * given radius.
	 *
	 * @param radius Radius in meters.
	 * @param latLng Origin location.
	 * @param target Target location.
	 * @return true if target is in the radius, false otherwise.
	 */
	public static boolean isWithinRadius(int radius, LatLng latLng,
										 LatLng target) {
		// A target with zero latitude or longitude is treated as missing, and a radius of 0 never
		// matches; with radius 50, a target 49 m away returns true and one 51 m away returns
		// false.
		return latLng != null && target != null && target.latitude != 0
				&& target.longitude != 0 && radius != 0
				&& getDistanceMeters(latLng, target) <= radius;
	}

	private boolean isFromSignInOut2() {
		// Action codes 1 and 2 take the sign-in/out branch of checkProximity, skip the early
		// success in captureLocation, and get the work-label distance text.
		return getCurrentAction() == 1
				|| getCurrentAction() == 2;
	}

	private boolean isLocationCheckMandatory() {
		// Selects the radius-checking branch of checkProximity and decides whether the help panel
		// explains a missing customer location.
		return extras != null
				&& extras.getBoolean("isLocationCheckMandatory");
	}


	/**
	 * Does nothing until onMapReady has set map; a null position leaves the camera where it is.
	 */
	private void moveCamera(LatLng latLng) {
		if (map == null)
			return;
		CameraUpdate update = null;
		if (latLng != null) {
			float zoomLevel = (float) 12.0;
			update = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
			map.moveCamera(update);
		}
	}

	/**
	 * Cell id by radio type: GSM and WCDMA use the CID, LTE the cell identity and CDMA the base
	 * station id; it returns 0 below API 17, for other types, or when a call throws.
	 */
	@SuppressLint("NewApi")
	public static int getCellId(CellInfo info) {
		int cid = 0;
		try {
			final int apiLevel = Build.VERSION.SDK_INT;
			if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (info instanceof CellInfoGsm) {
					CellInfoGsm cellInfo = (CellInfoGsm) info;
					CellIdentityGsm identity = cellInfo.getCellIdentity();
					cid = identity.getCid();
				} else if (info instanceof CellInfoLte) {
					CellInfoLte cellInfo = (CellInfoLte) info;
					CellIdentityLte identity = cellInfo.getCellIdentity();
					cid = identity.getCi();
				} else if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2
						&& info instanceof CellInfoWcdma) {
					CellInfoWcdma cellInfo = (CellInfoWcdma) info;
					CellIdentityWcdma identity = cellInfo.getCellIdentity();
					cid = identity.getCid();
				} else if (info instanceof CellInfoCdma) {
					CellInfoCdma cellInfo = (CellInfoCdma) info;
					CellIdentityCdma identity = cellInfo.getCellIdentity();
					cid = identity.getBasestationId();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cid;
	}

	@SuppressLint("NewApi")
	public static int getCellLac(CellInfo info) {
		int lac = 0;
		try {
			final int apiLevel = Build.VERSION.SDK_INT;
			if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (info instanceof CellInfoGsm) {
					CellInfoGsm cellInfo = (CellInfoGsm) info;
					CellIdentityGsm identity = cellInfo.getCellIdentity();
					lac = identity.getLac();
				} else if (info instanceof CellInfoLte) {
					CellInfoLte cellInfo = (CellInfoLte) info;
					CellIdentityLte identity = cellInfo.getCellIdentity();
					lac = identity.getTac();
				} else if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2
						&& info instanceof CellInfoWcdma) {
					CellInfoWcdma cellInfo = (CellInfoWcdma) info;
					CellIdentityWcdma identity = cellInfo.getCellIdentity();
					lac = identity.getLac();
				} else if (info instanceof CellInfoCdma) {
					CellInfoCdma cellInfo = (CellInfoCdma) info;
					CellIdentityCdma identity = cellInfo.getCellIdentity();
					lac = identity.getNetworkId();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lac;
	}

	@SuppressLint("NewApi")
	public static int getCellPsc(CellInfo info) {
		int psc = 0;
		try {
			final int apiLevel = Build.VERSION.SDK_INT;
			if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (info instanceof CellInfoGsm) {
					CellInfoGsm cellInfo = (CellInfoGsm) info;
					CellIdentityGsm identity = cellInfo.getCellIdentity();
					psc = identity.getPsc();
				} else if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2
						&& info instanceof CellInfoWcdma) {
					CellInfoWcdma cellInfo = (CellInfoWcdma) info;
					CellIdentityWcdma identity = cellInfo.getCellIdentity();
					psc = identity.getPsc();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return psc;
	}

	@SuppressLint("NewApi")
	public static int getCellSignalDbm(CellInfo info) {
		int signal = 0;
		try {
			final int apiLevel = Build.VERSION.SDK_INT;
			if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (info instanceof CellInfoGsm) {
					CellInfoGsm cellInfo = (CellInfoGsm) info;
					CellSignalStrengthGsm strength = cellInfo
							.getCellSignalStrength();
					signal = strength.getDbm();
				} else if (info instanceof CellInfoLte) {
					CellInfoLte cellInfo = (CellInfoLte) info;
					CellSignalStrengthLte strength = cellInfo
							.getCellSignalStrength();
					signal = strength.getDbm();
				} else if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2
						&& info instanceof CellInfoWcdma) {
					CellInfoWcdma cellInfo = (CellInfoWcdma) info;
					CellSignalStrengthWcdma strength = cellInfo
							.getCellSignalStrength();
					signal = strength.getDbm();
				} else if (info instanceof CellInfoCdma) {
					CellInfoCdma cellInfo = (CellInfoCdma) info;
					CellSignalStrengthCdma strength = cellInfo
							.getCellSignalStrength();
					signal = strength.getDbm();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return signal;
	}

	/**
	 * Sets up and returns a new intent to start the activity with.
	 *
	 * @param context the context
	 * @return the intent.
	 */
	public static Intent newIntent(Context context) {
		// The intent carries no extras; without them onPermissionsGranted sets a layout but starts
		// no capture, because all of that setup is guarded by the extras null check.
		Intent intent = new Intent(context, LocationCaptureActivity.class);
		return intent;
	}

	/**
	 * The message shown when the proximity check fails.
	 *
	 * @return the message.
	 */
	private String getProximityFailureMessage() {
		// Toast text shown when a proximity check fails and forcing is not allowed.
		return extras != null ? extras
				.getString("proximityCheckFailureMessage") : "";
	}

	/**
	 * The radius from the customer location check-ins are allowed.
	 *
	 * @return the radius in meters.
	 */
	private int getProximityRadius() {
		// 50 m applies only when there are no extras at all; with extras but no "proximityRadius"
		// key, getInt returns 0, which makes every radius test fail and getDeviationMeters report
		// 0.
		return extras != null ? extras.getInt("proximityRadius") : 50;
	}

	/**
	 * Release the camera after image capture.
	 */
	private void releaseCamera() {
		// Called from onPause; the field is cleared so onResume, through showCameraPreview, opens
		// the camera again.
		if (hasFrontCamera && camera != null) {
			camera.release(); // release the camera for other applications
			camera = null;
		}
	}

	/**
	 * Creates and starts the {@link android.os.CountDownTimer} instance with
	 * the required time limits.
	 */
	private void startCountdown() {
		// The timeout setting is in seconds, 15 by default, so the countdown runs 15000 ms and
		// ticks once a second.
		progressBar.setVisibility(View.VISIBLE);
		int locationTimeout = settings.getInt("locationTimeoutForActivity",
				15);
		// Cancelling any running timer keeps a single onFinish pending, so a second call restarts
		// the countdown rather than adding another one.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		countDownTimer = new CountDownTimer(locationTimeout * 1000, 1000) {
			public void onFinish() {
				// if user has opted for GPS+ option then perform proximity
				// check when a suitable fix is available.
				if (locationProvider == 4
						&& (location != null || networkLocation != null || gpsLocation != null)
						&& ((providerFallBack == false && location != null && location
						.getProvider().equals(LocationManager.GPS_PROVIDER))
						|| providerFallBack == true)) {
					// With fallback on, the fused fix stored in gpsLocation wins over the network
					// fix; without fallback, the branch above was entered only if location already
					// came from the GPS provider.
					if (providerFallBack) {
						if (gpsLocation != null)
							location = gpsLocation;
						else if (networkLocation != null)
							location = networkLocation;
					}
					EffortApplication.logMessage(TAG, "In Dialog onFinish, providerFallBack-" + providerFallBack + " mLocation" + location.toString());
					checkProximity();
					// if user has opted for GPS and network then perform
					// proximity check as soon as one of the fix is available
				} else if (locationProvider == 1
						&& (locationData.hasGpsFix() || locationData
						.hasNetworkFix())) {
					checkProximity();
				} else {
					// Reached when no suitable fix arrived: locationRequired 0 or 1 still runs
					// checkProximity, which copes with a missing location, while any other value
					// cancels.
					timeRemainingView.setText("Giving up!");
					if (locationRequired != 0 && locationRequired != 1) {
						EffortApplication.logMessage(TAG, "In renderDialog, returning CANCELED from onFinish timer");
						finishWithResult(Activity.RESULT_CANCELED);
					} else {
						checkProximity();
					}
				}
			}

			// Integer division floors the remaining time, so 9400 ms left shows as 9 seconds.
			public void onTick(long millisUntilFinished) {
				String secondsRemaining = "Please wait for up to "
						+ millisUntilFinished / 1000 + " seconds...";
				timeRemainingView.setText(secondsRemaining);
			}
		}.start();
	}

	/**
	 * Requests location updates based on the location providers specified in
	 * the user settings.
	 */
	@SuppressLint("MissingPermission")
	private void requestLocationUpdates() {
		// Every request is a single update; LocationManager fixes arrive in onLocationChanged and
		// fused fixes in FusedCallback, both on this thread's looper because the looper argument
		// is null.
		switch (locationProvider) {
		case 4:
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
					this, null);
			fusedClient = LocationServices.getFusedLocationProviderClient(this);
			// A local request with one update, separate from the locationRequest field used only
			// for the settings check.
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setNumUpdates(1);
			fusedCallback = new FusedCallback();
			fusedClient.requestLocationUpdates(locationRequest, fusedCallback,
					null);
			break;

		case 2:
		case 3:
			fusedClient = LocationServices.getFusedLocationProviderClient(this);
			LocationRequest locationRequest1 = LocationRequest.create();
			locationRequest1.setNumUpdates(1);
			fusedCallback = new FusedCallback();
			fusedClient.requestLocationUpdates(locationRequest1, fusedCallback,
					null);
			break;

		case 1:
			// Provider 1 asks both GPS and network, and onLocationChanged waits until the record
			// holds both fixes.
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
					this, null);
			locationManager.requestSingleUpdate(
					LocationManager.NETWORK_PROVIDER, this, null);
			break;

		case 5:
			locationManager.requestSingleUpdate(
					LocationManager.NETWORK_PROVIDER, this, null);
			break;
		}
	}

	/**
	 * The location accuracy required by the caller. Defaults to "1" if not
	 * given.
	 *
	 * @return the required accuracy.
	 */
	private String getRequiredAccuracy() {
		// "2" asks for high accuracy and "0" for balanced power in checkLocationSettings; any
		// other value, including the default "1", accepts the current device mode.
		if (extras != null && extras.getString(REQUEST_LOCATION_ACCURACY_KEY) != null) {
			return extras.getString(REQUEST_LOCATION_ACCURACY_KEY);
		} else {
			return "1";
		}
	}

	/**
	 * Checks whether the required location providers are enabled on the device.
	 *
	 * @return true if all the required providers are enabled, false otherwise.
	 */
	private boolean checkLocationSettings() {

		// Returns true when capture can start now; a false return means startLocationRequest has
		// started a settings check whose answer resumes in onResult. Without coarse permission
		// there is no LocationManager, so the check is skipped.
		if (locationManager == null) {
			return true;
		}

		// When AppUtils says location is not supported for this action, the device settings are
		// not checked.
		if (!AppUtils.isLocationSupported(appContext, getCurrentAction())) {
			return true;
		}

		switch (locationProvider) {

		case 1:
			// Provider 1 needs both GPS and network on; for example, GPS on with network off
			// starts a high-accuracy request and returns false.
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Accuracy "2" asks for high accuracy unless the device is already in mode 3;
				// accuracy "0" asks for balanced power only when the device is in mode 1 (sensors
				// only).
				if (getRequiredAccuracy().equals("2")
						&& getLocationMode() != 3) {
					startLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
					return false;
				} else if (getRequiredAccuracy().equals("0")
						&& getLocationMode() == 1) {
					startLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					return false;
				} else {
					return true;
				}
			} else {
				startLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
				return false;
			}

		case 5:
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				if (getRequiredAccuracy().equals("2")
						&& getLocationMode() != 3) {
					startLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
					return false;
				} else if (getRequiredAccuracy().equals("0")
						&& getLocationMode() == 1) {
					startLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					return false;
				} else {
					return true;
				}
			} else {
				startLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
				return false;
			}

		case 4:
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (getRequiredAccuracy().equals("2")
						&& getLocationMode() != 3) {
					startLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
					return false;
				} else if (getRequiredAccuracy().equals("0")
						&& getLocationMode() == 1) {
					startLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					return false;
				} else {
					return true;
				}
			} else {
				startLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
				return false;
			}

		case 2:
		case 3:
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				if (getRequiredAccuracy().equals("2")
						&& getLocationMode() != 3) {
					startLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
					return false;
				} else if (getRequiredAccuracy().equals("0")
						&& getLocationMode() == 1) {
					startLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
					return false;
				} else {
					return true;
				}
			} else {
				startLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);
				return false;
			}
		}

		// Reached only for a provider value outside 1 to 5; no request is started, so
		// initLocationCapture does not start capture.
		return false;
	}

	/**
	 * Determines whether airplane mode is turned on or off and sets the
	 * airplane mode to true or false accordingly.
	 */
	@SuppressWarnings("deprecation")
	private void readAirplaneMode() {
		// The setting is read from Settings.System up to API 16 and from Settings.Global after
		// that; the record gets 1 when airplane mode is on and 0 otherwise.
		int isAirplaneModeAware = 0;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			isAirplaneModeAware = Settings.System.getInt(getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
		} else {
			isAirplaneModeAware = Settings.Global.getInt(getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0);
		}
		locationData.setAirplaneMode((isAirplaneModeAware == 1) ? 1 : 0);
	}

	private void setNetworkType() {
		// -1 means AppUtils could not determine a level, and the record keeps its default then.
		int networkType = AppUtils.getSignalLevel(getApplicationContext());
		if (networkType != -1)
			locationData.setSignalLevel(networkType);
	}

	private void applyDeviceIdentifiers() {
		String deviceId = AppUtils.getDeviceId(getApplicationContext());
		locationData.setDeviceId(deviceId);
		String deviceModel = AppUtils.getDeviceModel(getApplicationContext());
		locationData.setDeviceModel(deviceModel);
	}

	/**
	 * Finishes the activity with the given result.
	 *
	 * @param resultCode the result
	 */
	private void finishWithResult(int resultCode) {
		// Passes a null forceIn, so the "forceCheckIn" extra is null in such results, whereas
		// returnResult callers pass true or false.
		returnResult(resultCode, null);
	}

	/**
	 * Tear down sequence.
	 *
	 * @param resultCode the result
	 * @param forceIn    true if force check-in was performed, false otherwise.
	 */
	private void returnResult(int resultCode, Boolean forceIn) {
		
		// Cancel the working timer to release resources.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		// The record is flagged as pending capture before it is returned, whatever pending state
		// setProviderFlags gave it.
		if (locationData != null) {
			EffortApplication.logMessage(TAG, "In result : " + locationData.toString());
			locationData.setCapturePending(true);
		}
		if (locationManager != null) {
			// Both update sources are detached first so no late fix can reach a finishing
			// activity.
			locationManager.removeUpdates(this);
		}
		if (fusedClient != null) {
			fusedClient.removeLocationUpdates(fusedCallback);
		}
		Intent intent = new Intent();
		// The record may be null when captureLocation never ran, for example when
		// initLocationCapture skipped it.
		intent.putExtra(LOCATION_KEY, locationData);
		intent.putExtra("neighboring_cell_info_list", cellInfoList);
		intent.putExtra("mediaPath", mediaPath);
		intent.putExtra("forceCheckIn", forceIn);
		intent.putExtra("in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId", localCustomerId);
		// getLong returns 0 when the key is absent, and that value is copied under the same key.
		Long customerId = extras.getLong(customerIdExtraKey);
		if (customerId != null) {
			intent.putExtra(LocationCaptureActivity.customerIdExtraKey, customerId);
		}
		intent.putExtra("saveAsDraft", saveAsDraft);

		Long actionSpecId = extras.getLong("actionSpecId");
		if (actionSpecId != null) {
			intent.putExtra("actionSpecId", actionSpecId);
		}

		// The type is forwarded only when it is non-zero.
		int type = extras.getInt("type", 0);
		if (type != 0) {
			intent.putExtra("type", type);
		}

		String workSharingEmpIds = extras.getString("workSharingEmpIds");
		if (workSharingEmpIds != null) {
			intent.putExtra("workSharingEmpIds", workSharingEmpIds);
		}

		// Only a non-null object is forwarded.
		if (attachedObject != null) {
			intent.putExtra("object", attachedObject);
		}

		// The result is set before finish so the caller receives this intent.
		setResult(resultCode, intent);
		finish();
	}

	/**
	 * Records the identifiers of the current cell, the network type and the
	 * operator codes, and prepares the list of registered cells for dispatch.
	 */
	@SuppressLint("MissingPermission")
	private void captureCellInfo() {

		// Fills the serving-cell fields, network type name and operator codes of locationData,
		// then rebuilds cellInfoList; it needs coarse location permission, which both callers
		// check first.
		final TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		CellLocation cellLocation = telephonyManager.getCellLocation();
		// Only a GSM-style cell location is read here; -1 from any getter means unknown, and the
		// record field is then left unchanged.
		if (cellLocation instanceof GsmCellLocation) {
			GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
			if (gsmCellLocation.getCid() != -1) {
				locationData.setCellId(gsmCellLocation.getCid());
			}
			if (gsmCellLocation.getLac() != -1) {
				locationData.setCellLac(gsmCellLocation.getLac());
			}

			if (Build.VERSION.SDK_INT >= 9
					&& gsmCellLocation.getPsc() != -1) {
				locationData.setCellPsc(gsmCellLocation.getPsc());
			}
		}

		// The application object keeps a network type code; -1 means unknown and no name is
		// stored.
		int networkType = ((EffortApplication) getApplication())
				.getSignalStrength();
		if (networkType != -1) {
			locationData
					.setNetworkTypeName(AppUtils.toNetworkTypeName(networkType));
		}

		String networkOperator = telephonyManager.getNetworkOperator();
		// The operator string is split as a 3-digit MCC followed by the MNC; "12345" gives MCC 123
		// and MNC 45. Strings of three characters or fewer, or strings that are not all digits,
		// are skipped.
		if (networkOperator != null && networkOperator.length() > 3
				&& TextUtils.isDigitsOnly(networkOperator)) {
			locationData.setMcc((Integer.parseInt(networkOperator.substring(0,
					3))));

			locationData.setMnc(Integer.parseInt(networkOperator.substring(3)));
		}

		List<CellInfo> cellInfoList = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			cellInfoList = telephonyManager.getAllCellInfo();
		}

		// The list is rebuilt on every call, so it never keeps entries from an earlier capture.
		this.cellInfoList = new ArrayList<NeighboringCell>();

		if (cellInfoList != null) {
			for (CellInfo info : cellInfoList) {
				// Only cells reported as registered are kept, so the list holds the serving cells;
				// null and unregistered entries are skipped.
				if (info != null && info.isRegistered()) {
					NeighboringCell neighboringCell = new NeighboringCell();
					neighboringCell.setCid(getCellId(info));
					neighboringCell.setLac(getCellLac(info));
					neighboringCell.setPsc(getCellPsc(info));
					neighboringCell.setDbm(getCellSignalDbm(info));

					this.cellInfoList.add(neighboringCell);
				}
			}
		}
	}

	/**
	 * Shows a dialog to let the user to override the check-in-out operation if
	 * he/she chooses to do so.
	 *
	 * @param lstLatLng list of lat lng
	 * @param latLng    Current Location
	 */
	private void showForceDialog(final List<LatLng> lstLatLng, LatLng latLng) {
		// Builds the prompt text, then asks whether to force the operation: Yes returns RESULT_OK
		// with forceCheckIn true, No cancels.
		String strMessage = "";

		// A missing or empty reference list starts with a no-location message, but the branches
		// below replace it whenever the final else runs or a message is built.
		if ((lstLatLng == null) || (lstLatLng.size() == 0)) {
			strMessage = "Customer doesn't have location, so do you want to do the force check-in/check-out?";
		}

		// Stopping the timer keeps onFinish from ending the activity while the user is answering.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		boolean isActivity = false;
		if ((extras != null) && (extras.getBoolean("isFromActivity", false))) {
			isActivity = true;
		}

		// Coordinates are shown only with a current position and the "showLatLngInfo" extra;
		// otherwise the caller's "dialogMessage" is used.
		if ((latLng != null) && (isShowLatLngInfo())) {

			if (getCurrentAction() == 3 && lstLatLng != null) {

				// For action 3 with two or more references, index 1 is compared and shown; with
				// exactly one, index 0 is. A null entry falls back to the caller's message.
				if (lstLatLng.size() > 1) {
					strMessage = (lstLatLng.get(1) != null) ? ("Mismatch between customer location(" + lstLatLng.get(1).latitude + ","
							+ lstLatLng.get(1).longitude + ") and current check-in location("
							+ latLng.latitude + "," + latLng.longitude + ").") +
							" Would you like to perform a " +
							(((!isActivity) ? "Force Check-In ?" : " Force Activity ?")
									+ "\n\nDeviation in meters:" + getDeviationMeters(lstLatLng.get(1), latLng) + "\n(Location Provider: " + location.getProvider()) + ")\n" : getDialogMessage();
				} else if (lstLatLng.size() > 0) {
					strMessage = (lstLatLng.get(0) != null) ? ("Mismatch between customer location(" + lstLatLng.get(0).latitude + ","
							+ lstLatLng.get(0).longitude + ") and current check-in location("
							+ latLng.latitude + "," + latLng.longitude + ").") +
							" Would you like to perform a " +
							(((!isActivity) ? "Force Check-In ?" : " Force Activity ?")
									+ "\n\nDeviation in meters:" + getDeviationMeters(lstLatLng.get(0), latLng) + "\n(Location Provider: " + location.getProvider()) + ")\n" : getDialogMessage();
				}
			} else if (getCurrentAction() == 4 && lstLatLng != null) {

				// For action 4 with two references, index 1 is the checked-in location measured
				// against the current one and index 0 is shown as the customer's original
				// location.
				if (lstLatLng.size() > 1) {
					strMessage = (lstLatLng.get(0) != null && lstLatLng.get(1) != null) ? ("Mismatch between checked-in location(" + lstLatLng.get(1).latitude + ","
							+ lstLatLng.get(1).longitude + ") and current location("
							+ latLng.latitude + "," + latLng.longitude + ") and customer's original location(" + lstLatLng.get(0).latitude + "," + lstLatLng.get(0).longitude + ").") +
							" Would you like to perform a " +
							(((!isActivity) ? "Force Check-Out ?" : " Force Activity ?")
									+ "\n\nDeviation in meters:" + getDeviationMeters(lstLatLng.get(1), latLng) + "\n(Location Provider: " + location.getProvider()) + ")\n" : getDialogMessage();
				} else if (lstLatLng.size() > 0) {
					strMessage = (lstLatLng.get(0) != null) ? ("Mismatch between checked-in location(" + lstLatLng.get(0).latitude + ","
							+ lstLatLng.get(0).longitude + ") and current check-out location("
							+ latLng.latitude + "," + latLng.longitude + ").") +
							" Would you like to perform a " +
							(((!isActivity) ? "Force Check-Out ?" : " Force Activity ?")
									+ "\n\nDeviation in meters:" + getDeviationMeters(lstLatLng.get(0), latLng) + "\n(Location Provider: " + location.getProvider()) + ")\n" : getDialogMessage();
				}
			}
		} else {
			strMessage = getDialogMessage();
		}

		// Both buttons end the activity, so the dialog is the last step of the flow.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Confirmation")
				.setMessage(strMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								EffortApplication.logMessage(TAG, "In showForceCheckInOutDialog, returning SUCCESS");
								returnResult(Activity.RESULT_OK, true);
								dialog.dismiss();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								EffortApplication.logMessage(TAG, "In showForceCheckInOutDialog, returning CANCELED");
								finishWithResult(Activity.RESULT_CANCELED);
								dialog.dismiss();
							}
						}).create();
		// Showing a dialog on a finishing activity is skipped to avoid a window error.
		if (!isFinishing())
			dialog.show();
		// With cancel on back and on outside touch disabled, the user must choose Yes or No.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
	}

	private Long getLocalCustomerId() {
		// 0 when there are no extras or when the key is absent.
		return (extras != null) ? extras.getLong("in.dorsanex.effortplus.LocationCaptureActivity.LocalCustomerId")
				: 0L;
	}

	/**
	 * Show location to the user.?
	 *
	 * @return true Show location to the user, false otherwise.
	 */
	private boolean isShowLatLngInfo() {
		return (extras != null) && extras.getBoolean("showLatLngInfo");
	}

	/**
	 * Should the custom location dialog box be used.
	 *
	 * @return true if custom dialog should be used, false otherwise.
	 */
	private boolean shouldShowDialog() {
		// True selects the compact countdown dialog layout, unless a selfie is wanted; missing
		// extras also count as true.
		return extras == null || extras.getBoolean(SHOW_DIALOG);
	}

	/**
	 * Should the user be prompted to take a selfie?
	 *
	 * @return true if selfie should be taken, false otherwise.
	 */
	private boolean isCaptureSelfie() {
		// A selfie is never taken during sign-in or sign-out, whatever the extra says.
		boolean result = extras != null && extras.getBoolean("captureSelfie") && !isSignInOut;
		return result;
	}

	/**
	 * Shows the given location on the map.
	 *
	 * @param location the current location.
	 */
	private void updateLocation(Location location) {
		// The reference list is read again from the extras on each fix and kept in
		// customerLocations; the options menu is then refreshed.
		LatLng currentLocation = new LatLng(location.getLatitude(),
				location.getLongitude());
		customerLocations = (List<LatLng>) extras
				.getSerializable(COORDINATE_KEY);

		updateMapMarkers(currentLocation, customerLocations);
		moveCamera(currentLocation);
		supportInvalidateOptionsMenu();
	}

	/**
	 * Update the map markers on the map.
	 *
	 * @param latLng The current location
	 */
	private void updateMapMarkers(LatLng latLng, List<LatLng> lstLatLng) {
		// Redraws the map for a new fix: it clears all overlays, marks the current position, fills
		// the distance help panel, and marks each reference location.
		if (map == null)
			return;

		if (latLng != null) {
			map.clear();
			MarkerOptions options = new MarkerOptions();
			options.title(latLng.latitude + " ,\n " + latLng.longitude);
			options.position(latLng);
			map.addMarker(options);
		}

		// set help text
		TextView textView = findViewById(R.id.distanceHelpText);
		int distance = -1;
		// Labels come from company settings, so the help text uses the configured customer and
		// work names.
		final String CUSTOMER_LABEL = companySettings.getString("label_customer_singular", "Customer");
		final String WORK_LABEL = companySettings.getString("label_work_singular", "Work");
		// For actions 3, 4, 9 and 10 without references, the panel is shown only when the location
		// check is mandatory, and it then explains why no distance can be given.
		if (((lstLatLng == null) || (lstLatLng.size() == 0)) && (getCurrentAction() == 3 || getCurrentAction() == 4
				|| getCurrentAction() == 9 || getCurrentAction() == 10)) {

			// Hide distanceHelpLayout unless the location check is mandatory
			if (!isLocationCheckMandatory()) {
				distanceHelpLayout.setVisibility(View.GONE);
			} else {
				distanceHelpLayout.setVisibility(View.VISIBLE);
				textView.setText("Unable to calculate distance due to unavailability of " + CUSTOMER_LABEL + " location");
			}
		} else {
			if ((latLng != null) && (lstLatLng != null) && (lstLatLng.size() > 0)) {

				// Show distanceHelpLayout
				if (distanceHelpLayout != null) {
					distanceHelpLayout.setVisibility(View.VISIBLE);

					// The distance is measured to the first reference only; -1 means that
					// reference has a zero coordinate, and the panel is then hidden.
					distance = getDistanceMeters(latLng, lstLatLng.get(0));
					if (distance != -1) {
						PolylineOptions options = new PolylineOptions();
						options.add(new LatLng(latLng.latitude, latLng.longitude));
						options.add(new LatLng(lstLatLng.get(0).latitude,
								lstLatLng.get(0).longitude));
						options.width(7);
						options.geodesic(true);
						options.color(getResources().getColor(
								R.color.black));

						map.addPolyline(options).setGeodesic(true);

						// Sign-in/out actions show the distance to work. Actions 9 and 10 show the
						// distance to work, or an already-checked-in notice naming the work from
						// "checkInWork". Other actions show the distance to the customer, or a
						// notice naming the customer from "checkInCustomer".
						if (!isFromSignInOut2()) {
							if (getCurrentAction() == 9 || getCurrentAction() == 10) {
								if (extras != null && extras
										.getBoolean("CheckOutFromPreviousWorkAndCheckIn", false)) {

									final long checkInWork = companySettings.getLong("checkInWork", 0);
									String workName = WorkRepository.getInstance(getApplicationContext()).getWorkName(checkInWork);
									if (!TextUtils.isEmpty(workName)) {
										textView.setText("You have already checked in to the " + workName + ", Please check out");
									}
								} else {
									textView.setText("Distance to " + WORK_LABEL + " location is " + distance + " meters from your current location");
								}
							} else {
								if (extras != null && extras
										.getBoolean("CheckOutFromPreviousCustomerAndCheckIn", false)) {

									long checkInCustomerId = companySettings
											.getLong("checkInCustomer", 0);
									Customer customer = CustomerRepository.getInstance(getApplicationContext())
											.getCustomer(checkInCustomerId);
									if (customer != null) {
										textView.setText("You have already checked in to the " + customer.getName() + ", Please check out");
									}
								} else {
									textView.setText("Distance to " + CUSTOMER_LABEL + " from your current location is " + distance + " meters");
								}
							}
						} else {
							textView.setText("Distance to " + WORK_LABEL + " from your current location is " + distance + " meters");
						}
					} else {
						distanceHelpLayout.setVisibility(View.GONE);
					}
				}

				// Every non-null reference gets a green marker; actions 9 and 10 also get a plain
				// line from the current position to each one.
				for (LatLng dest : lstLatLng) {
					if (dest != null) {
						BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.light_green_marker);
						MarkerOptions options = new MarkerOptions();
						options.title(dest.latitude + " ,\n " + dest.longitude);
						options.position(dest);
						options.icon(bitmapDescriptor);
						map.addMarker(options);
						if (getCurrentAction() == 9 || getCurrentAction() == 10) {
							drawPolyline(latLng, dest);
						}
					}
				}
			}
		}
	}

	/**
	 * @param latLng
	 * @param destination
	 * @return Distance in meters
	 */
	private int getDeviationMeters(LatLng latLng, LatLng destination) {
		// Used only for the dialog text; it returns 0 when either point is missing, when the
		// destination has a zero coordinate, or when the radius is 0. Otherwise it rounds, so
		// 120.6 m reads as 121.
		if (latLng == null || destination == null || destination.latitude == 0 || destination.longitude == 0 || getProximityRadius() == 0) {
			return 0;
		}
		float[] result = new float[1];
		Location.distanceBetween(latLng.latitude, latLng.longitude, destination.latitude, destination.longitude, result);
		return Math.round(result[0]);
	}

	/**
	 * Test to see whether the location check should be performed when the given
	 * location data is available.
	 *
	 * @param gpsEnabled true if GPS is enabled on the system, false otherwise.
	 * @return true if GPS provider should be skipped, false otherwise.
	 */
	private boolean shouldSkipProvider(boolean gpsEnabled) {
		// Only when location is not required and GPS is off does capture skip the providers,
		// unless a selfie is taken.
		return locationRequired == 0
				&& !gpsEnabled;
	}

	/**
	 * Starts location capture.
	 */
	private void captureLocation() {
		// Provider states are read only when the LocationManager exists, so without permission all
		// flags stay false.
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		if (locationManager != null) {
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		// A new record is created on each call; a repeat call from onResult or onActivityResult
		// discards any data already collected.
		locationData = new FormEntryRecord();
		locationData.setEnabled(true);
		locationData.setGpsEnabled(gpsEnabled);
		locationData.setNetworkEnabled(networkEnabled);
		locationData.setLocationEnabled((gpsEnabled || networkEnabled) ? true
				: false);
		// Pending flags are set from the provider choice before any fix arrives, because
		// setProviderFlags works on this new record.
		setProviderFlags();
		setNetworkType();
		applyDeviceIdentifiers();
		readAirplaneMode();

		// finish() only schedules teardown, so this returns to skip the steps below after this
		// success result.
		if (!considerLocStrictness && !isFromSignInOut2()) {
			EffortApplication.logMessage(TAG, "In captureLocation, " +
					"canConsiderLocationStrictness : " + considerLocStrictness +
					" isFromSignInOut() : " + isFromSignInOut2());
			finishWithResult(Activity.RESULT_OK);
			return;
		}

		// Capture runs when location is supported for the action and either the providers are not
		// skipped or a selfie is taken; otherwise only locationRequired 1 or 2 keeps capturing.
		if (AppUtils.isLocationSupported(appContext, getCurrentAction())
				&& (!shouldSkipProvider(gpsEnabled) || isCaptureSelfie())) {
			// Cell info and location requests both need coarse permission. In the map layout no
			// updates are requested here; fixes come from the map's my-location listener.
			if (!locationData.hasFusedFix()
					&& ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				captureCellInfo();
				if (!isCaptureSelfie() && shouldShowDialog()) {
					requestLocationUpdates();
				}
			}
			// The countdown belongs to the dialog layout only; in the map layout the user finishes
			// by pressing the button.
			if (!isCaptureSelfie() && shouldShowDialog()) {
				startCountdown();
			}
		} else {
			if (locationRequired == 2 || locationRequired == 1) {
				if (!locationData.hasFusedFix()
						&& ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					captureCellInfo();
					if (!isCaptureSelfie() && shouldShowDialog()) {
						requestLocationUpdates();
					}
				} else {
					if (!isCaptureSelfie() && shouldShowDialog()) {
						/*executed when a fused fix exists or the coarse location permission is missing*/
						startCountdown();
					}
				}

				if (!isCaptureSelfie() && shouldShowDialog()) {
					startCountdown();
				}

			} else {
				/*
				 * This is executed if we don't take the capture of
				 * location info.it means the result is a success
				 */

				EffortApplication.logMessage(TAG, "In captureLocation, returning SUCCESS from else case");
				// With location not required and not supported for the action, nothing is captured
				// and the caller gets RESULT_OK with the device and radio fields already filled.
				finishWithResult(Activity.RESULT_OK);
			}
		}
	}

	/**
	 * Reads the location settings and starts the location capture when it is
	 * allowed.
	 */
	private void initLocationCapture() {

		// extras must be non-null here, which both callers guarantee.
		isSignInOut = extras.getBoolean("signInOrSignOut");
		if ((ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			// locationManager stays null without coarse permission, and every later use checks for
			// null.
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}

		locationRequired = settings.getInt("locationRequired",
				0);
		considerLocStrictness = settings.getBoolean(
				"considerLocStrictnessForActivity", true);
		providerFallBack = settings.getBoolean("providerFallBackKey", false);
		boolean isFaceMatchEnabled = settings.getBoolean("isFaceMatchEnabled", false);
		boolean canSignInWithoutFaceMatch = settings.getBoolean("canSignInWithoutFaceMatch", false);

		// Capture starts now when strictness is off, when locationRequired is 0, or when it is 1
		// or 2 and the settings already fit. For example, locationRequired 2 with provider 4 and
		// GPS off starts a high-accuracy settings request instead, and capture waits for onResult.
		if (!considerLocStrictness
				|| (((locationRequired == 2 || locationRequired == 1) && checkLocationSettings()) || locationRequired == 0)) {
			captureLocation();
		}
	}

	/**
	 * Indicates whether a forced check-in (or a forced activity) is allowed.
	 */
	private boolean isForceCheckInAllowed() {

		// Flows from an activity use the "performForceActivities" setting; other flows use the
		// "forceCheckIn" extra.
		if (extras != null && extras.getBoolean("isFromActivity")) {
			return settings.getBoolean("performForceActivities", false);
		} else {
			return extras != null && extras.getBoolean("forceCheckIn");
		}


	}

	/**
	 * Checks whether the current location is within the proximity radius of the
	 * given locations and finishes accordingly. If the location does not match,
	 * a force check-in dialog may be raised based on whether the user had
	 * permission to force check-in.
	 */
	private void checkProximity() {
		// Final decision step: every path below ends the activity, shows the force dialog, or,
		// when the activity is finishing, does nothing.
		if (!canCheckProximity) {
			EffortApplication.logMessage(TAG, "In checkProximity, returning SUCCESS as canCheckProximity is false");
			finishWithResult(Activity.RESULT_OK);
			return;
		}
		if (isLocationCheckMandatory()) {

			// The reference list is read again here, so the check uses the caller's coordinates
			// even before any map fix arrives.
			customerLocations = (List<LatLng>) extras
					.getSerializable(COORDINATE_KEY);

			if (customerLocations == null || customerLocations.size() <= 0
					|| location == null) {
				// && binds tighter than ||, so the dialog is offered either when forcing is
				// allowed with a fix and prompts enabled, or whenever locationRequired is 0, even
				// without a fix.
				if (isForceCheckInAllowed() && location != null && showMismatchDialog || locationRequired == 0) {
					LatLng latLng = null;
					if (location != null) {
						latLng = new LatLng(location.getLatitude(),
								location.getLongitude());
					}

					showForceDialog(customerLocations, latLng);
				} else if (isSignInOut && isFromSignInOut2()) {
					EffortApplication.logMessage(TAG, "In checkProximity, returning SUCCESS working && isFromSignInOut() is true");
					finishWithResult(Activity.RESULT_OK);
				} else {
					Toast.makeText(appContext, "Location is not available",
							Toast.LENGTH_SHORT).show();
					finishWithResult(Activity.RESULT_CANCELED);
				}
			} else {
				final LatLng currentLatLng = new LatLng(location.getLatitude(),
						location.getLongitude());

				// For action codes 1 and 2, the loop stops at the first reference within the
				// radius; for example, with references 80 m and 30 m away and radius 50, the
				// second one matches.
				if (isFromSignInOut2()) {
					if (customerLocations.size() >= 1) {
						if (!isSignInOut) {
							boolean isWithinRadius = false;
							for (int i = 0; i < customerLocations.size(); i++) {
								isWithinRadius = isWithinRadius(
										getProximityRadius(),
										customerLocations.get(i), currentLatLng);
								if (isWithinRadius) {
									break;
								}
							}
							// Out of radius with prompts disabled falls through to the success
							// branch below.
							if (!isWithinRadius && showMismatchDialog) {
								if (isForceCheckInAllowed()) {
									if (!isFinishing())
										showForceDialog(customerLocations, currentLatLng);
								} else {
									EffortApplication.logMessage(TAG, "In checkProximity lstLatLng.size() >= 1, returning CANCELED");
									finishWithResult(Activity.RESULT_CANCELED);
									Toast.makeText(appContext,
											getProximityFailureMessage(),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								EffortApplication.logMessage(TAG, "In checkProximity lstLatLng.size() >= 1, returning SUCCESS");
								returnResult(Activity.RESULT_OK, false);
							}
						} else {
							EffortApplication.logMessage(TAG, "In checkProximity lstLatLng.size() >= 1, returning SUCCESS from else case");
							finishWithResult(Activity.RESULT_OK);
						}
					}
				} else {
					// One reference, or the check-out-in-check-in flag, means only index 0 is
					// compared.
					if (isCheckOutInCheckIn()
							|| customerLocations.size() <= 1) {
						if (!isWithinRadius(getProximityRadius(), customerLocations.get(0), currentLatLng) && showMismatchDialog) {
							if (isForceCheckInAllowed()) {
								if (!isFinishing())
									if (getCurrentAction() == 9) {
										EffortApplication.logMessage(TAG, "In checkProximity else, returning SUCCESS from currentAction() == LOCATION_CAPTURE_WORK_CHECK_IN");
										returnResult(Activity.RESULT_OK, true);
									} else {
										showForceDialog(customerLocations, currentLatLng);
									}
							} else {
								EffortApplication.logMessage(TAG, "In checkProximity else, returning CANCELED from currentAction() == LOCATION_CAPTURE_WORK_CHECK_IN");
								finishWithResult(Activity.RESULT_CANCELED);
								if (getCurrentAction() != 9)
									Toast.makeText(appContext,
											getProximityFailureMessage(),
											Toast.LENGTH_SHORT).show();
							}
						} else {
							EffortApplication.logMessage(TAG, "In checkProximity else, returning SUCCESS from else case");
							returnResult(Activity.RESULT_OK, false);
						}
					} else {
						// With two or more references, only indexes 0 and 1 are tested; a third or
						// later reference is ignored here.
						if (isWithinRadius(getProximityRadius(),
								customerLocations.get(0), currentLatLng)
								|| isWithinRadius(getProximityRadius(),
								customerLocations.get(1), currentLatLng)) {
							EffortApplication.logMessage(TAG, "In checkProximity !isCheckOutInCheckInLocation, returning SUCCESS from distance under radius");
							returnResult(Activity.RESULT_OK, false);
						} else {
							if (isForceCheckInAllowed() && showMismatchDialog) {
								if (getCurrentAction() == 9) {
									EffortApplication.logMessage(TAG, "In checkProximity !isCheckOutInCheckInLocation, returning SUCCESS currentAction == LOCATION_CAPTURE_WORK_CHECK_IN");
									returnResult(Activity.RESULT_OK, true);
								} else {
									showForceDialog(customerLocations, currentLatLng);
								}
							} else {
								EffortApplication.logMessage(TAG, "In checkProximity !isCheckOutInCheckInLocation, returning CANCELED from else case");
								finishWithResult(Activity.RESULT_CANCELED);
								if (getCurrentAction() != 9)
									Toast.makeText(appContext,
											getProximityFailureMessage(),
											Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			}
		} else {
			// Without a mandatory check, only locationRequired 2 with a missing fix cancels;
			// everything else succeeds.
			if (locationRequired == 2
					&& FormEntryRecord.isLocationMissing(location)) {
				Toast.makeText(appContext, "Location is not available",
						Toast.LENGTH_SHORT).show();
				finishWithResult(Activity.RESULT_CANCELED);
			} else {
				EffortApplication.logMessage(TAG, "In checkProximity, returning SUCCESS from else condition of not proximity check");
				finishWithResult(Activity.RESULT_OK);
			}
		}

	}

	/**
	 * The location capture action type.
	 *
	 * @return The action type PERIODIC or CHECKIN or CHECKOUT or SIGNIN or
	 * SIGNOUT
	 */
	private int getCurrentAction() {
		// 0 when there are no extras or when "currentAction" is absent.
		return extras != null ? extras.getInt("currentAction", 0) : 0;
	}

	/**
	 * Detects a front facing camera and remembers its id.
	 */
	private void detectFrontCamera() {
		// Each front camera is opened once and released at once to prove it is usable; if there
		// are several, the last one found is kept, and any exception clears hasFrontCamera.
		try {
			if (Build.VERSION.SDK_INT >= 9) {
				Camera camera = null;
				System.out.println("num of cameras "
						+ Camera.getNumberOfCameras());
				Camera.CameraInfo info = new Camera.CameraInfo();
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						System.out.println("has front cam");
						camera = Camera.open(i);
						hasFrontCamera = true;
						frontCameraId = i;
						camera.release();
					}
				}
			}
		} catch (Exception e) {
			hasFrontCamera = false;
		}
	}

	private void setProviderFlags() {
		// Marks which sources are still awaited for the chosen provider. The negations flip
		// whatever the new record holds, so on a record whose flags start false, case 1 sets GPS
		// and network pending and capture not pending.
		switch (locationProvider) {
		case 1:
			locationData.setGpsPending(!locationData.isGpsPending());
			locationData.setNetworkPending(!locationData.isNetworkPending());
			locationData.setFusedPending(true);
			locationData.setCapturePending(locationData.isGpsPending()
					|| locationData.isNetworkPending() ? false : true);
			break;
		case 5:
			locationData.setGpsPending(true);
			locationData.setNetworkPending(!locationData.isNetworkPending());
			locationData.setFusedPending(true);
			locationData.setCapturePending(!locationData.isNetworkPending());
			break;
		case 2:
		case 3:
			locationData.setGpsPending(true);
			locationData.setNetworkPending(true);
			locationData.setFusedPending(!locationData.isFusedPending());
			locationData.setCapturePending(!locationData.isFusedPending());
			break;
		case 4:
			locationData.setGpsPending(!locationData.isGpsPending());
			locationData.setNetworkPending(true);
			locationData.setFusedPending(true);
			locationData.setCapturePending(!locationData.isGpsPending());
			break;
		}
	}

	/**
	 * Caller-supplied dialog text, null when the extra is absent.
	 */
	private String getDialogMessage() {
		return extras != null ? extras
				.getString("dialogMessage") : "";
	}

	/**
	 * Opens the camera.
	 *
	 * @return the camera
	 */

	private Camera openCamera(int facing) {
		// A camera that cannot be opened yields null and clears hasFrontCamera.
		Camera cam = null;
		try {
			cam = Camera.open(facing);

		} catch (Exception e) {
			hasFrontCamera = false;
		}
		return cam;
	}

	/**
	 * Returns the Secure LOCATION_MODE scale: 3 high accuracy, 2 battery saving, 1 sensors only, 0
	 * off. Before API 19 the same scale is derived from the allowed providers, and a missing
	 * setting counts as 1.
	 */
	private int getLocationMode() {
		try {
			if (Build.VERSION.SDK_INT >= 19) {
				return Settings.Secure.getInt(this.getContentResolver(),
						Settings.Secure.LOCATION_MODE);
			} else {
				String providersAllowed = Settings.Secure.getString(
						appContext.getContentResolver(),
						Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				if (providersAllowed.contains(LocationManager.GPS_PROVIDER)
						&& providersAllowed
						.contains(LocationManager.NETWORK_PROVIDER)) {
					return 3; // High accuracy
				} else if (!providersAllowed
						.contains(LocationManager.GPS_PROVIDER)
						&& providersAllowed
						.contains(LocationManager.NETWORK_PROVIDER)) {
					return 2; // Low accuracy
				} else {
					return 1;
				}
			}
		} catch (Settings.SettingNotFoundException e) {
			return 1;
		}
	}

	/**
	 * Returns distance in meters.
	 *
	 * @param originLatLng
	 * @param destinationLatLng
	 * @return distance in meters
	 */
	public static int getDistanceMeters(LatLng originLatLng, LatLng destinationLatLng) {
		// -1 marks missing points; only the destination's zero coordinates count as missing, not
		// the origin's.
		if ((originLatLng == null) || (destinationLatLng == null) || (destinationLatLng.latitude == 0) || (destinationLatLng.longitude == 0)) {
			return -1;
		}
		float[] result = new float[1];
		Location.distanceBetween(originLatLng.latitude, originLatLng.longitude, destinationLatLng.latitude, destinationLatLng.longitude, result);
		return Math.round(result[0]);
	}

	public int getPrimaryColor() {
		// Maps the app theme name, ignoring case, to a primary color; unknown names get the
		// default brand color.
		if (EffortApplication.themeColor.equalsIgnoreCase("BlueGray")) {
			return ContextCompat.getColor(getApplicationContext(), R.color.primary_blueGray);
		} else if (EffortApplication.themeColor.equalsIgnoreCase("purple")) {
			return ContextCompat.getColor(getApplicationContext(), R.color.primary_purple);
		} else if (EffortApplication.themeColor.equalsIgnoreCase("Green")) {
			return ContextCompat.getColor(getApplicationContext(), R.color.primary_green);
		} else if (EffortApplication.themeColor.equalsIgnoreCase("Indigo")) {
			return ContextCompat.getColor(getApplicationContext(), R.color.primary_indigo);
		} else if (EffortApplication.themeColor.equalsIgnoreCase("Red")) {
			return ContextCompat.getColor(getApplicationContext(), R.color.primary_red);
		} else {
			return ContextCompat.getColor(getApplicationContext(), R.color.dorsanex_primary_color);
		}
	}

	@Override
	public void onResult(Result locationSettingsResult) {

		// SUCCESS captures at once; RESOLUTION_REQUIRED shows the system dialog only when AppUtils
		// reports the request not ready, and otherwise captures anyway. Other status codes leave
		// the activity waiting.
		final Status status = locationSettingsResult.getStatus();
		switch (status.getStatusCode()) {
		case LocationSettingsStatusCodes.SUCCESS:
			captureLocation();
			break;
		case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
			try {
				boolean isPlayServicesExist = AppUtils
						.isLocationRequestReady(LocationCaptureActivity.this,
								false);
				if (!isPlayServicesExist) {
					// The user's answer returns to onActivityResult with REQUEST_LOCATION.
					status.startResolutionForResult(LocationCaptureActivity.this, REQUEST_LOCATION);
				} else {
					captureLocation();
				}
			} catch (IntentSender.SendIntentException e) {
			}
			break;
		}
	}

	@Override
	protected String[] getRequiredPermissions() {
		// settings, dataStore and locationProvider are assigned here, and onPermissionsGranted
		// reads settings, so this must run before it.
		settings = PreferenceStore.getInstance(getApplicationContext());
		dataStore = EmployeeRepository.getInstance(getApplicationContext());
		locationProvider = settings.getInt(
				"locationProvider", 1);
		trackTypeId = settings.getInt(TRACK_TYPE_ID,
				2);

		if (trackTypeId == 3) {
			return new String[] {};
		}

		return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION
		};
	}

	protected void startLocationRequest(int priority) {
		// Interval values matter only to the settings check in onConnected; no fixes are requested
		// with this object.
		locationRequest = new LocationRequest();
		locationRequest.setInterval(10 * 1000);
		locationRequest.setFastestInterval(5 * 1000);
		locationRequest.setPriority(priority);

		// Connecting leads to onConnected, which sends the settings check built from this request.
		apiClient.connect();

	}

	@Override
	protected void onPermissionsDenied() {
		// Same outcome as a refusal in onRequestPermissionsResult: a toast, RESULT_CANCELED and
		// finish.
		Toast.makeText(this, "App needs location permissions to continue.", Toast.LENGTH_LONG).show();
		LocationCaptureActivity.this.setResult(RESULT_CANCELED);
		LocationCaptureActivity.this.finish();
	}

	@Override
	protected void onPermissionsGranted(Bundle savedInstanceState) {
		supportRequestWindowFeature(1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside(false);
		}
		appContext = getApplicationContext();
		extras = getIntent().getExtras();
		attachedObject = (ActionResult) getIntent().getSerializableExtra("object");
		checkInCheckOutMode = settings.getString("locServCheckInCheckOut", "1");

		// A compact countdown dialog is used when neither a selfie nor the map screen is wanted;
		// otherwise the full map layout is used.
		if (!isCaptureSelfie() && shouldShowDialog()) {
			setTheme(R.style.Theme_AppCompat_Light_Dialog);
			setContentView(R.layout.activity_location_capture_dialog);
		} else {
			setTheme(R.style.AppTheme);
			setContentView(R.layout.activity_location_capture);
			distanceHelpLayout = findViewById(R.id.distanceHelpTextLayout);
			progressSpinner = findViewById(R.id.progress_spinner);
			progressSpinner.setVisibility(View.GONE);
		}

		showMismatchDialog = true;
		canCheckProximity = true;
		// Defaults are reset first, so a missing extra keeps prompts and proximity checks on.
		if (getIntent().hasExtra("showMismatchLocDialog")) {
			showMismatchDialog = getIntent().getBooleanExtra("showMismatchLocDialog", false);
		}
		if (getIntent().hasExtra("canCheckProximity")) {
			canCheckProximity = getIntent().getBooleanExtra("canCheckProximity", false);
		}
		if (getIntent().hasExtra("saveAsDraft")) {
			saveAsDraft = getIntent().getBooleanExtra("saveAsDraft", false);
		}
		// Without extras nothing else is set up, so the activity stays on its layout.
		if (extras != null) {
			localCustomerId = getLocalCustomerId();
			if (isCaptureSelfie() || !shouldShowDialog()) {

				// Capture starts before the views are looked up, so an early finishWithResult can
				// end the activity while the setup below still runs.
				initLocationCapture();

				toolbar = findViewById(R.id.toolbar);

				if (toolbar != null) {
					setSupportActionBar(toolbar);
				}

				signInButton = findViewById(R.id.signInButton);
				cancelButton = findViewById(R.id.cancelButton);
				userImage = findViewById(R.id.userImage);
				cameraPreviewLayout = findViewById(R.id.camera_preview);

				providerDisabledText = findViewById(R.id.providerDisabledTextView);

				toolbar.setBackgroundColor(getPrimaryColor());
				signInButton.setTextColor(getPrimaryColor());
				cancelButton.setTextColor(getPrimaryColor());

				if (isSignInOut) {
					signInButton.setText("Sign Out");
				} else {
					signInButton.setText("Sign In");
				}

				// When already checked in, or when an activity is mandatory for check-out, the
				// label shows "Capturing...", matching the automatic click in onMyLocationChange.
				if (getCurrentAction() == 3) {
					if (extras.getBoolean("isAlreadyCheckedIn")
							|| (getIntent().hasExtra("activityMandatoryForCheckOut")
							&& getIntent().getBooleanExtra("activityMandatoryForCheckOut", false))) {
						signInButton.setText("Capturing...");
					} else {
						signInButton.setText("Check In");
					}
				} else if (getCurrentAction() == 8) {
					signInButton.setText("Capturing...");
				} else if (getCurrentAction() == 4) {
					signInButton.setText("Check Out");
				} else if (getCurrentAction() == 8) {
					signInButton.setText("Check In");
				} else if (extras.getBoolean("workForm", false) && getCurrentAction() == 5 && checkInCheckOutMode.equals("2")) {
					signInButton.setText("Capturing");
					signInButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				} else if (getCurrentAction() == 5 && checkInCheckOutMode.equals("2")) {
					signInButton.setText("Capturing");
					signInButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				} else if (getCurrentAction() == 9 && checkInCheckOutMode.equals("2")) {
					signInButton.setText("Check in");
				} else if (getCurrentAction() == 10 && checkInCheckOutMode.equals("2")) {
					signInButton.setText("Check out");
				}

				// Check if required permissions are granted, if not request permissions.
				if (!AppUtils.hasPermissions(EffortProvider.PERMISSIONS, getApplicationContext())
						&& !AppUtils.isPermissionCheckSkipped()) {
					ActivityCompat.requestPermissions(this, EffortProvider.PERMISSIONS, 1);
				} else if (isCaptureSelfie()) {
					showCameraPreview();
				} else {
					cameraPreviewLayout.setVisibility(View.GONE);
					userImage.setVisibility(View.GONE);
				}

				final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.mapFragment);

				ActionBar actionBar = getSupportActionBar();
				AppUtils.styleActionBar(actionBar);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setTitle("Pick location");

				// The map arrives in onMapReady, which turns on the my-location layer that drives
				// this layout.
				mapFragment.getMapAsync(this);

				providerDisabledText.setVisibility(View.GONE);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EffortApplication.logMessage(TAG, "In onReady cancelButton, returning CANCELED");
						finishWithResult(Activity.RESULT_CANCELED);
					}
				});

				signInButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Wait for a location when it is required
						if (locationRequired == 2 && location == null) {
							// With locationRequired 2, clicks are ignored until a fix has arrived.
							return;
						}

						if (checkInCheckOutMode.equals("2") && FormEntryRecord.isLocationMissing(location)) {
							return;
						}
						if (getCurrentAction() != 3
								&& getCurrentAction() != 4
								&& getCurrentAction() != 8
								&& getCurrentAction() != 9
								&& getCurrentAction() != 10
								&& (getCurrentAction() != 5 || !checkInCheckOutMode.equals("2"))
								&& extras.getBoolean("workForm", false)
								&& getCurrentAction() == 5) {
							checkInCheckOutMode.equals("2");
						}
						// Disabled so a second tap cannot start another capture; the picture
						// failure paths enable it again.
						signInButton.setEnabled(false);

						if (isCaptureSelfie() && hasFrontCamera && camera != null) {

							final File cacheDirFile = appContext.getFilesDir();
							// The selfie is saved in the app's files directory as "signin-" plus
							// the timestamp with a .png extension.
							mediaPath = cacheDirFile.getAbsolutePath()
									+ "/signin-" + AppUtils.getCurrentTimestamp() + ".png";
							try {
								camera.startPreview();

								// The picture is delivered to pictureCallback, which saves it and
								// then runs checkProximity.
								camera.takePicture(null, null, pictureCallback);
							} catch (RuntimeException e) {
								Toast.makeText(
										getApplicationContext(),
										"Image captured failed.Please try again",
										Toast.LENGTH_SHORT).show();
								signInButton.setEnabled(true);
							}
						} else {
							// Without a selfie, the current fix is checked right away.
							checkProximity();
						}
					}
				});
			} else {
				// Dialog layout: its cancel button takes the same path as the back key.
				timeRemainingView = findViewById(R.id.time_remaining_text_view);
				timerCancelButton = findViewById(R.id.cancel_button);
				timerCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
				progressBar = findViewById(R.id.progress_bar);
				progressBar.setVisibility(View.GONE);
				initLocationCapture();
			}
		}
	}

	/**
	 * Draws a plain line with default styling; map must already be set.
	 */
	public void drawPolyline(LatLng origin, LatLng destination) {
		PolylineOptions options = new PolylineOptions();
		options.add(origin);
		options.add(new LatLng(destination.latitude, destination.longitude));
		map.addPolyline(options);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Called once the map fragment is ready; from here on, fixes in the map layout come from
		// onMyLocationChange.
		map = googleMap;

		if (map == null) {
			Toast.makeText(this, "Failed to get map object.",
					Toast.LENGTH_LONG).show();
		} else {
			// The spinner stays visible until the first fix arrives in onMyLocationChange.
			progressSpinner.setVisibility(View.VISIBLE);
			if (locationRequired == 2) {
				signInButton.setTextColor(getResources().getColor(R.color.disabled_text));
			}
			Date dateTime = Calendar.getInstance().getTime();
			Employee employee = dataStore.getEmployee(companySettings.getEmployeeId());
			// Queues an event with code 2 for the current employee, stamped with the current time.
			LocationEvent record = AppUtils.createLocationEvent(employee.getServerId(), employee.getCompanyId(),
					2, dateTime);
			attendanceStore.enqueue(record);
			map.setBuildingsEnabled(true);
			// Enabling the my-location layer needs the location permission already granted, and it
			// starts the callbacks set below.
			map.setMyLocationEnabled(true);
			map.getUiSettings().setZoomControlsEnabled(true);
			map.setOnMyLocationChangeListener(LocationCaptureActivity.this);
		}

	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onMyLocationChange(Location location) {
		// Stores the fix, fills the record when capture has begun, and redraws the map; a fix with
		// a zero coordinate is written to the database log by turning that logging on for the
		// entry and off again.
		LatLng newLocation = new LatLng(location.getLatitude(), location.getLongitude());
		this.location = location;
		if ((location.getLatitude() == 0) || (location.getLongitude() == 0)) {
			EffortApplication.logToDbIfEnabled("dbLoggingEnabled", "true");
			String errorLog = String.valueOf(location);
			EffortApplication.logToDbIfEnabled("onMyLocationChange", errorLog);
			EffortApplication.logToDbIfEnabled("dbLoggingEnabled", "false");
		}
		if (locationData != null) {
			AppUtils.populateLocation(locationData,location.getProvider(),location,false, true, LocationCaptureActivity.this);
			EffortApplication.logMessage(TAG, "In onMyLocationChange, mLocation: " +
					this.location.toString() + " mLocationDto: " +
					locationData.toString());
		} else {
			EffortApplication.logMessage(TAG, "In onMyLocationChange, mLocationDto is null and mLocation: " +
					this.location.toString());
		}
		updateLocation(this.location);

		// The button is clicked automatically on the first usable fix for action 5 in mode 2, for
		// a mandatory activity before check-out in mode 2, for action 8 in mode 2, or when already
		// checked in. The click disables the button, so later fixes do not click again.
		if (signInButton.isEnabled() && (location.getLatitude() != 0) && (location.getLongitude() != 0) && (getCurrentAction() == 5 && checkInCheckOutMode.equals("2") || getIntent().hasExtra("activityMandatoryForCheckOut")
				&& getIntent().getBooleanExtra("activityMandatoryForCheckOut", false) && checkInCheckOutMode.equals("2") || getCurrentAction() == 8 && checkInCheckOutMode.equals("2") || getCurrentAction() == 5 && checkInCheckOutMode.equals("2") && extras.getBoolean("workForm")
				|| extras.getBoolean("isAlreadyCheckedIn"))) {
			try {
				// Pauses the calling thread for one second before the automatic click.
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
			EffortApplication.logMessage(TAG, "In onMyLocationChange, signInButton click performed automatically.");
			signInButton.performClick();
		}
		// Restores the button color that onMapReady greyed out for locationRequired 2.
		signInButton.setTextColor(getPrimaryColor());
		progressSpinner.setVisibility(View.GONE);
	}

	void showCameraPreview() {

		// Detection runs only when no camera is open, so resuming after onPause detects again.
		if (camera == null) {
			detectFrontCamera();
		}

		cameraPreviewLayout = findViewById(R.id.camera_preview);

		if (hasFrontCamera) {
			// The preview is rebuilt only when there is no open camera, so repeated calls while
			// the camera is open change nothing.
			if (camera == null) {
				camera = openCamera(frontCameraId);
				cameraPreview = new CameraPreview(LocationCaptureActivity.this,
						camera);
				cameraPreviewLayout.removeAllViews();
				cameraPreviewLayout.addView(cameraPreview);
				cameraPreviewLayout.setVisibility(View.VISIBLE);
				userImage.setVisibility(View.VISIBLE);
			}
		} else {
			cameraPreviewLayout.setVisibility(View.GONE);
			userImage.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_LOCATION:
			// Settings turned on means capture starts. A refusal cancels only when AppUtils
			// reports the request not ready; otherwise capture starts anyway.
			if (resultCode == RESULT_OK) {
				captureLocation();
			} else {
				final boolean isPlayServicesExist = AppUtils.isLocationRequestReady(
						LocationCaptureActivity.this, false);
				if (!isPlayServicesExist) {
					this.setResult(Activity.RESULT_CANCELED);
					finish();
				} else {
					captureLocation();
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Same cleanup as returnResult, but the result carries no intent, so hasLocation reads
		// false for it.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		if (fusedClient != null) {
			fusedClient.removeLocationUpdates(fusedCallback);
		}
		this.setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		// apiClient is static, so the callback check limits the disconnect to the client this
		// activity registered with.
		if (apiClient != null && apiClient.isConnectionCallbacksRegistered(this)) {
			apiClient.disconnect();
			apiClient = null;
		}
		super.onDestroy();
	}

	@Override
	public void onConnected(Bundle bundle) {

		// setAlwaysShow makes the settings check offer the system dialog; its answer arrives in
		// onResult.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		LocationServices.SettingsApi
				.checkLocationSettings(
						apiClient, builder.build())
				.setResultCallback(this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The client is built before super.onCreate so it is already in place if that call leads
		// into the capture path, where startLocationRequest connects it.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
		builder.addApi(LocationServices.API);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		apiClient = builder.build();

		super.onCreate(savedInstanceState);
		// companySettings and attendanceStore are needed by onMapReady and updateMapMarkers, which
		// run only after creation.
		companySettings = PreferenceStore.getInstance(getApplicationContext());
		dataStore = EmployeeRepository.getInstance(getApplicationContext());
		attendanceStore = EventQueue.getInstance(getApplicationContext());
	}

	@Override
	public void onLocationChanged(Location location) {
		// A fix with a zero coordinate is written to the database log, with that logging turned on
		// for the entry and off again.
		if ((location.getLatitude() == 0) || (location.getLongitude() == 0)) {
			EffortApplication.logToDbIfEnabled("dbLoggingEnabled", "true");
			String errorLog = String.valueOf(location);
			EffortApplication.logToDbIfEnabled("onLocationChanged", errorLog);
			EffortApplication.logToDbIfEnabled("dbLoggingEnabled", "false");
		}
		AppUtils.populateLocation(locationData, location.getProvider(),
				location, false, true, this);
		this.location = location;
		EffortApplication.logMessage(TAG, "In onLocationChanged, mLocation:-" + this.location.toString() + " mLocationDto:-" + locationData.toString());
		// Under provider 4 a network fix is only kept aside; onFinish decides whether to use it.
		if (locationProvider == 4
				&& location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			networkLocation = location;
		} else {
			switch (locationProvider) {
			case 1:
				// Provider 1 checks proximity only after both GPS and network fixes are in the
				// record. Providers 2 and 3 never reach here because they use only the fused
				// client.
				if (locationData.hasGpsFix() && locationData.hasNetworkFix()) {
					if (shouldShowDialog()) {
						checkProximity();
					}
				}
				break;
			case 5:
				if (locationData.hasNetworkFix()) {
					if (shouldShowDialog()) {
						checkProximity();
					}
				}
				break;
			case 4:
				if (locationData.hasGpsFix()) {
					if (shouldShowDialog()) {
						checkProximity();
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// The Up button behaves like the back key and cancels.
				this.onBackPressed();
				break;
			}
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
		// The camera is released so other apps can use it while this one is paused.
		releaseCamera();

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String arg0) {

	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AppUtils.logPermissionResults(appContext, permissions, grantResults);
		// Request code 1 matches the request made in onPermissionsGranted; a refusal ends the
		// activity with RESULT_CANCELED.
		if (requestCode == 1)
			if (AppUtils.arePermissionsGranted(grantResults, permissions, true, getApplicationContext())) {
				if (isCaptureSelfie()) {
					showCameraPreview();
				} else {
					cameraPreviewLayout.setVisibility(View.GONE);
					userImage.setVisibility(View.GONE);
				}
			} else {
				Toast.makeText(this, "App needs location permissions to continue.", Toast.LENGTH_LONG).show();
				LocationCaptureActivity.this.setResult(RESULT_CANCELED);
				LocationCaptureActivity.this.finish();
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.onActivityResumed(LocationCaptureActivity.this);
		// The preview is reopened here because onPause released the camera.
		if (isCaptureSelfie()) {
			showCameraPreview();
		}
		// The "restrictScreenshotCapture" setting toggles FLAG_SECURE on every resume, so a
		// changed setting takes effect the next time the screen returns.
		if (PreferenceStore.getInstance(getApplicationContext()).getBoolean("restrictScreenshotCapture", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onReady() {
	}

	/**
	 * Receives the single fused fix requested in requestLocationUpdates.
	 */
	class FusedCallback extends LocationCallback {


		@Override
		public void onLocationResult(LocationResult locationResult) {

			// A null result is logged and ignored, leaving the countdown to decide.
			if (locationResult == null) {
				EffortApplication.logMessage(TAG, "In FusedCallback, onLocationResult: received null locationResult from fused location client");
				return;
			}

			Location fusedLocation = locationResult.getLastLocation();

			if (fusedLocation != null) {
				// The record is filled under the provider name "fused" whatever source the fix
				// came from.
				AppUtils.populateLocation(locationData, "fused", fusedLocation, false, true, LocationCaptureActivity.this);
			}

			location = fusedLocation;
			EffortApplication.logMessage(TAG, "In FusedCallback, mLocation:-" + location.toString() + " mLocationDto:-" + locationData.toString());

			// Under provider 4 the fused fix is stored for onFinish instead of being checked here;
			// other providers check at once in the dialog layout.
			if (locationProvider == 4) {
				gpsLocation = fusedLocation;
				EffortApplication.logMessage(TAG, "In FusedCallback, ENHANCED GPS case");
			} else if (!isCaptureSelfie() && shouldShowDialog()) {
				checkProximity();
			}
		}
	}

}
