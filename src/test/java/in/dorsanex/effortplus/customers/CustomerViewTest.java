/*
 * Opens the customer screen on synced data and follows what its controls start or record: the map
 * and history screens, the favourite flag, the form list for a new activity, and check-in and
 * check-out through location capture. The open helper passes the local id and the parent screen's
 * name, which the screen hands on to what it starts. It then idles the main looper so work posted
 * while loading has run before the assertions. Database effects are read back through rows, and
 * effects on the server through its record store.
 */
package in.dorsanex.effortplus.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.CustomerActivity;
import in.dorsanex.effortplus.CustomerHistoriesActivity;
import in.dorsanex.effortplus.CustomerOptionsActivity;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.LocationCaptureActivity;
import in.dorsanex.effortplus.MapActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 53-55: view a customer, check in and out there, add an activity for it. */
public class CustomerViewTest extends CustomersAppTest {

    private CustomerActivity open(Long localId) {
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class,
                new Intent().putExtra("_id", localId).putExtra("myParentActivity", "CustomersActivity")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void customerIsShownWithItsMapAndHistory() throws Exception {
        syncDown();
        Long sunrise = customer(901);
        CustomerActivity activity = open(sunrise);
        assertEquals("Sunrise Hospital", text(activity, R.id.nameTextView));
        assertEquals("C-901", text(activity, R.id.customerIdTextView));
        assertEquals("Hospital", text(activity, R.id.typeTextView));
        assertEquals("Bengaluru North", text(activity, R.id.typeTextView1));
        assertEquals("12 Hebbal Road", text(activity, R.id.streetTextView));
        assertEquals("Kiran", text(activity, R.id.pcFirstNameTextView));

        shadowOf(activity).clickMenuItem(R.id.showCustomerOnMap);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Sunrise Hospital", map.getStringExtra("name"));
        // Coordinates travel as doubles, so they are compared with a 1e-9 tolerance; the check-in
        // fixes below are placed against these values.
        assertEquals(13.0358, map.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(77.597, map.getDoubleExtra("longitude", 0), 1e-9);

        activity.findViewById(R.id.viewTask).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerHistoriesActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(sunrise.longValue(), history.getLongExtra("localCustomerId", 0));

        shadowOf(activity).clickMenuItem(R.id.favorite);
        // rows joins each column as name=value, and the column name "favorite" does not contain
        // "true", so this match tests the stored value itself.
        assertTrue(rows("SELECT favorite FROM customers WHERE _id = " + sunrise).get(0).contains("true"));
    }

    @Test
    public void customerNoLongerOnThePhoneClosesTheScreen() throws Exception {
        syncDown();
        // Local id 99 matches no synced customer, so the screen toasts and finishes instead of
        // showing empty fields.
        CustomerActivity activity = open(99L);
        assertTrue(activity.isFinishing());
        assertEquals("The selected customer no longer exists on the device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addActivityOffersTheFormsToFillForTheCustomer() throws Exception {
        syncDown();
        Long sunrise = customer(901);
        CustomerActivity activity = open(sunrise);
        assertTrue(activity.findViewById(R.id.addTask).isEnabled());
        // A customer of another employee (Vikram's) gets no new activity from Asha.
        AppComponents.getInstance(app).writeSession().execSQL("UPDATE customers SET employee_id = 102 WHERE remote_id = 902");
        // The add button is settled when a screen opens: 902's screen, opened after the
        // reassignment, has it disabled, while 901's screen, opened before, stays usable below.
        assertFalse(open(customer(902)).findViewById(R.id.addTask).isEnabled());
        activity.findViewById(R.id.addTask).performClick();
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals("fillforcustomers", options.getAction());
        assertEquals(sunrise.longValue(), options.getLongExtra("localCustomerIdForJob", 0));
        assertEquals("CustomersActivity", options.getStringExtra("myParentActivity"));

        // The options screen is built from the intent the click produced, so it receives exactly
        // the action and extras checked above.
        CustomerOptionsActivity forms = Robolectric.buildActivity(CustomerOptionsActivity.class, options).setup().get();
        ListView list = forms.findViewById(R.id.list);
        assertEquals(3, list.getCount());
        assertEquals("Service Checklist", list.getItemAtPosition(0));
        assertEquals("Visit Report", list.getItemAtPosition(2));
        // Position 2 is the last of the three entries; clicking it starts the fill form for spec
        // 201, bound to this customer, and closes the list.
        shadowOf(list).performItemClick(2);
        Intent fill = shadowOf(forms).getNextStartedActivity();
        assertEquals(AdvancedFormActivity.class.getName(), fill.getComponent().getClassName());
        assertEquals(201L, fill.getLongExtra("formSpecId", 0));
        assertEquals(sunrise.longValue(), fill.getLongExtra("localCustomerId", 0));
        assertEquals(FormHost.FormType.FILL_CUSTOMER_FORM, fill.getSerializableExtra("action_mode"));
        assertTrue(forms.isFinishing());
    }

    @Test
    public void checkInAndCheckOutAtTheCustomerAreRecorded() throws Exception {
        syncDown();
        Long sunrise = customer(901);
        // The check radius is stored before the screen opens. Both fixes captured below lie 0.0001
        // degree north and east of the map coordinates, roughly 15 m away.
        PreferenceStore.getInstance(app).putString("defaultLocationMandatoryCheckRadius", "200");
        CustomerActivity activity = open(sunrise);
        SwitchCompat checkIn = activity.findViewById(R.id.checkinCheckoutSwitch);

        // No location permission yet: it is asked for, nothing is recorded.
        checkIn.performClick();
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Takes whatever the refused click started off the queue, so later reads see only what
        // follows.
        shadowOf(activity).getNextStartedActivity();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(checkIn.isChecked());

        // With location on and the camera granted, the click asks for confirmation, and accepting
        // starts location capture for result with request code 1202.
        locationOn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        checkIn.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationCaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals(1202, capture.requestCode);
        // captureAt plays the capture screen, feeds it the fix and hands its result back, and the
        // customer screen records the check-in from that result.
        captureAt(activity, capture, 13.0359, 77.5971);

        // A check-in leaves three marks: the preference naming the customer's local id, an open
        // check_ins row of type 1 for it, and the switch and label turned to check-out.
        assertEquals(sunrise, PreferenceStore.getInstance(app).getLong("checkInCustomer"));
        assertEquals(1, rows("SELECT * FROM check_ins WHERE type = 1 AND for_id = " + sunrise
                + " AND check_out_time IS NULL").size());
        assertTrue(checkIn.isChecked());
        assertEquals(activity.getString(R.string.check_out), ((TextView) activity.findViewById(R.id.checkinLabel)).getText());
        // Sunrise is in today's plan: the plan counts the visit.
        assertTrue(rows("SELECT checked_in_customers FROM day_plans").get(0).contains(String.valueOf(sunrise)));

        checkIn.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        capture = shadowOf(activity).getNextStartedActivityForResult();
        // Check-out takes the same confirm-and-capture path, but under request code 4200, which
        // tells the two results apart.
        assertEquals(4200, capture.requestCode);
        captureAt(activity, capture, 13.0359, 77.5971);
        // Check-out clears the preference and closes the same row by filling its check-out time.
        assertNull(PreferenceStore.getInstance(app).getLong("checkInCustomer"));
        assertEquals(1, rows("SELECT * FROM check_ins WHERE for_id = " + sunrise + " AND check_out_time IS NOT NULL").size());
        assertFalse(checkIn.isChecked());
        // The server record holds the remote id 901 in forId, while the local row keeps the local
        // id in for_id, so the id is translated on upload; the longitude arrives as text.
        assertEquals("77.5971", server.getStore().records("checkIns").get(0).optString("checkOutLongitude"));
        assertEquals(901, server.getStore().records("checkIns").get(0).getLong("forId"));
    }
}
