/*
 * Lets the user turn one "show only actionable" filter on or off for a single work spec, then
 * returns the choice to the calling screen. onCreate reads the caller's showOnlyActionable,
 * sendOnlyActionable and workSpecId extras and sets the switch from them. It attaches the listener
 * only after that, so those setChecked calls do not fire it. A switch change writes the flag
 * through WorkSpecRepository, returns RESULT_OK and finishes. When re-evaluation is enabled, a
 * button runs a background task that recomputes the spec's actionable flags behind a progress
 * dialog the user cannot cancel.
 */
package in.dorsanex.effortplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;

import java.util.List;

public class WorkFiltersActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat actionableSwitch;
    private TextView showTextView;
    private Button reEvaluateButton;
    private PreferenceStore settings;
    private WorkSpecRepository workFilter;
    private WorkRepository workRepository;
    /**
     * Both flags are static and are overwritten from the launching intent on every onCreate.
     */
    public static Boolean showOnlyActionable;
    public static Boolean sendOnlyActionable;
    /**
     * Falls back to 0 when the caller passes no workSpecId extra.
     */
    private Long workSpecId;
    /**
     * Created lazily by showProgressDialog and set back to null on dismiss, so the next show
     * builds a new dialog.
     */
    public ProgressDialog progressDialog;

    /**
     * Dismisses only a dialog that is showing; any Throwable from dismiss is swallowed and the
     * method returns quietly.
     */
    private void hideProgressDialog() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Throwable th) {

        }
    }

    /**
     * Reuses a held dialog; setCancelable(false) keeps back presses from dismissing it while the
     * task runs.
     */
    private void showProgressDialog() {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage("Please wait...");
                this.progressDialog.setCancelable(false);
            }
            if (this.progressDialog != null && !this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        } catch (Throwable th) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * This path returns the flag under the showOnlyActionable key, while the action_search menu
     * path returns it under isFilter.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Intent intent = new Intent();
        if (isChecked) {
            intent.putExtra("showOnlyActionable", true);
            workFilter.setShowOnlyActionable(true, workSpecId);
        } else {
            intent.putExtra("showOnlyActionable", false);
            workFilter.setShowOnlyActionable(false, workSpecId);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_filters);
        Toolbar toolbar = findViewById(R.id.toolbar);
        settings = PreferenceStore.getInstance(getApplicationContext());
        workFilter = WorkSpecRepository.getInstance(getApplicationContext());
        workRepository = WorkRepository.getInstance(getApplicationContext());


        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Work Filter");
        actionableSwitch = findViewById(R.id.showActionableWorks);
        showTextView = findViewById(R.id.showText);
        reEvaluateButton = findViewById(R.id.reEvoluteWorkActionableFlagButton);
        // Missing extras read as false, so a bare launch gives an unchecked, enabled switch.
        showOnlyActionable = getIntent().getBooleanExtra("showOnlyActionable", false);
        sendOnlyActionable = getIntent().getBooleanExtra("sendOnlyActionable", false);
        workSpecId = getIntent().getLongExtra("workSpecId",0);
        String workLabel = settings.getString("label_work_plural", "Works");

        // Example: show=true and send=false gives checked and enabled; send=true gives checked and
        // disabled whatever show is; both false gives unchecked and enabled.
        if (showOnlyActionable && !sendOnlyActionable) {
            actionableSwitch.setChecked(true);
        } else {
            actionableSwitch.setChecked(false);
        }

        if (sendOnlyActionable) {
            actionableSwitch.setChecked(true);
            actionableSwitch.setEnabled(false);
        } else {
            actionableSwitch.setEnabled(true);
        }
        showTextView.setText("Show actionable " + workLabel);
        // Only a true incoming flag is persisted here; a false one writes nothing, so the
        // repository keeps its stored value for the spec.
        if (showOnlyActionable) {
            workFilter.setShowOnlyActionable(true,workSpecId);
        }

        actionableSwitch.setOnCheckedChangeListener(this);
        // When re-evaluation is off, the button keeps whatever visibility the layout gives it.
        if(AppUtils.isReEvaluateEnabled()){
            reEvaluateButton.setVisibility(View.VISIBLE);
            setButtonTextTheme(reEvaluateButton);
            reEvaluateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
                    // queueing on the default serial executor.
                    new ReEvaluateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.job_work_search, menu);
        // The search and cancel items get their icons but are then hidden.
        menu.findItem(R.id.action_search).setIcon(R.drawable.send_enable);
        menu.findItem(R.id.action_cancel).setIcon(R.drawable.cancel_small_white);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_cancel).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        switch (i) {
            case R.id.action_search:
                Intent intent = new Intent();
                // Writes the switch state to the repository before returning it under isFilter.
                if (actionableSwitch.isChecked()) {

                    workFilter.setShowOnlyActionable(true,workSpecId);
                    intent.putExtra("isFilter", true);
                } else {

                    workFilter.setShowOnlyActionable(false,workSpecId);
                    intent.putExtra("isFilter", false);
                }
                setResult(RESULT_OK, intent);
                finish();
                return true;


            case R.id.action_cancel:
                // Writes no flag and returns an empty intent.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                return true;

            case android.R.id.home:
                // Back handling finishes without setting a result here, so the caller gets
                // RESULT_CANCELED unless a result was set earlier.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is shown in onPreExecute on the main thread, the repository work runs in
     * doInBackground, and the dialog is hidden in onPostExecute.
     */
    private class ReEvaluateTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            // The ids are read once, so the flag update and the refresh run over the same set of
            // works, in that order.
            List<Long> ids = workRepository.getWorkIdsForSpec(workSpecId);
            workRepository.updateActionableFlags(ids);
            workRepository.refreshWorks(ids);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }
    }
}
