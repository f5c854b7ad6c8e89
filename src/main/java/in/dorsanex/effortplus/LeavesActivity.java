/*
 * Lists leaves from LeaveStore in a two-line list, and the selected tab decides which cursor is
 * loaded. onCreate wires the adapter, the clicks and the tabs. onResume and every tab selection
 * call loadLeaves, which swaps in the cursor from getLeavesCursor(toApprove). The row binder reads
 * start_time, end_time, employee_id, status and reason from that cursor. describePeriod checks the
 * selected tab itself, so rows must be bound after the tab is set. onDestroy gives the adapter a
 * null cursor so the last one is released.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.db.LeaveStore;
import in.dorsanex.effortplus.y3.EmployeeRepository;

import java.util.Date;

/**
 * The leaves on the home dashboard's leave cards: tab 0 the leave requests waiting for the user's
 * approval, tab 1 the user's own leaves (extra TAB picks the first one shown; extra title the
 * title). A tap opens the leave (LeaveActivity), "Apply for leave" a new one.
 */
public class LeavesActivity extends BaseActivity {

    /**
     * Position of the approvals tab. Any other value of extra TAB opens position 1, the user's own
     * leaves, so TAB 7 behaves like TAB 1.
     */
    private static final int TAB_TO_APPROVE = 0;

    private ListView listView;
    private SimpleCursorAdapter adapter;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaves);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(TextUtils.isEmpty(title) ? getString(R.string.leaves_title) : title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.leavesListView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter starts with no cursor and loadLeaves supplies one in onResume. The
        // column-to-view mapping only decides which views get bound, because the binder below
        // writes both texts itself.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] { "start_time", "status" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        // Returning true for every view means the default binding never runs: text1 always gets
        // describePeriod and text2 gets describeStatus.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                ((TextView) view).setText(view.getId() == android.R.id.text1 ? describePeriod(cursor) : describeStatus(cursor));
                return true;
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the row's _id column, which CursorAdapter requires, and it is passed
                // on to LeaveActivity as extra _id.
                openLeave(id);
            }
        });
        Button applyButton = findViewById(R.id.applyLeaveButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id of 0 opens LeaveActivity on a new leave instead of a stored one.
                openLeave(0L);
            }
        });

        tabLayout = findViewById(R.id.leavesTabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.leaves_tab_to_approve));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.leaves_tab_mine));
        // A missing extra falls back to TAB_TO_APPROVE, so the activity opens on approvals.
        int tab = getIntent().getIntExtra("TAB", TAB_TO_APPROVE);
        TabLayout.Tab selected = tabLayout.getTabAt(tab == TAB_TO_APPROVE ? 0 : 1);
        if (selected != null) {
            // The tab is selected before the listener below is attached, so selecting it here does
            // not load anything. The first load comes from onResume, which runs after onCreate.
            selected.select();
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadLeaves();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows leaves that were changed in LeaveActivity once the user
        // comes back.
        loadLeaves();
    }

    private void loadLeaves() {
        boolean toApprove = tabLayout.getSelectedTabPosition() == TAB_TO_APPROVE;
        // changeCursor closes the previous cursor, so each tab switch or resume releases the old
        // query.
        adapter.changeCursor(LeaveStore.getInstance(getApplicationContext()).getLeavesCursor(toApprove));
    }

    private void openLeave(long localId) {
        Intent intent = new Intent(this, LeaveActivity.class);
        intent.putExtra("_id", localId);
        startActivity(intent);
    }

    /** "from – to", with the employee's name on the approvals tab. */
    private String describePeriod(Cursor cursor) {
        String period = formatDay(cursor.getString(cursor.getColumnIndexOrThrow("start_time"))) + " – "
                + formatDay(cursor.getString(cursor.getColumnIndexOrThrow("end_time")));
        // Only approval rows are prefixed with the employee, as "<name>: <from> – <to>". A null
        // employee_id or an empty name leaves just the period.
        if (tabLayout.getSelectedTabPosition() == TAB_TO_APPROVE) {
            int index = cursor.getColumnIndexOrThrow("employee_id");
            String name = cursor.isNull(index) ? null
                    : EmployeeRepository.getInstance(getApplicationContext()).getEmployeeName(cursor.getLong(index));
            if (!TextUtils.isEmpty(name)) {
                return name + ": " + period;
            }
        }
        return period;
    }

    private String describeStatus(Cursor cursor) {
        int statusIndex = cursor.getColumnIndexOrThrow("status");
        // The conditional yields an Integer, so a null status reaches statusText as null rather
        // than as 0.
        String status = LeaveActivity.statusText(this, cursor.isNull(statusIndex) ? null : cursor.getInt(statusIndex));
        String reason = cursor.getString(cursor.getColumnIndexOrThrow("reason"));
        // A status text "Approved" with reason "fever" becomes "Approved · fever". An empty or
        // null reason shows the status alone.
        return TextUtils.isEmpty(reason) ? status : status + " · " + reason;
    }

    private String formatDay(String storedDate) {
        Date date = DateUtils2.parseDateTime(storedDate);
        // A null or unparseable stored date becomes an empty string, so a row shows at worst " –
        // ".
        return date == null ? "" : AppUtils.getDateFormat(this).format(date);
    }

    @Override
    protected void onDestroy() {
        // Releasing the cursor before the activity goes away closes the last query, since
        // changeCursor closes the cursor it replaces.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow just finishes, returning to whatever started this activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
