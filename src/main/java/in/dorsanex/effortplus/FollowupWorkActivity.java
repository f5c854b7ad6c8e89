package in.dorsanex.effortplus;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.model.WorkStatus;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.y3.WorkStatusRepository;

import java.util.Date;

/**
 * Creates the follow-up work of a saved form (request code 15 of the advanced form screens): the
 * work spec's form (extra "workSpecId") is filled in FormFragment, as in WorkActivity's edit mode,
 * and FormFragment validates it and calls saveWork() on Save. The work, its form and its status are
 * stored as temporary; the caller makes them permanent once its own form is saved. Result:
 * "created", "followUpWork" (the Work), "followUpWorkStatusId", and the caller's "form" and
 * "canFormWorkFlowStatus" handed back.
 */
public class FollowupWorkActivity extends BaseActivity {

    private static final String FORM_TAG = "formEdit";

    private long workSpecId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_host);
        SyncService.syncEnabled = false;
        workSpecId = getIntent().getLongExtra("workSpecId", 0L);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.styleActionBar(getSupportActionBar());
        String name = WorkSpecRepository.getInstance(getApplicationContext()).getWorkSpecName(workSpecId);
        getSupportActionBar().setTitle("Follow up " + (TextUtils.isEmpty(name) ? "work" : name));

        if (savedInstanceState == null) {
            FormFragment fragment = new FormFragment();
            Bundle args = new Bundle();
            args.putLong("parentLocalId", getIntent().getLongExtra("parentLocalWorkId", 0L));
            args.putLong("currentWorkId", 0L);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.formFragmentContainer, fragment, FORM_TAG)
                    .commitNow();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            loadForm();
        }
    }

    private JobActions getForm() {
        return (JobActions) getSupportFragmentManager().findFragmentByTag(FORM_TAG);
    }

    /** A new form of the work spec's latest form spec, in edit mode. */
    private void loadForm() {
        WorkSpec workSpec = WorkSpecRepository.getInstance(getApplicationContext()).getWorkSpec(workSpecId);
        FormSpec formSpec = workSpec == null || workSpec.getFormSpecUniqueId() == null ? null
                : FormSpecRepository.getInstance(getApplicationContext()).getLatestFormSpec(workSpec.getFormSpecUniqueId());
        JobActions form = getForm();
        if (formSpec == null || form == null) {
            Toast.makeText(getApplicationContext(), "This work no longer exists", Toast.LENGTH_SHORT).show();
            SyncService.syncEnabled = true;
            finish();
            return;
        }
        form.commitRecord(formSpec.getFormSpecId(), 0L, true, false, true, 0L, 0L, 0L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.saveItem) {
            JobActions form = getForm();
            if (form != null) {
                // FormFragment validates, warns if it must, and calls saveWork().
                form.setMode(1);
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the form and a new temporary work of the spec with it (linked to the parent action
     * when the caller named one), then returns them to the caller.
     */
    public void saveWork() {
        JobActions form = getForm();
        if (form == null) {
            return;
        }
        DbSession session = AppComponents.getInstance(getApplicationContext()).openSession();
        Work work;
        WorkStatus workStatus;
        try {
            Long localFormId = form.insertRecord(session, false, true);
            if (localFormId == null || localFormId <= 0L) {
                return;
            }
            PreferenceStore preferences = PreferenceStore.getInstance(getApplicationContext());
            WorkRepository workRepository = WorkRepository.getInstance(getApplicationContext());
            Date now = new Date();
            work = new Work();
            work.setWorkSpecId(workSpecId);
            work.setFormId(localFormId);
            work.setEmployeeId(preferences.getEmployeeId());
            work.setCreatedBy(preferences.getEmployeeId());
            work.setCreatedTime(now);
            work.setModifiedTime(now);
            work.setDirty(true);
            work.setTemporary(true);
            long parentLocalWorkId = getIntent().getLongExtra("parentLocalWorkId", 0L);
            long parentActionSpecId = getIntent().getLongExtra("parentActionSpecId", 0L);
            if (parentLocalWorkId != 0L && parentActionSpecId != 0L) {
                work.setHasParent(true);
                work.setParentLocalId(parentLocalWorkId);
                work.setParentRemoteId(workRepository.getRemoteId(parentLocalWorkId));
                work.setParentActionSpecId(parentActionSpecId);
            }
            workRepository.saveWork(session, work, null, false);

            workStatus = new WorkStatus();
            workStatus.setLocalWorkId(work.getLocalId());
            workStatus.setWorkSpecId(workSpecId);
            workStatus.setFormId(localFormId);
            workStatus.setDirty(true);
            workStatus.setModifiedTime(now);
            ContentValues temporary = new ContentValues();
            AppUtils.putBoolean(temporary, "temporary", Boolean.TRUE);
            WorkStatusRepository.getInstance(getApplicationContext()).saveWorkStatus(session, workStatus, temporary);
            session.setTransactionSuccessful();
        } finally {
            session.endTransaction();
        }
        FormRepository.getInstance(getApplicationContext()).setTemporaryForWork(work.getLocalId(), true);

        Intent result = new Intent();
        result.putExtra("created", true);
        result.putExtra("followUpWork", work);
        result.putExtra("followUpWorkStatusId", workStatus.getId() == null ? 0L : workStatus.getId().longValue());
        result.putExtra("form", getIntent().getSerializableExtra("form"));
        result.putExtra("canFormWorkFlowStatus", getIntent().getBooleanExtra("canFormWorkFlowStatus", false));
        setResult(RESULT_OK, result);
        SyncService.syncEnabled = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        SyncService.syncEnabled = true;
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
