package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

/**
 * The classic form screen, used where advanced forms are switched off: it fills, edits or shows
 * one form with FormFragment, as CustomerActivity and WorkActivity embed it. Extras: "_id" (local
 * form id, 0 for a new form), "form_spec_id", optional "editMode"; the action names what the form
 * is for ("fill" a work action, "fillFormForWorkAttachMent", "fillForWorkRejection",
 * "fillForWorkActionRejection", sign-in/out through createSignInOutIntent). Saving returns
 * RESULT_OK with "localFormId" and the caller's "action_spec_id"/"workId", plus "rejected" or
 * "actionRejected" for the rejection forms, as WorkActivity and MyEffortActivity read them.
 */
public class FormActivity extends BaseActivity {

    private static final String FORM_TAG = "formEdit";
    private static final String ACTION_FILL = "fill";
    private static final String ACTION_SIGN_IN = "fillSignInForm";
    private static final String ACTION_SIGN_OUT = "fillSignOutForm";
    private static final String ACTION_WORK_REJECTION = "fillForWorkRejection";
    private static final String ACTION_WORK_ACTION_REJECTION = "fillForWorkActionRejection";

    private FormRepository formRepository;
    private long formId;
    private long formSpecId;
    private boolean editMode;
    /** The record FormFragment made for a new form; it goes again when the form is discarded. */
    private long newFormId;

    /**
     * The sign-in (signIn true) or sign-out form of the day, a new form of formSpecId; the caller
     * reads the saved form as the latest of that spec.
     */
    public static Intent createSignInOutIntent(Context context, Long formSpecId, boolean signIn) {
        Intent intent = new Intent(context, FormActivity.class);
        intent.setAction(signIn ? ACTION_SIGN_IN : ACTION_SIGN_OUT);
        intent.putExtra("_id", 0L);
        intent.putExtra("form_spec_id", formSpecId == null ? 0L : formSpecId.longValue());
        return intent;
    }

    /**
     * Called by a screen just before it opens a form for a work action: background sync pauses
     * from then on, so that a sync does not change the work while its form is being opened and
     * filled. The form screen turns sync back on when it closes.
     */
    public static void prepareLaunch(Activity caller) {
        SyncService.syncEnabled = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_host);
        SyncService.syncEnabled = false;
        formRepository = FormRepository.getInstance(getApplicationContext());

        formId = getIntent().getLongExtra("_id", 0L);
        formSpecId = getIntent().getLongExtra("form_spec_id", 0L);
        if (formSpecId == 0L && formId != 0L) {
            formSpecId = formRepository.getFormSpecId(formId);
        }
        editMode = getIntent().getBooleanExtra("editMode", formId == 0L || getIntent().getAction() != null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.styleActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(getFormTitle());

        if (savedInstanceState == null) {
            FormFragment fragment = new FormFragment();
            Bundle args = new Bundle();
            args.putLong("parentLocalId", 0L);
            args.putLong("currentWorkId", getIntent().getLongExtra("currentWorkId", getIntent().getLongExtra("workId", 0L)));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.formFragmentContainer, fragment, FORM_TAG)
                    .commitNow();
        } else {
            newFormId = savedInstanceState.getLong("newFormId", 0L);
            editMode = savedInstanceState.getBoolean("editMode", editMode);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment has its views once the screen has started; a recreated screen keeps the
        // form the fragment restored.
        if (savedInstanceState == null) {
            loadForm();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("newFormId", newFormId);
        outState.putBoolean("editMode", editMode);
    }

    private String getFormTitle() {
        String action = getIntent().getAction();
        String title = FormSpecRepository.getInstance(getApplicationContext()).getFormSpecTitle(formSpecId);
        if (TextUtils.isEmpty(title)) {
            if (ACTION_SIGN_IN.equals(action)) {
                title = "Sign in";
            } else if (ACTION_SIGN_OUT.equals(action)) {
                title = "Sign out";
            } else {
                title = PreferenceStore.getInstance(getApplicationContext()).getString("label_form_singular", "Form");
            }
        }
        return title;
    }

    private JobActions getForm() {
        return (JobActions) getSupportFragmentManager().findFragmentByTag(FORM_TAG);
    }

    /** Loads the form (a new one when formId is 0) into the fragment in the current mode. */
    private void loadForm() {
        JobActions form = getForm();
        if (form == null) {
            return;
        }
        form.saveEntry(formSpecId, formId, editMode, false, false, false);
        if (formId == 0L && newFormId == 0L) {
            // The fragment stored the new record as it loaded; it is the newest one.
            newFormId = formRepository.getMaxLocalId();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_form_fill, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.saveForm).setVisible(editMode);
        menu.findItem(R.id.discardForm).setVisible(editMode);
        menu.findItem(R.id.editForm).setVisible(!editMode && formId != 0L && formRepository.isEditable(formId));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.saveForm) {
            saveForm();
            return true;
        } else if (id == R.id.editForm) {
            editMode = true;
            loadForm();
            supportInvalidateOptionsMenu();
            return true;
        } else if (id == R.id.discardForm || id == android.R.id.home) {
            discardForm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        discardForm();
    }

    /**
     * Saves through the fragment (which validates and shows what is wrong; nothing is saved then)
     * and returns the saved form to the caller.
     */
    private void saveForm() {
        JobActions form = getForm();
        if (form == null) {
            return;
        }
        Long savedId = form.getSelectedId();
        if (savedId == null || savedId <= 0L) {
            return;
        }
        // Saving a draft through this screen completes it.
        FormRecord2 record = formRepository.getForm(savedId);
        if (record != null && record.isDraft() != null && record.isDraft()) {
            record.setDraft(false);
            formRepository.saveForm(record, false, null);
        }
        newFormId = 0L;

        String action = getIntent().getAction();
        Intent result = new Intent();
        result.putExtra("localFormId", savedId.longValue());
        if (getIntent().hasExtra("action_spec_id")) {
            result.putExtra("action_spec_id", getIntent().getLongExtra("action_spec_id", 0L));
        }
        if (getIntent().hasExtra("workId")) {
            result.putExtra("workId", getIntent().getLongExtra("workId", 0L));
        }
        if (ACTION_WORK_REJECTION.equals(action)) {
            result.putExtra("rejected", true);
        } else if (ACTION_WORK_ACTION_REJECTION.equals(action)) {
            result.putExtra("actionRejected", true);
        }
        setResult(RESULT_OK, result);
        SyncService.syncEnabled = true;
        // A work action's form is synced by the work screen with the action it completes.
        if (!ACTION_FILL.equals(action)) {
            AppUtils.requestSync(getApplicationContext(), "FormActivityAfterFormSave");
        }
        finish();
    }

    /** Leaves without saving; a new form's record goes again. */
    private void discardForm() {
        if (newFormId != 0L) {
            formRepository.deleteForm(newFormId, "new form discarded in FormActivity");
            newFormId = 0L;
        }
        SyncService.syncEnabled = true;
        setResult(RESULT_CANCELED);
        finish();
    }
}
