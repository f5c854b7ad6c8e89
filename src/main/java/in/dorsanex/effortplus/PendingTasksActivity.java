/*
 * Lists pending-upload counts from EffortProvider's PendingItems content URI through a
 * CursorLoader. Each row shows a readable label built from the name column and a count line from
 * pending_count. The extra pendingTracks narrows the query to the row named tracks. A local
 * broadcast at the end of each sync restarts the loader, and the button either opens
 * SyncProgressActivity or just requests a background sync, as AppUtils decides.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.provider.EffortProvider;

/**
 * What still waits to be sent to the server (the home screen's pending-sync button), by kind of
 * record with its count; with extra pendingTracks only the track points. "Sync now" sends them;
 * the list follows each finished sync.
 */
public class PendingTasksActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created without a cursor. The loader supplies one in onLoadFinished and takes it away in
     * onLoaderReset.
     */
    private SimpleCursorAdapter adapter;
    /**
     * Read from the intent before initLoader, because onCreateLoader builds its selection from it.
     */
    private boolean tracksOnly;

    private final BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarting loader 0 runs the query again, so the counts show what is left after the
            // sync.
            getSupportLoaderManager().restartLoader(0, null, PendingTasksActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_tasks);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tracksOnly = getIntent().getBooleanExtra("pendingTracks", false);
        getSupportActionBar().setTitle(tracksOnly ? R.string.pending_tasks_tracks_title : R.string.pending_tasks_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.pendingItemsListView);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] { "name", "pending_count" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The binder handles both columns itself and returns true, so the adapter's
                // default text binding never runs. The name view gets a label, and the other view
                // gets the count, for example 3 gives "3 waiting".
                if (view.getId() == android.R.id.text1) {
                    ((TextView) view).setText(describe(cursor.getString(columnIndex)));
                } else {
                    ((TextView) view).setText(cursor.getInt(columnIndex) + " waiting");
                }
                return true;
            }
        });
        listView.setAdapter(adapter);

        Button syncButton = findViewById(R.id.pendingSyncNowButton);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncNow();
            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(syncDoneReceiver,
                new IntentFilter(SyncService.ACTION_SYNC_DONE));
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /** A table name as the user reads it: "work_records" gives "Work records". */
    private static String describe(String name) {
        // Null or empty names give an empty label instead of failing on charAt(0).
        if (name == null || name.isEmpty()) {
            return "";
        }
        String text = name.replace('_', ' ');
        // Underscores become spaces and only the first letter is raised, so "tracks" gives
        // "Tracks".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private void syncNow() {
        // Without network nothing is started; only the message is shown.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoNetworkMessage(this);
            return;
        }
        // AppUtils decides between the progress screen and a quiet sync. The screen is opened with
        // isReportDebugInfo 0 and fromAppExit false.
        if (AppUtils.isSyncProgressRequired(getApplicationContext())) {
            Intent intent = new Intent(this, SyncProgressActivity.class);
            intent.putExtra("isReportDebugInfo", 0);
            intent.putExtra("fromAppExit", false);
            startActivity(intent);
        } else {
            // Runs in the background, and the list refreshes when the sync-done broadcast arrives.
            AppUtils.requestSync(getApplicationContext(), "PendingTasksActivity", "ManualSync");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The selection is a fixed literal without arguments. When it is null, every pending row
        // is returned.
        return new CursorLoader(getApplicationContext(), EffortProvider.PendingItems.CONTENT_URI,
                EffortProvider.PendingItems.ALL_COLUMNS, tracksOnly ? "name = 'tracks'" : null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, since the loader closes the cursors it
        // delivered.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, so the list never reads a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; without it the receiver would outlive the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncDoneReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen directly.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
