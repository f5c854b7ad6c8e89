/*
 * Robolectric tests that drive the customer list, customer and contacts screens, then check both
 * the local database (through CustomerRepository and FormRepository) and the records the server
 * replacement holds in its store. Every test calls syncDown before building a screen, so it works
 * on the server's customers, such as remote id 901. A save goes through the screen's save menu
 * item, and idleUntil waits for the screen to finish before the server's store is read. One test
 * holds the server's store on a second thread to make an edit while an upload waits, and PhoneBook
 * serves as the phone's contacts.
 */
package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.ContactsActivity;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.FormRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 51 and 52: import customers from contacts, add or edit a customer. */
public class CustomerEditTest extends CustomersAppTest {

    @Test
    public void newCustomerFromTheListIsSavedAndSyncedToTheServer() throws Exception {
        syncDown();
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        // The add button reads "Add" by a mark of its own, not the search's.
        ExtendedFloatingActionButton fab = list.findViewById(R.id.customersFab);
        assertEquals("Add", fab.getText().toString());
        assertEquals(R.drawable.ic_customer_add, shadowOf(fab.getIcon()).getCreatedFromResId());
        // The click starts CustomerActivity; getNextStartedActivity pops that intent so the same
        // intent can be replayed through Robolectric.
        fab.performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(CustomerActivity.class.getName(), add.getComponent().getClassName());

        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class, add).setup().get();
        // Lets work the screen posted during setup run before its fields are filled in.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("Blue Bell Clinic");
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText("5550109005");
        ((EditText) activity.findViewById(R.id.cityEditText)).setText("Mysuru");
        ((EditText) activity.findViewById(R.id.pinCodeEditText)).setText("570001");
        Spinner country = activity.findViewById(R.id.countrySpinner);
        // India's position depends on the list's order, so it is found by label; if the label
        // appeared twice, the later match would be selected.
        for (int i = 0; i < country.getCount(); i++) {
            if ("India".equals(country.getItemAtPosition(i))) {
                country.setSelection(i);
            }
        }
        shadowOf(activity).clickMenuItem(R.id.saveCustomer);
        // idleUntil polls at most 500 rounds of 20 ms, so a save that never finishes fails here
        // after about ten seconds.
        assertTrue(idleUntil(activity::isFinishing));

        JSONObject uploaded = null;
        // The new customer's server id is only known after upload, so the store is searched by
        // name; the last match wins.
        for (JSONObject customer : server.getStore().records("customers")) {
            if ("Blue Bell Clinic".equals(customer.optString("name"))) {
                uploaded = customer;
            }
        }
        assertNotNull(uploaded);
        assertEquals("Mysuru", uploaded.optString("city"));
        CustomerRepository customers = CustomerRepository.getInstance(app);
        // Maps the server's id back to the local row, which only works if the upload's answer
        // stored the remote id locally.
        Customer saved = customers.getCustomer(customers.getLocalIdByRemoteId(uploaded.getLong("id")));
        assertEquals("570001", saved.getPinCode());
        assertNotNull(saved.getFormRecordId());
        // Its form (the customer form spec's record) went up with it, tied to it by the server's id.
        long formId = uploaded.getLong("formId");
        // getRemoteId gives a Long; longValue is needed because assertEquals(long, Long) would be
        // ambiguous between the long and Object overloads.
        assertEquals(formId, FormRepository.getInstance(app).getRemoteId(saved.getFormRecordId()).longValue());
        assertEquals(251, serverRecord("forms", "formId", String.valueOf(formId)).getLong("formSpecId"));
    }

    @Test
    public void editedCustomerIsUploadedOverTheServersRecord() throws Exception {
        syncDown();
        Long sunrise = CustomerRepository.getInstance(app).getLocalIdByRemoteId(901L);
        // The screen is opened on the local id as "_id", found above from the server's id 901.
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class,
                new Intent().putExtra("_id", sunrise).putExtra("myParentActivity", "CustomersActivity")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Switches the screen to editing through its menu; idling lets the click's posted work run
        // before the phone field is read.
        shadowOf(activity).clickMenuItem(R.id.editCustomer);
        shadowOf(Looper.getMainLooper()).idle();
        EditText phone = activity.findViewById(R.id.phoneEditText);
        // The phone shown is the one the sync brought down for this customer.
        assertEquals("5550109001", phone.getText().toString());
        phone.setText("5550109999");
        shadowOf(activity).clickMenuItem(R.id.saveCustomer);
        assertTrue(idleUntil(activity::isFinishing));

        JSONObject uploaded = null;
        for (JSONObject customer : server.getStore().records("customers")) {
            if (customer.getLong("id") == 901L) {
                uploaded = customer;
            }
        }
        assertEquals("5550109999", uploaded.optString("phone"));
        // The name was not edited, so finding it unchanged shows the upload kept the record's
        // other fields.
        assertEquals("Sunrise Hospital", uploaded.optString("name"));
        // Once its upload is answered, the edited row is no longer pending.
        assertFalse(CustomerRepository.getInstance(app).isSyncPending(sunrise));
    }

    @Test
    public void customerEditedWhileItsUploadIsUnderWayStaysDirty() throws Exception {
        syncDown();
        CustomerRepository customers = CustomerRepository.getInstance(app);
        Customer sunrise = customers.getCustomer(customer(901L));
        sunrise.setPhone("5550109111");
        sunrise.setDirty(Boolean.TRUE);
        // Marked dirty, so the sync started below collects this first edit for upload.
        customers.save(sunrise, null);
        // The server answers nothing while another thread holds its store; that thread starts the
        // sync and, once the sync's request waits at the store (upload collected), edits again.
        Thread editor = new Thread(() -> {
            synchronized (server.getStore()) {
                AppUtils.startSync(app, false, true, "test");
                // Busy-waits until some thread is BLOCKED with a ServerStore frame on top, i.e.
                // the sync's request waiting on the store this thread holds; if none ever appears,
                // the main thread's idleUntil gives up after ten seconds and the test fails.
                while (Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                        && t.getValue().length > 0 && t.getValue()[0].getClassName().endsWith("ServerStore"))) {
                    Thread.onSpinWait();
                }
                sunrise.setPhone("5550109222");
                // This save lands after the upload was collected but before the server answers;
                // leaving the synchronized block then lets the answer through.
                customers.save(sunrise, null);
            }
        });
        editor.start();
        assertTrue(idleUntil(() -> received(SyncService.ACTION_SYNC_DONE) != null));
        assertNull(received(SyncService.ACTION_SYNC_DONE).getStringExtra("description"));
        // The answer to the first upload must not clear the later edit: the row keeps the second
        // phone and stays dirty.
        assertEquals("phone=5550109222, dirty=true", rows("SELECT phone, dirty FROM customers WHERE remote_id = 901").get(0));
        // The next sync uploads the still-dirty row, so only now does the server hold the second
        // phone.
        syncDown();
        assertEquals("5550109222", serverRecord("customers", "id", "901").optString("phone"));
    }

    @Test
    public void editsTypedBeforeTheScreenPausesAreKept() throws Exception {
        syncDown();
        Long sunrise = CustomerRepository.getInstance(app).getLocalIdByRemoteId(901L);
        ActivityController<CustomerActivity> screen = Robolectric.buildActivity(CustomerActivity.class,
                new Intent().putExtra("_id", sunrise).putExtra("myParentActivity", "CustomersActivity")).setup();
        CustomerActivity activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.editCustomer);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.cityEditText)).setText("Mysuru");
        // Pausing and resuming the screen can make it load again; text typed before the pause must
        // survive that.
        screen.pause().resume();
        // Reading the field before the loaders finish could miss a reload that overwrites it.
        assertTrue(idleUntil(() -> !activity.getSupportLoaderManager().hasRunningLoaders()));
        assertEquals("Mysuru", ((EditText) activity.findViewById(R.id.cityEditText)).getText().toString());
    }

    /** Saves the customer and checks the toast that turns it away. */
    private static void saveShows(CustomerActivity activity, String toast) {
        shadowOf(activity).clickMenuItem(R.id.saveCustomer);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest toast is read, so consecutive checks use different messages to avoid
        // passing on a stale toast.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customerBreakingTheFieldRulesIsNotSaved() throws Exception {
        syncDown();
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // With every field blank, the missing name is the first rule reported.
        saveShows(activity, "Customer name must be specified.");

        ((EditText) activity.findViewById(R.id.nameEditText)).setText("Blue Bell Clinic");
        ((EditText) activity.findViewById(R.id.pcEmailEditText)).setText("reception@bluebell");
        saveShows(activity, "Primary contact's email is invalid.");

        ((EditText) activity.findViewById(R.id.pcEmailEditText)).setText("reception@bluebell.example");
        ((EditText) activity.findViewById(R.id.pinCodeEditText)).setText("57001");
        Spinner country = activity.findViewById(R.id.countrySpinner);
        for (int i = 0; i < country.getCount(); i++) {
            if ("India".equals(country.getItemAtPosition(i))) {
                country.setSelection(i);
            }
        }
        // With India selected, the five-digit "57001" is refused, while "570001" passes.
        saveShows(activity, "Pin code must be a 6-digit number.");

        // The server's customer field settings: the phone is required, the name unique.
        ((EditText) activity.findViewById(R.id.pinCodeEditText)).setText("570001");
        // The server's field settings are only reached once the local checks above pass.
        saveShows(activity, "Phone number is required");
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText("5550109005");
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("Sunrise Hospital");
        shadowOf(activity).clickMenuItem(R.id.saveCustomer);
        // Unlike the checks above, this toast comes after background work, so it is polled rather
        // than read after one idle.
        assertTrue(idleUntil(() -> "Name already exists".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());
        assertNull(CustomerRepository.getInstance(app).getCustomerName(3L));
    }

    /** The phone's contacts: two people with a number. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {1L, "Anil Mehta", "5550107001"});
            cursor.addRow(new Object[] {2L, "Deepa Nair", "5550107002"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are refused: insert returns null and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreImportedOneCustomerAfterAnother() throws Exception {
        syncDown();
        // Queries on the contacts authority now reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.addContact);
        String[] asked = shadowOf(list).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CONTACTS, asked[0]);
        // Pops whatever the click may have started, so the null check after the refusal sees only
        // what the refusal starts.
        shadowOf(list).getNextStartedActivity();
        // Refused: nothing opens.
        list.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("App requires contacts permission to import contacts", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // Granted before the result is sent, since the screen may check the permission again
        // before opening the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        list.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent contacts = shadowOf(list).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, contacts).setup().get();
        ListView people = picker.findViewById(R.id.list);
        assertEquals(2, people.getCount());
        people.setItemChecked(0, true);
        people.setItemChecked(1, true);
        shadowOf(picker).clickMenuItem(R.id.multiPickDone);

        Intent next = shadowOf(picker).getNextStartedActivity();
        // Each saved CustomerActivity starts the next one with the next picked contact; after the
        // last one, nothing is started, which the null check below confirms.
        for (String name : new String[] {"Anil Mehta", "Deepa Nair"}) {
            CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, ((EditText) activity.findViewById(R.id.nameEditText)).getText().toString());
            shadowOf(activity).clickMenuItem(R.id.saveCustomer);
            assertTrue(idleUntil(activity::isFinishing));
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNull(next);
        int uploaded = 0;
        for (JSONObject customer : server.getStore().records("customers")) {
            // Both imported numbers share the prefix "555010700", so exactly two server records
            // must match.
            if (customer.optString("phone").startsWith("555010700")) {
                uploaded++;
            }
        }
        assertEquals(2, uploaded);
    }
}
