package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository3;
import in.dorsanex.effortplus.y3.CheckInDao;
import in.dorsanex.effortplus.dao.CheckInRecordRepository;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.FormDataStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SubTaskDao;
import in.dorsanex.effortplus.y3.TimesheetSyncer;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkSpecDao;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.ActionRowDto;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.ActionStatus;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormDefinition;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.Invitation;
import in.dorsanex.effortplus.model.PendingAction;
import in.dorsanex.effortplus.model.SubTaskDto;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatus;
import in.dorsanex.effortplus.provider.EffortProvider;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WorkActivity extends BaseActivity implements CriteriaResultListener, ValueChangeListener, CriteriaResultCallback,
        CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, d.a.a.a0.b_2 {

    DrawerLayout drawerLayout;
    private static String lastWorkStatus;
    Long checkedInWorkId;
    BroadcastReceiver workUpdateReceiver;

    // controls shown in the work screen
    private LinearLayout actionButtonsPanel;
    private LinearLayout attachmentsSection;
    private LinearLayout actionLayout, invitationLayout;
    private LinearLayout actionsContainer3;
    private View emptyStateView;
    private TextView statusText;

    private long currentWorkId;
    private long workSpecId;

    private Work currentWork;
    private FormDefinition currentWorkAction;
    private List<SubTaskDto> subTaskList;

    private List<PendingAction> actionTypes;
    private String workName;
    private String titleText;
    private String statusMessage;

    private long lastCheckTime;
    private Double cachedDistance;
    private String pendingFormName;
    private Button actionButton;
    private TextView titleText2;
    private TextView createdByView;
    private TextView dateView;

    private boolean checkInSwitchAllowed;
    private boolean hasPendingChanges;
    private boolean editMode;
    boolean isPerformForce;

    private TextView checkInLabel;
    private CheckInRecordRepository checkInRecordRepository;

    private PreferenceStore preferences;

    private FormDataStore formDataRepository;
    private FormRepository customerRepository;
    private DataSync accessRules;
    private DateTimeFormatter employeeDirectory;

    private WorkStatusRepository actionStore;

    private ActionSpecDao workStatusRepository;

    private ActionSpecRepository3 actionHelper;
    private WorkSpecDao actionStore2;
    private AccessRepository actionsLister;

    private InvitationDao actionFilter;
    private long lastRefreshTime;
    private boolean refreshPending;
    private SubTaskDao formSpecHelper;
    private ActionRecordRepository locationRepository;
    private TimesheetSyncer timesheetSyncer;
    private ProgressBar progressBar2;
    private androidx.appcompat.app.b_2 progressDialog2;
    private LinearLayout attachmentsLayout;
    public List<TextView> attachmentViews;

    private WorkRepository workRepository;
    public ArrayList<Long> actionIds;
    private WorkActivity hostActivity;


    public void refreshFormEdit(boolean refreshFormEdit, int position) {
        // Only a fragment tagged "formEdit" that is a FormFragment is refreshed, and only when the
        // work has a form edit.
        if (currentWork.hasFormEdit() && j1().e("formEdit") != null && j1().e("formEdit") instanceof FormFragment) {
            JobActions jobActions = (JobActions) j1().e("formEdit");
            if (jobActions != null) {
                jobActions.refresh(position);
            }
        }
    }

    public void loadSubTasks() {
        subTaskList = formSpecHelper.getSubTasks(workSpecId, false);
    }

    public void loadWorkItems() {
        actionTypes = formDataRepository.getPendingActions(workSpecId);
    }

    /**
     * Evaluates the action's conditions against this work's field values. It reassigns and saves
     * the work when they hold or auto-assign is 1. Returns false when the action has no
     * conditions.
     */
    public boolean applyWorkEndAction(Work effortWork,
                                      WorkSpecDao actionStore,
                                      long workActionSpecId) {

        DbSession db = AppComponents.getInstance(getApplicationContext()).getSession();

        List<ActionRowDto> rows =
                actionStore.getActionConditions(workActionSpecId);

        if (rows.isEmpty())
            return false;

        // The starting value depends on the first row's join type so that the first fold step
        // works. Any non-"0" type starts from true, which is neutral for AND. "0" starts from
        // false, which is neutral for OR. Example: join types "1","0" with conditions false,true
        // give ((true && false) || true) = true. A join type that is not an integer makes parseInt
        // throw NumberFormatException.
        boolean result =
                Integer.parseInt(rows.get(0).getJoinType()) != 0;

        // The auto-assign flag and the assignee field come from the first row only. A value of 1
        // assigns the work even when the conditions fail.
        long autoAssign =
                rows.get(0).getAutoAssign();

        // Loop through the rows; a "0" join type ORs the row's condition in, any other ANDs it
        for (ActionRowDto entry : rows) {

            FieldValue2 fieldValue =
                    actionStore.getFieldValue(
                            entry,
                            effortWork.getLocalId());

            // Rows with no stored value are skipped and leave the result unchanged. If the chain
            // starts with AND and every row is skipped, the method still reports true.
            if (fieldValue == null)
                continue;

            boolean condition =
                    AppUtils.matchesCondition(
                            fieldValue,
                            entry);

            // A "0" join type ORs the row's condition into the running result; any other value
            // ANDs it.
            if (Integer.parseInt(entry.getJoinType()) == 0)
                result = result || condition;
            else
                result = result && condition;
        }


        Long actionOnEmployee =
                actionStore.getEmployeeForField(
                        effortWork.getLocalId(),
                        rows.get(0).getAssigneeFieldId());

        // If result is true OR autoAssign is true
        if (result || autoAssign == 1) {

            effortWork.setEmployeeId(actionOnEmployee);

            effortWork.setDirty(true);

            workStatusRepository.updateEmployeeName(
                    effortWork.getWorkId(),
                    employeeDirectory.getEmployeeName(actionOnEmployee));

            workRepository.updateWork(db,
                    effortWork,
                    null,
                    false);

            saveWorkEmployees();

            return true;
        }

        return false;
    }

    void showSubTasks() {

        // A missing work returns silently in edit mode. Otherwise the user is told the work is
        // gone.
        if (currentWork == null) {

            if (editMode) {

                return;

            } else {

                Toast.makeText(
                        this,
                        titleText + " is no longer available locally.",
                        Toast.LENGTH_LONG).show();

                return;
            }
        }

        subTaskList = formSpecHelper.getSubTasks(workSpecId, false);

        actionsContainer3 =
                findViewById(
                        R.id.subTasksLayout);

        actionsContainer3.setOrientation(
                LinearLayout.VERTICAL);

        actionsContainer3.removeAllViews();

        TextView tv = new TextView(WorkActivity.this);

        LayoutInflater inflater =
                (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        // add every subtask to the view
        if (subTaskList != null &&
                subTaskList.size() > 0) {

            TextView emptyMsg =
                    findViewById(
                            R.id.emptySubTasksView);

            emptyMsg.setVisibility(
                    View.GONE);

            for (SubTaskDto subTask : subTaskList) {

                // Subtasks are skipped until the work has a server id. The permission check below
                // needs that id.
                if (currentWork.getWorkId() == null)
                    continue;

                // Java binds && tighter than ||, so a subtask is shown when it is allowed, or when
                // the work is assigned to the owner and not closed. An allowed subtask is shown
                // even on a closed work.
                if (formSpecHelper.isSubTaskAllowed(
                                subTask.getId(),
                                subTask.getParentActionSpecId(),
                                currentWork.getWorkId())
                                ||

                                workRepository.isAssignedTo(
                                                currentWork.getOwnerId() != null ?
                                                        currentWork.getOwnerId()
                                                        : 0,

                                                currentWork.getLocalId())

                                        &&

                                        !workRepository.isClosed(
                                                currentWork.getWorkId())
                ) {

                    // main linear layout
                    final LinearLayout subTaskLayout =
                            new LinearLayout(hostActivity);

                    subTaskLayout.setOrientation(
                            LinearLayout.VERTICAL);

                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            0,
                            1f);


                    // to show text and expand/collapse icon horizontally
                    LinearLayout horizontalLayout =
                            new LinearLayout(hostActivity);

                    horizontalLayout.setOrientation(
                            LinearLayout.HORIZONTAL);

                    horizontalLayout.setPadding(5, 5, 5, 5);


                    LinearLayout.LayoutParams txtParams =
                            new LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    4f);


                    LinearLayout.LayoutParams imgParam =
                            new LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1f);

                    imgParam.gravity =
                            Gravity.END;


                    // text view for sub task title
                    TextView textView =
                            new TextView(hostActivity);

                    textView.setText(
                            subTask.getName());

                    final ImageView expandIcon =
                            new ImageView(hostActivity);

                    expandIcon.setImageResource(
                            R.drawable.ic_navigation_expand_inverse);

                    expandIcon.setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // The icon's parent is horizontalLayout, whose tag is set to
                                    // expandableView once the rows are built. The icon must stay a
                                    // direct child of that layout, or this cast fails.
                                    LinearLayout subActionView =
                                            (LinearLayout) ((View) v.getParent()).getTag();

                                    if (subActionView.getVisibility() == View.GONE) {

                                        subActionView.setVisibility(View.VISIBLE);
                                        expandIcon.setImageResource(
                                                R.drawable.ic_navigation_collapse_inverse);

                                    } else {

                                        subActionView.setVisibility(View.GONE);
                                        expandIcon.setImageResource(
                                                R.drawable.ic_navigation_expand_inverse);
                                    }
                                }
                            });

                    horizontalLayout.addView(textView, txtParams);
                    horizontalLayout.addView(expandIcon, imgParam);

                    subTaskLayout.addView(horizontalLayout);

                    LinearLayout expandableView =
                            new LinearLayout(hostActivity);

                    expandableView.setOrientation(
                            LinearLayout.VERTICAL);


                    // Sub-work lists start expanded, which is why the icon below is set to
                    // collapse.
                    expandableView.setVisibility(
                            View.VISIBLE);

                    // This value is the owner id, or 0 when the work has no owner.
                    Long workId =
                            currentWork.getOwnerId() == null ?
                                    0L
                                    : currentWork.getOwnerId();

                    List<HashMap<String, String>> actionsList =
                            workRepository.getSubWorks(
                                    subTask.getParentActionSpecId(),
                                    currentWork.getName(),
                                    workId
                            );


                    if (actionsList != null) {

                        if (expandableView.getVisibility() == View.VISIBLE) {
                            expandIcon.setImageResource(
                                    R.drawable.ic_navigation_collapse_inverse);
                        } else {
                            expandIcon.setImageResource(
                                    R.drawable.ic_navigation_expand_inverse);
                        }


                        for (int i = 0;
                             i < actionsList.size();
                             i++) {

                            LinearLayout linearLayout =
                                    new LinearLayout(hostActivity);

                            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayout.setPadding(25, 15, 10, 15);
                            linearLayout.setBackgroundColor(
                                    getResources()
                                            .getColor(
                                                    R.color.customer_list_bg_color));


                            LinearLayout.LayoutParams actionTextParams =
                                    new LinearLayout.LayoutParams(
                                            0,
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            2);


                            LinearLayout.LayoutParams buttonParams =
                                    new LinearLayout.LayoutParams(
                                            0,
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            1);


                            // Each row must carry a numeric "localWorkId", or parseLong throws.
                            Long localWorkId = Long
                                    .parseLong(actionsList.get(i).get("localWorkId"));

                            Long workSpecId1 = workRepository.getWorkSpecId(localWorkId);
                            String workName = customerRepository.getFormName(workSpecId1, false, true);
                            TextView actionText = new TextView(hostActivity);

                            actionText.setText(
                                    TextUtils.isEmpty(workName)
                                            ? ""
                                            : workName);
                            actionText.setTextSize(16f);

                            linearLayout.addView(actionText, actionTextParams);
                            TextView statusText =
                                    new TextView(hostActivity);

                            statusText.setText("VIEW");
                            statusText.setTextColor(getResources().getColor(R.color.accent_blueGray));
                            statusText.setTextSize(16f);
                            statusText.setGravity(Gravity.CENTER);

                            // The subtask and its row map ride on the view tags for the click
                            // handler to read.
                            statusText.setTag(R.id.work_sub_task, subTask);

                            statusText.setTag(R.id.work_local_id, actionsList.get(i));
                            statusText.setEnabled(true);
                            statusText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tapped label and the action button are disabled so a
                                    // second tap cannot start a second screen. Neither is
                                    // re-enabled here. This statusText is the local view, which
                                    // shadows the field of the same name.
                                    statusText.setEnabled(false);
                                    if (actionButton != null) {
                                        actionButton.setEnabled(false);
                                    }
                                    SubTaskDto subTaskDto = (SubTaskDto) v.getTag(R.id.work_sub_task);
                                    HashMap<String, String> actionsMap = (HashMap<String, String>) v.getTag(R.id.work_local_id);
                                    // Opens a new instance of this screen for the sub-work in view
                                    // mode. The workSpecId comes from the subtask and _id from the
                                    // row's localWorkId.
                                    Intent nextWork = new Intent(WorkActivity.this, WorkActivity.class); //the actual param is the Context.
                                    nextWork.putExtra("editMode", false);
                                    nextWork.putExtra("workSpecId", Long.parseLong(subTaskDto.getWorkSpecId()));
                                    nextWork.putExtra("_id", Long.parseLong(actionsMap.get("localWorkId").toString()));
                                    startActivity(nextWork);
                                }
                            });

                            linearLayout.addView(statusText, buttonParams);

                            expandableView.addView(linearLayout);
                        }
                    }

                    horizontalLayout.setTag(expandableView);
                    subTaskLayout.addView(expandableView);


                    actionsContainer3.addView(subTaskLayout);
                }
            }

        } else {

            TextView noTaskTextView = findViewById(
                    R.id.emptyWorkHistoryView);

            noTaskTextView.setText("No Sub Tasks.");
            noTaskTextView.setVisibility(View.VISIBLE);
        }

        s1();
    }

    /**
     * Saves the work and its status after an action. End actions mark the work ended and dirty.
     * Completion is recomputed and the status is linked to a matching check-in.
     */
    void updateWorkAndStatus2(DbSession db, boolean isEndWorkAction,
                              Long workActionSpecId,
                              boolean isFormAssociated) {

        if (isEndWorkAction) {
            currentWork.setDirty(true);
            currentWork.setEnded(true);
            currentWork.setFormAssociated(isFormAssociated);
        }

        // A screen opened with the "nextWorkAction" action records its parent links from the
        // extras. A missing extra stores 0.
        if (getIntent().getAction() != null &&
                getIntent().getAction().equalsIgnoreCase("nextWorkAction")) {

            currentWork.setParentActionSpecId(getIntent().getLongExtra("parentActionSpecId", 0L));
            currentWork.setParentLocalWorkId(getIntent().getLongExtra("parentLocalWorkId", 0L));
        }

        // The work is saved before its status is read, so the status below is resolved against the
        // updated row.
        workRepository.updateWork(db, currentWork, null, false);

        WorkStatus workStatusAssociated =
                actionStore.getWorkStatus(
                        db,
                        currentWork.getLocalId());

        EffortApplication.logToDbWith("WorkActivity", "inside workActivity -> updateWorkAndStatus() -> current work obj: " + currentWork.toString(), db);
        // When no status exists yet, a new one is created and keyed by spec id and local work id.
        if (null == workStatusAssociated) {
            EffortApplication.logToDbWith("WorkActivity", "inside workActivity -> updateWorkAndStatus() -> creating new workStatudDto", db);
            workStatusAssociated = new WorkStatus();
            workStatusAssociated.setWorkSpecId(workSpecId);
            workStatusAssociated.setLocalWorkId(currentWork.getLocalId());
        } else {
            EffortApplication.logToDefaultHelper("WorkActivity", "WorkStatusBeforeUpdate: " + workStatusAssociated.toString());
        }

        workStatusAssociated.setModifiedTime(new Date());
        workStatusAssociated.setDirty(true);
        workStatusAssociated.setFormAssociated(isFormAssociated);
        workStatusAssociated.setActionSpecId(workActionSpecId);

        EffortApplication.logToDbWith("WorkActivity", "WorkActionSpecId : " + workStatusAssociated.getActionSpecId(), db);

        if (workStatusAssociated.getActionSpecId() != null) {
            ActionSpec workActionSpec = actionHelper.getActionSpec(workStatusAssociated.getActionSpecId());
            if (null != workActionSpec) {
                EffortApplication.logToDbWith("WorkActivity", "WorkActionSpec: " + workActionSpec.toString(), db);
            }
        }

        boolean isWorkEndActionCondititonSatisfied = false;
        if (workStatusAssociated.getActionSpecId() != null) {

            // Completion holds if the action is a work end action for this spec. Failing that, it
            // holds when the end-action conditions are satisfied for the status's form record.
            isWorkEndActionCondititonSatisfied = actionHelper.isWorkEndAction(db, workSpecId, workStatusAssociated.getActionSpecId())
                    || AppUtils.isWorkEndActionSatisfied(db, getApplicationContext(), workStatusAssociated.getActionSpecId()
                    , workStatusAssociated.getFormRecordId());

            EffortApplication.logToDbWith("WorkActivity", "isWorkEndActionCondititonSatisfied: " + isWorkEndActionCondititonSatisfied, db);

            if (isWorkEndActionCondititonSatisfied) {
                workStatusAssociated.setCompleted(true);
                // A completion time is written only when the work becomes completed. A status that
                // goes back to not completed keeps its earlier completion time.
                workStatusAssociated.setCompletedTime(new Date());
            } else {
                workStatusAssociated.setCompleted(false);
            }

        } else {
            workStatusAssociated.setCompleted(false);
        }

        // The check-in link is looked up only for a work with a positive server id. The lookup
        // also needs a positive spec id and a CUSTOMER_TYPE field spec.
        if (currentWork.getWorkId() != null && currentWork.getWorkId() > 0) {
            Long customerId = customerRepository.getFormSpecId(db, currentWork.getWorkId());

            if (customerId != null && customerId > 0) {
                Long locId = locationRepository.getFieldSpecId(db, customerId, EffortProvider.CustomerColumns.CUSTOMER_TYPE);
                if (locId != null && locId > 0) {
                    FieldValue2 fieldValue =
                            workStatusRepository.findFieldValue(db, currentWork.getWorkId(), locId);

                    if (fieldValue != null && fieldValue.getValue() != null && !TextUtils.isEmpty(fieldValue.getValue())) {

                        // The stored field value must be numeric, or parseLong throws
                        // NumberFormatException.
                        Long criteriaId = Long.parseLong(fieldValue.getValue());

                        // link the status to the check-in when the work's customer is the checked-in one
                        if (AppUtils.isSameId(criteriaId, preferences.getString("checkInCustomer"))) {
                            Long timesheetEntryId =
                                    timesheetSyncer.getCheckInId(db, criteriaId);

                            workStatusAssociated.setCheckInId(timesheetEntryId);
                        }
                    }
                }
            }
        }

        EffortApplication.logToDbWith("WorkActivity", "inside workActivity -> updateWorkAndStatus() ->Before update WorkStatus: " + workStatusAssociated.toString(), db);
        actionStore.saveWorkStatus(db, workStatusAssociated, null);
        EffortApplication.logToDbWith("WorkActivity", "inside workActivity -> updateWorkAndStatus() -> After update WorkStatus: " + workStatusAssociated.toString(), db);

        s1();
        // Action history is refreshed only outside edit mode.
        if (!editMode) {
            showActionHistory(db);
        }
    }


    /**
     * Shows the pending invitations with accept and reject buttons, and their wait time when one
     * is available.
     */
    public void showInvitations() {
        List<Invitation> acceptedInvitations = actionFilter.getPendingInvitations(currentWork);

        // With no invitations the layouts are left as they were.
        if (acceptedInvitations == null) {
            return;
        }

        if (acceptedInvitations.isEmpty()) {
            return;
        }

        actionLayout.setVisibility(View.VISIBLE);
        invitationLayout.setVisibility(View.VISIBLE);
        emptyStateView.setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View invitationView = inflater.inflate(
                R.layout.list_item_work_action_invitation, null);
        actionButtonsPanel.addView(invitationView);

        TextView invitationTimeText = invitationView
                .findViewById(R.id.ActionInvitationTimeTxt);

        TextView invitationElapsedText = invitationView
                .findViewById(R.id.durationTimeTv);

        final Button acceptButton = invitationView
                .findViewById(R.id.accept_button);

        final Button rejectButton = invitationView
                .findViewById(R.id.reject_button);

        final String rejectMessage;
        final String acceptMessage;

        // Plural wording is used when more than one invitation is pending.
        if (acceptedInvitations.size() > 1) {
            rejectMessage = "Are you sure you want to reject the following action Invitations?";
            acceptMessage = "Are you sure you want to accept the following action Invitations?";
        } else {
            rejectMessage = "Are you sure you want to reject the following action Invitation?";
            acceptMessage = "Are you sure you want to accept the following action Invitation?";
        }

        // if there is an existing invitation for this action, show it
        if (null != invitationTimeText) {
            // Only the first invitation's time is shown, even when several are pending.
            Invitation invitation = acceptedInvitations.get(0);
            Date invitationTime = invitation.getCreatedTime();
            // The elapsed text is derived from a fixed pattern string. The visible time uses the
            // app's date-time format.
            String invitationTimeString = new SimpleDateFormat(
                    "dd MMM yyyy HH:mm").format(invitationTime);
            DateFormat dateFormat = AppUtils.getDateTimeFormat(getApplicationContext());
            String displayTimeString = dateFormat.format(invitationTime);
            String invitationElapsedString = describeElapsed(
                    invitationTimeString, invitationTime);
            invitationTimeText.setText(displayTimeString);
            // The elapsed line is shown only when the description is non-empty.
            if (!TextUtils.isEmpty(invitationElapsedString)) {
                invitationElapsedText.setVisibility(View.VISIBLE);
                invitationElapsedText.setText("Invitation waiting "
                        + invitationElapsedString);
            }
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInvitationDialog(acceptedInvitations, acceptMessage, true);
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInvitationDialog(acceptedInvitations, rejectMessage, false);
            }
        });

        // Reject is shown only when the spec allows it. Accept is always shown.
        boolean canReject = accessRules.canRejectInvitation(Long.valueOf(workSpecId));

        if (canReject) {
            rejectButton.setVisibility(View.VISIBLE);
        } else {
            rejectButton.setVisibility(View.GONE);
        }

        return;
    }

    /**
     * Records a performed action on the work: status, history, check-in link, checkout, timesheets
     * and reassignment. It may close and reopen this screen.
     */
    void saveWorkProgress
            (DbSession db, Long workActionSpecId, long criteriaEntryId, boolean hasForm, FormEntryRecord formEntry) {
        boolean isDraft;

        if (hasForm) {
            FormRecord2 criteriaEntry;
            // An id of 0 means no saved entry. isDraft is true only when the entry's draft flag is
            // non-null and true.
            if (criteriaEntryId != 0) {
                criteriaEntry = customerRepository.getFormRecord(db,
                        criteriaEntryId);
            } else {
                criteriaEntry = new FormRecord2();
            }
            isDraft = criteriaEntry.getDraft() != null &&
                    criteriaEntry.getDraft();
        } else {
            isDraft = false;
        }

        // The last action spec is saved on the work before the status is read and changed.
        currentWork.setLastActionSpecId(workActionSpecId);
        workRepository.updateWork(db, currentWork, null, false);
        EffortApplication.logToDbWith("WorkActivity", "Previous WorkObj in workAct" + currentWork.toString(), db);

        // A WorkStatus must already exist for the work. The toString call on the next line
        // dereferences it without a null check.
        WorkStatus criteriaRecord = actionStore.getWorkStatus(db, currentWork.getLocalId());
        EffortApplication.logToDbWith("WorkActivity", "PreviousWorkStatusObject" + criteriaRecord.toString(), db);

        // The status's action spec and form id are replaced only when no ActionStatus exists yet
        // for this status, action spec and form entry. Saving the same action again keeps the
        // earlier values.
        if (actionsLister.findActionStatus(db, criteriaRecord.getId(), workActionSpecId, criteriaEntryId) == null) {
            criteriaRecord.setActionSpecId(workActionSpecId);

            if (hasForm) {
                criteriaRecord.setLocalFormId(criteriaEntryId);
            }
        }

        EffortApplication.logToDbWith("WorkActivity", "PrevWorkActionSpecId " + criteriaRecord.getActionSpecId(), db);


        if (criteriaRecord.getActionSpecId() != null) {
            ActionSpec workActionSpec = actionHelper.getActionSpec(criteriaRecord.getActionSpecId());
            if (null != workActionSpec) {
                EffortApplication.logToDbWith("WorkActivity", "PrevWorkActionSpec " + workActionSpec.toString(), db);
            }
        }

        boolean isWorkEndActionConditionSatisfied = false;

        if (criteriaRecord.getActionSpecId() != null) {

            isWorkEndActionConditionSatisfied = actionHelper.isWorkEndAction(db, workSpecId, criteriaRecord.getActionSpecId())
                    || AppUtils.isWorkEndActionSatisfied(db, getApplicationContext(), criteriaRecord.getActionSpecId()
                    , criteriaRecord.getFormRecordId());
            EffortApplication.logToDbWith("WorkActivity", "isDraftForm " + isDraft, db);
            EffortApplication.logToDbWith("WorkActivity", "isWorkEndActionConditionSatisfied " + isWorkEndActionConditionSatisfied, db);
            // Completion needs a finalised entry. A draft keeps the work open even when the end
            // condition is met.
            if (isDraft == false && isWorkEndActionConditionSatisfied) {
                if (null != formEntry) {
                    formEntry.setServerId(null);
                    // The entry is detached from any server id and tied to this work before it is
                    // saved.
                    formEntry.setState(90);
                    formEntry.setLocalWorkId(currentWork.getLocalId());
                    checkInRecordRepository.saveRecord(db, formEntry);
                }
                criteriaRecord.setCompleted(true);
                criteriaRecord.setCompletedTime(new Date());
                Toast.makeText(getApplicationContext(), "This " + titleText + " has been completed.", Toast.LENGTH_LONG).show();
                // finish() only schedules the close and does not return. Everything below still
                // runs: the status save, the history save, timesheets and checkout.
                finish();
            } else {
                criteriaRecord.setCompleted(false);
            }

        } else {
            criteriaRecord.setCompleted(false);
        }

        criteriaRecord.setDirty(true);
        criteriaRecord.setFormAssociated(false);
        criteriaRecord.setModifiedTime(new Date());
        actionStore.saveWorkStatus(db, criteriaRecord, null);
        EffortApplication.logToDbWith("WorkActivity", "UpdatedWorkStatusObject " + criteriaRecord.toString(), db);
        currentWork.setVisibleFields(collectVisibleFieldIds(db));
        workRepository.updateWork(db, currentWork, null, false);
        EffortApplication.logToDbWith("WorkActivity", "WorkObjectAfterStatusUpdate" + currentWork.toString(), db);

        // The same status, action and form lookup is repeated after the save. A second save of the
        // same action then updates the existing history row instead of adding another.
        ActionStatus existingStatus =
                actionsLister.findActionStatus(db, criteriaRecord.getId(), workActionSpecId, criteriaEntryId);
        EffortApplication.logToDefaultHelper("WorkActivity", "New workstatusHistory creation ActionSpec And localFormId," + workActionSpecId + "," + criteriaEntryId);
        ActionStatus actionStatus = existingStatus == null ? new ActionStatus() : existingStatus;

        actionStatus.setWorkSpecId(workSpecId);
        actionStatus.setLocalWorkId(currentWorkId);
        actionStatus.setActionSpecId(workActionSpecId);
        actionStatus.setActionStatus(criteriaRecord.getActionStatus());

        if (hasForm) {
            actionStatus.setLocalFormId(criteriaEntryId);
        }

        actionStatus.setCompleted(criteriaRecord.getCompleted());
        actionStatus.setCompletedTime(criteriaRecord.getCompletedTime());
        actionStatus.setDirty(true);
        actionStatus.setFormAssociated(false);
        actionStatus.setModifiedTime(new Date());
        // A check-in id is copied only when it is positive.
        if (criteriaRecord.getCheckInId() != null && criteriaRecord.getCheckInId() > 0) {
            actionStatus.setCheckInId(criteriaRecord.getCheckInId());
        }
        actionStatus.setPerformForce(isPerformForce);

        CheckInDao checkInCriteria =
                CheckInDao
                        .getInstance(getApplicationContext());

        // A stored "checkInWork" of 0 means there is no active check-in session. Otherwise its
        // check-in id is attached when one is found.
        Long activeSessionId = preferences.getLong("checkInWork", 0L);
        if (activeSessionId != 0) {
            Long sessionCheckin = checkInCriteria.getCheckInId(db, activeSessionId);

            if (sessionCheckin != null) {
                actionStatus.setCheckInWorkId(sessionCheckin);
            }
        }

        actionsLister.save(db, actionStatus);

        if (criteriaRecord.shouldCheckOut()) {
            AppUtils.checkOut(getApplicationContext(), null,
                    false, true, formEntry == null ? null : formEntry.getLocalId());
        }


        workRepository.syncWorkFields(db, accessRules, currentWork.getSpecId(), currentWork, false);

        workRepository.syncWorkCustomers(db, accessRules, currentWork.getSpecId(), currentWork);

        boolean reassignWork = false;

        // Timesheet entries are saved only for finalised entries. A true result moves the work to
        // the reassigned employee and saves it again.
        if (isDraft == false) {
            reassignWork
                    = saveTimesheetEntries(
                    currentWork.getWorkId(),
                    workActionSpecId,
                    criteriaEntryId,
                    currentWorkId,
                    actionStatus.getActionStatus());
            if (reassignWork) {
                currentWork.setEmployeeId(workStatusRepository.getReassignEmployeeId(currentWork.getWorkId()));
                currentWork.setDirty(true);
                workRepository.updateWork(db, currentWork, null, false);
            }
        }

        if (criteriaRecord.getActionSpecId() != null && !isWorkEndActionConditionSatisfied) { // If work end action not met check for Work Action
            try {
                hasPendingChanges = applyWorkEndAction(
                        currentWork, actionStore2,
                        criteriaRecord.getActionSpecId());
            } catch (Exception ex) {
            }
        }

        if (hasForm) {
            // Taken together with the inner check, a work with a form saves the action status only
            // when the entry is not a draft and feature 5 is enabled. A draft never reaches
            // saveActionStatus. Example: isDraft=false with feature 5 off saves nothing here,
            // while isDraft=true fails the inner check.
            if (isDraft == true || AppUtils.isFeatureEnabled(this, 5)) { // saved draftform

                if (isDraft == false) {// finalised form entry

                    saveActionStatus(db, actionStatus, formEntry);

                }

            }
        } else { //no form associated

            saveActionStatus(db, actionStatus, formEntry);


        }

        // Checkout of the work is skipped while editing.
        if (!editMode) {
            checkOutWork();
        }

        // For work type 1 the works list is flagged to refresh.
        if (DataSync.getInstance(hostActivity).getWorkSpec(Long.valueOf(workSpecId)).getWorkType().intValue() == 1) {
            WorksActivity.refreshRequired = true;
        }
        // autocopy or reassignment: notify for the reassigned fields and reopen the work
        if (isDraft == false && (reassignWork || hasPendingChanges)) {
            EffortApplication.logToDefaultHelper("WorkActivity", "autocopy or reassignment cond satisfied" + currentWork.toString());
            ActionSpecDao actionSpecRepository = ActionSpecDao.getInstance(hostActivity);
            this.actionIds = actionSpecRepository.getReassignedFieldIds(currentWork.getWorkId());

            if (actionIds != null) {
                for (Long actionId : actionIds) {
                    FieldValue2 actionSpec = actionSpecRepository.getFieldValueById(actionId);
                    String workLabel = actionSpecRepository.getWorkLabel(actionSpec) + " ";
                    String actionLabel = actionSpec.getLabel();
                    AppUtils.notifyReassignment(hostActivity, actionLabel, workLabel, currentWork.getName(), currentWork.getSpecId());
                }
            }
            customerRepository.markReassigned(currentWork.getWorkId(), true);

            finish();

            // The screen reopens with the intent that started it, so the same work and extras are
            // reused. start_action_required is forced to false only when refreshPending is set;
            // otherwise the extra is left as it came.
            Intent intent = getIntent();
            EffortApplication.logToDefaultHelper("WorkActivity", "autocopy or reassignment cond satisfied start Action Req" + refreshPending);
            if (refreshPending) {
                intent.putExtra("start_action_required", false);
            }
            startActivity(intent);
        }
    }
}
