/*
 * Exercises the customer list screen after a sync: browsing, text and advanced search, single and
 * multiple picking, the checked-in-only mode and barcode lookup. Submitting a search only starts
 * the search service; runSearchService runs it and returns the request intent, and idleUntil then
 * waits for the list to narrow to one row. The pick modes are chosen by the intent action and
 * report back through the result intent, read from the shadow activity. Screens started for result
 * are played on their own, and their results are handed back with receiveResult.
 */
package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AdvancedCustomerSearchActivity;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 47-50: browse, search and pick customers, advanced search, barcode lookup. */
public class CustomersListTest extends CustomersAppTest {

    private CustomersActivity open(Intent intent) {
        CustomersActivity activity = Robolectric.buildActivity(CustomersActivity.class, intent).setup().get();
        // Idling lets the loading posted during setup finish, so the list holds its rows before
        // any count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.customersRecyclerView);
    }

    @Test
    public void listShowsTheSyncedCustomersAndSearchAsksTheServer() throws Exception {
        syncDown();
        CustomersActivity activity = open(new Intent());
        RecyclerView list = list(activity);
        // The sync brings down two customers, and both are listed before any search.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(row(list, "Sunrise Hospital"));
        assertNotNull(row(list, "Green Leaf Apartments"));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("apartments", true);
        // The extras of the returned start intent are the search request itself: type "query" and
        // the submitted text.
        Intent request = runSearchService();
        assertEquals("query", request.getStringExtra("type"));
        assertEquals("apartments", request.getStringExtra("query"));
        assertNull(received("in.dorsanex.effortplus.SEARCH_DONE").getStringExtra("error"));
        // The server's answer is kept as raw JSON in a preference. The list narrows only after the
        // service reports, so the test waits for exactly one row.
        assertTrue(PreferenceStore.getInstance(app).getString("customer_search_response_json").contains("Green Leaf"));
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 1));
        assertNotNull(row(list, "Green Leaf Apartments"));

        row(list, "Green Leaf Apartments").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CustomersActivity", next.getStringExtra("myParentActivity"));
        // The started customer screen receives the tapped customer's local id under _id, the key
        // CustomerViewTest opens screens with.
        assertEquals("Green Leaf Apartments", CustomerRepository.getInstance(app).getCustomerName(next.getLongExtra("_id", 0)));
    }

    @Test
    public void searchPassesOverFieldCodesItDoesNotKnow() throws Exception {
        syncDown();
        // customerSearchFields holds comma-separated codes. With these set, the list still narrows
        // to the matching row, and no search service is run in this test, so the narrowing comes
        // without a server answer.
        PreferenceStore.getInstance(app).putString("customerSearchFields", "1,5");
        CustomersActivity activity = open(new Intent());
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("apartments", true);
        RecyclerView list = list(activity);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 1));
        assertNotNull(row(list, "Green Leaf Apartments"));
    }

    @Test
    public void checkedInOnlyListIsEmptyUntilTheEmployeeChecksIn() throws Exception {
        syncDown();
        // Check-in is enforced and the checkInOnly extra is set, but no one has checked in after
        // the sync, so the list stays empty and a toast explains why.
        PreferenceStore.getInstance(app).putString("enforceCustomerCheckIn", "true");
        CustomersActivity activity = open(new Intent().putExtra("checkInOnly", true));
        assertEquals("Please check into a Customer first.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void pickReturnsTheTappedCustomerOrNone() throws Exception {
        syncDown();
        Long sunrise = CustomerRepository.getInstance(app).getLocalIdByRemoteId(901L);
        // With the pick action and isParent false, tapping a row ends the screen with RESULT_OK
        // and the customer's local id.
        CustomersActivity activity = open(new Intent("pick").putExtra("isParent", false));
        row(list(activity), "Sunrise Hospital").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(sunrise.longValue(), shadowOf(activity).getResultIntent().getLongExtra("localCustomerId", -1));

        CustomersActivity none = open(new Intent("pick"));
        shadowOf(none).clickMenuItem(R.id.pickNone);
        assertTrue(none.isFinishing());
        // Picking none sets the id to 0 rather than leaving the extra out; the read's default of
        // -1 shows the extra is present.
        assertEquals(0L, shadowOf(none).getResultIntent().getLongExtra("localCustomerId", -1));
    }

    @Test
    public void multiPickReturnsTheTickedAndUntickedCustomers() throws Exception {
        syncDown();
        CustomerRepository customers = CustomerRepository.getInstance(app);
        String sunrise = String.valueOf(customers.getLocalIdByRemoteId(901L));
        String greenLeaf = String.valueOf(customers.getLocalIdByRemoteId(902L));
        // The ids extra pre-ticks customer 901, so the first checkbox click unticks it and leaves
        // nothing ticked.
        CustomersActivity activity = open(new Intent("pick_multi_customers").putExtra("ids", new String[] {sunrise}));
        // Nothing ticked: the pick is refused.
        ((CheckBox) row(list(activity), "Sunrise Hospital").findViewById(R.id.customerCheckBox)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.selectCustomers);
        // With nothing ticked, the select item keeps the screen open and toasts.
        assertFalse(activity.isFinishing());
        assertEquals("Not selected any items", ShadowToast.getTextOfLatestToast());

        ((CheckBox) row(list(activity), "Green Leaf Apartments").findViewById(R.id.customerCheckBox)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.selectCustomers);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        // The result keeps newly ticked ids apart from pre-ticked ids that were unticked; both
        // lists hold local ids as strings.
        assertEquals(java.util.Arrays.asList(greenLeaf), result.getStringArrayListExtra("localCustomerIds"));
        assertEquals(java.util.Arrays.asList(sunrise), result.getStringArrayListExtra("deletedCustomerIds"));
    }

    @Test
    public void advancedSearchFiltersTheListAndAsksTheServer() throws Exception {
        syncDown();
        CustomersActivity activity = open(new Intent());
        shadowOf(activity).clickMenuItem(R.id.action_advanced_search);
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AdvancedCustomerSearchActivity.class.getName(), forResult.intent.getComponent().getClassName());

        // Back without searching: nothing is asked.
        ActivityController<AdvancedCustomerSearchActivity> cancelled =
                Robolectric.buildActivity(AdvancedCustomerSearchActivity.class, forResult.intent).setup();
        // Backing out hands back a null result, and no search service start follows.
        cancelled.get().onBackPressed();
        shadowOf(activity).receiveResult(forResult.intent, shadowOf(cancelled.get()).getResultCode(), null);
        assertNull(shadowOf(app).getNextStartedService());

        AdvancedCustomerSearchActivity search =
                Robolectric.buildActivity(AdvancedCustomerSearchActivity.class, forResult.intent).setup().get();
        LinearLayout fields = search.findViewById(R.id.searchFieldsLayout);
        ((EditText) fields.getChildAt(0)).setText("leaf");
        ((EditText) fields.getChildAt(4)).setText("Bengaluru");
        // Child 0 of the field layout becomes the example Customer's name, as the check below
        // shows, and child 4 takes a city value. The go item finishes the screen with the built
        // result.
        shadowOf(search).clickMenuItem(R.id.customerSearchGo);
        assertTrue(search.isFinishing());
        shadowOf(activity).receiveResult(forResult.intent, shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());

        Intent request = runSearchService();
        // The advanced search reaches the service as an object search whose query extra is a
        // Customer built from the fields.
        assertEquals("object", request.getStringExtra("type"));
        assertEquals("leaf", ((Customer) request.getSerializableExtra("query")).getName());
        assertTrue(PreferenceStore.getInstance(app).getString("customer_search_response_json").contains("Green Leaf"));
        RecyclerView list = list(activity);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 1));
        assertNotNull(row(list, "Green Leaf Apartments"));
    }

    @Test
    public void barcodeScanLooksUpTheCustomerOrOffersTheScanner() throws Exception {
        syncDown();
        PreferenceStore.getInstance(app).putString("enableBarcodeSearchForCustomer", "true");
        CustomersActivity activity = open(new Intent());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        // The scan item appears only once barcode search is enabled and the search view is
        // expanded.
        assertTrue(toolbar.getMenu().findItem(R.id.qr_code_scan).isVisible());

        // No scanner on the phone: the Play Store is offered.
        shadowOf(activity).clickMenuItem(R.id.qr_code_scan);
        // No app resolves the scan intent yet, so the screen offers a dialog whose positive button
        // opens a market search for the scanner package.
        android.app.AlertDialog offer = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        offer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://search?q=pname:com.google.zxing.client.android",
                shadowOf(activity).getNextStartedActivity().getDataString());

        Intent scan = new Intent("com.google.zxing.client.android.SCAN").setPackage("com.google.zxing.client.android");
        android.content.pm.ResolveInfo scanner = new android.content.pm.ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registering a resolve entry for the scan intent makes the scanner appear installed, so
        // the next click starts the scan for result with request code 123.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        shadowOf(activity).clickMenuItem(R.id.qr_code_scan);
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", forResult.intent.getAction());
        assertEquals(123, forResult.requestCode);
        // The scanned value has the same form as the customer id text shown for customer 901, and
        // the list narrows to customer 902's row.
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "C-902"));
        RecyclerView list = list(activity);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 1));
        assertNotNull(row(list, "Green Leaf Apartments"));
    }
}
