/*
 * Keeps one selected date as "yyyy-MM-dd" text and, on each calendar tap and each resume, shows
 * from DayPlanRepository whether that date has a plan and labels the button to open or create it.
 * The button and the customer-pick result both go through the static helpers, which take the
 * activity as an argument. openOrCreateDayPlan either opens DayPlanActivity on the stored id or
 * starts CustomersActivity for result with PICK_CUSTOMERS_REQUEST. onActivityResult then passes
 * the pick to createDayPlan for the same selectedDate, which stores the plan, its time slots and
 * the customers' day-plan marks, requests a sync and opens the new plan.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.model.DayPlan;
import in.dorsanex.effortplus.model.DayPlanCustomerTimeSlot;
import in.dorsanex.effortplus.y3.CustomerDayPlanStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.CustomerTimeSlotRepository;
import in.dorsanex.effortplus.y3.DayPlanRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The day plans on a calendar (home screen, dailyPlanType other than 2; extra "title" is the
 * toolbar title). For the chosen date, a stored plan opens in DayPlanActivity; without one, the
 * customers are picked in CustomersActivity (action add_day_planer) and the plan is made from
 * them, or handed to DayPlanApprovalActivity when day plans need approval.
 */
public class DayPlansCalendarActivity extends BaseActivity {

    /** Request code of the customer pick that makes a new plan. */
    static final int PICK_CUSTOMERS_REQUEST = 51;

    private DayPlanRepository dayPlanRepository;
    private String selectedDate;
    private TextView selectedPlanText;
    private Button openPlanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_plans_calendar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra("title");
        actionBar.setTitle(TextUtils.isEmpty(title) ? getString(R.string.sc_day_plans_title) : title);

        dayPlanRepository = DayPlanRepository.getInstance(getApplicationContext());
        selectedPlanText = findViewById(R.id.selectedDayPlanText);
        openPlanButton = findViewById(R.id.openDayPlanButton);
        // Restoring from saved state keeps the chosen day across recreation, which matters because
        // the pick's result arrives later and is applied to selectedDate; a fresh start uses
        // today.
        selectedDate = savedInstanceState != null ? savedInstanceState.getString("selectedDate")
                : DateUtils2.getTodayDateString();

        CalendarView calendarView = findViewById(R.id.dayPlansCalendar);
        // When parsing yields null, the calendar keeps its own default date while selectedDate
        // keeps its text.
        Date shownDate = DateUtils2.parseDateTime(selectedDate);
        if (shownDate != null) {
            calendarView.setDate(shownDate.getTime());
        }
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // CalendarView passes a zero-based month, as Calendar.set expects; the time of day
                // left from getInstance is harmless because toPlanDate formats only the day.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, dayOfMonth);
                selectedDate = toPlanDate(calendar.getTime());
                showSelectedPlan();
            }
        });
        openPlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads selectedDate at click time, so it acts on the day last tapped.
                openOrCreateDayPlan(DayPlansCalendarActivity.this, selectedDate);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        // Refreshing on resume shows a plan that was made or changed in DayPlanActivity or
        // DayPlanApprovalActivity after returning here.
        showSelectedPlan();
    }

    @Override
    protected void onPause() {
        EffortApplication.activityPaused(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedDate", selectedDate);
    }

    private void showSelectedPlan() {
        Long dayPlanId = dayPlanRepository.getDayPlanId(selectedDate);
        if (dayPlanId != null) {
            selectedPlanText.setText(getString(R.string.sc_day_plan_summary, selectedDate,
                    dayPlanRepository.getCustomerCount(dayPlanId)));
            openPlanButton.setText(R.string.sc_open_day_plan);
        } else {
            selectedPlanText.setText(getString(R.string.sc_no_day_plan, selectedDate));
            openPlanButton.setText(R.string.sc_create_day_plan);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // While CustomersActivity is on top the date can't change, so the plan is made for the day
        // the pick was started from.
        if (requestCode == PICK_CUSTOMERS_REQUEST && resultCode == RESULT_OK && data != null) {
            createDayPlan(this, selectedDate, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A date as day plans store it ("yyyy-MM-dd"). */
    static String toPlanDate(Date date) {
        // Locale.US keeps the digits ASCII whatever the device locale is, so the text matches what
        // getDayPlanId looks up.
        return new SimpleDateFormat(DateUtils2.DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Opens the plan of the date, or starts the customer pick that makes one; the caller's
     * onActivityResult hands the pick to {@link #createDayPlan}.
     */
    static void openOrCreateDayPlan(Activity activity, String planDate) {
        // A null id means no plan is stored for that date.
        Long dayPlanId = DayPlanRepository.getInstance(activity.getApplicationContext()).getDayPlanId(planDate);
        if (dayPlanId != null) {
            Intent intent = new Intent(activity, DayPlanActivity.class);
            intent.putExtra("_id", dayPlanId.longValue());
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, CustomersActivity.class);
            intent.setAction("add_day_planer");
            // The result goes to the activity passed in, so its own onActivityResult must forward
            // PICK_CUSTOMERS_REQUEST to createDayPlan.
            activity.startActivityForResult(intent, PICK_CUSTOMERS_REQUEST);
        }
    }

    /**
     * Makes the plan of the date from CustomersActivity's pick (localCustomerIds,
     * deletedCustomerIds, HashMap of time slots), as DayPlanActivity stores an edited plan, and
     * opens it. With enableDayPlanApproval the pick goes to DayPlanApprovalActivity, which makes
     * the plan when it is submitted.
     */
    @SuppressWarnings("unchecked")
    static void createDayPlan(Activity activity, String planDate, Intent data) {
        Context context = activity.getApplicationContext();
        ArrayList<String> customerIds = data.getStringArrayListExtra("localCustomerIds");
        ArrayList<String> deletedCustomerIds = data.getStringArrayListExtra("deletedCustomerIds");
        HashMap<Long, List<String>> timeSlots = (HashMap<Long, List<String>>) data.getSerializableExtra("HashMap");
        // No plan is made without at least one customer; the deleted ids and the time slots may be
        // null and are handled where they are used.
        if (customerIds == null || customerIds.isEmpty()) {
            return;
        }
        if (PreferenceStore.getInstance(context).getBoolean("enableDayPlanApproval", false)) {
            Intent intent = new Intent(activity, DayPlanApprovalActivity.class);
            intent.putExtra("selectedCustomerIds", customerIds);
            intent.putExtra("deletedCustomerIds", deletedCustomerIds);
            intent.putExtra("HashMap", timeSlots);
            intent.putExtra("dayPlanId", 0L);
            intent.putExtra("selectedDate", planDate);
            activity.startActivity(intent);
            return;
        }
        // The ids become one comma-separated text, e.g. "12" and "15" give "12,15", and that same
        // text is stored on the plan and passed to setInDayPlan and updateForDayPlan.
        String ids = TextUtils.join(",", customerIds);
        DayPlan dayPlan = new DayPlan();
        dayPlan.setPlanDate(planDate);
        dayPlan.setCustomerIds(ids);
        if (deletedCustomerIds != null && !deletedCustomerIds.isEmpty()) {
            dayPlan.setDeletedCustomerIds(TextUtils.join(",", deletedCustomerIds));
        }
        // All four times share one instant, so a new plan's created and modified times are equal.
        Date now = new Date();
        dayPlan.setCreatedTime(now);
        dayPlan.setModifiedTime(now);
        dayPlan.setLocalCreatedTime(now);
        dayPlan.setLocalModifiedTime(now);
        dayPlan.setDirty(true);
        Long dayPlanId = DayPlanRepository.getInstance(context).insertDayPlan(dayPlan, null);
        // If the insert gives no id, nothing else is written and no screen opens.
        if (dayPlanId == null) {
            return;
        }
        if (timeSlots != null) {
            CustomerTimeSlotRepository timeSlotRepository = CustomerTimeSlotRepository.getInstance(context);
            for (String customerId : customerIds) {
                // The slots are keyed by Long, so each String id is converted; a non-numeric id
                // would throw NumberFormatException here. For times "09:00","10:00" the first
                // becomes the from time and the second the to time; a list with fewer than two
                // entries gets no slot, and entries after the second are ignored.
                List<String> times = timeSlots.get(Long.valueOf(customerId));
                if (times != null && times.size() > 1) {
                    DayPlanCustomerTimeSlot timeSlot = new DayPlanCustomerTimeSlot();
                    timeSlot.setDayPlanId(dayPlanId);
                    timeSlot.setCustomerId(Long.valueOf(customerId));
                    timeSlot.setFromTime(times.get(0));
                    timeSlot.setToTime(times.get(1));
                    timeSlotRepository.saveTimeSlot(timeSlot);
                }
            }
        }
        // The customers are marked only after the plan row exists, so a failed insert leaves them
        // unmarked.
        CustomerRepository.getInstance(context).setInDayPlan(ids, true);
        CustomerDayPlanStore.getInstance(context).updateForDayPlan(dayPlanId, ids);
        AppUtils.requestSync(context, "DayPlansCalendarActivity");
        Intent intent = new Intent(activity, DayPlanActivity.class);
        intent.putExtra("_id", dayPlanId.longValue());
        activity.startActivity(intent);
    }
}
