/*
 * Lists form templates that are visible, not withdrawn, not system-defined and accessible to the
 * user, lets the user tick them, and returns the ticked ids. Loader 0 queries the provider with an
 * optional title filter from the search view and sorts by title, ignoring case. onLoadFinished
 * hands the cursor to the adapter and switches between the list and the empty view. Ticks are kept
 * in the static checkedItems map. That map is seeded from the "ids" extra on the first load,
 * updated by onCheckedChanged, and saved and restored across recreation. The selectCustomers
 * action returns the true entries with RESULT_OK.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.WorkFlowSpecsAdapter;
import in.dorsanex.effortplus.y3.AccessControl;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class WorkFlowSpecsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, HistoryListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Stays false until the first onResume, which starts loader 0 with initLoader; later resumes
     * call restartLoader to query again.
     */
    private boolean resumed;
    ArrayList<String> initialIds = null;

    /**
     * Static, so every instance of this activity shares one map. It is keyed by the String tag of
     * each toggled view.
     */
    public static HashMap<String, Boolean> checkedItems;
    PreferenceStore settings;
    SearchView searchView;
    TextView emptyView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    WorkFlowSpecsAdapter adapter;

    private MenuItem searchMenuItem;
    private Toolbar toolbar;
    /**
     * Null until the search text first changes; TextUtils.isEmpty treats null and "" alike, so
     * neither adds a filter.
     */
    private String searchQuery;
    Context context;
    private Menu optionsMenu;


    /**
     * Example: {a=true, b=false, c=true} returns [a, c], in HashMap iteration order, which is not
     * guaranteed.
     */
    private void returnCheckedItems() {
        ArrayList<String> checkedMap = new ArrayList<>();
        for (String key : checkedItems.keySet()) {
            if (checkedItems.get(key)) {
                checkedMap.add(key);
            }
        }
        Intent intent = new Intent();
        intent.putExtra("checkedMap", checkedMap);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onHistoryChanged() {
        // Reruns the query so the list reflects the change.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The text is set again because onCreateLoader replaced it with the loading message.
        emptyView.setText("No " + settings.getString("label_form_singular", "Form").toLowerCase()  + " templates.");
        if (data != null && data.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // Ids passed in by the caller are marked checked on the first load only, so later
        // changes by the user are kept. After recreation initialIds is null and only the restored
        // map counts.
        if( initialIds != null ) {
            for (int i=0; i< initialIds.size(); i++) {
                checkedItems.put(initialIds.get(i), true);
            }
            initialIds = null;
        }
        adapter.swapCursor(data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Records the new state under the view's tag, then rebinds every row.
        checkedItems.put((String) buttonView.getTag(), isChecked);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflowspecs);
        context = this;


        toolbar = findViewById(R.id.toolbar);


        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        EffortApplication.setCurrentActivityName(null);
        settings = PreferenceStore.getInstance(getApplicationContext());
        if (savedInstanceState != null) {
            checkedItems = (HashMap<String, Boolean>) savedInstanceState.getSerializable("checkedMap");
        }
        else {
            // The extra is read as a serializable ArrayList<String>; if it is absent, initialIds
            // is null and nothing is pre-checked.
            initialIds = (ArrayList<String> )getIntent().getSerializableExtra("ids");
            getIntent().getStringArrayExtra("ids");
            checkedItems = new HashMap<>();
        }

        emptyView = findViewById(R.id.empty_view);
        // Example: a label_form_singular of "Form" shows "No form templates."
        emptyView.setText("No " + settings.getString("label_form_singular", "Form").toLowerCase() + " templates.");

        recyclerView = findViewById(R.id.customersRecyclerView);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        String actionBarTitle = settings.getString("label_form_singular", "Form") + " templates";

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(actionBarTitle);

        // The adapter starts without a cursor; rows appear once the loader delivers one.
        adapter = new WorkFlowSpecsAdapter(context, null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {



        emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        AccessControl accessControl = AccessControl.getInstance(context);


        // Each column gets the s1 alias that the selection also uses, so "title" becomes
        // "s1.title".
        String[] projection_custbal = new String[EffortProvider.WorkFlowSpecs.ALL_COLUMNS.length];
        for (int i = 0; i < EffortProvider.WorkFlowSpecs.ALL_COLUMNS.length; i++) {
            projection_custbal[i] = "s1." + EffortProvider.WorkFlowSpecs.ALL_COLUMNS[i];
        }

        String selection = "";

        if (TextUtils.isEmpty(searchQuery)) {
            selection = "";
        } else {
            // Quotes are doubled so the query stays valid inside the SQL literal
            selection = " AND s1.title LIKE '%" + searchQuery.replace("'", "''") + "%'";
        }

        // visible and withdrawn are compared as the strings 'true' and 'false'. A NULL
        // is_system_defined counts as user-defined. The IN list comes from AccessControl, and no
        // selection arguments are used.
        return new CursorLoader(context, EffortProvider.WorkFlowSpecs.CONTENT_URI, projection_custbal,
                "s1.visible = 'true' AND s1.withdrawn = 'false'" + selection
                        + " AND (s1.is_system_defined != 1 OR s1.is_system_defined IS NULL) AND s1._id IN("
                        + accessControl.getAccessibleSpecIds() + ")",
                null, "UPPER(s1.title)");


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from adding the inflated items twice.
        menu.clear();
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.workflowspecs, menu);

        optionsMenu = menu;

        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);


        searchView.setQueryHint("Search for form template");
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Both handled items still fall through to super, and its return value is passed on.
        if (i == R.id.selectCustomers) {
            returnCheckedItems();

        } else if (i == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        if (TextUtils.isEmpty(newText)) {
            // An empty query is stored as "", so onCreateLoader adds no LIKE clause.
            searchQuery = "";
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            searchQuery = newText;
            getSupportLoaderManager().restartLoader(0, null, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchQuery = searchQuery;
        // Reruns the query with the filter that onQueryTextChange has been keeping up to date.
        getSupportLoaderManager().restartLoader(0, null, this);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        AppUtils.refreshBackgroundServices(context);
        AppUtils.refreshBackgroundServices(context);
        AppUtils.refreshBackgroundServices(context);
        AppUtils.onActivityResumed(this);

        // Requeries on each later resume, so changes made while this screen was paused show up.
        if (resumed) {
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            getSupportLoaderManager().initLoader(0, null, this);
        }
        resumed = true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the ticks so onCreate can restore them after recreation; HashMap is serializable.
        outState.putSerializable("checkedMap", checkedItems);
    }

    /**
     * Ignores null views and untagged views. A tag that is not a Long throws ClassCastException.
     */
    public void onViewCustomerClicked(View v) {
        if (v != null) {
            if (v.getTag() != null) {
                Intent editCustomer = new Intent(this, CustomerActivity.class);
                editCustomer.putExtra("_id", (Long) v.getTag());
                startActivity(editCustomer);
            }
        }
    }

}
