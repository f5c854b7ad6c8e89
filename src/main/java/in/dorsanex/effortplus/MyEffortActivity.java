/*
 * Drives the employee's home dashboard and the start/stop work flow. DashboardTask loads counts
 * off the main thread, and its onPostExecute builds cards, tiles and status text; it runs from
 * onCreate, onRestart, onHistoryChanged and the sync menu. Toggling the switch goes through
 * onCheckedChanged, onWorkButtonClick and StartWorkTask, which opens a sign-in/out form or
 * LocationCaptureActivity; onActivityResult then calls startWork, startWorkWithReason or stopWork.
 * These save a WorkRecord whose id stays in the "startWorkForId" preference. SyncRecordTask then
 * updates the "working" preference, and SwitchStateTask redraws the switch with its listener
 * detached; currentWork and capturedItems carry the captured location between steps.
 */
package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.common.TipsHelper;
import in.dorsanex.effortplus.store.AttachmentItemStore;
import in.dorsanex.effortplus.dao.WorkflowStatusStore;
import in.dorsanex.effortplus.y3.CustomerDayPlanStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerStatusDao;
import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.db.ActionInvitationDao;
import in.dorsanex.effortplus.y3.LocationDao;
import in.dorsanex.effortplus.db.RouteRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.RecordRepository;
import in.dorsanex.effortplus.db.LeaveStore;
import in.dorsanex.effortplus.db.JobStore;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.y3.CheckInDao;
import in.dorsanex.effortplus.y3.WorkModeHelper;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusStore;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.x3.MessageSink;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.NeighboringCell;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.DayPlan;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.FormEntryRecord;
import in.dorsanex.effortplus.model.MenuEntry;
import in.dorsanex.effortplus.model.WorkRecord;
import in.dorsanex.effortplus.model.WorkShift;
import in.dorsanex.effortplus.provider.CaptureCurrentLocationDialogActivity;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyEffortActivity extends BaseActivity implements HistoryListener, Refreshable,
        CompoundButton.OnCheckedChangeListener, MessageSink, ApiClientCallbacks, ActivityCallbacks,
        TabLayout.OnTabSelectedListener, CriteriaResultListener {

	/**
	 * Shared by every instance of this activity because it is static. onReady builds it once on
	 * the application context and later reuses it, registering the current activity as callback;
	 * onDestroy unregisters that activity again.
	 */
	public static com.google.android.gms.common.api.GoogleApiClient googleApiClient;
	/**
	 * Set by DashboardTask to the first day of the current month at midnight; its month name
	 * supplies the three-letter month in the check-in sentence.
	 */
	private Calendar monthStart;
	private TextView yesterdaysCheckinsValue;
	/**
	 * Pending track count from AppUtils, filled by DashboardTask; the tracks banner appears only
	 * at 10 or more.
	 */
	int pendingTracksCount;
	private int pendingInvitationsCount;
	private TextView todaysStartWorksValue;
	/**
	 * Number of draft forms; above zero it shows the drafts button with singular or plural
	 * wording.
	 */
	int draftItemsCount;
	private int pendingWorkInvitationsCount;
	private TextView yesterdaysStartWorksValue;
	boolean showInvitationsEnabled;
	private int worksPending;
	private LinearLayout startStopWorkLayout;
	private TextView hugeSyncTextView;
	private Toolbar toolbar;
	private int completedWorks;
	private SwitchCompat startStopWorkSwitch;
	private LinearLayout hugeSyncMessageLayout;
	private Context context;
	private int rejectedWorks;
	private boolean startStopLabelVisible;
	private TabLayout tabLayout;
	private CollapsingToolbarLayout collapsingToolbar;
	private int inProgressWorks;
	private boolean startStopWorkEnabled;
	private RelativeLayout bannerLayout;
	private ImageView empImageView;
	private int lastSixPendingWorks;
	private TextView startStopWorkLabel;
	private ImageView bannerImage;
	private PreferenceStore preferences;
	private int lastSixCompletedWorks;
	private TextView startWorkTimeTextView;
	private ImageView appLogoDashboard;
	private EmployeeRepository employeeDao;
	private int lastSixRejectedWorks;
	private MessageSink messageSink;
	private TerritoryRepository territoryRepository;
	private RouteRepository routeRepository;
	private int lastSixInProgressWorks;
	/**
	 * Snapshot of the entries offered by showAddMenu. getMenuLabels builds the labels in the same
	 * order, so the dialog's item index selects the matching entry here.
	 */
	private Object[] menuItems;
	private TerritoryRepository geoHelper;
	private JobStore jobStore;
	private int routePlansPending;
	private int todaysCheckinsCount;
	private JobStore workCountDao;
	private int routePlansCompleted;
	private int yesterdaysCheckinsCount;
	private WorkSpecRepository workSpecRepository;
	private int dayPlansPending;
	private int todaysStartWorksCount;
	private WorkRepository workRepository;
	private int dayPlansCompleted;
	private int yesterdaysStartWorksCount;
	private LeaveStore leaveStore;
	private int leaveApprovalsCount;
	private ProgressBar progressBar;
	private CustomerRepository customerDao;
	private int workFlowApprovalsCount;
	/**
	 * Time-only format from AppUtils, used where a start or stop happened today and for the
	 * working hours sentence.
	 */
	private SimpleDateFormat timeOnlyFormat;
	private CriteriaResultListener criteriaListener;
	private int myLeaveApprovalsCount;
	private DayPlan dayPlan;
	private CheckInDao checkInDao;
	private int myWorkFlowApprovalsCount;
	private String monthLabel;
	private RecordRepository workTrackDao;
	private LinearLayout pendingTracksLayout;
	private String startWorkLabel;
	private WorkStatusStore workStatusStore;
	private LinearLayout draftsLayout;
	private String stopWorkLabel;
	private MenuEntry invitationSummary;
	private TextView plannedFutureCustomerCount;
	/**
	 * Copy of the "working" preference taken in onWorkButtonClick. StartWorkTask and the
	 * request-123 result read it to choose between signing in (false) and signing out (true).
	 */
	boolean working;
	List<WorkSpec> formSpecs;
	private TextView todayPlannedCustomersCount;
	/**
	 * Read from "captureImageAtStartWork" in onWorkButtonClick and again in StartWorkTask; when
	 * true the start flow stores a media id and path with the work record.
	 */
	private boolean captureImageAtStartWork;
	/**
	 * Cards built by DashboardCard.build for the work specs; onPostExecute renders one card view
	 * per entry.
	 */
	List<DashboardCard> dashboardCards;
	private TextView mappedCountTextView;
	private boolean signInActivityVisible;
	RoutePlanSummary routePlanSummary;
	private TextView completedTodayDayPlanCount;
	/**
	 * Sign-in/out form mode from preferences. The flows open a sign-in or sign-out form only when
	 * it equals 1 and the matching form spec id is known.
	 */
	private int formOnSignInSignOut;
	private TextView pastThirtyDaysVisitedCountView;
	private String signInFormSpecUniqueId;
	private ProgressDialog loadingDialog;
	private TextView unvisitedCustomersValue;
	/**
	 * Local id of the sign-in form spec, looked up from signInFormSpecUniqueId; form launches
	 * check it for null before using it.
	 */
	private Long signInFormId;
	LocationRequest locationRequest;
	private LinearLayout customerActivitiesLayout;
	private boolean signOutActivityVisible;
	private LinearLayout routePlansLayout;
	private String signOutFormSpecUniqueId;
	private Snackbar syncSnackbar;
	private LinearLayout invitationLayout;
	/**
	 * Local id of the sign-out form spec, resolved the same way by loadSignOutSettings.
	 */
	private Long signOutFormId;
	private TextView snackbarText;
	private TextView invitationsCount;
	/**
	 * Newest instance of the sign-in form after it was filled; it goes into the work record as its
	 * sign-in form id.
	 */
	private Long signInFormInstanceId;
	private ActionInvitationDao jobInvitationDao;
	private TextView routePlansTitle;
	private Long signOutFormInstanceId;
	LocationDao locationDao;
	private TextView routePlansCount;
	Location currentLocation;
	private TextView routePlansCompletedCount;
	private LinearLayout workCardsLayout;
	/**
	 * Location record captured for the current start or stop. It is set from the request-123
	 * result and, in the form results, replaced by the record linked to the submitted form.
	 */
	FormEntryRecord currentWork;
	private TextView routePlansInProgressCount;
	/**
	 * Backgrounds for the three count cells of a funnel card, loaded as border_green,
	 * border_yellow and border_red. addFunnelCard indexes it by cell position 0 to 2, so each card
	 * has exactly three cells.
	 */
	Drawable[] cardBorders;
	FormSpecRepository formSpecDao;
	private TextView routePlansYetToStartCount;
	/**
	 * Counts keyed by name, of which "allDayPlanCustomersCount" is read; null until the first load
	 * with day plans visible.
	 */
	Map<String, Integer> dayPlanCounts;
	private TextView customersTitle;
	private int dailyPlanType;
	private int checkInCount;
	private int submittedFormsCount;
	private FormRepository formInstanceDao;
	private DayPlanRepository dayPlanDao;
	private TextView myLeaveApprovalsValue;
	private Button syncTracksButton;
	private CustomerDayPlanStore dayPlanSummaryDao;
	private TextView myWorkFlowApprovalsValue;
	private Button syncPendingItemsButton;
	private String mediaPath;
	private String startWorkMediaPath;
	private TextView leaveApprovalsValue;
	private Button draftFormItemsButton;
	private Employee employee;
	private TextView workFlowApprovalsValue;
	private Button pendingWorkInvitationsButton;
	private DrawerLayout drawerLayout;
	private TextView checkedInTextView;
	private Button pendingJobInvitationsButton;
	private DrawerFragment drawerFragment;
	private TextView submittedFormsTextView;
	private View syncPendingItemsLine;
	private StatusFragment statusFragment;
	private TextView workingHoursFromTextView;
	private View pendingWorkInvitationsLine;
	private String jobPluralLabel;
	private TextView startedYourWorkTextView;
	private View pendingJobInvitationsLine;
	private String customerPluralLabel;
	private TextView workingHoursEndsInTextView;
	private View draftFormItemsLine;
	private String formPluralLabel;
	private TextView nextJobTextView;
	/**
	 * Held in a field so the dialog's own buttons can dismiss it.
	 */
	AlertDialog checkoutDialog;
	private String jobSingularLabel;
	private FollowUpJob nextJob;
	int pendingWorkInvitationCountValue;
	private String workSingularLabel;
	private FollowUpJob nextWork;
	int pendingJobInvitationCountValue;
	/**
	 * Date-time format from AppUtils for starts, stops and next job times outside today.
	 */
	private SimpleDateFormat timeFormat;
	private TextView todaysCheckinsValue;
	int pendingSyncCount;
	/**
	 * Menu entries replaced by every DashboardTask; showAddMenu turns the visible type-3 entries
	 * into add actions.
	 */
	List<MenuEntry> menuEntries = new ArrayList<MenuEntry>();
	/**
	 * Registered in onResume for the sync broadcast and unregistered in onPause, so sync text only
	 * reaches a visible screen.
	 */
	private BroadcastReceiver syncReceiver = new SyncStatusReceiver();
	/**
	 * Id of the image captured at start work. 0 means none, in which case startWorkWithReason and
	 * the request-123 branch leave the work record's media id unset.
	 */
	Long mediaId = 0L;
	/**
	 * Set once an image has been captured for start work; the reason dialog gets the media id and
	 * path only when this is true.
	 */
	boolean mediaCaptured = false;
	/**
	 * Items that came back with the captured location. onActivityResult casts it to ArrayList,
	 * which holds for the initial value and for the ArrayList that getNeighboringCellInfo
	 * supplies.
	 */
	List<NeighboringCell> capturedItems = new ArrayList<NeighboringCell>();
	/**
	 * Comma-joined ids of mapped customers that are neither planned nor visited, written by
	 * DashboardTask and handed to CustomersActivity by the unvisited tile.
	 */
	private String unvisitedCustomerIdList = "";
	/**
	 * Comma-separated mapped customer ids from AppUtils; an empty value means a mapped count of
	 * zero and no coverage queries.
	 */
	private String mappedCustomerIds = "";


	/**
	 * Makes the floating action button open the add menu built by showAddMenu.
	 */
	private void setupFab() {
		ExtendedFloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddMenu();
			}
		});
	}

    /**
     * Returns the labels of menuItems in the same order, or null when there are none; element i is
     * the label of menuItems[i], which the click handler relies on.
     */
    private String[] getMenuLabels() {
		if (menuItems != null && menuItems.length > 0) {
			String[] menuLabels = new String[menuItems.length];
			for (int i = 0; i < menuItems.length; i++) {
				menuLabels[i] = ((MenuEntry) menuItems[i]).getLabel();
			}
			return menuLabels;
		}
		return null;
	}

	/**
	 * Collects the non-empty address parts of nextJob in a fixed order: street, area, city, state,
	 * country, pincode, landmark. A job with street "Main Street" and city "Springfield" only
	 * gives ["Main Street", "Springfield"], which the caller joins with ", ". Returns null when
	 * nextJob is null.
	 */
	private List<String> getWorkLocationLabels() {
		if (nextJob == null) {
			return null;
		}
		List<String> locationLabels = new ArrayList<String>();
		if (!TextUtils.isEmpty(nextJob.getAddressStreet())) {
			locationLabels.add(nextJob.getAddressStreet());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressArea())) {
			locationLabels.add(nextJob.getAddressArea());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressCity())) {
			locationLabels.add(nextJob.getAddressCity());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressState())) {
			locationLabels.add(nextJob.getAddressState());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressCountry())) {
			locationLabels.add(nextJob.getAddressCountry());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressPincode())) {
			locationLabels.add(nextJob.getAddressPincode());
		}
		if (!TextUtils.isEmpty(nextJob.getAddressLandmark())) {
			locationLabels.add(nextJob.getAddressLandmark());
		}
		return locationLabels;
	}

	/**
	 * Opens the check-in list; the flag selects yesterday's check-ins instead of today's.
	 */
	private void openCheckInsActivity(boolean isYesterdaysCheckIn) {
		Intent intent = new Intent(this, CheckInsActivity.class);
		intent.putExtra("showYesterdayCheckInsExtra", isYesterdaysCheckIn);
		startActivity(intent);
	}

	/**
	 * Looks up today's day plan by the date string from AppUtils.formatDate and opens it filtered
	 * to customers; without a plan for that date it only shows a toast.
	 */
	private void openTodayDayPlan() {
		String todayDate = AppUtils.formatDate(new Date());
		if (dayPlanDao.hasDayPlan(todayDate)) {
			Long dayPlanId = dayPlanDao.getDayPlanId(todayDate);
			Intent intent = new Intent(MyEffortActivity.this, DayPlanActivity.class);
			intent.putExtra("_id", dayPlanId);
			intent.putExtra("fromDashBoard", true);
			intent.putExtra("customerFilter", true);
			startActivity(intent);
		} else {
			Toast.makeText(MyEffortActivity.this, "Dayplan not exists for today!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens form specs or work specs depending on which string resource the label matches,
	 * ignoring case. When "startWorkMandatoryForActivities" is set it does so only while "working"
	 * is true and otherwise shows the start-work message. A label matching neither resource does
	 * nothing.
	 */
	private void openFormsOrWorks(final String messageSinkText) {
		boolean visibility = preferences.getBoolean("startWorkMandatoryForActivities", false);
		boolean isWorking = preferences.getBoolean("working", false);
		if (visibility) {
			if (isWorking) {
				if (messageSinkText.equalsIgnoreCase(getString(R.string.forms))) {
					FormSpecsActivity.open(MyEffortActivity.this);
				} else if (messageSinkText.equalsIgnoreCase(getString(R.string.works))) {
					AppUtils.openWorkSpecs(MyEffortActivity.this);
				}
			} else {
				Toast.makeText(context, getResources()
						.getString(R.string.start_work_msg), Toast.LENGTH_SHORT).show();
			}
		} else {
			if (messageSinkText.equalsIgnoreCase(getString(R.string.forms))) {
				FormSpecsActivity.open(MyEffortActivity.this);
			} else if (messageSinkText.equalsIgnoreCase(getString(R.string.works))) {
				AppUtils.openWorkSpecs(MyEffortActivity.this);
			}
		}
	}

	/**
	 * Opens the route plans list with the given title. i travels as the "id" extra: the route
	 * tiles pass 3 for completed and 0 for total, in progress and yet to start.
	 */
	private void openRoutePlans(final String s, int i) {
		Intent intent1 = new Intent(context, RoutePlansActivity.class);
		intent1.putExtra("title", s);
		intent1.putExtra("fromDashboard", true);
		intent1.putExtra("id", i);
		intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent1);
	}

	/**
	 * Opens the sign-in list; the flag selects yesterday's sign-ins instead of today's.
	 */
	private void openStartWorks(boolean isYesterdaysStartWork) {
		Intent intent = new Intent(this, StartWorksActivity.class);
		intent.putExtra("showYesterdaySignInsExtra", isYesterdaysStartWork);
		startActivity(intent);
	}

	/**
	 * Opens the works of one spec. startStatus is the tapped count cell's tag, such as
	 * WORK_OVERDUE or LEAD_TOUCHED, and is sent as the "sort" extra.
	 */
	private void openWorks(long specId, String startStatus) {
		Intent intent = new Intent(context, WorksActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("fromDashBoard", true);
		intent.putExtra("sort", startStatus);
		intent.putExtra("_id", specId);
		startActivity(intent);
	}

	/**
	 * Counts submitted, non-draft, non-temporary offline forms by workflow group flag and status,
	 * and keeps only statuses 0 and 2. Rows with is_in_group 1 add to workFlowApprovalsCount,
	 * other rows to myWorkFlowApprovalsCount. For rows (1,0,3), (1,2,2), (1,1,5), (0,0,4) it sets
	 * 5 and 4. It runs inside DashboardTask.doInBackground, off the main thread.
	 */
	private void loadWorkFlowCounts() {
		DbSession dbSession = AppComponents.getInstance(context).readSession();
		String filter = "";
		StringBuilder preSql = new StringBuilder();
		// Joins each form to its spec, optional workflow mapping and workflow status. The left
		// joins keep forms without a mapping, and the final IS NOT NULL drops forms that have no
		// status row.
		preSql.append("SELECT work_flow_status.is_in_group, work_flow_status.status, COUNT(forms._id)"
				+ " FROM forms JOIN form_specs ON forms.form_spec_id = form_specs._id"
				+ " LEFT OUTER JOIN work_flow_entity_mappings ON form_specs.unique_id = work_flow_entity_mappings.mapping_entity_id"
				+ " LEFT OUTER JOIN work_flow_specs ON work_flow_entity_mappings.work_flow_id = work_flow_specs._id"
				+ " LEFT OUTER JOIN work_flow_status ON forms._id = work_flow_status.local_form_id"
				+ " WHERE is_system_defined = 0 AND form_specs.is_online_form = 'false'"
				+ " AND forms.temporary = 'false' AND forms.draft = 'false'"
				+ " AND work_flow_status.status IS NOT NULL");
		preSql.append(TextUtils.isEmpty(filter) ? "" : " AND forms.form_identifier LIKE ?");
		preSql.append(TextUtils.isEmpty(filter) ? "" : " AND form_spec_unique_id IN ()");
		// Grouping by group flag and status gives one row per pair, with the number of forms in
		// column 2.
		preSql.append(" GROUP BY ").append("work_flow_status.is_in_group").append(", ");
		preSql.append("work_flow_status.status");
		String sql = preSql.toString();
		Cursor cursor = null;
		int inGroupCount;
		int notInGroupCount;
		try {
			// The LIKE placeholder is appended only for a non-empty filter, so args is null
			// exactly when the SQL has no placeholder.
			String[] args = (TextUtils.isEmpty(filter) ? null : new String[]{"%" + filter + "%"});
			cursor = dbSession.rawQuery(sql, args);
			inGroupCount = 0;
			notInGroupCount = 0;
			while (cursor.moveToNext()) {
				// Rows missing the group flag or the status add nothing to either count.
				if (!cursor.isNull(0) && !cursor.isNull(1)) {
					long status = cursor.getLong(1);
					// status 0 and 2 are the ones still waiting for approval
					if (cursor.getLong(0) == 1) {
						int count = cursor.getInt(2);
						if (status == 0 || status == 2) {
							inGroupCount = inGroupCount + cursor.getInt(2);
						} else if (status == 1) {
                            int approvedCount = cursor.getInt(2);
                        } else if (status == -1) {
                            int rejectedCount = cursor.getInt(2);
                        }
					} else {
						int count = cursor.getInt(2);
						if (status == 0 || status == 2) {
							notInGroupCount = notInGroupCount + cursor.getInt(2);
						} else if (status == 1) {
                            int approvedCount = cursor.getInt(2);
                        } else if (status == -1) {
                            int rejectedCount = cursor.getInt(2);
                        }
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Both fields are written only after the whole cursor has been read. If the query throws,
		// the exception leaves through the finally block and both fields keep their previous
		// values.
		workFlowApprovalsCount = inGroupCount;
        myWorkFlowApprovalsCount = notInGroupCount;
	}

	/**
	 * Creates the non-cancelable wait dialog lazily and shows it if hidden. DashboardTask
	 * dismisses it and sets the field to null when done, so each later call builds a fresh dialog.
	 */
	private void showProgressDialog() {
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("Please wait...");
			loadingDialog.setCancelable(false);
		}
		if (loadingDialog != null && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	/**
	 * Replaces any visible sync snackbar with a new indefinite one on drawerLayout and keeps
	 * syncSnackbar and snackbarText for SyncStatusReceiver to update. The new snackbar is shown
	 * only while AppUtils reports a sync in progress.
	 */
	private void showSyncSnackbar(Boolean fromAppExit) {
		if (syncSnackbar != null && syncSnackbar.isShown()) {
			syncSnackbar.dismiss();
		}
		// The sync menu passes true. With "showSyncStatusDialog" set, the old snackbar is
		// dismissed and no new one is built.
		if (fromAppExit && preferences.getBoolean("showSyncStatusDialog", false)) {
			return;
		}
		Snackbar snackbar = Snackbar.make(drawerLayout, "Sync status ",
				Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.sync, null);
		syncSnackbar = snackbar;
		View syncSnackbarView = snackbar.getView();
		snackbarText = syncSnackbarView.findViewById(R.id.snackbar_text);
		syncSnackbar.setActionTextColor(Color.RED);
		syncSnackbarView.setBackgroundColor(Color.DKGRAY);
		snackbarText.setTextColor(Color.WHITE);
		if (AppUtils.isSyncInProgress(context)) {
			syncSnackbar.show();
		} else if (syncSnackbar != null) {
			syncSnackbar.dismiss();
		}
	}

	/**
	 * Asks before starting work; onWorkButtonClick uses it with start true when the employee is on
	 * leave or has applied for leave. The switch shows unchecked while the dialog is open, and
	 * touching outside does not close it.
	 */
	private void confirmStartWork(final boolean start, String msgValue) {
		setStartStopSwitch(false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("Confirmation").setMessage(msgValue);
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes with start true checks the switch and reruns the normal start flow.
						// With start false it opens the work-reason dialog, whose
						// "performStartWorkUpdate" result reaches showMessage.
						if (start) {
							setStartStopSwitch(true);
							new StartWorkTask().execute();
						} else {
							AppUtils.showWorkReasonDialog(MyEffortActivity.this,
									messageSink, "performStartWorkUpdate",
									null, null, 0L, null);
						}
					}
				});
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No must re-enable the switch, because onCheckedChanged disabled it before this
				// dialog appeared.
				setStartStopSwitch(false);
				startStopWorkSwitch.setEnabled(true);
			}
		});
		Dialog dialog = alert.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Opens SyncProgressActivity for a result when "showSyncStatusDialog" is set or pending
	 * records are reported; otherwise it does nothing.
	 */
	private void openSyncProgress(Boolean hasPendingRecords) {
		if ((preferences.getBoolean("showSyncStatusDialog", false) || hasPendingRecords)) {
			Intent intent = new Intent(this, SyncProgressActivity.class);
			intent.putExtra("isReportDebugInfo", 0);
			intent.putExtra("fromAppExit", hasPendingRecords);
			startActivityForResult(intent, 1111);
		}
	}

	/**
	 * Records a start of work without an image. It saves a dirty WorkRecord stamped now and stores
	 * its id as text under "startWorkForId" for stopWork and later location saves. It links the
	 * captured location record (purpose 50) and its items to that record. It then runs
	 * SyncRecordTask and flags this screen for refresh.
	 */
	private final void startWork(FormEntryRecord record, ArrayList<NeighboringCell> imageItems, Long formId) {
		WorkRecord workRecord = new WorkRecord();
		workRecord.setDirty(true);
		workRecord.setStartTime(new Date());
		if (formId != null) {
			workRecord.setSignInFormId(formId);
		}
		// The save must come first: it gives the record the id that the preference and the
		// location record use.
		workTrackDao.save(workRecord, null);
		preferences.putString("startWorkForId", "" + workRecord.getId());
		if (record != null) {
			record.setPurpose(50);
			record.setWorkRecordId(workRecord.getId());
			// Saving the location assigns its local id, which the items below take as their entry
			// id; if that id is still null they are saved without it.
			locationDao.save(record);
			Long objectId = record.getLocalId();
			if (imageItems != null) {
				AttachmentItemStore aS = AttachmentItemStore.getInstance(getApplicationContext());
				for (NeighboringCell aI : imageItems) {
					if (objectId != null) {
						aI.setEntryId(objectId);
					}
					aS.save(aI);
				}
			}
		}
		// SyncRecordTask, not this method, changes the "working" preference and starts or stops
		// the work services.
		new SyncRecordTask().execute();
		AppUtils.setRefreshRequired(getApplicationContext(), "MyEffortActivity", true);
	}

	/**
	 * Confirms a start that uses already available locations. With a null record the Sign in
	 * button restarts StartWorkTask; otherwise it starts work with currentWork, which the caller
	 * in onActivityResult passes as record. Cancel leaves the switch unchecked.
	 */
	private void confirmSignIn(final FormEntryRecord record,
							   final ArrayList<NeighboringCell> imageItems) {
		setStartStopSwitch(false);
		String share_msg = getString(R.string.start_work_dialog);
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("Confirmation").setMessage(share_msg);
		alert.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (record == null) {
							new StartWorkTask().execute();
						} else {
							startWork(currentWork, imageItems, null);
						}
					}
				});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setStartStopSwitch(false);
			}
		});

		Dialog dialog = alert.show();
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Does the same steps as startWork for a start that carries an image or a sign-in form. Before
	 * the first save it also stores the media path, the media id unless it is 0, and the sign-in
	 * form instance id. capturedMediaId is unboxed for the comparison, so it must not be null.
	 */
	private void startWorkWithReason(FormEntryRecord record,
									 ArrayList<NeighboringCell> imageItems,
									 Long capturedMediaId, String capturedMediaPath, Long signInFormInstanceId) {
		WorkRecord workRecord = new WorkRecord();
		workRecord.setDirty(true);
		workRecord.setStartTime(new Date());
		if (capturedMediaId != 0L) {
			workRecord.setMediaId(capturedMediaId);
		}
		workRecord.setMediaPath(capturedMediaPath);
		workRecord.setSignInFormId(signInFormInstanceId);
		workTrackDao.save(workRecord, null);
		preferences.putString("startWorkForId", "" + workRecord.getId());
		if (record != null) {
			record.setPurpose(50);
			record.setWorkRecordId(workRecord.getId());
			locationDao.save(record);
			Long objectId = record.getLocalId();
			if (imageItems != null) {
				AttachmentItemStore aS = AttachmentItemStore.getInstance(getApplicationContext());
				for (NeighboringCell aI : imageItems) {
					if (objectId != null) {
						aI.setEntryId(objectId);
					}
					aS.save(aI);
				}
			}
		}
		new SyncRecordTask().execute();
		AppUtils.setRefreshRequired(getApplicationContext(), "MyEffortActivity", true);
	}

	/**
	 * Closes the work record started earlier. It loads the record whose id startWork stored and,
	 * if none exists, saves a new record holding only the stop time. The location record gets
	 * purpose 60 and links to it, then SyncRecordTask runs. Preferences decide whether it also
	 * checks out the checked-in customer and the current work.
	 */
	private final void stopWork(FormEntryRecord record,
								ArrayList<NeighboringCell> imageItems, Long signOutFormInstanceId) {
		// The id was written with putString at start; 0L is the default when nothing is stored.
		Long signInRecordId = preferences.getLong(
				"startWorkForId", 0L);
		WorkRecord workRecord = workTrackDao.getWorkRecord(signInRecordId);
		if (workRecord == null) {
			workRecord = new WorkRecord();
		}
		workRecord.setDirty(true);
		workRecord.setStopTime(new Date());
		if (signOutFormInstanceId != null) {
			workRecord.setSignOutFormId(signOutFormInstanceId);
		}
		workTrackDao.save(workRecord, null);
		if (record != null) {
			record.setPurpose(60);
			record.setWorkRecordId(workRecord.getId());
			locationDao.save(record);
			Long objectId = record.getLocalId();
			if (imageItems != null) {
				AttachmentItemStore aS = AttachmentItemStore.getInstance(getApplicationContext());
				for (NeighboringCell aI : imageItems) {
					if (objectId != null) {
						aI.setEntryId(objectId);
					}
					aS.save(aI);
				}
			}
		}
		new SyncRecordTask().execute();

		if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false)) {
			// auto check out the active customer
			AppUtils.autoCheckOutCustomer(
					getApplicationContext(), record);
			// CheckoutTipTask rereads the checked-in customer, so the tip follows the state after
			// the automatic checkout.
			new CheckoutTipTask().execute();
		}
		// With "checkOutWorkOnStopWork" set, the current work is checked out too, at the captured
		// location or with null when there is no record.
		if (preferences.getBoolean("checkOutWorkOnStopWork", false)) {
			AppUtils.checkOutWork(
					getApplicationContext(),
					null,
					false,
					true,
					record != null ? record.getLocation()
							: null);
		}
	}

	/**
	 * Confirms a stop that uses already available locations. The switch stays checked while the
	 * dialog is open; Sign out unchecks it and stops work, and Cancel keeps it checked because
	 * work continues.
	 */
	private void confirmSignOut(final FormEntryRecord record,
								final ArrayList<NeighboringCell> imageItems,
								final Long signOutFormInstanceId) {
		setStartStopSwitch(true);
		String string = getString(R.string.stop_work_dialog);
		AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle("Confirmation").setMessage(string);
		alert.setPositiveButton("Sign out",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setStartStopSwitch(false);
						stopWork(record, imageItems, null);
					}
				});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setStartStopSwitch(true);
			}
		});

		Dialog d = alert.show();
		d.setCanceledOnTouchOutside(false);
	}

	/**
	 * Makes a centred label with zero width and weight 1; three of them in a row with weight sum 3
	 * share its width equally.
	 */
	private TextView createLabelView(String string) {
		TextView label = new TextView(context);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		label.setGravity(Gravity.CENTER);
		label.setLayoutParams(linearLayoutParams);
		label.setText(string);
		return label;
	}

	/**
	 * Loads the employee image in the background and shows it in empImageView when done.
	 */
	private void loadProfileImage() {
		ProfileImageTask profileTask = new ProfileImageTask();
		profileTask.execute();

	}

	/**
	 * Sets the switch and its label without firing onCheckedChanged: the listener is removed for
	 * setChecked and attached again afterwards, so programmatic changes do not start or stop work.
	 * A checked state shows the stop label. Does nothing before the views exist.
	 */
	private void setStartStopSwitch(Boolean state) {
		if (startStopWorkSwitch == null || startStopWorkLabel == null)
			return;
		startStopWorkSwitch.setOnCheckedChangeListener(null);
		startStopWorkSwitch.setChecked(state);
		if (state) {
			startStopWorkLabel.setText(stopWorkLabel);
		} else {
			startStopWorkLabel.setText(startWorkLabel);
		}
		startStopWorkSwitch.setOnCheckedChangeListener(this);
	}

	/**
	 * Adds one funnel card to parentView: a bold title, a row of three labels and a row of three
	 * tappable counts. Actionable cards show today, incomplete and overdue work tagged WORK_TODAY,
	 * WORK_INCOMPLETE and WORK_OVERDUE; the other kind shows assigned, touched and untouched leads
	 * tagged LEAD_*. DashboardTask adds one card of each kind per dashboard card.
	 */
	private void addFunnelCard(LinearLayout parentView, final DashboardCard dashboardCard, boolean isActionableCard) {
		CardView cardView = new CardView(context);
		LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f);
		int view_margin_left = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
		int section_padding_top = getResources().getDimensionPixelSize(R.dimen.section_padding_top);
		cardParams.setMargins(view_margin_left, view_margin_left, view_margin_left, view_margin_left);
		cardParams.weight = 0.8f;
		cardView.setLayoutParams(cardParams);
		int padding = 0;
		cardView.setPadding(padding, section_padding_top, padding, section_padding_top);
		LinearLayout card_linear_layout = new LinearLayout(context);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		card_linear_layout.setOrientation(LinearLayout.VERTICAL);
		int favorite_bottom_margin = getResources().getDimensionPixelSize(R.dimen.favorite_bottom_margin);
		card_linear_layout.setPadding(0, 0, 0, favorite_bottom_margin);
		card_linear_layout.setLayoutParams(linearLayoutParams);

		TextView funnelCardTitle = new TextView(context);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		funnelCardTitle.setLayoutParams(titleParams);
		int title_padding = getResources().getDimensionPixelSize(R.dimen.home_section_header_padding);
		funnelCardTitle.setPadding(title_padding, title_padding, title_padding, title_padding);
		funnelCardTitle.setGravity(Gravity.CENTER);
		funnelCardTitle.setTextColor(getResources().getColor(R.color.dorsanex_primary_text));
		funnelCardTitle.setTypeface(null, Typeface.BOLD);
		if (isActionableCard) {
			funnelCardTitle.setText(dashboardCard.getName() + " : " + "Activity");
		} else
			funnelCardTitle.setText(dashboardCard.getName() + " : " + "Funnel");
		card_linear_layout.addView(funnelCardTitle);

		LinearLayout labelLayout = new LinearLayout(context);
		LinearLayout.LayoutParams linearLayoutParamsLables = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		labelLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		labelLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutParamsLables.setMargins(0, 0, 0, favorite_bottom_margin);
		labelLayout.setWeightSum(3.0f);
		labelLayout.setLayoutParams(linearLayoutParamsLables);
		// labels and tags are parallel arrays: tags[i] is what openWorks receives when the count
		// under labels[i] is tapped.
		String labels[] = null;
		String[] tags = null;
		if (isActionableCard) {
			labels = new String[]{"Today", "Incomplete", "Overdue"};
			tags = new String[]{"WORK_TODAY", "WORK_INCOMPLETE", "WORK_OVERDUE"};
		} else {
			labels = new String[]{"Assigned", "Touched", "Not touched"};
			tags = new String[]{"LEAD_ASSIGNED", "LEAD_TOUCHED", "LEAD_UNTOUCHED"};

		}
		for (int i = 0; i < labels.length; i++) {
			labelLayout.addView(createLabelView(labels[i]));
		}
		card_linear_layout.addView(labelLayout);
		LinearLayout valuesLayout = new LinearLayout(context);
		LinearLayout.LayoutParams valuesLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		valuesLayout.setOrientation(LinearLayout.HORIZONTAL);
		valuesLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		valuesLayout.setWeightSum(3.0f);
		valuesLayout.setLayoutParams(valuesLinearLayoutParams);
		String values[] = null;
		if (isActionableCard) {
			values = new String[]{"" + dashboardCard.getTodayCount(), "" + dashboardCard.getIncompleteCount(), "" + dashboardCard.getOverdueCount()};
		} else {
			values = new String[]{"" + dashboardCard.getAssignedCount(), "" + dashboardCard.getTouchedCount(), "" + dashboardCard.getUntouchedCount()};
		}
		// cardBorders[i] styles cell i, so the drawables are used in the order border_green,
		// border_yellow, border_red.
		for (int i = 0; i < values.length; i++) {
			valuesLayout.addView(createCountView(values[i], tags[i], cardBorders[i], dashboardCard));
		}
		card_linear_layout.addView(valuesLayout);

		cardView.addView(card_linear_layout);
		parentView.addView(cardView);
	}

	/**
	 * Builds one count cell. s is the number shown, s1 the status tag, and the work spec id goes
	 * under R.id.work_spec_id. Tapping opens that spec's works sorted by the tag: the third cell
	 * of an actionable card for spec 7 opens WorksActivity with sort WORK_OVERDUE and _id 7.
	 */
	private TextView createCountView(String s, String s1, Drawable cardBackColor, final DashboardCard dashboardCard) {
		TextView countView = new TextView(context);
		LinearLayout.LayoutParams linearLayoutCountParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		int cardPadding = getResources().getDimensionPixelSize(R.dimen.home_section_header_padding);
		int countLeftRightMargin = getResources().getDimensionPixelSize(R.dimen.favorite_right_margin);
		linearLayoutCountParams.setMargins(countLeftRightMargin, 0, countLeftRightMargin, 0);
		countView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
		countView.setGravity(Gravity.CENTER);
		countView.setTextAppearance(context, android.R.style.TextAppearance_Small);
		countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		countView.setTypeface(null, Typeface.BOLD);
		countView.setTextColor(getResources().getColor(R.color.white_color));
		countView.setLayoutParams(linearLayoutCountParams);
		countView.setSingleLine();
		countView.setText(s);
		// The plain tag holds the status that the click handler reads back with
		// getTag().toString().
		countView.setTag(s1);
		countView.setTag(R.id.work_spec_id, dashboardCard.getWorkSpecId());
		countView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWorks(dashboardCard.getWorkSpecId(), v.getTag().toString());
			}
		});

		countView.setBackgroundDrawable(cardBackColor);

		return countView;
	}

	/**
	 * Adds the Offline and Online tabs, which the tab callbacks tell apart by their text. The
	 * listener is attached after both tabs exist, so selecting the first tab while adding does not
	 * call it.
	 */
	private void setupOnlineTabs() {
		TabLayout.Tab offline_tab = tabLayout.newTab();
		offline_tab.setText("Offline");
		offline_tab.setTag("Offline");
		tabLayout.addTab(offline_tab);

		TabLayout.Tab online_tab = tabLayout.newTab();
		online_tab.setText("Online");
		online_tab.setTag("Online");
		tabLayout.addTab(online_tab);
		tabLayout.setOnTabSelectedListener(this);
	}

	/**
	 * Inflates a summary card and fills it by callerID: 1 pending invitations, 2 job totals, 3
	 * work totals of the last six days, 4 route plan customers, 5 today's day plan customers. Each
	 * branch makes two or four cells visible and colours their values. Any other id returns the
	 * card without text.
	 */
	View createSummaryCard(int callerID) {
		View cardView = getLayoutInflater().inflate(R.layout
				.custom_my_effort_card, null);
		Calendar calender = Calendar.getInstance();
		calender.set(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat format = new SimpleDateFormat("MMMM");
		// Takes the first three letters of the full month name, so "March" gives "Mar"; the name
		// follows the default locale.
		String shortMonth = format.format(calender.getTime()).substring(0, 3);
		String labelText;
		String label1Text;
		String label2Text;
		String label3Text;
		String label4Text;
		String valueText;
		String value1Text;
		String value2Text;
		String value3Text;
		String value4Text;

		TextView label = cardView.findViewById(R.id.labelTextView);
		TextView label1 = cardView.findViewById(R.id.label1TextView);
		TextView label2 = cardView.findViewById(R.id.label2TextView);
		TextView label3 = cardView.findViewById(R.id.label3TextView);
		TextView label4 = cardView.findViewById(R.id.label4TextView);
		TextView value1 = cardView.findViewById(R.id.val1TextView);
		TextView value2 = cardView.findViewById(R.id.val2TextView);
		TextView value3 = cardView.findViewById(R.id.val3TextView);
		TextView value4 = cardView.findViewById(R.id.val4TextView);
		LinearLayout card1 = cardView.findViewById(R.id.linearlayout1);
		LinearLayout card2 = cardView.findViewById(R.id.linearlayout2);
		LinearLayout card3 = cardView.findViewById(R.id.linearlayout3);
		LinearLayout card4 = cardView.findViewById(R.id.linearlayout4);

		if (callerID == 1) {
			labelText = "Pending invitations";
			label.setText(labelText);
			card1.setVisibility(View.VISIBLE);
			card2.setVisibility(View.VISIBLE);
			label1Text = jobPluralLabel;
			label2Text = "Works";
			value1Text = "" + pendingInvitationsCount;
			value2Text = "" + pendingWorkInvitationsCount;


			label1.setText(label1Text);
			label2.setText(label2Text);
			value1.setText(value1Text);
			value2.setText(value2Text);

			value1.setTextColor(getResources().getColor(R.color.orange));
			value2.setTextColor(getResources().getColor(R.color.orange));


		} else if (callerID == 2) {
			labelText = jobPluralLabel;
			label.setText(labelText);
			card1.setVisibility(View.VISIBLE);
			card2.setVisibility(View.VISIBLE);
			card3.setVisibility(View.VISIBLE);
			card4.setVisibility(View.VISIBLE);

			label1Text = "Pending";
			label2Text = "Completed in " + shortMonth;
			label3Text = "Inprogress";
			label4Text = "Rejected";
			// In this branch cells 1 to 4 show pending, completed this month, in progress and
			// rejected, in that order.
			valueText = "" + worksPending;
			value1Text = "" + completedWorks;
			value2Text = "" + inProgressWorks;
			value3Text = "" + rejectedWorks;

			label1.setText(label1Text);
			label2.setText(label2Text);
			label3.setText(label3Text);
			label4.setText(label4Text);
			value1.setText(valueText);
			value2.setText(value1Text);
			value3.setText(value2Text);
			value4.setText(value3Text);

			value1.setTextColor(getResources().getColor(R.color.orange));
			value2.setTextColor(getResources().getColor(R.color.completed_color));
			value3.setTextColor(getResources().getColor(R.color.blue));
			value4.setTextColor(getResources().getColor(R.color.red));
		} else if (callerID == 3) {
			labelText = "Works(last 6 days info till now)";
			label.setText(labelText);
			card1.setVisibility(View.VISIBLE);
			card2.setVisibility(View.VISIBLE);
			card3.setVisibility(View.VISIBLE);
			card4.setVisibility(View.VISIBLE);

			label1Text = "Pending";
			label2Text = "Completed";
			label3Text = "Inprogress";
			label4Text = "Rejected";
			value1Text = "" + lastSixPendingWorks;
			value2Text = "" + lastSixCompletedWorks;
			value3Text = "" + lastSixInProgressWorks;
			value4Text = "" + lastSixRejectedWorks;

			label1.setText(label1Text);
			label2.setText(label2Text);
			label3.setText(label3Text);
			label4.setText(label4Text);
			value1.setText(value1Text);
			value2.setText(value2Text);
			value3.setText(value3Text);
			value4.setText(value4Text);

			value1.setTextColor(getResources().getColor(R.color.orange));
			value2.setTextColor(getResources().getColor(R.color.completed_color));
			value3.setTextColor(getResources().getColor(R.color.blue));
			value4.setTextColor(getResources().getColor(R.color.red));
		} else if (callerID == 4) {
			labelText = "Route plans";
			label.setText(labelText);
			card1.setVisibility(View.VISIBLE);
			card2.setVisibility(View.VISIBLE);
			label1Text = customerPluralLabel + " pending";
			label2Text = customerPluralLabel + " completed";
			value1Text = "" + routePlansPending;
			value2Text = "" + routePlansCompleted;
			label1.setText(label1Text);
			label2.setText(label2Text);
			value1.setText(value1Text);
			value2.setText(value2Text);
			value1.setTextColor(getResources().getColor(R.color.orange));
			value2.setTextColor(getResources().getColor(R.color.completed_color));

		} else if (callerID == 5) {
			labelText = "Day planner";
			label.setText(labelText);
			card1.setVisibility(View.VISIBLE);
			card2.setVisibility(View.VISIBLE);
			label1Text = customerPluralLabel + " pending";
			label2Text = customerPluralLabel + " completed";

			value1Text = "" + dayPlansPending;
			value2Text = "" + dayPlansCompleted;
			label1.setText(label1Text);
			label2.setText(label2Text);
			value1.setText(value1Text);
			value2.setText(value2Text);
			value1.setTextColor(getResources().getColor(R.color.orange));
			value2.setTextColor(getResources().getColor(R.color.completed_color));
		}
		return cardView;
	}

	/**
	 * Handles the location settings check that onConnected started. When the settings need a user
	 * action, it shows the system prompt with request code 456 unless AppUtils reports the prompt
	 * as already shown. If the prompt cannot be sent, nothing happens.
	 */
	@Override
	public void onResult(com.google.android.gms.common.api.Result result) {
		Status status = result.getStatus();
		if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
			try {
				// Ask to turn on GPS automatically
				if (!AppUtils.locationPromptShown(MyEffortActivity.this, false)) {
					status.startResolutionForResult(MyEffortActivity.this, 456);
				}
			} catch (IntentSender.SendIntentException e) {
			}
		}
	}

	/**
	 * Shows a custom two-button dialog; refresh() uses it to say that the checkout tip will stay
	 * off. Confirming writes "false" to "showCheckoutOptionOnAgendaHome", which makes
	 * CheckoutTipTask leave the tip container empty, and reruns that task.
	 */
	@SuppressLint("InflateParams")
	public void showCheckInDialog(String title, String positiveText) {
		checkoutDialog = new AlertDialog.Builder(this).create();
		LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.custom_dialog_for_checkin, null);
		TextView dialogTitle = dialogLayout.findViewById(R.id.dialogTitle);
		Button negativeButton = dialogLayout.findViewById(R.id.negativeButton);
		Button positiveButton = dialogLayout.findViewById(R.id.possitveButton);
		setButtonTextTheme(positiveButton);
		setButtonTextTheme(negativeButton);
		dialogTitle.setText(title);
		positiveButton.setText(positiveText);
		negativeButton.setText("Cancel");
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkoutDialog.dismiss();
			}
		});
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				preferences.putString("showCheckoutOptionOnAgendaHome", "false");
				new CheckoutTipTask().execute();
				checkoutDialog.dismiss();
			}
		});
		checkoutDialog.setView(dialogLayout);
		checkoutDialog.setCanceledOnTouchOutside(false);
		checkoutDialog.show();
	}

    /**
     * The Online tab hides the offline dashboard and shows the online one only when a network is
     * available. Any other tab restores the offline view and refreshes it. Unlike onTabSelected and onTabReselected, this
     * shows no toast when offline.
     */
    @Override
	public void onTabUnselected(TabLayout.Tab tab) {
		if (tab.getText().equals("Online")) {
			findViewById(R.id.myEffortFragment).setVisibility(View.GONE);
			if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
				findViewById(R.id.onlineDashboardFragment).setVisibility(View.GONE);
			} else {
				findViewById(R.id.onlineDashboardFragment).setVisibility(View.VISIBLE);
				((OnlineDashboardFragment) (getSupportFragmentManager().findFragmentById(R.id.onlineDashboardFragment))).loadDashboard();
			}
		} else {
			findViewById(R.id.onlineDashboardFragment).setVisibility(View.GONE);
			findViewById(R.id.myEffortFragment).setVisibility(View.VISIBLE);
			onHistoryChanged();
		}
	}

	/**
	 * Builds the add menu from the entries DashboardTask loaded. Each visible type-3 entry holds a
	 * menu type as an integer string, and the matching item is added only if its permission
	 * preference allows it. For example, value "12" adds the job item when "addJob" is true, and
	 * "34" also needs "addJob". A value that is not a number makes parseInt throw.
	 */
	public void showAddMenu() {
		boolean addLeave = preferences.getBoolean("addLeave", true);
		boolean addJob = preferences.getBoolean("addJob", true);
		boolean addCustomer = preferences.getBoolean("addCustomer", true);
		boolean addForm = preferences.getBoolean("addForm", true);
		boolean dayPlansVisible = preferences.getBoolean("label_day_plans_visibility", true);
		ArrayList<MenuEntry> entries = new ArrayList<MenuEntry>();
		// A null or empty menuEntries list gives a dialog with no items.
		if (menuEntries != null && menuEntries.size() > 0) {
			for (MenuEntry entry : menuEntries) {
				if (entry != null && entry.getType() != null && entry.getType().intValue() == 3 && entry.isVisible()
						&& entry.getValue() != null) {
					String value = entry.getValue();
					if (!TextUtils.isEmpty(value)) {
						int type = Integer.parseInt(value);
						if (addCustomer) {
							MenuEntry customerEntry = new MenuEntry();
							customerEntry.setLabel(preferences.getLabel("label_customer_singular", "Customer"));
							customerEntry.setType(2);
							if (type == 2) {
								entries.add(customerEntry);
							}
						}
						if (addForm) {
							MenuEntry formEntry = new MenuEntry();
							formEntry.setLabel(preferences.getLabel("label_form_singular", "Form"));
							formEntry.setType(10);
							if (type == 10) {
								entries.add(formEntry);
							}
						}
						if (addJob) {
							MenuEntry jobEntry = new MenuEntry();
							jobEntry.setLabel(preferences.getLabel("label_job_singular", "Job"));
							jobEntry.setType(12);
							if (type == 12) {
								entries.add(jobEntry);
							}
							MenuEntry workEntry = new MenuEntry();
							workEntry.setLabel(workSingularLabel);
							workEntry.setType(34);
							if (type == 34) {
								entries.add(workEntry);
							}
						}
						if (addLeave) {
							MenuEntry leaveEntry = new MenuEntry();
							leaveEntry.setLabel("Apply for leave");
							leaveEntry.setType(24);
							if (type == 24) {
								entries.add(leaveEntry);
							}
						}
						if (dayPlansVisible) {
							MenuEntry dayPlanEntry = new MenuEntry();
							dayPlanEntry.setLabel(preferences.getLabel("label_day_plan_singular", "DayPlan"));
							dayPlanEntry.setType(38);
							if (type == 38) {
								entries.add(dayPlanEntry);
							}
						}
					}
				}
			}
		}
		// Stored in menuItems because the click handler resolves the chosen index after this
		// method has returned.
		menuItems = entries.toArray();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("").setItems(getMenuLabels(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dispatches on the entry type: 12 new job, 34 work specs, 24 new leave, 2 new
				// customer, 10 form specs, 38 day plans. Job and customer creation and the form
				// and work lists follow the start-work rule; leave and day plans do not.
				MenuEntry entry = (MenuEntry) menuItems[which];
				if (entry != null) {
					if (entry.getType().intValue() == 12) {
						AppUtils.logEvent("actionClick", "addJob", "From fab", getClass().getSimpleName());
						Intent intent = new Intent(MyEffortActivity.this, JobActivity.class);
						intent.putExtra("_id", 0L);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityIfWorking(intent);
					} else if (entry.getType().intValue() == 34) {
						openFormsOrWorks(getString(R.string.works));
					} else if (entry.getType().intValue() == 24) {
						AppUtils.logEvent("actionClick", "addLeave", "From fab", getClass().getSimpleName());
						Intent intent = new Intent(MyEffortActivity.this, LeaveActivity.class);
						intent.putExtra("_id", 0L);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} else if (entry.getType().intValue() == 2) {
						openAddCustomer("From fab");
					} else if (entry.getType().intValue() == 10) {
						AppUtils.logEvent("actionClick", "formSpecs", "From fab", getClass().getSimpleName());
						openFormsOrWorks(getString(R.string.forms));
					} else if (entry.getType().intValue() == 38) {
						AppUtils.logEvent("actionClick", "dayplan", "From fab", getClass().getSimpleName());
						openDayPlans();
					}
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Opens the month planner when dailyPlanType is 2 and the day plan calendar otherwise.
	 */
	public void openDayPlans() {
		AppUtils.logEvent("actionClick", "dayplan", "From home icon", getClass().getSimpleName());
		Intent intent;
		if (dailyPlanType == 2) {
			intent = new Intent(this, MonthPlanner.class);
		} else {
			intent = new Intent(this, DayPlansCalendarActivity.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Connects the shared Google API client for the location settings check. An existing client
	 * gets this activity's callbacks once each and is reconnected when already connected, so
	 * onConnected runs again. Otherwise a new client is built on the application context and
	 * connected.
	 */
	@Override
	public void onReady() {
		// The location request is created once per activity instance and reused by onConnected.
		if (locationRequest == null) {
			locationRequest = new LocationRequest();
			locationRequest.setPriority(100);
		}
		if (googleApiClient != null) {
			Log.d("google", "" + googleApiClient.isConnected());
			if (!googleApiClient.isConnectionCallbacksRegistered(this)) {
				googleApiClient.registerConnectionCallbacks(this);
			}
			if (!googleApiClient.isConnectionFailedListenerRegistered(this)) {
				googleApiClient.registerConnectionFailedListener(this);
			}
			if (googleApiClient.isConnected()) {
				googleApiClient.reconnect();
			} else {
				googleApiClient.connect();
			}
		} else {
			com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(getApplicationContext());
			builder.addApi(com.google.android.gms.location.LocationServices.API);
			builder.addConnectionCallbacks(this);
			builder.addOnConnectionFailedListener(this);
			googleApiClient = builder.build();
			googleApiClient.connect();
		}
	}

	/**
	 * Reloads the sign-in options from preferences and resolves the sign-in form spec's local id.
	 * Call it before any decision that reads signInActivityVisible or signInFormId.
	 */
	public void loadSignInSettings() {
		signInActivityVisible = preferences.getBoolean("signInActivitiyVisibility", false);
		formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
		signInFormSpecUniqueId = preferences.getString("signInFormSpecUniqueId", "");
		signInFormId = formSpecDao.getFormSpecId(signInFormSpecUniqueId);
	}

	/**
	 * Reloads the sign-out options and form spec id the same way, for decisions that read
	 * signOutActivityVisible or signOutFormId.
	 */
	public void loadSignOutSettings() {
		signOutActivityVisible = preferences.getBoolean("signOutActivitiyVisibility", false);
		formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
		signOutFormSpecUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
		signOutFormId = formSpecDao.getFormSpecId(signOutFormSpecUniqueId);
	}

	/**
	 * Online shows the online dashboard and loads it when a network is available, and shows a
	 * toast otherwise; any other tab returns to the offline dashboard and reloads it through
	 * onHistoryChanged.
	 */
	@Override
    public void onTabSelected(TabLayout.Tab tab) {
		if (tab.getText().equals("Online")) {
			findViewById(R.id.myEffortFragment).setVisibility(View.GONE);
			if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
				findViewById(R.id.onlineDashboardFragment).setVisibility(View.GONE);
			} else {
				findViewById(R.id.onlineDashboardFragment).setVisibility(View.VISIBLE);
				((OnlineDashboardFragment) (getSupportFragmentManager().findFragmentById(R.id.onlineDashboardFragment))).loadDashboard();
			}
		} else {
			findViewById(R.id.onlineDashboardFragment).setVisibility(View.GONE);
			findViewById(R.id.myEffortFragment).setVisibility(View.VISIBLE);
			onHistoryChanged();
		}
    }

	/**
	 * Starts intent unless "startWorkMandatoryForActivities" is set and the employee is not
	 * working, in which case only the start-work message appears.
	 */
	protected void startActivityIfWorking(Intent intent) {
		boolean visibility = preferences.getBoolean("startWorkMandatoryForActivities",
				false);
		boolean isWorking = preferences.getBoolean("working", false);
		if (visibility) {
			if (isWorking) {
				startActivity(intent);
			} else {
				Toast.makeText(context, getResources()
						.getString(R.string.start_work_msg),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			startActivity(intent);
		}
	}

    /**
     * Refreshes everything that reflects local history: the options menu, whose recreation reruns
     * MenuRefreshTask, the status fragment, the dashboard counts and the widgets. It also drops
     * the sync snackbar.
     */
    @Override
    public void onHistoryChanged() {
        supportInvalidateOptionsMenu();
		if (statusFragment != null) {
			statusFragment.refreshStatus();
		}
		DashboardTask task = new DashboardTask();
		task.execute();
		if (syncSnackbar != null) {
			syncSnackbar.dismiss();
		}
		AppUtils.updateWidgets(getApplicationContext());
	}

	/**
	 * Behaves like onTabSelected, so tapping the current tab reloads its dashboard.
	 */
	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		if (tab.getText().equals("Online")) {
			findViewById(R.id.myEffortFragment).setVisibility(View.GONE);
			if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
				findViewById(R.id.onlineDashboardFragment).setVisibility(View.GONE);
			} else {
				findViewById(R.id.onlineDashboardFragment).setVisibility(View.VISIBLE);
				((OnlineDashboardFragment) (getSupportFragmentManager().findFragmentById(R.id.onlineDashboardFragment))).loadDashboard();
			}
		} else {
			findViewById(R.id.onlineDashboardFragment).setVisibility(View.GONE);
			findViewById(R.id.myEffortFragment).setVisibility(View.VISIBLE);
			onHistoryChanged();
		}
	}

	/**
	 * Prepares file transfers and returns true only when a network is available and transfers are
	 * pending.
	 */
	public boolean isBackgroundTransferReady() {
		AppUtils.prepareFileTransfer(getApplicationContext());
		if (AppUtils.isNetworkAvailable(getApplicationContext()) && AppUtils
				.hasPendingFileTransfers(getApplicationContext(), false)) {
			AppUtils.isServiceRunning(getApplicationContext(), "BackgroundFileTransferService");
			return true;
		}
		return false;
	}

	/**
	 * Handles a check-in result. When CustomersActivity.checkInBeforeAction is set, an existing
	 * record without an image from "performActionAddActivity" adds a check-in activity for the
	 * checked-in customer. An image check-in opens the location capture dialog (request 1001)
	 * carrying actionResult. Without that flag it only refreshes the checkout tip.
	 */
	@Override
	public void onResult(String tag, CheckInContext record, boolean newRecord, boolean checkInWIthImage, ActionResult actionResult) {
		if (CustomersActivity.checkInBeforeAction) {
			if (!checkInWIthImage && !newRecord && "performActionAddActivity".equalsIgnoreCase(tag) && record != null) {
				Long checkInCustomerId = preferences.getLong("checkInCustomer", 0L);
				AppUtils.addCheckInActivity(context, checkInCustomerId, record, false);
			} else if (checkInWIthImage) {
				Intent locationIntent = new Intent(context, CaptureCurrentLocationDialogActivity.class);
				locationIntent.putExtra("object", actionResult);
				startActivityForResult(locationIntent, 1001);
			}
		} else {
			new CheckoutTipTask().execute();
		}
	}

	/**
	 * Acts only when resultCode is RESULT_OK; cancelled results change nothing. Request codes: 1
	 * sign-in form done, 2 sign-out form done, 3 and 4 locations saved for the current work record
	 * with purpose 50 or 60, 123 location captured for StartWorkTask, 4200 customer check-out,
	 * 5004 customer form edit.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1: {
					// loadSignInSettings fills signInFormId and the flags that the form lookup
					// below needs.
					loadSignInSettings();
					if (signInActivityVisible && formOnSignInSignOut == 1
							&& signInFormId != null) {
						// The newest instance of the sign-in form is taken as the one just
						// submitted. Its location record, if any, is saved again and becomes
						// currentWork; its form data is cleared only on the in-memory copy, after
						// the save.
						signInFormInstanceId = formInstanceDao.getLatestFormId(signInFormId);
						FormEntryRecord record = locationDao.getByFormId(signInFormInstanceId);
						if (record != null) {
							locationDao.save(record);
							record.setFormData(null);
							currentWork = record;
						}
					}
					// captureImageAtStartWork decides whether mediaId and startWorkMediaPath, set
					// in the request-123 branch, go into the work record.
					if (captureImageAtStartWork) {
						startWorkWithReason(currentWork, (ArrayList<NeighboringCell>) capturedItems, mediaId, startWorkMediaPath, signInFormInstanceId);
					} else {
						startWork(currentWork, (ArrayList<NeighboringCell>) capturedItems, signInFormInstanceId);
					}
					break;
				}
				case 2: {
					// Request 2 mirrors request 1 for the sign-out form and always ends in
					// stopWork, with or without a form-linked record.
					loadSignOutSettings();
					if (signOutActivityVisible && formOnSignInSignOut == 1) {
						if (signOutFormId != null) {
							signOutFormInstanceId = formInstanceDao.getLatestFormId(signOutFormId);
							FormEntryRecord record = locationDao.getByFormId(signOutFormInstanceId);
							if (record != null) {
								locationDao.save(record);
								record.setFormData(null);
								currentWork = record;
							}
						}
					}
					stopWork(currentWork, (ArrayList<NeighboringCell>) capturedItems, signOutFormInstanceId);
					break;
				}
				case 3: {
					// Request 3 saves a start-of-work location (purpose 50) for the record id kept
					// under "startWorkForId" and gives its items the saved location's id.
					FormEntryRecord location = LocationCaptureActivity.getLocationFromIntent(data);
					if (location != null) {
						location.setPurpose(50);
						location.setWorkRecordId(preferences.getLong("startWorkForId", 0L));
						LocationDao.getInstance(getApplicationContext()).save(location);
						long recordId = location.getLocalId();
						ArrayList<NeighboringCell> neighboringCellInfo = LocationCaptureActivity.getNeighboringCellInfo(data);
						if (neighboringCellInfo != null) {
							AttachmentItemStore attachmentStore = AttachmentItemStore.getInstance(getApplicationContext());
							for (NeighboringCell item : neighboringCellInfo) {
								item.setEntryId(recordId);
								attachmentStore.save(item);
							}
						}
					}
					break;
				}
				case 4: {
					// Request 4 does the same with purpose 60 and may then check out the
					// checked-in customer.
					FormEntryRecord location = LocationCaptureActivity.getLocationFromIntent(data);
					if (location != null) {
						location.setPurpose(60);
						location.setWorkRecordId(preferences.getLong("startWorkForId", 0L));
						LocationDao.getInstance(getApplicationContext()).save(location);
						long objectId = location.getLocalId();
						ArrayList<NeighboringCell> attachmentItems = LocationCaptureActivity.getNeighboringCellInfo(data);
						if (attachmentItems != null) {
							AttachmentItemStore attachmentStore = AttachmentItemStore.getInstance(getApplicationContext());
							for (NeighboringCell aI : attachmentItems) {
								aI.setEntryId(objectId);
								attachmentStore.save(aI);
							}
						}
						Long checkInCustomerId = preferences.getLong("checkInCustomer");
                        // A null customer id means there is no one to check out and skips this
                        // step.
                        if (preferences.getBoolean("autoCheckOutCustomerOnStopWork", false) && checkInCustomerId != null) {
                            boolean isForceCheckOut = false;
                            // With proximity enabled, a position near the customer gives a normal
                            // checkout. A position far away gives a forced one if
                            // "forceCustomerCheckOut" is set; otherwise the method returns and the
                            // customer stays checked in.
                            if (preferences.getBoolean("enableProximityForCustomerCheckOut", false)) {
                                Location loc = location.getLocation();
                                boolean isNearCustomerLoc = AppUtils.isNearCustomer(context, loc, checkInCustomerId);
                                if (isNearCustomerLoc) {
                                    isForceCheckOut = false;
                                } else if (preferences.getBoolean("forceCustomerCheckOut", false)) {
                                    isForceCheckOut = true;
                                } else {
                                    return;
                                }
                            }
                            AppUtils.checkOutCustomer(getApplicationContext(), null, false, isForceCheckOut);
                        }
					}
					break;
				}
				// Request 123 returns from LocationCaptureActivity launched by StartWorkTask. The
				// captured location and items replace currentWork and capturedItems, and nothing
				// more happens if no location came back.
				case 123: {
					currentWork = LocationCaptureActivity.getLocationFromIntent(data);
					capturedItems = LocationCaptureActivity
							.getNeighboringCellInfo(data);
					int radioOptionId = preferences.getInt(
							"startWorkReasonRequired", 0);
					if (currentWork != null) {
						// Signing out: with the stop dialog preference off and no sign-out form in
						// use, it stops at once. A configured sign-out form opens with request 2,
						// available-location mode asks for confirmation, and any other case stops
						// directly.
						if (working) {
							setStartStopSwitch(true);
							loadSignOutSettings();
							if (!preferences.getBoolean("show_stop_work_dialog",
									EffortProvider.SettingDefaults.SHOW_STOP_WORK_DIALOG)
									&& (!signOutActivityVisible || formOnSignInSignOut != 1)) {
								stopWork(currentWork, (ArrayList<NeighboringCell>) capturedItems, null);
							} else if (signOutActivityVisible
									&& formOnSignInSignOut == 1
									&& signOutFormId != null) {
								Intent intent;
								if (preferences.isAdvancedFormsEnabled()) {
									intent = AdvancedFormActivity
                                            .createLocationIntent(context, signOutFormId.longValue(),
                                                    FormHost.FormType.FILL_SIGN_OUT_FORM,
                                                    currentWork);
                                } else {
                                    intent = FormActivity
                                            .createSignInOutIntent(context,
                                                    signOutFormId, false);
								}
								startActivityForResult(intent, 2);
							} else if (AppUtils.useAvailableLocations(preferences)) {
								confirmSignOut(currentWork, (ArrayList<NeighboringCell>) capturedItems, null);
							} else {
								stopWork(currentWork, (ArrayList<NeighboringCell>) capturedItems, null);
							}
						} else {
							// Signing in: the start-image path comes first, then a sign-in form,
							// then a required reason (radioOptionId 1), then the
							// available-location confirmation, and otherwise an immediate start.
							loadSignInSettings();
							// With an image, the work record is saved at once to get an id for the
							// location saves below; the media, start time and dirty flag are set
							// on it afterwards.
							if (captureImageAtStartWork) {
								mediaCaptured = true;
								startWorkMediaPath = data.getStringExtra("mediaPath");
								mediaId = data.getLongExtra("mediaId", 0L);
								WorkRecord workRecord = new WorkRecord();
								workTrackDao.save(workRecord, null);
								preferences.putString("startWorkForId", "" + workRecord.getId());
								if (currentLocation != null) {
									AppUtils.saveLocation(context.getApplicationContext(),
											currentLocation, false,
											50, null,
											workRecord.getId());
								}
								currentWork.setPurpose(50);
								currentWork.setWorkRecordId(workRecord.getId());
								locationDao.save(currentWork);
								if (mediaId.longValue() != 0L) {
									workRecord.setMediaId(mediaId);
								}
								workRecord.setDirty(true);
								workRecord.setStartTime(new Date());
								workRecord.setMediaPath(startWorkMediaPath);
								// Without a required reason and without a sign-in form, the filled
								// record is saved again and synced. With a configured form, the
								// form opens with request 1; otherwise the reason dialog receives
								// the record id and the media.
								if (radioOptionId != 1
										&& (!signInActivityVisible || formOnSignInSignOut != 1)) {
									workTrackDao.save(workRecord, null);
									isBackgroundTransferReady();
									new SyncRecordTask().execute();
								} else if (signInActivityVisible
										&& formOnSignInSignOut == 1
										&& signInFormId != null) {
									Intent intent;
									if (preferences.isAdvancedFormsEnabled()) {
										intent = AdvancedFormActivity
                                                .formIntentForAction(context,
                                                        signInFormId.longValue(),
                                                        FormHost.FormType.FILL_SIGN_IN_FORM);
                                    } else {
                                        intent = FormActivity
                                                .createSignInOutIntent(context,
                                                        signInFormId, true);
									}
									startActivityForResult(intent, 1);
								} else {
									AppUtils.showWorkReasonDialog(context, messageSink,
											"performStartWorkUpdate",
											currentLocation,
											workRecord.getId(), mediaId,
											startWorkMediaPath, currentWork,
											(ArrayList<NeighboringCell>) capturedItems);
								}
							} else if (signInActivityVisible
									&& formOnSignInSignOut == 1
									&& signInFormId != null) {
								setStartStopSwitch(true);
								Intent intent;
								if (preferences.isAdvancedFormsEnabled()) {
									intent = AdvancedFormActivity
											.formIntentForAction(
													context,
													signInFormId.longValue(), FormHost.FormType.FILL_SIGN_IN_FORM);
								} else {
									intent = FormActivity
											.createSignInOutIntent(context, signInFormId, true);
								}
								startActivityForResult(intent, 1);
							} else if (radioOptionId == 1) {
								if (mediaCaptured)
									AppUtils.showWorkReasonDialog(this, messageSink,
											"performStartWorkUpdate",
											null, null, mediaId, startWorkMediaPath, currentWork, (ArrayList<NeighboringCell>) capturedItems);
								else
									AppUtils.showWorkReasonDialog(this, messageSink,
											"performStartWorkUpdate",
											null, null, 0L, null, currentWork, (ArrayList<NeighboringCell>) capturedItems);
							} else if (AppUtils.useAvailableLocations(preferences)) {
								confirmSignIn(currentWork, (ArrayList<NeighboringCell>) capturedItems);
							} else {
								startWork(currentWork, (ArrayList<NeighboringCell>) capturedItems, null);
							}
						}
					}
					break;
				}
                // Request 4200 checks out the customer named in the result at the captured
                // location and passes the result's "forceCheckIn" flag. criteriaListener, which is
                // this activity, receives the outcome.
                case 4200: {
					FormEntryRecord location = LocationCaptureActivity
							.getLocationFromIntent(data);
					ArrayList<NeighboringCell> neighboringCellInfo = LocationCaptureActivity
							.getNeighboringCellInfo(data);
					boolean forceCheckIn = data.getBooleanExtra("forceCheckIn", false);
					AppUtils.performCheckOut(LocationCaptureActivity.getCustomerIdFromIntent(data), null, criteriaListener, this, forceCheckIn, location, neighboringCellInfo);
					break;
                }
				// Request 5004 passes the result's customer id and the checked-in customer id to
				// AdvancedFormActivity.createEditIntent and opens the customer form.
				case 5004: {
					Long checkInCustomerId = preferences.getLong("checkInCustomer");
					Intent intent;
					intent = AdvancedFormActivity.createEditIntent(
							MyEffortActivity.this,
							data.getLongExtra(
									LocationCaptureActivity.customerIdExtraKey, 0L),
							FormHost.FormType.FILL_CUSTOMER_FORM,
							checkInCustomerId, null, false);
					startActivity(intent);
					break;
                }
			}
		}
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView,
								 boolean isChecked) {
		// Only the start/stop switch is handled; other buttons reporting to this listener are
		// ignored.
		if (buttonView.getId() == R.id.startStopWorkSwitch) {
			// The switch stays disabled while a start or stop is in flight, so repeated taps
			// cannot launch the flow twice. SwitchStateTask.onPostExecute, the refusal branch
			// in StartWorkTask and the No button of confirmStartWork enable it again.
			buttonView.setEnabled(false);
			onWorkButtonClick(buttonView);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Asks for the settings that locationRequest needs. The result comes back to this activity
		// through setResultCallback and is handled in onResult.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
				builder.build()).setResultCallback(this);
	}

	/**
	 * Binds views, repositories and click handlers, then starts the first DashboardTask. The
	 * switch listener is not attached here; setStartStopSwitch and SwitchStateTask attach it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_effort);

		bannerLayout = findViewById(R.id.banner);
		bannerImage = findViewById(R.id.banner_image);
		appLogoDashboard = findViewById(R.id.app_logo_dashboard);
		applyBackgroundImage(bannerLayout, bannerImage);

		// context, criteriaListener and messageSink all refer to this activity, and the anonymous
		// listeners and helper calls use them.
		context = this;
		tabLayout = findViewById(R.id.tabs);
		criteriaListener = this;
		messageSink = this;

		preferences = PreferenceStore.getInstance(getApplicationContext());
		employeeDao = EmployeeRepository.getInstance(getApplicationContext());
		routeRepository = RouteRepository.getInstance(getApplicationContext());
		CustomerStatusDao.getInstance(getApplicationContext());
		jobStore = JobStore.getInstance(getApplicationContext());
		workCountDao = JobStore.getInstance(getApplicationContext());
		workSpecRepository = WorkSpecRepository.getInstance(getApplicationContext());
		workRepository = WorkRepository.getInstance(getApplicationContext());
		leaveStore = LeaveStore.getInstance(getApplicationContext());
		WorkModeHelper.getInstance(getApplicationContext());
		WorkflowStatusStore.getInstance(getApplicationContext());
		checkInDao = CheckInDao.getInstance(getApplicationContext());
		workTrackDao = RecordRepository.getInstance(getApplicationContext());
		formSpecDao = FormSpecRepository.getInstance(getApplicationContext());
		formInstanceDao = FormRepository.getInstance(getApplicationContext());
		customerDao = CustomerRepository.getInstance(getApplicationContext());
		dayPlanDao = DayPlanRepository.getInstance(getApplicationContext());
		dayPlanSummaryDao = CustomerDayPlanStore.getInstance(getApplicationContext());
		locationDao = LocationDao.getInstance(getApplicationContext());
		hugeSyncMessageLayout = findViewById(R.id.hugeSyncMsgLayout);
		hugeSyncTextView = findViewById(R.id.hugeSync);
		hugeSyncTextView.setSelected(true);
		workStatusStore = WorkStatusStore.getInstance(getApplicationContext());
		jobInvitationDao = ActionInvitationDao.getInstance(getApplicationContext());
		territoryRepository = TerritoryRepository.getInstance(getApplicationContext());
		geoHelper = TerritoryRepository.getInstance(getApplicationContext());

		toolbar = findViewById(R.id.toolbar);
		String title = "";
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		try {
			title = getIntent().getStringExtra("title");
			if (!TextUtils.isEmpty(title)) {
				getSupportActionBar().setTitle(title);
			}
		} catch (Exception e) {
			// the title extra is optional
		}

		String empName = preferences.getString("employeeName");
		Long empId = preferences.getLong("employeeId", 0L);
		String empNameFromDb = employeeDao.getEmployeeName(empId);
		employee = employeeDao.getEmployee(empId);

		if (!TextUtils.isEmpty(empName) || !TextUtils.isEmpty(empNameFromDb)) {
			if (!TextUtils.isEmpty(empNameFromDb)) {
				empNameFromDb.length();
			} else {
				empName.length();
			}

		}

		progressBar = findViewById(R.id.progress_spinner);
		progressBar.setVisibility(View.GONE);
		startWorkLabel = getString(R.string.startWorkStopWorkText);
		stopWorkLabel = getString(R.string.stopWorkText);

		startStopWorkLayout = findViewById(R.id.startStopWorkLayout);
		startStopWorkSwitch = findViewById(R.id.startStopWorkSwitch);
		startStopWorkLabel = findViewById(R.id.startStopWorkLabel);
		startWorkTimeTextView = findViewById(R.id.startWorkTimeTv);
		TextView empNametv = findViewById(R.id.employeeNameTextView);
		empImageView = findViewById(R.id.empImageView);

		timeOnlyFormat = AppUtils.getTimeFormat(getApplicationContext());
		timeFormat = AppUtils.getDateTimeFormat(getApplicationContext());

		collapsingToolbar = findViewById(R.id.collapsing_toolbar);
		// The expanded title is transparent, so the title becomes visible only once the bar has
		// collapsed.
		collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.transparent));
		final String finalTitle = title;
		AppBarLayout appBarLayout = findViewById(R.id.appbar);
		// Sets the toolbar title once the app bar is fully collapsed: with a scroll range of 300
		// px that happens at offset -300. The range is read on the first callback and then cached.
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			int scrollRange = -1;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				if (scrollRange == -1) {
					scrollRange = appBarLayout.getTotalScrollRange();
				}
				if (scrollRange + verticalOffset == 0) {
					collapsingToolbar.setTitle(finalTitle);
				}
			}
		});
		startWorkTimeTextView = findViewById(R.id.startWorkTimeTv);

		syncPendingItemsButton = findViewById(R.id.syncPendingItems);
		draftFormItemsButton = findViewById(R.id.draftsFormItems);

		Button nearByCustomersWorksButton = findViewById(R.id.nearByCustomersWorks);
		findViewById(R.id.nearByCustomersWorksLine);
		pendingTracksLayout = findViewById(R.id.pendingTracksLayout);
		draftsLayout = findViewById(R.id.draftsLayout);
		syncTracksButton = findViewById(R.id.syncPendingTracks);
		findViewById(R.id.syncPendingTracksLine);
		draftFormItemsLine = findViewById(R.id.draftFormItemsLine);

		customersTitle = findViewById(R.id.customersTitle);
		plannedFutureCustomerCount = findViewById(R.id.plannedFutureCustomerCount);
		todayPlannedCustomersCount = findViewById(R.id.todayPlannedCustomersCount);
		mappedCountTextView = findViewById(R.id.mapped_count);
		completedTodayDayPlanCount = findViewById(R.id.competedTodayDpCount);
		pastThirtyDaysVisitedCountView = findViewById(R.id.pastThirtyDaysVisitedCustomersCount);
		unvisitedCustomersValue = findViewById(R.id.niethterVisitedNorPlannedCount);
		customerActivitiesLayout = findViewById(R.id.customerActivities);

		routePlansLayout = findViewById(R.id.routePlansLayout);
		CardView routePlansCard = findViewById(R.id.routePlanCard);
		CardView waitingForApprovalsCard = findViewById(R.id.waitingApprovalCard);

		invitationLayout = findViewById(R.id.invitationLayout);
		invitationsCount = findViewById(R.id.invitation_count);

		routePlansTitle = findViewById(R.id.routePlanTitle);
		routePlansCount = findViewById(R.id.route_plans_count);
		routePlansCompletedCount = findViewById(R.id.rp_completed_count);
		routePlansInProgressCount = findViewById(R.id.rp_ip_count);
		routePlansYetToStartCount = findViewById(R.id.rp_yts_count);

		LinearLayout worksMetricsLayout = findViewById(R.id.works_metrics);
		workCardsLayout = findViewById(R.id.workCardsListLayout);

		myLeaveApprovalsValue = findViewById(R.id.myleaveApprovalsValueTV);
		myWorkFlowApprovalsValue = findViewById(R.id.myworkFlowApprovalsValueTV);
		leaveApprovalsValue = findViewById(R.id.leaveApprovalsValueTV);
		workFlowApprovalsValue = findViewById(R.id.workFlowApprovalsValueTV);
		checkedInTextView = findViewById(R.id.checkedInTextView);
		submittedFormsTextView = findViewById(R.id.submittedForms);
		nextJobTextView = findViewById(R.id.nextJobTextView);
		workingHoursFromTextView = findViewById(R.id.workingHoursFromTextView);
		startedYourWorkTextView = findViewById(R.id.startedYourWork);
		workingHoursEndsInTextView = findViewById(R.id.workingHoursEndsIn);
		TextView todaysCheckinsTextView = findViewById(R.id.todaysCheckinsTextView);
		TextView yesterdaysCheckinsTextView = findViewById(R.id.yesterdaysCheckinsTextView);
		TextView todaysStartWorksTextView = findViewById(R.id.todaysStartWorksTextView);
		TextView yesterdaysStartWorksTextView = findViewById(R.id.yesterdaysStartWorksTextView);
		todaysCheckinsValue = findViewById(R.id.todaysCheckinsValueTV);
		yesterdaysCheckinsValue = findViewById(R.id.yesterdaysCheckinsValueTV);
		todaysStartWorksValue = findViewById(R.id.todaysStartWorksValueTV);
		yesterdaysStartWorksValue = findViewById(R.id.yesterdaysStartWorksValueTV);

		// mediaPath holds the employee image path used by ProfileImageTask and the image click.
		mediaPath = employeeDao.getImagePath(empId);

		startStopLabelVisible = preferences.getBoolean("label_startstop_visibility", true);
		startStopWorkEnabled = preferences.getBoolean("startStopWork", true);

		// When already working, shows the active record's start time until SwitchStateTask
		// replaces the text.
		if (!preferences.getBoolean("working", false)) {
			startWorkTimeTextView.setVisibility(View.GONE);
		} else {
			WorkRecord stw = workTrackDao.getActiveRecord();
			if (null != stw && null != stw.getStartTime()) {
				String startTime = AppUtils.getDateTimeFormat(getApplicationContext()).format(stw.getStartTime());
				String displayText = "Started at: " + startTime;
				startWorkTimeTextView.setText(Html.fromHtml(displayText));
				startWorkTimeTextView.setVisibility(View.VISIBLE);
			}
		}

		cardBorders = new Drawable[]{
				getResources().getDrawable(R.drawable.border_green),
				getResources().getDrawable(R.drawable.border_yellow),
				getResources().getDrawable(R.drawable.border_red)};

		findViewById(R.id.syncPendingTracksLine);
		syncPendingItemsLine = findViewById(R.id.syncPendingItemsLine);
		pendingWorkInvitationsLine = findViewById(R.id.pendingWorkInvitationsLine);
		pendingJobInvitationsLine = findViewById(R.id.pendingJobInvitationsLine);

		// The online dashboard starts hidden; the tabs appear only when the activity is launched
		// with action "action_online_dashboard".
		findViewById(R.id.onlineDashboardFragment).setVisibility(View.GONE);
		tabLayout.setVisibility(View.GONE);
		if ("action_online_dashboard".equalsIgnoreCase(getIntent().getAction())) {
			tabLayout.setVisibility(View.VISIBLE);
			setupOnlineTabs();
		}

		// The checkout tip loads here, again in onPostResume and after every dashboard load.
		CheckoutTipTask task = new CheckoutTipTask();
		task.execute();


		syncPendingItemsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, PendingTasksActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		draftFormItemsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, DraftFormsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		syncTracksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, PendingTasksActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("pendingTracks", true);
				startActivity(intent);
			}
		});
		pendingWorkInvitationsButton = findViewById(R.id.pendingWorkInvitations);
		pendingWorkInvitationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, WorkAndActionInvitationsActivity.class);
				startActivity(intent);
			}
		});
		pendingJobInvitationsButton = findViewById(R.id.pendingJobInvitations);
		pendingJobInvitationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, JobsActivity.class);
				intent.setAction("pendingInvitations");
				startActivity(intent);
			}
		});
		// Opens the employee image in a viewer. From API 24 the file is shared through
		// FileProvider with read and write grants; older versions use a file URI. Nothing happens
		// without an image path or an employee.
		empImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!TextUtils.isEmpty(mediaPath) && employee != null) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = null;
					File file = new File(mediaPath);
					if (Build.VERSION.SDK_INT >= 24) {
						uri = FileProvider.getUriForFile(MyEffortActivity.this,
                                "in.dorsanex.effortplus.fileprovider", file);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} else {
						uri = Uri.fromFile(file);
					}
					intent.setDataAndType(uri, employee.getImageMimeType());
					startActivity(intent);
				}
			}
		});
		drawerLayout = findViewById(R.id.drawerLayout);
		drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
		drawerFragment.setUp(46, "My EFFORT", null, this);
		statusFragment = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.statusFragment);
		// The status fragment starts hidden; onHistoryChanged and SyncRecordTask still ask it to
		// refresh.
		androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.hide(statusFragment);
		fragmentTransaction.commit();
		CoordinatorLayout coordinateLayout = findViewById(R.id.coordinateLayout);
		// Touches that reach the coordinator layout itself are consumed there.
		coordinateLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		setupFab();

		// dailyPlanType is read here for openDayPlans; DashboardTask keeps its own copy for the
		// dashboard sections.
		dailyPlanType = preferences.getInt("dailyPlanType", 1);
		DashboardTask dashboardTask = new DashboardTask();
		dashboardTask.execute();
	}

	/**
	 * The sync item's icon and visibility are set later by MenuRefreshTask, after the pending
	 * count is read off the main thread.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_my_effort, menu);
		MenuRefreshTask task = new MenuRefreshTask(menu);
		task.execute();
		return true;
	}

	/**
	 * Dismisses the wait dialog and removes this activity from the static client's callback lists,
	 * which would otherwise keep referring to it.
	 */
	@Override
	protected void onDestroy() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (googleApiClient != null) {
			googleApiClient.unregisterConnectionCallbacks(this);
			googleApiClient.unregisterConnectionFailedListener(this);
		}
		super.onDestroy();
	}

	/**
	 * The drawer gets the first chance at any item. Sync reloads the dashboard even offline. With
	 * a network it then either shows sync progress or requests a manual sync, updates the snackbar
	 * and redraws the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (drawerFragment.onOptionsItemSelected(item)) {
			return true;
		} else if (id == R.id.sync) {
			DashboardTask task = new DashboardTask();
			task.execute();
			if (!AppUtils.isNetworkAvailable(context)) {
				Toast.makeText(context, "Please check your internet connection.",
						Toast.LENGTH_SHORT).show();
				return true;
			}
			if (AppUtils.isSyncProgressRequired(getApplicationContext())) {
				openSyncProgress(false);
			} else {
				AppUtils.requestSync(getApplicationContext(), "MyEffortActivity", "ManualSync");
			}
			showSyncSnackbar(true);
			supportInvalidateOptionsMenu();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EffortApplication.activityPaused(this);
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(syncReceiver);
		} catch (IllegalArgumentException e) {
			// the receiver may not have been registered
		}
	}

    /**
     * Reloads the checkout tip each time the activity comes back to the front.
     */
    @Override
    protected void onPostResume() {
		super.onPostResume();
		CheckoutTipTask task = new CheckoutTipTask();
		task.execute();
    }

	/**
	 * onCreate loads the dashboard on the first start; this reloads it when the activity returns
	 * from a stopped state.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		DashboardTask dashboardTask = new DashboardTask();
		dashboardTask.execute();
	}

	/**
	 * Starts listening for sync messages, which onPause stops again. It resyncs the switch through
	 * SwitchStateTask and runs the device, upload, sync and check-in refreshes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(context).registerReceiver(syncReceiver, new IntentFilter("in.dorsanex.effortplus.SYNC_PROCESS"));
		AppUtils.onActivityResumed(this);
		EffortApplication.activityResumed();
		SwitchStateTask stateTask = new SwitchStateTask();
		stateTask.execute();
		AppUtils.checkDeviceSettings(context);
		AppUtils.checkPendingUploads(context);
		showSyncSnackbar(false);
		supportInvalidateOptionsMenu();
		AppUtils.scheduleSync(context);
		AppUtils.refreshCheckInState(context, null);
		AppUtils.updateWidgets(getApplicationContext());
	}

	/**
	 * Entry point of the start/stop flow after the switch is toggled. With a correct date/time and
	 * outside read-only mode, it first sets the switch to the current state, which it shows while
	 * the flow runs. On leave it asks before starting; otherwise StartWorkTask chooses the next
	 * step. Otherwise it only resyncs the switch.
	 */
	public void onWorkButtonClick(View view) {
		captureImageAtStartWork = preferences.getBoolean(
				"captureImageAtStartWork", false);
		AppUtils.logEvent("actionClick", "stopwork and startwork", "From home icon", getClass().getSimpleName());
		boolean isLeaveApplied = leaveStore.isOnLeave();
		boolean isLeaveFormApplied = leaveStore.hasAppliedLeave();
		working = preferences.getBoolean("working", false);
		if (AppUtils.isDateTimeCorrect(getApplicationContext())
				&& !AppUtils.isReadOnlyMode(getApplicationContext())) {
			if (working) {
				// Before a sign-out, the customer check-in state is refreshed.
				AppUtils.refreshCheckInState(context, null);
				setStartStopSwitch(true);
			} else {
				setStartStopSwitch(false);
			}
			// The leave check applies only to signing in; a sign-out is not blocked here.
			if ((isLeaveFormApplied || isLeaveApplied) && !working) {
				String msg = isLeaveFormApplied ? getString(R.string.start_work_dialog_applied_leave) : getString(R.string.start_work_dialog_on_leave);
				confirmStartWork(true, msg);
			} else {
				StartWorkTask task = new StartWorkTask();
				task.execute();
			}

		} else {
			new SwitchStateTask().execute();
		}

	}

	/**
	 * Adds a check-in activity for the checked-in customer whenever a record is reported.
	 */
	@Override
	public void onRecordChanged(CheckInContext record, String message, boolean newRecord) {
		if (record != null) {
			AppUtils.addCheckInActivity(this, preferences.getLong("checkInCustomer", 0L), record, newRecord);
		}
	}

	/**
	 * Opens an empty customer form (_id 0), subject to the start-work rule in
	 * startActivityIfWorking.
	 */
	protected void openAddCustomer(String mess) {
		AppUtils.logEvent("actionClick", "addCustomer", mess, getClass().getSimpleName());
		Intent intent = new Intent(this, CustomerActivity.class);
		intent.putExtra("_id", 0L);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityIfWorking(intent);
	}

    /**
     * Receives results of the dialogs that use this sink. "cancel" resyncs the switch so it leaves
     * the state set for the aborted flow, and "performStartWorkUpdate" runs SyncRecordTask. Other
     * messages are ignored.
     */
    @Override
    public void showMessage(String message) {
		switch (message) {
			case "cancel":
				new SwitchStateTask().execute();
				break;
			case "performStartWorkUpdate":
				// after sign in update with image re-fetch the record
				new SyncRecordTask().execute();
				break;
		}

    }

	/**
	 * Only shows the notice that the checkout option stays off.
	 */
	@Override
	public void refresh() {
		showCheckInDialog("Checkout option will not enable any more on home/agenda screen. To enable go to settings and enable.", "Ok");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	/**
	 * Reads the pending sync count in the background, then sets the sync item: a pending-items
	 * icon when the count is above 0, otherwise the refresh icon. While a sync runs the item is
	 * hidden and the spinner shown; otherwise the item is visible unless the drawer is open.
	 */
	private class MenuRefreshTask extends AsyncTask<Void, Void, Void> {
		int pendingCount;
		Menu menu;

		public MenuRefreshTask(Menu menu) {
			this.menu = menu;
		}

		@Override
		protected Void doInBackground(Void... params) {
			pendingCount = AppUtils.getPendingSyncCount
					(getApplicationContext(), false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pendingCount > 0) {
				menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_sync_pending_items));
			} else {
				menu.findItem(R.id.sync).setIcon(getResources().getDrawable(R.drawable.ic_navigation_refresh));
			}
            if (AppUtils.isSyncInProgress(getApplicationContext())) {
				menu.findItem(R.id.sync).setVisible(false);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				// When no sync runs the snackbar is dropped, since it only reports an active sync.
				menu.findItem(R.id.sync).setVisible(!drawerFragment.isDrawerOpen());
				progressBar.setVisibility(View.GONE);
				if (syncSnackbar != null) {
					syncSnackbar.dismiss();
				}
			}
		}
	}

	/**
	 * Shows the "msg" extra of sync broadcasts in the snackbar, building one first if none is
	 * showing. Broadcasts without "msg" are ignored, and any exception is caught here.
	 */
	class SyncStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.hasExtra("msg")) {
					String syncStatus = intent.getStringExtra("msg");
					if (!syncSnackbar.isShown()) {
						showSyncSnackbar(false);
					}

					if (!TextUtils.isEmpty(syncStatus)) {
						syncSnackbar.setText("" + syncStatus);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Reads the tip preference and the checked-in customer in the background. It then clears the
	 * tip container and shows the checkout tip only if the preference is true, a customer id is
	 * set and that customer exists.
	 */
	private class CheckoutTipTask extends AsyncTask<Void,
			Void, Void> {
		boolean showTip;
		long customerId;
		Customer customer = null;

		@Override
		protected Void doInBackground(Void... params) {
			showTip = preferences.getBoolean(
					"showCheckoutOptionOnAgendaHome", true);
			customerId = preferences.getLong("checkInCustomer", 0L);
			customer = customerDao.getCustomer(customerId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LinearLayout tipContainer = findViewById(R.id.tipContainer);
			tipContainer.removeAllViews();
			if (showTip && customerId != 0L && customer != null) {
				TipsHelper tipsHelper = TipsHelper.getInstance();
				tipsHelper.showTip(context, customer.getName(),
						"1", R.id.tipContainer, MyEffortActivity.this, true
				);
			}
		}
	}

	/**
	 * Reads the sign-in/out settings off the main thread, then starts the next step: a sign-in or
	 * sign-out form, or LocationCaptureActivity with the checks and options the capture needs. It
	 * relies on the activity's working flag from onWorkButtonClick and on signInActivityVisible
	 * and signOutActivityVisible as last loaded.
	 */
	private class StartWorkTask extends AsyncTask<Void, Void, Void> {
		int trackType;
		int formOnSignInSignOut;
		String reqAccuracy;
		String signOutFormSpecUniqueId;
		String signInFormSpecUniqueId;
		boolean isLocationCheckMandatory;
		boolean useAvailableLocations;
		int startWorkReasonRequired;
		int locServ;
		int proximityRadius;
		Employee employee;
		Long signOutFormId;
		Long signInFormId;

		/**
		 * Snapshots every preference and form spec id the decision needs; these task fields shadow
		 * the activity's fields of the same names for this run.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			trackType = preferences.getInt(
					"empTrackTypeId", 2);
			reqAccuracy = preferences.
					getString("locServSignInOut", "1");
			isLocationCheckMandatory = preferences.getBoolean("nearWorkLocationMandatoryCheck", false);
			startWorkReasonRequired = preferences.getInt(
					"startWorkReasonRequired", 0);

			// The same "locServSignInOut" preference is read as text for the capture screen's
			// accuracy extra and as an int for the dialog rule below.
			locServ = preferences.getInt("locServSignInOut",
					Integer.parseInt("1"));
			proximityRadius = preferences.getInt("defaultNearWorkLocationMandatoryCheckRadius", 0);
			employee = employeeDao.getEmployee(preferences.getLong("employeeId",
                    0L));

			signOutFormSpecUniqueId = preferences.getString("signOutFormSpecUniqueId", "");
			signOutFormId = formSpecDao.getFormSpecId(signOutFormSpecUniqueId);

			signInFormSpecUniqueId = preferences.getString("signInFormSpecUniqueId", "");
			signInFormId = formSpecDao.getFormSpecId(signInFormSpecUniqueId);

			formOnSignInSignOut = preferences.getInt("formOnSignInSignOut", 0);
			useAvailableLocations = AppUtils.useAvailableLocations(preferences);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// LAT_LNG collects the places the employee may sign in or out from; it goes to the
			// capture screen together with proximityRadius.
			ArrayList<LatLng> LAT_LNG = new ArrayList<LatLng>();
			List<Integer> mappedLocationIds = territoryRepository.getMappedLocationIds(
					preferences.getEmployeeId());
			// Only with the mandatory location check: without an employee position and with no
			// mapped location list, a sign-in is refused with a toast. The switch is reset and
			// re-enabled, because onCheckedChanged disabled it.
			if (isLocationCheckMandatory) {
				if ((employee == null || employee.getLatitude() == null || employee.getLongitude() == null)
						&& mappedLocationIds == null) {
					if (!working) {
						Toast.makeText(getApplicationContext(),
								"Your work location is not defined, please contact your manager", Toast.LENGTH_SHORT).show();
						startStopWorkSwitch.setChecked(working);
						startStopWorkSwitch.setEnabled(true);
						return;
					}
				}
				Double lattitude = employee != null ? employee.getLatitude() : null;
				Double longitude = employee != null ? employee.getLongitude() : null;
				// The employee's own position counts only when both coordinates are present and
				// non-zero.
				if (lattitude != null && longitude != null && lattitude != 0 && longitude != 0) {
					LatLng latLng = new LatLng(lattitude, longitude);
					LAT_LNG.add(latLng);
				}
				// Mapped locations are added only when signing in, and one at 0,0 is skipped. An
				// employee position plus two mapped locations with coordinates give three entries.
				if (mappedLocationIds != null && mappedLocationIds.size() > 0 && !working) {
					for (int i = 0; i < mappedLocationIds.size(); i++) {
						Double lattitude1 = geoHelper.getLatitude
								(mappedLocationIds.get(i));
						Double longitude1 = geoHelper.getLongitude
								(mappedLocationIds.get(i));
						if (lattitude1 != 0 || longitude1 != 0) {
							LAT_LNG.add(new LatLng(lattitude1, longitude1));
						}
					}
				}
			}
			// Without the mandatory check, a sign-in with no reason, no image and a configured
			// sign-in form skips location capture and opens the form directly (request 1).
			if (!isLocationCheckMandatory) {
				captureImageAtStartWork = preferences.getBoolean(
						"captureImageAtStartWork", false);
				if (startWorkReasonRequired == 0 && !captureImageAtStartWork) {
					if (!working && signInActivityVisible && formOnSignInSignOut == 1
							&& signInFormId != null) {
						Intent intent = null;
						if (preferences.isAdvancedFormsEnabled()) {
							intent = AdvancedFormActivity.formIntentForAction(
									context, signInFormId.longValue(), FormHost.FormType.FILL_SIGN_IN_FORM);
						} else {
							intent = FormActivity
									.createSignInOutIntent(context, signInFormId, true);
						}
						startActivityForResult(intent, 1);
						return;
					}
				}
				// A configured sign-out form opens with request 2; the advanced form variant also
				// receives currentWork.
				if (working && signOutActivityVisible && formOnSignInSignOut == 1 && signOutFormId != null) {
					Intent intent = null;
					if (preferences.isAdvancedFormsEnabled()) {
						intent = AdvancedFormActivity
								.createLocationIntent(context,
										signOutFormId.longValue(), FormHost.FormType.FILL_SIGN_OUT_FORM, currentWork);
					} else {
						intent = FormActivity.createSignInOutIntent
								(context, signOutFormId, false);
					}
					startActivityForResult(intent, 2);
				} else {
					// In any other case the location is captured, and the result comes back as
					// request 123.
					Intent intent = LocationCaptureActivity.newIntent(getApplicationContext());
					Bundle bundle = new Bundle();
					bundle.putInt("trackingType", trackType);
					bundle.putString("key_reqLocAccuracy", reqAccuracy);
					bundle.putBoolean("useAvailableLocations", useAvailableLocations);
					bundle.putBoolean("isLocationCheckMandatory",
							isLocationCheckMandatory);
					// Text the capture screen shows when the employee is too far from every
					// allowed location.
					String signInOut = " You are not near your work location, cannot " + (working ? "sign out" : "sign in");
					String proximityCheckFailureMessage = signInOut;
					bundle.putString("proximityCheckFailureMessage",
							proximityCheckFailureMessage);
					bundle.putBoolean("signInOrSignOut", working);
					// showDialog: locServ 1 sets true. Otherwise a sign-out sets true only with a
					// form mode and a sign-out form, and a sign-in sets true with a form mode and
					// sign-in form or with a required reason. In the remaining sign-in case the
					// key stays unset; locServ 2, form mode 0 and reason 0 leave it unset.
					if (locServ != 1) {
						if (working) {
							if (formOnSignInSignOut == 0
									|| signOutFormId == null) {
								bundle.putBoolean("showDialog", false);
							} else
								bundle.putBoolean("showDialog", true);
						} else if ((formOnSignInSignOut != 0 && signInFormId != null)
								|| startWorkReasonRequired != 0) {
							bundle.putBoolean("showDialog", true);
						}
					} else {
						bundle.putBoolean("showDialog", locServ == 1);
					}
					// No selfie is asked for a sign-out with a sign-out form or in
					// available-location mode; otherwise the start-image setting decides.
					if (formOnSignInSignOut != 0
							&& signOutFormId != null
							&& working) {
						bundle.putBoolean("captureSelfie", false);
					} else {
						if (working
								&& AppUtils.useAvailableLocations(preferences)) {
							bundle.putBoolean("captureSelfie", false);
						} else {
							bundle.putBoolean("captureSelfie",
									captureImageAtStartWork);
						}
					}

					bundle.putSerializable("LAT_LNG", LAT_LNG);

					bundle.putBoolean("checkOutInCheckInLocation", false);
					bundle.putBoolean("forceCheckIn", false);
					bundle.putInt("proximityRadius", proximityRadius);
					// currentAction is 1 for a sign-in and 2 for a sign-out.
					int whichAction = working ? 2 : 1;
					bundle.putInt("currentAction", whichAction);
					intent.putExtras(bundle);
					startActivityForResult(intent, 123);
				}
			} else {
				// With the mandatory check the same steps run without the direct sign-in form
				// shortcut, so a sign-in always passes location capture first.
				if (working && signOutActivityVisible && formOnSignInSignOut == 1 && signOutFormId != null) {
					Intent intent = null;
					if (preferences.isAdvancedFormsEnabled()) {
						intent = AdvancedFormActivity
								.createLocationIntent(context,
										signOutFormId.longValue(), FormHost.FormType.FILL_SIGN_OUT_FORM, currentWork);
					} else {
						intent = FormActivity.createSignInOutIntent
								(context, signOutFormId, false);
					}
					startActivityForResult(intent, 2);
				} else {
					Intent intent = LocationCaptureActivity.newIntent(getApplicationContext());
					Bundle bundle = new Bundle();
					bundle.putInt("trackingType", trackType);
					bundle.putString("key_reqLocAccuracy", reqAccuracy);
					bundle.putBoolean("useAvailableLocations", useAvailableLocations);
					bundle.putBoolean("isLocationCheckMandatory", isLocationCheckMandatory);
					String signInOut = " You are not near your work location, cannot " + (working ? "sign out" : "sign in");
					String proximityCheckFailureMessage = signInOut;
					bundle.putString("proximityCheckFailureMessage",
							proximityCheckFailureMessage);
					bundle.putBoolean("signInOrSignOut", working);
					if (locServ != 1) {
						if (working) {    //Sign Out condition
							if (formOnSignInSignOut == 0
									|| signOutFormId == null) {
								bundle.putBoolean("showDialog", false);
							} else
								bundle.putBoolean("showDialog", true);
						} else if ((formOnSignInSignOut != 0 && signInFormId != null)
								|| startWorkReasonRequired != 0) {
							bundle.putBoolean("showDialog", true);
						}
					} else {
						bundle.putBoolean("showDialog", locServ == 1);
					}
					if (formOnSignInSignOut != 0
							&& signOutFormId != null
							&& working) {
						bundle.putBoolean("captureSelfie", false);
					} else {
						if (working
								&& AppUtils.useAvailableLocations(preferences)) {
							bundle.putBoolean("captureSelfie", false);
						} else {
							bundle.putBoolean("captureSelfie",
									captureImageAtStartWork);
						}
					}

					bundle.putSerializable("LAT_LNG", LAT_LNG);
					bundle.putBoolean("checkOutInCheckInLocation", false);
					bundle.putBoolean("forceCheckIn", false);
					bundle.putInt("proximityRadius", proximityRadius);
					int whichAction = working ? 2 : 1;
					bundle.putInt("currentAction", whichAction);
					intent.putExtras(bundle);
					startActivityForResult(intent, 123);
				}
			}
		}
	}

	/*
	 * Task for determining the state of the sign in/out switch
	 */
	private class SwitchStateTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Shadows the activity's working flag, so this task uses the preference value read in its
		 * own background step.
		 */
		boolean working;
		WorkRecord activeWork;

		/**
		 * Reads the working state, the active work record and today's sign-in count.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			working = preferences.getBoolean("working", false);
			activeWork = workTrackDao.getActiveRecord();
			String todayStart = DateUtils2.getDayStart(0);
			String todayEnd = DateUtils2.getDayEnd(0);
			todaysStartWorksCount = workTrackDao.getSignInCount(todayStart, todayEnd);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Sets the switch and label to the stored state with the listener removed. While
			// working it shows the active record's start, as a time only if it was today. With
			// signOutCondition 1 and no active record, it shows the last sign-in time instead.
			if (startStopWorkSwitch != null) {
				startStopWorkSwitch.setOnCheckedChangeListener(null);
				startStopWorkSwitch.setChecked(working);
				if (working) {
					startStopWorkLabel.setText(stopWorkLabel);
					int signOutCondition = preferences.getInt("signOutCondition", 1);
					WorkRecord workRecord = null;
					if (null != activeWork && null != activeWork.getStartTime()) {
						String startTime = null;
						if (DateUtils.isToday(activeWork.getStartTime().getTime())) {
							startTime = "" + AppUtils.getTimeFormat(getApplicationContext()).format(activeWork
									.getStartTime());
						} else {
							startTime = AppUtils.getDateTimeFormat(getApplicationContext()).format(activeWork.getStartTime());
						}
						String displayText = "Signed in at: " + startTime;
						startWorkTimeTextView.setText(Html.fromHtml(displayText));
						startWorkTimeTextView.setVisibility(View.VISIBLE);
					} else if (signOutCondition == 1 && activeWork == null) {
						workRecord = workTrackDao.getLastSignInRecord();
						if (null != workRecord && null != workRecord.getStartTime()) {
							String signInTime = AppUtils.getDateTimeFormat(getApplicationContext()).format(workRecord.getStartTime());
							String displayText = "Signed in at: " + signInTime;
							startWorkTimeTextView.setText(Html.fromHtml(displayText));
							startWorkTimeTextView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					startStopWorkLabel.setText(startWorkLabel);
					startWorkTimeTextView.setVisibility(View.GONE);
				}

				// This is where the switch is enabled again after onCheckedChanged disabled it,
				// unless DashboardTask locked it (not clickable: no first sync yet, or items
				// pending). The listener is attached last so the setChecked above stays silent.
				startStopWorkSwitch.setEnabled(startStopWorkSwitch.isClickable());
				startStopWorkSwitch.setOnCheckedChangeListener(MyEffortActivity.this);
			}
			if (todaysStartWorksValue != null) {
				todaysStartWorksValue.setText(String.valueOf(todaysStartWorksCount));
			}
			// Refreshes the work notification to match the state just drawn.
			AppUtils.updateWorkNotification(getApplicationContext());
		}
	}

	/**
	 * Runs after a start or stop has been saved. The background step reads the working flag and
	 * today's shift and posts a write of "working" to the main thread. That write stores the
	 * opposite value, so false becomes "true" after a start, unless
	 * "signInSignOutRecordFromServer" is set, which writes the value back unchanged. onPostExecute
	 * then redraws the switch and starts or stops the work services.
	 */
	private class SyncRecordTask extends AsyncTask<Void, Void, Void> {
		boolean working;
		boolean connectedBefore;
		boolean connectedAfter;
		boolean workingAfter;
		WorkShift shift;

		@Override
		protected Void doInBackground(Void... params) {

			working = preferences.getBoolean("working", false);
			connectedBefore = AppUtils.isTrackingEnabled(getApplicationContext());
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (preferences.getBoolean("signInSignOutRecordFromServer",
							false)) {
						preferences.putString("working",
								working ? "true" : "false");
					} else {
						preferences.putString("working",
								working ? "false" : "true");
					}
					AppUtils.refreshWorkState();

				}
			});
			// The shift for today's day of the week supplies the end time scheduled in
			// onPostExecute.
			Calendar cal = Calendar.getInstance();
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			shift = WorkModeHelper.getInstance(getApplicationContext())
					.getShiftForDay(dayOfWeek);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Tracking is sampled before the post and here, after it (both run on the main
			// looper, the post first); the tracking alarms and service are reset only when the
			// two samples differ.
			connectedAfter = AppUtils.isTrackingEnabled(getApplicationContext());
			workingAfter = preferences.getBoolean("working", false);
			if (connectedBefore != connectedAfter) {
				EffortApplication.resetTrackingAlarms();
				EffortApplication.resetTrackingService();
			}
			SwitchStateTask task = new SwitchStateTask();
			task.execute();
			// After a sign-in, the end of today's shift is scheduled when the shift has an end
			// time; the work services start either way.
			if (workingAfter) {
				if (shift != null && shift.getEndTime() != null) {
					AppUtils.scheduleWorkEnd(
							getApplicationContext(),
							shift.getEndTime().getTime());
				}
				AppUtils.startWorkServices(getApplicationContext());
			} else {
				AppUtils.stopWorkServices(getApplicationContext());
			}
			if (statusFragment != null) {
				statusFragment.refreshStatus();
			}

		}
	}

	/*
	 * Task that loads and renders the dashboard counts
	 */
	private class DashboardTask extends
            AsyncTask<Void, Void, Void> {

		private boolean routeVisible;
		private boolean jobVisible;
		private boolean dayPlansVisible;
		private int dailyPlanType;
		private String employeeIdText;
		private boolean addJobVisible;
		private boolean viewJobVisible;
		private boolean modifyJobVisible;
		private boolean addJobInvitationVisible;
		private boolean viewJobInvitationVisible;
		private boolean modifyJobInvitationVisible;
		private boolean viewRouteVisible;
		private boolean hasInvitations;
		private String invitationsLabel;
		private String routePlansLabel;
		private String dayPlannerLabel;
		private int mappedCount;
		Set<String> dayPlanCustomerIds;
		Set<String> pastThirtyDaysVisitedIds;
		Set<String> unvisitedCustomerIds;
		Set<String> completedCustomerIds;
		Set<String> visitedCustomerIdsFromCheckin;
		Set<String> visitedCustomerIds;
		int pastThirtyDaysVisitedCount;
		int plannedFutureCount;
		int unvisitedCount;

		/**
		 * Gathers everything the dashboard shows, off the main thread: invitation and sync counts,
		 * labels and visibility, approvals, job and work totals, day and route plan counts,
		 * customer coverage sets, today's and yesterday's check-ins and sign-ins, and the work
		 * spec cards. Results go into task fields and activity fields that onPostExecute reads.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			dailyPlanType = preferences.getInt("dailyPlanType", 1);
			monthStart = Calendar.getInstance();
			monthStart.set(Calendar.DAY_OF_MONTH, 1);
			monthStart.set(Calendar.HOUR_OF_DAY, 0);
			monthStart.set(Calendar.MINUTE, 0);
			monthStart.set(Calendar.SECOND, 0);
			monthStart.set(Calendar.MILLISECOND, 0);
			pendingWorkInvitationCountValue = workRepository.getPendingWorkInvitationCount();
			pendingJobInvitationCountValue = workCountDao.getPendingInvitationCount();
			pendingSyncCount = AppUtils.getPendingSyncCount(
					getApplicationContext(), false);

			pendingTracksCount = AppUtils.getPendingTracksCount(
					getApplicationContext());
			draftItemsCount = formInstanceDao.getDraftCount();

			// invitationSummary is reused for the menu entries 50, 18 and 38, which supply the
			// invitations, route plans and day planner labels. A missing entry or empty label
			// falls back to the default text, and only entry 50 sets hasInvitations.
			invitationSummary = workStatusStore.getMenuEntry(50L);
			if (invitationSummary != null) {
				hasInvitations = invitationSummary.isVisible();
				invitationsLabel = invitationSummary.getLabel();
				if (TextUtils.isEmpty(invitationsLabel)) {
					invitationsLabel = "Invitations";
				}
			} else {
				invitationsLabel = "Invitations";
			}

			invitationSummary = workStatusStore.getMenuEntry(18L);
			if (invitationSummary != null) {
				routePlansLabel = invitationSummary.getLabel();
				if (TextUtils.isEmpty(routePlansLabel)) {
					routePlansLabel = "Route plans";
				}
			} else {
				routePlansLabel = "Route plans";
			}

			invitationSummary = workStatusStore.getMenuEntry(38L);
			if (invitationSummary != null) {
				dayPlannerLabel = invitationSummary.getLabel();
				if (TextUtils.isEmpty(dayPlannerLabel)) {
					dayPlannerLabel = "Day planner";

				}
			} else {
				dayPlannerLabel = "Day planner";
			}
			// Fills the two workflow approval fields shown in onPostExecute.
			loadWorkFlowCounts();
			preferences.getBoolean("label_agenda_visibility", true);
			routeVisible = preferences.getBoolean("label_route_visibility", true);
			preferences.getBoolean("label_workflow_visibility", true);
			preferences.getBoolean("label_customer_visibility", true);
			jobVisible = preferences.getBoolean("label_job_visibility", true);
			preferences.getBoolean("label_form_visibility", true);
			preferences.getBoolean("label_message_visibility", true);
			preferences.getBoolean("label_namedLocation_visibility", true);
			preferences.getBoolean("label_knowledgeBase_visibility", true);
			preferences.getBoolean("label_leave_visibility", true);
			preferences.getBoolean("label_holiday_visibility", true);
			preferences.getBoolean("label_setting_visibility", true);
			preferences.getBoolean("label_help_visibility", true);
			preferences.getBoolean("label_job_visibility", true);
			preferences.getBoolean("label_reports_visibility", true);
			dayPlansVisible = preferences.getBoolean("label_day_plans_visibility", true);
			preferences.getBoolean("label_chat_messages_visibility", true);
			preferences.getBoolean("label_my_effort_visibility", true);

			// showAddMenu reads these entries, so the add menu reflects the last finished load.
			menuEntries = workStatusStore.getMenuEntries(true);


			preferences.getBoolean("addCustomer", true);
			preferences.getBoolean("viewCustomer", true);
			preferences.getBoolean("modifyCustomer", true);
			preferences.getBoolean("viewMap", true);
			preferences.getBoolean("manageNamedLocations", true);
			employeeIdText = preferences.getString("employeeId");


			addJobVisible = preferences.getBoolean("addJob", true);
			viewJobVisible = preferences
					.getBoolean("viewJob", true);
			modifyJobVisible = preferences.getBoolean("modifyJob", true);
			addJobInvitationVisible = preferences.getBoolean("addJobInvitation", true);
			viewJobInvitationVisible = preferences.getBoolean("viewJobInvitation", true);
			modifyJobInvitationVisible = preferences.getBoolean("modifyJobInvitation", true);
			viewRouteVisible = preferences
					.getBoolean("viewRoute", true);
			preferences.getBoolean("addLeave", true);
			preferences.getBoolean("viewLeave", true);
			preferences.getBoolean("modifyLeave", true);
			preferences.getBoolean("deleteLeave", true);
			preferences.getBoolean("addJob", true);
			preferences.getBoolean("viewJob", true);
			preferences
					.getBoolean("modifyJob", true);

			jobPluralLabel = preferences.getLabel("label_job_plural", "Jobs");

			customerPluralLabel = preferences.getLabel(
					"label_customer_plural", "Customers");

			formPluralLabel = preferences.getLabel("label_form_plural", "Forms"
			);

			jobSingularLabel = preferences
					.getLabel("label_job_singular", "Job");
			workSingularLabel = preferences
					.getLabel("label_work_singular", "Work");

			pendingInvitationsCount = workCountDao.getPendingInvitationCount();
			pendingWorkInvitationsCount = workRepository.getWorkInvitationCount();
			// Job and work totals need a numeric employee id; without one the fields keep their
			// earlier values.
			if (!TextUtils.isEmpty(employeeIdText)) {
				worksPending = jobStore.getPendingJobsCount(Long
						.parseLong(employeeIdText));
				completedWorks = jobStore.getCompletedJobsCount(Long
						.parseLong(employeeIdText));
				rejectedWorks = jobStore.getRejectedJobsCount(Long
						.parseLong(employeeIdText));
				inProgressWorks = jobStore.getInProgressJobsCount(Long
						.parseLong(employeeIdText));
				lastSixPendingWorks = workRepository.getLastSixDaysPendingCount(Long
						.parseLong(employeeIdText));
				lastSixCompletedWorks = workRepository.getLastSixDaysCompletedCount(Long
						.parseLong(employeeIdText));
				lastSixRejectedWorks = workRepository.getLastSixDaysRejectedCount(Long
						.parseLong(employeeIdText));
				lastSixInProgressWorks = workRepository.getLastSixDaysInProgressCount(Long
						.parseLong(employeeIdText));
			}

			myLeaveApprovalsCount = leaveStore.getMyLeaveApprovalsCount();
			leaveApprovalsCount = leaveStore.getLeaveApprovalsCount();

			checkInCount = checkInDao.getMonthCheckInCount();

			submittedFormsCount = formInstanceDao.getSubmittedFormsCount(preferences.getEmployeeId());

			nextJob = jobStore.getNextJob(true);
			nextWork = workRepository.getNextWork();
			dayPlan = dayPlanDao.getTodayDayPlan();
			// Pending day plan customers are the plan's customers minus those covered: 10
			// customers with 4 covered give 6 pending. Without a plan for today both fields keep
			// their earlier values.
			if (dayPlan != null) {
				dayPlansCompleted = dayPlanSummaryDao.getCoveredCount(dayPlan.getId
						());
				int totalCount = dayPlanDao.getCustomerCount(dayPlan.getId
						());
				dayPlansPending = totalCount - dayPlansCompleted;
			}

			ArrayList<Integer> counts = routeRepository.getRoutePlanCounts();
			// Route counts need at least two entries: index 0 is completed, index 1 pending.
			if (counts != null && counts.size() > 1) {
				routePlansCompleted = counts.get(0);
				routePlansPending = counts.get(1);
			}

			String todayStart = DateUtils2.getDayStart(0);
			String todayEnd = DateUtils2.getDayEnd(0);
			String yesterdayStart = DateUtils2.getDayStart(1);
			String yesterdayEnd = DateUtils2.getDayEnd(1);

			mappedCustomerIds = AppUtils.getMappedCustomerIds(getApplicationContext());
			dayPlanCustomerIds = new HashSet<>();
			pastThirtyDaysVisitedIds = new HashSet<>();
			completedCustomerIds = new HashSet<>();
			visitedCustomerIds = new HashSet<>();
			visitedCustomerIdsFromCheckin = new HashSet<>();
			new HashSet<>();
			unvisitedCustomerIds = new HashSet<>();
			dayPlanCustomerIds = dayPlanDao.getPlannedCustomerIds();
			// The planned customer set also gives the planned future tile count.
			plannedFutureCount = dayPlanCustomerIds.size();
			// Unvisited customers start as mapped ids minus planned ids minus ids visited in the
			// past thirty days, and completed customers go into the visited set. For example,
			// mapped "1,2,3,4,5", planned {2} and visited {3} leave [1,4,5] here.
			if (TextUtils.isEmpty(mappedCustomerIds)) {
				mappedCount = 0;
			} else {
				String[] customerIdArray = mappedCustomerIds.split(",");
				List<String> customerIdList = new LinkedList<String>(Arrays.asList(customerIdArray));
				mappedCount = customerIdArray.length;
				String query = customerDao.getCustomerFilter(mappedCustomerIds);
				pastThirtyDaysVisitedIds = customerDao.getVisitedCustomerIds(query);
				pastThirtyDaysVisitedCount = customerDao.getVisitedCustomerCount(query);
				completedCustomerIds = customerDao.getCompletedCustomerIds(query);
				visitedCustomerIds.addAll(completedCustomerIds);
				// mapped customers that are neither planned nor visited in the past thirty days
				customerIdList.removeAll(dayPlanCustomerIds);
				customerIdList.removeAll(pastThirtyDaysVisitedIds);
				unvisitedCustomerIds.addAll(customerIdList);
				unvisitedCount = customerIdList.size();
				unvisitedCustomerIdList = TextUtils.join(",", unvisitedCustomerIds);
			}
			// Customers Visited from Checkin
			visitedCustomerIdsFromCheckin = checkInDao.getCheckedInCustomerIds();
			// Completed and checked-in customers are then removed too: with completed {4} the
			// example ends as {1,5} and unvisitedCount 2. The count and id string are rebuilt only
			// when the visited set is non-empty.
			visitedCustomerIds.addAll(visitedCustomerIdsFromCheckin);
			if (visitedCustomerIds.size() > 0) {
				unvisitedCustomerIds.removeAll(visitedCustomerIds);
				unvisitedCount = unvisitedCustomerIds.size();
				unvisitedCustomerIdList = TextUtils.join(",", unvisitedCustomerIds);
			}
			todaysCheckinsCount = checkInDao.getCheckInCount(
					todayStart, todayEnd);
			yesterdaysCheckinsCount = checkInDao.getCheckInCount(
					yesterdayStart, yesterdayEnd);
			todaysStartWorksCount = workTrackDao.getSignInCount(todayStart, todayEnd);
			yesterdaysStartWorksCount = workTrackDao.getSignInCount(yesterdayStart, yesterdayEnd);

			checkInCount = checkInDao.getMonthCheckInCount();
			submittedFormsCount = formInstanceDao.getSubmittedFormsCount(preferences.getEmployeeId());

			// Each work spec's actionable flags are updated before DashboardCard.build reads the
			// specs.
			formSpecs = workSpecRepository.getWorkSpecs();
			for (WorkSpec fs : formSpecs) {
				List<Long> filledForms = workRepository.getWorkIdsForSpec(fs.getId());
				workRepository.updateActionableFlags(filledForms);
			}

			dashboardCards = DashboardCard.build(getApplicationContext(), formSpecs,
					7);

			// The route plan summary loads only when routes are viewable and the plan type is
			// neither 1 nor 2; onPostExecute uses the same rule to show the section.
			if (viewRouteVisible && routeVisible) {
				if (dailyPlanType != 1 && dailyPlanType != 2) {
					routePlanSummary = RoutePlanSummary.load(getApplicationContext());
				}
			}
			if (dayPlansVisible) {
				dayPlanCounts = dayPlanDao.getDayPlanCounts();
			}
			return null;
		}

		/**
		 * Shows the wait dialog before loading; onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		/**
		 * Applies the loaded data in order: switch lock, pending banners, work cards, customer
		 * tiles, route plans, invitations, summary cards, approvals, status sentences, next job or
		 * work, check-in and sign-in counts, start/stop visibility and logo.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			CheckoutTipTask task = new CheckoutTipTask();
			task.execute();
			String emptyText = "";
			// Locks the switch, disabled and not clickable, until a first sync has finished: no
			// "remoteSyncTime" while "isFirstSyncTriggered" is true. SwitchStateTask re-enables
			// the switch only while it is clickable, so the lock survives its runs.
			if (TextUtils.isEmpty(preferences.getString("remoteSyncTime", "")) && preferences.getBoolean("isFirstSyncTriggered", true)) {
				startStopWorkSwitch.setEnabled(false);
				startStopWorkSwitch.setClickable(false);
			} else if (preferences.getBoolean("dontAllowUserToSignInWithSyncPendingItems",
					false)) {
				// Under the pending-items rule only a sign-in can be locked; while working the
				// switch stays usable so the employee can sign out.
				if (!preferences.getBoolean(
						"working", false)) {
					// Daily mode locks whenever any item is pending.
					if (preferences.getBoolean(
							"dontAllowUserToSignInWithSyncPendingItemsDaily",
							false)) {
						if (pendingSyncCount > 0) {
							startStopWorkSwitch.setEnabled(false);
							startStopWorkSwitch.setClickable(false);
						} else {
							startStopWorkSwitch.setEnabled(true);
							startStopWorkSwitch.setClickable(true);
						}
					} else if (preferences.getBoolean(
							"dontAllowUserToSignInWithSyncPendingItemsDays", false)) {
						// Day-range mode locks only between the two days of the month, both
						// included: from 25 to 31 with 3 items pending it locks on the 28th but
						// not on the 10th. If neither mode is set, the switch keeps its previous
						// state.
						int fromDate = preferences.getInt(
								"dontAllowUserToSignInWithSyncPendingItemsFromDate", 0);
						int toDate = preferences.getInt(
								"dontAllowUserToSignInWithSyncPendingItemsToDate", 0);
						int today = Calendar.getInstance().get(
								Calendar.DAY_OF_MONTH);
						if (today >= fromDate && today <= toDate) {
							if (pendingSyncCount > 0) {
								startStopWorkSwitch.setEnabled(false);
								startStopWorkSwitch.setClickable(false);
							} else {
								startStopWorkSwitch.setEnabled(true);
								startStopWorkSwitch.setClickable(true);
							}
						} else {
							startStopWorkSwitch.setEnabled(true);
							startStopWorkSwitch.setClickable(true);
						}
					}
				} else {
					startStopWorkSwitch.setEnabled(true);
					startStopWorkSwitch.setClickable(true);
				}
			} else {
				startStopWorkSwitch.setEnabled(true);
				startStopWorkSwitch.setClickable(true);
			}

			// This can show the tracks layout, but the tracks check below sets its final
			// visibility.
			if (pendingSyncCount > 0) {
				pendingTracksLayout.setVisibility(View.VISIBLE);
				syncPendingItemsButton.setVisibility(View.VISIBLE);
				syncPendingItemsLine.setVisibility(View.VISIBLE);
				if (pendingSyncCount == 1) {
					syncPendingItemsButton.setText(pendingSyncCount
							+ " item pending for sync");
				} else {
					syncPendingItemsButton.setText(pendingSyncCount
							+ " items pending for sync");
				}
				// Also posts a notification with the pending count, worded for one or several
				// items.
				AppUtils.showPendingNotification(context,
						"Pending sync Items",
						"\nYou have "
								+ pendingSyncCount
								+ (pendingSyncCount > 1 ?
								" Pending items " : " Pending item ") +
								"to be synced. Please sync your app to send to the cloud..");
			} else {
				syncPendingItemsButton.setVisibility(View.GONE);
				syncPendingItemsLine.setVisibility(View.GONE);
			}

			showInvitationsEnabled = preferences.getBoolean("showInvitationsEnabled", true);
			if (preferences.getBoolean("hugeResponseInsync", false)) {
				hugeSyncMessageLayout.setVisibility(View.VISIBLE);
				hugeSyncTextView.setText("Huge response coming in sync " +
						"so newly added web items will not be synced please contact acme support team");
				hugeSyncTextView.setSelected(true);
			}

			//Draft items
			if (draftItemsCount > 0) {
				draftsLayout.setVisibility(View.VISIBLE);
				draftFormItemsButton.setVisibility(View.VISIBLE);
				draftFormItemsLine.setVisibility(View.VISIBLE);
				if (draftItemsCount == 1) {
					draftFormItemsButton.setText(draftItemsCount
							+ " item is saved in draft");
				} else {
					draftFormItemsButton.setText(draftItemsCount
							+ " items are saved in draft");
				}
			} else {
				draftsLayout.setVisibility(View.GONE);
			}

			// The tracks banner needs at least 10 pending tracks.
			if (pendingTracksCount >= 10) {
				pendingTracksLayout.setVisibility(View.VISIBLE);
				syncTracksButton.setText(pendingTracksCount
						+ " Tracks are pending for sync");
			} else {
				pendingTracksLayout.setVisibility(View.GONE);
			}

			if (pendingWorkInvitationCountValue > 0) {
				pendingWorkInvitationsButton.setVisibility(View.VISIBLE);
				pendingWorkInvitationsLine.setVisibility(View.VISIBLE);
				if (pendingWorkInvitationCountValue == 1) {
					pendingWorkInvitationsButton
							.setText(pendingWorkInvitationCountValue
									+ " pending "
									+ workSingularLabel
									+ " Invitation");
				} else {
					pendingWorkInvitationsButton
							.setText(pendingWorkInvitationCountValue
									+ " pending "
									+ workSingularLabel
									+ " Invitations");
				}
			} else {
				pendingWorkInvitationsButton.setVisibility(View.GONE);
				pendingWorkInvitationsLine.setVisibility(View.GONE);
			}

			if (pendingJobInvitationCountValue > 0) {
				pendingJobInvitationsButton.setVisibility(View.VISIBLE);
				pendingJobInvitationsLine.setVisibility(View.VISIBLE);
				if (pendingJobInvitationCountValue == 1) {
					pendingJobInvitationsButton
							.setText(pendingJobInvitationCountValue
									+ " pending "
									+ jobSingularLabel
									+ " Invitation");
				} else {
					pendingJobInvitationsButton
							.setText(pendingJobInvitationCountValue
									+ " pending "
									+ jobSingularLabel
									+ " Invitations");
				}
			} else {
				pendingJobInvitationsButton.setVisibility(View.GONE);
				pendingJobInvitationsLine.setVisibility(View.GONE);
			}

			if (dayPlansVisible) {
				customerActivitiesLayout.setVisibility(View.VISIBLE);
			} else {
				customerActivitiesLayout.setVisibility(View.GONE);
			}

			// Rebuilds the work cards on each load. Each card gets an Actionable header with a
			// count badge, an Invitations header with a badge, then an actionable funnel and a
			// lead funnel.
			if (dashboardCards != null) {
				workCardsLayout.removeAllViews();
				for (int i = 0; i < dashboardCards.size(); i++) {
					final DashboardCard dashboardCard = dashboardCards.get(i);
					CardView workCardView = new CardView(context);
					LinearLayout.LayoutParams workCardViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					int marginLeft = context.getResources().getDimensionPixelSize(R.dimen.view_margin_left);
					int marginLeftRight = context.getResources().getDimensionPixelSize(R.dimen.view_margin_left);
					int card_padding_top = context.getResources().getDimensionPixelSize(R.dimen.section_padding_top);
					workCardViewParams.setMargins(marginLeftRight, marginLeft, marginLeftRight, marginLeft);
					workCardView.setPadding(0, card_padding_top, 0, card_padding_top);

					LinearLayout workCardLinearLayout = new LinearLayout(context);
					LinearLayout.LayoutParams workCardLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					workCardLinearLayout.setOrientation(LinearLayout.VERTICAL);
					workCardLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					workCardLinearLayout.setWeightSum(1.0f);

					LinearLayout funnelHeader = new LinearLayout(context);
					funnelHeader.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams fh = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					TextView slowLeadText = new TextView(context);
					LinearLayout.LayoutParams textViewLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					slowLeadText.setLayoutParams(textViewLP);
					int home_section_txt_padding = context.getResources().getDimensionPixelSize(R.dimen.home_section_header_padding);
					slowLeadText.setPadding(home_section_txt_padding, home_section_txt_padding, home_section_txt_padding, home_section_txt_padding);
					slowLeadText.setGravity(Gravity.LEFT);
					fh.setMargins(marginLeftRight, card_padding_top, marginLeftRight, card_padding_top);

					slowLeadText.setTextAppearance(context, android.R.style.TextAppearance_Small);
					slowLeadText.setTypeface(null, Typeface.BOLD);
					slowLeadText.setTextColor(context.getResources().getColor(R.color.dorsanex_primary_text));
					slowLeadText.setText("Actionable");

					final TextView countText = new TextView(context);
					LinearLayout.LayoutParams countTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					countTextParams.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.listview_route_padding_right), 0);
					countText.setLayoutParams(textViewLP);
					countText.setGravity(Gravity.CENTER);

					countText.setTag(dashboardCard.getWorkSpecId());
					int actionableWorks = workRepository.getActionableWorks(dashboardCard.getWorkSpecId()).size();
					countText.setTextAppearance(context, android.R.style.TextAppearance_Small);
					countText.setTypeface(null, Typeface.BOLD);
					countText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white_color));

					countText.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_small_blue));
					countText.setText("" + actionableWorks);

					// The click reads the badge's own text, so 0 shows a toast instead of opening
					// the works; the spec id comes back from the tag as a Long.
					countText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (Integer.parseInt(countText.getText().toString()) > 0) {
								Intent workIntent = new Intent(context, WorksActivity.class);
								workIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								workIntent.putExtra("_id", (Long) v.getTag());
								workIntent.putExtra("enableActionableFilter", true);
								startActivity(workIntent);
							} else {
								Toast.makeText(context, dashboardCard.getName() + " has no Actionable Works", Toast.LENGTH_SHORT).show();
							}
						}
					});
					funnelHeader.addView(slowLeadText, textViewLP);
					funnelHeader.addView(countText, countTextParams);

					LinearLayout invitationHeader = new LinearLayout(context);
					invitationHeader.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams ih = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					TextView slowLeadText1 = new TextView(context);
					LinearLayout.LayoutParams textViewLP1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					slowLeadText1.setLayoutParams(textViewLP);
					int home_section_txt_padding1 = context.getResources().getDimensionPixelSize(R.dimen.home_section_header_padding);
					slowLeadText1.setPadding(home_section_txt_padding1, home_section_txt_padding1, home_section_txt_padding1, home_section_txt_padding1);
					slowLeadText1.setGravity(Gravity.LEFT);
					ih.setMargins(marginLeftRight, card_padding_top, marginLeftRight, card_padding_top);
					slowLeadText1.setTextAppearance(context, android.R.style.TextAppearance_Small);
					slowLeadText1.setTypeface(null, Typeface.BOLD);
					slowLeadText1.setTextColor(context.getResources().getColor(R.color.dorsanex_primary_text));
					slowLeadText1.setText("Invitations");
					final TextView invitationCountText = new TextView(context);
					LinearLayout.LayoutParams invitationCountTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					invitationCountTextParams.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.listview_route_padding_right), 0);
					invitationCountText.setLayoutParams(textViewLP1);
					invitationCountText.setGravity(Gravity.CENTER);
					invitationCountText.setTag(dashboardCard.getWorkSpecId());
					// The invitation badge works the same way and opens that spec's invitations
					// when its count is above 0.
					int invitationCount = jobInvitationDao.getInvitationCount(dashboardCard.getWorkSpecId());
					invitationCountText.setTextAppearance(context, android.R.style.TextAppearance_Small);
					invitationCountText.setTypeface(null, Typeface.BOLD);
					invitationCountText.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.white_color));

					invitationCountText.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_small_blue));
					invitationCountText.setText("" + invitationCount);

					invitationCountText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (Integer.parseInt(invitationCountText.getText().toString()) > 0) {
								Intent invitationIntent = new Intent(context, WorkAndActionInvitationsActivity.class);
								invitationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								invitationIntent.putExtra("work_spec_id", (Long) view.getTag());
								startActivity(invitationIntent);
							} else {
								Toast.makeText(context, dashboardCard.getName() + " has no invitations", Toast.LENGTH_SHORT).show();
							}
						}
					});

					invitationHeader.addView(slowLeadText1, textViewLP1);
					invitationHeader.addView(invitationCountText, invitationCountTextParams);
					workCardLinearLayout.addView(funnelHeader, fh);
					workCardLinearLayout.addView(invitationHeader, ih);
					boolean isActionableCard = true;
					workCardView.addView(workCardLinearLayout, workCardLinearLayoutParams);
					addFunnelCard(workCardLinearLayout, dashboardCard, isActionableCard);
					addFunnelCard(workCardLinearLayout, dashboardCard, false);
					workCardsLayout.addView(workCardView, workCardViewParams);
				}
			}
			//load profileImage
			loadProfileImage();
			// The mapped tile opens CustomersActivity filtered to the mapped ids, or shows a toast
			// when there are none.
			customersTitle.setText(customerPluralLabel);
			mappedCountTextView.setText("" + mappedCount);
			mappedCountTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mappedCount > 0) {
						Intent intent = new Intent(MyEffortActivity.this, CustomersActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("isFromHome", true);
						intent.putExtra("showFilter", true);
						intent.putExtra("ShowCustomerIds", mappedCustomerIds);
						startActivity(intent);
					} else {
						Toast.makeText(MyEffortActivity.this, "There are no Mapped Customers", Toast.LENGTH_SHORT).show();
					}
				}
			});

			// The day plan tiles are set only when counts were loaded. The completed tile shows
			// the size of visitedCustomerIds, which holds completed and checked-in customers.
			if (dayPlanCounts != null) {
				Integer todayPlanedCustomers = 0;
				if (dayPlanCounts.containsKey("allDayPlanCustomersCount") && dayPlanCounts.get("allDayPlanCustomersCount") != null) {
					todayPlanedCustomers = dayPlanCounts.get("allDayPlanCustomersCount");
				}
				if (dayPlanCounts.containsKey("allDayPlanCustomersCount") && dayPlanCounts.get("allDayPlanCustomersCount") != null) {
					Integer visitedCustomers = dayPlanCounts.get("visitedCustomersCount");
				}
				todayPlannedCustomersCount.setText("" + todayPlanedCustomers);
				completedTodayDayPlanCount.setText("" + visitedCustomerIds.size());
				todayPlannedCustomersCount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openTodayDayPlan();
					}
				});
				completedTodayDayPlanCount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (visitedCustomerIds.size() > 0) {
							Intent intent = new Intent(MyEffortActivity.this, CustomersActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("isFromDashboard", true);
							intent.putExtra("ShowCustomerIds", TextUtils.join(",", visitedCustomerIds));
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						} else {
							Toast.makeText(MyEffortActivity.this, "You haven't visited any Customer !", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			// The planned future tile opens the day plan calendar titled with the day planner
			// label.
			plannedFutureCustomerCount.setText("" + plannedFutureCount);
			plannedFutureCustomerCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MyEffortActivity.this, DayPlansCalendarActivity.class);
					intent.putExtra("title", dayPlannerLabel);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			});
			pastThirtyDaysVisitedCountView.setText("" + pastThirtyDaysVisitedCount);
			pastThirtyDaysVisitedCountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(MyEffortActivity.this, CustomersActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("isFromDashboard", true);
					intent.putExtra("ShowCustomerIds", TextUtils.join(",", pastThirtyDaysVisitedIds));
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			});
			unvisitedCustomersValue.setText("" + unvisitedCount);
			unvisitedCustomersValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Intent intent = new Intent(MyEffortActivity.this, CustomersActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("isFromDashboard", true);
					intent.putExtra("ShowCustomerIds", unvisitedCustomerIdList);
					startActivity(intent);
				}
			});

			// Route tiles open the route list with id 3 for completed and 0 for the others; they
			// get values only when a summary was loaded.
			if (viewRouteVisible && routeVisible
					&& dailyPlanType != 1 && dailyPlanType != 2) {
				routePlansLayout.setVisibility(View.VISIBLE);
				routePlansTitle.setText(routePlansLabel);
				if (routePlanSummary != null) {
					routePlansCount.setText("" + routePlanSummary.getTotalCount());
					routePlansCompletedCount.setText("" + routePlanSummary.getCompletedCount());
					routePlansInProgressCount.setText("" + routePlanSummary.getInProgressCount());
					routePlansYetToStartCount.setText("" + routePlanSummary.getYetToStartCount());
					routePlansCount.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openRoutePlans(routePlansLabel, 0);
						}
					});
					routePlansCompletedCount.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openRoutePlans(routePlansLabel, 3);
						}
					});
					routePlansInProgressCount.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openRoutePlans(routePlansLabel, 0);
						}
					});
					routePlansYetToStartCount.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openRoutePlans(routePlansLabel, 0);
						}
					});
				}
			} else {
				routePlansLayout.setVisibility(View.GONE);
			}

			// The invitations tile shows the pending work invitation count, read here, when entry
			// 50 is visible.
			Integer invitationcount = workRepository.getPendingWorkInvitationCount();
			if (hasInvitations) {
				invitationLayout.setVisibility(View.VISIBLE);
				invitationsCount.setText("" + invitationcount);
				invitationsCount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(MyEffortActivity.this, WorkAndActionInvitationsActivity.class);
						intent.putExtra("title", invitationsLabel);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});
			} else {
				invitationLayout.setVisibility(View.GONE);
			}

			TableLayout tableLayout = findViewById(R.id.tableLayout);
			if (tableLayout != null) {
				tableLayout.removeAllViews();
			}
			List<View> children = new ArrayList<View>();
			// Summary cards are collected only when they have something to show. Invitations need
			// a permission, plan type other than 1 and a pending count; job and six-day work cards
			// need a job permission and a non-zero total; route plans need plan types other than 1
			// and 2; day plans need a plan for today.
			if (((addJobInvitationVisible || viewJobInvitationVisible || modifyJobInvitationVisible)
					&& (dailyPlanType != 1)
					&& (pendingInvitationsCount > 0 || pendingWorkInvitationsCount > 0))) {
				View invitationsCard = createSummaryCard(1);
				children.add(invitationsCard);
			}


			if ((addJobVisible || viewJobVisible || modifyJobVisible) && jobVisible && (dailyPlanType != 1)) {
				if ((worksPending > 0
						|| completedWorks > 0
						|| rejectedWorks > 0
						|| inProgressWorks > 0)) {
					View worksCard = createSummaryCard(2);
					children.add(worksCard);
				}
				if ((lastSixPendingWorks > 0
						|| lastSixCompletedWorks > 0
						|| lastSixRejectedWorks > 0
						|| lastSixInProgressWorks > 0)) {
					View worksCard = createSummaryCard(3);
					children.add(worksCard);
				}
			}


			if (viewRouteVisible && routeVisible) {
				if (dailyPlanType != 1 && dailyPlanType != 2
						&& (routePlansCompleted > 0 || routePlansPending > 0)) {
					View planCard = createSummaryCard(4);
					children.add(planCard);
				}
			}
			if (dayPlansVisible && dailyPlanType != 1 && dayPlan != null) {
				View planCard = createSummaryCard(5);
				children.add(planCard);
			}

			int columns = children.size();
			int maxColumnPerRow = getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
			String primaryColor = MyEffortActivity.this.getPrimaryColorString();
			int margin = getResources().getDimensionPixelSize(R.dimen.home_image_margin);

			TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
					0, 1f);

			TableRow.LayoutParams cellParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
					TableRow.LayoutParams.MATCH_PARENT, 1f);

			DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
			cellParams = new TableRow.LayoutParams(dm.widthPixels / maxColumnPerRow, TableRow.LayoutParams
					.MATCH_PARENT);
			cellParams.leftMargin = margin;
			cellParams.rightMargin = margin;
			cellParams.topMargin = margin;
			cellParams.bottomMargin = margin;
			// Approval counts come from loadWorkFlowCounts and the leave store.
			leaveApprovalsValue.setText("" + leaveApprovalsCount);
			workFlowApprovalsValue.setText("" + workFlowApprovalsCount);
			myLeaveApprovalsValue.setText("" + myLeaveApprovalsCount);
			myWorkFlowApprovalsValue.setText("" + myWorkFlowApprovalsCount);

			SimpleDateFormat format = new SimpleDateFormat("MMMM");
			// monthStart was set in doInBackground, so this is the current month's name.
			monthLabel = format.format(monthStart.getTime());
			String shortMonth = monthLabel.substring(0, 3);
			checkedInTextView.setText(Html.fromHtml("You have checked in for <font color='" + primaryColor + "'>" + checkInCount + "</font> " + customerPluralLabel + " in " + shortMonth + " till now "));
			submittedFormsTextView.setText(Html.fromHtml("You have submitted <font color='" + primaryColor + "'>" + submittedFormsCount + "</font> " + formPluralLabel + " since yesterday"));
			int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			WorkShift shift = WorkModeHelper.getInstance(getApplicationContext()).getShiftForDay(dayOfWeek);
			// Working hours need both shift times. Before the end it shows the time left,
			// afterwards how long ago the shift ended, both from AppUtils.formatRelativeTime.
			if (shift != null && shift.getStartTime() != null && shift.getEndTime() != null) {
				workingHoursFromTextView.setText(Html.fromHtml("Your working hours are from <font color='" + primaryColor + "'>" + timeOnlyFormat.format(shift.getStartTime()) + "</font> to <font color='" + primaryColor + "'>" + timeOnlyFormat.format(shift.getEndTime()) + "</font>"));

				if (Calendar.getInstance().getTime().before(shift.getEndTime())) {
					workingHoursEndsInTextView.setText(Html.fromHtml("Your working hours end in <font color='" + primaryColor + "'>" + AppUtils.formatRelativeTime(shift.getEndTime()) + "</font>"));
				} else {
					workingHoursEndsInTextView.setText(Html.fromHtml("Your working hours finished <font color='" + primaryColor + "'>" + AppUtils.formatRelativeTime(shift.getEndTime()) + "</font>"));
				}
			} else {
				workingHoursFromTextView.setText("You dont have working hours");
				workingHoursEndsInTextView.setText("You dont have working hours");
			}

			// While working, the status sentence shows the active record's start, prefixed "Today,
			// " when it was today; otherwise it shows the last sign-out time or a not-started
			// note.
			if (preferences.getBoolean("working", false)) {
				WorkRecord stw = workTrackDao.getActiveRecord();
				if (null != stw && null != stw.getStartTime()) {
					String startTime = null;
					if (DateUtils.isToday(stw.getStartTime().getTime())) {
						startTime = "Today, " + timeOnlyFormat.format(stw.getStartTime());
					} else {
						startTime = timeFormat.format(stw.getStartTime());
					}
					startedYourWorkTextView.setText(Html.fromHtml("You have started your work <font color='" + primaryColor + "'>" + startTime + "</font>"));
				} else {
					startedYourWorkTextView.setText(Html.fromHtml("You have started your work"));
				}
				startStopWorkLabel.setText(stopWorkLabel);
				int signOutCondition = preferences.getInt("signOutCondition", 1);
				WorkRecord workRecord = null;
				// The start line follows SwitchStateTask's rule, so both agree: time only for
				// today, date and time otherwise, and the last sign-in when signOutCondition is 1
				// and no record is active.
				if (null != stw && null != stw.getStartTime()) {
					String startTime = null;
					if (DateUtils.isToday(stw.getStartTime().getTime())) {
						startTime = "" + AppUtils.getTimeFormat(context).format(stw.getStartTime());
					} else {
						startTime = AppUtils.getDateTimeFormat(getApplicationContext()).format(stw.getStartTime());
					}
					String displayText = "Signed in at: " + startTime;
					startWorkTimeTextView.setText(Html.fromHtml(displayText));
					startWorkTimeTextView.setVisibility(View.VISIBLE);
				} else if (signOutCondition == 1 && stw == null) {
					workRecord = workTrackDao.getLastSignInRecord();
					if (null != workRecord && null != workRecord.getStartTime()) {
						String signInTime = AppUtils.getDateTimeFormat(getApplicationContext()).format(workRecord.getStartTime());
						String displayText = "Signed in at: " + signInTime;
						startWorkTimeTextView.setText(Html.fromHtml(displayText));
						startWorkTimeTextView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				startStopWorkLabel.setText(startWorkLabel);
				startWorkTimeTextView.setVisibility(View.GONE);
				WorkRecord stw = workTrackDao.getLastSignOutRecord();
				if (null != stw && null != stw.getStopTime()) {
					String startTime = null;
					if (DateUtils.isToday(stw.getStopTime().getTime())) {
						startTime = "Today, " + timeOnlyFormat.format(stw.getStopTime());
					} else {
						startTime = timeFormat.format(stw.getStopTime());
					}
					startedYourWorkTextView.setText(Html.fromHtml("You have stopped your work <font color='" + primaryColor + "'>" + startTime + "</font>"));
				} else {
					startedYourWorkTextView.setText(Html.fromHtml("You have not started your work"));
				}
			}
			// Of a next job and a next work that both have start times, only the earlier is kept:
			// a job at 10:00 and a work at 09:30 keep the work. A tie keeps the job, and if either
			// time is missing the job is shown.
			if (nextJob != null && nextWork != null) {
				Date startTime = nextJob.getStartTime();
				Date endTime = nextWork.getStartTime();
				if (startTime != null && endTime != null) {
					if (startTime.after(endTime)) {
						nextJob = null;
					} else {
						nextWork = null;
					}
				}
			}
			if (nextJob != null) {
				nextJobTextView.setVisibility(View.VISIBLE);
				String customers = "";
				if (nextJob.getCustomerId() != null && nextJob.getCustomerId().longValue() != 0L) {
					customers = " with " + customerDao.getCustomerName(nextJob.getCustomerId().longValue());
				}
				// The time part is left out when the job has no start time.
				String time = nextJob.getStartTime() != null ? " on " + timeFormat.format(nextJob.getStartTime()) : emptyText;
				List<String> branchNames = getWorkLocationLabels();
				String locations = emptyText;
				if (branchNames != null && branchNames.size() > 0) {
					locations = " at " + TextUtils.join(", ", branchNames);
				}
				String text = "Your next <font color='" + primaryColor + "'>" + jobSingularLabel + " "
						+ nextJob.getTitle() + "</font>" + customers
						+ time + locations;
				nextJobTextView.setText(Html.fromHtml(text));
				nextJobTextView.setTag(nextJob.getId());
				nextJobTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The tag holds the job id set above.
						Long id = (Long) view.getTag();
						AppUtils.logEvent("actionClick", "myEFFORT", "From MyEFFORT", getClass().getSimpleName());
						Intent intent = new Intent(MyEffortActivity.this, JobActivity.class);
						intent.putExtra("_id", id);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});
			} else if (nextWork != null) {
				nextJobTextView.setVisibility(View.VISIBLE);
				String customers = "";
				if (nextWork.getCustomerId() != null && nextWork.getCustomerId().longValue() != 0L) {
					customers = " with " + customerDao.getCustomerName(nextWork.getCustomerId
							().longValue());
				}
				String time = timeFormat.format(nextWork.getStartTime());
				List<String> branchNames = getWorkLocationLabels();
				String locations = emptyText;
				if (branchNames != null && branchNames.size() > 0) {
					locations = " at " + TextUtils.join(", ", branchNames);
				}
				String text = "Your next <font color='" + primaryColor + "'>" + workSingularLabel + " "
						+ nextWork.getTitle() + "</font>" + customers
						+ " on " + time + locations;
				nextJobTextView.setText(Html.fromHtml(text));
				nextJobTextView.setTag(nextWork.getId());
				nextJobTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Long id = (Long) view.getTag();
						AppUtils.logEvent("actionClick", "myEFFORT", "From MyEFFORT", getClass().getSimpleName());
						// The work's spec id is looked up at click time for WorkActivity.
						Long specId = workRepository.getWorkSpecId(id);
						Intent intent = new Intent(MyEffortActivity.this, WorkActivity.class);
						intent.putExtra("editMode", false);
						intent.putExtra("workSpecId", specId);
						intent.putExtra("_id", id);
						startActivity(intent);
					}
				});
			} else {
				nextJobTextView.setVisibility(View.GONE);
			}


			// Today's and yesterday's counts open the check-in or sign-in lists, with the flag
			// selecting yesterday.
			todaysCheckinsValue.setText(String.valueOf(todaysCheckinsCount));
			yesterdaysCheckinsValue.setText(String.valueOf(yesterdaysCheckinsCount));
			todaysStartWorksValue.setText(String.valueOf(todaysStartWorksCount));
			yesterdaysStartWorksValue.setText(String.valueOf(yesterdaysStartWorksCount));
			todaysCheckinsValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCheckInsActivity(false);
				}
			});
			yesterdaysCheckinsValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCheckInsActivity(true);
				}
			});
			todaysStartWorksValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openStartWorks(false);
				}
			});
			yesterdaysStartWorksValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openStartWorks(true);
				}
			});


            // The start/stop row shows only outside read-only mode with its label visible,
            // "startStopWork" on and isModuleEnabled(32) true; showing it also runs
            // SwitchStateTask to draw the switch.
            if (!AppUtils.isReadOnlyMode(getApplicationContext())) {
				if (startStopLabelVisible && startStopWorkEnabled
						&& workStatusStore.isModuleEnabled(32)) {
					startStopWorkLayout.setVisibility(View.VISIBLE);
					SwitchStateTask stateTask = new SwitchStateTask();
					stateTask.execute();
				} else {
					startStopWorkLayout.setVisibility(View.GONE);
				}
			} else {
				startStopWorkLayout.setVisibility(View.GONE);
			}
            // The app logo is hidden when a banner shows or the start/stop row's module and
            // preference are on; otherwise it is shown, with an image chosen by AppUtils' brand
            // checks.
            if (AppUtils.showBanner(context, bannerLayout, bannerImage)) {
				appLogoDashboard.setVisibility(View.GONE);
			} else if (workStatusStore.isModuleEnabled(32)
					&& preferences.getBoolean("startStopWork", true)) {
				appLogoDashboard.setVisibility(View.GONE);
			} else {
				appLogoDashboard.setVisibility(View.VISIBLE);
				if (AppUtils.isCustomBrand()) {
					appLogoDashboard.setImageResource(R.drawable.kalpataru);
				} else if (AppUtils.useTransparentLogo()) {
					appLogoDashboard.setImageResource(R.drawable.ic_launcher_transparent);
				}
			}
			// Leave counts open the leaves list, with the employee's own leaves on tab 1; workflow
			// counts open the advanced forms approvals list.
			leaveApprovalsValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent leaveIntent = new Intent(MyEffortActivity.this, LeavesActivity.class);
					leaveIntent.putExtra("title", "Leaves");
					leaveIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(leaveIntent);
				}
			});
			workFlowApprovalsValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent approvalsIntent = AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.ListMode.APPROVALS, 0L);
					approvalsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(approvalsIntent);
				}
			});
			myLeaveApprovalsValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myleavesIntent = new Intent(MyEffortActivity.this, LeavesActivity.class);
					myleavesIntent.putExtra("title", "Leaves");
					myleavesIntent.putExtra("fromDashboard", true);
					myleavesIntent.putExtra("TAB", 1);
					myleavesIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(myleavesIntent);
				}
			});
			myWorkFlowApprovalsValue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myApprovalsIntent = AdvancedFormsActivity.createIntent(context, AdvancedFormsActivity.ListMode.APPROVALS, 0L);
					myApprovalsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(myApprovalsIntent);
				}
			});
			// Dismissing and clearing the dialog lets the next load create a new one.
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	/**
	 * Loads the employee image from mediaPath in the background and makes it circular; with no
	 * path it returns null, which clears the image view.
	 */
	class ProfileImageTask extends AsyncTask<String, Void, androidx.core.graphics.drawable.RoundedBitmapDrawable> {
		@Override
		protected androidx.core.graphics.drawable.RoundedBitmapDrawable doInBackground(String... params) {
			if (!TextUtils.isEmpty(mediaPath)) {
				Bitmap profileImageMap = AppUtils.loadBitmap
						(mediaPath, getApplicationContext());
				androidx.core.graphics.drawable.RoundedBitmapDrawable rounded = androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(getResources(),
						profileImageMap);
				rounded.setCircular(true);
				return rounded;
			} else return null;
		}

		@Override
		protected void onPostExecute(androidx.core.graphics.drawable.RoundedBitmapDrawable param) {
			super.onPostExecute(param);
			empImageView.setImageDrawable(param);
		}
	}
}
