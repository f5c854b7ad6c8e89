package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import in.dorsanex.common.DateTimeUtils;
import in.dorsanex.effortplus.db.ActionInvitationDao;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.CheckInDao;
import in.dorsanex.effortplus.db.CheckInRecordDao;
import in.dorsanex.effortplus.db.FormDataDao;
import in.dorsanex.effortplus.db.FormDraftDao;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.db.FormSpecDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.db.SharedEmployeeDao;
import in.dorsanex.effortplus.db.UserInfoDao;
import in.dorsanex.effortplus.y3.WorkCheckInStore;
import in.dorsanex.effortplus.db.WorkLinkRules;
import in.dorsanex.effortplus.y3.WorkRelationsRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.listeners.FormHandler;
import in.dorsanex.effortplus.model.ActionInvitation;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.CheckInRecord;
import in.dorsanex.effortplus.model.FormDefinition;
import in.dorsanex.effortplus.model.FormEntry;
import in.dorsanex.effortplus.model.PendingAction;
import in.dorsanex.effortplus.model.SubTaskDto;
import in.dorsanex.effortplus.model.UserInfo;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for a single work item in view or edit mode. It shows check-in and check-out details,
 * handles reject and unreject, opens linked employee records and forms, and captures location
 * before saving when the work spec requires it.
 */
public class WorkActivity extends BaseActivity

        implements CriteriaResultListener, ActivityCallbacks, CriteriaResultCallback,
        CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, d.a.a.a0.b_2 {

    /**
     * Static, so a single client outlives this activity and is shared by later instances. Its
     * connection callbacks stay tied to the instance that built it.
     */
    public static GoogleApiClient googleApiClient;
    private static String lastWorkStatus;
    private static String inProgressStatus;
    public static final h.u JSON_MEDIA_TYPE =
            h.u.c("application/json; charset=utf-8");

    private WorkLinkRules formSpecHelper;
    private Button actionButton;
    private WorkRelationsRepository workAttachmentHelper;
    private long lastCheckTime;
    private WorkEditFragment workEditFragment;
    private String titleText;
    private RelativeLayout mainLayout;
    private boolean fetchInProgress;
    private boolean editMode;
    private CollapsingToolbarLayout collapsingToolbar;
    private SimpleDateFormat dateFormat;
    private List<SubTaskDto> subTaskList;
    private Double lastLatitude;
    private Double lastLongitude;
    private Double accuracy;
    private ArrayList<FormEntry> formEntries;
    private Double cachedDistance;
    private WorkActivity hostActivity;
    LinearLayout detailsContainer;
    TextView completeTimeTextView;
    boolean isPerformForce;
    private FormDataDao workStatusRepository;
    LocationRequest locationRequest;
    private ActionInvitationDao actionRepository;
    private TextView dateView;
    private String workStatusText;
    private SwitchCompat checkInSwitch;
    private String workName;
    private LinearLayout actionsLayout2;
    private TextView checkInLabel;
    private boolean checkInSwitchAllowed;
    private boolean actionButtonDisabled;
    private String deviationsTargetValue;
    private FormDefinition formDefinition;
    private Work currentWork;
    private LinearLayout completedActionsPanel;
    private LinearLayout attachmentsLayout2;
    private String pendingFormName;
    private LinearLayout checkInLayout3;
    private d.a.a.a0 cursorAdapter;
    private LinearLayout checkedInLayout;
    private LinearLayout actionLayout;
    private WorkDetailsFragment detailsFragment;
    private LinearLayout checkInLayout;
    private WorkHistoryFragment historyFragment;
    private LinearLayout attachmentsLayout;
    private TextView checkInTimeTextView;
    private WorkAttachmentsFragment attachmentsFragment;
    private TextView checkInLocationTextView;
    private PreferenceStore preferences;
    private TextView statusText;
    private FormSpecDao invitationDao;
    private TextView checkOutLocationTextView;
    private SimpleDateFormat dateOnlyFormat;
    private WorkSpecRepository workSpecRepository;
    private ActionSpecDao actionSpecDao;
    private WorkCheckInStore checkInStore;
    private ImageView completedActionsArrow;
    private CheckInRecordDao checkInRecordRepository;
    private ImageView actionIcon;
    private ProgressBar progressBar2;
    private List<PendingAction> actionTypes;
    private TextView rejectedStatusTextView;
    private FormSettings assignmentDao;
    private WorkRepository workRepository;
    private TextView titleText2;
    private SharedEmployeeDao sharedEmployeeDao;
    private long currentWorkId;
    private long workSpecId;
    private boolean enforceLocationMandatory;
    private long parentLocalId;
    private long parentWorkRemoteId;
    private long actionId;
    private long lastWorkId;
    public List<TextView> attachmentViews;
    Long checkedInWorkId;

    private void showRejectDialog() {

        // The prompt matches the current state: a rejected work is offered unreject, and any other
        // work is offered reject.
        String message = currentWork.getRejected() != null && currentWork.getRejected() ?
                getResources().getString(R.string.unreject_dialog_title) : getResources().getString(R.string.reject_dialog_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(WorkActivity.this);
        builder.setTitle("Confirmation");
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        FormDefinition formDefinition =
                                workSpecRepository.getWorkSpec(workRepository.getWorkSpecId(currentWorkId));
                        // The rejection form is used only when it is enabled and has a unique id.
                        // A null flag counts as disabled, and the work is then toggled directly in
                        // the else branch.
                        if (formDefinition.getRejectionFormEnabled() != null &&
                                formDefinition.getRejectionFormEnabled() && formDefinition.getRejectionFormSpecUniqueId() != null) {
                            Long formSpecId =
                                    invitationDao.getByUniqueId(formDefinition.getRejectionFormSpecUniqueId()).getFormSpecId();
                            Intent intent;
                            // The preference decides between the advanced form screen and the
                            // classic form screen.
                            if (preferences.isAdvancedFormsEnabled()) {
                                intent = AdvancedFormActivity.createFormIntent(WorkActivity.this, formSpecId,
                                        FormLauncher.Mode.FILL_WORK_REJECTION_FORM);
                            } else {
                                intent = new Intent(WorkActivity.this, FormActivity.class);
                                intent.setAction("fillForWorkRejection");
                                intent.putExtra("form_spec_id", formSpecId);
                            }
                            // The rejection form result comes back under request code 1. The work
                            // itself is not changed here.
                            startActivityForResult(intent, 1);
                        } else {
                            Boolean currentValue = currentWork.getRejected();
                            // A null rejected flag counts as not rejected, so the first toggle
                            // always sets it to true.
                            currentWork.setRejected(currentValue != null ? !currentValue : true);
                            currentWork.setModified(true);
                            currentWork.setRejectedTime(new Date());
                            currentWork.setRejectedBy(preferences.getLongValue("employeeId"));
                            workRepository.updateWork(currentWork, null, false);
                            // The notification id is the work id narrowed to int, so it must be
                            // built the same way wherever the notification is posted.
                            AppUtils.cancelWorkNotification((int) currentWorkId, getApplicationContext());
                        }
                        s1();
                        dialog.dismiss();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Works only on the caller's transaction and commits nothing. setupToolbar commits after
     * picking the fragment for the mode.
     */
    private void hideAllFragments(androidx.fragment.app.FragmentTransaction fragmentTransaction) {
        fragmentTransaction.l(detailsFragment);
        fragmentTransaction.l(historyFragment);
        fragmentTransaction.l(attachmentsFragment);
    }

    /**
     * While a fetch is in progress, the panel starts collapsed, and a tap can only collapse it,
     * never expand it.
     */
    private void setupDetailsToggle() {
        if (fetchInProgress) {
            attachmentsLayout.setVisibility(View.GONE);
            actionIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
        }

        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!attachmentsLayout.isShown() && !fetchInProgress) {

                    AppUtils.expand(attachmentsLayout, getApplicationContext());
                    actionIcon.setImageResource(R.drawable.ic_navigation_collapse_inverse);

                } else {
                    attachmentsLayout.setVisibility(View.GONE);

                    actionIcon.setImageResource(R.drawable.ic_navigation_expand_inverse);
                }
            }
        });

    }

    private void setupToggles() {
        completedActionsArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (completedActionsPanel.isShown()) {
                    completedActionsPanel.setVisibility(View.GONE);
                    completedActionsArrow.setImageResource(R.drawable.ic_navigation_expand_inverse);
                } else {
                    AppUtils.expand(completedActionsPanel, getApplicationContext());
                    completedActionsArrow.setImageResource(R.drawable.ic_navigation_collapse_inverse);
                }
            }
        });

        // Check-in and check-out details are filled here, before the location rows can be tapped.
        loadWorkInfo();

        checkInLocationTextView.setOnClickListener(v -> AppUtils.showLocationDialog(hostActivity, checkInLocationTextView, null, null,
                lastLatitude, lastLongitude, false));
        // accuracy and cachedDistance hold the check-out coordinates taken from columns 18 and 19
        // in loadWorkInfo. They are read at click time, so they stay null until a check-out with
        // coordinates has been loaded.
        checkOutLocationTextView.setOnClickListener(v -> AppUtils.showLocationDialog(hostActivity, checkInLocationTextView, null, null,
                accuracy, cachedDistance, false));
    }

    @Override
    public void onResult(com.google.android.gms.common.api.k locationSettingsResult) {
        final com.google.android.gms.common.api.Status status = locationSettingsResult.C0();
        // 6: the location settings can be fixed by showing the user a dialog.
        if (status.w1() == 6) {
            try {
                // The settings resolution result comes back under request code 456. If the intent
                // cannot be sent, the exception is swallowed and the location settings stay as
                // they are.
                status.startResolutionForResult(WorkActivity.this, 456);
            } catch (IntentSender.SendIntentException e) {

            }
        }
    }

    public void loadWorkInfo() {
        CheckInDao checkInDaoHelper = CheckInDao.getInstance(getApplicationContext());
        if (currentWork != null && currentWork.getCheckInRecordId() != null) {
            Cursor checkInCursor = checkInDaoHelper.getCheckInCursor(currentWork.getCheckInRecordId());
            // Only the first row is read. The cursor is closed below whenever it is non-null,
            // whether or not it held a row.
            if (checkInCursor != null && checkInCursor.moveToNext()) {
                // Columns 3 and 7 hold the check-in and check-out times,
                // 16/17 and 18/19 the check-in and check-out coordinates.
                if (!checkInCursor.isNull(3)) {
                    Date checkInTime = DateTimeUtils.parse(checkInCursor.getString(3));
                    checkInTimeTextView.setText(dateFormat.format(checkInTime) + " " + dateOnlyFormat.format(checkInTime));

                } else {

                    attachmentsLayout2.setVisibility(View.GONE);
                }

                // Coordinates are stored as text. A non-numeric value makes parseDouble throw
                // NumberFormatException.
                if (!checkInCursor.isNull(16)) {

                    lastLatitude = Double.parseDouble(checkInCursor.getString(16));
                    lastLongitude = Double.parseDouble(checkInCursor.getString(17));

                    checkInLocationTextView.setText(Html.fromHtml("<u>" + checkInCursor.getString(16) + " , " + checkInCursor.getString(17) + "</u>"));
                    checkInLocationTextView.setTextColor(-16776978);
                } else {
                    // Without coordinates, the stored check-in address is shown instead. When
                    // there is neither, the location row is hidden.
                    if (checkInDaoHelper.getCheckInAddress(checkInCursor.getLong(0)) != null) {
                        checkInLocationTextView.setText(Html.fromHtml("<u>" + checkInDaoHelper.getCheckInAddress(checkInCursor.getLong(0)) + "</u>"));

                        checkInLocationTextView.setTextColor(-16776978);
                    } else {
                        checkInLayout3.setVisibility(View.GONE);
                    }
                }
                if (!checkInCursor.isNull(7)) {
                    Date statusTime = DateTimeUtils.parse(checkInCursor.getString(7));
                    statusText.setText(dateFormat.format(statusTime) + " " + dateOnlyFormat.format(statusTime));
                } else {
                    checkedInLayout.setVisibility(View.GONE);
                }
                if (!checkInCursor.isNull(18)) {
                    accuracy = Double.parseDouble(checkInCursor.getString(18));
                    cachedDistance = Double.parseDouble(checkInCursor.getString(19));


                    checkOutLocationTextView.setText(Html.fromHtml("<u>" + checkInCursor.getString(18) + " , " + checkInCursor.getString(19) + "</u>"));
                    checkOutLocationTextView.setTextColor(-16776978);
                } else {
                    // Same fallback for check-out: the address is shown if there is one, otherwise
                    // the row is hidden.
                    if (checkInDaoHelper.getCheckOutAddress(checkInCursor.getLong(0)) != null) {
                        checkOutLocationTextView.setText(Html.fromHtml("<u>" + checkInDaoHelper.getCheckOutAddress(checkInCursor.getLong(0)) + "</u>"));
                        checkOutLocationTextView.setTextColor(-16776978);
                    } else {
                        checkInLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // A record id with no matching row hides all four rows, the same as having no
                // check-in at all.
                attachmentsLayout2.setVisibility(View.GONE);
                checkInLayout3.setVisibility(View.GONE);
                checkedInLayout.setVisibility(View.GONE);
                checkInLayout.setVisibility(View.GONE);

            }

            if (checkInCursor != null)
                checkInCursor.close();
        } else {
            attachmentsLayout2.setVisibility(View.GONE);
            checkInLayout3.setVisibility(View.GONE);
            checkedInLayout.setVisibility(View.GONE);
            checkInLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Does nothing unless the work spec id is non-zero, the spec has a form unique id, and the
     * fragment tagged for the current mode is a FormFragment.
     */
    void refreshFormFragment() {
        if (workSpecId != 0) {
            FormDefinition formDefinition = workSpecRepository.getWorkSpec(workSpecId);
            if (formDefinition != null && formDefinition.getFormSpecUniqueId() != null) {
                String fragmentTag = editMode ? "formEdit" : "formView" ;
                if (getSupportFragmentManager().findFragmentByTag(fragmentTag) != null
                        && getSupportFragmentManager().findFragmentByTag(fragmentTag) instanceof FormFragment) {

                    FormHandler formFragment = (FormHandler) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                    if (formFragment != null) {
                        if (editMode) {
                            Long remoteEmployeeId = currentWork.getFormId();
                            // In edit mode, a work without form data loads with id 0.
                            if(remoteEmployeeId==null){
                                remoteEmployeeId=0L;
                            }

                            FormDefinition formDefinition1 = workSpecRepository.getWorkSpec(workSpecId);

                            PendingAction pendingAction =
                                    invitationDao.getByUniqueId(formDefinition1.getFormSpecUniqueId());

                            if (pendingAction != null) {
                                formFragment.loadForEdit(pendingAction.getFormSpecId(), remoteEmployeeId, editMode, false, true, 0L, currentWorkId, lastWorkId);
                                currentWork.setFormLoaded(true);
                            } else {
                                // The form spec could not be found by its unique id, so the screen
                                // closes instead of showing an empty form.
                                Toast.makeText(getApplicationContext(), "This work no longer exists", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            // In view mode, the form is loaded only when the work already has form
                            // data.
                            if (currentWork.getFormId() != null) {
                                FormDefinition formDefinition1 = workSpecRepository.getWorkSpec(workSpecId);

                                PendingAction pendingAction =
                                        invitationDao.getByUniqueId(formDefinition1.getFormSpecUniqueId());

                                if (pendingAction != null) {
                                    formFragment.loadForView(pendingAction.getFormSpecId(),
                                            currentWork.getFormId(), editMode, false,
                                            true, 0L, currentWorkId);
                                    currentWork.setFormLoaded(true);
                                } else {
                                    Toast.makeText(getApplicationContext(), "This work no longer exists", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        }
                    }
                }

            }
        }
    }


    @Override
    public void L0(View v, int position, Long id) {
        if (v != null) {
            cursorAdapter.y(id);
        }
        Long remoteEmployeeId = sharedEmployeeDao.getEmployeeId(id);
        UserInfo userInfo = UserInfoDao.getInstance(getApplicationContext()).getById(remoteEmployeeId);
        // Users whose role type matches 2 open the employee screen. All others go through the form
        // or summary path below.
        if (AppUtils.isOfType(userInfo.getRoleType(), 2)) {
            Intent intent1 = EmployeeActivity.createIntent(this, remoteEmployeeId, currentWorkId);
            startActivity(intent1);
        }
        else{
            WorkRepository.getInstance(getApplicationContext()).markViewed(currentWorkId);
            FormDraftDao helper = FormDraftDao.getInstance(getApplicationContext());
            boolean isSavedAsDraft = helper.isDraft(helper.findRecord(currentWorkId, remoteEmployeeId));
            Intent intent;
            // The advanced edit form opens only when the user info names a form and the record is
            // not a saved draft. Otherwise the request summary opens.
            if (!TextUtils.isEmpty(userInfo.getFormUniqueId()) && !isSavedAsDraft) {
                // Without edit permission, the user sees the stored role-restriction message, or
                // the default text, and nothing opens.
                if (!isWorkEditableById(getApplicationContext(), currentWork.getAssigneeId(), formDefinition.getRemoteId())) {
                    Toast.makeText(
                            hostActivity,
                            preferences.getString("key_action_based_role_restriction_error_message",
                                    "You don't have permission to perform this action."),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                intent = AdvancedFormActivity.createEditIntent(this, userInfo.getFormUniqueId(), userInfo.getFormDataId(), currentWorkId);
            } else {
                intent = RequestSummaryActivity.createIntent(getApplicationContext(), id, currentWorkId);
            }
            startActivity(intent);
        }

    }

    /**
     * Returns false only when the form fragment reports a failed save with -1, so the caller can
     * stop before writing the work. It returns true without touching anything when the work has no
     * form. When no "formEdit" fragment is attached, the id already held in checkedInWorkId is
     * used for the lookup below.
     */
    boolean prepareWorkSave(DbSession dbSession, boolean partialSave, String remarksText) {
        if (currentWork.hasForm()) {
            if (getSupportFragmentManager().findFragmentByTag("formEdit") != null
                    && getSupportFragmentManager().findFragmentByTag("formEdit") instanceof FormFragment) {

                FormHandler formFragment = (FormHandler) getSupportFragmentManager().findFragmentByTag("formEdit");
                if (formFragment != null) {
                    checkedInWorkId = formFragment.saveForm(dbSession, partialSave, true);
                }

                // -1 from saveForm marks a failed form save.
                if (checkedInWorkId != null && checkedInWorkId == -1L) {
                    return false;
                }
            }

            Long workDbId = workStatusRepository.getLocalId(dbSession, checkedInWorkId);
            currentWork.setFormLocalId(workDbId);
            currentWork.setDirtyFlag(0);
            currentWork.setFormId(checkedInWorkId);

            if (!TextUtils.isEmpty(remarksText)) {
                currentWork.setComments(remarksText);
            }
            // Saving a rejected work clears the rejection, together with who rejected it and when,
            // so a resubmitted work no longer shows as rejected.
            if (currentWork.isRejected()) {
                currentWork.setRejected(false);
                currentWork.setRejectedBy(null);
                currentWork.setRejectedTime(null);
            }
            // The parent link is written only when both the parent local id and the action id are
            // non-zero. A zero in either means the work was not opened from a parent action.
            if (parentLocalId != 0L && actionId != 0L) {
                currentWork.setParentRemoteId(parentWorkRemoteId);
                currentWork.setParentLocalId(parentLocalId);
                currentWork.setHasParent(true);
                currentWork.setParentActionId(actionId);

            }

        }

        return true;
    }

    public void checkLocationThenSave(final int type, String workSharingEmpIds) {
        if (workSpecRepository.isLocationRequired(workSpecId)) {
                String checkType = preferences.getString("locServCheckInCheckOut", "1");
                    Intent locationIntent = LocationCaptureActivity.createIntent(getApplicationContext());
                    Bundle args = new Bundle();
                    args.putBoolean("isLocationCheckMandatory", false);

                    // Setting "2" captures location without a dialog and passes the setting on as
                    // the accuracy requirement. Any other value, including the default "1", shows
                    // the dialog.
                    if (checkType.equals("2")) {
                        args.putBoolean("showDialog", false);
                        args.putString("key_reqLocAccuracy", checkType);
                        args.putBoolean("workForm", true);

                    } else {
                        args.putBoolean("showDialog", true);
                    }

                    args.putBoolean("captureSelfie", false);
                    args.putInt("currentAction", 5);
                    args.putBoolean("saveAsDraft", false);
                    // type and the sharing ids travel in the extras, so the save can carry on once
                    // the location screen returns under request code 4.
                    args.putInt("type", type);
                    args.putString("workSharingEmpIds", workSharingEmpIds);
                    locationIntent.putExtras(args);
                    startActivityForResult(locationIntent, 4);
        } else {
            // Without a location requirement, the work is saved at once on a writable session with
            // no location.
            DbSession dbSession = DbHelperFactory.getInstance(getApplicationContext()).getWritableSession();
            EffortApplication.logWithSession("WorkActivity", "save work called as location is not required", dbSession);
            saveWork(dbSession, null, type, workSharingEmpIds);
        }
    }

    public void saveWorkEmployees() {
        DbSession dbSession = DbHelperFactory.getInstance(getApplicationContext()).getSession();
        if (actionSpecDao.hasActionSpecs(dbSession, workSpecId, false)) {
            List<ActionSpec> actionSpecs = actionSpecDao.getActionSpecs(dbSession, workSpecId);
            if (actionSpecs != null && actionSpecs.size() > 0) {
                Long currentEmpRemoteId;
                if(currentWork.getEmployeeId() != null) {
                    currentEmpRemoteId = currentWork.getEmployeeId();
                }else {
                    // Falls back to the signed-in employee stored under "employeeId" when the work
                    // carries no employee of its own.
                    currentEmpRemoteId = preferences.readLong(dbSession, "employeeId");
                }
                for (ActionSpec actionSpec : actionSpecs) {
                    // Only specs whose deleted flag is explicitly false are processed. A spec with
                    // a null flag is skipped.
                    if (actionSpec.getDeleted() != null && !actionSpec.getDeleted()) {
                        ActionInvitation invitation = actionRepository.find(dbSession, actionSpec.getId(), currentWorkId, currentWork.getRemoteId());
                        if (invitation == null) {
                            invitation = new ActionInvitation();
                        }
                        invitation.setEmployeeId(currentEmpRemoteId);
                        invitation.setWorkId(currentWorkId);
                        invitation.setWorkSpecId(workSpecId);
                        invitation.setActionSpecId(actionSpec.getId());
                        // Every run sets completed to false and dirty to false, including on an
                        // invitation that was found already stored.
                        invitation.setCompleted(false);
                        if (actionSpec.isMandatory()) {
                            invitation.setMandatory(true);
                        } else {
                            invitation.setMandatory(false);
                        }
                        invitation.setDirty(false);

                        actionRepository.save(dbSession, invitation, null);
                        // Pending-action and action counts are recalculated after each saved
                        // invitation, so they are current at every step of the loop.
                        workRepository.updatePendingActions(dbSession, workSpecRepository, currentWork.getWorkTypeId(), currentWork, false);
                        workRepository.updateActionCounts(dbSession, workSpecRepository, currentWork.getWorkTypeId(), currentWork);
                    }
                }
            }
        }
    }


    public void setRemarks(String data) {
        currentWork.setRemarks(data);
    }

    @Override
    public void onReady() {

        // The request is created once and reused on later calls.
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.A1(100);
        }

        if (googleApiClient != null) {

            Log.d("google", googleApiClient.n() + "");
            if (googleApiClient.n()) {

                googleApiClient.r();

            } else {
                googleApiClient.f();

            }
        } else {
            // Built only once per process. The activity registers both callback interfaces before
            // the client is created and connected.
            GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);
            googleApiClientBuilder.a(com.google.android.gms.location.e_2.c);
            googleApiClientBuilder.c(this);
            googleApiClientBuilder.d(this);
            googleApiClient = googleApiClientBuilder.e();
            googleApiClient.f();
        }

    }


    /**
     * True for a null or empty list. One unsynced employee makes it false, and the loop checks
     * every entry without stopping early.
     */
    public boolean areEmployeesSynced(List<Long> remoteEmployees){
        boolean isSynced = true;
        if (remoteEmployees != null && remoteEmployees.size() > 0) {
            for (int i = 0; i < remoteEmployees.size(); i++) {
                if (!checkInStore.isSynced(remoteEmployees.get(i), currentWorkId)) {
                    isSynced = false;
                }
            }
        }
        return isSynced;
    }

    /**
     * True when there are no sub-tasks.
     */
    public boolean areRequiredLinksValid(List<SubTaskDto> subTaskList) {
        boolean areValid = true;
        if (this.subTaskList != null && this.subTaskList.size() > 0) {
            for (SubTaskDto item: this.subTaskList) {
                // A required link that has not been made yet invalidates the work.
                boolean isCurrentItemMissing = formSpecHelper.isLinkRequired(item.getLinkType(), item.getLinkedWorkSpecId(), currentWork.getFormId())
                        && !workAttachmentHelper.isLinked(workSpecId, item.getLinkedWorkSpecId());
                if (isCurrentItemMissing) {
                    areValid = false;
                }
            }
        }
        return areValid;
    }


    public void setupToolbar(){
        if(editMode){
            Toolbar toolbar=    (Toolbar) findViewById(R.id.toolbarEdit);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            toolbar.setTitle("Title");
            toolbar.setVisibility(View.VISIBLE);
            getSupportActionBar().A(true);
            getSupportActionBar().y(true);
            getSupportActionBar().C(R.drawable.back_arrow);
            detailsContainer.setVisibility(View.GONE);
            // A non-zero id for work that is not new gets an "Edit" title. Anything else is titled
            // "Create".
            if(currentWorkId!= 0 && !workRepository.isNewWork(currentWorkId)){
                // The status label is preferred, and the title text is used when the label is
                // empty.
                if(!TextUtils.isEmpty(workStatusText)){
                    getSupportActionBar().J("Edit "+workStatusText.toLowerCase());
                }else{
                    getSupportActionBar().J("Edit " + titleText.toLowerCase());
                }

            }
            else {
                if(!TextUtils.isEmpty(workStatusText)){
                    getSupportActionBar().J("Create "+workStatusText.toLowerCase());
                }else{
                    getSupportActionBar().J("Create " + titleText.toLowerCase());
                }
            }


        }
        else{
            Toolbar toolbar=    (Toolbar) findViewById(R.id.toolbar1);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().A(true);
            getSupportActionBar().y(true);
            getSupportActionBar().C(R.drawable.back_arrow);
            detailsContainer.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(workStatusText)){
                collapsingToolbar.setTitle("View "+workStatusText.toLowerCase());
            }else{
                collapsingToolbar.setTitle("View " + titleText.toLowerCase());
            }
            // Returning true consumes every touch on the collapsing toolbar in view mode.
            collapsingToolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

        }

        // All three fragments go through hideAllFragments first, so only the fragment chosen for
        // the mode is passed to r before the transaction is committed.
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        hideAllFragments(fragmentTransaction);

        if (editMode) {

            fragmentTransaction.r(workEditFragment);
            mainLayout.setVisibility(View.GONE);
        } else {

            fragmentTransaction.r(detailsFragment);
            mainLayout.setVisibility(View.VISIBLE);
        }
        fragmentTransaction.f();

    }
    /**
     * Asks the user to check out of the checked-in work before going on with the action.
     *
     * @param context context used to build the dialog
     */
    public void showCheckoutPrompt(Context context){

        AlertDialog checkoutDialog =new AlertDialog.Builder(context).setTitle("Confirmation")
                .setMessage("Work checkout is mandatory for this action do you want to check out")
                .setPositiveButton(context.getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 0 is the default when no work is checked in. A missing record passes a
                        // null remote id to the check-out.
                        Long checkInPrefWorkId=preferences.getLongOrDefault("checkInWork",0L);
                        Long localCheckInId =        checkInStore.getLocalId(checkInPrefWorkId);
                        CheckInRecord checkInRecord= checkInRecordRepository.getById(localCheckInId);
                        AppUtils.checkOutWork(context,null,false,true, checkInRecord == null ? null : checkInRecord.getRemoteId());
                        // After checking out, the switch shows Check out only if the stored
                        // "checkInWork" id still equals this non-zero work. Otherwise it resets to
                        // Check in.
                        if(AppUtils.isSameId(currentWorkId,preferences.getLongValue("checkInWork")) && currentWorkId!=0) {
                            // The listener is detached while the switch is set from code, so
                            // onCheckedChanged does not fire again and start another check-in or
                            // check-out. It is reattached right after.
                            checkInSwitch.setOnCheckedChangeListener(null);
                            checkInSwitch.setChecked(true);
                            checkInLabel.setText(R.string.check_out);
                            checkInSwitch.setOnCheckedChangeListener(WorkActivity.this);
                        }
                        else{
                            checkInSwitch.setOnCheckedChangeListener(null);
                            checkInSwitch.setChecked(false);
                            checkInLabel.setText(R.string.check_in);
                            checkInSwitch.setOnCheckedChangeListener(WorkActivity.this);
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(context.getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        checkoutDialog.show();
        // Set after show, so the user must choose a button and cannot dismiss the dialog any other
        // way.
        checkoutDialog.setCanceledOnTouchOutside(false);
        checkoutDialog.setCancelable(false);
    }

    /**
     * The capture starts with no location. The result comes back under request code 1001.
     */
    public void startLocationCapture(Long id,String title,String currentStage){
        ActionResult actionResult =new ActionResult();
        actionResult.setTitle(title);
        actionResult.setId(id);
        actionResult.setCurrentStage(currentStage);
        actionResult.setLocation(null);
        Intent captureLocationIntent = new Intent(hostActivity, CaptureCurrentLocationDialogActivity.class);
        captureLocationIntent.putExtra("object", actionResult);
        startActivityForResult(captureLocationIntent, 1001);
        EffortApplication.log("WorkActivity","captureLocationIntent"+captureLocationIntent);
    }
}
