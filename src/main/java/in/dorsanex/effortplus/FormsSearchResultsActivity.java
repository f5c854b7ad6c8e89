package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.PreferenceStore;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FormsSearchResultsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, HistoryListener,
        View.OnClickListener {

    private TextView emptyView;
    private RecyclerView recyclerView;
    private ProgressBar progressSpinner;
    private long formSpecId;
    private TextView searchCriteriaView;
    private FormsAdapter adapter;
    private in.dorsanex.effortplus.y3.FormSpecRepository formSpecStore;
    private int searchType = 0;
    private SimpleDateFormat dateFormat;
    private in.dorsanex.effortplus.y3.FormRepository formRepository;
    private Context context;
    private in.dorsanex.effortplus.y3.PreferenceStore appSettings;
    private String formSingularLabel;
    private String formPluralLabel;
    ArrayList<in.dorsanex.effortplus.model.FieldValue2> fieldValues;
    private ArrayList<in.dorsanex.effortplus.model.FilterCriteria> filteringCriterias;

    private Date fromDate;
    private Date toDate;
    private String fromDateText;
    private String toDateText;

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");


    public enum SearchMode {

        PICK,
        VIEW
    }

    /**
     * Type 3 uses its own endpoint and carries no time range; every other type goes to the
     * time-range endpoint with the type, from and to as query parameters.
     */
    private String buildSearchUrl(String str, String valueOf, int timeDependentSearchType) {
        String string = AppUtils.getServerBaseUrl(getApplicationContext());
        Uri.Builder buildUpon = Uri.parse(string).buildUpon();
        Uri.Builder appendEncodedPath;
        // type 3 is the advanced field search; other types search by a time range
        if (timeDependentSearchType == 3) {
            appendEncodedPath = buildUpon.appendEncodedPath("service/form/advance/search/" + appSettings.getString("employeeId") + "/" + formSpecId);
        } else {
            buildUpon = buildUpon.appendEncodedPath("service/form/before/all/" + appSettings.getString("employeeId") + "/" + formSpecId);
            buildUpon.appendQueryParameter("timeDependentSearchType", "" + timeDependentSearchType);
            buildUpon.appendQueryParameter("from", "" + str);
            buildUpon.appendQueryParameter("to", valueOf);
            appendEncodedPath = buildUpon;
        }
        // Auth parameters are added last so they land on whichever builder the branch above
        // produced.
        AppUtils.appendCommonParameters(getApplicationContext(), appendEncodedPath, true);
        return appendEncodedPath.build().toString();
    }


    /**
     * Runs the server search in the background, keeps the URL, request and response in
     * PreferenceStore2, and returns the remote id of the last parsed record, or null.
     */
    private class FetchSearchFormsTask extends AsyncTask<String, Integer, Long> {
        private List<in.dorsanex.effortplus.model.FormRecord2> results;
        int searchType;
        String fromDateText;
        String toDateText;

        public FetchSearchFormsTask(String fromDateText, String toDateText, int searchType) {
            this.results = new ArrayList();
            this.searchType = searchType;
            this.fromDateText = fromDateText;
            this.toDateText = toDateText;
        }

        /**
         * A null or empty list still produces a body, {"fields":[]}; otherwise each value becomes
         * one array element, in list order.
         */
        private String buildFieldsJson(ArrayList<in.dorsanex.effortplus.model.FieldValue2> fieldValues) throws JSONException {
            JSONObject jsonObject = new JSONObject();
            JSONArray jSONArray = new JSONArray();
            if (fieldValues != null && fieldValues.size() > 0) {
                Iterator it = fieldValues.iterator();
                while (it.hasNext()) {
                    jSONArray.put(((in.dorsanex.effortplus.model.FieldValue2) it.next()).toJson(FormsSearchResultsActivity.this.getApplicationContext(), true));
                }
            }
            jsonObject.put("fields", jSONArray);
            return jsonObject.toString();
        }

        @Override
        protected Long doInBackground(String... strings) {
            Long remoteId = null;
            // This replaces the activity's appSettings field from the worker thread, not a local
            // copy.
            appSettings = PreferenceStore.getInstance(getApplicationContext());
            try {
                String formSpecIds;
                // The search URL goes through fetchUrlBody before use, and it is this result that
                // is stored and requested below.
                String url = AppUtils.signUrl(FormsSearchResultsActivity.this.buildSearchUrl(this.fromDateText, this.toDateText, searchType), "");

                in.dorsanex.effortplus.y3.PreferenceStore effortPlusStore = PreferenceStore.getInstance(getApplicationContext());
                effortPlusStore.putString("key_fetch_search_forms_url", url);
                OkHttpClient call1 = AppUtils.getHttpClient(getBaseContext());
                Request request;
                // Type 3 sends a JSON body with the field values and asks for an unencoded
                // response; other types send the stored form spec ids as a query parameter.
                if (searchType == 3) {
                    formSpecIds = buildFieldsJson(FormsSearchResultsActivity.this.fieldValues);
                    RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, formSpecIds);
                    Request.Builder builder = new Request.Builder();
                    builder.post(body);
                    builder.url(HttpUrl.parse(url));
                    builder.header("Accept-Encoding", "identity");
                    request = builder.build();
                    // Under this key, type 3 stores the JSON body and other types store the plain
                    // id list.
                    effortPlusStore.putString("fetch_fetch_search_forms_request_json", formSpecIds);
                } else {
                    formSpecIds = AppUtils.getFormSpecIds(getApplicationContext());
                    HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
                    urlBuilder.addQueryParameter("formSpecIds", formSpecIds);
                    Request.Builder httpRequestBuilder = new Request.Builder();
                    httpRequestBuilder.url(urlBuilder.build().toString());
                    request = httpRequestBuilder.build();
                    effortPlusStore.putString("fetch_fetch_search_forms_request_json", formSpecIds);
                }
                // formSpecIds now holds the response body, no longer the request data.
                formSpecIds = call1.newCall(request).execute().body().string();

                effortPlusStore.putString("key_fetch_search_forms_response_json", formSpecIds);
                // Only a top-level JSON object is parsed; an array or any other value shows the
                // unexpected-response toast and returns null.
                if (new JSONTokener(formSpecIds).nextValue() instanceof JSONObject) {
                    FormJsonParser importer = new FormJsonParser(getApplicationContext());
                    importer.parse(formSpecIds, true);
                    this.results = importer.getRecords();
                    // An empty result returns null, so onPostExecute does not reload the list even
                    // though the request succeeded.
                    if (this.results.size() > 0) {
                        remoteId = ((in.dorsanex.effortplus.model.FormRecord2) this.results.get(this.results.size() - 1)).getRemoteId();
                    }
                    return remoteId;
                }
                FormsSearchResultsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(FormsSearchResultsActivity.this.getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            } catch (MalformedURLException e2) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(FormsSearchResultsActivity.this.getApplicationContext(), "Fetch failed due to an invalid server address.", Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            } catch (IOException e3) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(FormsSearchResultsActivity.this.getApplicationContext(), "Fetch failed due to network error.", Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            } catch (JSONException e4) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(FormsSearchResultsActivity.this.getApplicationContext(), "Received unexpected response from the cloud.", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            // The loader reloads only when a last remote id came back; the spinner is hidden in
            // every case.
            if (aLong != null) {
                getSupportLoaderManager().restartLoader(0, null, FormsSearchResultsActivity.this);
            }
            hideProgress();
        }
    }


    private class FormViewHolder extends RecyclerView.ViewHolder {
        private View cardView;
        private TextView identifierView;
        private TextView formIdView;
        private TextView modifiedByView;
        private ImageView syncImageView;
        private TextView modificationTimeView;
        private ImageView statusImageView;

        public FormViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.card_view);
            this.identifierView = itemView.findViewById(R.id.identifier_text_view);
            this.formIdView = itemView.findViewById(R.id.form_id_text_view);
            this.modificationTimeView = itemView.findViewById(R.id.modification_time_text_view);
            this.modifiedByView = itemView.findViewById(R.id.modifified_by_text_view);
            this.syncImageView = itemView.findViewById(R.id.sync_image_view);
            this.statusImageView = itemView.findViewById(R.id.status_image_view);
            // The activity handles every card click, reading the local id back from the card's
            // tag.
            this.cardView.setOnClickListener(FormsSearchResultsActivity.this);
        }

        public void bind(in.dorsanex.effortplus.model.FormRecord2 form) {
            // A null form leaves the recycled views showing whatever they held before.
            if (form != null) {
                this.cardView.setTag(form.getLocalId());
                if (form.isSubmitted() == null || form.isSubmitted().booleanValue()) {
                    this.statusImageView.setImageResource(R.drawable.ic_drawer_work_flow);
                } else {
                    this.statusImageView.setImageResource(R.drawable.ic_drawer_work_flow);
                }
                this.identifierView.setText(form.getIdentifier());
                if (form.getRemoteId() != null) {
                    this.formIdView.setText("" + form.getRemoteId());
                    this.formIdView.setVisibility(View.VISIBLE);
                } else {
                    this.formIdView.setVisibility(View.GONE);
                }
                this.modificationTimeView.setText(dateFormat.format(form.getModifiedTime()));
                this.modifiedByView.setText(form.getModifiedByName());
                // A null pending-sync flag counts as not pending, so the sync icon stays hidden.
                if (form.isDirty() == null || !form.isDirty()) {
                    this.syncImageView.setVisibility(View.GONE);
                } else {
                    this.syncImageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class FormsAdapter extends RecyclerView.Adapter<FormViewHolder> {
        private Cursor cursor;

        public FormsAdapter() {
        }

        @Override
        public int getItemCount() {
            if (this.cursor == null) {
                return 0;
            }
            return this.cursor.getCount();
        }

        /**
         * The new cursor goes in and the list is notified before the old one is closed; errors
         * while closing are ignored.
         */
        public void swapCursor(Cursor newCursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = newCursor;
            notifyDataSetChanged();
            // The empty view shows both for a null cursor and for one with zero rows.
            setEmptyViewVisible(this.cursor == null || this.cursor.getCount() == 0);
            if (oldCursor != null) {
                try {
                    oldCursor.close();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onBindViewHolder(FormViewHolder holder, int position) {
            // A closed cursor or a position it cannot reach leaves the holder unbound.
            if (cursor != null && !this.cursor.isClosed() && this.cursor.moveToPosition(position)) {
                in.dorsanex.effortplus.model.FormRecord2 form = new in.dorsanex.effortplus.model.FormRecord2();
                form.populateFrom(this.cursor, FormsSearchResultsActivity.this.getApplicationContext());
                holder.bind(form);
            }
        }

        @Override
        public FormViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FormViewHolder(LayoutInflater.from(FormsSearchResultsActivity.this).inflate(R.layout.list_item_form, parent, false));
        }
    }


    private void setEmptyViewVisible(boolean b) {
        if (b) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHistoryChanged() {
        getSupportLoaderManager().restartLoader(0, null, this);

    }

    /**
     * For types 1 and 2, onCreate formats from and to, so both must be given. For type 3, onCreate
     * reads a "fields" Bundle that must hold a serializable list under "fields".
     */
    public static Intent createIntent(Context context, SearchMode mode, int searchType, long formSpecId, Date from, Date to, String criteria, Bundle fieldValues, ArrayList<in.dorsanex.effortplus.model.FilterCriteria> filteringCriteria) {
        Intent createIntent = new Intent(context, FormsSearchResultsActivity.class);
        // The mode is carried as the intent action; getSearchMode maps any action other than
        // "pick" to VIEW.
        switch (mode) {
            case PICK:
                createIntent.setAction("pick");
                break;
            case VIEW:
                createIntent.setAction("view");
                break;
        }
        createIntent.putExtra("search_type", searchType);
        createIntent.putExtra("form_spec_id", formSpecId);
        if (from != null) {
            // The key is "form_time_xsd", and onCreate reads from this same key.
            createIntent.putExtra("form_time_xsd", from);
        }
        if (to != null) {
            createIntent.putExtra("to_time_xsd", to);
        }
        if (criteria != null) {
            createIntent.putExtra("search_criteria", criteria);
        }
        if (fieldValues != null) {
            createIntent.putExtra("fields", fieldValues);
        }

        if (filteringCriteria != null) {
            createIntent.putExtra("filteringCriterias", filteringCriteria);
        }

        return createIntent;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter's cursor becomes null, which also closes the previous one and shows the
        // empty view.
        this.adapter.swapCursor(null);
    }

    public SearchMode getSearchMode() {
        if ("pick".equals(getIntent().getAction())) {
            return SearchMode.PICK;
        }
        return SearchMode.VIEW;
    }

    public void hideProgress() {
        this.progressSpinner.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The empty text is rebuilt from the plural label, e.g. "Forms" gives "No forms.".
        this.emptyView.setText("No " + formPluralLabel.toLowerCase() + ".");
        if (loader.getId() == 0) {
            this.adapter.swapCursor(cursor);
        }
    }

    public void showProgress() {
        this.progressSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        AppUtils.logEvent("actionClick", "viewform", "From forms", getClass().getSimpleName());
        // A view without a tag is ignored; a tag must be a Long local id, as set in bind.
        if (view.getTag() != null) {
            long localId = (long) ((Long) view.getTag()).longValue();
            Intent intent;
            // Pick mode marks the form picked and hands its local id back to the caller under
            // "localFormId".
            if (getSearchMode() == SearchMode.PICK) {
                this.formRepository.markPicked(localId, true);
                intent = new Intent();
                intent.putExtra("localFormId", localId);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
            in.dorsanex.effortplus.model.FormRecord2 form = this.formRepository.getForm(localId);
            // Opening is blocked only when a form is found, flags that it needs the network, and
            // none is available; a missing form or a null flag opens directly.
            if (form == null || form.requiresNetwork() == null || !form.requiresNetwork().booleanValue() || AppUtils.isNetworkAvailable(getApplicationContext())) {
                if (this.appSettings.isAdvancedFormsEnabled()) {
                    intent = AdvancedFormActivity.createOpenFormIntent(this, localId, FormHost.FormMode.VIEW);
                } else {
                    intent = new Intent(this, FormActivity.class);
                    intent.putExtra("_id", localId);
                    intent.putExtra("form_spec_id", formSpecId);
                }
                startActivity(intent);
                return;
            }
            Toast.makeText(getApplicationContext(), "No active internet connection found. Please make sure you are connected to network.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forms_search_results);
        EffortApplication.setCurrentActivityName(null);
        this.context = this;
        this.progressSpinner = findViewById(R.id.progress_spinner);
        // The spinner stays visible until the fetch task's onPostExecute hides it.
        showProgress();
        this.dateFormat = AppUtils.getDateFormat(getApplicationContext());
        this.formRepository = in.dorsanex.effortplus.y3.FormRepository.getInstance(getApplicationContext());
        this.formSpecStore = in.dorsanex.effortplus.y3.FormSpecRepository.getInstance(getApplicationContext());
        this.appSettings = PreferenceStore.getInstance(getApplicationContext());
        this.formSingularLabel = this.appSettings.getString("label_form_singular", "Form");
        this.formPluralLabel = this.appSettings.getString("label_form_plural", "Forms");
        this.emptyView = findViewById(16908292);
        TextView textView = this.emptyView;
        textView.setText("No " + this.formPluralLabel.toLowerCase() + ".");
        this.searchCriteriaView = findViewById(R.id.searchCriteriaTV);
        // A missing spec id falls back to 0, and a missing search type to 1, the created-between
        // search.
        this.formSpecId = getIntent().getLongExtra("form_spec_id", 0);
        this.searchType = getIntent().getIntExtra("search_type", 1);
        this.fromDate = (Date) getIntent().getSerializableExtra("form_time_xsd");
        this.toDate = (Date) getIntent().getSerializableExtra("to_time_xsd");
        this.fromDateText = DateUtils2.toIsoString(this.fromDate);
        this.toDateText = DateUtils2.toIsoString(this.toDate);
        this.filteringCriterias = (ArrayList) getIntent().getSerializableExtra("filteringCriterias");
        String str = "";
        if (this.searchType == 1) {
            str = "Created between " + this.dateFormat.format(this.fromDate) + " and " + this.dateFormat.format(this.toDate);
        } else if (this.searchType == 2) {
            str = "Modified between " + this.dateFormat.format(this.fromDate) + " and " + this.dateFormat.format(this.toDate);
        } else if (this.searchType == 3) {
            Bundle fieldsBundle = getIntent().getBundleExtra("fields");
            // Type 3 needs the field values here, because both the request body and the local id
            // filter are built from them.
            this.fieldValues = (ArrayList)fieldsBundle.getSerializable("fields");
            String criteria = getIntent().getStringExtra("search_criteria");
            str = criteria;
        }
        this.searchCriteriaView.setText(str);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        AppUtils.styleActionBar(supportActionBar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setTitle(this.formSingularLabel + " search results");
        supportActionBar.setSubtitle(this.formSpecStore.getFormSpecTitle(this.formSpecId));
        this.recyclerView = findViewById(R.id.recycler_view);
        // The adapter exists before the loader is started, so loader results always have somewhere
        // to go.
        this.adapter = new FormsAdapter();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);
        getSupportLoaderManager().initLoader(0, null, this);
        new FetchSearchFormsTask(this.fromDateText, this.toDateText, this.searchType).execute(new String[0]);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String filterClause;
        StringBuilder sb;
        TextView textView = this.emptyView;
        // Until results arrive, the empty view shows the loading text instead of the "No forms."
        // text.
        textView.setText(getResources().getString(R.string.empty_view_text_before_loading_content));
        if (id != 0) {
            return null;
        }
        String fromDate = DateUtils2.formatDateTime(this.fromDate);
        String toDate = DateUtils2.formatDateTime(this.toDate);
        String filterClause2 = "";
        CursorLoader c = null;
        // Pick mode never offers drafts; when the filtering criteria yield ids, it is also limited
        // to those ids.
        if ("pick".equalsIgnoreCase(getIntent().getAction())) {
            String formIds = this.formRepository.getMatchingFormIds(this.filteringCriterias, null);
            filterClause = " AND (draft IS NULL OR draft = 'false') ";
            if (!TextUtils.isEmpty(formIds)) {
                filterClause = filterClause + " AND _id IN (" + formIds + ")";
            }
        } else {
            filterClause = "";
        }
        // Type 0 yields no loader, so the list stays empty.
        if (this.searchType == 0) {
            return null;
        }
        if (this.searchType == 3) {
            String idsString = TextUtils.join(",", this.formRepository.getFormIds(fieldValues));
            String uniqueId = this.formSpecStore.getUniqueId(Long.valueOf(this.formSpecId));
            sb = new StringBuilder();
            sb.append("form_spec_unique_id = '");
            sb.append(uniqueId);
            sb.append("' AND ");
            if (this.searchType == 3) {
                // filterClause is empty or starts with " AND ", so it can be appended straight
                // after the id list, e.g. "_id IN (4,7) AND (draft IS NULL OR draft = 'false') ".
                filterClause2 = "_id IN ("+ idsString + ")" + filterClause;
            }

            sb.append(filterClause2);
            String queryParams = sb.toString();
            c = new CursorLoader(getApplicationContext(), EffortProvider.Forms.CONTENT_URI, EffortProvider.Forms.PROJECTION_LIGHT, queryParams, null, "remote_creation_time");
            return c;
        } else {
            // Types 1 and 2 use an inclusive range on creation or modification time. Temporary
            // forms are excluded in both.
            StringBuilder sb2 = new StringBuilder();
            sb2.append("(forms.temporary = 'false' AND remote_creation_time >= '");
            sb2.append(fromDate);
            sb2.append("' AND ");
            sb2.append("remote_creation_time");
            sb2.append(" <= '");
            sb2.append(toDate);
            sb2.append("')");
            sb2.append(filterClause);
            String withinLocallyCreated = sb2.toString();

            StringBuilder sb3 = new StringBuilder();
            sb3.append("(forms.temporary = 'false' AND remote_modification_time >= '");
            sb3.append(fromDate);
            sb3.append("' AND ");
            sb3.append("remote_modification_time");
            sb3.append(" <= '");
            sb3.append(toDate);
            sb3.append("')");
            sb3.append(filterClause);
            String withinRemotelyModified = sb3.toString();

            String uniqueId2 = this.formSpecStore.getUniqueId(Long.valueOf(this.formSpecId));
            sb = new StringBuilder();
            sb.append("form_spec_unique_id = '");
            sb.append(uniqueId2);
            sb.append("' AND ");
            // Only type 1 filters on creation time; any other type filters on modification time.
            sb.append(this.searchType != 1 ? withinRemotelyModified : withinLocallyCreated);
            String queryParams2 = sb.toString();
            // Results are always ordered by remote creation time, even for a modification-time
            // search.
            c = new CursorLoader(getApplicationContext(), EffortProvider.Forms.CONTENT_URI, EffortProvider.Forms.PROJECTION_LIGHT, queryParams2, null, "remote_creation_time");
            return c;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forms_search_criteria, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EffortApplication.activityPaused(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        EffortApplication.activityResumed();
        AppUtils.refreshBackgroundServices(this.context);
        // Temporary forms are cleared before the reload, so the list reflects what remains after
        // the cleanup.
        this.formRepository.clearTemporaryForms();
        getSupportLoaderManager().restartLoader(0, null, this);
    }
}
