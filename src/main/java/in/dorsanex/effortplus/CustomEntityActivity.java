/*
 * Loads a custom entity by local id and, when found, shows its details in a header and the forms
 * filled for it in a list. loadForms rebuilds two parallel lists on every resume: rows feeds the
 * ArrayAdapter and formIds at the same index gives the form a tap opens. The entity loaded in
 * onCreate is also what saveEntity and continueSave store as changed before requesting a sync and
 * returning RESULT_OK. If the entity is missing the screen shows a toast and closes before any
 * view or adapter is set up.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.model.CustomEntity;
import in.dorsanex.effortplus.provider.EffortProvider;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.FormSpecRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom entity: its name as the title, its identifiers and location, and the forms filled for
 * it (forms.entity_id), which open in AdvancedFormActivity. "Fill form" opens
 * CustomEntityOptionsActivity. Opened by {@link #createIntent} (the day plan, custom entity lists)
 * or with the two fully qualified id extras (FormFragment's custom entity fields).
 */
public class CustomEntityActivity extends BaseActivity {

    /**
     * Keys read only by this screen; createIntent writes them and onCreate reads them.
     */
    private static final String EXTRA_LOCAL_CUSTOM_ENTITY_ID = "in.dorsanex.effortplus.CustomEntityActivity.LocalCustomEntityId";
    private static final String EXTRA_CUSTOM_ENTITY_SPEC_ID = "in.dorsanex.effortplus.CustomEntityActivity.CustomEntitySpecId";

    /**
     * Local row id of the entity; loadForms matches it against forms.entity_id.
     */
    private long localCustomEntityId;
    /**
     * 0 until set from the intent or, failing that, from the entity's own spec.
     */
    private long customEntitySpecId;
    private CustomEntity customEntity;
    /**
     * Kept in step with rows: index i of both lists is the same form, both cleared and refilled
     * together.
     */
    private final List<Long> formIds = new ArrayList<Long>();
    private final List<String> rows = new ArrayList<String>();
    /**
     * Wraps the rows list itself, so refilling rows shows after notifyDataSetChanged.
     */
    private ArrayAdapter<String> adapter;

    /**
     * The screen of a custom entity (local id) of a spec; action, e.g. "view_day_planer" from the
     * day plan, may be null.
     */
    public static Intent createIntent(Context context, long localCustomEntityId, long customEntitySpecId, String action) {
        Intent intent = new Intent(context, CustomEntityActivity.class);
        intent.putExtra(EXTRA_LOCAL_CUSTOM_ENTITY_ID, localCustomEntityId);
        intent.putExtra(EXTRA_CUSTOM_ENTITY_SPEC_ID, customEntitySpecId);
        // A null action leaves the intent with no action.
        intent.setAction(action);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Missing extras give 0, and no entity is found for a local id of 0 unless one has that
        // id.
        localCustomEntityId = getIntent().getLongExtra(EXTRA_LOCAL_CUSTOM_ENTITY_ID, 0L);
        customEntitySpecId = getIntent().getLongExtra(EXTRA_CUSTOM_ENTITY_SPEC_ID, 0L);
        customEntity = CustomEntityDao.getInstance(getApplicationContext()).getCustomEntity(localCustomEntityId);
        if (customEntity == null) {
            Toast.makeText(this, R.string.sc_custom_entity_missing, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // A spec id not passed in falls back to the entity's own; an entity without one leaves 0.
        if (customEntitySpecId == 0L && customEntity.getSpecId() != null) {
            customEntitySpecId = customEntity.getSpecId();
        }
        actionBar.setTitle(customEntity.getName());
        List<String> details = new ArrayList<String>();
        // The header holds up to two lines, identifiers then location; with neither it is shown
        // empty.
        if (!TextUtils.isEmpty(customEntity.getIdentifiers())) {
            details.add(customEntity.getIdentifiers());
        }
        if (!TextUtils.isEmpty(customEntity.getLocation())) {
            details.add(getString(R.string.sc_location_label, customEntity.getLocation()));
        }
        TextView header = findViewById(R.id.listHeader);
        header.setVisibility(View.VISIBLE);
        header.setText(TextUtils.join("\n", details));

        ListView listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's position picks its form id, which works only while formIds and rows
                // stay aligned.
                startActivity(AdvancedFormActivity.createIntent(CustomEntityActivity.this, formIds.get(position),
                        FormHost.FormMode.VIEW, FormHost.FormType.OPEN_CUSTOM_ENTITY_HISTORY_FORM, false));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        // When onCreate closed the screen early, neither the entity nor the adapter exists, so the
        // forms are not loaded.
        if (customEntity != null) {
            loadForms();
        }
    }

    @Override
    protected void onPause() {
        EffortApplication.activityPaused(this);
        super.onPause();
    }

    private void loadForms() {
        // Both lists are emptied first so a reload after returning from a form does not append
        // duplicates.
        formIds.clear();
        rows.clear();
        FormSpecRepository formSpecRepository = FormSpecRepository.getInstance(getApplicationContext());
        // COALESCE takes the server's creation time when present, else the local one; deleted and
        // temporary are text flags, so null or 'false' rows are kept, newest first.
        Cursor cursor = getContentResolver().query(EffortProvider.Forms.CONTENT_URI,
                new String[] { "_id", "form_spec_id", "form_identifier",
                        "COALESCE(remote_creation_time, local_creation_time) AS filled_time" },
                "entity_id = ? AND (deleted IS NULL OR deleted = 'false') AND (temporary IS NULL OR temporary = 'false')",
                new String[] { String.valueOf(localCustomEntityId) }, "filled_time DESC");
        // A null cursor leaves both lists empty, and the list shows its empty view.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Example row: title "Visit", identifier "V-7" and a time give "Visit - V-7"
                    // with the time on a second line; empty parts are skipped.
                    String row = formSpecRepository.getFormSpecTitle(cursor.getLong(1));
                    if (!TextUtils.isEmpty(cursor.getString(2))) {
                        row += " - " + cursor.getString(2);
                    }
                    if (!TextUtils.isEmpty(cursor.getString(3))) {
                        row += "\n" + cursor.getString(3);
                    }
                    formIds.add(cursor.getLong(0));
                    rows.add(row);
                }
            } finally {
                // Closed in finally so a failure while reading does not leave the cursor open.
                cursor.close();
            }
        }
        // Called once after both lists are rebuilt, so the list never sees them half filled.
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the custom entity once its form is valid (FormFragment's save when this screen hosts it).
     */
    public void saveEntity() {
        // Has no checks of its own; it saves at once through continueSave.
        continueSave();
    }

    /**
     * The save after the user accepted FormFragment's warnings: the entity is stored as changed,
     * synced, and the screen closes.
     */
    public void continueSave() {
        // The entity is flagged as changed before saving, so the stored row carries the flag when
        // the sync just below runs.
        customEntity.setDirty(true);
        CustomEntityDao.getInstance(getApplicationContext()).save(customEntity);
        AppUtils.requestSync(getApplicationContext(), "CustomEntityActivity");
        Toast.makeText(this, R.string.sc_saved, Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the screen that started this one that the entity was saved.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_entity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.fillCustomEntityForm) {
            // The fill-form screen gets the spec and local ids under plain keys, unlike the
            // qualified keys createIntent uses.
            Intent intent = new Intent(this, CustomEntityOptionsActivity.class);
            intent.setAction("fillforcustomentity");
            intent.putExtra("customEntitySpecId", customEntitySpecId);
            intent.putExtra("localCustomEntityId", localCustomEntityId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
