/*
 * Shows one employee's actions on one work as a two-line list. createIntent packs the local
 * employee and work ids. onCreate maps the employee to a server id to get a name for the title,
 * then loadEntries fills the shared entries list once from the work's status history cursor before
 * the adapter is attached. EntriesAdapter only reads that list, and each element is a two-item
 * array of action text and formatted time.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusHistoryRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What one employee has done on a work (a row of WorkActivity's history drawer): the work's
 * history entries of that employee, newest first, each with its action and time. Opened with
 * createIntent(context, local employee id, local work id).
 */
public class RequestSummaryActivity extends BaseActivity {

    /**
     * These keys are shared by createIntent, which writes them, and onCreate, which reads them
     * with the same 0 default.
     */
    private static final String EXTRA_EMPLOYEE_ID = "employeeId";
    private static final String EXTRA_WORK_ID = "workId";

    /**
     * Only loadEntries fills this, during onCreate. Element 0 is the action and element 1 the
     * formatted time, with empty strings where a column is null.
     */
    private final List<String[]> entries = new ArrayList<>();

    public static Intent createIntent(Context context, Long localEmployeeId, long localWorkId) {
        Intent intent = new Intent(context, RequestSummaryActivity.class);
        // A null employee id travels as 0, the same value onCreate falls back to when the extra is
        // absent. It then matches only history rows whose employee_id is 0.
        intent.putExtra(EXTRA_EMPLOYEE_ID, localEmployeeId == null ? 0L : localEmployeeId.longValue());
        intent.putExtra(EXTRA_WORK_ID, localWorkId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        long localEmployeeId = getIntent().getLongExtra(EXTRA_EMPLOYEE_ID, 0L);
        long localWorkId = getIntent().getLongExtra(EXTRA_WORK_ID, 0L);
        EmployeeRepository employeeRepository = EmployeeRepository.getInstance(getApplicationContext());
        // The history rows hold local ids but getEmployee takes a server id, so the local id is
        // mapped first. When no employee comes back, the title falls back to "Summary".
        Long employeeServerId = employeeRepository.getServerId(localEmployeeId);
        Employee employee = employeeRepository.getEmployee(employeeServerId);
        WorkRepository workRepository = WorkRepository.getInstance(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.styleActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(employee == null ? "Summary" : employee.getName());
        getSupportActionBar().setSubtitle(workRepository.getWorkName(localWorkId));

        // Entries must be loaded before the empty view's visibility is set, because that step
        // reads entries.isEmpty().
        loadEntries(workRepository, localWorkId, localEmployeeId);
        TextView emptyView = findViewById(android.R.id.empty);
        emptyView.setText("Nothing done on this work yet.");
        emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new EntriesAdapter());
    }

    /**
     * The history rows of the work whose employee is the given one (the cursor's employee_id is
     * the local employee id, as the work screen's history drawer hands it over): action and time.
     */
    private void loadEntries(WorkRepository workRepository, long localWorkId, long localEmployeeId) {
        // A work with no spec id queries the history with spec id 0.
        Long workSpecId = workRepository.getWorkSpecId(localWorkId);
        SimpleDateFormat dateFormat = AppUtils.getDateTimeFormat(getApplicationContext());
        Cursor cursor = WorkStatusHistoryRepository.getInstance(getApplicationContext())
                .getHistoryCursor(workSpecId == null ? 0L : workSpecId, localWorkId, null);
        try {
            int employeeColumn = cursor.getColumnIndex("employee_id");
            int actionColumn = cursor.getColumnIndex("action_name");
            int timeColumn = cursor.getColumnIndex("action_time");
            while (cursor.moveToNext()) {
                // The filtering happens here, not in the query. Rows with a null employee or
                // another employee's local id are skipped: with localEmployeeId 42, a row whose
                // employee_id is 7 is dropped.
                if (cursor.isNull(employeeColumn) || cursor.getLong(employeeColumn) != localEmployeeId) {
                    continue;
                }
                String action = cursor.isNull(actionColumn) ? "" : cursor.getString(actionColumn);
                // The stored time text is parsed and reformatted with the app's date-time format.
                // A null column or a null parse result gives an empty detail line.
                Date time = cursor.isNull(timeColumn) ? null : DateUtils2.parseDateTime(cursor.getString(timeColumn));
                entries.add(new String[] {action, time == null ? "" : dateFormat.format(time)});
            }
        } finally {
            // The finally block closes the cursor even when a column read or a parse throws.
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up just finishes, returning to the screen that opened this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class EntryViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView detailView;

        EntryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.rowTitleText);
            detailView = itemView.findViewById(R.id.rowDetailText);
        }
    }

    private class EntriesAdapter extends RecyclerView.Adapter<EntryViewHolder> {
        @Override
        public int getItemCount() {
            return entries.size();
        }

        @Override
        public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryViewHolder(LayoutInflater.from(RequestSummaryActivity.this)
                    .inflate(R.layout.list_item_two_line, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryViewHolder holder, int position) {
            // Positions index entries directly, since the adapter's count is entries.size().
            holder.titleView.setText(entries.get(position)[0]);
            holder.detailView.setText(entries.get(position)[1]);
        }
    }
}
