package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.CommonHelper;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.db.AttachmentDao;
import in.dorsanex.effortplus.y3.AttachmentQueue;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.db.ChildFieldDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.ExportHelper;
import in.dorsanex.effortplus.db.ExportHelper2;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.db.NotificationRepository;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PreferenceStore2;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.y3.ThemeHelper;
import in.dorsanex.effortplus.db.WorkFormBindingDao;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.FieldDefinition;
import in.dorsanex.effortplus.model.FieldMappingRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.Form;
import in.dorsanex.effortplus.model.FormColumn;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.WorkFormBinding;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedFormSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        androidx.core.app.a_2.c_2, ApiClientCallbacks {

    public static com.google.android.gms.common.api.f_2 googleApiClient;
    // Media type of the JSON body sent with the form-details request.
    public static final h.u jsonMediaType = h.u.c("application/json; charset=utf-8");
    private List<FormColumn> sections;
    private List<FormSection> formValues;
    private boolean isDirty;
    private String currentTitle;
    private String formTitle;
    private TextView txtTitle;
    int currentLocationIndex;
    private PreferenceReader fieldMappingHelper;
    private View formView;
    private boolean focusLocked;
    private boolean allowEditFields;
    private boolean focusListenersEnabled;
    Handler uiHandler;
    private AttachmentDao attachmentHelper;
    private long formId;
    private long remoteFormId;
    private long formId2;
    private boolean editMode;
    private ChildFieldDao dependentFieldHelper;
    private boolean isFormSubmitting;
    private ArrayList<FormField> originalFields;
    private ArrayList<FormField> currentFields;
    Context appContext;
    private PreferenceStore preferences;
    private CustomerRepository customerRepository;
    private TabLayout tabLayout;
    private FormRepository formRepository;
    private NotificationRepository notificationRepository;
    private FormSpecRepository accessChecker;
    private ActionRecordRepository codeTranslator;
    private boolean cameFromJobStages;
    private ExportHelper2 offlineStore;
    private boolean cameFromJobWorks;
    private int jobStateId;
    private long actionSpecId;
    private boolean autoSelectEnabled;
    private boolean hasFieldMappingCriteriaEnabled;
    private CommonHelper commonHelper;
    private boolean employeeAutoSelect;
    private ThemeHelper recordStore;
    private AttachmentQueue attachmentQueue;
    private SimpleDateFormat dateFormat2;
    private WorkFormBindingDao bindingHelper;
    FormField pickerViewField;
    private ExportHelper mediaItemRepository;
    private FollowUpJob stageJob;
    private AttachmentStore6 attachmentManager2;
    private SectionStore attachmentStore2;
    private List<FieldSpec> entityList2;
    // Index 0 is a prompt entry, not a choice.
    private String[] yesNoChoices = {"Pick Yes or No", "Yes", "No"};
    private ArrayList<FieldDefinition> fieldDefinitions = null;
    private ArrayList<DependencyRule> itemValues = null;
    boolean isFirstRender = true;
    private Integer defaultSelection = 1;

    // Fetches the latest details of the form from the server when it has a remote id and is
    // editable, then starts FormLoadTask. On any failure it finishes the activity.
    private class FormDetailsFetchTask extends AsyncTask<String, Integer, Long> {
        boolean formDetailsEnabled = false;
        boolean success = true;
        Bundle localFormId;

        public FormDetailsFetchTask(Bundle localFormId) {
            this.localFormId = localFormId;
        }

        private String buildFormDetailsUrl(long remoteId) {
            Uri.Builder params = Uri.parse(getString(R.string.server_base_url))
                    .buildUpon().appendEncodedPath("service/form/details/" +
                            preferences.u("employeeId") + "/" +
                            remoteId);
            AppUtils.addAuthParams(getApplicationContext(), params, true);
            return params.build().toString();
        }

        @Override
        protected Long doInBackground(String... params) {
            String message = "";
            // A task instance fetches at most once; a repeated call returns null without touching
            // the network.
            if (!formDetailsEnabled) {
                formDetailsEnabled = true;
            } else {
                return null;
            }

            try {
                String formDetailsURL;
                if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_search_by_remote_form_id")) {
                    Form form = null;
                    if (remoteFormId != 0)
                        form = formRepository.findByRemoteId(remoteFormId);
                    // In remote-id mode, a matching local form with no remote id, or whose
                    // editable flag is false or null, is opened from the local copy. No request is
                    // made and success stays true, so loading still follows.
                    if (form != null && (form.getRemoteId() == null || (form.getEditable() != null && !form.getEditable()) || form.getEditable() == null)) {
                        formId = formRepository.findFormIdByRemoteId(remoteFormId);
                        return null;
                    }
                    formDetailsURL = buildFormDetailsUrl(remoteFormId);
                } else {
                    Form form = null;
                    if (formId != 0)
                        form = formRepository.findById(formId);

                    // A missing form (including formId 0), a form without a remote id, or one not
                    // marked editable skips the fetch. Success stays true, so FormLoadTask runs on
                    // local data alone.
                    if (form == null || form.getRemoteId() == null || (form.getEditable() != null && !form.getEditable()) || form.getEditable() == null) {
                        return null;
                    }

                    formDetailsURL = buildFormDetailsUrl(form.getRemoteId());
                }

                formDetailsURL = AppUtils.normalizeUrl(formDetailsURL, "");

                PreferenceStore2 store = PreferenceStore2.getInstance(getApplicationContext());

                store.put("form_details_url", formDetailsURL);
                String requestJson = AppUtils.buildFormDetailsJson(getApplicationContext());
                h.v httpClient = AppUtils.createHttpClient(getApplicationContext());

                h.z requestBody = h.z.d(jsonMediaType, requestJson);
                h.y.b_2 requestBuilder = new h.y.b_2();
                requestBuilder.l(requestBody);
                requestBuilder.o(h.s.t(formDetailsURL));

                String respStr = httpClient.t(requestBuilder.g()).a().q().h();

                // Request and response are stored only after a response was read. A failed call
                // leaves the earlier entries in place while the URL above is already updated.
                store.put("form_details_request_json", requestJson);
                store.put("form_details_response_json", respStr);

                JSONTokener tokener = new JSONTokener(respStr);
                Object result = tokener.nextValue();
                JSONObject jsonObject = (JSONObject) result;
                // Codes 7000 and 7001 show a toast and set success false, which finishes the
                // activity. Any other code falls through to parsing.
                if (jsonObject.has("code") && !jsonObject.isNull("code")) {
                    int errorCode = jsonObject.getInt("code");
                    if (errorCode == 7000) {
                        message = currentTitle + " not found. Please give valid " + currentTitle.toLowerCase() + " form Id.";
                    } else if (errorCode == 7001) {
                        message = currentTitle + " not accessible.";
                    }

                    if (!TextUtils.isEmpty(message)) {
                        final String finalMessage = message;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), finalMessage
                                        , Toast.LENGTH_LONG).show();
                            }
                        });
                        success = false;
                        return null;
                    }
                }

                FormJsonParser parser = new FormJsonParser(getApplicationContext());
                parser.parse(respStr, false);

                if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("action_search_by_remote_form_id")) {
                    // formId and formId2 come from the first parsed record only. With no records,
                    // both keep their current values.
                    if (parser.getRecords() != null && parser.getRecords().size() > 0) {
                        Form parsedForm = (Form) parser.getRecords().get(0);
                        if (parsedForm != null) {
                            formId = parsedForm.getId();
                            formId2 = parsedForm.getFormSpecId();
                        }
                    }
                } else {
                    formRepository.updateLastOpened(formId, false);
                }

            } catch (MalformedURLException e1) {
                // MalformedURLException is a subclass of IOException and must be caught first.
                // Only the network branch shows a toast; URL and JSON failures end the activity
                // silently.
                success = false;
            } catch (IOException e1) {
                success = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch details due to network error.", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (JSONException e1) {
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long id) {
            super.onPostExecute(id);
            // The loading dialog is dismissed and shown again around the hand-off to FormLoadTask.
            dismissDialog();
            if (success) {
                try {
                    showMessageDialog(getString(R.string.loading));
                    // get() waits on the calling thread until the load's background work returns;
                    // any exception from it is discarded.
                    new FormLoadTask(localFormId).execute(new Void[0]).get();
                } catch (Exception e) {
                }
            } else {
                // Any failure, whether a server error code, network, URL or JSON, ends the
                // activity.
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stays true from the start of the fetch until FormLoadTask finishes, or until the
            // activity ends on failure.
            isFormSubmitting = true;
            showMessageDialog(getString(R.string.loading));
        }
    }

    // The bundle argument is not kept.
    class FormLoadTask extends AsyncTask<Void, Void, Void> {

        public FormLoadTask(Bundle localFormId) {
        }

        @SuppressLint("UseSparseArrays")
        @Override
        protected Void doInBackground(Void... params) {
            // formId 0 means insert. A new dirty, editable, undeleted form is saved first so that
            // formId is taken from the stored row.
            if (formId == 0) /*Insert mode*/ {
                editMode = true;
                // A null mapping keeps formId2 as given.
                Long mappedFormId = accessChecker.resolveFormId(formId2);
                if (mappedFormId != null) {
                    formId2 = mappedFormId;
                }

                Form form = new Form();
                form.setFormSpecId(formId2);
                form.setEditable(Boolean.TRUE);
                form.setSyncToken(null);
                form.setDirty(Boolean.TRUE);
                form.setDeleted(Boolean.FALSE);
                form.setCreatedAt(new Date());
                formRepository.save(form, false, null);
                formId = form.getId();
            } else /*Edit mode*/ {
                Form form = formRepository.findById(formId);
                // finish() does not stop this method; the rest of the load below still runs for
                // formId2.
                if (form == null) {
                    final String message = currentTitle + " cannot be viewed/modified, as it no longer exists locally.";
                    uiHandler.post(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                        }
                    }));
                    finish();
                }
            }

            allowEditFields = fieldMappingHelper.isFormLocked(formId2);
            focusListenersEnabled = attachmentHelper.hasAttachments(formId2);

            entityList2 = codeTranslator.loadFields(formId2, false, true);
            sections = new ArrayList<>();
            formValues = offlineStore.loadSections(formId2);

            // Both field lists are built only once, so a repeated load keeps the values already
            // held in them. They are separate lists built from the same specs.
            if (originalFields == null) {
                originalFields = buildFormFields(entityList2);
            }

            String formCode = accessChecker.getFormCode(formId2);
            FieldMappingRule ruleResult = recordStore.findRule(formCode, jobStateId);
            // Field-mapping rules apply only when opened from job stages and the rule for this
            // form code and job state matches. autoSelectEnabled is never reset to false here.
            if (cameFromJobStages && ruleResult != null && ruleResult.isMatch()) {
                hasFieldMappingCriteriaEnabled = true;
                fieldDefinitions = attachmentQueue.loadDefinitions(ruleResult.getDefinitionIds());
                if (fieldDefinitions != null && fieldDefinitions.size() > 0) {
                    autoSelectEnabled = true;
                }
            } else {
                hasFieldMappingCriteriaEnabled = false;
            }

            // employeeAutoSelect is true only when opened from job works with a bound binding that
            // yields at least one item.
            if (cameFromJobWorks) {
                WorkFormBinding binding = bindingHelper.findBinding(formCode, actionSpecId);

                if (binding != null && binding.isBound()) {
                    itemValues = mediaItemRepository.loadItems(binding.getMediaId());
                    employeeAutoSelect = itemValues != null && itemValues.size() > 0;
                } else {
                    employeeAutoSelect = false;
                }
            } else {
                employeeAutoSelect = false;
            }

            if (currentFields == null) {
                currentFields = buildFormFields(entityList2);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            androidx.appcompat.app.a_2 bar = u1();
            formTitle = accessChecker.getFormTitle(formId2);

            AppUtils.setupActionBar(bar);
            bar.y(true);
            bar.J(formTitle);

            if (formRepository.getFormLabel(formId) != null) {
                bar.H(formRepository.getFormLabel(formId).toString());
            }
            if (getIntent() != null) {
                // Later reads of the intent see the id of the form just created or loaded, not the
                // 0 used for insert.
                getIntent().putExtra("_id", formId);
                s1();
            }

            // Tabs are shown only for two or more sections; a single section renders without tabs
            // and the toolbar only uses enter-always.
            if (formValues.size() > 1) {
                tabLayout.setVisibility(View.VISIBLE);
                for (FormSection section : formValues) {
                    TabLayout.f_2 tab = tabLayout.w();
                    tab.p(section);
                    tab.q(section.getName());
                    tabLayout.c(tab);
                }
                tabLayout.setOnTabSelectedListener(AdvancedFormSearchActivity.this);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                AppBarLayout.c_2 params = (AppBarLayout.c_2) toolbar.getLayoutParams();
                // scroll | enter always
                params.d(5);
                toolbar.setLayoutParams(params);
                renderForm(false, true, RefreshSource.FromNormal, false);
            } else {
                renderForm(false, true, RefreshSource.FromNormal, false);
                tabLayout.setVisibility(View.GONE);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                AppBarLayout.c_2 params = (AppBarLayout.c_2) toolbar.getLayoutParams();
                // enter always
                params.d(4);
                toolbar.setLayoutParams(params);
            }

            // editMode is set only on the insert path, so file transfer starts only for an
            // existing form.
            if (!editMode) {
                startFileTransfer();
            }

            formRepository.updateLastOpened(formId, false);
            // Cleared only here, after FormLoadTask has rendered; it was set when the details
            // fetch began.
            isFormSubmitting = false;
            s1();
            dismissDialog();

            startPendingActions();
        }
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // While focusLocked is set, typing does not refresh form values.
            if (!focusLocked) {
                refreshFormValues(false);
            }
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
        }
    }

    // Re-renders the form once a second while attachments or files for formId are still pending.
    // One last render is done when nothing is pending or the thread is interrupted.
    private class FormRefreshThread extends Thread {

        @Override
        public void run() {
            while (!isInterrupted()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        renderForm(false, true, RefreshSource.FromNormal, false);
                    }
                });

                // The wifi-only sync setting is passed to both pending checks.
                boolean wifiEnabled = AppUtils.isWifiOnlySync(getApplicationContext());
                if (!(attachmentManager2.hasPendingAttachments(getApplicationContext(), formId, wifiEnabled) || attachmentStore2.hasPendingFiles(getApplicationContext(), formId, wifiEnabled))) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            renderForm(false, true, RefreshSource.FromNormal, false);
                        }
                    });
                    return;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            renderForm(false, true, RefreshSource.FromNormal, false);
                        }
                    });
                    return;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    renderForm(false, true, RefreshSource.FromNormal, false);
                }
            });
        }
    }

    public enum SaveButtonTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick
    }

    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }
}
