package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentQueue;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.ExportHelper;
import in.dorsanex.effortplus.y3.FormController;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormRepository2;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.ListStore;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PreferenceStore2;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.y3.ThemeHelper;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.MediaBinding;
import in.dorsanex.effortplus.model.RuleResult;
import in.dorsanex.effortplus.model.WorkItem;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener,
        DatePickerDialog.OnDateSetListener,
        androidx.core.app.a_2.c_2 {

    // This is the media type of the request body sent with the details request.
    public static final h.u jsonMediaType = h.u
            .c("application/json; charset=utf-8");
    private PreferenceReader conditionEvaluator;
    private FormController formFieldMapper;
    private AttachmentStore3 calculator;
    private AttachmentQueue ruleSetMapper;
    private ExportHelper dataHelper;
    private FormRepository workRepository;
    private FormSpecRepository formRepository;
    private DataSync onlineWorkHelper;
    private AccessRepository attributeStore;
    private ActionRecordRepository fieldHelper;
    private InvitationDao invitationDao;
    AlertStore choiceStore;
    private int jobStateId;
    private ThemeHelper dependencyHelper;
    private ListStore authHelper;
    private PreferenceStore preferences;
    private AttributeDao entityTypeFilter;
    private AttachmentStore6 appSettings;
    private SectionStore attachmentSyncer;
    FormRepository2 secondaryFormRepository;
    private TabLayout tabLayout;
    private RefreshThread refreshThread;
    private String searchQuery;
    private FormField actionableFilter;
    public static String incompleteWorksLabel = "Get incomplete works";
    public static String actionableWorksLabel = "Get actionable works";
    private ArrayList<FormField> currentFields;
    private ArrayList<FormField> originalFields;
    private List<FormSection> fieldGroups;
    private List<FieldSpec> formEntries;
    private List<ColumnConfig> formItems;
    private long currentWorkId;
    private long formSpecId;
    private long actionSpecId;
    Handler uiHandler;
    private long localFormId;
    private long remoteFormId;
    private boolean hasFieldMappings;
    private boolean hasFieldMappingCriteriaEnabledForWorkActions;
    private boolean cameFromJobStages;
    private boolean cameFromJobWorks;
    private boolean isEditable;
    private boolean cameraCaptureRequested;
    boolean allowFocusPick;
    boolean allowFocusDate;
    Context appContext;
    private View focusedView2;
    HashMap<String, FilterResult> cachedFilteringResults;
    private ArrayList<FieldMapping> fieldMappings = null;
    private Integer ACTION_CAPTURE_MEDIA = 3;
    private boolean isLoading;
    private String formLabel;
    private boolean hasPendingRefresh;
    private ArrayList<DependencyRule> conditions = null;
    private boolean editMode;
    private boolean dirty;
    ArrayList<WorkItem> filteredWorkItems;
    FormField actionSpecFilter;

    private class RefreshThread extends Thread {

        @Override
        public void run() {
            while (true) {
                if (isInterrupted()) {
                    break;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh runs first on each pass, so the form updates even on the
                        // pass where syncing turns out to be done.
                        refreshForm(false, true, RefreshSource.FromNormal, false);
                    }
                });

                // Sync state is re-read on every pass, so the loop ends as soon as both the form
                // and its sections have nothing pending.
                boolean isOnlineSync = AppUtils.isOnlineSyncAllowed(getApplicationContext());
                boolean syncPending = appSettings.hasPendingSync(getApplicationContext(), localFormId, isOnlineSync);

                // Once nothing is pending, one last refresh shows the synced state and the thread
                // ends. While anything is still pending, it refreshes about once a second.
                if (!syncPending
                        && !attachmentSyncer.hasPendingSectionSync(getApplicationContext(), localFormId, isOnlineSync)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshForm(false, true, RefreshSource.FromNormal, false);
                        }
                    });

                    return;
                }

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep also ends the thread, after one final refresh.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshForm(false, true, RefreshSource.FromNormal, false);
                        }
                    });

                    return;
                }
            }
            // This is reached only through the isInterrupted break at the top of the loop.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshForm(false, true, RefreshSource.FromNormal, false);
                }
            });
        }
    }

    class LoadWorkDataTask extends AsyncTask<Void, Void, Void> {

        public LoadWorkDataTask(Bundle bundle) {

        }

        @SuppressLint("UseSparseArrays")
        @Override
        protected Void doInBackground(Void... params) {

            // A localFormId of 0 means there is no local record. One is created here, marked
            // submitted and completed and with no remote id, and editMode is set only on this
            // path.
            if (localFormId == 0) {
                // No local record yet: create a new one for this form spec
                editMode = true;
                // If a local id is found for the spec, it replaces formSpecId before the new
                // record is built, and all spec lookups below use it.
                Long persFormSpecId = formRepository.findLocalFormId(formSpecId);
                if (persFormSpecId != null)
                    formSpecId = persFormSpecId;
                FormRecord2 record = new FormRecord2();
                record.setFormSpecId(formSpecId);
                record.setSubmitted(true);
                record.setRemoteId(null);
                record.setCompleted(true);
                record.setDeleted(false);
                record.setCreatedAt(new Date());
                workRepository.saveRecord(record, false, null);
                // localFormId takes the record's id after the save, so onPostExecute and later
                // refreshes work on the new record.
                localFormId = record.getId();
            } else {
                FormRecord2 record = workRepository.findById(localFormId);
                final String errMsg = formLabel + " cannot be viewed/modified, as it no longer exists locally.";
                if (record == null) {
                    // doInBackground is not on the UI thread, so the toast is posted through
                    // uiHandler.
                    uiHandler.post(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, errMsg, Toast.LENGTH_LONG).show();
                        }
                    }));
                    finish();
                }
            }
            allowFocusPick = conditionEvaluator.isFocusPickAllowed(formSpecId);
            allowFocusDate = calculator.isFocusDateAllowed(formSpecId);
            formEntries = fieldHelper.getFieldSpecs(formSpecId, false, true);
            formItems = new ArrayList<>();
            fieldGroups = authHelper.getSections(formSpecId);
            // Both field lists are built only when null, so a reload keeps them. They are built
            // separately from the same formEntries.
            if (originalFields == null)
                originalFields = buildItems(formEntries);
            String formSpecJson = formRepository.getFormSpecJson(formSpecId);
            RuleResult ruleResult = dependencyHelper.evaluateRules(formSpecJson, jobStateId);

            // The form is editable only when opened from job stages and the rule result applies.
            // hasFieldMappings is only ever set true here, never reset.
            if (cameFromJobStages && ruleResult != null && ruleResult.isApplicable()) {
                isEditable = true;
                String ruleSetJson = ruleResult.getRuleSetJson();
                fieldMappings = ruleSetMapper.mapRuleSet(ruleSetJson);
                if (fieldMappings != null && fieldMappings.size() > 0)
                    hasFieldMappings = true;
            } else {
                isEditable = false;
            }
            if (cameFromJobWorks) {
                MediaBinding mediaBinding = formFieldMapper.findMediaBinding(formSpecJson, actionSpecId);
                if (mediaBinding != null && mediaBinding.isAvailable()) {
                    String bindingJson = mediaBinding.getBindingJson();
                    conditions = dataHelper.parseDependencyRules(bindingJson);
                    // This is true only for a non-null, non-empty rule list. Every other path
                    // forces it false.
                    hasFieldMappingCriteriaEnabledForWorkActions = conditions != null && conditions.size() > 0;
                } else {
                    hasFieldMappingCriteriaEnabledForWorkActions = false;
                }
            } else {
                hasFieldMappingCriteriaEnabledForWorkActions = false;
            }
            if (currentFields == null)
                currentFields = buildItems(formEntries);

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            final androidx.appcompat.app.a_2 actionBar = u1();
            searchQuery = onlineWorkHelper.buildTitle(currentWorkId);
            AppUtils.configureActionBar(actionBar);
            actionBar.y(true);
            actionBar.J(searchQuery);
            if (workRepository.getRecordName(localFormId) != null) {
                actionBar.H(workRepository.getRecordName(localFormId).toString());
            }
            if (getIntent() != null) {
                Intent intent = getIntent();
                // The resolved local id is written back into the intent, including the id of a
                // newly created record.
                intent.putExtra("_id", localFormId);
                s1();
            }

            // With more than one section, each section gets a tab and the toolbar scrolls away.
            // With one section, the tabs are hidden.
            if (fieldGroups.size() > 1) {
                tabLayout.setVisibility(View.VISIBLE);
                for (FormSection section : fieldGroups) {
                    TabLayout.f_2 tab = tabLayout.w();
                    tab.p(section);
                    tab.q(section.getTitle());
                    tabLayout.c(tab);
                }
                tabLayout.setOnTabSelectedListener(AdvancedWorkSearchActivity.this);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                AppBarLayout.c_2 params =
                        (AppBarLayout.c_2) toolbar.getLayoutParams();
                // scroll | enterAlways
                params.d(5);
                toolbar.setLayoutParams(params);
                refreshForm(false, true, RefreshSource.FromNormal, false);
            } else {
                refreshForm(false, true, RefreshSource.FromNormal, false);
                tabLayout.setVisibility(View.GONE);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                AppBarLayout.c_2 params =
                        (AppBarLayout.c_2) toolbar.getLayoutParams();
                // enterAlways
                params.d(4);
                toolbar.setLayoutParams(params);
            }

            // Sync is restarted only for records that already existed, not for one created in this
            // load.
            if (!editMode) {
                boolean scheduleSyncRestarted = restartSyncIfNeeded();
            }
            // The fetch state is cleared and isLoading reset before the dialog is dismissed and
            // pending syncs run.
            workRepository.updateFetchState(localFormId, false);
            isLoading = false;
            s1();
            dismissDialog();
            runPendingSyncs();
        }
    }

    private class FetchFormDetailsTask extends AsyncTask<String, Integer, Long> {
        boolean isStarted = false;
        boolean succeeded = true;
        Bundle bundle;
        public FetchFormDetailsTask(Bundle bundle) {
            this.bundle = bundle;
        }

        private String buildDetailsUrl(long remoteFormId) {
            Uri.Builder url = Uri.parse(getString(R.string.server_base_url))
                    .buildUpon()
                    .appendEncodedPath("service/form/details/" + preferences.getString("employeeId") + "/" + remoteFormId);
            AppUtils.appendAuthParams(getApplicationContext(), url, true);
            return url.build().toString();
        }

        @Override
        protected Long doInBackground(String... params) {
            String requestJson;
            FormRecord2 record;
            // This keeps the same task instance from running its body twice.
            if (isStarted)
                return null;
            isStarted = true;
            try {
                String url= "";
                // This action looks the form up by remote id. Any other action uses the current
                // local id.
                if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_search_by_remote_form_id"))  {
                    record = null;
                    // A remoteFormId of 0 skips the local lookup and always goes to the server.
                    if (remoteFormId != 0)
                        record = workRepository.findByRemoteId(remoteFormId);
                    if (record != null) {
                        // The fetch is skipped when the record has no remote id or its
                        // details-pending flag is false or null. Only a remote id with a true flag
                        // is fetched. succeeded stays true, so loading continues with the local
                        // id.
                        if (record.getRemoteId() == null || (record.getDetailsPending() != null && !record.getDetailsPending()) || record.getDetailsPending() == null) {
                            localFormId = workRepository.findLocalIdByRemoteId(remoteFormId);
                            return null;
                        }
                    }
                    url = buildDetailsUrl(remoteFormId);
                } else {
                    record = null;
                    if (localFormId != 0)
                        record = workRepository.findById(localFormId);
                    // With no local record there is nothing to fetch. succeeded stays true, so the
                    // load task still runs.
                    if (record == null) {

                        return null;
                    }
                    if (record.getRemoteId() == null || (record.getDetailsPending() != null && !record.getDetailsPending()) || record.getDetailsPending() == null) {
                        return null;
                    }
                    url = buildDetailsUrl(record.getRemoteId());
                }
                url = AppUtils.buildSignedUrl(url, "");
                PreferenceStore2 cache = PreferenceStore2.getInstance(getApplicationContext());
                // Only the URL is cached before the request. The request and response JSON are
                // cached only after a response body has been read, so a network failure leaves
                // just the URL.
                cache.put("form_details_url", url);
                String accessRequestJson = AppUtils.buildRequestBody(getApplicationContext());
                requestJson = accessRequestJson;
                h.v client = AppUtils.createHttpClient(getApplicationContext());
                h.z body = h.z.d(jsonMediaType, accessRequestJson);
                h.y.b_2 httpRequestBuilder = new h.y.b_2();
                httpRequestBuilder.l(body);
                httpRequestBuilder.o(h.s.t(url));
                h.y detailsHttpRequest = httpRequestBuilder.g();
                String detailsResponseJson = client.t(detailsHttpRequest).a().q().h();
                cache.put("form_details_request_json", requestJson);
                cache.put("form_details_response_json", detailsResponseJson);
                FormJsonParser parser = null;
                int errCode = 0;
                String errMsg = "";
                JSONObject parsedObject = (JSONObject) (new JSONTokener(detailsResponseJson)).nextValue();
                if (parsedObject instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) parsedObject;
                    // Only codes 7000 and 7001 produce a message and stop the task. Any other code
                    // falls through to normal parsing.
                    if (jsonObject.has("code") && !jsonObject.isNull("code")) {
                        errCode = jsonObject.getInt("code");
                        if (errCode == 7000) {
                            errMsg = formLabel + " not found. Please give valid " + formLabel.toLowerCase() + " form Id.";
                        } else if (errCode == 7001) {
                            errMsg = formLabel + " not accessible.";
                        }
                        if (!TextUtils.isEmpty(errMsg)) {
                            final String errorMessage = errMsg;
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                            // Setting succeeded to false makes onPostExecute finish the activity
                            // instead of loading.
                            succeeded = false;
                            return null;
                        }
                    }
                }
                parser = new FormJsonParser(getApplicationContext());
                parser.parse(detailsResponseJson, false);
                if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_search_by_remote_form_id")) {
                    if (parser.getRecords() != null && parser.getRecords().size() > 0) {
                        // In remote-id mode, the first parsed record supplies both ids. If nothing
                        // is parsed, localFormId keeps its value; if that is 0, the load task
                        // creates a new record.
                        record = (FormRecord2) parser.getRecords().get(0);
                        if (record != null) {
                            localFormId = record.getId();
                            formSpecId = record.getFormSpecId();
                        }

                    }
                } else {
                    // In local mode, the fetch state is cleared once the details are parsed.
                    workRepository.updateFetchState(localFormId, false);
                }
            } catch (MalformedURLException e) {
                // MalformedURLException is an IOException, so its catch must come first. This path
                // and the JSON path close the activity without a toast; only network errors show
                // one.
                succeeded = false;
            } catch (IOException e) {
                succeeded = false;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(getApplicationContext(), "Failed to fetch details due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
                succeeded = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            dismissDialog();
            // On success the local record is loaded. Any failure closes the activity.
            if (succeeded) {
                try {
                    showLoading(getString(R.string.loading));
                    AsyncTask<Void, Void, Void> fetchFormExistTask = new LoadWorkDataTask(bundle).execute();
                    // get() waits for the load task, and any exception from it is ignored.
                    fetchFormExistTask.get();
                } catch (Exception e) {

                }
            } else {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // isLoading stays true until the load task's onPostExecute clears it. If the fetch
            // fails, the activity finishes without clearing it.
            isLoading = true;
            showLoading(getString(R.string.loading));
        }
    }

    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    public static enum SaveTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }

    class SearchTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Text changes do not refresh field values while a camera capture is pending.
            if (!cameraCaptureRequested)
                refreshFieldValues(false);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }


}
