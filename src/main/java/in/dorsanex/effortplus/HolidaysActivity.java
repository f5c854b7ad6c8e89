/*
 * Shows the holidays of one calendar year, with menu items that step the year back or forward. The
 * year begins as the current year, or as the value saved in onSaveInstanceState, and appears as
 * the subtitle of both the action bar and the drawer. It drives loader 0, which selects holidays
 * from 1 January of that year up to 1 January of the next, sorted by start_time. onLoadFinished
 * switches between the list and an empty-message view. A year change, a history change or a resume
 * each restarts the loader, and the menu, configuration and post-create callbacks all use the
 * drawerFragment found in onCreate.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dayplan.customers.HolidaysAdapter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.util.Calendar;

public class HolidaysActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, HistoryListener {

  Context context;
  RecyclerView recyclerView;
  private DrawerFragment drawerFragment;
  private String emptyMessage;
  private TextView emptyView;
  private HolidaysAdapter holidaysAdapter;
  private ProgressBar progressBar;
  private Toolbar toolbar;
  /**
   * The calendar year on screen; only the prevYear and nextYear items change it, and the "year"
   * key restores it.
   */
  private int year;

  /**
   * Runs after every change to the year, so the subtitle always matches the year that the loader
   * queries.
   */
  private void updateYearTitle() {
    getSupportActionBar().setSubtitle("" + year);
    if (drawerFragment != null) {
      drawerFragment.setSubtitle("" + year);
    }
  }

  @Override
  public void onHistoryChanged() {
    // Uses restartLoader rather than initLoader, so onCreateLoader runs again and rebuilds the
    // query.
    getSupportLoaderManager().restartLoader(0, null, this);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    holidaysAdapter.swapCursor(null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // Puts the empty message back, because onCreateLoader replaced it with a loading text.
    emptyView.setText(emptyMessage);
    // A null cursor or one with no rows shows the empty view and hides the list.
    if (data != null && data.getCount() > 0) {
      emptyView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    }
    holidaysAdapter.swapCursor(data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Pass any configuration change to the drawer toggls
    drawerFragment.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_holidays);
    context = this;
    toolbar = findViewById(R.id.toolbar);
    progressBar = findViewById(R.id.progress_spinner);
    progressBar.setVisibility(View.GONE);

    emptyMessage = getResources().getString(R.string.no_holidays);

    // A non-empty title replaces the toolbar title and also sets the empty message, so "Leaves"
    // gives "No Leaves"; otherwise the default title is "Holidays" and the no_holidays string is
    // kept.
    String title = getIntent().getStringExtra("title");
    if (TextUtils.isEmpty(title)) {
      title = "Holidays";
    } else {
      emptyMessage = "No " + title;
    }
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setTitle(title);
    }
    EffortApplication.setCurrentActivityName(null);
    AppUtils.refreshBackgroundServices(getApplicationContext());
    // On first creation the current year is used. After recreation, such as a rotation, the saved
    // year comes back, so a year chosen with the arrows is kept.
    if (savedInstanceState == null) {
      Calendar cal = Calendar.getInstance();
      year = cal.get(Calendar.YEAR);
    } else {
      year = savedInstanceState.getInt("year");
    }

    HolidaysFragment fragment =
        (HolidaysFragment) getSupportFragmentManager().findFragmentById(R.id.holidaysFragment);

    final ActionBar actionBar = getSupportActionBar();
    AppUtils.styleActionBar(actionBar);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);

    emptyView = findViewById(android.R.id.empty);
    emptyView.setText(emptyMessage);

    recyclerView = findViewById(R.id.holidaysRecyclerView);
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    holidaysAdapter = new HolidaysAdapter(context, null);
    recyclerView.setAdapter(holidaysAdapter);
    getSupportLoaderManager().initLoader(0, null, this);

    drawerFragment =
        (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
    drawerFragment.setUp(26, title, null,
        this);

    updateYearTitle();
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // This loading text shows until onLoadFinished sets the empty message again.
    emptyView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
    Calendar cal = Calendar.getInstance();

    // clear() resets every field, including the time of day, so for year Y the range runs from
    // midnight on 1 January Y to midnight on 1 January Y+1.
    cal.clear();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, Calendar.JANUARY);
    cal.set(Calendar.DAY_OF_MONTH, 1);
    String fromTimeString = DateUtils2.formatDateTime(cal.getTime());

    cal.clear();
    cal.set(Calendar.YEAR, year + 1);
    cal.set(Calendar.MONTH, Calendar.JANUARY);
    cal.set(Calendar.DAY_OF_MONTH, 1);
    String toTimeString = DateUtils2.formatDateTime(cal.getTime());

    // A holiday matches only if it starts and ends inside the year. One that starts in December
    // and ends in the next January matches neither year.
    String selection =
        "start_time >= ? AND end_time < ?";
    return new CursorLoader(getApplicationContext(),
        EffortProvider.Holidays.CONTENT_URI,
        EffortProvider.Holidays.PROJECTION, selection, new String[] { fromTimeString, toTimeString }, "start_time");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.holidays, menu);
    // The year arrows are hidden while the drawer is open.
    menu.findItem(R.id.prevYear).setVisible(!drawerFragment.isDrawerOpen());
    menu.findItem(R.id.nextYear).setVisible(!drawerFragment.isDrawerOpen());
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The drawer gets the item first, and if it handles it, nothing below runs.
    if (drawerFragment.onOptionsItemSelected(item)) {
      return true;
    }
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else if (item.getItemId() == R.id.prevYear) {
      // The year changes first so that both the subtitle and the restarted query use the new
      // value.
      year--;
      updateYearTitle();
      getSupportLoaderManager().restartLoader(0, null, this);
    } else if (item.getItemId() == R.id.nextYear) {
      year++;
      updateYearTitle();
      getSupportLoaderManager().restartLoader(0, null, this);
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    //notifying the application about Activity Start/Stop
    EffortApplication.activityPaused(this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Runs once onCreate has finished and hands the same saved state to the drawer.
    drawerFragment.syncState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppUtils.onActivityResumed(this);
    AppUtils.refreshBackgroundServices(context);
    EffortApplication.activityResumed();

    // Same call as onHistoryChanged(), so the list reloads on every resume.
    getSupportLoaderManager().restartLoader(0, null, this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under "year" so that onCreate can read it back when the activity is recreated.
    outState.putInt("year", year);
  }
}
