package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import dayplan.customers.adapter.ActionListAdapter;
import dayplan.customers.adapter.HistoryCursorAdapter;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.data.ActionSpecRepository;
import in.dorsanex.effortplus.data.CheckInRepository;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.data.EmployeeRepository;
import in.dorsanex.effortplus.data.FormEntryRepository;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.data.HistoryRepository;
import in.dorsanex.effortplus.y3.LocalFormStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.RuleMessageProvider;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.listener.FormDraftHandler;
import in.dorsanex.effortplus.model.ActionStatus;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.RoleEntry;
import in.dorsanex.effortplus.model.TimelineItem;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatus;
import in.dorsanex.effortplus.model.WorkSummary;

import java.util.List;
import java.util.Set;

public class WorkActivity extends BaseActivity implements CriteriaResultListener,
        ActivityCallbacks,
        CriteriaResultCallback, CompoundButton.OnCheckedChangeListener,
        ApiClientCallbacks, HistoryCursorAdapter.RefreshableView {

    private static String statusFilterName;
    private static String timeSheetTitleText;
    /**
     * Static, so the selection is shared by every WorkActivity instance and outlives any one of
     * them.
     */
    public static Set<Long> selectedActionIds = new ArraySet<>();
    public static final h.u JSON_MEDIA_TYPE =
            h.u.c("application/json; charset=utf-8");
    private CheckInRepository checkInRepository;
    private long actionId;
    private boolean editMode;
    private LinearLayout viewButtonsLayout;
    private LinearLayout actionsLayout;
    private Button acceptButton;
    private Button rejectButton;
    private WorkActivity hostActivity;
    private int pendingRequestCode;
    private boolean temporaryWork;
    private View contentRootView;
    private Set<Long> hiddenFieldIds;
    private Set<Long> excludedFormIds;
    private LinearLayout checkedInLayout;
    private SwitchCompat checkInSwitch;
    private String workName;
    private LinearLayout bottomLayout;
    private boolean checkInSwitchAllowed;
    private Work loadedWork;
    private boolean historyHidden;
    private String pendingTitle;
    private WorkSummary workSummary;
    List<Long> actionSpecIds;
    private String deviationsTargetValue;
    private Work currentWork;
    private LinearLayout invitationsLayout;
    private HistoryCursorAdapter historyAdapter;
    private LinearLayout buttonLayout;
    private LinearLayout attachmentsLayout;
    private PreferenceStore preferences;
    private LinearLayout checkInLayout;
    private TextView statusText;
    private LinearLayout footerLayout;
    private DataSync accessRules;
    private View historyDivider;
    private View lastClickedView;
    private View statusView;
    private androidx.appcompat.app.b_2 loadingDialog;
    private ImageView statusImageView;
    private ProgressBar progressBar;
    private RecyclerView historyList;
    private WorkStatusRepository workStatusRepository;
    private ProgressBar syncProgressBar;
    private List<TimelineItem> timelineItems;
    private ImageView syncImageView;
    private TextView userNameView;
    private LinearLayout detailsLayout;
    private WorkRepository workRepository;
    private TextView dateView;
    RecyclerView actionsList;
    private TextView durationView;
    private HistoryRepository historyRepository;
    private long currentWorkId;
    private long workSpecId;
    private long parentLocalId;
    private long lastRefreshTime;
    public List<TextView> attachmentViews;
    Long checkInWorkId;
    private Long lastClickTime;

    /**
     * Closes the sync progress dialog when a broadcast with the SYNC_DONE action arrives. Other
     * actions are ignored, and the field is cleared so a later broadcast finds nothing to dismiss.
     */
    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction())) {
                    if (syncProgressDialog != null && syncProgressDialog.isShowing()) {
                        syncProgressDialog.dismiss();
                        syncProgressDialog = null;
                    }
                }
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Builds the adapter for the work's actions and the tap handling that opens, validates or
     * confirms each action.
     */
    private void setupActionList() {
        try {
            buildProgressGroups();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActionListAdapter actionListAdapter = new ActionListAdapter(hostActivity, buildProgressGroups());
        actionListAdapter.setHiddenFieldIds(hiddenFieldIds);
        actionListAdapter.setExcludedFormIds(excludedFormIds);

        actionListAdapter.setOnItemClickListener(new ActionListAdapter.ItemClickListener() {

            // Picks the form screen for a tapped action. A localFormId other than 0 means a saved
            // form exists and is opened for edit or view. A localFormId of 0 means no form exists
            // yet, and a new entry is started, possibly prefilled from reuseLocalFormId.
            private void openAction(final String formSpecId, final Long localFormId, final Long actionSpecId,
                                    final Long workLocalId, final Long reuseLocalFormId, boolean workCompleted,
                                    final Boolean isEndAction, String groupName) {
                FormRepository formStore = FormRepository.getInstance(hostActivity.getApplicationContext());
                Intent formEntryIntent;
                // The restriction and the role check are worked out once, before branching,
                // because both the existing-form and new-form paths use them.
                ActionRestriction actionRestriction = AppUtils.getActionRestriction(
                        WorkActivity.this.getApplicationContext(), workLocalId, workSpecId, actionSpecId,
                        hiddenFieldIds, excludedFormIds);
                final boolean isRestrictedAction = isActionRestricted(hostActivity, workSpecId, actionSpecId, workLocalId);
                if (localFormId != 0) {

                    // An editable form opens in EDIT mode only after passing the role check, the
                    // spec rules and the restriction check, in that order. The first failure shows
                    // its message and stops.
                    if (formStore.isEditable(Long.valueOf(localFormId))) {
                        if (isRestrictedAction) {
                            Toast.makeText(hostActivity, preferences.getLabel("key_action_based_role_restriction_error_message",
                                    "You don't have permission to perform this action."), Toast.LENGTH_LONG).show();
                            return;
                        }

                        RuleMessageProvider ruleMessageProvider = RuleMessageProvider.getInstance(hostActivity.getApplicationContext());
                        WorkRepository workRepository = WorkRepository
                                .getInstance(hostActivity.getApplicationContext());

                        boolean isValid = true;
                        if (ruleMessageProvider.hasRules(actionSpecId)) {
                            isValid = workRepository.isActionValid(actionSpecId, workLocalId);
                        }

                        if (!isValid) {
                            String errorMessage = TextUtils.join(",",
                                    WorkRepository.validationErrors);

                            Toast.makeText(hostActivity, errorMessage,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        } else if (null != actionRestriction && (actionRestriction.isHidden() || actionRestriction.isReadOnly() || actionRestriction.isDisabled())) {
                            Toast.makeText(hostActivity, actionRestriction.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        formEntryIntent = AdvancedFormActivity.openFormForWork(hostActivity, localFormId,
                                actionSpecId, workLocalId, workCompleted, true,
                                FormHost.FormMode.EDIT, false, workSpecId);

                    } else {
                        // A form that is not editable opens in VIEW mode. The flag passed here
                        // allows a switch to editing only when the action is neither
                        // role-restricted nor read-only.
                        formEntryIntent = AdvancedFormActivity.openFormForWork(hostActivity, localFormId,
                                actionSpecId, workLocalId, workCompleted,
                                !isRestrictedAction && !(null != actionRestriction && actionRestriction.isReadOnly()),
                                FormHost.FormMode.VIEW, false, workSpecId);
                    }

                } else {
                    // A new form can never be started on completed work, whatever the role or
                    // rules say.
                    if (workCompleted) {

                        Toast.makeText(hostActivity.getApplicationContext(),
                                "You are not allowed to perform this action.",
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (isRestrictedAction) {
                        Toast.makeText(hostActivity, preferences.getLabel("key_action_based_role_restriction_error_message",
                                "You don't have permission to perform this action."), Toast.LENGTH_LONG).show();
                        return;
                    } else {

                        RuleMessageProvider ruleMessageProvider = RuleMessageProvider
                                .getInstance(hostActivity.getApplicationContext());

                        WorkRepository workRepository = WorkRepository
                                .getInstance(hostActivity.getApplicationContext());

                        boolean isValid = true;
                        if (ruleMessageProvider.hasRules(actionSpecId)) {
                            isValid = workRepository.isActionValid(actionSpecId, workLocalId);
                        }

                        if (!isValid) {
                            String errorMessage = TextUtils.join(",",
                                    WorkRepository.validationErrors);
                            // TextUtils.join writes a null element as the text "null", so a list
                            // holding only null gives "null", and a generic message is shown in
                            // its place.
                            if (errorMessage.equalsIgnoreCase("null")) {

                                Toast.makeText(hostActivity, "Please contact Example Co support team",
                                        Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(hostActivity, errorMessage,
                                        Toast.LENGTH_SHORT).show();
                            }
                            return;
                        } else if (null != actionRestriction && (actionRestriction.isHidden() || actionRestriction.isReadOnly() || actionRestriction.isDisabled())) {
                            Toast.makeText(hostActivity, actionRestriction.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // End actions get a second restriction check, because finishing the work
                        // can be blocked even when the action itself is allowed.
                        if (isEndAction) {
                            ActionRestriction actionRestrictionT = AppUtils.getEndActionRestriction(
                                    WorkActivity.this.getApplicationContext(), workLocalId, true, workSpecId,
                                    actionSpecId, hiddenFieldIds, excludedFormIds);
                            if (actionRestrictionT.isHidden() || actionRestrictionT.isReadOnly() || actionRestrictionT.isDisabled()) {
                                Toast.makeText(hostActivity, actionRestrictionT.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        Long formSpecLocalId = FormSpecRepository
                                .getInstance(hostActivity.getApplicationContext())
                                .getLocalId(formSpecId);

                        formEntryIntent = AdvancedFormActivity.editFormIntent(hostActivity, formSpecLocalId,
                                actionSpecId, workLocalId, reuseLocalFormId);
                    }
                }

                // The group heading is passed as the form's subtitle only when the tapped row
                // carried a non-empty one.
                if (formEntryIntent != null) {
                    if (!TextUtils.isEmpty(groupName)) {
                        formEntryIntent.putExtra("AdvancedFormActivity.EXTRA_FORM_SUBTITLE_FOR_WORK_ACTIONS", groupName);
                    }
                }

                // Request code 1 marks a return from the form screen. Location capture uses 5.
                WorkActivity.this.startActivityForResult(formEntryIntent, 1);
            }

            @Override
            public void onItemClick(View v, int position) {

                // Ignores a repeated tap on the same item within two seconds
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000L &&
                        lastClickedView == v) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                lastClickedView = v;


                String formSpecId = (String) v.getTag(R.id.form_spec_id);
                String groupName = (String) v.getTag(R.id.time_line_view_group_heading);

                // Untagged views fall back to 0 for the form and action spec ids, and to null for
                // the work. A local form id of 0 is read later as "no saved form".
                Long localFormId = 0L;
                if (v.getTag(R.id.local_form_id) != null)
                    localFormId = (Long) v.getTag(R.id.local_form_id);
                Long workLocalId = null;
                if (v.getTag(R.id.work_local_id) != null)
                    workLocalId = (Long) v.getTag(R.id.work_local_id);

                Long actionSpecId = 0L;
                if (v.getTag(R.id.action_spec_id) != null)
                    actionSpecId = (Long) v.getTag(R.id.action_spec_id);
                Long reuseLocalFormId = null;
                if (v.getTag(R.id.reuse_form_id) != null) {
                    // The tagged reuse form id is read but not used
                    Long taggedReuseFormId = (Long) v.getTag(R.id.reuse_form_id);
                }

                final Boolean isEndAction;
                if (v.getTag(R.id.is_end_action) != null)

                    isEndAction = (Boolean) v.getTag(R.id.is_end_action);
                else

                    isEndAction = false;

                ActionSpecRepository actionSpecRepository = ActionSpecRepository
                        .getInstance(hostActivity.getApplicationContext());

                // System actions cannot be started from the list, so the tap ends here with a
                // notice.
                if (actionSpecRepository.isSystemAction(actionSpecId)) {

                    Toast.makeText(hostActivity.getApplicationContext(), "This is a system " +
                            "action. Please wait for some time.", Toast.LENGTH_LONG).show();

                    return;
                }

                WorkStatusRepository workStatusRepository = WorkStatusRepository
                        .getInstance(hostActivity.getApplicationContext());

                AccessRepository accessRepository = AccessRepository
                        .getInstance(hostActivity.getApplicationContext());

                boolean workCompleted = workStatusRepository.isWorkCompleted(workLocalId);

                // When reuse is enabled, the reusable form is looked up among the comma-joined
                // reuse action spec ids. For example, ids 7 and 9 are passed as "7,9". This result
                // is the only value reuseLocalFormId receives.
                if (actionSpecRepository
                        .isReuseEnabled(workSpecId, actionSpecId)) {

                    reuseLocalFormId = accessRepository
                            .getReusableFormId(workLocalId, TextUtils.join(",", actionSpecRepository
                                    .getReuseActionSpecIds(Long.valueOf(workSpecId), actionSpecId)));
                }

                // Actions with a form spec open a form screen. The view is disabled only while
                // openAction runs, and re-enabled as soon as it returns.
                if (formSpecId != null) {
                    v.setEnabled(false);
                    openAction(formSpecId, localFormId, actionSpecId, workLocalId,
                            reuseLocalFormId, workCompleted, isEndAction, groupName);
                    v.setEnabled(true);
                } else {

                    // Actions without a form spec are performed directly after a confirmation
                    // dialog.
                    ActionStatus actionStatus = accessRepository
                            .getActionStatus(workLocalId, actionSpecId);

                    RuleMessageProvider ruleMessageProvider = RuleMessageProvider
                            .getInstance(hostActivity.getApplicationContext());

                    WorkRepository workRepository = WorkRepository
                            .getInstance(hostActivity.getApplicationContext());

                    boolean isValid = true;
                    if (ruleMessageProvider.hasRules(actionSpecId)) {

                        isValid = workRepository.isActionValid(actionSpecId, workLocalId);
                    }

                    // Location capture is forced only when the work spec requires location checks
                    // and the action or the current status also requires location. When no status
                    // is found, status id 0 is used for the lookup.
                    boolean checkLocMandatory = accessRules.isLocationCheckMandatory(workSpecId);
                    WorkStatus wStatus = workStatusRepository
                            .getWorkStatus(currentWork.getStatusId());
                    boolean enforceLocMandatory = actionSpecRepository
                            .isLocationMandatory(workSpecId, actionSpecId) || AppUtils.isLocationRequiredForStatus(WorkActivity.this.getApplicationContext(), actionSpecId, wStatus == null ? 0L : wStatus.getId().longValue());

                    // An action that is already completed, or any action on completed work, is
                    // only reported. This test comes before validation, so completed actions never
                    // show rule errors.
                    if ((actionStatus != null && actionStatus.getCompletedTime() != null) || workCompleted) {

                        Toast.makeText(hostActivity, "This action was completed",
                                Toast.LENGTH_SHORT).show();
                    } else if (!isValid) {

                        String errorMessage = TextUtils.join(",",
                                WorkRepository.validationErrors);

                        Toast.makeText(hostActivity, errorMessage,
                                Toast.LENGTH_SHORT).show();

                        return;
                    } else if (isActionRestricted(hostActivity, workSpecId, actionSpecId, workLocalId)) {
                        Toast.makeText(hostActivity,
                                preferences.getLabel("key_action_based_role_restriction_error_message",
                                        "You don't have permission to perform this action."), Toast.LENGTH_LONG).show();
                        return;
                    } else {

                        final boolean isLocationMandatory = enforceLocMandatory;
                        final boolean locationCheckmandatory = checkLocMandatory;
                        final Long lActionSpecId = actionSpecId;

                        AlertDialog pleaseWaitDialog = new AlertDialog.Builder(
                                WorkActivity.this)
                                .setTitle("Confirmation")

                                .setMessage("Are you sure you want to perform this action? ")
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                final int which) {

                                                // With location required, the action goes through
                                                // location capture. currentAction 5 and request code
                                                // 5 tie the result back to it. Without that
                                                // requirement it is checked in at once, with form id
                                                // 0 because no form exists.
                                                if (isLocationMandatory && locationCheckmandatory) {
                                                    Intent intent = LocationCaptureActivity.newIntent(WorkActivity.this.getApplicationContext());
                                                    Bundle bundle = new Bundle();
                                                    bundle.putBoolean("isLocationCheckMandatory", false);
                                                    bundle.putBoolean("showDialog", false);
                                                    bundle.putBoolean("captureSelfie", false);
                                                    bundle.putInt("currentAction", 5);
                                                    bundle.putBoolean("saveAsDraft", false);
                                                    bundle.putLong("actionSpecId", lActionSpecId);
                                                    intent.putExtras(bundle);
                                                    WorkActivity.this.startActivityForResult(intent, 5);

                                                } else {

                                                    EffortApplication.log("WorkActivity", "UpdateWorkAndStatusHistoryCalledOnButtonClick ActionSpec ANd localFormId is 0" + String.valueOf(lActionSpecId));
                                                    WorkActivity.this.checkIn(lActionSpecId, 0L, false);
                                                    WorkActivity.this.s1();
                                                }
                                            }
                                        })
                                .setNegativeButton("CANCEL",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                                dialog.cancel();
                                            }
                                        }).create();

                        // The dialog can only be closed through its buttons.
                        pleaseWaitDialog.setCanceledOnTouchOutside(false);
                        pleaseWaitDialog.show();
                    }
                }
            }
        });

        actionsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        actionsList.setAdapter(actionListAdapter);
    }

    /**
     * Tells whether the current employee is barred from an action on this work. Deleted or closed
     * work is never restricted. Only work specs with restriction type 2 are checked further. Any
     * path that returns no true gives false, because actionRestricted is never changed.
     */
    public static boolean isActionRestricted(Context context, Long workSpecId, Long actionSpecId, Long localWorkId) {
        PreferenceStore prefStore = PreferenceStore.getInstance(context.getApplicationContext());
        boolean actionRestricted = false;
        Work workUnderAction = WorkRepository.getInstance(context.getApplicationContext())
                .getWorkByLocalId(localWorkId);
        if (workUnderAction.isDeleted()
                || workUnderAction.isClosed()) {
            return false;
        }
        EmployeeRepository employeeRepository = EmployeeRepository
                .getInstance(context.getApplicationContext());
        DataSync accessRules = DataSync
                .getInstance(context.getApplicationContext());
        Employee empUnderEffort = employeeRepository.getEmployee(prefStore.getEmployeeId());
        // Type 2 marks work specs whose actions are restricted by role
        if (AppUtils.areEqual(accessRules.getWorkSpec(workSpecId).getRestrictionType(), 2L)) {
            // A role entry with role id -1 restricts the action for everyone.
            LocalFormStore store = LocalFormStore.getInstance(context.getApplicationContext());
            RoleEntry roleEntry = store.getRoleEntry(actionSpecId, workSpecId);
            if (roleEntry != null && roleEntry.getRoleId() == -1) {
                return true;
            }
            // Work with no assignment role is not restricted.
            if (workUnderAction.getAssignmentRoleId() != null) {
                // With assignment role 1, the work owner, if one is set, must be the current
                // employee. Otherwise the assignee's manager must be the current employee. A
                // missing assignee or manager also restricts.
                if (workUnderAction.getAssignmentRoleId() == 1) {
                    if (workUnderAction.getOwnerId() != null
                            && workUnderAction.getOwnerId() != empUnderEffort.getId()) {
                        return true;
                    } else {
                        Employee assignedEmployee = employeeRepository.getEmployee(workUnderAction.getAssigneeId());
                        if (assignedEmployee == null || assignedEmployee.getManagerId() == null || !AppUtils.areEqual(assignedEmployee.getManagerId(), empUnderEffort.getId())) {
                            return true;
                        }
                    }
                } else {
                    // With any other assignment role, the employee's role must match it. When the
                    // role entry names a role, the employee's role must match that too.
                    if (!AppUtils.areEqual(workUnderAction.getAssignmentRoleId(), empUnderEffort.getRoleId())) {
                        return true;
                    } else {
                        if (roleEntry != null && roleEntry.getRoleId() != null
                                && !AppUtils.areEqual(roleEntry.getRoleId(), empUnderEffort.getRoleId())) {
                            return true;
                        }
                    }
                }
            }
        }

        return actionRestricted;
    }


    /**
     * Binds the history list to a cursor for this work spec, work and history key. The adapter
     * takes the cursor and calls back here to refresh. The spinner is shown and hidden within this
     * one call.
     */
    private void setupHistoryList() {
        setSyncing(SyncService.isSyncing());
        progressBar.setVisibility(View.VISIBLE);
        Cursor cursor = historyRepository.getHistoryCursor(workSpecId, currentWorkId, currentWork.getHistoryKey());
        historyAdapter = new HistoryCursorAdapter(this, cursor, currentWorkId, currentWork.getHistoryKey());
        historyAdapter.setRefreshableView(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.y2(LinearLayoutManager.VERTICAL);
        historyList.setLayoutManager(layoutManager);
        historyList.setAdapter(historyAdapter);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * History is shown only when it is not hidden, a work is loaded, and history is enabled for
     * the work spec.
     */
    private boolean canShowHistory() {
        if (historyHidden) {
            return false;
        }
        if (currentWork == null || !historyRepository.isHistoryEnabled(workSpecId)) {
            return false;
        }
        return true;
    }


    /**
     * Stores a copy of the form record against the action status, only when form tracking is on
     * and a record is given. The remote id is cleared so the entry is saved as a local one of
     * entry type 13. The action status must already have its local id.
     */
    private void saveActionStatus(DbSession dbSession, ActionStatus actionStatus,
                                  FormEntryRecord formRecord) {
        if (preferences.isFormTrackingEnabled() && null != formRecord) {
            FormEntryRepository formEntryRepository = FormEntryRepository.getInstance(getApplicationContext());
            formRecord.setRemoteId(null);
            formRecord.setEntryType(13);
            formRecord.setActionStatusId(actionStatus.getLocalId());
            formEntryRepository.save(dbSession, formRecord);
        }
    }


    /**
     * Offers the monthly time sheet report. The dialog cannot be cancelled with back or an outside
     * touch, and the report opens only when the device is online.
     */
    private void showDontKeepActivitiesAlert() {

        AlertDialog pleaseWaitDialog = new AlertDialog.Builder(hostActivity)
                .setTitle("Monthly Time sheet Report !")
                .setMessage(R.string.monthly_timesheet_report_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.want_to_continue,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                final int which) {

                                boolean isOnline = AppUtils.isOnline(WorkActivity.this.getApplicationContext());

                                if (!isOnline) {
                                    Toast.makeText(WorkActivity.this.getApplicationContext(),
                                            "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                } else {

                                    WorkActivity.this.openMonthlyTimeSheet();
                                }
                            }
                        })
                .setNegativeButton(R.string.dismiss,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).create();

        pleaseWaitDialog.setCanceledOnTouchOutside(false);
        pleaseWaitDialog.show();
    }


    /**
     * Fills the screen for the current work. Both work fields are loaded only when still null, so
     * values that are already set are kept. Any exception stops the rest of the setup silently.
     */
    private void populateWorkViews(Bundle savedInstanceState) {
        try {
            if (loadedWork == null) {
                loadedWork = workRepository.loadWork(currentWorkId);
            }

            if (currentWork == null) {
                currentWork = workRepository.loadWork(currentWorkId);
            }

            // Accept and reject buttons replace the normal buttons only for an invitation with
            // status 1 that allows a response.
            if (currentWork != null && currentWork.getInvitationStatus() != null && currentWork.getInvitationStatus() == 1 && currentWork.isResponseAllowed() != null && currentWork.isResponseAllowed()) {
                actionsLayout.setVisibility(View.VISIBLE);
                acceptButton.setEnabled(true);
                rejectButton.setEnabled(true);
                viewButtonsLayout.setVisibility(View.GONE);
            } else {
                actionsLayout.setVisibility(View.GONE);
                viewButtonsLayout.setVisibility(View.VISIBLE);
            }

            // Reject is hidden only when explicitly disallowed. A null value leaves it as it was.
            if (currentWork.isRejectAllowed() != null && currentWork.isRejectAllowed() == false) {
                rejectButton.setVisibility(View.GONE);
            }

            androidx.fragment.app.l fragmentTransaction = j1().a();
            Fragment formFragment;
            // Edit and view use separate fragment tags and containers. The other mode's fragment
            // is removed, and an existing fragment with the same tag is reused instead of being
            // added twice.
            if (editMode) {
                AppUtils.removeFragment("formView", j1());
                if (j1().e("formEdit") != null &&
                        j1().e("formEdit") instanceof FormFragment) {
                    formFragment = (FormFragment) j1().e("formEdit");
                } else {
                    formFragment = new FormFragment();
                    fragmentTransaction.b(R.id.formHolderEditWork, formFragment, "formEdit");
                }
            } else {
                AppUtils.removeFragment("formEdit", j1());
                if (j1().e("formView") != null &&
                        j1().e("formView") instanceof FormFragment) {
                    formFragment = (FormFragment) j1().e("formView");
                } else {
                    formFragment = new FormFragment();
                    fragmentTransaction.b(R.id.formHolderWork, formFragment, "formView");
                }
            }
            // The fragment needs the parent and work local ids to load the form.
            Bundle args = new Bundle();
            args.putLong("parentLocalId", parentLocalId);
            args.putLong("currentWorkId", currentWork.getLocalId());
            formFragment.T2(args);
            fragmentTransaction.r(formFragment);
            fragmentTransaction.f();

            checkOutWork();

            loadAttachmentForms();

            refreshButtons();

            setupDetailsToggle();

            setupToggles();

            setupAttachmentsToggle();

            // Check-in controls appear outside edit mode when check-in is enabled for this work
            // spec. For a child work, they also appear when its status is allowed for the parent
            // and the parent has check-in enabled.
            if (!editMode &&
                    checkInRepository
                            .isCheckInEnabled(workSpecId, false,
                                    currentWork.getRemoteId())) {
                checkedInLayout.setVisibility(View.VISIBLE);
                checkInLayout.setVisibility(View.VISIBLE);
                setupHistoryToggle();
                showSubTasks();

            } else if (currentWork.getParentWorkId() != null && workRepository
                    .isStatusAllowedForParent(currentWork.getParentWorkId(), currentWork.getStatusId())
                    && !editMode) {

                if (checkInRepository
                        .isCheckInEnabledForParent(currentWork.getParentWorkId())) {

                    checkedInLayout.setVisibility(View.VISIBLE);
                    checkInLayout.setVisibility(View.VISIBLE);
                    setupHistoryToggle();
                    showSubTasks();
                }
            }

            // Invitations are not shown for deleted work or while editing.
            if (!editMode && !currentWork.isDeleted()) {
                showInvitations();
            }

            if (!editMode) {
                AppUtils.showWorkDetails(hostActivity, footerLayout, bottomLayout,
                        buttonLayout, statusView,
                        currentWork.getRemoteId(), null, 4, false
                        , null, workSpecId, currentWork);
            }
            j1()

                    .c();

            s1();
        } catch (Exception e) {
            // Errors while filling the work views are ignored
        }
    }


    /**
     * Leaves the screen. A draft is discarded only when one exists and the edit form fragment is
     * present. Temporary works are deleted when this work is temporary or the screen is in edit
     * mode.
     */
    private void discardAndExit() {
        if (currentWork != null
                && currentWork.hasDraft() && j1().e("formEdit") != null &&
                j1().e("formEdit") instanceof FormFragment) {

            FormDraftHandler jobEdit = (FormDraftHandler) j1().e("formEdit");

            if (jobEdit != null) {
                jobEdit.discardDraft();
            }
        }
        if (currentWork.isTemporary() || editMode) {
            workRepository
                    .deleteTemporaryWorks("Deleting temporary works");
        }
        finish();
        // When opened from a notification, the job list is started so that the user does not leave
        // the app.
        if (getIntent().getBooleanExtra("launchedFromNotification", false)) {
            startActivity(new Intent(this, JobsActivity.class));
        }
    }


    /**
     * Exactly one of the sync icon and the sync spinner is visible at a time.
     */
    private void setSyncing(boolean syncing) {
        syncImageView.setVisibility(syncing ? View.GONE : View.VISIBLE);
        syncProgressBar.setVisibility(syncing ? View.VISIBLE : View.GONE);
    }
}
