/*
 * Lists stored app settings as key/value rows and lets the user filter them by key. A CursorLoader
 * with id 0 queries the AppSettings provider, always excluding keys that contain "secure-", and
 * its cursor is swapped into the nested SettingsAdapter. The search callbacks, the loader and the
 * subtitle share the query field: a filter change takes effect by setting it and restarting loader
 * 0. On creation the screen also stores the creation time of the active offline database, parsed
 * from its file name, in the preference store.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dayplan.customers.CursorRecyclerAdapter;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppSettingsActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private AppSettingsActivity.SettingsAdapter settingsAdapter;
    private RecyclerView recyclerView;
    private AppSettingsActivity activity;
    /**
     * True from a search submit until the next load finishes; while it is true, a rebuilt options
     * menu hides the search view.
     */
    private boolean searchSubmitted;
    private PreferenceStore preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        preferences = PreferenceStore.getInstance(getApplicationContext());
        recyclerView = findViewById(R.id.recycler_view);
        activity = AppSettingsActivity.this;
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // getSupportActionBar is used without a null check here and in updateTitle, so the screen
        // needs an action bar, either the layout's toolbar or one from the theme.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        settingsAdapter = new SettingsAdapter(activity, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(settingsAdapter);
        searchSubmitted = false;

        SharedPreferences sp = getApplicationContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        String activeDB = sp.getString("activeDB","");
        // activeDB must be a path whose file name holds a number between its first underscore and
        // the next one or the .sqlite suffix, read as milliseconds. For example, db_1234.sqlite
        // splits into db and 1234.sqlite, and stripping the suffix gives 1234. With the empty
        // default, or a name without that part, the index or the parse throws and onCreate fails.
        long createdTimestamp = Long.parseLong(new File(activeDB).getName().split("_")[1].replace(".sqlite", ""));
        Date createdDate = new Date(createdTimestamp);
        // The timestamp is formatted with the app's date-time pattern for this context.
        SimpleDateFormat sdf = AppUtils.getDateTimeFormat(activity);
        String dateCreatedStr = sdf.format(createdDate);
        // Written to the preferences store under this key each time the screen is created.
        preferences.putString("OFFLINE DATABASE Created Datetime", dateCreatedStr);

        // Starts loader 0 while query is still null, which onCreateLoader treats as no filter.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * TextUtils.isEmpty also covers the null query before any search, so the subtitle starts as
     * All settings; after a submit of sync it reads Matching sync.
     */
    private void updateTitle() {
        if (TextUtils.isEmpty(query)) {
            getSupportActionBar().setSubtitle("All settings");
        } else {
            getSupportActionBar().setSubtitle("Matching " + query);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        AppUtils.refreshBackgroundServices(getApplicationContext());
        AppUtils.refreshBackgroundServices(getApplicationContext());
        EffortApplication.activityResumed();
    }

    private Menu optionsMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_settings, menu);
        optionsMenu = menu;
        // searchView and searchMenuItem stay null until the menu is created; onBackPressed checks
        // searchView for that before using it.
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint("Search for setting");
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // Collapsing the search item clears the query, resets the subtitle, rebuilds the menu and
        // restarts loader 0, so the full list shows again; expanding needs no extra work.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                query = "";
                updateTitle();
                supportInvalidateOptionsMenu();
                getSupportLoaderManager().restartLoader(0, null, AppSettingsActivity.this);
                return true;
            }
        });
        // If the menu is rebuilt after a submit but before the resulting load finishes, the search
        // view is hidden.
        if (searchSubmitted) {
            searchView.setVisibility(View.GONE);
        } else {
            searchView.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action; the home arrow acts like back and then
        // falls through to the superclass.
        if (id == R.id.action_settings) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    private String query;
    private SearchView searchView;
    private MenuItem searchMenuItem;

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does not filter. Only clearing the text restarts the loader without a filter;
        // non-empty text waits for onQueryTextSubmit.
        if (TextUtils.isEmpty(newText)) {
            query = "";
            updateTitle();
            getSupportLoaderManager().restartLoader(0, null, this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String q) {
        // The submitted text becomes the filter and the keyboard is hidden; searchSubmitted is set
        // only when the search view exists.
        query = q;
        getSupportLoaderManager().restartLoader(0, null, this);
        if (searchView != null) {
            searchSubmitted = true;
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
        updateTitle();
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id,
                                                            Bundle bundle) {
        // Only id 0 is handled; any other id gets null.
        switch (id) {
            case 0:
                String selection = null;
                // With a query, the clause becomes key NOT LIKE '%secure-%' AND key LIKE ? and the
                // argument wraps the query in wildcards, so sync matches any key containing sync.
                // Without a query, only the secure filter applies and the argument array is null.
                // Rows come back sorted by key either way.
                if (!TextUtils.isEmpty(query)) {
                    selection = "key"
                            + " NOT LIKE '%secure-%'";
                    selection += " AND ";
                    selection += "key"
                            + " LIKE ?";
                } else {
                    selection = "key"
                            + " NOT LIKE '%secure-%'";
                }
                return new CursorLoader(
                        getApplicationContext(),
                        EffortProvider.AppSettings.CONTENT_URI,
                        EffortProvider.AppSettings.ALL_COLUMNS,
                        selection,
                        !TextUtils.isEmpty(query) ? new String[]{"%"
                                + query + "%"} : null, "key");
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // When searchView exists and isIconified() is false, back only resets the search through onClose() and
        // stays on this screen.
        if (searchView != null && !searchView.isIconified()) {
            onClose();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                            Cursor data) {
        if (loader.getId() == 0) {
            // Swapping in the new cursor also ends the submit state, so a rebuilt menu shows the
            // search view again.
            settingsAdapter.swapCursor(data);
            searchSubmitted = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor when the loader resets, so it stops reading data the loader
        // no longer owns.
        settingsAdapter.swapCursor(null);
    }

    @Override
    public boolean onClose() {
        // Clears the filter and collapses the search item; the reload itself comes from the
        // collapse listener set in onCreateOptionsMenu.
        query = "";
        updateTitle();
        MenuItemCompat.collapseActionView(searchMenuItem);
        supportInvalidateOptionsMenu();
        return true;
    }

    public class SettingsAdapter extends CursorRecyclerAdapter<SettingsAdapter.SettingsViewHolder> {
        public SettingsAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void onBindViewHolder(SettingsViewHolder holder,
                                               Cursor cursor) {
            // Columns 1 and 2 are read as key and value, so this depends on the column order of
            // AppSettings.ALL_COLUMNS.
            String key = cursor.getString(1);
            String value = cursor.getString(2);
            // Rows with an empty value, or with the key sync_percentage or sync_process_message in
            // any letter case, are hidden rather than removed, so the adapter's count still
            // includes them. Visibility is set on both paths because holders are reused.
            if (!TextUtils.isEmpty(value) && !key.equalsIgnoreCase("sync_percentage") && !key.equalsIgnoreCase("sync_process_message")) {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.keyText.setText("" + key);
                holder.valueText.setText("" + value);
            } else {
                holder.itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.list_item_app_settings, parent, false);
            return new SettingsViewHolder(itemView);
        }


        public class SettingsViewHolder extends RecyclerView.ViewHolder {
            private TextView keyText;
            private TextView valueText;
            /**
             * This field shadows ViewHolder.itemView and holds the inner layout with id itemView.
             * That inner layout is what onBindViewHolder shows or hides, while the row's root view
             * stays in place.
             */
            private LinearLayout itemView;

            public SettingsViewHolder(View itemView) {
                super(itemView);
                keyText = itemView.findViewById(R.id.keyTextView);
                valueText = itemView.findViewById(R.id.valueTextView);
                this.itemView = itemView.findViewById(R.id.itemView);
            }
        }
    }
}
