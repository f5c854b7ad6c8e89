/*
 * Robolectric tests for the works filter screen and the jobs filter screen, run against the data
 * that provision() sets up. Each test drives a screen by clicks and then checks three things: the
 * activity result it returns, the database rows read back with value(), and the preferences it
 * stored. openWorkFilters builds the filter screen directly from the extras the works list would
 * pass. rejectedWork supplies an unsaved rejected work, which shows what the actionable filter
 * hides and what re-evaluation clears.
 */
package in.dorsanex.effortplus.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.JobsFilterActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.WorkFiltersActivity;
import in.dorsanex.effortplus.WorksActivity;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.y3.JobTypeStore;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 44: the works filter and the jobs filter. */
public class WorkFiltersTest extends WorkTestBase {

    /**
     * Passing sendOnlyActionable as true is the case that locks the switch on and disables it, as
     * the end of the first test checks.
     */
    private WorkFiltersActivity openWorkFilters(boolean showOnlyActionable, boolean sendOnlyActionable) {
        Intent intent = new Intent(app, WorkFiltersActivity.class).putExtra("workSpecId", WORK_SPEC)
                .putExtra("showOnlyActionable", showOnlyActionable).putExtra("sendOnlyActionable", sendOnlyActionable);
        // setup() runs the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(WorkFiltersActivity.class, intent).setup().get();
    }

    /** A rejected work of the spec, "Rejected installation", not saved yet. */
    private static Work rejectedWork() {
        Work rejected = new Work();
        rejected.setWorkSpecId(WORK_SPEC);
        rejected.setName("Rejected installation");
        // Being rejected is what makes re-evaluation set this work's actionable flag to false.
        rejected.setRejected(true);
        return rejected;
    }

    /**
     * The works list's Filter: the switch saves the spec's "show only actionable" and returns it;
     * the list then shows the actionable works only.
     */
    @Test
    public void actionableSwitchIsSavedAndReturned() throws Exception {
        provision();
        // The work is saved before the list opens so the first load includes it; with no filter
        // yet, the list shows it.
        WorkRepository.getInstance(app).saveWork(rejectedWork(), null, false);
        WorksActivity list = openWorksFromHome().get();
        View rows = list.findViewById(R.id.recycler_view);
        assertTrue(idleUntil(() -> shown(rows).contains("Rejected installation")));

        // Filter only records a start-for-result intent, so the test builds the filter screen
        // itself from request.intent.
        shadowOf(list).clickMenuItem(R.id.workFilter);
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        WorkFiltersActivity filters = Robolectric.buildActivity(WorkFiltersActivity.class, request.intent).setup().get();
        SwitchCompat actionable = filters.findViewById(R.id.showActionableWorks);
        assertFalse(actionable.isChecked());
        assertTrue(shown(filters.getWindow().getDecorView()).contains("Show actionable Works"));

        // A single click both saves the flag and finishes the screen, with no separate confirm
        // step.
        actionable.performClick();

        assertTrue(filters.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filters).getResultCode());
        assertTrue(shadowOf(filters).getResultIntent().getBooleanExtra("showOnlyActionable", false));
        // value() returns text, so the stored boolean is compared as the string "true".
        assertEquals("true", value("SELECT show_only_actionable FROM work_specs WHERE _id = " + WORK_SPEC));
        // The result is handed back by hand to the list, which then reloads with only actionable
        // works.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filters).getResultIntent());
        assertTrue(idleUntil(() -> !shown(rows).contains("Rejected installation")));
        // findViewById returns the first matching row title, so this checks that the remaining
        // first row is the installation.
        assertEquals("Chiller installation - Sunrise Hospital", ((TextView) rows.findViewById(R.id.rowTitleText)).getText().toString());
        assertEquals("Actionable", String.valueOf(list.getSupportActionBar().getSubtitle()));

        // When only actionable works are sent to the phone, the switch is on and can't be turned off.
        SwitchCompat locked = openWorkFilters(false, true).findViewById(R.id.showActionableWorks);
        assertTrue(locked.isChecked());
        assertFalse(locked.isEnabled());
    }

    /** "Re-evaluate" recomputes the works' actionable flags: open works are, rejected ones not. */
    @Test
    public void reEvaluateRecomputesTheActionableFlags() throws Exception {
        provision();
        WorkRepository works = WorkRepository.getInstance(app);
        Work open = works.getWorkByRemoteId(1301L);
        // Both flags are first set opposite to what re-evaluation should give, so the test only
        // passes if both change.
        open.setActionable(false);
        works.saveWork(open, null, false);
        Work rejected = rejectedWork();
        rejected.setActionable(true);
        works.saveWork(rejected, null, false);

        WorkFiltersActivity filters = openWorkFilters(false, false);
        filters.findViewById(R.id.reEvoluteWorkActionableFlagButton).performClick();

        // Re-evaluation finishes asynchronously, so the test polls until both rows hold their new
        // values.
        assertTrue(idleUntil(() -> "true".equals(value("SELECT actionable FROM works WHERE remote_id = 1301"))
                && "false".equals(value("SELECT actionable FROM works WHERE _id = " + rejected.getLocalId()))));
    }

    /** The jobs filter keeps the chosen job types (the server's, brought by the sync) and priorities for the job list. */
    @Test
    public void jobsFilterSavesTheChosenTypesAndPriorities() throws Exception {
        provision();
        JobsFilterActivity filter = Robolectric.buildActivity(JobsFilterActivity.class).setup().get();
        LinearLayout typeChips = filter.findViewById(R.id.selectedJobsByTypeLayout);
        // Each chip shows its label followed by its "Remove" close button, so the text alternates
        // label and Remove.
        assertEquals("Breakdown\nRemove\nPreventive\nRemove\n", shown(typeChips));

        filter.findViewById(R.id.filterByJobTypes).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Lets pending main-thread work run before clicking the dialog item.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 is the second job type, Preventive, which this click toggles off.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Breakdown\nRemove\n", shown(typeChips));
        // Index 1 in the store is the same type as item 1 in the dialog.
        assertFalse(JobTypeStore.getInstance(app).getJobTypes().get(1).isSelected());
        // A later sync keeps the choice.
        AppUtils.startSync(app, false, false, "test");
        assertTrue(idleUntil(() -> !SyncService.isSyncRunning()));
        assertFalse(JobTypeStore.getInstance(app).getJobTypes().get(1).isSelected());
        assertEquals(2, JobTypeStore.getInstance(app).getJobTypes().size());

        // closing the "High" priority chip hides high-priority jobs
        LinearLayout priorityChips = filter.findViewById(R.id.selectedJobsByPriorityLayout);
        assertEquals("High\nRemove\nMedium\nRemove\nLow\nRemove\n", shown(priorityChips));
        // Child 0 is the High chip, the first one shown.
        priorityChips.getChildAt(0).findViewById(R.id.closeButton).performClick();
        assertEquals("false", PreferenceStore.getInstance(app).getString("showHighPriorityJobs"));
        assertEquals("Medium\nRemove\nLow\nRemove\n", shown(priorityChips));

        // This menu item closes the filter and returns RESULT_OK.
        shadowOf(filter).clickMenuItem(R.id.selectedTagKeys);
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
    }
}
