/*
 * Runs an employee picker whose rows come from the Employees content provider through a
 * CursorLoader. onCreate reads the intent, builds a SimpleCursorAdapter and starts loader 0.
 * onCreateLoader turns the action and the group extra into a WHERE clause, and onLoadFinished
 * hands the resulting cursor to the adapter. In single-pick mode a tap ends the screen at once. In
 * multi-pick mode pickedIds is the shared state: it is filled from the intent, kept in step with
 * each tap, used to re-tick rows after each load and returned by the Done item. Employee ids are
 * read as text from the emp_id column, not from the row's _id.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.GroupRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks an employee for a form or work field (request code 11): action pick lists every employee
 * the app may show, pick_work_reassignment the user and the employees under them; extra
 * workCreationEmpGroupIds narrows the list to those groups. A tap returns the employee's id as
 * localEmployeeId. With work sharing (extra workSharing) several can be checked (those in
 * pickedWorkSharingEmpIds already are) and Done returns them as workSharingEmpIds, the first also
 * as localEmployeeId.
 */
public class EmployeesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String EXTRA_GROUP_IDS = "in.dorsanex.effortplus.workCreationEmpGroupIds";
    private static final String EXTRA_WORK_SHARING = "in.dorsanex.effortplus.workSharing";
    private static final String EXTRA_PICKED_IDS = "in.dorsanex.effortplus.pickedWorkSharingEmpIds";
    private static final String EXTRA_SHARING_IDS = "in.dorsanex.effortplus.workSharingEmpIds";
    /**
     * SimpleCursorAdapter needs the _id column; last_name is read only by the view binder, which
     * finds every column by name, so the order here does not matter.
     */
    private static final String[] PROJECTION = { "_id", "emp_id", "first_name", "last_name", "designation" };

    private ListView listView;
    private SimpleCursorAdapter adapter;
    private boolean multiPick;
    /**
     * Employee ids (emp_id text) that are ticked in multi-pick mode. A LinkedHashSet keeps
     * insertion order, with the ids from the intent first and then the taps, and drops duplicates
     * from the incoming list. The first id in this order becomes localEmployeeId on Done.
     */
    private final Set<String> pickedIds = new LinkedHashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employees);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The label setting overrides the title; the string resource is the fallback.
        getSupportActionBar().setTitle(PreferenceStore.getInstance(getApplicationContext())
                .getLabel("label_employee_plural", getString(R.string.employees_title)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        multiPick = getIntent().getBooleanExtra(EXTRA_WORK_SHARING, false);
        ArrayList<String> picked = getIntent().getStringArrayListExtra(EXTRA_PICKED_IDS);
        if (picked != null) {
            pickedIds.addAll(picked);
        }

        listView = findViewById(R.id.employeesListView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // Multi-pick rows show a checkbox and one text line; single-pick rows show the name over
        // the designation.
        int rowLayout = multiPick ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_2;
        adapter = new SimpleCursorAdapter(this, rowLayout, null,
                multiPick ? new String[] { "first_name" } : new String[] { "first_name", "designation" },
                multiPick ? new int[] { android.R.id.text1 } : new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        // The binder replaces text1 with the first and last names joined by a space. A null part
        // becomes empty and trim removes the extra space, so a row with only a first name shows no
        // trailing blank. Returning false for other views lets the adapter bind text2 (the
        // designation) as usual.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == android.R.id.text1) {
                    String first = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
                    String last = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
                    ((TextView) view).setText(((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
                    return true;
                }
                return false;
            }
        });
        listView.setAdapter(adapter);
        if (multiPick) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multi-pick mode the ListView toggles the row's checked state before this
                // listener runs, so isItemChecked already reports the new state.
                String employeeId = employeeIdAt(position);
                if (!multiPick) {
                    Intent data = new Intent();
                    // emp_id must hold a number here for parseLong to succeed.
                    data.putExtra("localEmployeeId", Long.parseLong(employeeId));
                    setResult(RESULT_OK, data);
                    finish();
                } else if (listView.isItemChecked(position)) {
                    pickedIds.add(employeeId);
                } else {
                    pickedIds.remove(employeeId);
                }
            }
        });
        // Loader 0 is the only loader. initLoader reuses an existing loader and its cursor instead
        // of querying again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * adapter.getItem moves the adapter's current cursor to that row and returns it, so this works
     * only while a cursor is swapped in.
     */
    private String employeeIdAt(int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        return cursor.getString(cursor.getColumnIndexOrThrow("emp_id"));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        List<String> conditions = new ArrayList<String>();
        List<String> selectionArgs = new ArrayList<String>();
        // A row without an emp_id cannot be returned. A row whose visible column holds the text
        // 'false' is hidden, and null counts as visible.
        conditions.add("emp_id IS NOT NULL");
        conditions.add("(visible IS NULL OR visible != 'false')");
        // For reassignment the list is limited to the user's own id plus the comma-separated ids
        // in employeeUnderId. For example, employeeId "7" and employeeUnderId "12, 15" give emp_id
        // IN with the values 7, 12 and 15.
        if ("pick_work_reassignment".equals(getIntent().getAction())) {
            PreferenceStore preferences = PreferenceStore.getInstance(getApplicationContext());
            List<String> ids = joinIds(preferences.getString("employeeId", ""), preferences.getString("employeeUnderId", ""));
            conditions.add("emp_id IN ("
                    + DbSession.placeholders(ids.size()) + ")");
            selectionArgs.addAll(ids);
        }
        // The extra is read as an Object and turned into text with String.valueOf, so it is split
        // on commas whatever type the caller stored.
        Object groupIds = getIntent().getExtras() == null ? null : getIntent().getExtras().get(EXTRA_GROUP_IDS);
        if (groupIds != null && !TextUtils.isEmpty(String.valueOf(groupIds).trim())) {
            GroupRepository groups = GroupRepository.getInstance(getApplicationContext());
            List<String> members = new ArrayList<String>();
            for (String groupId : String.valueOf(groupIds).split(",")) {
                try {
                    // Each group's employee-id text is added as its own entry and merged by
                    // joinIds, so an employee who is in two groups appears once. A group id that
                    // is not a number is skipped.
                    members.add(groups.getEmployeeIds(Long.valueOf(groupId.trim())));
                } catch (NumberFormatException e) {
                    // not a group id
                }
            }
            // When no group yields a numeric id, joinIds gives "0", so the clause still narrows
            // the list and is not left with an empty IN.
            List<String> ids = joinIds(members.toArray(new String[0]));
            conditions.add("emp_id IN ("
                    + DbSession.placeholders(ids.size()) + ")");
            selectionArgs.addAll(ids);
        }
        // UPPER sorts names without regard to case, first name before last name.
        return new CursorLoader(getApplicationContext(), EffortProvider.Employees.CONTENT_URI, PROJECTION,
                TextUtils.join(" AND ", conditions), selectionArgs.toArray(new String[0]),
                "UPPER(first_name), UPPER(last_name)");
    }

    /** The numeric ids of comma-separated lists, as the values of one IN (...); "0" when there is none. */
    private static List<String> joinIds(String... lists) {
        // A LinkedHashSet keeps the first-seen order and drops repeats across all the lists.
        Set<String> ids = new LinkedHashSet<String>();
        for (String list : lists) {
            if (list == null) {
                continue;
            }
            for (String id : list.split(",")) {
                // A value counts only when, after trimming, it is all digits. For example, "12, x,
                // 12," gives just "12".
                if (id.trim().matches("\\d+")) {
                    ids.add(id.trim());
                }
            }
        }
        return ids.isEmpty() ? Collections.singletonList("0") : new ArrayList<String>(ids);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns the cursors it delivers and
        // closes them itself.
        adapter.swapCursor(data);
        if (multiPick) {
            // Ticks are set again from pickedIds after each load, so the checked positions match
            // the rows of the new cursor, whose order or count may differ.
            for (int i = 0; i < adapter.getCount(); i++) {
                listView.setItemChecked(i, pickedIds.contains(employeeIdAt(i)));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is dropped before the loader closes it, so the list does not read a closed
        // cursor.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Done item exists only in multi-pick mode; single pick ends with a tap.
        if (multiPick) {
            getMenuInflater().inflate(R.menu.employees_picker, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving without setResult gives the caller RESULT_CANCELED.
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.employeesDone) {
            Intent data = new Intent();
            ArrayList<String> ids = new ArrayList<String>(pickedIds);
            data.putStringArrayListExtra(EXTRA_SHARING_IDS, ids);
            // With nothing ticked, the list is empty and localEmployeeId is 0. Otherwise it is the
            // first id in order; for example, ticking 9 and then 4 gives [9, 4] and 9.
            data.putExtra("localEmployeeId", ids.isEmpty() ? 0L : Long.parseLong(ids.get(0)));
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
