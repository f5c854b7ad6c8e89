package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The screen every other screen opens (BaseActivity) when the sync announces a huge amount of
 * data: it shows the sync's progress messages and closes itself when the sync is done. It extends
 * AppCompatActivity, not BaseActivity, so that it does not open itself again on the next
 * announcement.
 */
public class SyncInProgressActivity extends AppCompatActivity {

    private static final String EXTRA_CANCELABLE = "cancelable";
    private static final String EXTRA_SYNC_TYPE = "in.dorsanex.effortplus.EXTRA_SYNC_TYPE";

    private boolean cancelable;
    private TextView statusView;

    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SyncService.ACTION_SYNC_PROCESS.equals(intent.getAction())) {
                String message = intent.getStringExtra("msg");
                if (!TextUtils.isEmpty(message)) {
                    statusView.setText(message);
                }
            } else if (SyncService.ACTION_SYNC_DONE.equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * cancelable: whether Back may leave the screen while the sync runs; syncType: the kind of sync
     * the announcement named (shown as the subtitle).
     */
    public static Intent createIntent(Context context, boolean cancelable, String syncType) {
        Intent intent = new Intent(context, SyncInProgressActivity.class);
        intent.putExtra(EXTRA_CANCELABLE, cancelable);
        intent.putExtra(EXTRA_SYNC_TYPE, syncType);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_in_progress);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sync_in_progress_title);
        statusView = findViewById(R.id.syncInProgressStatus);
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntent(intent);
    }

    private void readIntent(Intent intent) {
        cancelable = intent.getBooleanExtra(EXTRA_CANCELABLE, false);
        String syncType = intent.getStringExtra(EXTRA_SYNC_TYPE);
        getSupportActionBar().setSubtitle(syncType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(SyncService.ACTION_SYNC_PROCESS);
        filter.addAction(SyncService.ACTION_SYNC_DONE);
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);
        // The sync may have ended while the screen was away.
        if (!AppUtils.isSyncInProgress(getApplicationContext())) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onBackPressed() {
        if (cancelable) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.sync_in_progress_message, Toast.LENGTH_SHORT).show();
        }
    }
}
