/*
 * onCreate picks the day from the extra, queries that day's work records between its start and
 * end, and hands the cursor to a two-line list. The view binder formats each row from three
 * columns. The adapter holds the cursor from changeCursor on, and onDestroy releases it.
 */
package in.dorsanex.effortplus;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.RecordRepository;

import java.util.Date;

/**
 * The user's sign-ins (start of work) of today, or of yesterday with extra
 * showYesterdaySignInsExtra (the home dashboard's sign-in counts): when work started and
 * stopped, and the reason given.
 */
public class StartWorksActivity extends BaseActivity {

    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_works);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Defaults to false, so an intent without the extra shows today.
        boolean yesterday = getIntent().getBooleanExtra("showYesterdaySignInsExtra", false);
        getSupportActionBar().setTitle(yesterday ? R.string.start_works_yesterday : R.string.start_works_today);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.recordsListView);
        TextView emptyView = findViewById(android.R.id.empty);
        emptyView.setText(R.string.start_works_empty);
        listView.setEmptyView(emptyView);
        // The from and to columns only tell the adapter which two views to bind; the binder below
        // writes their text itself.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] { "start_time", "stop_time" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The binder is called once for each of the two views in a row, and each call
                // reads all three columns before choosing the text it needs.
                String start = formatTime(cursor.getString(cursor.getColumnIndexOrThrow("start_time")));
                String stop = formatTime(cursor.getString(cursor.getColumnIndexOrThrow("stop_time")));
                String reason = cursor.getString(cursor.getColumnIndexOrThrow("reason"));
                if (view.getId() == android.R.id.text1) {
                    ((TextView) view).setText("Signed in " + start);
                } else {
                    // An empty stop time means the session is still open. For example, a null stop
                    // and the reason "Site visit" give the still-working text followed by "  ·
                    // Site visit".
                    String text = TextUtils.isEmpty(stop) ? getString(R.string.start_works_still_working) : "Signed out " + stop;
                    ((TextView) view).setText(TextUtils.isEmpty(reason) ? text : text + "  ·  " + reason);
                }
                // Returning true tells the adapter the view is already bound, so it does not set
                // the column value itself.
                return true;
            }
        });
        listView.setAdapter(adapter);
        // 0 selects today and 1 yesterday, as the day offset passed to getDayStart and getDayEnd.
        int daysAgo = yesterday ? 1 : 0;
        adapter.changeCursor(RecordRepository.getInstance(getApplicationContext())
                .getWorkRecordsCursor(DateUtils2.getDayStart(daysAgo), DateUtils2.getDayEnd(daysAgo)));
    }

    private String formatTime(String storedTime) {
        Date time = DateUtils2.parseDateTime(storedTime);
        // When parseDateTime gives null, the time shows as empty text, which the binder reads as
        // no time.
        return time == null ? "" : AppUtils.getDateTimeFormat(this).format(time);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the previous cursor, so the query's cursor is closed along with the
        // screen.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
