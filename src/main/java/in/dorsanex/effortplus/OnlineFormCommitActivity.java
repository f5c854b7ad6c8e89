/*
 * Shows one locally saved form and lets the user commit it or roll it back on the server once the
 * form has a server id. showState reads that id from FormRepository and enables the two buttons
 * only when it exists. The sync-done receiver calls showState again after each finished sync, so
 * the screen waits with a spinner until the upload lands. A button press runs CommitTask off the
 * main thread, and its answer is written to FormRepository and decides the activity's result
 * before the screen closes.
 */
package in.dorsanex.effortplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commits or rolls back an online form that AdvancedFormActivity has just submitted (request code
 * 16): GET service/onlineForm/commit/&lt;server form id&gt;?commitOrRollback=1|0. A committed form is
 * marked committed locally and the screen returns RESULT_OK; a rollback (the server deletes the
 * form) returns RESULT_CANCELED. The server id arrives with the sync the caller started, so the
 * buttons wait for it (SYNC_DONE).
 */
public class OnlineFormCommitActivity extends BaseActivity {

    private static final String EXTRA_LOCAL_FORM_ID = "localFormId";
    /**
     * The same string names the query parameter in buildCommitUrl, so the server receives it as
     * formDropdownFields.
     */
    private static final String EXTRA_DROPDOWN_FIELDS = "formDropdownFields";

    /**
     * 0 when the caller passed a null id, because createIntent stores 0 in that case.
     */
    private long localFormId;
    private FormRepository formRepository;
    private TextView statusText;
    private ProgressBar progressBar;
    private Button commitButton;
    private Button rollbackButton;
    /**
     * Set when a request starts and cleared only when the request fails. While it is set, finished
     * syncs leave the buttons alone. After an answer the screen finishes with it still set.
     */
    private boolean sending;

    private final BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without this check, a sync finishing during a request would re-enable the buttons
            // and allow a second send.
            if (!sending) {
                showState();
            }
        }
    };

    /**
     * formDropdownFields: the comma-separated values of the form's single-selection dropdown
     * entities, sent along with the commit (null when there are none).
     */
    public static Intent createIntent(Context context, Long localFormId, String formDropdownFields) {
        Intent intent = new Intent(context, OnlineFormCommitActivity.class);
        // A null local id becomes 0, the same value getLongExtra falls back to in onCreate.
        intent.putExtra(EXTRA_LOCAL_FORM_ID, localFormId == null ? 0L : localFormId.longValue());
        intent.putExtra(EXTRA_DROPDOWN_FIELDS, formDropdownFields);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_form_commit);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.online_form_commit_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.styleActionBar(getSupportActionBar());

        localFormId = getIntent().getLongExtra(EXTRA_LOCAL_FORM_ID, 0L);
        formRepository = FormRepository.getInstance(getApplicationContext());
        ((TextView) findViewById(R.id.commitFormText)).setText(formRepository.getFormName(localFormId));
        statusText = findViewById(R.id.commitStatusText);
        progressBar = findViewById(R.id.commitProgress);
        commitButton = findViewById(R.id.commitButton);
        rollbackButton = findViewById(R.id.rollbackButton);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(1);
            }
        });
        rollbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(0);
            }
        });
        // Registered here and removed in onDestroy, so the screen follows every sync for its whole
        // life, also while in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncDoneReceiver,
                new IntentFilter(SyncService.ACTION_SYNC_DONE));
        // The first check runs at once, because the sync may already have uploaded the form before
        // this screen opened.
        showState();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncDoneReceiver);
        super.onDestroy();
    }

    /** The form's server id, once the sync has uploaded it. */
    private Long getRemoteFormId() {
        return formRepository.getRemoteId(localFormId);
    }

    private void showState() {
        boolean onServer = getRemoteFormId() != null;
        // Without a server id, the status explains that the form is not on the server yet and the
        // spinner keeps showing while the buttons stay disabled.
        statusText.setText(onServer ? R.string.online_form_commit_message : R.string.online_form_not_on_server);
        progressBar.setVisibility(onServer ? View.GONE : View.VISIBLE);
        commitButton.setEnabled(onServer);
        rollbackButton.setEnabled(onServer);
    }

    private void send(int commitOrRollback) {
        Long remoteFormId = getRemoteFormId();
        // The id is checked again at press time. Without it, nothing is sent, another sync is
        // requested and the screen stays open.
        if (remoteFormId == null) {
            Toast.makeText(this, R.string.online_form_not_on_server, Toast.LENGTH_LONG).show();
            AppUtils.requestSync(getApplicationContext(), "OnlineFormCommitWaitingForForm");
            return;
        }
        // Without network nothing is sent, and the buttons stay enabled for another try.
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtils.showNoNetworkMessage(getApplicationContext());
            return;
        }
        // execute runs onPreExecute at once on this thread, which disables both buttons, so only
        // one request runs at a time.
        new CommitTask(remoteFormId, commitOrRollback).execute();
    }

    private String buildCommitUrl(long remoteFormId, int commitOrRollback) {
        // Example: id 57 with commit gives base/service/onlineForm/commit/57?<common
        // parameters>&empId=<employee>&commitOrRollback=1, with formDropdownFields added last when
        // present.
        Uri.Builder builder = Uri.parse(AppUtils.getServerBaseUrl(getApplicationContext())).buildUpon()
                .appendEncodedPath("service/onlineForm/commit/" + remoteFormId);
        AppUtils.appendCommonParameters(getApplicationContext(), builder, true);
        builder.appendQueryParameter("empId", PreferenceStore.getInstance(getApplicationContext()).getString("employeeId"));
        builder.appendQueryParameter("commitOrRollback", "" + commitOrRollback);
        String dropdownFields = getIntent().getStringExtra(EXTRA_DROPDOWN_FIELDS);
        // The parameter is left out when the caller passed no dropdown values, whether null or
        // empty.
        if (!TextUtils.isEmpty(dropdownFields)) {
            builder.appendQueryParameter(EXTRA_DROPDOWN_FIELDS, dropdownFields);
        }
        return builder.build().toString();
    }

    @Override
    public void onBackPressed() {
        // Back and up both report RESULT_CANCELED, the same result a rollback returns.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sends the commit (1) or rollback (0) and reads the server's "commited" flag. */
    private class CommitTask extends AsyncTask<Void, Void, Boolean> {
        private final long remoteFormId;
        /**
         * Kept so that onPostExecute can tell a refused commit from a rollback when choosing its
         * message.
         */
        private final int commitOrRollback;

        CommitTask(long remoteFormId, int commitOrRollback) {
            this.remoteFormId = remoteFormId;
            this.commitOrRollback = commitOrRollback;
        }

        @Override
        protected void onPreExecute() {
            // Set on the main thread before the request starts, so the receiver sees it from then
            // on.
            sending = true;
            progressBar.setVisibility(View.VISIBLE);
            commitButton.setEnabled(false);
            rollbackButton.setEnabled(false);
        }

        /** The server's answer, or null when it could not be reached or read. */
        @Override
        protected Boolean doInBackground(Void... params) {
            // buildCommitUrl runs on the background thread here; it reads the intent extras and
            // PreferenceStore.
            Request request = new Request.Builder().url(buildCommitUrl(remoteFormId, commitOrRollback)).build();
            // try-with-resources closes the response and its body on every path, including the
            // early null return.
            try (Response response = AppUtils.getHttpClient(getApplicationContext()).newCall(request).execute()) {
                // Any unsuccessful HTTP status is reported as null, the same as an unreachable
                // server, not as a refusal.
                if (!response.isSuccessful()) {
                    return null;
                }
                // A body that is not a JSON object throws JSONException and also ends as null.
                JSONObject json = new JSONObject(response.body().string());
                // A body without the commited key reads as false, so it counts as not committed.
                return json.optBoolean("commited", false);
            } catch (IOException | JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean committed) {
            progressBar.setVisibility(View.GONE);
            // On null the screen stays open. Clearing sending lets later syncs update the state
            // again, and the buttons are re-enabled so the user can retry.
            if (committed == null) {
                sending = false;
                commitButton.setEnabled(true);
                rollbackButton.setEnabled(true);
                Toast.makeText(OnlineFormCommitActivity.this, R.string.online_form_network_error, Toast.LENGTH_LONG).show();
                return;
            }
            // The server's flag is stored for either button, so a rollback stores false just like
            // a refused commit.
            formRepository.setCommitted(localFormId, committed);
            // Only a true flag gives RESULT_OK. False gives RESULT_CANCELED, with a message chosen
            // by which button was pressed.
            if (committed) {
                Toast.makeText(OnlineFormCommitActivity.this, R.string.online_form_committed, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
            } else {
                Toast.makeText(OnlineFormCommitActivity.this, commitOrRollback == 1
                        ? R.string.online_form_not_committed : R.string.online_form_rolled_back, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
            }
            // The screen closes after any answer from the server; only failures to get an answer
            // keep it open.
            finish();
        }
    }
}
