/*
 * Shows one day's check-ins from CheckInDao in a two-line list, choosing today or yesterday once
 * in onCreate. A custom ViewBinder builds the second line from the check-in and check-out times,
 * and the adapter holds the only open cursor from the end of onCreate until onDestroy swaps in
 * null. Taps read the row's for_id from that cursor and open the customer by class name.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.CheckInDao;

import java.util.Date;

/**
 * The customer check-ins of today, or of yesterday with extra showYesterdayCheckInsExtra (the home
 * dashboard's check-in counts): customer, check-in and check-out time; a tap opens the customer.
 */
public class CheckInsActivity extends BaseActivity {

    /**
     * Starts without a cursor; it gets the day's check-ins as the last step of onCreate.
     */
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_ins);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A missing extra defaults to false, so a plain intent shows today.
        boolean yesterday = getIntent().getBooleanExtra("showYesterdayCheckInsExtra", false);
        getSupportActionBar().setTitle(yesterday ? R.string.check_ins_yesterday : R.string.check_ins_today);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.recordsListView);
        TextView emptyView = findViewById(android.R.id.empty);
        emptyView.setText(R.string.check_ins_empty);
        listView.setEmptyView(emptyView);
        // text1 gets customer_name through the default binding; text2 is mapped to check_in_time
        // but filled by the binder below.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] { "customer_name", "check_in_time" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only text2 is handled here; returning false for text1 lets the adapter write the
                // customer name itself.
                if (view.getId() == android.R.id.text2) {
                    String in = formatTime(cursor.getString(cursor.getColumnIndexOrThrow("check_in_time")));
                    // getColumnIndexOrThrow throws if the cursor lacks check_out_time, so the DAO
                    // query must return that column.
                    String out = formatTime(cursor.getString(cursor.getColumnIndexOrThrow("check_out_time")));
                    ((TextView) view).setText("In " + in + (TextUtils.isEmpty(out) ? "" : "  ·  Out " + out));
                    return true;
                }
                return false;
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                int index = cursor.getColumnIndexOrThrow("for_id");
                // A check-in without a customer id has nothing to open, so the tap is ignored.
                if (cursor.isNull(index)) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClassName(CheckInsActivity.this, "in.dorsanex.effortplus.CustomerActivity");
                // The for_id value is sent as the customer's "_id".
                intent.putExtra("_id", cursor.getLong(index));
                startActivity(intent);
            }
        });
        // 0 selects today and 1 yesterday; the query covers that day from its start to its end.
        int daysAgo = yesterday ? 1 : 0;
        adapter.changeCursor(CheckInDao.getInstance(getApplicationContext())
                .getCheckInsCursor(DateUtils2.getDayStart(daysAgo), DateUtils2.getDayEnd(daysAgo)));
    }

    /**
     * An unparseable time comes back as "", which also drops the Out part of the row.
     */
    private String formatTime(String storedTime) {
        Date time = DateUtils2.parseDateTime(storedTime);
        return time == null ? "" : AppUtils.getTimeFormat(this).format(time);
    }

    @Override
    protected void onDestroy() {
        // changeCursor closes the cursor it replaces, so the open query is released here.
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
