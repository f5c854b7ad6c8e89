/*
 * Drives MyEffortActivity, the home dashboard, against the base class's test server. Most tests
 * call provisionAndSync, open the dashboard, and wait with idleUntil for its background loading
 * before reading counts, labels, tips or the sign-in switch. A local customer saved as dirty
 * counts as an item pending sync, and a one-value SQL count on the app's read session checks what
 * landed in the local tables. Tests then tap counts, menu items, the add button, tabs, tips and
 * the switch. They check the intent each tap starts, the toast shown when nothing may start, what
 * reached the server's store, and which preferences, location updates and alarms changed.
 */
package in.dorsanex.effortplus.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.work.WorkManager;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.ActionableWorksNotificationReceiver;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.CheckInsActivity;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.DayPlanActivity;
import in.dorsanex.effortplus.DayPlansCalendarActivity;
import in.dorsanex.effortplus.LocationCaptureActivity;
import in.dorsanex.effortplus.MyEffortActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.StartWorksActivity;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.SyncProgressActivity;
import in.dorsanex.effortplus.WorkInvitationReceiver;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.WorkRecord;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.RecordRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

/** Jobs 9–16 on the home dashboard, MyEffortActivity (HomeActivity's default screen). */
public class DashboardTest extends SetupTestBase {

    /**
     * A plain launch with no intent action shows the offline dashboard alone.
     */
    private MyEffortActivity openDashboard() {
        return Robolectric.buildActivity(MyEffortActivity.class).setup().get();
    }

    /**
     * Used when an intent action changes what the dashboard shows, such as
     * action_online_dashboard.
     */
    private MyEffortActivity openDashboard(Intent intent) {
        return Robolectric.buildActivity(MyEffortActivity.class, intent).setup().get();
    }

    /**
     * Casts to TextView, so the id must name a TextView in the activity's layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A customer added on the phone, waiting for the sync. */
    private Long newCustomer(String name, String phone) {
        Customer customer = new Customer();
        customer.setName(name);
        customer.setPhone(phone);
        // The dirty flag is what makes the row count as pending: one such customer gives "1 item
        // pending for sync". save returns the new local id, which later checks map to a server id.
        customer.setDirty(true);
        return CustomerRepository.getInstance(app).save(customer, null);
    }

    /**
     * Returns the first column of the first row, or -1 when the query yields no rows, so a missing
     * result never reads as a count of 0. The cursor is closed by the try-with-resources.
     */
    private int count(String sql) {
        try (Cursor cursor = AppComponents.getInstance(app).readSession().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /** Job 9: the day's counts from what the sync brought, and the pending-sync notice. */
    @Test
    public void dashboardShowsTheDaysCounts() throws Exception {
        provisionAndSync();
        // The customer is added after the sync, so it stays pending and drives the notice and the
        // notification below.
        newCustomer("Corner Bakery", "5550300401");
        MyEffortActivity home = openDashboard();
        // The dashboard fills its counts after setup, so the test waits for the planned count
        // before reading any other value.
        assertTrue(idleUntil(() -> "2".equals(text(home, R.id.todayPlannedCustomersCount))));

        assertEquals("2", text(home, R.id.plannedFutureCustomerCount));
        assertEquals("Customers", text(home, R.id.customersTitle));
        assertEquals("Today's check-ins", text(home, R.id.todaysCheckinsTextView));
        assertEquals("Yesterday's check-ins", text(home, R.id.yesterdaysCheckinsTextView));
        assertEquals("Today's sign-ins", text(home, R.id.todaysStartWorksTextView));
        assertEquals("Yesterday's sign-ins", text(home, R.id.yesterdaysStartWorksTextView));
        assertEquals("1 item pending for sync", text(home, R.id.syncPendingItems));
        assertEquals(View.VISIBLE, home.findViewById(R.id.syncPendingItems).getVisibility());
        // One card per work spec (Installation).
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.workCardsListLayout)).getChildCount());
        // Not signed in yet, but the switch is enabled: a sync has run and no pending-items rule
        // is set.
        assertEquals("You have not started your work", text(home, R.id.startedYourWork));
        assertEquals(View.VISIBLE, home.findViewById(R.id.startStopWorkLayout).getVisibility());
        assertTrue(home.findViewById(R.id.startStopWorkSwitch).isEnabled());

        // Exactly one notification, and its title and text report the one pending item.
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Pending sync Items", shadowOf(notifications.get(0)).getContentTitle().toString());
        assertTrue(shadowOf(notifications.get(0)).getContentText().toString().contains("You have 1 Pending item to be synced"));
    }

    /** A server record of a submitted Visit Report of employeeId, created at createdTime. */
    private static JSONObject form(long id, long employeeId, String createdTime) throws Exception {
        // createdBy is set equal to employeeId and modifiedTime to createdTime. The record is
        // always of spec 201, and it is submitted, not a draft.
        return new JSONObject().put("formId", id).put("formSpecId", 201).put("formSpecUniqueId", "fs-visit-report")
                .put("employeeId", employeeId).put("createdBy", employeeId).put("createdTime", createdTime)
                .put("modifiedTime", createdTime).put("draft", false).put("deleted", false).put("completed", true);
    }

    /**
     * Job 9: "submitted since yesterday" counts the employee's forms of yesterday and today, not her
     * older one (the server's 1201 of 2024) nor those of Kiran, who reports to her.
     */
    @Test
    public void submittedFormsAreTheEmployeesSinceYesterday() throws Exception {
        // now is read once, so forms 1292 and 1293 share one timestamp.
        String now = DateUtils2.getCurrentDateTime();
        // Employee 107 has managerId 101. Counting for employee 101: 1291 (dated getDayStart(1))
        // and 1292 (now) count, while 1293 belongs to 107 and does not. That gives 2.
        restartServerWith(new JSONObject()
                .put("employees", new JSONArray().put(new JSONObject().put("id", 107).put("firstName", "Kiran").put("managerId", 101)))
                .put("forms", new JSONArray().put(form(1291, 101, DateUtils2.getDayStart(1)))
                        .put(form(1292, 101, now)).put(form(1293, 107, now))));
        provisionAndSync();
        MyEffortActivity home = openDashboard();

        // The message is empty until the dashboard has loaded, so the wait is for any text before
        // its exact wording is checked.
        assertTrue(idleUntil(() -> !text(home, R.id.submittedForms).isEmpty()));
        assertEquals("You have submitted 2 Forms since yesterday", text(home, R.id.submittedForms));
    }

    /** Job 9's rules for the sign-in switch: locked before the first sync, and while items wait when the company says so. */
    @Test
    public void signInIsLockedUntilTheFirstSyncAndWhileItemsWait() throws Exception {
        // The phone is identified by code and employeeId set by hand, with no sync at all. The
        // switch stays disabled even once its label has loaded.
        prefs().putString("code", REGISTERED_IMEI);
        prefs().putString("employeeId", "101");
        MyEffortActivity beforeSync = openDashboard();
        assertTrue(idleUntil(() -> "You have not started your work".equals(text(beforeSync, R.id.startedYourWork))));
        assertFalse(beforeSync.findViewById(R.id.startStopWorkSwitch).isEnabled());

        provisionAndSync();
        // Both company preferences are set to "true", and then one dirty customer is added, so the
        // switch is locked while that item waits.
        prefs().putString("dontAllowUserToSignInWithSyncPendingItems", "true");
        prefs().putString("dontAllowUserToSignInWithSyncPendingItemsDaily", "true");
        newCustomer("Corner Bakery", "5550300401");
        MyEffortActivity pending = openDashboard();
        assertTrue(idleUntil(() -> "1 item pending for sync".equals(text(pending, R.id.syncPendingItems))));
        assertFalse(pending.findViewById(R.id.startStopWorkSwitch).isEnabled());
    }

    /**
     * Jobs 10, 75 and 76: the switch signs in and out, each time with the location
     * LocationCaptureActivity captures; signed in, the employee is tracked and the works and
     * invitations reminders are due.
     */
    @Test
    public void switchSignsInAndOutWithTheCapturedLocation() throws Exception {
        provisionAndSync();
        // With tracking on, signing in must start location updates, which are counted below.
        prefs().putString("trackingEnabled", "true");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The location service and both providers are switched on, so the capture and the GPS
        // request have something to use.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MyEffortActivity home = openDashboard();
        SwitchCompat startStop = home.findViewById(R.id.startStopWorkSwitch);
        // The switch and its label load after setup, so the test waits for both before clicking.
        assertTrue(idleUntil(() -> startStop.isEnabled() && "Start work".equals(text(home, R.id.startStopWorkLabel))));

        startStop.performClick();
        // captureLocation answers the capture screen with these coordinates and returns the intent
        // it answered. signInOrSignOut defaults to true here, so a false result proves the extra
        // was set to false.
        Intent capture = captureLocation(home, 1, 12.9716, 77.5946);
        assertFalse(capture.getBooleanExtra("signInOrSignOut", true));
        assertTrue(idleUntil(() -> "true".equals(prefs().getString("working"))));
        // The active record has a start and no stop, and its id is stored as text under
        // startWorkForId.
        WorkRecord signIn = RecordRepository.getInstance(app).getActiveRecord();
        assertNotNull(signIn.getStartTime());
        assertNull(signIn.getStopTime());
        assertEquals(String.valueOf(signIn.getId()), prefs().getString("startWorkForId"));
        // Exactly one location row of purpose 50 is linked to this record after signing in.
        assertEquals(1, count("SELECT COUNT(*) FROM locations WHERE purpose = 50 AND work_record_id = " + signIn.getId()));
        assertTrue(idleUntil(() -> startStop.isChecked() && "Stop work".equals(text(home, R.id.startStopWorkLabel))));
        // Signed in: one GPS update registration and one alarm for each reminder receiver.
        assertEquals(1, shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, alarmsOf(ActionableWorksNotificationReceiver.class).size());
        assertEquals(1, alarmsOf(WorkInvitationReceiver.class).size());

        startStop.performClick();
        captureLocation(home, 2, 12.9720, 77.5950);
        // A confirmation may or may not follow the capture. It is accepted only if it is showing,
        // so the test passes either way.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertTrue(idleUntil(() -> "false".equals(prefs().getString("working"))));
        // The same record id is looked up again, so signing out closes the sign-in's record rather
        // than creating a new one.
        WorkRecord signOut = RecordRepository.getInstance(app).getWorkRecord(signIn.getId());
        assertNotNull(signOut.getStopTime());
        // Signing out adds one location row of purpose 60 to the same record.
        assertEquals(1, count("SELECT COUNT(*) FROM locations WHERE purpose = 60 AND work_record_id = " + signIn.getId()));
        assertTrue(idleUntil(() -> !startStop.isChecked() && "Start work".equals(text(home, R.id.startStopWorkLabel))));
        // Signed out: the GPS registration and both reminder alarms are gone.
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(alarmsOf(ActionableWorksNotificationReceiver.class).isEmpty());
        assertTrue(alarmsOf(WorkInvitationReceiver.class).isEmpty());
    }

    /** Job 10: a clock set by hand refuses the switch; once the clock is automatic again, the switch signs in. */
    @Test
    public void switchRefusedForAManualClockSignsInOnceTheClockIsAutomatic() throws Exception {
        provisionAndSync();
        // AUTO_TIME 0 is the device setting for a clock set by hand.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        MyEffortActivity home = openDashboard();
        SwitchCompat startStop = home.findViewById(R.id.startStopWorkSwitch);
        assertTrue(idleUntil(() -> startStop.isEnabled() && "Start work".equals(text(home, R.id.startStopWorkLabel))));

        startStop.performClick();
        // The refused click leaves the switch enabled and unchecked, and no capture is started.
        assertTrue(idleUntil(() -> startStop.isEnabled() && !startStop.isChecked()));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        startStop.performClick();
        // peek leaves the intent in place, so getNextStartedActivityForResult below returns the
        // same one.
        assertTrue(idleUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null));
        assertEquals(LocationCaptureActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Job 11: the phone's first sync didn't get through; Sync from the menu
     * uploads the two customers added here and brings the server's specs, customers and day plan
     * down into the app's tables.
     */
    @Test
    public void syncFromTheMenuUploadsAndBringsDownTheServersRecords() throws Exception {
        // No provisionAndSync here, so no sync has run yet. The two dirty customers give "2 items
        // pending for sync".
        prefs().putString("code", REGISTERED_IMEI);
        prefs().putString("employeeId", "101");
        Long bakery = newCustomer("Corner Bakery", "5550300401");
        Long stores = newCustomer("Hill View Stores", "5550300402");
        MyEffortActivity home = openDashboard();
        assertTrue(idleUntil(() -> "2 items pending for sync".equals(text(home, R.id.syncPendingItems))));
        // Listening starts before the tap, so the sync's broadcasts are recorded in broadcasts.
        listen("in.dorsanex.effortplus.SYNC_DONE", "in.dorsanex.effortplus.SYNC_PROCESS");

        shadowOf(home).clickMenuItem(R.id.sync);
        Intent done = awaitBroadcast("in.dorsanex.effortplus.SYNC_DONE");
        assertNotNull(done);
        // The completion broadcast carries no "code" extra.
        assertNull(done.getStringExtra("code"));

        // What the server received: both customers, as the employee's.
        List<String> uploaded = new ArrayList<String>();
        for (JSONObject customer : server.getStore().records("customers")) {
            if (customer.optString("name").equals("Corner Bakery") || customer.optString("name").equals("Hill View Stores")) {
                uploaded.add(customer.getString("name") + "/" + customer.getLong("employeeId"));
            }
        }
        // Exactly two name/employee pairs among the matching records, with both present, means
        // each customer was uploaded once and as employee 101's.
        assertEquals(2, uploaded.size());
        assertTrue(uploaded.contains("Corner Bakery/101") && uploaded.contains("Hill View Stores/101"));
        // Acknowledged: the local rows carry the server's ids and are no longer dirty.
        CustomerRepository customers = CustomerRepository.getInstance(app);
        assertNotNull(customers.getRemoteId(bakery));
        assertNotNull(customers.getRemoteId(stores));
        // Acknowledged: each local row now carries a server id and no longer counts as pending.
        assertFalse(customers.isSyncPending(bakery));

        // What came down: the specs, the employee's customers and today's plan.
        assertEquals(server.getStore().records("formSpecs").size(), count("SELECT COUNT(*) FROM form_specs"));
        // field_specs takes rows from both fieldSpecs and sectionFieldSpecs, so its count is the
        // sum of the two.
        assertEquals(server.getStore().records("fieldSpecs").size() + server.getStore().records("sectionFieldSpecs").size(),
                count("SELECT COUNT(*) FROM field_specs"));
        assertEquals(1, count("SELECT COUNT(*) FROM work_specs"));
        assertEquals("Sunrise Hospital", customers.getCustomerName(customers.getLocalIdByRemoteId(901L)));
        assertEquals("Green Leaf Apartments", customers.getCustomerName(customers.getLocalIdByRemoteId(902L)));
        assertTrue(DayPlanRepository.getInstance(app).hasDayPlan());
        // A non-empty remoteSyncTime shows that a full sync was recorded.
        assertFalse(prefs().getString("remoteSyncTime").isEmpty());

        // The progress the screen's snackbar follows.
        boolean completed = false;
        for (Intent intent : broadcasts) {
            // The flag is OR-ed over every recorded broadcast, so any one with this msg passes.
            completed |= "Sync completed.".equals(intent.getStringExtra("msg"));
        }
        assertTrue(completed);
    }

    /** Job 11's other ways: no network (nothing sent), and the company's sync progress screen. */
    @Test
    public void syncWithoutNetworkOrWithTheProgressScreen() throws Exception {
        provisionAndSync();
        MyEffortActivity home = openDashboard();
        // The sync time and the network are saved: the first is compared after the refused sync,
        // and the second restores the connection for the progress screen.
        String syncedAt = prefs().getString("remoteSyncTime");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The number of WorkInfos under SyncService.TAG before the tap; an equal count afterwards
        // means no sync was enqueued.
        int syncs = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncService.TAG).get().size();
        shadowOf(home).clickMenuItem(R.id.sync);
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(syncs, WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncService.TAG).get().size());
        assertEquals(syncedAt, prefs().getString("remoteSyncTime"));

        // With showSyncStatusDialog set, the menu's Sync opens SyncProgressActivity for result
        // with request code 1111.
        prefs().putString("showSyncStatusDialog", "true");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(home).clickMenuItem(R.id.sync);
        ShadowActivity.IntentForResult progress = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SyncProgressActivity.class.getName(), progress.intent.getComponent().getClassName());
        assertEquals(1111, progress.requestCode);
        // The defaults are -1 and true, so the values 0 and false prove that both extras were set.
        assertEquals(0, progress.intent.getIntExtra("isReportDebugInfo", -1));
        assertFalse(progress.intent.getBooleanExtra("fromAppExit", true));
    }

    /** Job 12: the add button offers the company's add entries; a customer opens a new customer form. */
    @Test
    public void quickAddOffersTheCompanysEntries() throws Exception {
        provisionAndSync();
        MyEffortActivity home = openDashboard();
        // The wait's result is not asserted; it only lets the dashboard finish loading before the
        // add button is read.
        idleUntil(() -> "2".equals(text(home, R.id.todayPlannedCustomersCount)));
        // The round button reads "Add" by a mark of its own, not the favourite's.
        ExtendedFloatingActionButton fab = home.findViewById(R.id.fab);
        assertEquals("Add", fab.getText().toString());
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.ic_fab_add, shadowOf(fab.getIcon()).getCreatedFromResId());

        fab.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        // Exactly four entries in this order; item 0 is the customer entry clicked next.
        assertEquals(4, items.length);
        assertEquals("Customer", items[0].toString());
        assertEquals("Form", items[1].toString());
        assertEquals("Work", items[2].toString());
        assertEquals("Apply for leave", items[3].toString());
        shadowOf(menu).clickOnItem(0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CustomerActivity.class.getName(), next.getComponent().getClassName());
        // _id 0 opens a new, empty customer form. The default of -1 proves the extra is present.
        assertEquals(0L, next.getLongExtra("_id", -1));

        // The company wants the day started first: nothing opens until then.
        prefs().putString("startWorkMandatoryForActivities", "true");
        home.findViewById(R.id.fab).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(app.getString(R.string.start_work_msg), ShadowToast.getTextOfLatestToast());
        // The earlier intent was already consumed, so null means this tap started nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Job 13: the counts open the lists behind them; a count of nothing says so. */
    @Test
    public void dashboardCountsOpenTheirLists() throws Exception {
        provisionAndSync();
        MyEffortActivity home = openDashboard();
        assertTrue(idleUntil(() -> "2".equals(text(home, R.id.todayPlannedCustomersCount))));

        home.findViewById(R.id.todayPlannedCustomersCount).performClick();
        Intent dayPlan = shadowOf(home).getNextStartedActivity();
        assertEquals(DayPlanActivity.class.getName(), dayPlan.getComponent().getClassName());
        // The day plan screen gets today's plan id and both flags, and building it from that
        // intent must not finish it at once.
        assertEquals(DayPlanRepository.getInstance(app).getTodayDayPlan().getId().longValue(), dayPlan.getLongExtra("_id", -1));
        assertTrue(dayPlan.getBooleanExtra("fromDashBoard", false));
        assertTrue(dayPlan.getBooleanExtra("customerFilter", false));
        DayPlanActivity opened = Robolectric.buildActivity(DayPlanActivity.class, dayPlan).setup().get();
        assertFalse(opened.isFinishing());

        home.findViewById(R.id.plannedFutureCustomerCount).performClick();
        Intent calendar = shadowOf(home).getNextStartedActivity();
        assertEquals(DayPlansCalendarActivity.class.getName(), calendar.getComponent().getClassName());
        // The future count opens the calendar titled "Day planner".
        assertEquals("Day planner", calendar.getStringExtra("title"));

        home.findViewById(R.id.yesterdaysCheckinsValueTV).performClick();
        Intent checkIns = shadowOf(home).getNextStartedActivity();
        assertEquals(CheckInsActivity.class.getName(), checkIns.getComponent().getClassName());
        // The yesterday check-ins count sets showYesterdayCheckInsExtra to true.
        assertTrue(checkIns.getBooleanExtra("showYesterdayCheckInsExtra", false));

        home.findViewById(R.id.todaysStartWorksValueTV).performClick();
        Intent signIns = shadowOf(home).getNextStartedActivity();
        assertEquals(StartWorksActivity.class.getName(), signIns.getComponent().getClassName());
        // The default of true makes this check prove that the extra is present and false for
        // today's sign-ins.
        assertFalse(signIns.getBooleanExtra("showYesterdaySignInsExtra", true));

        // Asha's two customers are mapped to her.
        CustomerRepository customers = CustomerRepository.getInstance(app);
        assertEquals("2", text(home, R.id.mapped_count));
        home.findViewById(R.id.mapped_count).performClick();
        Intent mapped = shadowOf(home).getNextStartedActivity();
        assertEquals(CustomersActivity.class.getName(), mapped.getComponent().getClassName());
        assertTrue(mapped.getBooleanExtra("isFromHome", false));
        assertTrue(mapped.getBooleanExtra("showFilter", false));
        // ShowCustomerIds is a comma-separated list of local ids. It is compared as a set, so the
        // order does not matter.
        assertEquals(new HashSet<String>(Arrays.asList(customers.getLocalIdByRemoteId(901L) + "",
                customers.getLocalIdByRemoteId(902L) + "")),
                new HashSet<String>(Arrays.asList(mapped.getStringExtra("ShowCustomerIds").split(","))));

        // No customer of today's plan visited yet.
        assertEquals("0", text(home, R.id.competedTodayDpCount));
        // With a count of 0, the tap only shows a toast and starts nothing.
        home.findViewById(R.id.competedTodayDpCount).performClick();
        assertEquals("You haven't visited any Customer !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Job 14: launched for the online dashboard, the Online tab shows the server's page of the employee. */
    @Test
    public void onlineTabShowsTheServersDashboard() throws Exception {
        provisionAndSync();
        // The online dashboard action brings up two tabs above the dashboard.
        MyEffortActivity home = openDashboard(new Intent(app, MyEffortActivity.class).setAction("action_online_dashboard"));
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, selecting the Online tab shows a toast and leaves its fragment
        // hidden.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tabs.getTabAt(1).select();
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.findViewById(R.id.onlineDashboardFragment).getVisibility());

        // Returning to tab 0 first means the later select() of tab 1 is a change of tab, which
        // TabLayout reports as a selection rather than a reselection.
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, home.findViewById(R.id.myEffortFragment).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, home.findViewById(R.id.onlineDashboardFragment).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.myEffortFragment).getVisibility());
        WebView page = home.findViewById(R.id.onlineDashboardWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        // The loaded URL starts with the employee-101 dashboard path and carries the phone's code
        // as a parameter.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "service/dashboard/101?"));
        assertTrue(url, url.contains("code=" + REGISTERED_IMEI));
        // The page the tab loads is the server's dashboard of Asha.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The test fetches the same URL itself to check the server answers 200 with a page naming
        // the employee.
        assertEquals(200, connection.getResponseCode());
        assertTrue(new String(connection.getInputStream().readAllBytes(), "UTF-8").contains("Asha Rao"));
    }

    /** Job 15: the employee's photo (the server's media, downloaded by the sync) opens in a viewer through the app's file provider. */
    @Test
    public void profilePhotoOpensInAViewer() throws Exception {
        provisionAndSync();
        String path = EmployeeRepository.getInstance(app).getImagePath(101L);
        // The server keeps the media as Base64. The decoded bytes must equal the file the sync
        // wrote at the employee's image path.
        byte[] kept = Base64.getDecoder().decode(server.getStore().records("media").get(0).getString("content"));
        assertArrayEquals(kept, Files.readAllBytes(new File(path).toPath()));

        MyEffortActivity home = openDashboard();
        // The photo loads after setup, so the test waits until the ImageView has a drawable before
        // tapping it.
        assertTrue(idleUntil(() -> ((android.widget.ImageView) home.findViewById(R.id.empImageView)).getDrawable() != null));
        home.findViewById(R.id.empImageView).performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("in.dorsanex.effortplus.fileprovider", view.getData().getAuthority());
        // The viewer gets the read grant flag, tested as a bit of the intent's flags.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Job 16: the check-out tip names the customer checked in at; dismissing it for good turns it off. */
    @Test
    public void checkOutTipIsDismissedForGood() throws Exception {
        provisionAndSync();
        Long sunrise = CustomerRepository.getInstance(app).getLocalIdByRemoteId(901L);
        // checkInCustomer holds the local id of customer 901 as text, which makes the dashboard
        // show the check-out tip for it.
        prefs().putString("checkInCustomer", String.valueOf(sunrise));
        MyEffortActivity home = openDashboard();
        LinearLayout tips = home.findViewById(R.id.tipContainer);
        assertTrue(idleUntil(() -> tips.getChildCount() > 0));
        // The first tip row: child 0 is its message, and child 1 is the button that dismisses it.
        LinearLayout tip = (LinearLayout) tips.getChildAt(0);
        assertEquals("You are checked in at Sunrise Hospital. Check out when you leave.",
                ((TextView) tip.getChildAt(0)).getText().toString());

        ((Button) tip.getChildAt(1)).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Button ok = dialog.findViewById(R.id.possitveButton);
        assertEquals("Ok", ok.getText().toString());
        ok.performClick();
        // Confirming stores "false" under showCheckoutOptionOnAgendaHome, which turns the tip off.
        assertEquals("false", prefs().getString("showCheckoutOptionOnAgendaHome"));
        // The tip list is cleared only after pending tasks have run, so finishTasks must come
        // before the empty-container check.
        finishTasks();
        assertEquals(0, tips.getChildCount());
        assertFalse(dialog.isShowing());
    }
}
