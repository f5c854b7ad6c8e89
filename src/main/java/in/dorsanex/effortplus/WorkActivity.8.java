package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import com.google.android.gms.maps.model.LatLng;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionSpecHelper;
import in.dorsanex.effortplus.dao.ActionSpecRepository;
import in.dorsanex.effortplus.dao.CheckInRecordRepository;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.dao.InvitationRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.dao.WorkAssignmentRules;
import in.dorsanex.effortplus.dao.WorkFormDao;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.ActionCallbackData;
import in.dorsanex.effortplus.model.ActionInvitation;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.AttachmentItem;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFormLink;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This screen shows one work item. It handles its check-in and check-out, runs its action buttons,
 * and processes the results of form and location-capture screens by request code.
 */
public class WorkActivity extends BaseActivity implements CriteriaResultListener, FormSubmissionListener, CriteriaResultCallback, CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, d.a.a.a0.b_2 {

    /**
     * This flag is static, so it is shared by every instance for the life of the process. It is
     * consumed on the next RESULT_OK of request 456.
     */
    private static boolean enableLocForPerformingAction;
    private static String lastWorkStatus;
    private long currentWorkId;
    private long actionId;
    private TextView remainingCharactersText;
    private String pendingFormName;
    private LinearLayout attachmentsLayout;
    private TextView statusText;
    private Work currentWork;
    private TextView dateView;
    private TextView createdByView;
    boolean isPerformForce;
    private String workName;
    private boolean editMode;
    private SwitchCompat checkInSwitch;
    private DbSession dbHelper;
    private WorkActivity hostActivity;
    private WorkRepository workRepository;
    private AccessRepository accessRules;
    private InvitationRepository actionRepository;
    private FormRepository customerRepository;
    private ActionSpecHelper actionSpecHelper;
    private Long checkInId;
    private PreferenceStore preferences;
    private boolean checkInEnabled;
    private boolean enforceWorkCheckIn;
    List<Long> actionSpecIds;
    private ActionSpecRepository actionHelper;
    private long workSpecId;
    private WorkAssignmentRules workAssignmentRules;
    private DataSync appDataSync;

    Long checkedInWorkId;

    CriteriaResultListener actionListener;

    CriteriaResultCallback workActionListener;
    public ArrayList<AlertDialog> openDialogs;
    private boolean forceCheckInPending;
    private CheckInRecordRepository checkInRecordRepository;
    private WorkFormDao assignmentDao;
    /**
     * lastClickTime and firstView together hold the last accepted tap for the double-tap guard.
     */
    private long lastClickTime;
    private View firstView;
    public static final h.u JSON_MEDIA_TYPE = h.u.c("application/json; charset=utf-8");

    /**
     * Layout params for a label view.
     */
    public LinearLayout.LayoutParams getLabelLayoutParams() {
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parms.leftMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        parms.rightMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        parms.topMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        parms.bottomMargin = getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);

        return parms;
    }

    /**
     * Layout params for a full-width value view.
     */
    public LinearLayout.LayoutParams getViewLayoutParams() {

        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        parms.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        parms.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        parms.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        parms.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);

        return parms;
    }

    /**
     * This handles an action button tap. It checks out a checked-in work, or runs the next action
     * once the check-in rules allow it.
     */
    public void onActionButtonClick(View v) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Ignore a second tap on the same button within 2 seconds
        if (elapsedRealtime - lastClickTime < 2000L) {
            if (firstView != null) {
                if (firstView == v) {
                    Toast.makeText(getApplicationContext(), "Multiple clicks triggered", Toast.LENGTH_SHORT).show();
                    EffortApplication.logToDefaultHelper("WorkActivity", "ActionButtonMultipleTimeClicked Multiple times " + "same"
                            + " button clicking prevention, using threshold of " + "2000 " + "ms");
                    v.setEnabled(true);

                    return;
                }
            }
        }

        // The window is stamped only for accepted taps. A dropped tap does not extend it.
        lastClickTime = SystemClock.elapsedRealtime();
        firstView = v;

        // A checked-in work is always checked out by this tap, whatever the check-in settings are.
        // The flags are changed and marked unsynced before the repository call.
        if (currentWork.isCheckedIn()) {
            currentWork.setCheckedIn(Boolean.FALSE);
            currentWork.setSynced(false);
            int response = workRepository.performCheckOut(currentWork, null, false);
            // Only a result of 1 relaunches this screen's own intent with CLEAR_TOP so it is
            // rebuilt in the checked-out state. Any other result leaves the screen as it is.
            if (response == 1) {
                Intent intent = getIntent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (!checkInEnabled) {
            EffortApplication.logToDefaultHelper("WorkActivity", "In displayWorkCheckInSwitch is not enabled");
            handleNextAction();
        } else if (checkInEnabled && !enforceWorkCheckIn) {
            EffortApplication.logToDefaultHelper("WorkActivity", "In displayWorkCheckInSwitch is enabled and enforceWorkCheckIn" + " is not enabled");
            handleNextAction();
        } else if(checkInEnabled && enforceWorkCheckIn) {
            // When check-in is enforced, the action runs only if the switch is on and the stored
            // check-in belongs to this work. If the switch is on but the check-in is held by
            // another work, the tap does nothing.
            Long lCheckInId = preferences.getLong("checkInWork", 1L);
            if (checkInSwitch.isChecked() && AppUtils.isCheckInForWork(lCheckInId, currentWorkId)) {
                EffortApplication.logToDefaultHelper("WorkActivity", "Work checkin cond is satisfied and in handle next action, check " + "Id is : " + lCheckInId);
                handleNextAction();
            } else if (!checkInSwitch.isChecked()) {
                Toast.makeText(getApplicationContext(), "Work check in is mandatory to perform any activity", Toast.LENGTH_SHORT).show();
                v.setEnabled(true);
            }
        }
    }

    /**
     * The result handling order matters. The location prompt (456) is checked first, then every OK
     * result goes through the form branch or the request-code switch. RESULT_FIRST_USER, cancelled
     * location requests and all other results are handled last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        EffortApplication.logToDefaultHelper("WorkActivity", "In onActivityResult method  :" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        EffortApplication.setCurrentActivityName(null);

        // Result of the prompt to enable location
        if (requestCode == 456) {
            if (resultCode == RESULT_OK) {
                if (enableLocForPerformingAction) {
                    EffortApplication.logToDefaultHelper("WorkActivity", "If resultcode enableLocForPerformingAction is true  :" + enableLocForPerformingAction);
                    enableLocForPerformingAction = false;
                } else if (checkInSwitch.getVisibility() == View.VISIBLE) {
                    EffortApplication.logToDefaultHelper("WorkActivity", "If resultcode enableLocForPerformingAction is false  :" + enableLocForPerformingAction);
                    checkInSwitch.setChecked(!checkInSwitch.isChecked());
                }
            } else {
                EffortApplication.logToDefaultHelper("WorkActivity", "if resultcode is not equal actionLocationCancel  :" + enableLocForPerformingAction);
                b.q.a.a_2.b(hostActivity).d(new Intent("actionLocationCancel"));
            }
        }

        // This runs for every OK result, including 456, before the request-specific handling.
        if (resultCode == RESULT_OK) {
            customerRepository.validateRecords();
            // This is the form screen result. The cases are checked in order: deleted, work
            // rejected, action rejected, then normal submission. With advanced forms enabled the
            // flags are read through AdvancedFormActivity, otherwise from plain extras.
            if (requestCode == 1) {
                // The session is created lazily on first need and opened before each use.
                if (dbHelper == null) {
                    AppComponents appComponent = AppComponents.from(getApplicationContext());
                    dbHelper = appComponent.getSession();
                }
                dbHelper.open();
                EffortApplication.logToDbWith("WorkActivity", "OnActivityResultlaunchedForFillForm", dbHelper);
                if ((!preferences.isFormEnabled() && data.hasExtra("deleted"))
                        || (preferences.isFormEnabled() && AdvancedFormActivity.isFormDeleted(data))) {
                    showActionHistory(dbHelper);
                } else if ((!preferences.isFormEnabled() && data.hasExtra("rejected"))
                        || (preferences.isFormEnabled() && AdvancedFormActivity.isWorkRejectionIntent(data))) {
                    Long localFormId;
                    if (preferences.isFormEnabled()) {
                        localFormId = AdvancedFormActivity.getLocalFormId(data);
                    } else {
                        localFormId = data.getLongExtra("localFormId", 0L);
                    }
                    // A missing or zero form id ends handling without touching the work.
                    if (localFormId == null || localFormId == 0) {
                        return;
                    }
                    // The work is recorded as sent and rejected, linked to the rejection form and
                    // stamped with the current employee and time. Its notification is then
                    // cancelled under the work id cast to int.
                    currentWork.setSent(Boolean.TRUE);
                    currentWork.setRejected(Boolean.TRUE);
                    currentWork.setDate(new Date());
                    currentWork.setEmployeeId(preferences.getString("employeeId"));
                    currentWork.setFormId(localFormId);
                    workRepository.saveCheckIn(dbHelper, currentWork, null, false);
                    AppUtils.cancelWorkNotification((int) currentWorkId, getApplicationContext());
                } else if ((!preferences.isFormEnabled() && data.hasExtra("actionRejected"))
                        || (preferences.isFormEnabled() && AdvancedFormActivity.isRejectionFormIntent(data))) {
                    Long localFormId;
                    if (preferences.isFormEnabled()) {
                        localFormId = AdvancedFormActivity.getLocalFormId(data);
                    } else {
                        localFormId = data.getLongExtra("localFormId", 0L);
                    }
                    if (localFormId == null || localFormId == 0) {
                        return;
                    }
                    // Each action spec with invitations enabled is checked, and a null flag counts
                    // as disabled. For every matching invitation of this work and action, the
                    // rejected flag mirrors the spec's isReject. The work status and its
                    // dependents are then recomputed.
                    for (Long actionSpecId : actionSpecIds) {
                        ActionSpec actionSpec = actionHelper.getActionSpec(actionSpecId);
                        if (actionSpec.getInvitationEnabled() != null) {
                            if (actionSpec.getInvitationEnabled()) {
                                ActionInvitation invitation = actionRepository.findActionInvitation(dbHelper, actionSpec.getRemoteId(),
                                        currentWorkId, actionId);
                                if (invitation != null) {
                                    invitation.setSent(Boolean.TRUE);
                                    invitation.setDate(new Date());
                                    if (actionSpec.isReject()) {
                                        invitation.setRejected(Boolean.TRUE);
                                    } else {
                                        invitation.setRejected(Boolean.FALSE);
                                    }
                                    invitation.setFormId(localFormId);
                                    invitation.setEmployeeId(preferences.getString("employeeId"));
                                    actionRepository.saveInvitation(dbHelper, invitation, null);
                                    workRepository.updateStatus(dbHelper, accessRules, currentWork.getId(), currentWork,
                                            false);
                                    workRepository.updateDependents(dbHelper, accessRules, currentWork.getId(), currentWork);
                                }
                            }
                        }
                    }
                    loadAttachmentForms();
                } else {
                    // Dialogs still showing from the action flow are closed before the submission
                    // is saved.
                    if (openDialogs != null && openDialogs.size() > 0) {
                        for (AlertDialog openDialog : openDialogs) {
                            if (openDialog.isShowing()) {
                                openDialog.dismiss();
                            }
                        }
                    }
                    Long localFormId;
                    Long actionSpecId;
                    if (preferences.isFormEnabled()) {
                        localFormId = AdvancedFormActivity.getLocalFormId(data);
                        actionSpecId = AdvancedFormActivity.getActionSpecId(data);
                    } else {
                        localFormId = data.getLongExtra("localFormId", 0L);
                        actionSpecId = data.getLongExtra("action_spec_id", 0L);
                    }
                    // A normal submission needs both a non-zero form id and a non-zero action spec
                    // id.
                    if (localFormId == null || localFormId == 0 || actionSpecId == null || actionSpecId == 0) {
                        return;
                    }
                    EffortApplication.logToDbWith("WorkActivity", "UpdateWorkAndStatusHistoryCalled ActionSpec ANd localFormId are" +
                            "" + actionSpecId + "," + localFormId, dbHelper);
                    FormEntryRecord details = (FormEntryRecord) data.getSerializableExtra("location_details");
                    saveWorkProgress(dbHelper, actionSpecId, localFormId, true, details);
                    long checkInWorkId = preferences.getLong("checkInWork", 0L);
                    // The check-out follow-up applies only when this work holds the stored
                    // check-in and the action is configured as a check-out action. It then shows
                    // either the prompt or a status message carrying the check-in remark.
                    if (checkInWorkId == currentWork.getCheckInId().longValue() && workAssignmentRules.isCheckOutAction(workSpecId, actionSpecId)) {
                        if (workAssignmentRules.isCheckOutPromptEnabled(workSpecId, actionSpecId)) {
                            showCheckoutPrompt(hostActivity);
                        } else {
                            Long checkInId = appDataSync.getCheckInRecordId(checkInWorkId);
                            FormEntryRecord checkInDetails = checkInRecordRepository.findById(checkInId);
                            String remark = null;
                            if (checkInDetails != null) {
                                remark = checkInDetails.getRemark();
                            }
                            AppUtils.showStatusMessage(getApplicationContext(), null, false, true, remark);
                        }
                    }

                    loadAttachmentForms();
                    showActionHistory(dbHelper);
                }
                // This commits a transaction left open on the session. setTransactionSuccessful
                // must come before endTransaction, otherwise the changes are rolled back. With a
                // separate database the writable handle is checked, otherwise the readable one.
                if (AppUtils.isSeparateDbEnabled()) {
                    if (dbHelper.getWritableDatabase().inTransaction()) {
                        dbHelper.setTransactionSuccessful();
                        dbHelper.endTransaction();
                    }
                } else {
                    if (dbHelper.getReadableDatabase().inTransaction()) {
                        dbHelper.setTransactionSuccessful();
                        dbHelper.endTransaction();
                    }
                }
                // Request 1 is fully handled here and never reaches the switch below.
                return;
            }
            switch (requestCode) {

                // These are results from location capture, dispatched on the callback action with
                // a case-insensitive match. A location from the capture record is preferred over
                // the raw "location" parcelable.
                case 1001:
                    if (data != null) {
                        ActionCallbackData result = (ActionCallbackData) data.getSerializableExtra("object");
                        Location parcelableLocation = (Location) data.getParcelableExtra("location");
                        if (result != null && "performAddWorkAction".equalsIgnoreCase(result.getAction())) {
                            FormEntryRecord locationRecord = LocationCaptureActivity.getLocationFromIntent(data);
                            Location location = locationRecord != null ? locationRecord.getLocation() : parcelableLocation;
                            boolean success = AppUtils.performAction(" to perform this action.", this, result.getEntityId(),
                                    actionListener, "performAddWorkAction", result.getResult(), location,
                                    result, this);
                            EffortApplication.logToDefaultHelper("WorkActivity",
                                    "CallBack of addWorkAction and success " + "flag " + result.getResult().toString() + "," + success);
                            // When performAction returns false, a forced check-in is marked as
                            // pending. When it returns true, the result is applied at once.
                            if (!success) {
                                forceCheckInPending = true;
                            } else {
                                onResult("performAddWorkAction", result.getResult(), false, false, null);
                            }
                        } else if (result != null && "work_checkin_action".equalsIgnoreCase(result.getAction())
                                && data != null) {
                            FormEntryRecord locationRecord = LocationCaptureActivity.getLocationFromIntent(data);
                            Location location = locationRecord != null ? locationRecord.getLocation() : parcelableLocation;
                            if (result != null) {
                                AppUtils.processCallback(result.getStatusId(), result.getEntityId(), hostActivity,
                                        workActionListener, result.getAction(), result.getResult(), location, result, false);
                            } else {
                                Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + result, Toast.LENGTH_LONG).show();
                            }
                        } else if (result != null && "work_checkout_action".equalsIgnoreCase(result.getAction())
                                && data != null) {
                            FormEntryRecord locationRecord = LocationCaptureActivity.getLocationFromIntent(data);
                            Location location = locationRecord != null ? locationRecord.getLocation() : parcelableLocation;
                            if (result != null) {
                                AppUtils.processCallback(result.getStatusId(), result.getEntityId(), hostActivity,
                                        workActionListener, "work_checkout_action", result.getResult(), location,
                                        result, false);
                            } else {
                                Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + result, Toast.LENGTH_LONG).show();
                            }
                        } else if (result != null && "work_checkout_checkin_action".equalsIgnoreCase(result.getAction())
                                && data != null) {
                            FormEntryRecord locationRecord = LocationCaptureActivity.getLocationFromIntent(data);
                            Location location = locationRecord != null ? locationRecord.getLocation() : parcelableLocation;
                            // The check-out is processed under the plain work_checkout_action
                            // name, so it is handled exactly like a stand-alone check-out before
                            // the check-in capture starts.
                            if (result != null) {
                                AppUtils.processCallback(result.getStatusId(), result.getEntityId(), hostActivity,
                                        workActionListener, "work_checkout_action", result.getResult(), location,
                                        result, false);
                                // After checking out, capture location again to check in
                                Intent intent = LocationCaptureActivity.newIntent(getApplicationContext());
                                Bundle extras = new Bundle();
                                extras.putBoolean("isLocationCheckMandatory", false);
                                extras.putBoolean("showDialog", false);
                                extras.putBoolean("captureSelfie", false);
                                extras.putString("key_reqLocAccuracy", "2");
                                extras.putInt("currentAction", 9);
                                ArrayList<LatLng> destinations = new ArrayList<>();
                                String latLng = workRepository.getCoordinates(result.getEntityId());
                                if (latLng != null) {
                                    // Coordinates are stored as "lat,lng". For example,
                                    // "12.9,77.6" gives lat 12.9 and lng 77.6. When no coordinates
                                    // are stored, the destination list is sent empty.
                                    String[] split = latLng.split(",");
                                    double lat = Double.parseDouble(split[0]);
                                    double lng = Double.parseDouble(split[1]);
                                    destinations.add(new LatLng(lat, lng));
                                }
                                extras.putSerializable("LAT_LNG", destinations);
                                extras.putBoolean("saveAsDraft", false);
                                // The callback object is rewritten into a work_checkin_action
                                // request with its result cleared and sent back through request
                                // 1001. The next result therefore lands in the work_checkin_action
                                // branch above, which turns this one tap into a check-out followed
                                // by a fresh check-in.
                                result.setHeading("heading");
                                result.setTargetEntityId(result.getEntityId());
                                result.setAction("work_checkin_action");
                                result.setResult(null);
                                intent.putExtra("object", result);
                                intent.putExtras(extras);
                                startActivityForResult(intent, 1001);
                            } else {
                                Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + result, Toast.LENGTH_LONG).show();
                            }
                        } else if (result != null && "checkin_action".equalsIgnoreCase(result.getAction())) {
                            FormEntryRecord locationRecord = LocationCaptureActivity.getLocationFromIntent(data);
                            Location location = locationRecord != null ? locationRecord.getLocation() : parcelableLocation;
                            boolean success = AppUtils.performAction(" to perform this action.", this, result.getEntityId(),
                                    actionListener, "performAddWorkAction", result.getResult(), location,
                                    result, this);
                            if (!success) {
                                forceCheckInPending = true;
                            } else {
                                onResult("performAddWorkAction", result.getResult(), false, false, null);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + result, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // This saves a status-history entry from the returned extras. The work id and form
                // spec id default to 0 when absent.
                case 445:
                    if (data != null) {
                        Long workId = data.getLongExtra("localWorkId", 0L);
                        CustomerTag customerTag = (CustomerTag) data.getSerializableExtra("entity");
                        String reason = data.getStringExtra("checkInReason");
                        Boolean isForceCheckIn = data.getBooleanExtra("isForceCheckIn", false);
                        Location location = (Location) data.getExtras().getParcelable("location");
                        String action = data.getStringExtra("action");
                        FormHost.FormType formType = (FormHost.FormType) data.getSerializableExtra("action_mode");
                        Long formSpecId = data.getLongExtra("formSpecId", 0L);
                        Long formName = customerRepository.getFormName(formSpecId);
                        AppUtils.saveStatusHistory(hostActivity, workId, customerTag, reason, isForceCheckIn,
                                location, action, formName);
                    }
                    break;

                // This starts a check-in and names 1202 as the request code for its follow-up,
                // which the next case handles with the forced variant.
                case 2200:
                    FormEntryRecord checkInDetails = LocationCaptureActivity.getLocationFromIntent(data);
                    ArrayList<AttachmentItem> cellLocDetails = LocationCaptureActivity.getNeighboringCellInfo(data);
                    boolean isForceCheckin = data.getBooleanExtra("forceCheckIn", false);
                    AppUtils.startCheckIn(LocationCaptureActivity.getCustomerIdFromIntent(data), null, actionListener, this,
                            isForceCheckin, checkInDetails, cellLocDetails, 1202);

                    break;

                case 1202:
                    FormEntryRecord locationCheckInDetails = LocationCaptureActivity.getLocationFromIntent(data);
                    ArrayList<AttachmentItem> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
                    boolean isForcedCheckin = data.getBooleanExtra("forceCheckIn", false);

                    AppUtils.startCheckInWithForce(LocationCaptureActivity.getCustomerIdFromIntent(data), null, actionListener,
                            this, isForcedCheckin, locationCheckInDetails, neighboringCellInfo, false, null, false,
                            null, false, null);
                    break;
                // This links an attachment form to the work. A new link is marked dirty and not
                // deleted, and an existing link is saved again as found. A missing or zero form id
                // does nothing.
                case 3: {
                    Long localFormId;
                    Long workId;
                    if (preferences.isFormEnabled()) {
                        localFormId = AdvancedFormActivity.getLocalFormId(data);
                        workId = AdvancedFormActivity.getWorkId(data);
                    } else {
                        localFormId = data.getLongExtra("localFormId", 0L);
                        workId = data.getLongExtra("workId", 0L);
                    }
                    if (localFormId != null && localFormId != 0) {
                        if (localFormId != null && localFormId != 0) {
                            loadAttachmentForms();
                            WorkFormLink workFormLink = assignmentDao.find(workId, localFormId);
                            if (workFormLink == null) {
                                workFormLink = new WorkFormLink();
                                workFormLink.setLocalFormId(localFormId);
                                workFormLink.setWorkId(workId);
                                workFormLink.setDeleted(Boolean.FALSE);
                                workFormLink.setDirty(Boolean.TRUE);
                            }
                            assignmentDao.save(workFormLink);
                            reloadWorkDetails();
                            break;
                        }
                        reloadWorkDetails();
                    }
                    break;
                }
                // This completes an action without a form, so the form id is 0. The action spec id
                // stays 0 when the extra is absent.
                case 5:
                    if (data != null) {
                        Long actionSpecId = 0L;
                        if (data.hasExtra("actionSpecId")) {
                            actionSpecId = data.getLongExtra("actionSpecId", 0L);
                        }
                        EffortApplication.logToDefaultHelper("WorkActivity", "UpdateWorkAndStatusHistoryCalledOnReqCurrentLocForLAst" +
                                "Act ActionSpec ANd localFormId is 0" + actionSpecId);
                        checkInWithRecord(actionSpecId, 0L, false, LocationCaptureActivity.getLocationFromIntent(data));
                        loadAttachmentForms();
                    }
                    break;
                // The type defaults to 1, and the sharing employee ids stay null unless the extra
                // is present.
                case 4:
                    if (data != null) {
                        FormEntryRecord locationDetails = LocationCaptureActivity.getLocationFromIntent(data);
                        int type = 1;
                        String employeeIds = null;
                        if (data.hasExtra("type")) {
                            type = data.getIntExtra("type", 1);
                        }
                        if (data.hasExtra("workSharingEmpIds")) {
                            employeeIds = data.getStringExtra("workSharingEmpIds");
                        }
                        if (dbHelper == null) {
                            AppComponents appComponent = AppComponents.from(getApplicationContext());
                            dbHelper = appComponent.getSession();
                        }
                        dbHelper.open();
                        EffortApplication.logToDbWith("WorkActivity", "save Work called request current location", dbHelper);
                        saveWork(dbHelper, locationDetails, type, employeeIds);
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_FIRST_USER) {
            if (requestCode == 1 && data != null
                    && data.getBooleanExtra("NeedToLaunchFormAgainWithEditAction", false)) {
                if (AdvancedFormActivity.hasLocalWorkExtras(data)) {
                    Long actionSpecId = AdvancedFormActivity.getActionSpecId(data);
                    Long formId = AdvancedFormActivity.getLocalFormId(data);
                    EffortApplication.logToDefaultHelper("WorkActivity", "ResultFirstUserCalled");
                    Intent intent = AdvancedFormActivity.openFormIntent(this, formId.longValue(), actionSpecId.longValue(), currentWorkId,
                            currentWork.getRemoteId(), false, FormHost.FormMode.EDIT, isPerformForce);
                    startActivityForResult(intent, 1);
                }
            }

        } else if (resultCode == 0 && (requestCode == 4 || requestCode == 5)) {
            Toast.makeText(getApplicationContext(), "Location not found", Toast.LENGTH_LONG).show();
            if (openDialogs != null && openDialogs.size() > 0) {
                for (AlertDialog openDialog : openDialogs) {
                    if (openDialog.isShowing()) {
                        openDialog.dismiss();
                    }
                }
            }
        } else {
            if (openDialogs != null && openDialogs.size() > 0) {
                for (AlertDialog openDialog : openDialogs) {
                    if (openDialog.isShowing()) {
                        openDialog.dismiss();
                    }
                }
            }
            if (checkInSwitch != null) {
                checkInSwitch.setEnabled(true);
            }

        }
    }



    public void onAddAttachmentButAtonClick(View view) {
        showAttachmentDialog();

    }

    /**
     * The screen is left at once unless a modified work is being edited. If the form fragment is
     * absent or reports no pending changes, the edits are discarded. Otherwise a confirmation
     * dialog is shown.
     */
    @Override
    public void onBackPressed() {
        if (!editMode || currentWork == null || !currentWork.isModified()) {
            super.onBackPressed();
            return;
        }
        JobActions fragment = getFormEditFragment();

        boolean isFormDataModified = false;
        if (fragment != null) {
            isFormDataModified = fragment.hasPendingChanges();
        }

        if (!editMode || !isFormDataModified) {
            discardAndExit();
        } else {
            TitledAlertDialogFragment.newInstance(R.string.alert_dialog_title).show(getSupportFragmentManager(), "dialog");
        }
    }
}
