/*
 * Looks up one entity's name and field rows in EntitiesDb once in onCreate. It shows the rows,
 * label on the first line and value on the second, through a SimpleCursorAdapter that holds the
 * cursor until onDestroy closes it. When the _id extra is missing, the name and fields are fetched
 * for local id 0.
 */
package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.db.EntitiesDb;

/**
 * An entity (a record of an entity spec that form fields pick): its name as the title and its field
 * values, label over value (extra "_id", the entity's local id).
 */
public class EntityActivity extends BaseActivity {

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        AppUtils.styleActionBar(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        long entityId = getIntent().getLongExtra("_id", 0L);
        EntitiesDb entitiesDb = EntitiesDb.getInstance(getApplicationContext());
        actionBar.setTitle(entitiesDb.getEntityName(entityId));

        ListView listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // SimpleCursorAdapter also needs an _id column in this cursor besides label and value.
        Cursor cursor = entitiesDb.getEntityFieldsCursor(entityId);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] { "label", "value" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        listView.setAdapter(adapter);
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
        // changeCursor(null) closes the fields cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen and returns to whichever screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
