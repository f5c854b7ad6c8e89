/*
 * Lists the entities of one custom entity spec from CustomEntityDao cursors filtered by the search
 * text. The cursor is replaced on every text change and on every resume, so entities changed in
 * CustomEntityActivity appear on return. In pick mode a tap and "pick none" both end through
 * returnCustomEntity, which sets RESULT_OK with the chosen id, 0 meaning none.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.model.CustomType;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomEntityStore;

/**
 * The custom entities of a custom entity spec (extra "customEntitySpecId"), searchable by name,
 * each with its identifiers. With action "pick" or "customEntityInCustomEntity" (custom entity
 * fields, request code 35) a tap returns the entity as "localCustomEntityId" and "pick none"
 * returns 0; otherwise a tap opens CustomEntityActivity.
 */
public class CustomEntitiesActivity extends BaseActivity {

    private CustomEntityDao customEntityDao;
    /**
     * 0 when the extra is missing; the DAO and store are queried with it as given.
     */
    private long customEntitySpecId;
    /**
     * Fixed once from the intent action; it decides both the tap and whether "pick none" is shown.
     */
    private boolean pick;
    private SimpleCursorAdapter adapter;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        customEntityDao = CustomEntityDao.getInstance(getApplicationContext());
        customEntitySpecId = getIntent().getLongExtra("customEntitySpecId", 0L);
        String action = getIntent().getAction();
        pick = "pick".equals(action) || "customEntityInCustomEntity".equals(action);
        // When the spec is not found the title is left as the default.
        CustomType customType = CustomEntityStore.getInstance(getApplicationContext()).getCustomType(customEntitySpecId);
        if (customType != null) {
            actionBar.setTitle(customType.getName());
        }

        ListView listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The adapter starts with no cursor; onResume, which follows onCreate, runs the first
        // query.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] { "name", "identifiers" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id is the row's _id, which a cursor adapter reads from the cursor, so it is the
                // entity's local id.
                if (pick) {
                    returnCustomEntity(id);
                } else {
                    startActivity(CustomEntityActivity.createIntent(CustomEntitiesActivity.this, id,
                            customEntitySpecId, null));
                }
            }
        });

        searchText = findViewById(R.id.listSearchText);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke runs a new query, and changeCursor closes the cursor it replaces.
                adapter.changeCursor(customEntityDao.getCustomEntitiesCursor(customEntitySpecId, s.toString()));
            }
        });
    }

    /**
     * Callers read "localCustomEntityId"; 0 means no entity was chosen.
     */
    private void returnCustomEntity(long localCustomEntityId) {
        Intent data = new Intent();
        data.putExtra("localCustomEntityId", localCustomEntityId);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.entities, menu);
        // "Pick none" is only offered when a result is expected; the other two entries do not
        // apply to this list.
        menu.findItem(R.id.pickNone).setVisible(pick);
        menu.findItem(R.id.action_advanced_search).setVisible(false);
        menu.findItem(R.id.filterByEmployee).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.pickNone) {
            returnCustomEntity(0L);
            return true;
        } else if (id == R.id.action_search) {
            // Hiding the box does not clear its text, so the last filter stays in force.
            searchText.setVisibility(searchText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
        // Re-queries with the current search text, so a filter typed before leaving still applies
        // on return.
        adapter.changeCursor(customEntityDao.getCustomEntitiesCursor(customEntitySpecId, searchText.getText().toString()));
    }

    @Override
    protected void onPause() {
        EffortApplication.activityPaused(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the last cursor; the adapter is always set by this point since onCreate never
        // ends early.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
