/*
 * Drives the works list and the advanced work search screen under Robolectric, against the server
 * replacement that WorkTestBase restarts and fills. Each test calls provision first, and any
 * server data is added before that because adding it restarts the server. The tests open screens
 * from the intents the previous screen started, and they find form fields by their hint. The text
 * search's service request is run by hand, so the test decides when the server is queried. Results
 * are checked in the works table, in the rows the list shows, in toasts and in the screen's result
 * intent.
 */
package in.dorsanex.effortplus.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.effortplus.AdvancedWorkSearchActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.WorksActivity;
import in.dorsanex.effortplus.model.FieldValue2;

import in.dorsanex.effortplus.WorksSearchService;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.WorkRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Jobs 45 and 46: searching the server's works, by text and by the work spec's fields. */
public class WorkSearchTest extends WorkTestBase {

    /** The works list's search box: the text is submitted; the request for the service it starts. */
    private Intent search(WorksActivity list, String query) {
        // The search item lives in the toolbar's menu, so it is looked up there rather than
        // through the activity's options menu.
        MenuItem item = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // setQuery's second argument true submits the text as the keyboard's search key would, so
        // the list's submit handler runs and starts the search service.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        // Robolectric only records the started service and does not run it; the caller passes this
        // intent to run when it wants the server search to happen.
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Builds the intent service with the request, creates it and handles the intent on the test
     * thread, so the server search and storing finish before the next line.
     */
    private static void run(Intent serviceRequest) {
        Robolectric.buildIntentService(WorksSearchService.class, serviceRequest).create().handleIntent();
    }

    private AdvancedWorkSearchActivity openAdvancedSearch(Intent intent) throws Exception {
        // setup takes the screen through create, start and resume, but the form is built later, so
        // the test waits until the serial number field exists and fails if it never does.
        AdvancedWorkSearchActivity activity = Robolectric.buildActivity(AdvancedWorkSearchActivity.class, intent)
                .setup().get();
        assertTrue(idleUntil(() -> fieldNamed(activity.getWindow().getDecorView(), "Machine serial number") != null));
        return activity;
    }

    /** The text box of the search form's field with this label. */
    private static EditText fieldNamed(View view, String label) {
        // String.valueOf turns a missing hint into "null", so a layout without a hint never
        // matches and never throws.
        if (view instanceof TextInputLayout && label.equals(String.valueOf(((TextInputLayout) view).getHint()))) {
            return ((TextInputLayout) view).getEditText();
        }
        // Searches depth first and returns the first match, so with duplicate labels the earliest
        // field in the view tree wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = fieldNamed(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Job 45 from the works list: criteria from the work spec's form go to the server's global
     * search; the works it finds are stored (as found by the advanced search), the screen closes
     * and the list shows them.
     */
    @Test
    public void advancedSearchStoresTheWorksWhoseFormsMatch() throws Exception {
        // The works must be given to the server before provisioning, because serverAlsoHolds
        // restarts the server.
        serverHoldsVikramsWorks();
        provision();
        ActivityController<WorksActivity> list = openWorksFromHome();
        shadowOf(list.get()).clickMenuItem(R.id.action_advanced_search);
        // The screen is built from the intent the list started, so it gets the list's extras
        // rather than hand-made ones.
        AdvancedWorkSearchActivity activity = openAdvancedSearch(shadowOf(list.get()).getNextStartedActivity());
        assertEquals("Search Installation", String.valueOf(activity.getSupportActionBar().getTitle()));

        // The test expects "ch-" to find W-1311 and W-1312 through their forms' serial numbers
        // CH-2231 and CH-4410, and not W-1313, which has no form.
        fieldNamed(activity.getWindow().getDecorView(), "Machine serial number").setText("ch-");
        shadowOf(activity).clickMenuItem(R.id.action_search);

        assertTrue(idleUntil(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        WorkRepository works = WorkRepository.getInstance(app);
        Work service = works.getWorkByRemoteId(1311L);
        Work audit = works.getWorkByRemoteId(1312L);
        // The flag is read back as text, so the stored boolean must read "true".
        assertEquals("true", value("SELECT from_advanced_search FROM works WHERE remote_id = 1311"));
        assertEquals("true", value("SELECT from_advanced_search FROM works WHERE remote_id = 1312"));
        assertFalse(works.workExists(1313L));
        // The list's static id list must hold the two local ids in the order the server returned
        // the works.
        assertEquals(Arrays.asList(service.getLocalId(), audit.getLocalId()), WorksActivity.downloadableWorkIds);

        // Pausing and resuming the list makes it reload and pick up the stored search results.
        list.pause().resume();
        View rows = list.get().findViewById(R.id.recycler_view);
        assertTrue(idleUntil(() -> shown(rows).contains("Chiller service - Metro Textiles")));
        assertTrue(shown(rows).contains("Chiller audit - Lakeview School"));
        assertFalse(shown(rows).contains("Chiller installation - Sunrise Hospital"));
        assertEquals("Search results", String.valueOf(list.get().getSupportActionBar().getSubtitle()));
    }

    /** Job 45 from the offline tab: the criteria go back to the caller instead of the server. */
    @Test
    public void offlineAdvancedSearchReturnsTheCriteria() throws Exception {
        provision();
        // With offlineTab set, the search does not go to the server, so the test does not need
        // Vikram's works.
        AdvancedWorkSearchActivity activity = openAdvancedSearch(new Intent(app, AdvancedWorkSearchActivity.class)
                .putExtra("work_spec_id", WORK_SPEC).putExtra("form_spec_id", 202L).putExtra("editMode", true)
                .putExtra("offlineTab", true));

        fieldNamed(activity.getWindow().getDecorView(), "Condition").setText("Noisy");
        shadowOf(activity).clickMenuItem(R.id.action_search);

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(202L, result.getLongExtra("formSpecId", 0));
        List<FieldValue2> criteria = (List<FieldValue2>) result.getSerializableExtra("fields");
        FieldValue2 condition = null;
        // Keeps the last criterion for field spec 305, the Condition field.
        // Long.valueOf(...).equals tolerates a criterion with a null field spec id.
        for (FieldValue2 criterion : criteria) {
            if (Long.valueOf(305L).equals(criterion.getFieldSpecId())) {
                condition = criterion;
            }
        }
        // If no criterion for 305 came back, condition is still null and this line fails the test.
        assertEquals("Noisy", condition.getValue());
    }

    /** Job 45 with a customer among the criteria: its button picks from the customers list. */
    @Test
    public void customerCriterionPicksFromTheCustomers() throws Exception {
        // A searchable field added to form 202, so the search form gets a "Site customer"
        // criterion with its own pick button.
        serverAlsoHolds("fieldSpecs", new JSONObject().put("fieldSpecId", 307).put("formSpecId", 202)
                .put("uniqueId", "fld-site-customer").put("label", "Site customer").put("identifier", "site_customer")
                .put("type", 7).put("displayOrder", 3).put("required", false).put("visible", true).put("searchable", true));
        provision();
        AdvancedWorkSearchActivity activity = openAdvancedSearch(new Intent(app, AdvancedWorkSearchActivity.class)
                .putExtra("work_spec_id", WORK_SPEC).putExtra("form_spec_id", 202L).putExtra("editMode", true)
                .putExtra("offlineTab", true));

        Button customer = button(activity.getWindow().getDecorView(), "Pick a customer");
        customer.performClick();

        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomersActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("pick", pick.getAction());
    }

    /** Job 45: leaving a criterion that a date rule of the form reads reloads the search form. */
    @Test
    public void leavingACriterionOthersDependOnReloadsTheForm() throws Exception {
        // Adds a rule to form 202 that reads field 305, so Condition becomes a field that others
        // depend on.
        serverAlsoHolds("fieldRules", new JSONObject().put("id", 9712).put("formSpecId", 202).put("fieldSpecId", 305)
                .put("fieldUniqueId", "fld-condition").put("kind", 3).put("fieldKey", "machine"));
        provision();
        AdvancedWorkSearchActivity activity = openAdvancedSearch(new Intent(app, AdvancedWorkSearchActivity.class)
                .putExtra("work_spec_id", WORK_SPEC).putExtra("form_spec_id", 202L).putExtra("editMode", true)
                .putExtra("offlineTab", true));
        // The form's reload shows a new dialog, so the dialog shown before the edit is kept for
        // comparison.
        Dialog before = ShadowDialog.getLatestDialog();

        EditText condition = fieldNamed(activity.getWindow().getDecorView(), "Condition");
        // Focus has to be gained and then lost, because the reload is tied to leaving the field,
        // not to typing in it.
        condition.requestFocus();
        condition.setText("Noisy");
        condition.clearFocus();
        // Runs the work that losing focus posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, ShadowDialog.getLatestDialog());
    }

    /** Job 45 without the server: the search says it failed and stays open for another try. */
    @Test
    public void advancedSearchWithoutTheServerReportsTheFailure() throws Exception {
        provision();
        ActivityController<WorksActivity> list = openWorksFromHome();
        shadowOf(list.get()).clickMenuItem(R.id.action_advanced_search);
        AdvancedWorkSearchActivity activity = openAdvancedSearch(shadowOf(list.get()).getNextStartedActivity());
        // The server is stopped only after the form has loaded, so only the search request fails.
        server.stop();

        fieldNamed(activity.getWindow().getDecorView(), "Machine serial number").setText("ch-");
        shadowOf(activity).clickMenuItem(R.id.action_search);

        assertTrue(idleUntil(() -> "Search failed. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
        // After a failure the screen stays open, so the criteria can be submitted again.
        assertFalse(activity.isFinishing());
    }

    /**
     * Job 46 from the works list's search box: the list shows its works with the text at once; the
     * service stores the works the server finds, as synced, and the list shows them too.
     */
    @Test
    public void textSearchStoresTheWorksTheServerFinds() throws Exception {
        serverHoldsVikramsWorks();
        provision();
        WorksActivity list = openWorksFromHome().get();
        View rows = list.findViewById(R.id.recycler_view);

        // The local filter applies at once: of the provisioned works, only Asha's W-1301 matches
        // "chiller".
        Intent request = search(list, "chiller");
        assertTrue(idleUntil(() -> shown(rows).contains("Chiller installation - Sunrise Hospital")));
        assertFalse(shown(rows).contains("Chiller service - Metro Textiles"));

        // The request carries the Service Checklist form spec, 202, whose fields the server
        // searches.
        assertEquals(202L, request.getLongExtra("formSpecId", 0));
        run(request);

        // Once the service has stored the works, the list shows W-1311 and W-1312 as well, but not
        // W-1313, whose name has no "chiller".
        assertTrue(idleUntil(() -> shown(rows).contains("Chiller service - Metro Textiles")));
        assertTrue(shown(rows).contains("Chiller audit - Lakeview School"));
        assertFalse(shown(rows).contains("Boiler check"));
        WorkRepository works = WorkRepository.getInstance(app);
        Work service = works.getWorkByRemoteId(1311L);
        assertEquals("Chiller service - Metro Textiles", service.getName());
        assertTrue(service.isSynced());
        assertEquals("Chiller audit - Lakeview School", works.getWorkByRemoteId(1312L).getName());
        assertFalse(works.workExists(1313L));
        // the works' customers come along
        assertTrue(CustomerRepository.getInstance(app).getLocalIdByRemoteId(904L) != null);
    }

    /** Job 46 without the server: the list says the search failed. */
    @Test
    public void textSearchWithoutTheServerReportsTheNetworkError() throws Exception {
        provision();
        WorksActivity list = openWorksFromHome().get();
        // The server is stopped after the list has loaded, so the failure comes from the search
        // alone.
        server.stop();

        // The request is run at once, so the failing fetch ends before the toast is awaited.
        run(search(list, "chiller"));

        assertTrue(idleUntil(() -> "Network fetch failed.".equals(ShadowToast.getTextOfLatestToast())));
    }
}
