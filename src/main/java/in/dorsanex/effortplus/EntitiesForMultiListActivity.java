/*
 * Shows one entity spec's entities as a multiple-choice list, ticks those whose local id appears
 * in the ids extra, and on Done returns the ids of all ticked rows. The ListView's own checked
 * state is the only record of ticks. Ids are matched to rows through the adapter's item ids, which
 * are the cursor's _id values. The cursor is queried once in onCreate and closed in onDestroy.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.db.EntitiesDb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Several entities of an entity spec picked at once (multi-entity fields, request code 9): extra
 * "_id" is the spec's local id and "ids" the entities already picked (local ids as text). Done
 * returns the ticked ones as "localEntityIds" (local ids as text).
 */
public class EntitiesForMultiListActivity extends BaseActivity {

    private ListView listView;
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

        EntitiesDb entitiesDb = EntitiesDb.getInstance(getApplicationContext());
        long entitySpecId = getIntent().getLongExtra("_id", 0L);
        actionBar.setTitle(entitiesDb.getEntitySpecName(entitySpecId));

        listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // Multiple choice mode must be set for setItemChecked and getCheckedItemIds to track
        // several rows.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                entitiesDb.getEntitiesCursor(entitySpecId, null), new String[] { "name" },
                new int[] { android.R.id.text1 }, 0);
        listView.setAdapter(adapter);

        // This runs only on the first start. After recreation the ListView restores its own
        // checked rows, and applying the extra again would undo the user's changes.
        if (savedInstanceState == null) {
            Set<String> picked = new HashSet<String>();
            String[] ids = getIntent().getStringArrayExtra("ids");
            if (ids != null) {
                for (String id : ids) {
                    if (id != null) {
                        // Values are trimmed, so " 12" matches row id 12. The comparison is on
                        // text, so "012" would not match.
                        picked.add(id.trim());
                    }
                }
            }
            for (int i = 0; i < adapter.getCount(); i++) {
                // adapter.getItemId is the row's _id, turned into text to compare with the picked
                // set.
                if (picked.contains(String.valueOf(adapter.getItemId(i)))) {
                    listView.setItemChecked(i, true);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multi_pick_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up finishes without a result, so the caller gets RESULT_CANCELED.
            finish();
            return true;
        } else if (id == R.id.multiPickDone) {
            ArrayList<String> localEntityIds = new ArrayList<String>();
            // getCheckedItemIds works because a CursorAdapter reports stable ids. The ids come in
            // the order the list keeps them, not the order they were ticked.
            for (long checkedId : listView.getCheckedItemIds()) {
                localEntityIds.add(String.valueOf(checkedId));
            }
            Intent data = new Intent();
            // An empty list is sent with RESULT_OK when nothing is ticked.
            data.putStringArrayListExtra("localEntityIds", localEntityIds);
            setResult(RESULT_OK, data);
            finish();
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
        // changeCursor(null) closes the entities cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
