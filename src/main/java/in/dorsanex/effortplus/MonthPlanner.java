/*
 * Lists every day of one calendar month and shows whether a day plan exists for it. A tapped day
 * goes to DayPlansCalendarActivity, which opens or creates its plan. The shown month is a Calendar
 * pinned to day 1: the arrow buttons shift it, and showMonth rebuilds two parallel lists from
 * DayPlanRepository, planDates for the click handler and rows for the adapter. The list is rebuilt
 * on every resume, and the tapped date is kept across recreation because onActivityResult needs it
 * to create a plan after customers are picked.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.y3.DayPlanRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The day plans of a month, one row per day (home screen, dailyPlanType 2): a day with a plan shows
 * its customer count. Previous/next move a month. A day opens its plan, or makes one, as
 * DayPlansCalendarActivity does.
 */
public class MonthPlanner extends BaseActivity {

    private DayPlanRepository dayPlanRepository;
    /** First day of the month shown. */
    private Calendar month;
    /**
     * planDates and rows are cleared and filled together, one entry per day. A list position
     * therefore indexes both: planDates holds the plan-date string and rows the text shown.
     */
    private final List<String> planDates = new ArrayList<String>();
    private final List<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView monthText;
    /**
     * The date last tapped. onActivityResult creates the plan for it, so it is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private String selectedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_planner);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.sc_month_planner_title);

        dayPlanRepository = DayPlanRepository.getInstance(getApplicationContext());
        month = Calendar.getInstance();
        if (savedInstanceState != null) {
            // The saved millis are already on day 1, and the set below also pins a fresh month to
            // day 1.
            month.setTimeInMillis(savedInstanceState.getLong("month"));
            selectedDate = savedInstanceState.getString("selectedDate");
        }
        // Without this pin, adding a month to 31 January gives 28 February. The listing would then
        // start on the 28th and run on into March, because showMonth counts forward from month's
        // own day.
        month.set(Calendar.DAY_OF_MONTH, 1);

        monthText = findViewById(R.id.monthText);
        ListView listView = findViewById(R.id.list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes straight from rows, which matches planDates entry for entry.
                selectedDate = planDates.get(position);
                DayPlansCalendarActivity.openOrCreateDayPlan(MonthPlanner.this, selectedDate);
            }
        });
        ((Button) findViewById(R.id.previousMonthButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add carries into the year, so going back from January lands on December
                // of the year before.
                month.add(Calendar.MONTH, -1);
                showMonth();
            }
        });
        ((Button) findViewById(R.id.nextMonthButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, 1);
                showMonth();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        // Rebuilding on each resume also picks up a plan created or changed on another screen.
        showMonth();
    }

    @Override
    protected void onPause() {
        EffortApplication.activityPaused(this);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("month", month.getTimeInMillis());
        outState.putString("selectedDate", selectedDate);
    }

    private void showMonth() {
        monthText.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
        planDates.clear();
        rows.clear();
        // A copy is stepped through the days so that month itself stays on day 1.
        Calendar day = (Calendar) month.clone();
        // getActualMaximum gives the month's real length, for example 29 for a leap-year February,
        // so the loop makes exactly one row per day.
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < days; i++) {
            String planDate = DayPlansCalendarActivity.toPlanDate(day.getTime());
            // A null id means the day has no plan. For a planned day, a second query fetches its
            // customer count for the row text.
            Long dayPlanId = dayPlanRepository.getDayPlanId(planDate);
            String row = dayFormat.format(day.getTime()) + "  ";
            row += dayPlanId != null
                    ? getString(R.string.sc_month_day_planned, dayPlanRepository.getCustomerCount(dayPlanId))
                    : getString(R.string.sc_month_day_not_planned);
            planDates.add(planDate);
            rows.add(row);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The adapter shares rows, which was refilled in place, so it only needs to be told to
        // redraw.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful customer pick that carries data, for a known tapped date, creates a
        // plan. A cancelled pick leaves the day unplanned.
        if (requestCode == DayPlansCalendarActivity.PICK_CUSTOMERS_REQUEST && resultCode == RESULT_OK
                && data != null && selectedDate != null) {
            DayPlansCalendarActivity.createDayPlan(this, selectedDate, data);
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
}
