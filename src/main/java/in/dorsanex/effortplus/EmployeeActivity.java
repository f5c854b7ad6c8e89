/*
 * Reads one employee row from the Employees content provider, matching emp_id against the "_id"
 * extra, and fills the screen's rows in onCreate, hiding each row that has no value. The manager's
 * name comes from EmployeeRepository by manager_id, and the work subtitle from WorkRepository.
 * createIntent builds the launch intent that onCreate later unpacks. The phone and email rows hand
 * dial and mail intents to whatever app on the device accepts them.
 */
package in.dorsanex.effortplus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.WorkRepository;

/**
 * An employee's details (extra _id: the employee's id, as employee fields hold it): name,
 * designation, number, phone (tap to call), email (tap to write) and manager. Opened from a work
 * (createIntent), the work's name is the subtitle.
 */
public class EmployeeActivity extends BaseActivity {

    private static final String EXTRA_WORK_ID = "workId";
    private static final String[] PROJECTION = { "emp_no", "first_name", "last_name", "designation", "phone",
            "email", "manager_id" };

    public static Intent createIntent(Context context, Long employeeId, Long workId) {
        Intent intent = new Intent(context, EmployeeActivity.class);
        // A null employee id travels as 0, the same value onCreate falls back to when the extra is
        // absent; the query then looks for emp_id "0" and, with no such row, the screen keeps only
        // the generic employees title.
        intent.putExtra("_id", employeeId == null ? 0L : employeeId.longValue());
        // With a null work no extra is put at all, so onCreate reads the default 0 and sets no
        // subtitle.
        if (workId != null) {
            intent.putExtra(EXTRA_WORK_ID, workId.longValue());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        long employeeId = getIntent().getLongExtra("_id", 0L);
        long workId = getIntent().getLongExtra(EXTRA_WORK_ID, 0L);
        // 0 means the screen was not opened from a work.
        if (workId != 0L) {
            getSupportActionBar().setSubtitle(WorkRepository.getInstance(getApplicationContext()).getWorkName(workId));
        }
        Cursor cursor = getContentResolver().query(EffortProvider.Employees.CONTENT_URI, PROJECTION,
                "emp_id = ?", new String[] { String.valueOf(employeeId) }, null);
        try {
            // With no row, the return skips every field and both click listeners, and the finally
            // block still closes the cursor.
            if (cursor == null || !cursor.moveToFirst()) {
                getSupportActionBar().setTitle(R.string.employees_title);
                return;
            }
            // Null name parts count as empty and the trim drops the joining space, so a first name
            // with a null last name gives just the first name.
            String name = ((text(cursor, "first_name") == null ? "" : text(cursor, "first_name")) + " "
                    + (text(cursor, "last_name") == null ? "" : text(cursor, "last_name"))).trim();
            getSupportActionBar().setTitle(name);
            show(R.id.employeeDesignationLayout, R.id.employeeDesignationTextView, text(cursor, "designation"));
            show(R.id.employeeNumberLayout, R.id.employeeNumberTextView, text(cursor, "emp_no"));
            // Kept final so the click listeners below can capture it; the value is read once here,
            // not again on tap.
            final String phone = text(cursor, "phone");
            show(R.id.employeePhoneLayout, R.id.employeePhoneTextView, phone);
            final String email = text(cursor, "email");
            show(R.id.employeeEmailLayout, R.id.employeeEmailTextView, email);
            String manager = null;
            // Read as a long rather than through text(), so a NULL manager must be checked with
            // isNull first, since getLong would return 0 for it.
            int managerIndex = cursor.getColumnIndexOrThrow("manager_id");
            if (!cursor.isNull(managerIndex)) {
                manager = EmployeeRepository.getInstance(getApplicationContext())
                        .getEmployeeName(cursor.getLong(managerIndex));
            }
            show(R.id.employeeManagerLayout, R.id.employeeManagerTextView, manager);
            findViewById(R.id.employeePhoneTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                }
            });
            findViewById(R.id.employeeEmailTextView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                }
            });
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Turns SQL NULL into Java null, which show() treats like an empty string and hides the row.
     */
    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /** Shows the value in its row, or hides the row when there is none. */
    private void show(int layoutId, int textViewId, String value) {
        // Only the row's visibility depends on the value; the text is set either way, so a hidden
        // row holds null or "".
        findViewById(layoutId).setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(textViewId)).setText(value);
    }

    private void open(Intent intent) {
        try {
            // A missing dialer or mail app leaves the tap without effect instead of crashing the
            // screen.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on the device handles it
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes this screen, returning to whichever screen opened
        // it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
