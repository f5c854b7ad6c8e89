/*
 * Lists the route plans from RouteRepository in a vertical RecyclerView and lets the user pick
 * one. A tapped route's id goes back to the launching activity as the result, and the activity
 * then closes. The repository cursor is kept in a field, shared with the adapter, and closed in
 * onDestroy. The loader and search-query callbacks return null or false and do nothing, so the
 * list is built only once, in onCreate.
 */
package in.dorsanex.effortplus;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dayplan.customers.RouteAdapter;
import in.dorsanex.effortplus.db.RouteRepository;

public class AssignedRoutesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    private Toolbar toolbar;
    private RouteAdapter routesAdapter;
    private ProgressBar progressSpinner;
    public RouteRepository routeDatabase;
    private RecyclerView routesRecyclerView;
    private Context context;
    private Cursor routesCursor;

    /**
     * Reuses the launching intent as the result, so the caller's own extras come back with
     * "RouteId". "actionReassigned" is added only when the caller set "isActionReassignment".
     * Calling finish right after setResult delivers the result to the caller.
     */
    private void returnRouteId(Long routeId) {
        Intent intent = getIntent();
        intent.putExtra("RouteId", routeId);
        if (getIntent().getBooleanExtra("isActionReassignment", false)) {
            intent.putExtra("actionReassigned", true);
        }
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assigned_routes);
        toolbar = findViewById(R.id.toolbar);
        TextView emptyRecycleView = findViewById(R.id.emptyRoutes);


        EffortApplication.setCurrentActivityName(null);
        progressSpinner = findViewById(R.id.progress_spinner);
        // Routes are read synchronously in onCreate, so the spinner starts hidden.
        progressSpinner.setVisibility(View.GONE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        context = this;

        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        // Selecting Up reaches onOptionsItemSelected as android.R.id.home, which behaves like
        // Back.
        actionBar.setDisplayHomeAsUpEnabled(true);
        //get database
        routeDatabase = RouteRepository.getInstance(context);

        actionBar.setTitle("Route Plans");

        TextView emptyList = findViewById(R.id.empty);


        routesRecyclerView = findViewById(R.id.assignedRoutesRecyclerView);

        // Lets the RecyclerView skip re-measuring itself when the adapter's contents change.
        routesRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        routesRecyclerView.setLayoutManager(mLayoutManager);
        Cursor iterator = routeDatabase.getRoutes();
        // Kept so onDestroy can close it, since the adapter reads this same cursor for as long as
        // the list is shown.
        routesCursor = iterator;
        routesAdapter = new RouteAdapter(context, iterator);
        routesRecyclerView.setAdapter(routesAdapter);

        routesAdapter.setOnItemClickListener(new RouteAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter stores each row's route id as a view tag under R.id.route_plan_id.
                // An id of 0 is ignored, and the activity stays open.
                Long routeId = (Long) view.getTag(R.id.route_plan_id);
                if (routeId != 0) {
                    returnRouteId(routeId);
                }
            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // No setResult has been called on this path, so the caller receives
                // RESULT_CANCELED.
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {

        EffortApplication.activityPaused(this);
        super.onPause();

    }


    @Override
    protected void onResume() {
        AppUtils.onActivityResumed(AssignedRoutesActivity.this);
        EffortApplication.activityResumed();
        AppUtils.onActivityResumed(AssignedRoutesActivity.this);
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        // The isClosed check avoids closing a cursor twice if it was already closed elsewhere.
        if (routesCursor != null && !routesCursor.isClosed()) {
            routesCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No loader is started in this class, so this callback is never needed to build one.
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false lets the SearchView handle the submit its default way. No filtering is
        // applied.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }


}
