/*
 * Shows one day plan's customers and custom entities in a list that can be ordered by name, by
 * distance from the device, or in the plan's own order, and lets the user edit, map, filter or
 * delete the plan. onCreate loads the plan and its filter record, fills entries and entriesByKey
 * through loadEntries, then picks a loader from the stored sort order; each loader builds a new
 * adapter and rewires its listeners through setListAdapterListeners. Location reaches the static
 * lastLocation through a static GoogleApiClient, with stored last-known coordinates as fallback,
 * and LoadCustomersTask writes customer distances in the background before the nearness sort reads
 * them. Results from other screens and local check-in broadcasts update the stores and the
 * progress bar, then re-run the active loader.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import dayplan.customers.CustomerDayPlanAdapter;

import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.ApprovalRecord;
import in.dorsanex.effortplus.model.NeighboringCell;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.CustomEntity;
import in.dorsanex.effortplus.model.CustomFieldDefinition;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerDayPlanState;
import in.dorsanex.effortplus.model.DayPlan;
import in.dorsanex.effortplus.model.DayPlanApprovalStatus;
import in.dorsanex.effortplus.model.DayPlanCustomerTimeSlot;
import in.dorsanex.effortplus.model.DayPlanEntry;
import in.dorsanex.effortplus.model.EntityDayPlanState;
import in.dorsanex.effortplus.model.FormEntryRecord;

import in.dorsanex.effortplus.provider.EffortProvider;

import in.dorsanex.effortplus.x3.CriteriaResultListener;

import in.dorsanex.effortplus.y3.ApprovalRecordRepository;
import in.dorsanex.effortplus.y3.ApprovalRequestRepository;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerDayPlanStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerTimeSlotRepository;
import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.EntityDayPlanStore;
import in.dorsanex.effortplus.y3.PlanStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkStatusStore;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

public class DayPlanActivity extends BaseActivity implements HistoryListener, CriteriaResultListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ActivityCallbacks {

    /**
     * Shared by every instance; built once in the static block and handed to
     * requestLocationUpdates in onConnected.
     */
    private static final LocationRequest locationRequest;

    static {
        locationRequest = LocationRequest.create();
        // Asks for an update every 10000 ms; the fastest interval lets updates arrive far more
        // often when other apps request location.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(16);
        locationRequest.setPriority(100);
    }

    LinearLayoutManager layoutManager;

    /**
     * Maps a custom-entity spec id to a comma-joined string of that spec's entity ids, for example
     * spec 3 with entities 7 and 9 gives {3: "7,9"}. loadEntries rebuilds it from the plan, and
     * the request-code-222 result edits one spec's value before all values are written back to the
     * plan.
     */
    HashMap<Long, String> customEntityIdsBySpec;
    private Long dayPlanId;

    Context activityContext;
    private DayPlanRepository dayPlanRepository;
    private CustomerRepository customerRepository;
    private CustomEntityDao customEntityDao;
    private EnumLookup enumLookup;
    private CustomerDayPlanStore customerDayPlanStore;
    private EntityDayPlanStore entityDayPlanStore;
    private ApprovalRecordRepository dayPlanFilterRepository;
    private ApprovalRecord dayPlanFilter;
    private ApprovalRequestRepository approvalRepository;
    private CustomerTimeSlotRepository dayPlanCustomerRepository;

    private TextView distanceText;
    private DayPlan dayPlan;
    RecyclerView recyclerView;
    private Toolbar toolbar;
    private CustomerDayPlanAdapter listAdapter;

    private ImageButton refreshButton;

    private ProgressBar spinner;

    /**
     * Static, so it outlives this screen until onDestroy clears it; onLocationChanged writes it,
     * and loadSortedByNearness and updateDistances read it, falling back to the stored last-known
     * latitude and longitude when it is null.
     */
    public static Location lastLocation;
    private Button sortByNearnessButton;


    private TextView dateTextView;

    /**
     * Read from the launch intent, or from the saved state after recreation, and written back in
     * onSaveInstanceState; nothing else in this class reads it.
     */
    private boolean fromDashboard;
    private boolean customerFilter;

    private SimpleDateFormat dateFormat;

    /**
     * One of the EffortProvider.DayPlanPermission edit values; onCreateOptionsMenu combines it
     * with daysFromToday to decide whether the edit item shows.
     */
    private int editPolicy;
    /**
     * Result of AppUtils.getDaysBetween(plan date, now); the permission checks treat 0 as today, a
     * positive value as the future-only case, and zero or more as today-and-future.
     */
    private int daysFromToday;
    /**
     * Decided once in onCreate from the customer-delete policy and passed to the edit screen as
     * "isDeleteCustomer"; it stays false when the policy matches none of the three handled values.
     */
    private boolean canDeleteCustomers;
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Mirrors the filter record's enabled flag; the two loaders refresh it from the repository
     * each time they run, and the 963 result sets it from the filter screen's "validFilter" extra.
     */
    private boolean filterActive;
    private PreferenceStore prefsStore;

    WorkStatusStore workStatusStore;

    boolean startWorkMandatory;
    boolean isWorking;
    /**
     * When no plan entry exists for the current work id, location is treated as required, which
     * together with startWorkMandatory and not working blocks edit, map and item clicks.
     */
    boolean locationRequired;

    DayPlanEntry locationState;

    private List<CustomFieldDefinition> forms;

    private PlanStore planStore;

    CustomerCheckinReceiver checkinReceiver;
    CustomEntityCheckinReceiver customEntityReceiver;

    AlertDialog actionDialog;

    /**
     * Stored preference "customerSortOrderForDayPlan": 0 sorts by distance, 1 by name, and any
     * other value (3 is the one written) shows the plan's own order through showEntries.
     */
    long sortOrder;
    private MenuItem sortByNameItem;
    private MenuItem sortByNearnessItem;
    private MenuItem sortByDefinedOrderItem;
    private MenuItem tagFilterItem;

    public ProgressDialog progressDialog;

    /**
     * Holds this activity as the listener handed to the AppUtils check-in, check-out and action
     * helpers, so their results come back to onResult.
     */
    private CriteriaResultListener checkinCallback;

    /**
     * Entries in the plan's own order (customer ids first, then custom-entity ids); showEntries
     * hands this list straight to the adapter, so code that clears it also empties that adapter.
     */
    ArrayList<DayPlanItem> entries;
    /**
     * Same entries keyed by lowercased name + id + "c" for customers or "e" for custom entities,
     * for example "acme12c"; the name-first key lets a TreeMap order them alphabetically while the
     * id and suffix keep equal names from overwriting one another.
     */
    HashMap<String, DayPlanItem> entriesByKey;

    /**
     * Static client shared across instances; connectLocationClient builds it with this instance as
     * callbacks, and onDestroy only tears it down when this instance's callbacks are the
     * registered ones.
     */
    public static GoogleApiClient apiClient;

    public DayPlanActivity() {
        new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requests the window feature before super.onCreate and setContentView, the order Android
        // requires for window features.
        supportRequestWindowFeature(5);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_planner);
        checkinCallback = this;

        toolbar = findViewById(R.id.toolbar);
        spinner = findViewById(R.id.progress_spinner);
        spinner.setVisibility(View.GONE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        prefsStore = PreferenceStore.getInstance(getApplicationContext());
        dayPlanRepository = DayPlanRepository.getInstance(getApplicationContext());
        dayPlanFilterRepository = ApprovalRecordRepository.getInstance(getApplicationContext());
        customerRepository = CustomerRepository.getInstance(getApplicationContext());
        customEntityDao = CustomEntityDao.getInstance(getApplicationContext());
        enumLookup = EnumLookup.getInstance(getApplicationContext());
        customerDayPlanStore = CustomerDayPlanStore.getInstance(getApplicationContext());
        entityDayPlanStore = EntityDayPlanStore.getInstance(getApplicationContext());
        WorkSpecRepository.getInstance(getApplicationContext());
        workStatusStore = WorkStatusStore.getInstance(getApplicationContext());
        planStore = PlanStore.getInstance(getApplicationContext());
        dayPlanCustomerRepository = CustomerTimeSlotRepository.getInstance(getApplicationContext());
        approvalRepository = ApprovalRequestRepository.getInstance(getApplicationContext());

        activityContext = this;
        // A fresh launch takes the plan id and flags from the intent; a recreated activity takes
        // them from the keys written in onSaveInstanceState, so both places must use the same key
        // names.
        if (savedInstanceState == null) {
            dayPlanId = getIntent().getLongExtra("_id", 0);
            if (getIntent().getExtras().containsKey("fromDashBoard")) {
                fromDashboard = getIntent().getBooleanExtra("fromDashBoard", false);
                customerFilter = getIntent().getBooleanExtra("customerFilter", false);
            }
        } else {
            dayPlanId = savedInstanceState.getLong("localDayPlannerId");
            fromDashboard = savedInstanceState.getBoolean("fromDashBoard");
            customerFilter = savedInstanceState.getBoolean("customerFilter");
        }

        if (dayPlan == null) {
            dayPlan = dayPlanRepository.getDayPlan(dayPlanId);
        }

        // The filter record can be null when the plan has none; filterActive then keeps its
        // default of false.
        dayPlanFilter = dayPlanFilterRepository.getFilter(dayPlanId);

        if (dayPlanFilter != null) {
            filterActive = dayPlanFilter.isEnabled();
        }

        entries = new ArrayList<>();
        entriesByKey = new HashMap<>();

        customEntityIdsBySpec = new HashMap<>();

        // Must run before any loader, since loadSortedByName and loadSortedByNearness read
        // entriesByKey and showEntries reads entries.
        loadEntries(dayPlan);

        prefsStore.getLong("employeeId");
        prefsStore.getInt("productCode", 0);

        forms = enumLookup.getAll();
        if(forms != null){
            forms.size();
        }

        EffortApplication.setCurrentActivityName(null);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // getSupportActionBar is expected to be non-null here because the toolbar was set as the
        // action bar above when present.
        actionBar.setSubtitle(dayPlan.getPlanDate());
        dateTextView = findViewById(R.id.dateTextView);
        dateTextView.setText(dayPlan.getPlanDate());
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        // Fills the progress text and bar from covered versus total counts of customers and custom
        // entities.
        updateProgress(dayPlanId);

        distanceText = findViewById(R.id.distanceFromlocationTextView);
        refreshButton = findViewById(R.id.refreshDistances);
        // Refresh recomputes all customer distances off the main thread; the task's onPostExecute
        // redraws the list only if the sort order is still nearness.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                new LoadCustomersTask().execute();
            }
        });


        recyclerView = findViewById(R.id.dayPlannerRecyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        startWorkMandatory = prefsStore.getBoolean("startWorkMandatoryForActivities", false);
        isWorking = prefsStore.getBoolean("working", false);

        // Entry type 2 for the current work decides whether location is required; it feeds the
        // start-work gate used by the menu and the item click listener.
        locationState = planStore.getEntry(2, workStatusStore.getCurrentWorkId());
        if (locationState != null) {
            locationRequired = locationState.isRequired();
        } else {
            locationRequired = true;
        }


        sortByNearnessButton = findViewById(R.id.sortByNearnessButton);
        setButtonTextTheme(sortByNearnessButton);

        // When the defined-order option is enabled it overrides any saved choice, so the list
        // always opens in the plan's own order.
        if (prefsStore.getBoolean("displayDayplanCustomerInDefinedOrder", false) == true) {
            prefsStore.putString("customerSortOrderForDayPlan", "3");
        }
        sortOrder = prefsStore.getLong("customerSortOrderForDayPlan", 1);

        // Resets the adapter's shared selected position so a new screen starts scrolled to the
        // top; onResume, the receivers and the layout listener scroll back to whatever position it
        // holds later.
        CustomerDayPlanAdapter.checkedPosition = 0;
        // Nearness needs fresh distances first, so it goes through the background task behind a
        // progress dialog; name order and defined order build the list at once.
        if (sortOrder == 0) {
            showProgressDialog();
            new LoadCustomersTask().execute();
        } else if (sortOrder == 1) {
            loadSortedByName();
        } else {
            showEntries();
        }

        ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

        // Scrolls to the remembered position once the list has laid out, then removes itself so
        // later layouts do not keep jumping back; the version check only picks the removal method
        // that exists on the running platform.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutManager.scrollToPosition(CustomerDayPlanAdapter.checkedPosition);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Plan dates are parsed as yyyy-MM-dd; on a parse failure dayPlanDate stays null and is
        // still passed on to getDaysBetween.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dayPlanDate = null;
        try {
            dayPlanDate = dateFormat.parse(dayPlan.getPlanDate());
        } catch (ParseException e) {
        }


        daysFromToday = AppUtils.getDaysBetween(dayPlanDate, new Date());
        editPolicy = prefsStore.getInt("editDayPlan", EffortProvider.DayPlanPermission.EDIT_TODAY_AND_FUTURE);
        prefsStore.getInt("deleteDayPlan", EffortProvider.DayPlanPermission.TODAY_AND_FUTURE);
        Integer custDeletePolicy = prefsStore.getInt("deleteCustInDayPlan", EffortProvider.DayPlanPermission.DELETE_CUSTOMER_DEFAULT);
        // Decides whether the edit screen may remove customers: future-only needs daysFromToday >
        // 0, today-only needs exactly 0, today-and-future needs 0 or more; for example a plan for
        // tomorrow under today-only gives a value other than 0 and so false.
        if (custDeletePolicy == EffortProvider.DayPlanPermission.FUTURE_ONLY) {
            if (daysFromToday > 0) {
                canDeleteCustomers = true;
            } else
                canDeleteCustomers = false;
        } else if(custDeletePolicy == EffortProvider.DayPlanPermission.TODAY_ONLY) {
            if (daysFromToday == 0) {
                canDeleteCustomers = true;
            } else
                canDeleteCustomers = false;
        } else if (custDeletePolicy == EffortProvider.DayPlanPermission.TODAY_AND_FUTURE) {
            if (daysFromToday >= 0){
                canDeleteCustomers = true;
            } else
                canDeleteCustomers = false;
        }


        // Local broadcasts from check-in flows make the list and progress refresh while this
        // screen is alive; onDestroy unregisters both receivers.
        checkinReceiver = new CustomerCheckinReceiver();
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(checkinReceiver, new IntentFilter("day_planer_customer_checkin"));

        customEntityReceiver = new CustomEntityCheckinReceiver();
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(customEntityReceiver, new IntentFilter("day_planer_custom_entity_checkin"));


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.day_plan, menu);
        sortByNameItem = menu.findItem(R.id.sortByName);
        sortByNearnessItem = menu.findItem(R.id.sortByNearness);
        sortByDefinedOrderItem = menu.findItem(R.id.sortByDefinedOrder);
        tagFilterItem = menu.findItem(R.id.tagFilter);

        String dayPlanDate = dayPlan.getPlanDate();
        final String formattedGivenDate = AppUtils.formatDate(Calendar.getInstance().getTime());
        // Plain string comparison of today's formatted date with the plan date; the edit-policy
        // block below then sets the edit item's visibility again in every branch.
        if (formattedGivenDate.compareTo(dayPlanDate) > 0) {
            menu.findItem(R.id.editdayPlanner).setVisible(false);
        }
        menu.findItem(R.id.deleteDayPlanner).setVisible(false);

        // Future-only shows edit only for daysFromToday > 0, today-and-future for 0 or more, and
        // any other policy always shows it.
        if (editPolicy == EffortProvider.DayPlanPermission.EDIT_FUTURE_ONLY) {
            if (daysFromToday > 0) {
                menu.findItem(R.id.editdayPlanner).setVisible(true);
            } else {
                menu.findItem(R.id.editdayPlanner).setVisible(false);
            }
        } else if (editPolicy == EffortProvider.DayPlanPermission.EDIT_TODAY_AND_FUTURE){
            if (daysFromToday >= 0) {
                menu.findItem(R.id.editdayPlanner).setVisible(true);
            } else {
                menu.findItem(R.id.editdayPlanner).setVisible(false);
            }
        } else {
            menu.findItem(R.id.editdayPlanner).setVisible(true);
        }

        if (dayPlan != null) {
            // Collects the distinct spec ids of the plan's custom entities, so the filter item can
            // tell whether there is more than one kind to filter by.
            String allCustomEntityIds = dayPlan.getCustomEntityIds();
            Set<Long> entitySpecIds = new HashSet<>();

            if (!TextUtils.isEmpty(allCustomEntityIds)) {
                String[] customEntityIdArr = allCustomEntityIds.split(",");
                for (String customEntityId : customEntityIdArr) {
                    customEntityId = customEntityId.trim();
                    CustomEntity customEntity = customEntityDao.getCustomEntity(Long.parseLong(customEntityId));

                    Long entitySpecId = customEntity.getSpecId();
                    entitySpecIds.add(entitySpecId);
                }
            }

            // The filter item shows only when there is something to choose between: no entities
            // and no customers hides it; entities only needs two or more specs; customers plus at
            // least one spec shows it; for example customers alone, or entities of a single spec,
            // fall to the final branch and hide it.
            if (TextUtils.isEmpty(dayPlan.getCustomEntityIds()) && TextUtils.isEmpty(dayPlan.getCustomerIds())) {
                menu.findItem(R.id.tagFilter).setVisible(false);
                menu.findItem(R.id.tagFilter).setIcon(R.drawable.ic_tag_filter);
            } else if (TextUtils.isEmpty(dayPlan.getCustomerIds()) && entitySpecIds.size() > 1) {
                menu.findItem(R.id.tagFilter).setVisible(true);
                menu.findItem(R.id.tagFilter).setIcon(R.drawable.ic_tag_filter);
            } else if (!TextUtils.isEmpty(dayPlan.getCustomerIds()) && entitySpecIds.size() >= 1) {
                menu.findItem(R.id.tagFilter).setVisible(true);
                menu.findItem(R.id.tagFilter).setIcon(R.drawable.ic_tag_filter);
            } else {
                menu.findItem(R.id.tagFilter).setVisible(false);
            }

            // The blue icon marks an enabled filter that includes customers or names at least one
            // spec; a disabled filter gets the plain icon.
            if (dayPlanFilter != null) {
                if (dayPlanFilter.isEnabled()) {
                    if (dayPlanFilter.isCustomersIncluded() || !TextUtils.isEmpty(dayPlanFilter.getCustomEntitySpecIds())) {
                        menu.findItem(R.id.tagFilter).setIcon(R.drawable.ic_tag_filter_blue);
                    }
                } else {
                    menu.findItem(R.id.tagFilter).setIcon(R.drawable.ic_tag_filter);
                }
            }
        }


        // Ticks the item matching sortOrder; values other than 0 and 1 tick the defined-order
        // item.
        if (sortOrder == 1) {
            sortByNameItem.setChecked(true);
        } else if (sortOrder == 0) {
            sortByNearnessItem.setChecked(true);
        } else {
            sortByDefinedOrderItem.setChecked(true);
        }

        // Until work is started, when start work is mandatory and location is required, delete and
        // map cannot be used.
        if (startWorkMandatory && !isWorking && locationRequired) {
            menu.findItem(R.id.deleteDayPlanner).setEnabled(false);
            menu.findItem(R.id.mapDayPlanner).setEnabled(false);
        }

        // Without the defined-order option a saved order of 3 cannot be chosen from the menu, so
        // it is reset to name order both in memory and in the preference.
        if (prefsStore.getBoolean("displayDayplanCustomerInDefinedOrder", false) == true) {
            menu.findItem(R.id.sortByDefinedOrder).setVisible(true);
        } else {
            if (sortOrder == 3) {
                sortOrder = 1;
                prefsStore.putString("customerSortOrderForDayPlan", "1");
            }
        }

        // With approval enabled, a submitter may edit only within one hour of submission: 60 * 60
        // * 1000 = 3600000 ms, so a plan submitted 59 minutes ago keeps edit visible and one
        // submitted 61 minutes ago hides it.
        if (PreferenceStore.getInstance(getApplicationContext()).getBoolean("enableDayPlanApproval", false)) {
            if (PreferenceStore.getInstance(getApplicationContext()).getBoolean("canEditSubmittedDayPlansBySubmitter", false) == true) {
                Date currentDate = Calendar.getInstance().getTime();
                DayPlanApprovalStatus dayPlanApprovalStatus = approvalRepository.getApprovalStatus(dayPlanId);
                Date submittedDate = dayPlanApprovalStatus.getSubmittedTime();
                if ((currentDate.getTime() - submittedDate.getTime()) >= (60 * 60 * 1000)) {
                    menu.findItem(R.id.editdayPlanner).setVisible(false);
                } else {
                    menu.findItem(R.id.editdayPlanner).setVisible(true);
                }
            } else {
                menu.findItem(R.id.editdayPlanner).setVisible(false);
            }

            // A status of 1 then decides visibility on its own: edit shows only when re-initiating
            // the approval flow after a submitter's change is allowed.
            int dayPlanApprovalState = 0;
            DayPlanApprovalStatus dayPlanApprovalStatus = approvalRepository.getApprovalStatus(dayPlanId);
            if (dayPlanApprovalStatus != null) {
                dayPlanApprovalState = dayPlanApprovalStatus.getStatus();
            }
            if (PreferenceStore.getInstance(getApplicationContext()).getBoolean("enableDayPlanApproval", false) && dayPlanApprovalState == 1) {
                if (PreferenceStore.getInstance(getApplicationContext()).getBoolean("canReInitiateFlowWhenSubmitterModifiesDayPlanAfter", false) == true) {
                    menu.findItem(R.id.editdayPlanner).setVisible(true);
                } else {
                    menu.findItem(R.id.editdayPlanner).setVisible(false);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Clears the shared location so a later instance does not start from this screen's fix.
        lastLocation = null;

        if (checkinReceiver != null) LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(checkinReceiver);

        if (customEntityReceiver != null) LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(customEntityReceiver);

        // Stops updates before disconnecting, since removeLocationUpdates needs a connected
        // client, and nulls the static so the next connectLocationClient builds a new client wired
        // to the new instance.
        if (apiClient != null && apiClient.isConnectionCallbacksRegistered(this)) {
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
            apiClient = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.editdayPlanner:
                // Editing is blocked, with a message, under the same start-work gate that disables
                // delete and map.
                if (startWorkMandatory && !isWorking && locationRequired) {
                    Toast.makeText(activityContext, getResources().getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                AppUtils.logEvent("menuActionClick", "editDayplan", "From dayplan", getClass().getSimpleName());

                // Passes the current customer ids and custom-entity ids as string arrays so the
                // picker can preselect them, plus the plan id and whether removing customers is
                // allowed.
                Intent i = new Intent(this, CustomersActivity.class);

                String ids = dayPlan.getCustomerIds();
                if (!TextUtils.isEmpty(ids)) i.putExtra("ids", ids.split(","));

                String customEntityIds = dayPlan.getCustomEntityIds();
                if (!TextUtils.isEmpty(customEntityIds)) i.putExtra("entityIds", customEntityIds.split(","));

                i.putExtra("localDayPlannerId", dayPlanId);
                i.setAction("add_day_planer");
                i.putExtra("isDeleteCustomer", canDeleteCustomers);
                AppUtils.launchActivity(this, i);

                break;
            // Each sort choice stores the order as a string preference, updates the adapter's flag
            // and the checked items, then rebuilds the list; sortOrder itself is re-read from the
            // preference in onActivityResult and refreshSortOrder.
            case R.id.sortByName:
                prefsStore.putString("customerSortOrderForDayPlan", "1");
                listAdapter.setSortedByOrder(true);
                sortByNameItem.setChecked(true);
                sortByDefinedOrderItem.setChecked(false);
                sortByNearnessItem.setChecked(false);
                loadSortedByName();
                break;
            case R.id.sortByNearness:
                prefsStore.putString("customerSortOrderForDayPlan", "0");
                listAdapter.setSortedByOrder(false);
                sortByNearnessItem.setChecked(true);
                sortByNameItem.setChecked(false);
                sortByDefinedOrderItem.setChecked(false);
                // Unlike the refresh button, this sorts on the distances already stored rather
                // than recomputing them first.
                loadSortedByNearness();
                break;
            case R.id.sortByDefinedOrder:
                prefsStore.putString("customerSortOrderForDayPlan", "3");
                listAdapter.setSortedByOrder(false);
                sortByNameItem.setChecked(false);
                sortByNearnessItem.setChecked(false);
                sortByDefinedOrderItem.setChecked(true);
                // showEntries uses the entries list, which the name and nearness loaders clear, so
                // loadEntries must run first to refill it in plan order.
                loadEntries(dayPlan);
                showEntries();
                break;
            case R.id.mapDayPlanner:
                AppUtils.logEvent("menuActionClick", "mapDayplan", "From dayplan", getClass().getSimpleName());

                Intent mapIntent = new Intent(this, CustomersRouteMapActivity.class);
                String customerids = dayPlan.getCustomerIds();
                String customerId;
                // Resolves the plan's id string through the repository and sends the ids only when
                // at least one is found; the map opens either way.
                List<Long> customerIds = customerRepository.getCustomerIds(customerids);
                if (customerIds != null && customerIds.size() > 0) {
                    customerId = TextUtils.join(",", customerIds);
                    mapIntent.putExtra("customerids", customerId);
                }
                mapIntent.setAction("dayPlan");
                startActivity(mapIntent);
                break;
            case R.id.deleteDayPlanner:
                showDeleteConfirmation("Are you sure you want to delete?", "Yes", "No");
                break;
            case R.id.tagFilter:
                Intent intent = new Intent(this, DayPlanFilterActivity.class);
                intent.putExtra("dayPlanId", dayPlanId);
                // 963 is the request code whose result in onActivityResult reloads the filter
                // record and the list.
                startActivityForResult(intent, 963);
                break;
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("InflateParams")
    public void showDeleteConfirmation(String title, String yesButton, String noButton) {
        LinearLayout.LayoutParams parentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        parentLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        parentLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        parentLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        parentLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);
        LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parentLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        parentLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        parentLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        parentLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);

        // Kept in a field because the button listeners below dismiss it after it is shown.
        actionDialog = new AlertDialog.Builder(this).create();

        ScrollView scrollView = (ScrollView) LayoutInflater.from(this).inflate(R.layout.custom_dialog_for_actions, null);
        scrollView.setPadding(
                getResources().getDimensionPixelSize(R.dimen.action_dialog_padding),
                getResources().getDimensionPixelSize(R.dimen.action_dialog_padding),
                getResources().getDimensionPixelSize(R.dimen.action_dialog_padding),
                getResources().getDimensionPixelSize(R.dimen.action_dialog_padding));

        LinearLayout parent = scrollView.findViewById(R.id.parent);

        TextView heading = scrollView.findViewById(R.id.heading);
        TextView cancelButton = scrollView.findViewById(R.id.cancelButton);
        setTextThemeColor(cancelButton);
        cancelButton.setVisibility(View.GONE);

        heading.setText(title);

        Button yes = new Button(activityContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            yes.setAllCaps(true);
        }
        yes.setText(yesButton);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletes the plan before finishing; the dialog is dismissed after finish is
                // called so it is not left attached to a closing window.
                dayPlanRepository.deleteDayPlan(dayPlan, true, true);
                Toast.makeText(getApplicationContext(), "Day plan deleted", Toast.LENGTH_LONG).show();
                DayPlanActivity.this.finish();
                actionDialog.dismiss();
            }
        });

        Button no = new Button(activityContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            no.setAllCaps(true);
        }
        no.setText(noButton);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDialog.dismiss();
            }
        });

        parent.addView(yes, childLayoutParams);
        parent.addView(no, childLayoutParams);

        actionDialog.setView(scrollView);
        // Touching outside does not close it, so the user must pick one of the two buttons.
        actionDialog.setCanceledOnTouchOutside(false);
        actionDialog.show();
    }

    private void refreshSortOrder() {
        // Only the nearness order needs work here, because distances must be recomputed in the
        // background before that list can be rebuilt.
        sortOrder = prefsStore.getLong("customerSortOrderForDayPlan", 1);
        if (sortOrder == 0) {
            showProgressDialog();
            new LoadCustomersTask().execute();
        }
    }

    /** Asks for a sync, so the edited day plan goes to the server. */
    private void requestSync() {
        AppUtils.requestSync(getApplicationContext(), "DayPlanActivity");
    }

    /**
     * Covered count is customers plus custom entities marked covered; total is customers plus
     * custom entities in the plan; for example 3 covered of 8 gives text "3/8" and (3 * 100) / 8 =
     * 37 in long division. With a total of 0 the division throws, the empty catch ends the method,
     * and the text is set but the bar keeps its previous value.
     */
    private void updateProgress(Long dayPlanId) {
        try {
            long coveredCustomers = customerDayPlanStore.getCoveredCount(dayPlanId) + entityDayPlanStore.getCoveredCount(dayPlanId);

            long totalCustomers = dayPlanRepository.getCustomerCount(dayPlanId) + dayPlanRepository.getCustomEntityCount(dayPlanId);

            progressText.setText("Dayplan progress: " + coveredCustomers + "/" + totalCustomers);
            int progress = (int) ((coveredCustomers * 100) / totalCustomers);
            progressBar.setProgress(progress);
        } catch (Exception e) {

        }
    }

    /**
     * Reuses one dialog per activity; LoadCustomersTask dismisses it and sets the field to null,
     * so the next call builds a new one.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Please wait...");
            progressDialog.setCancelable(false);

        }
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Work state may have changed on another screen, so both flags are re-read and the menu
        // rebuilt through invalidateOptionsMenu.
        startWorkMandatory = prefsStore.getBoolean("startWorkMandatoryForActivities", false);
        isWorking = prefsStore.getBoolean("working", false);
        invalidateOptionsMenu();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();

        // Connects, or reuses, the shared location client; location updates start in onConnected.
        connectLocationClient();

        AppUtils.checkDeviceSettings(activityContext);
        AppUtils.checkDeviceSettings(activityContext);
        AppUtils.onActivityResumed(this);
        if (checkinReceiver != null)
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(checkinReceiver, new IntentFilter("day_planer_customer_checkin"));

        if (customEntityReceiver != null)
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(customEntityReceiver, new IntentFilter("day_planer_custom_entity_checkin"));
        // Progress and the adapter are refreshed because check-ins done on other screens change
        // covered counts while this one is in the background.
        updateProgress(dayPlanId);

        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
        layoutManager.scrollToPosition(CustomerDayPlanAdapter.checkedPosition);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("localDayPlannerId", dayPlanId);
        outState.putBoolean("fromDashBoard", fromDashboard);
        outState.putBoolean("customerFilter", customerFilter);
    }

    public void onViewAllCustomersButtonClick(View view) {
        AppUtils.logEvent("actionClick", "viewCustomer", "From dayplan", getClass().getSimpleName());

        // Sends all the plan's customer ids that the repository resolves, joined with commas, to
        // the route map under the "dayPlan" action.
        Intent i = new Intent(this, CustomersRouteMapActivity.class);
        String ids = dayPlan.getCustomerIds();
        i.putExtra("customerids", TextUtils.join(",", customerRepository.getCustomerIds(ids)));
        i.setAction("dayPlan");
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        EffortApplication.setCurrentActivityName(null);
        sortOrder = prefsStore.getLong("customerSortOrderForDayPlan", 1);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request 1 brings new coordinates for one customer; if either value is not a number
            // the method returns without saving anything.
            if (requestCode == 1) {
                Long localCustomerId = data.getLongExtra("localCustomerId", 0l);
                Customer customer = customerRepository.getCustomer(localCustomerId);

                String sLatitude = data.getStringExtra("latitude");
                String sLongitude = data.getStringExtra("longitude");
                Double latitude;
                Double longitude;
                try {
                    latitude = Double.parseDouble(sLatitude);
                    longitude = Double.parseDouble(sLongitude);
                } catch (NumberFormatException e) {
                    return;
                }
                customer.setLatitude(latitude);
                customer.setLongitude(longitude);
                customer.setLocationUpdated(true);
                customerRepository.save(customer, null);

                // After a location change, nearness goes through refreshSortOrder so distances are
                // recomputed before sorting.
                if (sortOrder == 1) {
                    loadSortedByName();
                } else if(sortOrder == 0) {
                    refreshSortOrder();
                } else {
                    loadEntries(dayPlan);
                    showEntries();
                }
            } else if (requestCode == 51) {

                ArrayList<String> localCustomerIds = data.getStringArrayListExtra("localCustomerIds");
                String localCustomerIdsList = "";

                ArrayList<String> deletedCustomerIds = data.getStringArrayListExtra("deletedCustomerIds");
                String deletedCustomerIdsList = "";

                HashMap<Long, List<String>> customerIdTimeslotHash = (HashMap<Long, List<String>>) data.getSerializableExtra("HashMap");

                // With approval enabled the approval screen is opened with the same selection,
                // while the plan is still updated locally by the code below.
                if (PreferenceStore.getInstance(getApplicationContext()).getBoolean("enableDayPlanApproval", false) == true) {
                    Intent i = new Intent(this, DayPlanApprovalActivity.class);
                    i.putExtra("selectedCustomerIds", localCustomerIds);
                    i.putExtra("HashMap", customerIdTimeslotHash);
                    i.putExtra("dayPlanId", dayPlanId);
                    i.putExtra("dayPlanCreatedDate", dayPlan.getPlanDate());
                    i.putExtra("deletedCustomerIds", deletedCustomerIds);
                    startActivity(i);
                }

                if (localCustomerIds != null && localCustomerIds.size() > 0) {
                    localCustomerIdsList = TextUtils.join(",", localCustomerIds);
                } else {
                    // An empty selection means no customers remain, so a stored filter stops
                    // including customers.
                    if (dayPlanFilter != null) {
                        dayPlanFilter = dayPlanFilterRepository.getFilter(dayPlanId);
                        dayPlanFilter.setCustomersIncluded(false);
                        dayPlanFilterRepository.saveFilter(dayPlanFilter);
                    }
                }

                if (deletedCustomerIds != null && deletedCustomerIds.size() > 0) {
                    deletedCustomerIdsList = TextUtils.join(",", deletedCustomerIds);
                }

                // Marks the selected customers as part of a day plan, then writes the chosen and
                // removed id strings to the plan, flagged for sync by the true argument.
                customerRepository.setInDayPlan(localCustomerIdsList, true);

                dayPlanRepository.updateCustomerIds(dayPlanId, localCustomerIdsList, true);
                dayPlanRepository.updateDeletedCustomerIds(dayPlanId, deletedCustomerIdsList, true);

                // Saves a time slot only for customers found in the map; the list's first element
                // is the start time and the second the end time.
                for (String sCustomerId : localCustomerIds) {
                    Long customerId = Long.valueOf(sCustomerId);
                    if (customerIdTimeslotHash.containsKey(customerId)) {
                        DayPlanCustomerTimeSlot timeSlot = new DayPlanCustomerTimeSlot();
                        timeSlot.setCustomerId(customerId);
                        timeSlot.setDayPlanId(dayPlanId);
                        List<String> timeslot = customerIdTimeslotHash.get(customerId);
                        String startTime = timeslot.get(0);
                        String endTime = timeslot.get(1);
                        timeSlot.setFromTime(startTime);
                        timeSlot.setToTime(endTime);
                        dayPlanCustomerRepository.saveTimeSlot(timeSlot);
                    }
                }

                requestSync();
                // Covered-state rows follow the new customer list before progress is recomputed
                // from them.
                customerDayPlanStore.updateForDayPlan(dayPlanId, localCustomerIdsList);
                updateProgress(dayPlanId);

                // Reloads the plan so its id strings reflect the update just written.
                dayPlan = dayPlanRepository.getDayPlan(dayPlanId);
                dayPlanFilter = dayPlanFilterRepository.getFilter(dayPlanId);

                String ids = dayPlan.getCustomEntityIds();
                String[] customerIdsArray = null;

                if (!TextUtils.isEmpty(ids)) {
                    customerIdsArray = ids.split(",");
                }
                // Resets the filter when it would no longer select anything useful: customers
                // excluded with exactly one entity id, no entity ids at all, or neither customers
                // nor any spec left; each reset disables it and clears its specs.
                if (dayPlanFilter != null) {
                    if (dayPlanFilter.isCustomersIncluded() == false) {
                        if (customerIdsArray != null && customerIdsArray.length == 1) {
                            dayPlanFilter.setEnabled(false);
                            dayPlanFilter.setCustomersIncluded(false);
                            dayPlanFilter.setCustomEntitySpecIds("");
                            dayPlanFilterRepository.saveFilter(dayPlanFilter);

                        }
                    }

                    if (TextUtils.isEmpty(dayPlan.getCustomEntityIds())) {
                        dayPlanFilter.setEnabled(false);
                        dayPlanFilter.setCustomersIncluded(false);
                        dayPlanFilter.setCustomEntitySpecIds("");
                        dayPlanFilterRepository.saveFilter(dayPlanFilter);
                    }

                    if (dayPlanFilter.isCustomersIncluded() == false && TextUtils.isEmpty(dayPlanFilter.getCustomEntitySpecIds())) {
                        dayPlanFilter.setEnabled(false);
                        dayPlanFilter.setCustomersIncluded(false);
                        dayPlanFilter.setCustomEntitySpecIds("");
                        dayPlanFilterRepository.saveFilter(dayPlanFilter);

                    }
                }
                // loadEntries must follow the reload so the lists match the new ids before the
                // active loader runs.
                loadEntries(dayPlan);
                if (sortOrder == 1) {
                    loadSortedByName();
                } else if (sortOrder == 0) {
                    loadSortedByNearness();
                } else {
                    showEntries();
                }

            } else if (requestCode == 222) {

                ArrayList<String> localCustomerIds = data.getStringArrayListExtra("localCustomEntityIds");
                String localCustomerIdsList = "";

                if (localCustomerIds != null && localCustomerIds.size() > 0) {
                    localCustomerIdsList = TextUtils.join(",", localCustomerIds);
                }
                Long productCodeId = data.getLongExtra("customEntitySpecId", 0);

                if (TextUtils.isEmpty(localCustomerIdsList)) {
                    customEntityIdsBySpec.remove(productCodeId);

                    dayPlanFilter = dayPlanFilterRepository.getFilter(dayPlanId);
                    if (dayPlanFilter != null) {

                        String customEntityIds = dayPlanFilter.getCustomEntitySpecIds();
                        if (!TextUtils.isEmpty(customEntityIds)) {
                            // Removes the spec id together with a neighbouring comma where one
                            // exists; for example "4,5" minus 5 matches ",5" and leaves "4", "5,6"
                            // minus 5 matches "5," and leaves "6", and "5" alone leaves "".
                            if (customEntityIds.contains("," + productCodeId)) {
                                customEntityIds = customEntityIds.replace("," + productCodeId, "");
                            } else if (customEntityIds.contains(productCodeId + ",")) {
                                customEntityIds = customEntityIds.replace(productCodeId + ",", "");
                            } else if (customEntityIds.contains("" + productCodeId)) {
                                customEntityIds = customEntityIds.replace("" + productCodeId, "");
                            }
                            dayPlanFilter.setCustomEntitySpecIds(customEntityIds);

                            // When no spec is left in the plan, or the filter neither includes
                            // customers nor names a spec, the filter is disabled and its spec list
                            // cleared before saving.
                            if (customEntityIdsBySpec.size() == 0) {
                                dayPlanFilter.setEnabled(false);
                                dayPlanFilter.setCustomEntitySpecIds("");
                            }

                            if (dayPlanFilter.isCustomersIncluded() == false && TextUtils.isEmpty(dayPlanFilter.getCustomEntitySpecIds())) {
                                dayPlanFilter.setEnabled(false);
                                dayPlanFilter.setCustomEntitySpecIds("");
                            }
                            dayPlanFilterRepository.saveFilter(dayPlanFilter);
                        }
                    }

                } else {
                    customEntityIdsBySpec.put(productCodeId, localCustomerIdsList);
                }

                // The values' collection string is "[" + values joined by ", " + "]"; for example
                // {3: "7,9", 4: "12"} gives "[7,9, 12]", and stripping the brackets leaves "7,9,
                // 12". loadEntries trims each part after splitting, so the extra spaces are
                // harmless; with no specs left the result is "".
                String selectedCustomEntityIds = customEntityIdsBySpec.values().toString();

                // strip the brackets of the collection's string form
                selectedCustomEntityIds = selectedCustomEntityIds.substring(1, selectedCustomEntityIds.length() - 1);
                dayPlanRepository.updateCustomEntityIds(dayPlanId, selectedCustomEntityIds, true);

                requestSync();
                // Entity covered-state rows follow the new id list before progress is recomputed.
                entityDayPlanStore.updateForDayPlan(dayPlanId, selectedCustomEntityIds);
                updateProgress(dayPlanId);

                dayPlan = dayPlanRepository.getDayPlan(dayPlanId);

                loadEntries(dayPlan);
                if (sortOrder == 1) {
                    loadSortedByName();
                } else if (sortOrder == 0) {
                    loadSortedByNearness();
                } else {
                    showEntries();
                }
            } else if (requestCode == 1001) {
                ActionResult actionResult = (ActionResult) data.getSerializableExtra("object");
                Location lastKnownLocation = data.getParcelableExtra("location");
                if (actionResult != null) {
                    if (CustomersActivity.checkInBeforeAction) {
                        Long customerId = prefsStore.getLong("checkInCustomer", 0l);
                        CheckInContext checkInContext = actionResult.getCheckInContext();
                        if (!AppUtils.verifyCheckIn( " to perform this activity.", activityContext, customerId, checkinCallback, "performActionAddActivity",
                                checkInContext, lastKnownLocation, actionResult , DayPlanActivity.this)) {
                            return;
                        }
                        AppUtils.addCheckInActivity(activityContext, customerId, checkInContext, false);
                    } else {
                        AppUtils.performAction(actionResult.getMessage(), actionResult.getEntityId(), activityContext, checkinCallback, actionResult.getAction(), actionResult.getCheckInContext(), lastKnownLocation, actionResult);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No. Callback object is Null, " + actionResult, Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 2001) {
                FormEntryRecord locationfeEntryRecord = LocationCaptureActivity.getLocationFromIntent(data);
                ArrayList<NeighboringCell> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
                Long customerId = LocationCaptureActivity.getCustomerIdFromIntent(data);
                boolean forceCheckin = data.getBooleanExtra("forceCheckIn", false);
                AppUtils.checkInCustomEntity(customerId, dayPlanId, null, checkinCallback, this, forceCheckin, locationfeEntryRecord, neighboringCellInfo, false, null, false, null);
                updateProgress(dayPlanId);
            } else if (requestCode == 2002) {
                FormEntryRecord locationfeEntryRecord = LocationCaptureActivity.getLocationFromIntent(data);
                ArrayList<NeighboringCell> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
                boolean forceCheckin = data.getBooleanExtra("forceCheckIn", false);
                AppUtils.checkOutCustomEntity(LocationCaptureActivity.getCustomerIdFromIntent(data), null, checkinCallback, this, forceCheckin, locationfeEntryRecord, neighboringCellInfo);
                if (sortOrder == 1) {
                    loadSortedByName();
                } else if (sortOrder == 0) {
                    loadSortedByNearness();
                } else {
                    loadEntries(dayPlan);
                    showEntries();
                }
            } else if (requestCode == 2003) {
                FormEntryRecord locationfeEntryRecord = LocationCaptureActivity.getLocationFromIntent(data);
                ArrayList<NeighboringCell> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
                boolean forceCheckin = data.getBooleanExtra("forceCheckIn", false);
                // The value 2001 given here matches the request code of the custom-entity check-in
                // branch above.
                AppUtils.checkOutAndCheckInCustomEntity(LocationCaptureActivity.getCustomerIdFromIntent(data), null, checkinCallback, this, forceCheckin, locationfeEntryRecord, neighboringCellInfo, 2001);
            } else if (requestCode == 4200) {
                FormEntryRecord locationfeEntryRecord = LocationCaptureActivity.getLocationFromIntent(data);
                ArrayList<NeighboringCell> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
                boolean forceCheckin = data.getBooleanExtra("forceCheckIn", false);
                AppUtils.performCheckOut(LocationCaptureActivity.getCustomerIdFromIntent(data), null, checkinCallback, this, forceCheckin, locationfeEntryRecord, neighboringCellInfo);
                if (sortOrder == 1) {
                    loadSortedByName();
                } else if (sortOrder == 0) {
                    loadSortedByNearness();
                } else {
                    loadEntries(dayPlan);
                    showEntries();
                }
            } else if (requestCode == 2200) {
                FormEntryRecord locationfeEntryRecord = LocationCaptureActivity.getLocationFromIntent(data);
                ArrayList<NeighboringCell> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
                boolean forceCheckin = data.getBooleanExtra("forceCheckIn", false);
                // The value 1202 given here matches the request code of the customer check-in
                // branch below.
                AppUtils.performCheckOutAndCheckIn(LocationCaptureActivity.getCustomerIdFromIntent(data), null, checkinCallback, this, forceCheckin, locationfeEntryRecord, neighboringCellInfo, 1202);
                updateProgress(dayPlanId);
            } else if (requestCode == 1202) {
                FormEntryRecord locationfeEntryRecord = LocationCaptureActivity.getLocationFromIntent(data);
                ArrayList<NeighboringCell> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
                boolean forceCheckin = data.getBooleanExtra("forceCheckIn", false);
                AppUtils.performCheckIn(LocationCaptureActivity.getCustomerIdFromIntent(data), null, checkinCallback, this, forceCheckin, locationfeEntryRecord, neighboringCellInfo, false, null, false, null, false, null);
            } else if (requestCode == 5004) {
                Long customerId = PreferenceStore.getInstance(getApplicationContext()).getLong("checkInCustomer");
                // Opens a customer form for the id returned under the location-capture key, with
                // the customer stored under "checkInCustomer" passed alongside.
                startActivity(AdvancedFormActivity.createEditIntent(this, data.getLongExtra(LocationCaptureActivity.customerIdExtraKey, 0), FormHost.FormType.FILL_CUSTOMER_FORM, customerId, null, false));
            } else if (requestCode == 963) {
                dayPlanFilter = dayPlanFilterRepository.getFilter(dayPlanId);
                filterActive = data.getExtras().getBoolean("validFilter", false);
                if (tagFilterItem != null) {
                    if (filterActive) {
                        tagFilterItem.setIcon(R.drawable.ic_tag_filter_blue);
                    } else {
                        tagFilterItem.setIcon(R.drawable.ic_tag_filter);
                    }
                }
                if (sortOrder == 1) {
                    loadSortedByName();
                } else if (sortOrder == 0) {
                    loadSortedByNearness();
                } else {
                    loadEntries(dayPlan);
                    showEntries();
                }
            }
        }
    }

    @Override
    public void onResult(String action, CheckInContext checkInContext, boolean isCheckIn, boolean addActivity, ActionResult res) {
        onHistoryChanged();
    }

    @Override
    public void onHistoryChanged() {
        if (sortOrder == 0) {
            showProgressDialog();
            new LoadCustomersTask().execute();
        } else if (sortOrder == 1) {
            loadSortedByName();
        } else {
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRecordChanged(CheckInContext selectedContext, String action, boolean isCheckIn) {
        if (selectedContext != null) {
            Long mCustomerId = prefsStore.getLong("checkInCustomer", 0l);
            AppUtils.addCheckInActivity(this, mCustomerId, selectedContext, isCheckIn);
        }
    }

    /**
     * Runs on LoadCustomersTask's background thread: computes the metre distance from the current
     * position to every plan customer that has coordinates and is not deleted, and stores each
     * through customerRepository.updateDistance, all inside one write transaction.
     */
    public void updateDistances() {
        DbSession session = AppComponents.getInstance(getApplicationContext()).writeSession();
        Cursor cursor = null;
        session.beginTransaction();
        PreferenceStore prefsStore = PreferenceStore.getInstance(getApplicationContext());

        float[] distance = new float[1];
        // -1 marks "no position"; it stays when there is no lastLocation and the stored last-known
        // values are empty.
        double currentLat = -1;
        double currentLng = -1;

        if (lastLocation == null) {
            String lastknownLatitude = prefsStore.getString("lastknownLatitude");
            String lastknownLongitude = prefsStore.getString("lastknownLongitude");
            if (!TextUtils.isEmpty(lastknownLatitude) && !TextUtils.isEmpty(lastknownLongitude)) {
                currentLat = Double.parseDouble(lastknownLatitude);
                currentLng = Double.parseDouble(lastknownLongitude);
            }
        } else {
            currentLat = lastLocation.getLatitude();
            currentLng = lastLocation.getLongitude();
        }

        // Both branches end the transaction, so the session is never left with one open; the
        // finally block also closes the cursor when the query or a row update throws.
        if (currentLat != -1 && currentLng != -1) {

            try {
                String customerIds = dayPlan.getCustomerIds();
                // The plan's comma-separated customer ids are placed directly into the IN clause,
                // and rows come back ordered by local creation time.
                cursor = session.query("customers", EffortProvider.Customers.ALL_COLUMNS,
                        "latitude IS NOT NULL AND longitude IS NOT NULL AND _id IN ("
                                + customerIds + ")"
                                + " AND deleted = 'false'", null,
                        null, null, "local_creation_time");

                Customer customer;
                while (cursor.moveToNext()) {

                    customer = new Customer();
                    customer.load(cursor);
                    // distanceBetween writes the metre distance into distance[0], so the one array
                    // is reused for every row.
                    Location.distanceBetween(currentLat, currentLng, customer.getLatitude(), customer.getLongitude(), distance);
                    customerRepository.updateDistance(distance[0], customer.getLocalId());
                }
                session.setTransactionSuccessful();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                session.endTransaction();
            }
        } else {
            session.setTransactionSuccessful();
            session.endTransaction();
        }
    }

    private void connectLocationClient() {
        // Kept static; it reports to the callbacks of the instance that built it, which
        // disconnects and clears it at destroy.
        if (apiClient == null) {
            GoogleApiClient.Builder gpsOptionBuilder = new GoogleApiClient.Builder(
                    getApplicationContext());

            gpsOptionBuilder.addApi(LocationServices.API);
            gpsOptionBuilder.addConnectionCallbacks(this);
            gpsOptionBuilder.addOnConnectionFailedListener(this);
            apiClient = gpsOptionBuilder.build();
        }

        // Connects only when neither connected nor already connecting, so repeated onResume calls
        // do not start a second connect.
        if (apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {

        if (apiClient != null && apiClient.isConnected()) {
            // Location updates start only once connected; they are removed in onDestroy.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    /**
     * Orders all entries by their entriesByKey key through a TreeMap, which gives lowercase-name
     * order, then drops the entries the filter record excludes and shows the rest in a new
     * adapter.
     */
    private void loadSortedByName() {
        distanceText.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        TreeMap<String, DayPlanItem> sortedEntries = new TreeMap<>();
        sortedEntries.putAll(entriesByKey);
        // Clears the shared entries list and tells the current adapter, since that adapter may be
        // the one showEntries built on this same list.
        entries.clear();
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
        ArrayList<DayPlanItem> list = new ArrayList(sortedEntries.values());
        ArrayList<DayPlanItem> filteredList = new ArrayList<>();
        dayPlanFilter = dayPlanFilterRepository.getFilter(dayPlanId);
        if (dayPlanFilter != null) {
            filterActive = dayPlanFilter.isEnabled();
        } else {
            filterActive = false;
        }

        // With the filter enabled, customers are dropped when it does not include customers;
        // custom entities are dropped when their spec id is not in the filter's spec string, or
        // when that string is empty. With the filter off nothing is dropped.
        for (DayPlanItem item : list) {
            if (item.getType() == 1) {
                if (filterActive == true && dayPlanFilter.isCustomersIncluded() == false) {
                    filteredList.add(item);
                }
            } else {
                if (filterActive == true && !TextUtils.isEmpty(dayPlanFilter.getCustomEntitySpecIds())) {
                    Long customEntityId = item.getId();
                    Long productCodeId = customEntityDao.getCustomEntity(customEntityId).getSpecId();
                    if (!dayPlanFilter.getCustomEntitySpecIds().contains(productCodeId + "")) {
                        filteredList.add(item);
                    }
                } else {
                    if (filterActive == true && TextUtils.isEmpty(dayPlanFilter.getCustomEntitySpecIds())) {
                        filteredList.add(item);
                    }
                }
            }
        }
        if (filteredList.size() > 0) {
            list.removeAll(filteredList);
        }

        listAdapter = new CustomerDayPlanAdapter(activityContext, list, dayPlanId);
        recyclerView.setAdapter(listAdapter);
        setListAdapterListeners();
    }

    /**
     * Shows the distance header and refresh button, labels the header with the geocoded place of
     * the current position, then orders entries by distance: customers by their stored distance,
     * custom entities by a distance computed here, and entries without coordinates placed under
     * keys starting with "99999".
     */
    private void loadSortedByNearness() {
        distanceText.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);

        Location location = lastLocation;

        double currentLat = 0;
        double currentLng = 0;

        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Falls back to the stored last-known coordinates and also stores that fallback in
            // lastLocation, so later calls and updateDistances see the same position.
            if (location == null) {

                String sLat = prefsStore.getString("lastknownLatitude");
                String sLong = prefsStore.getString("lastknownLongitude");
                if (!TextUtils.isEmpty(sLat) && !TextUtils.isEmpty(sLong)) {
                    location = new Location("");
                    location.setLatitude(Double.parseDouble(sLat));
                    location.setLongitude(Double.parseDouble(sLong));
                    lastLocation = location;
                }
            }
            if (location != null) {
                // Asks the platform Geocoder for one address; an IOException skips the label but
                // still lets the sort below run.
                addresses = geocoder.getFromLocation(location.getLatitude(), lastLocation.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    String address = addresses.get(0).getSubLocality();
                    String city = addresses.get(0).getLocality();
                    // Both parts give "from Area,Town"; only one gives "from Area" or "from Town";
                    // with neither the header text is left unchanged.
                    if (!TextUtils.isEmpty(address) || !TextUtils.isEmpty(city)) {
                        distanceText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(city))
                            distanceText.setText("from " + (TextUtils.isEmpty(address) ? "" : address) + (TextUtils.isEmpty(city) ? "" : "," + city));
                        else
                            distanceText.setText("from " + (TextUtils.isEmpty(address) ? "" : address) + (TextUtils.isEmpty(city) ? "" : city));
                    }
                }
            } else {
                distanceText.setVisibility(View.VISIBLE);
                distanceText.setText(getResources().getString(R.string.no_distnace_update_text));
            }
        } catch (IOException e) {

        }

        // Only the else branch sets currentLat and currentLng; when no position was available they
        // stay 0 and custom-entity distances are measured from 0,0.
        if (location == null) {

            String sLat = prefsStore.getString("lastknownLatitude");
            String sLong = prefsStore.getString("lastknownLongitude");
            if (!TextUtils.isEmpty(sLat) && !TextUtils.isEmpty(sLong)) {
                location = new Location("");
                location.setLatitude(Double.parseDouble(sLat));
                location.setLongitude(Double.parseDouble(sLong));
                lastLocation = location;
            }
        } else {
            currentLat = location.getLatitude();
            currentLng = lastLocation.getLongitude();
        }


        HashMap<String, DayPlanItem> sortedEntries = new HashMap<>();
        dayPlanFilter = dayPlanFilterRepository.getFilter(dayPlanId);
        if (dayPlanFilter != null) {
            filterActive = dayPlanFilter.isEnabled();
        } else {
            filterActive = false;
        }
        for (DayPlanItem entry : entriesByKey.values()) {
            // Entries with neither latitude nor longitude get a "99999" + hashCode key; the filter
            // rules match the name loader, keeping customers only when the filter is off or
            // includes customers, and custom entities only when the filter is off or names their
            // spec.
            if (TextUtils.isEmpty(entry.getLatitude()) && TextUtils.isEmpty(entry.getLongitude())) {

                if (entry.getType() == 1) {
                    if (filterActive == true && dayPlanFilter.isCustomersIncluded() == true) {
                        sortedEntries.put("99999" + entry.hashCode(), entry);
                    } else if (filterActive == false) {
                        sortedEntries.put("99999" + entry.hashCode(), entry);
                    }
                } else {
                    if (filterActive == true && !TextUtils.isEmpty(dayPlanFilter.getCustomEntitySpecIds())) {
                        Long customEntityId = entry.getId();
                        Long productCodeId = customEntityDao.getCustomEntity(customEntityId).getSpecId();
                        if (dayPlanFilter.getCustomEntitySpecIds().contains(productCodeId + "")) {
                            sortedEntries.put("99999" + entry.hashCode(), entry);
                        }
                    } else if (filterActive == false) {
                        sortedEntries.put("99999" + entry.hashCode(), entry);
                    }
                }

                continue;
            }
            if (entry.getType() == 1) {
                if (filterActive == true && dayPlanFilter.isCustomersIncluded() == true) {
                    Customer customer = customerRepository.getCustomer(entry.getId());
                    float distance = 0;
                    if (customer.getDistance() != null) {
                        distance = customer.getDistance();
                    }
                    // A missing or zero stored distance becomes the key prefix "0.0"; otherwise
                    // the float's string form is used, and the appended hashCode keeps two entries
                    // at the same distance from replacing each other.
                    if (distance == 0) {
                        sortedEntries.put("0.0" + entry.hashCode(), entry);
                    } else {
                        sortedEntries.put(distance + "" + entry.hashCode(), entry);
                    }
                } else if (filterActive == false) {
                    Customer customer = customerRepository.getCustomer(entry.getId());
                    float distance = 0;
                    if (customer.getDistance() != null) {
                        distance = customer.getDistance();
                    }
                    if (distance == 0) {
                        sortedEntries.put("0.0" + entry.hashCode(), entry);
                    } else {
                        sortedEntries.put(distance + "" + entry.hashCode(), entry);
                    }
                }
            } else {

                if (filterActive == true && !TextUtils.isEmpty(dayPlanFilter.getCustomEntitySpecIds())) {
                    Long customEntityId = entry.getId();
                    Long productCodeId = customEntityDao.getCustomEntity(customEntityId).getSpecId();
                    if (dayPlanFilter.getCustomEntitySpecIds().contains(productCodeId + "")) {
                        float[] distanceInMeters = new float[1];
                        // Custom-entity distances are computed here from their stored coordinate
                        // strings rather than read from a store.
                        Location.distanceBetween(currentLat, currentLng, Double.parseDouble(entry.getLatitude()), Double.parseDouble(entry.getLongitude()), distanceInMeters);

                        sortedEntries.put(distanceInMeters[0] + "" + entry.hashCode(), entry);
                    }
                } else if (filterActive == false) {
                    float[] distanceInMeters = new float[1];
                    Location.distanceBetween(currentLat, currentLng, Double.parseDouble(entry.getLatitude()), Double.parseDouble(entry.getLongitude()), distanceInMeters);

                    sortedEntries.put(distanceInMeters[0] + "" + entry.hashCode(), entry);
                }
            }
        }
        // The TreeMap orders the entries by these string keys to give the displayed order.
        TreeMap<String, DayPlanItem> sortedEntry = new TreeMap<>(sortedEntries);
        entries.clear();
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
        ArrayList<DayPlanItem> list = new ArrayList(sortedEntry.values());
        listAdapter = new CustomerDayPlanAdapter(activityContext, list, dayPlanId);
        recyclerView.setAdapter(listAdapter);
        setListAdapterListeners();
    }

    /**
     * Opens a customer under the day-plan action with the plan id, so that screen can tie its work
     * to this plan.
     */
    private void openCustomerActivity(Long localCustomerId) {
        Intent i = new Intent(this, CustomerActivity.class);
        i.setAction("add_day_planer");
        i.putExtra("_id", localCustomerId);
        i.putExtra("dayPlanId", dayPlanId);
        startActivity(i);
    }

    /**
     * Computes distances off the main thread, then on the main thread closes the dialog, redraws
     * only when nearness is still the chosen order, and restores the scroll position.
     */
    private class LoadCustomersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            updateDistances();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (sortOrder == 0) {
                loadSortedByNearness();
            }
            layoutManager.scrollToPosition(CustomerDayPlanAdapter.checkedPosition);
        }

    }

    private void showEntries() {
        // Shows entries in plan order; the adapter gets this activity's own entries list, not a
        // copy made here.
        listAdapter = new CustomerDayPlanAdapter(activityContext, entries, dayPlanId);
        recyclerView.setAdapter(listAdapter);
        setListAdapterListeners();
    }

    /**
     * Rebuilds both entry collections from the plan's id strings, customers first with type 1 and
     * custom entities second with type 2, and rebuilds customEntityIdsBySpec when the plan has
     * custom entities; each id is trimmed, so ids separated by ", " parse too.
     */
    private void loadEntries(DayPlan plan) {
        entries.clear();
        entriesByKey.clear();
        String ids = plan.getCustomerIds();
        if (!TextUtils.isEmpty(ids)) {
            String[] customerIdList = ids.split(",");
            for (String sCustomerId : customerIdList) {
                sCustomerId = sCustomerId.trim();
                Customer customer = customerRepository.getCustomer(Long.parseLong(sCustomerId));
                String name = customer.getName() == null ? "" : customer.getName();
                // Missing name or coordinates become "", which the nearness loader treats as
                // having no position.
                String latitude = customer.getLatitude() == null ? "" : customer.getLatitude()+"";
                String longitude = customer.getLongitude() == null ? "" : customer.getLongitude()+"";
                DayPlanItem entry = new DayPlanItem(Long.parseLong(sCustomerId), 1, name, latitude, longitude);
                entriesByKey.put(name.toLowerCase() + sCustomerId + "c", entry);
                entries.add(entry);
            }
        }
        String customEntityids = plan.getCustomEntityIds();
        if (!TextUtils.isEmpty(customEntityids)) {
            String[] customerIdList = customEntityids.split(",");
            customEntityIdsBySpec.clear();
            for (String sCustomEntityId : customerIdList) {
                sCustomEntityId = sCustomEntityId.trim();
                CustomEntity customEntity = customEntityDao.getCustomEntity(Long.parseLong(sCustomEntityId));
                Long productCodeId = customEntity.getSpecId();
                // Groups entity ids by spec; for example ids 7, 9 and 12 with specs 3, 3 and 4
                // build {3: "7,9", 4: "12"}.
                if (!customEntityIdsBySpec.containsKey(productCodeId)) {
                    customEntityIdsBySpec.put(productCodeId, sCustomEntityId);
                } else {
                    StringBuffer sBuffer = new StringBuffer(customEntityIdsBySpec.get(productCodeId)).append("," + sCustomEntityId);
                    customEntityIdsBySpec.put(productCodeId, sBuffer.toString());
                }

                String name = customEntityDao.getCustomEntityName(customEntity.getLocalId()) == null ? "" : customEntityDao.getCustomEntityName(customEntity.getLocalId());

                // The location string is read as "latitude,longitude", split on the comma into the
                // two parts.
                String tagValues = customEntityDao.getLocation(customEntity.getLocalId());

                String latitude = "";
                String longitude = "";
                if (!TextUtils.isEmpty(tagValues)) {
                    String[] tagValuesArray = tagValues.split(",");
                    latitude = tagValuesArray[0] == null ? "" : tagValuesArray[0];
                    longitude = tagValuesArray[1] == null ? "" : tagValuesArray[1];
                }

                DayPlanItem entry = new DayPlanItem(Long.parseLong(sCustomEntityId), 2, name, latitude, longitude);
                entriesByKey.put(name.toLowerCase() + sCustomEntityId + "e", entry);
                entries.add(entry);
            }
        }
    }

    /**
     * Saves a covered or uncovered state for one customer in this plan, with the covered time set
     * only when covered, marks the plan dirty so it is sent again, and refreshes progress; a null
     * id does nothing.
     */
    private void saveCustomerCheckin(Long customerId, boolean isChecked) {
        if (customerId == null) return;
        CustomerDayPlanState dayPlanState = new CustomerDayPlanState();
        if (isChecked) {
            dayPlanState.setCovered(true);
            dayPlanState.setCoveredTime(new Date());

        } else {
            dayPlanState.setCovered(false);
        }
        dayPlanState.setModifiedTime(new Date());
        dayPlanState.setCustomerId(customerId);
        dayPlanState.setDayPlanId(dayPlanId);
        customerDayPlanStore.save(dayPlanState, null);
        dayPlanRepository.updateDirtyFlag(dayPlanId, true);
        updateProgress(dayPlanId);
    }

    /**
     * Same as saveCustomerCheckin, for custom entities and their own state store.
     */
    private void saveCustomEntityCheckin(Long customEntityId, boolean isChecked) {
        if (customEntityId == null) return;
        EntityDayPlanState customEntityPlanState = new EntityDayPlanState();
        if (isChecked) {
            customEntityPlanState.setCovered(true);
            customEntityPlanState.setCoveredTime(new Date());
        } else {
            customEntityPlanState.setCovered(false);
        }
        customEntityPlanState.setModifiedTime(new Date());
        customEntityPlanState.setCustomEntityId(customEntityId);
        customEntityPlanState.setDayPlanId(dayPlanId);
        entityDayPlanStore.save(customEntityPlanState, null);
        dayPlanRepository.updateDirtyFlag(dayPlanId, true);
        updateProgress(dayPlanId);
    }

    /**
     * Must run after every new adapter, since each loader creates a fresh one without listeners;
     * item clicks open details, checkbox changes save covered state.
     */
    private void setListAdapterListeners() {
        listAdapter.setCustomerClickListener(new CustomerDayPlanAdapter.CustomerClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                if (itemView.getTag() == null) return;
                // The click listener expects the view tag to be a Long id, while the check
                // listeners below expect a String.
                long customerId = (Long) itemView.getTag();

                // Because && binds tighter than ||, this opens the customer when start work is not
                // mandatory, when location is not required, or when working; otherwise, if not
                // working, a message asks the user to start work.
                if (startWorkMandatory && isWorking && locationRequired || !startWorkMandatory || !locationRequired) {
                    if (customerId != 0) {
                        openCustomerActivity(customerId);
                    }
                } else if (startWorkMandatory && !isWorking) {
                    Toast.makeText(getApplicationContext(), "Please start work before doing any activity", Toast.LENGTH_SHORT).show();

                }

            }
        });
        listAdapter.setCustomerCheckListener(new CustomerDayPlanAdapter.CustomerCheckListener() {
            @Override
            public void onCheckChanged(View itemView, boolean value) {
                if (itemView.getTag() == null) return;
                String sCustomerId = (String) itemView.getTag();
                long customerId = Long.parseLong(sCustomerId);
                if (customerId != 0) {
                    saveCustomerCheckin(customerId, value);
                }
            }
        });
        listAdapter.setEntityClickListener(new CustomerDayPlanAdapter.EntityClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                if (itemView.getTag(R.id.custom_entity_local_id) == null) return;
                // Opens the custom entity with the card id stored in a second tag on the same
                // view, under the day-plan view action.
                long id = (Long) itemView.getTag(R.id.custom_entity_local_id);
                long cardId = (Long) itemView.getTag(R.id.custom_entity_card);
                if (itemView.getTag(R.id.custom_entity_local_id) != null && id != 0) {
                    Intent i = CustomEntityActivity.createIntent(DayPlanActivity.this, id, cardId, "view_day_planer");
                    startActivity(i);
                }
            }
        });
        listAdapter.setEntityCheckListener(new CustomerDayPlanAdapter.EntityCheckListener() {
            @Override
            public void onCheckChanged(View itemView, boolean value) {
                if (itemView.getTag() == null) return;

                String sCustomerId = (String) itemView.getTag();
                long customerId = Long.parseLong(sCustomerId);
                if (customerId != 0) {
                    saveCustomEntityCheckin(customerId, value);
                }
            }
        });
    }

    /**
     * Triggered by the "day_planer_customer_checkin" broadcast: refreshes progress for the
     * broadcast's plan id (0 when missing), rebuilds the list for the current order and restores
     * the scroll position.
     */
    public class CustomerCheckinReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context activityContext, Intent new_task_intent) {
            // This local id shadows the field, so progress follows whichever plan the broadcast
            // names.
            Long dayPlanId = new_task_intent.getLongExtra("dayplanId", 0l);
            updateProgress(dayPlanId);
            if (sortOrder == 1) {
                loadSortedByName();
            } else if (sortOrder == 0) {
                loadSortedByNearness();
            } else {
                loadEntries(dayPlan);
                showEntries();
            }
            layoutManager.scrollToPosition(CustomerDayPlanAdapter.checkedPosition);

        }
    }

    /**
     * Same refresh as CustomerCheckinReceiver, triggered by the "day_planer_custom_entity_checkin"
     * broadcast.
     */
    public class CustomEntityCheckinReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context activityContext, Intent new_task_intent) {
            Long dayPlanId = new_task_intent.getLongExtra("dayplanId", 0l);
            updateProgress(dayPlanId);
            if (sortOrder == 1) {
                loadSortedByName();
            } else if (sortOrder == 0) {
                loadSortedByNearness();
            } else {
                loadEntries(dayPlan);
                showEntries();
            }
            layoutManager.scrollToPosition(CustomerDayPlanAdapter.checkedPosition);

        }
    }
}
