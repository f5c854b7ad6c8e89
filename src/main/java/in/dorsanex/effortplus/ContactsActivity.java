/*
 * Lists every phone-number row of the contacts provider, so a contact with several numbers appears
 * once per number. The adapter owns the query's cursor, and ticks live in the ListView's checked
 * positions until Done. importContacts reads the ticked rows by position into PhoneContact objects
 * and hands them all to CustomerActivity in one intent, then closes this screen. onDestroy
 * releases the cursor, but only if the query got that far.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import in.dorsanex.effortplus.model.PhoneContact;

import java.util.ArrayList;

/**
 * The phone's contacts with a phone number (Android's ContactsContract), to import as customers
 * (CustomersActivity's "add contact", after READ_CONTACTS was granted). Done opens CustomerActivity
 * for the first ticked contact; it chains through the rest ("fromContact", "selectedContact",
 * "contactsCount") and syncs after the last.
 */
public class ContactsActivity extends BaseActivity {

    /**
     * The binder and importContacts read by position, so the order matters: index 1 is the name, 2
     * the number.
     */
    private static final String[] PROJECTION = { ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };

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
        actionBar.setTitle(R.string.sc_contacts_title);

        Cursor cursor;
        try {
            // COLLATE NOCASE sorts names without regard to case, so "alice" comes before "Bob".
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE");
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.sc_contacts_permission_needed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // Multiple choice keeps a tick per position, which importContacts reads back.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_multiple_choice, cursor,
                new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, new int[] { android.R.id.text1 }, 0);
        // each row reads "name  number"
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor row, int columnIndex) {
                ((TextView) view).setText(row.getString(1) + "  " + row.getString(2));
                return true;
            }
        });
        listView.setAdapter(adapter);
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
            finish();
            return true;
        } else if (id == R.id.multiPickDone) {
            importContacts();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void importContacts() {
        ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();
        // Rows not ticked may be missing or false here, so each adapter position is tested;
        // ticking rows 0 and 3 of five gives two contacts in list order.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checked.get(i)) {
                // getItem returns the shared cursor moved to that row, so its values are copied
                // into a PhoneContact right away.
                Cursor row = (Cursor) adapter.getItem(i);
                contacts.add(new PhoneContact(row.getString(1), row.getString(2)));
            }
        }
        // With nothing ticked the screen stays open so the user can pick.
        if (contacts.isEmpty()) {
            Toast.makeText(this, R.string.sc_contacts_none_picked, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, CustomerActivity.class);
        intent.putExtra("fromContact", true);
        // The whole list goes as one serializable extra, and CustomerActivity walks it from there.
        intent.putExtra("selectedContact", contacts);
        // The count starts at 0 for the first contact of the chain.
        intent.putExtra("contactsCount", 0);
        startActivity(intent);
        // Finishing here means leaving CustomerActivity does not come back to this list.
        finish();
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
        // The adapter is null when the query failed in onCreate; otherwise changeCursor(null)
        // closes the contacts cursor.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
