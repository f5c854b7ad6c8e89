/*
 * Checks that a saved site inspection offers a follow-up job only when its criteria field holds
 * text. Accepting the offer opens the job screen prefilled from the form's fields. The job it
 * returns is stored as non-temporary on the phone and reaches the test server. fill is shared by
 * the two form tests: it serves the spec, opens a new AdvancedFormActivity, types both fields and
 * saves, so the latest dialog afterwards is the one the save shows. A separate test opens the
 * follow-up work screen for a work spec id the phone does not hold.
 */
package in.dorsanex.effortplus.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.FollowUpJobActivity;
import in.dorsanex.effortplus.FollowupWorkActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.db.JobStore;
import in.dorsanex.effortplus.model.FollowUpJob;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 25: a saved form starts the follow-up job its configuration asks for. */
public class FollowUpTest extends FormsTestBase {

    /** A site inspection whose reported issues call for a follow-up job titled by the site. */
    private static final String SITE_INSPECTION = "{\"formSpecs\": [{\"formSpecId\": 9240, \"uniqueId\": \"fs-inspection\","
            + " \"title\": \"Site Inspection\", \"visible\": true, \"deleted\": false}],"
            + " \"fieldSpecs\": [{\"fieldSpecId\": 9340, \"formSpecId\": 9240, \"uniqueId\": \"site\", \"label\": \"Site\","
            + " \"type\": 1, \"displayOrder\": 1, \"visible\": true},"
            + " {\"fieldSpecId\": 9341, \"formSpecId\": 9240, \"uniqueId\": \"issues\", \"label\": \"Issues found\","
            + " \"type\": 1, \"displayOrder\": 2, \"visible\": true}],"
            + " \"followUpJobConfigs\": [{\"id\": 9501, \"formSpecUniqueId\": \"fs-inspection\", \"jobTypeId\": 1,"
            + " \"titleTemplate\": \"site\", \"descriptionTemplate\": \"issues\", \"criteriaField\": \"issues\"}]}";

    /**
     * Takes the issues text as a parameter so one test can save with a value in the criteria field
     * and another with it empty; both fields are found by their labels, and the menu click is the
     * save.
     */
    private AdvancedFormActivity fill(String issues) throws Exception {
        serveWith(SITE_INSPECTION);
        provision();
        AdvancedFormActivity form = Robolectric.buildActivity(AdvancedFormActivity.class,
                AdvancedFormActivity.createNewFormIntent(app, 9240)).setup().get();
        settle();
        type(form, "Site", "Pump room");
        type(form, "Issues found", issues);
        shadowOf(form).clickMenuItem(R.id.saveForm);
        settle();
        return form;
    }

    @Test
    public void reportedIssueStartsTheFollowUpJob() throws Exception {
        AdvancedFormActivity form = fill("Leaking valve");
        // With "Leaking valve" in the issues field, which the config names as its criteria field,
        // the dialog shown after the save has its follow-up button VISIBLE.
        Dialog options = ShadowDialog.getLatestDialog();
        View followUp = options.findViewById(R.id.formSaveFollowUpJobButton);
        assertEquals(View.VISIBLE, followUp.getVisibility());
        followUp.performClick();
        settle();
        // The click first starts another activity, which is handed to captureLocation together
        // with the form; only after that is the for-result request to the job screen read.
        captureLocation(form, shadowOf(form).getNextStartedActivity());

        ShadowActivity.IntentForResult jobRequest = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(FollowUpJobActivity.class.getName(), jobRequest.intent.getComponent().getClassName());
        // The extras carry job type 1 from the config's jobTypeId, a title taken from the "site"
        // field (titleTemplate) and a description from the "issues" field (descriptionTemplate);
        // the form later receives the result under the same request intent.
        assertEquals(14, jobRequest.requestCode);
        assertEquals(1L, jobRequest.intent.getLongExtra("jobType", 0));
        assertEquals("Pump room", jobRequest.intent.getStringExtra("title"));
        assertEquals("Leaking valve", jobRequest.intent.getStringExtra("description"));

        // Built from the forwarded intent, the job screen opens already filled in; saving it
        // unchanged returns RESULT_OK with the new FollowUpJob serialized under "followUpJob".
        FollowUpJobActivity jobScreen = Robolectric.buildActivity(FollowUpJobActivity.class, jobRequest.intent).setup().get();
        shadowOf(jobScreen).clickMenuItem(R.id.saveItem);
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(jobScreen).getResultCode());
        FollowUpJob created = (FollowUpJob) shadowOf(jobScreen).getResultIntent().getSerializableExtra("followUpJob");
        assertEquals("Pump room", created.getTitle());

        // Back on the form, the job is kept for good and the form screen closes.
        shadowOf(form).receiveResult(jobRequest.intent, Activity.RESULT_OK, shadowOf(jobScreen).getResultIntent());
        settle();
        // The job is read back by its local id, and its temporary column is read as text through a
        // raw query, where it must be "false".
        FollowUpJob stored = JobStore.getInstance(app).getJob(created.getLocalId());
        assertEquals("Leaking valve", stored.getDescription());
        Cursor temporary = AppComponents.getInstance(app).readSession()
                .rawQuery("SELECT temporary FROM jobs WHERE _id = " + created.getLocalId(), null);
        assertTrue(temporary.moveToFirst());
        assertEquals("false", temporary.getString(0));
        temporary.close();
        assertTrue(form.isFinishing());
        // The sync it asked for took the job to the server.
        assertTrue(idleUntil(() -> stored(created.getLocalId())));
        // records("jobs").get(0) takes the first job record in the server store, which this test
        // expects to be the job it just created.
        assertEquals("Pump room", server.getStore().records("jobs").get(0).getString("title"));
    }

    /** Whether the job is at the server (the phone knows its server id). */
    private boolean stored(long localId) {
        // Used as the condition given to idleUntil; a job with no remote id yet has not been
        // uploaded.
        return JobStore.getInstance(app).getJob(localId).getRemoteId() != null;
    }

    /** A follow-up work of a work spec the phone doesn't hold: the screen closes and sync goes on. */
    @Test
    public void followUpWorkOfAMissingSpecClosesAndLeavesSyncOn() throws Exception {
        provision();
        FollowupWorkActivity screen = Robolectric.buildActivity(FollowupWorkActivity.class,
                new Intent(app, FollowupWorkActivity.class).putExtra("workSpecId", 9999L)).setup().get();
        // The screen is already finishing right after setup, shows its toast, and leaves the
        // static SyncService.syncEnabled flag true.
        assertTrue(screen.isFinishing());
        assertEquals("This work no longer exists", ShadowToast.getTextOfLatestToast());
        assertTrue(SyncService.syncEnabled);
    }

    @Test
    public void noFollowUpJobWithoutIssues() throws Exception {
        // With an empty issues value the dialog still appears after the save, but its follow-up
        // button is GONE.
        fill("");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.formSaveFollowUpJobButton).getVisibility());
    }
}
