package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The forms filled for one form spec (extra "_id", or "form_spec_id" through createIntent), newest
 * first. In PICK mode (form fields that link another form) a tap returns the form's local id as
 * "localFormId", drafts are left out, and so is the form being filled; the filtering criteria of
 * the field narrow the list. Otherwise a tap opens the form. AdvancedFormsActivity and
 * DraftFormsActivity list other sets of forms the same way.
 */
public class FormsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    private static final String EXTRA_FORM_SPEC_ID = "form_spec_id";
    private static final String EXTRA_LOCAL_FORM_ID = "localFormId";
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_TO = "to";
    private static final String EXTRA_FILTERING_CRITERIAS = "filteringCriterias";
    private static final String ACTION_PICK = "pick";

    /** PICK returns the tapped form to the caller; VIEW opens it. */
    public enum LaunchMode {
        PICK,
        VIEW
    }

    protected FormRepository formRepository;
    protected FormSpecRepository formSpecRepository;
    protected PreferenceStore preferences;
    private FormsAdapter adapter;
    private TextView emptyView;
    private SimpleDateFormat dateFormat;

    /**
     * formSpecId: the spec whose forms are listed; localFormId: the form being filled, left out of
     * the list (0 for none); from/to: creation-time bounds (either may be null);
     * filteringCriterias: the picking field's criteria (may be null).
     */
    public static Intent createIntent(Context context, long formSpecId, LaunchMode mode, long localFormId,
                                      Date from, Date to, ArrayList<FilterCriteria> filteringCriterias) {
        Intent intent = new Intent(context, FormsActivity.class);
        if (mode == LaunchMode.PICK) {
            intent.setAction(ACTION_PICK);
        }
        intent.putExtra(EXTRA_FORM_SPEC_ID, formSpecId);
        intent.putExtra(EXTRA_LOCAL_FORM_ID, localFormId);
        if (from != null) {
            intent.putExtra(EXTRA_FROM, from);
        }
        if (to != null) {
            intent.putExtra(EXTRA_TO, to);
        }
        if (filteringCriterias != null) {
            intent.putExtra(EXTRA_FILTERING_CRITERIAS, filteringCriterias);
        }
        return intent;
    }

    protected LaunchMode getLaunchMode() {
        return ACTION_PICK.equals(getIntent().getAction()) ? LaunchMode.PICK : LaunchMode.VIEW;
    }

    /** The listed spec: "form_spec_id" of createIntent, else "_id" (AdvancedFormSearchActivity). */
    protected long getFormSpecId() {
        return getIntent().getLongExtra(EXTRA_FORM_SPEC_ID, getIntent().getLongExtra("_id", 0L));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        formRepository = FormRepository.getInstance(getApplicationContext());
        formSpecRepository = FormSpecRepository.getInstance(getApplicationContext());
        preferences = PreferenceStore.getInstance(getApplicationContext());
        dateFormat = AppUtils.getDateTimeFormat(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.styleActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(getListTitle());

        emptyView = findViewById(android.R.id.empty);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FormsAdapter();
        recyclerView.setAdapter(adapter);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Opened again on top (SINGLE_TOP, AdvancedFormSearchActivity after a save): list anew.
        super.onNewIntent(intent);
        setIntent(intent);
        getSupportActionBar().setTitle(getListTitle());
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        formRepository.clearTemporaryForms();
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    protected String getListTitle() {
        String title = formSpecRepository.getFormSpecTitle(getFormSpecId());
        return TextUtils.isEmpty(title) ? preferences.getString("label_form_plural", "Forms") : title;
    }

    /**
     * The where clause on the forms rows of the list; its arguments go into args.
     */
    protected String buildSelection(List<String> args) {
        StringBuilder selection = new StringBuilder("form_spec_unique_id = ?"
                + " AND (temporary IS NULL OR temporary = 'false') AND (deleted IS NULL OR deleted = 'false')");
        String uniqueId = formSpecRepository.getUniqueId(getFormSpecId());
        args.add(uniqueId == null ? "" : uniqueId);
        long localFormId = getIntent().getLongExtra(EXTRA_LOCAL_FORM_ID, 0L);
        if (localFormId != 0L) {
            selection.append(" AND _id != ?");
            args.add(String.valueOf(localFormId));
        }
        Date from = (Date) getIntent().getSerializableExtra(EXTRA_FROM);
        if (from != null) {
            selection.append(" AND remote_creation_time >= ?");
            args.add(DateUtils2.formatDateTime(from));
        }
        Date to = (Date) getIntent().getSerializableExtra(EXTRA_TO);
        if (to != null) {
            selection.append(" AND remote_creation_time <= ?");
            args.add(DateUtils2.formatDateTime(to));
        }
        if (getLaunchMode() == LaunchMode.PICK) {
            selection.append(" AND (draft IS NULL OR draft = 'false')");
            @SuppressWarnings("unchecked")
            ArrayList<FilterCriteria> criterias =
                    (ArrayList<FilterCriteria>) getIntent().getSerializableExtra(EXTRA_FILTERING_CRITERIAS);
            String formIds = formRepository.getMatchingFormIds(criterias, null);
            if (!TextUtils.isEmpty(formIds)) {
                String[] ids = formIds.split(",");
                selection.append(" AND _id IN (").append(DbSession.placeholders(ids.length)).append(")");
                args.addAll(Arrays.asList(ids));
            }
        }
        return selection.toString();
    }

    /** A tapped form: returned in PICK mode, else opened. */
    protected void onFormSelected(long localFormId) {
        if (getLaunchMode() == LaunchMode.PICK) {
            formRepository.markPicked(localFormId, true);
            Intent result = new Intent();
            result.putExtra("localFormId", localFormId);
            setResult(RESULT_OK, result);
            finish();
        } else {
            openForm(localFormId, false);
        }
    }

    /**
     * Opens a form for editing or to view, on the advanced form screen or, with advanced forms
     * off, on FormActivity. Forms that need the network are not opened while offline.
     */
    protected void openForm(long localFormId, boolean edit) {
        FormRecord2 form = formRepository.getForm(localFormId);
        if (form != null && form.requiresNetwork() != null && form.requiresNetwork()
                && !AppUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "No active internet connection found. Please make sure you are connected to network.", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent;
        if (preferences.isAdvancedFormsEnabled()) {
            intent = AdvancedFormActivity.createOpenFormIntent(this, localFormId,
                    edit ? FormHost.FormMode.EDIT : FormHost.FormMode.VIEW);
        } else {
            intent = new Intent(this, FormActivity.class);
            intent.putExtra("_id", localFormId);
            intent.putExtra("form_spec_id", formRepository.getFormSpecId(localFormId));
            intent.putExtra("editMode", edit);
        }
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        emptyView.setText(R.string.empty_view_text_before_loading_content);
        List<String> args = new ArrayList<>();
        String selection = buildSelection(args);
        return new CursorLoader(getApplicationContext(), EffortProvider.Forms.CONTENT_URI,
                EffortProvider.Forms.PROJECTION_LIGHT, selection, args.toArray(new String[0]),
                "remote_creation_time DESC, _id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        emptyView.setText("No " + preferences.getString("label_form_plural", "Forms").toLowerCase() + ".");
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof Long) {
            onFormSelected((Long) view.getTag());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class FormViewHolder extends RecyclerView.ViewHolder {
        private final View cardView;
        private final TextView identifierView;
        private final TextView formIdView;
        private final TextView modificationTimeView;
        private final TextView modifiedByView;
        private final ImageView syncImageView;

        FormViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            identifierView = itemView.findViewById(R.id.identifier_text_view);
            formIdView = itemView.findViewById(R.id.form_id_text_view);
            modificationTimeView = itemView.findViewById(R.id.modification_time_text_view);
            modifiedByView = itemView.findViewById(R.id.modifified_by_text_view);
            syncImageView = itemView.findViewById(R.id.sync_image_view);
            cardView.setOnClickListener(FormsActivity.this);
        }

        void bind(FormRecord2 form) {
            cardView.setTag(form.getLocalId());
            identifierView.setText(form.getIdentifier());
            if (form.getRemoteId() != null) {
                formIdView.setText("" + form.getRemoteId());
                formIdView.setVisibility(View.VISIBLE);
            } else {
                formIdView.setVisibility(View.GONE);
            }
            modificationTimeView.setText(form.getModifiedTime() == null ? "" : dateFormat.format(form.getModifiedTime()));
            modifiedByView.setText(form.getModifiedByName());
            syncImageView.setVisibility(form.isDirty() != null && form.isDirty() ? View.VISIBLE : View.GONE);
        }
    }

    private class FormsAdapter extends RecyclerView.Adapter<FormViewHolder> {
        private Cursor cursor;

        void swapCursor(Cursor newCursor) {
            Cursor oldCursor = cursor;
            cursor = newCursor;
            notifyDataSetChanged();
            emptyView.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
            if (oldCursor != null && oldCursor != newCursor) {
                oldCursor.close();
            }
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FormViewHolder(LayoutInflater.from(FormsActivity.this).inflate(R.layout.list_item_form, parent, false));
        }

        @Override
        public void onBindViewHolder(FormViewHolder holder, int position) {
            if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
                FormRecord2 form = new FormRecord2();
                form.populateFrom(cursor, getApplicationContext());
                holder.bind(form);
            }
        }
    }
}
