/*
 * onCreate registers the receiver first, shows the pending count, and only then requests a sync,
 * so no broadcast from the requested run is missed. The receiver stays registered from onCreate
 * until onDestroy, so messages and the end of the sync are applied even while the screen is in the
 * background. onSyncDone turns the running view into a finished one: progress hidden, final text,
 * a fresh pending count and the close button shown.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The manual sync with its progress on screen (MyEffortActivity's sync, request code 1111): starts
 * a sync unless one runs, shows the sync's messages (SYNC_PROCESS, extra msg) and the number of
 * records still waiting, and tells the outcome once SYNC_DONE arrives. The result is RESULT_OK
 * after a finished sync. Opened when the app is left with records pending (fromAppExit), it closes
 * itself when the sync is done.
 */
public class SyncProgressActivity extends BaseActivity {

    private TextView statusView;
    private TextView pendingView;
    private ProgressBar progressBar;
    private Button closeButton;
    /**
     * Read once in onCreate; decides whether onSyncDone closes the screen itself or waits for the
     * close button.
     */
    private boolean fromAppExit;

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SyncService.ACTION_SYNC_PROCESS.equals(intent.getAction())) {
                String message = intent.getStringExtra("msg");
                if (!TextUtils.isEmpty(message)) {
                    // Empty messages are ignored, so the last real text stays on screen.
                    statusView.setText(message);
                }
            } else if (SyncService.ACTION_SYNC_DONE.equals(intent.getAction())) {
                onSyncDone(intent.getStringExtra("description"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_progress);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sync_progress_title);

        statusView = findViewById(R.id.syncProgressStatus);
        pendingView = findViewById(R.id.syncProgressPending);
        progressBar = findViewById(R.id.syncProgressBar);
        closeButton = findViewById(R.id.syncProgressClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fromAppExit = getIntent().getBooleanExtra("fromAppExit", false);

        IntentFilter filter = new IntentFilter(SyncService.ACTION_SYNC_PROCESS);
        filter.addAction(SyncService.ACTION_SYNC_DONE);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);
        showPendingCount();
        // savedInstanceState is non-null when the activity is recreated, for example after
        // rotation, and skipping then avoids asking for a second sync. A sync that is already
        // running is joined instead of started, and its SYNC_DONE ends this screen's wait as well.
        if (savedInstanceState == null && !AppUtils.isSyncInProgress(getApplicationContext())) {
            AppUtils.requestSync(getApplicationContext(), "SyncProgressActivity", "ManualSync");
        }
    }

    private void showPendingCount() {
        int pending = AppUtils.getPendingSyncCount(getApplicationContext(), true);
        // A count of 0 clears the text instead of showing "0 item(s)"; for example, 3 pending
        // gives "3 item(s) waiting to be synced".
        pendingView.setText(pending > 0 ? pending + " item(s) waiting to be synced" : "");
    }

    private void onSyncDone(String description) {
        progressBar.setVisibility(View.GONE);
        // The server's description, when one is given, replaces the generic done text; SyncService
        // adds one on its failure broadcasts.
        statusView.setText(TextUtils.isEmpty(description) ? getString(R.string.sync_progress_done) : description);
        // Counted again because the finished run may have changed what is still waiting.
        showPendingCount();
        closeButton.setVisibility(View.VISIBLE);
        // RESULT_OK is set for any SYNC_DONE, failed or not, so the caller learns only that a run
        // ended.
        setResult(RESULT_OK);
        if (fromAppExit) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }
}
