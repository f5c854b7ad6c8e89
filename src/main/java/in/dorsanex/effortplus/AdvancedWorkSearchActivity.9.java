package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.data.ActionStore;
import in.dorsanex.effortplus.data.AttachmentSyncer;
import in.dorsanex.effortplus.data.AttributeStore;
import in.dorsanex.effortplus.data.AuthHelper;
import in.dorsanex.effortplus.data.ChoiceStore;
import in.dorsanex.effortplus.data.ConditionEvaluator;
import in.dorsanex.effortplus.data.DataHelper;
import in.dorsanex.effortplus.data.DropdownStore;
import in.dorsanex.effortplus.data.FeatureFlags;
import in.dorsanex.effortplus.data.FormFieldMapper;
import in.dorsanex.effortplus.data.FormStateStore;
import in.dorsanex.effortplus.y3.FormStore;
import in.dorsanex.effortplus.data.JobStore;
import in.dorsanex.effortplus.data.OnlineWorkHelper;
import in.dorsanex.effortplus.data.OperationLogHelper;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.data.ReportStore;
import in.dorsanex.effortplus.data.SettingsHelper;
import in.dorsanex.effortplus.data.SyncManager;
import in.dorsanex.effortplus.data.TemplateStore;
import in.dorsanex.effortplus.model.FilteringResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.Job;
import in.dorsanex.effortplus.model.SectionFormField;
import in.dorsanex.effortplus.model.WorkRecord;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Advanced search screen for a work. Its state comes from intent extras on a fresh start and from
 * the saved bundle on recreation.
 */
@SuppressLint({ "SimpleDateFormat", "InflateParams" })
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
		TimePickerDialog.OnTimeSetListener, TabLayout.c_2, android.view.View.OnClickListener,
		DatePickerDialog.OnDateSetListener, androidx.core.app.a_2.c_2 {

	Handler uiHandler;
	Context appContext;

	private String formLabel;
	private ProgressDialog progressDialog;
	private boolean employeeNameOnCapturedProof;
	private boolean timestampOnCapturedProof;
	private boolean captureLocationProof;
	private TextView titleView;
	private String workName;
	Context context;
	private PreferenceStore preferences;

	private Button cancelButton;
	private Button nextTabButton;
	private Button previousTabButton;
	private TabLayout tabLayout;
	// Gates reloads after a date field is picked or loses focus.
	boolean allowFocusDate;
	// Gates reloads after a time field is picked or loses focus.
	boolean allowFocusPick;
	LinearLayout.LayoutParams fieldLayoutParams;
	LinearLayout.LayoutParams buttonLayoutParams;
	private View focusedView;
	// Set when a focus-loss reload is posted, and blocks further posts while set.
	private boolean refreshScheduled;
	private boolean initialized;

	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat shortTimeFormat;

	private long currentWorkId;
	private long workLocalFormId;
	private long localFormId;
	private long remoteFormId;
	private long formSpecId;
	private boolean editMode;
	private boolean cameFromJobStages;
	private boolean cameFromJobWorks;
	private int jobStateId;
	private long actionSpecId;
	private LinearLayout contentLayout;
	private LinearLayout acceptRejectLayout;
	private LinearLayout rejectResubmitLayout;
	private LinearLayout cancelButtonsLayout;

	private boolean processingOnlineForm;
	// While set, focus and text-change handling is skipped.
	private boolean cameraCaptureRequested;
	private String mediaPath;
	private Job followUpJob;
	private WorkRecord followUpWork;
	private long followUpWorkStatusId;

	private ArrayList<FormField> currentFields;

	private ArrayList<FormField> originalFields;
	private List<FormSection> formSections;
	private boolean hasFieldMappings;
	private boolean hasFieldMappingCriteriaEnabled;
	boolean autoSearch = true;

	private ConditionEvaluator conditionEvaluator;
	private DropdownStore dropdownStore;
	ChoiceStore choiceStore;
	private AttachmentSyncer attachmentSyncer;
	private OnlineWorkHelper onlineWorkHelper;
	private in.dorsanex.effortplus.y3.FormRepository formRepository;
	private in.dorsanex.effortplus.y3.WorkRepository workRepository;
	private in.dorsanex.effortplus.data.Calculator calculator;
	private ActionStore actionStore;
	private in.dorsanex.effortplus.data.ActionHelper actionHelper;
	private in.dorsanex.effortplus.data.EmployeeRepository employeeRepository;
	private in.dorsanex.effortplus.data.AppSettings appSettings;
	private FormStateStore formStateStore;
	private in.dorsanex.effortplus.data.ChoiceMapper choiceMapper;
	private in.dorsanex.effortplus.data.FieldHelper fieldHelper;
	private in.dorsanex.effortplus.data.CustomerLookup customerLookup;
	private in.dorsanex.effortplus.data.CountryLookup countryLookup;
	private in.dorsanex.effortplus.data.FieldValidator fieldValidator;
	private in.dorsanex.effortplus.data.FormSpecStore formSpecStore;
	private in.dorsanex.effortplus.data.ParameterStore parameterStore;
	private in.dorsanex.effortplus.y3.FieldStore fieldStore;
	private AuthHelper authHelper;
	private SyncManager syncManager;
	// Filtering results keyed by string, created empty on a fresh start and restored from the
	// saved state otherwise.
	HashMap<String, FilteringResult> cachedFilteringResults;
	private JobStore jobStore;
	private FormStore formStore;
	private AttributeStore attributeStore;
	SaveTiming saveTiming;
	private SettingsHelper settingsHelper;
	FormField currentField;

	private in.dorsanex.effortplus.data.AttachmentHelper attachmentHelper;
	private in.dorsanex.effortplus.data.RuleSetMapper ruleSetMapper;
	private in.dorsanex.effortplus.data.DependencyHelper dependencyHelper;
	private in.dorsanex.effortplus.data.CacheHelper cacheHelper;

	private in.dorsanex.effortplus.data.EntityTypeFilter entityTypeFilter;

	private in.dorsanex.effortplus.data.AssignmentStore assignmentStore;

	private DataHelper dataHelper;

	private Job stageJob;

	private FormFieldMapper formFieldMapper;

	private String[] yesNoOptions = { "Yes", "No" };
	private Integer initialValue = 1;

	// New screens start with BeforeSaveButtonClick. A restored screen takes whatever value was
	// saved.
	public static enum SaveTiming {
		AfterSaveButtonClick, BeforeSaveButtonClick
	};

	private boolean globalSearchEnabled;
	FeatureFlags featureFlags;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_work_search);
		EffortApplication.setCurrentActivityName(null);
		// appContext is the activity itself, while context is the application context used for the
		// helpers initialised below.
		appContext = this;
		context = getApplicationContext();
		initialized = false;
		// Created in onCreate, this handler posts to the main thread, so the queued reload can
		// touch views.
		uiHandler = new Handler();
		cancelButton = (Button) findViewById(R.id.refreshButton);
		setButtonTextTheme(cancelButton);
		previousTabButton = (Button) findViewById(R.id.previousTabButton);
		setButtonTextTheme(previousTabButton);
		nextTabButton = (Button) findViewById(R.id.nextTabButton);
		setButtonTextTheme(nextTabButton);
		contentLayout = (LinearLayout) findViewById(R.id.workflowLayout);
		acceptRejectLayout = (LinearLayout) findViewById(R.id.workflowAcceptRejectLayout);
		rejectResubmitLayout = (LinearLayout) findViewById(R.id.workflowRejectResubmitLayout);
		cancelButtonsLayout = (LinearLayout) findViewById(R.id.workflowResubmitCancelLayout);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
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
		Button cancelResubmitButton = (Button) findViewById(R.id.refreshButton);
		setButtonTextTheme(cancelResubmitButton);
		cancelButton.setOnClickListener(this);
		previousTabButton.setOnClickListener(this);
		nextTabButton.setOnClickListener(this);
		fieldLayoutParams = createFieldLayoutParams();
		buttonLayoutParams = createButtonLayoutParams();
		calculator = in.dorsanex.effortplus.data.Calculator.getInstance(getApplicationContext());
		preferences = PreferenceStore.getInstance(getApplicationContext());
		customerLookup = in.dorsanex.effortplus.data.CustomerLookup.getInstance(getApplicationContext());
		employeeRepository = in.dorsanex.effortplus.data.EmployeeRepository.getInstance(getApplicationContext());
		conditionEvaluator = ConditionEvaluator.getInstance(getApplicationContext());
		workRepository = in.dorsanex.effortplus.y3.WorkRepository.getInstance(getApplicationContext());
		actionHelper = in.dorsanex.effortplus.data.ActionHelper.getInstance(getApplicationContext());
		formRepository = in.dorsanex.effortplus.y3.FormRepository.getInstance(getApplicationContext());
		onlineWorkHelper = OnlineWorkHelper.getInstance(getApplicationContext());
		fieldHelper = in.dorsanex.effortplus.data.FieldHelper.getInstance(getApplicationContext());
		choiceMapper = in.dorsanex.effortplus.data.ChoiceMapper.getInstance(getApplicationContext());
		appSettings = in.dorsanex.effortplus.data.AppSettings.getInstance(getApplicationContext());
		actionStore = ActionStore.getInstance(getApplicationContext());
		in.dorsanex.effortplus.data.EntityStore.getInstance(getApplicationContext());
		choiceStore = ChoiceStore.getInstance(getApplicationContext());
		dropdownStore = DropdownStore.getInstance(getApplicationContext());
		attachmentSyncer = AttachmentSyncer.getInstance(getApplicationContext());
		authHelper = AuthHelper.getInstance(getApplicationContext());
		attachmentHelper = in.dorsanex.effortplus.data.AttachmentHelper.getInstance(getApplicationContext());
		entityTypeFilter = in.dorsanex.effortplus.data.EntityTypeFilter.getInstance(getApplicationContext());
		in.dorsanex.effortplus.data.RouteStore.init(getApplicationContext());
		syncManager = SyncManager.getInstance(getApplicationContext());
		in.dorsanex.effortplus.y3.SectionStore.init(getApplicationContext());
		jobStore = JobStore.getInstance(getApplicationContext());
		formStore = FormStore.getInstance(getApplicationContext());
		attributeStore = AttributeStore.getInstance(getApplicationContext());
		settingsHelper = SettingsHelper.getInstance(getApplicationContext());
		assignmentStore = in.dorsanex.effortplus.data.AssignmentStore.getInstance(getApplicationContext());
		formStateStore = FormStateStore.getInstance(getApplicationContext());
		countryLookup = in.dorsanex.effortplus.data.CountryLookup.getInstance(getApplicationContext());
		cacheHelper = in.dorsanex.effortplus.data.CacheHelper.getInstance(getApplicationContext());
		dependencyHelper = in.dorsanex.effortplus.data.DependencyHelper.getInstance(getApplicationContext());
		ruleSetMapper = in.dorsanex.effortplus.data.RuleSetMapper.getInstance(getApplicationContext());
		formFieldMapper = FormFieldMapper.getInstance(getApplicationContext());
		dataHelper = DataHelper.getInstance(getApplicationContext());
		OperationLogHelper.init(context);
		in.dorsanex.effortplus.y3.ListStore.init(context);
		TemplateStore.getInstance(getApplicationContext());
		fieldValidator = in.dorsanex.effortplus.data.FieldValidator.getInstance(getApplicationContext());
		formSpecStore = in.dorsanex.effortplus.data.FormSpecStore.getInstance(getApplicationContext());
		parameterStore = in.dorsanex.effortplus.data.ParameterStore.getInstance(getApplicationContext());
		fieldStore = in.dorsanex.effortplus.y3.FieldStore.getInstance(getApplicationContext());
		dateFormat = AppUtils.getDateFormat(getApplicationContext());
		timeFormat = AppUtils.getTimeFormat(getApplicationContext());
		// A fixed pattern and Locale.US give 24-hour "HH:mm" text regardless of the device locale.
		shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
		ReportStore.getInstance(getApplicationContext());
		featureFlags = FeatureFlags.getInstance(getApplicationContext());
		in.dorsanex.effortplus.data.MessageStore.init(getApplicationContext());
		formLabel = preferences.getString("label_form_singular", "Form");
		preferences.getBoolean("captureLocationInFormMedia", true);
		preferences.getBoolean("captureLocationInFormUpdate", false);
		employeeNameOnCapturedProof = preferences.getBoolean("employeenameoncapturedproof", true);
		timestampOnCapturedProof = preferences.getBoolean("timestamponcapturedproof", true);
		captureLocationProof = preferences.getBoolean("locationoncapturedproof", true);
		getIntent().getAction();
		// A null bundle means a fresh start, so all state is read from the intent.
		if (savedInstanceState == null) {
			saveTiming = SaveTiming.BeforeSaveButtonClick;
			cachedFilteringResults = new HashMap<String, FilteringResult>();
			// A 0 from these extras means the extra was not sent.
			localFormId = getIntent().getLongExtra("_id", 0);
			workLocalFormId = getIntent().getLongExtra("workLocalFormId", 0);
			remoteFormId = getIntent().getLongExtra("remote_id", 0);
			currentWorkId = getIntent().getLongExtra("work_spec_id", 0);
			editMode = getIntent().getBooleanExtra("editMode", false);
			cameFromJobStages = getIntent().getBooleanExtra("cameFromJobStages", false);
			cameFromJobWorks = getIntent().getBooleanExtra("cameFromJobWorks", false);
			if (onlineWorkHelper.getWorkStatus(currentWorkId).isDeleted()) {
				jobStore.log("deleting online works from advance search");
			}
			FormRecord2 localForm = null;
			// A local id wins over a remote id. When both are 0, meaning neither extra was sent,
			// an empty FormRecord2 stands in so the open check below still runs.
			if (localFormId != 0) {
				localForm = workRepository.getById(localFormId);
			} else if (remoteFormId != 0) {
				localForm = workRepository.getByRemoteId(remoteFormId);
			} else {
				localForm = new FormRecord2();
			}
			// isOpen() returns a Boolean that may be null, so it is checked before unboxing. An
			// open record forces edit mode even when the intent passed editMode false.
			if (localForm != null && localForm.isOpen() != null && localForm.isOpen()) {
				editMode = true;
			}
			// Outside edit mode the spec id comes from the stored record, with the local id taking
			// priority over the remote one. In edit mode it comes from the form_spec_id extra
			// instead.
			if (localFormId != 0 && !editMode) {
				formSpecId = workRepository.getFormSpecId(localFormId);
			} else if (remoteFormId != 0 && !editMode) {
				formSpecId = workRepository.getFormSpecIdByRemoteId(remoteFormId);
			} else {
				formSpecId = getIntent().getLongExtra("form_spec_id", 0);
			}
			// In edit mode the spec id is replaced by its remote id when one is known. Otherwise
			// the id from the intent is kept.
			if (editMode && formSpecId != 0) {
				Long remoteFormSpecId = formRepository.getRemoteFormSpecId(formSpecId);
				if (remoteFormSpecId != null) {
					formSpecId = remoteFormSpecId;
				}
			}
			jobStateId = getIntent().getIntExtra("job_state_id", 0);
			stageJob = (Job) getIntent().getSerializableExtra("stageJob");
			actionSpecId = getIntent().getLongExtra("action_spec_id", 0L);
		} else {
			// getBoolean returns false when the key is absent, so the dialog is shown again only
			// when it was saved as showing.
			Boolean showProgress = savedInstanceState.getBoolean("showProgress");
			if (showProgress) {
				showProgressDialog();
				String progressText = savedInstanceState.getString("showProgressText");
				if (titleView != null) {
					titleView.setText(progressText);
				}
			}
			followUpJob = (Job) savedInstanceState.getSerializable("followUpJob");
			followUpWork = (WorkRecord) savedInstanceState.getSerializable("followUpWork");
			followUpWorkStatusId = savedInstanceState.getLong("followUpWorkStatusId");
			// saveTiming is saved under the key "validationMode".
			saveTiming = (SaveTiming) savedInstanceState.getSerializable("validationMode");
			// getSerializable returns null when the key is absent, so this map can be null after a
			// restore.
			cachedFilteringResults = (HashMap<String, FilteringResult>) savedInstanceState
					.getSerializable("cachedFilteringResults");
			localFormId = savedInstanceState.getLong("localFormId");
			workLocalFormId = savedInstanceState.getLong("workLocalFormId");
			remoteFormId = savedInstanceState.getLong("remoteFormId", 0);
			formSpecId = savedInstanceState.getLong("formSpecId");
			editMode = savedInstanceState.getBoolean("editMode");
			processingOnlineForm = savedInstanceState.getBoolean("processingOnlineForm");
			cameFromJobStages = savedInstanceState.getBoolean("cameFromJobStages", false);
			cameFromJobWorks = savedInstanceState.getBoolean("cameFromJobWorks", false);
			originalFields = (ArrayList<FormField>) savedInstanceState
					.getSerializable("originalFields");
			currentFields = (ArrayList<FormField>) savedInstanceState
					.getSerializable("currentFields");
			mediaPath = savedInstanceState.getString("mediaPath");
			// The restored field is not used directly. It is matched by spec id to a field of this
			// instance, and a section field also by section spec id and index, so the picker
			// writes into a field whose view exists on this screen.
			FormField currentField = (FormField) savedInstanceState
					.getSerializable("pickerViewField");
			if (currentField != null) {
				if (currentField instanceof SectionFormField) {
					this.currentField = createSearchField(currentField.getFieldSpecId(),
							((SectionFormField) currentField).getSectionSpecId(),
							((SectionFormField) currentField).getSectionIndex());
				} else {
					this.currentField = findFieldById(currentField.getFieldSpecId());
				}
			}
			jobStateId = savedInstanceState.getInt("job_state_id");
			actionSpecId = savedInstanceState.getLong("action_spec_id");
			stageJob = (Job) savedInstanceState.getSerializable("stageJob");
			// The fallback is the field's current value, which is still false at this point in
			// onCreate.
			hasFieldMappingCriteriaEnabled = savedInstanceState.getBoolean("hasFieldMappingCriteriaEnabled",
					hasFieldMappingCriteriaEnabled);
			hasFieldMappings = savedInstanceState.getBoolean("hasFieldMappings", hasFieldMappings);
		}
		// The toolbar and its back arrow, work title and subtitle are set up only when a work id
		// is known.
		if (currentWorkId != 0) {
			workName = onlineWorkHelper.getWorkTitle(currentWorkId);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			getSupportActionBar().A(true);
			getSupportActionBar().y(true);
			getSupportActionBar().C(R.drawable.back_arrow);
			getSupportActionBar().J(workName);
			getSupportActionBar().H("Advanced search");
		}
		updateWorkflowButtons();
		try {
			// The saved state is passed on so loading can tell a restore from a fresh start. Only
			// exceptions thrown while starting the task are caught, which leaves the screen
			// without loaded fields.
			new FetchFormDetailsTask(savedInstanceState).execute();
		} catch (Exception ex) {
			// loading errors are ignored
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.advanced_work_search, menu);
		// The whole search options group is hidden when the work's status does not allow
		// searching.
		if (!onlineWorkHelper.getWorkStatus(currentWorkId).canSearch()) {
			menu.setGroupVisible(R.id.search_options, false);
		}
		// Global search is remembered per work under "workGlobalSearch-" plus the work id, so work
		// 42 uses "workGlobalSearch-42". It defaults to off, and exactly one of the two items is
		// left checked.
		globalSearchEnabled = preferences.getBoolean(
				"workGlobalSearch-" + currentWorkId, false);
		if (globalSearchEnabled == true) {
			menu.findItem(R.id.regularSearch).setChecked(false);
			menu.findItem(R.id.globalSearch).setChecked(true);
		} else {
			menu.findItem(R.id.globalSearch).setChecked(false);
			menu.findItem(R.id.regularSearch).setChecked(true);

		}
		return true;
	}


	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, so a date-only value falls at midnight. monthOfYear is
		// 0-based as Calendar.MONTH expects, so 0 is January.
		c.clear();
		c.set(year, monthOfYear, dayOfMonth);
		if (currentField != null && currentField.getView() != null
				&& currentField.getView() instanceof Button) {
			currentField.setValue(AppUtils.toStorageDate(c.getTime()));
			Button pickButton = (Button) currentField.getView();
			pickButton.setText(dateFormat.format(c.getTime()));
			resetFormState(currentField);
			// A reload follows a pick only for a date field when allowFocusDate is set, or for a
			// time field when allowFocusPick is set.
			if ((allowFocusDate && currentField.isDateType())
					|| (allowFocusPick && currentField.isTimeType())) {
				loadFormAsync(RefreshSource.FromNormal);
			}
		} else if (currentField != null && currentField.getView() != null
				&& currentField.getView() instanceof LinearLayout) {
			String selectedText = currentField.getValue();
			Date selectedTime;
			if (!TextUtils.isEmpty(selectedText)) {
				selectedTime = DateUtils2.parse(selectedText);
			} else {
				selectedTime = Calendar.getInstance().getTime();
			}
			Calendar storedDate = Calendar.getInstance();
			storedDate.setTime(selectedTime);
			storedDate.set(Calendar.YEAR, year);
			storedDate.set(Calendar.MONTH, monthOfYear);
			storedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			currentField.setValue(DateUtils2.format(storedDate.getTime()));
			LinearLayout layout = (LinearLayout) currentField.getView();
			Button dateButton = (Button) layout
					.findViewById(R.id.pick_date_button);
			Button timeButton = (Button) layout
					.findViewById(R.id.pick_time_buton);
			if (TextUtils.isEmpty(currentField.getValue())) {
				dateButton.setText(getString(R.string.pick_date_text));
				timeButton.setText(getString(R.string.pick_time_text));
			} else {
				Date currentTime = DateUtils2.parse(currentField.getValue());
				SimpleDateFormat dateFormatter = AppUtils
						.getDateFormat(getApplicationContext());
				SimpleDateFormat timeFormatter = AppUtils
						.getTimeFormat(getApplicationContext());
				dateButton.setText(dateFormatter.format(currentTime));
				timeButton.setText(timeFormatter.format(currentTime));
			}
		}
		focusCurrentField();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onFocusChange(final View view, boolean hasFocus) {
		final FormField field = getFieldFromView(view);
		// Views that map to no field are ignored. Every focus change is ignored while a camera
		// capture is pending.
		if (field == null || cameraCaptureRequested) {
			return;
		}
		// onFieldFocusLost runs before an EditText's text is read into its field below.
		if (!hasFocus) {
			onFieldFocusLost(field);
		}
		if (hasFocus) {
			if (!cameraCaptureRequested) {
				currentField = field;
			}
			focusedView = view;
		}
		// Typed text is committed to the field only when its EditText loses focus, and the field's
		// form state is reset afterwards.
		if (!hasFocus && view instanceof EditText) {
			readFieldValue(field, false);
			resetFormState(field);
		}
		// At most one reload is posted while refreshScheduled is set. Focus gains also stop here,
		// after recording the focused view.
		if (refreshScheduled) {
			return;
		}
		if (hasFocus) {
			return;
		}
		// Only the view that last gained focus schedules the reload. Posting defers it until the
		// focus change has finished.
		if (focusedView == view) {
			refreshScheduled = true;
			// reload once focus has left a date or time field
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if ((allowFocusDate && field.isDateType())
							|| (allowFocusPick && field.isTimeType())) {
						boolean tempValue = autoSearch;
						loadFormAsync(RefreshSource.FromNormal);
					}
				}
			});
		}
	}

	// Tells loadFormAsync what triggered a reload. Focus and date-pick reloads pass FromNormal.
	enum RefreshSource {
		FromOnActivityResult, FromSectionAdd, FromSectionDelete, FromNormal, FromExpandCollapseIndividual, FromExpandCollapseAll
	};

	// Every text change refreshes field values, except while a camera capture is pending.
	class SearchTextWatcher implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (cameraCaptureRequested) {
				return;
			}
			refreshFieldValues(false);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// doNothing
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// doNothing
		}

	}

}
