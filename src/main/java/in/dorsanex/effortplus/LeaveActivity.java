package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.common.AppDatePicker;
import in.dorsanex.effortplus.db.LeaveStore;
import in.dorsanex.effortplus.model.Employee;
import in.dorsanex.effortplus.model.Leave;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.Calendar;
import java.util.Date;

/**
 * One leave (extra _id; 0 for a new one). A new leave is applied for with its days and reason and
 * goes to the user's manager for approval; an existing one is shown, and the approver of a
 * pending one approves or rejects it. Changes are saved for the sync and a sync is asked for.
 */
public class LeaveActivity extends BaseActivity {

    private Leave leave;
    private Date fromDate;
    private Date toDate;
    private Button fromButton;
    private Button toButton;
    private EditText reasonInput;

    /** The text of a leave status. */
    static String statusText(Context context, Integer status) {
        if (status == null || status == Leave.STATUS_PENDING) {
            return context.getString(R.string.leave_status_pending);
        } else if (status == Leave.STATUS_APPROVED) {
            return context.getString(R.string.leave_status_approved);
        } else if (status == Leave.STATUS_REJECTED) {
            return context.getString(R.string.leave_status_rejected);
        } else if (status == Leave.STATUS_CANCELLED) {
            return context.getString(R.string.leave_status_cancelled);
        }
        return String.valueOf(status);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.leave_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fromButton = findViewById(R.id.leaveFromButton);
        toButton = findViewById(R.id.leaveToButton);
        reasonInput = findViewById(R.id.leaveReasonEditText);
        Button saveButton = findViewById(R.id.leaveSaveButton);

        long localId = getIntent().getLongExtra("_id", 0L);
        leave = localId != 0L ? LeaveStore.getInstance(getApplicationContext()).getLeave(localId) : null;
        if (leave == null) {
            findViewById(R.id.leaveEmployeeLayout).setVisibility(View.GONE);
            findViewById(R.id.leaveStatusLayout).setVisibility(View.GONE);
            fromButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDate(true);
                }
            });
            toButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDate(false);
                }
            });
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    apply();
                }
            });
        } else {
            showLeave();
            saveButton.setVisibility(View.GONE);
        }
    }

    private void showLeave() {
        fromDate = leave.getStartTime();
        toDate = leave.getEndTime();
        showDates();
        fromButton.setEnabled(false);
        toButton.setEnabled(false);
        reasonInput.setText(leave.getReason());
        reasonInput.setEnabled(false);
        ((TextView) findViewById(R.id.leaveEmployeeTextView)).setText(
                EmployeeRepository.getInstance(getApplicationContext()).getEmployeeName(leave.getEmployeeId()));
        ((TextView) findViewById(R.id.leaveStatusTextView)).setText(statusText(this, leave.getStatus()));

        Long me = PreferenceStore.getInstance(getApplicationContext()).getEmployeeId();
        boolean pending = leave.getStatus() == null || leave.getStatus() == Leave.STATUS_PENDING;
        if (pending && me != null && me.equals(leave.getApproverId())) {
            findViewById(R.id.leaveApprovalLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.leaveApproveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decide(Leave.STATUS_APPROVED);
                }
            });
            findViewById(R.id.leaveRejectButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decide(Leave.STATUS_REJECTED);
                }
            });
        }
    }

    private void pickDate(final boolean from) {
        Calendar calendar = Calendar.getInstance();
        Date current = from ? fromDate : toDate;
        if (current != null) {
            calendar.setTime(current);
        }
        new AppDatePicker(0, this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                picked.clear();
                picked.set(year, month, dayOfMonth);
                if (from) {
                    fromDate = picked.getTime();
                } else {
                    // The leave lasts to the end of its last day.
                    picked.set(Calendar.HOUR_OF_DAY, 23);
                    picked.set(Calendar.MINUTE, 59);
                    picked.set(Calendar.SECOND, 59);
                    toDate = picked.getTime();
                }
                showDates();
            }
        }, calendar).show();
    }

    private void showDates() {
        fromButton.setText(fromDate == null ? getString(R.string.leave_pick_date) : AppUtils.getDateFormat(this).format(fromDate));
        toButton.setText(toDate == null ? getString(R.string.leave_pick_date) : AppUtils.getDateFormat(this).format(toDate));
    }

    private void apply() {
        if (fromDate == null || toDate == null) {
            Toast.makeText(this, R.string.leave_dates_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (toDate.before(fromDate)) {
            Toast.makeText(this, R.string.leave_dates_order, Toast.LENGTH_SHORT).show();
            return;
        }
        Employee me = EmployeeRepository.getInstance(getApplicationContext()).getSelectedEmployee();
        Leave newLeave = new Leave();
        newLeave.setEmployeeId(PreferenceStore.getInstance(getApplicationContext()).getEmployeeId());
        newLeave.setApproverId(me == null ? null : me.getManagerId());
        newLeave.setStartTime(fromDate);
        newLeave.setEndTime(toDate);
        newLeave.setReason(AppUtils.getText(reasonInput));
        newLeave.setStatus(Leave.STATUS_PENDING);
        newLeave.setDirty(true);
        saveAndSync(newLeave);
    }

    private void decide(int status) {
        leave.setStatus(status);
        leave.setDirty(true);
        saveAndSync(leave);
    }

    private void saveAndSync(Leave changed) {
        LeaveStore.getInstance(getApplicationContext()).save(changed);
        AppUtils.requestSync(getApplicationContext(), "LeaveActivity");
        setResult(RESULT_OK);
        finish();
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
