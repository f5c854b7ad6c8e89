package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.AttachmentItem;
import in.dorsanex.effortplus.model.BluetoothHelper;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.y3.AccessChecker;
import in.dorsanex.effortplus.store.AttachmentItemStore;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.ConfigLoader;
import in.dorsanex.effortplus.y3.CustomEntityRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.store.EntryRecordStore;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PrinterHelper;
import in.dorsanex.effortplus.y3.ProjectStore;
import in.dorsanex.effortplus.y3.SectionStore;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdvancedFormActivity extends BaseActivity implements FormHost,
        TabLayout.c_2, CriteriaResultListener {

    private static final String EXTRA_ASSIGNED_ROUTE_ID = "local_assigned_route_id";
    private static final String EXTRA_FORM_ID = "formSpecId";
    private static final String EXTRA_LOCAL_FORM_ID = "localFormId";
    private static final String EXTRA_LOCAL_WORK_ID = "localWorkId";
    private static final String EXTRA_HAS_EDITED_EXISTING_FORM = "has_edited_existing_form";
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_ACTION_MODE = "action_mode";
    private static final String EXTRA_ACTIVITY_ID = "activity_id";
    private static final String EXTRA_JOB_STATE_ID = "job_state_id";
    private static final String EXTRA_ACTION_SPEC_ID = "action_spec_id";

    private static final String EXTRA_PERCENTAGE = "percentage";

    /**
     * ConcurrentHashMap rejects null keys and values, so callers must not store nulls in these
     * caches.
     */
    private ConcurrentHashMap<String, Object> formCache;
    private ConcurrentHashMap<Long, ColumnConfig> fieldSpecCache;
    private ConcurrentHashMap<Long, ChildEntry> formCache2;

    private ProjectStore entityStore;
    private InventoryStore actionStore;
    private PreferenceStore preferences;
    private ConfigLoader bluetoothStore;
    private DbSession backgroundTask;
    private DateTimeFormatter dataHelper;
    private PrinterHelper formRuleSet;
    private BluetoothHelper bluetoothHelper;
    private AccessChecker taxHelper;
    private CustomEntityRepository customEntityRepository;

    private PreferenceStore appPreferences;
    CriteriaResultListener criteriaResultListener;
    private AlertDialog alertDialog;
    private long timestamp;

    private String formKey;
    private Long actionSpecId;
    private boolean fromRoutePlan;
    private boolean isCheckInRequested;
    private FormType checkInActionMode;
    private Long checkInFormSpecId;


    /**
     * Forwards download progress for a single field spec to the matching progress bar.
     */
    public class DownloadProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is compared without regard to case, and broadcasts that carry no
            // percentage are ignored.
            if(action.equalsIgnoreCase("download_progress") && intent.hasExtra(EXTRA_PERCENTAGE)) {
                updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"),
                        intent.getExtras().getInt(EXTRA_PERCENTAGE));
            }
        }
    }

    /**
     * Handles the end of an attachment download and reloads the form when the downloaded value
     * belongs to it.
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AttachmentStore6 attachmentStore6 = AttachmentStore6.getInstance(getApplicationContext());
            SectionStore sectionStore = SectionStore.getInstance(getApplicationContext());
            String action = intent.getAction();
            if(action.equalsIgnoreCase("download")) {
                if (intent.hasExtra(EXTRA_PERCENTAGE)) {
                    updateDownloadProgress(intent.getExtras()
                                    .getLong("fieldSpecId"),
                            intent.getExtras().getInt(EXTRA_PERCENTAGE));

                    // A completion broadcast that carries a percentage also drops the progress bar
                    // for that field spec, so later progress updates for it find no entry.
                    if (progressBars.containsKey(intent.getExtras().getLong
                            ("fieldSpecId"))) {
                        progressBars.remove(intent.getExtras().getLong("fieldSpecId"));
                    }
                }
                if (intent.hasExtra("localId")) {
                    // The default of 0 is never used because the extra was checked just above.
                    Long localId = intent.getLongExtra("localId", 0l);
                    FieldValue fieldValue = attachmentStore6.findByLocalId(localId);
                    List<FieldValue> fieldValues = attachmentStore6.getPendingDownloads();

                    // Any download still pending stops the handling here, so the form is refreshed
                    // only once, after the last pending download completes, not once per file.
                    if (fieldValues != null && fieldValues.size() > 0)
                        return;

                    // A value whose local form id is 123 only closes the active dialog and clears
                    // errors; the form is not reloaded.
                    if (fieldValue != null && fieldValue.getLocalFormId().longValue() == 123L) {
                        dismissActiveDialog();
                        clearErrors();
                    } else if (fieldValue != null && AppUtils.isSameId(fieldValue.getLocalFormId(), localFormId)) {
                        showLoadingThenLoad();
                    } else {
                        // section field
                        FieldValue fieldValue1 = sectionStore.findByLocalId(localId);
                        if (fieldValue1 != null && AppUtils.isSameId(fieldValue1.getLocalFormId(), localFormId)) {
                            showLoadingThenLoad();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches field values from a remote source and applies them to the given form spec, showing a
     * non-cancellable progress dialog meanwhile.
     */
    private class FetchRemoteFieldsTask extends AsyncTask<Void, Void, String> {

        private Attachment formSpec;
        private Integer extraId;
        private h.y request;
        private ProgressDialog progressDialog;

        public FetchRemoteFieldsTask(Attachment formSpec, Integer extraId, h.y request) {
            this.formSpec = formSpec;
            this.extraId = extraId;
            this.request = request;
            progressDialog = new ProgressDialog(AdvancedFormActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            getContext();
            h.v httpClient = AppUtils.createHttpCall(AdvancedFormActivity.this);
            String responseString = null;
            try {
                // This blocking network call runs off the main thread. On an IOException the
                // response stays null and no remote values are applied.
                responseString = httpClient.t(request).a().q().h();
            } catch (IOException e) {
                StringWriter errorStringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(errorStringWriter));
                AppUtils.logError(errorStringWriter.toString());
                AppUtils.showToast(AdvancedFormActivity.this, "Could not fetch remote fields. Please check your network connection.", Toast.LENGTH_LONG);
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            // A null response means the fetch failed, so parsing is skipped and only the dialog is
            // handled.
            if (response != null) {
                JSONTokener tokener = new JSONTokener(response);
                JSONObject jsonObject;
                try {
                    Object jsonValue = tokener.nextValue();
                    // Only a top-level JSON object is accepted; an array or a bare value is
                    // rejected with a toast and nothing is applied.
                    if (jsonValue instanceof JSONObject) {
                        jsonObject = (JSONObject) jsonValue;
                    } else {
                        Toast.makeText(AdvancedFormActivity.this, "Remote data source did not return JSON object. Please try again or contact support.", Toast.LENGTH_LONG).show();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            showDialog(progressDialog);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    Toast.makeText(AdvancedFormActivity.this, "Received unexpected response from remote data source. Please try again or contact support.", Toast.LENGTH_LONG).show();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        showDialog(progressDialog);
                    }
                    return;
                }
                // Remote values are applied only after the response has parsed to a JSON object.
                applyRemoteFieldValues(formSpec, extraId, jsonObject, null);
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                showDialog(progressDialog);
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Fetching remote fields...");
            dismissDialog(progressDialog);
            progressDialog.show();
        }
    }

    /**
     * Saves the entry record, its attachments and the form data in one database session, then
     * decides whether to reopen the form for preview or return a result.
     */
    private class SaveFormTask extends AsyncTask<Void, Void, String> {

        private boolean skipPreview;
        private FormEntryRecord locationDetails;
        private ArrayList<AttachmentItem> records;
        private ProgressDialog progressDialog;

        public SaveFormTask(boolean skipPreview, FormEntryRecord locationDetails, ArrayList<AttachmentItem> records) {
            this.skipPreview = skipPreview;
            this.locationDetails = locationDetails;
            this.records = records;
            progressDialog = new ProgressDialog(AdvancedFormActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                backgroundTask = DbHelperFactory.getInstance(getApplicationContext()).openSession();
                // The entry record is saved first so that its generated id can be stamped on each
                // attachment item before the items are saved.
                if(locationDetails != null) {
                    locationDetails.setStatus(4);
                    locationDetails.setLocalFormId(localFormId);
                    EntryRecordStore entryRecordStore = EntryRecordStore.getInstance(getApplicationContext());
                    // A save that skips preview stores the entry as a draft.
                    if (skipPreview) {
                        locationDetails.setDraft(true);
                    }
                    entryRecordStore.saveEntryRecord(backgroundTask, locationDetails);
                    Long gpsEntryLocalId = locationDetails.getId();
                    if (records != null) {
                        AttachmentItemStore attachmentItemStore = AttachmentItemStore.getInstance(getApplicationContext());
                        for (AttachmentItem item : records) {
                            // Without an entry id, the items are still saved, but with no link to
                            // the entry.
                            if (gpsEntryLocalId != null) {
                                item.setEntryId(gpsEntryLocalId);
                            }
                            attachmentItemStore.save(backgroundTask, item);
                        }
                    }
                }

                // Form data is written before pending changes are persisted, and the workflow step
                // runs last and only when the form has location.
                saveFormData(skipPreview, locationDetails);
                persistFormChanges(backgroundTask, skipPreview);
                // Database logging is switched on just for this one log call and switched off
                // again straight after.
                appPreferences.put("dbLoggingEnabled", "true");
                EffortApplication.logToDbIfEnabled("mSaveWorkFlowAfterSave", "" + hasLocation);
                appPreferences.put("dbLoggingEnabled", "false");
                if (hasLocation) {
                    saveToWorkflow(backgroundTask);
                }
                // The transaction is marked successful only when the steps above finish without
                // throwing; an exception skips this block.
                if(backgroundTask.isTransactionOpen()) {
                    backgroundTask.setTransactionSuccessful();
                    backgroundTask.endTransaction();
                }

            } catch (Exception e) {
                StringWriter errorStringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(errorStringWriter));
                AppUtils.logError(errorStringWriter.toString());
                AppUtils.showToast(AdvancedFormActivity.this, "Could not fetch remote fields. Please check your network connection.", Toast.LENGTH_LONG);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                showDialog(progressDialog);
            }

            PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
            // An unset preference counts as "Yes", so preview is on by default.
            Boolean isPreviewEnabledPreference = "Yes".equals(preferenceStore.getString("form_preview", "Yes"));
            // Reopening in view mode needs all of these: no location workflow, no follow-up work,
            // preview enabled, one of the four fill or edit modes, preview not skipped and no
            // check-in requested. Every other case returns a result to the caller.
            if (!hasLocation && !createFollowUpWorkAfterSave && isPreviewEnabledPreference && (actionMode == FormType.NEW_FORM || actionMode == FormType.EDIT_FORM
                    || actionMode == FormType.FILL_CUSTOMER_FORM || actionMode == FormType.FILL_CUSTOM_ENTITY_FORM)
                    && !skipPreview && !isCheckInRequested) {
                // The launching intent is reused, so extras it already carried go along into the
                // view-mode launch, with the keys set below overwritten.
                Intent intent = getIntent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra(EXTRA_MODE, FormMode.VIEW);
                intent.putExtra(EXTRA_ACTION_MODE, FormType.OPEN_FORM);
                intent.putExtra(EXTRA_LOCAL_FORM_ID, localFormId);
                intent.putExtra(EXTRA_FORM_ID,formSpecId);

                if (actionMode == FormType.FILL_CHECK_IN_FORM) {
                    intent.putExtra("entity", checkInEntity);
                    intent.putExtra("checkInReason", checkInReason);
                    intent.putExtra("isForceCheckIn", isForceCheckIn);
                    intent.putExtra("location", checkInLocation);
                    intent.putExtra("action", action);
                    intent.putExtra(EXTRA_ACTION_MODE, checkInActionMode);
                    intent.putExtra(EXTRA_FORM_ID,checkInFormSpecId);
                }

                if (actionMode == FormType.FILL_CUSTOMER_FORM || fromRoutePlan) {
                    intent.putExtra("is_from_route_plan_activities", true);
                } else {
                    intent.putExtra("is_from_route_plan_activities", false);
                }
                if(preferences.getBoolean("canShowFormCleanUpDialog",false)) {
                    intent.putExtra("can_show_from_cleanUp_dialog", true);
                }
                // This activity finishes before the view-mode copy starts, so the back stack does
                // not return to the edit screen.
                finish();
                startActivity(intent);

            } else {
                // When follow-up work is created after save, no result is set.
                if (!createFollowUpWorkAfterSave) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_LOCAL_FORM_ID, localFormId);
                    intent.putExtra(EXTRA_ACTION_MODE, actionMode);
                    // Missing ids are left out of the result intent rather than put as null.
                    if (localWorkId != null) {
                        intent.putExtra(EXTRA_LOCAL_WORK_ID, localWorkId);
                    }
                    if (actionSpecId != null) {
                        intent.putExtra(EXTRA_ACTION_SPEC_ID, actionSpecId);
                    }
                    if (localAssignedRouteId != null) {
                        intent.putExtra(EXTRA_ASSIGNED_ROUTE_ID, localAssignedRouteId);
                    }
                    if (activityId != null) {
                        intent.putExtra(EXTRA_ACTIVITY_ID, activityId);
                    }
                    if (jobStateId != null) {
                        intent.putExtra(EXTRA_JOB_STATE_ID, jobStateId);
                    }
                    if (locationDetails != null) {
                        intent.putExtra("location_details", locationDetails);
                    }
                    if (actionMode == FormType.FILL_CHECK_IN_FORM) {
                        intent.putExtra("entity", checkInEntity);
                        intent.putExtra("checkInReason", checkInReason);
                        intent.putExtra("isForceCheckIn", isForceCheckIn);
                        intent.putExtra("location", checkInLocation);
                        intent.putExtra("action", action);
                        // These keys replace the action mode and form spec id set above, so a
                        // check-in result reports the check-in action mode and form, not this
                        // form's.
                        intent.putExtra(EXTRA_ACTION_MODE, checkInActionMode);
                        intent.putExtra(EXTRA_FORM_ID,checkInFormSpecId);
                    }
                    intent.putExtra(EXTRA_HAS_EDITED_EXISTING_FORM, hasEditedExistingForm);
                    setResult(RESULT_OK, intent);
                }
            }

            // The first matching rule wins: an inventory form without access, an inventory child
            // form whose parent the user can access, then a project form the user can access. The
            // three boolean flags differ for each case. This runs on both the preview path and the
            // result path.
            if (!isActionForm && !skipPreview) {

                if (AppUtils.isInventoryForm(actionStore, formKey) && !taxHelper.hasAccess(actionStore.getByName(formKey), preferenceStore.getUserId())) {
                    AppUtils.saveFormEntry(backgroundTask, preferences, dataHelper, actionStore, taxHelper, entityStore, formRuleSet, bluetoothHelper, formKey, localFormId, true, false, false);
                } else if (AppUtils.isInventoryChildForm(actionStore, formKey)
                        && taxHelper.hasAccess(actionStore.getByName(actionStore.getKey(formKey)), preferenceStore.getUserId())) {
                    AppUtils.saveFormEntry(backgroundTask, preferences, dataHelper, actionStore, taxHelper, entityStore, formRuleSet, bluetoothHelper, formKey, localFormId, false, false, true);

                } else if (AppUtils.isProjectForm(entityStore, formKey) && taxHelper.hasAccess(entityStore.getByName(formKey), preferenceStore.getUserId())) {
                    AppUtils.saveFormEntry(backgroundTask, preferences, dataHelper, actionStore, taxHelper, entityStore, formRuleSet, bluetoothHelper, formKey, localFormId, false, true, false);
                }
            }
            // This runs on every path, including after finish() in the preview branch.
            onFormSaved(skipPreview);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Saving form please wait...");
            dismissDialog(progressDialog);
            progressDialog.show();
        }
    }

    private boolean isDirty2;
    private FormType actionMode;
    private Long localFormId;
    private long formSpecId;
    private Long localAssignedRouteId;
    private Long localWorkId;
    private Long activityId;
    private Integer jobStateId;
    private Long branchId;
    private CustomerTag checkInEntity;
    private String checkInReason;
    private Boolean isForceCheckIn;
    private Location checkInLocation;
    private String action;

    private String formName;
    private boolean hasEditedExistingForm = false;
    private boolean isEditingDraft = false;
    private boolean isActionForm;
    private boolean hasLocation = false;
    private boolean createFollowUpWorkAfterSave;
    private boolean followUpJobRequested;
    private ArrayList<FieldMapping> pendingFields = null;
    private HashMap<Integer, Long> fieldSpecIdByType;

    List<Double> amounts = new ArrayList<>();
    /**
     * Keyed by field spec id, these bars are updated from download broadcasts and removed when a
     * download completes.
     */
    HashMap<Long, ProgressBar> progressBars = new HashMap<>();


}
