package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.common.AppDatePicker;
import in.dorsanex.common.AppTimePickerDialog;
import in.dorsanex.effortplus.db.JobStore;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One job (extra "_id", its local id): its title, description, time, customer, address and state.
 * With "_id" 0 it is a new job (the home screen's quick add): title, description and time are
 * entered and Save stores it for the next sync. FollowUpJobActivity fills a follow-up job the same
 * way.
 */
public class JobActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    protected FollowUpJob job;
    protected PreferenceStore preferences;
    private boolean editable;
    private Calendar startTime;
    private EditText titleEditText;
    private EditText descriptionEditText;
    private Button dateButton;
    private Button timeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_edit);
        preferences = PreferenceStore.getInstance(getApplicationContext());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.styleActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(preferences.getLabel("label_job_singular", "Job"));

        titleEditText = findViewById(R.id.jobTitleEditText);
        descriptionEditText = findViewById(R.id.jobDescriptionEditText);
        dateButton = findViewById(R.id.jobDateButton);
        timeButton = findViewById(R.id.jobTimeButton);

        job = loadJob();
        if (job == null) {
            Toast.makeText(getApplicationContext(), preferences.getLabel("label_job_singular", "Job")
                    + " no longer exists", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        editable = job.getLocalId() == null;
        if (job.getStartTime() != null) {
            startTime = Calendar.getInstance();
            startTime.setTime(job.getStartTime());
        }
        bindJob();
    }

    /** The job of the extra "_id", or a new one for 0; null when the job is gone. */
    protected FollowUpJob loadJob() {
        long localId = getIntent().getLongExtra("_id", 0L);
        if (localId == 0L) {
            return new FollowUpJob();
        }
        return JobStore.getInstance(getApplicationContext()).getJob(localId);
    }

    private void bindJob() {
        titleEditText.setText(job.getTitle());
        descriptionEditText.setText(job.getDescription());
        titleEditText.setEnabled(editable);
        descriptionEditText.setEnabled(editable);
        dateButton.setEnabled(editable);
        timeButton.setEnabled(editable);
        showStartTime();
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppDatePicker(0, JobActivity.this, JobActivity.this, getPickerTime()).show();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppTimePickerDialog(0, JobActivity.this, JobActivity.this, getPickerTime()).show();
            }
        });

        TextView customerView = findViewById(R.id.jobCustomerText);
        if (job.getCustomerId() != null) {
            String customerName = CustomerRepository.getInstance(getApplicationContext()).getCustomerName(job.getCustomerId());
            customerView.setText(preferences.getLabel("label_customer_singular", "Customer") + ": "
                    + (customerName == null ? "" : customerName));
            customerView.setVisibility(View.VISIBLE);
        }
        List<String> addressParts = new ArrayList<>();
        for (String part : new String[] {job.getAddressStreet(), job.getAddressArea(), job.getAddressLandmark(),
                job.getAddressCity(), job.getAddressState(), job.getAddressCountry(), job.getAddressPincode()}) {
            if (!TextUtils.isEmpty(part)) {
                addressParts.add(part);
            }
        }
        if (!addressParts.isEmpty()) {
            TextView addressView = findViewById(R.id.jobAddressText);
            addressView.setText(TextUtils.join(", ", addressParts));
            addressView.setVisibility(View.VISIBLE);
        }
        if (job.getLocalId() != null) {
            TextView statusView = findViewById(R.id.jobStatusText);
            statusView.setText(job.getCompleted() != null && job.getCompleted() ? "Completed" : "Open");
            statusView.setVisibility(View.VISIBLE);
        }
    }

    private Calendar getPickerTime() {
        return startTime != null ? (Calendar) startTime.clone() : Calendar.getInstance();
    }

    private void showStartTime() {
        if (startTime == null) {
            dateButton.setText(R.string.pick_date);
            timeButton.setText(R.string.pick_time);
        } else {
            dateButton.setText(AppUtils.getDateFormat(getApplicationContext()).format(startTime.getTime()));
            timeButton.setText(AppUtils.getTimeFormat(getApplicationContext()).format(startTime.getTime()));
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar time = getPickerTime();
        time.set(year, month, dayOfMonth);
        startTime = time;
        showStartTime();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar time = getPickerTime();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        startTime = time;
        showStartTime();
    }

    /** A new job is stored for good; FollowUpJobActivity keeps its job temporary. */
    protected boolean isTemporary() {
        return false;
    }

    /** After the save: sync and close. */
    protected void onJobSaved() {
        AppUtils.requestSync(getApplicationContext(), "JobActivityAfterJobSave");
        finish();
    }

    private void saveJob() {
        String title = titleEditText.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            titleEditText.setError(getString(R.string.job_title_required));
            return;
        }
        job.setTitle(title);
        job.setDescription(descriptionEditText.getText().toString().trim());
        job.setStartTime(startTime == null ? null : startTime.getTime());
        job.setEmployeeId(preferences.getEmployeeId());
        job.setEditable(true);
        job.setCompleted(false);
        job.setDeleted(false);
        job.setDirty(true);
        job.setTemporary(isTemporary());
        job.setModifiedTime(new Date());
        JobStore.getInstance(getApplicationContext()).saveJob(job, null);
        onJobSaved();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.saveItem).setVisible(editable);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.saveItem) {
            saveJob();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
