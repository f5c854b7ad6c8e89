package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.ArraySet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import commons.ui.adapter.ActionCursorAdapter;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionAccessChecker;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecHelper;
import in.dorsanex.effortplus.db.CheckInRecordRepository;
import in.dorsanex.effortplus.y3.DependencyRule;
import in.dorsanex.effortplus.y3.FieldStore;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.db.RequestLogStore;
import in.dorsanex.effortplus.y3.SubTaskDao;
import in.dorsanex.effortplus.y3.TimesheetSyncer;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormDefinition;
import in.dorsanex.effortplus.model.FormEntry;
import in.dorsanex.effortplus.model.PendingAction;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatus;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WorkActivity extends BaseActivity implements CriteriaResultListener, ActivityCallbacks, CriteriaResultCallback, CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, ActionCursorAdapter.RefreshableView {

    private static String lastWorkStatus;
    /**
     * Static, so every instance of this activity shares the selection and it outlives activity
     * recreation while the process lives.
     */
    public static Set<Long> selectedActionIds = new ArraySet<>();
    public static final h.u JSON_MEDIA_TYPE = h.u.c("application/json; charset=utf-8");
    private TimesheetSyncer timesheetSyncer;
    private Button actionButton;
    private ProgressBar loadingProgressBar;
    private long actionId;
    private boolean globalSearchEnabled;
    private RelativeLayout mainLayout;
    private boolean fetchInProgress;
    private boolean editMode;
    private LinearLayout buttonLayout;
    private Double cachedDistance;
    private ArrayList<FormEntry> workStatusEntries;
    private WorkActivity hostActivity;
    private SubTaskDao subTaskDao;
    private FieldStore workSharingStore;
    private boolean refreshPending;
    boolean isPerformForce;
    private boolean enforceLocationMandatory;
    LocationRequest locationRequest;
    private ProgressDialog syncProgressDialog;
    private long lastCheckInTime;
    private SwitchCompat checkInSwitch;
    private long feedbackActionSpecId;
    private String statusLabel;
    private TextView checkInLabel;
    private long deviationsActionSpecId;
    private LinearLayout buttonsLayout;
    private boolean suppressAutoSave;
    private String deviationsFormFieldUid;
    private boolean checkInSwitchAllowed;
    private String deviationsTargetValue;
    CriteriaResultListener actionListener;
    private FormDefinition currentWorkAction;
    private long reportTime;
    List<Long> actionSpecIds;
    private String pendingTitle;
    private Work currentWork;
    private String pendingFormName;
    private LinearLayout actionsLayout;
    private ActionCursorAdapter cursorAdapter;
    private LinearLayout footerLayout;
    private LinearLayout attachmentsSection;
    private LinearLayout attachmentsLayout;
    private LinearLayout attachmentsContainer;
    private LinearLayout checkInLayout;
    private PreferenceStore preferences;
    private TextView titleText;
    private LinearLayout actionsContainer;
    private ActionAccessChecker actionAccessChecker;
    private View bottomBar;
    DrawerLayout drawerLayout;
    private View emptyStateView;
    private androidx.appcompat.app.b_2 drawerToggle;
    private AccessRepository actionsLister;
    private CheckInRecordRepository checkInRecordRepository;
    private WorkStatusRepository actionStore;
    private ProgressBar syncProgressBar;
    private List<PendingAction> actionTypes;
    private DependencyRule nextWorkRepository;
    private TextView statusText;
    private FormSettings assignmentDao;
    private WorkRepository workRepository;
    private TextView deadlineView;
    private ActionSpecHelper actionSpecHelper;
    private long currentWorkId;
    private long workSpecId;
    private long lastRefreshTime;
    private long lastSyncTime;
    private long lastCheckTime;
    public List<TextView> attachmentViews;
    private long lastClickTime;
    Long parentLocalId;
    BroadcastReceiver actionReceiver;


    /**
     * The dialog layout is inflated with no parent because the `AlertDialog` supplies its own
     * container.
     */
    @SuppressLint("InflateParams")
    void showNextWorkDialog() {
        // inflate the layout
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        ScrollView scrollView = (ScrollView) (LayoutInflater.from(this)).inflate(R.layout.custom_dialog_for_actions, null);
        LinearLayout parent = (LinearLayout) scrollView.findViewById(R.id.parent);

        List<FormDefinition> workSpecs = new ArrayList<FormDefinition>();
        // The status is dereferenced directly, so a work status must exist for the current work
        // before this dialog is opened.
        final WorkStatus status = actionStore.getWorkStatus(currentWork.getLocalId());
        if (status.getActionSpecId() != null) {
            workSpecs = nextWorkRepository.getNextWorkSpecs(status.getActionSpecId());
        }
        // With no next work specs, nothing is shown and the method returns silently.
        if (workSpecs != null && workSpecs.size() > 0) {
            TextView heading = (TextView) scrollView.findViewById(R.id.heading);
            TextView cancelButton = (TextView) scrollView.findViewById(R.id.cancelButton);
            setTextThemeColor(cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            heading.setText("Please select your next work:");
            for (final FormDefinition workSpec : workSpecs) {
                // Specs without a name get no button, even though the button text comes from the
                // label.
                if (workSpec.getName() != null) {
                    Button button = new Button(this);
                    if (Build.VERSION.SDK_INT >= 14) {
                        button.setAllCaps(true);
                    }
                    button.setBackgroundResource(0);
                    button.setTextColor(this.getPrimaryColor());
                    button.setText(workSpec.getLabel());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Access is checked on click rather than when building the list, so
                            // specs without access still appear.
                            if (workSpec.hasAccess()) {
                                dialog.dismiss();
                                Intent intent = new Intent(WorkActivity.this, WorkActivity.class);
                                intent.setAction("nextWorkAction");
                                // A local id of 0 opens a new work. The parent local id and parent
                                // action spec id tie that new work to this one.
                                intent.putExtra("_id", 0L);
                                intent.putExtra("parentLocalWorkId", currentWork.getLocalId());
                                intent.putExtra("parentActionSpecId", status.getActionSpecId());
                                intent.putExtra("editMode", true);
                                intent.putExtra("workSpecId", workSpec.getWorkSpecId());
                                intent.putExtra("editMode", true);
                                startActivity(intent);
                            } else {
                                Toast.makeText(WorkActivity.this, "You don't have permission to access this work.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    parent.addView(button);
                }
            }
            dialog.setView(scrollView);
            // Touching outside does not close the dialog, so Cancel or a choice is needed.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    public void onWorkButtonClick(View view) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    private class FetchWorkDetailsTask extends AsyncTask<String, Integer, Long> {
        Bundle extras;

        public FetchWorkDetailsTask(Bundle extras) {
            this.extras = extras;
        }

        private String buildWorkDetailsUrl(long actionId) {
            Uri.Builder uri = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                    .appendEncodedPath("service/work/details/all/" + actionId + "/" + preferences.getString("employeeId"));

            AppUtils.appendCommonParameters(getApplicationContext(), uri, true);
            // `currentWork` is read only when global search is on, so it must be non-null in that
            // case. The flag is "1" only when both conditions hold.
            uri.appendQueryParameter("assignWorkSharing", ((globalSearchEnabled && currentWork.isSharingEnabled()) ? "1" : "0"));

            return uri.build().toString();
        }

        @Override
        protected Long doInBackground(String... strings) {
            // The work is marked read before deciding whether to fetch, so it is marked even when
            // no request is sent.
            if (currentWorkId != 0) {
                workRepository.markAsRead(currentWorkId, true);
            }
            // Each fetch reloads these settings, falling back to the given defaults when a key is
            // absent. The three "validations" values are kept in `reportTime`, `pendingTitle` and
            // `pendingFormName`.
            feedbackActionSpecId = preferences.getLong("key_slate_accountant_feedback_action_spec_id", 2152L);
            deviationsActionSpecId = preferences.getLong("key_slate_deviations_action_spec_id", 2151L);
            deviationsFormFieldUid = preferences.getStringOrDefault("key_slate_deviations_action_form_field_spec_uid", "39adaa00-df1c-401b-845e-ab242243ccf6");
            deviationsTargetValue = preferences.getStringOrDefault("key_target_value_of_slate_deviations_action_form_field", "true");
            reportTime = preferences.getLong("key_slate_validations_action_spec_id", 2149L);
            pendingTitle = preferences.getStringOrDefault("key_slate_validations_action_form_field_spec_uid", "7c768c91-ebba-42a7-9f34-bb1926071c53");
            pendingFormName = preferences.getStringOrDefault("key_target_value_of_slate_validations_action_form_field", "true");
            Work work = null;
            try {
                if (currentWorkId != 0) {
                    work = workRepository.getWork(currentWorkId);
                    if (work != null) {
                        actionId = (work.getRemoteId() == null) ? 0 : work.getRemoteId();
                        workSpecId = work.getWorkSpecId();
                    }
                } else {
                    work = null;
                }
                // A remote id found by either path replaces the record looked up by local id, so
                // later steps use the copy stored under the remote id.
                if (actionId != 0) {
                    work = workRepository.getWorkByRemoteId(actionId);
                    if (work != null) {
                        workSpecId = work.getWorkSpecId();
                    }
                }

                // `&&` binds tighter than `||`, so the fetch is skipped when a local record exists
                // and has no remote id, or its fetchable flag is false or null. Only a fetchable
                // flag of true, or no local record at all, lets the request go out.
                if (work != null && work.getRemoteId() == null || (work != null && work.getFetchable() != null && !work.getFetchable()) || (work != null && work.getFetchable() == null)) {
                    // Every branch of the condition above needs `work` to be non-null, so reading
                    // its spec id here cannot hit a null record. This fills in the ids when the
                    // screen was opened by remote id alone.
                    if (currentWorkId == 0 && workSpecId == 0 && actionId != 0) {
                        currentWorkId = workRepository.getLocalId(actionId);
                        workSpecId = work.getWorkSpecId();
                    }
                    return null;
                }
                String workDetailsUrl = AppUtils.prepareUrl(buildWorkDetailsUrl(actionId), "");
                RequestLogStore store = RequestLogStore.getInstance(getApplicationContext());
                // The URL is logged before the request. The request and response JSON are logged
                // only once a response body arrives, so a network failure leaves only the URL.
                store.put("work_details_url", workDetailsUrl);
                String requestJson = AppUtils.buildRequestJson(getApplicationContext());

                h.v call = AppUtils.getHttpClient(getBaseContext());
                h.z requestBody = h.z.d(JSON_MEDIA_TYPE, requestJson);
                h.y.b_2 requestBuilder = new h.y.b_2();
                requestBuilder.l(requestBody);
                requestBuilder.o(h.s.t(workDetailsUrl));
                String responseBody = call.t(requestBuilder.g()).a().q().h();

                store.put("work_details_request_json", requestJson);
                store.put("work_details_response_json", responseBody);

                JSONTokener jsonTokener = new JSONTokener(responseBody);
                Object object = jsonTokener.nextValue();
                // A response whose top-level value is not a JSON object, such as an array or a
                // string, ends the task with nothing saved.
                if (!(object instanceof JSONObject)) {
                    return null;
                }
                JSONObject jsonObject = (JSONObject) object;
                FormJsonParser formJsonParser = new FormJsonParser(getApplicationContext());
                formJsonParser.parse(responseBody, false);
                Work fetchedWork = Work.fromJson(AppUtils.getJsonObject(jsonObject, "work"), getApplicationContext(), true);
                if (fetchedWork != null) {
                    // Unsynced or dirty local edits on the open work win over the server copy.
                    // Returning here also skips saving the status, histories, form maps and
                    // sharing mappings below.
                    if (currentWork != null && (currentWork.isDirty() || !currentWork.isSynced())) {
                        return null;
                    }
                    int result = workRepository.saveWork(fetchedWork, null, true);
                    currentWorkId = fetchedWork.getLocalId();
                    workSpecId = fetchedWork.getWorkSpecId();
                    // Runs only when the save reported changed rows and a local record existed
                    // before the fetch. It uses that earlier record's remote id, template id, code
                    // and spec id, not the fetched one's.
                    if (result > 0 && work != null) {
                        workSharingStore.clearForWork(work.getRemoteId());
                        ActionSpecDao actionSpecDao = ActionSpecDao.getInstance(getApplicationContext());

                        ArrayList<Long> actionSpecIdList = actionSpecDao.getActionSpecIds(work.getTemplateId());


                        if (actionSpecIdList != null) {
                            for (Long actionSpecId : actionSpecIdList) {
                                FieldValue fieldValue = actionSpecDao.getFieldValue(actionSpecId);
                                String finalValue = actionSpecDao.getFinalValue(fieldValue);
                                if (finalValue != null) {
                                    String actionName = fieldValue.getName();
                                    AppUtils.applyActionFieldValue(getApplicationContext(), actionName, finalValue, work.getWorkCode(), work.getWorkSpecId());

                                }
                            }
                        }
                    }
                }
                if (jsonObject != null) {
                    Object statusObject = jsonObject.opt("workStatus");
                    // `opt` returns `JSONObject.NULL` for a JSON null, whose text is "null". This
                    // check keeps that value away from the cast to `JSONObject`.
                    if (statusObject != null && !statusObject.toString().equalsIgnoreCase("null")) {
                        WorkStatus exWorkStatus = WorkStatus.fromJson((JSONObject) (statusObject), getApplicationContext());

                        if (exWorkStatus != null) {
                            EffortApplication.log("WorkActivity", "Saving  workStatus object in fetchWorkDetailsTask" + exWorkStatus.toString());
                            actionStore.saveWorkStatus(exWorkStatus, null);
                        }
                    }
                }
                // These run whether or not the body held a work, as long as the dirty check above
                // did not return.
                AppUtils.saveWorkStatusHistories(AppUtils.getJsonArray(jsonObject, "workStatusHistories"), getApplicationContext(), actionsLister, checkInRecordRepository);
                AppUtils.saveWorkFormMaps(AppUtils.getJsonArray(jsonObject, "workFormMaps"), getApplicationContext(), assignmentDao);
                AppUtils.saveWorkSharingMappings(AppUtils.getJsonArray(jsonObject, "workSharingMappings"), getApplicationContext(), workSharingStore);

            } catch (MalformedURLException e) {

            } catch (IOException e) {
                // `doInBackground` runs off the main thread, so the toast has to be posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch notes due to network error.", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (JSONException | ParseException e) {

            }
            return null;
        }

        /**
         * Runs after every return from `doInBackground`, including early returns and caught
         * exceptions. The views are therefore always rebuilt from whatever is stored locally, and
         * `fetchInProgress` is cleared.
         */
        @Override
        protected void onPostExecute(Long done) {
            super.onPostExecute(done);
            populateWorkViews(extras);
            fetchInProgress = false;
            loadingProgressBar.setVisibility(View.GONE);
            refreshFormFragment();

            // A next action requested while the fetch was running is handled only after the views
            // are refreshed.
            if (refreshPending) {
                handleNextAction();
            }

        }
    }

    private class ExternalFillTask extends AsyncTask<String, Integer, Long> {
        /**
         * Starts true and is cleared only by the catch blocks. A reply that is not a JSON object
         * still counts as sent and shows the success toast.
         */
        boolean requestSucceeded = true;
        Long workActionSpecId;
        Long externalActionConfigurationId;
        Long assignToId;
        Long workId;

        public ExternalFillTask(Long workActionSpecId, Long externalActionConfigurationId, Long assignToId, Long workId) {
            this.workActionSpecId = workActionSpecId;
            this.externalActionConfigurationId = externalActionConfigurationId;
            this.assignToId = assignToId;
            this.workId = workId;
        }

        private String buildExternalFillUrl(Long workActionSpecId, Long externalActionConfigurationId, Long assignToId, Long workId) {
            Uri.Builder uri = Uri.parse(getString(R.string.server_base_url)).buildUpon()
                    .appendEncodedPath("service/work/action/externalUser/fill");
            // The ids are `Long` values joined with "", so a null id goes into the query as the
            // text "null".
            uri.appendQueryParameter("workActionSpecId", "" + workActionSpecId);
            uri.appendQueryParameter("externalActionConfigurationId", "" + externalActionConfigurationId);
            uri.appendQueryParameter("workId", "" + workId);
            uri.appendQueryParameter("isService", "true");
            uri.appendQueryParameter("assignTo", "" + assignToId);

            return uri.build().toString();
        }

        @Override
        protected Long doInBackground(String... strings) {
            try {
                String externalFillUrl = AppUtils.prepareUrl(buildExternalFillUrl(workActionSpecId, externalActionConfigurationId, assignToId, workId), "");
                h.v call = AppUtils.getHttpClient(getApplicationContext());
                h.y.b_2 requestBuilder = new h.y.b_2();
                requestBuilder.h();
                requestBuilder.o(h.s.t(externalFillUrl));
                String responseBody = call.t(requestBuilder.g()).a().q().h();
                JSONTokener jsonTokener = new JSONTokener(responseBody);
                Object object = jsonTokener.nextValue();
                if (!(object instanceof JSONObject)) {
                    return null;
                }

            } catch (MalformedURLException e) {
                requestSucceeded = false;
            } catch (IOException e) {
                requestSucceeded = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (JSONException e) {
                requestSucceeded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long done) {
            super.onPostExecute(done);
            if (requestSucceeded) {
                Toast.makeText(hostActivity, "Request sent successfully", Toast.LENGTH_SHORT).show();
            }
            // The button is re-enabled whatever the outcome of the request.
            if (actionButton != null) {
                actionButton.setEnabled(true);
            }

        }
    }

    public static class TitledAlertDialogFragment extends DialogFragment {

        /**
         * `onCreateDialog` reads the title id back under the same "title" key.
         */
        public static TitledAlertDialogFragment newInstance(int titleResId) {
            TitledAlertDialogFragment frag = new TitledAlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", titleResId);
            frag.T2(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int titleResId = M0().getInt("title");
            final AlertDialog dialog = new AlertDialog.Builder(B0()).setTitle(titleResId)
                    .setPositiveButton(R.string.alert_dialog_save, new DialogInterface.OnClickListener() {
                        // The cast means this fragment can only be used inside `WorkActivity`.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((WorkActivity) B0())
                                    .showSaveOptionsDialog();
                        }
                    }).setNegativeButton(R.string.alert_dialog_discard, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((WorkActivity) B0()).discardAndExit();
                        }
                    }).create();
            // Touching outside does not close the dialog, leaving save or discard as the choices.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

    public class DataChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentWork != null) {

                Integer version = workRepository.getVersion(currentWork.getLocalId());
                // The local version only moves forward. A null local version is left unchanged.
                if((currentWork.getVersion() != null) && currentWork.getVersion() < version) {
                    currentWork.setVersion(version);
                }
            }
            if (!editMode) {
                if (cursorAdapter != null) {
                    DrawerLayout drawerLayout = WorkActivity.this.drawerLayout;
                    if (drawerLayout != null && drawerLayout.C(Gravity.RIGHT)) {
                        // This needs `currentWork` to be non-null. The actions cursor is rebuilt
                        // only when the adapter and drawer exist and the right-edge drawer check
                        // holds.
                        Cursor cursor = actionSpecHelper.getActionsCursor(workSpecId, currentWorkId, currentWork.getStage());
                        cursorAdapter.reset();
                        cursorAdapter.changeCursor(cursor);
                    }
                }
                setSyncing(false);
            }
        }
    }

    class SyncDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction())) {
                    if (syncProgressDialog != null) {
                        // The dialog is dismissed and cleared only if it is showing. A dialog that
                        // is not showing stays referenced.
                        if (syncProgressDialog.isShowing()) {
                            syncProgressDialog.dismiss();
                            syncProgressDialog = null;
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    public class LocationCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent must carry an action, and nothing changes while editing.
            if (intent.getAction().equalsIgnoreCase("actionLocationCancel") &&
                    !editMode) {
                // The switch shows check-out only when the stored check-in work is this work and
                // this work has a local id.
                if (AppUtils.isSameId(currentWorkId, preferences.getLongOrNull("checkInWork")) && currentWorkId != 0){
                    // The listener is detached while the switch is set in code, so the change does
                    // not fire `onCheckedChanged`. It is then reattached.
                    checkInSwitch.setOnCheckedChangeListener(null);
                    checkInSwitch.setChecked(true);
                    checkInLabel.setText(R.string.check_out);
                    checkInSwitch.setOnCheckedChangeListener(WorkActivity.this);
                } else {
                    checkInSwitch.setOnCheckedChangeListener(null);
                    checkInSwitch.setChecked(false);
                    checkInLabel.setText(R.string.check_in);
                    checkInSwitch.setOnCheckedChangeListener(WorkActivity.this);
                }
            }
        }
    }
}
