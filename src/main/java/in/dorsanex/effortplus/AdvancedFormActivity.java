package in.dorsanex.effortplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.FormHost.FormMode;
import in.dorsanex.effortplus.FormHost.FormOptions;
import in.dorsanex.effortplus.FormHost.FormType;
import in.dorsanex.effortplus.dao.WorkflowStatusStore;
import in.dorsanex.effortplus.data.EntityFieldRepository;
import in.dorsanex.effortplus.data.EntityStore;
import in.dorsanex.effortplus.db.EntitiesDb;
import in.dorsanex.effortplus.db.FieldRuleStore;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.CustomEntity;
import in.dorsanex.effortplus.model.CustomType;
import in.dorsanex.effortplus.model.DiscountItem;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormAccess;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.y3.AccessControl;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.FormDataStore;
import in.dorsanex.effortplus.data.StockUpdateSpecStore;
import in.dorsanex.effortplus.db.FieldOptionsDb;
import in.dorsanex.effortplus.db.FormLocationsDb;
import in.dorsanex.effortplus.db.FormMediaDb;
import in.dorsanex.effortplus.db.FormSectionStore;
import in.dorsanex.effortplus.db.NotificationRepository;
import in.dorsanex.effortplus.data.StockRepository;
import in.dorsanex.effortplus.db.FormSectionValuesDb;
import in.dorsanex.effortplus.db.SectionFieldOptionsDb;
import in.dorsanex.effortplus.db.WorkFormLinkDao;
import in.dorsanex.effortplus.db.ActivityStore;
import in.dorsanex.effortplus.db.FollowUpJobConfigsDb;
import in.dorsanex.effortplus.db.FollowUpWorkConfigsDb;
import in.dorsanex.effortplus.db.FormFilesDb;
import in.dorsanex.effortplus.db.JobStore;
import in.dorsanex.effortplus.data.MessageStore;
import in.dorsanex.effortplus.db.RouteRepository;
import in.dorsanex.effortplus.db.SyncQueue;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.NeighboringCell;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.CheckInRecord;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.EntityField;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldDefinition;
import in.dorsanex.effortplus.model.FieldMapping;
import in.dorsanex.effortplus.model.FieldRule;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FollowUpJobConfig;
import in.dorsanex.effortplus.model.FollowUpWorkConfig;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.MediaBinding;
import in.dorsanex.effortplus.model.RequestParam;
import in.dorsanex.effortplus.model.ResultField;
import in.dorsanex.effortplus.model.RouteRecord;
import in.dorsanex.effortplus.model.SectionSpec;
import in.dorsanex.effortplus.model.StockEntry;
import in.dorsanex.effortplus.model.StockFieldSpec;
import in.dorsanex.effortplus.model.TypedValue;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkFormLink;
import in.dorsanex.effortplus.model.WorkRecord;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.store.AttachmentItemStore;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRuleEvaluator;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.AttachmentStore;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.CheckInDao;
import in.dorsanex.effortplus.y3.ConfigLoader;
import in.dorsanex.effortplus.y3.CustomEntityStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DataFactory;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.FormFilterDao;
import in.dorsanex.effortplus.y3.FormLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.FormStore;
import in.dorsanex.effortplus.y3.GroupRepository;
import in.dorsanex.effortplus.y3.InventoryStore;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.RecordRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.y3.WorkStatusStore;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * Screen for filling, editing or viewing one form spec. Field rows live in a private in-memory
 * SQLite database, and views are built from those rows.
 * <p>
 * Form screen that fills, validates and saves a form together with its work item, and applies the
 * stock and list-quantity changes the form spec asks for. It also reacts to tab changes and
 * criteria results.
 * <p>
 * Form screen that, on save, also applies access rules, stock deductions and discount lines, and
 * formats pipe-separated text for a line printer.
 * <p>
 * Screen that shows a form for filling, editing or viewing. It also listens for tab selection and
 * filter criteria results.
 * <p>
 * Screen for viewing and editing one form; it also acts as the host its field controllers call
 * back into, and handles the options menu, picker and spinner callbacks, and the broadcasts for
 * downloads and sync.
 * <p>
 * Screen for filling in a form and sending it. It caches field specs, child entries and lookups,
 * reacts to sync and download broadcasts, and renders print layouts. Fields are read from and
 * written to the local database, not kept in views.
 * <p>
 * Screen that hosts an advanced form. It loads details from the server, submits answers, and
 * returns the saved ids to the caller.
 */
public class AdvancedFormActivity extends BaseActivity implements FormHost, TabLayout.OnTabSelectedListener,
        CriteriaResultListener {

    /**
     * These static fields are shared by every instance and outlive any single activity.
     */
    public static boolean isAutoSaved;
    /**
     * Static, so it is shared by every instance of this activity. It must be filled before
     * showWarningDialog, which shows it as the dialog message.
     * <p>
     * These three statics are reset in onCreate and shared by all open form screens.
     */
    public static StringBuilder warningMessage;
    public static int warningCount;
    public static int blockingWarningCount = 0;
    public static String printerName;
    public static BluetoothSocket printerSocket;
    private FormLookup actionFormLinkStore;
  private boolean isCommentRequired = false;
    private FormLookup formFieldMapper;
    private LinearLayout footerLayout;
    private CustomEntityStore customEntityStore;
    private ProgressDialog downloadDialog;
    private FormHost.FormOptions approvalOptions;
    private long startTime;
    private String downloadFileName;
    /**
     * The Form spec id.
     */
    private long                    formSpecId;
    private long endTime;
    private long lastSaveTime;
    private SQLiteDatabase database;
    private in.dorsanex.effortplus.y3.DatabaseHelper dbHelper;
  private boolean isSaving = false;
    /**
     * The Local form id.
     */
    private Long localFormId;
    private boolean isReadOnly;
    boolean isSubmitting;
    private Long jobId;
    private boolean isForced;
    private Long workId;
    private Long parentFormId;
    private ProgressDialog syncWaitDialog;
    private Long workActionId;
    private Long routeId;
    private Handler uiHandler;
    private Long customerId;
    /**
     * The Jobstate id.
     */
    private Integer jobStateId;
    /**
     * The Swipe detector.
     */
    private GestureDetectorCompat            swipeDetector;
    /**
     * The Local work id.
     */
    private Long localWorkId;
    private CustomType customEntitySpec;
    private int pageCount;
    private Context context;
    private Long editFormId;
    private long lastClickTime;
    /**
     * The Local assigned route id.
     */
    private Long localAssignedRouteId;
    private boolean hasLocation = false;
    private View anchorView;
    private Long callerActivityId;
    private boolean isEditable;
    private Boolean isForceCheckIn;
    private boolean fromRoutePlan;
    private boolean isApprovalPending;
	private boolean hasEditPermission = false;
    private boolean createFollowUpJob;
    /**
     * The Form mode.
     */
    private FormHost.FormMode formMode;
    private boolean followUpJobRequested;
    /**
     * The Action mode.
     */
    private FormHost.FormType actionMode;
    private LinearLayout formContainer;
    private LinearLayout contentLayout;
    private LinearLayout quickLinksLayout;
  private boolean isFormLoaded = false;
    private View quickLinksView;
    private String action;
    private String followUpJobName;
    private Button primaryButton;
    private Boolean cardViewStyle;
    private Button nextTabButton;
    /**
     * The Check in location.
     */
    private Location                checkInLocation;
    private Button previousTabButton;
    /**
     * The Check in reason.
     */
    private String                  checkInReason;
    private ArrayList<Dialog> openDialogs;
    /**
     * The Check in action mode.
     */
    private FormHost.FormType            checkInActionMode;
    private DownloadCompleteReceiver downloadReceiver;
    /**
     * The Check in form spec id.
     */
    private Long                       checkInFormSpecId;
    boolean isDirty;
    private PreferenceStore preferences;
    private CustomerRepository customerStore;
    /**
     * The Form spec repository.
     */
    private FormSpecRepository formSpecRepository;
    /**
     * ConcurrentHashMap rejects null keys and values, so callers must not store nulls in these
     * caches.
     */
    private ConcurrentHashMap<String, Object> formCache;  // keyed by "<id>_<name>"
    private WorkRepository workStore;
    private ConcurrentHashMap<Long, ChildEntry> sectionFieldSpecs;
    private FormLookup formStore;
    private FormSpec printTemplate;
    private FieldValueRepository fieldValueStore;
    private ConcurrentHashMap<Long, FieldSpec> fieldInstanceCache;
    private AccessControl workFlowStore;
    private JobStore jobStore;
    private ConcurrentHashMap<Long, SectionSpec> sectionSpecs;
    private FormSectionStore formSectionStore;
    private MessageStore messageStore;
    private AlertDialog alertDialog;
    private FieldSpecStore formSectionFieldStore;
    private ActivityStore activityStore;
    private FormSectionStore listStore;
    private RouteRepository routeStore;
    private WorkSpec workSpec;
    private AttachmentStore attachmentStore;
    private int copiesCount;
    private SyncQueue syncQueue;
    private Double totalAmount;
    private PreferenceStore appPreferences;
    private String formName;
    HashMap<String, Double> amountByKey;
    private SyncQueue pendingSyncQueue;
    private String actionLabel;
    private FormSpecRepository templateStore;
    private String formKey;
    private FormSpecRepository printTemplateStore;
    private boolean isSyncing;
    /**
     * The Option Menu
     */
    Menu optionsMenu;
    private FieldSpecStore fieldSpecStore;
    private InventoryStore projectStore;
    private RouteRecord routeRecord;
    Map<String, String> ocrResponse;
    private LocationDao locationStore;
    private ContractStore priceListStore;
    private FormRecord2 formRecord;
    private ContractStore priceStore;
    private long formStatus;
    private CustomEntityDao productStore;
    CriteriaResultListener criteriaResultListener;
    private Double discountTotal;
    private Customer customer;
    HashMap<String, Double> productQuantities;
    private DownloadProgressReceiver downloadProgressReceiver = new DownloadProgressReceiver();
    private boolean isAutoSave = false;
    private boolean isFormUnloaded = false;
    private boolean isLoading = false;
    private boolean isEditingDraft = false;
    private boolean isFromApproval = false;
    private boolean isPrintRequested = false;
    private ArrayList<FieldMapping> pendingFields = null;
    private boolean isTablet = false;
    public boolean editable = false;
    List<HashMap> discountRows = new ArrayList<>();
    List<Double> discountValues = new ArrayList<>();
    private boolean isCheckInRequested = false;
    /**
     * Download progress bars, keyed by the id of the field that owns each one.
     * <p>
     * Keyed by field spec id, these bars are updated from download broadcasts and removed when a
     * download completes.
     */
    HashMap<Long, ProgressBar> progressBars = new HashMap<>();
    private boolean isActionLocked = false;
    private boolean hasUnsavedChanges = false;
    private SyncDoneReceiver syncDoneReceiver = new SyncDoneReceiver();
    /**
     * Stock checks fill this map. Each save attempt clears it before the rules are applied.
     * <p>
     * Quantities to deduct, keyed by the form spec id of the stock record they reduce.
     */
    HashMap<Long, Double> amountById = new HashMap<>();
    List<DiscountItem> discountRules = null;
    List<DiscountItem> focLines = null;
    /**
     * These per-activity memo maps keep null results too, so a missing row is not queried again.
     */
    HashMap<String, Long> fieldIdMap = new HashMap<String, Long>();
    HashMap<String, FieldSpec> itemLookup = new HashMap<>();
    HashMap<String, Attribute> priceLookup = new HashMap<>();
    HashMap<String, Boolean> flagLookup = new HashMap<>();
    HashMap<String, String> labelMap = new HashMap<>();
    HashMap<String, String> valueMap = new HashMap<>();
    HashMap<String, String> formulaCache = new HashMap<>();
    HashMap<String, String> codeMap = new HashMap<>();
    HashMap<String, String> keyMap = new HashMap<>();
    HashMap<String, String> fieldValueStrCache = new HashMap<>();
    HashMap<String, Long> lookupIds = new HashMap<>();
    HashMap<String, Boolean> fieldVisibility = new HashMap<>();
    private HashMap<Integer, HashMap<String, String>> fieldValuesByType;
    private HashMap<Integer, HashMap<Integer, HashMap<String, String>>> fieldValuesByForm;
    private boolean isPricingLoaded;
    private HashMap<Integer, Long> fieldSpecIdByType;
    private HashMap<Integer, Long> productLinkedIds;
    private HashMap<Integer, Long> linkedFieldIds;
    List<HashMap> pricingRows;
    List<Double> pricingValues;
    HashMap<Long, Long> fieldSpecIdMap;
    BroadcastReceiver downloadCompleteReceiver;
    private Long pendingFormId;
    private Long formSubmissionId;
    private boolean dirty;
    private FieldSpecStore formIdResolver;
    /**
     * The Form repository.
     */
    private FormRepository formRepository;
    /**
     * Concurrent map because child entries may be reached from more than one thread.
     */
    private ConcurrentHashMap<Long, ChildEntry> childEntryCache;
    private FormSpecRepository fieldViewStore;
    private Double lastPrice;
    private InventoryStore inventoryStore;
    private ContractStore contractStore;
    private CustomEntityDao customEntityDao;
    private Double cachedTotal;
    HashMap<String, Double> quantityMap;
    /**
     * One map per in-section list-update spec, in spec order, keyed by the block position as a
     * decimal string ("0", "1", ...). The value is the quantity the form held before this edit.
     */
    List<HashMap> originalListSectionQuantities = new ArrayList<>();
    /**
     * One entry per non-section list-update spec, in spec order, with the quantity the form held
     * before this edit.
     */
    List<Double> originalListQuantities = new ArrayList<>();
    private boolean restored;
    private HashMap<Integer, Long> fieldIdMap2;
    /**
     * Same layout as the list-update maps but for stock-update specs. They are read only when a
     * non-draft existing form is saved.
     */
    List<HashMap> originalStockSectionQuantities = new ArrayList<>();
    List<Double> originalStockQuantities = new ArrayList<>();
	private FormEntryRecord formDetailsHelper;
	private Long customerId2;
	private FollowUpJob editContext;
	private Long editModeId;
    /**
     * The Action spec id.
     */
    private Long actionSpecId;
	private FilterCriteria activeFilter;
	private FieldValueRepository formDataService;
	public static String signInValue;
	private FormFilterDao formFilterDao;
	private boolean isPrinted;
	private boolean hasEditedExistingForm = false;
    /**
     * Static and shared across all instances of this activity.
     */
    public static boolean isAutoSaveEnabled;
  private boolean deleteFormOnDiscard;
  private boolean editAllowed;
  private ConcurrentHashMap<Long, ColumnConfig> fieldSpecCache;
  private FormSectionValuesDb fieldRepository;
  private ConcurrentHashMap<Long, FormField> fieldEntries;
  private FormDataStore formDataStore;
  private FieldValueRepository formCacheStore;
  private FormRepository recordStore;
  private WorkRepository employeeRecordStore;
  private FormLookup formDataHelper;
  private FormLookup fieldDefinitionStore;
  private boolean hasPendingChanges = false;
  private ArrayList<FormField> formItems = null;
  List<Double> numericValues = new ArrayList<>();
  private HashMap<Integer, Long> idsByPosition;
    private ConfigLoader configLoader;
    private FieldSpecStore formValueHelper;
    private boolean isDirty2;
    private EmployeeRepository employeeRepository;
    private long time;
    private String followUpWorkName;
    private boolean isSaveRequested = false;
    private boolean saveAndNew = false;
    private boolean saveAndPrint = false;
    private DbSession backgroundTask;
    private CheckInDao checkInDao;
    private CheckInDao customEntityRepository;
    private FormSpecRepository formFieldsHelper;
    private long elapsedTime;
    /**
     * These counters and the warning text are static, so every instance of this activity shares
     * them.
     */
    public static int activeFormCount = 0;
    private boolean hasChanges;
    private boolean isFormAlreadyOpen;
    private Long branchId;
    private FormLookup formFieldStore;
    private boolean createFollowUpWorkAfterSave;
    private FormSpecRepository taxHelper;
    private FieldRuleStore formRuleSet;
    private ActionSpecRepository actionSpecRepository;
    private AccessRepository formSaver;
    private AccessRepository formSpecRepository2;
    private FieldSpecStore dateHelper;
    private StockUpdateSpecStore listValidationSpecStore;
    private FormRepository localStore;
    private EntityFieldRepository entityFieldRepository;
    private Work work;
    private long workSyncTimestamp;
    private EntitiesDb entityRepository;
    public boolean isBusy = false;
    private boolean pendingUpdate;
	private boolean actionInSameForm;
	private Long localActionId;
	private Long localEntityId;
	private boolean showTitle;
	private boolean qrScanNeeded;
	private boolean hideFormSubmit;
	private boolean formDirty;
	private boolean readOnly;
	private boolean formChanged = false;
	private boolean formSubmitted = false;
	private boolean fetchFormDataFinished = false;
    private long lastDiscountTime;
    private LinearLayout expandQuickLinks;
    private FormSpec formTemplate;
    public boolean isRefreshing = false;
    private boolean hasPendingReload;
    /**
     * The constant isFormReady.
     */
    public static boolean isFormReady;
    /**
     * The Local activity id.
     */
    private Long activityId;
    private boolean hasWorkflow = false;
    private boolean allowEdit;
    /**
     * The Is from view activities.
     */
    private boolean                 isFromViewActivities;
    public static String            autoPopulatedDate;
    private ContentValues bluetoothHelper;
    /**
     * The Check in entity.
     */
    private CustomEntity                  checkInEntity;
    private boolean isActionForm;
    private boolean requiresOnline;
    private boolean fieldViewEnabled;
    private boolean markedAsFavorite;
    private boolean isDirty3;
  private Long selectedFormId;
  private boolean isRestored;
    private Long serverFormId;
    private Button saveButton;
    private ConcurrentHashMap<Long, FormSpec> formSpecCache;
    private AccessRepository accessRepository;
    HashMap<String, Double> fieldTotals;
    private ArrayList<ActionResult> actionResults = null;
    List<Double> computedValues = new ArrayList<>();
    private boolean isPaused;
    private HashMap<Integer, Long> rowIds;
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
    private long timestamp;

    /** Dismisses the sync wait dialog once a sync has finished. */
    class SyncDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The dialog is dismissed only while it is showing, then cleared so that repeat
                // broadcasts do nothing. Any exception here is ignored, so the receiver never
                // throws.
                if ("in.dorsanex.effortplus.SYNC_DONE".equals(intent.getAction()) && AdvancedFormActivity.this.syncWaitDialog != null
                        && AdvancedFormActivity.this.syncWaitDialog.isShowing()) {
                    AdvancedFormActivity.this.syncWaitDialog.dismiss();
                    AdvancedFormActivity.this.syncWaitDialog = null;
                }
            } catch (Exception e) {}
        }
    }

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

    public AdvancedFormActivity() {
        new HashMap<>();
        fieldValuesByType = new HashMap<>();
        fieldValuesByForm = new HashMap<>();
        isPricingLoaded = false;
        new HashMap<>();
        new HashMap<>();
        fieldSpecIdByType = new HashMap<>();
        productLinkedIds = new HashMap<>();
        linkedFieldIds = new HashMap<>();
        pricingRows = new ArrayList<>();
        pricingValues = new ArrayList<>();
        fieldSpecIdMap = new HashMap<>();
        // When a download finishes, this closes the progress dialog and shows where the PDF was
        // saved. It then asks whether to open it, and either answer finishes the activity, though
        // "Yes" does so only when a viewer starts.
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reference is cleared so that a later broadcast does not cancel the dialog
                // again.
                ProgressDialog dialog = AdvancedFormActivity.this.downloadDialog;
                List list = null;
                if (dialog != null && AdvancedFormActivity.this.downloadDialog.isShowing()) {
                    AdvancedFormActivity.this.downloadDialog.cancel();
                    AdvancedFormActivity.this.downloadDialog = null;
                }
                String title = AdvancedFormActivity.this.formSpecRepository.getFormSpecTitle(AdvancedFormActivity.this.formSpecId);
                String labelFieldId = AdvancedFormActivity.this.formSpecRepository.getTitleFieldUid(AdvancedFormActivity.this.formSpecId);
                // Prefer the form's label field values as the dialog title
                if (labelFieldId != null) {
                    // The label field values of the local form, each formatted and joined with
                    // commas, replace the spec name as the title. For example, values "A" and "B"
                    // give "A,B".
                    List<FieldValue2> values = AdvancedFormActivity.this.fieldValueStore.getFieldValues(AdvancedFormActivity.this.localFormId,
                            labelFieldId);
                    if (values != null) {
                        list = new ArrayList<>();
                        for (FieldValue2 value : values) {
                            list.add(AdvancedFormActivity.this.fieldValueStore.getDisplayValue(value, AdvancedFormActivity.this.context));
                        }
                    }
                    if (list != null) {
                        title = TextUtils.join(",", list);
                    }
                }
                // This path must match where downloadFileName was saved: the public Downloads
                // folder plus that file name.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"
                        + AdvancedFormActivity.this.downloadFileName;
                File pdfFile = new File(path);
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(AdvancedFormActivity.this, "pdf downloaded at:" + pdfFile.getPath(), 1).show();
                AdvancedFormActivity activity = AdvancedFormActivity.this;
                activity.getContext();
                AlertDialog openDialog = new AlertDialog.Builder(activity).setTitle(title)
                        .setMessage("Do you want to open PDF?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        Intent pdfIntent = new Intent();
                        pdfIntent.setAction("android.intent.action.VIEW");
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            uri = FileProvider.getUriForFile(AdvancedFormActivity.this, "in.dorsanex.effortplus.fileprovider", pdfFile);
                            // read and write URI permission
                            pdfIntent.addFlags(3);
                        } else {
                            uri = Uri.fromFile(pdfFile);
                        }
                        pdfIntent.setDataAndType(uri, "application/pdf");
                        try {
                            // The activity finishes only when a viewer started. With no PDF viewer
                            // installed it stays open and shows nothing.
                            AdvancedFormActivity.this.startActivity(pdfIntent);
                            AdvancedFormActivity.this.finish();
                        } catch (ActivityNotFoundException e) {}
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                        AdvancedFormActivity.this.finish();
                    }
                }).create();
                // Touching outside the dialog does not close it. The back key still can, and then
                // the activity is not finished.
                openDialog.setCanceledOnTouchOutside(false);
                openDialog.show();
            }
        };
    }

    public static Integer getJobStateId(Intent intent) {
        // A missing extra gives 0.
        return IntentExtras.getIntExtra(intent, "job_state_id", 0);
    }

    /** Checks the quantities of the discount filter rows; returns false if any row fails. */
    private boolean validateDiscountProducts(boolean strict, HashMap<Long, Double> map, StringBuilder builder) {
        // This makes two passes: discount filter rows first, then visible product rows. Both
        // report through the same map and builder.
        Long filterFieldSpecId = getIdByName("98a21ff2-5d88-4dfb-9118-81860cf550f5");
        Long productFieldSpecId = getIdByName("59833e06-4253-4fce-8ac2-eaa80857c4b1");
        List<FormField> filterRows = FormField.findInstances(database, filterFieldSpecId, false);
        List<FormField> productRows = FormField.findInstances(database, productFieldSpecId, false);
        boolean valid = true;
        for (FormField row : filterRows) {
            FormField quantityEntry = FormField.findByUniqueId(database, buildFilter("Discount Filter", formKey, 2, 2), row.getInstanceIndex());
            FormField productEntry = FormField.findByUniqueId(database, buildLookupUrl("Discount Filter", formKey, 14, 2, "Product"), row.getInstanceIndex());
            FormField uomEntry = FormField.findByUniqueId(database, buildLookupUrl("Discount Filter", formKey, 14, 2, "UOM"), row.getInstanceIndex());
            // Only rows with quantity, product and UOM all present are checked; incomplete rows
            // leave the result unchanged.
            if (quantityEntry != null && quantityEntry.getValue() != null && productEntry != null && productEntry.getValue() != null && uomEntry != null && uomEntry.getValue() != null) {
                // validateProductQuantity runs for every complete row, even after an earlier
                // failure, so the builder collects all messages.
                boolean rowValid = checkStockForUnit(strict, productEntry.getValue(), quantityEntry.getValue(), uomEntry.getValue(), map, builder);
                // This is the same as valid = valid && rowValid.
                if (valid && rowValid) {
                    valid = true;
                    continue;
                }
                valid = false;
            }
        }
        for (FormField row : productRows) {
            // A row is hidden only when fieldVisibility maps its row key to false. A row key
            // missing from the map counts as visible.
            if (fieldVisibility.containsKey("" + row.getInstanceIndex()) ? fieldVisibility.get("" + row.getInstanceIndex()).booleanValue() : true) {
                FormField quantityEntry = FormField.findByUniqueId(database, "9fd4f292-4b4a-4c7f-a12d-7c13006a64f4", row.getInstanceIndex());
                FormField productEntry = FormField.findByUniqueId(database, "59833e06-4253-4fce-8ac2-eaa80857c4b1", row.getInstanceIndex());
                FormField uomEntry = FormField.findByUniqueId(database, "40d1592b-a5ec-40d4-bb39-29ef13c04c40", row.getInstanceIndex());
                if (quantityEntry != null && quantityEntry.getValue() != null && productEntry != null && productEntry.getValue() != null && uomEntry != null && uomEntry.getValue() != null) {
                    boolean rowValid = checkStockForUnit(strict, productEntry.getValue(), quantityEntry.getValue(), uomEntry.getValue(), map, builder);
                    valid = valid && rowValid;
                }
            }
        }
        return valid;
    }

    /**
     * Any exception from printing this text is ignored so that the caller's print job goes on.
     */
    private void printTextQuietly(String text, ByteArrayOutputStream stream) {
        try {
            writeMatchingLines(text, stream, false);
        } catch (Exception e) {}
    }

    private void loadDiscountRules() {
        HashMap<Integer, String> map = formFieldMapper.getFieldKeys(formKey, 2);
        // When nothing is mapped, discountRules and focLines keep whatever they held before, which
        // is null on a fresh activity.
        if (map.size() > 0) {
            discountRules = FormField.listDiscountItems(database, getIdByName(map.get(14)));
            focLines = FormField.listDiscountItems(database, getIdByName(map.get(17)));
        }
    }

    private void checkInIfRequired() {
        PreferenceStore store = PreferenceStore.getInstance(getApplicationContext());
        Long checkInCustomer = store.getLong("checkInCustomer");
        boolean proximityEnabled = store.getBoolean("enableProximityForActivities", false);
        boolean checkInEnforced = store.getBoolean("enforceCustomerCheckIn", false);
        // && binds tighter than ||. The action goes ahead at once when neither setting is on, or
        // when check-in is enforced, proximity is off and the checked-in customer matches this
        // one. Every other case defers to the proximity check, which reports to criteriaListener.
        if (!proximityEnabled && !checkInEnforced || checkInEnforced && AppUtils.areEqual(checkInCustomer, customerId) && !proximityEnabled) {
            editForm();
        } else {
            AppUtils.checkProximity(this, customerId, criteriaResultListener);
        }
    }

    public static Long getLocalAssignedRouteId(Intent intent) {
        // A missing extra gives 0.
        return IntentExtras.getLongExtra(intent, "local_assigned_route_id", 0L);
    }

    /** Checks every product row against its price list; problems are appended to the builder. */
    private boolean validateProductPrices(HashMap<Long, Double> map, StringBuilder builder) {
        // Database logging is switched on for this check and switched back off after the row loop.
        if (preferences.getBoolean("enableLogs", false)) {
            preferences.putString("dbLoggingEnabled", "true");
        }
        HashMap<Integer, String> mappedFields = formFieldMapper.getFieldKeys(formKey, 1);
        Long productFieldSpecId;
        String customerFieldUuid;
        String quantityFieldUuid;
        String productFieldUuid;
        // With no mapped fields the product spec id is null, so validation is skipped below.
        if (mappedFields.size() > 0) {
            productFieldSpecId = getIdByName(mappedFields.get(4));
            customerFieldUuid = mappedFields.get(4);
            quantityFieldUuid = mappedFields.get(5);
            productFieldUuid = mappedFields.get(6);
        } else {
            productFieldSpecId = null;
            productFieldUuid = "";
            quantityFieldUuid = "";
            customerFieldUuid = "";
        }
        String linkedId = actionFormLinkStore.getLinkedFormSpecId(formKey);
        // An empty link id counts as "no linked spec" (0). A non-numeric id makes Long.parseLong
        // throw.
        Long linkedFormSpecId = TextUtils.isEmpty(linkedId) ? 0L : Long.parseLong(linkedId);
        // Prices are checked only when a product field is mapped and the form is linked to another
        // spec. Without both, every row passes and the method returns true.
        if (productFieldSpecId != null && linkedFormSpecId.longValue() != 0L) {
            boolean rowValid = true;
            boolean valid = true;
            for (FormField row : FormField.findInstances(database, productFieldSpecId, false)) {
                if (fieldVisibility.containsKey("" + row.getInstanceIndex()) ? fieldVisibility.get("" + row.getInstanceIndex()).booleanValue() : true) {
                    FormField customerEntry = FormField.findByUniqueId(database, customerFieldUuid, row.getInstanceIndex());
                    FormField quantityEntry = FormField.findByUniqueId(database, quantityFieldUuid, row.getInstanceIndex());
                    FormField productEntry = FormField.findByUniqueId(database, productFieldUuid, row.getInstanceIndex());
                    String priceListUuid = actionFormLinkStore.getPriceListUniqueId(formKey);
                    Long priceListFieldId = fieldSpecStore.getFieldSpecId(formSpecId, priceListUuid);
                    // A missing field spec id becomes 0 before the lookup by type.
                    Long priceListSpecId = priceListFieldId == null ? 0L : priceListFieldId.longValue();
                    // This overwrites the productLinkedIds field on every visible row, and later
                    // price lookups read it.
                    productLinkedIds = actionFormLinkStore.getFieldIds(priceListSpecId, 3);
                    String customerUuid = actionFormLinkStore.getCustomerUniqueId(formKey);
                    Long customerFieldId = fieldSpecStore.getFieldSpecId(formSpecId, customerUuid);
                    Long customerSpecId = customerFieldId == null ? 0L : customerFieldId.longValue();
                    new HashMap<>();
                    HashMap customerFieldIds = actionFormLinkStore.getFieldIds(customerSpecId, 6);
                    // Rows missing a customer, product or quantity are skipped and never count as
                    // invalid.
                    if (customerEntry != null && customerEntry.getValue() != null && productEntry != null && productEntry.getValue() != null && quantityEntry != null && quantityEntry.getValue() != null) {
                        ContractStore priceListStore = this.priceListStore;
                        String price = priceListStore.findPrice(productLinkedIds, false, priceListStore.findPriceListId(customerSpecId, customerFieldIds, false, Long.parseLong(customerEntry.getValue())), productEntry.getValue());
                        if (mappedFields.size() > 0) {
                            // A missing price makes the row invalid. The message is added only
                            // once, even when many rows hit it, and each message is followed by a
                            // blank line.
                            if (price == null) {
                                String message = productStore.getCustomEntityName(Long.parseLong(this.priceListStore.findPriceListId(customerSpecId, customerFieldIds, false,
                                        Long.valueOf(Long.parseLong(customerEntry.getValue()))))) + ", " + productEntry.getDisplayValue()
                                        + " product price not defined";
                                if (!builder.toString().contains(message)) {
                                    builder.append(message);
                                    builder.append("\n\n");
                                }
                                rowValid = false;
                            } else {
                                rowValid = checkStockForItem(linkedFormSpecId, false, price, quantityEntry.getValue(), productEntry.getValue(), map, builder);
                            }
                        }
                        // valid never returns to true once a row fails, but the loop goes on so
                        // that every row can add its messages.
                        if (valid && rowValid) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                    }
                }
            }
            if (preferences.getBoolean("enableLogs", false)) {
                preferences.putString("dbLoggingEnabled", "false");
            }
            return valid;
        }
        return true;
    }

    /** Fills the <tag> placeholders of the template with each row's values and prints the result. */
    private void printRows(String template, ByteArrayOutputStream stream, long fieldSpecId, boolean plain) throws IOException {
        CustomerRepository customers = CustomerRepository.getInstance(getApplicationContext());
        CustomEntityDao products = CustomEntityDao.getInstance(getApplicationContext());
        // Every row of the given field spec is printed with its own copy of the template.
        for (FormField row : FormField.findInstances(database, fieldSpecId, true)) {
            List<FormField> rowEntries = FormField.findInstanceFields(database, fieldSpecId, row.getInstanceIndex());
            // The placeholder list is rebuilt from the unchanged template for every row. Each row
            // starts from the full template, not from the previous row's text.
            List<String> placeholders = AppUtils.extractTemplateVariables(template);
            String text;
            if (placeholders != null && placeholders.size() > 0) {
                Iterator<String> iterator = placeholders.iterator();
                text = template;
                while (iterator.hasNext()) {
                    String placeholder = iterator.next();
                    // Placeholders of the form <key_part_part> are resolved separately
                    if (placeholder.contains("_")) {
                        // The placeholder still carries its angle brackets, so the first and last
                        // characters are cut off. The name needs at least three parts split by
                        // "_", or indexing the third part throws. For example "<cust_addr_city>"
                        // gives key "cust", then "addr" and "city"; any parts after the third are
                        // ignored.
                        String name = placeholder.substring(1, placeholder.length() - 1);
                        String key = name.split("_")[0];
                        String secondPart = name.split("_")[1];
                        String thirdPart = name.split("_")[2];
                        // If the row has no entry for the key, or the entry has no id value, the
                        // placeholder stays in the text, and the print tag pass below may still
                        // fill it.
                        FormField entry = FormField.findByUniqueId(database, key, row.getInstanceIndex());
                        if (entry != null && entry.getValue() != null) {
                            String resolved = AppUtils.resolvePlaceholder(getFormId(), entry.getValue(), key, secondPart, thirdPart);
                            // A resolved value replaces every occurrence of the placeholder. A
                            // null result removes the placeholder so that no raw tag is printed.
                            if (resolved != null) {
                                text = text.replace("<" + name + ">", resolved);
                                continue;
                            }
                            text = text.replace("<" + name + ">", "");
                        }
                    }
                }
            } else {
                text = template;
            }
            for (FormField entry : rowEntries) {
                if (!TextUtils.isEmpty(entry.getIdentifier())) {
                    String value = entry.getDisplayValue();
                    if (entry.getType().intValue() == 15) {
                        if (!TextUtils.isEmpty(entry.getValue())) {
                            value = customers.getCustomerName(Long.parseLong(entry.getValue()));
                        }
                    } else if (entry.getType().intValue() == 14 && !TextUtils.isEmpty(entry.getValue())) {
                        value = products.getCustomEntityName(Long.parseLong(entry.getValue()));
                    }
                    // This check stands apart from the name lookups above. It parses the stored
                    // value as a date and formats it with the device's date format.
                    if (entry.getType().intValue() == 19 && entry.getValue() != null) {
                        value = AppUtils.getDateFormat(context).format(DateUtils2.parseDateTime(entry.getValue()));
                    }
                    // A null value becomes an empty string, because String.replace throws on a
                    // null replacement. This also means a tag with no value prints as nothing.
                    if (value == null) {
                        value = "";
                    } else if (!plain && (entry.getType().intValue() == 2 || entry.getType().intValue() == 16)
                            && !"Rongta".equalsIgnoreCase(preferences.getString("printerModel"))) {
                        value = "{number}," + value;
                    }
                    // String.replace swaps every occurrence of the tag, so one tag can appear many
                    // times in a template.
                    text = text.replace("<" + entry.getIdentifier() + ">", value);
                }
            }
            // A row whose text is still the bare template filled no placeholder, so it prints
            // nothing. Text that changed is written one line at a time, in plain or formatted
            // mode.
            if (text != null && !text.equals(template)) {
                BufferedReader reader = new BufferedReader(new StringReader(text));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (plain) {
                        writePrinterTable(line, stream);
                        continue;
                    }
                    writePrinterLine(line, stream);
                }
            }
        }
    }

    private void loadDefaultDiscountRules() {
        // Only these two form specs load default rules; for any other spec both lists keep their
        // earlier values.
        if (formKey.equalsIgnoreCase("4c70bad7-d601-458e-878b-bc064209c107")) {
            discountRules = FormField.listDiscountItems(database, getIdByName("4eb7a4b3-fc45-4479-9452-62e2f602a61b"));
            focLines = FormField.listDiscountItems(database, getIdByName("5066b245-d17c-4ec1-b69e-ace1725361e6"));
        } else if (formKey.equalsIgnoreCase("1312b9cc-e7c9-4c0a-a784-624e5ace9679")) {
            discountRules = FormField.listDiscountItems(database, getIdByName("a821ac93-c790-4560-9d81-ff1e26c80947"));
            focLines = FormField.listDiscountItems(database, getIdByName("c03f9259-49a3-4bcc-89e3-1a3ac6f2bb95"));
        }
    }

    /**
     * Fixed params are added with their configured value. All other params are read from the given
     * instance. The method returns false at the first field with no stored entry, and any params
     * already added stay on the builder. It returns true when the attachment has no params.
     */
    private boolean appendFieldValues(Attachment attachment, Integer instanceIndex, Request.Builder requestBuilder) {
        AttachmentStore customerStore = AttachmentStore.getInstance(this.getApplicationContext());
        List<RequestParam> payloadFields = customerStore.getHeaders(attachment.getId());
        if (payloadFields == null) {
            return true;
        } else {
            Iterator<RequestParam> iterator = payloadFields.iterator();

            while (iterator.hasNext()) {
                RequestParam payloadField = iterator.next();
                String paramName = payloadField.getName();
                if (payloadField.isFixed()) {
                    requestBuilder.addHeader(paramName, payloadField.getFixedValue());
                } else {
                    FormField formSubmissionEntry = FormField.findByUniqueId(this.database, payloadField.getFieldKey(), instanceIndex);
                    if (formSubmissionEntry == null) {
                        return false;
                    }

                    requestBuilder.addHeader(paramName, formSubmissionEntry.getDisplayValue());
                }
            }

            return true;
        }
    }

    /**
     * Returns an empty list when there is no local form. Every entry value must parse as a long.
     */
    private List<Long> loadSubmissionIds(ColumnConfig config) {
        FormSectionValuesDb contactStore2 = FormSectionValuesDb.getInstance(this.getApplicationContext());
        ArrayList<Long> sublist;
        sublist = new ArrayList<>();

        List<EntityValue> results;
        if (this.localFormId != null) {
            results = contactStore2.getEntries(this.localFormId, this.getSubformId(config));
            Iterator<EntityValue> iterator = results.iterator();

            while(iterator.hasNext()) {
                EntityValue cfd = iterator.next();
                sublist.add(Long.parseLong(cfd.getValue()));
            }
        }

       return sublist;
    }

    /** The section spec a column's instances are kept under (its sub-form). */
    private Long getSubformId(ColumnConfig config) {
        return config.getTableSuffix();
    }

    // Checks every visible line item for a defined price and a valid quantity
    private boolean checkProductPrices2(HashMap<Long, Double> editedQuantityFields, StringBuilder errorStringBuilder ) {
        // Database logging is switched on for the check when logs are enabled, and switched back
        // off after the loop.
        if (this.preferences.getBoolean("enableLogs", false)) {
            this.preferences.putString("dbLoggingEnabled", "true");
        }

        Long formId;
        String amountFieldId;
        boolean criteriaRequired;
        String productIdField;
        String unitFieldId;
        // Only these two form keys carry line-item price checks. Any other form has no line form
        // id and passes straight away. The two keys differ in whether criteria are used when
        // resolving the product.
        if (this.formKey.equalsIgnoreCase("26cd8927-42b0-4389-8ee2-51536dd43cb8")) {
            formId = getIdByName("030139c8-ec45-49d1-991d-17ec4ada51db");
            unitFieldId = "0114f7bc-8ba4-4cea-86f8-f6e9120f3c8f";
            productIdField = "030139c8-ec45-49d1-991d-17ec4ada51db";
            amountFieldId = "7d04e66b-a15e-49bb-9534-ea2068fe1c74";
            criteriaRequired = false;
        } else if (this.formKey.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245")) {
            formId = getIdByName("21122eb2-8f55-4167-bf2d-d50596e05354");
            productIdField = "21122eb2-8f55-4167-bf2d-d50596e05354";
            unitFieldId = "ca124afb-f202-42a3-b60b-12fb77027e65";
            amountFieldId = "744a920e-7781-4bc8-8b29-d61654804d45";
            criteriaRequired = true;
        } else {
            formId = null;
            amountFieldId = "";
            unitFieldId = "";
            productIdField = "";
            criteriaRequired = false;
        }

        if (formId == null) {
            return true;
        }
        boolean stockSufficient = true;
        boolean valid1 = true;
        for (FormField cfd : FormField.findInstances(this.database, formId, false)) {
            // Rows with no visibility entry count as visible. The map is keyed by the row id as a
            // string.
            boolean fieldVisible = this.fieldVisibility.containsKey("" + cfd.getId()) ? this.fieldVisibility.get("" + cfd.getId()).booleanValue() : true;
            if (fieldVisible) {
                FormField productKeyEntry = FormField.findByUniqueId(this.database, productIdField, cfd.getInstanceIndex());
                FormField unitEntry = FormField.findByUniqueId(this.database, unitFieldId, cfd.getInstanceIndex());
                FormField qtyEntry = FormField.findByUniqueId(this.database, amountFieldId, cfd.getInstanceIndex());

                // A row missing its product, quantity or unit is skipped and does not affect the
                // result.
                if (productKeyEntry != null && productKeyEntry.getValue() != null && qtyEntry != null && qtyEntry.getValue() != null && unitEntry != null && unitEntry.getValue() != null) {
                    String productIdStr = this.contractStore.getPrice(criteriaRequired, this.contractStore.resolveProductId(criteriaRequired, Long.parseLong(productKeyEntry.getValue())), qtyEntry.getValue());
                    if (this.formKey.equalsIgnoreCase("26cd8927-42b0-4389-8ee2-51536dd43cb8") || this.formKey.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245")) {
                        if (productIdStr == null) {
                            String s = this.customEntityDao.getCustomEntityName(this.contractStore.resolveProductId(criteriaRequired, Long.parseLong(productKeyEntry.getValue()))) + ", " + qtyEntry.getDisplayValue() + " product price not defined";
                            // Identical messages are added once only, so repeated rows give a
                            // single message. Messages are separated by a blank line.
                            if (!errorStringBuilder.toString().contains(s)) {
                                errorStringBuilder.append(s);
                                errorStringBuilder.append("\n\n");
                            }

                            stockSufficient = false;
                        } else {
                            stockSufficient = this.checkStockForUnit(criteriaRequired, productIdStr, unitEntry.getValue(), qtyEntry.getValue(), editedQuantityFields, errorStringBuilder);
                        }
                    }

                    // Once any row fails, the result stays false. The remaining rows are still
                    // checked so that all their messages are collected.
                    if (valid1 && stockSufficient) {
                        valid1 = true;
                    } else {
                        valid1 = false;
                    }
                }
            }
        }
        if (this.preferences.getBoolean("enableLogs", false)) {
            this.preferences.putString("dbLoggingEnabled", "false");
        }
        return valid1;
    }

    /**
     * For each subform, its template is written once when any of its print variables appears in
     * the directive or in the last template variable. The break stops a second write when several
     * variables match.
     */
    private void writeMatchingLines(String formLevelDirective, ByteArrayOutputStream outputStream, boolean suppressLabels) throws IOException {
        List<FormField> subformFields = FormField.findColumns(this.database);
        Iterator<FormField> subformIterator = subformFields.iterator();

        while(subformIterator.hasNext()) {
            FormField record = subformIterator.next();
            List<String> fieldsOnForm = FormField.findIdentifiers(this.database, record.getFormId());
            String actualTemplate = "";
            List<String> variables = AppUtils.extractTemplateVariables(formLevelDirective);
            Iterator<String> variableIterator = variables.iterator();

            while(variableIterator.hasNext()) {
                String var = variableIterator.next();
                // Each pass overwrites actualTemplate, so only the last variable, with its
                // brackets stripped, is compared.
                actualTemplate = var.substring(1, var.length() - 1);
            }

            Iterator<String> fieldIterator = fieldsOnForm.iterator();

            while(fieldIterator.hasNext()) {
                String fieldKey = fieldIterator.next();
                String var = "<" + fieldKey + ">";
                if (actualTemplate.contains(var) || formLevelDirective.contains(var)) {
                    this.printRows(formLevelDirective, outputStream, record.getFormId(), suppressLabels);
                    break;
                }
            }
        }

    }

    /**
     * Builds the query string for an attachment. The result is false when a non-special field has
     * no stored entry, and params added before that point remain on the builder.
     */
    private boolean appendQueryParams(Attachment attachment, Integer instanceIndex,
                                      Uri.Builder builder) {
        List<RequestParam> payloads = AttachmentStore.getInstance(this.getApplicationContext())
                .getParams(attachment.getId());
        if (payloads == null) {
            return true;
        }
        for (RequestParam payload : payloads) {
            String paramKey = payload.getName();
            if (payload.isFixed()) {
                builder.appendQueryParameter(paramKey, payload.getFixedValue());
                continue;
            }
            FormField entity = FormField.findByUniqueId(database, payload.getFieldKey(), null);
            // The first match decides the scope. A field that belongs to a subform instance is
            // looked up again for the requested instance, while a form-level field keeps the first
            // match.
            if (entity != null && entity
                    .getInstanceIndex() != null) {
                entity = FormField.findByUniqueId(database, payload.getFieldKey(), instanceIndex);
            }
            String paramValue = "";
            // -15 stands for the employee, -100 for the pending form
            if (TextUtils.equals(payload.getFieldType() + "", -15L + "")) {
                paramValue = preferences
                        .getString("employeeId");
            } else if (TextUtils.equals(payload.getFieldType() + "", -100 + "")) {
                // "-1" is sent when there is no pending form.
                paramValue = pendingFormId != null ? pendingFormId + "" : "-1";
            } else if (entity != null && entity.getType() != null) {
                if (entity.getType().intValue() == 11) {
                    paramValue = entity.getValue();
                } else if (entity.getType().intValue() == 3) {
                    paramValue = entity.getValue();
                } else {
                    paramValue = entity.getDisplayValue();
                }

            }
            // The employee and pending-form params need no stored field, so only other params fail
            // on a missing entry.
            if (entity == null &&
                    !TextUtils.equals(payload.getFieldType() + "", -15L + "") &&
                    !TextUtils.equals(payload.getFieldType() + "", -100 + "")) {
                return false;
            }
            builder.appendQueryParameter(paramKey, paramValue);
        }
        return true;
    }

    /**
     * Returns 0 when the intent has no local form id.
     */
    public static Long getLocalFormId(Intent intent) {
        return IntentExtras.getLongExtra(intent, "localFormId", 0L);
    }

    /**
     * Every field is validated, without stopping at the first failure, so all errors are shown at
     * once. Focus is not moved to the failing field.
     */
    private boolean validateAllFields() {
        boolean valid = true;
        List<FormField> entries = FormField.findAll(this.database, null);
        Iterator<FormField> iterator = entries.iterator();

        while(iterator.hasNext()) {
            FormField cfd = iterator.next();
            FormFieldBase viewField = FieldControllerFactory.create(this, this, this.formContainer, cfd);
            ValidationState state = new ValidationState();
            state.setShowErrors(true);
            state.setRequestFocus(false);
            if (!viewField.validate(state)) {
                valid = false;
            }
        }

        // The stock check runs only when every field passed and the form has changes.
        if (valid && this.dirty) {
            return this.isListStockValid();
        }

        return valid;
    }

    /**
     * Writes the directive line by line without column handling. Any exception ends the writing
     * and is ignored, leaving the lines written so far.
     */
    private void writeEachLine(String formLevelDirective, ByteArrayOutputStream outputStream) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(formLevelDirective));

            String line;
            while(true) {
                if ((line = reader.readLine()) == null) {
                    return;
                }

                this.writePrinterTable(line, outputStream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 when the intent has no local work id.
     */
    public static Long getLocalWorkId(Intent intent) {
        return IntentExtras.getLongExtra(intent, "localWorkId", 0L);
    }

    /**
     * Runs only while a sync or file transfer is in progress. It clears the static service flags
     * and empties syncStartedAtMillis.
     */
    private void resetSyncFlags() {
        if (AppUtils.isSyncInProgress(this.getApplicationContext()) ||
                BackgroundFileTransferService.isRunning) {
            BackgroundSmsSendService.isRunning = false;
            SendTracksService.isRunning = false;
            BackgroundFileTransferService.isTransferring = false;
            BackgroundFileTransferService.isRunning = false;
            BackgroundFileEditService.isRunning = false;
            WorkManager.getInstance().cancelAllWorkByTag(SyncService.TAG);
            this.preferences.putString("syncStartedAtMillis", "");
        }

    }

    /**
     * Closes the sync wait dialog once no sync or file transfer is running any more (the
     * SYNC_DONE receiver closes it when a sync ends).
     */
    private void refreshSyncState() {
        if (syncWaitDialog != null && syncWaitDialog.isShowing() && !AppUtils.isSyncInProgress(context)
                && !BackgroundFileTransferService.isRunning) {
            syncWaitDialog.dismiss();
            syncWaitDialog = null;
        }
    }

    /**
     * Writes each line of the sub-directive as columns. An exception stops at that line and is
     * only logged.
     */
    private void writeLinesWithDirective(String formLevelDirective, String subDirective, ByteArrayOutputStream outputStream) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(subDirective));

            String line;
            while(true) {
                if ((line = reader.readLine()) == null) {
                    return;
                }

                this.writePrinterColumns(true, formLevelDirective, line, outputStream);
            }
        } catch (Exception e) {
            Log.d("Exce", e.toString());
        }
    }

    /**
     * With 3 tabs and position 2 selected, "next" is disabled and "previous" is enabled. With a
     * single tab, both are disabled.
     */
    private void updateNavigationButtons() {
        TabLayout tabLayout = findViewById(R.id.tabs);
        int tabCount = tabLayout.getTabCount();
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        this.nextTabButton.setEnabled(selectedTabPosition < tabCount - 1);
        this.previousTabButton.setEnabled(selectedTabPosition > 0);
    }

    /**
     * Records the current value of each fixed field before editing. For a subform, each row's
     * value is keyed by the row position as a string. Rows with an empty value are skipped but
     * still advance the counter, so values 5, empty, 2 give {"0":5.0, "2":2.0}.
     */
    private void loadFixedValues() {

        List<StockFieldSpec> fields = StockUpdateSpecStore.getInstance(this.getApplicationContext())
                .getSpecs(this.formKey);
        if (fields == null || fields.size() == 0) {
            return;
        }
        for (StockFieldSpec fixedField : fields) {
            if (fixedField.isInSection()) {
                Long subFormId = this.formIdResolver
                        .getSectionSpecId(fixedField.getListFieldUniqueId());
                List<FormField> existing = FormField
                        .findInstances(database, subFormId, false);
                quantityMap = new HashMap<String,Double>();
                int counter = 0;
                for (FormField entity : existing) {
                    FormField existingFieldValue = FormField.findByUniqueId(database, fixedField.getQuantityFieldUniqueId(), entity.getInstanceIndex());

                    if(existingFieldValue.getValue() != null)
                        quantityMap.put(counter+ "", Double.parseDouble(existingFieldValue.getValue()));
                    counter++;
                }
                originalStockSectionQuantities.add(quantityMap);
            } else {
                FormField fixedFieldValue = FormField.findByUniqueId(this.database,
                        fixedField.getQuantityFieldUniqueId(), null);
                if (fixedFieldValue != null && fixedFieldValue.getValue() != null) {
                    // When this field is empty, cachedTotal keeps the value from the previous
                    // constraint, or null. So every non-subform constraint adds exactly one entry
                    // to doubleList.
                    cachedTotal = Double.parseDouble(fixedFieldValue.getValue());
                }
                originalStockQuantities.add(cachedTotal);
            }

        }

    }

    /**
     * The request path ends with the stored employee id, and the shared request params are
     * appended before the fetch.
     */
    private String fetchSubmissionResponse() {
        String responseContent = "";
        final PreferenceStore prefs = PreferenceStore.getInstance(this.context);
        Uri.Builder builder = Uri
                .parse(AppUtils
                        .getServerBaseUrl(this.context))
                .buildUpon()
                .appendEncodedPath(
                        "service/online/form/submission/" +
                                prefs.getString("employeeId"));
        AppUtils.appendCommonParameters(this.context, builder, true);
        final String requestUrl = builder.build().toString();
        responseContent = AppUtils.signUrl(requestUrl, "");
        return responseContent;
    }

    /**
     * Saved state is restored only in edit mode. Otherwise the form is loaded fresh and any saved
     * state is ignored.
     */
    private void restoreOrInitForm(Bundle savedState) {
        if (savedState != null && this.isInEditMode()) {
            FormField.restoreState(this.getApplicationContext(), this.database, savedState);
        } else {
            this.loadAllData();
        }
    }

    /**
     * Prints one block per instance row of the subform. Date variables in the row template are
     * substituted first, then every field that has a print variable. In numbered mode each line
     * goes through writePrinterColumns instead of writePrinterLine.
     */
    private void writeFormTemplate(String formLevelDirective, String subDirective, ByteArrayOutputStream outputStream, long formId, boolean numberedLines) throws IOException {
        EmployeeRepository employeeStore = EmployeeRepository.getInstance(this.getApplicationContext());
        CustomEntityDao entityLookup = CustomEntityDao.getInstance(this.getApplicationContext());
        for (FormField cfd : FormField.findInstances(this.database, formId, true)) {
            List<FormField> entries2 = FormField.findInstanceFields(this.database, formId, cfd.getInstanceIndex());

            List<String> templateVariables = AppUtils.extractTemplateVariables(subDirective);
            String rowText;
            if (templateVariables != null && templateVariables.size() > 0) {
                Iterator<String> iterator = templateVariables.iterator();
                rowText = subDirective;

                while(iterator.hasNext()) {
                    String rowTemplate = iterator.next();
                    // Variables of the form <field_format_option> are formatted dates
                    if (rowTemplate.contains("_") && !rowTemplate.contains("size")) {
                        String dateVariable = rowTemplate.substring(1, rowTemplate.length() - 1);
                        String fieldVarName = dateVariable.split("_")[0];
                        String dateFormatToken = dateVariable.split("_")[1];
                        String monthFieldId = dateVariable.split("_")[2];
                        FormField dateEntry = FormField.findByIdentifier(this.database, fieldVarName, cfd.getInstanceIndex());
                        if (dateEntry != null && dateEntry.getValue() != null) {
                            String formattedDate = AppUtils.resolvePlaceholder(this.getFormId(), dateEntry.getValue(), fieldVarName, dateFormatToken, monthFieldId);
                            rowText = rowText.replace("<" + dateVariable + ">", formattedDate);
                        }
                    }
                }
            } else {
                rowText = subDirective;
            }

            for (FormField cfd2 : entries2) {
                if (!TextUtils.isEmpty(cfd2.getIdentifier())) {
                    String fieldValue = cfd2.getDisplayValue();

                    if (cfd2.getType().intValue() == 15) {
                        if (!TextUtils.isEmpty(cfd2.getValue())) {
                            fieldValue = employeeStore.getEmployeeName(Long.parseLong(cfd2.getValue()));
                        }
                    } else if (cfd2.getType().intValue() == 14 && !TextUtils.isEmpty(cfd2.getValue())) {
                        fieldValue = entityLookup.getCustomEntityName(Long.parseLong(cfd2.getValue()));
                    }

                    if (cfd2.getType().intValue() == 19 && cfd2.getValue() != null) {
                        fieldValue = AppUtils.getNumberFormat(this.context).format(AppUtils.parseDouble(cfd2.getValue()));
                    }

                    // A null value prints as empty and never gets the "{number}," prefix. The
                    // prefix goes only on the two listed types, outside numbered mode and when the
                    // configured printer model is not the one named here.
                    if (fieldValue == null) {
                        fieldValue = "";
                    } else if (!numberedLines && (cfd2.getType().intValue() == 2 || cfd2.getType().intValue() == 16)
                            && !"Rongta".equalsIgnoreCase(this.preferences.getString("printerModel"))) {
                        fieldValue = "{number}" + "," + fieldValue;
                    }

                    rowText = rowText.replace("<" + cfd2.getIdentifier() + ">", fieldValue);
                }
            }

            // A row whose template came out unchanged is not printed at all.
            if (rowText != null && !rowText.equals(subDirective)) {
                BufferedReader reader = new BufferedReader(new StringReader(rowText));

                String line;
                while(true) {
                    if ((line = reader.readLine()) == null) {
                        break;
                    }

                    if (!numberedLines) {
                        this.writePrinterLine(line, outputStream);
                    } else {
                        this.writePrinterColumns(false, formLevelDirective, line, outputStream);
                    }
                }
            }
        }
    }

    /**
     * Converts the line quantity in place using a factor looked up by the product's criteria code,
     * unit and date. The first lookup divides and the fallback multiplies: with quantity 10 and
     * factor 4 the first path stores "2.5" and the fallback stores "40.0". When neither lookup
     * finds a factor, the criteria name is appended to calculatedError with no separator, false is
     * returned and the quantity is left unchanged.
     */
    private boolean convertItemPrice(HashMap<Integer, Long> stockFieldMap, boolean useSecondaryUnit, DiscountItem targetProduct, String date, StringBuilder calculatedError) {
        String criteriaCode = this.contractStore
                .findProduct(Long.parseLong(targetProduct.getProductId()), stockFieldMap.get(13)).getText();
        String username = this.formStore.getLinkedId(this.formKey);
        Long userIdLong;
        // An empty linked id falls back to 0 rather than failing to parse.
        if (TextUtils.isEmpty(username)) {
            userIdLong = 0L;
        } else {
            userIdLong = Long.parseLong(username);
        }

        // Caches the map in fieldIdMap2 as a side effect, so later readers see the map for the
        // last converted item.
        this.fieldIdMap2 = this.formStore.getFieldIds(userIdLong, 7);
        String valueByCriteria = this.contractStore.getConversionFactor(this.fieldIdMap2, criteriaCode, targetProduct.getUnit(), date, true);

        if (valueByCriteria == null) {
            valueByCriteria = this.contractStore.getConversionFactor(this.fieldIdMap2, criteriaCode, targetProduct.getUnit(), date, false);
            if (valueByCriteria != null) {
                targetProduct.setQuantity(
                        Double.parseDouble(targetProduct.getQuantity()) * Double.parseDouble(valueByCriteria)
                                + "");
            } else {
                calculatedError.append(this.customEntityDao.getCustomEntityName(Long.parseLong(criteriaCode)));
                return false;
            }
        } else {
            targetProduct.setQuantity(
                    Double.parseDouble(targetProduct.getQuantity()) / Double.parseDouble(valueByCriteria)
                            + "");

        }
        return true;
    }

    /**
     * Same capture as loadFixedValues, for dispatch constraints, filling originalListQuantities
     * and amounts. Row keys are positions as strings, and empty rows leave gaps.
     */
    private void loadSelectedValues() {

        List<StockFieldSpec> fields = StockUpdateSpecStore.getInstance(this.getApplicationContext())
                .getListSpecs(this.formKey);
        if (fields == null || fields.size() == 0) {
            return;
        }
        for (StockFieldSpec selectedField : fields) {
            if (selectedField.isInSection()) {
                Long subFormId = this.formIdResolver
                        .getSectionSpecId(selectedField.getListFieldUniqueId());
                List<FormField> existing = FormField
                        .findInstances(database, subFormId, false);
                amountByKey = new HashMap<String,Double>();
                int counter = 0;
                for (FormField entity : existing) {
                    FormField existingField = FormField.findByUniqueId(database, selectedField.getQuantityFieldUniqueId(), entity.getInstanceIndex());

                    if(existingField.getValue() != null)
                         amountByKey.put(counter+ "", Double.parseDouble(existingField.getValue()));
                    counter++;
                }
                originalListSectionQuantities.add(amountByKey);
            } else {
                FormField existing = FormField.findByUniqueId(this.database,
                        selectedField.getQuantityFieldUniqueId(), null);
                if (existing != null && existing.getValue() != null) {
                    // An empty field reuses lastPrice from the previous constraint, so amounts
                    // gets one entry per non-subform constraint.
                    lastPrice = Double.parseDouble(existing.getValue());
                }
                originalListQuantities.add(lastPrice);
            }

        }
    }

    /**
     * Submission is refused in edit mode, without a local form, for a locked submission, without
     * active work, or without an access record. It is also refused when the access record requires
     * an employee and none is found, and for open workflow forms.
     */
    private boolean canSubmit2() {
        if (this.isInEditMode()) {
            return false;
        } else if (this.localFormId == null) {
            return false;
        } else {
            FormRecord2 formSubmissionEntry = formRepository
                    .getForm(localFormId);
            if (formSubmissionEntry != null && formSubmissionEntry.isLocked()) {
                return false;
            } else if (!this.hasActiveWork()) {
                return false;
            } else {
                Long employeeId = EmployeeRepository.getInstance(this.getApplicationContext())
                        .findEmployeeId(preferences.getEmployeeId());
                FormAccess access = AccessControl.getInstance(this.getApplicationContext())
                        .getByFormKey(this.formKey);
                if (access == null) {
                    return false;
                }

                if (AppUtils.areEqual(employeeId, 0L) && access.requiresEmployee()) {
                    return false;
                }

                return this.actionMode != FormHost.FormType.OPEN_WORKFLOW_FORM;
            }
        }
    }

	/**
	 * Builds one FormField per field spec of formSpecId and writes it with save(database). Every
	 * setter call must come before that write, or its value is not stored.
	 */
	private void loadFormItems() {
		FieldSpecStore fileAnswerDb = FieldSpecStore.getInstance(this.getApplicationContext());
		FormFilesDb attachmentStore = FormFilesDb.getInstance(this.getApplicationContext());
		FieldSpecStore actionRecordRepository = FieldSpecStore.getInstance(this.getApplicationContext());
		PreferenceStore preferenceStore = PreferenceStore.getInstance(this.getApplicationContext());
		FormStore fieldOptions = FormStore.getInstance(this.getApplicationContext());
		WorkStatusStore workStatusStore = WorkStatusStore.getInstance(this.getApplicationContext());
		String signInFormUniqueId = preferenceStore.getString("signInFormSpecUniqueId", "");
		String signOutFormUniqueId = preferenceStore.getString("signOutFormSpecUniqueId", "");

		formSpecRepository.getFormSpecId(signInFormUniqueId);
		Long signOutSpecId = formSpecRepository.getFormSpecId(signOutFormUniqueId);
		FieldValueRepository actionSpecDao = FieldValueRepository.getInstance(this.getApplicationContext());
		List fieldSpecs = actionRecordRepository.getFieldSpecs(this.formSpecId, false, false);

		// Pending sign-out fields are loaded only in sign-out mode, and only when formKey matches
		// the stored sign-out unique id, ignoring case.
		if (actionMode == FormType.FILL_SIGN_OUT_FORM && formKey.equalsIgnoreCase(signOutFormUniqueId)) {
			pendingFields = fieldOptions.getMappings(signOutSpecId, workStatusStore.getCurrentWorkId());
		}

		// activeFilter is refreshed only when a sign-in value is present.
		if (!TextUtils.isEmpty(signInValue)) {
			activeFilter = formFilterDao.getActiveFilter();
		}

		fieldSpecIdMap = fileAnswerDb.getRemappedFieldIds(formSpecRepository.getUniqueId(formSpecId), formSpecId);

		boolean hasRemappedField = false;
		Iterator fieldSpecIterator = fieldSpecs.iterator();

		while (fieldSpecIterator.hasNext()) {
			FieldSpec fieldSpec = (FieldSpec) fieldSpecIterator.next();
			FormField formEntity = new FormField();
			if (activeFilter.getFieldIdentifier() != null && fieldSpec.getUniqueId().equalsIgnoreCase(activeFilter.getFieldIdentifier())) {
				formEntity.setValue(signInValue);
			}

			// A positive getGroupId() makes the entity type 4 and derives parentId from a database lookup. A null
			// or non-positive getGroupId() makes it type 1.
			if (fieldSpec.getGroupId() != null && fieldSpec.getGroupId() > 0L) {
				formEntity.setEntityType(4);
				formEntity.setGroupId(fieldSpec.getGroupId());
				formEntity.setParentId(FormField.findGroupId(database, formEntity.getGroupId()));
			} else {
				formEntity.setEntityType(1);
			}

			// A field whose id is in idRemap is flagged, and a FieldValue carrying the remapped id
			// is stored. Any such field makes the edit-mode canSubmit() call at the end possible.
			if (fieldSpecIdMap.containsKey(fieldSpec.getFieldSpecId())) {
				hasRemappedField = true;
				formEntity.setModified(Boolean.TRUE);
				FieldValue fieldValue = new FieldValue();
				fieldValue.setFormId(123L);
				fieldValue.setFieldSpecId(fieldSpec.getFieldSpecId());
				fieldValue.setRemoteId(fieldSpecIdMap.get(fieldSpec.getFieldSpecId()));
				fieldValue.setFieldName(fieldSpec.getUniqueId());
				fieldValue.setDirty(Boolean.TRUE);
				attachmentStore.saveAttachment(fieldValue);
			}

			formEntity.setFieldSpecId(fieldSpec.getFieldSpecId());
			formEntity.setUniqueId(fieldSpec.getUniqueId());
			formEntity.setListId(fieldSpec.getListId());
			formEntity.setType(fieldSpec.getType());

			// removeField runs after the id, key and type fields are set and before the remaining
			// spec values are copied.
			removeField(formEntity);

			formEntity.setVisible(fieldSpec.getVisible());
			formEntity.applySpec(this, formSpecId);
			formEntity.setSectionId(fieldSpec.getSectionId());
			// Entities with getType() of 23 always get readOnly TRUE, whatever the spec's isReadOnly() says.
			if (formEntity.getType().intValue() == 23) {
				formEntity.setReadOnly(Boolean.TRUE);
			} else {
				formEntity.setReadOnly(fieldSpec.isReadOnly());
			}

			formEntity.setFormula(fieldSpec.getFormula());
			formEntity.setDecimalPlaces(fieldSpec.getDecimalPlaces());
			formEntity.setMultiSelect(fieldSpec.getMultiSelect());
			formEntity.setIdentifier(fieldSpec.getIdentifier());
			// In edit mode, specs with hasFormula() set are forced to setRequired(false).
			if (this.isInEditMode() && fieldSpec.hasFormula()) {
				formEntity.setRequired(false);
			} else {
				formEntity.setRequired(fieldSpec.getRequired());
			}

			formEntity.setEditable(fieldSpec.getEditable());
			formEntity.setLabel(fieldSpec.getLabel());
			formEntity.setHint(fieldSpec.getHint());
			focusField(formEntity);

			formEntity.setDefaultValue(fieldSpec.getDefaultValue());

			// The lookup's getValue() value is preferred, and getDisplayValue() is used only when getValue() is null or empty.
			FieldValue2 lookup = formDataService.getWorkFieldValue(
					formKey, fieldSpec.getUniqueId(), workStatusStore.getCurrentWorkId());
			if (lookup != null) {
				String value = lookup.getValue();
				if (TextUtils.isEmpty(value)) {
					value = lookup.getDisplayValue();
				}
				formEntity.setValue(value);
			}

			// OCR values are applied only to entities with getType() of 1 or 2, matched by
			// fieldSpec.getHint().
			if (ocrResponse != null && !ocrResponse.isEmpty()) {
				if (formEntity.getType() == 1 || formEntity.getType() == 2) {
					if (ocrResponse.containsKey(fieldSpec.getHint())) {
						formEntity.setValue(ocrResponse.get(fieldSpec.getHint()));
					}
				}
			}

			if (this.isInEditMode() && this.editContext != null) {
				formEntity.loadFromJob(this, this.editContext, fieldSpec.getType());
			}

			// In edit mode, types 4 and 5 take the spec default getDefaultValue(), unless it is empty or "-1".
			// They take it only when no value is saved for this field under localFormId, or when
			// there is no localFormId.
			if (this.isInEditMode() && (formEntity.getType() == 4 || formEntity.getType() == 5) && !TextUtils.isEmpty(fieldSpec.getDefaultValue()) && !TextUtils.equals("-1", fieldSpec.getDefaultValue())) {
				if (localFormId == null) {
					formEntity.setValue(fieldSpec.getDefaultValue());
				} else if (actionSpecDao.getFieldValue(localFormId, fieldSpec.getUniqueId()) == null) {
					formEntity.setValue(fieldSpec.getDefaultValue());
				}
			}

			if (this.localFormId != null && this.customerId2 != null && actionMode == FormType.FILL_ACTIVITY_FORM && this.isInEditMode() &&
					fieldSpec.getType() == 7 && !fieldSpec.hasDefaultValue() && editContext == null) {
				formEntity.setEditable(false);
			}

			// Value sources in priority order: the saved local form, then the customer id for
			// type-7 fields in customer or activity modes, then the record under editModeId.
			if (this.localFormId != null) {
				formEntity.loadValue(this, actionSpecDao.getFieldValue(localFormId, fieldSpec.getUniqueId()));
				// A file field gets its saved file back (path, type, size): the save writes it again.
				if (formEntity.isFileField()) {
					formEntity.setAttachment(attachmentStore.getAttachment(fieldSpec.getFieldSpecId(), localFormId));
				}
				if (fieldSpec.getType() == 7 && !fieldSpec.hasDefaultValue() && fromRoutePlan) {
					formEntity.setEditable(false);
				}
			} else if (this.isInEditMode() && (fieldSpec.getType() == 7 && !fieldSpec.hasDefaultValue()) && this.customerId2 != null && (actionMode == FormType.FILL_CUSTOMER_FORM || actionMode == FormType.FILL_ACTIVITY_FORM || actionMode == FormType.OPEN_CUSTOMER_HISTORY_FORM)) {
				formEntity.setValue(String.valueOf(customerId2));
				if (editContext == null) {
					formEntity.setEditable(false);
				}
			} else if (this.isInEditMode() && (editModeId != null)) {
				formEntity.loadValue(this, actionSpecDao.getFieldValue(editModeId, fieldSpec.getUniqueId()));
			}

			if (this.isInEditMode() && this.actionSpecId != null && this.localWorkId != null) {
				formEntity.loadWorkValue(this, this.isEditingDraft);
			} else if (this.isInEditMode() && signOutSpecId != null) {
				if (pendingFields != null && pendingFields.size() > 0) {
					String fieldKey = fieldSpec.getUniqueId();
					formEntity.loadMappedValue(this, pendingFields, fieldKey, this.formDetailsHelper);
				}
			}

			if (this.isInEditMode() && fieldSpec.getType() == 32 && this.jobId != null) {
				formEntity.setValue(String.valueOf(jobId));
				if (editContext == null) {
					formEntity.setEditable(false);
				}
			}

			// For type-1 fields with isUnique() set, the saved value is kept, or a fresh random UUID is
			// generated for a new form. Either way the field gets setEditable(false).
			if (fieldSpec.getType() == 1 && fieldSpec.isUnique()) {
				if (localFormId != null) {
					formEntity.loadValue(this, actionSpecDao.getFieldValue(localFormId, fieldSpec.getUniqueId()));
				} else {
					formEntity.setValue(UUID.randomUUID().toString());
				}
				formEntity.setEditable(false);
			}

			this.linkElement(fieldSpec, formEntity, this);
			formEntity.loadRuleFlags(this, this.formSpecId);
			formEntity.setDisplayOrder(fieldSpec.getDisplayOrder());
			formEntity.setMinValue(fieldSpec.getMinValue());
			formEntity.setMaxValue(fieldSpec.getMaxValue());
			formEntity.save(this.database);
			hideField(formEntity);
		}

		if (this.isInEditMode() && AppUtils.isNetworkAvailable(this.context) && hasRemappedField) {
			this.canSubmit();
		}
	}

	/**
	 * For every entity returned by findAll, writes the template once if any of its field names appears
	 * as "<name>" in the template. tg ends up holding only the last token from extractTemplateVariables, stripped of its
	 * first and last character; if extractTemplateVariables returns nothing it stays "" and only the template itself is
	 * checked. The break keeps one entity from being written twice.
	 */
	private void writeDependentForms(String name, String template, ByteArrayOutputStream outputStream, boolean checkSign) throws IOException {
		Iterator entityIterator = FormField.findAll(this.database).iterator();

		while (entityIterator.hasNext()) {
			FormField formEntity = (FormField) entityIterator.next();
			List<String> fieldNames = FormField.findIdentifiers(this.database, formEntity.getFormId());
			String tg = "";
			List<String> strArray = AppUtils.extractTemplateVariables(template);
			Iterator targetIterator = strArray.iterator();

			while (targetIterator.hasNext()) {
				String target = (String) targetIterator.next();
				tg = target.substring(1, target.length() - 1);
			}

			Iterator nameIterator = fieldNames.iterator();

			while (nameIterator.hasNext()) {
				String value = (String) nameIterator.next();
				if (tg.contains("<" + value + ">") || template.contains("<" + value + ">")) {
					this.writeFormTemplate(name, template, outputStream, formEntity.getFormId(), checkSign);
					break;
				}
			}
		}

	}

	/**
	 * Converts item.getQuantity() into another unit and stores the result in the item as a string. A factor
	 * from the true-flag lookup divides the quantity (10 with factor 5 gives "2.0"). Otherwise a
	 * factor from the false-flag lookup multiplies it (10 with factor 5 gives "50.0"). With no
	 * factor at all, the name from getCustomEntityName(itemId) is appended to stringBuilder and false is returned.
	 * Non-numeric values throw NumberFormatException.
	 */
	private boolean convertItemQuantity(boolean isLinkedProduct, DiscountItem item, String product, StringBuilder stringBuilder) {
		String itemId = this.contractStore.getAttributeValue(
				Long.parseLong(item.getProductId()), isLinkedProduct ? EffortProvider.CustomerColumns.CHECK_IN_FORMAT_ID : EffortProvider.CustomerColumns.INVOICE_FORMAT_ID).getText();
		String conversion;
		if (isLinkedProduct) {
			conversion = this.contractStore.getLinkedUnitFactor(itemId, item.getUnit(), product, true);
		} else {
			conversion = this.contractStore.getUnitFactor(itemId, item.getUnit(), product, true);
		}

		if (conversion == null) {
			if (isLinkedProduct) {
				conversion = this.contractStore.getLinkedUnitFactor(itemId, item.getUnit(), product, false);
			} else {
				conversion = this.contractStore.getUnitFactor(itemId, item.getUnit(), product, false);
			}

			if (conversion != null) {
				item.setQuantity("" + Double.parseDouble(item.getQuantity()) * Double.parseDouble(conversion));
				return true;
			} else {
				stringBuilder.append(this.customEntityDao.getCustomEntityName(Long.parseLong(itemId)));
				return false;
			}
		} else {
			item.setQuantity("" + Double.parseDouble(item.getQuantity()) / Double.parseDouble(conversion));
			return true;
		}
	}

	/**
	 * True only when a follow-up spec exists for formKey and its form entity exists with hasValue() set.
	 */
	private boolean hasFollowUpForm() {
		boolean hasForm = false;
		FollowUpJobConfigsDb followUpJobStore = FollowUpJobConfigsDb.getInstance(this.getApplicationContext());
		boolean hasForm2 = followUpJobStore.hasConfig(this.formKey);
		if (!hasForm2) {
			return false;
		} else {
			FollowUpJobConfig formSpec = followUpJobStore.getByFormSpecUniqueId(this.formKey);
			if (formSpec == null) {
				return false;
			} else {
				FormField formEntity = FormField.findByUniqueId(this.database, formSpec.getCriteriaField(), null);
				if (formEntity != null && formEntity.hasValue()) {
					hasForm = true;
				}

				return hasForm;
			}
		}
	}

	private boolean hasFormStatus() {
		// In edit mode without edit permission this is always false. Otherwise it is true when
		// getWorkflowName(formSpecId) returns a non-empty value.
		return this.isInEditMode() && !this.hasEditPermission ? false : !TextUtils.isEmpty(this.formSpecRepository.getWorkflowName(this.formSpecId));
	}

	private void loadAllData() {
		this.createNewForm();
		this.addFormParts();
		this.loadSpecialFormItems();
		this.loadFormItems();
		this.addFormItems();
	}

	/**
	 * Reserves quantity against stock, keeping running totals per field spec id in fieldValue. A
	 * null stockFormId, or no type-5 fields, skips the check and returns true. Only the first key
	 * of stockQuantities is examined. The three map fields are overwritten on every call.
	 */
	private boolean checkStockForItem(Long stockFormId, boolean isLinkedProduct, String columnName, String quantity, String productName, HashMap<Long, Double> fieldValue, StringBuilder fieldValue1) {
		boolean isStockAvailable = true;
		EffortApplication.logToDbIfEnabled("formSpecId", "" + this.formSpecId);
		if (stockFormId == null) {
			return true;
		} else {
			this.fieldSpecIdByType = this.formStore.getFieldIds(stockFormId, 5);
			if (this.fieldSpecIdByType.size() <= 0) {
				return true;
			} else {
				HashMap<Long, Double> stockQuantities = this.contractStore.getStockQuantities(stockFormId, this.fieldSpecIdByType, columnName, productName, this.formKey);
				double isNoStockAvailable = 0.0D;
				Double quantityValue = Double.parseDouble(quantity);
				String PP_Name = this.formStore.getProductNameKey(this.formKey);
				Long A_Id = this.fieldSpecStore.getFieldSpecId(this.formSpecId, PP_Name);
				// A missing A_Id becomes 0, and an empty getItemIdColumn() leaves itemIdColumn at 0.
				if (A_Id == null) {
					A_Id = 0L;
				}

				this.productLinkedIds = this.formStore.getFieldIds(A_Id, 3);
				String productNameColumn = this.contractStore.getProductNameColumn(this.productLinkedIds, isLinkedProduct, columnName);
				Long itemIdColumn = 0L;
				String itemIdColumnStr = this.formStore.getItemIdColumn(this.formKey);
				if (!TextUtils.isEmpty(itemIdColumnStr)) {
					itemIdColumn = Long.parseLong(itemIdColumnStr);
				}

				this.fieldIdMap2 = this.formStore.getFieldIds(itemIdColumn, 7);
				List<String> convFactorNameList = this.contractStore.getConversionUnits(itemIdColumn, this.fieldIdMap2, productNameColumn, productName, true);
				EffortApplication.logToDbIfEnabled("ProductFromPP", productNameColumn);
				if (stockQuantities != null && stockQuantities.size() > 0) {
					EffortApplication.logToDbIfEnabled("StockQuan from same unit ", stockQuantities.toString());
					Iterator keyIterator = stockQuantities.keySet().iterator();
					if (keyIterator.hasNext()) {
						Long fieldSpecId = (Long) keyIterator.next();
						isNoStockAvailable = stockQuantities.get(fieldSpecId);
						if (fieldValue.containsKey(fieldSpecId)) {
							isNoStockAvailable -= fieldValue.get(fieldSpecId);
						}

						// Available stock is the stock minus what this id already holds in
						// fieldValue. Example: stock 8, held 3, request 4 gives 5 available, so
						// the total becomes 7.
						if (isNoStockAvailable >= quantityValue) {
							if (fieldValue.containsKey(fieldSpecId)) {
								Double q1 = fieldValue.get(fieldSpecId);
								q1 += quantityValue;
								fieldValue.put(fieldSpecId, q1);
							} else {
								fieldValue.put(fieldSpecId, quantityValue);
							}

							EffortApplication.logToDbIfEnabled("Sufficient Stock available ", fieldSpecId + "," + fieldValue);
							return true;
						}

						// When short, the whole stock of this unit is reserved and the rest is
						// taken from other units. Example: stock 8, held 3, request 10 leaves 5
						// available; the hold becomes 8 and quantityLeft is 10 - 5 = 5. With no
						// unit mappings the request is accepted as is.
						if (this.fieldIdMap2.size() > 0 && this.productLinkedIds.size() > 0) {
							double availStock = stockQuantities.get(fieldSpecId);
							fieldValue.put(fieldSpecId, stockQuantities.get(fieldSpecId));
							EffortApplication.logToDbIfEnabled("Deducting stock from same unit first ,Quantity", isNoStockAvailable + "");
							double quantityLeft = quantityValue - isNoStockAvailable;
							isStockAvailable = this.deductStockFromUoms(stockFormId, this.fieldSpecIdByType, itemIdColumn, this.fieldIdMap2, this.productLinkedIds, isLinkedProduct, columnName, productName, fieldValue, fieldValue1, availStock, quantityLeft, quantityValue, productNameColumn, convFactorNameList);
							return isStockAvailable;
						}

						return true;
					}
				}

				// With no same-unit stock, the full quantity is taken from other units, with 0
				// available.
				return this.deductStockFromUoms(stockFormId, this.fieldSpecIdByType, itemIdColumn, this.fieldIdMap2, this.productLinkedIds, isLinkedProduct, columnName, productName, fieldValue, fieldValue1, isNoStockAvailable, quantityValue, quantityValue, productNameColumn, convFactorNameList);
			}
		}
	}

	/**
	 * True only when an action spec exists for formKey and its form entity exists with hasValue() set.
	 */
	private boolean hasActionSpecForm() {
		FollowUpWorkConfigsDb actionSpecRepository = FollowUpWorkConfigsDb.getInstance(this.getApplicationContext());
		boolean hasForm = actionSpecRepository.hasConfig(this.formKey);
		if (!hasForm) {
			return false;
		} else {
			FollowUpWorkConfig actionSpec = actionSpecRepository.getConfig(this.formKey);
			if (actionSpec == null) {
				return false;
			} else {
				FormField formEntity = FormField.findByUniqueId(this.database, actionSpec.getCriteriaField(), null);
				boolean hasFormEntity = false;
				if (formEntity != null && formEntity.hasValue()) {
					hasFormEntity = true;
				}

				return hasFormEntity;
			}
		}
	}

	private boolean isReadyToSave() {
		return !this.canSubmit2() ? false : this.canProceedWith(false);
	}

	/**
	 * Adds one type-3 entity per reminder record of formSpecId, with expandable true and collapsed false.
	 */
	private void loadSpecialFormItems() {
		FormSectionStore alarmStore = FormSectionStore.getInstance(this.getApplicationContext());
		List reminderRecords = alarmStore.getSections(this.formSpecId);
		Iterator recordIterator = reminderRecords.iterator();

		while (recordIterator.hasNext()) {
			FormSection reminderRecord = (FormSection) recordIterator.next();
			FormField formEntity = new FormField();
			formEntity.setEntityType(3);
			formEntity.setPageId(reminderRecord.getPageId());
			formEntity.setGroupId(reminderRecord.getGroupId());
			formEntity.setLabel(reminderRecord.getTitle());
			formEntity.setSectionId(reminderRecord.getSectionSpecId());
			formEntity.setExpandable(true);
			formEntity.setCollapsed(false);
			formEntity.save(this.database);
		}

	}

	/**
	 * <-100> and <-101> are replaced by their values, or removed when empty. <-102> uses the created time,
	 * falling back to the local one, and <-103> the modified time, falling back to the local one. When both values are null,
	 * the token is left in the template.
	 */
	private String fillPlaceholders(String template, FormRecord2 record) {
		if(!TextUtils.isEmpty(record.getCreatedByName())){
			template = template.replace("<-100>", record.getCreatedByName());
		}else{
			template = template.replace("<-100>", "");
		}
		if(!TextUtils.isEmpty(record.getModifiedByName())){
			template = template.replace("<-101>", record.getModifiedByName());
		}else{
			template = template.replace("<-101>", "");
		}
		if(record.getCreatedTime() != null){
			template = template.replace("<-102>", AppUtils.getDateTimeFormat(this).format(record.getCreatedTime()));
		}else{
			if(record.getLocalCreationTime() != null) {
				template = template.replace("<-102>", AppUtils.getDateTimeFormat(this).format(record.getLocalCreationTime()));
			}
		}
		if(record.getModifiedTime() != null){
			template = template.replace("<-103>", AppUtils.getDateTimeFormat(this).format(record.getModifiedTime()));
		}else{
			if(record.getLocalModificationTime() != null) {
				template = template.replace("<-103>", AppUtils.getDateTimeFormat(this).format(record.getLocalModificationTime()));
			}
		}

		return template;
	}

	/**
	 * Same reservation rule as checkStockForItem, keyed by customer and label, but a shortfall
	 * always goes to deductStock. For relations, conversion names come from getRelatedUnits() instead of getUnits().
	 */
	private boolean checkStockForUnit(boolean isRelation, String customer, String quantityStr, String label, HashMap<Long, Double> unitMap, StringBuilder fieldValue1) {
		EffortApplication.logToDbIfEnabled("formSpecId", "" + this.formSpecId);
		HashMap<Long, Double> stockQuantities = this.contractStore.getUnitStock(customer, label, formKey);
		boolean isStockAvailable;
		double isNoStockAvailable = 0.0D;
		Double quantityValue = Double.parseDouble(quantityStr);
		String productName = this.contractStore.getProductName(isRelation, customer);
		List<String> units = this.contractStore.getUnits(productName, label, true);
		List<String> convFactorNameList = units;
		if (isRelation) {
			convFactorNameList = this.contractStore.getRelatedUnits(productName, label, true);
		}

		EffortApplication.logToDbIfEnabled("ProductFromPP", productName);
		if (stockQuantities != null && stockQuantities.size() > 0) {
			EffortApplication.logToDbIfEnabled("StockQuan from same unit ", stockQuantities.toString());
			Iterator keyIterator = stockQuantities.keySet().iterator();
			if (keyIterator.hasNext()) {
				Long fieldSpecId = (Long) keyIterator.next();
				isNoStockAvailable = stockQuantities.get(fieldSpecId);
				if (unitMap.containsKey(fieldSpecId)) {
					isNoStockAvailable -= unitMap.get(fieldSpecId);
				}

				if (isNoStockAvailable >= quantityValue) {
					if (unitMap.containsKey(fieldSpecId)) {
						Double q1 = unitMap.get(fieldSpecId);
						q1 += quantityValue;
						unitMap.put(fieldSpecId, q1);
					} else {
						unitMap.put(fieldSpecId, quantityValue);
					}

					EffortApplication.logToDbIfEnabled("Sufficient Stock available ", fieldSpecId + "," + unitMap);
					isStockAvailable = true;
				} else {
					double availStock = stockQuantities.get(fieldSpecId);
					unitMap.put(fieldSpecId, stockQuantities.get(fieldSpecId));
					EffortApplication.logToDbIfEnabled("Deducting stock from same unit first ,Quantity", isNoStockAvailable + "");
					double quantityLeft = quantityValue - isNoStockAvailable;
					isStockAvailable = this.deductStock(isRelation, customer, label, unitMap, fieldValue1, availStock, quantityLeft, quantityValue, productName, convFactorNameList);
				}

				return isStockAvailable;
			}
		}

		return this.deductStock(isRelation, customer, label, unitMap, fieldValue1, isNoStockAvailable, quantityValue, quantityValue, productName, convFactorNameList);
	}

	private boolean isStockCheckRequired() {
		// Editing an existing form never rechecks stock, and neither do the listed form types. The
		// store lookups at the end run only when every earlier condition holds.
		if (hasEditedExistingForm) {
			return false;
		} else {
			return actionMode != FormType.FILL_SIGN_IN_FORM
					&& actionMode != FormType.FILL_SIGN_OUT_FORM
					&& actionMode != FormType.FILL_WORK_REJECTION_FORM
					&& actionMode != FormType.FILL_WORK_ACTION_REJECTION_FORM
					&& actionMode != FormType.FILL_WORK_ATTACHMENT_FORM
					&& actionMode != FormType.FILL_ACTION_FORM
					&& actionMode != FormType.FILL_ACTIVITY_FORM
					&& actionMode != FormType.FILL_CUSTOMER_FORM
					&& actionMode != FormType.FILL_CHECK_IN_FORM  &&
					    !this.canSubmitForm() &&
					    !this.hasActionSpecForm() &&
					    !this.hasFollowUpForm();
		}
	}

	private boolean isPendingCheckout() {
		if (this.canSubmit2()) {
			return !this.canProceedWith(true);
		} else {
			return false;
		}
	}

	/**
	 * Only option entries whose id (index 0) is in the allowed group ids are applied, using the
	 * value at index 1.
	 */
	private void applyFieldValues(ColumnConfig config, boolean resetIds) {
		long formId = this.insertRecord(config);
		long generatedId = this.saveRecord(config);
		List<String> allowed = this.getGroupIds(config);
		List<String[]> fields = this.loadGroupOptions(config);
		Iterator fieldIterator = fields.iterator();

		while(fieldIterator.hasNext()) {
			String[] fieldEntry = (String[])fieldIterator.next();
			if (allowed.contains(fieldEntry[0])) {
				FormField.createField(this, config, fieldEntry[1], fieldEntry[0], formId, generatedId, resetIds);
			}
		}

	}

	private void openWorkflowDetails() {
		ApprovalRecord2 record = this.getCurrentRecord();
		// Without a current approval record, nothing is opened.
		if (record == null) {
			return;
		}
		Intent intent = new Intent(this, WorkFlowDetailsActivity.class);
		intent.putExtra("localFormId", this.localFormId);
		intent.putExtra("workflowName", this.formSpecRepository.getWorkflowName(this.formRepository.getFormSpecId(this.localFormId)));
		intent.putExtra("formIdentifier", "");
		// The stage is shown as its name and number, for example "Review(2)".
		intent.putExtra("stageName", record.getStageName() + "(" + record.getStageNumber() + ")");
		this.startActivity(intent);

	}

  /**
   * Creates the entries of a column; group columns may get their instance count from the
   * field's group configuration.
   */
  private void addFieldEntries(ColumnConfig column) {
    // Stays null unless the employee, team type and group all resolve from the field config. A
    // non-null value sends every instance below down the associate path, numbered
    // 1..instanceCount.
    Long empId = null;
    if (column.isGroup()) { // group handling
      FieldDefinition fieldSpec;
      Long teamTypeId;
      Long groupId;
      int groupCount = 0;
      int instanceCount = 1;

      MediaBinding formReferenceText =
          formDataHelper.getBinding(getFormName(), getRecordId());

      if (formReferenceText != null) {
        List<Integer> instanceIds = null;

        // In edit mode, a form that is already stored (localFormId or editModeId set) keeps its
        // stored instance count; a fresh edit starts with the column's minimum. instanceIds is
        // only filled outside edit mode.
        if (isInEditMode()) {
          if ((localFormId != null || editModeId != null)) {
            // form is already loaded, instances stay the same
            instanceCount = getFieldSpecIds(column).size();
          } else {
            instanceCount = column.getMinInstances().intValue();
          }
        } else {
          instanceIds = getFieldSpecIds(column);
          instanceCount = instanceIds.size();
        }

        // fetch group count from the field's config
        fieldSpec = fieldDefinitionStore.getDefinition(formReferenceText.getId(), column.getSpecId());
        if (fieldSpec != null) {
          String config = fieldSpec.getConfig();
          if (config != null) {
            empId = employeeRecordStore.getEmployeeId(getEmployeeId());
            if (empId != null) {
              teamTypeId = employeeRepository.getTeamTypeId(empId);
              if (teamTypeId != null) {
                groupId = EntityStore.getInstance(getApplicationContext()).resolveGroupId(config, teamTypeId);
                if (groupId != null) {
                  groupCount =
                      GroupRepository.getInstance(getApplicationContext()).getGroupCount(empId, groupId);
                  // A positive group count replaces the count found above without any min/max
                  // bound. A count of 0 keeps the earlier value.
                  if (groupCount > 0) {
                    instanceCount = groupCount;
                  }
                }
              }
            }
          }
        }

        // insert the instances
        for (int i = 1; i <= instanceCount; i++) {
          // The indexed path runs only when empId is null. In that case the group count never
          // replaced instanceCount, so outside edit mode instanceCount equals instanceIds.size(),
          // and instanceIds.get(i - 1) stays in range.
          if (formReferenceText != null && empId != null) {
            FormField.createIndexedInstance(this, column.getUniqueId(), null,
                null,
                null, null, null, i);
          } else {
            if (!isInEditMode()) {
              FormField.createIndexedInstance(this, column.getUniqueId(), null,
                  null,
                  null, null, null, instanceIds.get(i - 1).intValue());
            } else {
              FormField.createInstance(this, column.getUniqueId(), null,
                  null, null, null, null);
            }
          }
        }

        // Group columns with a binding end here and skip the record-based loading below.
        return;
      }

      // this is a non-associate field
      long sourceViewId = saveRecord(column);
      long x2Popup = insertRecord(column);

      // Loading action 1 copies mapped names and paths, or applies stored values for a prefilled
      // column of a stored form. Loading action 2 applies values after turning off auto save.
      if (column.isMapped()) {
        if (isInEditMode()) {
          if (!column.isPrefilled()
              && column.getLoadingAction().intValue() == 1) {
            List<String> mappedNames =
                FormField.getMappedNames(this, column);
            List<String> mappedPaths =
                FormField.getMappedPaths(this, column);
            for (int c = 0; c < mappedNames.size(); c++) {
              FormField.createField(this, column, mappedPaths.get(c),
                  mappedNames.get(c), x2Popup, sourceViewId, false);
            }
          } else if (column.isPrefilled() && localFormId != null
              && column.getLoadingAction().intValue() == 1) {
            applyFieldValues(column, false);
          } else if (column.getLoadingAction().intValue() == 2) {
            // Static flag, so this stays off for every instance of the activity until something
            // sets it again.
            isAutoSaveEnabled = false;
            applyFieldValues(column, true);
          }
        } else {
          applyFieldValues(column, false);
        }
      } else {
        List<Long> recordIds;
        if (isInEditMode()) {
          if (localFormId != null) {
            recordIds = loadSubmissionIds(column);
          } else {
            recordIds = queryRecordIds(column);
          }
        } else {
          recordIds = loadSubmissionIds(column);
        }
        if (recordIds != null) {
          // Loading action 1 always creates an instance per record. Action 2 does so only outside
          // edit mode or when a local form exists. With any other action nothing is created.
          if (column.getLoadingAction().intValue() == 1
              || (column.getLoadingAction().intValue() == 2
                  && (!isInEditMode() || (localFormId != null && isInEditMode())))) {
            for (long record : recordIds) {
              FormField.createInstance(this, column.getUniqueId(), x2Popup,
                  record, null, null, sourceViewId);
            }
          }
        }
      }
    } else {
      FieldDefinition fieldSpec;
      Long teamTypeId;
      Long groupId;
      int groupCount = 0;
      int maxCount = 0;
      int minCount = 0;
      int instanceCount = 1;


      // Same instance-count rules as the group branch. Here the group count is also bounded by the
      // column's min and max.
      List<Integer> instanceIds = null;
      if (isInEditMode()) {
        if (localFormId == null && editModeId == null) {
          instanceCount = column.getMinInstances().intValue();
        } else {
          // form is already loaded, don't change instance count
          instanceCount = getFieldSpecIds(column).size();
        }
      } else {
        instanceIds = getFieldSpecIds(column);
        instanceCount = instanceIds.size();
      }

      MediaBinding formReferenceText =
          formDataHelper.getBinding(getFormName(), getRecordId());

      // fetch group count from the field's config, bounded by the column's min and max
      if (formReferenceText != null) {
        fieldSpec = fieldDefinitionStore.getDefinition(formReferenceText.getId(), column.getSpecId());
        if (fieldSpec != null) {
          String config = fieldSpec.getConfig();
          if (config != null) {
            empId = employeeRecordStore.getEmployeeId(getEmployeeId());
            if (empId != null) {
              teamTypeId = employeeRepository.getTeamTypeId(empId);
              if (teamTypeId != null) {
                groupId = EntityStore.getInstance(getApplicationContext()).resolveGroupId(config, teamTypeId);
                if (groupId != null) {
                  groupCount =
                      GroupRepository.getInstance(getApplicationContext()).getGroupCount(empId, groupId);
                  maxCount = column.getMaxInstances();
                  minCount = column.getMinInstances();
                  // The group count is clamped to [min, max]. For example, with min 1 and max 5, a
                  // group count of 8 gives 5 and a count of 3 gives 3. A count of 0 leaves the
                  // earlier instanceCount.
                  if (groupCount > 0) {
                    if (groupCount > maxCount) {
                      instanceCount = maxCount;
                    } else if (groupCount < minCount) {
                      instanceCount = minCount;
                    } else {
                      instanceCount = groupCount;
                    }
                  }
                }
              }
            }
          }
        }
      }

      // insert the instances
      for (int i = 1; i <= instanceCount; i++) {
        // Without a binding, or with an unresolved employee, instanceCount was not changed by the
        // group count, so the indexed path lines up with instanceIds.
        if (formReferenceText != null && empId != null) {
          FormField.createIndexedInstance(this, column.getUniqueId(), null, null, null, null, null,
              i);
        } else {
          if (!isInEditMode()) {
            FormField.createIndexedInstance(this, column.getUniqueId(), null, null, null, null, null,
                instanceIds.get(i - 1).intValue());
          } else {
            FormField.createInstance(this, column.getUniqueId(), null, null, null, null, null);
          }
        }
      }
    }
  }

  /**
   * The order matters: edit mode or unsaved changes block editing first, and a locally created
   * form with add permission is editable even when "modifyForm" is off. Both permissions default
   * to true when unset.
   */
  private boolean canEditForm() {
    if (isInEditMode()) {
      return false;
    }
    if (dirty) {
      return false;
    }

    boolean addFormPermission = preferences.getBoolean("addForm", true);
    FormRecord2 formEntity = formRepository.getForm(localFormId);

    if (formEntity == null) {
      return false;
    }

    ApprovalRecord2 save1 = getCurrentRecord();
    if (addFormPermission && formEntity.isCreatedLocally()) {
      return true;
    }

    if (!preferences.getBoolean("modifyForm", true)) {
      return false;
    }

    Long empId = preferences.getEmployeeId();
    if (localFormId != null) {
      // A locked local record is never editable, whatever its workflow state.
      if (recordStore.isLocked(localFormId)) {
        return false;
      }
    }

    FormAccess event = getCurrentSpec();
    if (event != null && !event.isEditable()) {
      return false;
    }

    // With no workflow record, only the creator or assignee may edit, and never in
    // OPEN_WORKFLOW_FORM mode.
    if (save1 == null) {
      if (actionMode == FormType.OPEN_WORKFLOW_FORM) {
        return false;
      } else if (formEntity.isCreatedBy(empId) || formEntity.isAssignedTo(empId)) {
        return editAllowed;
      } else {
        return false;
      }
    }

    // Status 3 is never editable.
    if (AppUtils.areEqual(save1.getStatus(), 3L)) {
      return false;
    }

    Long dateType =
        EmployeeRepository.getInstance(getApplicationContext()).getUserType(empId);
    if (AppUtils.isActionEditable(save1.getActionId(), dateType, save1.getAssigneeId(),
        save1.getStartTime(), save1.getEndTime(),
        save1.getStatus(), empId,
        getApplicationContext(), save1.getActionType())) {
      return editAllowed;
    }

    // Status 0 with no submitter stays editable; statuses 0 and 2 are otherwise editable only with
    // an editable spec and creator flag 1.
    if (AppUtils.areEqual(save1.getStatus(), 0L) && save1.getSubmittedBy() == null) {
      return editAllowed;
    }

    if (AppUtils.areEqual(save1.getStatus(), 0L)
        || AppUtils.areEqual(save1.getStatus(), 2L)) {
      if (event != null && event.isEditable()
          && save1.getCreatorFlag().longValue() == 1L) {
        return editAllowed;
      }
    }

    return false;
  }

  private FormAccess getCurrentSpec() {
    DbSession empId =
        AppComponents.getInstance(getApplicationContext()).writeSession();
    return getSpecForUser(empId);
  }

  /**
   * Whether any line of the given xml holds the opening tag; unreadable input counts as no match.
   */
  private boolean containsTag(String xml, String tag) {
    // Matches line by line and only the bare "<tag>" form: a tag with attributes, or one split
    // across lines, is not found. A read error counts as no match.
    BufferedReader reader = new BufferedReader(new StringReader(xml));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.contains("<" + tag + ">")) {
          return true;
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

  private FormAccess getSpecForUser(DbSession session) {
    return AccessControl.getInstance(getApplicationContext()).getForSession(session, formSpecId);
  }

  /**
   * Stores an entity for every section of the form.
   */
  private void addFormParts() {
    List<FormSection> list =
        FormSectionStore.getInstance(getApplicationContext())
            .getSections(formSpecId);
    for (FormSection source : list) {
      FormField tempEntity = new FormField();
      // Sections are stored with entity type 0; columns use type 2 in addFormItems.
      tempEntity.setEntityType(0);
      tempEntity.setLabel(source.getTitle());
      tempEntity.setDescription(source.getDescription());
      tempEntity.setPosition(source.getPosition());

      tempEntity.setVisible(true);
      tempEntity.setDeleted(false);
      tempEntity.save(database);
    }
  }

  /**
   * Works only when the form has a field of the requested type, keyed 4 in the returned map.
   * Existing view ids are joined as, e.g., [3, 7] -> "3,7" ("" when none), and entities outside
   * that set are checked. Each value is read as a long id, and rows whose id is not in itemIds are
   * deleted.
   */
  private void removeUnlistedItems(List<Long> itemIds) {
    List<FormField> entitiesOfDbList;
    HashMap<Integer, String> options =
        formFieldMapper.getFieldKeys(formKey, 1, 4);
    if (options.size() > 0) {
      entitiesOfDbList =
          FormField.findByFieldSpecId(database, getIdByName(options.get(4)), true);
      List<Integer> itemIdLists = new ArrayList<Integer>();
      for (FormField tempEntity : entitiesOfDbList) {
        itemIdLists.add(tempEntity.getViewId());
      }
      String fkExisting =
          itemIdLists.size() > 0 ? TextUtils.join(",", itemIdLists)
              : "";
      List<FormField> itemIdEntities =
          FormField.findExcluding(database,
              getIdByName(options.get(4)),
              options.get(4), fkExisting);
      for (int index = 0; index < itemIdEntities.size(); index++) {
        if (!itemIds.contains(Long.parseLong(itemIdEntities.get(index)
            .getValue()))) {
          FormField.delete(database, itemIdEntities.get(index)
              .getViewId());// deleted
        }
      }
    }
  }

  private boolean canSaveAsDraft() {
    // Sign-in, sign-out, rejection and check-in forms can never be saved as drafts.
    if (actionMode == FormType.FILL_SIGN_IN_FORM
        || actionMode == FormType.FILL_SIGN_OUT_FORM
        || actionMode == FormType.FILL_WORK_REJECTION_FORM
        || actionMode == FormType.FILL_WORK_ACTION_REJECTION_FORM) {
      return false;
    }
    if (actionMode == FormType.FILL_CHECK_IN_FORM || isCheckInRequested) {
      return false;
    }
    if (dirty) {
      return false;
    }

    boolean formDraft =
        preferences.getBoolean("allowUserToSaveFormAsDraft", true);
    if (!formDraft) {
      return false;
    } else if (localFormId != null) {
      FormRecord2 formEntity = formRepository.getForm(localFormId);
      if (formEntity != null && !formEntity.isDraft() && !formEntity.isCreatedLocally()) {
        return false;
      }
    }
    return true;
  }

  private ApprovalRecord2 getCurrentRecord() {
    DbSession empId =
        AppComponents.getInstance(getApplicationContext())
            .writeSession();
    ApprovalRecord2 save1 = getWorkflowRecord(empId);
    return save1;
  }

  /**
   * Stores an entity for every column of the form and creates its entries.
   */
  private void addFormItems() {
    List<ColumnConfig> items =
        EntityStore.getInstance(getApplicationContext())
            .getColumns(formSpecId);
    // Each column entity gets its spec applied and is saved before its instances are created.
    for (ColumnConfig source : items) {
      FormField tempEntity = new FormField();
      tempEntity.setEntityType(2);
      tempEntity.setLabel(source.getLabel());
      tempEntity.setUniqueId(source.getUniqueId());
      tempEntity.setPosition(source.getPosition());
      tempEntity.setDataType(source.getDataType());

      tempEntity.setVisible(true);
      tempEntity.setDeleted(false);
      tempEntity.setFlags(source.getFlags());

      tempEntity.applySpec(this, formSpecId);
      tempEntity.save(database);

      addFieldEntries(source);
    }
  }

  /**
   * Same removal rule as removeUnlistedItems, but for one fixed field key instead of a looked-up
   * one.
   */
  private void removeUnlistedItemsB(List<Long> itemIds) {
    List<FormField> entitiesOfDbList;

    entitiesOfDbList =
        FormField.findByFieldSpecId(database, getIdByName("030139c8-ec45-49d1-991d-17ec4ada51db"), true);
    List<Integer> itemIdLists = new ArrayList<Integer>();
    for (FormField tempEntity : entitiesOfDbList) {
      itemIdLists.add(tempEntity.getViewId());
    }
    String fkExisting =
        itemIdLists.size() > 0 ? TextUtils.join(",", itemIdLists)
            : "";
    List<FormField> itemIdEntities =
        FormField.findExcluding(database, getIdByName("030139c8-ec45-49d1-991d-17ec4ada51db"),
            "030139c8-ec45-49d1-991d-17ec4ada51db", fkExisting);
    for (int index = 0; index < itemIdEntities.size(); index++) {
      if (!itemIds.contains(Long.parseLong(itemIdEntities.get(index)
          .getValue()))) {
        FormField.delete(database, itemIdEntities.get(index)
            .getViewId());// deleted
      }
    }
  }

  private boolean canSubmitForm() {
    FormAccess permission =
        AccessControl.getInstance(getApplicationContext()).getByFormKey(formKey);
    if (permission == null) {
      return false;
    } else if (!permission.canSubmit()) {
      return false;
    }

    Long tmpLong =
        EmployeeRepository.getInstance(getApplicationContext())
            .getUserType(preferences.getEmployeeId());
    FormAccess event =
        AccessControl.getInstance(getApplicationContext())
            .getByFormKey(formKey);
    if (event == null) {
      return false;
    } else if (AppUtils.areEqual(tmpLong, 0L)
        && (event.isRestricted())) {
      return false;
    }

    if (actionSpecId != null
        && !ActionSpecRepository.getInstance(getApplicationContext()).isActionAllowed(actionSpecId)) {
      return false;
    }

    if (localFormId != null) {
      FormRecord2 formEntity =
          FormRepository.getInstance(getApplicationContext()).getForm(localFormId);
      if (formEntity == null) {
        return false;
      }
      // A stored form that is neither a draft nor created locally, filled for an action, is
      // submittable only while its workflow record has status -1. A missing record blocks
      // submission.
      if (!formEntity.isDraft() && !formEntity.isCreatedLocally() && actionSpecId != null) {
        ApprovalRecord2 save1 =
            WorkflowStatusStore.getInstance(getApplicationContext())
                .getApproval(localFormId);
        return save1 != null && save1.getStatus().longValue() == -1L;
      }
    }
    return true;
  }

  private ApprovalRecord2 getWorkflowRecord(
      DbSession useInfo) {
    // Without a local form there is no workflow record, so canEditForm2 falls back to the
    // creator/assignee rules.
    if (localFormId == null) {
      return null;
    }

    ApprovalRecord2 save1 =
        WorkflowStatusStore.getInstance(getApplicationContext())
            .getApproval(
                useInfo, localFormId);
    return save1;
  }

  private void showButton(Button view) {
    view.setVisibility(View.VISIBLE);
    styleLabel(view);
    view.setOnClickListener(this);
  }

  /**
   * Same removal rule as removeUnlistedItems, for another fixed field key.
   */
  private void removeUnlistedItemsC(List<Long> itemIds) {
    List<FormField> entitiesOfDbList;
    entitiesOfDbList =
        FormField.findByFieldSpecId(database, getIdByName("21122eb2-8f55-4167-bf2d-d50596e05354"), true);
    List<Integer> itemIdLists = new ArrayList<Integer>();
    for (FormField ti : entitiesOfDbList) {
      itemIdLists.add(ti.getViewId());
    }
    String fkExisting =
        itemIdLists.size() > 0 ? TextUtils.join(",", itemIdLists)
            : "";
    List<FormField> itemEntities =
        FormField.findExcluding(database, getIdByName("21122eb2-8f55-4167-bf2d-d50596e05354"),
            "21122eb2-8f55-4167-bf2d-d50596e05354", fkExisting);
    for (int index = 0; index < itemEntities.size(); index++) {
      if (!itemIds.contains(Long.parseLong(itemEntities.get(index)
          .getValue()))) {
        FormField
            .delete(database, itemEntities.get(index).getViewId());// deleted
      }
    }
  }

  private void showDiscardDialog() {
    if (optionsMenu != null) {
      // The save item is re-enabled here whether or not the discard goes ahead.
      optionsMenu.findItem(R.id.saveForm).setEnabled(true);
    }
    String message;
    String buttonText;
    if (AppUtils.isStandaloneFormApp(getApplicationContext())) {
      message = "App will be closed if you discard the form";
      buttonText = "OK";
    } else {
      message = "Are you sure you want to delete? ";
      buttonText = "DELETE";
    }
    androidx.appcompat.app.AlertDialog.Builder builder =
        new androidx.appcompat.app.AlertDialog.Builder(this);

    builder.setTitle("Confirmation");
    builder.setMessage(message);
    builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AppUtils.logEvent("menuActionClick",
            "discard", "From form", getClass().getSimpleName());
        // Discarding a draft hands over to the draft-deletion dialog instead of finishing.
        if (isEditingDraft) {
          dialog.cancel();
          showDeleteDraftDialog();
        } else if (deleteFormOnDiscard && formRepository.exists(localFormId)) {
          // the locally stored form is removed with the discard
          formRepository.deleteForm(localFormId, "deleting discarded form");
          setResult(Activity.RESULT_CANCELED);
          finish();
          // In the standalone form app, discarding closes the whole app: every activity in the
          // task on API 16+, then the process, with exit code Menu.NONE (0).
          if (AppUtils.isStandaloneFormApp(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              finishAffinity();
            }
            System.exit(Menu.NONE);
          }
        } else {
          setResult(Activity.RESULT_CANCELED);
          finish();
          if (AppUtils.isStandaloneFormApp(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              finishAffinity();
            }
            System.exit(Menu.NONE);
          }
        }
      }
    });

    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    final Dialog dialog = builder.create();

    // Only the dialog buttons can close it.
    dialog.setCanceledOnTouchOutside(false);

    dialog.show();
  }

  /**
   * Launch form edit activity.
   *
   * @param context android context
   * @param formSpecId form descriptor id
   * @param actionMode form use case
   * @param localWorkId local work id
   * @return Intent
   */
  public static Intent createEditIntent(Context context,
      long formSpecId, FormType actionMode, long localWorkId) {
    Intent intent = new Intent(context, AdvancedFormActivity.class);
    // The intent always carries the newest spec id for the given form, not the one passed in.
    long latestSpecId =
        FormSpecRepository.getInstance(context.getApplicationContext())
            .getLatestFormSpecId(Long.valueOf(formSpecId)).longValue();
    intent.putExtra("formSpecId", latestSpecId);
    intent.putExtra("localWorkId", localWorkId);
    intent.putExtra("mode", FormMode.EDIT);
    intent.putExtra("action_mode", actionMode);
    // Only the edit intent sets this flag; the new-form and fill-action intents leave it out.
    intent.putExtra("AdvancedFormActivity.EXTRA_SLATE_DOC_CAPTURE_FROM", true);
    return intent;
  }

  /**
   * Same removal rule as removeUnlistedItems, for another fixed field key.
   */
  private void removeUnlistedItemsD(List<Long> itemIds) {
    List<FormField> entitiesOfDbList;

    entitiesOfDbList =
        FormField.findByFieldSpecId(database, getIdByName("cad41e73-3709-431d-8785-cab7f6b0c9ee"), true);
    List<Integer> itemIdLists = new ArrayList<Integer>();
    for (FormField ti : entitiesOfDbList) {
      itemIdLists.add(ti.getViewId());
    }
    String fkExisting =
        itemIdLists.size() > 0 ? TextUtils.join(",", itemIdLists)
            : "";
    List<FormField> itemEntities =
        FormField.findExcluding(database, getIdByName("cad41e73-3709-431d-8785-cab7f6b0c9ee"),
            "cad41e73-3709-431d-8785-cab7f6b0c9ee", fkExisting);
    for (int index = 0; index < itemEntities.size(); index++) {
      if (!itemIds.contains(Long.parseLong(itemEntities.get(index)
          .getValue()))) {
        FormField
            .delete(database, itemEntities.get(index).getViewId());// deleted
      }
    }
  }

  private void startLocationCapture(boolean saveAsDraft) {
    String setting =
        appPreferences.getString("locServCheckInCheckOut", "1");

    Intent intent =
        LocationCaptureActivity.newIntent(getApplicationContext());
    Bundle data = new Bundle();
    data.putBoolean("isLocationCheckMandatory", false);

    // Setting "2" suppresses the location dialog and passes the setting as the required accuracy.
    // Any other value shows the dialog. The result comes back with request code 1.
    if (setting.equals("2")) {
      data.putBoolean("showDialog", false);
      data.putString("key_reqLocAccuracy", setting);
    } else {
      data.putBoolean("showDialog", true);
    }
    data.putBoolean("captureSelfie", false);

    data.putInt("currentAction", 5);
    data.putBoolean("saveAsDraft", saveAsDraft);
    intent.putExtras(data);
    startActivityForResult(intent, 1);
  }

  /**
   * Launch new document process
   *
   * @param context Android Context
   * @param espId form spec id
   * @return Intent
   */
  public static Intent createNewFormIntent(Context context,
      long espId) {
    Intent intent = new Intent(context, AdvancedFormActivity.class);
    long latestSpecId =
        FormSpecRepository.getInstance(context.getApplicationContext())
            .getLatestFormSpecId(Long.valueOf(espId)).longValue();
    intent.putExtra("formSpecId", latestSpecId);
    intent.putExtra("mode", FormMode.EDIT);
    intent.putExtra("action_mode", FormType.NEW_FORM);
    return intent;
  }

  /**
   * Deletes the stored children of the entity whose values are not in the saved list and removes
   * their views.
   *
   * @param entity
   * @param savedViewIds
   */
  private void removeDeletedViews(FormField entity, List<Long> savedViewIds) {
    // Each value must parse as a long. Unlisted rows are deleted by view id, and their views are
    // assumed to sit directly inside a LinearLayout.
    List<FormField> items;
    items =
        FormField.findByFieldSpecId(database, entity.getFieldSpecId(), true);
    for (FormField ti : items) {
      if (!savedViewIds.contains(Long.valueOf(ti
          .getValue()))) {
        FormField.delete(database, ti.getViewId());
        View destroyView = formContainer.findViewById(ti.getViewId());
        ((LinearLayout) destroyView.getParent()).removeView(destroyView);
      }
    }
  }

  /**
   * dirty, isEditingDraft and isSaving are not reset here.
   */
  private void resetFlags() {
    hasPendingChanges = false;
    isFormLoaded = false;
    followUpJobRequested = false;
    deleteFormOnDiscard = false;
    isCommentRequired = false;
  }

  /**
   * Form entry point by process
   *
   * @param context android context
   * @param form_id form spec id
   * @param actionSpecId action spec id
   * @param localWorkId local work id
   * @return Intent
   */
  public static Intent createFillActionIntent(Context context,
      long form_id, long actionSpecId, long localWorkId) {
    Intent intent = new Intent(context, AdvancedFormActivity.class);
    long latestSpecId =
        FormSpecRepository.getInstance(context.getApplicationContext())
            .getLatestFormSpecId(Long.valueOf(form_id)).longValue();
    // As with the other factories, the newest spec id replaces form_id.
    intent.putExtra("formSpecId", latestSpecId);
    intent.putExtra("localWorkId", localWorkId);
    intent.putExtra("action_spec_id", actionSpecId);
    intent.putExtra("mode", FormMode.EDIT);
    intent.putExtra("action_mode", FormType.FILL_ACTION_FORM);
    return intent;
  }

    /**
     * ruleMap is keyed by position: 7 names the discount source, 2 and 3 the two filter columns,
     * and 4 the parent whose children are cleared. If the name lookup finds no id, 0 is passed
     * instead.
     */
    private void applyPrimaryRules(Long formId, String formKey) {

        HashMap<Integer, String> ruleMap = formFieldMapper.getFieldKeys(formKey, 1);

        if (ruleMap.size() > 0) {

            Long dfid = getIdByName(ruleMap.get(7));
            List<DiscountItem> discountItems = FormField.listDiscountItems(database, dfid != null ? dfid : 0);

            FormField customertype_Column = FormField.findByUniqueId(database, ruleMap.get(2), null);
            FormField customertypeVal_Column = FormField.findByUniqueId(database, ruleMap.get(3), null);

            if (customertype_Column != null && customertypeVal_Column != null) {
                if (customertype_Column.getValue() != null && customertypeVal_Column.getDisplayValue() != null) {

                    if (discountItems != null && discountItems.size() > 0) {

                        // A non-empty id list removes only those items. An empty or null result
                        // clears every child field under the parent named by key 4.
                        List<Long> removeiIdList = AppUtils.filterRuleItems(formId, formKey, customertype_Column.getValue(), customertypeVal_Column.getDisplayValue(), discountItems);

                        if (removeiIdList != null && removeiIdList.size() > 0) {
                            removeUnlistedItems(removeiIdList);

                        } else {

                            List<FormField> storeChildEntities = FormField.findChildren(database, getIdByName(ruleMap.get(4)));
                            for (FormField childEnt : storeChildEntities) {
                                removeChildFields(childEnt);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With check-in requested, this path never calls onSaveComplete. A restricted build stops
     * after the toast. Otherwise sync starts and the commit screen opens under request code 16.
     */
    private void onFormSaved(Boolean isSync) {
        Toast.makeText(this, formName + " saved successfully.", Toast.LENGTH_LONG).show();
        if (isCheckInRequested) {
            boolean isNonLocalBuild = AppUtils.isRestrictedBuild();
            if (isNonLocalBuild) {
                Toast.makeText(this, "In this build you can't sync online form", Toast.LENGTH_LONG).show();
                return;
            } else {
                SyncService.syncEnabled = true;
                AppUtils.startSync(this.getApplicationContext(), false, true, "OnlineFormInAdvFormAct");
                List<String> formDropdownIds = new ArrayList<String>();
                // Collects the values of filled type-25 entities whose field spec has selection
                // mode 1 enabled. They are joined with commas, for example "12,40". If none
                // qualify, null is passed.
                List<FormField> dropdownEntities = FormField.findByType(database, 25);
                for (FormField entity : dropdownEntities) {
                    if (entity.hasValue()) {
                        FieldSpec field = (FieldSpec) entity.getSpec(this);
                        if (AppUtils.areEqual(1, field.getSelectionMode())) {
                            formDropdownIds.add(entity.getValue());
                        }
                    }
                }
                String formDropdownFields = null;
                if (formDropdownIds.size() > 0) {
                    formDropdownFields = TextUtils.join(",", formDropdownIds);
                }
                startActivityForResult(OnlineFormCommitActivity.createIntent(this,
                        localFormId, formDropdownFields), 16);
            }
        } else {
            onSaveComplete(isSync);
        }
    }

    /**
     * The flipped flag is written to the repository only outside edit mode. In edit mode it
     * changes only the in-memory state used by refreshViews.
     */
    private void toggleEditMode() {
        isSyncing = !isSyncing;
        if (!isInEditMode()) {
            formRepository.setFavourite(localFormId,isSyncing);
        }
        refreshViews();
    }

    /** Redraws the options menu, whose favourite item shows isSyncing (the favourite state). */
    private void refreshViews() {
        invalidateOptionsMenu();
    }

    public static Intent editFormIntent(Context context, long formSpecId, long actionSpecId, long localWorkId, Long reusedLocalFormId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository = in.dorsanex.effortplus.y3.FormSpecRepository.getInstance(context.getApplicationContext());
        // Always starts from the latest revision of the given spec. getLatestSpecId returns a
        // boxed Long, which is unboxed here.
        intent.putExtra("formSpecId", formSpecRepository.getLatestFormSpecId(formSpecId).longValue());
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormType.FILL_ACTION_FORM);
        if (reusedLocalFormId != null) {
            intent.putExtra("reuse_local_form_id", reusedLocalFormId);
        }
        return intent;
    }

    /**
     * Same flow as applyPrimaryRules, but the discount source, filter columns and fallback parent
     * are fixed keys. Both filter columns are looked up through buildFilter.
     */
    private void applyDiscountRules(String parentKey) {

        Long dfid = getIdByName("98a21ff2-5d88-4dfb-9118-81860cf550f5");
        List<DiscountItem> discountItems = FormField.listDiscountItems(database, dfid != null ? dfid : 0);

        FormField customerId_Column = FormField.findByUniqueId(database, buildFilter("Discount Filter", formKey, 7, 1), null);
        FormField stockValNew_Column = FormField.findByUniqueId(database, buildFilter("Discount Filter", formKey, 3, 1), null);

        if (customerId_Column != null && stockValNew_Column != null) {
            if (customerId_Column.getValue() != null && stockValNew_Column.getDisplayValue() != null) {

                if (discountItems != null && discountItems.size() > 0) {

                    List<Long> removeiIdList = AppUtils.filterDiscountItems(parentKey, customerId_Column.getValue(), stockValNew_Column.getDisplayValue(), discountItems);

                    if (removeiIdList != null && removeiIdList.size() > 0) {
                        removeUnlistedItemsB(removeiIdList);

                    } else {

                        List<FormField> storeChildEntities = FormField.findChildren(database, getIdByName("030139c8-ec45-49d1-991d-17ec4ada51db"));
                        for (FormField childEnt : storeChildEntities) {
                            removeChildFields(childEnt);
                        }
                    }
                }
            }
        }
    }

    /**
     * Two brands receive the signature bytes as "content". The third receives the print item list,
     * which must be Serializable at runtime for the cast to hold. An empty or null brand only
     * prompts the user to configure a printer.
     */
    private void printForm(String printerBrand, List<AppUtils.PrintItem> content, byte[] sign) {
        if ("Evolute".equalsIgnoreCase(printerBrand)) {
            Intent intent = new Intent(this, EvolutePrintActivity.class);
            intent.putExtra("title", formSpecRepository.getFormSpecTitle(formSpecId));
            intent.putExtra("content", sign);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if ("Maesteros".equalsIgnoreCase(printerBrand)) {
            Intent intent = new Intent(this, MaesterosPrintActivity.class);
            intent.putExtra("title", formSpecRepository.getFormSpecTitle(formSpecId));
            intent.putExtra("content", sign);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if ("Rongta".equalsIgnoreCase(printerBrand)) {
            Intent intent = new Intent(this, RongtaPrintActivity.class);
            intent.putExtra("title", formSpecRepository.getFormSpecTitle(formSpecId));
            intent.putExtra("content", (Serializable) content);
            intent.putExtra("localFormId", localFormId);
            startActivity(intent);
        } else if (TextUtils.isEmpty(printerBrand)) {
            Toast.makeText(this, "Please select printer and its model from Settings.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "The printer model '" + printerBrand + " is not supported yet. Please contact technical support.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The follow-up job screen opens only when a follow-up spec exists for this form key. Each
     * extra is added only when its column is found and has a value.
     */
    private void openFollowUpJob(FormRecord2 collectedData, boolean isFormLocked) {
        FollowUpJobConfigsDb followUpJobStore = FollowUpJobConfigsDb.getInstance(getApplicationContext());
        FollowUpJobConfig followUpJobForm = followUpJobStore.getByFormSpecUniqueId(formKey);
        if (followUpJobForm != null) {
            Intent intent = new Intent(AdvancedFormActivity.this, FollowUpJobActivity.class);
            intent.putExtra("jobType", followUpJobForm.getJobType());

            FormField customerColumn = FormField.findByUniqueId(database, followUpJobForm.getCustomerField(), null);
            if (customerColumn != null && customerColumn.hasValue()) {
                // The customer column must hold a numeric id, because it is parsed as a long.
                intent.putExtra("customer", Long.parseLong(customerColumn.getValue()));
            }
            FormField startDateColumn = FormField.findByUniqueId(database, followUpJobForm.getDateField(), null);
            if (startDateColumn != null && startDateColumn.hasDisplayValue()) {
                intent.putExtra("date", startDateColumn.getDisplayValue());
            }
            FormField titleColumn = FormField.findByUniqueId(database, followUpJobForm.getTitleTemplate(), null);
            if (titleColumn != null && titleColumn.hasDisplayValue()) {
                intent.putExtra("title", titleColumn.getDisplayValue());
            }
            FormField descriptionColumn = FormField.findByUniqueId(database, followUpJobForm.getDescriptionTemplate(), null);
            if (descriptionColumn != null && descriptionColumn.hasDisplayValue()) {
                intent.putExtra("description", descriptionColumn.getDisplayValue());
            }
            intent.putExtra("canFormWorkFlowStatus", isFormLocked);
            intent.putExtra("form", collectedData);
            // Request code 14 identifies the follow-up job result.
            startActivityForResult(intent, 14);
        }
    }

    public static Intent openFormIntent(Context context, long localFormId, long actionSpecId, long localWorkId, boolean isWorkComplete, boolean allowEdit, FormMode formMode, boolean isForced) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        in.dorsanex.effortplus.y3.FormRepository formRepository = in.dorsanex.effortplus.y3.FormRepository.getInstance(context.getApplicationContext());
        long formSpecId = formRepository.getFormSpecId(localFormId);
        // Only EDIT mode with a stored spec id above zero moves the form to the latest spec and
        // fills it as an action form. Every other case opens it read-style under the stored spec
        // id.
        if (formMode == FormMode.EDIT && formSpecId > 0) {
            in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository = in.dorsanex.effortplus.y3.FormSpecRepository.getInstance(context.getApplicationContext());
            formSpecId = formSpecRepository.getLatestFormSpecId(formSpecId);
            intent.putExtra("action_mode", FormType.FILL_ACTION_FORM);
        } else {
            intent.putExtra("action_mode", FormType.OPEN_ACTION_FORM);
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("isWorkComplete", isWorkComplete);
        intent.putExtra("allowEdit", allowEdit);
        intent.putExtra("mode", formMode);
        intent.putExtra("is_forced", isForced);
        return intent;
    }

    /**
     * Only the one form key checked below is handled. Any other form returns without changes.
     */
    private void applyRulesForGuid(String parentKey) {

        Long dfid = getIdByName("38a0f883-1745-4bd6-b306-86dae1bef92a");


        if (formKey.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245")) {

            List<DiscountItem> discountItems = FormField.listDiscountItems(database, dfid != null ? dfid : 0);
            FormField customerId_Column = FormField.findByUniqueId(database, "f2d0613f-5cda-4047-85cf-b96ba4d6ca96", null);
            FormField stockValNew_Column = FormField.findByUniqueId(database, "65aab4be-0d82-4ccb-b828-4fce862e7dcd", null);

            // Each column is found by key first, then looked up again by its own primary key. The
            // value and display value are read from that second lookup.
            FormField customerId_Column_PRIMARY = FormField.findByUniqueId(database, customerId_Column.getUniqueId(), null);
            FormField stockValNew_Column_PRIMARY = FormField.findByUniqueId(database, stockValNew_Column.getUniqueId(), null);

            if (customerId_Column_PRIMARY != null && stockValNew_Column_PRIMARY != null) {
                if (customerId_Column_PRIMARY.getValue() != null && stockValNew_Column_PRIMARY.getDisplayValue() != null) {

                    if (discountItems != null && discountItems.size() > 0) {


                        List<Long> removeiIdList = AppUtils.filterDiscountItems(parentKey, customerId_Column_PRIMARY.getValue(), stockValNew_Column_PRIMARY.getDisplayValue(), discountItems);

                        if (removeiIdList != null && removeiIdList.size() > 0) {
                            removeUnlistedItemsC(removeiIdList);

                        } else {

                            List<FormField> storeChildEntities = FormField.findChildren(database, getIdByName("21122eb2-8f55-4167-bf2d-d50596e05354"));
                            for (FormField childEnt : storeChildEntities) {
                                removeChildFields(childEnt);
                            }
                        }
                    }
                }
            }

        }
    }

    private boolean recalculateValues(in.dorsanex.effortplus.y3.FormLookup lookup, String key,
                                      List<DiscountItem> dependenciesDisc,
                                      StringBuilder loadingMessage) {
        boolean dataChanged = false;

        // size() is never negative, so only a null list reaches the else branch. Both a null list
        // and an empty list return true.
        if (dependenciesDisc != null && dependenciesDisc.size() >= 0) {

            String customerFormKey = formStore.getCustomerFormKey(formKey);
            Long customerFormId = fieldSpecStore.getFieldSpecId(formSpecId, customerFormKey);
            customerFormId = customerFormId == null ? 0 : customerFormId;
            HashMap<Integer, Long> ruleColMap = formStore.getFieldIds(customerFormId, 3);

            dataChanged = true;
            // Items whose looked-up price equals their stored price leave the result unchanged.
            // For each changed item, the result stays true only while every conversion so far has
            // returned true. After one conversion returns false, the result stays false for the
            // rest of the loop.
            for (DiscountItem disi : dependenciesDisc) {

                if (disi.getItemName() != null && disi.getItemId() != null && disi.getPrice() != null) {
                    if (ruleColMap.size() > 0) {

                        String newRetailerPrice = formValueHelper.getLookupValue(ruleColMap.get(15).longValue(), Long.parseLong(disi.getItemId()));
                        disi.setCurrentPrice("" + newRetailerPrice);

                        if (newRetailerPrice != null) {
                            if (!newRetailerPrice.equals(disi.getPrice())) {
                                boolean isFieldChanged = convertItemPrice(ruleColMap, false, disi, newRetailerPrice, loadingMessage);
                                if (dataChanged && isFieldChanged) {
                                    dataChanged = true;
                                } else {
                                    dataChanged = false;
                                }
                            }
                        }
                    }
                }

            }

        } else {
            dataChanged = true;

        }

        return dataChanged;
    }

    /**
     * The follow-up work screen opens only when both the parent action spec and a work spec id are
     * found for this form key. Its result returns under request code 15.
     */
    private void openFollowupWork(FormRecord2 collectedData, boolean isFormLocked) {
        FollowUpWorkConfigsDb actionSpecStore = FollowUpWorkConfigsDb.getInstance(getApplicationContext());
        FollowUpWorkConfig parentSpec = actionSpecStore.getConfig(formKey);
        Long workSpecId = actionSpecStore.getWorkSpecId(formKey);
        if (parentSpec != null && workSpecId != null) {
            Intent intent = new Intent(AdvancedFormActivity.this, FollowupWorkActivity.class);
            intent.putExtra("canFormWorkFlowStatus", isFormLocked);
            intent.putExtra("editMode", true);
            intent.putExtra("workSpecId", workSpecId);
            intent.putExtra("form", collectedData);
            intent.putExtra("parentActionSpecId", actionSpecId);
            intent.putExtra("parentLocalWorkId", localWorkId);
            startActivityForResult(intent, 15);
        }
    }

    public static Intent openFormForWork(Context context, long localFormId, long actionSpecId, long workLocalId, boolean isWorkComplete, boolean allowEdit, FormMode formMode, boolean isForced, Long workSpecId) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        in.dorsanex.effortplus.y3.FormRepository formRepository = in.dorsanex.effortplus.y3.FormRepository.getInstance(context.getApplicationContext());
        long formSpecId = formRepository.getFormSpecId(localFormId);

        // Unlike openFormIntent, EDIT mode here resolves the latest spec id without first checking
        // that the stored id is positive.
        if (formMode == FormMode.EDIT) {
            in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository = in.dorsanex.effortplus.y3.FormSpecRepository.getInstance(context.getApplicationContext());
            formSpecId = formSpecRepository.getLatestFormSpecId(formSpecId);
            intent.putExtra("action_mode", FormType.FILL_ACTION_FORM);
        } else {
            intent.putExtra("action_mode", FormType.OPEN_ACTION_FORM);
        }
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("localWorkId", workLocalId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("isWorkComplete", isWorkComplete);
        intent.putExtra("allowEdit", allowEdit);
        intent.putExtra("mode", formMode);
        intent.putExtra("is_forced", isForced);
        // The work spec id extra is sent only when a value is supplied.
        if (workSpecId != null) {
            intent.putExtra("work_spec_id", workSpecId);
        }
        return intent;
    }

    /**
     * Only the one form key checked below is handled. The flow matches applyRulesForGuid, with its
     * own fixed keys and removal method.
     */
    private void applyTypeRules(String parentKey) {

        Long dfid = getIdByName("b3f037ae-057b-4ecf-9d41-ae8234b7c328");


        if (formKey.equalsIgnoreCase("44c07860-1872-400b-86f2-d5486e7a3bf2")) {


            List<DiscountItem> discountItems = FormField.listDiscountItems(database, dfid != null ? dfid : 0);

            FormField customerId_Column = FormField.findByUniqueId(database, "607ecd61-a2e9-4522-8a56-9f28a99b7b2c", null);
            FormField stockValNew_Column = FormField.findByUniqueId(database, "0c8d16fa-3ad3-4034-a7bb-ef065a735012", null);

            FormField customerId_Column_PRIMARY = FormField.findByUniqueId(database, customerId_Column.getUniqueId(), null);
            FormField stockValNew_Column_PRIMARY = FormField.findByUniqueId(database, stockValNew_Column.getUniqueId(), null);

            if (customerId_Column_PRIMARY != null && stockValNew_Column_PRIMARY != null) {
                if (customerId_Column_PRIMARY.getValue() != null && stockValNew_Column_PRIMARY.getDisplayValue() != null) {

                    if (discountItems != null && discountItems.size() > 0) {

                        List<Long> removeiIdList = AppUtils.filterDiscountItems(parentKey, customerId_Column_PRIMARY.getValue(), stockValNew_Column_PRIMARY.getDisplayValue(), discountItems);

                        if (removeiIdList != null && removeiIdList.size() > 0) {
                            removeUnlistedItemsD(removeiIdList);

                        } else {

                            List<FormField> storeChildEntities = FormField.findChildren(database, getIdByName("cad41e73-3709-431d-8785-cab7f6b0c9ee"));
                            for (FormField childEnt : storeChildEntities) {
                                removeChildFields(childEnt);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean recalculateRates(String formKey, List<DiscountItem> dependenciesDisc, StringBuilder loadingMessage) {
        boolean dataChanged = false;

        // Same result rule as recalculateValues: a null or empty list gives true. After any price
        // conversion returns false, the result stays false.
        if (dependenciesDisc != null && dependenciesDisc.size() >= 0) {
            boolean isWholesaler = false;
            // The first two form keys read the wholesaler price column. Every other key reads the
            // retailer price column.
            if (formKey.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245") || formKey.equalsIgnoreCase("1312b9cc-e7c9-4c0a-a784-624e5ace9679")) {
                isWholesaler = true;
            } else if (formKey.equalsIgnoreCase("26cd8927-42b0-4389-8ee2-51536dd43cb8")) {

            } else if (formKey.equalsIgnoreCase("4c70bad7-d601-458e-878b-bc064209c107")) {

            }

            dataChanged = true;
            for (DiscountItem disi : dependenciesDisc) {

                if (disi.getItemName() != null && disi.getItemId() != null && disi.getPrice() != null) {


                    // The item id must be numeric text, because it is parsed as a long to look up
                    // the price row.
                    String newRetailerPrice = formValueHelper.getLookupValue(isWholesaler ? EffortProvider.CustomerColumns.COLUMN_WHOLESALER_PRICE : EffortProvider.CustomerColumns.COLUMN_RETAILER_PRICE
                            , Long.parseLong(disi.getItemId()));
                    disi.setCurrentPrice("" + newRetailerPrice);

                    if (newRetailerPrice != null) {
                        if (!newRetailerPrice.equals(disi.getPrice())) {
                            boolean isFieldChanged = convertItemQuantity(isWholesaler, disi, newRetailerPrice, loadingMessage);
                            if (dataChanged && isFieldChanged) {
                                dataChanged = true;
                            } else {
                                dataChanged = false;
                            }
                        }
                    }
                }

            }

        } else {
            dataChanged = true;

        }

        return dataChanged;
    }

    /**
     * Returns true when location capture has started and will continue the save. Returns false
     * when neither the preference nor an explicit edit mode asks for a location, so nothing has
     * been started.
     */
    private boolean saveOrCaptureLocation(boolean isFullForm) {
        boolean signalStarted = true;

        // When this preference is set, location is captured on every save, whatever the action
        // mode.
        boolean captureLocationInFormUpdate = PreferenceStore.getInstance(getApplicationContext())
                .getBoolean("captureLocationInFormUpdate", false);

        if (captureLocationInFormUpdate) {

            startLocationCapture(isFullForm);
            return signalStarted;
        }

        boolean explicitFormEdit = isEditingDraft || actionMode == FormType.FILL_ACTION_FORM || actionMode == FormType.NEW_FORM ||
                actionMode == FormType.FILL_CUSTOMER_FORM;

        if (explicitFormEdit) {
            startLocationCapture(isFullForm);
            return signalStarted;
        }

        return false;
    }

    /**
     * Opens a new fill of the latest spec revision in EDIT mode. No local form, work or action
     * spec ids are passed.
     */
    public static Intent formIntentForAction(Context context, long formSpecId, FormType actionMode) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        in.dorsanex.effortplus.y3.FormSpecRepository formSpecRepository = in.dorsanex.effortplus.y3.FormSpecRepository.getInstance(context.getApplicationContext());
        intent.putExtra("formSpecId", formSpecRepository.getLatestFormSpecId(formSpecId).longValue());
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", actionMode);
        return intent;
    }

    /**
     * For each child, the database row is deleted before its view is removed. The view's parent
     * must be a LinearLayout for the cast to hold.
     */
    private void removeChildFields(FormField parentEntity) {
        List<FormField> children = FormField.findChildren(database, parentEntity.getFieldSpecId(), true);
        for (FormField child : children) {
            FormField.delete(database, child.getViewId());
            View childView = formContainer.findViewById(child.getViewId());
            ((LinearLayout) childView.getParent()).removeView(childView);
        }
    }

    private void exportGroupTables() {

        String activeDBName = getDatabasePath(getString(R.string.db_name)).getAbsolutePath();

        String targetTableDir = getApplicationContext().getApplicationInfo().dataDir
                + "/databases/";
        File rootDir = new File(targetTableDir);
        File[] files = rootDir.listFiles();
        Context context = this.getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("myPreferences",
                Context.MODE_PRIVATE);

        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    // Every .sqlite file in the app's databases directory is opened. The one whose
                    // path contains the name stored under "activeDB" becomes the database to
                    // attach. If none matches, the path of the db_name database is kept.
                    if (file.getName().endsWith(".sqlite")) {
                        DatabaseOpener.open(getApplicationContext(), file.getPath());

                        if (file.getPath().contains(pref.getString("activeDB", ""))) {
                            activeDBName = file.getAbsolutePath();
                        }
                    }
                }
            }
        }

        List<ColumnConfig> groupFields = in.dorsanex.effortplus.y3.ConfigLoader.getInstance(getApplicationContext())
                .getGroupFields(formSpecId);

        // Copy each group's entity rows from the active database into a local groups_ table
        for (ColumnConfig groupField : groupFields) {

            if (!TextUtils.isEmpty(groupField.getEntityTable())) {

                // The active database is attached under the alias "effort" for each group and
                // detached again at the end of the same iteration, because SQLite rejects
                // attaching a second database under an alias that is already in use.
                database.execSQL("ATTACH DATABASE '" + activeDBName + "' AS effort");

                in.dorsanex.effortplus.y3.CustomEntityDao formEntityStore = in.dorsanex.effortplus.y3.CustomEntityDao.getInstance(getApplicationContext());
                Long entityId = insertRecord(groupField);
                String entityTable = groupField.getEntityTable();
                String tableToCreate = "main.groups_" + groupField.getGroupKey();


                String sqlQuery = formEntityStore.buildSelectQuery(entityTable, entityId);

                // CREATE TABLE ... AS builds the table from the query's result columns and rows in
                // one step. It fails if main already holds a table of that name, so
                // groups_<groupKey> must not exist before this runs. The group key must also be
                // usable as part of an SQL identifier.
                database.execSQL("CREATE TABLE " + tableToCreate + " AS " + sqlQuery);
                database.execSQL("DETACH DATABASE effort");

            }
        }
    }

    public static Intent createEditIntent2(Context context, long formSpecId, FormHost.FormType actionMode, long localWorkId) {
        // The intent carries the latest spec id resolved from the given one, not the id passed in.
        // The mode is always EDIT.
        long formSpecId2 = FormSpecRepository.getInstance(context.getApplicationContext()).getLatestFormSpecId(formSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId", formSpecId2);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("mode", FormHost.FormMode.EDIT);
        intent.putExtra("action_mode", actionMode);
        return intent;
    }

    public static Intent createIntent(Context context, long formSpecId, FormHost.FormType actionMode, Long localFormId, Long localWorkId) {
        return newIntent(context, formSpecId, actionMode, localFormId, localWorkId, false);
    }

    /**
     * An edit-mode intent for the latest version of the form spec; the local form and work ids
     * are put only when given.
     */
    public static Intent newIntent(Context context, long formSpecId, FormHost.FormType actionMode, Long localFormId,
                                   Long localWorkId, boolean isForced) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId", FormSpecRepository.getInstance(context.getApplicationContext())
                .getLatestFormSpecId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("mode", FormHost.FormMode.EDIT);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("is_forced", isForced);
        if (localFormId != null) {
            intent.putExtra("localFormId", localFormId);
        }
        if (localWorkId != null) {
            intent.putExtra("localWorkId", localWorkId);
        }
        return intent;
    }

    /**
     * Builds a map from each tagged field to its printable value for templates that use prefix or
     * skip attributes. Form-record placeholders are filled first when the record exists.
     */
    private void buildPrintMap(String model, String priorSalesPrintTemplate) {
        HashMap<FormField, String> printMap = new HashMap<>();

        FormRecord2 formRecord = formRepository.getForm(localFormId);
        if(formRecord!=null){
            priorSalesPrintTemplate = fillPlaceholders(priorSalesPrintTemplate, formRecord);
        }

        EmployeeRepository dataHelper = EmployeeRepository.getInstance(getApplicationContext());
        CustomEntityDao actionHelper = CustomEntityDao.getInstance(getApplicationContext());
        CustomerRepository formHelper = CustomerRepository.getInstance(getApplicationContext());
        for (FormField formField : FormField.findAll(database)) {
            if (!TextUtils.isEmpty(formField.getIdentifier())) {
                String value = formField.getValue();
                // For types 7, 15 and 14 the raw value is an id, and it must parse as a long.
                if (formField.getType() == 7 && !TextUtils.isEmpty(formField.getValue())) {
                    value = formHelper.getCustomerName(Long.parseLong(formField.getValue()));
                } else if (formField.getType() == 15 && !TextUtils.isEmpty(formField.getValue())) {
                    value = dataHelper.getEmployeeName(Long.parseLong(formField.getValue()));
                } else if (formField.getType() == 14 && !TextUtils.isEmpty(formField.getValue())) {
                    value = actionHelper.getCustomEntityName(Long.parseLong(formField.getValue()));
                } else if(formField.getType() == 19){
                    if(!TextUtils.isEmpty(formField.getValue())){
                        value = AppUtils.getDateFormat(context).format(DateUtils2.parseDateTime(formField.getValue()));
                    }
                }
                // A null value becomes "" and is never number-tagged. A non-null empty value still
                // gets "{number},".
                if (value == null) {
                    value = "";
                }
                /* Add number tag only for non-Rongta printers. */
                else if ((formField.getType() == 2 || formField.getType() == 16) && !"Rongta".equalsIgnoreCase(model)) {
                    value = "{number}," + value;
                }

                /* Rongta printers get the raw value of image fields */
                if("Rongta".equalsIgnoreCase(model) && !formField.isTextOnly()){
                    if (formField.getType() == 13 || formField.getType() == 12) {
                        value = formField.getValue();
                        // For image types the raw value replaces the display value and may be
                        // null. Every other branch stores a non-null value.
                        printMap.put(formField, value);
                    }
                    else {
                        printMap.put(formField, value);
                    }
                }
                else{
                    printMap.put(formField, value);
                }
            }
        }

        printForm(printMap, priorSalesPrintTemplate, model);
    }

    public static String replaceFieldTags (String context, FormField formField, LinkedHashMap<AppUtils.PrintSegment, Boolean> chunks, HashMap<FormField, String> printMap, String model) {
        // Literal pipes are escaped first, because " | " is the separator this method inserts
        // between prefix and value.
        context = context.replace("|","{pipe}");
        StringBuilder replacedSectionWithXmlTag = new StringBuilder(context);

        /* Add <> in the field name like <multi_select> to match the exact field name
        and not skip the fields which start with the same name like <multi_select_1> */
        String subStringOfXmlTag = "(<"+formField.getIdentifier()+">|<"+formField.getIdentifier()+" "+"[^<]*"+">)";
        // Each pass replaces only the first match and then searches again. The loop ends only when
        // no tag for this field is left, so a replacement that still matched the pattern would
        // never finish.
        while (true) {
            Pattern p1 = Pattern.compile(subStringOfXmlTag);
            String formTag = replacedSectionWithXmlTag.toString();
            Matcher m1 = p1.matcher(formTag);
            if(!m1.find()){
                return replacedSectionWithXmlTag.toString();
            }
            String earlierTag = m1.group();                                     /* This tag may contain prefix tag, which we need to parse */
            org.jsoup.nodes.Element docOfEarlierTag = Jsoup.parse(earlierTag);      /* Let's parse this tag and store it to docOfEarlierTag */

            /* Select the body of the parsed tag */
            Element selectedTag = docOfEarlierTag.getElementsByTag("body").get(0);

            /* Read the attributes of the first node in the body */
            Node singleNode = selectedTag.childNodes().get(0);

            boolean isPrefixTag = singleNode.attributes().hasKey("prefix");

            String prefixName = "";
            if (isPrefixTag) {
                String subStringOfSingleNode= "(prefix[^<]*>)";
                StringBuilder sbToReplaceFinalString = new StringBuilder(m1.group());
                Pattern p2 = Pattern.compile(subStringOfSingleNode);
                String prefixTagString = sbToReplaceFinalString.toString();
                Matcher m2 = p2.matcher(prefixTagString);
                if(m2.find()){
                    String afterTagString = m2.group();
                    if (afterTagString.contains("skip")) {
                        // Example: "<amount prefix=Total skip=yes>" matches "prefix=Total
                        // skip=yes>". Cutting at "skip" and taking the text after '=' gives "Total
                        // " with its trailing space.
                        prefixName = afterTagString.split("skip", 2)[0].split("=")[1];
                    } else {
                        prefixName = afterTagString.split("=")[1];
                    }
                }
                else{
                    return sbToReplaceFinalString.toString();
                }
            }

            String value = printMap.get(formField);
            if (value == null || value.isEmpty() || TextUtils.isEmpty(value) ) {
                // An empty value whose tag has skip="yes" becomes a "{Skip Line}" marker instead
                // of a bare prefix. Without skip, the prefix is printed alone.
                if (selectedTag.childNodes().get(0).attributes().hasKey("skip") && "yes".equalsIgnoreCase(selectedTag.childNodes().get(0).attributes().get("skip"))) {
                    replacedSectionWithXmlTag.replace(m1.start(), m1.end(), "{Skip Line}");
                    continue;
                }
            }
            // For the special-cased model, image fields (types 12 and 13) become an inline F1000
            // tag. Spaces in the path are turned into "{Image}" so the tag still splits into
            // attributes on spaces.
            if("Rongta".equalsIgnoreCase(model) && (formField.getType() == 13 || formField.getType() == 12)){
                if(value!=null){
                    value = value.replace(" ", "{Image}");
                }
                /* replace space character with special character to differentiate between word space and length of spaces. */
                prefixName = prefixName.replace(" ", "{prefix}");

                replacedSectionWithXmlTag.replace(m1.start(),
                        m1.end(),
                        "<F1000 prefix ="+prefixName+" path"+ (value!=null ? ("="+value) : "") +">");
            }
            else{
                // Example: prefix "Total " and value "{number},250" give "Total  | {number},250".
                // A null value leaves only the prefix.
                replacedSectionWithXmlTag.replace(m1.start(),
                        m1.end(),
                        prefixName + (value!=null ? (" | "+value) :""));
            }
        }
    }

    private void saveFormRecords(Long formRecordId, HashMap<Integer, Long> fieldIdMap, HashMap<Integer, Long> billingFieldMap, String driverAppVersionInfo, List<DiscountItem> bpList, String customerId, int bpIndex, DbSession db, HashMap<Integer, Long> formFieldMap) {
        // The item's slab id must parse as a long.
        Long discSlabId = Long.parseLong(bpList.get(bpIndex).getSlabId());
        String discountSlab = contractStore.findSlab(billingFieldMap, false, String.valueOf(discSlabId));
        // Starts from the item's own slab id. findSlabId may override it only when findSlab finds
        // a slab, and the item's id is kept when it returns null.
        if (discountSlab != null) {
            Long distanceSlab = contractStore.findSlabId(billingFieldMap, driverAppVersionInfo, discountSlab, bpList.get(bpIndex).getId());
            if (distanceSlab == null) {
                discSlabId = Long.parseLong(bpList.get(bpIndex).getSlabId());
            } else {
                discSlabId = distanceSlab;
            }
        }

        CustomEntity customerTag = new CustomEntity();
        // A null id means the tag is written as a new row, marked dirty, and named after the
        // resolved slab id.
        customerTag.setLocalId(null);
        customerTag.setCustomerId(Long.parseLong(customerId));
        customerTag.setFormId(formRecordId);
        customerTag.setDeleted(false);
        customerTag.setSyncStatus(0);
        customerTag.setDirty(true);
        customerTag.setName(customEntityDao.getCustomEntityName(discSlabId));
        customerTag.setActive(true);
        customEntityDao.save(customerTag,db, null);

        AttributeValue attributeValue1 = new AttributeValue();
        attributeValue1.setFormId(formRecordId);
        attributeValue1.setCreatedTime(customEntityDao.getTimestamp());
        // Every value is keyed by a fieldIdMap entry. A missing key leaves the field spec id null.
        attributeValue1.setFieldSpecId(fieldIdMap.get(13));
        attributeValue1.setModifiedTime(customEntityDao.getTimestamp());
        String value = String.valueOf(discSlabId);                      //Discount slab id
        attributeValue1.setValue(value);
        contractStore.saveAttributeValue(attributeValue1,db);

        AttributeValue attributeValue2 = new AttributeValue();
        attributeValue2.setFormId(formRecordId);
        attributeValue2.setCreatedTime(customEntityDao.getTimestamp());
        attributeValue2.setFieldSpecId(fieldIdMap.get(19));
        attributeValue2.setModifiedTime(customEntityDao.getTimestamp());
        // This uses the default locale, so 12.5 becomes "12.50" or "12,50" depending on the
        // device.
        attributeValue2.setText(String.format("%.2f", bpList.get(bpIndex).getAmount()));
        contractStore.saveAttributeValue(attributeValue2,db);

        AttributeValue attributeValue3 = new AttributeValue();
        attributeValue3.setFormId(formRecordId);
        attributeValue3.setCreatedTime(customEntityDao.getTimestamp());
        attributeValue3.setFieldSpecId(fieldIdMap.get(5));
        attributeValue3.setModifiedTime(customEntityDao.getTimestamp());
        // The label goes in value and the raw customer id in text. String concatenation turns a
        // null label into "null".
        attributeValue3.setValue("" + CustomerRepository.getInstance(getApplicationContext()).getCustomerName(Long.parseLong(customerId)));
        attributeValue3.setText(customerId);
        contractStore.saveAttributeValue(attributeValue3,db);

        AttributeValue attributeValue4 = new AttributeValue();
        attributeValue4.setFormId(formRecordId);
        attributeValue4.setCreatedTime(customEntityDao.getTimestamp());
        attributeValue4.setFieldSpecId(fieldIdMap.get(25));
        attributeValue4.setModifiedTime(customEntityDao.getTimestamp());
        attributeValue4.setValue(bpList.get(bpIndex).getId()+"");
        contractStore.saveAttributeValue(attributeValue4, db);

        String returnPercent = contractStore.getReturnPercent(formRecordId, fieldIdMap);
        // The return percent is skipped when null or empty. Payment slab and margin are skipped
        // only when null, so empty strings are still saved.
        if (!TextUtils.isEmpty(returnPercent)) {
            AttributeValue attributeValue5 = new AttributeValue();
            attributeValue5.setFormId(formRecordId);
            attributeValue5.setCreatedTime(customEntityDao.getTimestamp());
            attributeValue5.setFieldSpecId(fieldIdMap.get(20));
            attributeValue5.setModifiedTime(customEntityDao.getTimestamp());
            attributeValue5.setText(returnPercent);
            contractStore.saveAttributeValue(attributeValue5,db);
        }

        String paymentSlabValue = contractStore.getPaymentSlab(billingFieldMap.get(16), String.valueOf(discSlabId));
        if (paymentSlabValue != null) {
            AttributeValue attributeValue6 = new AttributeValue();
            attributeValue6.setFormId(formRecordId);
            attributeValue6.setCreatedTime(customEntityDao.getTimestamp());
            attributeValue6.setFieldSpecId(fieldIdMap.get(16));
            attributeValue6.setModifiedTime(customEntityDao.getTimestamp());
            attributeValue6.setText(paymentSlabValue);
            contractStore.saveAttributeValue(attributeValue6,db);
        }

        String marginValue = contractStore.getMargin(formFieldMap, billingFieldMap, false, String.valueOf(discSlabId));
        if (marginValue != null) {
            AttributeValue attributeValue7 = new AttributeValue();
            attributeValue7.setFormId(formRecordId);
            attributeValue7.setCreatedTime(customEntityDao.getTimestamp());
            attributeValue7.setFieldSpecId(fieldIdMap.get(2));
            attributeValue7.setModifiedTime(customEntityDao.getTimestamp());
            attributeValue7.setText(marginValue);
            contractStore.saveAttributeValue(attributeValue7,db);
        }
    }

    private void printForm() {
        String model = preferences.getString("printerModel");
        String priceSlabPrintTemplate = formSpecRepository.getPrintTemplate(formSpecId);
        // Templates with "prefix" or "skip" go to the tag-aware path before the empty check. An
        // empty template contains neither word, so it still reaches that check.
        if (priceSlabPrintTemplate != null && (priceSlabPrintTemplate.contains("prefix")|| priceSlabPrintTemplate.contains("skip"))) {
            buildPrintMap(model, priceSlabPrintTemplate);
            return;
        }
        if (TextUtils.isEmpty(priceSlabPrintTemplate)) {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this, "Cannot print because mobile print template is empty. Please specify it in the web panel.", 1).show();
            return;
        }

        String name = preferences.getString("printerName");

        // Printing needs both a chosen printer name and a model.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(preferences.getString("printerModel"))) {
            priceSlabPrintTemplate = fillPlaceholders(priceSlabPrintTemplate, formRepository.getForm(localFormId));
            List<AppUtils.PrintItem> printItems = new ArrayList<>();
            // Insertion order is print order: text before an image, the image, and finally the
            // rest of the template.
            LinkedHashMap<AppUtils.PrintSegment, Boolean> chunks = new LinkedHashMap<>();
            Set<String> tagNames = new HashSet<>();
            EmployeeRepository dataHelper = EmployeeRepository.getInstance(getApplicationContext());
            CustomEntityDao actionHelper = CustomEntityDao.getInstance(getApplicationContext());
            CustomerRepository formHelper = CustomerRepository.getInstance(getApplicationContext());
            // Passes over all fields repeat, each re-reading FormField.getAll, until
            // hasRemainingTags reports nothing left for the template and the tags split off as
            // images.
            do {
                Iterator<FormField> fieldIterator = FormField.findAll(database).iterator();

                while (fieldIterator.hasNext()) {
                    FormField formField = fieldIterator.next();
                    if (!TextUtils.isEmpty(formField.getIdentifier())) {
                        String value = formField.getValue();
                        if (formField.getType() == 7 && !TextUtils.isEmpty(formField.getValue())) {
                            value = formHelper.getCustomerName(Long.parseLong(formField.getValue()));
                        } else if (formField.getType() == 15 && !TextUtils.isEmpty(formField.getValue())) {
                            value = dataHelper.getEmployeeName(Long.parseLong(formField.getValue()));
                        } else if (formField.getType() == 14 && !TextUtils.isEmpty(formField.getValue())) {
                            value = actionHelper.getCustomEntityName(Long.parseLong(formField.getValue()));
                        } else if (formField.getType() == 19) {
                            if (!TextUtils.isEmpty(formField.getValue())) {
                                value = AppUtils.getDateFormat(context).format(DateUtils2.parseDateTime(formField.getValue()));
                            }
                        }

                        if (value != null) {
                            if ((formField.getType() == 2 || formField.getType() == 16) && !"Rongta".equalsIgnoreCase(model)) {
                                value = "{number}," + value;
                            }
                        } else {
                            value = "";
                        }

                        if ("Rongta".equalsIgnoreCase(model) && !formField.isTextOnly()) {
                            // Only the first bare occurrence is split off per pass. The text
                            // before it becomes a text chunk and the raw value an image chunk, and
                            // the remainder becomes the template. Later occurrences are handled on
                            // the next pass of the outer loop.
                            if (containsTag(priceSlabPrintTemplate, formField.getIdentifier()) && (formField.getType() == 13 || formField.getType() == 12)) {
                                // Example: "Hi <img> bye" splits into "Hi " and " bye".
                                String[] parts = priceSlabPrintTemplate.split("<" + formField.getIdentifier() + ">", 2);
                                priceSlabPrintTemplate = parts[1];
                                String formattedText1 = fillPlaceholders(parts[0], model, dataHelper, actionHelper);
                                chunks.put(new AppUtils.PrintSegment(formattedText1), false);
                                if (!TextUtils.isEmpty(formField.getValue())) {
                                    value = formField.getValue();
                                    chunks.put(new AppUtils.PrintSegment(value), true);
                                }
                                tagNames.add(formField.getIdentifier());

                                continue;
                            } else {
                                // This replaces every bare "<tag>" literally. Tags written with
                                // attributes are left as they are.
                                priceSlabPrintTemplate = priceSlabPrintTemplate.replace("<" + formField.getIdentifier() + ">", value);
                            }
                        } else {
                            priceSlabPrintTemplate = priceSlabPrintTemplate.replace("<" + formField.getIdentifier() + ">", value);
                        }
                    }
                }
            } while (containsFirstTag(priceSlabPrintTemplate, tagNames));

            String formattedText = priceSlabPrintTemplate;
            // Whatever template text is left after all substitutions is always the last chunk.
            chunks.put(new AppUtils.PrintSegment(formattedText), false);
            byte[] printBytes = null;
            Iterator<Map.Entry<AppUtils.PrintSegment, Boolean>> chunkIterator = chunks.entrySet().iterator();

            while (chunkIterator.hasNext()) {
                Map.Entry<AppUtils.PrintSegment, Boolean> entry = chunkIterator.next();
                String value = (entry.getKey()).getText();
                // True marks an image chunk whose text is a path. False chunks are rendered to
                // printer bytes line by line.
                if (entry.getValue()) {
                    printItems.add(new AppUtils.PrintItem(null, value, Boolean.TRUE));
                } else {
                    StringReader stringReader = new StringReader(value);
                    BufferedReader bufferedReader1 = new BufferedReader(stringReader);
                    ByteArrayOutputStream boas = new ByteArrayOutputStream();
                    /* Value sizes of all inline sections of this chunk */
                    StringBuffer sectionValueSizeStringBuffer = new StringBuffer();
                    StringBuffer tempSectionContentStringBuffer = null;
                    boolean temporarySection = false;
                    while (true) {
                        try {
                            String line = bufferedReader1.readLine();
                            if (line != null) {
                                // An opening and a closing section tag on one line form an inline
                                // table row. Section tags on their own lines instead collect the
                                // lines between them and write them as one block.
                                if (line.contains("<section>") && line.contains("</section>")) {
                                    // The lookbehind splits after every '>' and keeps it on the
                                    // left piece. Each non-blank piece must contain a '|', because
                                    // index 1 is read unchecked: the part before it is a size or
                                    // label, the part after is the content.
                                    String[] sectionInfo = line.replace("<section>", "").replace("</section>", "").split("(?<=>)");
                                    tempSectionContentStringBuffer = new StringBuffer();
                                    StringBuffer tempSectionSizeStringBuffer = new StringBuffer();
                                    for (String string : sectionInfo) {
                                        if (!string.trim().isEmpty()) {
                                            String[] sectionDetails = string.split("\\|");
                                            tempSectionContentStringBuffer.append(sectionDetails[1]);
                                            tempSectionContentStringBuffer.append("|");
                                            if (!sectionDetails[0].isEmpty()) {
                                                tempSectionSizeStringBuffer.append(sectionDetails[0]);
                                                tempSectionSizeStringBuffer.append("|");
                                            }
                                        }
                                    }

                                    int totalValueSize = 0;
                                    StringBuffer tempStringBufferSize = new StringBuffer();
                                    String[] userTags = tempSectionContentStringBuffer.toString().split("\\|");
                                    for (String userTag : userTags) {
                                        if (!userTag.trim().isEmpty()) {
                                            if(!userTag.contains("size")) {
                                                tempStringBufferSize.append(userTag);
                                                tempStringBufferSize.append("|");
                                            } else {
                                                // Only the digits of a "size" tag count, so "size=8"
                                                // adds 8 to the total and "8," to the size list
                                                // passed to the writers below.
                                                sectionValueSizeStringBuffer.append(userTag.replaceAll("[^0-9]", ""));
                                                totalValueSize += Integer.parseInt(userTag.replaceAll("[^0-9]", ""));
                                                sectionValueSizeStringBuffer.append(",");
                                            }
                                        }
                                    }

                                    int totalLabelSize = preferences.getInt("printerColumnWidth", 12);
                                    if (totalValueSize > 0) {
                                        // With value sizes present the rule is exactly
                                        // totalValueSize + sectionInfo.length / 2 dashes, e.g.
                                        // sizes 8 and 12 over 4 pieces give 20 + 2 = 22.
                                        for (int i = 1; i < totalValueSize + (sectionInfo.length / 2) + 1; i++) {
                                            boas.write("-".getBytes());
                                        }
                                    } else {
                                        // Without sizes the width comes from the
                                        // printerColumnWidth preference (default 12) and at least
                                        // two pieces are needed, or this divides by zero. With 12
                                        // and 3 pieces, (12 - 6) / 2 = 3 per column and the loop
                                        // writes 3*2 + 3*2 - 1 = 11 dashes.
                                        int columnWidth = (totalLabelSize - (3 * (sectionInfo.length - 1))) / (sectionInfo.length - 1);
                                        for (int i = 1; i < columnWidth * (sectionInfo.length - 1) + 3 * (sectionInfo.length - 1); i++) {
                                            boas.write("-".getBytes());
                                        }
                                    }
                                    boas.write("\n".getBytes());

                                    if (totalValueSize > 0) {
                                        writeLinesWithDirective(sectionValueSizeStringBuffer.toString(), tempSectionSizeStringBuffer.toString(), boas);
                                        writeDependentForms(sectionValueSizeStringBuffer.toString(), tempStringBufferSize.toString(), boas, true);
                                    } else {
                                        writeEachLine(tempSectionSizeStringBuffer.toString(), boas);
                                        writeMatchingLines(tempSectionContentStringBuffer.toString(), boas, true);
                                    }
                                } else if ("<section>".equals(line)) {
                                    temporarySection = true;
                                    tempSectionContentStringBuffer = new StringBuffer();
                                } else if ("</section>".equals(line)) {
                                    // A lone closing tag must follow an opening one; otherwise the
                                    // buffer is still null here.
                                    printTextQuietly(tempSectionContentStringBuffer.toString(), boas);
                                    temporarySection = false;
                                } else if (temporarySection) {
                                    tempSectionContentStringBuffer.append(line);
                                    tempSectionContentStringBuffer.append("\n");
                                } else {
                                    writePrinterLine(line, boas);
                                }
                            } else {
                                // Every text chunk is flushed as one byte item when its reader is
                                // exhausted. printBytes ends up holding the last chunk's bytes.
                                printBytes = boas.toByteArray();
                                printItems.add(new AppUtils.PrintItem(printBytes, null, Boolean.FALSE));
                                break;
                            }
                        } catch (IOException e) {
                            // A failed read stops this chunk and drops the bytes written for it so
                            // far.
                            Toast.makeText(this, "Could not print form.", 1).show();
                            break;
                        }
                    }
                }
            }
            printForm(model, printItems, printBytes);

        } else {
            Toast.makeText(this, "Please try again after choosing a printer and its model in the Settings screen.", 1).show();
        }

    }

    private void saveOptionRecords(String customerName, List<DiscountItem> discountItems, String duration, int i, DbSession destination) {
        // Throws NumberFormatException if the item's customer id is not a plain integer. i must be
        // a valid index into discountItems.
        Long customerId = Long.parseLong(discountItems.get(i).getCustomerId());
        String mappingName = contractStore.findMappingName(false, String.valueOf(customerId));
        // A mapped id replaces the customer id only when a mapping name exists and findMappedId
        // returns non-null. In every other case the item's own id is kept. The chosen id feeds the
        // tag, the id attribute and both lookups below.
        if (mappingName != null) {
            Long mappingId = contractStore.findMappedId(customerName, mappingName, discountItems.get(i).getTypeId());
            if (mappingId != null) {
                customerId = mappingId;
            } else {
                customerId = Long.parseLong(discountItems.get(i).getCustomerId());
            }
        }
        CustomEntity customerTag = new CustomEntity();
        customerTag.setRemoteId(null);
        // duration must parse as a long here and again for the date attribute. The date attribute
        // keeps both the formatted value and the raw duration text.
        customerTag.setDuration(Long.parseLong(duration));
        Long customerTagUniqueId = EffortProvider.CustomerColumns.primaryEntitySpecId;
        customerTag.setSpecId(customerTagUniqueId);
        customerTag.setDeleted(false);
        customerTag.setStatus(0);
        customerTag.setDirty(true);
        // The tag must be saved before any attribute below, because every attribute takes its
        // local and entity ids from getCurrentId(). Moving this call later would key the
        // attributes to whatever id was current before.
        customerTag.setLocalEntityId(customEntityDao.getLocalId(customerId));
        customerTag.setActive(true);
        customEntityDao.save(customerTag, destination, null);

        AttributeValue customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryIdFieldSpecId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setValue(String.valueOf(customerId));
        contractStore.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryAmountFieldSpecId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        // Two decimals, so a discount of 12.5 is stored as "12.50". String.format uses the default
        // locale, so the decimal separator follows the device setting.
        customerAttribute.setText(String.format("%.2f", discountItems.get(i).getDiscount()));
        contractStore.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryDateFieldSpecId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setValue(DateUtils2.formatDateTime(new Date(Long.parseLong(duration))) + "");
        customerAttribute.setText(duration);
        contractStore.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryTypeFieldSpecId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setValue(discountItems.get(i).getTypeId() + "");
        contractStore.saveAttributeValue(customerAttribute, destination);

        String customerRemark = contractStore.getPrimaryExtraValue();
        // The remark is written only when it is neither null nor empty. The account and location
        // below are skipped only on null, so an empty string is still saved for them.
        if (!TextUtils.isEmpty(customerRemark)) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryExtraFieldSpecId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setText(customerRemark);
            contractStore.saveAttributeValue(customerAttribute, destination);
        }

        String customerAccount = contractStore.lookupValue(EffortProvider.CustomerColumns.primaryLookupKey, String.valueOf(customerId));
        if (customerAccount != null) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryLookupFieldSpecId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setText(customerAccount);
            contractStore.saveAttributeValue(customerAttribute, destination);
        }

        String customerLocation = contractStore.findLinkedValue(false, String.valueOf(customerId));
        if (customerLocation != null) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.primaryLinkedFieldSpecId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setText(customerLocation);
            contractStore.saveAttributeValue(customerAttribute, destination);
        }
    }

    private void showSaveOptionsDialog() {
        // The save request is flagged and broadcast before any button is built. This happens even
        // when the dialog ends up not shown.
        isSaveRequested = true;
        notifyFormChanged();
        // When the preference is off, which is the default, the full set of buttons is considered.
        // When it is on, the buttons hidden just below are never shown.
        boolean showCustomForm = preferences.getBoolean("showConfirmationDialogOnSave", false);
        boolean hasSubForm = formSpecRepository.hasSubForm(formSpecId);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the back-key release passes through to the dialog's normal handling. Every
                // other key event, including the back-key press, is consumed.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    return false; // Pass on to be processed as normal
                }
                return true;
            }
        });
        ScrollView dialogView = (ScrollView) LayoutInflater.from(AdvancedFormActivity.this).inflate(R.layout.custom_dialog_for_form, null);
        ((TextView) dialogView.findViewById(R.id.dialogTitle)).setText("Select action for " + formName.toLowerCase());
        Button saveForm = dialogView.findViewById(R.id.formSaveButton);
        Button saveAndNew = dialogView.findViewById(R.id.formSaveAndNewButton);
        Button saveAsFormDraft = dialogView.findViewById(R.id.formSaveDraftButton);
        Button saveFormForApproval = dialogView.findViewById(R.id.formSaveWorkflowButton);
        Button saveFormAndCreateFollowUpJob = dialogView.findViewById(R.id.formSaveFollowUpJobButton);
        Button saveAndCreateFollowUpWork = dialogView.findViewById(R.id.formSaveFollowUpWorkButton);
        Button saveApprovalAndFollowUpJob = dialogView.findViewById(R.id.formSaveFollowUpJobAndCreateWorkflowButton);
        Button saveApprovalAndFollowUpWork = dialogView.findViewById(R.id.formSaveFollowUpWorkAndCreateWorkflowButton);
        Button formDiscard = dialogView.findViewById(R.id.formDiscardButton);
        Button saveAndPrint = dialogView.findViewById(R.id.formSaveAndPrint);
        styleLabel(saveForm);
        styleLabel(saveAsFormDraft);
        styleLabel(saveFormForApproval);
        styleLabel(saveFormAndCreateFollowUpJob);
        styleLabel(saveAndCreateFollowUpWork);
        styleLabel(saveApprovalAndFollowUpJob);
        styleLabel(saveApprovalAndFollowUpWork);
        styleLabel(formDiscard);
        styleLabel(saveAndNew);
        styleLabel(saveAndPrint);


        // The visibility rules below run in sequence, and later blocks override earlier ones. The
        // canSubmitForm block and the showCustomForm block after it both rewrite saveForm, and the
        // follow-up-work blocks re-show discard. Reordering them changes which buttons appear.
        if (showCustomForm) {
            saveForm.setVisibility(View.GONE);
            saveAndNew.setVisibility(View.GONE);
            saveFormAndCreateFollowUpJob.setVisibility(View.GONE);
            saveApprovalAndFollowUpJob.setVisibility(View.GONE);
            formDiscard.setVisibility(View.GONE);
            saveAndPrint.setVisibility(View.GONE);
        }

        FormRecord2 record = null;
        if (localFormId != null) {
            record = formRepository.getForm(localFormId);
        }
        // Sign-in, sign-out and check-in only relabel the save button. In confirmation mode they
        // also hide discard until later blocks reconsider it.
        if(actionMode == FormType.FILL_SIGN_IN_FORM) {
            saveForm.setText("Sign-in");
            if (showCustomForm)
                formDiscard.setVisibility(View.GONE);
        }else if(actionMode == FormType.FILL_SIGN_OUT_FORM) {
            saveForm.setText("Sign-out");
            if (showCustomForm)
                formDiscard.setVisibility(View.GONE);
        }else if(actionMode == FormType.FILL_CHECK_IN_FORM) {
            saveForm.setText("Check-in");
            if (showCustomForm)
                formDiscard.setVisibility(View.GONE);
        } else if (record != null && record.isDraft() != null && record.isDraft()) {
            saveForm.setVisibility(View.VISIBLE);
            saveForm.setText("Save as " + formName.toLowerCase());
        } else {
            saveForm.setText("Save");
        }


        // Save & new needs edit rights and a spec with a sub form, and is never shown in
        // confirmation mode.
        if (canEditForm() && !showCustomForm && hasSubForm ) {
            saveAndNew.setVisibility(View.VISIBLE);
            saveAndNew.setText("Save & new");
        } else {
            saveAndNew.setVisibility(View.GONE);
        }
        // Print is offered only when the form has a status and both printer name and model
        // preferences are non-empty.
        if (hasFormStatus() && !TextUtils.isEmpty(preferences.getString("printerName")) && !TextUtils.isEmpty(preferences.getString("printerModel"))) {
            saveAndPrint.setVisibility(View.VISIBLE);
            saveAndPrint.setText("Save & print");
        }else {
            saveAndPrint.setVisibility(View.GONE);
        }

        // A locked action never offers a draft. In confirmation mode an allowed draft also brings
        // back save and discard.
        if (canSaveAsDraft() && !isActionLocked) {
            saveAsFormDraft.setVisibility(View.VISIBLE);
            saveAsFormDraft.setText("Save as draft");
            if(showCustomForm){
                saveForm.setVisibility(View.VISIBLE);
                formDiscard.setVisibility(View.VISIBLE);
            }
        } else {
            if (showCustomForm)
                formDiscard.setVisibility(View.GONE);
            saveAsFormDraft.setVisibility(View.GONE);
        }

        // Submitting hides plain save and shows the approval button. The exception is an existing
        // approval at level 1, where plain save is shown instead. Status -1 changes only the
        // label.
        if (canSubmitForm()) {
            saveFormForApproval.setText("Save & submit for approval");
            if (localFormId != null) {
                ApprovalRecord2 approvalRecord = WorkflowStatusStore.getInstance(getApplicationContext()).getApproval(localFormId);
                if (approvalRecord != null && approvalRecord.getStatus() == -1L) {
                    saveFormForApproval.setText("Update & submit for approval");
                }
                if (approvalRecord != null && approvalRecord.getLevel() == 1) {
                    saveFormForApproval.setVisibility(View.GONE);
                    saveForm.setVisibility(View.VISIBLE);
                } else {
                    saveFormForApproval.setVisibility(View.VISIBLE);
                    saveForm.setVisibility(View.GONE);
                }
            } else {
                saveFormForApproval.setVisibility(View.VISIBLE);
                saveForm.setVisibility(View.GONE);
            }
        } else {
            saveFormForApproval.setVisibility(View.GONE);
            saveForm.setVisibility(View.VISIBLE);
        }
        // In confirmation mode this has the last word on saveForm. It shows when no submit is
        // possible and the alt form is completed, or when a draft is allowed. Otherwise it is
        // hidden, even if an earlier block showed it.
        if(showCustomForm && !canSubmitForm() && hasActionSpecForm()){
            formDiscard.setVisibility(View.GONE);
            saveForm.setVisibility(View.VISIBLE);
        }else if(showCustomForm && canSaveAsDraft() && !canSubmitForm()){
            saveForm.setVisibility(View.VISIBLE);
        }else if(showCustomForm){
            saveForm.setVisibility(View.GONE);
        }


        // followUpJobName must be non-null whenever a completed form reaches this label; the same
        // holds for followUpWorkName below.
        if (hasFollowUpForm() && !canSubmitForm() && !showCustomForm ) {
            saveFormAndCreateFollowUpJob.setText("Save & create follow up " + followUpJobName.toLowerCase());
            saveFormAndCreateFollowUpJob.setVisibility(View.VISIBLE);
        } else {
            saveFormAndCreateFollowUpJob.setVisibility(View.GONE);
        }
        // Follow-up work also re-shows discard, overriding any earlier hiding in confirmation
        // mode.
        if (hasActionSpecForm() && !canSubmitForm() ) {
            saveAndCreateFollowUpWork.setText("Save & create follow up " + followUpWorkName.toLowerCase());
            saveAndCreateFollowUpWork.setVisibility(View.VISIBLE);
            formDiscard.setVisibility(View.VISIBLE);
        } else {
            saveAndCreateFollowUpWork.setVisibility(View.GONE);
        }

        if (hasFollowUpForm() && canSubmitForm() && !showCustomForm ) {
            saveApprovalAndFollowUpJob.setText("Save, submit for approval & create follow up " + followUpJobName.toLowerCase());
            saveApprovalAndFollowUpJob.setVisibility(View.VISIBLE);
        } else {
            saveApprovalAndFollowUpJob.setVisibility(View.GONE);
        }

        if (hasActionSpecForm() && canSubmitForm()) {
            saveApprovalAndFollowUpWork.setText("Save, submit for approval & create follow up " + followUpWorkName.toLowerCase());
            saveApprovalAndFollowUpWork.setVisibility(View.VISIBLE);
            formDiscard.setVisibility(View.VISIBLE);
        } else {
            saveApprovalAndFollowUpWork.setVisibility(View.GONE);
        }

        formDiscard.setText("Discard");

        saveAsFormDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Draft save skips prepareForSave(), unlike every other save path.
                resetFlags();
                // The start time is recorded only when timing is enabled and this is an auto save.
                if (AppUtils.isFormTimingSupported() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(true);
            }
        });

        saveForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                resetWarningCounters();
                if (AppUtils.isFormTimingSupported() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                // A JSONException from trySaveForm is only printed. The dialog is already
                // dismissed, so the user sees no result for that save.
                try{

                    trySaveForm();

                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });

        saveAndNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                resetWarningCounters();
                if (AppUtils.isFormTimingSupported() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                isFormLoaded = true;
                attemptSave(false);
            }
        });
        saveFormForApproval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EffortApplication.logToDbIfEnabled("AdvancedFormActivity","Save and Submit button Clicked In Form " + System.currentTimeMillis());
                dialog.dismiss();
                resetFlags();
                resetWarningCounters();
                // The submit-for-approval paths all set hasLocation; the plain save paths leave it
                // as resetFlags() left it.
                hasLocation = true;
                if (AppUtils.isFormTimingSupported() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                try{

                    trySaveForm();

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

        saveFormAndCreateFollowUpJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                resetWarningCounters();
                // Each handler sets its own request flags after resetFlags(), so the reset runs
                // before the choice is recorded.
                followUpJobRequested = true;
                if (AppUtils.isFormTimingSupported() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(false);
            }
        });

        saveAndCreateFollowUpWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                resetWarningCounters();
                createFollowUpWorkAfterSave = true;
                if (AppUtils.isFormTimingSupported() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(false);
            }
        });

        saveApprovalAndFollowUpJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                resetWarningCounters();
                followUpJobRequested = true;
                hasLocation = true;
                if (AppUtils.isFormTimingSupported() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(false);
            }
        });

        saveApprovalAndFollowUpWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                resetWarningCounters();
                createFollowUpWorkAfterSave = true;
                hasLocation = true;
                if (AppUtils.isFormTimingSupported() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(false);
            }
        });
        saveAndPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                resetFlags();
                resetWarningCounters();
                isCommentRequired = true;
                if (AppUtils.isFormTimingSupported() && isAutoSave){
                    time = System.currentTimeMillis();
                }
                attemptSave(false);
            }
        });

        formDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDiscardDialog();
            }
        });

        if(!showCustomForm){
            dialog.setView(dialogView);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }else if(showCustomForm && (saveForm.getVisibility() == View.VISIBLE || saveFormForApproval.getVisibility() == View.VISIBLE || saveAsFormDraft.getVisibility() == View.VISIBLE || saveAndNew.getVisibility() == View.VISIBLE || saveApprovalAndFollowUpWork.getVisibility() == View.VISIBLE || saveAndCreateFollowUpWork.getVisibility() == View.VISIBLE || formDiscard.getVisibility() == View.VISIBLE || saveAndPrint.getVisibility() == View.VISIBLE)){
            formDiscard.setVisibility(View.VISIBLE);
            dialog.setView(dialogView);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }else{
            resetFlags();
            if (AppUtils.isFormTimingSupported() && isAutoSave){
                time = System.currentTimeMillis();
            }
            attemptSave(false);
        }
    }

    /**
     * Builds an edit-mode intent for the latest version of the given form spec.
     * getLatestFormSpecId must return non-null, since longValue() unboxes it.
     */
    public static Intent createEditIntent(Context context, long formSpecId, FormType actionMode, Long localCustomerId, Long customerId, boolean isForced) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("formSpecId", FormSpecRepository.getInstance(context.getApplicationContext()).getLatestFormSpecId(Long.valueOf(formSpecId)).longValue());
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode",actionMode);
        intent.putExtra("is_forced", isForced);
        // A server customer id is resolved to a local id only when no local id is given. If both
        // are null, the extra is omitted.
        if (localCustomerId == null && customerId != null) {
            localCustomerId = CustomerRepository.getInstance(context.getApplicationContext()).getLocalIdByRemoteId(customerId);
        }
        if (localCustomerId != null) {
            intent.putExtra("localCustomerId", localCustomerId);
        }
        return intent;
    }

    /**
     * A new task is created on every call, because the task object is executed only once here.
     */
    private void runSaveTask(boolean isDraft) {
        new SaveFormTask(isDraft, null, null).execute();
    }

    /**
     * Same record set as saveOptionRecords, but with the secondary entity spec and field spec ids.
     * Mapping and linked lookups pass true instead of false. As there, the tag is saved first so
     * getCurrentId() keys the attributes.
     */
    private void saveOptionRecordsAlt(String customerName, List<DiscountItem> discountItems, String duration, int i, DbSession destination) {
        Long customerId = Long.parseLong(discountItems.get(i).getCustomerId());
        String mappingName = contractStore.findMappingName(true, String.valueOf(customerId));
        if (mappingName != null) {
            Long mappingId = contractStore.findMappedId(customerName, mappingName, discountItems.get(i).getTypeId());
            if (mappingId != null ) {
                customerId = mappingId;
            } else {
               customerId = Long.parseLong(discountItems.get(i).getCustomerId());
            }
        }
        CustomEntity customerTag = new CustomEntity();
        customerTag.setRemoteId(null);
        customerTag.setDuration(Long.parseLong(duration));
        Long customerTagUniqueId = EffortProvider.CustomerColumns.secondaryEntitySpecId;
        customerTag.setSpecId(customerTagUniqueId);
        customerTag.setDeleted(false);
        customerTag.setStatus(0);
        customerTag.setActive(true);
        customerTag.setDirty(true);
        customerTag.setLocalEntityId(customEntityDao.getLocalId(customerId));
        customEntityDao.save(customerTag, destination, null);

        AttributeValue customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryIdFieldSpecId);
        customerAttribute.setValue(String.valueOf(customerId));
        contractStore.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryAmountFieldSpecId);
        customerAttribute.setText(String.format("%.2f", discountItems.get(i).getDiscount()));
        contractStore.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryDateFieldSpecId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setValue(DateUtils2.formatDateTime(new Date(Long.parseLong(duration))) + "");
        customerAttribute.setText(duration);
        contractStore.saveAttributeValue(customerAttribute, destination);

        customerAttribute = new AttributeValue();
        customerAttribute.setEntitySpecId(customerTagUniqueId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryTypeFieldSpecId);
        customerAttribute.setEntityId(customEntityDao.getCurrentId());
        customerAttribute.setValue(discountItems.get(i).getTypeId() + "");
        contractStore.saveAttributeValue(customerAttribute, destination);

        String customerRemark = contractStore.getSecondaryExtraValue();
        if (!TextUtils.isEmpty(customerRemark)) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryExtraFieldSpecId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setText(customerRemark);
            contractStore.saveAttributeValue(customerAttribute, destination);
        }

        String customerAccount = contractStore.lookupValue(EffortProvider.CustomerColumns.secondaryLookupKey, String.valueOf(customerId));
        if (customerAccount != null) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryLookupFieldSpecId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setText(customerAccount);
            contractStore.saveAttributeValue(customerAttribute, destination);
        }

        String customerLocation = contractStore.findLinkedValue(true, String.valueOf(customerId));
        if (customerLocation != null) {
            customerAttribute = new AttributeValue();
            customerAttribute.setEntitySpecId(customerTagUniqueId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setFieldSpecId(EffortProvider.CustomerColumns.secondaryLinkedFieldSpecId);
            customerAttribute.setEntityId(customEntityDao.getCurrentId());
            customerAttribute.setText(customerLocation);
            contractStore.saveAttributeValue(customerAttribute, destination);
        }
    }

    /**
     * Runs only for an open workflow form outside edit mode. The option flags are checked in order
     * (visible, editable, readOnly, required), and the first true flag decides which layout pair
     * is shown.
     */
    private void updateWorkflowButtons() {
        if (actionMode == FormType.OPEN_WORKFLOW_FORM && !isInEditMode()) {
            final View workflowLayout = findViewById(R.id.workflowLayout);
            if (approvalOptions != null && !AppUtils.isReadOnlyMode(getApplicationContext())) {
                workflowLayout.setVisibility(View.VISIBLE);

                View acceptRejectLayout = findViewById(R.id.workflowAcceptRejectLayout);
                View rejectResubmitLayout = findViewById(R.id.workflowRejectResubmitLayout);
                View resubmitCancelLayout = findViewById(R.id.workflowResubmitCancelLayout);

                styleLabel((Button) findViewById(R.id.rejectButton));
                styleLabel((Button) findViewById(R.id.approveButton));
                styleLabel((Button) findViewById(R.id.resubmitButton));
                styleLabel((Button) findViewById(R.id.cancelButton));
                styleLabel((Button) findViewById(R.id.rejectButton2));
                styleLabel((Button) findViewById(R.id.resubmitButton2));

                if (approvalOptions.visible) {
                    resubmitCancelLayout.setVisibility(View.VISIBLE);
                    rejectResubmitLayout.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.GONE);
                } else if (approvalOptions.editable) {
                    resubmitCancelLayout.setVisibility(View.GONE);
                    rejectResubmitLayout.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.VISIBLE);
                } else if (approvalOptions.readOnly) {
                    resubmitCancelLayout.setVisibility(View.GONE);
                    rejectResubmitLayout.setVisibility(View.VISIBLE);
                    acceptRejectLayout.setVisibility(View.GONE);
                } else if (approvalOptions.required && !approvalOptions.editable) {
                    resubmitCancelLayout.setVisibility(View.GONE);
                    rejectResubmitLayout.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.VISIBLE);

                    findViewById(R.id.rejectButton).setEnabled(true);
                    findViewById(R.id.approveButton).setEnabled(false);
                } else {
                    resubmitCancelLayout.setVisibility(View.GONE);
                    rejectResubmitLayout.setVisibility(View.GONE);
                    acceptRejectLayout.setVisibility(View.GONE);
                }
            } else {
                workflowLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The intent always carries VIEW. The mode argument only decides whether the latest spec id is
     * sent instead of the form's own spec id.
     */
    public static Intent createApprovalIntent(Context context, long localFormId,
                                              FormOptions approvalOptions,
                                              FormMode mode) {

        Intent intent = new Intent(context, AdvancedFormActivity.class);
        Context appContext = context.getApplicationContext();

        long formSpecId = FormRepository
                .getInstance(appContext)
                .getFormSpecId(localFormId);

        if (mode == FormMode.EDIT) {
            formSpecId = FormSpecRepository.getInstance(appContext).getLatestFormSpecId(formSpecId);
        }

        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", FormMode.VIEW);
        intent.putExtra("action_mode", FormType.OPEN_WORKFLOW_FORM);
        intent.putExtra("approval_options", approvalOptions);

        return intent;
    }

    /**
     * Writes the form and all its field values through backgroundTask. A new form is saved as
     * temporary first so it gets a local id. Old field rows are deleted and rewritten, and then
     * the form is saved again as non-temporary.
     */
    private void saveFormData(boolean isDraft, FormEntryRecord fetlSubmission) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
        CustomerRepository.getInstance(getApplicationContext());
        Date now = new Date();
        boolean wasSaved = false;
        List<FormField> fields = FormField.findAll(database, null);
        // With no field rows there is nothing to write. The open task is ended and the method
        // returns before any form record is created or changed.
        if (fields.isEmpty()) {
            if (backgroundTask != null && backgroundTask.inTransaction()) {
                backgroundTask.endTransaction();
            }
            // The toast is posted to the UI thread because this method may run on another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), formName + " fields data missing, please try again.", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        FormRecord2 form;

        if (localFormId == null) {
            form = new FormRecord2();
            form.setTemporary(true);
            form.setDeleted(false);
            form.setCreatedBy(preferenceStore.getEmployeeId());
            form.setCreatedByName(preferenceStore.getEmployeeName());
            form.setCreatedTime(now);
        } else {
            form = formRepository.getForm(localFormId);
            wasSaved = form.getSaved();
        }
        form.setFavourite(isSyncing);
        form.setFormSpecId(formSpecId);
        form.setDirty(true);
        form.setDirty(true);
        form.setModifiedById(preferenceStore.getEmployeeId());
        form.setModifiedByName(preferenceStore.getEmployeeName());
        form.setModifiedTime(now);

        // The first save assigns the local id. The field deletes and field saves below need that
        // id.
        formRepository.saveForm(backgroundTask, form, false, null);
        localFormId = form.getLocalId();
        if (preferences.getBoolean("enableLogsForCustomerForm", false)) {
            preferenceStore.putString(backgroundTask, "dbLoggingEnabled", "true", false);
        }
        EffortApplication.logToDbIfEnabled("Delete fields method from AdvancedFormAct", String.valueOf(localFormId));
        // Existing field and section rows are removed first so that re-saving each field does not
        // leave duplicates.
        fieldValueStore.deleteFieldValues(backgroundTask, localFormId, "deleting form fields before form save");
        fieldRepository.deleteByFormId(backgroundTask, localFormId, "deleting section form fields before form save");

        if (preferences.getBoolean("enableLogsForCustomerForm", false)) {
            preferenceStore.putString(backgroundTask, "dbLoggingEnabled", "false", false);
        }

        // Duration only grows when both timestamps are set. Example: with start 1000 and end
        // 61000, 60000 is added to any duration already stored.
        if (startTime != 0 && endTime != 0 && AppUtils.isFormTimingSupported()) {
            elapsedTime = endTime - startTime;
            if (form.getDuration() != null) {
                form.setDuration(elapsedTime + form.getDuration());
            } else {
                form.setDuration(elapsedTime);
            }
        }
        for (FormField field : fields) {
            FieldControllerFactory.create(this, this, formContainer, field).save(backgroundTask, localFormId, null);
        }

        form.setTemporary(false);
        form.setCompleted(!isDraft);
        form.setDraft(isDraft);
        form.setDiscarded(false);
        form.setSaved(wasSaved);

        // A form changed in this session has its revision reset to 0.
        if (dirty) {
            form.setRevision(0);
        }
        // The print count is reset for a printed form only when the lock state for formKey is
        // anything other than 1.
        if (isPrinted && formFieldsHelper.getLockState(formKey) != 1) {
            form.setPrintCount(0);
        }

        // If a check-in customer is set and the form has a field for it,
        // store the customer's check-in on the form
        Long checkInCustomerId = preferenceStore.getLong(backgroundTask, "checkInCustomer");
        List<CheckInRecord> checkInMetas = checkInDao.getCheckInCustomerSpecs(formSpecRepository.getFormSpec(getFormId()));
        // The check-in id is attached only if three things hold: a check-in customer is stored,
        // the form spec has check-in specs, and some field of type 7 holds that customer's id.
        if (checkInCustomerId != null && checkInMetas != null && checkInMetas.size() > 0 &&
                FormField.findByTypeAndValue(database, 7, String.valueOf(checkInCustomerId)).size() > 0) {
            form.setCustomerCheckInId(CheckInDao.getInstance(getApplicationContext()).getCustomerCheckInId(backgroundTask, checkInCustomerId));
        }

        Long checkInCustomEntityId = preferenceStore.getLong(backgroundTask, "checkInCustomEntity");
        List<CheckInRecord> metas = customEntityRepository.getCheckInEntitySpecs(formSpecRepository.getFormSpec(getFormId()));
        // The same rule applies to custom entities, using field type 32.
        if (checkInCustomEntityId != null && metas != null && metas.size() > 0 &&
                FormField.findByTypeAndValue(database, 32, String.valueOf(checkInCustomEntityId)).size() > 0) {
            form.setCustomEntityCheckInId(CheckInDao.getInstance(getApplicationContext()).getCustomEntityCheckInId(backgroundTask, checkInCustomEntityId));
        }

        // The second save stores the final flags, duration and check-in ids on the record that the
        // first save created.
        formRepository.saveForm(backgroundTask, form, false, null);
        // Logging is switched on around this one log line without checking
        // enableLogsForCustomerForm.
        preferenceStore.putString("dbLoggingEnabled", "true");
        EffortApplication.logToDbIfEnabled("LocalFormId", "" + form.getLocalId());
        preferenceStore.putString("dbLoggingEnabled", "false");

        LocationDao formEntryRepository = LocationDao.getInstance(getApplicationContext());
        // The submission is linked to this form only if it has no form yet. A submission that is
        // already linked is left unchanged.
        if (fetlSubmission != null && fetlSubmission.getLocalFormId() == null) {
            fetlSubmission.setLocalFormId(localFormId);
            formEntryRepository.save(backgroundTask, fetlSubmission);
        }
        if (preferenceStore.getBoolean("enableLogsForCustomerForm", false)) {
            preferenceStore.putString(backgroundTask, "dbLoggingEnabled", "true", false);
        }

        // Post-save actions and links run last, so they see the form with its final id and flags.
        AppUtils.applyPostSaveActions(getApplicationContext(), backgroundTask, form, getIntent(), formSpecId);
        AppUtils.applyPostSaveLinks(getApplicationContext(), backgroundTask, form, getIntent(), formSpecId);

        if (preferenceStore.getBoolean("enableLogsForCustomerForm", false)) {
            preferenceStore.putString(backgroundTask, "dbLoggingEnabled", "false", false);
        }
    }

    /**
     * A null result intent counts as not edited.
     */
    public static boolean hasEditedExistingForm(Intent data) {
        if (data == null) {
            return false;
        }
        return data.getBooleanExtra("has_edited_existing_form", false);
    }

    public static Intent createOpenFormIntent(Context context, long localFormId, FormMode mode) {
        return AdvancedFormActivity.createIntent(context, localFormId, mode, FormType.OPEN_FORM, true);
    }

    /**
     * Returns true only when a save has been started. It returns false when permissions are
     * missing, a sync is running, or validation fails. On the stock and FOC failure paths it
     * returns the current value of editable.
     */
    private boolean attemptSave(final boolean isDraft) {
        boolean checkinMandatory = isCheckInRequested;
        if (checkinMandatory && !AppUtils.hasCheckInPermissions(getApplicationContext())) {
            // Check-in is required but its permissions are missing: ask for them instead of saving
            AppUtils.requestCheckInPermissions(this);
            return false;
        }
        // No save happens during a sync or file transfer. Either the user may interrupt from the
        // dialog, or the sync flags are reset at once. In both cases this call returns false and
        // the save must be tried again.
        if (AppUtils.isSyncInProgress(context) || BackgroundFileTransferService.isRunning) {
            if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
                if (syncWaitDialog == null) {
                    // The dialog is reused while it exists. SyncDoneReceiver dismisses it and sets
                    // it back to null.
                    syncWaitDialog = new ProgressDialog(context);
                }
                syncWaitDialog.setMessage("Sync in progress, please try again.");
                syncWaitDialog.setCancelable(false);

                syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetSyncFlags();
                        refreshSyncState();
                        dialog.dismiss();

                    }
                });
                syncWaitDialog.show();
                return false;
            } else {
                resetSyncFlags();
                refreshSyncState();
                return false;
            }
        } else {

            // Syncing is turned off before the save starts.
            SyncService.syncEnabled = false;

            // A draft save skips field validation and all stock, FOC and unit-conversion
            // checks.
            if (isDraft) {
                if (formSpecRepository.getCaptureLocationFlag(formKey) == 1) {
                    // When saveOrCaptureLocation returns false, the save runs here. Otherwise no
                    // save task or toast is started in this method.
                    boolean handled = saveOrCaptureLocation(isDraft);
                    if (!handled) {
                        runSaveTask(isDraft);
                        Toast.makeText(this, formName + " saved successfully .", Toast.LENGTH_LONG).show();
                    }
                } else {
                    runSaveTask(isDraft);
                    Toast.makeText(this, formName + " saved successfully .", Toast.LENGTH_LONG).show();
                }
                return true;
            } else {

                boolean isValid = validateAllFields();

                if (isValid) {
                    // Results from any earlier attempt are cleared so that allocations and rule
                    // lists are not counted twice.
                    amountById.clear();
                    if (discountRules != null)
                        discountRules.clear();
                    if (focLines != null)
                        focLines.clear();
                    // The table-based path and the per-form path build the rules differently. The
                    // same flag picks the matching stock, FOC and unit checks below.
                    boolean isFromTable = formStore.usesDiscountTable(formKey);
                    if (isFromTable) {
                        loadDiscountRules();
                        applyPrimaryRules(formSpecId, formKey);
                    } else {
                        loadDefaultDiscountRules();
                        applyDiscountRules(formKey);
                        applyRulesForGuid(formKey);
                        applyTypeRules(formKey);
                    }
                    // This one buffer collects the messages from all four checks below.
                    StringBuilder discountErrMsg = new StringBuilder();
                    boolean isValidStockQty;
                    if (isFromTable) {
                        isValidStockQty = processFormSpecQuantities(amountById, discountErrMsg);
                    } else {
                        isValidStockQty = processFormByType(amountById, discountErrMsg);
                    }
                    // On any failed check, the same steps follow: a dialog is shown, the save menu
                    // item is turned back on, the open task is ended, and the method returns. The
                    // checks run in this order: stock, FOC, unit conversion of discount lines,
                    // unit conversion of FOC lines.
                    if (!isValidStockQty) {

                        AlertDialog priceErrDialog = new AlertDialog.Builder(this)
                                .setTitle("Insufficient Stock")
                                .setMessage(discountErrMsg.toString())
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = false;
                                        amountById.clear();
                                    }
                                })
                                .create();
                        priceErrDialog.setCanceledOnTouchOutside(false);
                        priceErrDialog.show();

                        if (optionsMenu != null && optionsMenu.findItem(R.id.saveForm) != null) {
                            optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                        }
                        if (backgroundTask != null && backgroundTask.inTransaction()) {
                            backgroundTask.endTransaction();
                        }
                        // This returns editable as it is now. The dialog only sets it to false
                        // later, when the user taps Ok.
                        return editable;
                    }

                    boolean isValidFoc;
                    if (isFromTable) {
                        isValidFoc = validateProductPrices(amountById, discountErrMsg);
                    } else {
                        isValidFoc = checkProductPrices2(amountById, discountErrMsg);
                    }
                    if (!isValidFoc) {

                        AlertDialog focErrDialog = new AlertDialog.Builder(this)
                                .setTitle("Insufficient FOC !")
                                .setMessage(discountErrMsg.toString())
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = false;
                                        amountById.clear();
                                    }
                                })
                                .create();
                        focErrDialog.setCanceledOnTouchOutside(false);
                        focErrDialog.show();

                        if (optionsMenu != null && optionsMenu.findItem(R.id.saveForm) != null) {
                            optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                        }
                        if (backgroundTask != null && backgroundTask.inTransaction()) {
                            backgroundTask.endTransaction();
                        }
                        return editable;
                    }

                    /**
                     * check that unit conversion is available for the products.
                     */

                    boolean isValidStock;
                    if (isFromTable) {
                        isValidStock = validateWithDefaults(formKey, discountRules, discountErrMsg);
                    } else {
                        isValidStock = checkStockAvailability(formKey, discountRules, discountErrMsg);
                    }
                    if (!isValidStock) {

                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setTitle("Unit conversion is not available for the products")
                                .setMessage(discountErrMsg.toString())
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = false;
                                        // This clears the discount list, whereas the stock and FOC
                                        // dialogs clear amountById.
                                        discountRules.clear();
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();

                        if (optionsMenu != null && optionsMenu.findItem(R.id.saveForm) != null) {
                            optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                        }
                        if (backgroundTask != null && backgroundTask.inTransaction()) {
                            backgroundTask.endTransaction();
                        }
                        return editable;
                    }


                    boolean isValidFocStock;
                    if (isFromTable) {
                        isValidFocStock = validateWithDefaults(formKey, focLines, discountErrMsg);
                    } else {
                        isValidFocStock = checkStockAvailability(formKey, focLines, discountErrMsg);
                    }
                    if (!isValidFocStock) {

                        AlertDialog focDialog = new AlertDialog.Builder(this)
                                .setTitle("Unit conversion is not available for the FOC")
                                .setMessage(discountErrMsg.toString())
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = false;
                                        focLines.clear();
                                    }
                                })
                                .create();
                        focDialog.setCanceledOnTouchOutside(false);
                        focDialog.show();

                        if (optionsMenu != null && optionsMenu.findItem(R.id.saveForm) != null) {
                            optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                        }
                        if (backgroundTask != null && backgroundTask.inTransaction()) {
                            backgroundTask.endTransaction();
                        }
                        return editable;
                    }

                    if (!saveOrCaptureLocation(isDraft)) {
                        runSaveTask(false);
                    }
                    return true;
                } else {
                    if (optionsMenu != null) {
                        optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                    }

                    // When no blocking warning is counted but activeFormCount is above zero, the
                    // user may continue anyway. Continue saves without running the stock and FOC
                    // checks.
                    if (blockingWarningCount == 0 && activeFormCount > 0) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setTitle("Warning !")
                                .setMessage(warningMessage)
                                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = true;
                                        runSaveTask(false);

                                    }
                                })
                                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        editable = false;
                                        if (backgroundTask != null && backgroundTask.inTransaction()) {
                                            backgroundTask.endTransaction();
                                        }
                                    }
                                })
                                .create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                        // The dialog is not modal for this call. The value returned is editable
                        // from before the user chooses.
                        return editable;
                    } else {
                        // The generic toast and the stored stock-configuration message are
                        // mutually exclusive. The stored message is cleared once the user
                        // dismisses it.
                        if (!preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false))
                            Toast.makeText(this, "Please give valid input for the highlighted fields and try again.", Toast.LENGTH_LONG).show();

                        if (preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
                            AlertDialog error = new AlertDialog.Builder(this)
                                    .setMessage(preferences.getString("errorMessageForStockConfiguration", ""))
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            preferences.putString("errorMessageForStockConfigurationDisplayed", "false");
                                            preferences.putString("errorMessageForStockConfiguration", "");
                                            editable = false;
                                        }
                                    })
                                    .create();
                            error.setCanceledOnTouchOutside(false);
                            error.show();
                        }

                        if (backgroundTask != null && backgroundTask.inTransaction()) {
                            backgroundTask.endTransaction();
                        }
                    }
                    return false;
                }
            }

        }
    }

    /**
     * Allocate stock method
     */

    private HashMap<String, Double> allocateStock(HashMap<Integer, Long> productIds, Long unitId, HashMap<Integer, Long> variants, Long locationId, HashMap<Integer, Long> stockLocations, String sku, boolean isNegativeStock, String txnReferenceNum, String transactionId, Double requestedQty, Double convertedQty, HashMap<Long, Double> allocatedStockMap, StringBuilder errors) {

        // Stock is drawn key by key in the map's iteration order. allocatedStockMap is shared
        // across calls, so earlier allocations reduce what a key can still give. Its values are in
        // each key's own unit; they are multiplied back by the conversion factor before being
        // compared with stockMap. Example: convertedQty 10. Key A has 6 and factor 2, so it
        // records 3 and leaves 4. Key B has 8 and factor 1, so it records 4 and the result is
        // isValid 1.0 with remainingQuan 4.
        String referenceNo = contractStore.getReferenceNumber(productIds, isNegativeStock, txnReferenceNum);
        HashMap<Long, Double> stockMap = contractStore.getAvailableStock(productIds, unitId, variants, locationId, stockLocations, sku, false, referenceNo, transactionId, true);

        HashMap<String, Double> availableStockValue = new HashMap<>();

        // If no stock comes back, the returned map is empty and has no "isValid" entry, so callers
        // must not assume the key exists.
        if (stockMap != null && stockMap.size() > 0) {
            Double remaingQty = convertedQty;

            Iterator<Long> itr = stockMap.keySet().iterator();
            while (itr.hasNext()) {
                Long key = itr.next();

                Double tempValue = contractStore.getConversionFactor(unitId, variants, locationId, stockLocations, sku, referenceNo, transactionId, key, true);
                Double tempQty;
                if (allocatedStockMap.containsKey(key)) {
                    // Part of this key was allocated in an earlier call. Convert that amount back
                    // into requested units before subtracting it from what the key holds.
                    tempQty = stockMap.get(key) - allocatedStockMap.get(key) * tempValue;
                } else {
                    tempQty = stockMap.get(key);
                }

                if (tempQty >= remaingQty) {
                    if (allocatedStockMap.containsKey(key)) {
                        allocatedStockMap.put(key, allocatedStockMap.get(key) + (remaingQty / tempValue));
                    } else {
                        allocatedStockMap.put(key, remaingQty / tempValue);
                    }
                    availableStockValue.put("isValid", 1.0);
                    // On success remainingQuan holds the amount covered by this last key, not
                    // zero.
                    availableStockValue.put("remainingQuan", remaingQty);
                    return availableStockValue;
                } else {
                    // This key cannot cover the rest. It records its whole stock in its own unit,
                    // and the loop moves on to the next key with the shortfall.
                    allocatedStockMap.put(key, stockMap.get(key) / tempValue);
                    remaingQty = remaingQty - tempQty;
                    availableStockValue.put("isValid", 0.0);
                    availableStockValue.put("remainingQuan", remaingQty);
                }
            }

        }
        // This is reached only when every key was tried and the quantity is still not covered
        // (isValid 0.0), or when no stock was found (empty map).
        return availableStockValue;
    }

    /**
     * A null result intent counts as not deleted.
     */
    public static boolean isFormDeleted(Intent data) {
        if (data == null) {
            return false;
        }
        return data.getBooleanExtra("form_deleted", false);
    }

    public static Intent createFormIntent(Context context, long localFormId,
                                          FormMode formMode, FormType actionMode, long localWorkId, boolean isCheckInRequested) {
        return AdvancedFormActivity.createIntentWithCustomer(
                context, localFormId, formMode, actionMode, true,
                localWorkId, isCheckInRequested);
    }

    /**
     * When isActionLocked is set, the form is validated and submitted, and a network connection is
     * required. Otherwise it is saved through attemptSave(false). The save menu item is re-enabled
     * on every locked path so the user can try again.
     */
    private void trySaveForm() throws JSONException {
        if (isActionLocked) {
            if (AppUtils.isNetworkAvailable(context)) {
                if(optionsMenu!=null) optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                if (validateAllFields()) {
                    // When copiesCount is positive, the warning dialog is shown instead of
                    // submitting directly.
                    if(copiesCount>0) showWarningDialog();
                    else submitForm();
                } else {
                    if(optionsMenu!=null) optionsMenu.findItem(R.id.saveForm).setEnabled(true);
                    // The generic toast is skipped while this flag is set, and the flag is reset
                    // after every failed validation.
                    if (!preferences.getBoolean("errorMessageForStockConfigurationDisplayed", false)) {
                        Toast.makeText(this, "Please give valid input for the highlighted fields and try again.", Toast.LENGTH_LONG).show();
                    }
                    preferences.putString("errorMessageForStockConfigurationDisplayed", "false");
                }
            } else {
                Toast.makeText(context, "This is an online form you can fill this only when you connected to network.", Toast.LENGTH_LONG).show();
                if(optionsMenu!=null) optionsMenu.findItem(R.id.saveForm).setEnabled(true);
            }
        } else {
            attemptSave(false);
        }
    }

    /**
     * Spreads a quantity across the opening-stock entries found for the item and updates
     * subtractQuanUom in place, so later calls see what earlier ones took. Keys are tried in
     * HashMap order, which is unspecified. Returns isValid 1 when a key covers what is still
     * needed, and 0 when no key does. Returns an empty map when there is no opening stock.
     */
    private HashMap<String, Double> allocateStockQuantity(String itemName, boolean panelStockBehavior, String lotNumber, String locationIds, Double treeStock, Double currentAddedQuantity, HashMap<Long, Double> subtractQuanUom, StringBuilder allCheckInOpeningStock) {
        lotNumber = contractStore.resolveLotNumber(panelStockBehavior, lotNumber);
        HashMap<Long, Double> openingStockQuan = null;

        if (panelStockBehavior) {
            openingStockQuan = contractStore.getPanelOpeningStock(itemName, true, lotNumber, locationIds, true);
        } else {
            openingStockQuan = contractStore.getOpeningStock(itemName, false, lotNumber, locationIds, true);
        }
        HashMap<String, Double> hashMapResult = new HashMap<>();

        if (openingStockQuan != null && openingStockQuan.size() > 0) {
            Set<Long> openingStockKeySet = openingStockQuan.keySet();
            Iterator<Long> openingStockIterator = openingStockKeySet.iterator();
            while (openingStockIterator.hasNext()) {
                Double uomConversionFactor;
                Long key = openingStockIterator.next();
                if (panelStockBehavior) {
                    uomConversionFactor = contractStore.getPanelUomConversionFactor(itemName, lotNumber, locationIds, key, true);
                } else {
                    uomConversionFactor = contractStore.getUomConversionFactor(itemName, lotNumber, locationIds, key, true);
                }
                Double netOpeningStock;
                if (subtractQuanUom.containsKey(key)) {
                    // Amounts already taken are kept per key divided by the conversion factor, so
                    // they are multiplied back here. Example: opening 10, factor 2 and 3 recorded
                    // give a net of 10 - 6 = 4.
                    netOpeningStock = openingStockQuan.get(key) - (subtractQuanUom.get(key) * uomConversionFactor);
                } else {
                    netOpeningStock = openingStockQuan.get(key);
                }
                if (netOpeningStock >= currentAddedQuantity) {
                    if (subtractQuanUom.containsKey(key)) {
                        // On success the whole requested amount is recorded against this key and
                        // the method returns at once. remainingQuan then holds the requested
                        // amount, not a leftover.
                        subtractQuanUom.put(key, subtractQuanUom.get(key) + (currentAddedQuantity / uomConversionFactor));
                    } else {
                        subtractQuanUom.put(key, currentAddedQuantity / uomConversionFactor);
                    }
                    hashMapResult.put("isValid", 1d);
                    hashMapResult.put("remainingQuan", currentAddedQuantity);
                    return hashMapResult;
                } else {
                    // The key is exhausted. Its whole opening stock is recorded as taken,
                    // replacing any earlier entry, and the shortfall carries to the next key.
                    // Example: opening 3, factor 2 and a need of 5 record 1.5 and leave 2 still
                    // needed.
                    subtractQuanUom.put(key, openingStockQuan.get(key) / uomConversionFactor);
                    currentAddedQuantity = currentAddedQuantity - netOpeningStock;
                    hashMapResult.put("isValid", 0d);
                    hashMapResult.put("remainingQuan", currentAddedQuantity);
                }
            }
            return hashMapResult;
        }
        return hashMapResult;

    }

    /**
     * Creates an Intent to open (or edit) an existing form in AdvancedFormActivity.
     */
    public static Intent createIntent(Context context,
                                      long localFormId,
                                      FormHost.FormMode mode,
                                      FormHost.FormType actionMode,
                                      boolean allowEdit) {
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        long specId = FormRepository
                .getInstance(context.getApplicationContext())
                .getFormSpecId(localFormId);
        // Edit mode maps the form's spec id to the spec used for editing
        long targetFormId = mode == FormHost.FormMode.EDIT
                ? FormSpecRepository.getInstance(context.getApplicationContext()).getLatestFormSpecId(Long.valueOf(specId)).longValue()
                : specId;
        // Readers of this Intent, including isRejectionFormIntent, look up these exact extra keys.
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", targetFormId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("allowEdit", allowEdit);
        return intent;
    }

    private boolean saveCurrentUserToWorkflow() {
        return saveToWorkflow(AppComponents.getInstance(getApplicationContext()).writeSession());
    }

    /**
     * Checks the requested quantity against opening stock found by item, lot and location
     * attributes, and adds to subtractQuanLocation in place. Returns an empty map when no opening
     * stock is found.
     */
    private HashMap<String, Double> allocateStockByLot(Long itemId, HashMap<Integer, Long> itemAttrCacheValueIds, Long lotId, HashMap<Integer, Long> lotAttrCacheValueIds, HashMap<Integer, Long> locationAttrCacheValueIds, String locationIds, boolean panelStockBehavior, String lotNumber, String locationFinalIds, Double treeStock, Double currentAddedQuantity, HashMap<Long, Double> subtractQuanLocation, StringBuilder allCheckInOpeningStock) {
        lotNumber = contractStore.resolveLotNumberByAttributes(locationAttrCacheValueIds, panelStockBehavior, lotNumber);
        HashMap<Long, Double> openingStockQuan = null;
        HashMap<String, Double> hashMapResult = new HashMap<>();
        openingStockQuan = contractStore.getOpeningStockByAttributes(locationAttrCacheValueIds, itemId, itemAttrCacheValueIds, lotId, lotAttrCacheValueIds, locationIds, panelStockBehavior, lotNumber, locationFinalIds, false);
        if (openingStockQuan != null && openingStockQuan.size() > 0) {
            Set<Long> openingStockKeySet = openingStockQuan.keySet();
            Iterator<Long> openingStockIterator = openingStockKeySet.iterator();
            while (openingStockIterator.hasNext()) {
                Double uomConversionFactor;
                Long key = openingStockIterator.next();
                uomConversionFactor = contractStore.getUomConversionFactorByAttributes(itemId, itemAttrCacheValueIds, lotId, lotAttrCacheValueIds, locationIds, lotNumber, locationFinalIds, key, false);
                Double netOpeningStock = 0d;
                if (subtractQuanLocation.containsKey(key)) {
                    // Here stored amounts are multiplied by the factor, the reverse of
                    // allocateStockQuantity, so they are divided back. Example: opening 10, factor
                    // 2 and 4 recorded give a net of 10 - 2 = 8.
                    netOpeningStock = openingStockQuan.get(key) - (subtractQuanLocation.get(key) / uomConversionFactor);
                } else {
                    netOpeningStock = openingStockQuan.get(key);
                }
                // Every key is checked, and each key with enough stock records the full quantity.
                // Nothing carries over between keys, and isValid ends up reflecting only the last
                // key visited.
                if (netOpeningStock >= currentAddedQuantity) {
                    if (subtractQuanLocation.containsKey(key)) {
                        subtractQuanLocation.put(key, subtractQuanLocation.get(key) + (currentAddedQuantity * uomConversionFactor));
                    } else {
                        subtractQuanLocation.put(key, currentAddedQuantity * uomConversionFactor);
                    }
                    hashMapResult.put("isValid", 1d);
                } else {

                    hashMapResult.put("isValid", 0d);
                }
            }
        }
        return hashMapResult;
    }

    /**
     * Returns true when the field's value satisfies the rule. getFieldType selects the kind of
     * value (text, number, choice, date or checked) and getCondition selects the operator. Any
     * unknown combination returns false. A non-empty lookup value takes precedence over the
     * field's own value, and a referenced record's display value overrides both.
     */
    public static boolean evaluateRule(FormField fieldSpecRefer, FieldRule fieldRuleSpec, String fieldValueFromLookupSpec) {
        FieldOptionsDb catalogLookup = FieldOptionsDb.getInstance(EffortApplication.getInstance());
        SectionFieldOptionsDb choiceLookup = SectionFieldOptionsDb.getInstance(EffortApplication.getInstance());
        if (fieldRuleSpec == null)
            return false;
        String comparisionValue = fieldRuleSpec.getComparisonValue();
        String valueToValidate = null;
        if (!TextUtils.isEmpty(fieldValueFromLookupSpec)) {
            valueToValidate = fieldValueFromLookupSpec;
        } else if (fieldSpecRefer != null) {
            valueToValidate = fieldSpecRefer.getValue();
        }
        // Referenced fields are validated by the display value of the referenced record
        if (fieldSpecRefer != null && !TextUtils.isEmpty(fieldSpecRefer.getValue())) {
            switch (fieldSpecRefer.getType()) {
                case 7:
                    // Appending "" turns a null name into the text "null", so a missing record
                    // still counts as a non-blank value. The same holds for the other reference
                    // types below.
                    valueToValidate = CustomerRepository.getInstance(EffortApplication.getInstance()).getCustomerName(Long.parseLong(fieldSpecRefer.getValue()))+"";
                    break;
                case 14:
                    Long catalogEntitySpecId = Long.parseLong(fieldSpecRefer.getValue());
                    String catalogName = CustomEntityDao.getInstance(EffortApplication.getInstance()).getCustomEntityName(catalogEntitySpecId);
                    valueToValidate = catalogName + "";
                    break;
                case 17:
                    // Names are joined with ", ". The choice comparison below splits on commas and
                    // trims each part.
                    valueToValidate = android.text.TextUtils.join(", ", CustomEntityDao.getInstance(EffortApplication.getInstance()).getEntityNames(fieldSpecRefer.getValue()));
                    break;
                case 15:
                    Long currentChoiceId = Long.parseLong(fieldSpecRefer.getValue());
                    String currentChoice = EmployeeRepository.getInstance(EffortApplication.getInstance()).getEmployeeName(currentChoiceId);
                    valueToValidate = currentChoice + "";
                    break;
            }
        }
        int fieldRulecondition = fieldRuleSpec.getFieldType();
        int currentFieldType = fieldSpecRefer.getType();
        // Conditions 23 (is blank) and 24 (is not blank) on choice and reference fields only check for a value
        if ((fieldRulecondition == 5 || fieldRulecondition == 6 || fieldRulecondition == 7 || fieldRulecondition == 14 || fieldRulecondition == 15 || fieldRulecondition == 17) && (fieldRuleSpec.getOperator() == 23 || fieldRuleSpec.getOperator() == 24)) {
            if (fieldRuleSpec.getOperator() == 23) {
                return TextUtils.isEmpty(valueToValidate);
            } else if (fieldRuleSpec.getOperator() == 24) {
                return !TextUtils.isEmpty(valueToValidate);
            }
        } else {
            // Every other rule is false when either side is empty. That includes checkbox rules,
            // whose comparison value is not otherwise used.
            if (TextUtils.isEmpty(valueToValidate) || TextUtils.isEmpty(comparisionValue)) {
                return false;
            }
        }
        // compare both values in lower case

        String valueToValidateLower = valueToValidate.toLowerCase(Locale.ENGLISH);
        String comparisionValueLower = comparisionValue.toLowerCase(Locale.ENGLISH);

        switch (fieldRulecondition) {

            /***
             * String Condition Validation for fields
             *
             */

            case 1:
            case 8:
            case 9:
            case 10:

                switch (fieldRuleSpec.getOperator()) {
                    case 1: // is
                        if (!valueToValidateLower.equalsIgnoreCase(comparisionValueLower)) {
                            return false;
                        }
                        break;
                    case 2: // contains
                        if (valueToValidateLower.indexOf(comparisionValueLower) == -1) {
                            return false;
                        }
                        break;
                    case 3: // does not contain
                        if (valueToValidateLower.indexOf(comparisionValueLower) != -1) {
                            return false;
                        }
                        break;
                    case 4: // starts with
                        if (!valueToValidateLower.startsWith(comparisionValueLower)) {
                            return false;
                        }
                        break;
                    case 5: // ends with
                        if (!valueToValidateLower.endsWith(comparisionValueLower)) {
                            return false;
                        }
                        break;

                    default:
                        return false;
                }
                break;

            /***
             * Numeric Condition Validation for fields
             *
             */

            case 2:
            case 16:

                switch (fieldRuleSpec.getOperator()) {
                    case 6:
                        // Non-numeric text throws NumberFormatException out of this method.
                        // Conditions 6 to 11 are <, >=, <=, ==, != and > in that order, and
                        // equality is an exact double comparison.
                        if (!(Double.parseDouble(valueToValidateLower) < Double.parseDouble(comparisionValueLower))) {
                            return false;
                        }
                        break;
                    case 7:
                        if (!(Double.parseDouble(valueToValidateLower) >= Double.parseDouble(comparisionValueLower))) {
                            return false;
                        }
                        break;
                    case 8:
                        if (!(Double.parseDouble(valueToValidateLower) <= Double.parseDouble(comparisionValueLower))) {
                            return false;
                        }
                        break;
                    case 9:
                        if (Double.parseDouble(valueToValidateLower) != Double.parseDouble(comparisionValueLower)) {
                            return false;
                        }
                        break;
                    case 10:
                        if (Double.parseDouble(valueToValidateLower) == Double.parseDouble(comparisionValueLower)) {
                            return false;
                        }
                        break;
                    case 11:
                        if (!(Double.parseDouble(valueToValidateLower) > Double.parseDouble(comparisionValueLower))) {
                            return false;
                        }
                        break;
                    default:
                        return false;
                }
                break;

            /***
             * Choice Condition Validation for fields
             *
             */

            case 5:
            case 6:
            case 7:
            case 14:
            case 15:
            case 17:
            case 24:
                String stringValuesCompare[] = valueToValidateLower.split(",");
                ArrayList<String> arrayUi = new ArrayList<String>();
                String stringValuesComp[] = comparisionValueLower.split(",");
                ArrayList<String> arrayComp = new ArrayList<String>();
                // Choice fields hold ids, which are compared by their display names
                for (int i = 0; i < stringValuesCompare.length; i++) {
                    // Only types 5 and 6 hold ids, and those are mapped to display names. The
                    // catalog lookup serves source types 1, 3 and 4 and the choice lookup all
                    // others, and each part must parse as a long. Other types compare the text
                    // parts directly.
                    if (fieldRulecondition != 5 && fieldRulecondition != 6) {
                        arrayUi.add(stringValuesCompare[i]);
                    } else {
                        if (currentFieldType == 1 || currentFieldType == 3 || currentFieldType == 4) {
                            arrayUi.add(catalogLookup.getOptionValue(Long.valueOf(Long.parseLong(stringValuesCompare[i].trim()))));
                        } else {
                            arrayUi.add(choiceLookup.getOptionValue(Long.parseLong(stringValuesCompare[i].trim())));
                        }
                    }
                }
                for (int i = 0; i < stringValuesComp.length; i++) {
                    if (fieldRulecondition != 5 && fieldRulecondition != 6) {
                         arrayComp.add(stringValuesComp[i]);
                    } else {
                        if (currentFieldType == 1 || currentFieldType == 3 || currentFieldType == 4) {
                            arrayComp.add(catalogLookup.getOptionValue(Long.valueOf(Long.parseLong(stringValuesComp[i].trim()))));
                        } else {
                            arrayComp.add(choiceLookup.getOptionValue(Long.parseLong(stringValuesComp[i].trim())));
                        }
                    }
                }
                // Counts matching pairs, so duplicates count more than once. Example: value "a, b"
                // against "b,c" gives 1, which makes condition 21 (any match) true and 22 (no
                // match) false.
                int collectionFieldFinalCountCond = 0;
                for (int i = 0; i < arrayUi.size(); i++) {
                    for (int j = 0; j < arrayComp.size(); j++) {
                        if (arrayUi.get(i).trim().equalsIgnoreCase(arrayComp.get(j).trim())) {
                            collectionFieldFinalCountCond++;
                        }
                    }
                }

                boolean includeResult;
                if (fieldRuleSpec.getOperator() == 21) {
                    includeResult = collectionFieldFinalCountCond > 0;
                } else {
                    includeResult = fieldRuleSpec.getOperator() == 22 && collectionFieldFinalCountCond == 0;
                }
                // Conditions 23 and 24 reach here only for type 24, because the other choice types
                // returned earlier. For type 24, condition 23 is true when at least one part
                // matches and 24 when none does. Conditions 21 and 22 return includeResult.
                if (fieldRuleSpec.getOperator() == 23 ? collectionFieldFinalCountCond <= 0
                        : fieldRuleSpec.getOperator() != 24 || collectionFieldFinalCountCond != 0) {
                    return includeResult;
                }
                break;

            /***
             * Date Condition Validation for fields
             */

            case 3:
            case 11:
                switch (fieldRuleSpec.getOperator()) {
                    case 12:
                    case 13:
                    case 15:
                    case 16:

                        Date firstDate = null;
                        Date secondDate = null;
                        // Type 3 compares dates and type 11 date-times. Both strings are parsed
                        // after lower-casing.
                        if (fieldRulecondition == 3) {
                            firstDate = AppUtils.parseDate(valueToValidateLower);
                            secondDate = AppUtils.parseDate(comparisionValueLower);
                        } else if (fieldRulecondition == 11) {
                            firstDate = DateUtils2.parseDateTime(valueToValidateLower);
                            secondDate = DateUtils2.parseDateTime(comparisionValueLower);
                        }

                        if (fieldRuleSpec.getOperator() == 12) {
                            if (!firstDate.after(secondDate)) return false;
                        } else if (fieldRuleSpec.getOperator() == 13) {
                            if (!firstDate.before(secondDate)) return false;
                        } else if (fieldRuleSpec.getOperator() == 15) {
                            if (!firstDate.equals(secondDate)) return false;
                        } else if (fieldRuleSpec.getOperator() == 16) {
                            if (firstDate.equals(secondDate)) return false;
                        }
                        break;

                    case 14:
                        Date firstDateIs = null;
                        Date secondDateIsStart = null;
                        Date secondDateIsEnd = null;
                        String dateStartEnd[] = null;
                        if (fieldRulecondition == 3) {
                            firstDateIs = AppUtils.parseDate(valueToValidateLower);
                            // The comparison value is "start,end", and the range includes both
                            // ends.
                            dateStartEnd = comparisionValueLower.split(",");
                            secondDateIsStart = AppUtils.parseDate(dateStartEnd[0]);
                            secondDateIsEnd = AppUtils.parseDate(dateStartEnd[1]);
                        } else if (fieldRulecondition == 11) {
                            firstDateIs = DateUtils2.parseDateTime(valueToValidateLower);
                            dateStartEnd = comparisionValueLower.split(",");
                            secondDateIsStart = DateUtils2.parseDateTime(dateStartEnd[0]);
                            secondDateIsEnd = DateUtils2.parseDateTime(dateStartEnd[1]);
                        }
                        if (!(firstDateIs.compareTo(secondDateIsStart) >= 0 && firstDateIs.compareTo(secondDateIsEnd) <= 0))
                            return false;

                        break;

                    default:
                        return false;
                }
                break;

            /***
             * Checked Condition Validation for fields
             *
             */

            case 4:
                // The stored value must read true or false, in any letter case.
                if (fieldRuleSpec.getOperator() == 19) {
                    if (!valueToValidateLower.equalsIgnoreCase("True")) return false;
                } else if (fieldRuleSpec.getOperator() == 20) {
                    if (!valueToValidateLower.equalsIgnoreCase("False")) return false;
                } else {
                    return false;
                }
                break;

            default:
                return false;
        }

        // if rule satisfies upto this point .. come out with success..
        return true;

    }

    public static Intent createIntentWithCustomer(Context context,
                                                  long localFormId,
                                                  FormHost.FormMode mode,
                                                  FormHost.FormType actionMode,
                                                  boolean allowEdit,
                                                  long localCustomerId,
                                                  boolean isFromViewActivities) {

        Intent intent = new Intent(context, AdvancedFormActivity.class);

        // Start with the form's spec id
        long specId = FormRepository
                .getInstance(context.getApplicationContext())
                .getFormSpecId(localFormId);
        long targetFormId = specId;

        if (mode == FormMode.EDIT) {
            // Edit mode maps the form's spec id to the spec used for editing
            targetFormId = FormSpecRepository
                    .getInstance(context.getApplicationContext())
                    .getLatestFormSpecId(Long.valueOf(specId)).longValue();
        }

        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", targetFormId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("allowEdit", allowEdit);

        // Extra params
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("is_from_view_activities", isFromViewActivities);

        return intent;
    }

    /**
     * Records the current form in the approval workflow. Returns true on every path, including
     * when nothing is written because there is no local form or no access spec applies to the
     * user.
     */
    private boolean saveToWorkflow(DbSession session) {
        WorkflowStatusStore formRepository2 = WorkflowStatusStore.getInstance(getApplicationContext());
        FormSpecRepository workflowStore = FormSpecRepository.getInstance(getApplicationContext());
        AccessControl accessControl = AccessControl.getInstance(getApplicationContext());
        AccessControl formStore = AccessControl.getInstance(getApplicationContext());
        if (localFormId == null) {
            return true;
        }

        FormAccess formAccess = getSpecForUser(session);
        if (formAccess == null) {
            return true;
        }

        // This local shadows the field, so the field is passed as this.formSpecId below.
        Long formSpecId = workflowStore.getFormSpecId(session, formKey);

        List<Long> allFormSpecForGivenEntitySpec = workflowStore.getVersionIds(session, formSpecId);
        Long accessSpecId = accessControl.getAccessSpecId(session, formKey);

        FormAccess userFormAccessSpec = AppUtils.getSpecForUser(session, workflowStore, accessControl, formStore,
                formKey, localFormId, this.formSpecId, formAccess, allFormSpecForGivenEntitySpec, accessSpecId);
        if (userFormAccessSpec == null) {
            return true;
        }
        Long accessSpecId2 = userFormAccessSpec.getSpecId();
        AccessControl rangeLookup2 = AccessControl.getInstance(context);
        ApprovalRecord2 workflow = getWorkflowRecord(session);
        if (workflow == null) {
            workflow = new ApprovalRecord2();
        }
        ApprovalRecord2 existingWorkflow = null;
        existingWorkflow = formRepository2.getApproval(session, localFormId);
        // An existing workflow for a stored form means this is a resubmission
        if (existingWorkflow != null && existingWorkflow.getRemoteId() != null
                && formRepository.getForm(session, localFormId) != null) {
            userFormAccessSpec = AppUtils.getSpecForUser(session, workflowStore, accessControl, formStore, formKey, localFormId, this.formSpecId, userFormAccessSpec, allFormSpecForGivenEntitySpec, accessSpecId);
            accessSpecId2 = userFormAccessSpec.getSpecId();
            workflow = formRepository2.getApproval(session, localFormId);
            workflow.setStatus(2L);
            workflow.setStatusMessage("Your Resubmission is Recorded. Waiting for sync to confirm.");
        } else {
            workflow.setStatus(0L);
            workflow.setStatusMessage("Waiting");
        }
        workflow.setFormId(localFormId);
        if (localFormId != null) {
            workflow.setFormSpecId(formRepository.getForm(session, localFormId).getFormSpecId());
            workflow.setFormUniqueId(formRepository.getForm(session, localFormId).getFormSpecUniqueId());
        }
        workflow.setSubmittedBy(preferences.getEmployeeId());
        workflow.setSubmittedByName(preferences.getEmployeeName());
        workflow.setWorkflowSpecId(accessSpecId2);
        Date date = new Date();
        workflow.setCreatedTime(date);

        workflow.setModifiedTime(date);
        TypedValue typedValue = rangeLookup2.getInitialStatus(session, accessSpecId2);
        if (typedValue != null) {
            workflow.setStatusName(typedValue.getName());
            workflow.setStatusValueId(typedValue.getValueId());
        }
        workflow.setWorkflowSpecId(accessSpecId2);
        workflow.setLocalCreatedTime(date);
        workflow.setLocalModifiedTime(date);
        // The dirty flag, stage 0 and sync state 0 are set on every save, whether new or
        // resubmitted.
        workflow.setDirty(true);
        workflow.setCurrentStage(0L);
        if (localFormId != null) {
            workflow.setCurrentFormSpecId(formRepository.getForm(session, localFormId).getFormSpecId());
        }
        workflow.setSyncStatus(0L);
        // This local shadows the FormRepository field, and the workflow is written through
        // WorkflowStatusStore.
        WorkflowStatusStore formRepository = WorkflowStatusStore.getInstance(context);

        // Database logging is switched on only around these two entries and switched off again
        // before saving.
        appPreferences.putString("dbLoggingEnabled", "true");
        EffortApplication.logToDbIfEnabled("workFlowSpec", "" + userFormAccessSpec.toString());
        EffortApplication.logToDbIfEnabled("saveworkflowFormid", "" + localFormId);
        appPreferences.putString("dbLoggingEnabled", "false");
        formRepository.saveApproval(session, workflow, null);
        // runOnUiThread keeps the toast on the UI thread whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Saved to workflow", Toast.LENGTH_SHORT).show();
            }
        });
        return true;
    }

    public static Intent createOpenFormIntent(Context context, long localFormId,
                                              FormMode mode, boolean allowEdit) {
        return createIntent(context, localFormId, mode,
                FormType.OPEN_FORM, allowEdit);
    }

    /**
     * Checks the requested quantity against the item's opening stock by name and adds to
     * subtractQuanLocation in place. Returns an empty map when no opening stock is found.
     */
    private HashMap<String, Double> allocateStockByItem(String itemName, boolean panelStockBehavior, String lotNumber, String locationIds, Double treeStock, Double currentAddedQuantity, HashMap<Long, Double> subtractQuanLocation, StringBuilder allCheckInOpeningStock) {
        lotNumber = contractStore.resolveLotNumber(panelStockBehavior, lotNumber);

        HashMap<Long, Double> openingStockQuan = null;
        if (panelStockBehavior) {
            openingStockQuan = contractStore.getPanelOpeningStock(itemName, panelStockBehavior, lotNumber, locationIds, false);
        } else {
            openingStockQuan = contractStore.getOpeningStock(itemName, panelStockBehavior, lotNumber, locationIds, false);
        }
        HashMap<String, Double> hashMapResult = new HashMap<>();

        if (openingStockQuan != null && openingStockQuan.size() > 0) {
            Set<Long> openingStockKeySet = openingStockQuan.keySet();
            Iterator<Long> openingStockIterator = openingStockKeySet.iterator();
            while (openingStockIterator.hasNext()) {

                Long key = openingStockIterator.next();
                Double uomConversionFactor;
                if (panelStockBehavior) {
                    uomConversionFactor = contractStore.getPanelUomConversionFactor(itemName, lotNumber, locationIds, key, false);
                } else {
                    uomConversionFactor = contractStore.getUomConversionFactor(itemName, lotNumber, locationIds, key, false);
                }
                Double netOpeningStock;
                if (subtractQuanLocation.containsKey(key)) {
                    netOpeningStock = openingStockQuan.get(key) - (subtractQuanLocation.get(key) / uomConversionFactor);
                } else {
                    netOpeningStock = openingStockQuan.get(key);
                }
                // As in allocateStockByLot, each key that has enough stock records the full
                // quantity, and isValid reflects the last key visited.
                if (netOpeningStock >= currentAddedQuantity) {
                    if (subtractQuanLocation.containsKey(key)) {
                        subtractQuanLocation.put(key, subtractQuanLocation.get(key) + (currentAddedQuantity * uomConversionFactor));
                    } else {
                        subtractQuanLocation.put(key, currentAddedQuantity * uomConversionFactor);
                    }
                    hashMapResult.put("isValid", 1d);
                } else {

                    hashMapResult.put("isValid", 0d);
                }
            }
        }
        return hashMapResult;
    }

    private boolean hasSavedRecords(String formKey, ByteArrayOutputStream jsonOutputStream, long formSpecId, boolean completeFormSubmisGvnspec) {
        // True when at least one saved record exists for formSpecId.
        return FormField.findByFormSpecId(database, formSpecId, true).size() > 0;
    }

    /** Saves the form on this thread, as SaveFormTask does, before it is submitted or closed. */
    private void persistForm() {
        backgroundTask = AppComponents.getInstance(getApplicationContext()).openSession();
        try {
            saveFormData(false, null);
            persistFormChanges(backgroundTask, false);
            backgroundTask.setTransactionSuccessful();
        } finally {
            backgroundTask.endTransaction();
        }
    }

    /**
     * Both buttons save the form and close the activity. Only Submit also enters the form into the
     * workflow, after it has been persisted.
     */
    private void showSubmitConfirmation() {
        AlertDialog dialog = new AlertDialog
                .Builder(this)
                .setTitle("Submit for approval?")
                .setMessage("Do you want to submit this " + formName.toLowerCase() + " for approval process?")
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        persistForm();
                        EffortApplication.logMessage("AdvancedFormActivity", "SaveWorkFlowCalledFromDialog");
                        saveCurrentUserToWorkflow();
                        finish();
                    }
                })
                .setNegativeButton("Don't submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        persistForm();
                        finish();
                    }
                })
                .create();
        // Touches outside the dialog don't dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Any exception from dismiss is ignored, and in that case the field stays set.
     */
    private void dismissActiveDialog() {
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Checks whether the given Intent opens a work action rejection form.
     *
     * @param intent The Intent received by the activity.
     * @return true if the action mode is FILL_WORK_ACTION_REJECTION_FORM.
     */
    public static boolean isRejectionFormIntent(Intent intent) {
        if (intent == null) return false;

        FormType actionMode = (FormType)
                intent.getSerializableExtra("action_mode");

        if (actionMode == null) return false;

        return actionMode == FormType.FILL_WORK_ACTION_REJECTION_FORM;
    }

    public static Intent getNewFormIntent(Context context, long formSpecId, String autoPopulatedDate) {
        Intent result = new Intent(context, AdvancedFormActivity.class);
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        // Every intent builder stores the resolved spec id, not the one passed in.
        formSpecId = formSpecRepository.getLatestFormSpecId(formSpecId);
        result.putExtra("formSpecId", formSpecId);
        result.putExtra("mode", FormHost.FormMode.EDIT);
        result.putExtra("action_mode", FormHost.FormType.NEW_FORM);
        result.putExtra("autoPopulatedDateForReport", autoPopulatedDate);
        return result;
    }

    /**
     * setup Toolbar and tabs
     */
    private void setupToolbarAndTabs() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        String formName = formSpecRepository.getFormSpecTitle(formSpecId);
        if (toolbar != null) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(4);
            toolbar.setLayoutParams(params);
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        getSupportActionBar().setTitle(formName);
        // The subtitle shows the server id only for a saved local form that already has one.
        if (localFormId != null) {
            Long serverTableRefId = formRepository.getRemoteId(localFormId);
            if (serverTableRefId != null) {
                getSupportActionBar().setSubtitle(String.valueOf(serverTableRefId));
            }
        }
        List<FormSection> formSections = FormSectionStore.getInstance(getApplicationContext()).getSections(formSpecId);
        TabLayout tabs = findViewById(R.id.tabs);
        // Tabs and the previous and next buttons appear only when there is more than one section.
        // With one section or none, all three are hidden.
        if (formSections.size() > 1) {
            tabs.setVisibility(View.VISIBLE);
            showButton(nextTabButton);
            showButton(previousTabButton);
            for (FormSection sec : formSections) {
                TabLayout.Tab tab = tabs.newTab();
                tab.setTag(sec);
                tab.setText(sec.getTitle());
                tabs.addTab(tab);
            }

            // The listener is registered after the tabs are added, so selections made while adding
            // them are not reported to this activity.
            tabs.setOnTabSelectedListener(this);
        } else {
            tabs.setVisibility(View.GONE);
            nextTabButton.setVisibility(View.GONE);
            previousTabButton.setVisibility(View.GONE);
        }
        // Runs in both branches so the button state matches the section count.
        updateNavigationButtons();
    }

    private void saveAndFinish() {
        onSaveComplete(false);
    }

    /**
     * True only when the intent is non-null and carries all three extras.
     */
    public static boolean hasLocalWorkExtras(Intent extras) {
        return extras != null && extras.hasExtra("formSpecId") && extras.hasExtra("localWorkId") && extras.hasExtra("action_spec_id");
    }

    /**
     * The OCR attribute map travels as a Serializable extra under "ocr_response".
     */
    public static Intent getOcrFormIntent(final Context context, final Map<String, String> ocrAttrs, long formSpecId) {

        Intent result = new Intent(context, AdvancedFormActivity.class);
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        long resolvedFormSpecId = formSpecRepository.getLatestFormSpecId(formSpecId);
        result.putExtra("formSpecId", resolvedFormSpecId);
        result.putExtra("mode", FormHost.FormMode.EDIT);
        result.putExtra("action_mode", FormHost.FormType.NEW_FORM);
        result.putExtra("ocr_response", (Serializable) ocrAttrs);
        return result;
    }

    /**
     * Runs the follow-up steps once the form has been saved: opens a new form, follow-up job or
     * follow-up work, prints, finishes the screen and triggers a sync.
     */
    private void onSaveComplete(Boolean saveAsDraft) {

        // The new form is started before this activity finishes, so it opens on top of the stack
        // that is being closed.
        if (isFormLoaded) {
            startActivity(createNewFormIntent(AdvancedFormActivity.this, formSpecId));
        }
        if (followUpJobRequested) {
            FormRecord2 form = formRepository.getForm(localFormId);
            openFollowUpJob(form, canSubmitForm());
        }
        if (createFollowUpWorkAfterSave) {
            openFollowupWork(formRepository.getForm(localFormId), canSubmitForm());
        }

        if (isCommentRequired) {
            printForm();
        }
        EffortApplication.logToDbIfEnabled("AdvancedFormActivity", "CreateFollowUpWorkAfterSaveFlag " + createFollowUpWorkAfterSave);
        // When follow-up work was requested, this screen stays open and no sync is requested here.
        // It also stays open for the follow-up job's result (request code 14).
        if (!createFollowUpWorkAfterSave && !followUpJobRequested) {
            finish();
        }

        // The sync runs only after a save that is not followed by follow-up work and not made in
        // FILL_ACTION_FORM mode.
        if (!createFollowUpWorkAfterSave && actionMode != FormHost.FormType.FILL_ACTION_FORM) {

            SyncService.syncEnabled = true;
            AppUtils.requestSync(getApplicationContext(), "AdvFormActAfterFormSaveSuccessfully");
        }
    }

    /**
     * A null intent, or one without an action_mode extra, counts as not a rejection.
     */
    public static boolean isWorkRejectionIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        FormHost.FormType ft = (FormHost.FormType) intent.getSerializableExtra("action_mode");
        if (ft == null) {
            return false;
        }
        return ft == FormHost.FormType.FILL_WORK_REJECTION_FORM;
    }

    public static Intent getFormIntentWithAction(Context context, long formSpecId, FormHost.FormType type, final Long entityId) {
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        long resolvedFormSpecId = formSpecRepository.getLatestFormSpecId(formSpecId);
        Intent result = new Intent(context, AdvancedFormActivity.class);
        result.putExtra("formSpecId", resolvedFormSpecId);
        result.putExtra("mode", FormHost.FormMode.EDIT);
        result.putExtra("action_mode", type);
        // The entity extra is set only for a non-null id, so receivers can test for it with
        // hasExtra.
        if (entityId != null) {
            result.putExtra("localCustomEntityId", entityId);
        }
        return result;
    }

    /**
     * Returns the hasSavedRecords result for the first spec whose template tag, written as
     * "<tag>", appears in the text or in the last placeholder. It returns false when no tag
     * matches.
     */
    private boolean matchTemplateTag(String text, ByteArrayOutputStream stream, boolean draft) {
        List<FormField> specs = FormField.findAll(database);
        for (FormField spec : specs) {
            List<String> tags = FormField.findIdentifiers(database, spec.getFormSpecId());
            String workFieldUuid = "";
            List<String> keys = AppUtils.extractTemplateVariables(text);
            for (String key : keys) {
                // Only the last placeholder survives the loop, with its first and last character
                // stripped. For example, "{abc}" becomes "abc". With no placeholders, it stays
                // empty.
                key = key.substring(1, key.length() - 1);
                workFieldUuid = key;
            }
            for (String tag : tags) {
                if (workFieldUuid.contains("<" + tag + ">") || text.contains("<" + tag + ">")) {
                    return hasSavedRecords(text, stream, spec.getFormSpecId(), draft);
                }
            }
        }
        return false;
    }

    private boolean hasActiveWork() {
        FormAccess spec = getCurrentSpec();
        return spec != null;
    }

    public static Intent getFillFromEntitiesIntent(Context context, long formSpecId, long entityId, long specId) {
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        formSpecId = formSpecRepository.getLatestFormSpecId(formSpecId);
        Intent result = new Intent(context, AdvancedFormActivity.class);
        result.putExtra("formSpecId", formSpecId);
        result.putExtra("mode", FormHost.FormMode.EDIT);
        result.putExtra("action_mode", FormHost.FormType.FILL_FORM_FOR_ENTITIES);
        result.putExtra("entity_spec_id_for_form_fill_from_entities", specId);
        result.putExtra("entity_id_for_form_fill_from_entities", entityId);
        return result;
    }

    /**
     * Offers to delete the whole draft or only to drop the unsaved changes.
     */
    private void showDeleteDraftDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        final LinearLayout buttonsView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.custome_dialog_buttons, null);
        ((TextView) buttonsView.findViewById(R.id.dialogTitle)).setText("Delete options");
        Button deleteDraftButton = buttonsView.findViewById(R.id.button1);
        Button discardChangesButton = buttonsView.findViewById(R.id.button2);
        setButtonTextTheme(deleteDraftButton);
        setButtonTextTheme(discardChangesButton);
        deleteDraftButton.setText(R.string.delete_draft);
        discardChangesButton.setText(R.string.discard_changes);
        ((TextView) buttonsView.findViewById(R.id.dialogNote)).setText(Html.fromHtml("<font color=\"red\">Note: </font><font color=\"black\">" + getString(R.string.note_delete_drafts) + "</font>"));
        deleteDraftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Records keyed by localFormId are removed before the form row itself. The caller
                // then receives RESULT_OK with form_deleted set to true.
                FormMediaDb.getInstance(getApplicationContext()).deleteByFormId(localFormId, "Deleting because user is discarding");
                WorkflowStatusStore.getInstance(getApplicationContext()).deleteByFormId(localFormId, "Deleting because user is discarding");
                FormSectionValuesDb.getInstance(getApplicationContext()).deleteByFormId(localFormId, "user is discarding the work");
                FormFilesDb.getInstance(getApplicationContext()).deleteByFormId(localFormId);
                FormLocationsDb.getInstance(getApplicationContext()).deleteByFormId(localFormId, "Deleting because user is discarding the work");
                formRepository.deleteForm(localFormId, "Draft form deleted");
                Toast.makeText(getApplicationContext(), "Draft deleted.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.putExtra("form_deleted", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        discardChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // This path leaves the stored draft untouched.
                AppUtils.logEvent("menuActionClick", "discard", "From form", AdvancedFormActivity.class.getSimpleName());

                finish();
                setResult(Activity.RESULT_CANCELED);
            }
        });
        dialog.setView(buttonsView);
        // Touching outside does not dismiss the dialog, so an option has to be chosen there.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void renderChildFields(FormField form) {
        // Fields without child fields are left as they are. Otherwise each child field is
        // refreshed through its own handler.
        if (!form.hasChildFields()) {
            return;
        }
        List<FormField> fields = FormField.findChildren(database, form.getFieldSpecId());
        for (FormField spec : fields) {
            FieldViewHandler.create(this, this, spec).refresh();
        }
    }

    private boolean canProceedWith(boolean flag) {
        return canEdit(flag);

    }

    /**
     * The route, activity and customer ids are stored even when null, and the route plan flag is
     * always set.
     */
    public static Intent getRoutePlanFormIntent(Context context, long formSpecId, FormHost.FormType type, Long routeId, Long activityId, Long entityId) {
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        ActionSpecRepository.getInstance(context.getApplicationContext());
        formSpecId = formSpecRepository.getLatestFormSpecId(formSpecId);
        Intent result = new Intent(context, AdvancedFormActivity.class);
        result.putExtra("formSpecId", formSpecId);
        result.putExtra("mode", FormHost.FormMode.EDIT);
        result.putExtra("action_mode", type);
        result.putExtra("local_assigned_route_id", routeId);
        result.putExtra("activity_id", activityId);
        result.putExtra("localCustomerId", entityId);
        result.putExtra("is_from_route_plan_activities", true);
        return result;
    }

    private void showCleanupInfoDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Information");
        builder.setMessage("Please note that Form data will be cleaned up on the mobile app after successfully uploading data to the cloud, just to save the space on mobile.");
        builder.setPositiveButton("I UNDERSTAND", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is saved as the string "false" and only when the button is pressed,
                // which stops the dialog from being shown again.
                preferences.putString("canShowFormCleanUpDialog", String.valueOf(false));
                dialog.cancel();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Renders the fields of the sections linked to a field of type 24.
     * @param form the field whose linked sections are rendered
     */
    private void renderSectionFields(FormField form) {
        // Only fields of type 24 have linked sections. Every other type returns at once.
        if (form.getType().intValue() != 24) {
            return;
        }
        DataFactory dataFactory = DataFactory.getInstance(getApplicationContext());
        // Each linked section's fields are loaded and refreshed in turn.
        List<CustomerFilter> headers = dataFactory.getSectionLinks(form.getFieldSpecId(), formSpecId);
        for (CustomerFilter header : headers) {
            List<FormField> fields = FormField.findChildren(database, header.getSectionId());
            for (FormField spec : fields) {
                FieldViewHandler.create(this, this, spec).refresh();
            }
        }
    }

    /**
     * Adds each work step's amount to the matching stock value of the action spec. Nothing happens
     * when the step list is null or empty, or when either field value map is empty. All writes go
     * through the caller's dbSession.
     */
    private void applyAutoPopulatedValues(DbSession dbSession, List<DiscountItem> currentWorksteps) {
        String employeeId = preferences.getString("employeeId");
        if (currentWorksteps != null && currentWorksteps.size() > 0) {
            String serverFormId = formStore.findServerFormId(formKey);
            Long localFormId = formStore.findFormId(formSpecId, serverFormId);
            // A form that has no local row yet is looked up as record id 0.
            long formRecordId = (localFormId == null) ? 0L : localFormId;
            HashMap<Integer, Long> serverToLocalFormValueIdMap = formStore.getFieldIds(formRecordId, 3);
            String serverActionSpecId = formStore.findActionSpecId(formKey);
            // An empty server action spec id falls back to 0. Any other value must be numeric or
            // Long.parseLong throws NumberFormatException.
            long actionSpecId = TextUtils.isEmpty(serverActionSpecId) ? 0L : Long.parseLong(serverActionSpecId);
            HashMap<Integer, Long> actionSpecFormRecordValueMap = formStore.getFieldIds(actionSpecId, 5);
            if (actionSpecFormRecordValueMap.size() > 0 && serverToLocalFormValueIdMap.size() > 0) {
                // Both lookups unbox straight to long, so the action spec map must hold entries
                // for keys 19 and 2 once the size check has passed.
                long actionSpecFieldMappingId1 = actionSpecFormRecordValueMap.get(19);
                long actionSpecFieldMappingId2 = actionSpecFormRecordValueMap.get(2);
                String serverLocalFormValueId = formStore.findFormValueId(formKey);
                long localFormValueId = TextUtils.isEmpty(serverLocalFormValueId) ? 0L : Long.parseLong(serverLocalFormValueId);
                HashMap<Integer, Long> localFormValueIdMap = formStore.getFieldIds(localFormValueId, 2);

                // Each step is matched in up to three ways. The first tries its product and
                // variant ids, and the second tries the record found for its item id. If neither
                // matches an existing value row, saveFormRecords writes new records for step i.
                for (int i = 0; i < currentWorksteps.size(); i++) {
                    // Product, variant and item ids are parsed with Long.parseLong, so every step
                    // must carry numeric ids.
                    Long targetFormRecordValueIdForSelectedItem = contractStore.findFormRecordValueId(actionSpecId, actionSpecFormRecordValueMap, formKey, Long.parseLong(currentWorksteps.get(i).getProductId()), Long.parseLong(currentWorksteps.get(i).getVariantId()));
                    String targetServerFormIdForSelectedItem = contractStore.findServerFormId(serverToLocalFormValueIdMap, false, currentWorksteps.get(i).getProductId());
                    Long targetFormRecordIdForSelectedItem = contractStore.findFormRecordId(serverToLocalFormValueIdMap, formKey, targetServerFormIdForSelectedItem, currentWorksteps.get(i).getItemId());
                    if (targetFormRecordValueIdForSelectedItem != null) {
                        AttributeValue fieldStockist = contractStore.getAttributeValue(targetFormRecordValueIdForSelectedItem, actionSpecFieldMappingId1);
                        AttributeValue fieldProduct = contractStore.getAttributeValue(targetFormRecordValueIdForSelectedItem, actionSpecFieldMappingId2);

                        if (fieldStockist != null) {
                            // The stored value and the step amount are both parsed as doubles,
                            // added, and written back with two decimals, so "10" plus "2.5" is
                            // stored as "12.50". String.format uses the default locale, so the
                            // decimal separator follows the device locale.
                            double updatedValue = Double.valueOf(fieldStockist.getValue()).doubleValue() + Double.valueOf(currentWorksteps.get(i).getAmount()).doubleValue();
                            String decimalFormat = String.format("%.2f", updatedValue);
                            fieldStockist.setValue(decimalFormat);
                            String discountType = contractStore.findDiscountType(localFormValueIdMap, serverToLocalFormValueIdMap, false, currentWorksteps.get(i).getProductId());
                            if (fieldProduct != null) {
                                // A missing discount type is written as an empty string, so the
                                // product field is overwritten rather than keeping its previous
                                // value.
                                if (discountType == null) {
                                    discountType = "";
                                }
                                fieldProduct.setValue(discountType);
                                contractStore.saveAttributeValue(fieldProduct, dbSession);
                            }
                            contractStore.saveAttributeValue(fieldStockist, dbSession);
                            // This branch looks the tag up through the open dbSession, and the
                            // second branch uses findTag without it. Flagging the tag as modified
                            // records that its stock value changed.
                            CustomEntity customerTag = customEntityDao.getCustomEntity(dbSession, targetFormRecordValueIdForSelectedItem);
                            if (customerTag != null) {
                                customerTag.setModified(true);
                                customEntityDao.save(customerTag, dbSession, null);
                            }
                        }
                    } else if (targetFormRecordIdForSelectedItem != null && contractStore.findFormRecordValueId(actionSpecId, actionSpecFormRecordValueMap, formKey, targetFormRecordIdForSelectedItem, Long.parseLong(currentWorksteps.get(i).getItemId())) != null) {
                        Long targetFormRecordValueIdForSelectedItemFromIdList = contractStore.findFormRecordValueId(actionSpecId, actionSpecFormRecordValueMap, formKey, targetFormRecordIdForSelectedItem, Long.parseLong(currentWorksteps.get(i).getItemId()));
                        AttributeValue fieldStockist = contractStore.getAttributeValue(targetFormRecordValueIdForSelectedItemFromIdList, actionSpecFieldMappingId1);
                        AttributeValue fieldProduct = contractStore.getAttributeValue(targetFormRecordValueIdForSelectedItemFromIdList, actionSpecFieldMappingId2);

                        if (fieldStockist != null) {
                            double updatedValue = Double.valueOf(fieldStockist.getValue()).doubleValue() + Double.valueOf(currentWorksteps.get(i).getAmount()).doubleValue();
                            String decimalFormat = String.format("%.2f", updatedValue);
                            fieldStockist.setValue(decimalFormat);
                            String discountType = contractStore.findDiscountType(localFormValueIdMap, serverToLocalFormValueIdMap, false, String.valueOf(targetFormRecordIdForSelectedItem));
                            if (fieldProduct != null) {
                                if (discountType == null) {
                                    discountType = "";
                                }
                                fieldProduct.setValue(discountType);
                                contractStore.saveAttributeValue(fieldProduct, dbSession);
                            }
                            contractStore.saveAttributeValue(fieldStockist, dbSession);
                            CustomEntity customerTag = customEntityDao.getCustomEntity(targetFormRecordValueIdForSelectedItemFromIdList);
                            if (customerTag != null) {
                                customerTag.setModified(true);
                                customEntityDao.save(customerTag, dbSession, null);
                            }
                        }
                    } else {
                        saveFormRecords(actionSpecId, actionSpecFormRecordValueMap, serverToLocalFormValueIdMap, formKey, currentWorksteps, employeeId, i, dbSession, localFormValueIdMap);
                    }
                }

            }
        }
    }

    /**
     * The stage job travels as an extra, and the customer id is stored even when null.
     */
    public static Intent getJobStageIntent(Context context, long formSpecId, FormHost.FormMode formMode, FormHost.FormType formType, int jobStageId, FollowUpJob job, Long entityId) {
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        formSpecId = formSpecRepository.getLatestFormSpecId(formSpecId);
        Intent result = new Intent(context, AdvancedFormActivity.class);
        result.putExtra("formSpecId", formSpecId);
        result.putExtra("mode", formMode);
        result.putExtra("action_mode", formType);
        result.putExtra("job_state_id", jobStageId);
        result.putExtra("localCustomerId", entityId);
        result.putExtra("stage_job", job);
        return result;
    }

    /**
     * Renders the fields of the given group into the container.
     * @param parent - the group whose fields are rendered.
     * @param container - layout that receives the fields.
     */
    private void renderFieldsInto(FormField parent, LinearLayout container) {
        List<FormField> forms = parent.getGroupId() == null ? FormField.findTopLevel(database)
                : FormField.findChildren(database, parent.getGroupId());
        for (FormField form : forms) {
            FormFieldBase field = FieldControllerFactory.create(this, this, container, form);
            // Hidden fields are still created so their controllers exist, but they are hidden
            // instead of shown.
            if (!field.isHidden()) {
                field.show();
                // Below API level 11, the content view is also added to the container once for
                // each visible field.
                if (Build.VERSION.SDK_INT < 11) {
                    container.addView(getContentView());
                }
            } else {
                field.hide();
            }
        }
    }

    /**
     * Builds the lookup request for a field and either fetches it remotely or applies the stored values.
     */
    private void runFieldTask(Attachment fieldBinding, Integer edition, FormField formSpec) {
        String url = buildFormUrl(fieldBinding, edition);
        // No request is built when no URL can be formed for the binding, or when appending the
        // field values fails.
        if (url == null) {
            return;
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        boolean isValid = appendFieldValues(fieldBinding, edition, requestBuilder);
        if (!isValid) {
            return;
        }
        // With the lookup cache enabled, a remote fetch happens only when nothing is cached and a
        // network is available. Otherwise the stored values are applied, with the flag "NO" when
        // cached values exist and "YES" when they do not. With the cache disabled, the values are
        // always fetched.
        if (formSpecRepository.getFormSpec(formSpecId).isLookupCacheEnabled()) {
            boolean flag = fieldValueStore.hasCachedValues(formSpec.getFieldSpecId(), formSpec.getType(), formSpec.getUniqueId());
            if (!flag && AppUtils.isNetworkAvailable(getApplicationContext())) {
                new FetchRemoteFieldsTask(fieldBinding, edition, requestBuilder.build()).execute();
            } else {
                applyRemoteFieldValues(fieldBinding, edition, null, flag ? "NO" : "YES");
            }
        } else {
            new FetchRemoteFieldsTask(fieldBinding, edition, requestBuilder.build()).execute();
        }

    }

    /**
     * For each item, adds its amount getQuantity() to the due total of the matching record and replaces the
     * paid total with text from getLinkedText(). Both values are saved and the record's customer tag is
     * flagged with setDirty(true). The record is looked up by getProductId()/getUnit() first, then through the stock id
     * from findStockRecordId(). If neither is found, two specific form keys save option records instead; any other
     * key skips the item. A null or empty list changes nothing.
     */
    private void applyListAmounts(DbSession dbSession, List<DiscountItem> ums) {
        long totalId = EffortProvider.CustomerColumns.DUE_TOTAL;
        long paidId = EffortProvider.CustomerColumns.PAID_TOTAL;
        boolean isSpecialForm = false;
        // Only this form key uses the *25 total columns. It also sets isSpecialForm, which changes
        // how getProductName() and getLinkedText() look values up. formKey must be non-null here.
        if(formKey.equals("1312b9cc-e7c9-4c0a-a784-624e5ace9679")){
            totalId = EffortProvider.CustomerColumns.DUE_TOTAL25;
            paidId = EffortProvider.CustomerColumns.PAID_TOTAL25;
            isSpecialForm = true;
        }
        String employeeId = preferences.getString("employeeId");
        // A null or empty list writes nothing.
        if (ums != null && ums.size() > 0) {
            for (int i = 0; i < ums.size(); i++) {
                // Long.parseLong throws NumberFormatException if getProductId() or getUnit() is not a whole number,
                // which ends the whole loop.
                Long recordId = contractStore.findRecordId(formKey, Long.parseLong(ums.get(i).getProductId()),Long.parseLong(ums.get(i).getUnit()));
                String parentKey = contractStore.getProductName(isSpecialForm,ums.get(i).getProductId());
                Long stock=contractStore.findStockRecordId(formKey,parentKey,ums.get(i).getItemId());
                if (recordId != null) {
                    AttributeValue dueTotal = contractStore.getAttributeValue(recordId, totalId);
                    AttributeValue paidTotal = contractStore.getAttributeValue(recordId, paidId);
                    if(dueTotal!=null){
                        // The amount is added, not set, and the result is stored with two
                        // decimals: a due of "120.5" plus "30" gives "150.50". Both strings must
                        // parse as doubles.
                        dueTotal.setValue(String.format("%.2f",Double.valueOf(dueTotal.getValue())
                                + Double.valueOf(ums.get(i).getQuantity())));
                        // The paid total is overwritten, not summed. It becomes an empty string
                        // when getLinkedText() returns null.
                        String ether = "";
                        String attachmentText = contractStore.getLinkedText(isSpecialForm,ums.get(i).getProductId());
                        if (paidTotal != null) {
                            if (attachmentText != null) {
                                ether = attachmentText;
                            }
                            paidTotal.setValue(ether);
                            contractStore.saveAttributeValue(paidTotal,dbSession);
                        }
                        contractStore.saveAttributeValue(dueTotal,dbSession);
                        CustomEntity customerTag = customEntityDao.getCustomEntity(dbSession,recordId);
                        if(customerTag!=null){
                            customerTag.setDirty(true);
                            customEntityDao.save(customerTag,dbSession,null);
                        }
                    }
                } else if(stock!=null && contractStore.findRecordId(formKey, stock, Long.parseLong(ums.get(i).getItemId()))!=null) {
                            Long linkedRecordId = contractStore.findRecordId(formKey, stock,Long.parseLong(ums.get(i).getItemId()));
                            AttributeValue dueTotal = contractStore.getAttributeValue(linkedRecordId, totalId);
                            AttributeValue paidTotal = contractStore.getAttributeValue(linkedRecordId, paidId);
                            if(dueTotal!=null){
                                String newDueTotal = String.format("%.2f",Double.valueOf(dueTotal.getValue())
                                    + Double.valueOf(ums.get(i).getQuantity()));
                                dueTotal.setValue(newDueTotal);
                                String ether = "";
                                // Here getLinkedText() is keyed by the stock id rather than by getProductId().
                                String attachmentText = contractStore.getLinkedText(isSpecialForm,String.valueOf(stock));
                                if (paidTotal != null) {
                                    if (attachmentText == null) {
                                        attachmentText = ether;
                                    }
                                    paidTotal.setValue(attachmentText);
                                    contractStore.saveAttributeValue(paidTotal,dbSession);
                                }
                                contractStore.saveAttributeValue(dueTotal,dbSession);
                                CustomEntity customerTag = customEntityDao.getCustomEntity(linkedRecordId);
                                if(customerTag!=null){
                                    customerTag.setDirty(true);
                                    customEntityDao.save(customerTag,dbSession,null);
                                }
                            }
                } else if(formKey.equals("4c70bad7-d601-458e-878b-bc064209c107")) {
                    saveOptionRecords(formKey, ums, employeeId, i,dbSession);
                } else if(formKey.equals("1312b9cc-e7c9-4c0a-a784-624e5ace9679")) {
                    saveOptionRecordsAlt(formKey, ums, employeeId, i,dbSession);
                }
            }
        }
    }

    /**
     * formSpecId is passed through fsf.getLatestFormSpecId() before it goes into the intent, so the extra holds the
     * mapped id, not the caller's value. localCustomerId and localFormId may be null.
     */
    public static Intent createFormIntent(Context context,
                                          long formSpecId, FormMode mode, FormType actionMode,
                                          int jobStateId, FollowUpJob stageJob,
                                          boolean isTemporaryJob, Long localCustomerId,
                                          boolean isForced, Long localFormId)
    {
        Intent intent = new Intent(context, AdvancedFormActivity.class);

        FormSpecRepository fsf = FormSpecRepository.getInstance(context.getApplicationContext());
        formSpecId = fsf.getLatestFormSpecId(formSpecId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("mode", mode);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("job_state_id", jobStateId);
        intent.putExtra("stage_job", stageJob);
        intent.putExtra("is_temporary_job", isTemporaryJob);
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("is_forced", isForced);
        intent.putExtra("localFormId",localFormId);
        return intent;
    }

    /**
     * The work is posted with a 50 ms delay instead of being run inline. This lets the
     * non-cancelable loading dialog get drawn before reloadForm runs on the handler's thread. The
     * dialog is dismissed only after the reload returns.
     */
    private void showLoadingThenLoad() {
        showLoadingDialog(getString(R.string.loading));
        
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshFields();
                dismissActiveDialog();
            }
        }, 50);
    }

    /**
     * Renders forms related to the parent but returns only those that name the parent's key among
     * their fields. Forms that match the reference field key are rendered but not returned. Field
     * keys are compared up to the first underscore, so "custKey_3" matches "custKey". A form with
     * several matching keys is rendered once per match. A null field set skips the key checks for
     * that form.
     */
    private List<FormField> getLinkedForms(FormField parent) {

        List<FormField> forms = FormField.findSiblings(database,parent.getInstanceIndex(),parent.getFieldSpecId());

        ArrayList<FormField> linkedForms = new ArrayList<>();
        for (FormField form : forms) {
            if (form.getTrigger() != null && matchesValue(formKey, form.getTrigger())) {
                form.save(database);
                FieldViewHandler.create(this,this,form).refreshCurrent();
            }
            Set<String> fields = form.getCompareTo(this);
            if(fields == null) {
                continue;
            }
            for(String field:fields) {
                if(field.contains("_")) {
                    field = field.split("_")[0];
                }
                if (field.equals(parent.getIdentifier())) {
                    form.save(database);
                    FormFieldBase2 fieldBase = FieldViewHandler.create(this, this, form);
                    linkedForms.add(form);
                    fieldBase.refreshCurrent();
                } else if (field.equals(getTranslation(formKey))) {
                    // save(database) runs only when isInitialComputation() holds, or when isComputed() holds and
                    // checkFieldRules passes. The view is built either way.
                    if (form.isInitialComputation() || (form.isComputed() && checkFieldRules(form))) {
                        form.save(database);
                    }
                    FormFieldBase2 fieldBase = FieldViewHandler.create(this, this, form);
                    fieldBase.refreshCurrent();
                }
            }
        }
        return linkedForms;
    }

    /**
     * Every form found through the criteria for this field and formSpecId is rendered and
     * collected. Criteria with no forms add nothing.
     */
    private List<FormField> getFormsBySpec(FormField localForm) {

        FormFilterDao attachmentStore3 = FormFilterDao.getInstance(getApplicationContext());
        List<FilterCriteria> customerCriterias = attachmentStore3.findCriteria(localForm.getFieldSpecId(),formSpecId);
        List<FormField> result = new ArrayList<>();
        for (FilterCriteria criteria : customerCriterias) {
            List<FormField> resultForms = FormField.findByFieldSpecId(database,criteria.getTargetFieldId(), false);
            for(FormField form:resultForms){
                FormFieldBase2 fieldBase = FieldViewHandler.create(this,this,form);
                result.add(form);
                fieldBase.refreshCurrent();
            }
        }
        return result;
    }

    /**
     * Every store gets the application context, so none of them holds a reference to this
     * activity.
     */
    private void initServices() {

        preferences = PreferenceStore.getInstance(getApplicationContext());

        formSpecRepository = FormSpecRepository.getInstance(getApplicationContext());

        fieldSpecStore = FieldSpecStore.getInstance(getApplicationContext());

        formIdResolver = FieldSpecStore.getInstance(getApplicationContext());

        formRepository = FormRepository.getInstance(getApplicationContext());
        // recordStore and employeeRecordStore were never assigned, so their first use threw.
        recordStore = FormRepository.getInstance(getApplicationContext());
        employeeRecordStore = WorkRepository.getInstance(getApplicationContext());

        fieldValueStore = FieldValueRepository.getInstance(getApplicationContext());

        fieldRepository = FormSectionValuesDb.getInstance(getApplicationContext());

        fieldViewStore = FormSpecRepository.getInstance(getApplicationContext());

        checkInDao = CheckInDao.getInstance(getApplicationContext());

        customEntityRepository = CheckInDao.getInstance(getApplicationContext());

        formFilterDao = FormFilterDao.getInstance(getApplicationContext());

        actionSpecRepository = ActionSpecRepository.getInstance(getApplicationContext());

        formSaver = AccessRepository.getInstance(getApplicationContext());

        NotificationRepository.getInstance(getApplicationContext());

        employeeRepository = EmployeeRepository.getInstance(getApplicationContext());

        formFieldsHelper = FormSpecRepository.getInstance(getApplicationContext());

        formFieldStore = FormLookup.getInstance(getApplicationContext());

        contractStore = ContractStore.getInstance(getApplicationContext());

        customEntityDao = CustomEntityDao.getInstance(getApplicationContext());

        employeeRepository = EmployeeRepository.getInstance(getApplicationContext());

        taxHelper = FormSpecRepository.getInstance(getApplicationContext());

        inventoryStore = InventoryStore.getInstance(getApplicationContext());

        projectStore = InventoryStore.getInstance(getApplicationContext());

        formRuleSet = FieldRuleStore.getInstance(getApplicationContext());

        formSpecRepository2 = AccessRepository.getInstance(getApplicationContext());

        formDataHelper=FormLookup.getInstance(getApplicationContext());

        configLoader = ConfigLoader.getInstance(getApplicationContext());

        dateHelper = FieldSpecStore.getInstance(getApplicationContext());

        formStore = FormLookup.getInstance(getApplicationContext());

        AppComponents.getInstance(getApplicationContext());

        formFieldMapper = FormLookup.getInstance(getApplicationContext());

        formDataService = FieldValueRepository.getInstance(getApplicationContext());

        // actionFormLinkStore and formValueHelper were never assigned, so their first use threw.
        actionFormLinkStore = FormLookup.getInstance(getApplicationContext());
        formValueHelper = FieldSpecStore.getInstance(getApplicationContext());

        listValidationSpecStore = StockUpdateSpecStore.getInstance(getApplicationContext());

        fieldDefinitionStore = FormLookup.getInstance(getApplicationContext());

        entityRepository = EntitiesDb.getInstance(getApplicationContext());

        priceListStore = ContractStore.getInstance(getApplicationContext());

        productStore = CustomEntityDao.getInstance(getApplicationContext());

    }

    private void createNewForm() {

        FormField form = new FormField();
        form.setEntityType(-1);
        form.setViewId(201);
        form.save(database);
    }

    private void renderForms(FormField localForm) {

        List<FormField> forms = FormField.findSiblings(database,localForm.getInstanceIndex(),localForm);

        for (FormField form : forms) {
            int fieldType = form.getEntityType();
            // type 2 fields are filled by a data loader instead of a plain field view
            if (fieldType == 2) {
                FormFieldBase controller = new FormFieldHelper(this,
                                                                 this,
                                                                 formContainer,
                                                                 form);
                if(controller.getRootView() == null) {
                    controller.show();
                }
                controller.refresh();
                continue;
            }
            FormFieldBase2 fieldBase = FieldViewHandler.create(this,this,form);
            fieldBase.refreshCurrent();
        }
    }

    /**
     * Any approval record makes the form read-only, even when force is true. Without one, editing
     * is allowed unless isReadOnly() reports the form, and force overrides isReadOnly().
     */
    private boolean canEdit(boolean force) {

        AccessRepository formSaver = AccessRepository.getInstance(getApplicationContext());
        WorkflowStatusStore userStore = WorkflowStatusStore.getInstance(getApplicationContext());
        ApprovalRecord2 formApproval = userStore.getApproval(localFormId);

        boolean result = false;
        if (formApproval == null) {
            result = !formSaver.isReadOnly(localFormId)
                    || force;
        }

        return result;
    }

    /**
     * Only one loading dialog is kept in alertDialog; the previous one is dismissed first. The
     * dialog cannot be dismissed by the user and stays until dismissActiveDialog. Failures from
     * show(), such as when the window is already gone, are swallowed, and the caller continues
     * without a dialog.
     */
    private void showLoadingDialog(String message) {
        try {
            dismissActiveDialog();
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setMessage(message);
            alertDialog.show();
        } catch (Exception ignored) {
        }
    }

    private boolean validateWithDefaults(String formKey, List<DiscountItem> spens, StringBuilder mtds) {
        return recalculateValues(formStore,formKey,spens,mtds);
    }

    /**
     * Only getType() == 31 has child option forms. getType() is unboxed here, so it must be non-null.
     */
    private void loadChildForms(FormField parent) {

        if (parent.getType() != 31) {
            return;
        }
        FormFilterDao optionStore = FormFilterDao.getInstance(getApplicationContext());
        List<FilterCriteria> listOptions = optionStore.findCriteria(parent.getFieldSpecId(),formSpecId);
        for (FilterCriteria option : listOptions) {
            List<FormField> forms = FormField.findByFieldSpecId(database,option.getTargetFieldId(), false);
            for(FormField fieldEntity:forms) {
                FormFieldBase2 fieldBase = FieldViewHandler.create(this, this, fieldEntity);
                fieldBase.refreshCurrent();
            }
        }
    }

    /**
     * True unless getType() is 5, 6, 12, 13, 22, 25, 27 or 30. getType() must be non-null because it is
     * unboxed.
     */
    private boolean isNotExcludedType(FormField localForm){
        return localForm.getType().intValue() != 13 && localForm.getType().intValue() != 12
                && localForm.getType().intValue() != 22 && localForm.getType().intValue() != 27
                && localForm.getType().intValue() != 6 && localForm.getType().intValue() != 5
                && localForm.getType().intValue() != 25 && localForm.getType().intValue() != 30;
    }

    /**
     * A ":memory:" database lasts only as long as this connection. Each new instance starts empty
     * and is rebuilt through restoreOrInitForm. The table setup calls come before it.
     */
    private void initDatabase(Bundle savedInstanceState) {

        database = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
        exportGroupTables();
        FormField.createTable(database);

        restoreOrInitForm(savedInstanceState);
    }

    /**
     * appServerId is stored under "mobileAppToolId" and localFormId under "localWorkId". Readers
     * must use those keys, not the parameter names.
     */
    public static Intent createEditFormIntent(Context c, String formKey,
            Long appServerId, Long localFormId)
    {
        Intent i = new Intent(c, AdvancedFormActivity.class);
        FormSpecRepository fsf = FormSpecRepository.getInstance(c.getApplicationContext());
        i.putExtra("formSpecId", fsf.getFormSpecId(formKey));
        i.putExtra("mode", FormMode.EDIT);
        i.putExtra("action_mode", FormType.APP_TOOL_FORM);
        i.putExtra("mobileAppToolId", appServerId);
        i.putExtra("localWorkId", localFormId);
        return i;
    }

    /**
     * The spec id is looked up from the local form. appServerId is stored as
     * "local_assigned_route_id" and foaId as "activity_id". The route-plan flag is set only by
     * this builder.
     */
    public static Intent createViewFormIntent(Context c, long localFormId,
            Long appServerId, Long foaId, Long localCustomerId)
    {
        Intent i = new Intent(c, AdvancedFormActivity.class);
        FormRepository fsf = FormRepository.getInstance(c.getApplicationContext());
        long id = fsf.getFormSpecId(localFormId);
        i.putExtra("localFormId", localFormId);
        i.putExtra("formSpecId", id);
        i.putExtra("mode", FormMode.VIEW);
        i.putExtra("action_mode", FormType.OPEN_FORM);
        i.putExtra("local_assigned_route_id", appServerId);
        i.putExtra("activity_id", foaId);
        i.putExtra("localCustomerId", localCustomerId);
        i.putExtra("is_from_route_plan_activities", true);
        return i;
    }

    /**
     * Same extras as createViewFormIntent, but in EDIT mode as an activity fill and without the
     * route-plan flag.
     */
    public static Intent createEditActivityIntent(Context c, long localFormId,
                                                  Long appServerId, Long foaId, Long localCustomerId )
    {
        Intent i = new Intent(c, AdvancedFormActivity.class);
        FormRepository fsf = FormRepository.getInstance(c.getApplicationContext());
        long id = fsf.getFormSpecId(localFormId);
        i.putExtra("localFormId", localFormId);
        i.putExtra("formSpecId", id);
        i.putExtra("mode", FormMode.EDIT);
        i.putExtra("action_mode", FormType.FILL_ACTIVITY_FORM);
        i.putExtra("local_assigned_route_id", appServerId);
        i.putExtra("activity_id", foaId);
        i.putExtra("localCustomerId", localCustomerId);
        return i;
    }

    /**
     * The spec id goes through two lookups: getFormSpecId() from the local form, then getLatestFormSpecId(), as in
     * createFormIntent.
     */
    public static Intent createFillActivityIntent(Context context, long localFormId, long localCustomerId) {
        FormRepository repository = FormRepository.getInstance(context);
        long formSpecId = repository.getFormSpecId(localFormId);
        FormSpecRepository formRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        long id = formRepository.getLatestFormSpecId(formSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", id);
        intent.putExtra("localCustomerId", localCustomerId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormType.FILL_ACTIVITY_FORM);
        return intent;
    }

    /**
     * No lookups are done; formSpecId is used exactly as given.
     */
    public static Intent createFillActionIntent(Context c,
            long localFormId, long formSpecId, long actionSpecId, long localWorkId)
    {
        Intent intent = new Intent(c, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", formSpecId);
        intent.putExtra("localWorkId", localWorkId);
        intent.putExtra("action_spec_id", actionSpecId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormType.FILL_ACTION_FORM);
        return intent;
    }

    /**
     * Carries "localCustomEntityId" in place of a customer id, still with the FILL_ACTIVITY_FORM
     * action.
     */
    public static Intent createCustomEntityIntent(Context context, long localFormId, long localCustomEntityId) {
        FormRepository repository = FormRepository.getInstance(context);
        long formSpecId = repository.getFormSpecId(localFormId);
        FormSpecRepository formRepository = FormSpecRepository.getInstance(context.getApplicationContext());
        long id = formRepository.getLatestFormSpecId(formSpecId);
        Intent intent = new Intent(context, AdvancedFormActivity.class);
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("formSpecId", id);
        intent.putExtra("localCustomEntityId", localCustomEntityId);
        intent.putExtra("mode", FormMode.EDIT);
        intent.putExtra("action_mode", FormType.FILL_ACTIVITY_FORM);
        return intent;
    }

    /**
     * Reads the id set by createFillActionIntent, passing 0 as the fallback.
     */
    public static Long getActionSpecId(Intent i) {
        return IntentExtras.getLongExtra(i, "action_spec_id", 0L);
    }

    /**
     * Set by createViewFormIntent and createEditActivityIntent.
     */
    public static Long getActivityId(Intent i) {
        return IntentExtras.getLongExtra(i, "activity_id", 0l);
    }

    /**
     * Only "Continue" leads to saveForm. "cancel" and the back key just close the dialog, while
     * touches outside do nothing.
     */
    private void showWarningDialog() {
        getContext();
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Warning !").setMessage(warningMessage)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                try {
                    submitForm();
                } catch (JSONException ignored) {
                }
            }
        }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // Splits the text at <F1000 ...> tags: plain text segments map to false, image paths to true.
    public static String splitImageTags(String text, LinkedHashMap<AppUtils.PrintSegment, Boolean> segments) {
        // Each pass takes the first tag. The split uses the same pattern with limit 2, so parts[0]
        // is the text before that tag and parts[1] the rest. The text after the last tag is
        // returned and not put in the map. The LinkedHashMap keeps the segments in text order.
        String remaining = new StringBuilder(text).toString();
        while (true) {
            // The match runs to the last ">" before the next "<" (or the end), so a ">" in the
            // following text becomes part of the tag.
            Matcher matcher = Pattern.compile("(<F1000[^<]*>)").matcher(remaining);
            if (!matcher.find()) {
                return remaining;
            }
            String[] parts = remaining.split("(<F1000[^<]*>)", 2);
            Element element = Jsoup.parse(matcher.group());
            String imagePath;
            // With a path, "{Image}" in it becomes a space. The prefix, with "{prefix}" also
            // turned into a space, is appended to the preceding text after a newline. A tag
            // without a path still adds an empty image entry.
            if (((Node) ((Element) element.getElementsByTag("body").get(0)).childNodes().get(0)).attributes().hasKey("path")) {
                imagePath = ((Node) ((Element) element.getElementsByTag("body").get(0)).childNodes().get(0)).attributes().get("path").replace("{Image}", " ");
                String prefix = ((Node) ((Element) element.getElementsByTag("body").get(0)).childNodes().get(0)).attributes().get("prefix")
                        .replace("{prefix}", " ");
                parts[0] = new StringBuilder(parts[0]).append("\n" + prefix).toString();
            } else {
                imagePath = "";
            }
            segments.put(new AppUtils.PrintSegment(parts[0]), Boolean.FALSE);
            segments.put(new AppUtils.PrintSegment(imagePath), Boolean.TRUE);
            remaining = parts[1];
        }
    }

    private void openFocusedField() {

        View v = formContainer.findFocus();
        if (v == null) {
            return;
        }
        // The tag must be an Integer, or the cast throws ClassCastException.
        Integer viewId = (Integer) v.getTag(R.id.tag_view_id);
        if (viewId == null) {
            return;
        }
        FormField fieldEntity = FormField.findByViewId(database,viewId);
        if (fieldEntity == null) {
            return;
        }

        FormFieldBase fieldController;
        fieldController = FieldControllerFactory.create(this, this,
                formContainer, fieldEntity);
        FormField sibling = fieldEntity.copy();
        fieldController.updateFromView();
        boolean hasOpenedRelations = FormField.hasValueChanged(sibling, fieldEntity);
        // When hasValueChanged() reports an opened relation, updateFromView() has already run and openFormEntity is skipped.
        if (hasOpenedRelations) {
            return;
        }

        openFormEntity(fieldEntity);
    }

    /** Lets the field's controller act on the click on its focused view (its picker or dialog). */
    private void openFormEntity(FormField field) {
        FormFieldBase fieldController = FieldControllerFactory.create(this, this, formContainer, field);
        fieldController.handleClick(formContainer.findFocus());
    }

    /**
     * Saves the record as final (not temporary). If commitWork is set, it then also makes the work
     * and its forms permanent and finishes saving.
     */
    private void saveForm(FormRecord2 formRecord, boolean submit, boolean updateStatus, boolean commitWork, boolean finalizeSubmit, DbSession dbSession) {

        // The modified time is taken from the created time, not the current clock.
        formRecord.setLocalModificationTime(formRecord.getLocalCreationTime());
        formRecord.setTemporary(false);

        // Filler id and name are kept if already set, so re-editing does not change who filled the
        // form. Only missing values are filled from the current employee.
        if (formRecord.getFilledById() == null) {
            formRecord.setFilledById(preferences.getLong(dbSession, "employeeId"));
        }
        if (TextUtils.isEmpty(formRecord.getFilledByName())) {
            formRecord.setFilledByName(preferences.getString(dbSession, "employeeName"));
        }

        // The modifier is always overwritten with the current employee.
        formRecord.setModifiedById(preferences.getLong(dbSession, "employeeId"));
        formRecord.setModifiedByName(preferences.getString(dbSession, "employeeName"));
        formRecord.setDirty(false);

        // The form is saved before the work, so the work commit below finds the record in place.
        formRepository.saveForm(dbSession, formRecord, false, null);

        if (commitWork) {
            work.setTemporary(false);

            WorkRepository.getInstance(getApplicationContext()).saveWork(dbSession, work, null, false);
            // Runs after the work itself is saved, so every form of this work loses its temporary
            // flag together with the work.
            formRepository.setTemporaryForWork(work.getLocalId(), false);
            WorkStatusRepository.getInstance(getApplicationContext()).updateStatus(workSyncTimestamp, false);
            recordFollowUpAndFinish();
        }
    }

    /**
     * Looks up record ids of the configured table for the record this column points to.
     */
    private List<Long> queryRecordIds(ColumnConfig param) {
        FormField pageContext = new FormField();
        pageContext.setTableName(param.getTableName());
        pageContext.setType(14);
        pageContext.setRecordId(getRecordId(param));
        return FormField.findLinkedRecordIds(this, pageContext);
    }

    /** The record the column points to: the id its entity field holds on this form; null when none. */
    private Long getRecordId(ColumnConfig column) {
        FormField entityField = FormField.findByFieldSpecId(database, saveRecord(column), (Integer) null);
        if (entityField == null || entityField.getValue() == null || !entityField.getValue().matches("\\d+")) {
            return null;
        }
        return Long.valueOf(entityField.getValue());
    }

    /**
     * Only delegates; the message builder collects the reason when the check fails.
     */
    private boolean checkStockAvailability(String productId, List<DiscountItem> lookupMappings, StringBuilder message) {

        return recalculateRates(productId, lookupMappings, message);
    }

    public static Intent createEditIntent(Context context, Long workLocalId, CustomEntity entity,
                                          String checkInReason, boolean forceCheckIn, Location location,
                                          String action, FormHost.FormType actionMode, Long formSpecId) {

        Intent intent = new Intent(context, AdvancedFormActivity.class);
        // The intent carries the latest form spec id derived from the given one, not the id passed
        // in.
        Long latestFormSpecId = FormSpecRepository.getInstance(context.getApplicationContext()).getLatestFormSpecId(formSpecId);
        intent.putExtra("mode", FormHost.FormMode.EDIT);
        intent.putExtra("localWorkId", workLocalId);
        intent.putExtra("entity", entity);
        intent.putExtra("checkInReason", checkInReason);
        intent.putExtra("isForceCheckIn", forceCheckIn);
        intent.putExtra("location", location);
        intent.putExtra("action", action);
        intent.putExtra("action_mode", actionMode);
        intent.putExtra("formSpecId", latestFormSpecId);
        return intent;
    }

    private String buildFormUrl(Attachment attachment, Integer maxPages) {
        Uri.Builder url = Uri.parse(attachment.getUrl()).buildUpon();
        // Returns null when the query parameters cannot be appended, so callers must handle a
        // missing URL.
        if (!appendQueryParams(attachment, maxPages, url))
            return null;
        String builtUrl = url.toString();
        return builtUrl;
    }

    public static Intent createLocationIntent(Context context, long formSpecId, FormHost.FormType actionMode, FormEntryRecord locationDto) {
            Intent intent = new Intent(context, AdvancedFormActivity.class);
            intent.putExtra("formSpecId",
                    FormSpecRepository.getInstance(context.getApplicationContext()).getLatestFormSpecId(Long.valueOf(formSpecId)).longValue());
            intent.putExtra("mode", FormHost.FormMode.EDIT);
            intent.putExtra("action_mode", actionMode);
            intent.putExtra("locationDto", locationDto);

            return intent;
    }

    // Tries the "from" units first, then the lot-based "to" units; returns true as soon as enough stock is deducted.
    private boolean deductStockFromUoms(Long entityId, HashMap<Integer, Long> entityIds, Long lotId,
                                        HashMap<Integer, Long> lotIds, HashMap<Integer, Long> lotEntityIds,
                                        boolean convertUp, String productId, String uom, HashMap<Long, Double> stockMap,
                                        StringBuilder message, Double availableQuantity, Double requiredQuantity,
                                        Double realQuantity, String uomValue, List<String> fromUoms) {
        // Starts empty so the first lookup of "remainingQuan" yields null and the full required
        // quantity is used.
        HashMap results = new HashMap<>();
        Double remainingQuantity = requiredQuantity;
        // Each unit gets the quantity left over by the previous unit. For example, with 10
        // required and 6 taken by the first unit, the second is asked for 4.
        for (String uomIdentifier : fromUoms) {
            EffortApplication.logToDbIfEnabled("FromUOM for the Product", productId + "," + uomIdentifier);

            results = allocateStock(lotEntityIds, entityId, entityIds, lotId, lotIds, uomIdentifier, convertUp, productId, uom,
                    availableQuantity,
                    results.get("remainingQuan") != null && ((Double) results.get("remainingQuan")).doubleValue() != 0.0
                    ? (Double) results.get("remainingQuan") : remainingQuantity, stockMap, message);

            if (results != null && results.size() > 0) {
                EffortApplication.logToDbIfEnabled("Deduct from higher Quan", productId + "," + results);

                // An isValid of 1.0 means the requirement is fully covered. The method returns at
                // once, so later units are not touched.
                if (((Double) results.get("isValid")).doubleValue() == 1.0) {
                    EffortApplication.logToDbIfEnabled("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
                remainingQuantity = (Double) results.get("remainingQuan");
            }
        }
        // Falls back to the lot conversion units only when no unit gave a result or the last
        // result was not valid.
        if (results.size() == 0 || (results.size() > 0 && ((Double) results.get("isValid")).doubleValue() == 0.0)) {
            List<String> toUomListData = new ArrayList<String>();
            HashMap<String, Double> resultToUom = new HashMap<>();
            // The conversion list here depends on the lot ids and not on convertUp.
            toUomListData = contractStore.getLotConversionUoms(lotId, lotIds, uomValue, uom, false);
            for (String uomIdentifierTo : toUomListData) {

                EffortApplication.logToDbIfEnabled("ToUom for the Product", productId + "," + uomIdentifierTo);

                resultToUom = allocateStockByLot(entityId, entityIds, lotId, lotIds, lotEntityIds, uomIdentifierTo, convertUp,
                        productId, uom, availableQuantity,
                        resultToUom != null && resultToUom.size() > 0 && resultToUom.get("remainingQuan") != null
                        && resultToUom.get("remainingQuan").doubleValue() != 0.0 ? resultToUom.get("remainingQuan") : remainingQuantity,
                        stockMap, message);

                if (resultToUom != null && resultToUom.size() > 0 && resultToUom.get("isValid").doubleValue() == 1.0) {
                    EffortApplication.logToDbIfEnabled("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
            }
        }
        // Reached only when no unit covered the requirement. One line per product is appended to
        // the message; productId must parse as a long.
        String productName = entityRepository.getEntityName(Long.parseLong(productId));
        // The message reports the available quantity passed in, not what is left after partial
        // deductions.
        if (availableQuantity > 0.0) {
            message.append(productName + " has " + availableQuantity + " stock");
        } else {
            message.append(productName + " stock not available");
        }
        message.append("\n");
        return false;
    }

    private void goToNextTab(View nextButton) {
        TabLayout myTabLayout = findViewById(R.id.tabs);
        int totalTabs = myTabLayout.getTabCount();
        int currentPosition = myTabLayout.getSelectedTabPosition();
        // On the last tab the selection stays put, but the buttons are still refreshed.
        if (currentPosition < totalTabs - 1) {
            currentPosition += 1;
            TabLayout.Tab nextTab = myTabLayout.getTabAt(currentPosition);
            nextTab.select();
        }
        updateNavigationButtons();
    }

    /**
     * Applies the quantity fields of the form to stock records, one stock-update spec at a time.
     */
    private void updateStockFields(DbSession dbSession) {
        StockUpdateSpecStore specStore = StockUpdateSpecStore.getInstance(getApplicationContext());
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(getApplicationContext());
        EntitiesDb entityIdRepository = EntitiesDb.getInstance(getApplicationContext());
        List<StockFieldSpec> specs = specStore.getSpecs(formKey);
        int updateType = specStore.getUpdateType(formKey);
        boolean updateOnApproval = formSpecRepository.isStockUpdateOnApproval(formKey);
        // Nothing is changed when there are no specs, when the update type is 2, or when stock is
        // updated on approval instead.
        if (specs != null && specs.size() != 0 && updateType != 2 && !updateOnApproval) {
            StockRepository stockRepository = StockRepository.getInstance(getApplicationContext());
            // sectionIndex advances only for in-section specs and fieldIndex only for the others.
            // Both must match the order used to fill the original-quantity lists.
            int sectionIndex = 0;
            int fieldIndex = 0;
            for (StockFieldSpec spec : specs) {
                if (spec.isInSection()) {
                    Long sectionSpecId = fieldSpecStore.getSectionSpecId(spec.getListFieldUniqueId());
                    int instanceIndex = 0;
                    for (FormField section : FormField.findInstances(database, sectionSpecId, false)) {
                        FormField listValue = FormField.findByUniqueId(database, spec.getListFieldUniqueId(), section.getInstanceIndex());
                        FormField quantityValue = FormField.findByUniqueId(database, spec.getQuantityFieldUniqueId(), section.getInstanceIndex());
                        if (listValue != null && listValue.hasValue()) {
                            Double stockQuantity = 0.0;
                            if (quantityValue != null && quantityValue.getValue() != null) {
                                Double quantity;
                                // when re-editing a submitted form only the difference to the original quantity counts
                                if (hasEditedExistingForm && !isEditingDraft && spec.getOperation() != 3) {
                                    // With an original of 5 and a current value of 8, the stock is
                                    // updated by 3. Lowering it to 2 gives -3.
                                    String originalQuantity = originalStockSectionQuantities.get(sectionIndex).get("" + instanceIndex).toString();
                                    quantity = Double.parseDouble(quantityValue.getValue()) - Double.parseDouble(originalQuantity);
                                } else {
                                    quantity = Double.parseDouble(quantityValue.getValue());
                                }
                                StockEntry stock = stockRepository.getStock(
                                        entityIdRepository.getEntityId(dbSession, Long.parseLong(listValue.getValue())),
                                        spec.getStockFieldUniqueId());
                                // A missing stock row or quantity is treated as a current stock of
                                // 0.
                                AppUtils.updateStock(dbSession,
                                        stock != null && stock.getQuantity() != null ? Double.valueOf(Double.parseDouble(stock.getQuantity())) : stockQuantity,
                                        quantity, stock, spec, getApplicationContext());
                            }
                        }
                        // Counted for every block, including blocks without a list value, so the
                        // key matches the block position.
                        instanceIndex++;
                    }
                    sectionIndex++;
                    continue;
                }
                Double quantity = 0.0;
                Double stockQuantity = 0.0;
                FormField quantityValue = FormField.findByUniqueId(database, spec.getQuantityFieldUniqueId(), null);
                FormField listValue = FormField.findByUniqueId(database, spec.getListFieldUniqueId(), null);
                String listLocalId;
                if (listValue != null) {
                    listLocalId = listValue.getValue();
                } else {
                    listLocalId = null;
                }
                if (listLocalId != null) {
                    Long entityId = entityIdRepository.getEntityId(dbSession, Long.parseLong(listLocalId));
                    StockEntry stock;
                    // Without a mapped entity id no stock row is looked up, but the update still
                    // runs with a stock of 0.
                    if (entityId == null) {
                        stock = null;
                    } else {
                        stock = stockRepository.getStock(entityId, spec.getStockFieldUniqueId());
                    }
                    if (stock != null && stock.getQuantity() != null) {
                        stockQuantity = Double.parseDouble(stock.getQuantity());
                    }
                    if (quantityValue != null && quantityValue.getValue() != null) {
                        // For operation 3 the full field value is used even when re-editing.
                        quantity = hasEditedExistingForm && !isEditingDraft && spec.getOperation() != 3
                                ? Double.valueOf(Double.parseDouble(quantityValue.getValue()) - originalStockQuantities.get(fieldIndex).doubleValue())
                                : Double.valueOf(Double.parseDouble(quantityValue.getValue()));
                    }
                    AppUtils.updateStock(dbSession, stockQuantity, quantity, stock, spec, getApplicationContext());
                }
                // Advances even when no list item was chosen, keeping the index aligned with the
                // spec order.
                fieldIndex++;
            }
        }
    }

    /**
     * Same search as the lot-based variant but without lot ids. The fallback units run in the
     * direction given by convertUp.
     */
    private boolean deductStock(boolean convertUp, String productId, String uom, HashMap<Long, Double> stockMap,
                                StringBuilder message, Double availableQuantity, Double requiredQuantity,
                                Double realQuantity, String uomValue, List<String> fromUoms) {
        HashMap results = new HashMap<>();
        Double remainingQuantity = requiredQuantity;
        for (String uomIdentifier : fromUoms) {
            EffortApplication.logToDbIfEnabled("FromUOM for the Product", productId + "," + uomIdentifier);
            // The first call gets the full required quantity; later calls get the remainder of the
            // previous unit.
            results = allocateStockQuantity(uomIdentifier, convertUp, productId, uom, availableQuantity,
                    results.get("remainingQuan") != null && ((Double) results.get("remainingQuan")).doubleValue() != 0.0
                    ? (Double) results.get("remainingQuan") : remainingQuantity, stockMap, message);
            if (results != null && results.size() > 0) {
                EffortApplication.logToDbIfEnabled("Deduct from higher Quan", productId + "," + results);
                if (((Double) results.get("isValid")).doubleValue() == 1.0) {
                    EffortApplication.logToDbIfEnabled("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
                remainingQuantity = (Double) results.get("remainingQuan");
            }
        }
        // The conversion units are tried only if the units above left the requirement uncovered.
        if (results.size() == 0 || (results.size() > 0 && ((Double) results.get("isValid")).doubleValue() == 0.0)) {
            List<String> toUomListData = new ArrayList<String>();
            HashMap<String, Double> resultToUom = new HashMap<>();
            toUomListData = convertUp
                    ? contractStore.getConversionUoms(uomValue, uom, false)
                    : contractStore.getReverseConversionUoms(uomValue, uom, false);
            for (String uomIdentifierTo : toUomListData) {
                EffortApplication.logToDbIfEnabled("ToUom for the Product", productId + "," + uomIdentifierTo);
                resultToUom = allocateStockByItem(uomIdentifierTo, convertUp, productId, uom, availableQuantity,
                        resultToUom != null && resultToUom.size() > 0 && resultToUom.get("remainingQuan") != null
                        && resultToUom.get("remainingQuan").doubleValue() != 0.0 ? resultToUom.get("remainingQuan") : remainingQuantity,
                        stockMap, message);
                if (resultToUom != null && resultToUom.size() > 0 && resultToUom.get("isValid").doubleValue() == 1.0) {
                    EffortApplication.logToDbIfEnabled("Sufficient Stock Deducted from higher Quan", "true");
                    return true;
                }
            }
        }
        String productName = entityRepository.getEntityName(Long.parseLong(productId));
        if (availableQuantity > 0.0) {
            message.append(productName + " has " + availableQuantity + " stock");
        } else {
            message.append(productName + " stock not available");
        }
        message.append("\n");
        return false;

    }

    private void goToPreviousTab(View backButton) {
        TabLayout myTabLayout = findViewById(R.id.tabs);
        int currentPosition = myTabLayout.getSelectedTabPosition();
        // On the first tab the selection stays put, but the buttons are still refreshed.
        if (currentPosition > 0) {
            currentPosition -= 1;
            TabLayout.Tab previousTab = myTabLayout.getTabAt(currentPosition);
            previousTab.select();
        }
        updateNavigationButtons();
    }

    /**
     * Applies form quantities to list entity fields. The update message collects a trace that is
     * logged and passed on to the update.
     */
    private void updateOfflineListValues(DbSession dbSession, boolean isSubmit) {
        StockUpdateSpecStore specStore = StockUpdateSpecStore.getInstance(getApplicationContext());
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(getApplicationContext());
        List<StockFieldSpec> listSpecs = specStore.getListSpecs(formKey);
        int listUpdatingType = specStore.getListUpdateType(formKey);
        boolean listUpdateOnApproval = formSpecRepository.isListUpdateOnApproval(formKey);
        StringBuilder updateMessage = new StringBuilder();
        updateMessage.append("stock Type and listUpdateOnApproval : " + listUpdatingType + ", " + listUpdateOnApproval + "\n");

        // An empty spec list simply loops zero times; a null list, update type 2 or update on
        // approval skips all changes.
        if (listSpecs != null && listUpdatingType != 2 && !listUpdateOnApproval) {

            EntityFieldRepository store = EntityFieldRepository.getInstance(getApplicationContext());
            int fieldIndex = 0;
            int sectionIndex = 0;
            for (StockFieldSpec listSpec : listSpecs) {
                if (listSpec.isInSection()) {
                    updateMessage.append(" list field in section : " + listSpec.toString() + "\n");
                    Long sectionSpecId = fieldSpecStore.getSectionSpecId(listSpec.getListFieldUniqueId());
                    updateMessage.append(" list field in section specId: " + sectionSpecId + " \n");
                    int instanceIndex = 0;
                    for (FormField section : FormField.findInstances(database, sectionSpecId, false)) {
                        FormField listValue = FormField.findByUniqueId(database, listSpec.getListFieldUniqueId(), section.getInstanceIndex());
                        FormField quantityValue = FormField.findByUniqueId(database, listSpec.getQuantityFieldUniqueId(), section.getInstanceIndex());
                        if (listValue != null && listValue.hasValue()) {
                            updateMessage.append(" Offline List field inside section block : " + listValue.toString() + "\n");
                            Double entityQuantity = 0.0;
                            if (quantityValue != null && quantityValue.getValue() != null) {
                                updateMessage.append(" Quantity field inside section block :" + quantityValue.toString() + "\n");
                                Double currentQuantity;
                                // Like the stock update, a re-edited non-draft form contributes
                                // only the difference to its original quantity, except for
                                // operation 3.
                                if (hasEditedExistingForm && !isEditingDraft && listSpec.getOperation().intValue() != 3) {
                                    String originalQuantity = originalListSectionQuantities.get(sectionIndex).get("" + instanceIndex).toString();
                                    currentQuantity = Double.parseDouble(quantityValue.getValue()) - Double.parseDouble(originalQuantity);
                                } else {
                                    currentQuantity = Double.parseDouble(quantityValue.getValue());
                                }
                                updateMessage.append(" Editing existing form , editing draft form and list sectionFields HashMap "
                                        + hasEditedExistingForm + ", " + isEditingDraft + "\n");
                                updateMessage.append("Currentquantity : " + currentQuantity + "\n");
                                EntityField entityValue = store.getEntityField(Long.parseLong(listValue.getValue()), listSpec.getEntityFieldUniqueId());
                                if (entityValue != null && entityValue.getValue() != null) {
                                    updateMessage.append("EntityField Before Update: " + entityValue.toString() + "\n");
                                    // A missing entity field value counts as 0 before the update.
                                    entityQuantity = Double.parseDouble(entityValue.getValue());
                                }
                                EffortApplication.logMessage("AdvancedFormActivity",
                                        "Offline list update data in section : " + updateMessage.toString() + "\n");
                                AppUtils.updateListStock(dbSession, entityQuantity, currentQuantity, entityValue, listSpec,
                                        getApplicationContext(), localFormId, updateMessage, isSubmit);
                            }
                        }
                        // Incremented for every block so the string key matches the stored
                        // original-quantity map.
                        instanceIndex++;
                    }
                    sectionIndex++;
                } else {
                    Double quantity = 0.0;
                    Double entityQuantity = 0.0;
                    String listLocalId = null;
                    FormField quantityValue = FormField.findByUniqueId(database, listSpec.getQuantityFieldUniqueId(), null);
                    FormField listValue = FormField.findByUniqueId(database, listSpec.getListFieldUniqueId(), null);
                    if (listValue != null) {
                        listLocalId = listValue.getValue();
                    }
                    if (listLocalId != null) {
                        updateMessage.append(" ListLocalId: " + listLocalId + "\n");
                        EntityField entityValue = store.getEntityField(Long.valueOf(Long.parseLong(listLocalId)), listSpec.getEntityFieldUniqueId());
                        if (entityValue != null && entityValue.getValue() != null) {
                            entityQuantity = Double.parseDouble(entityValue.getValue());
                            updateMessage.append(" Entity field : " + entityValue.toString() + "\n");
                            updateMessage.append(" Actual Quantity : " + entityQuantity + "\n");
                        }
                        if (quantityValue != null && quantityValue.getValue() != null) {
                            updateMessage.append(" Target List View field : " + quantityValue.toString() + "\n");
                            if (hasEditedExistingForm && !isEditingDraft && listSpec.getOperation().intValue() != 3) {
                                updateMessage.append("Editing existing form , editing draft form and list sectionFields HashMap "
                                        + hasEditedExistingForm + ", " + isEditingDraft + "\n");
                                quantity = Double.parseDouble(quantityValue.getValue()) - originalListQuantities.get(fieldIndex).doubleValue();
                            } else {
                                quantity = Double.parseDouble(quantityValue.getValue());
                            }
                        }
                        updateMessage.append("Quantity value " + quantity + "\n");
                        EffortApplication.logMessage("AdvancedFormActivity",
                                "Offline list update data: " + updateMessage.toString() + "\n");
                        AppUtils.updateListStock(dbSession, entityQuantity, quantity, entityValue, listSpec,
                                getApplicationContext(), localFormId, updateMessage, isSubmit);
                    }
                    // Advances even without a chosen list item so the next non-section spec reads
                    // its own original quantity.
                    fieldIndex++;
                }
            }
        }
    }

    /**
     * Only the first list-validation spec is checked. No spec, a null first spec, or no chosen
     * list item all count as valid.
     */
    private boolean isListStockValid() {
        List<StockFieldSpec> specs = listValidationSpecStore.getValidationSpecs(formKey);
        if (specs != null && specs.size() != 0) {
            StockFieldSpec spec = specs.get(0);
            if (spec == null) {
                return true;
            }
            if (spec.isInSection()) {
                // sums up the quantities per selected list item over all section blocks
                HashMap<String, Double> quantities = new HashMap<>();
                Long sectionSpecId = fieldSpecStore.getSectionSpecId(spec.getListFieldUniqueId());
                for (FormField section : FormField.findInstances(database, sectionSpecId, false)) {
                    FormField listValue = FormField.findByUniqueId(database, spec.getListFieldUniqueId(), section.getInstanceIndex());
                    FormField quantityValue = FormField.findByUniqueId(database, spec.getQuantityFieldUniqueId(), section.getInstanceIndex());
                    if (listValue != null && listValue.hasValue()) {
                        // Repeated items add up. Two blocks choosing the same item with 2 and 3
                        // give a single entry of 5.
                        Double previousQuantity = quantities.get(listValue.getValue());
                        Double quantity = 0.0;
                        if (quantityValue != null && quantityValue.getValue() != null) {
                            quantity = Double.parseDouble(quantityValue.getValue());
                        }
                        if (previousQuantity != null) {
                            quantity = previousQuantity + quantity;
                        }
                        quantities.put(listValue.getValue(), quantity);
                    }
                }
                // In the section case the per-item totals are passed and the scalar arguments are
                // -1 placeholders.
                return AppUtils.validateListStock(-1.0, -1.0, -1L, spec, quantities, getApplicationContext(), formKey);
            }
            Double quantity = 0.0;
            Double entityQuantity = 0.0;
            FormField quantityValue = FormField.findByUniqueId(database, spec.getQuantityFieldUniqueId(), null);
            FormField listValue = FormField.findByUniqueId(database, spec.getListFieldUniqueId(), null);
            String listLocalId = listValue != null ? listValue.getValue() : null;
            if (listLocalId != null) {
                // The local list value is used directly as the entity id for the field lookup.
                Long entityId = Long.parseLong(listLocalId);
                EntityField entityField = EntityFieldRepository.getInstance(getApplicationContext())
                        .getEntityField(entityId, spec.getEntityFieldUniqueId());
                // A missing entity value or quantity counts as 0, and no map is passed in the
                // single-field case.
                return AppUtils.validateListStock(
                        entityField != null && entityField.getValue() != null ? Double.valueOf(Double.parseDouble(entityField.getValue())) : entityQuantity,
                        quantityValue != null && quantityValue.getValue() != null ? Double.valueOf(Double.parseDouble(quantityValue.getValue())) : quantity,
                        entityId, spec, null, getApplicationContext(), formKey);
            }
        }
        return true;
    }

    private void persistFormChanges(final DbSession dbSession, final Boolean conditionOrRule) {
        // Access rules are evaluated only for the ordinary save path and only when both an action
        // spec and a local work id are known; only result types 2 and 3 change access.
        if (!conditionOrRule) {
            if (actionSpecId != null && localWorkId != null) {
                ActionRuleEvaluator subFormRowProcessor = ActionRuleEvaluator.getInstance(context);
                List<ActionSpec> actionSpecs = subFormRowProcessor.evaluate(dbSession, actionSpecId, localWorkId, true);
                for (ActionSpec as : actionSpecs) {
                    if (as.getType() != null) {
                        AccessRepository accessRepo = AccessRepository.getInstance(context);
                        if (as.getType() == 2) {
                            accessRepo.setAccess(localWorkId, as.getId(), 2);
                        } else if (as.getType() == 3) {
                            accessRepo.setAccess(localWorkId, as.getId(), 3);
                        }
                    }
                }
            }
        }

        if (AppUtils.isOnlineMode(getApplicationContext())) {
            String signOutFormSpecUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
            Long formSpecIdForSignOutForm = formSpecRepository.getFormSpecId(signOutFormSpecUniqueId);
            boolean containSignOutForm = preferences.getBoolean("signOutActivitiyVisibility", false);
            // formSpecId is boxed for the comparison, so equals compares the numeric values.
            boolean isSignOutFormSpec = formSpecIdForSignOutForm != null && formSpecIdForSignOutForm.equals(formSpecId);
            // When the sign-out form is visible and this is that form, the started work record is
            // marked dirty and, if a local copy of the sign-out form exists, pointed at it.
            if (containSignOutForm && isSignOutFormSpec) {
                Long signOutFormId = formRepository.getLatestFormId(formSpecIdForSignOutForm);
                // Defaults to 0 when no work was started; the null check below skips the update
                // when no record is found.
                Long workId = preferences.getLong("startWorkForId", 0L);
                WorkRecord work = RecordRepository.getInstance(getApplicationContext()).getWorkRecord(workId);

                if (work != null) {
                    work.setDirty(true);
                    if (signOutFormId != null) {
                        work.setSignOutFormId(signOutFormId);
                    }
                    RecordRepository.getInstance(getApplicationContext()).save(work, dbSession);
                }
            }
        }

        if (!conditionOrRule) {
            updateOfflineListValues(dbSession, dirty);
            updateStockFields(dbSession);

            // Action forms deduct actual quantities and auto-populated values, and other forms use
            // the plain deduction and discount path; discount rules are applied before the
            // free-of-charge lines.
            if (formStore.isActionForm(formKey)) {
                deductActualQuantities(dbSession, amountById);
                applyAutoPopulatedValues(dbSession, discountRules);
                applyAutoPopulatedValues(dbSession, focLines);
            } else {
                applyQuantityDeduction(dbSession, amountById);
                applyListAmounts(dbSession, discountRules);
                applyListAmounts(dbSession, focLines);
            }
        }
    }

    private List<String[]> loadGroupOptions(ColumnConfig columnConfig) {
        List<String[]> groupOptions = new ArrayList<>();
        String groupItemIdColumn       = columnConfig.getIdColumn();
        String groupItemNameColumn     = columnConfig.getNameColumn();

        // DISTINCT removes repeated id and name pairs, and sorting on the uppercased name makes
        // the order case-insensitive; each entry is {id, name}.
        Cursor groupItemCursor = database.rawQuery("SELECT DISTINCT " + groupItemIdColumn + " AS group_ids, " + groupItemNameColumn + " AS group_names " + " FROM " + "groups_"+columnConfig.getTableSuffix() + " ORDER BY UPPER(group_names)", null);

        while (groupItemCursor.moveToNext()) {
            groupOptions.add(new String[]{groupItemCursor.getString(0), groupItemCursor.getString(1)});
        }

        groupItemCursor.close();
        return groupOptions;
    }

    private boolean processFormSpecQuantities(HashMap<Long, Double> amountById, StringBuilder failedRule) {
        // Database logging is switched on only for the duration of the check when enableLogs is
        // set.
        if (preferences.getBoolean("enableLogs", false))
            preferences.putString("dbLoggingEnabled", "true");

        boolean result = true;
        String linkedGroupFormSpecId = formStore.getLinkedId(formKey);
        // An empty linked id becomes 0 and skips the check, returning true; any other value must
        // be a decimal number or parseLong throws.
        Long formSpecId = TextUtils.isEmpty(linkedGroupFormSpecId) ? 0L : Long.parseLong(linkedGroupFormSpecId);
        if (formSpecId > 0)
            result = processSubFormRows(formSpecId, false, amountById, failedRule);

        if (preferences.getBoolean("enableLogs", false))
            preferences.putString("dbLoggingEnabled", "false");

        return result;
    }

    /**
     * Fills the mapped fields either with the given value or with the matching keys of the remote response.
     */
    private void applyRemoteFieldValues(Attachment attachment, Integer itemIndex, JSONObject responseJson, String fallbackField1ToPopulate) {
        List<ResultField> cachedFieldMappings = AttachmentStore.getInstance(getApplicationContext()).getResultFields(attachment.getId());
        if (cachedFieldMappings == null)
            return;

        for (ResultField mapping : cachedFieldMappings) {
            FormField targetField;
            // Without an item index, type 2 mappings are resolved through the typed field lookup.
            if (itemIndex == null && mapping.getType() != null && mapping.getType() == 2) {
                targetField = FormField.findTypedField(database, mapping.getFieldSpecId(), itemIndex, 7);
            } else {
                targetField = FormField.findByFieldSpecId(database, mapping.getFieldSpecId(), itemIndex);
            }
            if (targetField == null)
                continue;

            String fieldValue = null;
            String fieldKey = mapping.getRemoteKey();
            // A non-null fallback value is written to every mapped field, and the response is then
            // ignored.
            if (fallbackField1ToPopulate != null) {
                fieldValue = fallbackField1ToPopulate;
            } else {
                try {
                    // A key missing from the response, or one that fails to read, leaves
                    // fieldValue null, which clears the field.
                    if (responseJson.has(fieldKey)) {
                        fieldValue = responseJson.getString(fieldKey);
                    }
                } catch (JSONException e) {
                    Toast.makeText(AdvancedFormActivity.this, "Error reading "+ fieldKey +" from remote data source response.", Toast.LENGTH_LONG).show();
                }
            }

            targetField.setValue(fieldValue);
            targetField.setDisplayValue(fieldValue);
            // Each field is saved before it is rendered again, so the view shows the stored value.
            targetField.save(database);
            FieldViewHandler.create(this, this, targetField).refreshCurrent();
        }
    }

    /**
     * Runs the stock check that belongs to the current form's unique id.
     */
    private boolean processFormByType(HashMap<Long, Double> amountById, StringBuilder failedRule) {
        if (preferences.getBoolean("enableLogs", false))
            preferences.putString("dbLoggingEnabled", "true");

        boolean result = true;
        // Only these two form keys run a stock check; every other form passes with true.
        boolean isGR = formKey.equalsIgnoreCase("0c42b130-da25-4e13-8f78-d40f5487a245");
        if (isGR) {
            result = processPredefinedFormSpecs(true, amountById, failedRule);
        }else if(formKey.equalsIgnoreCase("26cd8927-42b0-4389-8ee2-51536dd43cb8")){
            result = validateDiscountProducts(false, amountById, failedRule);
        }
        if (preferences.getBoolean("enableLogs", false))
            preferences.putString("dbLoggingEnabled", "false");

        return result;
    }

    private void writePrinterLine(String s, ByteArrayOutputStream mByteArray) throws IOException {
        String printerModel = preferences.getString("printerModel");
        // A line containing this marker is dropped entirely, including its trailing newline.
        if(s.contains("{Skip Line}")){
            return;
        }
        // The label column width depends on the configured printer model, with 25 used for any
        // other model.
        int colWidth;
        if("Evolute".equalsIgnoreCase(printerModel)) {
            colWidth = 19;
        }else if("Maesteros".equalsIgnoreCase(printerModel)){
            colWidth = 10;
        }else{
            colWidth = 25;
        }
        String[] lineStr=s.split("\\|");
        for(int i=0;i<lineStr.length;i++){
            lineStr[i]=lineStr[i].trim();
        }
        // Text without a pipe is written unchanged and untrimmed; otherwise only the first two
        // segments are used as label and value.
        if(lineStr.length==1){
            mByteArray.write(s.getBytes());
        }else{
                // A label longer than the column goes on its own line, and the value line starts
                // with blank padding of the same width.
                if (lineStr[0].trim().length() > colWidth) {
                    mByteArray.write(lineStr[0].getBytes());
                    mByteArray.write("\n".getBytes());
                    mByteArray.write(String.format(Locale.US, "%-"+colWidth+"s", "").getBytes());

                }else{
                    mByteArray.write(String.format(Locale.US, "%-"+colWidth+"s", lineStr[0]).getBytes());

                }


            mByteArray.write(" : ".getBytes());
            // A value of the form "{number},x" is printed with two decimals; for example,
            // "{number},12.5" prints "12.50", and an unparseable or empty x is printed as it is.
            if (lineStr[1].contains("{number},")) {
                Double number = null;
                String strNumber = lineStr[1].split(",", -1)[1];
                try {
                    number = Double.parseDouble(strNumber);
                } catch (NumberFormatException e) {
                    number = null;
                }
                if(number!=null){
                    // Trimming removes the padding that the width adds, so numbers are not
                    // right-aligned.
                    mByteArray.write(String.format(Locale.US,"%"+colWidth+".2f",number).trim().getBytes());
                }else
                    mByteArray.write(strNumber.getBytes());
            } else
                mByteArray.write((lineStr[1]).getBytes());
        }
        mByteArray.write("\n".getBytes());
    }

    /**
     * Checks the stock of the sub-form rows whose field ids are mapped for the current form.
     *
     * @param linkedFormSpecId : Takes the linked group item form spec id as parameter
     */
    private boolean processSubFormRows(Long linkedFormSpecId, boolean isGR, HashMap<Long, Double> amountById, StringBuilder failedRule) {
        HashMap<Integer, String> fieldMap = formFieldMapper.getFieldKeys(formKey, 1);
        boolean resultStock = true;

        // Keys 7 to 9 and 10 to 12 of fieldMap hold the name, value and key fields of the two
        // sub-form groups.
        if (fieldMap.size() > 0) {
            FormField valueField;
            FormField keyField;
            FormField nameField;
            Long o2GroupFormSpecId = getIdByName(fieldMap.get(7));
            Long o4GroupFormSpecId = getIdByName(fieldMap.get(10));
            // A group whose spec id cannot be found is looked up as 0.
            List<FormField> o2DetailRows = FormField.findChildren(database, o2GroupFormSpecId == null ? 0L : o2GroupFormSpecId.longValue(), false);
            List<FormField> o4DetailRows = FormField.findChildren(database, o4GroupFormSpecId != null ? o4GroupFormSpecId.longValue() : 0L, false);

            for (FormField result : o2DetailRows) {
                valueField = FormField.findByUniqueId(database, fieldMap.get(8), result.getInstanceIndex());
                nameField = FormField.findByUniqueId(database, fieldMap.get(7), result.getInstanceIndex());
                keyField = FormField.findByUniqueId(database, fieldMap.get(9), result.getInstanceIndex());
                // Rows missing any of the three values are skipped and do not fail the check.
                if(valueField == null || valueField.getValue() == null || nameField ==null || nameField.getValue()==null|| keyField == null || keyField.getValue() == null) {
                    continue;
                }
                // The check runs before the AND, so every row is checked and can add to failedRule
                // even after one has failed.
                boolean resultStockO2 = checkStockForItem(linkedFormSpecId, isGR, nameField.getValue(), valueField.getValue(), keyField.getValue(), amountById, failedRule);
                resultStock = resultStock && resultStockO2;
            }
            for (FormField result : o4DetailRows) {
                // Rows default to visible when their spec id has no visibility entry; hidden rows
                // are not checked.
                boolean isItemVisible = fieldVisibility.containsKey(""+result.getFieldSpecId()) ? fieldVisibility.get(""+result.getFieldSpecId()) : true;
                if (isItemVisible){
                    valueField = FormField.findByUniqueId(database, fieldMap.get(11), result.getInstanceIndex());
                    nameField = FormField.findByUniqueId(database, fieldMap.get(10), result.getInstanceIndex());
                    keyField = FormField.findByUniqueId(database, fieldMap.get(12), result.getInstanceIndex());
                    if(valueField == null || valueField.getValue() == null || nameField ==null || nameField.getValue()==null|| keyField == null || keyField.getValue() == null) {
                        continue;
                    }
                    boolean resultStock04 = checkStockForItem(linkedFormSpecId, isGR, nameField.getValue(), valueField.getValue(), keyField.getValue(), amountById, failedRule);
                    resultStock = resultStock && resultStock04;
                }
            }

        }

        return resultStock;
    }

    private void writePrinterTable(String s, ByteArrayOutputStream mByteArray) throws IOException {
        int taxWidth = preferences.getInt("printerColumnWidth",12);
        String[] tableStr = s.split("\\|");
        for(int i=0;i<tableStr.length;i++){
            tableStr[i]=tableStr[i].trim();
        }
        if(tableStr.length==1){
            mByteArray.write(s.getBytes());
        }else{
            // Each column gets an equal share of printerColumnWidth after reserving three
            // characters per column for the " | " separator; for example, a width of 48 with 3
            // columns gives (48 - 9) / 3 = 13 characters per column.
            int colWidth = (taxWidth- (tableStr.length*3))/tableStr.length;
            String[] posarr = new String[tableStr.length];
            Integer[] posIntarr = new Integer[tableStr.length];

            int start = 0;
            for(int i=0;i<tableStr.length;i++){
                StringBuilder pos = new StringBuilder();
                if(tableStr[i].trim().length()>colWidth){
                    String str = tableStr[i];
                    for(int n=0;n<=str.length()-1;n=n+colWidth){
                        int end = n+colWidth;
                        if(end>str.length())
                            end = str.length();
                        pos.append(str.substring(n,end));
                        pos.append("\n");
                    }
                }else{
                    pos.append(tableStr[i]);
                }
                posarr[i]= pos.toString();
                posIntarr[i] = pos.toString().length();
            }
            // The row count comes from the first cell whose wrapped text, newlines included, is
            // longest.
            Integer maxLength = Collections.max(Arrays.asList(posIntarr));
            int maxlen = Arrays.asList(posIntarr).indexOf(maxLength);
            String[] maxrow = posarr[maxlen].split("\n");
            for (int row=0;row<maxrow.length;row++) {
                int rowEnd =  colWidth + start;
                for(int j=0;j<posarr.length;j++){
                    int end = rowEnd;
                    if (end > posarr[j].length())
                        end = posarr[j].length();
                    // A cell whose text ends before this row's slice prints as blank padding, so
                    // shorter cells still keep their column aligned.
                    if (end >= start) {
                        // Removing the wrap newlines lets each row print the slice [start, start +
                        // colWidth) from the continuous text.
                        posarr[j] = posarr[j].replaceAll("\n","");
                        mByteArray.write(posarr[j].substring(start,end).getBytes());
                        int n = colWidth-(end-start);
                        if(n>0) {
                            mByteArray.write(String.format(Locale.US, "%-" + n + "s", "").getBytes());
                        }
                        mByteArray.write(" | ".getBytes());

                    }else{
                            mByteArray.write(String.format(Locale.US, "%-"+colWidth+"s", "").getBytes());
                            mByteArray.write(" | ".getBytes());

                    }
                }
                mByteArray.write("\n".getBytes());
                start = rowEnd;
            }
            // Draws count * (colWidth + 3) - 1 dashes under the table; for example, 3 columns of
            // 13 give 47.
            for(int f=1;f<(tableStr.length*colWidth+ (tableStr.length*3));f++) {//underline
                mByteArray.write("-".getBytes());
            }
        }
        mByteArray.write("\n".getBytes());
    }

    private void deductActualQuantities(DbSession dbSession, HashMap<Long, Double> amountById) {
        if (amountById != null && amountById.size() > 0) {
            // Unboxes the mapping for type 19, so that entry must exist whenever there are amounts
            // to deduct.
            long quanityFieldId = fieldSpecIdByType.get(19);
            if (preferences.getBoolean("enableLogs", false)) {
                preferences.putString("dbLoggingEnabled", "true");
            }
            for (Long formSpecId : amountById.keySet()) {
                AttributeValue quantityField = contractStore.getAttributeValue(dbSession, formSpecId, quanityFieldId);
                if (quantityField == null) {
                    continue;
                }
                EffortApplication.logToDbIfEnabled("ActualQuan", quantityField.getQuantity());

                EffortApplication.logToDbIfEnabled("QuantityDeduction", amountById.get(formSpecId) + "");
                EffortApplication.logToDbIfEnabled("QuantityFieldBeforeUpdate", quantityField.toString());

                // The new quantity is the stored quantity minus the deduction, kept to two
                // decimals; for example, "10.00" minus 2.5 stores "7.50".
                quantityField.setQuantity(String.format("%.2f", (Double.valueOf(quantityField.getQuantity()) - amountById.get(formSpecId))));
                contractStore.saveAttributeValue(quantityField, dbSession);
                EffortApplication.logToDbIfEnabled("QuantityFieldAfterUpdate", contractStore.getValue(dbSession, quantityField.getId(), quanityFieldId) + "");

                // The entity linked to the deducted stock record is marked dirty and updated in
                // the same session.
                CustomEntity customerDeductForm = customEntityDao.getCustomEntity(dbSession, formSpecId);
                if (customerDeductForm != null) {
                    customerDeductForm.setDirty(true);
                    EffortApplication.logToDbIfEnabled("MakingEntityDirty", customerDeductForm + "");
                    customEntityDao.save(customerDeductForm, dbSession, null);
                }
            }

        }
        // Logging is switched off even when nothing was deducted.
        if (preferences.getBoolean("enableLogs", false))
            preferences.putString("dbLoggingEnabled", "false");
    }

    private List<Integer> getFieldSpecIds(ColumnConfig columnConfig) {
        FormSectionValuesDb contactDao = FormSectionValuesDb.getInstance(getApplicationContext());
        Long lookupIdForCaching = null;
        // The local form id takes precedence over the edit-mode id; with neither, the result is an
        // empty list.
        if (localFormId != null){
            lookupIdForCaching = localFormId;
            return contactDao.getFieldIndexes(lookupIdForCaching,columnConfig.getTableSuffix());
        }else if (isInEditMode() && editModeId != null){
            lookupIdForCaching = editModeId;
            return contactDao.getFieldIndexes(lookupIdForCaching, columnConfig.getTableSuffix());
        }
        return new ArrayList<>();
    }

    /**
     * Checks the stock of the rows of the two predefined sub-forms.
     */
    private boolean processPredefinedFormSpecs(boolean isGR, HashMap<Long, Double> amountById, StringBuilder failedRule) {
        boolean resultStock = false;
        boolean o4resultstock = true;
        boolean o2resultstock = true;
        Long o4groupFormSpec = getIdByName("38a0f883-1745-4bd6-b306-86dae1bef92a");
        List<FormField> resultsO2 = FormField.findChildren(database, o4groupFormSpec, false);
        Long traveOAndSformSpecId = getIdByName("8edb6f12-bed4-4e8e-b9de-01985b946239");
        List<FormField> travelOS = FormField.findChildren(database, traveOAndSformSpecId, false);
        for (FormField result : resultsO2) {
            FormField valueField = FormField.findByUniqueId(database, "38a0f883-1745-4bd6-b306-86dae1bef92a", result.getInstanceIndex());
            FormField nameField = FormField.findByUniqueId(database, "d7c37c69-a228-4981-8e35-23a2bfe671bf", result.getInstanceIndex());
            FormField keyField = FormField.findByUniqueId(database, "f8ae566e-bde2-45bc-a6fc-3ae684011da8", result.getInstanceIndex());
            // Incomplete rows are skipped, and every complete row is checked so that failedRule
            // collects all failures.
            if(nameField==null || nameField.getValue()==null || valueField ==null|| valueField.getValue()==null || keyField == null || keyField.getValue() == null) {
                continue;
            }
            boolean resultStockO2 = checkStockForUnit(isGR, valueField.getValue(), nameField.getValue(), keyField.getValue(), amountById, failedRule);
            o2resultstock = o2resultstock && resultStockO2;
        }
        for (FormField result : travelOS) {
            // In the second sub-form, only rows that are visible, or that have no visibility
            // entry, are checked.
            boolean isItemVisible = fieldVisibility.containsKey(""+result.getFieldSpecId()) ? fieldVisibility.get(""+result.getFieldSpecId()) : true;
            if (isItemVisible){
                FormField valueField;
                FormField nameField;
                FormField keyField;
                    valueField = FormField.findByUniqueId(database, "8edb6f12-bed4-4e8e-b9de-01985b946239", result.getInstanceIndex());
                    nameField = FormField.findByUniqueId(database, "c3153250-f1c5-429c-85ee-9947b10d907d", result.getInstanceIndex());
                    keyField = FormField.findByUniqueId(database, "e41df8c9-9de0-4f8c-b7dd-58566af6b235", result.getInstanceIndex());
                if(nameField==null || nameField.getValue()==null || valueField ==null|| valueField.getValue()==null || keyField == null || keyField.getValue() == null) {
                    continue;
                }
                boolean resultStockTOS = checkStockForUnit(isGR, valueField.getValue(), nameField.getValue(), keyField.getValue(), amountById, failedRule);
                o4resultstock = o4resultstock && resultStockTOS;
            }
        }
        // The overall result is true only when both sub-forms pass; the false initial value is
        // always overwritten.
        resultStock = o2resultstock && o4resultstock;
        return resultStock;
    }

    /**
     * Prints a row of pipe-separated columns, using the comma-separated widths in columnSpace when they are given.
     * @param s : Column texts separated by pipe symbols
     */
    private void writePrinterColumns(boolean skipColumnLine, String columnSpace,String s, ByteArrayOutputStream mByteArray) throws IOException {
        int taxWidth = preferences.getInt("printerColumnWidth",12);
        String[] columnStr = s.split("\\|");
        StringBuilder lineStr = new StringBuilder();
        String[] parcolumn = columnSpace.split(",");
        if (!columnSpace.isEmpty()){
            // Keeps only non-blank segments before the last one and rejoins them; for example,
            // "Qty| |Rate|Amt" becomes "Qty|Rate|", which splits to two columns.
            if(skipColumnLine){
                for(int pli=0;pli<columnStr.length-1;pli++) {
                    if (columnStr[pli].trim().length() > 0) {
                        lineStr.append(columnStr[pli].trim());
                    lineStr.append("|");
                    }
                }
            }else {
                for (int pli = 0; pli < columnStr.length; pli++) {
                    columnStr[pli] = columnStr[pli].trim();
                }
            }
        }
        if(skipColumnLine)
        columnStr = lineStr.toString().split("\\|");
        int lineSpace=0;
        for(int i=0;i<parcolumn.length;i++){
            parcolumn[i]=parcolumn[i].trim();
            // Each comma-separated entry of columnSpace must parse as an integer, and their sum
            // sets the underline length.
            lineSpace = lineSpace+Integer.parseInt(parcolumn[i]);
        }
        if(columnStr.length==1){
            mByteArray.write(s.getBytes());
        }else{
            int column = columnStr.length;
            int colWidth;
            String[] posarr = new String[columnStr.length];
            Integer[] posIntarr = new Integer[columnStr.length];
            int z=0;
            for(int i=0;i<columnStr.length;i++){
                StringBuilder posbuild = new StringBuilder();
                // Blank columns, or calls without explicit widths, fall back to the even share of
                // printerColumnWidth; only non-blank columns consume an entry of parcolumn.
                if(columnSpace.isEmpty() || columnStr[i].trim().length()<=0){
                    colWidth = (taxWidth- (columnStr.length*3))/columnStr.length;
                }else{
                    colWidth = Integer.parseInt(parcolumn[z]);
                    z=z+1;
                }
                if(columnStr[i].trim().length()>colWidth){
                    String str = columnStr[i];

                    for(int n=0;n<=str.length()-1;n=n+colWidth){
                        int end = n+colWidth;
                        if(end>str.length())
                            end = str.length();
                        posbuild.append(str.substring(n,end));
                        posbuild.append("\n");
                    }
                }else{
                    posbuild.append(columnStr[i]);
                }
                posarr[i]= posbuild.toString();
                posIntarr[i] = posbuild.toString().length();
            }
            List maxcol = new ArrayList();
            for(int m=0;m<column;m++){
                maxcol.add(posarr[m].split("\\n").length);
            }
            // The number of printed rows is the largest number of wrapped lines among all columns.
            int maxcolnum= (int)Collections.max(maxcol);
            for(int row=0;row<maxcolnum;row++){
                int posCol=0;
                for(int intCol=0;intCol<columnStr.length;intCol++){
                    // Every printed column takes its width from parcolumn in order, so columnSpace
                    // needs at least as many entries as there are columns.
                    int normalCol = (Integer.parseInt(parcolumn[posCol]));
                    posCol = posCol+1;
                    int n=0+normalCol;
                    int end =  n;
                    if (end > posarr[intCol].length())
                        end= posarr[intCol].length();
                    if (end >= 0) {
                        posarr[intCol] = posarr[intCol].replaceAll("\n", "");
                        if (end > posarr[intCol].length()) {
                            end= posarr[intCol].length();
                        }
                        mByteArray.write(posarr[intCol].substring(0, end).getBytes());
                        if (!columnSpace.isEmpty()) {
                            // Drops the part just printed, so the next pass of the row loop
                            // continues with the rest of the cell.
                            posarr[intCol] = posarr[intCol].substring(end);
                        }
                        int panLine = normalCol-end;
                        if(panLine>0) {
                            mByteArray.write(String.format(Locale.US, "%-" + panLine + "s", "").getBytes());
                        }
                        if (!columnSpace.isEmpty()) {
                            mByteArray.write(" ".getBytes());
                        } else {
                            mByteArray.write(" | ".getBytes());
                        }

                    }else{
                        mByteArray.write(String.format(Locale.US, "%-"+normalCol+"s", "").getBytes());
                        if (!columnSpace.isEmpty()) {
                            mByteArray.write(" ".getBytes());
                        } else {
                            mByteArray.write(" | ".getBytes());
                        }

                    }
                }
                mByteArray.write("\n".getBytes());
            }
            // Prints lineSpace + column count dashes, which matches a row of widths plus one space
            // each; for example, widths "10,6,8" give 24 + 3 = 27.
            for(int f=1;f<(lineSpace+columnStr.length+1);f++){//underline
                mByteArray.write("-".getBytes());
            }
        }
        mByteArray.write("\n".getBytes());
    }

	private void applyQuantityDeduction
			(DbSession helper, HashMap<Long, Double> quantityDeductionMap) {

		// For the form with this key, the transfer final quantity column is used instead.
		long FINAL_QUANTITY = EffortProvider.CustomerColumns.FINAL_QUANTITY_ID;

		if (formKey.equals("0c42b130-da25-4e13-8f78-d40f5487a245")) {
			FINAL_QUANTITY =
					EffortProvider.CustomerColumns.TRANSFER_FINAL_QUANTITY_ID.longValue();
		}

		if (quantityDeductionMap != null && quantityDeductionMap
				.size() > 0) {
			if (preferences.getBoolean("enableLogs", false)) {
				preferences.putString
						("dbLoggingEnabled", "true");
			}

			for (Long localentityId : quantityDeductionMap.keySet()) {
				AttributeValue formValue = contractStore.getAttributeValue
						(helper, localentityId, FINAL_QUANTITY);

				// Entities with no stored final quantity are skipped, and their entity is not
				// marked dirty.
				if (formValue != null) {

					EffortApplication.logToDbIfEnabled("ActualQuan", formValue.getValue());
					EffortApplication.logToDbIfEnabled("QuantityDeduction", quantityDeductionMap.get(localentityId) + "");
					EffortApplication.logToDbIfEnabled("QuantityFieldBeforeUpdate", formValue + "");

					// The deduction is applied to the stored final quantity and written back with
					// two decimals. For example, "12.50" minus 3.0 becomes "9.50".
					formValue.setValue(String.format("%.2f", Double
							.valueOf
									(formValue.getValue()) - quantityDeductionMap.get(localentityId)));
					contractStore.saveAttributeValue(formValue,
							helper);
					EffortApplication.logToDbIfEnabled("QuantityFieldAfterUpdate", contractStore.getValue(helper, formValue.getId(), FINAL_QUANTITY) + "");

					CustomEntity customerTag = customEntityDao
							.getCustomEntity(helper, localentityId);
					if (customerTag != null) {
						// The entity is marked dirty and saved so that the changed quantity goes
						// out with it.
						customerTag
								.setDirty(true);
						EffortApplication.logToDbIfEnabled("MakingEntityDirty", customerTag + "");

						customEntityDao.save
								(customerTag,
										helper, null);
					}
				}
			}
		}

		// Database logging is switched back off whenever enableLogs is set, even when the map was
		// empty and logging was never switched on here.
		if (preferences.getBoolean("enableLogs", false)) {
			preferences.putString
					("dbLoggingEnabled", "false");
		}
	}

	@Override
	public void clearErrors() {
		if (fieldSpecCache != null)
			fieldSpecCache.clear();

	}

	@Override
	public boolean isSaving() {
		return isApprovalPending;
	}

	@Override
	public View createFieldView(FormField form) {
		// A field's input is the view tagged "input" inside its container. The result is null when
		// the container is not in the layout.
		View layoutForPageElementOfThisField =
				formContainer.findViewById(form.getViewId());
		if (layoutForPageElementOfThisField != null) {
			View result =
					layoutForPageElementOfThisField
							.findViewWithTag("input");
			return result;
		}
		return null;
	}

	@Override
	public Long getSelectedId() {
		return localFormId;
	}

	public void addSupplementaryItems(Long plId, List<Long> seIds, HashMap<Integer, String> fieldsFilledFromSe) {
		String crudMasterGlobalId = formStore.getCrudMasterGlobalId(formKey);
		Long ACTION_SIMPLE_INVENTORY_LOOKUP_FIELDSPECID = fieldSpecStore
				.getFieldSpecId(formSpecId,
						crudMasterGlobalId);
		// Without a lookup field spec for this form's crud master there is nothing to fill.
		if (ACTION_SIMPLE_INVENTORY_LOOKUP_FIELDSPECID == null) {
			return;
		}
		String itemsGlobalId = "";
		Long itemsId = 0L;
		// When no fields were filled, the global id stays "" and the spec id stays 0. Otherwise
		// the global id is read from key 4.
		if (fieldsFilledFromSe.size() > 0 && ACTION_SIMPLE_INVENTORY_LOOKUP_FIELDSPECID != null) {
			itemsGlobalId = fieldsFilledFromSe.get(4);
			itemsId = ACTION_SIMPLE_INVENTORY_LOOKUP_FIELDSPECID;
		}

		FormField elementRoot = FormField
						.findByViewId(database,
								FormField.findViewId
										(database,
												plId));

		List<FormField> se1Children = FormField
				.findChildren(database, getIdByName(itemsGlobalId));

		// Existing children are removed before one element is added per id, so calling this again
		// replaces the earlier items instead of appending to them.
		for (FormField se1Child : se1Children) {
			removeChildFields(se1Child);
		}
		for (int i = 0; i < seIds.size(); i++) {
			FormField.addElement(this, elementRoot.getFieldSpecId(), itemsId, null, null, null, null);
			elementRoot.setType(14);
			elementRoot.setChanged(true);
			elementRoot.setDirty(true);
			elementRoot.setValue(null);
			elementRoot.save(database);
		}

		List<Integer> activeFieldIds = new ArrayList<>();

		List<FormField> activeFormElements =
				FormField
						.findByFieldSpecId(database,
								plId, true);
		for (FormField activeFormElement : activeFormElements) {
			activeFieldIds.add(activeFormElement.getViewId());
		}
		// Comma-joined view ids of the active elements, for example "12,15,18". The value is ""
		// when none are active.
		String activeFieldIdsAsString = "";
		if (activeFieldIds.size() > 0)
			activeFieldIdsAsString = TextUtils.join(",", activeFieldIds);

		List<FormField> formElements = FormField
				.findExcluding(
						database,
						plId,
						itemsGlobalId,
						activeFieldIdsAsString);

		// The i-th lookup element gets the i-th supplementary id, so there must be at least as
		// many ids as lookup elements. Each id is passed through the controller's onActivityResult
		// with RESULT_OK, the same path a returned pick takes.
		for (int i = 0; i < formElements.size(); i++) {
			FormField outerMostElement = formElements.get(i);
			FormFieldBase elementController = FieldControllerFactory
					.create(this, this, formContainer,
							outerMostElement);
			Intent dataIntentForResult = new Intent();
			dataIntentForResult.putExtra("disableSupplementaryItem", true);
			dataIntentForResult.putExtra("localEntityId", seIds.get(i));
			elementController.onActivityResult(outerMostElement.getViewId(),
					Activity.RESULT_OK, dataIntentForResult);

		}

		validateForm();
	}

	@Override
	public String formatValue(String previousName, String recipientValue) {
		String cacheKey = recipientValue + "_" + previousName;

		// Results are memoized for the life of the activity under "value_name". Because
		// containsKey is checked, a null result is also cached and returned without calling the
		// store again.
		if (!fieldValueStrCache.containsKey(cacheKey)) {
			String formattedValue = contractStore.getFieldValue(previousName, recipientValue);
			fieldValueStrCache.put(cacheKey, formattedValue);
		}

		return fieldValueStrCache.get(cacheKey);
	}

	public void addSupplementaryEntries(Long plId, List<Long> seIds) {
		Long entitySpecId = EffortProvider.CustomerColumns.SUPPLEMENTARY_ENTITY_SPEC_ID;
		String crudMasterGlobalId = "";
		// Each known form key maps to its own crud master id, and the last one also uses the
		// alternate entity spec. Any other form keeps "" and the default spec.
		if (formKey.equals("26cd8927-42b0-4389-8ee2-51536dd43cb8")) {
			crudMasterGlobalId = "030139c8-ec45-49d1-991d-17ec4ada51db";
		} else if (formKey.equals("0c42b130-da25-4e13-8f78-d40f5487a245")) {
			crudMasterGlobalId = "21122eb2-8f55-4167-bf2d-d50596e05354";
		} else if (formKey
				.equals("44c07860-1872-400b-86f2-d5486e7a3bf2")) {
			crudMasterGlobalId = "cad41e73-3709-431d-8785-cab7f6b0c9ee";
			entitySpecId = EffortProvider.CustomerColumns.ALTERNATE_SUPPLEMENTARY_ENTITY_SPEC_ID;
		}

		FormField alElement = FormField
						.findByViewId(database,
								FormField.findViewId
										(database, plId));

		List<FormField> se1Children = FormField
				.findChildren(database, getIdByName(crudMasterGlobalId));

		for (FormField se1Child : se1Children) {
			removeChildFields(se1Child);
		}
		for (int i = 0; i < seIds.size(); i++) {
			FormField.addElement(this, alElement.getFieldSpecId(), entitySpecId, null, null, null, null);
			alElement.setType(14);
			alElement.setChanged(true);
			alElement.setDirty(true);
			alElement.setValue(null);
			alElement.save(database);
		}

		List<Integer> activeFieldIds = new ArrayList<>();

		List<FormField> activeFormElements =
				FormField
						.findByFieldSpecId(database,
								plId, true);
		for (FormField activeFormElement : activeFormElements) {
			activeFieldIds.add(activeFormElement.getViewId());
		}
		String activeFieldIdsAsString = "";
		if (activeFieldIds.size() > 0)
			activeFieldIdsAsString = TextUtils.join(",", activeFieldIds);

		List<FormField> activeLookupEntity = FormField
				.findExcluding(
						database,
						plId,
						crudMasterGlobalId,
						activeFieldIdsAsString);

		// As with the items, the i-th active lookup element is filled from the i-th id.
		for (int i = 0; i < activeLookupEntity.size(); i++) {
			FormField outerMostElement = activeLookupEntity.get(i);
			FormFieldBase elementController = FieldControllerFactory
					.create(this, this, formContainer,
							outerMostElement);
			Intent dataIntentForResult = new Intent();
			dataIntentForResult.putExtra("disableSupplementaryItem", true);
			dataIntentForResult.putExtra("localEntityId", seIds.get(i));
			elementController.onActivityResult(outerMostElement.getViewId(),
					Activity.RESULT_OK, dataIntentForResult);

		}

		validateForm();
	}

	void approveForm(String comment) {

		WorkflowStatusStore repo = WorkflowStatusStore.getInstance(getApplicationContext());
		ApprovalRecord2 record = repo.getApproval(localFormId);
		// Status 1 goes with the approval message. The record is saved dirty with sync status 0,
		// and a sync is requested before the screen closes.
		record.setStatus(1L);
		record.setStatusMessage("Your Approval is Recorded." + " Waiting for sync to confirm.");
		record.setSyncStatus(0L);
		record.setDirty(true);
		record.setRemarks(comment);
		repo.saveApproval(record, null);
		// The form closes: background sync is paused no longer, or this sync would be skipped.
		SyncService.syncEnabled = true;
		AppUtils.requestSync(getApplicationContext(), "ApproveFormInAdvFormAct");
		finish();
	}

	@Override
	public String buildLookupUrl(
			String prevValue,
			String mailCharacterSet,
			Integer encryption,
			Integer fieldSpecId,
			String senderIdentity
	) {
		String cacheKey = mailCharacterSet + "_" + encryption + "_" + prevValue + "_" + fieldSpecId + "_" + senderIdentity;

		// The cache is keyed on all five arguments, so a repeated call does not reach the store. A
		// null result is cached too.
		if (!formulaCache.containsKey(cacheKey)) {
			String transformedValue = formFieldStore.getLookupValue(
					prevValue,
					mailCharacterSet,
					encryption,
					fieldSpecId,
					senderIdentity
			);
			formulaCache.put(cacheKey, transformedValue);
		}

		return formulaCache.get(cacheKey);
	}

	@Override
	public Drawable getIconDrawable() {
		return getResources().getDrawable(
				R.drawable.ic_content_remove_inverse);
	}

	@Override
	public long insertRecord(ColumnConfig v1) {
		long resultColumnsId = Long.parseLong(v1.getId());
		return resultColumnsId;
	}

	@Override
	public ArrayList<FilterCriteria> getFieldsFor(FormField element) {
		FormFilterDao filterDao = FormFilterDao.getInstance(getApplicationContext());
		// 1 filters a form field, 2 a table column
		int filterType = element.getInstanceIndex() == null ? 1 : 2;
		ArrayList<FilterCriteria> filterCriteriaList =
				filterDao.findCriteria(formSpecId, element.getFieldSpecId(), filterType);

		if (filterCriteriaList != null) {
			for (FilterCriteria filterCriteria : filterCriteriaList) {
				if (TextUtils.isEmpty(filterCriteria.getFieldIdentifier())) {
					continue;
				}
				FormField targetFormElement = FormField.findByIdentifier(
						database, filterCriteria.getFieldIdentifier(), element.getInstanceIndex());
				// A filter whose target field is not on the form has its label cleared. A filter
				// with an empty identifier keeps the label it had.
				if (targetFormElement == null) {
					filterCriteria.setValue(null);
					continue;
				}
				String labelValue = null;
				// Types 3, 4, 11 and 19 use the display value. Types 7, 15 and 14 look the stored
				// id up by name. Appending "" turns a null name into the text "null".
				switch (targetFormElement.getType()) {
					case 3:
					case 4:
					case 11:
					case 19:
						labelValue = targetFormElement.getDisplayValue();
						break;
					case 7:
						if (!TextUtils.isEmpty(targetFormElement.getValue())) {
							labelValue = CustomerRepository.getInstance(getApplicationContext())
									.getCustomerName(Long.parseLong(targetFormElement.getValue())) + "";
						}
						break;
					case 15:
						if (!TextUtils.isEmpty(targetFormElement.getValue())) {
							labelValue = EmployeeRepository.getInstance(getApplicationContext())
									.getEmployeeName(Long.parseLong(targetFormElement.getValue())) + "";
						}
						break;
					case 14:
						if (!TextUtils.isEmpty(targetFormElement.getValue())) {
							labelValue = CustomEntityDao.getInstance(getApplicationContext())
									.getCustomEntityName(Long.parseLong(targetFormElement.getValue())) + "";
						}
						break;
					case 25:
						FieldSpecStore repo =
								FieldSpecStore.getInstance(getApplicationContext());
						FieldSpec targetField = repo
								.getFieldSpec(filterCriteria.getTargetFieldId());
						FieldSpec targetValueFieldInstance =
								repo.getFieldSpec(filterCriteria.getValueFieldId());
						FieldSpec targetValueFieldInstance2 =
								FieldSpecStore.getInstance(getApplicationContext())
										.getFieldSpec(filterCriteria.getValueFieldId());
						// A name is looked up only when the target field and the value column are
						// both type 25. Otherwise the raw value is used.
						if (!TextUtils.isEmpty(targetFormElement.getValue())
								&& targetField.getType().intValue() == 25
								&& ((targetValueFieldInstance != null
								&& targetValueFieldInstance
								.getType().intValue() == 25)
								|| (targetValueFieldInstance2 != null
								&& targetValueFieldInstance2
								.getType().intValue() == 25))) {
							labelValue = FormRepository
									.getInstance(getApplicationContext()).getFormName(Long.valueOf(
											Long.parseLong(targetFormElement.getValue()))) + "";
						} else {
							labelValue = targetFormElement.getValue();
						}
						break;
					default:
						labelValue = targetFormElement.getValue();
						break;
				}
				filterCriteria.setValue(labelValue);
			}
		}

		return filterCriteriaList;
	}

	/**
	 * Replaces every {@code <identifier>} in the template with the value of the form element
	 * that has that identifier.
	 */
	public String fillPlaceholders(String template, String printerName,
								   EmployeeRepository dateTimeFormatter, CustomEntityDao entityLookup) {
		for (FormField element : FormField.findAll(database)) {
			if (!TextUtils.isEmpty(element.getIdentifier())) {
				String value = element.getValue();
				// Type 15 and type 14 show the resolved name of the stored id. Type 19 is reparsed
				// and shown in the app's date-time format.
				if (element.getType().intValue() == 15) {
					if (!TextUtils.isEmpty(element.getValue())) {
						value = dateTimeFormatter.getEmployeeName(Long.parseLong(element.getValue()));
					}
				} else if (element.getType().intValue() == 14) {
					if (!TextUtils.isEmpty(element.getValue())) {
						value = entityLookup.getCustomEntityName(Long.parseLong(element.getValue()));
					}
				} else if (element.getType().intValue() == 19 && !TextUtils.isEmpty(element.getDisplayValue())) {
					value = AppUtils.getDateTimeFormat(context).format(DateUtils2.parseDateTime(element.getDisplayValue()));
				}
				// A null value becomes "", and the number prefix is not added to it. Number fields
				// of type 2 and 16 get "{number}," in front unless the printer name matches the
				// literal. For example, "<F1>" with value "40" becomes "{number},40".
				if (value == null) {
					value = "";
				} else if ((element.getType().intValue() == 2 || element.getType().intValue() == 16)
						&& !"Rongta".equalsIgnoreCase(printerName)) {
					value = "{number}," + value;
				}
				template = template.replace("<" + element.getIdentifier() + ">", value);
			}
		}
		return template;
	}

	@Override
	public void notifyFormChanged() {
		List<FormField> elementList =
				FormField
						.findFields(database);
		for (FormField element : elementList) {
			FormFieldBase2 fieldController = FieldViewHandler.create
					(this, this, element);
			View view = createFieldView(element);
			// Only fields whose view is on screen and reports a change are refreshed.
			if (view != null && fieldController.refreshView(view)) {
				evaluateDependents(element);
			}
		}
	}

	@Override
	public void onTabUnselected(TabLayout.Tab v1) {
		// Hides the soft keyboard for whichever view in the form has focus before the navigation
		// buttons are updated.
		View view = findViewById(R
				.id.formLinearLayout).findFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService
					(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		updateNavigationButtons();
	}

	@Override
	public void setViewEnabled(View view, boolean senderActive) {
		if (view == null) return;
		view.setEnabled(senderActive);
	}

	void resubmitForm(String comment, boolean startNewResubmitForm) {

		WorkflowStatusStore repo = WorkflowStatusStore.getInstance(getApplicationContext());
		ApprovalRecord2 record = repo.getApproval(localFormId);
		// Status 2 goes with resubmission. When asked, the same intent is started again after
		// finishing.
		record.setStatus(2L);
		record.setStatusMessage("Your Resubmission is Recorded." + " Waiting " +
				"for sync to confirm.");
		record.setSyncStatus(0L);
		record.setDirty(true);
		record.setRemarks(comment);
		repo.saveApproval(record, null);
		// The form closes: background sync is paused no longer, or this sync would be skipped.
		SyncService.syncEnabled = true;
		AppUtils.requestSync(getApplicationContext(), "ResubmitFormInAdvFormAct");
		if (startNewResubmitForm) {
			Intent resubmitIntent = getIntent();
			finish();
			startActivity(resubmitIntent);
		} else
			finish();
	}

	@Override
	public void updateRecord(long formDataColumnsId, ColumnConfig column) {
		if (fieldSpecCache == null) {
			fieldSpecCache = new ConcurrentHashMap<>();
		}
		fieldSpecCache.put(formDataColumnsId, column);
	}

	void rejectForm(String comment) {

		WorkflowStatusStore repo = WorkflowStatusStore.getInstance(getApplicationContext());
		ApprovalRecord2 record = repo.getApproval(localFormId);
		// Status -1 goes with rejection, saved and synced the same way as an approval.
		record.setStatus(-1L);
		record.setStatusMessage("Your Rejection is Recorded." + " Waiting " + "for " + "sync to confirm.");
		record.setSyncStatus(0L);
		record.setDirty(true);
		record.setRemarks(comment);
		repo.saveApproval(record, null);
		// The form closes: background sync is paused no longer, or this sync would be skipped.
		SyncService.syncEnabled = true;
		AppUtils.requestSync(getApplicationContext(), "RejectFormInAdvFormAct");
		finish();
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public ColumnConfig loadRecord(long t) {
		// Returns null until updateRecord has created the cache. refreshForm empties it again.
		if (fieldSpecCache == null) {
			return null;
		}
		return fieldSpecCache.get(t);
	}

	@Override
	public void bindElement(long t, FieldSpec fieldInstance) {
		if (fieldInstanceCache == null) {
			fieldInstanceCache = new ConcurrentHashMap<>();
		}
		fieldInstanceCache.put(t, fieldInstance);
	}

	@Override
	public String getTitleText() {
		return actionLabel;
	}

	@Override
	public long saveRecord(ColumnConfig v1) {
		FieldSpecStore alertDaoHelper = FieldSpecStore.getInstance(getApplicationContext());
		// The local id is resolved with type 14.
		long localentityId = alertDaoHelper.getFieldId(
				v1.getSpecId(),
				14,
				v1.getId()
		);
		return localentityId;
	}

	void cancelForm(String comment) {

		WorkflowStatusStore repo = WorkflowStatusStore.getInstance(getApplicationContext());
		ApprovalRecord2 record = repo.getApproval(localFormId);
		// Status 3 goes with cancellation, saved and synced the same way as an approval.
		record.setStatus(3L);
		record.setStatusMessage("Your Cancellation is Recorded." + " Waiting " + "for sync to confirm.");
		record.setSyncStatus(0L);
		record.setDirty(true);
		record.setRemarks(comment);
		repo.saveApproval(record, null);
		// The form closes: background sync is paused no longer, or this sync would be skipped.
		SyncService.syncEnabled = true;
		AppUtils.requestSync(getApplicationContext(), "CancelFormInAdvFormAct");
		finish();
	}

	@Override
	public void refreshFields() {
		// Nothing is drawn until the form data has been fetched.
		if (!fetchFormDataFinished) {
			Log.w("AdvancedFormActivity", "showData before mFetchFormDataFinished");
			return;
		}
		List<FormField> pageElements = FormField
				.findSections(database);
		// A form without sections is one page: the form element itself.
		if (pageElements.isEmpty()) {
			pageElements.add(FormField.findByViewId(database, 201));
		}
		pageCount = pageElements.size();
		for (FormField outerMostElementTraverser : pageElements) {
			LinearLayout pageLayout = (LinearLayout) formContainer
					.findViewById(outerMostElementTraverser.getViewId());
			// Page layouts are reused by view id, so calling this again does not add duplicate
			// pages.
			if (pageLayout == null) {
				pageLayout = new LinearLayout(this);
				pageLayout.setOrientation(LinearLayout.VERTICAL);
				pageLayout.setId(outerMostElementTraverser.getViewId());
				outerMostElementTraverser.setViewTag(pageLayout, "page");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					if (!cardViewStyle) {
						// 2 is LinearLayout.SHOW_DIVIDER_MIDDLE. Dividers are only drawn outside
						// the card view style.
						pageLayout.setShowDividers(2);
						pageLayout.setDividerDrawable(getCheckIcon());
					}
				}
				formContainer.addView(pageLayout);
			}
			renderFieldsInto(outerMostElementTraverser, pageLayout);
			// With more than one page, only the page whose id matches the selected tab's section
			// stays visible.
			if (pageElements.size() > 1) {
				TabLayout tabLayout = findViewById(
						R.id.tabs);
				FormSection formSection = (FormSection) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
				if (
						outerMostElementTraverser.getPageId() == formSection.getPageId()) {
					pageLayout.setVisibility(View.VISIBLE);
				} else {
					pageLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void showFieldError(FormField formElement) {
		FormField dependOnElement;
		FieldRuleStore preferenceReader = FieldRuleStore.getInstance(getApplicationContext());
		List<FieldRule> fieldRuleList;
		// Spec type 2 looks up rules by spec id. Every other type looks them up by field spec id.
		if (formElement
				.getEntityType() == 2) {
			fieldRuleList = preferenceReader
					.getRules(formSpecId, formElement.getFieldSpecId(),
							formElement.getEntityType());
		} else {
			fieldRuleList =
					preferenceReader
							.getRules(formSpecId,
									formElement.getFieldSpecId(),
									formElement.getEntityType());
		}
		if (fieldRuleList == null) return;
		// Condition 0 joins the rules with OR, any other value with AND
		boolean validData = (fieldRuleList
				.get(0).getJoinType().intValue() == 0) ? false :
				true;
		for (FieldRule rule : fieldRuleList) {
			String dependOnFieldName = rule.getFieldKey();
			// Identifiers starting with "F" are looked up with no row. Any other identifier is
			// looked up in the same row as this element.
			if (dependOnFieldName.startsWith("F")) {
				dependOnElement = FormField
						.findByIdentifier(database,
								dependOnFieldName, null);
			} else {
				dependOnElement = FormField
						.findByIdentifier(database,
								dependOnFieldName,
								formElement.getInstanceIndex());
			}
			// A rule is skipped, leaving the result as it was, when its dependency element is
			// missing or is hidden while the rule requires it to be visible.
			if (dependOnElement != null && !(rule.isVisibilityRequired() && !dependOnElement
					.isVisible(this))) {
				boolean criteriaMatched = evaluateRule(dependOnElement, rule, null);
				if (rule.getJoinType().intValue() == 0) {
					if (!validData) {
						if (criteriaMatched) {
							validData = true;
						}
					} else {
						validData = true;
					}
				} else {
					if (validData) {
						if (criteriaMatched) {
							validData = true;
						} else {
							validData = false;
						}
					} else {
						validData = false;
					}
				}
			}
		}
		// Flag 2 hides the element and flag 1 makes it read-only when the rules fail. Flag 3 makes
		// it mandatory when they pass. The element is saved even if no flag applies.
		if (AppUtils.hasFlag(formElement.getFlags(), 2)) {
			formElement.setHidden(!validData);
		}
		if (AppUtils.hasFlag(formElement.getFlags(), 1)) {
			formElement.setReadOnly(!validData);
		}
		if (AppUtils.hasFlag(formElement.getFlags(), 3)) {
			formElement.setRequired(validData);
		}
		formElement.save(database);
	}

	public void editForm() {
		launchEditForm(getIntent());
	}

	public void launchEditForm(Intent returnIntent2) {
		returnIntent2.putExtra("mode", FormHost.FormMode.EDIT);
		returnIntent2.putExtra("is_from_Approval", isFromApproval);
		Long loadedFormSpecId = returnIntent2.getLongExtra("formSpecId", 0);
		if (loadedFormSpecId != null) {
			loadedFormSpecId = formSpecRepository.getLatestFormSpecId(loadedFormSpecId);
			returnIntent2.putExtra("formSpecId", loadedFormSpecId);
		}
		// An action form hands result code 1 and its ids back to the caller to relaunch. Any other
		// form restarts this activity in edit mode from the same intent.
		boolean needToLaunchFormAgainWithEditAction = returnIntent2
				.hasExtra("action_mode") && (FormHost.FormType) returnIntent2.
				getSerializableExtra("action_mode") == FormHost.FormType.OPEN_ACTION_FORM;
		if (needToLaunchFormAgainWithEditAction) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("NeedToLaunchFormAgainWithEditAction", true);
			returnIntent.putExtra("formSpecId", loadedFormSpecId);
			returnIntent.putExtra("localWorkId", localWorkId);
			returnIntent.putExtra("action_spec_id", actionSpecId);
			returnIntent.putExtra("localFormId", localFormId);
			setResult(1, returnIntent);
			finish();
		} else {
			if (localFormId != null) {
				returnIntent2.putExtra("localFormId", localFormId);
			}
			returnIntent2.putExtra("action_mode", FormHost.FormType.EDIT_FORM);
			finish();
			startActivity(returnIntent2);
		}
	}

	@Override
	public Long getCustomerId() {
		return localEntityId;
	}

	@Override
	public void validateForm() {
		// Changed fields are checked only in edit mode. Loading runs in every mode.
		if (isInEditMode()) {
			notifyFormChanged();
		}
		showLoadingThenLoad();
	}

	@Override
	public Drawable getErrorIcon() {
		return getResources().getDrawable(R.drawable.horizontal);
	}

    @Override
    public void focusField(FormField f) {
        // Sets the flag true as soon as any dependency record of this form refers to the field's
        // unique id in either store. When records exist but none match, the flag is left
        // unchanged.
        boolean hasDependencies = formSpecRepository.hasDependencies(formSpecId);
        if(hasDependencies){
            List<Attachment> recordList = AttachmentStore.getInstance(getApplicationContext()).getByFormUniqueId(formKey);
            if (recordList == null){
                f.setHasDependencies(false);
            } else {
                String key=f.getSpec(this).getUniqueId();
                AttachmentStore customerStore=AttachmentStore.getInstance(getApplicationContext());
                AttachmentStore attachmentStore=AttachmentStore.getInstance(getApplicationContext());
                for (Attachment attachment: recordList){
                    List<RequestParam> customerRecords=customerStore.findHeadersByField(attachment.getSpecUniqueId(),key);
                    if (customerRecords.size()>0){
                        f.setHasDependencies(true);
                        return;
                    }
                    List<RequestParam> urlParams=
                            attachmentStore.findByField(attachment.getSpecUniqueId(),key);
                    if (urlParams.size()>0){
                        f.setHasDependencies(true);
                        return;
                    }

                }
            }
        }else{
            f.setHasDependencies(false);
        }

    }

    @Override
    public FollowUpJob getFormState() {
        return editContext;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        validateForm();
        updateNavigationButtons();
    }

    @Override
    public boolean matchesValue(String key, String value) {
        // The cache key is only the key, so the first value passed for a key decides the answer
        // for every later value. The result is true only if the store has the field and the value
        // equals "Discount Filter", ignoring case.
        if(!flagLookup.containsKey(key)){
            Boolean retValue = formFieldStore.hasTrigger(key,value) && value.equalsIgnoreCase("Discount Filter");
            flagLookup.put(key,retValue);
        }
        return flagLookup.get(key);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        updateNavigationButtons();
    }

    public void resetWarningCounters() {
        // warningMessage must be non-null. These counters are static and shared by every instance.
        warningMessage.delete(0, warningMessage.length());
        activeFormCount = 0;
        blockingWarningCount = 0;
    }

    @Override
    public boolean applyFieldValue(FormField callback, Boolean key) {
        String fieldKey = ""+callback.getId();
        if(!fieldVisibility.containsKey(fieldKey)){
            fieldVisibility.put(fieldKey,key);
        }
        // The net effect is that the map holds the last value passed and returns it. A null key
        // would be stored, then fail when unboxed on return.
        if(fieldVisibility.containsKey(fieldKey) && fieldVisibility.get(fieldKey)!=key){
            fieldVisibility.put(fieldKey,key);
        }
        return fieldVisibility.get(fieldKey);
    }

    @Override
    public Drawable getHighlightDrawable() {
        return getResources().getDrawable(R.drawable.ic_action_refresh);
    }

    @Override
    public int getRequestCode() {
        // Unboxes jobStateId, so it must be set before this is called.
        return jobStateId;
    }

    @Override
    public void hideField(FormField f) {
        // Only visible fields are processed. Each dependency record that refers to the field runs
        // its task once, or once per instance of its section.
        if (! f.isVisible()) return;
        List<Attachment> recordList = AttachmentStore.getInstance(getApplicationContext()).getByFormUniqueId(formKey);
        String key=f.getSpec(this).getUniqueId();
        for (Attachment attachmentRecord: recordList){
            List<RequestParam> recordList1=
                    AttachmentStore.getInstance(getApplicationContext()).findHeadersByField(attachmentRecord.getSpecUniqueId(),key);
            List<RequestParam> recordList2=
                    AttachmentStore.getInstance(getApplicationContext()).findByField(attachmentRecord.getSpecUniqueId(),key);
            if (recordList1.isEmpty() && recordList2.isEmpty()) continue;
            // A section spec id of zero or less means the record is form-level, so the task runs
            // with a null instance id.
            if (attachmentRecord.getSectionSpecId() <= 0){
                runFieldTask(attachmentRecord,null,f);
                continue;
            }
            List<FormField> entities
                    =FormField.findInstances(database,attachmentRecord.getSectionSpecId(),false);
            for (FormField fe: entities) {
                runFieldTask(attachmentRecord, fe.getInstanceIndex(),f);
            }
        }
    }

    void recordFollowUpAndFinish() {
        // Ensures a link row exists between the follow-up work and this form. An existing row is
        // saved unchanged, and a new one is marked linked and dirty. The activity finishes whether
        // or not a work is set.
        if (work != null) {
            WorkFormLinkDao formSettings = WorkFormLinkDao.getInstance(getApplicationContext());
            WorkFormLink entityAction = formSettings.find(work.getLocalId(), localFormId);
            if(entityAction == null) {
                entityAction = new WorkFormLink();
                entityAction.setLocalFormId(localFormId);
                entityAction.setWorkId(work.getLocalId());
                entityAction.setLinked(true);
                entityAction.setDirty(true);
            }
            formSettings.save(entityAction);
        }
        finish();
    }

    @Override
    public boolean canSubmit() {
        // True only when background transfer is on, the network is available and either store has
        // pending transfers for this form. The Wi-Fi state is passed to both stores.
        FormFilesDb source = FormFilesDb.getInstance(getApplicationContext());
        FormFilesDb destination = FormFilesDb.getInstance(getApplicationContext());
        boolean networkStatus = AppUtils.isOnWifi(getApplicationContext());
        boolean readyToSubmit = AppUtils.isBackgroundTransferEnabled(getApplicationContext())
                && AppUtils.isNetworkAvailable(getApplicationContext())
                && (source.hasPendingTransfers(getApplicationContext(), localFormId,networkStatus)
                        || destination.hasPendingTransfers(getApplicationContext(),localFormId,networkStatus));
        if(readyToSubmit){
            // The service is found by this literal name. If it is not running, it is started and
            // submission still counts as ready.
            boolean serviceRunning= AppUtils.isServiceRunning(getApplicationContext(),"BackgroundFileTransferService");
            if(serviceRunning){
                return true;
            } else {
                Intent serviceIntent = new Intent(getApplicationContext(), BackgroundFileTransferService.class);
                BackgroundFileTransferService.start(getApplicationContext(), serviceIntent);
                return true;
            }

        } else {
            return false;
        }
    }

    @Override
    public void showDialog(Dialog dlg) {
        // Removes the dialog from openDialogs and does not display it. It does nothing until the
        // list exists.
        if(openDialogs==null){
            return;
        }
        openDialogs.remove(dlg);
    }

    @Override
    public void setupButton(Button button) {
        if(button != null){
            button.setTextColor(getResources().getColor(R.color.white));
        }

        // The colour is set only on a non-null button, but styleButton is called in both cases.
        styleButton(button);
    }

    /** Gives a button the app's primary colour; a null button is left alone. */
    private void styleButton(Button button) {
        if (button != null) {
            button.setBackgroundColor(getPrimaryColor());
        }
    }

    /**
     * Only the first element the set's iterator yields is checked, and for an unordered set which
     * one that is is unspecified. For example, {"b"} with "x<b>" gives true. An empty set gives
     * false.
     */
    public boolean containsFirstTag(String str, Set<String> tagSet) {
        Iterator iterator = tagSet.iterator();
        if (!iterator.hasNext()) return false;
        String tag = "<" + (String) iterator.next() + ">";
        return str.contains(tag);
    }

    @Override
    public String getFormName() {
        // Returns formKey, not formName.
        return  formKey;
    }

    @Override
    public long getFormId() {
        return formSpecId;
    }

    @Override
    public Long getEntityId() {
        return jobId;
    }

    @Override
    public long lookupRowId(long key, String keyword, long queryId) {
        // The cache key leaves out queryId, so the first call for a key and keyword pair decides
        // whether the local or the remote entry is used.
        String fieldKey = key+"_"+keyword;
        if(!fieldIdMap.containsKey(fieldKey)){
            FieldSpecStore instance= FieldSpecStore.getInstance(getApplicationContext());
            FieldSpec alertRecord=
                    (FieldSpecStore.getInstance(getApplicationContext()).isSectionSpec(queryId,key)) ?
                            instance.getSectionFieldSpec(key, keyword) :
                            instance.getFieldSpec(key, keyword);
            fieldIdMap.put(fieldKey,alertRecord.getId());
        }
        return fieldIdMap.get(fieldKey);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Swipes are intercepted only with more than one page. A consumed swipe never reaches the
        // child views.
        if (pageCount > 1 && swipeDetector.onTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public FieldSpec findElement(long entityId, String entityType) {
        String itemKey = ""+entityId+"_"+entityType;
        // containsKey is checked rather than the value, so a null result is also cached and not
        // queried again.
        if(!itemLookup.containsKey(itemKey)){
            FieldSpec itemCode = FieldSpecStore.getInstance(getApplicationContext()).getFieldSpec(entityId, entityType);
            itemLookup.put(itemKey,itemCode);
        }
        return itemLookup.get(itemKey);
    }

    @Override
    public Long getLastSelectedId() {
        return customerId2;
    }

    public HashMap<Integer,HashMap<String,String>> cacheFieldValues(FormField formEntity,
                                                                    HashMap<Integer,HashMap<String,String>> values) {
        // Replaces any earlier map for the same form id and returns the map just stored.
        fieldValuesByForm.put(formEntity.getViewId(),values);
        return fieldValuesByForm.get(formEntity.getViewId());
    }

    @Override
    public String getLabel(String key, String elementType) {
        String label = elementType+"_"+key;
        // Cached per element type and key, null results included.
        if(!keyMap.containsKey(label)){
            String labelValue = contractStore.getValue(key,elementType);
            keyMap.put(label,labelValue);
        }
        return keyMap.get(label);
    }

   @Override
   public void putValue(long elementType, String recordId, Object attributeId) {
       if(formCache==null){
           formCache = new ConcurrentHashMap<String, Object>();
       }
       // For example elementType 7 and recordId "abc" give key "7_abc". ConcurrentHashMap rejects
       // null values, so a null attributeId throws.
       formCache.put(String.format("%d_%s", elementType, recordId), attributeId);
   }

    public void evaluateDependents(FormField formEntity) {
        // The "evaluate" preference is set before any form is re-rendered. The work runs in two
        // passes. The first covers linked forms, forms of the same spec and the entity itself,
        // which is added last. The second covers forms found by spec in the first pass; forms
        // found in the second pass are not processed again.
        preferences.putString("evaluate","true");
        List<FormField> list6 = getFormsBySpec(formEntity);
        List<FormField> list5 = getLinkedForms(formEntity);
        List<FormField> list8=new ArrayList<FormField>();
        List<FormField> list10 = new ArrayList<FormField>();
        list5.addAll(list6);
        list5.add(formEntity);
        for (FormField entity:list5){
            getLinkedForms(entity);
            renderForms(entity);
            renderSectionFields(entity);
            loadChildForms(entity);
            renderChildFields(entity);
            hideField(entity);
            list10.addAll(getFormsBySpec(entity));
        }

        // second pass over the forms found by the first one
        for (FormField dependent:list10){
            getLinkedForms(dependent);
            renderForms(dependent);
            renderSectionFields(dependent);
            loadChildForms(dependent);
            renderChildFields(dependent);
            hideField(dependent);
            getFormsBySpec(dependent);
        }
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public boolean isInEditMode() {
        return formMode == FormMode.EDIT;
    }

    @Override
    public void linkElement(FieldSpec fieldSpec, FormField formEntity, FormHost activity) {
        // Only fields of type 14, in edit mode, when filling a form for entities. The extras
        // default to 0, so a missing spec extra matches only a reference spec id of 0.
        if (activity.isInEditMode() && fieldSpec.getType() == 14 && actionMode == FormType.FILL_FORM_FOR_ENTITIES) {
            Long specId = Long.valueOf(fieldSpec.getReferenceSpecId());
            long entitySpecId = getIntent().getLongExtra("entity_spec_id_for_form_fill_from_entities", 0);
            if (specId == entitySpecId) {
                long entityId = getIntent().getLongExtra("entity_id_for_form_fill_from_entities", 0);
                formEntity.setValue(String.valueOf(entityId));
            }
        }
    }

    @Override
    public Long getIdByName(String filter) {
        // A null id is cached as well, so an unknown unique id is looked up only once.
        if(!lookupIds.containsKey(filter)){
            Long idValue = FieldSpecStore.getInstance(getApplicationContext()).getFieldSpecId(filter);
            lookupIds.put(filter,idValue);
        }
        return lookupIds.get(filter);
    }

    @Override
    public Attribute findValue(long entityId, String entityType) {
        String key = ""+entityId+"_"+entityType;
        // Same memo pattern as findElement, keyed by entity id and type.
        if (!priceLookup.containsKey(key)){
            Attribute subrecord = AttributeDao.getInstance(getApplicationContext()).find(entityId,entityType);
            priceLookup.put(key,subrecord);
        }
        return priceLookup.get(key);
    }

    @Override
    public String buildFilter(String conditionKey, String conditionType, Integer minValue, Integer maxValue) {
        // Key order is type, min, key, max. For example "A", 1, "k", 5 gives "A_1_k_5", and null
        // bounds appear as "null".
        String criteriaKey = conditionType+"_"+minValue+"_"+conditionKey+"_"+maxValue;
        if(!valueMap.containsKey(criteriaKey)){
            String criteriaValue = formFieldStore.getTriggerField(conditionKey, conditionType, minValue, maxValue);
            valueMap.put(criteriaKey,criteriaValue);
        }
        return valueMap.get(criteriaKey);
    }

    /**
     * Codes 1 approve, -1 reject, 2 resubmit only when stock is sufficient, and 3 cancel. Any
     * other code does nothing.
     */
    void showRemarksDialog(final long actionCode, final boolean allowResubmit) {
        final EditText remarksInput = new EditText(this);
        AppUtils.applyTextFilters(remarksInput, getApplicationContext());
        AlertDialog.Builder remarksDialog = new AlertDialog.Builder(this)
            .setTitle("Remarks")
            .setMessage(R.string.workflow_remarks_label)
            .setView(remarksInput)
            .setPositiveButton(R.string.workflow_remarks_submit_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String remarks = remarksInput.getText().toString();
                    if(actionCode == 1) {
                        approveForm(remarks);
                    }  else if(actionCode == -1) {
                        rejectForm(remarks);
                    }  else if(actionCode == 2 ) {
                        if(isListStockValid()) {
                            resubmitForm(remarks, allowResubmit);
                        }
                    } else if(actionCode == 3) {
                        cancelForm(remarks);
                    }

                }
            }).setNegativeButton(R.string.workflow_remarks_cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
        AlertDialog dialog = remarksDialog.create();
        // Touching outside does not dismiss the dialog, so typed remarks are not lost that way.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public ChildEntry getFormSpec(long fieldSpecId) {
        // Returns null until the cache is created.
        if(childEntryCache == null){
            return null;
        }
        return childEntryCache.get(fieldSpecId);
    }

    @Override
    public Drawable getDividerDrawable() {
        return getResources().getDrawable(R.drawable.summary1);
    }

    @Override
    public Drawable getCheckIcon() {
        return getResources().getDrawable(R.drawable.divider);
    }

    @Override
    public void setMode(int formId) {
        // The controller is built before dependents are re-evaluated. The state is then applied
        // without errors, groups are refreshed and the form reloads.
        FormFieldBase setup = FieldControllerFactory.create(this, this, formContainer,
                FormField.findByViewId(database,formId));
        evaluateDependents(FormField.findByViewId(database,formId));
        ValidationState validationState = new ValidationState();
        validationState.setShowErrors(false);
        validationState.setEvaluated(true);
        setup.apply(validationState);
        refreshGroupFields();
        showLoadingThenLoad();
    }

    /**
     * The request code doubles as a form entity id: it picks the field to refocus here, and any
     * code above 201 not handled below is treated as a field's own request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        FieldSpecStore alertStore = FieldSpecStore.getInstance(getApplicationContext());
        FormField formEntity = FormField.findByViewId(database,requestCode);
        FieldSpec fieldSpec = null;
        if (formEntity != null) {
            fieldSpec = alertStore.getFieldSpec(formEntity.getFieldSpecId());
        }
        // step back to the nearest preceding field of type 1, 2 or 16 and focus it
        int focusId = requestCode;
        // Walks back one entity id at a time until it reaches a field of type 1, 2 or 16. For
        // example, request 210 of type 5 with entity 209 of type 2 focuses 209.
        while (fieldSpec != null && fieldSpec.getType() != 1 && fieldSpec.getType() != 2 && fieldSpec.getType() != 16) {
            focusId--;
            fieldSpec = alertStore.getFieldSpec(FormField.findByViewId(database,focusId).getFieldSpecId());
        }
        FormField focusEntity = FormField.findByViewId(database,focusId);
        if (focusEntity != null) {
            View view = getFieldView(focusEntity);
            if (view != null) {
                view.requestFocus();
            }
        }
        // Every cancelled result stops here, after the focus step. Only request 1 also cancels the
        // pending background task.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 1) {
                if (backgroundTask != null) {
                    backgroundTask.endTransaction();
                }
            } else if (requestCode == 14) {
                // No follow-up job after all; the form itself is saved.
                finish();
            }
            return;
        }
        // The branches up to 5004 need RESULT_OK and an intent. From request 1 on, a branch runs
        // for any result that is not a cancel.
        if (resultCode == RESULT_OK && requestCode == 5001 && intent != null) {
            if (localFormId != null) {
                editForm();
            }
        } else if (resultCode == RESULT_OK && requestCode == 1202 && intent != null) {
            FormEntryRecord location = LocationCaptureActivity.getLocationFromIntent(intent);
            ArrayList<NeighboringCell> neighboringCellInfo =
                    LocationCaptureActivity.getNeighboringCellInfo(intent);
            boolean forceCheckIn = intent.getBooleanExtra("forceCheckIn", false);
            if (localFormId != null) {
                Intent formIntent = getIntent();
                AppUtils.performCheckIn(customerId2, null,criteriaResultListener, this, forceCheckIn, location, neighboringCellInfo, false, (localFormId), false, null, true, formIntent);
            }
        } else if (resultCode == RESULT_OK && requestCode == 2200 && intent != null) {
            FormEntryRecord location = LocationCaptureActivity.getLocationFromIntent(intent);
            ArrayList<NeighboringCell> neighboringCellInfo =
                    LocationCaptureActivity.getNeighboringCellInfo(intent);
            boolean forceCheckIn = intent.getBooleanExtra("forceCheckIn", false);
            // Passes 1202 as the request code, so the follow-up result comes back to the 1202
            // branch above.
            AppUtils.performCheckOutAndCheckIn(customerId2, null,criteriaResultListener, this, forceCheckIn, location, neighboringCellInfo, 1202);
        } else if (resultCode == RESULT_OK && requestCode == 4200 && intent != null) {
            FormEntryRecord location = LocationCaptureActivity.getLocationFromIntent(intent);
            ArrayList<NeighboringCell> neighboringCellInfo =
                LocationCaptureActivity.getNeighboringCellInfo(intent);
            boolean forceCheckIn = intent.getBooleanExtra("forceCheckIn", false);
            // Same hand-off to the 1202 branch as for request 2200.
            AppUtils.performCheckOutAndCheckIn(customerId2, null,criteriaResultListener, this, forceCheckIn, location, neighboringCellInfo, 1202);
        } else if (resultCode == RESULT_OK && requestCode == 5004  && intent != null ) {
            PreferenceStore preferenceStore=PreferenceStore.getInstance(getApplicationContext());
            Long checkInCustomerFormSpecId=preferenceStore.getLong("checkInCustomer");
            // A missing customer id extra reads as 0.
            startActivity(AdvancedFormActivity.createEditIntent(this, Long.valueOf(intent.getLongExtra(LocationCaptureActivity.customerIdExtraKey, 0)),
                    FormType.FILL_CUSTOMER_FORM, checkInCustomerFormSpecId, null, false));
        } else if (requestCode == 1) {
            FormEntryRecord location = LocationCaptureActivity.getLocationFromIntent(intent);
            if (location != null) {
                boolean saveAsDraft = false;
                if (intent.hasExtra("saveAsDraft")) {
                    saveAsDraft = intent.getBooleanExtra("saveAsDraft", false);
                }
                ArrayList<NeighboringCell> neighboringCellInfo =
                        LocationCaptureActivity.getNeighboringCellInfo(intent);
                // The form is saved only when a location came back. Draft mode stays false without
                // the extra.
                SaveFormTask saveFormTask = new SaveFormTask(saveAsDraft,location,neighboringCellInfo);
                saveFormTask.execute();
            }
        } else if (requestCode == 14) {
            // The follow-up job of the saved form: kept for good now, then synced.
            FollowUpJob followUpJob = (FollowUpJob) intent.getSerializableExtra("followUpJob");
            if (intent.getBooleanExtra("created", false) && followUpJob != null) {
                followUpJob.setTemporary(false);
                JobStore.getInstance(getApplicationContext()).saveJob(followUpJob, null);
                AppUtils.requestSync(getApplicationContext(), "FollowUpJobInAdvFormAct");
            }
            finish();
        } else if (requestCode == 16) {
            saveAndFinish();
        } else if (requestCode == 15) {
            boolean created = intent.getBooleanExtra("created",false);
            work = (Work) intent.getSerializableExtra("followUpWork");
            // A missing status id reads as 0.
            lastDiscountTime = intent.getLongExtra("followUpWorkStatusId", 0);
            // When a form was created, the returned record is saved. Otherwise only the work item
            // is saved.
            if (created) {
                FormRecord2 r2 = (FormRecord2)intent.getSerializableExtra("form");
                boolean canFormWorkFlowStatus = intent.getBooleanExtra("canFormWorkFlowStatus", false);
                saveForm(r2, canFormWorkFlowStatus,false,true,false,backgroundTask);
            } else {
                saveWorkItem(backgroundTask);
            }
        } else if (requestCode == 112) {
            List<String> ids = intent.getStringArrayListExtra("localFormIds");
            if ((ids != null) && ids.size() > 0) {
                // Edit permission is reset before one entry is created per returned id. A
                // non-numeric id makes parseLong throw.
                hasEditPermission = false;
                for (String id : ids) {
                    long sectionSpecId = intent.getLongExtra("sectionSpecId", 0);
                    FormField.create(this,sectionSpecId, null, null, null, null, null,Long.parseLong(id));
                }
                validateForm();
            }
        } else if (requestCode == 119) {
            // Forms in formStore take the unique id from slot 4 of their mapping. The other forms
            // are matched by fixed keys.
            if(formStore.contains(formKey)){
                HashMap<Integer, String> addItems=formFieldMapper.getFieldKeys(formKey,1,4);
                // An empty mapping adds nothing.
                if(addItems.size()>0) {
                    addSupplementaryItems(getIdByName(addItems.get(4)),
                            (List<Long>) intent.getSerializableExtra("localEntityIds"),addItems);
                }
            } else if(formKey.equals("26cd8927-42b0-4389-8ee2-51536dd43cb8")) {
                addSupplementaryEntries(getIdByName("030139c8-ec45-49d1-991d-17ec4ada51db"), (List<Long>) intent.getSerializableExtra("localEntityIds"));
            } else if (formKey.equals("0c42b130-da25-4e13-8f78-d40f5487a245") ){
                addSupplementaryEntries(getIdByName("21122eb2-8f55-4167-bf2d-d50596e05354"),
                        (List<Long>) intent.getSerializableExtra("localEntityIds"));
            } else if(formKey.equals("44c07860-1872-400b-86f2-d5486e7a3bf2")){
                addSupplementaryEntries(getIdByName("cad41e73-3709-431d-8785-cab7f6b0c9ee"),
                        (List<Long>) intent.getSerializableExtra("localEntityIds"));
            }
        } else if (requestCode == 1112) {
            // Static, so auto-save is turned off for every instance before the items are added.
            isAutoSaveEnabled=false;
            long sectionSpecId = intent.getLongExtra("section_spec_id",0);
            List<String> ids = intent.getStringArrayListExtra("localEntityIds");
            addSelectedItems(sectionSpecId, ids);
        } else if (requestCode > 201) {
            FormFieldBase setup = FieldControllerFactory.create(this, this, formContainer,
                    FormField.findByViewId(database,requestCode));
            setup.onActivityResult(requestCode, resultCode, intent);
            evaluateDependents(FormField.findByViewId(database,requestCode));
            // Re-validation runs with errors hidden and marked as already evaluated.
            ValidationState validationResult = new ValidationState();
            validationResult.setShowErrors(false);
            validationResult.setEvaluated(true);
            setup.apply(validationResult);
            refreshGroupFields();
        }

    }

    public void onApproveWorkflowButtonClick(View view) {
        this.showRemarksDialog(1L, false);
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
        if (AppUtils.isStandaloneFormApp(getApplicationContext())) {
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
            final androidx.appcompat.app.AlertDialog.Builder   builder         = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("Confirmation");
            builder.setMessage(s);

            // Named so that its simple name can be logged with the save event
            class SaveChangesClickListener implements DialogInterface.OnClickListener {@Override
                public void onClick(final DialogInterface dialog, final int which) {
                // In kiosk mode the positive button is "OK" and closes the whole app.
                // finishAffinity needs API 16 (JELLY_BEAN); System.exit follows it either way.
                if (AppUtils.isStandaloneFormApp(getApplicationContext())) {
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

            builder.setPositiveButton(positive, new SaveChangesClickListener());

            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {@Override
                public void onClick(final DialogInterface dialog, final int which) {
                if (AppUtils.isStandaloneFormApp(getApplicationContext())) {

                    dialog.cancel();
                } else {
                    dialog.cancel();
                    setResult(RESULT_CANCELED);
                    // Discarding must turn sync back on, since onCreate turned it off.
                    SyncService.syncEnabled = true;
                    finish();
                }
            }});
            final Dialog dialog = builder.create();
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
        this.showRemarksDialog(3L, false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Integer fieldId =
                (Integer) group.getTag(in.dorsanex.effortplus.R.id.tag_view_id);
        // Radio groups without a field id tag are ignored.
        if (fieldId == null) {
            return;
        }
        FormField entity =
                FormField.findByViewId(database, fieldId);
        FieldViewHandler.create(this, this, entity
                ).refreshView(group);
        evaluateDependents(entity);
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
            FormField entity = FormField.findByViewId(database, (Integer) v.getTag(in.dorsanex.effortplus.R.id.tag_view_id));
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
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        LinearLayout linearLayout = (LinearLayout) v.getParent();
                        LinearLayout layout = (LinearLayout) linearLayout.getParent();
                        // An existing bar tagged with the entity id means a download is already
                        // showing, so a second tap adds no second bar.
                        ProgressBar progressBar = layout.findViewWithTag(entity.getId());
                        if (progressBar == null) {
                            ProgressBar progressView = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                            // The view id is the base view id plus the field type, e.g. base 500
                            // and type 33 give 533.
                            progressView.setId(entity.getViewId() + entity.getType());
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
        EffortApplication.logToDbIfEnabled("AdvancedFormActivity", " Form Launch time :" + System.currentTimeMillis());

        // This runs before any of the preference and repository fields below are read.
        initServices();

        // reset isSaving flag
        isSaving = false;

        context = this;
        criteriaResultListener = this;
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
                formSpecRepository.getUniqueId(
                        formSpecId
                );
        requiresOnline =
                formSpecRepository.requiresNetwork(
                        formSpecId
                );
        // An online form: no draft, no preview; saved, synced at once, then committed or rolled
        // back (onFormSaved). Nothing else set this flag, so the commit screen never opened.
        isCheckInRequested = formSpecRepository.isOnlineForm(formSpecId);
        fieldViewEnabled =
                fieldViewStore.isFieldViewEnabled(
                        formKey
                );
        this.appPreferences = PreferenceStore.getInstance(context);
        isSyncing = formFieldsHelper.isLocked(formKey);
        this.cardViewStyle =
                this.preferences.getBoolean("cardviewStyleForms", false);
        uiHandler = new Handler();
        ocrResponse = (Map) getIntent().getSerializableExtra("ocr_response");

        // A running background file transfer also triggers the wait dialog, not only a sync.
        if (AppUtils.isSyncInProgress(context) || BackgroundFileTransferService.isRunning) {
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
        editContext = (FollowUpJob) getIntent().getSerializableExtra("stage_job");
        getIntent().getBooleanExtra("is_temporary_job", false);
        isForced = getIntent().getBooleanExtra("is_forced", false);
        editModeId = IntentExtras.getLong(getIntent(), "reuse_local_form_id", 0L);
        customerId = IntentExtras.getLong(getIntent(), "localCustomEntityId", 0L);
        activeFilter = new FilterCriteria();
        bluetoothHelper = new ContentValues();
        if (getIntent().hasExtra("autoPopulatedDateForReport")) {
            autoPopulatedDate = getIntent().getStringExtra("autoPopulatedDateForReport");
        }
        FormRecord2 formRecordLocalDto = null;
        if (this.localFormId!=null) {
            formRecordLocalDto = this.formRepository.getForm(this.localFormId);
            this.pendingFormId = formRecordLocalDto.getRemoteId();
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
            editContext = (FollowUpJob) getIntent().getSerializableExtra("stageJob");
            // After a restore the saved favorite flag wins over the value stored with the form.
            this.markedAsFavorite = savedInstanceState.getBoolean("marked_as_favorite", false);
        } else {
            if (this.localFormId != null) {
                this.markedAsFavorite = formRecordLocalDto.getFavourite();
            }
        }
        // The menu and the save read the favourite state from isSyncing.
        isSyncing = markedAsFavorite;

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
            hasWorkflow = this.actionSpecRepository.getActionSpec(this.actionSpecId).hasWorkflow();
        }
        isActionLocked = this.actionSpecRepository.isLocked(this.actionSpecId);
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
                    (CustomEntity) data.getSerializableExtra("entity");
            checkInReason = data.getStringExtra("checkInReason");
            isForceCheckIn = data.getBooleanExtra("isForceCheckIn", false);
            checkInLocation = (Location) data.getExtras().getParcelable("location");
            action = data.getStringExtra("action");
            checkInActionMode = (FormType) data.getSerializableExtra("action_mode");
            checkInFormSpecId = data.getLongExtra("formSpecId", 0L);
        }

        // finish() does not return from onCreate, so the rest of this method still runs after the
        // no-internet message; VIEW mode is exempt from the online requirement.
        if ((requiresOnline || isActionLocked) && !AppUtils.isNetworkAvailable(getApplicationContext())&& formMode != FormMode.VIEW) {
            AppUtils.showNoNetworkMessage(this);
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
            setupButton(primaryButton);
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
        swipeDetector = new GestureDetectorCompat(this, new SwipeCallback() {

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.form, menu);
        menu.findItem(R.id.saveForm).setVisible(formMode == FormMode.EDIT);
        menu.findItem(R.id.discardForm).setVisible(formMode == FormMode.EDIT);


        menu.findItem(R.id.editForm).setVisible(canEditForm());
        // Disable editing of open workflow forms until work has been started
        isLoading = preferences.getBoolean("startWorkMandatoryForActivities", false);
        isDirty = preferences.getBoolean("working", false);

        if (menu.findItem(R.id.editForm).isVisible()) {
            if (actionMode == FormType.OPEN_WORKFLOW_FORM) {
                if (!isInEditMode()) {
                    // editForm stays visible but disabled for an open workflow form outside edit
                    // mode when starting work is mandatory and the "working" flag is off. The menu
                    // is inflated fresh on each call, so it starts out enabled each time.
                    if (isLoading && !isDirty) {
                        menu.findItem(R.id.editForm).setEnabled(false);
                    }
                }
            }
        }
        menu.findItem(R.id.refresh).setVisible(false);
        // workflow menu items
        menu.findItem(R.id.saveWorkflow).setVisible(isReadyToSave());
        menu.findItem(R.id.viewWorkflowStatus).setVisible(isPendingCheckout());
        menu.findItem(R.id.favorite).setVisible(true);
        // isSyncing holds the favorite state. onSaveInstanceState stores the same flag under
        // "marked_as_favorite".
        if (isSyncing) {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_favorite);
            menu.findItem(R.id.favorite).setTitle("Unfavorite");
        } else {
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_un_favaorite);
            menu.findItem(R.id.favorite).setTitle("Favorite");
        }
        menu.findItem(R.id.printForm).setVisible(hasFormStatus());
        if (isInEditMode()) {
            menu.findItem(R.id.printWebForm).setVisible(false);
        } else {
            menu.findItem(R.id.printWebForm).setVisible(formSpecRepository.isWebPrintEnabled(formSpecId));

        }
        // hide editing actions on restricted devices
        if (AppUtils.isReadOnlyMode(getApplicationContext())) {
            menu.findItem(R.id.editForm).setVisible(false);
            menu.findItem(R.id.printForm).setVisible(false);
            menu.findItem(R.id.saveForm).setVisible(false);
            menu.findItem(R.id.discardForm).setVisible(false);
            menu.findItem(R.id.saveWorkflow).setVisible(false);
            menu.findItem(R.id.favorite).setVisible(false);
        }

        FormRecord2 form = formRepository.getForm(localFormId);
        Long employeeId = preferences.getLong("employeeId");
        boolean isSaver = false;
        // isSaver is true only when the stored form exists, has a filler id, and that id equals
        // the "employeeId" preference. A missing form or a null filler leaves it false.
        if (form != null && form.getFilledById() != null && form.getFilledById().equals(employeeId)) {
            isSaver = true;
        }
        // These checks run after the restricted-device block, so a form filled by the current
        // employee can still end up with editForm visible.
        if (!isDirty2) {
            if (isSaver) {
                if (hasWorkflow && !isInEditMode()) {
                    if (formSaver.canEdit(localFormId) || isCheckInRequested || dirty) {
                        menu.findItem(R.id.editForm).setVisible(true);
                    }
                }
            }
        }

        // allow editing when the current access permits it
        FormAccess currentSpec = getCurrentSpec();
        if (!isInEditMode()) {
            if (isSaver && currentSpec != null && currentSpec.isEditable()) {
                menu.findItem(R.id.editForm).setVisible(true);
            }
        }

        return true;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        int viewId = view.getId();
        FormField entity = FormField.findByViewId(database, viewId);
        // Type 3 stores both the raw and localized date. Type 19 merges the picked date into the
        // existing value and keeps its time. Any other type is saved unchanged but still
        // refreshed.
        if (entity.getType() == 3) {
            entity.setValue(DateField.formatDate(year, monthOfYear, dayOfMonth));
            entity.setDisplayValue(DateField.formatDateLocalized(getApplicationContext(), year, monthOfYear, dayOfMonth));
        } else if (entity.getType() == 19) {
            entity.setValue(DateTimeField.withDate(entity.getValue(), year, monthOfYear, dayOfMonth));
        }
        // The entity is saved before the controller is built and refreshed, so the view and change
        // handlers read the stored value.
        entity.save(database);
        FormFieldBase fieldBase = FieldControllerFactory.create(this, this, formContainer, entity);
        fieldBase.refresh();
        evaluateDependents(entity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any registered dialog still showing is dismissed here, so its window does not leak when
        // the activity is destroyed.
        if (openDialogs != null) {
            for (Dialog dialog : openDialogs) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /** Hides the soft keyboard of whichever view of the screen has focus. */
    private void hideSoftKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Work happens only when focus is lost, once the user has finished with the field.
        if (hasFocus) {
            return;
        }

        hideSoftKeyboard();
        Integer viewId = (Integer) view.getTag(R.id.tag_view_id);
        if (viewId == null) {
            return;
        }

        FormField entity = FormField.findByViewId(database, viewId);
        if (entity == null) {
            return;
        }

        FormFieldBase fieldBase = FieldControllerFactory.create(this, this, formContainer, entity);
        // Only a view belonging to this entity's controller is read back into the entity.
        if (fieldBase.ownsView(view)) {
            ValidationState vs = new ValidationState();
            vs.setValidateMandatory(true);
            vs.setShowErrors(true);
            // A copy is taken before updateFromView so the old and new values can be compared.
            // Leaving a field unchanged then fires no change handlers.
            FormField unchangedEntity = entity.copy();
            fieldBase.updateFromView();
            fieldBase.validate(vs);
            if (!FormField.isSameValue(unchangedEntity, entity)) {
                evaluateDependents(entity);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // isDirty3 is set only by onTouch and cleared in onResume. A selection with no touch
            // before it, such as one made while the layout is built, only restyles the spinner's
            // text and fires no change event.
            if (!isDirty3)
            {
                Integer viewId = (Integer) parent.getTag(R.id.tag_view_id);
                if (viewId != null) {
                    FormField entity = FormField.findByViewId(database, viewId);
                    if (entity != null) {
                        FormFieldBase2 fieldBase = FieldViewHandler.create(this, this, entity);
                        if (fieldBase != null) {
                            fieldBase.applyTextStyleById((TextView) parent.getChildAt(0), entity.getStyleId());
                        }
                    }
                }
                return;
            }

            Integer viewId = (Integer) parent.getTag(R.id.tag_view_id);
            if (viewId != null) {
                FormField entity = FormField.findByViewId(database, viewId);
                FormFieldBase2 fieldBase = FieldViewHandler.create(this, this, entity);
                // This path runs after the user has touched a spinner. The view is refreshed
                // before change handlers run, so they see the new selection.
                fieldBase.refreshView(parent);
                entity.save(database);
                evaluateDependents(entity);
            }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.saveForm:
                EffortApplication.logToDbIfEnabled("AdvancedFormActivity", "Save button Clicked In Form " + System.currentTimeMillis());
                AppUtils.logEvent("menuActionClick", "save", "From form", getClass().getSimpleName());
                if (!AppUtils.isSyncInProgress(context) && !BackgroundFileTransferService.isRunning) {
                    // The item is disabled while the save dialog is up, so a second tap cannot
                    // start a second save.
                    item.setEnabled(false);
                    showSaveOptionsDialog();
                } else {
                    // While a sync or file transfer is running, the save is either blocked behind
                    // a non-cancelable dialog that offers to interrupt the sync, or, with that
                    // preference off, the sync is interrupted and saving goes ahead.
                    if (preferences.getBoolean("isSyncWaitDialogEnabled", false)) {
                        if (syncWaitDialog == null) {
                            syncWaitDialog = new ProgressDialog(context);
                        }
                        syncWaitDialog.setMessage("Sync in progress, please try again.");
                        syncWaitDialog.setCancelable(false);
                        syncWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Interrupt Sync & Let me work", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // interrupt current sync process and trigger new sync
                                resetSyncFlags();
                                refreshSyncState();
                                dialog.dismiss();
                            }
                        });
                        syncWaitDialog.show();
                        // The item stays enabled because no save has started, so the user can try
                        // again.
                        item.setEnabled(true);
                    } else {
                        // interrupt current sync process and trigger new sync
                        resetSyncFlags();
                        refreshSyncState();
                        item.setEnabled(false);
                        showSaveOptionsDialog();
                    }
                }
                break;
            case R.id.discardForm:
                showDiscardDialog();
                break;
            case R.id.editForm:
                item.setEnabled(false);
                // edit the form data directly in case of view activity
                if (getIntent().hasExtra("is_from_view_activities") && getIntent().getBooleanExtra("is_from_view_activities", false)) {
                    checkInIfRequired();
                    break;
                }
                AppUtils.logEvent("menuActionClick", "editForm", "From form", getClass().getSimpleName());
                editForm();
                break;
           case R.id.favorite:
               AppUtils.logEvent("menuActionClick", "Favourite", "From form", "AdvancedFormActivity");
                   toggleEditMode();
                break;
            case R.id.saveWorkflow:
                AppUtils.logEvent("menuActionClick", "saveWorkFlow", "From form", getClass().getSimpleName());
                showSubmitConfirmation();
                break;
            case R.id.printForm:
                AppUtils.logEvent("menuActionClick", "print", "From form", this.getClass().getSimpleName());
                printForm();
                break;
            case R.id.printWebForm:
                // The PDF is only built on the server, so a network connection and a synced remote
                // id are both required.
                if (!AppUtils.isNetworkAvailable(context)) {
                    Toast.makeText(context, "Please ensure that you are connected to the Internet to download the pdf", Toast.LENGTH_LONG).show();
                    break;
                }
                Long remoteId = formRepository.getRemoteId(localFormId);
                if (remoteId == null) {
                    Toast.makeText(context, "Please Sync the form first in order to download the pdf", Toast.LENGTH_LONG).show();
                    break;
                }
                String filename = "";
                String titleFilename = formSpecRepository.getFormSpecTitle(formSpecId);
                // Default name is "<remoteId>-<timestamp>.pdf".
                filename = remoteId + "-" + AppUtils.getCurrentTimestamp() + ".pdf";
                String fileKey = formSpecRepository.getPdfFileNameField(formSpecId);
                if (fileKey != null) {
                    List<FieldValue2> fieldValues = fieldValueStore.getFieldValues(this.localFormId, fileKey);
                  List<String> displayValues = null;
                    if (fieldValues != null) {
                        displayValues = new ArrayList<>();
                        for (FieldValue2 fieldValue : fieldValues) {

                            displayValues.add(fieldValueStore.getDisplayValue(fieldValue, context));
                        }
                    }
                    // With a name field set, its display values are joined with commas and placed
                    // in front. For example, "A" and "B" with remote id 42 give
                    // "A,B(42-<timestamp>).pdf". An empty value list gives "(42-<timestamp>).pdf".
                    if (displayValues != null) {
                        String modifiedFileName = TextUtils.join(",", displayValues);
                        filename = modifiedFileName + "(" + remoteId + "-" + AppUtils.getCurrentTimestamp() + ").pdf";
                    }
                }
                // The URL has the form <server
                // base>/service/process/pdf/download/<employeeId>/<remoteId>?entityType=1.
                Uri.Builder baseurlformopts = Uri.parse(AppUtils.getServerBaseUrl(getApplicationContext())).buildUpon()
                        .appendEncodedPath("service/process/pdf/download/" + preferences.getString("employeeId") + "/" + remoteId);
                baseurlformopts.appendQueryParameter("entityType", "1");
                String downloadUrl = baseurlformopts.build().toString();
                // The progress dialog cannot be dismissed by touch or back while DownloadManager
                // saves the file into the public Downloads folder.
                downloadDialog = new ProgressDialog(this);
                downloadDialog.setMessage("Downloading, please wait...");
                downloadDialog.setCanceledOnTouchOutside(false);
                downloadDialog.setCancelable(false);
                downloadDialog.show();
                downloadFileName = filename;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl))
                        .setMimeType("application/pdf")
                        .setTitle(titleFilename)
                        .setDescription("Downloaded from " + AppUtils.getAppName())
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName)
                        .setAllowedOverRoaming(true);

                request.allowScanningByMediaScanner();

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.enqueue(request);
                break;
            case R.id.viewWorkflowStatus:
                AppUtils.logEvent("menuActionClick", "viewFlowStatusFlow", "From form", getClass().getSimpleName());
                openWorkflowDetails();
                // The sync flag is switched on before this screen finishes and the workflow
                // details take over.
                SyncService.syncEnabled = true;
                finish();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // super is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister here pairs with a register in onResume. unregisterReceiver on the
        // Context throws if the receiver was not registered, so the two methods must stay in step.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadProgressReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(syncDoneReceiver);

        unregisterReceiver(downloadCompleteReceiver);

        // Dialogs are dismissed on pause so none outlives the visible activity.
        dismissActiveDialog();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Selected and fixed values are reloaded only when an existing non-draft form is being
        // edited and edit mode is still on.
        if (hasEditedExistingForm && !isEditingDraft) {
            if (isInEditMode()) {
                loadSelectedValues();
                loadFixedValues();
            }
        }
    }

    public void onRejectWorkflowButtonClick(View view) {
        showRemarksDialog(-1, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppUtils.logPermissionResults(this, permissions, grantResults);

        // pass the result on to the field that made the request
        List<FormField> entities = FormField.findAll(database, null);
        for (FormField entity : entities) {
            if (entity.getViewId() == requestCode) {
                FormFieldBase fieldBase = FieldControllerFactory.create(this, this, formContainer, entity);
                fieldBase.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void onResubmitWorkflowButtonClick(View view) {
        showRemarksDialog(2, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.currentTimeMillis();

        IntentFilter filter = new IntentFilter();
        filter.addAction("download_progress");
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadProgressReceiver, filter);
        // register receiver for download service
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("download");
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, downloadFilter);

        IntentFilter downloadCompleteFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        registerReceiver(downloadCompleteReceiver, downloadCompleteFilter);
        // Cleared so that selections fired while the screen comes back are not taken as user
        // changes.
        isDirty3 = false;
        boolean wasReadOnly = hasEditPermission;
        hasEditPermission = false;


        IntentFilter syncDoneFilter = new IntentFilter();
        syncDoneFilter.addAction("in.dorsanex.effortplus.SYNC_DONE");
        LocalBroadcastManager.getInstance(context).registerReceiver(syncDoneReceiver, syncDoneFilter);

        // Sync state is refreshed after the SYNC_DONE receiver is registered, so a finish
        // broadcast sent during the refresh is not missed.
        refreshSyncState();

        AppUtils.checkDeviceSettings(this);
        AppUtils.onActivityResumed(this);
        AppUtils.refreshBackgroundServices(this.getApplicationContext());
        EffortApplication.activityResumed();
    }

    /** Reads what every field's view shows back into its element (and stores it). */
    private void captureFormData() {
        for (FormField field : FormField.findFields(database)) {
            FieldControllerFactory.create(this, this, formContainer, field).updateFromView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The views are captured into the entities before saving, otherwise edits not yet read
        // back from the views would be lost. This happens only in edit mode.
        if (isInEditMode()) {
            captureFormData();
            FormField.saveState(getApplicationContext(), database, outState);
        }

        outState.putBoolean("marked_as_favorite",isSyncing);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        int viewId = view.getId();
        FormField entity = FormField.findByViewId(database, viewId);
        // Type 11 stores the raw and localized time. Type 19 replaces only the time part of the
        // existing value and keeps the date.
        if (entity.getType() == 11) {
            entity.setValue(TimeUtils.formatTime(hourOfDay, minute));
            entity.setDisplayValue(TimeUtils.formatTimeLocalized(getApplicationContext(), hourOfDay, minute));
        } else if (entity.getType() == 19) {
            entity.setValue(DateTimeField.withTime(entity.getValue(), hourOfDay, minute));
        }
        entity.save(database);
        FormFieldBase fieldBase = FieldControllerFactory.create(this, this, formContainer, entity);
        fieldBase.refresh();
        evaluateDependents(entity);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Marks that the user is interacting, so the next onItemSelected is handled as a real
        // change.
        isDirty3 = true;

        // Spinners are made focusable on touch so they later lose focus and onFocusChange can run
        // for them.
        if (view != null && view instanceof Spinner) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
        // Returning false leaves the touch unconsumed, so the spinner still opens normally.
        return false;
    }

    @Override
    public void showMessage(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    @Override
    public View getFieldView(FormField entity) {
        return formContainer.findViewById(entity.getViewId());
    }

    @Override
    public void dismissDialog(Dialog dialog) {
        // The dialog is only recorded here. onDestroy dismisses the recorded dialogs that are
        // still showing.
        if (openDialogs == null) {
            openDialogs = new ArrayList<Dialog>();
        }
        openDialogs.add(dialog);
    }

    @Override
    public void saveFormSpec(long textViewId, ChildEntry selectedChild) {
        // The map is created on first use. A later put with the same text view id replaces the
        // earlier child.
        if (childEntryCache == null) {
            childEntryCache = new ConcurrentHashMap<>();
        }
        childEntryCache.put(textViewId, selectedChild);
    }

    void saveWorkItem(DbSession database) {
        FormRecord2 form = null;
       // A localFormId of 0 means no stored form, so a new record is saved instead.
       if (localFormId != 0)
            form = formRepository.getForm(localFormId);
        else
            form = new FormRecord2();
       form.setDirty(true);
       form.setDeleted(false);
       // The modified date is set to the creation date, not to the current time.
       form.setModifiedTime(form.getCreatedTime());
        form.setDraft(isForced);
        formRepository.saveForm(database, form, false, null);
    }

    @Override
    public void styleLabel(TextView view) {
        // Buttons get text colored from the primary color with no background. Every other label
        // gets black text.
        if (view instanceof Button) {
            this.setTextColorStateFromPrimary(view);
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            this.setTextColorStateFromBlack(view);
        }
    }

    @Override
    public Long getRecordId() {
        // Returns actionSpecId as the record id.
        return actionSpecId;
    }

  /**
   * Collects the current values of every field this one is compared to and checks them against
   * what was recorded for it. Returns true when they differ, when nothing was recorded, or when
   * there are no compare targets at all. Returns false only when they match and the field already
   * holds a value or display value.
   */
  public boolean checkFieldRules(FormField field) {
    HashMap<String, String> values = new HashMap<>();
    HashMap<Integer, HashMap<String, String>> rowFieldValues = new HashMap<>();

    Set<String> compareTos = field.getCompareTo(this);
    if (compareTos != null) {
      for (String compareTo : compareTos) {
        // Only the part before the first "_" names the field. For example "S4_total" gives "S4",
        // and a leading "S" marks a section.
        String[] split = TextUtils.split(compareTo, "_");
        String fieldId = split[0];
        FormField field2;
        if (fieldId.startsWith("S")) {
          HashMap<String, String> values2 = new HashMap<>();
          List<FormField> fields;
          fields = FormField.findInstanceFields(database, fieldId, field.getInstanceIndex());
          if (fields != null && fields.size() > 0) {
            for (FormField field3 : fields) {
              if (field3 != null) {
                if (isNotExcludedType(field3)) {
                  // For types 14, 7, 15, 17 and 30 the display value is compared, and these are
                  // taken even for excluded types. Any other type is compared by raw value, and
                  // only when it is not excluded.
                  if (field3.getType() == 14 ||
                      field3.getType() == 7 ||
                      field3.getType() == 15 ||
                      field3.getType() == 17 ||
                      field3.getType() == 30) {
                    values2.put(compareTo, field3.getDisplayValue());
                    rowFieldValues.put(field3.getInstanceIndex(), values2);
                  } else {
                    values2.put(compareTo, field3.getValue());
                    rowFieldValues.put(field3.getInstanceIndex(), values2);
                  }
                } else if (field3.getType() == 14 ||
                    field3.getType() == 7 ||
                    field3.getType() == 15 ||
                    field3.getType() == 17 ||
                    field3.getType() == 30) {
                  values2.put(compareTo, field3.getDisplayValue());
                  rowFieldValues.put(field3.getInstanceIndex(), values2);
                }
              }
            }
          }
        } else {
          field2 = FormField.findByUniqueId(database, fieldId,null);
          if (field2 != null) {
            if (isNotExcludedType(field2)) {
              if (field2.getType() == 14 ||
                  field2.getType() == 7 ||
                  field2.getType() == 15 ||
                  field2.getType() == 17 ||
                  field2.getType() == 30) {
                values.put(compareTo, field2.getDisplayValue());
              } else {
                values.put(compareTo, field2.getValue());
              }
            } else if (field2.getType() == 14 ||
                field2.getType() == 7 ||
                field2.getType() == 15 ||
                field2.getType() == 17 ||
                field2.getType() == 30) {
              values.put(compareTo, field2.getDisplayValue());
            }
          }
        }
      }
      // Values from plain fields take precedence. Section row values are checked only when no
      // plain field produced a value.
      if (values.size() > 0) {
        HashMap<String, String> results = getFieldValues(field, values);
        if (!AppUtils.areMapsEqual(results, values)) {
          getFieldValues(field, values);
          return true;
        } else if (field.getValue() != null || field.getDisplayValue() != null) {
          return false;
        }
      } else if (rowFieldValues.size() > 0) {
         HashMap<Integer, HashMap<String, String>> results = getRowValues(field, rowFieldValues);
        // A null result means nothing was recorded for this field yet, so the rows are saved and
        // counted as a change.
        if(results == null){
          cacheFieldValues(field,rowFieldValues);
          return true;
        }
        Object[] resultKeys = results.keySet().toArray();
        boolean flag = false;
        // A single differing row is enough to save all rows again.
        for (int i = 0; i < resultKeys.length; i++) {
          if(!AppUtils.areMapsEqual(results.get(resultKeys[i]), rowFieldValues.get(resultKeys[i]))){
            flag = true;
          }
        }
        if(flag){
          cacheFieldValues(field,rowFieldValues);
          return true;
        }else if(field.getValue() !=null || field.getDisplayValue() !=null){
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Each selected item must be a numeric id, otherwise parsing throws. One parent record is saved
   * first, and every new item is stored as a child linked to it. Items already stored for the
   * field are left alone.
   */
  public void addSelectedItems(Long fNetChargeCodesId, List<String> selectedItems) {
    ConfigLoader loader = ConfigLoader.getInstance(getApplicationContext());
    ColumnConfig config = loader.getConfig(fNetChargeCodesId);
    long selectedLocalFormCodeId = saveRecord(config);
    for (int i = 0; i < selectedItems.size(); i++) {
      // skip items that are already saved for this field
      if(FormField.exists(database,fNetChargeCodesId,Long.parseLong(selectedItems.get(i)))){
        continue;
      }else{
        Long nz = Long.parseLong(selectedItems.get(i));
        Long localFormNzId = insertRecord(config);
        FormField.createFieldValue(this, fNetChargeCodesId, localFormNzId, nz, null, null, selectedLocalFormCodeId);
      }

    }
    // Revalidated once after all items are added, not once per item.
    validateForm();
  }

  @Override
  public boolean isCaptureTimeEnabled() {
    return isCheckInRequested;
  }

  @Override
  public void removeField(FormField field) {
    // A spec value of 1 allows gallery picking and 0 forbids it. Any other value, or none, falls
    // back to the preference, which defaults to true.
    Integer allowEditing = field.getSpec(this).getPickFromGallery();
    if (allowEditing!= null && allowEditing == 1) {
      field.setAllowGallery(true);
    } else if (allowEditing!= null && allowEditing == 0) {
      field.setAllowGallery(false);
    } else {
      field.setAllowGallery(preferences.getBoolean("pickFromGallary", true));
    }
  }

  public void submitForm() throws JSONException {
    // The sync flag is cleared before the payload is built and sent.
    SyncService.syncFlag = false;
    String url = fetchSubmissionResponse();
    FormJsonBuilder builder = new FormJsonBuilder(context);
    // Every value in this submission shares one new local form id. For example, a stored maximum
    // of 41 gives 42.
    Long localFormId = formRepository.getMaxLocalId() + 1L;
    List<FormField> fields = FormField.findAll(database, null);
    List<FieldValue2> fieldValues = new ArrayList<>();
    List<EntityValue> sectionValues = new ArrayList<>();
    List<FormField> mediaFields = new ArrayList<>();
    List<FormField> formMediaFields = new ArrayList<>();
    List<FormField> sectionMediaFields = new ArrayList<>();
    for (FormField field : fields) {
      // kind 2 is a section; its child fields are sent as section values
      if (field.getEntityType() == 2) {
        for (FormField sectionField : FormField.findChildren(database, field.getFieldSpecId())) {
          EntityValue sectionValue = new EntityValue();
          sectionValue.setFormId(localFormId);
          sectionValue.setFieldSpecId(sectionField.getFieldSpecId());
          sectionValue.setLabel(sectionField.getLabel());
          sectionValue.setValue(sectionField.getValue());
          sectionValue.setName(sectionField.getIdentifier());
          // A null type is not copied, so the value keeps its default type.
          if (sectionField.getType() != null) {
            sectionValue.setType(sectionField.getType());
          }
          sectionValue.setInstanceId(sectionField.getInstanceIndex());
          sectionValue.setDisplayValue(sectionField.getDisplayValue());
          sectionValue.setFormSpecId(formSpecId);
          sectionValues.add(sectionValue);
          // Types 12, 13, 27, 22 and 33 carry media. Each such field goes into the combined media
          // list and also into the list for where it came from, form or section.
          if (sectionField.getType() != null && (sectionField.getType() == 12 || sectionField.getType() == 13
              || sectionField.getType() == 27 || sectionField.getType() == 22 || sectionField.getType() == 33)) {
            mediaFields.add(sectionField);
            sectionMediaFields.add(sectionField);
          }
        }
      } else {
        FieldValue2 fieldValue = new FieldValue2();
        fieldValue.setFieldSpecId(field.getFieldSpecId());
        fieldValue.setLabel(field.getLabel());
        fieldValue.setValue(field.getValue());
        fieldValue.setName(field.getIdentifier());
        if (field.getType() != null) {
          fieldValue.setType(field.getType());
        }
        fieldValue.setDisplayValue(field.getDisplayValue());
        fieldValue.setExtraValue(field.getExtraValue());
        fieldValue.setFormSpecId(formSpecId);
        fieldValue.setFormId(localFormId);
        fieldValues.add(fieldValue);
        if (field.getType() != null && (field.getType() == 12 || field.getType() == 13
            || field.getType() == 27 || field.getType() == 22 || field.getType() == 33)) {
          mediaFields.add(field);
          formMediaFields.add(field);
        }
      }
    }
    String json = builder.buildSubmissionJson(actionSpecId, localWorkId, formSpecId, fieldValues, mediaFields, sectionValues,
        formMediaFields, sectionMediaFields);
    new FormSubmitTask(url, json).execute();
  }

  @Override
  public Long getEmployeeId() {
    return localWorkId;
  }

  public HashMap<String,String> getFieldValues(FormField field, HashMap<String, String> values) {
    return fieldValuesByType.get(field);
  }

  @Override
  public FieldSpec getElement(long id) {
    if (fieldInstanceCache == null) return null;
    return fieldInstanceCache.get(id);
  }

  public String getTranslation(String key) {
    // Results are cached per key, including null, so the store is asked at most once per key.
    if (!labelMap.containsKey(key)) {
      labelMap.put(key, formFieldStore.getLabel(formKey));
    }
    return labelMap.get(key);
  }

  public void updateDownloadProgress(Long fieldSpecId, int percentage) {
    // Only fields with a registered progress entry are updated. An entry with no bar falls back to
    // the form container, but only for type 33.
    if (progressBars.containsKey(fieldSpecId)) {
      ProgressBar bar = progressBars.get(fieldSpecId);
      LinearLayout layout;
      if (bar != null) {
        bar.setProgress(percentage);
        layout = (LinearLayout) bar.getParent();
        if (layout != null) {
          // The download and delete buttons are hidden as soon as progress arrives.
          View downloadButton = layout.findViewWithTag("download_button");
          if (downloadButton != null) {
            downloadButton.setVisibility(View.GONE);
          }

          View deleteButton = layout.findViewWithTag("delete_button");
          if(deleteButton!=null) {
            deleteButton.setVisibility(View.GONE);
          }
        }
      } else {
        FormField entity =  FormField.findByFieldSpecId(database, fieldSpecId, null);
        if (entity.getType() != null && entity.getType() == 33) {
          View downloadButton =
              formContainer.findViewWithTag("download_button");
          if (downloadButton != null) {
            Object tag = downloadButton.getTag();
            if (tag != null
                && tag.toString().equalsIgnoreCase("download_button")) {
              downloadButton.setVisibility(View.GONE);
            }
          }

          View deleteButton =
              formContainer.findViewWithTag("delete_button");
          if(deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
          }
        }
      }
    }
  }

  @Override
  public Long getSelectedCustomerId() {
    return editModeId;
  }

  @Override
  public String sanitize(String label) {
    // Codes are cached per label, including null, so the store is asked at most once per label.
    if (!codeMap.containsKey(label)) {
      FieldSpecStore alertStore = FieldSpecStore.getInstance(getApplicationContext());
      codeMap.put(label, alertStore.getCode(label));
    }
    return codeMap.get(label);
  }

  /**
   * Field tags are replaced first, then image tags. The remaining layout becomes the last segment.
   * Segments flagged true are passed on as text, and all others are rendered line by line into
   * bytes.
   */
  public void printForm(HashMap<FormField, String> fieldsValues, String layout, String formNo) {
    List<AppUtils.PrintItem> printItemList = new ArrayList<>();
    String data = layout;
    LinkedHashMap<AppUtils.PrintSegment, Boolean> segments = new LinkedHashMap<>();
    for (Map.Entry<FormField, String> mapEntry : fieldsValues.entrySet()) {
      data = replaceFieldTags(data, mapEntry.getKey(), segments, fieldsValues, formNo);
    }
    data = splitImageTags(data, segments);
    segments.put(new AppUtils.PrintSegment(data), false);
    byte[] imageBytes = null;
    for (Map.Entry<AppUtils.PrintSegment, Boolean> segmentEntry : segments.entrySet()) {
      AppUtils.PrintSegment segment = segmentEntry.getKey();
      String printSegment = segment.getText();
      // This runs before sections are parsed, so a "{pipe}" in the text also acts as a column
      // separator below.
      printSegment = printSegment.replace("{pipe}","|");
      boolean printNow = segmentEntry.getValue();
      if (printNow) {
        printItemList.add(new AppUtils.PrintItem(null, printSegment, true));
        continue;
      }
      StringReader textReader = new StringReader(printSegment);
      BufferedReader bufferedReader = new BufferedReader(textReader);
      String line;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      boolean isWithinSection = false;
      boolean skip = false;
      StringBuffer sb = null;
      try {
        while((line = bufferedReader.readLine()) != null) {
          // A section opened and closed on one line is printed as a table. Every non-blank cell,
          // cut after each '>', must contain "header|value".
          if(line.contains("<section") && line.contains("</section>")){
            // a section written on one line is printed as a table
            Pattern pattern = Pattern.compile("(<section[^<]*>)");
            Matcher matcher = pattern.matcher(line);
            matcher.find();
            // The opening tag is parsed only to read its skip attribute. With skip="yes" the table
            // is printed only when the template tag matches.
            Element document = Jsoup.parse(matcher.group());
            Element body = document.getElementsByTag("body").get(0);
            Node bodyInfo = body.childNodes().get(0);

            boolean skipTable;
            if (bodyInfo.attributes().hasKey("skip") && "yes".equalsIgnoreCase(bodyInfo.attributes().get("skip"))) {
              skipTable = true;
            } else {
              skipTable = false;
            }
            StringBuilder sb2 = new StringBuilder(line);
            StringBuffer sb1 = new StringBuffer();
            sb2 = sb2.replace(matcher.start(), matcher.end(), "");
            String fsbline = sb2.toString();
            fsbline = fsbline.replace("</section>", "");
            String [] list = fsbline.split("(?<=>)");
            sb = new StringBuffer();
            StringBuffer sb3 = new StringBuffer();
            for (String str : list){
              if(!str.trim().isEmpty()){
                String[] sectionLine = str.split("\\|");
                sb.append(sectionLine[1]);
                sb.append("|");
                if(!sectionLine[0].isEmpty()) {
                  sb3.append(sectionLine[0]);
                  sb3.append("|");
                }
              }
            }
            StringBuffer sb4 = new StringBuffer();

            int size = 0;
            String [] list1 = sb.toString().split("\\|");

            for (String str1 : list1){
              if(!str1.trim().isEmpty()) {
                if (!str1.contains("size")) {
                  sb4.append(str1);
                  sb4.append("|");
                } else {
                  // Cells mentioning "size" give column widths from their digits. For example
                  // "size=10" and "size=8" sum to 18.
                  sb1.append(str1.replaceAll("[^0-9]", ""));
                  size += Integer.parseInt(str1.replaceAll("[^0-9]", ""));
                  sb1.append(",");
                }
              }
            }
            int pWidth = preferences.getInt("printerColumnWidth", 12);
            if (!skipTable || matchTemplateTag(sb.toString(), buffer, true)) {
              if (size > 0) {
                // With explicit sizes, the rule is size + list.length/2 dashes long. For example
                // 18 with 4 cells gives 20.
                for (int i = 1; i < size + (list.length / 2) + 1; i++) {
                  buffer.write("-".getBytes());
                }
              }else {
                // Without sizes, the width comes from the printer column preference, default 12.
                // For example, with 3 cells: left = 12 - 6 = 6, val = 3, and the rule is 2*3 + 6 -
                // 1 = 11 dashes.
                int left = pWidth - (list.length - 1) * 3;
                int val = 0;
                val = left / (list.length - 1);
                for (int i = 1; i < (((list.length - 1)) * val) + (list.length - 1) * 3; i++) {
                  buffer.write("-".getBytes());
                }
              }
              buffer.write("\n".getBytes());
              if (size > 0) {
                writeLinesWithDirective(sb1.toString(), sb3.toString(), buffer);
                writeDependentForms(sb1.toString(), sb4.toString(), buffer, true);
              } else {
                writeEachLine(sb3.toString(), buffer);
                writeMatchingLines(sb.toString(), buffer, true);
              }
            }
            continue;
          }else if(line.contains("<section")) {
            Pattern pattern = Pattern.compile("(<section[^<]*>)");
            Matcher matcher = pattern.matcher(line);
            matcher.find();
            String match = matcher.group();
            Element document = Jsoup.parse(match);
            Element body = document.getElementsByTag("body").get(0);
            Node bodyInfo = body.childNodes().get(0);

            if (bodyInfo.attributes().hasKey("skip") && "yes".equalsIgnoreCase(bodyInfo.attributes().get("skip"))) {
              skip = true;
            } else {
              skip = false;
            }
            sb = new StringBuffer();
            isWithinSection = true;
            continue;
          } else if ("</section>".equals(line)) {
            if (!skip || matchTemplateTag(sb.toString(), buffer, true)) {
              printTextQuietly(sb.toString(), buffer);
            }
            isWithinSection = false;
            continue;
          } else if (isWithinSection) {
            sb.append(line);
            sb.append("\n");
          } else {
            writePrinterLine(line, buffer);
          }
        }
        // Each rendered segment becomes its own print item. imageBytes ends up holding the last
        // rendered segment's bytes.
        imageBytes = buffer.toByteArray();
        printItemList.add(new AppUtils.PrintItem(imageBytes, null, false));
      } catch (IOException exception) {
        // On a read failure that segment is skipped. The toast is the only sign of it.
        Toast.makeText(this, "Could not print form.", Toast.LENGTH_LONG).show();
      }
    }
    printForm(formNo, printItemList, imageBytes);
  }

  @Override
  public Drawable getBackgroundDrawable() {
    return getResources().getDrawable(R.drawable.ic_navigation_expand_inverse);
  }

  @Override
  public View getContentView() {
    // A full-width separator whose height comes from the field_separator_height dimension.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        getResources().getDimensionPixelSize(R.dimen.field_separator_height));
    View view = new View(this);
    view.setBackgroundResource(R.color.separatorBackground);
    view.setLayoutParams(lp);
    return view;
  }

  public List<String> getGroupIds(ColumnConfig config) {
    List<String> ids = new ArrayList<>();
    // With no stored form there is nothing to look up, so the list is empty.
    if(localFormId == null) return ids;
    String groupColumnName = config.getGroupColumn();
    FieldSpecStore alertStore = FieldSpecStore.getInstance(getApplicationContext());
    long entityId = alertStore.getFieldId(config.getEntityTypeId(), 14, config.getId());
    FormSectionValuesDb contactStore = FormSectionValuesDb.getInstance(getApplicationContext());
    List<Integer> fieldIds = contactStore.getFieldIndexes(localFormId, config.getEntityTypeId());
    List<String> values = new ArrayList<>();
    for (Integer fieldId : fieldIds) {
      EntityValue field = contactStore.getEntityValue(localFormId, entityId, fieldId);
      if(field != null && !TextUtils.isEmpty(field.getValue())) {
        values.add(field.getValue());
      }
    }
    // The query runs only with at least one id, since "IN ()" is not valid SQL. The ids are bound
    // as parameters: 3 ids give "?,?,?".
    if(values.size() > 0){
      String placeholders = TextUtils.join(",", Collections.nCopies(values.size(), "?"));
      String query = "SELECT DISTINCT " + groupColumnName + " AS group_ids FROM groups_" + config.getEntityTypeId() + " WHERE _id IN (" + placeholders + ")";
      Cursor cursor = database.rawQuery(query, values.toArray(new String[0]));
      while (cursor.moveToNext()) {
        String id = cursor.getString(0);
        ids.add(id);
      }
      cursor.close();
    }
    return ids;
  }

    // Re-syncs group-backed child fields with the current group membership.
    public void refreshGroupFields() {
        List<FormField> formEntities = FormField.findAll(database);
        for (FormField formEntity : formEntities) {
            ColumnConfig columnConfig = formEntity.getColumnConfig(this);
            if (columnConfig != null && columnConfig.isActive() && columnConfig.getType() == 1) {
                FormField newFormEntity = new FormField();
                newFormEntity.setFormId(formEntity.getFormId());
                // A record and a table row are created for every active type 1 config before any
                // group ids are known. recordId is used for new fields and tableId for new values.
                long recordId = insertRecord(columnConfig);
                long tableId = saveRecord(columnConfig);
                newFormEntity.setEntityId(tableId);
                newFormEntity.setFormType(14);
                List<Long> groupIds = FormField.findSelectedRecordIds(this, newFormEntity);
                if (columnConfig.isGroupField()) {
                    String groupIdColumn = columnConfig.getGroupIdColumn();
                    String groupNameColumn = columnConfig.getGroupNameColumn();
                    // Group ids and names come back as two parallel lists, so index i in
                    // groupIdList pairs with index i in groupNameList. The rows are distinct and
                    // sorted by name regardless of case.
                    Cursor cursor = database.rawQuery("SELECT DISTINCT " + groupIdColumn + " AS group_ids, " + groupNameColumn + " AS group_names FROM groups_" + columnConfig.getGroupTable() + " WHERE _id IN (" + TextUtils.join(",", groupIds) + ") ORDER BY UPPER(group_names)", null);
                    List<String> groupIdList = new ArrayList<>();
                    List<String> groupNameList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        groupIdList.add(cursor.getString(0));
                        groupNameList.add(cursor.getString(1));
                    }
                    cursor.close();
                    List<FormField> fieldEntities = FormField.findByFormId(database, formEntity.getFormId());
                    for (FormField fieldEntity : fieldEntities) {
                        // A field whose name is not among the current group ids is deleted from
                        // the database. Its view, looked up by the field id used as the view id,
                        // is then removed from its parent layout.
                        if (!groupIdList.contains(fieldEntity.getIdentifier())) {
                            FormField.delete(database, fieldEntity.getViewId());
                            View fieldView = formContainer.findViewById(fieldEntity.getViewId());
                            LinearLayout parent = (LinearLayout) fieldView.getParent();
                            parent.removeView(fieldView);
                        }
                    }
                    // Only multi-value configs get one field per group. Each missing field is
                    // labelled with the group name at the same index.
                    if (!columnConfig.isSingleValue()) {
                        // The fields are read again after the deletions above, so only the
                        // surviving fields count when deciding what to create.
                        List<FormField> forms = FormField.findByFormId(database, formEntity.getFormId());
                        for (int i = 0; i < groupIdList.size(); i++) {
                            boolean fieldExists = false;
                            for (FormField form : forms) {
                                if (TextUtils.equals(form.getIdentifier(), groupIdList.get(i))) {
                                    fieldExists = true;
                                }
                            }
                            if (!fieldExists) {
                                FormField.createField(this, columnConfig, groupNameList.get(i), groupIdList.get(i), recordId, tableId, false);
                            }
                        }
                    }
                    removeDeletedViews(formEntity, groupIds);
                    // Each group id that has no value row for this form gets a new one. The new
                    // row copies the value already stored under the field name.
                    if (!columnConfig.isSingleValue()) {
                        for (int i = 0; i < groupIds.size(); i++) {
                            long fieldKey = groupIds.get(i);
                            if (!FormField.exists(database, formEntity.getFormId(), fieldKey)) {
                                String fieldName = groupIdList.get(i);
                                long valueId = insertRecord(columnConfig);
                                String value = FormField.findFieldValue(database, formEntity.getFormId(), fieldName);
                                FormField.createFieldValue(this, formEntity.getFormId(), valueId, fieldKey, fieldName, value, tableId);
                            }
                        }
                    }
                } else {
                    // Non-group configs are skipped entirely when no ids are found for the probe
                    // entity.
                    if (groupIds == null) {
                        continue;
                    }
                    removeDeletedViews(formEntity, groupIds);
                    if (!columnConfig.isSingleValue()) {
                        if (groupIds != null && groupIds.size() > 0) {
                            for (int i = 0; i < groupIds.size(); i++) {
                                long fieldKey = groupIds.get(i);
                                if (!FormField.exists(database, formEntity.getFormId(), fieldKey)) {
                                    long valueId = insertRecord(columnConfig);
                                    FormField.createFieldValue(this, formEntity.getFormId(), valueId, fieldKey, null, null, tableId);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public HashMap<Integer, HashMap<String, String>> getRowValues(FormField formEntity, HashMap<Integer, HashMap<String, String>> rows) {
        // Row values are keyed by the entity id. The result is null when no rows are stored for
        // it.
        return fieldValuesByForm.get(formEntity.getViewId());
    }

    @Override
    public Object getRawValue(long id, String name) {
        ConcurrentHashMap<String, Object> formCache = this.formCache;
        if (formCache == null) {
            return null;
        }
        // Keys have the form "<id>_<name>", for example id 42 and name "qty" give "42_qty". A null
        // cache yields null instead of throwing.
        return formCache.get(String.format("%d_%s", Long.valueOf(id), name));
    }

    @Override
    public Map<String, Object> getFieldValues() {
        // The cache is created by the first putValue, so before that there are no values.
        if (formCache == null) {
            return new HashMap<String, Object>();
        }
        return formCache;
    }

    @Override
    public Drawable getErrorBackground() {
        return getResources().getDrawable(R.drawable.ic_navigation_collapse_inverse);
    }

    @Override
    public boolean hasField(String name) {
        // No field is ever locked in this activity, whatever the name.
        return false;
    }

    @Override
    public AppCompatActivity getToolbar() {
        return this;
    }

    @Override
    public void onResult(String name, CheckInContext checkInContext, boolean flag, boolean flag2, ActionResult result) {
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onNothingSelected(AdapterView<?> view) {
    }

    /**
     * Posts requestBody as JSON to url off the UI thread. The result is true only for a 200 reply
     * of type SQLITE that passes validation and imports.
     */
    private class FormSubmitTask extends AsyncTask<String, Integer, Boolean> {
        String url;
        String requestBody;

        public FormSubmitTask(String url, String requestBody) {
            super();
            this.url = url;
            this.requestBody = requestBody;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;
            String errorMessage = "";
            OkHttpClient httpClient = AppUtils.getHttpClient(context);
            RequestBody body = RequestBody.create(WorkActivity.JSON_MEDIA_TYPE, requestBody);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(body);
            requestBuilder.header("Content-Type", "application/json;charset=UTF-8");
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            try {

                Response response = httpClient.newCall(request).execute();

                if (response.code() == 200) {

                    // A "type" header of SQLITE means the body is a database file to import, not
                    // JSON.
                    if (TextUtils.equals("SQLITE", response.header("type"))) {

                        if (AppUtils.isValidDownload(context, response)) {
                            AppUtils.showStatus("Download finished...", context, false);
                            new DialogHolder(context);
                            DatabaseImporter databaseImporter = new DatabaseImporter(context);
                            AppUtils.showStatus("Processing..", context, false);
                            result = databaseImporter.importDatabase(context);

                        }
                    } else {
                        // Any other 200 response is read as JSON. Its "desc" becomes the toast
                        // text and the result stays false.
                        JSONObject responseJSONObject = new JSONObject(response.body().string());
                        if (responseJSONObject.has("desc")) {
                            String desc = responseJSONObject.getString("desc");
                            errorMessage = desc;
                        }

                    }

                } else if (response.code() == 400) {
                    // Status codes not listed here produce no message and no toast.
                    errorMessage = "Bad Request";
                } else if (response.code() == 502) {
                    errorMessage = "Internal Server Error";
                } else if (response.code() == 504) {
                    errorMessage = "Gateway Timeout";
                } else if (response.code() == 4034) {
                    errorMessage = "formField error";
                }

            } catch (IOException e) {
            } catch (JSONException e) {
            } catch (ParseException e) {
            } finally {
                // This runs after the caught exceptions too. The toast is posted to the UI thread
                // because doInBackground runs off it.
                if (!TextUtils.isEmpty(errorMessage)) {
                    final String message = errorMessage;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On failure the form is marked loaded and shown again, so the user keeps the entered
            // data on screen.
            if (!result) {
                fetchFormDataFinished = true;
                if (FormSectionStore.getInstance(getApplicationContext()).getConfigIds(formSpecId).size() > 1) {
                    isInEditMode();
                }
                showLoadingThenLoad();
            } else {
                dismissActiveDialog();
                // After a successful import, the newest local form id is taken as the saved form.
                localFormId = formRepository.getMaxLocalId();

                // A result intent is set only when no follow-up work is to be created.
                // onSaveComplete runs in both cases.
                if (!createFollowUpWorkAfterSave) {
                    Intent intent = new Intent();
                    intent.putExtra("localFormId", localFormId);
                    intent.putExtra("action_mode", actionMode);
                    // Optional extras are added only when set, so the receiving screen can test
                    // for them with hasExtra.
                    if (localWorkId != null) {
                        intent.putExtra("localWorkId", localWorkId);
                    }
                    if (actionSpecId != null) {
                        intent.putExtra("action_spec_id", actionSpecId);
                    }
                    if (localAssignedRouteId != null) {
                        intent.putExtra("local_assigned_route_id", localAssignedRouteId);
                    }
                    if (activityId != null) {
                        intent.putExtra("activity_id", activityId);
                    }
                    if (jobStateId != null) {
                        intent.putExtra("job_state_id", jobStateId);
                    }
                    // putExtra replaces an existing key, so for check-in forms "action_mode"
                    // carries checkInActionMode instead of actionMode.
                    if (actionMode == FormHost.FormType.FILL_CHECK_IN_FORM) {
                        intent.putExtra("entity", checkInEntity);
                        intent.putExtra("checkInReason", checkInReason);
                        intent.putExtra("isForceCheckIn", isForceCheckIn);
                        intent.putExtra("location", checkInLocation);
                        intent.putExtra("action", action);
                        intent.putExtra("action_mode", checkInActionMode);
                        intent.putExtra("formSpecId", checkInFormSpecId);
                    }
                    intent.putExtra("has_edited_existing_form", hasEditedExistingForm);
                    setResult(RESULT_OK, intent);
                }
                onSaveComplete(Boolean.FALSE);
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog(getString(R.string.loading));
        }
    }

    private class FormDetailsTask extends AsyncTask<String, Integer, Long> {

        boolean isFetchStarted = false;

        public FormDetailsTask(Bundle savedInstanceState) {
        }

        /**
         * For employee "E1" and id 55 the path is service/form/details/E1/55. "isActionForm=true"
         * is appended only when the flag is set, and the signature is added last.
         */
        private String buildDetailsUrl(long id, boolean isActionForm) {
            Uri uri = Uri.parse(AppUtils.getServerBaseUrl(getApplicationContext()));
            Uri.Builder uriBuilder = uri.buildUpon();
            // appendEncodedPath takes the segments as given, without encoding them.
            uriBuilder.appendEncodedPath("service/form/details/" + preferences.getString("employeeId") + "/" + id);
            if (isActionForm) {
                uriBuilder.appendQueryParameter("isActionForm", "" + isActionForm);
            }
            AppUtils.appendCommonParameters(getApplicationContext(), uriBuilder, true);
            uri = uriBuilder.build();
            return uri.toString();
        }

        @Override
        protected Long doInBackground(String... params) {

            // A second call on the same instance returns null without fetching.
            if (!isFetchStarted) {
                isFetchStarted = true;
            } else {
                return null;
            }

            FormRepository formRepository = FormRepository.getInstance(getApplicationContext());
            AccessRepository accessRepository = AccessRepository.getInstance(getApplicationContext());

            // The fetch is skipped when the local id is null or 0, when there is no record or
            // server id, and when the enabled flag is unset or false. Every path returns null.
            if (localFormId == null || localFormId == 0) {
                return null;
            }
            final FormRecord2 formRecord = formRepository.getForm(localFormId);
            if (formRecord == null || formRecord.getRemoteId() == null) {
                return null;
            }
            if (formRecord.getEditable() == null || !formRecord.getEditable()) {
                return null;
            }


            Long accessCount = accessRepository.getAccessCount(localFormId);
            if (formRecord.getRemoteId() != null) {
                serverFormId = formRecord.getRemoteId();
            }
            // The details are requested as an action form only when the access count is above
            // zero.
            boolean isActionForm = accessCount != null && accessCount > 0;
            String url = buildDetailsUrl(formRecord.getRemoteId(), isActionForm);

            try {
                url = AppUtils.signUrl(url, "");
                PreferenceStore preferenceStore = PreferenceStore.getInstance(getApplicationContext());
                // The URL, the request JSON and the response are kept in preferences under
                // form_details_* keys.
                preferenceStore.putString("form_details_url", url);

                String jsonResonse = null;

                String requestJson = AppUtils.buildRequestJson(getApplicationContext());
                OkHttpClient httpClient = AppUtils.getHttpClient(getApplicationContext());
                RequestBody body = RequestBody.create(WorkActivity.JSON_MEDIA_TYPE, requestJson);
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.post(body);
                requestBuilder.url(url);
                Request request = requestBuilder.build();
                preferenceStore.putString("form_details_request_json", requestJson);
                Response response = httpClient.newCall(request).execute();
                jsonResonse = response.body().string();

                preferenceStore.putString("form_details_response_json", jsonResonse);

                Object json = new JSONTokener(jsonResonse).nextValue();
                boolean isJsonObject = json instanceof JSONObject;
                JSONObject jsonObject = (JSONObject) json;
                // Codes 7000 and 7001 stop with a toast before parsing. Any other code falls
                // through to the parser.
                if (jsonObject.has("code") && !jsonObject.isNull("code")) {
                    String message = "";
                    int code = jsonObject.getInt("code");
                    if (code == 7000) {
                        message = "Form not found. Please give valid form Id.";
                    } else if (code == 7001) {
                        message = "Form not accessible.";
                    }
                    if (!TextUtils.isEmpty(message)) {

                        final String fMessage = message;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), fMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                        return null;
                    }
                }

                FormJsonParser formJsonParser = new FormJsonParser(getApplicationContext());
                formJsonParser.parse(jsonResonse, false);
                formRepository.setEditable(localFormId, false);
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                // Only network errors are reported to the user; URL and JSON errors end silently.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Failed to fetch details due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (JSONException e) {
            }


            return null;
        }

        @Override
        protected void onPostExecute(Long recordId) {

            super.onPostExecute(recordId);
            // This runs even when the fetch returned early, so the container is always cleared and
            // rebuilt.
            dismissActiveDialog();
            fetchFormDataFinished = true;

            formContainer.removeAllViews();

            boolean answerExists = FieldSpecStore.getInstance(context).hasLookupFields(formSpecId);

            // In edit mode with network access and stored file answers, only the loading dialog is
            // shown here.
            if (isInEditMode() && AppUtils.isNetworkAvailable(context) && answerExists) {
                showLoadingDialog(getString(R.string.loading));
            } else {
                showLoadingThenLoad();

            }

            // The local id is looked up again from the server id captured during the fetch.
            if (serverFormId != null) {
                localFormId = formRepository.getLocalIdByRemoteId(serverFormId);
            }
            // The cleanup dialog appears only for new forms opened with the extra and with the
            // preference enabled. It is posted 250 ms later.
            if (!isInEditMode() && getIntent() != null && getIntent().hasExtra("can_show_from_cleanUp_dialog") && preferences.getBoolean("canShowFormCleanUpDialog", false)) {

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showCleanupInfoDialog();
                    }
                }, 250);

            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoadingDialog(getString(R.string.loading));

        }
    }

    /**
     * Handles the end of an attachment download and reloads the form when the downloaded value
     * belongs to it.
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            FormFilesDb attachmentStore6 = FormFilesDb.getInstance(getApplicationContext());
            FormFilesDb sectionStore = FormFilesDb.getInstance(getApplicationContext());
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
                    FieldValue fieldValue = attachmentStore6.getAttachment(localId);
                    List<FieldValue> fieldValues = attachmentStore6.getPendingDownloads();

                    // Any download still pending stops the handling here, so the form is refreshed
                    // only once, after the last pending download completes, not once per file.
                    if (fieldValues != null && fieldValues.size() > 0)
                        return;

                    // A value whose local form id is 123 only closes the active dialog and clears
                    // errors; the form is not reloaded.
                    if (fieldValue != null && fieldValue.getFormId().longValue() == 123L) {
                        dismissActiveDialog();
                        clearErrors();
                    } else if (fieldValue != null && AppUtils.areEqual(fieldValue.getFormId(), localFormId)) {
                        showLoadingThenLoad();
                    } else {
                        // section field
                        FieldValue fieldValue1 = sectionStore.getAttachment(localId);
                        if (fieldValue1 != null && AppUtils.areEqual(fieldValue1.getFormId(), localFormId)) {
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
        private Request request;
        private ProgressDialog progressDialog;

        public FetchRemoteFieldsTask(Attachment formSpec, Integer extraId, Request request) {
            this.formSpec = formSpec;
            this.extraId = extraId;
            this.request = request;
            progressDialog = new ProgressDialog(AdvancedFormActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            getContext();
            OkHttpClient httpClient = AppUtils.getHttpClient(AdvancedFormActivity.this);
            String responseString = null;
            try {
                // This blocking network call runs off the main thread. On an IOException the
                // response stays null and no remote values are applied.
                responseString = httpClient.newCall(request).execute().body().string();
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
        private ArrayList<NeighboringCell> records;
        private ProgressDialog progressDialog;

        public SaveFormTask(boolean skipPreview, FormEntryRecord locationDetails, ArrayList<NeighboringCell> records) {
            this.skipPreview = skipPreview;
            this.locationDetails = locationDetails;
            this.records = records;
            progressDialog = new ProgressDialog(AdvancedFormActivity.this);
            progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                backgroundTask = AppComponents.getInstance(getApplicationContext()).openSession();
                // The entry record is saved first so that its generated id can be stamped on each
                // attachment item before the items are saved.
                if(locationDetails != null) {
                    locationDetails.setStatus(4);
                    locationDetails.setLocalFormId(localFormId);
                    LocationDao entryRecordStore = LocationDao.getInstance(getApplicationContext());
                    // A save that skips preview stores the entry as a draft.
                    if (skipPreview) {
                        locationDetails.setDraft(true);
                    }
                    entryRecordStore.save(backgroundTask, locationDetails);
                    Long gpsEntryLocalId = locationDetails.getLocalId();
                    if (records != null) {
                        AttachmentItemStore attachmentItemStore = AttachmentItemStore.getInstance(getApplicationContext());
                        for (NeighboringCell item : records) {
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
                appPreferences.putString("dbLoggingEnabled", "true");
                EffortApplication.logToDbIfEnabled("mSaveWorkFlowAfterSave", "" + hasLocation);
                appPreferences.putString("dbLoggingEnabled", "false");
                if (hasLocation) {
                    saveToWorkflow(backgroundTask);
                }
                // The transaction is marked successful only when the steps above finish without
                // throwing; an exception skips this block.
                if(backgroundTask.inTransaction()) {
                    backgroundTask.setTransactionSuccessful();
                    backgroundTask.endTransaction();
                }

            } catch (Exception e) {
                StringWriter errorStringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(errorStringWriter));
                AppUtils.logError(errorStringWriter.toString());
                // Ended without success, the transaction keeps nothing of this save.
                if (backgroundTask.inTransaction()) {
                    backgroundTask.endTransaction();
                }
                return e.toString();
            }
            return null;
        }

        /** A response is the error that stopped the save: the form stays open, unsaved. */
        @Override
        protected void onPostExecute(String response) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                showDialog(progressDialog);
            }
            if (response != null) {
                AppUtils.showToast(AdvancedFormActivity.this, formName + " could not be saved. Please try again.", Toast.LENGTH_LONG);
                return;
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

                if (inventoryStore.isInventoryLocked(formKey) && !taxHelper.hasAccess(inventoryStore.getLockFormId(formKey), preferenceStore.getEmployeeId())) {
                    AppUtils.saveFormEntry(backgroundTask, preferences, employeeRepository, inventoryStore, taxHelper, projectStore, formRuleSet, bluetoothHelper, formKey, localFormId, true, false, false);
                } else if (inventoryStore.isChildForm(formKey)
                        && taxHelper.hasAccess(inventoryStore.getLockFormId(inventoryStore.getSourceSpecId(formKey)), preferenceStore.getEmployeeId())) {
                    AppUtils.saveFormEntry(backgroundTask, preferences, employeeRepository, inventoryStore, taxHelper, projectStore, formRuleSet, bluetoothHelper, formKey, localFormId, false, false, true);

                } else if (projectStore.isProjectLocked(formKey) && taxHelper.hasAccess(projectStore.getProjectLockFormId(formKey), preferenceStore.getEmployeeId())) {
                    AppUtils.saveFormEntry(backgroundTask, preferences, employeeRepository, inventoryStore, taxHelper, projectStore, formRuleSet, bluetoothHelper, formKey, localFormId, false, true, false);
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
}
