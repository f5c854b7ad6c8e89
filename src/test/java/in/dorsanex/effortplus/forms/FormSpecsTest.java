/*
 * Exercises the form template screen and the static chooser helpers of FormSpecsActivity: which
 * templates each tab lists, how search narrows them, and what intent a tapped template or chooser
 * item starts. Tests provision the phone, sometimes serving extra templates first, open the screen
 * through buildLaunchIntent and wait with settle() before reading the lists. The chooser tests
 * take the latest AlertDialog and click its items by position; the capture tests follow on through
 * the permission request to the camera intent and the static cameraFormSpecId it sets.
 */
package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.FormSpecsActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 17-19: the form templates screen, the form chooser and the document capture. */
public class FormSpecsTest extends FormsTestBase {

    /**
     * A visible but withdrawn template, which the screen lists on its second tab apart from the
     * current ones.
     */
    private static final String WITHDRAWN_SPEC = "{\"formSpecs\": [{\"formSpecId\": 9210, \"uniqueId\": \"fs-old-survey\","
            + " \"title\": \"Old Survey\", \"visible\": true, \"withdrawn\": true, \"deleted\": false}]}";

    /** The Service Checklist and the Travel Request, withdrawn by the server. */
    private static final String TWO_WITHDRAWN = "{\"formSpecs\": [{\"formSpecId\": 202, \"uniqueId\": \"fs-service-check\","
            + " \"title\": \"Service Checklist\", \"visible\": true, \"withdrawn\": true, \"deleted\": false},"
            + " {\"formSpecId\": 203, \"uniqueId\": \"fs-travel-request\", \"title\": \"Travel Request\", \"visible\": true,"
            + " \"withdrawn\": true, \"deleted\": false}]}";

    /**
     * Creates the activity through its full lifecycle and settles, so that background loading has
     * filled the lists before they are read.
     */
    private FormSpecsActivity open(Intent intent) throws InterruptedException {
        FormSpecsActivity activity = Robolectric.buildActivity(FormSpecsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The titles the shown tab lists. */
    private static List<String> titles(FormSpecsActivity activity) {
        // Takes the RecyclerView inside the pager child at the current item's index, then collects
        // the title text of each laid-out row.
        ViewPager pager = activity.findViewById(R.id.viewpager);
        RecyclerView list = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.formSpecsRecyclerView);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.formSpecTitleTextView)).getText().toString());
        }
        return titles;
    }

    /**
     * Clicks every laid-out row whose title equals the given text, then settles so that the
     * started activity is recorded.
     */
    private static void tap(FormSpecsActivity activity, String title) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        RecyclerView list = pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.formSpecsRecyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.formSpecTitleTextView);
            if (title.equals(item.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        settle();
    }

    @Test
    public void templatesAreBrowsedSearchedAndOpened() throws Exception {
        // The withdrawn template is served before provisioning so that the first sync brings it
        // down.
        serveWith(WITHDRAWN_SPEC);
        provision();
        FormSpecsActivity activity = open(FormSpecsActivity.buildLaunchIntent(app, FormSpecsActivity.LaunchMode.SHOW_FORM_SPECS, null));
        assertEquals("Form templates", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("Service Checklist", "Travel Request", "Visit Report"), titles(activity));

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Settling after the tab switch lets the second page bind its rows.
        settle();
        // The withdrawn survey; the hidden Customer form is on neither tab.
        assertEquals(List.of("Old Survey"), titles(activity));

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        // Search is opened from the menu and the query is submitted directly; the subtitle echoes
        // the query, and the list keeps only the matching titles.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        activity.onQueryTextSubmit("visit");
        settle();
        assertEquals("Matching visit", activity.getSupportActionBar().getSubtitle());
        assertEquals(List.of("Visit Report"), titles(activity));

        // Tapping a template starts the fill screen for its spec id as a new form.
        tap(activity, "Visit Report");
        Intent fill = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvancedFormActivity.class.getName(), fill.getComponent().getClassName());
        assertEquals(201L, fill.getLongExtra("formSpecId", 0));
        assertEquals(FormHost.FormType.NEW_FORM, fill.getSerializableExtra("action_mode"));
    }

    @Test
    public void formIsFilledForTheCustomerTheScreenWasOpenedFor() throws Exception {
        provision();
        Long sunrise = CustomerRepository.getInstance(app).getLocalIdByRemoteId(901L);
        // When the screen is launched for one customer, a tapped template is filled as a customer
        // form, and that customer's local id is passed along.
        FormSpecsActivity activity = open(FormSpecsActivity.buildLaunchIntent(app, FormSpecsActivity.LaunchMode.FILL_FORM_FOR_CUSTOMER, sunrise));
        tap(activity, "Visit Report");
        Intent fill = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormHost.FormType.FILL_CUSTOMER_FORM, fill.getSerializableExtra("action_mode"));
        assertEquals(sunrise, (Long) fill.getLongExtra("localCustomerId", 0));
    }

    @Test
    public void chooserListsTheFormsAndOpensThePickedOne() throws Exception {
        provision();
        FormSpecsActivity host = open(FormSpecsActivity.buildLaunchIntent(app, FormSpecsActivity.LaunchMode.SHOW_FORM_SPECS, null));
        // The chooser is a list dialog over the three current templates; its first item is spec
        // 202, which opens in EDIT mode.
        FormSpecsActivity.openFormChooser(host);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = chooser.getListView();
        assertEquals(3, items.getCount());
        assertEquals("Service Checklist", items.getItemAtPosition(0));
        shadowOf(items).performItemClick(0);
        settle();
        Intent fill = shadowOf(host).getNextStartedActivity();
        assertEquals(202L, fill.getLongExtra("formSpecId", 0));
        assertEquals(FormHost.FormMode.EDIT, fill.getSerializableExtra("mode"));
    }

    @Test
    public void chooserAsksToStartWorkFirstWhenTheCompanyRequiresIt() throws Exception {
        // When start work is marked mandatory in the preferences, a pick from the chooser only
        // shows a toast and opens nothing.
        provision().putString("startWorkMandatoryForActivities", "true");
        FormSpecsActivity host = open(FormSpecsActivity.buildLaunchIntent(app, FormSpecsActivity.LaunchMode.SHOW_FORM_SPECS, null));
        FormSpecsActivity.openFormChooser(host);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        settle();
        assertEquals("Please start work before doing any activity", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void documentIsPhotographedForTheChosenForm() throws Exception {
        provision();
        FormSpecsActivity host = open(FormSpecsActivity.buildLaunchIntent(app, FormSpecsActivity.LaunchMode.SHOW_FORM_SPECS, null));
        // The camera feature is declared present before the chooser opens with true, the capture
        // variant.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        FormSpecsActivity.showFormChooser(host, true);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        settle();

        // Camera and storage are asked for first.
        assertEquals(10112, shadowOf(host).getLastRequestedPermission().requestCode);
        // Granting the three permissions and replaying the result under the same request code lets
        // the flow continue on to the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        host.onRequestPermissionsResult(10112, shadowOf(host).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The third item, spec 201, is photographed under request code 1234, and the same id is
        // kept in the static cameraFormSpecId; the output URI goes through the app's FileProvider
        // to a file named img-ocr.jpg.
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(1234, capture.requestCode);
        assertEquals(201L, capture.intent.getLongExtra("FORM_SPEC_ID", 0));
        assertEquals((Long) 201L, FormSpecsActivity.cameraFormSpecId);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("in.dorsanex.effortplus.fileprovider", output.getAuthority());
        assertTrue(output.getPath().endsWith("/img-ocr.jpg"));
    }

    /** After the others were withdrawn, the one form left is photographed even if the last photo was for another. */
    @Test
    public void documentIsPhotographedForTheOnlyFormLeft() throws Exception {
        // Permissions are granted up front and external storage is mounted, so picking the second
        // item, spec 203, starts the camera straight away.
        provision();
        FormSpecsActivity host = open(FormSpecsActivity.buildLaunchIntent(app, FormSpecsActivity.LaunchMode.SHOW_FORM_SPECS, null));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FormSpecsActivity.showFormChooser(host, true);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        settle();
        assertEquals(203L, shadowOf(host).getNextStartedActivityForResult().intent.getLongExtra("FORM_SPEC_ID", 0));

        // Once 202 and 203 are withdrawn and the phone is provisioned again, 201 is the only
        // template left, and opening the chooser starts capture for it without any item being
        // clicked.
        serveWith(TWO_WITHDRAWN);
        provision();
        FormSpecsActivity.showFormChooser(host, true);
        assertEquals(201L, shadowOf(host).getNextStartedActivityForResult().intent.getLongExtra("FORM_SPEC_ID", 0));
    }
}
