/*
 * Robolectric tests for assigned routes and for customer visit status on a route, run on data
 * loaded by syncDown. AssignedRoutesActivity acts as a picker that returns the tapped route's
 * server id. RoutePlansActivity lists routes with visit counts and drills down to customers. From
 * a customer, a completed form marks the visit, which then syncs up. Other tests call
 * CustomerStatusDao directly. They check one row per route and customer, the dirty query, a stale
 * server update and deletion by route.
 */
package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AssignedRoutesActivity;
import in.dorsanex.effortplus.CustomerActivities;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.RoutePlansActivity;
import in.dorsanex.effortplus.model.CustomerStatus;
import in.dorsanex.effortplus.y3.CustomerStatusDao;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.List;

/** Jobs 63 and 64: pick an assigned route; a customer's visit status on a route. */
public class RoutesTest extends CustomersAppTest {

    @Test
    public void tappedRouteIsReturnedToTheCaller() throws Exception {
        syncDown();
        // The reassignment flag sent in comes back in the result as actionReassigned.
        AssignedRoutesActivity activity = Robolectric.buildActivity(AssignedRoutesActivity.class,
                new Intent().putExtra("isActionReassignment", true)).setup().get();
        RecyclerView list = activity.findViewById(R.id.assignedRoutesRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(shows(row(list, "North loop"), "2 customers"));
        // Tapping South loop finishes the picker with RESULT_OK and the route's server id 1752.
        row(list, "South loop").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1752L, shadowOf(activity).getResultIntent().getLongExtra("RouteId", 0));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("actionReassigned", false));

        // Back without a pick: the caller gets nothing.
        AssignedRoutesActivity back = Robolectric.buildActivity(AssignedRoutesActivity.class).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void formFilledOnTheRouteMarksTheCustomerVisited() throws Exception {
        syncDown();
        Long sunrise = customer(901);
        RoutePlansActivity routes = Robolectric.buildActivity(RoutePlansActivity.class).setup().get();
        ListView list = routes.findViewById(R.id.list);
        // Items are plain strings with counts. The first click replaces the routes with the
        // route's customers, and the second click opens Sunrise under route 1751.
        assertEquals("North loop (2 customers, 0 visited)", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        assertEquals("Sunrise Hospital  (not visited)", list.getItemAtPosition(0));
        assertEquals("Green Leaf Apartments  (not visited)", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(routes).getNextStartedActivity();
        assertEquals(1751L, open.getLongExtra(CustomerActivities.EXTRA_PARENT_ID, 0));

        CustomerActivity customer = Robolectric.buildActivity(CustomerActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The customer screen passes the server id 901, as a Long, and the name to the forms list.
        customer.findViewById(R.id.addTask).performClick();
        Intent activities = shadowOf(customer).getNextStartedActivity();
        assertEquals(CustomerActivities.class.getName(), activities.getComponent().getClassName());
        assertEquals(Long.valueOf(901), activities.getSerializableExtra(CustomerActivities.EXTRA_CUSTOMER_REMOTE_ID));
        assertEquals("Sunrise Hospital", activities.getStringExtra(CustomerActivities.EXTRA_CUSTOMER_NAME));

        CustomerActivities forms = Robolectric.buildActivity(CustomerActivities.class, activities).setup().get();
        // The second form starts AdvancedFormActivity; the result carrying localFormId 2 is what
        // marks the visit.
        shadowOf((ListView) forms.findViewById(R.id.list)).performItemClick(1);
        ShadowActivity.IntentForResult fill = shadowOf(forms).getNextStartedActivityForResult();
        assertEquals(AdvancedFormActivity.class.getName(), fill.intent.getComponent().getClassName());
        shadowOf(forms).receiveResult(fill.intent, Activity.RESULT_OK, new Intent().putExtra("localFormId", 2L));
        shadowOf(Looper.getMainLooper()).idle();

        // Looked up by the local customer id and the route's server id 1751.
        CustomerStatus status = CustomerStatusDao.getInstance(app).findByRouteAndCustomer(sunrise, 1751L);
        assertTrue(status.getStatus());
        // The sync took the visit up.
        List<JSONObject> uploaded = server.getStore().records("customerStatus");
        assertEquals(1, uploaded.size());
        assertEquals(901, uploaded.get(0).getLong("customerId"));
        assertEquals(1751, uploaded.get(0).getLong("remoteAssignedRouteId"));
        assertEquals("true", uploaded.get(0).getString("status"));
        assertNull(CustomerStatusDao.getInstance(app).findDirtyBefore("9999-12-31 23:59:59"));

        // A fresh screen reads the counts again: one of two customers is now visited.
        routes = Robolectric.buildActivity(RoutePlansActivity.class).setup().get();
        list = routes.findViewById(R.id.list);
        assertEquals("North loop (2 customers, 1 visited)", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        assertEquals("Sunrise Hospital  (visited)", list.getItemAtPosition(0));
    }

    @Test
    public void statusIsOneRowPerRouteAndCustomerAndGoesWithItsRoute() throws Exception {
        syncDown();
        CustomerStatusDao statuses = CustomerStatusDao.getInstance(app);
        Long sunrise = customer(901);
        Long greenLeaf = customer(902);
        // Two saves for Sunrise on route 1751 keep one row with the last value, so three rows
        // remain and route 1751 has one visit.
        statuses.save(status(1751L, sunrise, false), null);
        statuses.save(status(1751L, sunrise, true), null);
        statuses.save(status(1751L, greenLeaf, false), null);
        statuses.save(status(1752L, greenLeaf, true), null);
        assertEquals(3, rows("SELECT * FROM customer_status").size());
        assertEquals(1, statuses.countCompletedByRoute(1751L));
        // All three rows are dirty and stamped now, so they fall before the far cutoff and after
        // 2000; a query with no match returns null.
        assertEquals(3, statuses.findDirtyBefore("9999-12-31 23:59:59").size());
        assertNull(statuses.findDirtyBefore("2000-01-01 00:00:00"));

        // A server update older than the local edit keeps the local one.
        assertEquals(0, statuses.save(status(1751L, sunrise, false), "2000-01-01 00:00:00"));
        assertTrue(statuses.findByRouteAndCustomer(sunrise, 1751L).getStatus());

        // Deleting route 1751 removes only its rows; route 1752's visit still counts.
        statuses.deleteByRouteId(1751L);
        assertNull(statuses.findByRouteAndCustomer(sunrise, 1751L));
        assertEquals(1, statuses.countCompletedByRoute(1752L));
    }

    /**
     * Builds a dirty status stamped with the current time, so it counts as a local edit newer than
     * the old server time used above.
     */
    private static CustomerStatus status(Long route, Long customer, boolean visited) {
        CustomerStatus status = new CustomerStatus();
        status.setAssignedRouteId(route);
        status.setCustomerId(customer);
        status.setStatus(visited);
        status.setDirty(true);
        status.setStatusChangeTime(new Date());
        return status;
    }
}
