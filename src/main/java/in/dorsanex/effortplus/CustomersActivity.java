package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.customers.adapter.CustomersAdapter;
import in.dorsanex.effortplus.db.CustomerFieldMapStore;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.y3.CustomerTagStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PlanStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.EventQueue;
import in.dorsanex.effortplus.data.SortColumnRepository;
import in.dorsanex.effortplus.data.SortOrderRepository;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.y3.CheckInDao;
import in.dorsanex.effortplus.y3.WorkStatusStore;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.CustomFieldDefinition;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.DayPlan;
import in.dorsanex.effortplus.model.DayPlanEntry;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.NeighboringCell;
import in.dorsanex.effortplus.model.LocationEvent;
import in.dorsanex.effortplus.model.SectionEntry;
import in.dorsanex.effortplus.model.SortColumn;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Every loader call in this class uses id 0, so restartLoader(0, ...) anywhere rebuilds the same
 * customer query through onCreateLoader and hands the new cursor to onLoadFinished. The many
 * listener interfaces let this activity receive search text, check-box changes, map readiness,
 * Google API connection events and check-in callbacks itself.
 */
public class CustomersActivity extends BaseActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, HistoryListener,
		CompoundButton.OnCheckedChangeListener, CriteriaResultListener,
		OnMapReadyCallback, ActivityCallbacks, ApiClientCallbacks {
	/**
	 * Static, so it outlives a single activity instance. onCreate builds a new client without
	 * connecting it, onReady connects, reconnects or rebuilds it, and onDestroy disconnects and
	 * clears it only when this instance's callbacks are registered on it.
	 */
	public static GoogleApiClient googleApiClient;
	/**
	 * Read when a request 1001 result arrives: when true the returned action first goes through
	 * AppUtils.verifyCheckIn and a check-in activity is recorded, otherwise AppUtils.performAction
	 * runs straight away.
	 */
	public static boolean checkInBeforeAction;
	/**
	 * Tick state of each listed customer, keyed by the customer _id string. onLoadFinished adds
	 * each unseen row as false, onCheckedChanged records taps, submitSelectedCustomers splits the
	 * entries into chosen and unchosen ids, and onSaveInstanceState keeps the map across
	 * recreation under "checkedMap".
	 */
	public static HashMap<String, Boolean> checkedCustomers;
	/**
	 * Null until onMapReady runs; onLoadFinished checks for null before clearing markers or
	 * reading the device location from it.
	 */
	public static GoogleMap googleMap;
	/**
	 * Reset to 0 in every onCreate.
	 */
	public static int actionCounter;
	public static List<Marker> customerMarkers = new ArrayList<>();
	public static List<Marker> selectedMarkers = new ArrayList<>();
	/**
	 * A LinkedHashSet keeps insertion order and ignores repeated ids; it is emptied in every
	 * onCreate.
	 */
	public static LinkedHashSet<String> performedActionIds = new LinkedHashSet<>();
	public static HashMap<String, Long> actionTimestamps = new HashMap<>();
	/**
	 * Read from the "tag_filter" preference in onCreate and again in each onResume; when true
	 * onCreateLoader takes the tag branch, which always limits rows to the tagged customer ids.
	 */
	private boolean isTagFilter;
	/**
	 * Taken from the "isParent" extra; when true onCreateLoader appends parent = 'true' to the
	 * selection after all other filters.
	 */
	boolean showParentsOnly;
	private boolean isTerritoryFilter;
	LinearLayoutManager layoutManager;
	/**
	 * From the "condition" extra. A value of 1 makes the type-filter clause also admit customers
	 * whose customer_type_id is NULL.
	 */
	private int typeCondition;
	/**
	 * Starts true and is set false just before a check-out-and-check-in (request 2200), so later
	 * onResume calls skip the loader restart.
	 */
	private boolean reloadOnResume;
	Context context;
	private boolean checkInOnly;
	/**
	 * When true, onLoadFinished skips adding rows to checkedCustomers and applying preselected
	 * ids.
	 */
	private boolean isFromHome;
	/**
	 * Count shown in the subtitle by updateTitle; onLoadFinished sets it to the cursor's row
	 * count.
	 */
	int customerCount;
	/**
	 * True only when the "typeFilter" extra parses to a non-zero number; then onCreateLoader uses
	 * customerTypeLookup.getTypeIdsForFilter in place of the checked or all type clauses.
	 */
	private boolean hasTypeFilter;
	private CustomersAdapter adapter;
	/**
	 * SQL fragment from customerRepository.buildSearchSelection for the advanced search result;
	 * onCreateLoader ANDs it into the selection, and expanding the search view clears it.
	 */
	private String advancedSearchSelection;
	private SearchView searchView;
	/**
	 * True while CustomEntitySearchService is working; onCreateOptionsMenu then hides the search
	 * item and shows the spinner. SearchDoneReceiver sets it back to false.
	 */
	private boolean isSearching;
	/**
	 * Set only when the intent carries "isFromDashboard" and a non-empty "ShowCustomerIds"; then
	 * the final selection is limited to those ids.
	 */
	private boolean isFromDashboard;
	/**
	 * False only when today's plan entry exists and is disabled; it changes which menu items
	 * onCreateOptionsMenu shows in add_day_planer mode.
	 */
	boolean dayPlanEntryEnabled;
	PlanStore planStore;
	List<String> sortOrderNames;
	WorkStatusStore workStatusStore;
	List<Integer> sortOrderIds;
	private String advancedSearchLabel;
	DayPlanEntry dayPlanEntry;
	/**
	 * The launching intent's action. Null means plain browsing; "pick", "pickFromReports",
	 * "add_day_planer", "add_customers_to_route_plan" and "pick_multi_customers" switch on lock
	 * filtering and return-result behaviour.
	 */
	private String action;
	private ProgressBar progressSpinner;
	/**
	 * Current text search. onCreateLoader binds it once per searched column, and a non-empty value
	 * changes the title and the empty-list message.
	 */
	private String query;
	/**
	 * The three sort flags are derived from sortOrder in onCreateLoader: 1 sorts by name, 0 by
	 * nearness, and any other value is a custom sort order id.
	 */
	private boolean sortByName;
	private PreferenceStore prefs;
	private boolean sortByNearness;
	private CustomerRepository customerRepository;
	private boolean sortByCustomOrder;
	private EnumLookup customerTypeLookup;
	private boolean showTypeBars;
	private CustomerTagStore customerTagStore;
	private boolean showEmptyTypes;
	private TerritoryRepository territoryRepository;
	/**
	 * Selected sort order; also the id of its options menu item, so a custom order's menu id
	 * doubles as the key passed to sortColumnRepository.getSortColumns.
	 */
	private Long sortOrder;
	private DayPlanRepository dayPlanRepository;
	private Toolbar toolbar;
	private DayPlan dayPlan;
	private ExtendedFloatingActionButton addCustomerFab;
	private FormRepository formRepository;
	private MenuItem searchItem;
	private FormSpecRepository formSpecRepository;
	private CustomersFragment customersFragment;
	private FieldSpecStore fieldSpecStore;
	private SupportMapFragment mapFragment;
	private SortColumnRepository sortColumnRepository;
	private RecyclerView recyclerView;
	private SortOrderRepository sortOrderRepository;
	private CriteriaResultListener resultListener;
	private EmployeeRepository employeeRepository;
	private MenuItem addContactItem;
	private EventQueue eventQueue;
	private boolean hasResumed;
	private boolean allowDelete;
	private String mobileLayout;
	private List<CustomFieldDefinition> menuTypes;
	/**
	 * Set from the "parent_customer_id" extra. A non-zero value restricts both the list and the
	 * counts to children of that customer and replaces the parent/child preference filter.
	 */
	private Long parentCustomerId;
	private List<CustomFieldDefinition> typeEntries;
	private Long dayPlannerId;
	private ArrayList<Integer> checkedTypeIds;
	/**
	 * From the "sendAllMappedCustomersInSync" preference. When 1 search is local only and every
	 * text change reloads the list; otherwise a submitted query is also sent to
	 * CustomEntitySearchService.
	 */
	private int sendAllMappedCustomers;
	/**
	 * Type ids that survive the active filters; addCustomerTypeBars resets the selection to All
	 * when the day-plan or territory filter is on and the selected type is not in this list.
	 */
	private ArrayList<Integer> filteredTypeIds;
	private ProgressDialog progressDialog;
	private TextView distanceTextView;
	/**
	 * Number of customer type entries; type menu items are only toggled in onOptionsItemSelected
	 * when it is more than 1.
	 */
	private int menuTypeCount;
	private LinearLayout metricsLayout;
	/**
	 * Denominator for every bar's percentage. addAllBar sets it, so it must run before
	 * addUncategorizedBar and addCustomerTypeBars.
	 */
	private int totalCount;
	private ToggleButton mapToggle;
	/**
	 * Set by addUncategorizedBar and read by addCustomerTypeBars when the Uncategorized bar is
	 * selected, so the uncategorized bar has to be built first.
	 */
	private int uncategorizedCount;
	/**
	 * Location used for distance updates and the "from ..." label; taken from the map or, failing
	 * that, from the last known latitude and longitude preferences.
	 */
	private Location currentLocation;
	private int typeCount;
	private ImageButton refreshDistancesButton;
	private int selectedTypeCount;
	private LinearLayout allLayout;
	boolean startWorkMandatory;
	private LinearLayout typeLayout;
	boolean isWorking;
	private LinearLayout uncategorizedLayout;
	private Menu optionsMenu;
	private LinearLayout barsLayout;
	private DrawerFragment drawerFragment;
	private String customersLabel;
	private int selectedTypeId;
	private String customerLabel;
	private RelativeLayout typeBarLayout;
	/**
	 * Set once LoadAppDataTask finishes; later onResume calls restart the loader only after it is
	 * true.
	 */
	private boolean appDataLoaded;
	private RelativeLayout uncategorizedBarLayout;
	private CheckInDao checkInDao;
	private RelativeLayout allBarLayout;
	private Long employeeId;
	private HorizontalScrollView barsScrollView;
	private TextView emptyView;
	LocationRequest locationRequest;
	private String hierarchyFilter;
	/**
	 * From "autoFilterCustomersBasedOnTags". When true the tagged customer ids are always part of
	 * the id filter, even without a day plan.
	 */
	private boolean autoFilterByTags;
	/**
	 * Custom field values returned by the advanced search screen; onCreateLoader turns them into a
	 * local_form_id IN (...) clause.
	 */
	private ArrayList<FieldValue2> searchFieldValues;
	private String selectedTagIds;
	private ArrayList<FilterCriteria> filteringCriterias;
	/**
	 * Registered in onResume and unregistered in onPause, so search results only reload a visible
	 * screen.
	 */
	private SearchDoneReceiver searchDoneReceiver = new SearchDoneReceiver();
	private View selectedRowView = null;
	private int typeFilter = 0;
	/**
	 * Comma list placed inside _id IN (...) when the screen is opened from the dashboard.
	 */
	private String dashboardCustomerIds = "";
	/**
	 * Registered only while a partial customer is fetched in pick mode; it unregisters itself on
	 * the first broadcast.
	 */
	private FetchCustomerDoneReceiver fetchCustomerDoneReceiver = new FetchCustomerDoneReceiver();
	/**
	 * Ids passed in the "ids" extra on a fresh start; onLoadFinished ticks them once and then
	 * clears the array.
	 */
	String[] preselectedIds = null;
	private View selectedTypeView = null;
	/**
	 * Refreshed from "day_plan_filter" only when a day plan exists and "dailyPlanType" is 1;
	 * otherwise it keeps its previous value. It only applies when action is null.
	 */
	boolean dayPlanFilter = false;
	/**
	 * Which bar is chosen: 0 for All, 37 for Uncategorized, otherwise the customer type id stored
	 * as the bar's tag.
	 */
	int selectedType = 0;
	private String skipCheckCustomerIds = "";
	private String skippedCustomerIds = "";
	/**
	 * Last barcode scan text; expanding the search view copies it into query.
	 */
	private String scanResult = "";
	/**
	 * Kept between calls so the bar colours keep rotating through the drawable list across
	 * rebuilds.
	 */
	int drawableIndex = 0;

	/**
	 * Runs customerTagStore.initialize() then customerRepository.refreshCustomers() off the main
	 * thread, in that order, and marks app data as loaded.
	 */
	private class LoadAppDataTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			customerTagStore.initialize();
			return customerRepository.refreshCustomers();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			appDataLoaded = true;
			// The list is reloaded only when the refresh reports a positive number; zero or less
			// leaves the current cursor in place.
			if (result > 0) {
				getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
			}
		}
	}

	/**
	 * Used when the skip check is on and a last skip check exists: it recomputes skipped customers
	 * before updating distances, so the nearness order can put skip_customer first with fresh
	 * values.
	 */
	private class LoadCustomersAndSyncTask
			extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			updateSkippedCustomers();
			customerRepository.updateDistances(currentLocation);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The dialog is dismissed and set to null so showProgressDialog builds a fresh one
			// next time.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
		}
	}

	/**
	 * Recomputes stored distances from currentLocation off the main thread, then reloads the list
	 * on the main thread.
	 */
	private class SyncCustomersTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			customerRepository.updateDistances(currentLocation);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
		}
	}

	/**
	 * Handles the SEARCH_DONE broadcast from CustomEntitySearchService.
	 */
	class SearchDoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isSearching = false;
			// Rebuilding the menu shows the search item again and hides the spinner, now that
			// isSearching is false.
			supportInvalidateOptionsMenu();
			// On an error only a toast is shown; the list is not reloaded.
			if (intent.hasExtra("error")) {
				Toast.makeText(CustomersActivity.this,
						intent.getStringExtra("error"),
						Toast.LENGTH_LONG).show();
			} else {
				getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
			}

		}
	}

	/**
	 * Completes a pick once a partial customer has been fetched in full.
	 */
	class FetchCustomerDoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregistering first means a second broadcast cannot set the result or finish the
			// screen again.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			Intent i = new Intent();
			// A missing id in the broadcast is returned as 0.
			i.putExtra("localCustomerId",
					intent.getLongExtra("localCustomerId", 0));
			CustomersActivity.this.setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	/**
	 * Rebuilds the skipped-customer list on whatever thread calls it (LoadCustomersAndSyncTask or
	 * onCreateLoader). The skip-check ids pass through getPreviouslySkippedIds and then
	 * getSkippedCustomerIds with the "customerSkipCheckDays" setting (0 when unset); the result is
	 * joined with commas, kept in skippedCustomerIds and saved. When getSkipCheckCustomerIds is
	 * empty, nothing is saved and the previous skippedCustomerIds is kept.
	 */
	private void updateSkippedCustomers() {
		skipCheckCustomerIds = customerRepository.getSkipCheckCustomerIds();
		if (!TextUtils.isEmpty(skipCheckCustomerIds)) {
			String previousSkippedCustomerids = customerRepository.getPreviouslySkippedIds(skipCheckCustomerIds);
			int skipCustomerValue = prefs.getInt("customerSkipCheckDays", 0);
			skippedCustomerIds = TextUtils.join(",",
					customerRepository.getSkippedCustomerIds(previousSkippedCustomerids, skipCustomerValue));
			customerRepository.saveSkippedCustomers(skippedCustomerIds);
		}
	}

	/**
	 * Maps a stored sort key to the customers column it sorts on, for example "7" to city and "23"
	 * to customer_type_id. A null, empty or unlisted key returns the empty string.
	 */
	private String getColumnForSortKey(String key) {
		String column = "";
		if (!TextUtils.isEmpty(key)) {
			switch (key) {
				case "1":
					column = "name";
					break;
				case "2":
					column = "customerNo";
					break;
				case "3":
					column = "phone";
					break;
				case "5":
					column = "street";
					break;
				case "6":
					column = "area";
					break;
				case "7":
					column = "city";
					break;
				case "8":
					column = "landmark";
					break;
				case "9":
					column = "state";
					break;
				case "10":
					column = "country";
					break;
				case "11":
					column = "pin_code";
					break;
				case "12":
					column = "pc_first_name";
					break;
				case "13":
					column = "pc_last_name";
					break;
				case "14":
					column = "pc_title";
					break;
				case "15":
					column = "pc_email";
					break;
				case "16":
					column = "pc_phone";
					break;
				case "17":
					column = "sc_first_name";
					break;
				case "18":
					column = "sc_last_name";
					break;
				case "19":
					column = "sc_title";
					break;
				case "20":
					column = "sc_email";
					break;
				case "21":
					column = "sc_phone";
					break;
				case "22":
					column = "district";
					break;
				case "23":
					column = "customer_type_id";
					break;
				case "24":
					column = "territory";
			}
		}
		return column;
	}

	/**
	 * In pick modes the chosen customer is returned to the caller; in every other mode its detail
	 * screen opens.
	 */
	private void openCustomer(Long id) {
		if ("pick".equals(action) || "pickFromReports".equals(action)) {
			Customer customer = customerRepository.getCustomer(id);
			// A partial customer must be fetched in full before it can be returned, so the result
			// is sent later by FetchCustomerDoneReceiver.
			if (customer.getPartial()) {
				Toast.makeText(
						context,
						"Fetching " + customerLabel.toLowerCase()
								+ " details...",
						Toast.LENGTH_SHORT).show();
				// The fetching flag is saved before the service starts.
				customer.setFetching(true);
				customerRepository.save(customer, null);
				// The receiver is registered before the work is enqueued, so the done broadcast
				// cannot arrive before anything listens for it.
				LocalBroadcastManager.getInstance(context).registerReceiver(
						fetchCustomerDoneReceiver,
						new IntentFilter(
								"in.dorsanex.effortplus.FETCH_CUSTOMER_DONE"));
				Intent fetchCustomersIntent = new Intent(
						CustomersActivity.this, FetchCustomerService.class);
				fetchCustomersIntent
						.putExtra("remoteCustomerId", customer.getRemoteId());
				FetchCustomerService.enqueueWork(CustomersActivity.this,
						fetchCustomersIntent);
			} else {
				Intent i = new Intent();
				i.putExtra("localCustomerId", id);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		} else {
			// Plain browsing: opens the detail screen and records this list as the parent screen.
			Intent intent = new Intent(this, CustomerActivity.class);
			intent.putExtra("myParentActivity", "CustomersActivity");
			intent.putExtra("_id", id);
			startActivity(intent);

		}
	}

	/**
	 * Merges day-plan and tag id lists into one comma list for an IN clause. With combine false
	 * the day-plan ids win when present, else the tag ids. With combine true and both present,
	 * tags come first: tagIds "1,2" and dayPlanIds "3,4" give "1,2,3,4". Only the tag ids are
	 * returned when the day-plan list is empty.
	 */
	private String joinFilterClauses(String dayPlanIds, String tagIds,
	                                 boolean combine) {
		String masterFilter;
		if (!combine) {
			masterFilter = (!TextUtils.isEmpty(dayPlanIds)) ? dayPlanIds
					: tagIds;
		} else if (!TextUtils.isEmpty(dayPlanIds)) {
			masterFilter = (!TextUtils.isEmpty(tagIds)) ? (tagIds
					+ "," + dayPlanIds) : dayPlanIds;
		} else {
			masterFilter = tagIds;
		}
		return masterFilter;
	}

	/**
	 * Ends a multi-select pick: ticked ids go back in "localCustomerIds", unticked ones in
	 * "deletedCustomerIds", and the adapter's per-customer times go under "HashMap".
	 */
	private void submitSelectedCustomers() {

		// Maps customer ids to a list of time strings; index 1 holds the "to" time, compared below
		// with the literal "null".
		HashMap<Long, List<String>> ids = adapter.getSelectedTimes();

		ArrayList<String> localCustomerIds = new ArrayList<String>();
		ArrayList<String> deletedCustomerIds = new ArrayList<String>();
		Set<String> keys = checkedCustomers.keySet();
		for (String key : keys) {
			if (checkedCustomers.get(key)) {
				localCustomerIds.add(key);
			} else {
				deletedCustomerIds.add(key);
			}
		}
		if (localCustomerIds.size() > 0) {
			// Sorted as strings, so "10" comes before "9".
			Collections.sort(localCustomerIds);
			Intent i = new Intent();
			i.putStringArrayListExtra("localCustomerIds", localCustomerIds);
			i.putExtra("localCustomerIds", localCustomerIds);
			i.putStringArrayListExtra("deletedCustomerIds", deletedCustomerIds);
			i.putExtra("HashMap", ids);

			// If any chosen customer has an entry whose "to" time is the string "null", the screen
			// stays open with a toast; customers with no entry in the map are not checked.
			boolean isForEmpty = false;
			for (String string : localCustomerIds) {
				Long key = Long.valueOf(string);
				if (ids.containsKey(key)) {
					if ("null".equals(ids.get(key).get(1))) {
						isForEmpty = true;
						break;
					}
				}
			}

			if (isForEmpty) {
				Toast.makeText(context, "Please " + "Select To Time.",
						Toast.LENGTH_SHORT).show();
			} else {
				setResult(Activity.RESULT_OK, i);
				finish();
			}

		} else {
			// Nothing is ticked: when the day plan being edited already lists customers, the
			// screen still finishes with RESULT_OK and null id lists; otherwise a toast asks for a
			// selection.
			if (dayPlan != null) {
				if (!TextUtils.isEmpty(dayPlan.getCustomerIds())) {
					Intent i = new Intent();
					ArrayList<String> localCustomerIds1 = null;
					i.putStringArrayListExtra("localCustomerIds",
							localCustomerIds1);
					i.putExtra("localCustomerIds", "");
					ArrayList<String> deletedCustomerIds1 = null;
					i.putStringArrayListExtra("deletedCustomerIds",
							deletedCustomerIds1);

					setResult(Activity.RESULT_OK, i);
					finish();
				} else {
					Toast.makeText(getApplicationContext(),
							"Not selected any items",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Not selected any items", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Greys the All, type or Uncategorized bar according to the three flags and clears the grey
	 * from the previously chosen bar. The type and Uncategorized layouts may be null when the bars
	 * were never built.
	 */
	private void highlightSpecialRows(boolean all, boolean cats,
	                                  boolean uncat) {
		if (all) {
			allLayout.setBackgroundColor(ContextCompat.getColor(
					getApplicationContext(),
					R.color.grey));
			if (selectedRowView != null) {
				selectedRowView.setBackgroundColor(0);
			}
		} else {
			allLayout.setBackgroundColor(0);
		}
		if (typeLayout != null) {

			if (cats) {
				typeLayout.setBackgroundColor(ContextCompat
						.getColor(getApplicationContext(),
								R.color.grey));
			} else {
				if (selectedTypeView != null) {
					selectedTypeView.setBackgroundColor(0);
				}
			}
		}
		if (uncategorizedLayout != null) {
			if (uncat) {
				uncategorizedLayout.setBackgroundColor(ContextCompat
						.getColor(getApplicationContext(),
								R.color.grey));
				if (selectedRowView != null) {
					selectedRowView.setBackgroundColor(0);
				}
			} else {
				uncategorizedLayout.setBackgroundColor(0);

			}

		}
	}

	/**
	 * Greys the bar view that was tapped. typeLayout is the last type bar built, so its tag is
	 * tested against the known type ids before the tapped view is highlighted and remembered.
	 */
	private void highlightTypeRow(boolean all, boolean cats,
	                              boolean uncat, View selectedView) {
		if (all) {
			allLayout.setBackgroundColor(ContextCompat.getColor(
					getApplicationContext(),
					R.color.grey));
		} else {
			allLayout.setBackgroundColor(0);
		}
		if (typeLayout != null && cats) {
			ArrayList<Integer> typeIds = customerTypeLookup.getTypeIds();
			if (selectedTypeView != null) {
				selectedTypeView.setBackgroundColor(0);
			}
			if (typeIds.contains(typeLayout.getTag())) {
				selectedTypeId = selectedType;
				if (selectedRowView != null) {
					selectedRowView.setBackgroundColor(0);
				}
				this.selectedTypeView = selectedView
						.findViewById(selectedTypeId);
				selectedView
						.setBackgroundColor(ContextCompat
								.getColor(getApplicationContext(),
										R.color.grey));
			}
		}
		if (uncategorizedLayout != null) {
			if (uncat) {
				uncategorizedLayout.setBackgroundColor(ContextCompat
						.getColor(getApplicationContext(),
								R.color.grey));
			} else {
				uncategorizedLayout.setBackgroundColor(0);
			}
		}
	}

	/**
	 * Reuses one dialog that cannot be cancelled, so the user waits until the task's onPostExecute
	 * dismisses it.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(CustomersActivity.this);
			progressDialog.setTitle("Please wait...");
			progressDialog.setCancelable(false);
		}
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * true shows only the list and hides the map, the distance label, the map toggle and the
	 * refresh button. false keeps the list and shows the map only when the "loadMap" preference is
	 * true, logging a location event each time it is shown. The choice is also stored as the
	 * string preference "isCustomersFragment".
	 */
	private void toggleMapFragment(boolean isCustomerFragment) {
		if (isCustomerFragment) {
			prefs.putString("isCustomersFragment", "true");
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.hide(mapFragment);
			transaction.show(customersFragment);
			transaction.commit();
			distanceTextView.setVisibility(View.GONE);
			mapToggle.setVisibility(View.GONE);
			refreshDistancesButton.setVisibility(View.GONE);
		} else {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			prefs.putString("isCustomersFragment", "false");
			transaction.show(customersFragment);
			if (prefs.getBoolean("loadMap", false)) {
				Calendar cal = Calendar.getInstance();
				Date date = cal.getTime();
				// Builds a location event from the employee's server and company ids with the
				// current time and queues it.
				Employee emp = employeeRepository.getEmployee(prefs
						.getEmployeeId());
				LocationEvent params = AppUtils.createLocationEvent(emp.getServerId(), emp.getCompanyId(), 2,
						date);
				eventQueue.enqueue(params);
				transaction.show(mapFragment);
			} else {
				transaction.hide(mapFragment);
			}
			transaction.commit();
		}
	}

	/**
	 * The subtitle defaults to the count text, for example 12 customers formatted by
	 * AppUtils.formatCountTitle. With nearByCustomer on and nearness sorting without a query, it
	 * reads "Near " plus the stored nearby address, or is blank when no address is stored.
	 */
	private void updateTitle() {
		String formItem = customersLabel.toLowerCase();
		String title = AppUtils.formatCountTitle(customerCount, formItem);

		if (this.prefs.getBoolean("nearByCustomer", false)) {

			if (sortByNearness) {

				String nearbyAddress = prefs.getString("nearbyAddress");
				if (!TextUtils.isEmpty(query)) {
					title = AppUtils.formatCountTitle(customerCount, formItem);

				} else if (TextUtils.isEmpty(nearbyAddress)) {
					title = "";
				} else {
					title = "Near " + nearbyAddress;

				}
			} else if (!TextUtils.isEmpty(query)) {
				title = AppUtils.formatCountTitle(customerCount, formItem);
			} else if (!TextUtils.isEmpty(advancedSearchLabel)) {
				title = AppUtils.formatCountTitle(customerCount, formItem);
			}
		} else if (!TextUtils.isEmpty(query)) {
			title = AppUtils.formatCountTitle(customerCount, formItem);

		} else if (!TextUtils.isEmpty(advancedSearchLabel)) {
			title = AppUtils.formatCountTitle(customerCount, formItem);
		}

		getSupportActionBar().setSubtitle(title);

		if (drawerFragment != null) {
			drawerFragment.setTitle(title);
		}
	}

	/**
	 * Opens the contacts import screen when permission is held; otherwise asks for it with request
	 * code 2, and onRequestPermissionsResult opens the screen once granted.
	 */
	private void openContacts() {
		String[] permissions = EffortProvider.CONTACTS_PERMISSIONS;
		if (AppUtils.hasPermissions(permissions, getApplicationContext())) {
			Intent intent = new Intent(CustomersActivity.this,
					in.dorsanex.effortplus.ContactsActivity.class);
			startActivity(intent);
		} else {
			ActivityCompat
					.requestPermissions(CustomersActivity.this,
							permissions, 2);
		}
	}

	/**
	 * Integer percentage rounded down: 7 of 30 gives 700 / 30 = 23. A denominator of 0 or less
	 * gives 0, so an empty list draws empty bars.
	 */
	private int toPercent(final int numerator, final int denominator) {
		return denominator > 0 ? (numerator * 100 / denominator) : 0;
	}

	/**
	 * Offers to open the store search for the scanner package used by the scan intent; Cancel just
	 * closes the dialog.
	 */
	private void showBarcodeInstallDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CustomersActivity.this);
		builder.setTitle(title);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("Download Now",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int id) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
								startActivity(intent);
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Counts non-deleted customers of one type with the same mapping, parent/child, tag, day-plan,
	 * territory and list filters as the list, so each bar's number matches what tapping it shows
	 * (before text search).
	 */
	public int countCustomersByType(Integer catId) {
		DbSession dbHelper = AppComponents.getInstance(context).readSession();

		Cursor cursor = null;
		// Uses dayPlanFilter as it stands; unlike countFilteredCustomers, this method does not
		// re-read it from preferences.
		boolean isDayplanChecked = true && action == null
				&& dayPlanFilter == true;
		boolean isFilterCustomers = prefs.getBoolean("list_filter",
				false);
		String filterCustomers = customerRepository.getListFilterCustomerIds();
		String tagIds = "";
		if (autoFilterByTags) {
			// Side effect: with tag auto-filtering on, the "tag_filter" preference is written as
			// the string "true" on every count.
			prefs.putString("tag_filter", "true");
			tagIds = customerTagStore.getTaggedCustomerIds(null,
					Calendar.getInstance(), false);
		}
		String dayPlanIds = isDayplanChecked ? dayPlanRepository.getDayPlanCustomerIds() : "";
		boolean showOnlyTerritoryCustomers = prefs.getBoolean(
				"customer_territory_filter", false);

		String joinedIds = joinFilterClauses(dayPlanIds, tagIds,
				isDayplanChecked);
		String territoryIds = territoryRepository.getSelectedTerritoryIds();

		// The parenthesised id list is only appended when tags are auto-filtered or a day plan
		// with ids is active.
		String masterFilter = "(" + joinedIds + ")";
		int condition = typeCondition;

		Long showCustomersMapped = prefs.getLong(
				"showCustomersMapped", 0L);
		boolean isMappedCustomer = prefs
				.getBoolean("mapCustomerToEmp", false);
		String employeeIds = AppUtils.getMappedCustomerIds(getApplicationContext());
		String customerMappingVia = prefs.getString("customerMappingVia",
				"1");
		String mappedTerritories = prefs
				.getString("mappedTerritories");
		Long employeeMapping;
		// Mapping via "1", or any mapped territories, uses the "showCustomersMapped" setting; any
		// other mapping mode treats every customer as visible.
		if (("1").equalsIgnoreCase(customerMappingVia)
				|| !TextUtils
				.isEmpty(mappedTerritories)) {
			employeeMapping = showCustomersMapped;
		} else {
			employeeMapping = EffortProvider.CustomerMapping.ALL_CUSTOMERS;
		}
		String mappingFilters = "";
		// With no mapped ids and a mode other than ONLY_MAPPED, the only clause possible is
		// remote_id IS NULL OR remote_id IS NOT NULL, which every row satisfies. Otherwise rows
		// must be mapped ids or favourites, plus unsynced rows (NULL remote_id) when
		// "mapCustomerToEmp" is on.
		if (TextUtils.isEmpty(employeeIds)
				&& !AppUtils
				.areEqual(
						EffortProvider.CustomerMapping.ONLY_MAPPED,
						employeeMapping)) {
			mappingFilters += (isMappedCustomer ? " AND (remote_id IS NULL OR remote_id IS NOT NULL) "
					: "");
		} else {
			mappingFilters += " AND (("
					+ (isMappedCustomer ? "remote_id IS NULL OR " : " ")
					+ "_id IN (" + employeeIds + ")"
					+ " OR favorite = 'true'"
					+ "))";
		}

		String parentChildFilterCondition = "";

		String customerFilterCondition = prefs.getString(
				"customer_filter", "showAllCustomers");
		// Viewing a parent's children replaces the parent/child preference with a fixed
		// parent_customer_id match.
		if (parentCustomerId != null && parentCustomerId != 0) {
			mappingFilters += " AND parent_customer_id = "
					+ parentCustomerId;
		} else {
			if (!customerFilterCondition
					.equalsIgnoreCase("showAllCustomers")) {
				if (customerFilterCondition
						.equalsIgnoreCase("showParentCustomers")) {
					parentChildFilterCondition = " AND (parent = 'true')";
				} else if (customerFilterCondition
						.equalsIgnoreCase("showChildCustomers")) {
					parentChildFilterCondition = " AND (parent = 'false' OR parent IS NULL )";
				}
			}
			mappingFilters += parentChildFilterCondition;
		}

		// The finally block closes the cursor on every path, including the early return of the
		// count.
		try {
			StringBuilder subQuery = new StringBuilder(
					"SELECT COUNT(_id) FROM customers WHERE customer_type_id = ")
					.append(catId)
					.append(" AND deleted = 'false'")
					.append(mappingFilters);

			if (autoFilterByTags
					|| (isDayplanChecked && !TextUtils.isEmpty(joinedIds))) {
				subQuery.append(" AND _id IN "
						+ masterFilter);
			}
			if (showOnlyTerritoryCustomers
					&& !TextUtils.isEmpty(territoryIds)) {
				subQuery.append(" AND territory_id IN ( " + territoryIds + ")");
			}
			if (isFilterCustomers && !TextUtils.isEmpty(filterCustomers)) {
				subQuery.append(" AND  _id IN ( " + filterCustomers + ")");
			}
			cursor = dbHelper.rawQuery(subQuery.toString(), null);
			// A COUNT query returns one row; 0 is only a fallback when the cursor is empty.
			if (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;

	}

	/**
	 * Total for the All bar. It joins customer_types so the checked flag of each type can limit
	 * the count, and applies the same mapping, parent/child, tag, day-plan, territory and list
	 * filters as the list.
	 */
	public int countFilteredCustomers() {
		DbSession dbHelper = AppComponents.getInstance(context).readSession();

		boolean isFilterCustomers = prefs.getBoolean("list_filter",
				false);
		String filterCustomers = customerRepository.getListFilterCustomerIds();
		String mappedCustomerTypes = prefs
				.getString("mappedCustomerTypes");
		String AND = " AND ";
		// When mapped customer types are set, only those types and untyped customers count.
		String whereClause = (TextUtils
				.isEmpty(mappedCustomerTypes) ? ""
				: AND + "(c.customer_type_id IS NULL  OR c.customer_type_id IN ("
				+ mappedCustomerTypes + "))");
		String tagIds = "";
		if (autoFilterByTags) {
			prefs.putString("tag_filter", "true");
			tagIds = customerTagStore.getTaggedCustomerIds(null,
					Calendar.getInstance(), false);
		}

		boolean isPlannedFilter = dayPlanRepository.hasDayPlan();
		int dailyPlan = prefs.getInt("dailyPlanType", 1);
		if (isPlannedFilter && dailyPlan == 1) {
			dayPlanFilter = prefs.getBoolean("day_plan_filter", false);

		}
		boolean isDayplanChecked = true && action == null
				&& dayPlanFilter == true;
		String dayPlanIds = isDayplanChecked ? dayPlanRepository.getDayPlanCustomerIds() : "";

		boolean showOnlyTerritoryCustomers = prefs.getBoolean(
				"customer_territory_filter", false);

		String joinedIds = joinFilterClauses(dayPlanIds, tagIds,
				isDayplanChecked);
		String territoryIds = territoryRepository.getSelectedTerritoryIds();

		String mainFilter = "(" + joinedIds + ")";
		int condition = typeCondition;

		boolean isCustomerTypesFilter = prefs.getBoolean(
				"customer_type_filter", false);
		int selectedCustomerTypeCount = customerTypeLookup.getCheckedTypeCount();
		String catId = "";
		// With the type filter on: some types checked and uncategorized shown gives checked types
		// or NULL type; some checked only gives checked types; none checked but uncategorized
		// shown gives NULL type only; none checked and not shown adds no clause.
		if (isCustomerTypesFilter
				&& selectedCustomerTypeCount != 0
				&& prefs.getBoolean(
				"showUncategoryCustomers", false)) {

			catId = AND + "(ct.checked = 'true' OR c.customer_type_id IS NULL )";
		} else if (isCustomerTypesFilter
				&& selectedCustomerTypeCount != 0) {
			catId = AND + "ct.checked = 'true'";
		} else if (isCustomerTypesFilter
				&& prefs.getBoolean("showUncategoryCustomers",
				false)) {
			catId = AND + "c.customer_type_id IS NULL";
		}

		Long showCustomersMapped = prefs.getLong(
				"showCustomersMapped", 0L);
		boolean isMappedCustomer = prefs
				.getBoolean("mapCustomerToEmp", false);
		String employeeIds = AppUtils.getMappedCustomerIds(getApplicationContext());
		String customerMappingVia = prefs.getString("customerMappingVia",
				"1");
		String mappedTerritories = prefs
				.getString("mappedTerritories");
		Long employeeMapping;
		if (("1").equalsIgnoreCase(customerMappingVia)
				|| !TextUtils
				.isEmpty(mappedTerritories)) {
			employeeMapping = showCustomersMapped;
		} else {
			employeeMapping = EffortProvider.CustomerMapping.ALL_CUSTOMERS;
		}
		String mappingFilters = catId;
		if (TextUtils.isEmpty(employeeIds)
				&& !AppUtils
				.areEqual(
						EffortProvider.CustomerMapping.ONLY_MAPPED,
						employeeMapping)) {
			mappingFilters += (isMappedCustomer ? " AND (c.remote_id IS NULL OR c.remote_id IS NOT NULL) "
					: "");
		} else {
			mappingFilters += " AND (("
					+ (isMappedCustomer ? " c.remote_id IS NULL OR "
					: " ")
					+ " c._id IN ("
					+ employeeIds
					+ ") OR c.favorite = 'true'"
					+ "))";
		}

		String parentChildFilterCondition = "";

		String customerFilterCondition = prefs.getString(
				"customer_filter", "showAllCustomers");
		// The parent restriction goes into whereClause here, while the count methods above add it
		// to mappingFilters; both end up in the same WHERE.
		if (parentCustomerId != null && parentCustomerId != 0) {
			whereClause += " AND c.parent_customer_id = " + parentCustomerId;
		} else {
			if (!customerFilterCondition
					.equalsIgnoreCase("showAllCustomers")) {

				if (customerFilterCondition
						.equalsIgnoreCase("showParentCustomers")) {
					parentChildFilterCondition = " AND (c.parent = 'true')";
				} else if (customerFilterCondition
						.equalsIgnoreCase("showChildCustomers")) {

					parentChildFilterCondition = " AND (c.parent = 'false' OR c.parent IS NULL )";

				}

			}
			mappingFilters += parentChildFilterCondition;
		}
		Cursor cursor = null;
		try {
			StringBuilder subQuery = new StringBuilder(
					"SELECT COUNT(c._id) FROM customers c LEFT JOIN customer_types ct ON c.customer_type_id = ct._id WHERE deleted = 'false'")
					.append(whereClause)
					.append(mappingFilters);

			if (autoFilterByTags
					|| (isDayplanChecked && !TextUtils.isEmpty(joinedIds))) {
				subQuery.append(" AND c._id IN " + mainFilter);
			}
			if (showOnlyTerritoryCustomers
					&& !TextUtils.isEmpty(territoryIds)) {
				subQuery.append(" AND c.territory_id IN ( " + territoryIds + ")");
			}
			if (isFilterCustomers
					&& !TextUtils.isEmpty(filterCustomers)) {
				subQuery.append(" AND  c._id IN ( "
						+ filterCustomers + ")");
			}

			cursor = dbHelper.rawQuery(subQuery.toString(), null);
			if (cursor.moveToNext()) {
				return cursor.getInt(0);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Builds the scroll row and its inner horizontal layout, then the All bar. It must run first,
	 * since it sets totalCount and creates barsLayout, which the other bar builders add to.
	 */
	public void addAllBar() {
		totalCount = countFilteredCustomers();
		barsScrollView = new HorizontalScrollView(context);
		barsScrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		metricsLayout.addView(barsScrollView);
		barsLayout = new LinearLayout(context);
		barsLayout.setTag("toatl");
		LinearLayout.LayoutParams params_1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params_1.gravity = Gravity.CENTER;
		barsLayout.setLayoutParams(params_1);
		barsLayout.setOrientation(LinearLayout.HORIZONTAL);
		barsScrollView.addView(barsLayout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER;

		allLayout = new LinearLayout(context);
		params.weight = 1;
		params.setMargins(5, 0, 5, 0);
		allLayout.setLayoutParams(params);
		allLayout.setPadding(0, 8, 0, 8);
		allLayout.setOrientation(LinearLayout.VERTICAL);
		barsLayout.addView(allLayout);

		allBarLayout = new RelativeLayout(context);
		allBarLayout.setLayoutParams(params2);
		allLayout.addView(allBarLayout);

		ProgressBar progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		progressBar
				.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
		progressBar.setPadding(0, 40, 0, 40);
		progressBar.setIndeterminate(false);
		// The All bar's progress stays at 0; only its count text changes.
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar
				.setProgressDrawable(getResources().getDrawable(
						R.drawable.progressbar));
		allBarLayout.addView(progressBar);

		TextView textView1 = new TextView(context);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.addRule(
				RelativeLayout.CENTER_HORIZONTAL, -1);
		params3.addRule(RelativeLayout.CENTER_VERTICAL,
				-1);
		textView1.setLayoutParams(params3);
		textView1.setText("" + totalCount);
		textView1.setTextColor(Color.WHITE);
		allBarLayout.addView(textView1);

		TextView textView = new TextView(context);
		LinearLayout.LayoutParams params_t = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params_t.gravity = Gravity.CENTER;
		textView.setLayoutParams(params_t);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(10);
		textView.setText("All");
		textView.setVisibility(View.VISIBLE);
		allLayout.addView(textView);

		// Tapping All clears the type choice, greys the All bar and reloads the list with no type
		// clause.
		allLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				selectedType = 0;
				highlightSpecialRows(true, false, false);

				getSupportLoaderManager().restartLoader(0, null,
						CustomersActivity.this);
			}
		});
	}

	/**
	 * Adds one bar per customer type showing its count and its share of totalCount, then hides or
	 * resets bars that the active filters exclude.
	 */
	public void addCustomerTypeBars() {
		int textcolor = Color.WHITE;
		typeEntries = customerTypeLookup.getAll();

		int customerTypesCount = customerTypeLookup.getCheckedTypeCount();
		checkedTypeIds = customerTypeLookup.getCheckedTypeIds();
		filteredTypeIds = customerTypeLookup.getFilteredTypeIds();
		boolean isPolannedFilter = dayPlanRepository.hasDayPlan();
		int dailyPlan = prefs.getInt("dailyPlanType", 1);
		if (isPolannedFilter && dailyPlan == 1) {
			dayPlanFilter = prefs.getBoolean("day_plan_filter", false);
		}
		boolean isDayplanChecked = true && action == null
				&& dayPlanFilter == true;
		boolean isFilterCustomers = prefs.getBoolean(
				"customer_type_filter", false);
		boolean showOnlyTerritoryCustomers = prefs.getBoolean(
				"customer_territory_filter", false);
		if (typeEntries != null && typeEntries.size() > 0) {

			for (int i = 0; i < typeEntries.size(); i++) {

				// Bars take colours in turn: drawableIndex is advanced before use, so starting
				// from 0 the bars use entries 1, 2, 3, 4, 0, 1 and so on.
				int[] progressBarDrawarables = {
						R.drawable.progressbar_customers_one,
						R.drawable.progressbar_customers_two,
						R.drawable.progressbar_customers_three,
						R.drawable.progressbar_customers_four,
						R.drawable.progressbar_completed};
				int drawablesCount = progressBarDrawarables.length;

				if (drawableIndex < (drawablesCount - 1)) {
					drawableIndex = drawableIndex + 1;
				} else {
					drawableIndex = 0;
				}
				// Type ids are read by the same index i as typeEntries, so both lists must have
				// the same order and length.
				ArrayList<Integer> typeIds = customerTypeLookup.getTypeIds();
				typeCount = countCustomersByType(typeIds
						.get(i));
				String typeName = customerTypeLookup.getTypeName(typeIds.get(i));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params2.gravity = Gravity.CENTER;

				// 0 and 37 are not type ids: a real type is recounted, and Uncategorized takes
				// its bar count.
				if (selectedType != 0 && selectedType != 37) {
					selectedTypeCount = countCustomersByType(selectedType);
				} else if (selectedType == 37) {
					selectedTypeCount = uncategorizedCount;
				}
				// typeLayout is overwritten on each pass, so after the loop it refers to the last
				// bar; highlightSpecialRows and highlightTypeRow use it.
				typeLayout = new LinearLayout(context);
				params.weight = 1;
				params.setMargins(5, 0, 5, 0);
				typeLayout.setLayoutParams(params);
				typeLayout.setPadding(0, 8, 0, 8);
				typeLayout.setOrientation(LinearLayout.VERTICAL);
				// The type id serves as both tag and view id: the click handler reads the tag, and
				// findViewById(selectedType) below matches the layout itself.
				typeLayout.setTag(typeIds.get(i));
				typeLayout.setId(typeIds.get(i));
				barsLayout.addView(typeLayout);

				// With the type filter on, a selected type that is not checked falls back to All
				// unless uncategorized customers are shown.
				if (isFilterCustomers == true) {
					if (!checkedTypeIds.contains(selectedType)
							&& prefs.getBoolean(
							"showUncategoryCustomers", false) == false) {
						allLayout.setBackgroundColor(ContextCompat
								.getColor(getApplicationContext(),
										R.color.grey));
						selectedType = 0;
					}
				}
				if (isDayplanChecked) {
					if (!filteredTypeIds.contains(selectedType)) {
						allLayout.setBackgroundColor(ContextCompat
								.getColor(getApplicationContext(),
										R.color.grey));
						selectedType = 0;
					}
				}
				if (showOnlyTerritoryCustomers) {
					if (!filteredTypeIds.contains(selectedType)) {
						allLayout.setBackgroundColor(ContextCompat
								.getColor(getApplicationContext(),
										R.color.grey));
						selectedType = 0;
					}
				}

				// A selected bar whose count is zero falls back to All unless empty types are
				// shown.
				if (selectedTypeCount == 0 && !showEmptyTypes) {
					allLayout.setBackgroundColor(ContextCompat
							.getColor(getApplicationContext(),
									R.color.grey));
					selectedType = 0;
				}
				if (selectedType == typeIds.get(i)) {
					selectedRowView = typeLayout.findViewById(selectedType);
					typeLayout.setBackgroundColor(ContextCompat
							.getColor(getApplicationContext(),
									R.color.grey));
				}

				typeBarLayout = new RelativeLayout(context);
				typeBarLayout.setLayoutParams(params2);
				typeLayout.addView(typeBarLayout);

				ProgressBar progressBar = new ProgressBar(context,
						null,
						android.R.attr.progressBarStyleHorizontal);
				progressBar
						.setLayoutParams(new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT));
				progressBar.setPadding(0, 40, 0, 40);
				progressBar.setIndeterminate(false);
				progressBar.setMax(100);

				// Example: 12 of 40 customers gives 1200 / 40 = 30 percent.
				progressBar.setProgress(toPercent(typeCount, totalCount));
				progressBar
						.setProgressDrawable(
								getResources()
										.getDrawable(
												progressBarDrawarables[drawableIndex]));
				typeBarLayout.addView(progressBar);

				TextView textView1 = new TextView(context);
				RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params3.addRule(
						RelativeLayout.CENTER_HORIZONTAL,
						-1);
				params3.addRule(
						RelativeLayout.CENTER_VERTICAL, -1);
				textView1.setLayoutParams(params3);
				textView1.setText("" + typeCount);
				textView1.setTextColor(textcolor);
				typeBarLayout.addView(textView1);

				TextView textView = new TextView(context);
				LinearLayout.LayoutParams params_t = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params_t.gravity = Gravity.CENTER;
				textView.setLayoutParams(params_t);
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(textcolor);
				textView.setTextSize(10);
				textView.setText(typeName);
				textView.setVisibility(View.VISIBLE);
				typeLayout.addView(textView);

				// Type filter on with no type checked hides every type bar and selects All.
				if (isFilterCustomers == true
						&& customerTypesCount == 0) {
					typeLayout.setVisibility(View.GONE);
					allLayout.setBackgroundColor(ContextCompat
							.getColor(getApplicationContext(),
									R.color.grey));
					selectedType = 0;
				}
				if (!showEmptyTypes && typeCount == 0) {
					typeLayout.setVisibility(View.GONE);
				}

				typeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the type id, so tapping selects that type and reloads the
						// list limited to it.
						selectedType = (Integer) v.getTag();
						highlightTypeRow(false, true, false,
								v);
						getSupportLoaderManager().restartLoader(0, null,
								CustomersActivity.this);
					}
				});
			}
		}
	}

	/**
	 * Builds the Uncategorized bar. It needs barsLayout and totalCount from addAllBar, and it has
	 * to run before addCustomerTypeBars, which reads uncategorizedCount.
	 */
	public void addUncategorizedBar() {

		uncategorizedCount = countUncategorizedCustomers();
		boolean isFilterCustomers = prefs.getBoolean(
				"customer_type_filter", false);

		int textcolor = Color.WHITE;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER;

		uncategorizedLayout = new LinearLayout(context);
		params.weight = 1;
		params.setMargins(5, 0, 5, 0);
		uncategorizedLayout.setLayoutParams(params);
		uncategorizedLayout.setPadding(0, 8, 0, 8);
		uncategorizedLayout.setOrientation(LinearLayout.VERTICAL);
		barsLayout.addView(uncategorizedLayout);

		uncategorizedBarLayout = new RelativeLayout(context);
		uncategorizedBarLayout.setLayoutParams(params2);
		uncategorizedLayout.addView(uncategorizedBarLayout);

		ProgressBar progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		progressBar
				.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
		progressBar.setPadding(0, 40, 0, 40);
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		progressBar.setProgress(0);

		progressBar.setProgress(toPercent(uncategorizedCount, totalCount));
		progressBar
				.setProgressDrawable(getResources().getDrawable(
						R.drawable.progressbar));
		uncategorizedBarLayout.addView(progressBar);

		TextView textView1 = new TextView(context);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.addRule(
				RelativeLayout.CENTER_HORIZONTAL, -1);
		params3.addRule(RelativeLayout.CENTER_VERTICAL,
				-1);
		textView1.setLayoutParams(params3);
		textView1.setText("" + uncategorizedCount);
		textView1.setTextColor(textcolor);
		uncategorizedBarLayout.addView(textView1);

		TextView textView = new TextView(context);
		LinearLayout.LayoutParams params_t = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params_t.gravity = Gravity.CENTER;
		textView.setLayoutParams(params_t);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(textcolor);
		textView.setTextSize(10);
		textView.setText("Uncategorized");
		textView.setVisibility(View.VISIBLE);
		uncategorizedLayout.addView(textView);
		// Hidden when the type filter is on but uncategorized customers are not shown, or when it
		// is empty and empty types are not shown.
		if (isFilterCustomers == true
				&& prefs.getBoolean("showUncategoryCustomers",
				false) == false) {
			uncategorizedLayout.setVisibility(View.GONE);
		} else if (!showEmptyTypes && uncategorizedCount == 0) {
			uncategorizedLayout.setVisibility(View.GONE);
		}

		uncategorizedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 37 marks the Uncategorized choice, which onCreateLoader turns into
				// customer_type_id IS NULL.
				selectedType = 37;
				highlightSpecialRows(false, false, true);
				getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
			}
		});
	}

	/**
	 * Rebuilt bars start without highlight; type bars grey themselves in addCustomerTypeBars, so
	 * only All and Uncategorized need restoring here.
	 */
	public void restoreSelectionHighlight() {
		if (this.selectedType == 0) {
			allLayout.setBackgroundColor(ContextCompat.getColor(
					getApplicationContext(),
					R.color.grey));
		} else if (this.selectedType == 37) {
			uncategorizedLayout.setBackgroundColor(ContextCompat.getColor(
					getApplicationContext(),
					R.color.grey));

		}
	}

	/**
	 * Creates the location request once, because onConnected passes it to the settings check. An
	 * existing client is reconnected if already connected, otherwise connected; a cleared client
	 * is rebuilt and connected.
	 */
	@Override
	public void onReady() {
		if (locationRequest == null) {
			locationRequest = new LocationRequest();
			locationRequest.setPriority(100);
		}
		if (googleApiClient != null) {
			Log.d("google", "" + googleApiClient.isConnected());
			if (googleApiClient.isConnected()) {
				googleApiClient.reconnect();
			} else {
				googleApiClient.connect();
			}
		} else {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
			builder.addApi(LocationServices.API);
			builder.addConnectionCallbacks(this);
			builder.addOnConnectionFailedListener(this);
			googleApiClient = builder.build();
			googleApiClient.connect();
		}
	}

	/**
	 * Any finished action reloads the list so its results show.
	 */
	@Override
	public void onResult(String actionName, CheckInContext checkInContext, boolean isCheckIn,
	                              boolean isCheckOut, ActionResult actionResult) {
		onHistoryChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customers);

		resultListener = this;
		context = this;

		reloadOnResume = true;
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		EffortApplication.setCurrentActivityName(null);
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
		builder.addApi(LocationServices.API);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);

		// The client is built but not connected here; connection happens in onReady.
		googleApiClient = builder.build();
		sortOrderRepository = SortOrderRepository.getInstance(getApplicationContext());
		sortOrderNames = sortOrderRepository.getSortOrderNames();
		sortOrderIds = sortOrderRepository.getSortOrderIds();
		// Static selection state is reset for each new screen, so picks from an earlier instance
		// do not carry over.
		selectedMarkers.clear();
		performedActionIds.clear();
		actionCounter = 0;
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("isFromDashboard")) {
				isFromDashboard = getIntent().getExtras().getBoolean(
						"isFromDashboard");
				if (isFromDashboard) {
					dashboardCustomerIds = getIntent().getExtras().getString(
							"ShowCustomerIds");
					// An empty id list from the dashboard turns the dashboard restriction off.
					if (TextUtils.isEmpty(dashboardCustomerIds)) {
						isFromDashboard = false;
					}
				}
			}

			showParentsOnly = getIntent().getExtras().getBoolean("isParent");
		}
		prefs = PreferenceStore.getInstance(getApplicationContext());
		customerTypeLookup = EnumLookup.getInstance(getApplicationContext());
		customerRepository = CustomerRepository
				.getInstance(getApplicationContext());
		customerTagStore = CustomerTagStore.getInstance(getApplicationContext());
		territoryRepository = TerritoryRepository
				.getInstance(getApplicationContext());
		dayPlanRepository = DayPlanRepository
				.getInstance(getApplicationContext());
		formRepository = FormRepository
				.getInstance(getApplicationContext());
		formSpecRepository = FormSpecRepository
				.getInstance(getApplicationContext());
		fieldSpecStore = FieldSpecStore.getInstance(
				getApplicationContext());
		FieldValueRepository.getInstance(getApplicationContext());
		sortColumnRepository = SortColumnRepository.getInstance(getApplicationContext());

		checkInDao = CheckInDao
				.getInstance(getApplicationContext());
		planStore = PlanStore
				.getInstance(getApplicationContext());
		workStatusStore = WorkStatusStore
				.getInstance(getApplicationContext());
		showTypeBars = prefs.getBoolean("customersScreenLayoutChangeToCircles",
				false);
		showEmptyTypes = prefs.getBoolean("customerTypesCountZero", false);

		eventQueue = EventQueue.getInstance(getApplicationContext());
		employeeRepository = EmployeeRepository
				.getInstance(getApplicationContext());
		customerRepository.prepare();

		// Fallback order: the repository's default sort order, then the saved
		// "customerSortOrderForDayPlan", then 1 (sort by name).
		sortOrder = sortOrderRepository.getDefaultSortOrder();

		if (sortOrder == null) {
			if (prefs.getLong("customerSortOrderForDayPlan") != null) {
				sortOrder = prefs.getLong("customerSortOrderForDayPlan");
			} else {
				sortOrder = 1L;
			}
		}

		// The day plan being edited is loaded once so submitSelectedCustomers can tell whether it
		// already lists customers.
		if (getIntent().hasExtra("localDayPlannerId")) {
			dayPlannerId = getIntent().getLongExtra("localDayPlannerId", 0);
			if (dayPlan == null) {
				dayPlan = dayPlanRepository.getDayPlan(dayPlannerId);
			}
		}

		sendAllMappedCustomers = prefs
				.getInt("sendAllMappedCustomersInSync", 0);

		customerLabel = prefs.getLabel("label_customer_singular", "Customer");
		customersLabel = prefs.getLabel("label_customer_plural", "Customers");

		employeeId = prefs.getLong("employeeId");
		emptyView = findViewById(R.id.empty_view);
		metricsLayout = findViewById(R.id.metricsLayout);
		emptyView.setText("No " + customersLabel.toLowerCase() + ".");
		filteringCriterias = (ArrayList<FilterCriteria>) getIntent()
				.getSerializableExtra("filteringCriterias");
		progressSpinner = findViewById(R.id.progress_spinner);
		progressSpinner.setVisibility(View.GONE);

		drawerFragment = (DrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.drawerFragment);
		drawerFragment.setUp(2, customersLabel, null, this);
		distanceTextView = findViewById(R.id.distanceFromlocationTextView);

		mapToggle = findViewById(R.id.loadingMap);
		// The stored state is applied before the listener is attached, so restoring it does not
		// trigger a map toggle.
		boolean loadMap = prefs.getBoolean("loadMap", false);
		mapToggle.setChecked(loadMap);

		mapToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(
					CompoundButton buttonView,
					boolean isChecked) {
				// Both branches call toggleMapFragment(false); the "loadMap" value just written
				// decides whether the map is shown.
				if (isChecked == true) {
					prefs.putString("loadMap", "true");

					toggleMapFragment(false);
				} else {
					prefs.putString("loadMap", "false");
					toggleMapFragment(false);

				}

				getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);

			}
		});

		refreshDistancesButton = findViewById(R.id.refreshDistances);
		refreshDistancesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the wait dialog, then recomputes distances, first refreshing skipped
				// customers when the skip check is on and has run before.
				showProgressDialog();
				if (prefs.getBoolean("customerSkipCheck", false)) {
					if ((prefs.getBoolean("customerSkipCheck", false))) {
						if (customerRepository.getLastSkipCheck() != null) {
							new LoadCustomersAndSyncTask().execute();
						} else {
							new SyncCustomersTask().execute();
						}
					} else {
						new SyncCustomersTask().execute();
					}
				} else {
					new SyncCustomersTask().execute();
				}
			}
		});

		menuTypes = customerTypeLookup.getAll();

		// These bars are built before action is read from the intent, so during onCreate their
		// day-plan checks see a null action; onResume rebuilds them once action is set.
		if (showTypeBars) {
			addAllBar();
			addUncategorizedBar();
			addCustomerTypeBars();
		}
		menuTypeCount = (menuTypes == null) ? 0 : menuTypes.size();

		Intent intent = getIntent();
		action = intent.getAction();

		// Deleting is allowed unless the caller passes false.
		if (intent.hasExtra("isDeleteCustomer")) {
			allowDelete = intent.getBooleanExtra("isDeleteCustomer", true);
		} else {
			allowDelete = true;
		}

		if (intent.hasExtra("parent_customer_id")) {
			parentCustomerId = intent.getLongExtra("parent_customer_id", 0);
		}

		if (intent.hasExtra("isFromHome")) {
			isFromHome = intent.getBooleanExtra("isFromHome", false);
		}

		// The extra is a string parsed as an int; a non-numeric value throws
		// NumberFormatException.
		if (intent.hasExtra("typeFilter")) {
			typeFilter = Integer.parseInt(intent
					.getStringExtra("typeFilter"));
			if (typeFilter != 0) {
				hasTypeFilter = true;
			}
		}

		if (intent.hasExtra("condition")) {
			typeCondition = intent.getIntExtra("condition", 0);
		}

		if (intent.hasExtra("checkInOnly")) {
			checkInOnly = intent.getBooleanExtra("checkInOnly",
					false);
		}

		isTagFilter = prefs.getBoolean("tag_filter", false);

		isTerritoryFilter = prefs.getBoolean("customer_territory_filter", false);
		autoFilterByTags = prefs.getBoolean(
				"autoFilterCustomersBasedOnTags", false);

		getSupportActionBar().setTitle(customersLabel);

		// After recreation the saved tick map is restored and preselected ids are not applied
		// again; a fresh start takes preselected ids from the "ids" extra.
		if (savedInstanceState != null) {
			checkedCustomers = (HashMap<String, Boolean>) savedInstanceState
					.getSerializable("checkedMap");
		} else {
			preselectedIds = getIntent().getStringArrayExtra("ids");
			getIntent().getStringArrayExtra("ids");

			checkedCustomers = new HashMap<>();
		}

		recyclerView = findViewById(R.id.customersRecyclerView);
		recyclerView.setHasFixedSize(true);
		addCustomerFab = findViewById(
				R.id.customersFab);

		layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		// When no layout is configured, or the stored value is a pair of quotes, a built-in
		// default template is used.
		mobileLayout = prefs.getString("customerMobileLayout");
		if (TextUtils.isEmpty(mobileLayout)
				|| mobileLayout.equalsIgnoreCase("\"\"")) {
			mobileLayout = "\"<1>\\r\\n<12>\\r\\n<5> <6> <7> <22> <9> <10> <11> <8> <4>\"";
		}

		// The adapter starts with no cursor; onLoadFinished supplies one.
		adapter = new CustomersAdapter(context, null, action, dayPlannerId, allowDelete, null);
		recyclerView.setAdapter(adapter);

		new LoadAppDataTask().execute();
		// A search service still running from an earlier instance keeps the spinner visible until
		// its done broadcast arrives.
		isSearching = AppUtils.isServiceRunning(
				getApplicationContext(),
				CustomEntitySearchService.class.getName());
		boolean isAddCustomer = prefs.getBoolean("addCustomer",
				true);
		startWorkMandatory = prefs.getBoolean("startWorkMandatoryForActivities",
				false);
		dayPlanEntry = planStore.getEntry(2,
				workStatusStore.getCurrentWorkId());
		// With no plan entry for the current work, day-plan entry counts as enabled.
		dayPlanEntryEnabled = (dayPlanEntry != null) ? dayPlanEntry.isEnabled() : true;
		isWorking = prefs.getBoolean("working", false);
		if (isAddCustomer && !("pickFromReports".equals(action))) {
			addCustomerFab.setVisibility(View.VISIBLE);
		} else {
			addCustomerFab.setVisibility(View.GONE);
		}
		updateTitle();
		// a hidden customer type section resets the customer filters
		List<SectionEntry> sections = CustomerFieldMapStore.getInstance(getApplicationContext()).getSections();
		for (SectionEntry sectionEntry : sections) {
			if (AppUtils.areEqual(sectionEntry.getVisibility(), 0)) {
				if (sectionEntry.getFieldId().intValue() == 26) {
					prefs.putString("customer_filter",
							"showAllCustomers");
					prefs.putString("customer_type_filter", "false");
					break;
				}
			}
		}

		// When starting work is mandatory, adding opens the form only while working and shows a
		// toast otherwise; when it is not mandatory the form always opens. A local id of 0 means a
		// new customer.
		addCustomerFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.logEvent("menuActionClick",
						"addCustomer",
						"From customers list",
						getClass().getSimpleName());
				if (startWorkMandatory
						&& isWorking) {
					Intent intent = new Intent(
							CustomersActivity.this,
							CustomerActivity.class);
					intent.putExtra(
							"localCustomerId", 0L);
					startActivity(intent);
				} else {
					if (startWorkMandatory
							&& !isWorking) {
						Toast.makeText(
								getApplicationContext(),
								"Please start work before doing any activity",
								Toast.LENGTH_SHORT).show();
					}
				}
				if (!startWorkMandatory) {
					Intent intent = new Intent(
							CustomersActivity.this,
							CustomerActivity.class);
					intent.putExtra(
							"localCustomerId", 0L);
					startActivity(intent);
				}
			}

		});

		// Rows with no tag or an id of 0 are ignored. In pick modes a tap on a view tagged with
		// customer_view_item_id opens the detail screen instead of picking, except when work is
		// mandatory and not started, where every non-zero id goes to openCustomer.
		adapter.setOnItemClickListener(new CustomersAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (view.getTag() == null) {
					return;
				}
				long id = (Long) view.getTag();
				if (startWorkMandatory) {
					if (isWorking) {
						if ("pick".equals(action)
								|| "pickFromReports".equals(action)) {
							if (view.getTag(
									R.id.customer_view_item_id) != null
									&& id != 0) {
								Intent intent = new Intent(
										CustomersActivity.this,
										CustomerActivity.class);
								intent.putExtra("_id", id);
								startActivity(intent);

							} else if (id != 0) {
								openCustomer(id);
							}

						} else if (id != 0) {
							openCustomer(id);
						}
					} else {
						if (id != 0) {
							openCustomer(id);
						}
					}
				} else {
					if ("pick".equals(action)
							|| "pickFromReports".equals(action)) {
						if (view.getTag(
								R.id.customer_view_item_id) != null
								&& id != 0) {
							Intent intent = new Intent(
									CustomersActivity.this,
									CustomerActivity.class);
							intent.putExtra("_id", id);
							startActivity(intent);

						} else if (id != 0) {
							openCustomer(id);
						}

					} else if (id != 0) {
						openCustomer(id);
					}
				}
			}
		});

		if ("add_day_planer".equalsIgnoreCase(action)) {
			Toast.makeText(getApplicationContext(),
					"Select " + customersLabel.toLowerCase() + " to add to day plan", Toast.LENGTH_LONG)
					.show();
		}

		// The screen starts in list mode with the map hidden; getMapAsync later calls onMapReady.
		customersFragment = (CustomersFragment) getSupportFragmentManager()
				.findFragmentById(R.id.customersFragment);
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.customerMapFragment);
		mapFragment.getMapAsync(this);
		toggleMapFragment(true);
	}

	/**
	 * Builds the query in stages: base selection (deleted, lock, type, tag/day-plan, territory,
	 * list and bar filters), then employee mapping, parent/child, text search, advanced search and
	 * form matches, then ORDER BY and the projection with custom field columns.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Runs on the calling thread each time the loader is created.
		customerRepository.refreshCustomers();
		emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
		sortByName = 1L == sortOrder.longValue();
		boolean nearness;
		if (0L == sortOrder.longValue()) {
			nearness = true;
		} else {
			nearness = false;
		}
		sortByNearness = nearness;
		sortByCustomOrder = !sortByName && !nearness;
		// selectedType 5 gives "customer_type_id = 5", 37 gives the NULL-type clause, and 0 or
		// bars turned off give an empty string.
		String typeSelection = selectedType != 0 && selectedType != 37 && showTypeBars
				? "customer_type_id = " + selectedType
				: selectedType == 37 && showTypeBars ? "customer_type_id IS NULL " : "";
		if (prefs.getBoolean("customerSkipCheck", false) && customerRepository.getLastSkipCheck() != null) {
			updateSkippedCustomers();
		}
		String matchingFormIds;
		String lockSelection;
		// Only pick and multi-select modes hide customers locked by another employee and restrict
		// rows to matching form ids.
		if (!"pick".equals(action) && !"pickFromReports".equals(action) && !"add_day_planer".equals(action)
				&& !"add_customers_to_route_plan".equalsIgnoreCase(action)
				&& !"pick_multi_customers".equalsIgnoreCase(action)) {
			lockSelection = "";
			matchingFormIds = "";
		} else {
			lockSelection = " AND ((locked IS NULL OR locked = 'false') OR (locked = 'true' AND locked_by = "
					+ employeeId + "))";
			matchingFormIds = formRepository.getMatchingFormIds(filteringCriterias, query);
		}
		// With no checked-in customer the toast appears and the clause becomes "_id = null", which
		// matches no row, so the list is empty.
		if (checkInOnly && prefs.getBoolean("enforceCustomerCheckIn", false)) {
			Long checkInCustomer = prefs.getLong("checkInCustomer");
			if (checkInCustomer == null) {
				Toast.makeText(this, "Please check into a " + customerLabel + " first.", Toast.LENGTH_SHORT)
						.show();
			}
			lockSelection = lockSelection + " AND _id = " + checkInCustomer;
		}
		// Picking for reports lists only customers that already have a server id.
		if ("pickFromReports".equals(action)) {
			lockSelection = lockSelection + " AND remote_id IS NOT NULL ";
		}
		if (isTagFilter) {
			selectedTagIds = customerTagStore.getSelectedTagIds();
		}
		boolean showUncategorized = prefs.getBoolean("showUncategoryCustomers", false);
		boolean isPlannedFilter = dayPlanRepository.hasDayPlan();
		int dailyPlan = prefs.getInt("dailyPlanType", 1);
		if (isPlannedFilter && dailyPlan == 1) {
			dayPlanFilter = prefs.getBoolean("day_plan_filter", false);
		}
		boolean isDayplanChecked;
		if (action == null && dayPlanFilter) {
			isDayplanChecked = true;
		} else {
			isDayplanChecked = false;
		}
		String dayPlanIds;
		if (isDayplanChecked) {
			dayPlanIds = dayPlanRepository.getDayPlanCustomerIds();
		} else {
			dayPlanIds = "";
		}
		boolean typeFilterApplied;
		if (prefs.getBoolean("customer_type_filter", false)) {
			typeFilterApplied = AppUtils.isCustomerTypeFilterApplied(context);
		} else {
			typeFilterApplied = false;
		}
		boolean isFilterCustomers = prefs.getBoolean("list_filter", false);
		String filterCustomers = customerRepository.getListFilterCustomerIds();
		for (FieldSpec field : fieldSpecStore.getListFilterFields()) {
			prefs.getBoolean("list_filter" + field.getId(), false);
		}
		boolean showOnlyTerritoryCustomers = prefs.getBoolean("customer_territory_filter", false);
		if (showOnlyTerritoryCustomers) {
			AppUtils.isTerritoryFilterApplied(context);
		}
		String baseSelection;
		// This branch always restricts to masterFilter. Unlike the middle branch below, it does
		// not add the bar's typeSelection.
		if (isTagFilter) {
			String tagIds = customerTagStore.getCustomerIdsForTags(selectedTagIds);
			String territoryIds = territoryRepository.getSelectedTerritoryIds();
			String masterFilter = "(" + joinFilterClauses(dayPlanIds, tagIds, isDayplanChecked) + ")";
			// typeCondition 1 adds untyped customers to the typeFilter id list.
			String uncategorizedCondition = typeCondition == 1 ? " OR customer_type_id IS NULL " : "";
			baseSelection = new StringBuilder().append("deleted = 'false'").append(lockSelection).append(" AND (")
					.append(hasTypeFilter
							? "customer_type_id IN "
							+ customerTypeLookup.getTypeIdsForFilter(typeFilter, typeCondition)
							+ uncategorizedCondition
							: new StringBuilder()
							.append(showUncategorized ? "customer_type_id IS NULL OR " : "")
							.append("customer_type_id")
							.append(typeFilterApplied ? " IN " + customerTypeLookup.getCheckedTypeIdsClause()
									: " IS NULL OR customer_type_id IN "
									+ customerTypeLookup.getAllTypeIdsClause())
							.toString())
					.append(")")
					.append(showOnlyTerritoryCustomers && !TextUtils.isEmpty(territoryIds)
							? " AND territory_id IN ( " + territoryIds + ")" : "")
					.append(isFilterCustomers && !TextUtils.isEmpty(filterCustomers)
							? " AND  _id IN ( " + filterCustomers + ")" : "")
					.append(" AND ").append("_id").append(" IN ").append(masterFilter).append("").toString();
		} else if (selectedType != 0 && showTypeBars) {
			String tagIds;
			if (autoFilterByTags) {
				prefs.putString("tag_filter", "true");
				tagIds = customerTagStore.getTaggedCustomerIds(null, Calendar.getInstance(), false);
			} else {
				tagIds = "";
			}
			String joinedIds = joinFilterClauses(dayPlanIds, tagIds, isDayplanChecked);
			String territoryIds = territoryRepository.getSelectedTerritoryIds();
			String masterFilter = "(" + joinedIds + ")";
			String uncategorizedCondition = typeCondition == 1 ? " OR customer_type_id IS NULL " : "";
			baseSelection = new StringBuilder().append("(deleted = 'false'").append(lockSelection).append(" AND ((")
					.append(hasTypeFilter
							? "customer_type_id IN "
							+ customerTypeLookup.getTypeIdsForFilter(typeFilter, typeCondition)
							+ uncategorizedCondition
							: new StringBuilder()
							.append(showUncategorized ? "customer_type_id IS NULL OR " : "")
							.append("customer_type_id")
							.append(typeFilterApplied ? " IN " + customerTypeLookup.getCheckedTypeIdsClause()
									: " IS NULL OR customer_type_id IN "
									+ customerTypeLookup.getAllTypeIdsClause())
							.toString())
					.append(") ")
					.append(!autoFilterByTags && (!isDayplanChecked || TextUtils.isEmpty(joinedIds)) ? ""
							: " AND _id IN " + masterFilter)
					.append(showOnlyTerritoryCustomers && !TextUtils.isEmpty(territoryIds)
							? " AND territory_id IN ( " + territoryIds + ")" : "")
					.append(isFilterCustomers && !TextUtils.isEmpty(filterCustomers)
							? " AND  _id IN ( " + filterCustomers + ")" : "")
					.append(" AND ").append(typeSelection)
					.append("))").toString();
		} else {
			String tagIds;
			if (autoFilterByTags) {
				prefs.putString("tag_filter", "true");
				tagIds = customerTagStore.getTaggedCustomerIds(null, Calendar.getInstance(), false);
			} else {
				tagIds = "";
			}
			String joinedIds = joinFilterClauses(dayPlanIds, tagIds, isDayplanChecked);
			String territoryIds = territoryRepository.getSelectedTerritoryIds();
			String masterFilter = "(" + joinedIds + ")";
			String uncategorizedCondition = typeCondition == 1 ? " OR customer_type_id IS NULL " : "";
			baseSelection = new StringBuilder().append("(deleted = 'false'").append(lockSelection).append(" AND ((")
					.append(hasTypeFilter
							? "customer_type_id IN "
							+ customerTypeLookup.getTypeIdsForFilter(typeFilter, typeCondition)
							+ uncategorizedCondition
							: new StringBuilder()
							.append(showUncategorized ? "customer_type_id IS NULL OR " : "")
							.append("customer_type_id")
							.append(typeFilterApplied ? " IN " + customerTypeLookup.getCheckedTypeIdsClause()
									: " IS NULL OR customer_type_id IN "
									+ customerTypeLookup.getAllTypeIdsClause())
							.toString())
					.append(") ")
					.append(!autoFilterByTags && (!isDayplanChecked || TextUtils.isEmpty(joinedIds)) ? ""
							: " AND _id IN " + masterFilter)
					.append(showOnlyTerritoryCustomers && !TextUtils.isEmpty(territoryIds)
							? " AND territory_id IN ( " + territoryIds + ")" : "")
					.append(isFilterCustomers && !TextUtils.isEmpty(filterCustomers)
							? " AND  _id IN ( " + filterCustomers + ")" : "")
					.append("))").toString();
		}
		Long showCustomersMapped = prefs.getLong("showCustomersMapped", 0L);
		boolean isMappedCustomer = prefs.getBoolean("mapCustomerToEmp", false);
		String employeeIds = AppUtils.getMappedCustomerIds(getApplicationContext());
		String customerMappingVia = prefs.getString("customerMappingVia", "1");
		String mappedTerritories = prefs.getString("mappedTerritories");
		// Same rule as the count methods: mapping via "1" or any mapped territories uses
		// showCustomersMapped, otherwise every customer is visible.
		Long employeeMapping = !"1".equalsIgnoreCase(customerMappingVia) && TextUtils.isEmpty(mappedTerritories)
				? EffortProvider.CustomerMapping.ALL_CUSTOMERS : showCustomersMapped;
		String mappedSelection;
		if (TextUtils.isEmpty(employeeIds)
				&& !AppUtils.areEqual(EffortProvider.CustomerMapping.ONLY_MAPPED, employeeMapping)) {
			mappedSelection = new StringBuilder().append(baseSelection).append("")
					.append(isMappedCustomer ? " AND (remote_id IS NULL OR remote_id IS NOT NULL) " : "").toString();
		} else {
			mappedSelection = new StringBuilder().append(baseSelection).append(" AND ((")
					.append(isMappedCustomer ? "remote_id IS NULL OR " : " ")
					.append("_id").append(" IN (").append(employeeIds).append(") OR ").append("favorite")
					.append(" = 'true'))").toString();
		}
		String customerFilterCondition = prefs.getString("customer_filter", "showAllCustomers");
		String selection;
		// A parent customer id replaces the parent/child preference filter with a
		// parent_customer_id match.
		if (parentCustomerId != null && parentCustomerId.longValue() != 0L) {
			selection = new StringBuilder().append(mappedSelection)
					.append(TextUtils.isEmpty(mappedSelection) ? "parent_customer_id = " + parentCustomerId
							: " AND parent_customer_id = " + parentCustomerId).toString();
		} else {
			String parentChildFilterCondition;
			if (!customerFilterCondition.equalsIgnoreCase("showAllCustomers")) {
				if (customerFilterCondition.equalsIgnoreCase("showParentCustomers")) {
					parentChildFilterCondition = TextUtils.isEmpty(mappedSelection) ? "parent = 'true'"
							: " AND (parent = 'true')";
				} else if (customerFilterCondition.equalsIgnoreCase("showChildCustomers")) {
					parentChildFilterCondition = TextUtils.isEmpty(mappedSelection)
							? "(parent = 'false' OR parent IS NULL )"
							: " AND (parent = 'false' OR parent IS NULL )";
				} else {
					parentChildFilterCondition = "";
				}
			} else {
				parentChildFilterCondition = "";
			}
			selection = mappedSelection + parentChildFilterCondition;
		}
		String[] selectionArgs;
		// One clause per known field code (1 name, 2 customerNo, 3 pc_first_name, 4 pc_last_name),
		// joined by OR and ANDed onto the selection. Codes "1,3" with "ab" give " AND ((name LIKE
		// ? )OR (pc_first_name LIKE ? ))" and two args "%ab%". Other codes are skipped; a
		// non-numeric code throws NumberFormatException.
		if (!TextUtils.isEmpty(query)) {
			String searchFields = prefs.getString("customerSearchFields", "1,2,3,4");
			boolean fullTextSearch = prefs.getBoolean("fullTextCustomerSearch", false);
			String operator;
			if (fullTextSearch) {
				operator = " = ";
			} else {
				operator = " LIKE ";
			}
			String[] fieldCodes = TextUtils.split(searchFields, ",");
			boolean hasClause = false;
			int clauseCount = 0;
			for (String fieldCode : fieldCodes) {
				int code = Integer.parseInt(fieldCode);
				if (code == 1) {
					if (hasClause) {
						selection = selection + "OR (name" + operator + "? )";
					} else {
						selection = selection + " AND ((name" + operator + "? )";
					}
				} else if (code == 2) {
					if (hasClause) {
						selection = selection + "OR (customerNo" + operator + "? )";
					} else {
						selection = selection + "AND ((customerNo" + operator + "? )";
					}
				} else if (code == 3) {
					if (hasClause) {
						selection = selection + "OR (pc_first_name" + operator + "? )";
					} else {
						selection = selection + "AND ((pc_first_name" + operator + "? )";
					}
				} else if (code == 4) {
					if (hasClause) {
						selection = selection + "OR (pc_last_name" + operator + "? )";
					} else {
						selection = selection + "AND ((pc_last_name" + operator + "? )";
					}
				} else {
					continue;
				}
				hasClause = true;
				clauseCount++;
			}
			if (hasClause) {
				selection = selection + ")";
			}
			// One argument is bound per known field code, each holding the same query. LIKE wraps
			// it in %, so "abc" matches any value containing it, while full text search needs an
			// exact match.
			selectionArgs = new String[clauseCount];
			for (int i = 0; i < clauseCount; i++) {
				if (fullTextSearch) {
					selectionArgs[i] = query;
				} else {
					selectionArgs[i] = "%" + query + "%";
				}
			}
		} else {
			selectionArgs = null;
		}
		ArrayList<FieldValue2> fieldValues = this.searchFieldValues;
		// Form ids that match the advanced search field values are ANDed with
		// advancedSearchSelection, and the next step adds both to the selection.
		String searchSelection = advancedSearchSelection;
		// Form ids of records whose field values match are joined with ", " for an IN list.
		if (fieldValues != null && fieldValues.size() > 0) {
			String formIds = TextUtils.join(", ", formRepository.getFormIds(this.searchFieldValues));
			if (!TextUtils.isEmpty(formIds)) {
				String formSelection = "local_form_id IN ( " + formIds + " ) ";
				if (!TextUtils.isEmpty(searchSelection)) {
					formSelection = searchSelection + " AND " + formSelection;
				}
				searchSelection = formSelection;
			}
		}
		if (!TextUtils.isEmpty(searchSelection)) {
			selection = selection + " AND " + searchSelection;
		}
		// Only pick modes fill matchingFormIds, so this clause never applies in plain browsing.
		if (!TextUtils.isEmpty(matchingFormIds)) {
			selection = selection + " AND local_form_id IN (" + matchingFormIds + ")";
		}
		// Name sorting puts the company name first when the "sortOrder" preference is "company",
		// otherwise the contact's first and last name come first.
		String defaultOrder = sortByName
				? "company".equals(prefs.getString("sortOrder"))
				? "UPPER(name), UPPER(pc_first_name), UPPER(pc_last_name)"
				: "UPPER(pc_first_name), UPPER(pc_last_name), UPPER(name)"
				: "";
		// When the skip check has run, skip_customer is sorted ahead of distance.
		if (sortByNearness) {
			defaultOrder = prefs.getBoolean("customerSkipCheck", false) && customerRepository.getLastSkipCheck() != null
					? "skip_customer,distance" : "distance";
		}
		List<String> sortColumns = new ArrayList<>();
		// Each stored column becomes one ORDER BY term; order 1 means ascending and anything else
		// adds DESC. Key "111" sorts on visited, applies the visited sort settings and goes first;
		// keys containing "F" sort custom field columns, numeric for field types 16 and 2 and
		// upper-case text otherwise; key "2" sorts customerNo numerically; others go through
		// getColumnForSortKey.
		if (sortByCustomOrder) {
			ArrayList<SortColumn> columns = sortColumnRepository.getSortColumns(sortOrder);
			if (columns != null) {
				for (int i = 0; i < columns.size(); i++) {
					String key = columns.get(i).getKey();
					String direction = " DESC";
					if ("111".equals(key)) {
						customerRepository.applySortOrderSettings(sortOrderRepository.getVisitedSortSettings(sortOrder));
						if (columns.get(i).getOrder().intValue() == 1) {
							direction = "";
						}
						sortColumns.add(0, "UPPER(visited)" + direction);
					} else if (key.contains("F")) {
						FieldSpec field = fieldSpecStore.getFieldSpec(columns.get(i).getFieldId());
						if (field != null) {
							if (field.getType().intValue() != 16 && field.getType().intValue() != 2) {
								if (columns.get(i).getOrder().intValue() == 1) {
									direction = "";
								}
								sortColumns.add("UPPER(val_" + field.getId() + ")" + direction);
							} else {
								if (columns.get(i).getOrder().intValue() == 1) {
									direction = "";
								}
								sortColumns.add("CAST(val_" + field.getId() + " AS NUMERIC)" + direction);
							}
						}
					} else if (String.valueOf(2).equals(key)) {
						if (columns.get(i).getOrder().intValue() == 1) {
							direction = "";
						}
						sortColumns.add("CAST(" + getColumnForSortKey(key) + " AS NUMERIC)" + direction);
					} else {
						if (columns.get(i).getOrder().intValue() == 1) {
							direction = "";
						}
						sortColumns.add("UPPER(" + getColumnForSortKey(key) + ")" + direction);
					}
				}
			}
		}
		// Custom columns, when any were produced, replace the default order entirely.
		String orderBy = sortColumns.size() > 0 ? TextUtils.join(",", sortColumns) : defaultOrder;
		// Each custom field of the customer form adds a val_<fieldId> column to the standard
		// customer columns.
		List<String> projection = new ArrayList<>(Arrays.asList(EffortProvider.Customers.ALL_COLUMNS));
		Long customerFormSpecId = formSpecRepository.getFormSpecId(4);
		List<FieldSpec> fields = fieldSpecStore.getFieldSpecs(customerFormSpecId, false, false);
		if (fields != null && fields.size() > 0) {
			for (FieldSpec field : fields) {
				projection.add("val_" + field.getId());
			}
		}
		String[] columnNames = projection.toArray(new String[projection.size()]);
		if (showParentsOnly) {
			selection = selection + " AND parent = 'true' ";
		}
		// Applied last, so dashboard ids narrow whatever the other filters allow.
		String finalSelection = isFromDashboard ? selection + " AND _id IN (" + dashboardCustomerIds + ")" : selection;
		return new CursorLoader(getApplicationContext(), EffortProvider.Customers.CONTENT_URI, columnNames,
				finalSelection, selectionArgs, orderBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Long checkInCustomer = prefs.getLong("checkInCustomer", 0L);
		// Finds the checked-in customer and scrolls to its row; the loop leaves the cursor past
		// its last row, which later steps reset with moveToFirst.
		while (!cursor.isClosed() && cursor.moveToNext()) {
			if (checkInCustomer > 0L && AppUtils.areEqual(checkInCustomer, cursor.getLong(0))) {
				int position = cursor.getPosition();
				layoutManager.scrollToPosition(position);
			}
		}
		emptyView.setText("No " + customersLabel.toLowerCase() + ".");
		String separator = ",";
		String filterText = "";
		// Only nearness sorting shows the map toggle and the "from ..." location label.
		if (!sortByName && !sortByCustomOrder) {
			mapToggle.setVisibility(View.VISIBLE);
			if (prefs.getBoolean("loadMap", false)) {
				// With the map enabled but not yet ready, there is nothing to clear yet.
				if (googleMap != null) {
					googleMap.clear();
				}
			}
			if (cursor != null && cursor.getCount() > 0) {
				Geocoder geocoder = new Geocoder(this, Locale.getDefault());
				try {
					if (googleMap != null) {
						currentLocation = googleMap.getMyLocation();
					}
					// Without a map location, the saved last known coordinates are parsed instead.
					if (currentLocation == null) {
						String latitude = prefs.getString("lastknownLatitude");
						String longitude = prefs.getString("lastknownLongitude");
						if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
							Location location = new Location("");
							location.setLatitude(Double.parseDouble(latitude));
							location.setLongitude(Double.parseDouble(longitude));
							currentLocation = location;
						}
					}
					if (currentLocation != null) {
						List<Address> addresses = geocoder.getFromLocation(currentLocation.getLatitude(),
								currentLocation.getLongitude(), 1);
						if (addresses != null && addresses.size() > 0) {
							String subLocality = addresses.get(0).getSubLocality();
							String locality = addresses.get(0).getLocality();
							if (!TextUtils.isEmpty(subLocality) || !TextUtils.isEmpty(locality)) {
								distanceTextView.setVisibility(View.VISIBLE);
								refreshDistancesButton.setVisibility(View.VISIBLE);
								// subLocality "A" with locality "B" gives "from A,B"; only one of
								// them gives "from A" or "from B".
								if (!TextUtils.isEmpty(subLocality) && !TextUtils.isEmpty(locality)) {
									distanceTextView.setText("from "
											+ (TextUtils.isEmpty(subLocality) ? "" : subLocality)
											+ (!TextUtils.isEmpty(locality) ? "," + locality : ""));
								} else {
									distanceTextView.setText("from "
											+ (TextUtils.isEmpty(subLocality) ? "" : subLocality)
											+ (TextUtils.isEmpty(locality) ? "" : locality));
								}
							}
						}
					}
				} catch (IOException e) {
					// no address lookup available; the distance label stays hidden
				}
			}
		}
		// Each row's id enters the tick map as false unless already present, so earlier ticks
		// survive reloads and searches.
		if (!isFromHome) {
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0 && !checkedCustomers.containsKey(cursor.getString(0))) {
					checkedCustomers.put(cursor.getString(0), Boolean.FALSE);
				}
				while (cursor.moveToNext()) {
					if (!checkedCustomers.containsKey(cursor.getString(0))) {
						checkedCustomers.put(cursor.getString(0), Boolean.FALSE);
					}
				}
			}
			if (preselectedIds != null) {
				for (int i = 0; i < preselectedIds.length; i++) {
					if (checkedCustomers.containsKey(preselectedIds[i])) {
						// Preselected ids are ticked by the first load with no search active,
						// so later changes by the user are kept; during a search their current
						// state is kept.
						if (TextUtils.isEmpty(query)) {
							checkedCustomers.put(preselectedIds[i], Boolean.TRUE);
						} else {
							checkedCustomers.put(preselectedIds[i], checkedCustomers.get(preselectedIds[i]));
						}
					}
				}
				if (TextUtils.isEmpty(query)) {
					preselectedIds = null;
				}
			}
		}
		// Builds the empty-list message. With the day plan and tag filters on and nothing else it
		// reads "No customers for filtered dayplan filter and tag filter"; a search adds " found"
		// after the label.
		String emptyText = "No " + customersLabel.toLowerCase();
		if (!TextUtils.isEmpty(query) || !TextUtils.isEmpty(advancedSearchSelection)) {
			emptyText = emptyText + " found";
			customerCount = 0;
			updateTitle();
		}
		String forFiltered = " for filtered";
		if (dayPlanFilter) {
			customerCount = cursor.getCount();
			updateTitle();
			StringBuilder builder = new StringBuilder().append(filterText);
			if (TextUtils.isEmpty(filterText)) {
				filterText = " for filtered";
			} else if (!TextUtils.isEmpty(hierarchyFilter) || AppUtils.isCustomerTypeFilterApplied(context)
					|| isTagFilter) {
				filterText = ",";
			}
			filterText = builder.append(filterText).append(" dayplan filter").toString();
		} else {
			customerCount = cursor.getCount();
			updateTitle();
		}
		if (!TextUtils.isEmpty(hierarchyFilter)) {
			filterText = new StringBuilder().append(filterText)
					.append(TextUtils.isEmpty(filterText) ? " for filtered"
							: !AppUtils.isCustomerTypeFilterApplied(context) && !isTagFilter ? " and" : ",")
					.append(" hierarchy filter").toString();
		} else {
			customerCount = cursor.getCount();
			updateTitle();
		}
		if (AppUtils.isCustomerTypeFilterApplied(context)) {
			customerCount = cursor.getCount();
			updateTitle();
			StringBuilder builder = new StringBuilder().append(filterText);
			if (TextUtils.isEmpty(filterText)) {
				separator = " for filtered";
			} else if (!isTagFilter) {
				separator = " and";
			}
			filterText = builder.append(separator).append(" customer types").toString();
		} else {
			updateTitle();
			customerCount = cursor.getCount();
		}
		// Whichever branch runs, customerCount ends equal to the cursor's row count before the
		// title is refreshed.
		if (isTagFilter) {
			customerCount = cursor.getCount();
			updateTitle();
			filterText = new StringBuilder().append(filterText)
					.append(!TextUtils.isEmpty(filterText) ? " and" : forFiltered).append(" tag filter")
					.toString();
		} else {
			updateTitle();
			customerCount = cursor.getCount();
		}
		String emptyMessage = emptyText + filterText;
		emptyView.setText(emptyMessage);
		if (cursor != null && cursor.getCount() > 0) {
			updateTitle();
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
			// An empty, unsearched list shows a note instead, unless every mapped customer is
			// already synced.
			if (TextUtils.isEmpty(query) && TextUtils.isEmpty(advancedSearchSelection)
					&& prefs.getInt("sendAllMappedCustomersInSync", 0) != 1) {
				emptyView.setText(R.string.note_when_sendoffline_customers);
			}
		}
		adapter.changeCursor(cursor);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("checkedMap", checkedCustomers);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerFragment.syncState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerFragment.onConfigurationChanged(newConfig);

	}

	/**
	 * Custom sort orders are added once to the actions submenu; then exactly the current sort
	 * choice is checked.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.customers, menu);
		SubMenu subMenu = menu.findItem(R.id.actions)
				.getSubMenu();
		if (sortOrderNames != null && sortOrderNames.size() > 0) {
			for (int i = 0; i < sortOrderNames.size(); i++) {
				int id = sortOrderIds.get(i);
				if (menu.findItem(id) == null) {
					subMenu.add(R.id.actions, id,
							105, sortOrderNames.get(i));
				}
				menu.findItem(id).setCheckable(true);
			}
		}

		optionsMenu = menu;
		searchItem = menu.findItem(R.id.action_search);

		MenuItem sortByNameItem = menu.findItem(R.id.sortByName);
		MenuItem sortByNearnessItem = menu.findItem(R.id.sortByNearness);
		if (sortByName) {
			sortByNameItem.setChecked(true);
			sortByNearnessItem.setChecked(false);

			if (sortOrderNames != null && sortOrderNames.size() > 0) {
				for (int i = 0; i < sortOrderNames.size(); i++) {
					menu.findItem(sortOrderIds.get(i))
							.setChecked(false);
				}
			}
		} else if (sortByNearness) {
			sortByNameItem.setChecked(false);
			sortByNearnessItem.setChecked(true);
			if (sortOrderNames != null && sortOrderNames.size() > 0) {
				for (int i = 0; i < sortOrderNames.size(); i++) {
					menu.findItem(sortOrderIds.get(i))
							.setChecked(false);
				}
			}

		} else if (sortByCustomOrder) {
			if (sortOrderIds != null && sortOrderIds.size() > 0) {
				for (int i = 0; i < sortOrderIds.size(); i++) {
					// sortOrder is a Long and the ids are Integers, so it is narrowed to int
					// before comparing.
					if ((int) (long) sortOrder == sortOrderIds.get(i)) {
						sortByNameItem.setChecked(false);
						sortByNearnessItem.setChecked(false);
						menu.findItem(sortOrderIds.get(i))
								.setChecked(true);
					} else {

						menu.findItem(sortOrderIds.get(i))
								.setChecked(false);
						sortByNameItem.setChecked(
								false);
						sortByNearnessItem.setChecked(
								false);
					}
				}
			}
		}

		addContactItem = menu.findItem(R.id.addContact);
		if (prefs.getBoolean("addCustomer", true)
				&& !("pickFromReports".equals(action))) {
			menu.findItem(R.id.addContact).setVisible(true);
		} else {
			menu.findItem(R.id.addContact).setVisible(false);
		}

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		optionsMenu.findItem(R.id.action_advanced_search)
				.setVisible(false);
		optionsMenu.findItem(R.id.qr_code_scan)
				.setVisible(false);
		searchView.setQueryHint("Search for " + customersLabel.toLowerCase());
		searchView.setOnQueryTextListener(this);
		MenuItemCompat.setOnActionExpandListener(searchItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(
							MenuItem item) {
						// SEARCH CLOSE
						optionsMenu.findItem(
								R.id.tagFilter)
								.setVisible(true);

						optionsMenu.findItem(
								R.id.action_advanced_search)
								.setVisible(false);
						optionsMenu.findItem(
								R.id.qr_code_scan)
								.setVisible(false);
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(
							MenuItem item) {
						// SEARCH STARTED
						query = scanResult;
						// A new search discards the advanced search and its field values.
						advancedSearchSelection = "";
						advancedSearchLabel = "";
						searchFieldValues = null;
						updateTitle();
						optionsMenu.findItem(
								R.id.pickNone)
								.setVisible(false);
						optionsMenu.findItem(
								R.id.tagFilter)
								.setVisible(false);

						optionsMenu.findItem(
								R.id.action_advanced_search)
								.setVisible(true);
						if (prefs.getBoolean(
								"enableBarcodeSearchForCustomer",
								false)) {
							optionsMenu.findItem(
									R.id.qr_code_scan)
									.setVisible(true);
						}

						optionsMenu.findItem(R.id.addContact)
								.setVisible(false);

						getSupportLoaderManager().restartLoader(0, null,
								CustomersActivity.this);

						return true;
					}
				});

		// While a remote search runs, the search item is hidden and the spinner shown.
		if (isSearching) {
			searchItem.setVisible(false);
			progressSpinner.setVisibility(View.VISIBLE);
		} else {
			if (drawerFragment != null) {
				searchItem.setVisible(!drawerFragment.isDrawerOpen());
				progressSpinner.setVisibility(View.GONE);
			}
		}
		if (drawerFragment != null) {
			if (!drawerFragment.isDrawerOpen() && ("pick".equals(action)
					|| "pickFromReports".equals(action))) {
				menu.findItem(R.id.pickNone).setVisible(true);
			} else {
				menu.findItem(R.id.pickNone).setVisible(false);
			}
		}
		if (drawerFragment != null) {
			menu.findItem(R.id.tagFilter)
					.setVisible(!drawerFragment.isDrawerOpen());
		}
		// blue tag icon while a tag filter is active
		if (AppUtils.isTagFilterApplied(getApplicationContext())) {
			menu.findItem(R.id.tagFilter)
					.setIcon(R.drawable.ic_tag_filter_blue);
		} else {
			menu.findItem(R.id.tagFilter)
					.setIcon(R.drawable.ic_tag_filter);
		}
		// blue search icon while a search or advanced search is applied
		if (TextUtils.isEmpty(query)
				&& TextUtils.isEmpty(advancedSearchSelection)) {
			menu.findItem(R.id.action_search)
					.setIcon(
							R.drawable.abc_ic_search);
		} else {
			menu.findItem(R.id.action_search)
					.setIcon(
							R.drawable.ic_search_blue);
		}
		// multi-select is only offered when picking several customers
		if ("add_day_planer"
				.equalsIgnoreCase(action)
				|| "add_customers_to_route_plan".equalsIgnoreCase(action)
				|| "pick_multi_customers"
				.equalsIgnoreCase(action)) {
			optionsMenu.findItem(R.id.selectCustomers)
					.setVisible(true);
		} else {
			optionsMenu.findItem(R.id.selectCustomers)
					.setVisible(false);
		}
		if (AppUtils.isReadOnlyMode(getApplicationContext())) {
			optionsMenu.findItem(R.id.pickNone).setVisible(false);
			optionsMenu.findItem(R.id.action_advanced_search)
					.setVisible(false);
			optionsMenu.findItem(R.id.tagFilter)
					.setVisible(false);
			optionsMenu.findItem(R.id.selectCustomers)
					.setVisible(false);
			addCustomerFab.setVisibility(View.GONE);
			searchItem.setVisible(false);

		}
		// Both branches enable the same items; they differ only in whether multi-select is shown,
		// which happens in add_day_planer mode when day-plan entry is disabled.
		if (startWorkMandatory && !isWorking) {
			if (action != null && action.equalsIgnoreCase("add_day_planer") && !dayPlanEntryEnabled) {
				menu.findItem(R.id.addContact)
						.setEnabled(true);
				menu.findItem(
						R.id.action_advanced_search)
						.setEnabled(true);
				menu.findItem(R.id.tagFilter)
						.setEnabled(true);
				menu.findItem(
						R.id.selectCustomers)
						.setVisible(true);
				searchItem.setEnabled(true);
			} else {
				menu.findItem(R.id.addContact)
						.setEnabled(true);
				menu.findItem(
						R.id.action_advanced_search)
						.setEnabled(true);
				menu.findItem(R.id.tagFilter)
						.setEnabled(true);
				menu.findItem(
						R.id.selectCustomers)
						.setVisible(false);
				searchItem.setEnabled(true);
			}
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// The local list is reloaded with the submitted text before any remote search starts.
		query = s;
		getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
		// With all mapped customers synced (1), the local list is enough. Otherwise the query also
		// goes to CustomEntitySearchService, and SearchDoneReceiver reloads when the search finishes.
		if (searchView != null && sendAllMappedCustomers != 1) {
			isSearching = true;
			Intent cssIntent = new Intent(this,
					CustomEntitySearchService.class);

			cssIntent.putExtra("query", s);
			cssIntent.putExtra("type", "query");
			CustomEntitySearchService.enqueueWork(context, cssIntent);
			MenuItemCompat.collapseActionView(
					optionsMenu.findItem(R.id.action_search));
			supportInvalidateOptionsMenu();
		}
		updateTitle();

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Clearing the text is ignored, so the last query stays applied until a new one is typed
		// or submitted.
		if (TextUtils.isEmpty(newText)) {
			return true;
		}
		if (sendAllMappedCustomers == 1) {
			query = newText;
			getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerFragment.onOptionsItemSelected(item)) {
			return true;
		}

		// A custom sort order item stores its id as the sort order, hides the map and reloads; the
		// adapter is told the list is sorted by name here as well.
		if (sortOrderNames != null && sortOrderNames.size() > 0) {
			for (int i = 0; i < sortOrderNames.size(); i++) {
				if (item.getItemId() == sortOrderIds.get(i)) {
					sortOrder = (long) item.getItemId();
					prefs.putString("customerSortOrderForDayPlan",
							item.getItemId() + "");
					sortByName = false;
					sortByNearness = false;
					sortByCustomOrder = true;
					adapter.setSortedByName(true);
					supportInvalidateOptionsMenu();
					updateTitle();
					toggleMapFragment(true);
					getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
				}
			}
		}
		switch (item.getItemId()) {

			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.addContact:
				if (startWorkMandatory && !isWorking) {
					Toast.makeText(
							getApplicationContext(),
							"Please start work before doing any activity",
							Toast.LENGTH_SHORT)
							.show();
				} else {
					openContacts();
				}

				break;

			// Finishes with id 0, meaning no customer was picked.
			case R.id.pickNone:
				Intent i = new Intent();
				i.putExtra("localCustomerId", 0L);
				setResult(Activity.RESULT_OK, i);
				finish();
				break;
			case R.id.selectCustomers:
				if (startWorkMandatory && !isWorking) {
					Toast.makeText(
							getApplicationContext(),
							"Please start work before doing any activity",
							Toast.LENGTH_SHORT)
							.show();
					item.setEnabled(true);

				} else {
					submitSelectedCustomers();
					break;
				}

				break;

			case R.id.tagFilter:
				AppUtils.logEvent("menuActionClick",
						"customerTagsScreen",
						"From customers list", getClass().getSimpleName());
				Intent intent = new Intent(
						CustomersActivity.this,
						CustomerTagsActivity.class);
				intent.putExtra(
						"showCustomerTypeFilter",
						hasTypeFilter);
				intent.setAction(action);
				startActivity(intent);
				break;

			case R.id.sortByName:
				prefs.putString("customerSortOrderForDayPlan", "1");
				sortOrder = 1L;
				sortByName = true;
				sortByNearness = false;
				sortByCustomOrder = false;
				adapter.setSortedByName(true);
				supportInvalidateOptionsMenu();
				updateTitle();
				toggleMapFragment(true);

				getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);

				break;

			case R.id.sortByNearness:
				prefs.putString("customerSortOrderForDayPlan", "0");
				sortOrder = 0L;
				adapter.setSortedByName(false);
				sortByName = false;
				sortByCustomOrder = false;
				sortByNearness = true;
				supportInvalidateOptionsMenu();
				updateTitle();

				toggleMapFragment(false);

				showProgressDialog();

				if (prefs.getBoolean("customerSkipCheck", false)) {
					if ((prefs.getBoolean("customerSkipCheck", false))) {
						if (customerRepository.getLastSkipCheck() != null) {
							new LoadCustomersAndSyncTask().execute();
						} else {
							new SyncCustomersTask().execute();
						}
					} else {
						new SyncCustomersTask().execute();
					}
				} else {
					new SyncCustomersTask().execute();
				}
				break;

			// Menu id -111 toggles the "showUncategoryCustomers" preference, stored as the string
			// "true" or "false", and reloads.
			case -111:
				boolean isSetUncategorizedCustomer = prefs
						.getBoolean("showUncategoryCustomers", false);
				prefs.putString("showUncategoryCustomers",
						"" + !isSetUncategorizedCustomer);
				getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
				supportInvalidateOptionsMenu();
				break;

			case R.id.action_advanced_search:
				AppUtils.logEvent("menuActionClick",
						"advancedCustomerSearch",
						"From customers list",
						getClass().getSimpleName());
				Intent intent2 = new Intent(this,
						AdvancedCustomerSearchActivity.class);
				startActivityForResult(intent2, 2);
				break;

			case R.id.qr_code_scan:
				if (startWorkMandatory && !isWorking) {
					Toast.makeText(
							getApplicationContext(),
							"Please start work before doing any activity",
							Toast.LENGTH_SHORT)
							.show();
				} else {
					// Checks that the scanner app can handle the scan intent; the result returns
					// as request 123, and without the app a dialog offers to install it.
					Intent intent1 = new Intent(
							"com.google.zxing.client.android.SCAN");
					intent1.setPackage("com.google.zxing.client.android");
					PackageManager pm = getApplicationContext()
							.getPackageManager();
					ResolveInfo resolveInfo = pm
							.resolveActivity(intent1, 0);
					if (resolveInfo != null) {
						startActivityForResult(intent1, 123);
					} else {
						String title = "Need to Install Barcode Scanner";
						String message = "To use the barcode scanner on "
								+ getApplicationContext()
								.getResources()
								.getString(R.string.app_name)
								+ " App a barcode scanner app has to be installed on your device, please click on "
								+ "\"Download Now\" to Install Barcode Scanner app from \"Play Store\"";
						showBarcodeInstallDialog(title,
								message);
					}
				}
				// falls through to the customer type items
			default:
				// Toggles a customer type menu item's check, stores it with setTypeChecked and
				// reloads; the check only runs when there is more than one type.
				if (menuTypeCount > 1) {
					for (CustomFieldDefinition cfd : menuTypes) {
						if (item.getItemId() == cfd.getMenuItemId()) {
							item.setChecked(!item.isChecked());
							customerTypeLookup.setTypeChecked(cfd.getId(),
									item.isChecked());
							getSupportLoaderManager().restartLoader(0, null, CustomersActivity.this);
						}
					}
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		EffortApplication
				.activityPaused(CustomersActivity.this);
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(searchDoneReceiver);
		} catch (IllegalArgumentException e) {
			// the receiver was already unregistered
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Work flags are re-read because they can change on other screens while this one is
		// paused.
		startWorkMandatory = prefs.getBoolean("startWorkMandatoryForActivities",
				false);
		isWorking = prefs.getBoolean("working", false);
		AppUtils.onActivityResumed(CustomersActivity.this);
		EffortApplication.activityResumed();
		AppUtils.refreshBackgroundServices(context);
		AppUtils.refreshBackgroundServices(context);
		AppUtils.checkDeviceSettings(context);

		// Bars are rebuilt from scratch on every resume so counts reflect changes made elsewhere.
		if (showTypeBars) {
			metricsLayout.removeAllViews();
			addAllBar();
			addUncategorizedBar();
			addCustomerTypeBars();
			restoreSelectionHighlight();
		}

		// The location service is started unless the screen was opened to pick a customer.
		if (getIntent().getAction() == null
				|| getIntent().getAction() != null && !getIntent().getAction().equals("pick")) {
			AppUtils.startLocationService(CustomersActivity.this);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(
				searchDoneReceiver,
				new IntentFilter(
						"in.dorsanex.effortplus.SEARCH_DONE"));

		isTagFilter = prefs.getBoolean("tag_filter", false);
		isTerritoryFilter = prefs.getBoolean("customer_territory_filter", false);
		autoFilterByTags = prefs.getBoolean(
				"autoFilterCustomersBasedOnTags", false);
		updateTitle();

		// The first resume makes the getSupportLoaderManager().initLoader call. Later resumes reload only after app data has
		// loaded and while reloadOnResume is still on.
		if (hasResumed) {
			if (appDataLoaded && reloadOnResume) {
				getSupportLoaderManager().restartLoader(0, null, this);
			}
		} else {
			getSupportLoaderManager().initLoader(0, null, this);
		}
		hasResumed = true;
	}

	@Override
	protected void onDestroy() {
		// The check ensures only the instance whose callbacks are registered tears the shared
		// static client down.
		if (googleApiClient != null && googleApiClient.isConnectionCallbacksRegistered(this)) {
			googleApiClient.disconnect();
			googleApiClient = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The button's tag is the customer _id string used as the tick map key; the adapter
		// redraws every row.
		checkedCustomers.put((String) buttonView.getTag(), isChecked);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,
				permissions, grantResults);
		AppUtils.logPermissionResults(context, permissions,
				grantResults);
		// Request code 2 comes from openContacts; once granted the contacts screen opens.
		if (requestCode == 2) {
			boolean status = AppUtils.arePermissionsGranted(grantResults,
					permissions, true,
					getApplicationContext());

			if (status) {
				Intent intent = new Intent(
						CustomersActivity.this,
						in.dorsanex.effortplus.ContactsActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(
						CustomersActivity.this,
						"App requires contacts permission to import contacts",
						Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_CANCELED);
			}
		}
	}

	/**
	 * Request codes: 2 advanced search, 1 new customer location, 1001 an action result, 1202
	 * check-in, 4200 check-out, 5004 open the customer form, 2200 check-out then check-in, 123
	 * barcode scan. Any cancelled result reloads the list.
	 */
	@Override
	protected void onActivityResult(int requestCode,
	                                int resultCode, Intent intent) {
		super.onActivityResult(requestCode,
				resultCode, intent);
		EffortApplication
				.setCurrentActivityName(null);
		if (adapter != null) {
			adapter.refresh();
		}
		if (resultCode == RESULT_OK
				&& requestCode == 2
				&& intent != null) {
			searchFieldValues = new ArrayList<FieldValue2>();
			Customer customer = (Customer) intent
					.getSerializableExtra("customer");
			Bundle fieldValuesBundle = intent
					.getBundleExtra("fields");
			long formSpecId = intent.getLongExtra(
					"formSpecId", 0);

			if (fieldValuesBundle != null) {
				searchFieldValues = (ArrayList<FieldValue2>) fieldValuesBundle
						.getSerializable("fields");
			}
			if (customer != null) {
				advancedSearchSelection = customerRepository.buildSearchSelection(customer);
				advancedSearchLabel = customerRepository.buildSearchDescription(customer);
			}
			// The text query is cleared so only the advanced search applies.
			query = "";
			Intent cssIntent = new Intent(this,
					CustomEntitySearchService.class);
			cssIntent.putExtra("type", "object");
			cssIntent.putExtra("query", customer);
			cssIntent.putExtra("formSpecId", formSpecId);
			cssIntent.putExtra("fields", searchFieldValues);
			// The remote search runs only when not all mapped customers are synced; the list is
			// reloaded locally either way.
			if (prefs.getInt(
					"sendAllMappedCustomersInSync", 0) != 1) {
				CustomEntitySearchService.enqueueWork(this,
						cssIntent);
				isSearching = true;
				progressSpinner.setVisibility(View.VISIBLE);
			}
			if (optionsMenu != null) {
				MenuItem mi = optionsMenu
						.findItem(R.id.action_search);
				MenuItemCompat.collapseActionView(mi);
			}
			getSupportLoaderManager().restartLoader(0, null, this);
			supportInvalidateOptionsMenu();
		} else if (resultCode == RESULT_OK
				&& requestCode == 1
				&& intent != null) {
			Long localCustomerId = intent.getLongExtra(
					"localCustomerId", 0);
			Customer customer = customerRepository.getCustomer(localCustomerId);
			Double lat = 0.0, lng = 0.0;
			String mLat = intent
					.getStringExtra("latitude");
			String mLng = intent
					.getStringExtra("longitude");
			// A value that fails to parse ends handling here, leaving the customer unchanged.
			try {
				lat = Double.parseDouble(mLat);
				lng = Double.parseDouble(mLng);

			} catch (NumberFormatException e) {
				return;
			}
			customer.setLatitude(lat);
			customer.setLongitude(lng);
			customer.setLocationUpdated(true);
			customerRepository.save(customer, null);

			getSupportLoaderManager().restartLoader(0, null, this);
		} else if ((resultCode == Activity.RESULT_OK)
				&& requestCode == 1001
				&& intent != null) {
			ActionResult callback = (ActionResult) intent
					.getSerializableExtra("object");

			Location location = intent
					.getParcelableExtra("location");

			if (callback == null) {
				Toast.makeText(getApplicationContext(),
						"No. Callback object is Null, " + callback,
						Toast.LENGTH_LONG).show();
			} else if (checkInBeforeAction) {
				Long checkInCustomer = prefs.getLong(
						"checkInCustomer", 0L);
				String message = " to perform this activity.";
				CheckInContext checkInContext = callback.getCheckInContext();
				// When the check-in requirement is not met the method returns without recording a
				// check-in activity.
				if (!AppUtils.verifyCheckIn(message,
						context,
						checkInCustomer,
						resultListener,
						"performActionAddActivity",
						checkInContext,
						location,
						callback,
						CustomersActivity.this)) {
					return;
				}

				AppUtils.addCheckInActivity(
						context,
						checkInCustomer,
						checkInContext,
						false);
			} else {
				AppUtils.performAction(callback.getMessage(),
						callback.getEntityId(),
						context,
						resultListener,
						callback.getAction(),
						callback.getCheckInContext(),
						location,
						callback);
			}
		} else if (resultCode == RESULT_OK
				&& requestCode == 1202
				&& intent != null) {

			FormEntryRecord locationLatLong = LocationCaptureActivity
					.getLocationFromIntent(intent);
			// get the list of neighboring cells
			ArrayList<NeighboringCell> neighboringRecoveredCellIds = LocationCaptureActivity
					.getNeighboringCellInfo(intent);
			boolean forceCheckIn = intent
					.getBooleanExtra("forceCheckIn", false);
			AppUtils.performCheckIn(
					LocationCaptureActivity
							.getCustomerIdFromIntent(intent),
					null,
					resultListener,
					this,
					forceCheckIn,
					locationLatLong,
					neighboringRecoveredCellIds,
					false, null, false, null,
					false, null);

		} else if (resultCode == RESULT_OK
				&& requestCode == 4200
				&& intent != null) {

			// get location from the intent
			FormEntryRecord locationLatLong = LocationCaptureActivity
					.getLocationFromIntent(intent);
			// get the list of neighboring cells
			ArrayList<NeighboringCell> neighboringRecoveredCellIds = LocationCaptureActivity
					.getNeighboringCellInfo(intent);
			boolean forceCheckIn = intent
					.getBooleanExtra("forceCheckIn", false);

			AppUtils.performCheckOut(
					LocationCaptureActivity
							.getCustomerIdFromIntent(intent),
					null,
					resultListener,
					this,
					forceCheckIn,
					locationLatLong,
					neighboringRecoveredCellIds);

		} else if (resultCode == RESULT_OK
				&& requestCode == 5004
				&& intent != null) {
			Long checkInCustomerId = PreferenceStore
					.getInstance(getApplicationContext())
					.getLong("checkInCustomer");
			Intent openAddCustomerScreen = AdvancedFormActivity
					.createEditIntent(this,
							Long.valueOf(intent.getLongExtra(LocationCaptureActivity.customerIdExtraKey, 0L))
									.longValue(),
							FormHost.FormType.FILL_CUSTOMER_FORM,
							checkInCustomerId,
							null, false);
			startActivity(openAddCustomerScreen);
		} else if (resultCode == RESULT_OK
				&& requestCode == 2200
				&& intent != null) {
			// get location from the intent
			FormEntryRecord locationLatLong = LocationCaptureActivity
					.getLocationFromIntent(intent);
			// get the list of neighboring cells
			ArrayList<NeighboringCell> neighboringRecoveredCellIds = LocationCaptureActivity
					.getNeighboringCellInfo(intent);
			boolean forceCheckIn = intent
					.getBooleanExtra("forceCheckIn", false);
			Long customerId = LocationCaptureActivity
					.getCustomerIdFromIntent(intent);
			// Stops the next resumes from reloading while the check-out and check-in run; their
			// results arrive through onResult and onRecordChanged.
			this.reloadOnResume = false;
			AppUtils.performCheckOutAndCheckIn(customerId,
					null,
					resultListener,
					this,
					forceCheckIn,
					locationLatLong,
					neighboringRecoveredCellIds,
					1202);
		} else if (resultCode == RESULT_OK
				&& requestCode == 123
				&& intent != null) {
			// The scanned text becomes the query; expanding the search item copies scanResult into
			// query and reloads, and setQuery only fills the box without submitting.
			String contents = intent
					.getStringExtra("SCAN_RESULT");
			scanResult = contents;
			query = contents;
			if (!TextUtils.isEmpty(contents)) {
				searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
				searchItem.expandActionView();
				searchView.setQuery(scanResult, false);
			}

		} else if (resultCode == RESULT_CANCELED) {
			onHistoryChanged();

		}
	}

	@Override
	public void onHistoryChanged() {
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Asks the settings API whether the device meets locationRequest; the answer arrives in
		// onResult(Result).
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
				.setResultCallback(this);

	}

	@Override
	public void onResult(Result result) {
		com.google.android.gms.common.api.Status status = result.getStatus();
		// 6: the location settings can be fixed by showing a resolution dialog
		if (status.getStatusCode() == 6) {
			try {
				if (!AppUtils
						.isLocationEnabled(CustomersActivity.this,
								false)) {
					// Shown only when location is off. 456 has no branch of its own in
					// onActivityResult, so a cancelled dialog reaches the RESULT_CANCELED branch
					// and reloads.
					status.startResolutionForResult(
							CustomersActivity.this,
							456);
				}

			} catch (IntentSender.SendIntentException e) {
				// Ignore the error.
			}
		}
	}

	/**
	 * Counts non-deleted customers with no type using the same mapping, parent/child, tag,
	 * day-plan, territory and list filters as countCustomersByType.
	 */
	public int countUncategorizedCustomers() {
		DbSession dbHelper = AppComponents.getInstance(context).readSession();

		boolean isDayplanChecked = true && action == null
				&& dayPlanFilter == true;
		boolean isFilterCustomers = prefs.getBoolean("list_filter",
				false);
		String filterCustomers = customerRepository.getListFilterCustomerIds();
		String tagIds = "";
		if (autoFilterByTags) {
			prefs.putString("tag_filter", "true");
			tagIds = customerTagStore.getTaggedCustomerIds(null,
					Calendar.getInstance(), false);
		}

		String dayPlanIds = isDayplanChecked ? dayPlanRepository.getDayPlanCustomerIds() : "";
		boolean showOnlyTerritoryCustomers = prefs.getBoolean(
				"customer_territory_filter", false);

		String joinedIds = joinFilterClauses(dayPlanIds, tagIds,
				isDayplanChecked);
		String territoryIds = territoryRepository.getSelectedTerritoryIds();

		String masterFilter = "(" + joinedIds + ")";
		int condition = typeCondition;

		Long showCustomersMapped = prefs.getLong(
				"showCustomersMapped", 0L);
		boolean isMappedCustomer = prefs
				.getBoolean("mapCustomerToEmp", false);
		String employeeIds = AppUtils.getMappedCustomerIds(getApplicationContext());
		String customerMappingVia = prefs.getString("customerMappingVia",
				"1");
		String mappedTerritories = prefs
				.getString("mappedTerritories");
		Long employeeMapping;
		if (("1").equalsIgnoreCase(customerMappingVia)
				|| !TextUtils
				.isEmpty(mappedTerritories)) {
			employeeMapping = showCustomersMapped;
		} else {
			employeeMapping = EffortProvider.CustomerMapping.ALL_CUSTOMERS;
		}
		String mappingFilters = "";
		if (TextUtils.isEmpty(employeeIds)
				&& !AppUtils
				.areEqual(
						EffortProvider.CustomerMapping.ONLY_MAPPED,
						employeeMapping)) {
			mappingFilters += (isMappedCustomer ? " AND (remote_id IS NULL OR remote_id IS NOT NULL) "
					: "");
		} else {
			mappingFilters += " AND (("
					+ (isMappedCustomer ? "remote_id IS NULL OR " : " ")
					+ "_id IN (" + employeeIds + ")"
					+ " OR favorite = 'true'"
					+ "))";
		}

		String parentChildFilterCondition = "";

		String customerFilterCondition = prefs.getString(
				"customer_filter", "showAllCustomers");
		if (parentCustomerId != null && parentCustomerId != 0) {
			mappingFilters += " AND parent_customer_id = "
					+ parentCustomerId;
		} else {
			if (!customerFilterCondition
					.equalsIgnoreCase("showAllCustomers")) {
				if (customerFilterCondition
						.equalsIgnoreCase("showParentCustomers")) {
					parentChildFilterCondition = " AND (parent = 'true')";
				} else if (customerFilterCondition
						.equalsIgnoreCase("showChildCustomers")) {
					parentChildFilterCondition = " AND (parent = 'false' OR parent IS NULL )";
				}
			}
			mappingFilters += parentChildFilterCondition;
		}

		Cursor cursor = null;

		try {
			StringBuilder subQuery = new StringBuilder(
					"SELECT COUNT(_id) FROM customers WHERE customer_type_id IS NULL  AND deleted = 'false'")
					.append(mappingFilters);

			if (autoFilterByTags
					|| (isDayplanChecked && !TextUtils.isEmpty(joinedIds))) {
				subQuery.append(" AND _id IN "
						+ masterFilter);
			}
			if (showOnlyTerritoryCustomers
					&& !TextUtils.isEmpty(territoryIds)) {
				subQuery.append(" AND territory_id IN ( " + territoryIds + ")");
			}
			if (isFilterCustomers
					&& !(TextUtils.isEmpty(filterCustomers))) {
				subQuery.append(" AND  _id IN ( " + filterCustomers + ")");
			}
			cursor = dbHelper.rawQuery(subQuery.toString(), null);
			if (cursor.moveToNext()) {
				return cursor.getInt(0);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Opens the detail screen for the customer id held in the view's tag; views without a tag are
	 * ignored.
	 */
	public void onViewCustomerClicked(View view) {
		if (view != null && view.getTag() != null) {
			Intent intent = new Intent(this, CustomerActivity.class);
			intent.putExtra("_id", (Long) view.getTag());
			startActivity(intent);
		}
	}

	@Override
	public void onRecordChanged(CheckInContext checkInContext,
	                            String methodName,
	                            boolean isCheckOut) {
		// Records a check-in activity for the stored checked-in customer whenever a check-in
		// context comes back.
		if (checkInContext != null) {
			Long checkInCustomer = prefs.getLong("checkInCustomer",
					0L);
			AppUtils.addCheckInActivity(CustomersActivity.this,
					checkInCustomer,
					checkInContext,
					isCheckOut);
		}
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onMapReady(GoogleMap map) {
		// Stored statically so onLoadFinished can clear the map and read its location.
		googleMap = map;
		// enable the my-location layer
		if (map != null) {
			map.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
}
