/*
 * Drives the customer search service directly and checks what it broadcasts and what it stores.
 * Each test syncs the phone and registers for the done broadcast. The search helper then runs one
 * start of the service and returns its done intent, whose "error" extra tells success from
 * failure.
 */
package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import in.dorsanex.effortplus.CustomEntitySearchService;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.y3.CustomerRepository;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 56: the customer search service asks the server and stores what it finds. */
public class CustomerSearchServiceTest extends CustomersAppTest {

    private static final String SEARCH_DONE = "in.dorsanex.effortplus.SEARCH_DONE";

    /** Starts the service with the intent, as Android runs an IntentService, until it reports. */
    private Intent search(Intent intent) throws Exception {
        // Clearing comes first because received returns the latest matching broadcast; without it,
        // the second search in a test could return the first search's done intent.
        broadcasts.clear();
        Robolectric.buildService(CustomEntitySearchService.class, intent).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> received(SEARCH_DONE) != null));
        return received(SEARCH_DONE);
    }

    @Test
    public void textAndExampleSearchesStoreTheServersCustomers() throws Exception {
        syncDown();
        listen(SEARCH_DONE);
        CustomerRepository customers = CustomerRepository.getInstance(app);
        // Customer 903 is absent before the search, so finding it afterwards shows the search
        // stored it.
        assertNull(customers.getLocalIdByRemoteId(903L));

        Intent done = search(new Intent().putExtra("type", "query").putExtra("query", "textiles"));
        assertNull(done.getStringExtra("error"));
        Customer metro = customers.getCustomer(customers.getLocalIdByRemoteId(903L));
        assertEquals("Metro Textiles", metro.getName());
        assertEquals("Peenya", metro.getArea());
        assertFalse(metro.getPartial());

        Customer example = new Customer();
        example.setCity("Bengaluru");
        example.setCustomerTypeId(3);
        // The object search sends an example Customer with only city and type id set, plus form
        // spec 0; the 904 lookup below shows its matches are stored.
        done = search(new Intent().putExtra("type", "object").putExtra("query", example).putExtra("formSpecId", 0L));
        assertNull(done.getStringExtra("error"));
        assertEquals("Lakeview School", customers.getCustomerName(customers.getLocalIdByRemoteId(904L)));
    }

    @Test
    public void emptyQueryOrNoServerEndsTheSearchWithoutCustomers() throws Exception {
        syncDown();
        listen(SEARCH_DONE);
        Intent done = search(new Intent().putExtra("type", "query").putExtra("query", ""));
        assertNull(done.getStringExtra("error"));

        // With the server stopped, the error comes back and 903 stays absent, so a failed search
        // stores nothing.
        server.stop();
        done = search(new Intent().putExtra("type", "query").putExtra("query", "textiles"));
        assertEquals("Network fetch failed.", done.getStringExtra("error"));
        assertNull(CustomerRepository.getInstance(app).getLocalIdByRemoteId(903L));
    }
}
