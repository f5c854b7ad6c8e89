package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.model.LatLng;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.Work;
import java.util.ArrayList;

/**
 * Screen for a single work's check-in/check-out switch. It also receives the client's connection
 * callbacks and the location settings result.
 */
public class WorkActivity extends BaseActivity implements CriteriaResultListener, ActivityCallbacks, CriteriaResultCallback, CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, d.a.a.a0.b_2 {

    public static final h.u JSON_MEDIA_TYPE
            = h.u.c("application/json; charset=utf-8");

    private long currentWorkId;
    private TextView statusText;
    private TextView titleText2;
    private SwitchCompat checkInSwitch;
    private TextView checkInLabel;
    /**
     * Static, so every instance shares one client. onConnected checks settings against this shared
     * client.
     */
    public static GoogleApiClient googleApiClient;
    private ProgressBar progressBar2;
    private androidx.appcompat.app.b_2 progressDialog2;
    private String workName;
    private static String lastWorkStatus;
    Long checkedInWorkId;
    LocationRequest locationRequest;
    private WorkActivity hostActivity;
    CriteriaResultCallback workActionListener;
    private WorkRepository workRepository;
    private PreferenceStore preferences;
    private boolean enforceLocationMandatory;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        if (compoundButton.getId() == R.id.workCheckInCheckOut) {

            compoundButton.setEnabled(false);
            // Boxed copy of currentWorkId. The location lookups below read currentWorkId directly,
            // which holds the same value.
            Long workLocalId = currentWorkId;
            boolean locationServicesEnabled = preferences.getBoolean("locationMandatoryCheckForWork", false);
            boolean enforceLocationMandatory = preferences.getBoolean("locationMandatoryCheckForWork", false);
            EffortApplication.logToDefaultHelper("WorkActivity","workLocalId ,"+workLocalId);
            EffortApplication.logToDefaultHelper("WorkActivity","enforceLocationMandatory :"+enforceLocationMandatory);

            // This branch only puts the switch back. No check-in or check-out starts, and the
            // status update at the end is not reached.
            if (!AppUtils.locationPromptShown(this, false) && (locationServicesEnabled || enforceLocationMandatory)) {
                EffortApplication.logToDefaultHelper("WorkActivity" , "location ServicesEnabled and enforceLocationMandatory : "+locationServicesEnabled + " ,"+enforceLocationMandatory);

                AppUtils.locationPromptShown(this, true);
                // Revert the toggle without triggering this listener again
                checkInSwitch.setOnCheckedChangeListener(null);
                // The switch now holds the user's new state, so inverting it restores the state
                // before the tap.
                checkInSwitch.setChecked(!checkInSwitch.isChecked());
                checkInSwitch.setOnCheckedChangeListener(WorkActivity.this);
            }else {
                EffortApplication.logToDefaultHelper("WorkActivity","isDateTimeCorrect:"+AppUtils.isDateTimeCorrect(hostActivity));
                if (AppUtils.isDateTimeCorrect(hostActivity)){
                    // getLongOrNull tells "nothing checked in" apart from id 0. The lookup below
                    // falls back to 0 when the key is absent, so work can be null.
                    Long checkedInWorkId = preferences.getLongOrNull("checkInWork");
                    Work work = workRepository.findWorkByLocalId(preferences.getLong("checkInWork", 0));
                    EffortApplication.logToDefaultHelper("WorkActivity","workWithLocalId is :"+work+" , checkedInWorkId : "+checkedInWorkId);

                    EffortApplication.logToDefaultHelper("WorkActivity","is workCheckInCheckOut checked:"+checkInSwitch.isChecked());
                    // Android calls this listener after the state has changed, so checked here
                    // means the user has just asked to check in and unchecked means check out.
                    if (checkInSwitch.isChecked()) {

                        // A conflict is raised only when some other work is stored as checked in
                        // and that work still exists in the repository. If the stored id points at
                        // a missing work, the plain check-in path below runs instead.
                        if (checkedInWorkId != null && work != null && !AppUtils.isSameWork(checkedInWorkId, workLocalId)) {
                            EffortApplication.logToDefaultHelper("WorkActivity","checkedInWorkId is not null and equals to local checkedInWorkId :"+checkedInWorkId+","+workLocalId);
                            String checkedInWorkName = workRepository.getWorkName(work.getLocalId());

                            String thisWorkName = workRepository.getWorkName(workLocalId);
                            // Builds, for example, "<check-out text> Site A <check-in-to text>
                            // Site B?". The fallbacks cover works whose name lookup returns null.
                            String message = hostActivity.getString(R.string.work_check_out_dialog) + " " + (checkedInWorkName != null ? checkedInWorkName : " previous work") + " " + hostActivity.getString(R.string.work_check_in_to) + " " + (thisWorkName != null ? thisWorkName : " this work") + "?";
                            boolean workServices = AppUtils.isLocationEnabledForRequest(hostActivity, 7);
                            EffortApplication.logToDefaultHelper("WorkActivity", "is locationServicesEnabledBasedOnSettings :"+workServices);
                            // Leaves without starting any action and without the status update at
                            // the end of the method.
                            if (!workServices) {
                                return;
                            }
                            // "2" picks the map path. An unset preference reads as "1", and any
                            // value other than "2" falls through to startLocationCapture or the
                            // standard action.
                            String locationAccuracy = preferences.getString("locServCheckInCheckOut", "1");
                            EffortApplication.logToDefaultHelper("WorkActivity", "locationAccuracy :"+locationAccuracy);
                            if (locationAccuracy.equals("2")) {
                                // When switching works, accuracy "2" runs one combined check-out
                                // and check-in action with the final flag true, instead of opening
                                // the map screen as the single-action paths do.
                                AppUtils.performCheckInAction(message, workLocalId, hostActivity, workActionListener, "work_checkout_checkin_action", null, null, null, true);
                            } else {
                                EffortApplication.logToDefaultHelper("WorkActivity","KEY_LOCATION_MANDATORY_CHECK_FOR_WORK : "+locationServicesEnabled);
                                if (locationServicesEnabled) {
                                    EffortApplication.logToDefaultHelper("WorkActivity", "When loc provider is not high accuracy and required cond is true :");
                                    startLocationCapture(workLocalId, message, "work_checkin_action");
                                } else {
                                    EffortApplication.logToDefaultHelper("WorkActivity", "When loc provider is not high accuracy and required cond is :");
                                    AppUtils.performStandardCheckInAction(message, workLocalId, hostActivity, workActionListener, "work_checkin_action", null, null, null, false);
                                }
                            }
                        } else {
                            String name = workRepository.getWorkName(workLocalId);
                            String message = hostActivity.getString(R.string.work_check_in_dialog) + " " + (name != null ? name : "this work") + "?";

                            boolean locServicesEnabled= AppUtils.isLocationServicesEnabledBasedOnSettings(hostActivity);
                            EffortApplication.logToDefaultHelper("WorkActivity","locationServicesEnabledBasedOnSettings :"+locServicesEnabled);
                            if (!locServicesEnabled){
                                EffortApplication.logToDefaultHelper("WorkActivity","locationServicesEnabledBasedOnSettings is false :"+locServicesEnabled);
                                return;
                           }

                            String locationAccuracy = preferences.getString("locServCheckInCheckOut", "1");
                            if (locationAccuracy.equals("2")) {
                                EffortApplication.logToDefaultHelper("WorkActivity", " when locationAccuracy is true :" + locationAccuracy);
                                // Uses the application context, so the intent does not depend on
                                // this activity's lifetime.
                                Intent mapIntent = LocationCaptureActivity.newIntent(getApplicationContext());
                                Bundle extras = new Bundle();
                                extras.putBoolean("isLocationCheckMandatory", false);
                                extras.putBoolean("showDialog", false);
                                extras.putBoolean("captureSelfie",false);
                                extras.putString("key_reqLocAccuracy", locationAccuracy);
                                // 9 marks check-in here. The check-out launch below passes 10
                                // under the same key.
                                extras.putInt("currentAction", 9);
                                ArrayList<LatLng> latLngs = new ArrayList<>();
                                // The work location is kept as "lat,lng". For example,
                                // "12.97,77.59" becomes LatLng(12.97, 77.59). A null location
                                // sends an empty list under LAT_LNG.
                                String workLocationOnServer = workRepository.getWorkLocation(currentWorkId);
                                if (workLocationOnServer != null) {
                                    String[] splitLocations = workLocationOnServer.split(",");
                                    double lat = Double.parseDouble(splitLocations[0]);
                                    double lng = Double.parseDouble(splitLocations[1]);
                                    LatLng latLng = new LatLng(lat, lng);
                                    latLngs.add(latLng);
                                }
                                extras.putSerializable("LAT_LNG", latLngs);
                                extras.putBoolean("saveAsDraft", false);
                                ActionResult actionResult = new ActionResult();
                                actionResult.setMessage(message);
                                actionResult.setEntityLocalId(workLocalId);
                                actionResult.setActionName("work_checkin_action");
                                actionResult.setPayload(null);
                                mapIntent.putExtra("object", actionResult);
                                // "object" is added before the bundle is merged. The bundle has no
                                // "object" key, so the order of these two calls does not matter.
                                mapIntent.putExtras(extras);
                                // Both map launches use request code 1001. Only the action name in
                                // the ActionResult ("work_checkin_action" or
                                // "work_checkout_action") and currentAction tell them apart.
                                startActivityForResult(mapIntent, 1001);
                                // Returning here skips setStatusForLocalCheckIn, because the
                                // check-in continues through the map screen's result.
                                return;
                            }
                            EffortApplication.logToDefaultHelper("WorkActivity","Going to required if it is true in work check in otherwise not"+locationServicesEnabled);
                            if (locationServicesEnabled) {
                                EffortApplication.logToDefaultHelper("WorkActivity","when locationAccuracy is  required true " );
                                startLocationCapture(workLocalId, message, "work_checkin_action");
                            } else {
                                EffortApplication.logToDefaultHelper("WorkActivity","when locationAccuracy is  required false :"+locationServicesEnabled);
                                AppUtils.performStandardCheckInAction(message, workLocalId, hostActivity, workActionListener, "work_checkin_action", null, null, null, false);
                            }
                        }
                    } else {
                        String name = workRepository.getWorkName(workLocalId);
                        String message = hostActivity.getString(R.string.work_check_out_dialog) + " " + (name != null ? name : "this work") + "?";
                        boolean locationServicesEnabledBasedOnSettings = AppUtils.isLocationServicesEnabledBasedOnSettings(hostActivity);
                        EffortApplication.logToDefaultHelper("WorkActivity", "locationServicesEnabledBasedOnSettings :"+locationServicesEnabledBasedOnSettings);
                        if (!locationServicesEnabledBasedOnSettings){
                            EffortApplication.logToDefaultHelper("WorkActivity","locationServicesEnabledBasedOnSettings is false  :"+ locationServicesEnabledBasedOnSettings);
                            return;
                        }
                        String locationAccuracy = preferences.getString("locServCheckInCheckOut", "1");
                        // This mirrors the check-in map launch. Only currentAction, the action
                        // name and the dialog text differ.
                        if (locationAccuracy.equals("2")) {

                            ArrayList<LatLng> latLngs = new ArrayList<>();
                            String workLocationOnServer = workRepository.getWorkLocation(currentWorkId);
                            EffortApplication.logToDefaultHelper("WorkActivity", "In work checkout map locationAccuracy is true :" + locationAccuracy);
                            if (workLocationOnServer != null) {
                                String[] splitLocations = workLocationOnServer.split(",");
                                double lat = Double.parseDouble(splitLocations[0]);
                                double lng = Double.parseDouble(splitLocations[1]);
                                LatLng latLng = new LatLng(lat, lng);
                                latLngs.add(latLng);
                            }
                            Intent mapIntent = LocationCaptureActivity.newIntent(getApplicationContext());
                            Bundle extras = new Bundle();
                            extras.putBoolean("isLocationCheckMandatory", false);
                            extras.putBoolean("showDialog", false);
                            extras.putBoolean("captureSelfie",false);
                            extras.putString("key_reqLocAccuracy", locationAccuracy);
                            extras.putInt("currentAction", 10);
                            extras.putSerializable("LAT_LNG", latLngs);
                            extras.putBoolean("saveAsDraft", false);
                            ActionResult actionResult = new ActionResult();
                            actionResult.setMessage(message);
                            actionResult.setEntityLocalId(workLocalId);
                            actionResult.setActionName("work_checkout_action");
                            actionResult.setPayload(null);
                            mapIntent.putExtra("object", actionResult);
                            mapIntent.putExtras(extras);

                            startActivityForResult(mapIntent, 1001);
                            return;
                        }
                        EffortApplication.logToDefaultHelper("WorkActivity","Going to required if it is true in work check out otherwise not :"+locationServicesEnabled);
                        if (locationServicesEnabled) {
                            EffortApplication.logToDefaultHelper("WorkActivity","In work checkout map when required is true :"+locationServicesEnabled);
                            startLocationCapture(workLocalId, message, "work_checkout_action");
                        } else {
                            AppUtils.performStandardCheckInAction(message, workLocalId, hostActivity, workActionListener, "work_checkout_action", null, null, null, false);
                            EffortApplication.logToDefaultHelper("WorkActivity", "In work checkout map when required is false :"+workActionListener);
                        }
                    }
                    // Reached only by paths that did not return early: the switch-case paths,
                    // startLocationCapture and the standard action. The map launches and the
                    // location-disabled returns skip this status update.
                    setStatusForLocalCheckIn();
                }
            }
        }
    }

    /**
     * Runs when the Google API client connects. locationRequest must already be assigned by then,
     * because it is the only request added to the settings check.
     */
    @Override
    public void onConnected(Bundle bundles) {

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.c(true);

        // The outcome goes to this activity as the result callback, not to workActionListener.
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                builder.build()).setResultCallback(this);
    }
}
