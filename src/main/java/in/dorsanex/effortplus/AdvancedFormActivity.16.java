package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionSpecRepository3;
import in.dorsanex.effortplus.y3.CustomEntityRepository;
import in.dorsanex.effortplus.y3.FieldRenderer;
import in.dorsanex.effortplus.y3.FormLockManager;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.BluetoothHelper;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.StageJob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Screen that shows a form for filling, editing or viewing. It also listens for tab selection and
 * filter criteria results.
 */
public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.c_2, CriteriaResultListener {
    /**
     * The constant isFormReady.
     */
    public static boolean isFormReady;
    private Long branchId;
    /**
     * The Jobstate id.
     */
    private Integer jobStateId;
    private String followUpJobName;
    private String followUpWorkName;
    /**
     * The Local activity id.
     */
    private Long activityId;
    /**
     * The Local assigned route id.
     */
    private Long localAssignedRouteId;
    /**
     * The Option Menu
     */
    Menu optionsMenu;
    private StageJob editContext;
    /**
     * The Action spec id.
     */
    private Long actionSpecId;
    private Long editModeId;
    private ActionSpecRepository3 pricingEngine;
    private String actionLabel;
    private AccessRepository formSaver;
    private FormLockManager formFieldsHelper;

    private View quickLinksView;
    private LinearLayout expandQuickLinks;
    private LinearLayout footerLayout;
    private LinearLayout contentLayout;
    private boolean isEditingDraft = false;
    private boolean hasEditedExistingForm = false;
    private ArrayList<FieldMapping> pendingFields = null;
    private boolean hasWorkflow = false;
    private Long jobId;
    private Long customerId;
    private Long customerId2;
    /**
     * Download progress bars, keyed by the id of the field that owns each one.
     */
    HashMap<Long, ProgressBar> progressBars = new HashMap<>();
    /**
     * The Action mode.
     */
    private FormHost.FormType actionMode;
    /**
     * The Form mode.
     */
    private FormHost.FormMode formMode;
    /**
     * The Local form id.
     */
    private Long localFormId;
    /**
     * The Local work id.
     */
    private Long localWorkId;
    private Long pendingFormId;
    private boolean isApprovalPending;
    private boolean allowEdit;
    private boolean                 isDirty2;
    /**
     * The Form spec id.
     */
    private long                    formSpecId;
    private AlertDialog             alertDialog;
    private FormEntryRecord         formDetailsHelper;
    /**
     * The Is from view activities.
     */
    private boolean                 isFromViewActivities;
    private    String                       formKey;
    private FieldRenderer fieldViewStore;
    private LinearLayout            formContainer;
    private Button                  primaryButton;
    private Button                  nextTabButton;
    private Button                  previousTabButton;
    private PreferenceStore            preferences, appPreferences;
    private Boolean cardViewStyle;
    private String                  formName;
    private boolean                 isSyncing;
    private FormHost.FormOptions    approvalOptions;
    /**
     * The Swipe detector.
     */
    private b.j.m.d_2            swipeDetector;
    private boolean                 isFromApproval    = false;
    private String                  action;
    private ConcurrentHashMap<Long, ChildEntry>      formCache2;
    private ArrayList<Dialog>       openDialogs;
    private boolean                 isAutoSave        = false;
    private long                    startTime;
    public static String            autoPopulatedDate;
    Map<String, String> ocrResponse;
    private BluetoothHelper bluetoothHelper;
    private CustomEntityRepository customEntityRepository;
    private ProgressDialog syncWaitDialog;
    private DbSession backgroundTask;
    private SQLiteDatabase      database;
    /**
     * The Form repository.
     */
    private FormRepository formRepository;
    /**
     * The Form spec repository.
     */
    private FormSpecRepository formSpecRepository;

    /**
     * The Check in entity.
     */
    private CustomerTag                  checkInEntity;
    private FilterCriteria activeFilter;
    /**
     * The Check in reason.
     */
    private String                  checkInReason;
    private Boolean                 isForceCheckIn;
    /**
     * The Check in location.
     */
    private Location                checkInLocation;
    /**
     * The Check in action mode.
     */
    private FormHost.FormType            checkInActionMode;
    /**
     * The Check in form spec id.
     */
    private Long                       checkInFormSpecId;

    boolean isActionLocked;
    private Handler uiHandler;

    private DownloadCompleteReceiver downloadReceiver;
    private boolean isActionForm;

    private Context context;
    CriteriaResultListener listener;
    private long lastClickTime;
    private View anchorView;
    private boolean isDraft;
    private boolean isSaving;
    private boolean requiresOnline;
    private boolean fieldViewEnabled;
    private boolean markedAsFavorite;

    /**
     * These three statics are reset in onCreate and shared by all open form screens.
     */
    public static StringBuilder warningMessage;
    public static int activeFormCount;
    public static int blockingWarningCount;

    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The wait dialog is dismissed only on the SYNC_DONE action and only if it is
                // still showing. Any exception while dismissing is swallowed.
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) && syncWaitDialog != null
                        && syncWaitDialog.isShowing()) {
                    syncWaitDialog.dismiss();
                    syncWaitDialog = null;
                }
            } catch (Exception e) {
            }
        }
    }

    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a "percentage" extra are ignored. A missing "fieldSpecId" is read
            // as 0.
            if (intent.getAction().equalsIgnoreCase("download_progress") && intent.hasExtra("percentage"))
                updateDownloadProgress(intent.getExtras().getLong("fieldSpecId"), intent.getExtras().getInt("percentage"));
        }
    }

    public void onApproveWorkflowButtonClick(View view) {
        this.performWorkflowAction(1L, false);
    }

    @Override
    public void onBackPressed() {
        // enable the save menu item again
        if (optionsMenu != null) {
            if (optionsMenu.findItem(R.id.saveForm) != null)
                optionsMenu.findItem(R.id.saveForm).setEnabled(true);
        }

        String      s       = "";
        String      negative, positive;
        if (AppUtils.isKioskMode(getApplicationContext())) {
            s = "App will be closed if you discard the form";

            negative = "CANCEL";
            positive = "OK";
        } else {
            s = "Do you want to save your changes? ";

            negative = "DISCARD";
            positive = "SAVE";

        }

        // Only EDIT mode asks before leaving; every other mode goes straight back.
        if (this.formMode == FormMode.EDIT) {
            final androidx.appcompat.app.d_2.a_2   builder         = new androidx.appcompat.app.d_2.a_2(this);
            builder.p("Confirmation");
            builder.g(s);

            // Named so that its simple name can be logged with the save event
            class SaveChangesClickListener implements DialogInterface.OnClickListener {@Override
                public void onClick(final DialogInterface dialog, final int which) {
                // In kiosk mode the positive button is "OK" and closes the whole app.
                // finishAffinity needs API 16 (JELLY_BEAN); System.exit follows it either way.
                if (AppUtils.isKioskMode(getApplicationContext())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    }
                    System.exit(0);
                } else {
                    AppUtils.logEvent("menuActionClick", "save", "From form", SaveChangesClickListener.class.getSimpleName());
                    if (AppUtils.isSyncInProgress(context)) {
                        // While a sync is running the save dialog is not shown. Either a wait
                        // dialog is shown or the sync flags are reset, and in both cases the user
                        // has to tap save again.
                        if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
                            // The dialog is reused while it exists; SyncDoneReceiver nulls it
                            // after dismissing, so the next wait builds a new one.
                            if (syncWaitDialog == null) {
                                syncWaitDialog = new ProgressDialog(context);
                            }
                            syncWaitDialog.setMessage("Sync in progress, please try again.");
                            syncWaitDialog.setCancelable(false);
                            // Unlike the wait dialog in onCreate, this button only dismisses and
                            // does not reset the sync flags.
                            syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            syncWaitDialog.show();
                        } else {
                            resetSyncFlags();
                        }
                    } else {
                        AdvancedFormActivity.this.showSaveOptionsDialog();
                        setResult(RESULT_CANCELED);
                    }
                }
            }}

            builder.m(positive, new SaveChangesClickListener());

            builder.j(negative, new DialogInterface.OnClickListener() {@Override
                public void onClick(final DialogInterface dialog, final int which) {
                if (AppUtils.isKioskMode(getApplicationContext())) {

                    dialog.cancel();
                } else {
                    dialog.cancel();
                    setResult(RESULT_CANCELED);
                    // Discarding must turn sync back on, since onCreate turned it off.
                    SyncService.syncEnabled = true;
                    finish();
                }
            }});
            final Dialog dialog = builder.a();
            // The user has to pick one of the buttons; tapping outside does nothing.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        else {
            // Sync is re-enabled here too, because only EDIT mode asks for confirmation before
            // leaving.
            SyncService.syncEnabled = true;
            super.onBackPressed();
        }

    }

    public void onCancelWorkflowButtonClick(View view) {
        this.performWorkflowAction(3L, false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Integer fieldId =
                (Integer) group.getTag(in.dorsanex.effortplus.R.id.tag_view_id);
        // Radio groups without a field id tag are ignored.
        if (fieldId == null) {
            return;
        }
        FormEntity entity =
                FormEntity.load(database, fieldId);
        FieldHandlerFactory.create(this, this, entity
                ).onRadioChanged(group);
        onFieldChanged(entity);
    }

    @Override
    public void onClick(View v) {
        // Ignore a repeated click on the same view within a second
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // A second click on the same view within 1000 ms is ignored, so a double tap does not
        // validate, download or navigate twice. A click on a different view is never debounced.
        if ((elapsedRealtime - lastClickTime) < 1000 && anchorView != null && anchorView == v) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        anchorView = v;
        if (isInEditMode()) {
            this.openFocusedField();
        }

        if (primaryButton == v) {
            this.validateForm();

        } else if (nextTabButton == v) {
            this.goToNextTab(v);

        } else if (previousTabButton == v) {
            this.goToPreviousTab(v);

        } else {
            FormEntity entity = FormEntity.load(database, (Integer) v.getTag(in.dorsanex.effortplus.R.id.tag_view_id));
            // A click on a view whose field entity cannot be loaded is dropped.
            if (entity == null) {
                return;
            }
            FormFieldBase fieldBase =
                    FieldControllerFactory.create(this, this, formContainer, entity
                    );
            // Only buttons on fields of type 33 get the download handling; the "download_button"
            // tag together with a label other than "VIEW" marks a download that has not been
            // started yet.
            if (entity.getType() != null && entity.getType() == 33 && v instanceof Button) {
                if (((String) v.getTag()).equalsIgnoreCase("download_button") && !((Button) v).getText().toString().equalsIgnoreCase("VIEW")) {
                    if (AppUtils.isOnline(getApplicationContext())) {
                        LinearLayout linearLayout = (LinearLayout) v.getParent();
                        LinearLayout layout = (LinearLayout) linearLayout.getParent();
                        // An existing bar tagged with the entity id means a download is already
                        // showing, so a second tap adds no second bar.
                        ProgressBar progressBar = layout.findViewWithTag(entity.getId());
                        if (progressBar == null) {
                            ProgressBar progressView = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                            // The view id is the base view id plus the field type, e.g. base 500
                            // and type 33 give 533.
                            progressView.setId(entity.getBaseViewId() + entity.getType());
                            progressView.setTag(entity.getId());
                            int value                                                              = getResources().getDimensionPixelSize(in.dorsanex.effortplus.R.dimen.login_layout_image_icon_bottom_margin);
                            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(value, value);
                            p.gravity = Gravity.CENTER;

                            // The range is 0 to 100 to match the "percentage" extra carried by the
                            // download progress broadcast.
                            progressView.setMax(100);
                            progressView.setProgress(0);
                            progressView.setIndeterminate(false);
                            progressView.setProgressDrawable(getResources().getDrawable(in.dorsanex.effortplus.R.drawable.download_progressbar));
                            progressView.setVisibility(View.VISIBLE);
                            progressView.setMinimumHeight(value);
                            progressView.setMinimumWidth(value);

                            linearLayout.addView(progressView, p);


                            // Bars are stored by entity id so a later progress update for that
                            // field can find its bar.
                            progressBars.put(entity.getId(), progressView);
                            if (isInEditMode()) {
                                int childCount = linearLayout.getChildCount();
                                for (int i = 0; i < childCount; i++) {
                                    View view = linearLayout.getChildAt(i);
                                    if (view.getTag() != entity.getId()) {
                                        view.setVisibility(View.GONE);
                                    }
                                }
                            }

                            // The tapped download button is hidden once its progress bar is in
                            // place.
                            v.setVisibility(View.GONE);


                        }
                    } else {
                        Toast.makeText(context, "Please check your Internet Connection!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // handleClick runs for every field click, including after the download UI has been set
            // up.
            fieldBase.handleClick(v);

        }
    }


    @Override
    protected void
    onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        EffortApplication.logToDefaultHelper("AdvancedFormActivity", " Form Launch time :" + System.currentTimeMillis());

        // This runs before any of the preference and repository fields below are read.
        initServices();

        // reset isSaving flag
        isSaving = false;

        context = this;
        listener = this;
        // These counters are static and shared by every instance, so each launch starts them again
        // from zero.
        activeFormCount = 0;
        AdvancedFormActivity.blockingWarningCount = 0;
        AdvancedFormActivity.warningMessage = new StringBuilder();
        isFormReady = true;
        formName = this.preferences.getString("label_form_singular", "Form");
        followUpJobName = this.preferences.getString("label_job_singular", "Job");
        followUpWorkName = this.preferences.getString("label_work_singular", "Work");
        // A missing extra gives spec id 0, and that value is passed to every lookup below.
        formSpecId = getIntent().getLongExtra("formSpecId", 0);
        formKey =
                formSpecRepository.getFormKey(
                        formSpecId
                );
        requiresOnline =
                formSpecRepository.requiresOnline(
                        formSpecId
                );
        fieldViewEnabled =
                fieldViewStore.isEnabled(
                        formKey
                );
        this.appPreferences = PreferenceStore.getInstance(context);
        isSyncing = formFieldsHelper.isLocked(formKey);
        this.cardViewStyle =
                this.preferences.getBoolean("cardviewStyleForms", false);
        uiHandler = new Handler();
        ocrResponse = (Map) getIntent().getSerializableExtra("ocr_response");

        // A running background file transfer also triggers the wait dialog, not only a sync.
        if (AppUtils.isSyncInProgress(context) || BackgroundFileTransferService.isTransferInProgress) {
            if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
                if (syncWaitDialog == null) {
                    syncWaitDialog = new ProgressDialog(context);
                }
                syncWaitDialog.setMessage("Sync in progress, please wait...");
                syncWaitDialog.setCancelable(false);
                // Here the interrupt button resets the sync flags before dismissing.
                syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetSyncFlags();
                        dialog.dismiss();
                    }
                });
                syncWaitDialog.show();
            } else {
                resetSyncFlags();
            }
        }

        // Background sync stays disabled while this form is open; each exit path through
        // onBackPressed sets it back to true.
        SyncService.syncEnabled = false;
        this.localFormId = IntentExtras.getLong(getIntent(), "localFormId", 0L);
        customerId2 = IntentExtras.getLong(getIntent(), "localCustomerId", 0L);
        localAssignedRouteId = IntentExtras.getLong(getIntent(), "local_assigned_route_id", 0L);
        activityId = IntentExtras.getLong(getIntent(), "activity_id", 0L);
        jobStateId = IntentExtras.getInteger(getIntent(), "job_state_id", 0);
        editContext = (StageJob) getIntent().getSerializableExtra("stage_job");
        getIntent().getBooleanExtra("is_temporary_job", false);
        isDraft = getIntent().getBooleanExtra("is_forced", false);
        editModeId = IntentExtras.getLong(getIntent(), "reuse_local_form_id", 0L);
        customerId = IntentExtras.getLong(getIntent(), "localCustomEntityId", 0L);
        activeFilter = new FilterCriteria();
        bluetoothHelper = new BluetoothHelper();
        if (getIntent().hasExtra("autoPopulatedDateForReport")) {
            autoPopulatedDate = getIntent().getStringExtra("autoPopulatedDateForReport");
        }
        FormRecord2 formRecordLocalDto = null;
        if (this.localFormId!=null) {
            formRecordLocalDto = this.formRepository.getForm(this.localFormId);
            this.pendingFormId = formRecordLocalDto.getPendingFormId();
            hasEditedExistingForm = true;
        }

        if (AppUtils.isFormTimingSupported()) {
            if (formSpecRepository.getFormSpec(formSpecId).getAutoSave() != null) {
                this.isAutoSave = this.formSpecRepository.getFormSpec(formSpecId).getAutoSave();
            }
            // The null check comes first so formRecordLocalDto is only read when a local form was
            // actually loaded; the auto-save timer starts only for new forms or drafts.
            if (this.localFormId == null || formRecordLocalDto.isDraft()) {
                if (this.isAutoSave) {
                    startTime = System.currentTimeMillis();
                }
            }
        }
        if (savedInstanceState != null) {
            editContext = (StageJob) getIntent().getSerializableExtra("stageJob");
            // After a restore the saved favorite flag wins over the value stored with the form.
            this.markedAsFavorite = savedInstanceState.getBoolean("marked_as_favorite", false);
        } else {
            if (this.localFormId != null) {
                this.markedAsFavorite = formRecordLocalDto.isMarkedAsFavorite();
            }
        }

        localWorkId = IntentExtras.getLong(getIntent(), "localWorkId", 0L);
        if (localWorkId != null) {
            branchId = WorkRepository.getInstance(getApplicationContext())
                    .getBranchId(localWorkId);
        }
        actionSpecId = IntentExtras.getLong(getIntent(), "action_spec_id", 0L);
        allowEdit = getIntent().getBooleanExtra("allowEdit", true);
        isDirty2 = getIntent().getBooleanExtra("isWorkComplete", false);
        formMode = (FormMode) getIntent().getSerializableExtra("mode");
        isActionForm = getIntent().getBooleanExtra("is_from_Approval", false);
        // The workflow flag is looked up only for a non-zero action spec id.
        if(this.actionSpecId!=null && this.actionSpecId!=0) {
            hasWorkflow = this.pricingEngine.getActionSpec(this.actionSpecId).hasWorkflow();
        }
        isActionLocked = this.pricingEngine.isLocked(this.actionSpecId);
        // A stored draft always reopens in EDIT mode, overriding the "mode" extra read just above,
        // so this check has to stay after that read.
        if (formRecordLocalDto != null && formRecordLocalDto.isDraft()) {
            this.isEditingDraft = true;
            this.formMode = FormMode.EDIT;
        }

        this.actionMode = (FormType) getIntent().getSerializableExtra("action_mode");
        this.isFromViewActivities = getIntent().getBooleanExtra("is_from_view_activities", false)
                || getIntent().getBooleanExtra("is_from_route_plan_activities", false);
        this.formDetailsHelper = (FormEntryRecord) getIntent().getSerializableExtra("locationDto");

        // Reading check-in details, if required.
        if (this.actionMode == FormType.OPEN_WORKFLOW_FORM) {
            // The approval options are only present when the form is opened for a workflow action.
            this.approvalOptions =
                    (FormHost.FormOptions) getIntent().getSerializableExtra("approval_options");
            this.isFromApproval = true;
        }

        // The check-in fields stay null unless the form is filled as a check-in.
        if (this.actionMode == FormType.FILL_CHECK_IN_FORM) {
            final Intent data = getIntent();

            data.getLongExtra("localWorkId", 0L);
            checkInEntity =
                    (CustomerTag) data.getSerializableExtra("entity");
            checkInReason = data.getStringExtra("checkInReason");
            isForceCheckIn = data.getBooleanExtra("isForceCheckIn", false);
            checkInLocation = (Location) data.getExtras().getParcelable("location");
            action = data.getStringExtra("action");
            checkInActionMode = (FormType) data.getSerializableExtra("action_mode");
            checkInFormSpecId = data.getLongExtra("formSpecId", 0L);
        }

        // finish() does not return from onCreate, so the rest of this method still runs after the
        // no-internet message; VIEW mode is exempt from the online requirement.
        if ((requiresOnline || isActionLocked) && !AppUtils.isOnline(getApplicationContext())&& formMode != FormMode.VIEW) {
            AppUtils.showNoInternetMessage(this);
            finish();
        }

        formContainer = findViewById(R.id.formLinearLayout);
        primaryButton = findViewById(R.id.refreshButton);
        nextTabButton = findViewById(R.id.nextTabButton);
        previousTabButton = findViewById(R.id.previousTabButton);
        footerLayout = findViewById(R.id.headerQuickLinks);
        expandQuickLinks =findViewById(R.id.expandQuickLinks);
        quickLinksView = findViewById(R.id.quickLinksViewId);
        contentLayout = findViewById(R.id.quickLinksLayout);


        // The primary button appears only in EDIT mode, and its clicks reach validateForm through
        // onClick.
        if (formMode == FormMode.EDIT) {
            styleActionButton(primaryButton);
            primaryButton.setVisibility(View.VISIBLE);
            primaryButton.setOnClickListener(this);
        } else {
            primaryButton.setVisibility(View.GONE);
        }

        findViewById(R.id.workflowLayout)
                .setVisibility(View.GONE);

        formContainer.setShowDividers(
                LinearLayout.SHOW_DIVIDER_MIDDLE);

        // The divider drawable is set only for the non-card style; SHOW_DIVIDER_MIDDLE alone draws
        // nothing without one.
        if (!cardViewStyle) {
            formContainer.setDividerDrawable(
                    getCheckIcon());
        }

        isApprovalPending = this.preferences.getBoolean("inputControlVertical", false);
        setupToolbarAndTabs();

        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the serial default executor.
        new FormDetailsTask(savedInstanceState)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        initDatabase(savedInstanceState);
        updateWorkflowButtons();

        downloadReceiver = new DownloadCompleteReceiver();
        // Quick links are set up only outside EDIT mode.
        if (formMode != FormMode.EDIT) {
            AppUtils.setupQuickLinks(context, expandQuickLinks, footerLayout, contentLayout, quickLinksView, localFormId, null, 1, isFromApproval, formKey,null,null);

        }

        // A swipe goes to the next or previous tab, the same as the tab buttons but with no view
        // passed.
        swipeDetector = new b.j.m.d_2(this, new SwipeCallback() {

            @Override
            public void onSwipeNext() {
               goToNextTab(null);
            }

            @Override
            public void onSwipePrevious() {
                goToPreviousTab(null);
            }
        });

    }
}
