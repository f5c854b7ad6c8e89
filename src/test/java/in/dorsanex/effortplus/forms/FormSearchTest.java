/*
 * Drives the form search screens under Robolectric against a served JSON payload: result lists
 * fetched by time range or by field values, the advanced search and criteria screens that build
 * those requests, and the way a tapped result is either opened for viewing or handed back as an
 * activity result. Each test provisions the phone first, may change what the server returns, then
 * builds an activity and waits with settle() before asserting. The helpers read the result list's
 * rows by their server-id text, so the assertions compare ids in display order. Picks travel back
 * up a chain of startActivityForResult calls, which the tests replay by hand with receiveResult.
 */
package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AdvancedFormSearchActivity;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.FormsSearchCriteriaActivity;
import in.dorsanex.effortplus.FormsSearchResultsActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Jobs 28-29: submitted forms searched on the server, by time or by field values, shown, opened or picked. */
public class FormSearchTest extends FormsTestBase {

    /** Two more visit reports on the server (after the phone's first sync): one in February, one in March. */
    private static final String MORE_REPORTS = "{\"forms\": ["
            + "{\"formId\": 1202, \"formSpecId\": 201, \"formSpecUniqueId\": \"fs-visit-report\", \"employeeId\": 101,"
            + " \"employeeName\": \"Asha Rao\", \"createdBy\": 101, \"modifiedBy\": 101, \"modifiedByName\": \"Asha Rao\","
            + " \"createdTime\": \"2024-02-20 09:00:00\", \"modifiedTime\": \"2024-02-20 09:00:00\", \"draft\": false,"
            + " \"deleted\": false, \"completed\": true},"
            + "{\"formId\": 1203, \"formSpecId\": 201, \"formSpecUniqueId\": \"fs-visit-report\", \"employeeId\": 101,"
            + " \"employeeName\": \"Asha Rao\", \"createdBy\": 101, \"modifiedBy\": 101, \"modifiedByName\": \"Asha Rao\","
            + " \"createdTime\": \"2024-03-05 15:30:00\", \"modifiedTime\": \"2024-03-05 15:30:00\", \"draft\": false,"
            + " \"deleted\": false, \"completed\": true}],"
            + " \"formFields\": ["
            + "{\"formId\": 1202, \"formSpecId\": 201, \"fieldSpecId\": 301, \"fieldValue\": \"901\", \"displayValue\": \"Sunrise Hospital\"},"
            + "{\"formId\": 1203, \"formSpecId\": 201, \"fieldSpecId\": 301, \"fieldValue\": \"902\", \"displayValue\": \"Green Leaf Apartments\"},"
            + "{\"formId\": 1202, \"formSpecId\": 201, \"fieldSpecId\": 302, \"fieldValue\": \"Annual inspection\", \"displayValue\": \"Annual inspection\"},"
            + "{\"formId\": 1203, \"formSpecId\": 201, \"fieldSpecId\": 302, \"fieldValue\": \"Annual inspection, block B\", \"displayValue\": \"Annual inspection, block B\"}]}";

    /**
     * Parses a minute-precision time with a fixed US locale, so the range bounds passed to the
     * search intent do not depend on the device locale; a malformed string throws ParseException
     * and fails the test.
     */
    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text);
    }

    /**
     * Builds the results activity through its full lifecycle, then waits until the progress
     * spinner is gone, which happens once the fetch has finished, whether it succeeded or failed;
     * the extra settle() gives the adapter time to bind its rows before callers read them.
     */
    private FormsSearchResultsActivity search(Intent intent) throws Exception {
        FormsSearchResultsActivity activity = Robolectric.buildActivity(FormsSearchResultsActivity.class, intent).setup().get();
        // If the spinner never hides, this assertTrue fails the test instead of letting it read a
        // half-loaded list.
        assertTrue(settle(() -> activity.findViewById(R.id.progress_spinner).getVisibility() == View.GONE));
        settle();
        return activity;
    }

    /** The server ids the result list shows, in its order. */
    private static List<String> shown(Activity activity) {
        // Reads the child views the RecyclerView has laid out, in layout order, taking the
        // server-id text of each row.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ids.add(((TextView) list.getChildAt(i).findViewById(R.id.form_id_text_view)).getText().toString());
        }
        return ids;
    }

    /**
     * Clicks the card of every laid-out row whose id text equals remoteId; when nothing matches,
     * nothing is clicked.
     */
    private static void tap(Activity activity, String remoteId) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (remoteId.equals(((TextView) row.findViewById(R.id.form_id_text_view)).getText().toString())) {
                row.findViewById(R.id.card_view).performClick();
            }
        }
        // Settling afterwards lets the click's started activity or finish take effect before the
        // caller inspects it.
        settle();
    }

    /** The advanced search screen on the visit report's layout, started to pick a form. */
    private AdvancedFormSearchActivity openAdvancedSearch() throws Exception {
        // The pick action is what later makes the results screen finish with a result rather than
        // open a form, as the advanced search test checks.
        Intent intent = new Intent(app, AdvancedFormSearchActivity.class).setAction("pick").putExtra("form_spec_id", 201L);
        AdvancedFormSearchActivity activity = Robolectric.buildActivity(AdvancedFormSearchActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void formsCreatedInARangeAreFetchedListedAndOpened() throws Exception {
        // provision() returns the preference store in which the app records the last search URL
        // and request, which the assertions below read.
        PreferenceStore prefs = provision();
        serveWith(MORE_REPORTS);
        // VIEW mode with search type 1 and a one-month range: of the two served forms only the one
        // created inside the range is expected, alongside form 1201, which the phone already
        // holds.
        FormsSearchResultsActivity activity = search(FormsSearchResultsActivity.createIntent(app,
                FormsSearchResultsActivity.SearchMode.VIEW, 1, 201, day("2024-02-01 00:00"), day("2024-02-29 23:59"),
                null, null, null));

        String url = prefs.getString("key_fetch_search_forms_url");
        // Search type 1 travels as the timeDependentSearchType parameter on the time-dependent
        // endpoint, with employee 101 and spec 201 in the path.
        assertTrue(url, url.contains("service/form/before/all/101/201?timeDependentSearchType=1&from="));
        assertEquals("Visit Report", activity.getSupportActionBar().getSubtitle());
        assertEquals(List.of("1201", "1202"), shown(activity));

        // In VIEW mode a tapped row starts the form screen rather than finishing; its extra is the
        // local id the repository assigned to server form 1202, so the fetched result must have
        // been stored on the phone.
        tap(activity, "1202");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvancedFormActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(FormRepository.getInstance(app).getLocalIdByRemoteId(1202L), (Long) opened.getLongExtra("localFormId", 0));
        assertEquals(FormHost.FormMode.VIEW, opened.getSerializableExtra("mode"));
    }

    @Test
    public void formsMatchingFieldValuesAreFetchedAndOneIsPicked() throws Exception {
        PreferenceStore prefs = provision();
        serveWith(MORE_REPORTS);
        // A single value for field 302 is passed as a serializable list inside a Bundle under the
        // key fields, the shape in which the results screen reads it back.
        FieldValue2 purpose = new FieldValue2();
        purpose.setFieldSpecId(302L);
        purpose.setValue("Annual inspection");
        Bundle fields = new Bundle();
        fields.putSerializable("fields", new ArrayList<FieldValue2>(List.of(purpose)));
        // PICK mode with search type 3 and no time range; the text argument appears verbatim as
        // the criteria label.
        FormsSearchResultsActivity activity = search(FormsSearchResultsActivity.createIntent(app,
                FormsSearchResultsActivity.SearchMode.PICK, 3, 201, null, null, "Purpose of visit: Annual inspection",
                fields, null));

        // The field search goes to the advanced search endpoint, and the typed value is carried in
        // the request JSON instead of the URL.
        assertTrue(prefs.getString("key_fetch_search_forms_url").contains("service/form/advance/search/101/201"));
        assertTrue(prefs.getString("fetch_fetch_search_forms_request_json").contains("\"fieldValue\":\"Annual inspection\""));
        assertEquals("Purpose of visit: Annual inspection", ((TextView) activity.findViewById(R.id.searchCriteriaTV)).getText().toString());
        assertEquals(List.of("1202", "1203"), shown(activity));

        // In PICK mode the tap finishes the screen with RESULT_OK and the chosen form's local id
        // instead of starting another activity.
        tap(activity, "1203");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(FormRepository.getInstance(app).getLocalIdByRemoteId(1203L),
                (Long) shadowOf(activity).getResultIntent().getLongExtra("localFormId", 0));
    }

    @Test
    public void searchWithoutTheServerSaysSoAndShowsWhatThePhoneHolds() throws Exception {
        provision();
        // With the server stopped the fetch fails, which must raise the network toast without
        // emptying the list.
        server.stop();
        // Search type 2 over a wide range; its criteria label begins with Modified between, so
        // only the first 16 characters are compared, which leaves out the formatted bounds.
        FormsSearchResultsActivity activity = search(FormsSearchResultsActivity.createIntent(app,
                FormsSearchResultsActivity.SearchMode.VIEW, 2, 201, day("2024-01-01 00:00"), day("2024-12-31 23:59"),
                null, null, null));
        assertEquals("Fetch failed due to network error.", ShadowToast.getTextOfLatestToast());
        // The list still shows the matching form the phone holds.
        assertEquals(List.of("1201"), shown(activity));
        assertEquals("Modified between", ((TextView) activity.findViewById(R.id.searchCriteriaTV)).getText().toString().substring(0, 16));
    }

    @Test
    public void advancedSearchSendsTheTypedCriteriaAndHandsThePickBack() throws Exception {
        provision();
        serveWith(MORE_REPORTS);
        AdvancedFormSearchActivity activity = openAdvancedSearch();
        assertEquals("Visit Report", activity.getSupportActionBar().getTitle());
        // Only the searchable fields are offered (Notes is not); a customer is picked, a purpose typed.
        assertNull(row(activity, "Notes"));
        // The customer field offers a picker button that starts the customer list for a result;
        // the test answers it directly with the local id of customer 901.
        button(activity.findViewById(android.R.id.content), "Pick a customer").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomersActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("localCustomerId", CustomerRepository.getInstance(app).getLocalIdByRemoteId(901L)));
        type(activity, "Purpose of visit", "Annual inspection");
        // Running the advanced search with these criteria starts the results screen for a result
        // under request code 100.
        shadowOf(activity).clickMenuItem(R.id.action_advanced_search);
        settle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        Intent results = started.intent;
        assertEquals(FormsSearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("pick", results.getAction());
        assertEquals(3, results.getIntExtra("search_type", 0));
        assertEquals(201L, results.getLongExtra("form_spec_id", 0));
        // The summary joins each filled field as its label, a colon, and the display value, each
        // followed by a semicolon and a space, so a customer appears by name even though its
        // searched value is an id.
        assertEquals("Customer: Sunrise Hospital; Purpose of visit: Annual inspection; ", results.getStringExtra("search_criteria"));
        // The picked customer is searched by its server id.
        List<String> fields = new ArrayList<String>();
        // Each FieldValue2 is flattened to specId=value so that the whole list can be compared in
        // one assertion.
        for (Object field : (List<?>) results.getBundleExtra("fields").getSerializable("fields")) {
            fields.add(((FieldValue2) field).getFieldSpecId() + "=" + ((FieldValue2) field).getValue());
        }
        assertEquals(List.of("301=901", "302=Annual inspection"), fields);

        // Running the built intent as it is lists only form 1202, the served form that has
        // customer 901.
        FormsSearchResultsActivity found = search(results);
        assertEquals(List.of("1202"), shown(found));
        tap(found, "1202");
        // Robolectric does not deliver a finished child's result to its caller, so it is passed on
        // by hand; the advanced search screen then finishes with the same local form id, which
        // completes the pick.
        shadowOf(activity).receiveResult(results, shadowOf(found).getResultCode(), shadowOf(found).getResultIntent());
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(FormRepository.getInstance(app).getLocalIdByRemoteId(1202L),
                (Long) shadowOf(activity).getResultIntent().getLongExtra("localFormId", 0));
    }

    @Test
    public void advancedSearchWithoutCriteriaAsksForThem() throws Exception {
        provision();
        AdvancedFormSearchActivity activity = openAdvancedSearch();
        // With no field filled, the search stops at a toast and starts nothing.
        shadowOf(activity).clickMenuItem(R.id.action_advanced_search);
        settle();
        assertEquals("Please enter search criteria", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void criteriaScreenSearchesByModificationTimeAndItsPickComesBack() throws Exception {
        provision();
        // Timestamps near the current time are written in the server's format, so that the
        // rewritten forms fall inside the recent window the criteria screen offers.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String now = format.format(new Date());
        String yesterday = format.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        // 1204 is new; 1205 is old but was changed today; 1201 is old.
        serveWith(MORE_REPORTS.replace("1202", "1204").replace("1203", "1205")
                .replace("\"2024-02-20 09:00:00\", \"modifiedTime\": \"2024-02-20 09:00:00\"",
                        "\"" + yesterday + "\", \"modifiedTime\": \"" + yesterday + "\"")
                .replace("\"modifiedTime\": \"2024-03-05 15:30:00\"", "\"modifiedTime\": \"" + now + "\""));
        AdvancedFormSearchActivity activity = openAdvancedSearch();
        // The plain search action opens the criteria screen for a result under request code 31,
        // carrying the form spec.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(31, started.requestCode);
        assertEquals(201L, started.intent.getLongExtra("form_spec_id", 0));

        // The criteria screen offers the last seven days; "Modified between" is chosen.
        FormsSearchCriteriaActivity criteria = Robolectric.buildActivity(FormsSearchCriteriaActivity.class, started.intent).setup().get();
        ((Spinner) criteria.findViewById(R.id.searchTypeSpinner)).setSelection(1);
        // Spinner position 1 becomes search type 2 in the results request, and the pick action is
        // carried over from the advanced search screen's intent.
        criteria.findViewById(R.id.searchFormsButton).performClick();
        ShadowActivity.IntentForResult results = shadowOf(criteria).getNextStartedActivityForResult();
        assertEquals(2, results.intent.getIntExtra("search_type", 0));
        assertEquals("pick", results.intent.getAction());

        FormsSearchResultsActivity found = search(results.intent);
        // 1205 comes before 1204 even though 1204 was created later, which matches ordering by the
        // most recent modification.
        assertEquals(List.of("1205", "1204"), shown(found));
        tap(found, "1204");
        // The pick is relayed up two levels by hand: from the results screen to the criteria
        // screen, which finishes, then from the criteria screen to the advanced search screen,
        // which finishes with the same local id.
        shadowOf(criteria).receiveResult(results.intent, shadowOf(found).getResultCode(), shadowOf(found).getResultIntent());
        assertTrue(criteria.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(criteria).getResultCode(), shadowOf(criteria).getResultIntent());
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(FormRepository.getInstance(app).getLocalIdByRemoteId(1204L),
                (Long) shadowOf(activity).getResultIntent().getLongExtra("localFormId", 0));
    }

    @Test
    public void pickOffersOnlyFinishedFormsMatchingTheCallersFilter() throws Exception {
        provision();
        // A February draft with the same purpose as 1202.
        serveWith(MORE_REPORTS.replace("]}", ", {\"formId\": 1206, \"formSpecId\": 201, \"fieldSpecId\": 302,"
                + " \"fieldValue\": \"Annual inspection\", \"displayValue\": \"Annual inspection\"}]}")
                .replace("\"forms\": [", "\"forms\": [{\"formId\": 1206, \"formSpecId\": 201, \"formSpecUniqueId\":"
                + " \"fs-visit-report\", \"employeeId\": 101, \"createdTime\": \"2024-02-21 10:00:00\","
                + " \"modifiedTime\": \"2024-02-21 10:00:00\", \"draft\": true, \"deleted\": false},"));
        // The calling field only takes visit reports whose purpose is the annual inspection.
        FilterCriteria filter = FilterCriteria.fromJson(new JSONObject("{\"valueFieldSpecId\": 302}"), app);
        // A FilterCriteria that is built from JSON holding only valueFieldSpecId 302 and then
        // given a value is passed as the last argument, so that picks are limited to forms with
        // that value in field 302.
        filter.setValue("Annual inspection");
        // Search type 1 in PICK mode over the one-month range; the draft falls inside the range
        // and carries the matching value.
        FormsSearchResultsActivity activity = search(FormsSearchResultsActivity.createIntent(app,
                FormsSearchResultsActivity.SearchMode.PICK, 1, 201, day("2024-02-01 00:00"), day("2024-02-29 23:59"),
                null, null, new ArrayList<FilterCriteria>(List.of(filter))));
        // The server's answer brought the draft down, but it is not offered.
        assertNotNull(FormRepository.getInstance(app).getLocalIdByRemoteId(1206L));
        // Because the repository does hold the draft, its absence here comes from the screen's own
        // selection and not from a failed fetch.
        assertEquals(List.of("1202"), shown(activity));
    }

    @Test
    public void leavingAFieldOthersDependOnReloadsTheForm() throws Exception {
        // The purpose feeds a date rule of the form, so leaving it reloads the form.
        serveWith("{\"fieldRules\": [{\"id\": 9711, \"formSpecId\": 201, \"fieldSpecId\": 302,"
                + " \"fieldUniqueId\": \"fld-visit-purpose\", \"kind\": 3, \"fieldKey\": \"customer\"}]}");
        // The rule is served before provisioning, so the first sync stores it along with the
        // form's layout.
        provision();
        AdvancedFormSearchActivity activity = openAdvancedSearch();
        // The latest dialog is recorded first, so the check below can tell a dialog opened by the
        // reload from any earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        type(activity, "Purpose of visit", "Annual inspection");
        settle();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The new dialog, already dismissed, shows that the reload started and completed.
        assertTrue(loading != null && loading != before && !loading.isShowing());
    }
}
