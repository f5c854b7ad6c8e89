package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import com.google.android.gms.location.LocationRequest;
import dayplan.customers.ui.refresh.RefreshableView;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRuleEvaluator;
import in.dorsanex.effortplus.y3.ActionSpecRepository3;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.DependencyRule;
import in.dorsanex.effortplus.data.EmployeeDirectory;
import in.dorsanex.effortplus.data.FormEntryRepository;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PermissionChecker2;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SubTaskDao;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.FormDefinition;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatus;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WorkActivity extends BaseActivity implements CriteriaResultListener, ActivityCallbacks,
        CriteriaResultCallback, CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, RefreshableView {

    private static String inProgressStatus;
    private static String lastWorkStatus;
    /**
     * This set is static, so it is shared by every instance and outlives any single screen.
     */
    public static Set<Long> selectedActionIds = new ArraySet<>();
    public static final h.u JSON_MEDIA_TYPE = h.u.c("application/json; charset=utf-8");

    private Button actionButton;
    private boolean editMode;
    private Double lastLatitude;
    private LinearLayout buttonsLayout;
    private Double lastLongitude;
    private WorkActivity hostActivity;
    private String currentActionLabel;
    private String actionNoun;
    private TextView rejectedFormTextView;
    TextView completeTimeTextView;
    private boolean hasLastLocation;
    private PermissionChecker2 permissionManager;
    LocationRequest locationRequest;
    private LinearLayout checkInLayout;
    private TextView rejectedStatusTextView;
    private boolean checkInPending;
    private View contentRootView;
    private boolean hasPendingSync;
    private ProgressDialog progressDialog;
    private SwitchCompat checkInSwitch;
    private String pendingFormName;
    private LinearLayout actionLayout;
    private TextView checkInLabel;
    private boolean showActionNotes;
    private boolean hasPendingChanges;
    CriteriaResultListener actionListener;
    private FormDefinition currentWorkAction;
    private Work currentWork;
    private LinearLayout completedActionsPanel;
    private String workName;
    private LinearLayout actionButtonsPanel;
    private LinearLayout actionsLayout;
    private LinearLayout attachmentsSection;
    private Button actionButton2;
    private LinearLayout attachmentsLayout;
    private LinearLayout attachmentsContainer;
    private PreferenceStore preferences;
    private TextView statusText;
    private FormRepository customerRepository;
    private DataSync accessRules;
    private ActionSpecRepository3 actionHelper;
    private AccessRepository actionsLister;
    private ImageView completedActionsArrow;
    private FormEntryRepository checkInRecordRepository;
    private ImageView actionIcon;
    private WorkStatusRepository actionStore;
    private ImageView attachmentsToggle;
    private ProgressBar progressBar;
    private ActionRuleEvaluator actionRuleEngine;
    private TextView titleText;
    private DependencyRule nextWorkRepository;
    private TextView deadlineView;
    private EmployeeDirectory employeeDirectory;
    private TextView dateView;
    private WorkRepository workRepository;
    private TextView createdByView;
    private SubTaskDao subTaskDao;
    private long currentWorkId;
    private long workSpecId;
    private boolean actionButtonDisabled;
    private long createDate;
    private long initializedTimestamp;
    private boolean completedActionsExpanded;
    private boolean attachmentsExpanded;
    private boolean workDetailsExpanded;
    private long syncableWorkId;
    Long buttonStatusWorkId;
    boolean draftFormFlag;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.work, menu);
        // In edit mode, only save and discard-changes remain as inflated. Navigation and action
        // items are hidden.
        if (editMode) {
            checkInLayout.setVisibility(View.GONE);
            menu.findItem(R.id.rejectWork).setVisible(false);
            menu.findItem(R.id.favorite).setVisible(false);
            menu.findItem(R.id.nextAction).setVisible(false);
            menu.findItem(R.id.nextWork).setVisible(false);
            menu.findItem(R.id.editWork).setVisible(false);
            menu.findItem(R.id.assignActions).setVisible(false);
            menu.findItem(R.id.lastThreeWorks).setVisible(false);
            menu.findItem(R.id.monthTimeSheetReport).setVisible(false);
            menu.findItem(R.id.discardWork).setVisible(false);
            menu.findItem(R.id.workTools).setVisible(false);
            menu.findItem(R.id.webPrintForm).setVisible(false);
        } else {

            // A missing preference defaults to allowed.
            boolean canModify = preferences.getBoolean("modifyJob", true);
            boolean canAdd = preferences.getBoolean("addJob", true);
            boolean canDelete = preferences.getBoolean("deleteJob", true);

            menu.findItem(R.id.saveWork).setVisible(false);
            menu.findItem(R.id.discardWork).setVisible(false);
            menu.findItem(R.id.discardChanges).setVisible(false);
            menu.findItem(R.id.monthTimeSheetReport).setVisible(false);
            menu.findItem(R.id.webPrintForm).setVisible(accessRules.isWebPrintEnabled(workSpecId));
            Work work = currentWork;

            boolean actionAssigned = false;
            boolean activeStatus = false;
            WorkStatus workStatus = null;
            if (work != null) {
                workStatus = actionStore.getStatus(work.getLocalId());
                actionAssigned = currentWork.canPerformActions(null, currentWork);
                // activeStatus is set only when the stored status reports completion. Every later
                // "!activeStatus" test therefore means "not completed".
                if (workStatus != null && workStatus.getCompleted() != null && workStatus.getCompleted())
                    activeStatus = true;
            }

            // The preference holds a comma-separated list of employee ids, e.g. "12,15" gives
            // ["12","15"]. An empty preference gives no ids, leaving self-assignment as the only
            // way to pass the membership checks.
            String[] allEmps = TextUtils.split(preferences.getString("employeeUnderId"), ",");

            // When the spec carries permission rules, the numeric permissions replace the
            // modifyJob/deleteJob preference flags.
            boolean permissionBased = permissionManager.hasPermissions(workSpecId);
            // Rejected or completed works never get edit here. The rejected case is reconsidered
            // further down.
            if (currentWork != null && !Boolean.TRUE.equals(currentWork.getRejected()) && !activeStatus) {
                if (permissionBased) {
                    // permission 3 governs editing of the work
                    if (permissionManager.isAllowed(workSpecId, 3))
                    {
                        if (AppUtils.indexOf(allEmps, String.valueOf(currentWork.getAssignedTo())) != -1
                                || AppUtils.indexOf(allEmps, String.valueOf(currentWork.getCreatedBy())) != -1 || currentWork.isSelfAssigned())
                            menu.findItem(R.id.editWork).setVisible(true);
                        else
                            menu.findItem(R.id.editWork).setVisible(false);
                    } else {
                        menu.findItem(R.id.editWork).setVisible(false);
                    }

                } else {
                    if (!canModify) {
                        menu.findItem(R.id.editWork).setVisible(false);
                    } else {
                        if (AppUtils.indexOf(allEmps, String.valueOf(currentWork.getAssignedTo())) != -1
                                || AppUtils.indexOf(allEmps, String.valueOf(currentWork.getCreatedBy())) != -1 || currentWork.isSelfAssigned())
                            menu.findItem(R.id.editWork).setVisible(true);
                        else
                            menu.findItem(R.id.editWork).setVisible(false);
                    }
                }
            } else {
                menu.findItem(R.id.editWork).setVisible(false);
            }
            if (currentWork != null && currentWork.getFavorite() != null && currentWork.getFavorite()) {
                menu.findItem(R.id.favorite).setIcon(R.drawable.ic_favorite);
                menu.findItem(R.id.favorite).setTitle("Unfavorite");
            }
            else {
                menu.findItem(R.id.favorite).setIcon(R.drawable.ic_un_favaorite);
                menu.findItem(R.id.favorite).setTitle("Favorite");
            }
            if (currentWork != null) {
                if (canShowHistory())
                    menu.findItem(R.id.workTools).setVisible(true);

                int actionNumbers = actionsLister.countActions(currentWorkId);
                // When the work has at least one action, the label becomes the action noun.
                // Otherwise the previous label is kept.
                currentActionLabel = actionNumbers > 0 ? actionNoun : currentActionLabel;

                // The "Download work" state keeps the button enabled, so the user can fetch the
                // work's content.
                if (!currentWork.needsDownload())
                    actionButton.setText(currentActionLabel);
                else {
                    actionButton.setEnabled(true);
                    actionButton.setText("Download work");
                    actionButton.setTextColor(getPrimaryColor());
                }

                boolean permission = accessRules.canReject(workSpecId);

                if (!activeStatus && permission) {
                    boolean finished = currentWork.getRejected() != null && currentWork.getRejected();
                    // For a rejected work that the user relates to, the action controls are
                    // swapped for the rejection panel.
                    if (finished
                            && (AppUtils.indexOf(allEmps, String.valueOf(currentWork.getAssignedTo())) != -1
                            || AppUtils.indexOf(allEmps, String.valueOf(currentWork.getCreatedBy())) != -1 || currentWork
                            .isSelfAssigned())) {
                        menu.findItem(R.id.rejectWork).setVisible(false);
                        checkInLayout.setVisibility(View.VISIBLE);
                        actionLayout.setVisibility(View.GONE);
                        actionButtonsPanel.setVisibility(View.GONE);

                        SimpleDateFormat formatter = AppUtils.getDateTimeFormat(getApplicationContext());

                        String completed = "";
                        // The " on <date>" suffix is added only when a rejection time is recorded.
                        // Example: "Rejected by 42 on <formatted time>".
                        if (currentWork.getRejectedTime() != null) {
                            completed = " on " + formatter.format(currentWork.getRejectedTime());
                            completeTimeTextView.setText(lastWorkStatus);
                        }
                        long reportedBy = currentWork.getRejectedBy();
                        // The rejecter's name is looked up only when it is someone else. The
                        // employee's own rejection uses the localized string.
                        if (preferences.getLong("employeeId") == reportedBy) {
                            rejectedStatusTextView
                                    .setText(getResources().getString(R.string.work_rejected_status) + completed);
                        } else {

                            String userName = employeeDirectory.getEmployeeName(reportedBy);
                            // If the directory has no name for the rejecter, the raw employee id
                            // is shown instead.
                            if (TextUtils.isEmpty(userName))
                                rejectedStatusTextView
                                        .setText("Rejected by " + reportedBy + completed);
                            else
                                rejectedStatusTextView
                                        .setText("Rejected by " + userName + completed);
                        }

                        rejectedFormTextView.setTextColor(0xFF0000EE);
                        rejectedFormTextView.setPaintFlags(rejectedFormTextView.getPaintFlags()
                                | Paint.UNDERLINE_TEXT_FLAG);
                        // The link is shown only when a rejection form id exists and that form is
                        // stored locally. Otherwise it is hidden.
                        if (currentWork.getRejectionFormId() != null
                                && customerRepository.hasForm(currentWork
                                .getRejectionFormId())) {
                            rejectedFormTextView.setVisibility(View.VISIBLE);
                            rejectedFormTextView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    FormRepository.initialize(hostActivity);
                                    Intent intent = AdvancedFormActivity.createOpenFormIntent(WorkActivity.this,
                                            currentWork.getRejectionFormId(), FormHost.FormMode.VIEW, false);
                                    startActivity(intent);
                                }

                            });
                        } else {
                            rejectedFormTextView.setVisibility(View.GONE);
                        }
                    } else
                    {
                        menu.findItem(R.id.rejectWork).setIcon(R.drawable.ic_reject);
                        menu.findItem(R.id.rejectWork)
                                .setTitle(getResources().getString(R.string.reject));
                        checkInLayout.setVisibility(View.GONE);
                        // The reject item stays visible only if the repository agrees this work
                        // can still be rejected.
                        if (!workRepository.canRejectWork(currentWorkId))
                            menu.findItem(R.id.rejectWork).setVisible(false);
                    }

                } else {
                    menu.findItem(R.id.rejectWork).setVisible(false);
                    checkInLayout.setVisibility(View.GONE);

                }

                boolean addForms = preferences.getBoolean("addForm", true);
                // A status with no action spec id means no action has been taken yet, so
                // availability comes from the spec's own action list. A null status skips both
                // branches' work entirely, and the button keeps the label set above.
                if (workStatus != null && workStatus.getActionSpecId() == null) {
                    List<ActionSpec> fdList = actionHelper.getActionSpecs(workSpecId);
                    boolean actionsAssignedToAppView = fdList != null && fdList.size() > 0;
                    if (!currentWork.needsDownload()) {
                        // Adding forms, being able to perform actions, and the spec having actions
                        // are all required. Any one missing leaves a disabled "No Action" button.
                        if (!addForms || !actionAssigned || !actionsAssignedToAppView) {
                            menu.findItem(R.id.nextAction).setVisible(false);
                            actionButton.setEnabled(false);
                            currentActionLabel = "No Action";
                            actionButton.setText("No Action");
                            actionButton.setTextColor(Color.GRAY);

                        } else {
                            // actionButtonDisabled is one-shot. It disables the button for this
                            // menu build only and is cleared here, so the next rebuild enables the
                            // button again.
                            if (actionButtonDisabled) {
                                actionButtonDisabled = false;
                                actionButton.setEnabled(false);
                                actionButton.setTextColor(Color.GRAY);
                            }
                            else {
                                actionButton.setEnabled(true);
                                actionButton.setTextColor(getPrimaryColor());
                            }
                            menu.findItem(R.id.nextAction).setVisible(true);
                        }
                    } else {
                        actionButton.setEnabled(true);
                        actionButton.setText("Download work");
                        actionButton.setTextColor(getPrimaryColor());
                    }

                } else {

                    List<ActionSpec> nextActions = new ArrayList<>();
                    if (workStatus != null && workStatus.getActionSpecId() != null) {
                        FormRecord2 record;
                        if (workStatus.getFormId() != null) {
                            record = customerRepository.getFormRecord(workStatus.getFormId());
                        } else {
                            // With no form id, an empty record is used, so the draft checks below
                            // run against a non-null record.
                            record = new FormRecord2();
                        }
                        ActionSpec actionSpec = actionHelper.getActionSpec(workStatus.getActionSpecId());
                        // Next actions are computed when the last action has no form, or when its
                        // form record is not a draft (draft false or null). Otherwise the same
                        // action is offered again so its draft can be finished.
                        if ((workStatus != null && actionSpec != null && actionSpec.getCurrentFormId() == null)
                                || (actionSpec != null && actionSpec.getCurrentFormId() != null && workStatus.getFormId() != null
                                && record != null && ((record.getDraft() != null && !record.getDraft()) || record.getDraft() == null))) {
                            nextActions = actionRuleEngine.getNextActions(workStatus.getActionSpecId(), currentWork.getLocalId());
                        } else if (actionSpec != null) {
                            // This is true only when the action has a form, the record exists, and
                            // its draft flag is TRUE.
                            draftFormFlag = !(actionSpec.getCurrentFormId() == null || record == null || record.getDraft() == null || !record.getDraft());
                            nextActions.add(actionSpec);
                        }

                        // If no next action is offered, any pending check-in is stopped and its
                        // switch hidden before the button shows "No " plus the action noun.
                        if (nextActions != null && nextActions.size() > 0 && addForms && actionAssigned) {
                            menu.findItem(R.id.nextAction).setVisible(true);
                            // This applies the same one-shot rule as the branch above, consuming
                            // actionButtonDisabled on first use.
                            if (actionButtonDisabled) {
                                actionButtonDisabled = false;
                                actionButton.setEnabled(false);
                                actionButton.setTextColor(Color.GRAY);
                            } else {
                                actionButton.setEnabled(true);
                                actionButton.setTextColor(getPrimaryColor());
                            }
                            // Download takes precedence over the enabled or disabled state chosen
                            // just above.
                            if (currentWork.needsDownload()) {
                                actionButton.setEnabled(true);
                                actionButton.setText("Download work");
                                actionButton.setTextColor(getPrimaryColor());
                            }
                        } else {
                            if (checkInPending) {
                                // The work id of the check-in is stored in preferences, defaulting
                                // to 0 when none has been saved.
                                Long workId = preferences.getLongOrDefault("checkInWork", 0L);
                                Long actionRecordId = actionsLister.getCheckInActionId(workId);
                                FormEntryRecord checkinEntry = checkInRecordRepository.getFormEntry(actionRecordId);
                                String checkInFormName = null;
                                if (checkinEntry != null)
                                    checkInFormName = checkinEntry.getFormName();
                                AppUtils.stopCheckIn(getApplicationContext(), null, false, true, checkInFormName);
                                checkInSwitch.setVisibility(View.GONE);
                                checkInLabel.setVisibility(View.GONE);
                            }
                            menu.findItem(R.id.nextAction).setVisible(false);
                            actionButton.setEnabled(false);
                            currentActionLabel = "No " + actionNoun;
                            actionButton.setText(currentActionLabel);
                            actionButton.setTextColor(Color.GRAY);

                            if (currentWork.needsDownload()) {
                                actionButton.setEnabled(true);
                                actionButton.setText("Download work");
                                actionButton.setTextColor(getPrimaryColor());
                            }
                        }
                    }
                }
                // Whatever the branches above decided, the next-action menu item always ends up
                // hidden at this point. The button state set above is unaffected and still
                // applies.
                menu.findItem(R.id.nextAction).setVisible(false);

                // last three works
                if (hasPendingSync) {
                    menu.findItem(R.id.lastThreeWorks);
                } else {
                    menu.findItem(R.id.lastThreeWorks).setVisible(false);
                }

                List<FormDefinition> actionList = new ArrayList<>();
                if (workStatus != null && workStatus.getActionSpecId() != null) {
                    if (workStatus.getActionSpecId() != null) {
                        actionList = nextWorkRepository.getNextWorkSpecs(workStatus.getActionSpecId());
                    }
                    // The next-work item needs follow-up work specs for the last action, plus both
                    // the ability to act and the addJob flag.
                    if (actionList != null && actionList.size() > 0) {
                        menu.findItem(R.id.nextWork).setVisible(actionAssigned && canAdd);
                    } else {
                        menu.findItem(R.id.nextWork).setVisible(false);
                    }
                } else {
                    menu.findItem(R.id.nextWork).setVisible(false);
                }

                // allow selection of employees to whom the work have to be assigned
                if ((AppUtils.indexOf(allEmps, String.valueOf(currentWork.getAssignedTo())) != -1
                        || AppUtils.indexOf(allEmps, String.valueOf(currentWork.getCreatedBy())) != -1) && actionHelper.hasAssignableActions(workSpecId, false)
                        || actionHelper.hasAssignableWorks(workSpecId)) {

                    // Assignment also requires the work to be not completed, not self-assigned,
                    // and the spec to allow assigning.
                    if (!activeStatus && !currentWork.isSelfAssigned() && accessRules.canAssign(workSpecId)) {
                        menu.findItem(R.id.assignActions).setVisible(true);
                    } else {

                        menu.findItem(R.id.assignActions).setVisible(false);
                    }
                }
                else {
                    menu.findItem(R.id.assignActions).setVisible(false);
                }
                boolean hasIncompleteStatus = actionStore.hasStatusHistory(currentWork.getLocalId());
                boolean hasAddedForm = actionsLister.hasActions(currentWork.getLocalId());
                boolean current_work_closed = (currentWork.getClosed() == null) ? false : currentWork.getClosed();
                // A work can be discarded only when it has no status history, no added actions and
                // is not closed. A null closed flag counts as open.
                boolean canDiscard = !hasIncompleteStatus && !hasAddedForm && !current_work_closed;

                // Locked works and works still needing download can never be discarded.
                if (!currentWork.isLocked() && canDiscard && !currentWork.needsDownload()) {

                    // The creator id is compared with equals, so the work must have a non-null
                    // creator whenever this branch runs.
                    boolean isCreator = currentWork.getCreatedBy()
                            .equals(preferences.getEmployeeId());

                    // permission 4 governs discarding of the work
                    if (isCreator
                            && (permissionManager.hasPermissions(workSpecId) ? permissionManager.isAllowed(workSpecId, 4)
                            : canDelete))
                        menu.findItem(R.id.discardWork).setVisible(true);
                    else
                        menu.findItem(R.id.discardWork).setVisible(false);

                } else {
                    menu.findItem(R.id.discardWork).setVisible(false);
                }
                // For a rejected work, edit is decided again here and overrides the earlier
                // decision. Only the creator may edit, and only with permission 3 or, without
                // permission rules, the modifyJob flag.
                if (currentWork != null && currentWork.getRejected() != null && currentWork.getRejected()) {
                    menu.findItem(R.id.favorite).setVisible(false);
                    menu.findItem(R.id.nextAction).setVisible(false);
                    if (!currentWork.needsDownload())
                        actionButton.setEnabled(false);
                    menu.findItem(R.id.nextWork).setVisible(false);
                    boolean isEditable = currentWork.getCreatedBy().equals(preferences.getEmployeeId());

                    if (isEditable
                            && (permissionManager.hasPermissions(workSpecId) ? permissionManager.isAllowed(workSpecId, 3)
                            : canModify))
                        menu.findItem(R.id.editWork).setVisible(true);
                    else
                        menu.findItem(R.id.editWork).setVisible(false);
                    menu.findItem(R.id.saveWork).setVisible(false);
                    menu.findItem(R.id.discardWork).setVisible(false);
                    menu.findItem(R.id.discardChanges).setVisible(false);
                    menu.findItem(R.id.assignActions).setVisible(false);
                }

            }
            else {
                menu.findItem(R.id.favorite).setVisible(false);
                menu.findItem(R.id.nextAction).setVisible(false);
                actionButton.setEnabled(false);
                menu.findItem(R.id.nextWork).setVisible(false);
                menu.findItem(R.id.editWork).setVisible(false);
                menu.findItem(R.id.saveWork).setVisible(false);
                menu.findItem(R.id.discardWork).setVisible(false);
                menu.findItem(R.id.rejectWork).setVisible(false);
                menu.findItem(R.id.assignActions).setVisible(false);
                menu.findItem(R.id.discardChanges).setVisible(false);
                menu.findItem(R.id.workTools).setVisible(false);
            }
        }
        // These overrides run after both the edit-mode and the view-mode paths, so they win over
        // anything set earlier. Access mode 1 or app-wide read-only mode strips every interactive
        // item and disables the action button.
        if ((currentWork != null && currentWork.getAccessMode() != null && currentWork.getAccessMode() == 1)
                || AppUtils.isReadOnlyMode(getApplicationContext())) {
            checkInLayout.setVisibility(View.GONE);
            menu.findItem(R.id.rejectWork).setVisible(false);
            menu.findItem(R.id.favorite).setVisible(false);
            menu.findItem(R.id.nextAction).setVisible(false);
            actionButton.setEnabled(false);
            menu.findItem(R.id.nextWork).setVisible(false);
            menu.findItem(R.id.editWork).setVisible(false);
            menu.findItem(R.id.assignActions).setVisible(false);
            menu.findItem(R.id.workTools).setVisible(false);

        }

        // A work that still needs downloading keeps its "Download work" button enabled. This block
        // only hides the menu items that would act on its content.
        if (currentWork != null && currentWork.needsDownload()) {
            menu.findItem(R.id.rejectWork).setVisible(false);
            menu.findItem(R.id.favorite).setVisible(false);
            menu.findItem(R.id.nextAction).setVisible(false);
            menu.findItem(R.id.nextWork).setVisible(false);
            menu.findItem(R.id.editWork).setVisible(false);
            menu.findItem(R.id.assignActions).setVisible(false);
        }

        // This check runs last, so a blocked action wins even over the "Download work" state. The
        // button ends up disabled and labelled "No " plus the action noun.
        if (currentWork != null && AppUtils.isActionBlocked(hostActivity, actionsLister, currentWork)) {
            menu.findItem(R.id.nextAction).setVisible(false);
            actionButton.setEnabled(false);
            currentActionLabel = "No " + actionNoun;
            actionButton.setText(currentActionLabel);
            actionButton.setTextColor(Color.GRAY);
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving this screen always switches background sync back on, through a process-wide
        // static flag.
        SyncService.syncEnabled = true;
    }

    public void onExpandCollapseAttachmentsClicked(View view) {
        // The current flag picks the direction, and the flag is flipped only after animating.
        if (!attachmentsExpanded) {
            WorkActivity.animateCollapse(attachmentsLayout, true);
            actionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_navigation_collapse_inverse));
        } else {
            WorkActivity.animateCollapse(attachmentsLayout, false);
            actionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_navigation_expand_inverse));
        }
        attachmentsExpanded = !attachmentsExpanded;
    }

    public void onExpandCollapseCompletedActionsClicked(View view) {
        // The panel's expanded flag is read before the animation and flipped only after it.
        if (!completedActionsExpanded) {
            WorkActivity.animateCollapse(completedActionsPanel, true);
            completedActionsArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_navigation_collapse_inverse));
        } else {
            WorkActivity.animateCollapse(completedActionsPanel, false);
            completedActionsArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_navigation_expand_inverse));
        }
        completedActionsExpanded = !completedActionsExpanded;
    }

    public void onExpandCollapseWorkDetailsClick(View view) {

        // The work-details flag is read first and flipped after animating, as in the other
        // toggles.
        if (!workDetailsExpanded) {
            WorkActivity.animateCollapse(attachmentsContainer, true);
            attachmentsToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_navigation_collapse_inverse));
        } else {
            WorkActivity.animateCollapse(attachmentsContainer, false);
            attachmentsToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_navigation_expand_inverse));
        }
        workDetailsExpanded = !workDetailsExpanded;
    }


    public void onFavoriteClick(View view) {
        AppUtils.logEvent("menuActionClick", "Favourite", "From work",
                getClass().getSimpleName());
        if (currentWork != null) {
            Boolean isFav = currentWork.getFavorite();
            // A null favourite counts as not favourite, so the first tap marks the work as
            // favourite.
            currentWork.setFavorite(isFav == null || !isFav);
            workRepository.saveWork(currentWork, null, false);
        }
        // The menu is rebuilt so the favourite icon and title reflect the saved value.
        refreshOptionsMenu();
    }

}
