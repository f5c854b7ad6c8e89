/*
 * Exercises WorkActivity under Robolectric on three paths: opening a work stored on the phone by
 * its local id, opening a work by its server id through the search action, and tapping a
 * colleague's history entry. Each test prepares data through the base class's provision(), then
 * opens the activity through open(), which waits for loading to end before any assertion runs.
 * Assertions read both the rendered text, through shown(), and the database, through value().
 */
package in.dorsanex.effortplus.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.WorkActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 31: viewing a work, the phone's own or one only the server has. */
public class WorkViewTest extends WorkTestBase {

    /**
     * setup() takes the activity through create, start and resume. The progress spinner reaching
     * GONE is the sign that loading has finished.
     */
    private WorkActivity open(Intent intent) throws Exception {
        ActivityController<WorkActivity> controller = Robolectric.buildActivity(WorkActivity.class, intent).setup();
        WorkActivity activity = controller.get();
        View loader = activity.findViewById(R.id.progress_spinner);
        // The assertion fails the test if idleUntil reports that the spinner never went away.
        assertTrue(idleUntil(() -> loader.getVisibility() == View.GONE));
        return activity;
    }

    /** The details panel, opened as the user opens it (a tap on its header), once it shows text. */
    private static String details(WorkActivity activity, String text) throws Exception {
        activity.findViewById(R.id.headerWorkDetails).performClick();
        View details = activity.findViewById(R.id.expandWorkDetails);
        // The result of idleUntil is not asserted here. If the text never appears, the caller's
        // contains check fails, with the panel text as its message.
        idleUntil(() -> shown(details).contains(text));
        return shown(details);
    }

    @Test
    public void viewingAWorkShowsItsDetailsAndMarksItRead() throws Exception {
        provision();
        long id = localId(1301);
        // The flag starts null, so the "true" read at the end shows that opening the work set it.
        assertEquals(null, value("SELECT is_read FROM works WHERE _id = " + id));

        WorkActivity activity = open(new Intent(app, WorkActivity.class).putExtra("_id", id)
                .putExtra("workSpecId", WORK_SPEC).putExtra("editMode", false));

        CollapsingToolbarLayout toolbar = activity.findViewById(R.id.collapsing_toolbar);
        // This title is expected with editMode false.
        assertEquals("View installation", String.valueOf(toolbar.getTitle()));
        String screen = shown(activity.getWindow().getDecorView());
        // The shown text puts each label and its value on separate lines, joined by a newline.
        assertTrue(screen, screen.contains("Created\nMeera Iyer"));
        String details = details(activity, "Quarterly maintenance");
        assertTrue(details, details.contains("Purpose of visit\nQuarterly maintenance"));
        assertTrue(details, details.contains("Notes\nChiller pump noisy"));
        assertEquals("true", value("SELECT is_read FROM works WHERE _id = " + id));
    }

    /** A work found on the server (e.g. by a global search) is fetched when opened by its server id. */
    @Test
    public void aWorkOnlyTheServerHasIsFetchedWhenOpened() throws Exception {
        serverHoldsVikramsWorks();
        provision();

        // The work is named by remote_id rather than _id, because no local row is expected for it
        // before the fetch.
        WorkActivity activity = open(new Intent(app, WorkActivity.class).setAction("action_search_by_remote_work_id")
                .putExtra("remote_id", 1311L).putExtra("workSpecId", WORK_SPEC).putExtra("globalSearchEnabled", true));

        // The row now exists locally, so opening the work stored what it fetched.
        assertEquals("Chiller service - Metro Textiles", value("SELECT name FROM works WHERE remote_id = 1311"));
        String details = details(activity, "CH-2231");
        assertTrue(details, details.contains("Machine serial number\nCH-2231"));
        assertTrue(details, details.contains("Condition\nNoisy"));
    }

    /** A history entry of a colleague who keeps a request form opens that form for editing. */
    @Test
    public void aHistoryEntryOfAColleagueWithAFormOpensTheForm() throws Exception {
        provision();
        // Giving employee 103 a form id is what makes that employee's history entry lead to a
        // form.
        AppComponents.getInstance(app).writeSession().getDatabase().execSQL(
                "UPDATE employees SET form_unique_id = 'fs-service-check' WHERE emp_id = 103");
        WorkActivity activity = open(new Intent(app, WorkActivity.class).putExtra("_id", localId(1301))
                .putExtra("workSpecId", WORK_SPEC).putExtra("editMode", false));

        // the history row's tap, on Meera's entry
        activity.onItemSelected(null, 0, Long.valueOf(value("SELECT _id FROM employees WHERE emp_id = 103")));

        // If the activity started nothing, this is null and the next line fails the test.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvancedFormActivity.class.getName(), opened.getComponent().getClassName());
    }
}
