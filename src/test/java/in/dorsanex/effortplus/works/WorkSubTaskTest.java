package in.dorsanex.effortplus.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.WorkActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 38, sub-tasks: a work offers the sub-tasks of its spec; one added from the work opens a new
 * work of the sub-task's spec, which is saved under its parent and listed on it.
 */
public class WorkSubTaskTest extends WorkTestBase {

    /**
     * Gives the server a Site visit work spec (form "Visit Sheet": Finding, Contact), two sub-tasks
     * of the Installation: Site visit after the Site survey, which may be added from the app, and
     * Re-installation after Install and check, which may not; and Asha's completed W-1302.
     */
    private void serverHoldsSubTasks() throws Exception {
        serverAlsoHolds("formSpecs", new JSONObject("{formSpecId: 9250, uniqueId: 'fs-visit-sheet', title: 'Visit Sheet',"
                        + " visible: true, deleted: false}"),
                "fieldSpecs", new JSONObject("{fieldSpecId: 9350, formSpecId: 9250, uniqueId: 'finding', identifier: 'finding',"
                        + " label: 'Finding', type: 1, displayOrder: 1, required: true, visible: true}"),
                new JSONObject("{fieldSpecId: 9351, formSpecId: 9250, uniqueId: 'contact', identifier: 'contact',"
                        + " label: 'Contact', type: 1, displayOrder: 2, visible: true}"),
                "workSpecs", new JSONObject("{id: 604, uniqueId: 'ws-visit', name: 'Site visit', label: 'Site visit',"
                        + " formSpecId: 9250, formSpecUniqueId: 'fs-visit-sheet', workType: 1, displayOrder: 4, deleted: false}"),
                "workSubTasks", new JSONObject("{id: 801, parentWorkSpecId: 601, parentActionSpecId: 701,"
                        + " workSpecId: 604, formSpecId: 9250, name: 'Site visit', creatable: true, displayOrder: 1,"
                        + " deleted: false}"),
                new JSONObject("{id: 802, parentWorkSpecId: 601, parentActionSpecId: 702, workSpecId: 601,"
                        + " formSpecId: 202, name: 'Re-installation', creatable: false, displayOrder: 2, deleted: false}"),
                "works", work(1302, "Chiller installation - Metro Textiles", 101, 903, 1202L).put("completed", true),
                "forms", form(1202, 101, "CH-3300"));
    }

    /** The work screen as the works list opens it, once the work is loaded. */
    private ActivityController<WorkActivity> open(long remoteWorkId) throws Exception {
        Intent intent = new Intent(app, WorkActivity.class).putExtra("_id", localId(remoteWorkId))
                .putExtra("workSpecId", WORK_SPEC).putExtra("editMode", false);
        ActivityController<WorkActivity> controller = Robolectric.buildActivity(WorkActivity.class, intent).setup();
        View loader = controller.get().findViewById(R.id.progress_spinner);
        assertTrue(idleUntil(() -> loader.getVisibility() == View.GONE));
        return controller;
    }

    /** The view under this one whose text starts with text, or null. */
    private static TextView text(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Add sub task on W-1301 offers Site visit (not Re-installation, which the app may not add);
     * it opens a new Site visit tied to W-1301, which is saved with its parent, reaches the server
     * with it, and is listed under the Site visit sub-task of W-1301, from where it opens.
     */
    @Test
    public void subTaskIsCreatedUnderItsWork() throws Exception {
        serverHoldsSubTasks();
        provision();
        long parent = localId(1301);
        ActivityController<WorkActivity> controller = open(1301);
        WorkActivity activity = controller.get();

        activity.findViewById(R.id.addsubtask).performClick();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("Add Sub Task", ((TextView) dialog.findViewById(R.id.heading)).getText().toString());
        assertNull(shown(dialog), text(dialog, "Add Re-installation"));
        ((Button) text(dialog, "Add Site visit")).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0L, next.getLongExtra("_id", -1L));
        assertEquals(604L, next.getLongExtra("workSpecId", 0L));
        assertEquals(WORK_SPEC, next.getLongExtra("parentWorkSpecId", 0L));
        assertEquals(parent, next.getLongExtra("parentWorkLocalId", 0L));
        assertEquals(1301L, next.getLongExtra("parentWorkRemoteId", 0L));
        assertTrue(next.getBooleanExtra("editMode", false));

        WorkActivity child = Robolectric.buildActivity(WorkActivity.class, next).setup().get();
        View form = child.findViewById(R.id.formHolderEditWork);
        assertTrue(idleUntil(() -> WorkEditTest.field(form, "Finding") != null));
        WorkEditTest.field(form, "Finding").setText("Plinth ready");
        WorkEditTest.field(form, "Contact").setText("Dr. Menon");
        shadowOf(child).clickMenuItem(R.id.saveWork);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.workSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(idleUntil(child::isFinishing));
        String id = value("SELECT _id FROM works WHERE work_spec_id = 604");
        assertEquals(String.valueOf(parent), value("SELECT parent_local_work_id FROM works WHERE _id = " + id));
        assertEquals("1301", value("SELECT parent_remote_work_id FROM works WHERE _id = " + id));
        assertEquals("true", value("SELECT has_parent FROM works WHERE _id = " + id));
        assertTrue(idleUntil(() -> value("SELECT remote_id FROM works WHERE _id = " + id) != null));
        JSONObject sent = null;
        for (JSONObject record : server.getStore().records("works")) {
            if (id.equals(record.optString("clientWorkId"))) {
                sent = record;
            }
        }
        assertEquals("1301", sent.optString("parentRemoteWorkId"));

        controller.pause().resume();
        View subTasks = activity.findViewById(R.id.subTasksLayout);
        assertTrue(shown(subTasks), shown(subTasks).startsWith("Site visit\nSite visit\nVIEW\nRe-installation\n"));
        text(subTasks, "VIEW").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Long.parseLong(id), opened.getLongExtra("_id", 0L));
        assertEquals(604L, opened.getLongExtra("workSpecId", 0L));
    }

    /** A completed work takes no sub-task: Add sub task on W-1302 offers nothing and opens nothing. */
    @Test
    public void completedWorkTakesNoSubTask() throws Exception {
        serverHoldsSubTasks();
        provision();
        WorkActivity activity = open(1302).get();

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.addsubtask).performClick();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
