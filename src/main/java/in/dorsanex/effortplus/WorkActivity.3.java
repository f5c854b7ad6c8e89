package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.db.ActionHelper;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecHelper;
import in.dorsanex.effortplus.db.CustomerRepository;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntryGroupRepository;
import in.dorsanex.effortplus.y3.EntryRepository;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.RuleMessageProvider;
import in.dorsanex.effortplus.y3.TimesheetSyncer;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FormDefinition;
import in.dorsanex.effortplus.model.Invitation;
import in.dorsanex.effortplus.model.TimesheetEntry;
import in.dorsanex.effortplus.model.TimesheetEntryInfo;
import in.dorsanex.effortplus.model.Work;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for a single work item: invitation responses, timesheet checks and links to the monthly
 * timesheet report.
 */
public class WorkActivity extends BaseActivity implements CriteriaResultListener, ActivityCallbacks, CriteriaResultCallback, CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, d.a.a.a0.b_2 {

    // Media type for JSON request bodies
    public static final h.u JSON_MEDIA_TYPE = h.u.c("application/json; charset=utf-8");

    private ActionSpecHelper actionSpecHelper;
    private TimesheetSyncer timesheetSyncer;
    private ActionHelper actionHelper;
    private RuleMessageProvider ruleMessages;
    private FormSettings formSettings;

    TextView completeTimeTextView;
    private ActionSpecDao workStatusRepository;

    private ProgressBar progressBar;

    private LinearLayout actionLayout;
    private LinearLayout infoLayout;

    boolean refreshPending;
    private boolean checkInSwitchAllowed;
    private boolean enforceLocationMandatory;

    private String deviationsTargetValue;
    private String workLabel;

    private FormDefinition currentWorkAction;
    private long reportTime;
    private long currentWorkId;
    private long requestTime;

    private static String cachedName;
    private Work currentWork;

    private Long checkInId;
    private LinearLayout actionButtonsPanel;
    /**
     * Holds invitation ids taken from Invitation.getId(), not action spec ids. It is rebuilt only
     * when the dialog is shown with a non-empty invitation list.
     */
    List<Long> actionSpecIds;
    private LinearLayout invitationLayout;
    private Button acceptButton, rejectButton;
    private InvitationDao actionFilter;
    private TextView statusText, titleText2;

    private WorkActivity hostActivity;
    private EntryRepository entryRepository;

    private EntryGroupRepository entryGroupRepository;

    private CustomerRepository customerRepository;

    private WorkRepository workRepository;

    private PreferenceStore preferences;

    public ArrayList<AlertDialog> openDialogs;

    /**
     * Shows a checklist of action invitations. OK records the response (accept when isAccept is
     * true, reject otherwise), then requests a sync.
     */
    private void showInvitationDialog(final List<Invitation> invitations, String title, final boolean isAccept) {


        CheckBox checkBox;

        final AlertDialog dialog = new AlertDialog.Builder(hostActivity).create();
        ScrollView scrollView = (ScrollView) LayoutInflater.from(hostActivity).inflate(R.layout.custom_dialog_for_work_invitations, null);
        TextView dialogTitle = (TextView) scrollView.findViewById(R.id.dialogTitle);
        dialogTitle.setText(title);
        Button okButton = (Button) scrollView.findViewById(R.id.okButton);
        if (invitations != null && invitations.size() > 0) {
            LinearLayout linearLayout = (LinearLayout) scrollView.findViewById(R.id.action_invitations_layout);
            actionSpecIds = new ArrayList<>();
            for (final Invitation invitation : invitations) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                params.setMargins(10, 0, 0, 0);
                checkBox = new CheckBox(hostActivity);
                checkBox.setText(actionHelper.getActionSpec(invitation.getActionSpecId()).getName());
                // Every box starts checked, so the id list begins with all invitation ids. The
                // user unchecks the ones to leave out.
                checkBox.setChecked(true);
                actionSpecIds.add(invitation.getId());
                checkBox.setTag(invitation.getId());
                checkBox.setLayoutParams(params);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The tag is a Long, so remove(in) below calls remove(Object) and drops
                        // the matching id. It is never treated as a list index. If an id appears
                        // twice, only its first occurrence goes.
                        Long in = (Long) buttonView.getTag();
                        if (isChecked) {
                            WorkActivity.this.actionSpecIds.add(in);
                        } else {
                            WorkActivity.this.actionSpecIds.remove(in);
                        }
                    }
                });
                linearLayout.addView(checkBox);
            }

        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAccept) {
                    // A work-level invitation (status 1) takes precedence over the per-action
                    // invitations. In that case the checkboxes are ignored.
                    if (currentWork != null && currentWork.getInvitationStatus() != null && currentWork.getInvitationStatus().intValue() == 1) {
                        // The work is reloaded by id before the response is set, so the stored
                        // record is the one saved, not the copy held by the screen.
                        currentWork = workRepository.loadWork(currentWorkId);
                        // 1 records acceptance; the reject branch stores -1.
                        currentWork.setInvitationResponse(1);
                        currentWork.setInvitationResponseTime(new Date());
                        // Dirty marks the record for the next sync.
                        currentWork.setDirty(Boolean.TRUE);
                        workRepository.saveWork(currentWork, null, false);
                        acceptButton.setText("Accepted");
                        completeTimeTextView.setText("Accepted");
                        acceptButton.setEnabled(false);
                        acceptButton.setTextColor(getResources().getColor(R.color.grey));
                        rejectButton.setEnabled(false);
                        rejectButton.setTextColor(getResources().getColor(R.color.grey));
                        completeTimeTextView.setText("Accepted");
                    } else if (invitations != null && invitations.size() > 0 && actionSpecIds != null && actionSpecIds.size() > 0) {
                        for (Long ids : actionSpecIds) {
                            final Invitation invitation = actionFilter.getInvitation(ids);
                            if (invitation != null) {
                                invitation.setRespondedBy(preferences.getLong("employeeId", 0L));
                                invitation.setAccepted(Boolean.TRUE);
                                invitation.setResponseTime(new Date());
                                invitation.setDirty(Boolean.TRUE);
                                actionFilter.saveInvitation(invitation, null);
                                // The action panels are hidden only when every listed invitation
                                // was kept checked. For example, 3 checked out of 3 hides them,
                                // but 2 out of 3 leaves them visible.
                                if (actionSpecIds.size() == invitations.size()) {
                                    actionLayout.setVisibility(View.GONE);
                                    actionButtonsPanel.setVisibility(View.GONE);
                                    invitationLayout.setVisibility(View.GONE);
                                    actionButtonsPanel.setVisibility(View.GONE);
                                }
                            } else {
                                // An id with no stored invitation only shows this toast. The loop
                                // carries on with the remaining ids.
                                Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
                            }
                        }

                        acceptButton.setText("Action Accepted");
                        completeTimeTextView.setText("Action Accepted");
                        acceptButton.setEnabled(false);
                        acceptButton.setTextColor(getResources().getColor(R.color.grey));
                        rejectButton.setEnabled(false);
                        rejectButton.setTextColor(getResources().getColor(R.color.grey));
                        completeTimeTextView.setText("Accepted");
                    }
                } else {
                    if (currentWork != null && currentWork.getInvitationStatus() != null && currentWork.getInvitationStatus().intValue() == 1) {
                        currentWork = workRepository.loadWork(currentWorkId);
                        currentWork.setInvitationResponse(-1);
                        currentWork.setInvitationResponseTime(new Date());
                        currentWork.setDirty(Boolean.TRUE);
                        workRepository.saveWork(currentWork, null, false);
                        rejectButton.setText("Rejected");
                        completeTimeTextView.setText("Rejected");
                        acceptButton.setEnabled(false);
                        acceptButton.setTextColor(getResources().getColor(R.color.grey));
                        rejectButton.setEnabled(false);
                        rejectButton.setTextColor(getResources().getColor(R.color.grey));
                    } else if (invitations != null && invitations.size() > 0 && actionSpecIds != null && actionSpecIds.size() > 0) {
                        for (Long ids : actionSpecIds) {
                            final Invitation invitation = actionFilter.getInvitation(ids);
                            if (invitation != null) {
                                invitation.setRespondedBy(preferences.getLong("employeeId", 0L));
                                invitation.setRejected(Boolean.TRUE);
                                invitation.setResponseTime(new Date());
                                invitation.setDirty(Boolean.TRUE);
                                actionFilter.saveInvitation(invitation, null);
                                if (actionSpecIds.size() == invitations.size()) {
                                    actionLayout.setVisibility(View.GONE);
                                    actionButtonsPanel.setVisibility(View.GONE);
                                    invitationLayout.setVisibility(View.GONE);
                                    actionButtonsPanel.setVisibility(View.GONE);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Invitation not available", Toast.LENGTH_SHORT).show();
                            }
                        }

                        rejectButton.setText("Action Rejected");
                        completeTimeTextView.setText("Action Rejected");
                        acceptButton.setEnabled(false);
                        acceptButton.setTextColor(getResources().getColor(R.color.grey));
                        rejectButton.setEnabled(false);
                        rejectButton.setTextColor(getResources().getColor(R.color.grey));
                    }

                }
                // Sync is enabled and requested on every OK press, even if neither branch saved
                // anything.
                SyncService.syncEnabled = true;

                AppUtils.requestSync(WorkActivity.this, "invitationAcceptOrRejectClickInWorkActivity");
                AppUtils.scheduleSync(getApplicationContext());
                dialog.dismiss();
            }
        });

        dialog.setView(scrollView);
        // Tapping outside does not dismiss the dialog, so the OK button is its normal exit.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    // Returns true if the check succeeds for at least one timesheet entry of the work's group
    private boolean saveTimesheetEntries(Long missedTaskId, Long empId, Long workId, Long startTimeId, Long endTimeId) {
        // The entry info is looked up by the code tied to the work and by the employee.
        String code = customerRepository.getCode(workId);
        TimesheetEntryInfo entryInfo = entryRepository.getEntryInfo(code, empId);
        boolean flag = false;
        // A null enabled flag counts as disabled, and the result is false.
        if (entryInfo != null && entryInfo.isEnabled() != null && entryInfo.isEnabled()) {
            ArrayList<TimesheetEntry> entries = entryGroupRepository.getEntries(entryInfo.getId());

            if (entries != null) {
                entries.size();
            }
            if (entries != null && entries.size() > 0) {
                for (TimesheetEntry entry : entries) {
                    if (entry != null) {
                        String startTIme = entry.getStartTime();
                        String endTime = entry.getEndTime();
                        // Entries with a blank start or end time are skipped and never checked.
                        if (!TextUtils.isEmpty(startTIme) && !TextUtils.isEmpty(endTime)) {
                            // Every remaining entry is still checked after one returns true. The
                            // flag only ever moves from false to true.
                            boolean result = workStatusRepository.checkTimesheetEntry(startTIme, endTime, workId, missedTaskId, startTimeId, endTimeId, entry.getId());
                            if (!flag && result) {
                                flag = result;
                            }

                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Opens the monthly timesheet report for the employee assigned to the current work.
     * currentWork must be loaded before this runs.
     */
    private void openMonthlyTimeSheet() {
        DbSession session = AppComponents.getInstance(getApplicationContext()).getSession();
        AppUtils.logAnalyticsEvent("menuActionClick","monthlyTimeSheetReport","From work",getClass().getSimpleName());
        String endTime = workRepository.getMonthEndTime(session, currentWorkId);
        String startTime = workRepository.getMonthStartTime(session, currentWorkId);
        Intent intent = new Intent(WorkActivity.this, MobileReportsActivity.class);
        intent.putExtra("assignedEmpid", currentWork.getAssignedEmployeeId());
        intent.putExtra("startTime", startTime);
        // The receiver must read these exact keys, including the capitalised "EndTime".
        intent.putExtra("EndTime", endTime);
        intent.setAction("action_monthly_time_sheet");
        // The activity is started in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WorkActivity.this.startActivity(intent);
    }

    /**
     * A work is editable only while it is neither completed nor deleted. Beyond that, one of these
     * must hold: the definition's work type is not 2, or the work has no assigner, or it was
     * assigned by the current employee's manager to the current employee.
     */
    public static boolean isWorkEditable(Context context, Work work, FormDefinition definition) {
        PreferenceStore preferences = PreferenceStore.getInstance(context.getApplicationContext());
        // The employee record is dereferenced only for work type 2 with a non-null assigner. Other
        // cases do not read it.
        Employee employee = DateTimeFormatter.getInstance(context.getApplicationContext()).getEmployee(preferences.getEmployeeId());
        return !work.isCompleted() && !work.isDeleted() &&
                (!AppUtils.areEqual(definition.getWorkType(), 2L) ||
                        (work.getAssignedBy() == null) ||
                        ((AppUtils.areEqual(work.getAssignedBy(), employee.getManagerId())) && (AppUtils.areEqual(work.getAssignedEmployeeId(), preferences.getEmployeeId()))));

    }

    /**
     * Loads the work and its form definition by id and applies the same editability rules.
     */
    public static boolean isWorkEditableById(Context context, Long workId, Long definitionId) {
        WorkRepository workRepository = WorkRepository.getInstance(context.getApplicationContext());
        DataSync sync = DataSync.getInstance(context.getApplicationContext());
        return isWorkEditable(context, workRepository.getWork(workId), sync.getFormDefinition(definitionId));
    }


}
