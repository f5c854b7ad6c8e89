package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.CalendarPickerDialog;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecRepository2;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentQueue;
import in.dorsanex.effortplus.y3.AttachmentStore;
import in.dorsanex.effortplus.y3.AttachmentStore2;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.ConfigLoader;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerStore;
import in.dorsanex.effortplus.db.DataStore;
import in.dorsanex.effortplus.y3.DependencyResolver;
import in.dorsanex.effortplus.y3.DraftRepository;
import in.dorsanex.effortplus.db.DropdownLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.ExportHelper;
import in.dorsanex.effortplus.y3.FormController;
import in.dorsanex.effortplus.db.FormDataStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormRepository2;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.FormStore2;
import in.dorsanex.effortplus.y3.FormValidator;
import in.dorsanex.effortplus.y3.JobStateStore;
import in.dorsanex.effortplus.y3.ListStore;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.y3.SyncStatusStore;
import in.dorsanex.effortplus.y3.ThemeHelper;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.Work;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// This file holds one section of the AdvancedFormSearchActivity class: its field declarations,
// its setup when the screen is created, and its handlers for date picking, focus, and menu actions.
// Members it relies on that are declared in other sections:
//   FormField findItemInSectionById(long, long, int)
//   FormField findItemById(long)
//   LinearLayout.LayoutParams createFieldLayoutParams()
//   LinearLayout.LayoutParams createChildLayoutParams()
//   void showProgressDialog()
//   void readFieldValue(FormField, boolean)
//   void updateFormVisibility()
//   void openWorkflowDetails()
//   void submitSearch()
//   void printForm()
//   void saveFormAction()
//   void saveWorkflow()
//   void renderForm(boolean, boolean, RefreshSource, boolean)
//   void reloadFormAsync(RefreshSource)
//   void updateWorkflowButtons()
//   void focusCurrentField()
//   void prepareFieldEdit(FormField)
//   void onFieldUnfocused(FormField)
//   FormField getFieldFromView(View)
//   ArrayList<FormField> buildFormFields(List<FieldSpec>)
//   void onBackPressed()
//   class FormDetailsFetchTask extends AsyncTask<String, Integer, Long>
//   class UploadStatusReceiver extends BroadcastReceiver
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedFormSearchActivity extends BaseActivity
        implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.OnTabSelectedListener, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback, ApiClientCallbacks {
    // This request code is used only when the search criteria screen is started with an intent
    // action.
    private static final int REQUEST_FILTER_VALUES = 31;
    Handler uiHandler;
    LinearLayout.LayoutParams fieldLayoutParams;
    LinearLayout.LayoutParams childLayoutParams;
    private String currentTitle;
    FormField pickerViewField;
    boolean validateFields = true;
    Context appContext;
    Context context;
    FormRepository2 fileStore;
    private DraftRepository eventHelper;
    private FormStore2 formDraftHelper;
    private ActionSpecRepository2 formSettings;
    private ExportHelper mediaItemRepository;
    private PreferenceStore preferences;
    private WorkRepository formFieldHelper;
    private FormRepository formRepository;
    private SyncStatusStore fieldValues;
    private FormDataStore appUtilsHelper;
    private CustomerStore fieldMappingRepository;
    private AttachmentStore imagePathHandler;
    private PreferenceReader fieldMappingHelper;
    private DropdownLookup dropdownLookup;
    AlertStore fieldTypeHelper;
    private ChoiceLookup choiceHelper;
    private FormSettings formSettingsHandler;
    private SectionStore attachmentStore2;
    private AttachmentStore2 attachmentStore;
    private AttachmentStore3 attachmentHelper;
    private AttachmentStore6 attachmentManager2;
    private WorkStatusRepository attachmentManager;
    private FormController attachmentListHelper;
    private AttachmentQueue attachmentQueue;
    private ContactStore answerHelper;
    private CatalogLookup dashboardStore;
    private ActionRecordRepository codeTranslator;
    private ActionSpecDao fileHelper;
    private FormSpecRepository accessChecker;
    private AttributeDao controlStore;
    private JobStateStore customerHelper;
    private ListStore offlineStore;
    private CustomerRepository customerRepository;
    private long formId;
    private long workLocalFormId;
    private long remoteFormId;
    private long formId2;
    private boolean allowEditFields = false;
    private boolean formHasValues;
    // These are filter results keyed by string. They are kept across recreation through the saved
    // bundle.
    HashMap<String, FilterResult> cachedFilteringResults;
    private View contentView;
    // This is public and is cleared on every options-menu selection.
    public boolean commitInProgress = false;
    private ThemeHelper recordStore;
    SaveButtonTiming saveTiming;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat2;
    private boolean editMode;
    private LinearLayout sectionContainer;
    private UploadStatusReceiver activeTextWatcher = null;
    private DependencyResolver actionRepository;
    private LinearLayout approveButtonLayout;
    private LinearLayout footerContainer;
    private LinearLayout buttonContainer;
    private Button refreshButton;
    private Button previousTabButton;
    private Button nextTabButton;
    private Work followUpWork;
    private long followUpWorkStatusId;
    private ArrayList<FormField> originalFields;
    private ArrayList<FormField> currentFields;
    private EnumLookup choiceLookup;
    private TextView statusText;
    private boolean processingOnlineForm;
    private boolean cameFromOther;
    private FollowUpJob followUpJob;
    private boolean captureLocationInMedia;
    boolean captureLocationInUpdate;
    private boolean employeeNameOnProof;
    private boolean busy;
    private boolean hasCameraImage;
    private boolean cameFromJobStages;
    private ArrayList<FilterCriteria> filteringCriterias;
    private String imagePath;
    private boolean cameFromJobWorks;
    private boolean focusListenersEnabled;
    private boolean isDirty2;
    private boolean hasFieldMappingCriteriaEnabled;
    private boolean autoSelectEnabled;
    private boolean focusLocked;
    private FollowUpJob stageJob;
    private ArrayList<DependencyRule> itemValues = null;
    private EntityLookup approvalStore;
    private Integer defaultSelection = 1;
    int currentLocationIndex;
    private CalendarPickerDialog dialogHelper;
    private List<FieldSpec> entityList;
    private long actionSpecId;
    private int jobStateId;
    // This is shared by all instances, and the most recently created screen owns it.
    public static GoogleApiClient googleApiClient;
    private TabLayout tabLayout;
    private String formTitle;
    // This is true only when the current spec has media fields. It decides whether the upload
    // receiver is registered.
    private boolean cancelOnDismiss;
    private String action;

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        EffortApplication.setCurrentActivityName(null);

        // googleApiClient is static, so each new instance of this screen replaces the client built
        // by the previous one.
        GoogleApiClient.Builder mGoogleApiClient = new GoogleApiClient.Builder(this);
        mGoogleApiClient.addApi(LocationServices.API);
        mGoogleApiClient.addConnectionCallbacks(this);
        mGoogleApiClient.addOnConnectionFailedListener(this);
        googleApiClient = mGoogleApiClient.build();

        // appContext holds the activity itself and context holds the application context. The
        // broadcast receiver is registered and unregistered through appContext.
        appContext = AdvancedFormSearchActivity.this;
        context = getApplicationContext();
        cancelOnDismiss = false;

        uiHandler = new Handler();

        refreshButton = (Button) findViewById(R.id.refreshButton);
        setButtonTextTheme(refreshButton);

        previousTabButton = (Button) findViewById(R.id.previousTabButton);
        setButtonTextTheme(previousTabButton);
        nextTabButton = (Button) findViewById(R.id.nextTabButton);
        setButtonTextTheme(nextTabButton);

        sectionContainer = (LinearLayout) findViewById(R.id.workflowLayout);
        approveButtonLayout = (LinearLayout) findViewById(R.id.workflowAcceptRejectLayout);
        footerContainer = (LinearLayout) findViewById(R.id.workflowRejectResubmitLayout);
        buttonContainer = (LinearLayout) findViewById(R.id.workflowResubmitCancelLayout);
        Button rejectButton2 = (Button) findViewById(R.id.rejectButton2);
        setButtonTextTheme(rejectButton2);
        Button refreshButton = (Button) findViewById(R.id.refreshButton);
        setButtonTextTheme(refreshButton);
        Button approveButton = (Button) findViewById(R.id.approveButton);
        setButtonTextTheme(approveButton);
        Button resubmitButton2 = (Button) findViewById(R.id.resubmitButton2);
        setButtonTextTheme(resubmitButton2);
        Button rejectButton = (Button) findViewById(R.id.rejectButton);
        setButtonTextTheme(rejectButton);
        Button settingButton = (Button) findViewById(R.id.refreshButton);
        setButtonTextTheme(settingButton);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        refreshButton.setOnClickListener(this);
        previousTabButton.setOnClickListener(this);
        nextTabButton.setOnClickListener(this);

        fieldLayoutParams = createFieldLayoutParams();
        childLayoutParams = createChildLayoutParams();

        attachmentHelper = AttachmentStore3.getInstance(getApplicationContext());
        preferences = PreferenceStore.getInstance(getApplicationContext());
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        dropdownLookup = DropdownLookup.getInstance(getApplicationContext());
        fieldMappingHelper = PreferenceReader.getInstance(getApplicationContext());
        formRepository = FormRepository.getInstance(getApplicationContext());
        fileHelper = ActionSpecDao.getInstance(getApplicationContext());
        accessChecker = FormSpecRepository.getInstance(getApplicationContext());
        codeTranslator = ActionRecordRepository.getInstance(getApplicationContext());
        dashboardStore = CatalogLookup.getInstance(getApplicationContext());
        attachmentManager2 = AttachmentStore6.getInstance(getApplicationContext());
        answerHelper = ContactStore.getInstance(getApplicationContext());
        ConfigLoader.getInstance(getApplicationContext());
        fieldTypeHelper = AlertStore.getInstance(getApplicationContext());
        choiceHelper = ChoiceLookup.getInstance(getApplicationContext());
        attachmentStore2 = SectionStore.getInstance(getApplicationContext());
        offlineStore = ListStore.getInstance(getApplicationContext());
        approvalStore = EntityLookup.getInstance(getApplicationContext());
        controlStore = AttributeDao.getInstance(getApplicationContext());
        customerHelper = JobStateStore.getInstance(getApplicationContext());
        FormValidator.getInstance(getApplicationContext());
        fieldValues = SyncStatusStore.getInstance(getApplicationContext());
        formFieldHelper = WorkRepository.getInstance(getApplicationContext());
        attachmentManager = WorkStatusRepository.getInstance(getApplicationContext());
        choiceLookup = EnumLookup.getInstance(getApplicationContext());
        eventHelper = DraftRepository.getInstance(getApplicationContext());
        recordStore = ThemeHelper.getInstance(getApplicationContext());
        attachmentQueue = AttachmentQueue.getInstance(getApplicationContext());
        attachmentListHelper = FormController.getInstance(getApplicationContext());
        mediaItemRepository = ExportHelper.getInstance(getApplicationContext());

        formSettings = ActionSpecRepository2.getInstance(context);
        DataStore.getInstance(context);
        formSettingsHandler = FormSettings.getInstance(getApplicationContext());
        actionRepository = DependencyResolver.getInstance(getApplicationContext());
        fieldMappingRepository = CustomerStore.getInstance(getApplicationContext());
        imagePathHandler = AttachmentStore.getInstance(getApplicationContext());
        attachmentStore = AttachmentStore2.getInstance(getApplicationContext());
        // dateFormat and timeFormat follow the app's display settings. dateFormat2 is a fixed
        // 24-hour pattern with Locale.US, so its digits do not depend on the device locale.
        dateFormat = AppUtils.getDateFormat(getApplicationContext());
        timeFormat = AppUtils.getTimeFormat(getApplicationContext());
        dateFormat2 = new SimpleDateFormat("HH:mm", Locale.US);
        formDraftHelper = FormStore2.getInstance(getApplicationContext());
        fileStore = FormRepository2.getInstance(getApplicationContext());
        appUtilsHelper = FormDataStore.getInstance(getApplicationContext());

        // Each field below holds the preference whose key is read for it. busy holds the
        // timestamp-on-proof flag and hasCameraImage holds the location-on-proof flag.
        currentTitle = preferences.getString("label_form_singular", "Form");
        captureLocationInMedia = preferences.getBoolean("captureLocationInFormMedia", true);
        captureLocationInUpdate = preferences.getBoolean("captureLocationInFormUpdate", false);
        employeeNameOnProof = preferences.getBoolean("employeenameoncapturedproof", true);
        busy = preferences.getBoolean("timestamponcapturedproof", true);
        hasCameraImage = preferences.getBoolean("locationoncapturedproof", true);

        action = getIntent().getAction();

        /*
         * If the activity is loaded for the first time
         * extract the parameters needed to load form from intent else
         * restore them from the saved state
         */
        if (savedInstanceState == null) {
            // First launch starts in BeforeSaveButtonClick mode with an empty filter-result cache.
            saveTiming = SaveButtonTiming.BeforeSaveButtonClick;
            cachedFilteringResults = new HashMap<>();
            // Missing extras read as 0 or false, and 0 is treated below as no id.
            formId = getIntent().getLongExtra(BaseColumns._ID, 0);
            workLocalFormId = getIntent().getLongExtra("workLocalFormId", 0);
            remoteFormId = getIntent().getLongExtra("remote_id", 0);
            editMode = getIntent().getBooleanExtra("editMode", false);
            cameFromJobStages = getIntent().getBooleanExtra("cameFromJobStages", false);
            cameFromJobWorks = getIntent().getBooleanExtra("cameFromJobWorks", false);

            FormRecord2 formRecord2;
            // The local id wins over the remote id. With neither, a blank record is used. getForm
            // may return null, so the result is checked before use.
            if (formId != 0) {
                formRecord2 = formRepository.getForm(formId);
            } else if (remoteFormId != 0) {
                formRecord2 = formRepository.getFormByRemoteId(remoteFormId);
            } else {
                formRecord2 = new FormRecord2();
            }

            if (formRecord2 != null) {
                // getEditable is a Boolean, and null counts as not editable. An editable record
                // forces edit mode even if the caller asked for view mode, which also changes how
                // the spec id is chosen below.
                if (formRecord2.getEditable() != null && formRecord2.getEditable()) {
                    editMode = true;
                    cameFromOther = true;
                }
            }
            // When viewing an existing form, the spec comes from the stored form, by local id
            // first and then by remote id. In edit mode, or when neither id is given, the caller's
            // form_spec_id extra is used instead.
            if (formId != 0 && !editMode) {
                formId2 = formRepository.getFormSpecId(formId);
            } else if (remoteFormId != 0 && !editMode) {
                formId2 = formRepository.getFormSpecIdByRemoteId(remoteFormId);
            } else {
                formId2 = getIntent().getLongExtra("form_spec_id", 0);
            }

            // In edit mode the spec id moves to the newest version of the same spec when one
            // exists. A null result keeps the id found above.
            if (editMode && formId2 != 0) {
                Long formidTemp = accessChecker.getLatestFormSpecId(formId2);
                if (formidTemp != null) {
                    formId2 = formidTemp;
                }
            }
            // The job-state, stage-job and action-spec values come from the intent only on first
            // launch. After recreation they come from the saved bundle.
            jobStateId = getIntent().getIntExtra("job_state_id", 0);
            stageJob = (FollowUpJob) getIntent().getSerializableExtra("stageJob");
            actionSpecId = getIntent().getLongExtra("action_spec_id", 0);
        } else {
            boolean showProgress = savedInstanceState.getBoolean("showProgress");
            if (showProgress) {
                showProgressDialog();

                String showProgressText = savedInstanceState.getString("showProgressText");
                // statusText may still be null at this point, so the saved progress text is
                // applied only when it exists.
                if (statusText != null)
                    statusText.setText(showProgressText);
            }
            followUpJob = (FollowUpJob) savedInstanceState
                    .getSerializable("followUpJob");
            followUpWork = (Work) savedInstanceState
                    .getSerializable("followUpWork");
            followUpWorkStatusId = savedInstanceState.getLong("followUpWorkStatusId");
            // The save timing is stored under the key validationMode. Every key read in this
            // branch must match the one used when the state was saved.
            saveTiming = (SaveButtonTiming) savedInstanceState.getSerializable("validationMode");
            cachedFilteringResults = (HashMap<String, FilterResult>) savedInstanceState.getSerializable("cachedFilteringResults");
            formId = savedInstanceState.getLong("localFormId");
            workLocalFormId = savedInstanceState.getLong("workLocalFormId");
            remoteFormId = savedInstanceState.getLong("remoteFormId", 0);
            formId2 = savedInstanceState.getLong("formSpecId");
            editMode = savedInstanceState.getBoolean("editMode");
            processingOnlineForm = savedInstanceState.getBoolean("processingOnlineForm");
            cameFromJobStages = savedInstanceState.getBoolean("cameFromJobStages", false);
            cameFromJobWorks = savedInstanceState.getBoolean("cameFromJobWorks", false);

            originalFields = (ArrayList<FormField>) savedInstanceState.getSerializable("originalFields");
            currentFields = (ArrayList<FormField>) savedInstanceState.getSerializable("currentFields");
            imagePath = savedInstanceState.getString("mediaPath");

            // A deserialized field is a separate object from the ones in the form, so it is looked
            // up again by id. Section fields also need their section spec id and section instance
            // to find the right repeated copy. This keeps later picker callbacks writing into the
            // form's own field object.
            FormField formField = (FormField) savedInstanceState.getSerializable("pickerViewField");
            if (formField != null) {
                if (formField instanceof SectionField) {
                    SectionField field = (SectionField) formField;
                    pickerViewField = findItemInSectionById(
                            field.getId(),
                            field.getSectionSpecId(),
                            field.getSectionInstance());
                } else {
                    pickerViewField = findItemById(formField.getId());
                }
            }
            jobStateId = savedInstanceState.getInt("job_state_id");
            actionSpecId = savedInstanceState.getLong("action_spec_id");
            stageJob = (FollowUpJob) savedInstanceState.getSerializable("stageJob");
            // If a key is absent, the current field value is kept, which is false for a new
            // instance.
            hasFieldMappingCriteriaEnabled = savedInstanceState.getBoolean("hasFieldMappingCriteriaEnabled", hasFieldMappingCriteriaEnabled);
            autoSelectEnabled = savedInstanceState.getBoolean("hasFieldMappings", autoSelectEnabled);
        }

        // Filtering criteria passed in by the caller
        filteringCriterias = (ArrayList<FilterCriteria>) getIntent().getSerializableExtra("filteringCriterias");

        // With no spec id, the toolbar, title and broadcast receiver are not set up.
        if (formId2 != 0) {
            formTitle = accessChecker.getFormTitle(formId2);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            getSupportActionBar().A(true);
            getSupportActionBar().y(true);
            getSupportActionBar().C(R.drawable.back_arrow);
            getSupportActionBar().J(formTitle);
            getSupportActionBar().H("Advanced search");

            // The receiver is registered only for specs with media fields. onDestroy unregisters
            // it only when it is non-null.
            cancelOnDismiss = accessChecker.hasMediaFields(formId2);
            if (cancelOnDismiss) {
                // Listen for media upload, location and sync broadcasts
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("in.dorsanex.effortplus.MEDIA_UPLOAD_DONE");
                intentFilter.addAction("in.dorsanex.effortplus.LOCATION_FINALIZED");
                intentFilter.addAction("in.dorsanex.effortplus.FILE_EDIT_FINALIZED");
                intentFilter.addAction("in.dorsanex.effortplus.MEDIA_UPLOAD_ERROR");
                intentFilter.addAction("in.dorsanex.effortplus.MEDIA_UPLOAD_START");
                intentFilter.addAction("in.dorsanex.effortplus.LOCATION_TIMED_OUT");
                intentFilter.addAction("in.dorsanex.effortplus.SYNC_DONE");

                // Registering through LocalBroadcastManager limits delivery to broadcasts sent
                // inside this app process.
                activeTextWatcher = new UploadStatusReceiver();
                LocalBroadcastManager.getInstance(appContext).registerReceiver(activeTextWatcher, intentFilter);
            }
        }

        // Workflow buttons are set before the asynchronous load starts.
        updateWorkflowButtons();

        try {
            // The task receives the saved bundle, which is null on first launch. Any exception
            // while starting it is ignored, so onCreate still completes.
            FormDetailsFetchTask task = new FormDetailsFetchTask(savedInstanceState);
            task.execute();
        } catch (Exception e) {}
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.advanced_form_search, menu);
        // The plain search item shows only when defaultFormSearch is 2, which is also the default
        // when the preference is missing.
        if (Long.valueOf(preferences.getLong("defaultFormSearch", 2L)) != 2) {
            MenuItem menu1 = menu.findItem(R.id.action_search);
            menu1.setVisible(false);

        } else {
            MenuItem menu1 = menu.findItem(R.id.action_search);
            menu1.setVisible(true);
        }

        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so a date-only value is midnight of the picked day.
        // monthOfYear is zero-based, so 0 is January, and Calendar uses the same numbering.
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
        if (pickerViewField != null && pickerViewField.getView() != null && pickerViewField.getView() instanceof Button) {
            // The stored value uses AppUtils.formatDateValue. The button text uses the user's
            // display format, so the two strings may differ.
            pickerViewField.setValue(AppUtils.formatDateValue(calendar.getTime()));
            ((Button) pickerViewField.getView()).setText(dateFormat.format(calendar.getTime()));
            prepareFieldEdit(pickerViewField);

            // A dependency reload only happens when the field depends on focus and focus listeners
            // are on, or depends on edits and editing is allowed.
            if ((focusListenersEnabled && pickerViewField.isFocusDependent()) || (allowEditFields && pickerViewField.isEditDependent())) {
                reloadFormAsync(RefreshSource.FromNormal);
            }
        } else if (pickerViewField != null && pickerViewField.getView() != null && pickerViewField.getView() instanceof LinearLayout) {
            String remoteValue = pickerViewField.getValue();
            Date date;
            if (!TextUtils.isEmpty(remoteValue)) {
                date = DateUtils2.parseDateTime(remoteValue);
            } else {
                date = Calendar.getInstance().getTime();
            }
            // The existing time of day is kept and only the date changes. For example, a value on
            // the 5th at 14:30 becomes the 12th at 14:30. With no value yet, the current time of
            // day is used.
            Calendar prevCalendar = Calendar.getInstance();
            prevCalendar.setTime(date);
            prevCalendar.set(Calendar.YEAR, year);
            prevCalendar.set(Calendar.MONTH, monthOfYear);
            prevCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            remoteValue = DateUtils2.formatDateTime(prevCalendar.getTime());

            pickerViewField.setValue(remoteValue);

            LinearLayout layout = (LinearLayout) pickerViewField.getView();
            Button dateButton = (Button) layout.findViewById(R.id.pick_date_button);
            Button timeButton = (Button) layout.findViewById(R.id.pick_time_buton);

            if (TextUtils.isEmpty(pickerViewField.getValue())) {
                dateButton.setText(getString(R.string.pick_date_text));
                timeButton.setText(getString(R.string.pick_time_text));
            } else {
                date = DateUtils2.parseDateTime(pickerViewField.getValue());
                SimpleDateFormat dateFormat = AppUtils.getDateFormat(getApplicationContext());
                SimpleDateFormat timeFormat = AppUtils.getTimeFormat(getApplicationContext());
                dateButton.setText(dateFormat.format(date));
                timeButton.setText(timeFormat.format(date));
            }

        }
        // This runs on every date pick, even when pickerViewField is null or its view is neither
        // kind.
        focusCurrentField();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A pending LOCATION_TIMED_OUT broadcast with request code 0 is cancelled so it does
            // not fire after this screen is gone. Exceptions here are swallowed so teardown
            // finishes.
            AppUtils.cancelPendingBroadcast("in.dorsanex.effortplus.LOCATION_TIMED_OUT", 0, getApplicationContext());

            if (activeTextWatcher != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver
                        (activeTextWatcher);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        final FormField field = getFieldFromView(view);

        // While focusLocked is set, every focus change is ignored, including the value read on
        // blur.
        if (field != null && !focusLocked) {
            if (!hasFocus) {
                onFieldUnfocused(field);
            }
            if (hasFocus) {
                if (!focusLocked) {
                    pickerViewField = field;
                }
                contentView = view;
            }

            if (!hasFocus) {
                if (view instanceof EditText) {
                    readFieldValue(field, false);
                    prepareFieldEdit(field);
                }
            }

            // Once a reload has been posted, isDirty2 stops further posts from this handler. Field
            // values are still read above before this return.
            if (isDirty2) {
                return;
            }

            // A reload is posted only when the view losing focus is the one that last gained it.
            // Posting it to uiHandler lets the reload run after the focus move has finished.
            if (!hasFocus) {
                if (contentView == view) {
                    isDirty2 = true;
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ((focusListenersEnabled && field.isFocusDependent()) ||
                                    (allowEditFields && field.isEditDependent())) {
                                boolean validateFields = AdvancedFormSearchActivity.this.validateFields;
                                AdvancedFormSearchActivity.this.reloadFormAsync(RefreshSource.FromNormal);
                            }
                        }
                    });

                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection clears commitInProgress.
        commitInProgress = false;

        String category = "menuActionClick";
        // This local shadows the action field, which holds the intent action used at the search
        // case below.
        String action = "";

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_advanced_search:
                action = "advancedFormSearch";
                AppUtils.trackEvent(category, action, "From advanced form search", this.getClass().getSimpleName());
                submitSearch();
                break;

            case R.id.action_search:
                action = "FormSearch";
                AppUtils.trackEvent(category, action, "From advanced form search", this.getClass().getSimpleName());
                Intent launchIntent = new Intent(this, FormsSearchCriteriaActivity.class);
                launchIntent
                        .putExtra("form_spec_id", formId2);
                launchIntent.putExtra("filteringCriterias", filteringCriterias);
                // When this screen was started with an intent action, that action is passed on and
                // the criteria screen is started for a result with REQUEST_FILTER_VALUES. Without
                // an action no result comes back.
                if (this.action != null) {
                    launchIntent.setAction(this.action);
                    startActivityForResult(launchIntent, REQUEST_FILTER_VALUES);
                } else
                    startActivity(launchIntent);
                break;

            case R.id.discardForm:
                action = "discard";
                AppUtils.trackEvent(category, action, "From advanced form search", this.getClass().getSimpleName());
                updateFormVisibility();
                break;
            case R.id.saveForm:
                action = "save";
                AppUtils.trackEvent(category, action, "From advanced form search", this.getClass().getSimpleName());
                saveFormAction();
                break;
            case R.id.editForm:
                action = "editForm";
                AppUtils.trackEvent(category, action, "From advanced form search", this.getClass().getSimpleName());

                Long formSpecId = accessChecker.getLatestFormSpecId(formId2);

                // When the stored spec is already the newest, edit mode is switched on in place
                // and both field lists are rebuilt from entityList. Otherwise the screen is
                // relaunched with editMode true, so onCreate upgrades the spec to the newest
                // version.
                if (formId2 == formSpecId) {
                    editMode = true;
                    originalFields = buildFormFields(entityList);
                    currentFields = buildFormFields(entityList);
                    refreshForm();
                    renderForm(false, true, RefreshSource.FromNormal, false);
                } else {
                    finish();
                    Intent editEventIntent = new Intent(this, AdvancedFormSearchActivity.class);
                    editEventIntent.putExtra(BaseColumns._ID, formId);
                    // The relaunch passes the caller's original form_spec_id extra, not formId2.
                    // onCreate reads that extra in edit mode and then resolves the latest version
                    // from it.
                    editEventIntent.putExtra("form_spec_id", getIntent().getLongExtra("form_spec_id", 0));
                    editEventIntent.putExtra("editMode", true);
                    startActivity(editEventIntent);
                }
                break;

            case R.id.favorite:
                action = "Favourite";
                AppUtils.trackEvent(category, action, "From advanced form search", this.getClass().getSimpleName());

                FormRecord2 formRecord = formRepository.getForm(formId);
                Boolean favourite = formRecord.getFavourite();

                // A null favourite flag counts as not favourite, so the first toggle sets it to
                // true.
                formRecord.setFavourite(favourite == null || !favourite);
                formRecord.setModifiedDate(new Date());
                formRepository.updateForm(formRecord, false, null);
                refreshForm();
                // This returns directly, so super.onOptionsItemSelected is not called for this
                // item.
                return true;
            case R.id.printForm:
                action = "print";
                AppUtils.trackEvent(category, action, "From advanced form search", this.getClass().getSimpleName());
                printForm();
                break;

            case R.id.refresh:
                refreshForm();
                break;
            case R.id.viewWorkflowStatus:
                action = "viewWorkFlow";
                AppUtils.trackEvent(category, action, "From advanced form search", this.getClass().getSimpleName());
                openWorkflowDetails();
                // The workflow details screen replaces this one rather than stacking on top of it.
                finish();
                break;
            case R.id.saveWorkflow:
                action = "saveWorkFlow";
                AppUtils.trackEvent(category, action, "From advanced form search", this.getClass().getSimpleName());
                saveWorkflow();
                break;
        }

        // Items not matched above, and those that only break, still go to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    // This tells renderForm and reloadFormAsync what caused a refresh. Both the date picker and
    // the focus handler use FromNormal.
    enum RefreshSource {
        FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
    }

    // This is saved and restored under the key validationMode. A new screen starts in
    // BeforeSaveButtonClick.
    public enum SaveButtonTiming {
        AfterSaveButtonClick,
        BeforeSaveButtonClick
    }
}
