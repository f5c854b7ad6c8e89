/*
 * Robolectric tests that drive the day plan screens against the local database and test server
 * prepared by the base class. Most tests first call syncDown, then open DayPlanActivity, and
 * simulate taps, menu items and dialogs. They then check screen text, started intents, SQL rows
 * and the records the server received. A child screen (customer picker, filter, approval) is built
 * from the intent the parent started, and its result is handed back through receiveResult so the
 * parent's result handling runs. The main looper is idled after steps that post work, so
 * assertions see the settled screen.
 */
package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.CustomersRouteMapActivity;
import in.dorsanex.effortplus.DayPlanActivity;
import in.dorsanex.effortplus.DayPlanApprovalActivity;
import in.dorsanex.effortplus.DayPlanFilterActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.model.DayPlan;
import in.dorsanex.effortplus.model.DayPlanApprovalStatus;
import in.dorsanex.effortplus.y3.ApprovalRequestRepository;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 57-62: view, edit, filter, submit and act on a day plan, delete it. */
@Config(qualifiers = "h2000dp")
public class DayPlanTest extends CustomersAppTest {

    /** Today's plan, as MyEffortActivity opens it from the dashboard. */
    private DayPlanActivity openToday() {
        // Needs a prior syncDown: the local id of today's plan is read from the repository, and
        // getId would fail if no plan for today had been stored.
        Long id = DayPlanRepository.getInstance(app).getTodayDayPlan().getId();
        // The extras copy a launch from the dashboard with the customer filter on; setup() takes
        // the activity through create, start and resume.
        DayPlanActivity activity = Robolectric.buildActivity(DayPlanActivity.class, new Intent()
                .putExtra("_id", id).putExtra("fromDashBoard", true).putExtra("customerFilter", true)).setup().get();
        // Lets posted list loading finish so callers can count rows straight away.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null if the activity has no view with this id.
     */
    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.dayPlannerRecyclerView);
    }

    /**
     * The progress line reads "Dayplan progress: covered/total", for example "0/3" before any row
     * is ticked.
     */
    private static String progress(Activity activity) {
        return ((TextView) activity.findViewById(R.id.progressText)).getText().toString();
    }

    @Test
    public void planShowsItsCustomersAndTicksOneCovered() throws Exception {
        // The synced data gives today's plan two customers and one machine (a custom entity), so
        // the list has three rows.
        syncDown();
        DayPlan plan = DayPlanRepository.getInstance(app).getTodayDayPlan();
        DayPlanActivity activity = openToday();
        RecyclerView list = list(activity);
        // The machine row counts in the total, so progress starts at 0/3 and not 0/2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Dayplan progress: 0/3", progress(activity));
        View sunrise = row(list, "Sunrise Hospital");
        assertNotNull(sunrise);
        assertNotNull(row(list, "Green Leaf Apartments"));
        // The plan's machine, a custom entity of the server's.
        assertNotNull(row(list, "Lathe L-200"));

        ((CheckBox) sunrise.findViewById(R.id.dayPlanComplete)).performClick();
        // Ticking one row updates the progress line at once, with no looper idle needed.
        assertEquals("Dayplan progress: 1/3", progress(activity));
        // The covered and dirty flags are stored as the text 'true', so the SQL compares strings;
        // the dirty plan row marks the change for upload.
        assertEquals(1, rows("SELECT * FROM day_plan_customer_states WHERE covered = 'true' AND customer_id = "
                + customer(901)).size());
        assertEquals(1, rows("SELECT * FROM day_plans WHERE dirty = 'true' AND _id = " + plan.getId()).size());

        // Tapping the card opens the customer by its local id and passes the plan's local id
        // along.
        sunrise.findViewById(R.id.customer_entity_card).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(customer(901).longValue(), open.getLongExtra("_id", 0));
        assertEquals(plan.getId().longValue(), open.getLongExtra("dayPlanId", 0));

        // The map screen gets the action "dayPlan" and the plan's customerIds string exactly as
        // stored.
        shadowOf(activity).clickMenuItem(R.id.mapDayPlanner);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomersRouteMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("dayPlan", map.getAction());
        assertEquals(plan.getCustomerIds(), map.getStringExtra("customerids"));
    }

    @Test
    public void editedPlanKeepsThePickedCustomersAndTheirVisitTimes() throws Exception {
        syncDown();
        DayPlan plan = DayPlanRepository.getInstance(app).getTodayDayPlan();
        String sunrise = String.valueOf(customer(901));
        String greenLeaf = String.valueOf(customer(902));
        DayPlanActivity activity = openToday();
        // Edit starts the customers list for result with request code 51, in "add_day_planer"
        // mode, keyed by the plan's local id.
        shadowOf(activity).clickMenuItem(R.id.editdayPlanner);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(51, pick.requestCode);
        assertEquals("add_day_planer", pick.intent.getAction());
        assertEquals(plan.getId().longValue(), pick.intent.getLongExtra("localDayPlannerId", 0));

        // Building the picker from the captured intent gives it the same extras the plan screen
        // sent.
        CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class, pick.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView picked = customers.findViewById(R.id.customersRecyclerView);
        ((CheckBox) row(picked, "Green Leaf Apartments").findViewById(R.id.customerCheckBox)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time slot tap opens two time pickers in turn, start then end; 10:00 and 11:30 are
        // stored as '10:00 AM' and '11:30 AM'.
        row(picked, "Sunrise Hospital").findViewById(R.id.customerTimeSlotTextView).performClick();
        TimePickerDialog from = (TimePickerDialog) ShadowDialog.getLatestDialog();
        from.updateTime(10, 0);
        from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePickerDialog to = (TimePickerDialog) ShadowDialog.getLatestDialog();
        to.updateTime(11, 30);
        to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the pick finishes the picker with a result, which is then handed back to the
        // plan screen.
        shadowOf(customers).clickMenuItem(R.id.selectCustomers);
        assertTrue(customers.isFinishing());
        shadowOf(activity).receiveResult(pick.intent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        DayPlan edited = DayPlanRepository.getInstance(app).getDayPlan(plan.getId());
        // Only Sunrise's local id is left in the plan's customer ids.
        assertEquals(sunrise, edited.getCustomerIds());
        assertEquals(1, rows("SELECT * FROM day_plans WHERE deleted_customer_ids = '" + greenLeaf + "'").size());
        // The machine stays in the plan beside Sunrise, so two rows remain and neither is covered.
        assertEquals("Dayplan progress: 0/2", progress(activity));
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals(1, rows("SELECT * FROM day_plan_customer_time_slots WHERE customer_id = " + sunrise
                + " AND start_time = '10:00 AM' AND end_time = '11:30 AM'").size());
        // The sync took the plan up: the server's plan now holds Sunrise Hospital only.
        List<JSONObject> plans = server.getStore().records("dayPlans");
        assertEquals(1, plans.size());
        assertEquals(1001L, plans.get(0).getLong("id"));
        assertEquals("[901]", plans.get(0).getJSONArray("customerIds").toString());
        assertEquals("[902]", plans.get(0).getJSONArray("deletedCustomerIds").toString());
        // Its machine too, under the server's id.
        assertEquals("[1901]", plans.get(0).getJSONArray("customEntityIds").toString());
        // Still one local plan row, so the upload updated the existing plan rather than adding a
        // copy.
        assertEquals(1, rows("SELECT * FROM day_plans").size());
    }

    /** Job 58: by default a coming day's plan may be edited, a past day's may not. */
    @Test
    public void comingPlansOfferEditPastOnesDoNot() throws Exception {
        // Replaces the server's data with two plans for employee 101, one far in the future and
        // one in the past.
        restartServerWith(new JSONObject().put("dayPlans", new JSONArray()
                .put(new JSONObject().put("id", 1002).put("employeeId", 101).put("date", "2099-01-02").put("status", 1))
                .put(new JSONObject().put("id", 1003).put("employeeId", 101).put("date", "2020-01-02").put("status", 1))));
        syncDown();
        // The date serves as the assertion message; Edit must be visible only for the future date.
        for (String date : new String[] {"2099-01-02", "2020-01-02"}) {
            DayPlanActivity activity = Robolectric.buildActivity(DayPlanActivity.class, new Intent()
                    .putExtra("_id", DayPlanRepository.getInstance(app).getDayPlanId(date))).setup().get();
            assertEquals(date, date.startsWith("2099"),
                    shadowOf(activity).getOptionsMenu().findItem(R.id.editdayPlanner).isVisible());
        }
    }

    @Test
    public void filterShowsOnlyTheChosenKindOfItem() throws Exception {
        syncDown();
        DayPlanActivity activity = openToday();
        // All three items are shown before any filter applies.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        // The plan holds a custom entity beside its customers: the filter is offered.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.tagFilter).isVisible());
        // The bar shows its title beside the icon, on a narrow phone too.
        assertTrue(shows(activity.findViewById(R.id.toolbar),
                shadowOf(activity).getOptionsMenu().findItem(R.id.tagFilter).getTitle().toString()));
        // The filter screen is started for result with request code 963.
        shadowOf(activity).clickMenuItem(R.id.tagFilter);
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DayPlanFilterActivity.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals(963, forResult.requestCode);

        DayPlanFilterActivity filter = Robolectric.buildActivity(DayPlanFilterActivity.class, forResult.intent).setup().get();
        // Turns the filter on, then opens the dialog that lists the kinds of item to show.
        filter.findViewById(R.id.filter_switch).performClick();
        filter.findViewById(R.id.select_show_items).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // The loop clicks only the item labelled "Machine", so the test does not depend on where
        // it sits in the list.
        for (int i = 0; i < choose.getListView().getCount(); i++) {
            if ("Machine".equals(choose.getListView().getItemAtPosition(i))) {
                choose.getListView().performItemClick(choose.getListView().getChildAt(i), i, i);
            }
        }
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This menu item finishes the filter screen; validFilter true means a kind was chosen.
        shadowOf(filter).clickMenuItem(R.id.selectedTagKeys);
        assertTrue(filter.isFinishing());
        assertTrue(shadowOf(filter).getResultIntent().getBooleanExtra("validFilter", false));

        shadowOf(activity).receiveResult(forResult.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = list(activity);
        // After the result is handed back, only the machine row of the three remains.
        assertEquals(1, list.getAdapter().getItemCount());
        // The machine's row shows its name, its location and its kind.
        assertTrue(row(list, "Lathe L-200").findViewById(R.id.entityTitle).isShown());
        assertTrue(row(list, "Lathe L-200").findViewById(R.id.entityLocation).isShown());
        assertEquals("Machine", ((TextView) row(list, "Lathe L-200").findViewById(R.id.customerTypeTextView)).getText().toString());
        assertTrue(row(list, "Lathe L-200").findViewById(R.id.customerTypeTextView).isShown());
    }

    @Test
    public void switchedOnFilterWithNothingChosenIsDropped() throws Exception {
        // The filter screen is opened directly by the plan's local id, with no plan screen behind
        // it.
        syncDown();
        DayPlan plan = DayPlanRepository.getInstance(app).getTodayDayPlan();
        DayPlanFilterActivity filter = Robolectric.buildActivity(DayPlanFilterActivity.class,
                new Intent().putExtra("dayPlanId", plan.getId())).setup().get();
        // With the switch on and nothing chosen, the result reports validFilter false and the
        // stored filter row has enabled = 'false'.
        filter.findViewById(R.id.filter_switch).performClick();
        shadowOf(filter).clickMenuItem(R.id.selectedTagKeys);
        assertFalse(shadowOf(filter).getResultIntent().getBooleanExtra("validFilter", true));
        assertEquals(1, rows("SELECT * FROM day_plan_filters WHERE enabled = 'false' AND day_plan_id = " + plan.getId()).size());
    }

    /** Job 59: a plan of customers alone is filtered by its customers; clearing the pick drops the filter. */
    @Test
    public void customersOnlyPlanIsFilteredByItsCustomersUntilThePickIsCleared() throws Exception {
        // The server plan holds a single customer and no custom entity, so the first kind offered
        // is "Customers".
        restartServerWith(new JSONObject().put("dayPlans", new JSONArray().put(new JSONObject().put("id", 1002)
                .put("employeeId", 101).put("date", "2099-01-02").put("customerIds", new JSONArray().put(901)).put("status", 1))));
        syncDown();
        DayPlanFilterActivity filter = Robolectric.buildActivity(DayPlanFilterActivity.class, new Intent()
                .putExtra("dayPlanId", DayPlanRepository.getInstance(app).getDayPlanId("2099-01-02"))).setup().get();
        filter.findViewById(R.id.filter_switch).performClick();
        // The first pass ticks "Customers" and the second unticks it, leaving nothing chosen, so
        // the result is invalid as in the test above.
        for (int pass = 0; pass < 2; pass++) {
            filter.findViewById(R.id.select_show_items).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Customers", choose.getListView().getItemAtPosition(0));
            choose.getListView().performItemClick(choose.getListView().getChildAt(0), 0, 0);
            choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(filter).clickMenuItem(R.id.selectedTagKeys);
        assertFalse(shadowOf(filter).getResultIntent().getBooleanExtra("validFilter", true));
    }

    @Test
    public void planSubmittedForApprovalShowsItsTimeline() throws Exception {
        syncDown();
        // The preference is stored as the string "true"; with it on, a confirmed edit goes on to
        // DayPlanApprovalActivity.
        PreferenceStore.getInstance(app).putString("enableDayPlanApproval", "true");
        DayPlan plan = DayPlanRepository.getInstance(app).getTodayDayPlan();
        DayPlanActivity activity = openToday();
        shadowOf(activity).clickMenuItem(R.id.editdayPlanner);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class, pick.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The pick is confirmed unchanged, so both customers stay, which the approval screen
        // reports as "2 Customers".
        shadowOf(customers).clickMenuItem(R.id.selectCustomers);
        shadowOf(activity).receiveResult(pick.intent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
        Intent submit = shadowOf(activity).getNextStartedActivity();
        assertEquals(DayPlanApprovalActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals(plan.getId().longValue(), submit.getLongExtra("dayPlanId", 0));

        DayPlanApprovalActivity approval = Robolectric.buildActivity(DayPlanApprovalActivity.class, submit).setup().get();
        assertEquals("2 Customers", ((TextView) approval.findViewById(R.id.selectedCustomers)).getText().toString());
        ((EditText) approval.findViewById(R.id.comment)).setText("Both sites need a visit");
        // Save opens a dialog; its saveAndSubmit button stores an approval row with status 0 and
        // the typed remarks, then finishes the screen.
        shadowOf(approval).clickMenuItem(R.id.saveForm);
        ShadowDialog.getLatestDialog().findViewById(R.id.saveAndSubmit).performClick();
        assertTrue(approval.isFinishing());
        assertEquals(1, rows("SELECT * FROM day_plan_approval_statuses WHERE status = 0 AND day_plan_id = " + plan.getId()
                + " AND remarks = 'Both sites need a visit'").size());

        // Reopened with only the plan id, the screen shows the request's timeline instead of a new
        // form.
        DayPlanApprovalActivity timeline = Robolectric.buildActivity(DayPlanApprovalActivity.class,
                new Intent().putExtra("dayPlanId", plan.getId())).setup().get();
        assertTrue(shows(timeline.findViewById(R.id.approvalLayout), "Waiting for immediate manager approval"));
        assertTrue(shows(timeline.findViewById(R.id.approvalLayout), "Asha Rao applied for the approval"));
        assertEquals("2 Customers", ((TextView) timeline.findViewById(R.id.selectedCustomers)).getText().toString());

        // The sync takes the request to the server, for the server's plan; it comes back once.
        syncDown();
        // On the server the request names plan 1001, the server's plan id, not the local id. The
        // local row then takes the server's request id.
        JSONObject request = server.getStore().records("dayPlanApprovalStatuses").get(0);
        assertEquals(1001L, request.getLong("dayPlanId"));
        assertEquals("Both sites need a visit", request.getString("remarks"));
        assertEquals(1, rows("SELECT * FROM day_plan_approval_statuses WHERE id = " + request.getLong("id")).size());
        // A second sync brings the request back down without adding a duplicate row.
        syncDown();
        assertEquals(1, rows("SELECT * FROM day_plan_approval_statuses").size());

        // Meera's decision, once the server has it, comes down with the next sync: visits may begin.
        restartServerWith(new JSONObject().put("dayPlanApprovalStatuses", new JSONArray().put(new JSONObject()
                .put("id", 7001).put("dayPlanId", 1001).put("status", 1).put("statusMessage", "Approved")
                .put("statusChangedBy", 103).put("statusChangedTime", "2030-01-02 10:00:00"))));
        syncDown();
        // The sync copies status 1 onto both the local plan and its approval record.
        assertEquals(1, rows("SELECT * FROM day_plans WHERE status = 1 AND _id = " + plan.getId()).size());
        assertEquals(1, ApprovalRequestRepository.getInstance(app).getApprovalStatus(plan.getId()).getStatus().intValue());
    }

    @Test
    public void newPlansRequestNamesThePlanTheServerMadeOfIt() throws Exception {
        syncDown();
        PreferenceStore.getInstance(app).putString("enableDayPlanApproval", "true");
        // The calendar's pick for a day without a plan, as DayPlansCalendarActivity hands it over.
        Intent submit = new Intent().putExtra("selectedCustomerIds", new ArrayList<>(Arrays.asList(String.valueOf(customer(902)))))
                .putExtra("HashMap", new HashMap<Long, List<String>>()).putExtra("dayPlanId", 0L)
                .putExtra("selectedDate", "2030-01-02");
        DayPlanApprovalActivity approval = Robolectric.buildActivity(DayPlanApprovalActivity.class, submit).setup().get();
        shadowOf(approval).clickMenuItem(R.id.saveForm);
        ShadowDialog.getLatestDialog().findViewById(R.id.saveAndSubmit).performClick();

        // The sync first creates the plan on the server; the request then carries the id the
        // server gave that plan.
        syncDown();
        JSONObject plan = serverRecord("dayPlans", "date", "2030-01-02");
        assertEquals("[902]", plan.getJSONArray("customerIds").toString());
        assertEquals(plan.getLong("id"), server.getStore().records("dayPlanApprovalStatuses").get(0).getLong("dayPlanId"));
    }

    @Test
    public void deletedPlanLeavesACleanUpEventForTheServer() throws Exception {
        syncDown();
        DayPlan plan = DayPlanRepository.getInstance(app).getTodayDayPlan();
        DayPlanActivity activity = openToday();
        // Delete asks for confirmation; "No" closes the dialog and leaves the plan stored.
        shadowOf(activity).clickMenuItem(R.id.deleteDayPlanner);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(confirm.getWindow().getDecorView(), "Are you sure you want to delete?"));
        // "No" keeps the plan.
        button(confirm.getWindow().getDecorView(), "No").performClick();
        assertNotNull(DayPlanRepository.getInstance(app).getDayPlan(plan.getId()));

        shadowOf(activity).clickMenuItem(R.id.deleteDayPlanner);
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // "Yes" finishes the screen and removes the local plan. It leaves a 'DayPlan' clean-up
        // event under the server id 1001.
        button(confirm.getWindow().getDecorView(), "Yes").performClick();
        assertTrue(activity.isFinishing());
        assertNull(DayPlanRepository.getInstance(app).getDayPlan(plan.getId()));
        assertEquals(1, rows("SELECT * FROM clean_up_events WHERE event_name = 'DayPlan' AND event_remote_id = 1001").size());
    }

    @Test
    public void plannedCustomerIsCheckedInLockedAndOffered() throws Exception {
        syncDown();
        // Check-in needs location and camera permission before the capture screen can be started.
        locationOn();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        Long sunriseId = customer(901);
        DayPlanActivity activity = openToday();
        View sunrise = row(list(activity), "Sunrise Hospital");

        // The check-in asks for confirmation; the positive button starts a capture for result with
        // request code 1202, answered here at fixed coordinates.
        sunrise.findViewById(R.id.checkInLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1202, capture.requestCode);
        captureAt(activity, capture, 13.0359, 77.5971);
        // The checked-in customer's local id is kept in preferences, and the check-in row has type
        // 1 for a customer.
        assertEquals(sunriseId, PreferenceStore.getInstance(app).getLong("checkInCustomer"));
        assertEquals(1, rows("SELECT * FROM check_ins WHERE type = 1 AND for_id = " + sunriseId).size());
        // The row is looked up again after check-in, and its button now reads check out.
        sunrise = row(list(activity), "Sunrise Hospital");
        assertEquals(activity.getString(R.string.check_out),
                ((TextView) sunrise.findViewById(R.id.checkInCustEntityTextView)).getText().toString());

        // Confirming the lock uploads customer 901 as locked by employee 101.
        sunrise.findViewById(R.id.lockLayout).performClick();
        AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The loop keeps the last uploaded customer record whose server id is 901.
        JSONObject uploaded = null;
        for (JSONObject customer : server.getStore().records("customers")) {
            if (customer.getLong("id") == 901L) {
                uploaded = customer;
            }
        }
        assertTrue(uploaded.getBoolean("locked"));
        assertEquals(101L, uploaded.getLong("lockedBy"));

        // The add button opens the customer options screen in "fillforcustomers" mode for
        // Sunrise's local id.
        sunrise.findViewById(R.id.addLayout).performClick();
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals("fillforcustomers", options.getAction());
        assertEquals(sunriseId.longValue(), options.getLongExtra("localCustomerIdForJob", 0));
    }

    /** Job 57: the plan's machine is checked in; the check-in reaches the server under the machine's server id. */
    @Test
    public void plannedMachineIsCheckedInAtTheServersMachine() throws Exception {
        syncDown();
        locationOn();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        DayPlanActivity activity = openToday();
        row(list(activity), "Lathe L-200").findViewById(R.id.checkInLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        captureAt(activity, shadowOf(activity).getNextStartedActivityForResult(), 13.0300, 77.5900);
        // A machine check-in is stored with type 3.
        assertEquals(1, rows("SELECT * FROM check_ins WHERE type = 3").size());
        // Waits until the upload clears the dirty flag; the server record names the machine by its
        // server id 1901.
        assertTrue(idleUntil(() -> rows("SELECT * FROM check_ins WHERE dirty = 'false'").size() == 1));
        assertEquals(1901, server.getStore().records("checkIns").get(0).getLong("forId"));
    }

    /** Job 57: a customer locked by another employee does not hold back the machine that shares its local id. */
    @Test
    public void machineCheckInIsNotHeldByTheLockOfACustomer() throws Exception {
        syncDown();
        locationOn();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // A customer is locked by employee 102 under the same local id the machine has, so both
        // share that number.
        Long machine = CustomEntityDao.getInstance(app).getLocalId(1901L);
        CustomerRepository.getInstance(app).setLocked(machine, true, 102L);
        assertTrue(CustomerRepository.getInstance(app).isLockedByOther(machine));
        DayPlanActivity activity = openToday();
        row(list(activity), "Lathe L-200").findViewById(R.id.checkInLayout).performClick();
        // The machine's check-in still reaches the normal confirmation dialog that names the
        // machine.
        assertEquals(activity.getString(R.string.check_in_dialog) + " Lathe L-200?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void planWaitsForTheStartOfWork() throws Exception {
        syncDown();
        // With start of work required, both the card tap and Edit show a toast, and no screen is
        // started.
        PreferenceStore.getInstance(app).putString("startWorkMandatoryForActivities", "true");
        DayPlanActivity activity = openToday();
        row(list(activity), "Sunrise Hospital").findViewById(R.id.customer_entity_card).performClick();
        assertEquals("Please start work before doing any activity", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.editdayPlanner);
        assertEquals(activity.getString(R.string.start_work_msg), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void planAwaitingApprovalAllowsNoVisit() throws Exception {
        syncDown();
        locationOn();
        DayPlan plan = DayPlanRepository.getInstance(app).getTodayDayPlan();
        PreferenceStore.getInstance(app).putString("enableDayPlanApproval", "true");
        // A pending request (status 0) is saved locally before the plan opens.
        DayPlanApprovalStatus pending = new DayPlanApprovalStatus();
        pending.setDayPlanId(plan.getId());
        pending.setStatus(0);
        pending.setStatusMessage("Waiting for immediate manager approval");
        ApprovalRequestRepository.getInstance(app).saveApprovalStatus(pending);
        DayPlanActivity activity = openToday();
        View sunrise = row(list(activity), "Sunrise Hospital");
        // Check-in and add both show the same toast; no dialog appears and no screen starts.
        sunrise.findViewById(R.id.checkInLayout).performClick();
        assertEquals("Day Plan not yet approved", ShadowToast.getTextOfLatestToast());
        sunrise.findViewById(R.id.addLayout).performClick();
        assertEquals("Day Plan not yet approved", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Job 61: the visit refused while the plan waited starts from the same row once the plan is approved. */
    @Test
    public void visitRefusedWhileThePlanWaitsStartsOnceApproved() throws Exception {
        syncDown();
        locationOn();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        DayPlan plan = DayPlanRepository.getInstance(app).getTodayDayPlan();
        PreferenceStore.getInstance(app).putString("enableDayPlanApproval", "true");
        DayPlanApprovalStatus status = new DayPlanApprovalStatus();
        status.setDayPlanId(plan.getId());
        status.setStatus(0);
        ApprovalRequestRepository.getInstance(app).saveApprovalStatus(status);
        DayPlanActivity activity = openToday();
        View sunrise = row(list(activity), "Sunrise Hospital");
        sunrise.findViewById(R.id.checkInLayout).performClick();
        assertEquals("Day Plan not yet approved", ShadowToast.getTextOfLatestToast());

        // Status 1 is saved while the screen stays open. The same row's views are enabled, and a
        // click now opens the confirmation dialog.
        status.setStatus(1);
        ApprovalRequestRepository.getInstance(app).saveApprovalStatus(status);
        View checkIn = sunrise.findViewById(R.id.checkInLayout);
        assertTrue(checkIn.isEnabled() && checkIn.isClickable() && sunrise.findViewById(R.id.checkinoutButton).isEnabled());
        checkIn.performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The two states of a control are told apart: their pictures differ (the lock of a planned customer first). */
    @Test
    public void eachControlsTwoStatesLookDifferent() throws Exception {
        // Each pair holds a control's two pictures; the assertion message names the first drawable
        // of the pair.
        int[][] states = {{R.drawable.lock, R.drawable.unlock}, {R.drawable.ic_tag_filter, R.drawable.ic_tag_filter_blue},
                {R.drawable.ic_navigation_expand_inverse, R.drawable.ic_navigation_collapse_inverse},
                {R.drawable.on, R.drawable.off}, {R.drawable.ic_favorite, R.drawable.ic_un_favaorite},
                {R.drawable.selected_dot, R.drawable.unselected_dot}, {R.drawable.ic_atm_selected, R.drawable.ic_atm_unselected}};
        for (int[] pair : states) {
            // The raw resource bytes of the two drawables are compared, so a pair fails only when
            // both files are byte for byte the same.
            assertFalse(app.getResources().getResourceEntryName(pair[0]),
                    java.util.Arrays.equals(picture(pair[0]), picture(pair[1])));
        }
    }

    /**
     * Reads the whole raw resource, and try-with-resources closes the stream.
     */
    private byte[] picture(int drawable) throws Exception {
        try (java.io.InputStream in = app.getResources().openRawResource(drawable)) {
            return in.readAllBytes();
        }
    }
}
