package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;
import app.widget.adapter.ActionSelectionAdapter;
import app.widget.adapter.ToolsAdapter;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionRuleEvaluator;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.ActionSpecHelper;
import in.dorsanex.effortplus.db.ActionTimerRepository;
import in.dorsanex.effortplus.db.ApprovalRepository;
import in.dorsanex.effortplus.db.CatalogRepository;
import in.dorsanex.effortplus.y3.DataSync;
import in.dorsanex.effortplus.y3.DependencyRule;
import in.dorsanex.effortplus.y3.EmployeeHelper;
import in.dorsanex.effortplus.db.EntityRepository;
import in.dorsanex.effortplus.y3.EntryRepository;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.y3.FormDataStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.db.FormSectionRepository;
import in.dorsanex.effortplus.y3.FormSettings;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.db.ListItemRepository;
import in.dorsanex.effortplus.db.ListRepository;
import in.dorsanex.effortplus.db.MessageRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.db.ReminderRepository;
import in.dorsanex.effortplus.db.RouteRepository;
import in.dorsanex.effortplus.db.SettingsCache;
import in.dorsanex.effortplus.y3.SubTaskDao;
import in.dorsanex.effortplus.db.TemplateRepository;
import in.dorsanex.effortplus.db.WorkAssignmentRules;
import in.dorsanex.effortplus.db.WorkFieldRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusDao;
import in.dorsanex.effortplus.db.WorkStatusHistoryRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.db.WorkTracker;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultCallback;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormDefinition;
import in.dorsanex.effortplus.model.FormEntry;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.Invitation;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkStatus;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The screen for a single work item. The activity registers itself for criteria results, form
 * actions, check-in switch changes, location client callbacks and tool refreshes.
 */
public class WorkActivity extends BaseActivity implements CriteriaResultListener, FormActionCallback, CriteriaResultCallback,
		CompoundButton.OnCheckedChangeListener, ApiClientCallbacks, ToolsAdapter.RefreshableView {

	/**
	 * A static field; each new instance of this activity replaces the client built by the previous
	 * one.
	 */
	public static GoogleApiClient googleApiClient;
	private static String statusCompletedLabel;
	private static String inProgressStatus;
	private static String statusYetToStartLabel;
	private static String statusOverdueLabel;
	private static String statusRejectedLabel;
	/**
	 * A static set shared across instances. It holds the action ids picked in the bottom sheet and
	 * is read back when OK is pressed.
	 */
	public static Set<Long> selectedActionIds = new ArraySet<>();

	private ActionRecordRepository actionRecordRepository;
	private ImageView indicatorImage;
	private CatalogRepository catalogRepository;
	private Button actionButton;
	private EntityRepository entityRepository;
	private boolean checkInEnabled;
	private InvitationDao invitationDao;
	private ProgressBar loadingLoader;
	private RouteRepository routeRepository;
	private TextView attachmentsTextView;
	private long remoteWorkId;
	private FormSpecRepository formSpecRepository;
	private WorkEditFragment workEditFragment;
	private boolean globalSearchEnabled;
	private String workLabel;
	private RelativeLayout mainLayout;
	private boolean fromDraftItems;
	private boolean editModeEnabled;
	private String formLabelName;
	private CollapsingToolbarLayout collapsingToolbar;
	private Button addSubtaskButton;
	private SimpleDateFormat dateFormat;
	private LinearLayout viewButtonsLayout;
	private FormDataStore formDataStore;
	private LinearLayout actionsLayout;
	private ImageView subTasksToggle;
	private ArrayList<FormEntry> acceptedActions;
	private Button acceptButton;
	private Double gpsAccuracy;
	private ArrayList<FormEntry> formEntries;
	private Button rejectButton;
	private LinearLayout statusLayout;
	private ArrayList<FormEntry> workStatusEntries;
	private WorkActivity hostActivity;
	private SubTaskDao subTaskDao;
	private ListItemRepository listItemRepository;
	private SimpleDateFormat dateOnlyFormat;
	private ListRepository listRepository;
	LinearLayout detailsContainer;
	private TemplateRepository templateRepository;
	TextView statusText;
	private boolean isPerformForce;
	private TextView rejectedFormTextView;
	TextView completeTimeTextView;
	boolean refreshPending;
	private WorkAssignmentRules workAssignmentRules;
	private boolean isSaved;
	private FieldValueRepository fieldValueRepository;
	private FormSectionRepository formSectionRepository;
	private WorkFieldRepository workFieldRepository;
	private LinearLayout rejectedLayout;
	private ApprovalRepository approvalRepository;
	private ProgressDialog syncProgressDialog;
	private TextView rejectedStatusTextView;
	private ActionTimerRepository actionTimerRepository;
	private String titleText;
	private LinearLayout actionsContainer2;
	private LinearLayout headerCompletedActions;
	private boolean actionFlowEnabled;
	private View contentRootView;
	private LinearLayout attachmentsSection;
	private String callerName;
	private LinearLayout workDetailsHeader;
	private boolean hasPendingSync;
	private LinearLayout actionsContainer3;
	private SwitchCompat checkInSwitch;
	private String workName;
	private LinearLayout actionLayout;
	private TextView checkInLabel;
	private LinearLayout actionsLayout3;
	private boolean checkInSwitchAllowed;
	private Work loadedWork;
	private boolean checkInPending;
	CriteriaResultListener actionListener;
	private FormDefinition currentWorkAction;
	CriteriaResultCallback workActionListener;
	private Work currentWork;
	private LinearLayout completedActionsPanel;
	private LinearLayout checkInLayout2;
	private String statusMessage;
	private LinearLayout footerLayout;
	private LinearLayout checkInLayout3;
	private ToolsAdapter cursorAdapter;
	private LinearLayout actionButtonsPanel;
	private LinearLayout checkInLayout;
	private LinearLayout addAttachmentLayout;
	private WorkDetailsFragment detailsFragment;
	private LinearLayout buttonLayout;
	private LinearLayout actionsContainer;
	private Button attachButton;
	private WorkHistoryFragment historyFragment;
	private LinearLayout attachmentsLayout;
	private TextView checkInTimeTextView;
	private ImageView sortByActionImage;
	private WorkAttachmentsFragment attachmentsFragment;
	private LinearLayout attachmentsContainer;
	private TextView checkInLocationTextView;
	private SwitchCompat sortOrderSwitch;
	private PreferenceStore preferences;
	private LinearLayout historyContainer;
	private TextView checkOutTimeTextView;
	private FormSpecRepository formHelper;
	private LinearLayout invitationLayout;
	private TextView checkOutLocationTextView;
	private FormRepository customerRepository;
	private LinearLayout quickLinksPanel;
	private SimpleDateFormat dateTimeFormat;
	private DataSync accessRules;
	private View invitationsDivider;
	DrawerLayout drawerLayout;
	private ActionSpecDao actionSpecDao;
	private View quickLinksView;
	private ActionBarDrawerToggle drawerToggle;
	private WorkStatusHistoryRepository statusHistoryRepository;
	private ImageView completedActionsArrow;
	private ProgressBar progressBar;
	private MessageRepository messageRepository;
	private ImageView attachmentsToggle;
	private RecyclerView historyList;
	private WorkStatusRepository actionStore;
	private ImageView workDetailsToggle;
	private ProgressBar progressBar2;
	private ReminderRepository reminderRepository;
	private ImageView syncImageView;
	private DependencyRule nextWorkRepository;
	private TextView dateView;
	private LinearLayout createdByLayout;
	private ActionRuleEvaluator actionRuleEngine;
	private TextView pendingWorkFieldView;
	private LinearLayout modifiedByLayout;
	private WorkStatusDao workStatusDao;
	private EmployeeHelper employeeHelper;
	private TextView createdByView;
	private FormSettings formSettings;
	private TextView employeeTextView;
	private TextView modifiedByView;
	private WorkRepository workRepository;
	private TextView durationView;
	RecyclerView parentRecyclerView;
	private EntryRepository entryRepository;
	private TextView titleText2;
	private ActionSpecHelper actionSpecHelper;
	private long currentWorkId;
	private long workSpecId;
	private boolean isLoaded;
	private long parentWorkSpecId;
	private long parentWorkLocalId;
	private long parentWorkRemoteId;
	private long subTaskRemoteId;
	private long assignedToId;
	public ArrayList<AlertDialog> openDialogs;
	private String pendingSyncStatusText;
	private long lastCheckInTime;
	private Long checkInTime;
	Long pendingWorkId;
	BroadcastReceiver dataReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView add any
		// content; requesting one after that throws, so this line has to stay first.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(in.dorsanex.effortplus.R.layout.activity_work);

		Context context = getApplicationContext();

		// A location client with this activity registered as its connection and failure callback.
		GoogleApiClient.Builder buildClient = new GoogleApiClient.Builder(this);
		buildClient.addApi(LocationServices.API);
		buildClient.addConnectionCallbacks(this);
		buildClient.addOnConnectionFailedListener(this);
		googleApiClient = buildClient.build();

		RelativeLayout bottomBarLayout = (RelativeLayout) findViewById(in.dorsanex.effortplus.R.id.banner);
		ImageView imageView = (ImageView) findViewById(in.dorsanex.effortplus.R.id.banner_image);
		applyBackgroundImage(bottomBarLayout, imageView);

		EffortApplication.setCurrentActivityName(null);
		SyncService.manualSyncRequested = false;
		hostActivity = WorkActivity.this;
		preferences = PreferenceStore.getInstance(getApplicationContext());

		// While a sync or file transfer is running, the user either gets a blocking dialog or,
		// when isSyncWaitDialogEnabled is off, the sync is stopped at once. Both paths clear the
		// same service running flags, cancel all work tagged SyncService.WORK_TAG and blank
		// syncStartedAtMillis.
		if (AppUtils.isSyncRunning(hostActivity) || BackgroundFileTransferService.isRunning) {
			if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
				// On a new instance this field is still null here, so a fresh dialog is always
				// built.
				if (syncProgressDialog == null) {
					syncProgressDialog = new ProgressDialog(hostActivity);
				}
				syncProgressDialog.setMessage("Sync in progress, please wait...");
				// The dialog is not cancelable, so the interrupt button is the only way to dismiss
				// it while the sync runs.
				syncProgressDialog.setCancelable(false);
				syncProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BackgroundSmsSendService.isRunning = false;
								SendTracksService.isRunning = false;
								BackgroundFileTransferService.isTransferring = false;
								BackgroundFileTransferService.isRunning = false;
								BackgroundFileEditService.isRunning = false;
								WorkManager.getInstance().cancelAllWorkByTag(SyncService.WORK_TAG);
								preferences.putString("syncStartedAtMillis", "");
								dialog.dismiss();
							}
						});
				syncProgressDialog.show();
			} else {
				BackgroundSmsSendService.isRunning = false;
				SendTracksService.isRunning = false;
				BackgroundFileTransferService.isTransferring = false;
				BackgroundFileTransferService.isRunning = false;
				BackgroundFileEditService.isRunning = false;
				WorkManager.getInstance().cancelAllWorkByTag(SyncService.WORK_TAG);
				preferences.putString("syncStartedAtMillis", "");
			}
		}

		// Each new screen starts unsorted and with no action filter.
		preferences.putString("actionsHistoriesSortOrder", "false");
		preferences.putString("workActionName", "");

		// Clear the previously selected action ids
		WorkActivity.selectedActionIds.clear();

		final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(hostActivity,
				in.dorsanex.effortplus.R.style.BottomSheetDialogTheme);
		// The activity passes itself as both criteria listeners.
		actionListener = this;
		workActionListener = this;

		statusCompletedLabel = "Completed";
		inProgressStatus = "In Progress";
		statusYetToStartLabel = "Yet to Start";
		statusOverdueLabel = "Overdue";
		statusRejectedLabel = "Rejected";

		dateOnlyFormat = AppUtils.getDateOnlyFormat(context);
		dateFormat = AppUtils.getDateFormat(context);
		formHelper = FormSpecRepository.getInstance(context);
		customerRepository = FormRepository.getInstance(context);
		workRepository = WorkRepository.getInstance(context);
		accessRules = DataSync.getInstance(context);
		actionSpecDao = ActionSpecDao.getInstance(context);
		statusHistoryRepository = WorkStatusHistoryRepository.getInstance(context);
		messageRepository = MessageRepository.getInstance(context);
		nextWorkRepository = DependencyRule.getInstance(context);
		actionRuleEngine = ActionRuleEvaluator.getInstance(context);
		actionStore = WorkStatusRepository.getInstance(context);
		reminderRepository = ReminderRepository.getInstance(context);
		workStatusDao = WorkStatusDao.getInstance(context);
		actionRecordRepository = ActionRecordRepository.getInstance(context);
		formDataStore = FormDataStore.getInstance(context);
		formSettings = FormSettings.getInstance(context);
		fieldValueRepository = FieldValueRepository.getInstance(context);
		employeeHelper = EmployeeHelper.getInstance(context);
		entryRepository = EntryRepository.getInstance(context);
		workAssignmentRules = WorkAssignmentRules.getInstance(context);
		workFieldRepository = WorkFieldRepository.getInstance(context);
		catalogRepository = CatalogRepository.getInstance(context);
		entityRepository = EntityRepository.getInstance(context);
		SettingsCache.getInstance(context);
		listItemRepository = ListItemRepository.getInstance(context);
		templateRepository = TemplateRepository.getInstance(context);
		listRepository = ListRepository.getInstance(context);
		formSectionRepository = FormSectionRepository.getInstance(context);
		approvalRepository = ApprovalRepository.getInstance(context);
		actionTimerRepository = ActionTimerRepository.getInstance(context);
		invitationDao = InvitationDao.getInstance(context);
		routeRepository = RouteRepository.getInstance(context);

		WorkTracker.getInstance(context);

		formSpecRepository = FormSpecRepository.getInstance(context);
		subTaskDao = SubTaskDao.getInstance(context);

		final TextView workDetailHeaderView = (TextView) this.findViewById(in.dorsanex.effortplus.R.id.workDetailheader);
		setTextThemeColor(workDetailHeaderView);
		preferences.getString("label_work_singular", "Work");

		final TextView actionHeaderView = (TextView) this.findViewById(in.dorsanex.effortplus.R.id.actionHeader);
		setTextThemeColor(actionHeaderView);

		final TextView headingTextView = (TextView) findViewById(in.dorsanex.effortplus.R.id.headingWorkAttachmentsForms);
		setCustomTheme(headingTextView);

		dateView = (TextView) this.findViewById(in.dorsanex.effortplus.R.id.pendingWorkSync);
		this.pendingWorkFieldView = (TextView) this.findViewById(in.dorsanex.effortplus.R.id.pendingWorkField);

		// Determine if check-in is enforced for work
		checkInSwitchAllowed = preferences.getBoolean("enforceWorkCheckIn", false);

		workLabel = preferences.getString("label_work_singular", "Work");
		preferences.getString("label_work_plural", "Works");
		formLabelName = preferences.getString("label_form_singular", "Form");

		this.detailsContainer = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.statusInfoLayout);
		this.rejectedLayout = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.rejectedLayout);
		this.rejectedStatusTextView = (TextView) findViewById(in.dorsanex.effortplus.R.id.rejectedStatusView);
		this.addSubtaskButton = (Button) findViewById(in.dorsanex.effortplus.R.id.addsubtask);

		setButtonTextTheme(addSubtaskButton);

		this.viewButtonsLayout = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.workActionLayout);
		this.actionsLayout = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.invitationActionLayout);
		this.acceptButton = (Button) findViewById(in.dorsanex.effortplus.R.id.acceptInvitation);
		this.rejectButton = (Button) findViewById(in.dorsanex.effortplus.R.id.rejectInvitation);
		setButtonTextTheme(acceptButton);
		setButtonTextTheme(rejectButton);
		this.actionsLayout.setVisibility(View.GONE);
		this.checkInLayout2 = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.curCheckinTimeLayout);
		this.checkInLayout3 = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.curCheckinLocationLayout);
		this.checkInLayout = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.curCheckouttimeLayout);
		this.actionsContainer = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.curCheckoutLocationLayout);
		this.checkInTimeTextView = (TextView) findViewById(in.dorsanex.effortplus.R.id.curCheckintimeTextView);
		this.checkInLocationTextView = (TextView) findViewById(in.dorsanex.effortplus.R.id.curCheckinLocationTextView);
		this.checkOutTimeTextView = (TextView) findViewById(in.dorsanex.effortplus.R.id.curCheckouttimeTextView);
		this.checkOutLocationTextView = (TextView) findViewById(in.dorsanex.effortplus.R.id.curCheckoutLocationTextView);
		this.checkInSwitch = (SwitchCompat) findViewById(in.dorsanex.effortplus.R.id.workCheckInCheckOut);
		this.checkInLabel = (TextView) findViewById(in.dorsanex.effortplus.R.id.workCheckInText);
		this.actionButtonsPanel = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.workActionInvitationsLayout);
		this.buttonLayout = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.quickLinksLayout);
		this.quickLinksView = findViewById(in.dorsanex.effortplus.R.id.quickLinksViewId);
		this.actionsContainer2 = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.work_bottom_actions_layout);

		drawerLayout = (DrawerLayout) findViewById(in.dorsanex.effortplus.R.id.drawerLayout);

		this.historyList = (RecyclerView) findViewById(in.dorsanex.effortplus.R.id.toolsRecyclerView);
		this.progressBar = (ProgressBar) findViewById(in.dorsanex.effortplus.R.id.toolsLoadingProgressBar);
		this.progressBar2 = (ProgressBar) findViewById(in.dorsanex.effortplus.R.id.tool_sync_progress_spinner);
		this.syncImageView = (ImageView) findViewById(in.dorsanex.effortplus.R.id.sync_image_view);
		// Tapping the sync icon starts a manual sync and logs the event.
		this.syncImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSyncing(true);
				AppUtils.logEvent(WorkActivity.this.getApplicationContext(), "WorkActSyncIV", "ManualSync");
			}
		});
		dateTimeFormat = AppUtils.getDateTimeFormat(context);
		// A first launch reads the ids and flags from the intent; a recreated instance reads them
		// from the saved bundle. Missing ids default to 0, which the check below treats as a new
		// work. isPerformForce is only set from the intent, so it is false after recreation.
		if (savedInstanceState == null) {
			currentWorkId = getIntent().getLongExtra("_id", 0L);
			remoteWorkId = getIntent().getLongExtra("remote_id", 0L);
			workSpecId = getIntent().getLongExtra("workSpecId", 0L);
			editModeEnabled = getIntent().getBooleanExtra("editMode", false);
			isPerformForce = getIntent().getBooleanExtra("start_action_required", false);
			parentWorkRemoteId = getIntent().getLongExtra("parentWorkRemoteId", 0L);
			subTaskRemoteId = getIntent().getLongExtra("subTaskRemoteId", 0L);
			parentWorkSpecId = getIntent().getLongExtra("parentWorkSpecId", 0L);
			parentWorkLocalId = getIntent().getLongExtra("parentWorkLocalId", 0L);
			assignedToId = getIntent().getLongExtra("assignedToId", 0L);
		} else {
			currentWorkId = savedInstanceState.getLong("localWorkId");
			workSpecId = savedInstanceState.getLong("workSpecId");
			remoteWorkId = savedInstanceState.getLong("remoteWorkId", 0L);
			editModeEnabled = savedInstanceState.getBoolean("editMode");
			// The restored work objects skip the database load below, because currentWork is only
			// fetched when it is still null.
			loadedWork = (Work) savedInstanceState.getSerializable("originalWork");
			currentWork = (Work) savedInstanceState.getSerializable("currentWork");
			parentWorkSpecId = savedInstanceState.getLong("parentWorkSpecId");
			parentWorkRemoteId = savedInstanceState.getLong("parentWorkRemoteId");
			assignedToId = savedInstanceState.getLong("assignedToId");
			subTaskRemoteId = savedInstanceState.getLong("subTaskRemoteId");
			// parentWorkLocalId is always taken from the intent, even when the other ids come from
			// the saved bundle.
			parentWorkLocalId = getIntent().getLongExtra("parentWorkLocalId", 0L);
		}

		this.sortOrderSwitch = (SwitchCompat) this.findViewById(in.dorsanex.effortplus.R.id.toggle);

		// This depends on workSpecId, so it must come after the id is read from the intent or the
		// saved bundle.
		this.actionFlowEnabled = accessRules.isActionFlow(this.workSpecId);

		this.actionSpecHelper = ActionSpecHelper.getInstance(this.getApplicationContext());

		parentRecyclerView = (RecyclerView) findViewById(in.dorsanex.effortplus.R.id.parentRecyclerView);
		this.rejectedFormTextView = (TextView) findViewById(in.dorsanex.effortplus.R.id.rejectedFormViewTv);

		this.loadingLoader = (ProgressBar) findViewById(in.dorsanex.effortplus.R.id.progress_spinner);
		loadingLoader.setVisibility(View.GONE);

		this.collapsingToolbar =
				(CollapsingToolbarLayout) this.findViewById(in.dorsanex.effortplus.R.id.collapsing_toolbar);
		collapsingToolbar.setExpandedTitleColor(getResources().getColor(in.dorsanex.effortplus.R.color.transparent));

		// The expanded title colour is transparent, so this placeholder title is visible only once
		// the toolbar collapses.
		collapsingToolbar.setTitle("Title");
		this.durationView = (TextView) findViewById(in.dorsanex.effortplus.R.id.fromTimeTextView);
		this.titleText2 = (TextView) findViewById(in.dorsanex.effortplus.R.id.acceptedOrRejectedTv);

		titleText2.setVisibility(View.GONE);
		this.indicatorImage = (ImageView) findViewById(in.dorsanex.effortplus.R.id.indicatorView);

		completeTimeTextView = (TextView) findViewById(in.dorsanex.effortplus.R.id.completeTimeTextView);
		employeeTextView = (TextView) findViewById(in.dorsanex.effortplus.R.id.empTextView);
		mainLayout = (RelativeLayout) this.findViewById(in.dorsanex.effortplus.R.id.workResId);
		this.addAttachmentLayout = (LinearLayout) findViewById(in.dorsanex.effortplus.R.id.add_Attachment_Layout_Checklist);

		this.refreshPending = false;
		this.globalSearchEnabled = getIntent().getBooleanExtra("globalSearchEnabled", false);
		this.fromDraftItems = getIntent().getBooleanExtra("isFromDraftItems", false);

		// With no spec id, or no spec found, checkInEnabled stays false, so the check-in switch is
		// hidden further down.
		if (this.workSpecId != 0) {
			FormDefinition workAction = accessRules.getWorkSpec(this.workSpecId);
			if (workAction != null) {
				this.titleText = workAction.getName();
				this.checkInEnabled = workAction.isCheckInEnabled();
				this.currentWorkAction = workAction;
			}
		}
		// With no local id, and an intent that is not a remote-id search, a new work row is
		// inserted at once. It is marked dirty, local-only, not deleted and editable, and edit
		// mode is forced on. currentWorkId is read back from the row after insertWork, so every
		// later lookup uses the new row.
		if (currentWorkId == 0 && !"action_search_by_remote_work_id".equalsIgnoreCase(getIntent().getAction())) {
			Work work = new Work();
			work.setDirty(Boolean.TRUE);
			work.setWorkSpecId(workSpecId);
			work.setLocalOnly(Boolean.TRUE);
			work.setDeleted(Boolean.FALSE);
			work.setEditable(Boolean.TRUE);
			work.setEmployeeId(preferences.getValue("employeeId"));
			work.setName(accessRules.getWorkSpecName(workSpecId));
			workRepository.insertWork(work, null, false);
			currentWorkId = work.getLocalId();
			editModeEnabled = true;
		}

		this.formEntries = formDataStore.getEntries(workSpecId, "2");

		// Load from the database only when no work was restored from the saved bundle.
		if (this.currentWork == null) {
			this.currentWork = workRepository.getWork(this.currentWorkId);
		}

		setupToggles();

		this.workStatusEntries = formDataStore.getStatusEntries(workSpecId, "3");
		loadStatusNames();
		this.acceptedActions = this.formDataStore.getEntries(workSpecId, "1");

		// When accepted entries exist, the status layout is hidden and its reference dropped, so
		// statusText and the created-by and modified-by views stay null. That is why every later
		// use of createdByLayout and modifiedByLayout is null-checked.
		if (this.acceptedActions != null) {
			if (statusLayout != null) {
				this.statusLayout.setVisibility(View.GONE);
				statusLayout = null;
			}
			for (FormEntry acceptedEntry : acceptedActions) {
				addFormEntryRow(acceptedEntry);
			}
		} else {
			this.statusLayout = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.statusLayout);
			this.statusLayout.setVisibility(View.VISIBLE);

			this.statusText = (TextView) this.statusLayout.findViewById(in.dorsanex.effortplus.R.id.curStatusTextView);
			this.createdByLayout = (LinearLayout) this.statusLayout.findViewById(in.dorsanex.effortplus.R.id.createByLayout);
			this.modifiedByLayout = (LinearLayout) this.statusLayout.findViewById(in.dorsanex.effortplus.R.id.modifiedByLayout);
			this.createdByView = (TextView) this.statusLayout.findViewById(in.dorsanex.effortplus.R.id.createdByTextView);
			this.modifiedByView = (TextView) this.statusLayout.findViewById(in.dorsanex.effortplus.R.id.modifiedByTextView);
		}
		workDetailHeaderView.setText(workRepository.getWorkLabel(Long.valueOf(currentWorkId)) + " details");

		this.detailsFragment = (WorkDetailsFragment) getSupportFragmentManager().findFragmentById(in.dorsanex.effortplus.R.id.workDetailsFragment);
		this.workEditFragment = (WorkEditFragment) getSupportFragmentManager().findFragmentById(in.dorsanex.effortplus.R.id.workEditFragment);
		this.historyFragment = (WorkHistoryFragment) getSupportFragmentManager().findFragmentById(in.dorsanex.effortplus.R.id.workHistoryFragment);
		this.attachmentsFragment = (WorkAttachmentsFragment) getSupportFragmentManager().findFragmentById(in.dorsanex.effortplus.R.id.workAttachmentsFragment);

		this.headerCompletedActions = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.headerCompletedActions);
		this.sortByActionImage = (ImageView) this.findViewById(in.dorsanex.effortplus.R.id.sortByActionName);
		this.completedActionsPanel = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.expandCompletedActions);
		this.completedActionsArrow = (ImageView) this.headerCompletedActions.findViewById(in.dorsanex.effortplus.R.id.collapseExpandCompletedAcivitiesImg);
		this.attachmentsSection = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.headerAttachMent);
		this.attachmentsLayout = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.expandAttachments);
		this.attachmentsToggle = (ImageView) this.attachmentsSection.findViewById(in.dorsanex.effortplus.R.id.collapseExpandAttachmentImg);
		this.actionsContainer3 = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.headerSubTasks);
		this.historyContainer = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.expandSubTasks);
		this.invitationLayout = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.expandWorkActionInvitations);
		this.actionLayout = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.headerWorkActionInvitations);
		this.actionsLayout3 = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.headerQuickLinks);
		this.quickLinksPanel = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.expandQuickLinks);
		this.invitationsDivider = this.findViewById(in.dorsanex.effortplus.R.id.actionInvitationViewId);
		this.subTasksToggle = (ImageView) this.actionsContainer3.findViewById(in.dorsanex.effortplus.R.id.collapseExpandWorkSubTasksImg);
		this.workDetailsHeader = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.headerWorkDetails);
		this.attachmentsContainer = (LinearLayout) this.findViewById(in.dorsanex.effortplus.R.id.expandWorkDetails);
		this.workDetailsToggle = (ImageView) this.workDetailsHeader.findViewById(in.dorsanex.effortplus.R.id.collapseExpandWorkdetailsImg);

		this.attachmentsTextView = (TextView) this.findViewById(in.dorsanex.effortplus.R.id.attachemntsTV);
		setTextThemeColor(attachmentsTextView);

		// Section lists and the toolbar are set up before the loader is shown and the details task
		// starts. The task receives the id as a string.
		loadWorkItems();
		loadSubTasks();

		setupToolbar();

		loadingLoader.setVisibility(View.VISIBLE);
		new FetchWorkDetailsTask(savedInstanceState).execute(new String[] { "" + currentWorkId });

		// This is checked again because the first load may have found no row. currentWork can
		// still be null past this point, and the code below checks for that.
		if (this.currentWork == null) {
			this.currentWork = workRepository.getWork(this.currentWorkId);
		}

		final List<Invitation> invitationList = invitationDao.getInvitations(currentWorkId);
		final List<Invitation> workStatusList = invitationDao.getActionInvitations(currentWork);

		boolean isInvitation;
		String customMessage = " Invitations?";
		// This counts as a pending invitation only when the invitation status is 1 and the pending
		// flag is true. Both are boxed values, so each is null-checked before unboxing.
		if (currentWork != null && currentWork.getInvitationStatus() != null && currentWork.getInvitationStatus().intValue() == 1
				&& currentWork.isInvitationPending() != null && currentWork.isInvitationPending()) {
			checkInPending = true;
			actionsContainer2.setVisibility(View.VISIBLE);
			isInvitation = true;
		} else if (workStatusList != null && workStatusList.size() > 0) {
			isInvitation = false;
			acceptButton.setText("Accept action");
			rejectButton.setText("Reject action");
			actionsContainer2.setVisibility(View.VISIBLE);
		} else {
			isInvitation = true;
		}
		// The confirmation text takes the plural form when there is more than one action
		// invitation. For example, 2 gives "...accept the following action Invitations?" and 1
		// gives "... action Invitation?". The leading space in customMessage is what separates the
		// two words.
		String message = isInvitation ? "Are you sure you want to accept this Invitation?"
				: "Are you sure you want to accept the following action" + ((workStatusList != null && workStatusList.size() > 1) ? customMessage : " Invitation?");
		final String message2 = message;

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The work is read again when the button is clicked. If its row is gone by then,
				// the dialog is not shown and only a toast appears.
				Work work = workRepository.getWork(currentWork.getWorkId());
				if (work != null) {
					showInvitationDialog(workStatusList, message2, true);
				} else {
					Toast.makeText(getApplicationContext(), "Some one rejected or accepted the work So you can't perform", Toast.LENGTH_LONG).show();
				}
			}
		});

		WorkStatus status = null;
		if (currentWork != null) {
			status = actionStore.getStatus(currentWork.getWorkId());
		}
		// The check-in switch stays visible only when check-in is enabled for the spec, the status
		// is missing or not closed, and the work is not completed. A null isClosed counts as not
		// closed.
		if ((status == null || status.isClosed() == null || !status.isClosed()) && checkInEnabled) {
			if ((currentWork != null && currentWork.isCompleted() != null && currentWork.isCompleted())) {
				checkInSwitch.setVisibility(View.GONE);
				checkInLabel.setVisibility(View.GONE);
			}
		} else {
			checkInSwitch.setVisibility(View.GONE);
			checkInLabel.setVisibility(View.GONE);
		}

		message = isInvitation ? "Are you sure you want to reject this Invitation?"
				: "Are you sure you want to reject the following action" + ((invitationList == null || invitationList.size() <= 1) ? " Invitation?" : customMessage);
		final String message3 = message;
		rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Work work = workRepository.getWork(currentWork.getWorkId());
				if (work != null) {
					showInvitationDialog(workStatusList, message3, false);
				} else {
					Toast.makeText(getApplicationContext(), "Some one rejected or accepted the work So you can't perform", Toast.LENGTH_LONG).show();
				}
			}
		});

		// The listener is detached before every programmatic setChecked and reattached after.
		// Otherwise onCheckedChanged on this activity would fire for the preset state and act as
		// if the user had toggled check-in.
		checkInSwitch.setOnCheckedChangeListener(null);
		checkInSwitch.setChecked(false);
		checkInLabel.setText(in.dorsanex.effortplus.R.string.check_in);
		checkInSwitch.setOnCheckedChangeListener(this);

		// The switch starts checked, labelled check-out, only when the stored checkInWork value
		// matches this work and the id is non-zero. Every other path leaves it unchecked and
		// labelled check-in.
		if (AppUtils.isCheckedInWork(currentWorkId, preferences.getValue("checkInWork"))) {
			if (currentWorkId != 0) {
				checkInSwitch.setOnCheckedChangeListener(null);
				checkInSwitch.setChecked(true);
				checkInLabel.setText(in.dorsanex.effortplus.R.string.check_out);
				checkInSwitch.setOnCheckedChangeListener(this);
			} else {
				checkInSwitch.setOnCheckedChangeListener(null);
				checkInSwitch.setChecked(false);
				checkInLabel.setText(in.dorsanex.effortplus.R.string.check_in);
				checkInSwitch.setOnCheckedChangeListener(this);
			}
		} else {
			checkInSwitch.setOnCheckedChangeListener(null);
			checkInSwitch.setChecked(false);
			checkInLabel.setText(in.dorsanex.effortplus.R.string.check_in);
			checkInSwitch.setOnCheckedChangeListener(this);
		}

		// Pending sync details come from two form fields, checked in order, and the first one
		// found wins. Only the second also loads the check-in time. In both cases the field's
		// value and updated time are kept and hasPendingSync is set.
		if (currentWorkId != 0 && currentWork != null) {
			Long formId = currentWork.getFormId();
			if (formId != null) {
				FieldValue2 pendingCompleteEntry = fieldValueRepository.getFieldValue(formId, "1bdf52d8-51b2-4ef6-9fd4-66cb5cf5e910");
				if (pendingCompleteEntry != null) {
					pendingSyncStatusText = pendingCompleteEntry.getValue();
					lastCheckInTime = pendingCompleteEntry.getUpdatedTime();
					hasPendingSync = true;
				} else {
					FieldValue2 pendingIncompleteEntry = fieldValueRepository.getFieldValue(formId, "2c5c12fd-b6e0-41c9-ab25-c18079a8e456");
					if (pendingIncompleteEntry != null) {
						checkInTime = workRepository.getCheckInTime(currentWorkId);
						pendingSyncStatusText = pendingIncompleteEntry.getValue();
						lastCheckInTime = pendingIncompleteEntry.getUpdatedTime();
						hasPendingSync = true;
					}
				}
			}
		}

		Long createdById = currentWork == null ? null : currentWork.getCreatedBy();
		if (createdById != null) {
			String createdByName = employeeHelper.getEmployeeName(createdById);
			if (createdByLayout != null) {
				createdByLayout.setVisibility(View.VISIBLE);
				createdByView.setText(createdByName);
			}
		} else {
			if (createdByLayout != null) {
				createdByLayout.setVisibility(View.GONE);
			}
		}

		Long modifiedById = currentWork == null ? null : currentWork.getModifiedBy();
		if (modifiedById != null) {
			String modifiedByName = employeeHelper.getEmployeeName(modifiedById);
			if (modifiedByLayout != null) {
				modifiedByLayout.setVisibility(View.VISIBLE);
				modifiedByView.setText(modifiedByName);
			}
		} else {
			if (modifiedByLayout != null) {
				modifiedByLayout.setVisibility(View.GONE);
			}
		}

		// The unsynced-status message is set only while the view is hidden, so any text already
		// shown there is not overwritten.
		if (dateView.getVisibility() == View.GONE) {
			if (status != null && status.isUnsynced()) {
				dateView.setVisibility(View.VISIBLE);
				dateView.setText(" Work cannot be synced as status is not yet synced");
			}
		}

		// Keep the stored pending flags in line with the ones computed from the work
		if (currentWork != null) {
			boolean accessPatternChecked = workRepository.isActionsPending(currentWork.getWorkId());
			boolean accessPattern = currentWork.hasActionsPending(null, currentWork);
			if (!TextUtils.equals("" + accessPatternChecked, "" + accessPattern)) {
				workRepository.updateActionsPending(accessRules, workSpecId, currentWork);
			}

			boolean syncRulesChecked = workRepository.isSubTasksPending(currentWork.getWorkId());
			boolean syncRules = currentWork.hasSubTasksPending(null, currentWork);
			if (!TextUtils.equals("" + syncRulesChecked, "" + syncRules)) {
				workRepository.updateSubTasksPending(accessRules, workSpecId, currentWork);
			}
		}

		// Auto-completion of a status. This happens only for a work that is not rejected whose
		// status is not yet completed and carries an action id. If that action is final by either
		// check and its action spec is not manual, the status is marked completed, dirty and not
		// deleted, stamped with the current time, and saved. A manual final action, or a missing
		// action spec, leaves the status untouched.
		if (currentWork != null && !currentWork.isRejected()) {
			if (status != null) {
				if (!status.isCompleted() && status.getActionId() != null) {
					boolean isFinalAction = actionSpecDao.isFinalAction(workSpecId, status.getActionId().longValue())
							|| AppUtils.isFinalAction(getApplicationContext(), status.getActionId(), status.getActionSpecId());
					FormRecord2 buttonSpec = customerRepository.getActionSpec(status.getActionSpecId());
					if (buttonSpec != null) {
						boolean isManual = buttonSpec.isManual();
						if (!isManual && isFinalAction) {
							status.setCompleted(Boolean.TRUE);
							status.setActionName(buttonSpec.getName());
							status.setDirty(Boolean.TRUE);
							status.setDeleted(Boolean.FALSE);
							status.setModifiedTime(new Date());
							actionStore.update(status, null);
						}
					}
				}
			}
		}

		// An absent caller extra becomes "", so callerName is never null.
		callerName = getIntent().getStringExtra("myParentActivity") == null ? "" : getIntent().getStringExtra("myParentActivity");

		sortOrderSwitch.setVisibility(View.VISIBLE);
		sortByActionImage.setVisibility(View.VISIBLE);

		// Without action flow, the sort and filter controls are hidden, the checklist attachment
		// row is shown, and the header is retitled. The details and attachment sections start
		// collapsed with expand icons.
		if (actionFlowEnabled) {
			actionsContainer2.setVisibility(View.VISIBLE);
		} else {
			sortOrderSwitch.setVisibility(View.GONE);
			sortByActionImage.setVisibility(View.GONE);
			this.addAttachmentLayout.setVisibility(View.VISIBLE);
			actionHeaderView.setText("Checklist Flow");
			attachmentsContainer.setVisibility(View.GONE);
			workDetailsToggle.setImageResource(in.dorsanex.effortplus.R.drawable.ic_navigation_expand_inverse);
			attachmentsLayout.setVisibility(View.GONE);
			attachmentsToggle.setImageResource(in.dorsanex.effortplus.R.drawable.ic_navigation_expand_inverse);
		}

		// A cancelled work hides check-in whatever the earlier checks decided.
		if (currentWork != null && currentWork.isCancelled()) {
			checkInSwitch.setVisibility(View.GONE);
			checkInLabel.setVisibility(View.GONE);
		}

		// The history drawer is unlocked only in view mode, and only when canShowHistory allows
		// it; otherwise it is locked closed. The drawer indicator is turned off and replaced by a
		// back arrow that calls onBackPressed, so the drawer opens only by swipe. If any step
		// throws, the rest of the toggle setup is skipped and the screen carries on without it.
		if (!this.editModeEnabled && this.canShowHistory()) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			try {
				Toolbar toolbar = (Toolbar) findViewById(in.dorsanex.effortplus.R.id.toolbar1);
				if (toolbar != null) {
					toolbar.setNavigationIcon(null);
					setSupportActionBar(toolbar);
				}

				this.drawerToggle = new ActionBarDrawerToggle(
						this,
						drawerLayout,
						toolbar,
						in.dorsanex.effortplus.R.string.open_drawer,
						in.dorsanex.effortplus.R.string.close_drawer) {
					@Override
					public void onDrawerOpened(View drawerView) {
						// The history list is built each time the drawer opens and the adapter is
						// reset when it closes.
						setupHistoryList();
					}

					@Override
					public void onDrawerClosed(View drawerView) {
						cursorAdapter.reset();
					}
				};

				drawerLayout.setDrawerListener(drawerToggle);
				drawerToggle.syncState();

				drawerToggle.setHomeAsUpIndicator(in.dorsanex.effortplus.R.drawable.back_arrow);
				drawerToggle.setDrawerIndicatorEnabled(false);
				drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

			} catch (Exception e) {
			}

		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		// The switch state is set before its listener is attached, so restoring it does not
		// rewrite the preference or refilter.
		boolean isChecked = preferences.getBoolean("actionsHistoriesSortOrder", false);
		sortOrderSwitch.setChecked(isChecked);
		this.sortOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle stores the new order as a string and reapplies the current filter
				// state.
				sortOrderSwitch.setChecked(isChecked);
				preferences.putString("actionsHistoriesSortOrder", String.valueOf(isChecked));
				filterReceiverOn(FilterStateProvider.getInstance(getApplicationContext()).getState());
			}
		});

		// One bottom sheet is built in onCreate and reused for every tap. Its content view is
		// inflated anew each time it opens.
		final BottomSheetDialog bottomSheetDialogFinal = bottomSheetDialog;
		sortByActionImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (bottomSheetDialogFinal != null && bottomSheetDialogFinal.isShowing()) {
					bottomSheetDialogFinal.dismiss();
				}

				// inflate bottom sheet layout
				LayoutInflater inflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View sheetView = inflater.inflate(in.dorsanex.effortplus.R.layout.list_of_actions_bottom_sheet, null);
				bottomSheetDialogFinal.setContentView(sheetView);

				RecyclerView recyclerViewMulti = (RecyclerView) sheetView.findViewById(in.dorsanex.effortplus.R.id.recyclerViewForMultiSelectionInputHelper);
				Button okButton = (Button) sheetView.findViewById(in.dorsanex.effortplus.R.id.okButton);

				ArrayList<Long> labels = actionSpecDao.getActionIds(workSpecId);
				ActionSelectionAdapter adapter = new ActionSelectionAdapter(hostActivity, labels);
				recyclerViewMulti.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
				recyclerViewMulti.setAdapter(adapter);

				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (bottomSheetDialogFinal != null && bottomSheetDialogFinal.isShowing()) {
							bottomSheetDialogFinal.dismiss();
						}

						// The selected ids are copied into a HashSet and comma-joined, so {12, 7}
						// is stored as "12,7" or "7,12", in no fixed order. An empty selection
						// stores "", and the filter is then reapplied.
						if (WorkActivity.selectedActionIds.size() > 0) {
							Set<Long> set = new HashSet<>(WorkActivity.selectedActionIds);
							preferences.putString("workActionName", TextUtils.join(",", set));
						} else {
							preferences.putString("workActionName", "");
						}
						filterReceiverOn(FilterStateProvider.getInstance(getApplicationContext()).getState());
					}
				});

				// The sheet is shown only if it is not already showing, which avoids a second show
				// call.
				if (bottomSheetDialogFinal != null && !bottomSheetDialogFinal.isShowing()) {
					bottomSheetDialogFinal.show();
				}
			}
		});
	}
}
