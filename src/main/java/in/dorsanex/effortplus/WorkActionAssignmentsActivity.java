/*
 * Runs a pick-and-assign loop over one work's actions. On creation it reads the extras, keeps only
 * the assignable action specs of the work spec, and binds them to a list. Tapping a row records
 * that action in pickingActionSpecId and opens EmployeesActivity with the action "pick". The
 * returned employee is then stored against this work and action, a sync is requested and every row
 * is rebound. Each row reads its assignee from the repository whenever it is bound, so the list
 * always reflects stored assignments rather than a cached copy.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.db.ActionAssignmentRepository;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.y3.ActionSpecRepository;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.WorkRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns the actions of a work to employees (WorkActivity's menu assignActions and its "Save and
 * Assign action"; extras "workSpecId" and "workId", the local work id). Each assignable action of
 * the work spec shows who it is assigned to; a tap picks an employee in EmployeesActivity and the
 * assignment is stored for the next sync.
 */
public class WorkActionAssignmentsActivity extends BaseActivity {

    /**
     * Only results arriving with this request code are treated as an employee pick in
     * onActivityResult.
     */
    private static final int REQUEST_PICK_EMPLOYEE = 1;

    /**
     * Comes from the extra "workId" and falls back to 0 when the extra is absent; it keys both the
     * assignment reads and the writes.
     */
    private long localWorkId;
    /**
     * Filled once in onCreate; adapter positions index straight into this list, so it must not
     * change without notifying the adapter.
     */
    private final List<ActionSpec> actionSpecs = new ArrayList<>();
    private ActionAssignmentRepository assignmentRepository;
    private EmployeeRepository employeeRepository;
    private AssignmentsAdapter adapter;
    /** The action whose assignee is being picked. */
    private Long pickingActionSpecId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        long workSpecId = getIntent().getLongExtra("workSpecId", 0L);
        localWorkId = getIntent().getLongExtra("workId", 0L);
        assignmentRepository = ActionAssignmentRepository.getInstance(getApplicationContext());
        employeeRepository = EmployeeRepository.getInstance(getApplicationContext());
        // Restoring the pending action lets a pick result that arrives after the activity is
        // recreated still go to the right action. The containsKey check keeps null, meaning no
        // pick in progress, distinct from a stored id of 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("pickingActionSpecId")) {
            pickingActionSpecId = savedInstanceState.getLong("pickingActionSpecId");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.styleActionBar(getSupportActionBar());
        getSupportActionBar().setTitle("Assign actions");
        getSupportActionBar().setSubtitle(WorkRepository.getInstance(getApplicationContext()).getWorkName(localWorkId));

        // Only assignable specs become rows; for example, a spec with three actions of which one
        // is assignable shows a single row.
        for (ActionSpec actionSpec : ActionSpecRepository.getInstance(getApplicationContext()).getActionSpecs(workSpecId)) {
            if (actionSpec.isAssignable()) {
                actionSpecs.add(actionSpec);
            }
        }
        TextView emptyView = findViewById(android.R.id.empty);
        emptyView.setText("No actions to assign.");
        // The empty message is shown only when no action of the spec is assignable.
        emptyView.setVisibility(actionSpecs.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AssignmentsAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a pick is pending, because a Bundle cannot hold a null Long.
        if (pickingActionSpecId != null) {
            outState.putLong("pickingActionSpecId", pickingActionSpecId);
        }
    }

    private void pickEmployee(Long actionSpecId) {
        pickingActionSpecId = actionSpecId;
        Intent intent = new Intent(this, EmployeesActivity.class);
        intent.setAction("pick");
        startActivityForResult(intent, REQUEST_PICK_EMPLOYEE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is ignored unless a pick is pending, so a stray result cannot write an
        // assignment.
        if (requestCode == REQUEST_PICK_EMPLOYEE && resultCode == RESULT_OK && data != null
                && pickingActionSpecId != null) {
            // EmployeesActivity returns the employee's server id.
            long employeeId = data.getLongExtra("localEmployeeId", 0L);
            // An id of 0, which is also what a missing extra yields, stores nothing; the pending
            // action is still cleared below.
            if (employeeId != 0L) {
                assignmentRepository.assign(localWorkId, pickingActionSpecId, employeeId);
                AppUtils.requestSync(getApplicationContext(), "WorkActionAssignmentsActivity");
                // Rebinds every row, and each rebind reads the assignment again, so the newly
                // assigned name appears.
                adapter.notifyDataSetChanged();
            }
            pickingActionSpecId = null;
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

    private class AssignmentViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView detailView;
        /**
         * Set on every bind because holders are recycled, and the click listener reads it at click
         * time, so a tap always picks for the row's current action.
         */
        Long actionSpecId;

        AssignmentViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.rowTitleText);
            detailView = itemView.findViewById(R.id.rowDetailText);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickEmployee(actionSpecId);
                }
            });
        }
    }

    private class AssignmentsAdapter extends RecyclerView.Adapter<AssignmentViewHolder> {
        @Override
        public int getItemCount() {
            return actionSpecs.size();
        }

        @Override
        public AssignmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AssignmentViewHolder(LayoutInflater.from(WorkActionAssignmentsActivity.this)
                    .inflate(R.layout.list_item_two_line, parent, false));
        }

        @Override
        public void onBindViewHolder(AssignmentViewHolder holder, int position) {
            ActionSpec actionSpec = actionSpecs.get(position);
            holder.actionSpecId = actionSpec.getId();
            holder.titleView.setText(actionSpec.getName());
            // Either a missing assignment or an employee whose name cannot be found shows the row
            // as not assigned.
            Long employeeId = assignmentRepository.getAssignedEmployeeId(localWorkId, actionSpec.getId());
            String name = employeeId == null ? null : employeeRepository.getEmployeeName(employeeId);
            holder.detailView.setText(name == null ? "Not assigned (tap to assign)" : "Assigned to " + name);
        }
    }
}
