package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.location.LocationRequest;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.ActionRuleEvaluator;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SubTaskDao;
import in.dorsanex.effortplus.y3.WorkRelationsRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormEntry;
import in.dorsanex.effortplus.model.PendingAction;
import in.dorsanex.effortplus.model.SubTaskDto;
import in.dorsanex.effortplus.model.Work;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class WorkActivity extends BaseActivity implements CriteriaResultListener, ActivityCallbacks,
        CriteriaResultCallback, CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, d.a.a.a0.b_2 {

    public static final h.u JSON_MEDIA_TYPE =
            h.u.c("application/json; charset=utf-8");

    /**
     * These status display names are static and filled in by loadStatusNames. Until that runs they
     * may be null.
     */
    private static String lastWorkStatus;
    private static String completedStatus;
    private static String inProgressStatus;
    private static String overdueStatus;
    private static String yetToStartStatus;

    private WorkActivity hostActivity;
    private PreferenceStore preferences;
    private ActionSpecDao workStatusRepository;
    private FormRepository customerRepository;
    private FormSpecRepository employeeRepository;
    private ArrayList<FormEntry> workStatusEntries;

    private long currentWorkId;
    private long actionId;
    private long workSpecId;

    private LinearLayout actionsLayout;
    private DateTimeFormatter employeeDirectory;
    private Work loadedWork;
    private Work currentWork;
    private WorkRelationsRepository workAttachmentHelper;
    private ActionRuleEvaluator actionRuleEngine;
    private SubTaskDao formSpecHelper;
    private boolean editMode;
    boolean isPerformForce;
    private boolean checkInSwitchAllowed;
    private boolean actionButtonDisabled;
    private LinearLayout checkedInLayout;

    private String callerName;

    /**
     * Changes to this switch are handled by this activity through onCheckedChanged. Code that sets
     * it programmatically must detach the listener first, as onResume does.
     */
    private SwitchCompat checkInSwitch;
    Long checkedInWorkId;

    private List<PendingAction> actionTypes;

    private Double lastLongitude;
    private Double cachedDistance;
    private long lastCheckTime;
    private List<SubTaskDto> subTaskList;
    private String remoteValue;
    private long fieldSpecId;

    private ProgressDialog progressDialog;
    private long parentWorkSpecId;
    private long parentLocalId;
    private long parentWorkRemoteId;
    private Long remoteId;

    private long assignedToId;
    private WorkRepository workRepository;

    private ProgressBar progressBar2;

    private DataChangeReceiver historyReceiver;
    BroadcastReceiver actionReceiver;
    LocationRequest locationRequest;
    CriteriaResultListener actionListener;
    public List<TextView> actionHistoryViews;
    public List<TextView> attachmentViews;
    private androidx.appcompat.app.b_2 progressDialog2;

    private LocationCancelReceiver attachmentsReceiver;
    private SyncDoneReceiver syncDoneReceiverAlt;

    private TextView titleText2;
    private LinearLayout buttonsLayout;
    private TextView statusText;
    private TextView rejectedStatusTextView;
    private TextView dateView;
    private String workStatusText;
    private TextView checkInLabel;
    private String workName;

    DrawerLayout drawerLayout;
    LinearLayout detailsContainer;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.workTools:
                if (drawerLayout != null && !drawerLayout.C(Gravity.RIGHT)) {
                    drawerLayout.K(Gravity.RIGHT);
                }
                return true;
            case R.id.saveWork:
                AppUtils.logEvent("menuActionClick", "save", "From work", getClass().getSimpleName());
                // The item is disabled before the dialog opens so that a second tap cannot open
                // another save dialog.
                item.setEnabled(false);
                showSaveOptionsDialog();
                return true;
            case R.id.nextWork:
                showNextWorkDialog();
                return true;
            case R.id.nextAction:
                handleNextAction();
                return true;
            case R.id.monthTimeSheetReport:
                showMonthTimeSheetReport();
                return true;
            case R.id.assignActions:
                AppUtils.logEvent("menuActionClick", "assignWorkActions", "From work", getClass().getSimpleName());
                Intent assignWorkActionsIntent = new Intent(this, WorkActionAssignmentsActivity.class);
                assignWorkActionsIntent.putExtra("workSpecId", workSpecId);
                assignWorkActionsIntent.putExtra("workId", currentWork.getLocalId());
                startActivity(assignWorkActionsIntent);
                return true;
            case R.id.discardChanges:
                // Touching outside the dialog is turned off below, so only OK or CANCEL closes it.
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this)
                        .setTitle("Confirmation")
                        .setMessage("Are you sure you want to discard the changes ?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AppUtils.logEvent("menuActionClick", "discard", "From work", getClass().getSimpleName());
                                discardAndExit();
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = confirmDialog.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return true;
            case R.id.rejectWork:
                AppUtils.logEvent("menuActionClick", "reject", "From work", getClass().getSimpleName());
                boolean assignedToCurrentEmployee = false;
                String employeeUnderId = preferences.getString("employeeUnderId");
                String[] employeeUnderIds = employeeUnderId.split(",");
                // && binds tighter than ||, so the test passes when either the assignee or the
                // creator is in the comma-separated "employeeUnderId" list. Ids are compared as
                // strings.
                if (currentWork.getAssignedToId() != null
                        && AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getAssignedToId())) != -1
                        || currentWork.getCreatedById() != null
                        && AppUtils.indexOf(employeeUnderIds, String.valueOf(currentWork.getCreatedById())) != -1) {
                    assignedToCurrentEmployee = true;
                }
                // The reject path therefore depends on this check: works the employee supervises,
                // or created themselves, open showRejectDialog, and all others open
                // showRejectionDialog.
                if (assignedToCurrentEmployee || currentWork.isSelfCreated()) {
                    showRejectDialog();
                } else {
                    showRejectionDialog();
                }
                return true;
            case R.id.discardWork:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                        .setTitle("Confirmation")
                        .setMessage("Are you sure you want to delete? ")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AppUtils.logEvent("menuActionClick", "discard", "From work", getClass().getSimpleName());
                                // A work that is still new goes through discardAndExit. Only a
                                // work that is not new is deleted through deleteWorkAndExit.
                                if (currentWork.isNew()) {
                                    discardAndExit();
                                } else {
                                    deleteWorkAndExit();
                                }
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                return true;
            case R.id.editWork:
                AppUtils.logEvent("menuActionClick", "editWork", "From work", getClass().getSimpleName());
                // The edit flag is set before the views, toolbar, form and menu are rebuilt, so
                // that all of them are refreshed with it already on.
                editMode = true;
                detailsContainer.setVisibility(View.GONE);
                populateWorkViews(null);
                setupToolbar();
                refreshFormFragment();
                refreshOptionsMenu();
                return true;
            case R.id.favorite:
                AppUtils.logEvent("menuActionClick", "Favourite", "From work", getClass().getSimpleName());
                if (currentWork != null) {
                    Boolean isFavorite = currentWork.getFavorite();
                    // A null favourite flag counts as false, so the first toggle always sets it to
                    // true.
                    currentWork.setFavorite((isFavorite == null || !isFavorite) ? true : false);
                    workRepository.saveWork(currentWork, null, false);
                }
                refreshOptionsMenu();
                return true;
            case R.id.webPrintForm:
                if (!AppUtils.isNetworkAvailable(hostActivity)) {
                    Toast.makeText(hostActivity, "Please ensure that you are connected to the Internet to downlaod the pdf", Toast.LENGTH_LONG).show();
                    return true;
                }
                // The download URL is built from the remote id, so a work that exists only locally
                // cannot be downloaded.
                if (currentWork.getRemoteId() == null) {
                    Toast.makeText(hostActivity, "Please Sync the work first in order to download the pdf", Toast.LENGTH_LONG).show();
                    return true;
                }
                List<String> formStatusList = null;
                String fileNameAlt = workRepository.getName(currentWork.getWorkSpecId());
                Long formId = customerRepository.getFormSpecId(currentWork.getFormId());
                String workStatusSpecName = employeeRepository.getFileNameFieldId(formId);
                // File name rules: with form status values it is "<values joined by
                // commas>(<remoteId>-<timestamp>).pdf", for example "A,B(42-<timestamp>).pdf".
                // Without values it falls back to the work spec name. When no file-name field
                // exists it is "<remoteId>-<timestamp>.pdf".
                if (workStatusSpecName != null) {
                    List<FieldValue2> values = workStatusRepository.getFieldValues(currentWork.getFormId(), workStatusSpecName);
                    if (values != null) {
                        formStatusList = new ArrayList<>();
                        for (FieldValue2 fieldValue : values) {
                            String status = workStatusRepository.getDisplayValue(fieldValue, hostActivity);
                            formStatusList.add(status);
                        }
                    }
                    String formStatusName = null;
                    if (formStatusList != null) {
                        formStatusName = TextUtils.join(",", formStatusList);
                        workName = formStatusName + "(" + currentWork.getRemoteId() + "-" + AppUtils.getCurrentTimestamp() + ").pdf";
                    } else {
                        workName = fileNameAlt + "(" + currentWork.getRemoteId() + "-" + AppUtils.getCurrentTimestamp() + ").pdf";
                    }
                } else {
                    workName = currentWork.getRemoteId() + "-" + AppUtils.getCurrentTimestamp() + ".pdf";
                }
                Uri.Builder builder = Uri.parse(getString(R.string.server_base_url))
                        .buildUpon()
                        .appendEncodedPath("service/process/pdf/download/" + preferences.getString("employeeId") + "/" + currentWork.getRemoteId());
                builder.appendQueryParameter("entityType", "2");

                String url = builder.build().toString();

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.setCanceledOnTouchOutside(false);
                // The dialog cannot be closed by touch or back, and nothing in this method
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                        .setMimeType("application/pdf")
                        .setTitle(workStatusText)
                        .setDescription("Downloaded from " + AppUtils.getAppName())
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, workName)
                        .setAllowedOverRoaming(true);

                // Scanning lets the downloaded PDF appear to media and file apps once it lands in
                // Downloads.
                request.allowScanningByMediaScanner();

                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                manager.enqueue(request);
                return true;
            case R.id.lastThreeWorks:
                AppUtils.logEvent("menuActionClick", "assignWorkActions", "From work", getClass().getSimpleName());
                Intent intent = new Intent(this, WorksActivity.class);
                intent.putExtra("remoteId", remoteId);
                intent.putExtra("remoteValue", remoteValue);
                intent.putExtra("_id", workSpecId);
                intent.putExtra("fieldSpecId", fieldSpecId);
                intent.setAction("showLastThreeWorks");
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.onActivityStarted(this);
        if (attachmentsReceiver != null)
            LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(attachmentsReceiver);
        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(syncDoneReceiverAlt);

        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(historyReceiver);
        unregisterReceiver(actionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.stopTracking();
        refreshButtons();
        AppUtils.checkStatus(hostActivity);
        AppUtils.checkSettings(hostActivity);
        AppUtils.refreshState(getApplicationContext());

        // Every receiver registered in onResume is unregistered in onPause. A receiver added here
        // without its matching unregister there would be registered a second time on the next
        // resume.
        IntentFilter syncDoneFilterAlt = new IntentFilter();
        syncDoneFilterAlt.addAction("in.dorsanex.effortplus.SYNC_DONE");
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(syncDoneReceiverAlt,
                syncDoneFilterAlt);

        IntentFilter actionLocationCanceled = new IntentFilter();
        actionLocationCanceled.addAction("actionLocationCancel");
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(attachmentsReceiver,
                actionLocationCanceled);
        // In edit mode the switch is left as it is. Setting editMode from the editWork menu item
        // is what turns this sync off.
        if (!editMode) {
            boolean isWorkTimeRunning = AppUtils.isCheckedIn(currentWorkId, preferences.getBoolean("checkInWork"));
            if (isWorkTimeRunning && currentWorkId != 0) {
                // The listener is detached before setChecked so that this programmatic change does
                // not reach onCheckedChanged and start a check-in or check-out. It is attached
                // again straight after, in both branches.
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(true);
                checkInLabel.setText(R.string.check_out);
                checkInSwitch.setOnCheckedChangeListener(this);
            } else {
                checkInSwitch.setOnCheckedChangeListener(null);
                checkInSwitch.setChecked(false);
                checkInLabel.setText(R.string.check_in);
                checkInSwitch.setOnCheckedChangeListener(this);
            }
        }

        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(historyReceiver,
                new IntentFilter(
                        "in.dorsanex.effortplus.SYNC_DONE"));
        // This receiver goes through the context's registerReceiver rather than
        // LocalBroadcastManager because DownloadManager sends ACTION_DOWNLOAD_COMPLETE as a system
        // broadcast. onPause unregisters it the same way, which keeps each onResume/onPause pair
        // balanced.
        registerReceiver(
                actionReceiver,
                new IntentFilter(
                        DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        showSubTasks();

        for (TextView txt : actionHistoryViews) {
            txt.setEnabled(true);
        }

        for (TextView txt : attachmentViews) {
            txt.setEnabled(true);
        }

        refreshOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super drops the view-hierarchy state that super just saved, so a restored
        // instance gets only the keys written below and nothing else.
        outState.clear();
        // Several keys differ from the field names: "remoteWorkId" holds actionId,
        // "parentWorkLocalId" holds parentLocalId and "subTaskRemoteId" holds lastCheckTime. Any
        // code that restores this state must read these exact keys.
        outState.putLong("localWorkId", currentWorkId);
        outState.putLong("remoteWorkId", actionId);
        outState.putLong("workSpecId", workSpecId);
        outState.putBoolean("editMode", editMode);
        // Both works go in through putSerializable, so Work has to stay Serializable or saving
        // state fails.
        outState.putSerializable("originalWork", loadedWork);
        outState.putSerializable("currentWork", currentWork);
        outState.putBoolean("myCheck1", true);
        outState.putBoolean("myCheck2", true);
        outState.putLong("parentWorkSpecId", parentWorkSpecId);
        outState.putLong("parentWorkLocalId", parentLocalId);
        outState.putLong("parentWorkRemoteId", parentWorkRemoteId);
        outState.putLong("assignedToId", assignedToId);
        outState.putLong("subTaskRemoteId", lastCheckTime);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen always switches SyncService.syncEnabled back on.
        SyncService.syncEnabled = true;
    }

    /**
     * The sub-task list is loaded fresh on every click, so the dialog always reflects the current
     * sub-task specs for workSpecId.
     */
    public void onSubTaskButtonClick(View view) {
        subTaskList = formSpecHelper.getSubTasks(workSpecId, true);
        workRepository.loadWorkSpec(currentWork.getWorkSpecId());
        customerRepository.getIdentifierFieldSpecId(currentWork.getFormId());
        workRepository.getName(currentWork.getLocalId());
        showSubTaskDialog();
    }

    /**
     * Describes how long ago the given date was. For a date after the start of today
     * this is like " for 2 hrs 1 mins", otherwise " since " followed by fromDate.
     *
     * @return an empty String when fromDate is null
     */
    public String describeElapsed(String fromDate, Date currentTimeDAte) {
        String elapsedDescription = "";
        if (fromDate != null) {

            if (currentTimeDAte.after(DateUtils2.toDate(DateUtils2.today()))) {
                Long hr = null;
                Long min = null;
                long diff = System.currentTimeMillis() - currentTimeDAte.getTime();
                // Worked example: diff = 7,260,000 ms gives hr = 2 and min = (7,260,000 %
                // 3,600,000) / 60,000 = 1, so the result is " for 2 hrs 1 mins". With exactly
                // 3,600,000 ms the result is " for 1 hrs 0 mins". At 60,000 ms or less, both
                // values stay null and the method returns "" even though fromDate is set.
                if (diff >= 3600000L) {
                    hr = diff / 3600000L;
                }

                if (diff > 60000L) {
                    if (diff > 60000L) {
                        min = diff % 3600000L / 60000L;
                    } else {
                        min = diff / 60000L;
                    }
                }
                if (hr != null || min != null) {
                    String hrDesc = hr == null ? "" : hr + " hrs ";
                    String minDesc = min == null ? "" : min + " mins";
                    elapsedDescription = " for " + hrDesc + minDesc;
                }
            } else {
                elapsedDescription = " since " + fromDate;
            }
        }

        return elapsedDescription;
    }

    public void loadStatusNames() {
        // Only a null list loads the English defaults. An empty list, or entries with an empty
        // display name or status, leave the static names unchanged from the previous call, which
        // may be null.
        if (workStatusEntries != null) {
            for (FormEntry workStatus : workStatusEntries) {
                if (workStatus != null) {
                    String name = TextUtils.isEmpty(workStatus.getDisplayName()) ? null : workStatus.getDisplayName();
                    if (!TextUtils.isEmpty(workStatus.getStatus())) {
                        String status = workStatus.getStatus();
                        if (!TextUtils.isEmpty(name)) {
                            // Matching is case-insensitive against the fixed English status keys,
                            // and a "Rejected" entry is stored in lastWorkStatus. Because these
                            // fields are static, every WorkActivity instance shares the last
                            // values loaded.
                            if (status.equalsIgnoreCase("In Progress")) {
                                inProgressStatus = name;
                            } else if (status.equalsIgnoreCase("Completed")) {
                                completedStatus = name;
                            } else if (status.equalsIgnoreCase("Overdue")) {
                                overdueStatus = name;
                            } else if (status.equalsIgnoreCase("Yet to Start")) {
                                yetToStartStatus = name;
                            } else if (status.equalsIgnoreCase("Rejected")) {
                                lastWorkStatus = name;
                            }
                        }
                    }
                }
            }
        } else {
            overdueStatus = "Overdue";
            yetToStartStatus = "Yet to Start";
            lastWorkStatus = "Rejected";
            completedStatus = "Completed";
            inProgressStatus = "In Progress";
        }
    }

    public void showAttachmentDialog() {
        final AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        final android.app.AlertDialog attachmentsDialog = dialog.create();
        ScrollView scrollView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.custom_dialog_for_actions, null);
        final LinearLayout parent = (LinearLayout) scrollView.findViewById(R.id.parent);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView title = (TextView) scrollView.findViewById(R.id.heading);
        title.setText("Add attachment");

        TextView cancel = (TextView) scrollView.findViewById(R.id.cancelButton);
        setTextThemeColor(cancel);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attachmentsDialog.dismiss();
            }
        });

        if (actionTypes != null && actionTypes.size() >= 0) {
            for (PendingAction actionType : actionTypes) {
                Button actionBtn = new Button(this);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    actionBtn.setAllCaps(true);
                }
                actionBtn.setBackgroundResource(0);
                actionBtn.setTextColor(getPrimaryColor());
                // The button carries its PendingAction as its tag, which is how onAttachmentClick
                // knows which attachment type was chosen.
                actionBtn.setTag(actionType);
                actionBtn.setText(actionType.getName());
                actionBtn.setPadding(15, 2, 15, 2);
                parent.addView(actionBtn);

                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the handler runs, so any screen or dialog
                        // the handler opens is not left underneath this one.
                        attachmentsDialog.dismiss();
                        onAttachmentClick(v);
                    }
                });
            }
        }

        attachmentsDialog.setView(scrollView);
        attachmentsDialog.setCanceledOnTouchOutside(false);
        attachmentsDialog.show();
    }

    public void showSubTaskDialog() {
        final AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        final android.app.AlertDialog attachmentsDialog = dialog.create();
        ScrollView scrollView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.custom_dialog_for_actions, null);
        final LinearLayout parent = (LinearLayout) scrollView.findViewById(R.id.parent);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView title = (TextView) scrollView.findViewById(R.id.heading);
        title.setText("Add Sub Task");

        TextView cancel = (TextView) scrollView.findViewById(R.id.cancelButton);
        setTextThemeColor(cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachmentsDialog.dismiss();
            }
        });

        if (subTaskList != null && subTaskList.size() >= 0) {
            for (SubTaskDto subTaskDto : subTaskList) {
                // A sub-task type is skipped when canAddSubTask says no. It is also skipped when
                // linked ids exist and areEmployeesSynced returns true for them.
                boolean isActionSpecForgotClose = formSpecHelper.canAddSubTask(subTaskDto.getFormSpecId(), subTaskDto.getWorkSpecId(), currentWork.getFormId());
                if (!isActionSpecForgotClose) continue;

                List<Long> employeeIds = workAttachmentHelper.getLinkedIds(workSpecId, subTaskDto.getWorkSpecId());
                if (employeeIds != null && employeeIds.size() > 0) {
                    if (areEmployeesSynced(employeeIds)) continue;
                }
                List<Employee> formEmployees = formSpecHelper.getEligibleEmployees(currentWork.getFormId(), subTaskDto.getFormSpecId(), subTaskDto.getWorkSpecId());
                ArrayList<Employee> employeeList = new ArrayList<>();
                HashMap<Long, Employee> map = new HashMap<>();
                for (Employee formEmployee : formEmployees) {
                    map.put(formEmployee.getId(), formEmployee);
                }
                List<Employee> workEmployees = formSpecHelper.getFormEmployees(currentWork.getFormId());
                employeeDirectory.loadEmployees();
                Long.parseLong(preferences.getString("employeeId"));
                String employeeUnderId = preferences.getString("employeeUnderId");
                List<Long> employeeUnderIds = employeeDirectory.parseIds(employeeUnderId);

                // This keeps only the form's employees who are also eligible for the sub-task. The
                // result follows the order of workEmployees, not the eligible list, and the map
                // removes duplicate eligible ids.
                for (Employee workEmployee : workEmployees) {
                    if (map.containsKey(workEmployee.getId())) {
                        employeeList.add(workEmployee);
                    }
                }

                Employee employee = formSpecHelper.findAssignee(employeeList, subTaskDto.getWorkSpecId(),
                        currentWork.getLocalId(), employeeUnderIds, currentWork.getRemoteId());

                String actionSpecName;
                // The assignee's name appears on the button only when the employee has a non-empty
                // name and isVisibleEmployee accepts their id. Otherwise the label is just "Add
                // <sub-task name>".
                if (employee != null && employee.getName() != null && !employee.getName().isEmpty()) {
                    boolean isSelfAssignment = employeeDirectory.isVisibleEmployee(employee.getId());
                    if (isSelfAssignment) {
                        actionSpecName = "Add " + subTaskDto.getName() + " for " + employee.getName();
                    } else {
                        actionSpecName = "Add " + subTaskDto.getName();
                    }
                } else {
                    actionSpecName = "Add " + subTaskDto.getName();
                }

                Button actionBtn = new Button(this);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    actionBtn.setAllCaps(true);
                }
                actionBtn.setBackgroundResource(0);
                actionBtn.setTextColor(getPrimaryColor());
                // The tags are keyed by resource id so that the sub-task and the chosen employee,
                // which may be null, can both ride on the button for onSubTaskClick.
                actionBtn.setTag(R.id.work_sub_task, subTaskDto);
                actionBtn.setTag(R.id.employee, employee);
                actionBtn.setText(actionSpecName);
                actionBtn.setPadding(15, 2, 15, 2);
                parent.addView(actionBtn);

                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attachmentsDialog.dismiss();

                        onSubTaskClick(v);
                    }
                });

                attachmentsDialog.setView(scrollView);
                attachmentsDialog.setCanceledOnTouchOutside(false);
                attachmentsDialog.show();
            }
        }
    }

    @Override
    public void onRecordChanged(CheckInContext checkInContext, String remoteName, boolean isForced) {
        // A null or empty remoteName is ignored. Otherwise the forced flag is stored before
        // onResult runs.
        if (!TextUtils.isEmpty(remoteName)) {
            isPerformForce = isForced;
            onResult(remoteName, checkInContext, false, false, null);
        }
    }

}
