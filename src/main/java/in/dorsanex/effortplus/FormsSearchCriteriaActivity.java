package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.common.AppDatePicker;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.y3.FormSpecRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Searches the server for the forms of one form spec (extra "form_spec_id") created or modified
 * between two days, and shows them in FormsSearchResultsActivity (search types 1 and 2). With the
 * action "pick" the found form the user picks comes back as "localFormId" (as
 * AdvancedFormSearchActivity's request code 31 reads it); the extra "filteringCriterias" is passed
 * on to narrow what may be picked.
 */
public class FormsSearchCriteriaActivity extends BaseActivity {

    private static final int REQUEST_PICK_FORM = 100;

    private long formSpecId;
    private Spinner searchTypeSpinner;
    private Button fromDateButton;
    private Button toDateButton;
    private Calendar fromDate;
    private Calendar toDate;
    private SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms_search_criteria);
        formSpecId = getIntent().getLongExtra("form_spec_id", 0L);
        dateFormat = AppUtils.getDateFormat(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.styleActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(R.string.forms_search_button);
        getSupportActionBar().setSubtitle(FormSpecRepository.getInstance(getApplicationContext()).getFormSpecTitle(formSpecId));

        searchTypeSpinner = findViewById(R.id.searchTypeSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[] {getString(R.string.forms_search_created_between), getString(R.string.forms_search_modified_between)});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchTypeSpinner.setAdapter(adapter);

        // The last seven days, to the end of today.
        toDate = Calendar.getInstance();
        toDate.set(Calendar.HOUR_OF_DAY, 23);
        toDate.set(Calendar.MINUTE, 59);
        toDate.set(Calendar.SECOND, 59);
        toDate.set(Calendar.MILLISECOND, 0);
        fromDate = (Calendar) toDate.clone();
        fromDate.add(Calendar.DAY_OF_MONTH, -6);
        fromDate.set(Calendar.HOUR_OF_DAY, 0);
        fromDate.set(Calendar.MINUTE, 0);
        fromDate.set(Calendar.SECOND, 0);

        fromDateButton = findViewById(R.id.fromDateButton);
        toDateButton = findViewById(R.id.toDateButton);
        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(fromDate);
            }
        });
        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(toDate);
            }
        });
        findViewById(R.id.searchFormsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        showDates();
    }

    private void showDates() {
        fromDateButton.setText(getString(R.string.forms_search_from, dateFormat.format(fromDate.getTime())));
        toDateButton.setText(getString(R.string.forms_search_to, dateFormat.format(toDate.getTime())));
    }

    /** Sets the day of the given bound; the time of day (start or end of the day) stays. */
    private void pickDate(final Calendar bound) {
        new AppDatePicker(0, this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                bound.set(year, month, dayOfMonth);
                showDates();
            }
        }, bound).show();
    }

    private void search() {
        if (fromDate.after(toDate)) {
            toDate.setTime(fromDate.getTime());
            toDate.set(Calendar.HOUR_OF_DAY, 23);
            toDate.set(Calendar.MINUTE, 59);
            toDate.set(Calendar.SECOND, 59);
            showDates();
        }
        int searchType = searchTypeSpinner.getSelectedItemPosition() == 1 ? 2 : 1;
        @SuppressWarnings("unchecked")
        ArrayList<FilterCriteria> filteringCriterias =
                (ArrayList<FilterCriteria>) getIntent().getSerializableExtra("filteringCriterias");
        boolean pick = "pick".equals(getIntent().getAction());
        Intent intent = FormsSearchResultsActivity.createIntent(this,
                pick ? FormsSearchResultsActivity.SearchMode.PICK : FormsSearchResultsActivity.SearchMode.VIEW,
                searchType, formSpecId, fromDate.getTime(), toDate.getTime(), null, null, filteringCriterias);
        if (pick) {
            startActivityForResult(intent, REQUEST_PICK_FORM);
        } else {
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_FORM && resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            result.putExtra("localFormId", data.getLongExtra("localFormId", 0L));
            setResult(RESULT_OK, result);
            finish();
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
