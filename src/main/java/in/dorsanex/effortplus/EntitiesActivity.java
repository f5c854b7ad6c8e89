/*
 * Lists one entity spec's entities from EntitiesDb through a SimpleCursorAdapter and queries again
 * on every change to the search text. onCreate reads the spec id and whether the action is pick.
 * In pick mode the tap listener and the pick-none item both end through returnEntity, which sets
 * RESULT_OK and finishes; in browse mode a tap starts EntityActivity. The adapter owns its current
 * cursor: each search swaps in a new one and closes the old one, and onDestroy closes the last.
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

import in.dorsanex.effortplus.db.EntitiesDb;

/**
 * The entities of an entity spec (extra "_id", the spec's local id), searchable by name. With
 * action "pick" (form and search screens' entity fields, request code 5) a tap returns the entity
 * as "localEntityId" and "pick none" returns 0; otherwise a tap opens EntityActivity.
 */
public class EntitiesActivity extends BaseActivity {

    private EntitiesDb entitiesDb;
    private long entitySpecId;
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

        entitiesDb = EntitiesDb.getInstance(getApplicationContext());
        // This is 0 when the extra is missing; the title and cursor are then looked up for spec id
        // 0.
        entitySpecId = getIntent().getLongExtra("_id", 0L);
        pick = "pick".equals(getIntent().getAction());
        actionBar.setTitle(entitiesDb.getEntitySpecName(entitySpecId));

        ListView listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // The first cursor is queried with a null search text; later ones use the typed text.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
                entitiesDb.getEntitiesCursor(entitySpecId, null), new String[] { "name" },
                new int[] { android.R.id.text1 }, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (pick) {
                    // id is the row's _id from the cursor and is passed on unchanged as the
                    // entity's local id.
                    returnEntity(id);
                } else {
                    Intent intent = new Intent(EntitiesActivity.this, EntityActivity.class);
                    intent.putExtra("_id", id);
                    startActivity(intent);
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
                // This runs after each edit, deletions included. changeCursor closes the previous
                // cursor, so each keystroke's query replaces the last instead of piling up. The
                // query runs on the UI thread.
                adapter.changeCursor(entitiesDb.getEntitiesCursor(entitySpecId, s.toString()));
            }
        });
    }

    private void returnEntity(long localEntityId) {
        Intent data = new Intent();
        data.putExtra("localEntityId", localEntityId);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.entities, menu);
        // Pick none is shown only in pick mode; the search-related items below are always hidden
        // on this screen.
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
            // 0 is the value this screen returns for no entity.
            returnEntity(0L);
            return true;
        } else if (id == R.id.action_search) {
            // Hiding the search box does not clear its text, so the filtered list stays as it is.
            searchText.setVisibility(searchText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        EffortApplication.activityPaused(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the cursor the adapter still holds.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
