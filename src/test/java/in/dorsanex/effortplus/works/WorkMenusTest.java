package in.dorsanex.effortplus.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.EmployeesActivity;
import in.dorsanex.effortplus.MobileReportsActivity;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.WorkActionAssignmentsActivity;
import in.dorsanex.effortplus.WorkActivity;
import in.dorsanex.effortplus.WorksActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * Jobs 38-42, what the work screen offers beyond the work itself: the next work and next action
 * after an action, assigning actions, the shortcuts (favourite, last three works, time sheet),
 * the work's PDF and sending an action to an external user.
 */
public class WorkMenusTest extends WorkTestBase {

    /** The Repair work spec: web print on, its form has the site code field the app keys works by. */
    static final long REPAIR_SPEC = 602L;

    /**
     * Gives the server the Repair spec (form "Repair Sheet": Site code, Fault; actions Diagnose,
     * then Parts quote for an external user; Diagnose may be followed by an Installation work or an
     * Audit, a spec Asha has no access to) and six repairs of Asha's: W-1341..W-1343 at site
     * SITE-7, W-1344 at SITE-9, and two invitations she has not answered yet, W-1345 (SITE-3;
     * shared, global id 1345) and W-1346 (no form, not shared); Diagnose is done on W-1341,
     * W-1345 and W-1346.
     */
    private void serverHoldsRepairs() throws Exception {
        serverAlsoHolds("formSpecs", json("{formSpecId: 9240, uniqueId: 'fs-repair', title: 'Repair Sheet', visible: true,"
                        + " deleted: false}"),
                "fieldSpecs", json("{fieldSpecId: 9340, formSpecId: 9240, uniqueId: '1bdf52d8-51b2-4ef6-9fd4-66cb5cf5e910',"
                        + " identifier: 'site', label: 'Site code', type: 1, displayOrder: 1, visible: true}"),
                json("{fieldSpecId: 9341, formSpecId: 9240, uniqueId: 'fault', identifier: 'fault', label: 'Fault',"
                        + " type: 1, displayOrder: 2, visible: true}"),
                "workSpecs", json("{id: 602, uniqueId: 'ws-repair', name: 'Repair', label: 'Repair', formSpecId: 9240,"
                        + " formSpecUniqueId: 'fs-repair', workType: 1, displayOrder: 2, assignAllowed: true,"
                        + " rejectAllowed: true, webPrintEnabled: true, historyEnabled: true, deleted: false}"),
                json("{id: 603, uniqueId: 'ws-audit', name: 'Audit', label: 'Audit', formSpecId: 202,"
                        + " formSpecUniqueId: 'fs-service-check', workType: 1, displayOrder: 3, hasAccess: false, deleted: false}"),
                "workActionSpecs", json("{id: 711, workSpecId: 602, uniqueId: 'act-diagnose', name: 'Diagnose', actionType: 1,"
                        + " displayOrder: 1, startAction: true, assignable: true, nextActionSpecIds: '712',"
                        + " nextWorkSpecIds: '601,603', deleted: false}"),
                json("{id: 712, workSpecId: 602, uniqueId: 'act-quote', name: 'Parts quote', actionType: 15,"
                        + " displayOrder: 2, externalAccess: true, assignable: true, previousActionSpecIds: '711',"
                        + " finalAction: true, deleted: false}"),
                "works", repair(1341, "Pump repair - Sunrise Hospital", "2024-03-10 09:00:00"),
                repair(1342, "Valve repair - Sunrise Hospital", "2024-03-08 09:00:00"),
                repair(1343, "Chiller repair - Sunrise Hospital", "2024-03-06 09:00:00"),
                repair(1344, "Pump repair - Metro Textiles", "2024-03-09 09:00:00"),
                repair(1345, "Boiler repair - Lakeview School", "2024-03-11 09:00:00").put("globalWorkId", 1345)
                        .put("invitationState", 1).put("invitationPending", true),
                repair(1346, "Heater repair - Lakeview School", "2024-03-12 09:00:00").put("formId", JSONObject.NULL)
                        .put("invitationState", 1).put("invitationPending", true),
                "forms", sheet(1241), sheet(1242), sheet(1243), sheet(1244), sheet(1245),
                "formFields", site(1241, "SITE-7"), site(1242, "SITE-7"), site(1243, "SITE-7"), site(1244, "SITE-9"),
                site(1245, "SITE-3"),
                "workStatuses", json("{id: 5341, workId: 1341, workSpecId: 602, actionSpecId: 711, currentActionId: 711,"
                        + " actionName: 'Diagnose', completed: false}"),
                json("{id: 5345, workId: 1345, workSpecId: 602, actionSpecId: 711, currentActionId: 711,"
                        + " actionName: 'Diagnose', completed: false}"),
                json("{id: 5346, workId: 1346, workSpecId: 602, actionSpecId: 711, currentActionId: 711,"
                        + " actionName: 'Diagnose', completed: false}"));
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private static JSONObject repair(long id, String name, String start) throws Exception {
        return work(id, name, 101, 901, id - 100).put("workSpecId", REPAIR_SPEC).put("startTime", start);
    }

    private static JSONObject sheet(long id) throws Exception {
        return form(id, 101, "R-" + id).put("formSpecId", 9240).put("formSpecUniqueId", "fs-repair");
    }

    private static JSONObject site(long formId, String site) throws Exception {
        return value(formId, 9340, site).put("formSpecId", 9240);
    }

    /** The work screen as the works list opens it, once the work is loaded. */
    private WorkActivity open(long remoteWorkId) throws Exception {
        long workSpecId = Long.parseLong(value("SELECT work_spec_id FROM works WHERE remote_id = " + remoteWorkId));
        Intent intent = new Intent(app, WorkActivity.class).putExtra("_id", localId(remoteWorkId))
                .putExtra("workSpecId", workSpecId).putExtra("editMode", false);
        WorkActivity activity = Robolectric.buildActivity(WorkActivity.class, intent).setup().get();
        View loader = activity.findViewById(R.id.progress_spinner);
        assertTrue(idleUntil(() -> loader.getVisibility() == View.GONE));
        return activity;
    }

    private static boolean visible(WorkActivity activity, int item) {
        return shadowOf(activity).getOptionsMenu().findItem(item).isVisible();
    }

    /** The latest dialog's button (AlertDialog.Builder buttons answer through the looper). */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Job 38: after Diagnose, Next work offers the specs that may follow it (Installation, Audit);
     * Audit, which Asha may not open, is refused; Installation opens a new work tied to W-1341
     * and its Diagnose, and the saved work keeps that parent, also on the server.
     */
    @Test
    public void nextWorkIsCreatedUnderItsParent() throws Exception {
        serverHoldsRepairs();
        provision();
        long parent = localId(1341);
        WorkActivity activity = open(1341);
        assertTrue(visible(activity, R.id.nextWork));

        shadowOf(activity).clickMenuItem(R.id.nextWork);
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertEquals("Please select your next work:", ((TextView) dialog.findViewById(R.id.heading)).getText().toString());
        button(dialog, "Audit").performClick();
        assertEquals("You don't have permission to access this work.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        button(dialog, "Installation").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("nextWorkAction", next.getAction());
        assertEquals(parent, next.getLongExtra("parentLocalWorkId", 0L));
        assertEquals(711L, next.getLongExtra("parentActionSpecId", 0L));
        assertEquals(WORK_SPEC, next.getLongExtra("workSpecId", 0L));

        WorkActivity child = Robolectric.buildActivity(WorkActivity.class, next).setup().get();
        View form = child.findViewById(R.id.formHolderEditWork);
        assertTrue(idleUntil(() -> WorkEditTest.field(form, "Machine serial number") != null));
        WorkEditTest.field(form, "Machine serial number").setText("CH-7001");
        WorkEditTest.field(form, "Condition").setText("New");
        shadowOf(child).clickMenuItem(R.id.saveWork);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.workSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(idleUntil(child::isFinishing));
        String id = value("SELECT _id FROM works WHERE work_spec_id = 601 AND (remote_id IS NULL OR remote_id != 1301)");
        assertEquals(String.valueOf(parent), value("SELECT parent_local_work_id FROM works WHERE _id = " + id));
        assertEquals("711", value("SELECT parent_action_spec_id FROM works WHERE _id = " + id));
        assertTrue(idleUntil(() -> value("SELECT remote_id FROM works WHERE _id = " + id) != null));
        assertEquals("711", serverRecord("works", "clientWorkId", id).optString("parentActionSpecId"));
    }

    /**
     * Job 39: Assign actions lists the spec's assignable actions; a cancelled pick assigns nothing,
     * Vikram picked for Parts quote is stored for W-1341 and synced with him as the assignee.
     */
    @Test
    public void actionIsAssignedToThePickedEmployee() throws Exception {
        serverHoldsRepairs();
        provision();
        long id = localId(1341);
        WorkActivity activity = open(1341);
        assertTrue(visible(activity, R.id.assignActions));

        shadowOf(activity).clickMenuItem(R.id.assignActions);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkActionAssignmentsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(REPAIR_SPEC, intent.getLongExtra("workSpecId", 0L));
        assertEquals(id, intent.getLongExtra("workId", 0L));
        WorkActionAssignmentsActivity assign = Robolectric.buildActivity(WorkActionAssignmentsActivity.class, intent).setup().get();
        RecyclerView list = assign.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        String screen = shown(list);
        assertTrue(screen, screen.contains("Diagnose\nNot assigned (tap to assign)\nParts quote\nNot assigned (tap to assign)"));

        list.getChildAt(0).performClick();
        Intent pick = shadowOf(assign).getNextStartedActivity();
        assertEquals(EmployeesActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("pick", pick.getAction());
        shadowOf(assign).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("0", value("SELECT count(*) FROM assignments"));

        list.getChildAt(1).performClick();
        pick = shadowOf(assign).getNextStartedActivity();
        shadowOf(assign).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("localEmployeeId", 102L));
        assertEquals("102", value("SELECT employee_id FROM assignments WHERE action_spec_id = 712 AND local_work_id = " + id));
        assertEquals("1341", value("SELECT work_id FROM assignments WHERE action_spec_id = 712"));
        idleUntil(() -> shown(list).contains("Assigned to"));
        assertTrue(shown(list), shown(list).contains("Parts quote\nAssigned to Vikram Shah"));
        assertTrue(idleUntil(() -> "false".equals(value("SELECT dirty FROM assignments WHERE action_spec_id = 712"))));
        JSONObject sent = serverRecord("assignments", "actionSpecId", "712");
        assertEquals("1341", sent.optString("workId"));
        assertEquals("102", sent.optString("employeeId"));
    }

    /** The work screen's action button: of its two buttons, the one not adding attachments. */
    private static Button actionButton(WorkActivity activity) {
        Button first = activity.findViewById(R.id.button1);
        Button second = activity.findViewById(R.id.button2);
        return "Add attachment".equals(String.valueOf(first.getText())) ? second : first;
    }

    /**
     * Jobs 38 and 42: on the invited W-1345 the action button offers the action after Diagnose,
     * Parts quote, which may also be sent to an external user; the server's replacement records
     * the request for the work and answers, and the app says it was sent.
     */
    @Test
    public void actionIsSentToAnExternalUser() throws Exception {
        serverHoldsRepairs();
        provision();
        WorkActivity activity = open(1345);

        actionButton(activity).performClick();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(shown(dialog), button(dialog, "Parts quote") != null);
        button(dialog, "Send Parts quote to external user").performClick();

        assertTrue(idleUntil(() -> "Request sent successfully".equals(ShadowToast.getTextOfLatestToast())));
        JSONObject request = server.getStore().records("externalFillRequests").get(0);
        assertEquals(1345L, request.getLong("workId"));
        assertEquals("712", request.getString("workActionSpecId"));
    }

    /**
     * Job 42's checks: a work the server doesn't share yet (no global id) is not sent; with the
     * server unreachable the app says the request failed. Either way the action button is free
     * again.
     */
    @Test
    public void externalRequestNeedsASharedWorkAndTheServer() throws Exception {
        serverHoldsRepairs();
        provision();
        WorkActivity unshared = open(1346);
        actionButton(unshared).performClick();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        button(dialog, "Send Parts quote to external user").performClick();
        assertEquals("Please sync the work first", ShadowToast.getTextOfLatestToast());
        assertTrue(actionButton(unshared).isEnabled());

        WorkActivity activity = open(1345);
        server.stop();
        actionButton(activity).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        button(dialog, "Send Parts quote to external user").performClick();

        assertTrue(idleUntil(() -> "Fetch failed due to network error.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(actionButton(activity).isEnabled());
    }

    /**
     * The menus follow the spec and the work: on W-1301 (Installation: no web print, no history,
     * no assignable actions, no action done, no site code) Print, Tools, Assign actions, Next work
     * and Last three works are hidden; on W-1344 of the Repair spec, with no action done yet, only
     * Next work is, and Tools (job 40) opens the work's tools drawer.
     */
    @Test
    public void menusFollowTheSpecAndTheWork() throws Exception {
        serverHoldsRepairs();
        provision();
        WorkActivity installation = open(1301);
        assertFalse(visible(installation, R.id.webPrintForm));
        assertFalse(visible(installation, R.id.assignActions));
        assertFalse(visible(installation, R.id.nextWork));
        assertFalse(visible(installation, R.id.lastThreeWorks));
        assertFalse(visible(installation, R.id.workTools));
        assertTrue(visible(installation, R.id.favorite));

        WorkActivity repair = open(1344);
        assertFalse(visible(repair, R.id.nextWork));
        assertTrue(visible(repair, R.id.webPrintForm));
        assertTrue(visible(repair, R.id.assignActions));
        assertTrue(visible(repair, R.id.lastThreeWorks));
        assertTrue(visible(repair, R.id.workTools));
        shadowOf(repair).clickMenuItem(R.id.workTools);
        DrawerLayout drawer = repair.findViewById(R.id.drawerLayout);
        // The drawer slides in as frames are drawn; this machine draws none, so the test steps it.
        for (int i = 0; i < 20 && !drawer.isDrawerOpen(Gravity.RIGHT); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    /** Job 40: Favorite is saved on the work and toggles back; its title follows. */
    @Test
    public void favoriteIsSavedAndUndone() throws Exception {
        serverHoldsRepairs();
        provision();
        long id = localId(1341);
        WorkActivity activity = open(1341);
        assertTrue(visible(activity, R.id.favorite));

        shadowOf(activity).clickMenuItem(R.id.favorite);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", value("SELECT favorite FROM works WHERE _id = " + id));
        assertEquals("Unfavorite", String.valueOf(shadowOf(activity).getOptionsMenu().findItem(R.id.favorite).getTitle()));

        shadowOf(activity).clickMenuItem(R.id.favorite);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", value("SELECT favorite FROM works WHERE _id = " + id));
        assertEquals("Favorite", String.valueOf(shadowOf(activity).getOptionsMenu().findItem(R.id.favorite).getTitle()));
    }

    /**
     * Job 40: Last three works lists the other works of the same site (W-1342, W-1343), not this
     * one nor the repair at another site.
     */
    @Test
    public void lastThreeWorksListsTheSameSitesWorks() throws Exception {
        serverHoldsRepairs();
        provision();
        WorkActivity activity = open(1341);
        assertTrue(visible(activity, R.id.lastThreeWorks));

        shadowOf(activity).clickMenuItem(R.id.lastThreeWorks);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorksActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("showLastThreeWorks", intent.getAction());
        WorksActivity works = Robolectric.buildActivity(WorksActivity.class, intent).setup().get();
        assertTrue(idleUntil(() -> shown(works.getWindow().getDecorView()).contains("Valve repair")));
        String screen = shown(works.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Valve repair - Sunrise Hospital"));
        assertTrue(screen, screen.contains("Chiller repair - Sunrise Hospital"));
        assertFalse(screen, screen.contains("Pump repair"));
    }

    /**
     * Job 40: the monthly time sheet (an item the menu keeps hidden; run as the menu runs it)
     * asks first, then opens the server's time-sheet report of the work's employee for the
     * month of the work.
     */
    @Test
    public void monthlyTimeSheetOpensTheEmployeesReport() throws Exception {
        serverHoldsRepairs();
        provision();
        WorkActivity activity = open(1341);
        assertFalse(visible(activity, R.id.monthTimeSheetReport));

        shadowOf(activity).clickMenuItem(R.id.monthTimeSheetReport);
        assertEquals("Open the monthly time-sheet report?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobileReportsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("action_monthly_time_sheet", intent.getAction());
        assertEquals(101L, intent.getLongExtra("assignedEmpid", 0L));
        assertEquals("2024-03-01 00:00:00", intent.getStringExtra("startTime"));
        assertEquals("2024-03-31 23:59:59", intent.getStringExtra("EndTime"));

        MobileReportsActivity report = Robolectric.buildActivity(MobileReportsActivity.class, intent).setup().get();
        String url = shadowOf((WebView) report.findViewById(R.id.mobileReportsWebView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl() + "service/report/timesheet/101?"));
        assertTrue(url, url.contains("startTime=2024-03-01%2000%3A00%3A00"));
        assertTrue(url, url.contains("endTime=2024-03-31%2023%3A59%3A59"));
    }

    /**
     * Job 41: Print asks the DownloadManager for the work's PDF from the server (which serves it);
     * once downloaded, the screen offers to open it and hands it to a PDF viewer through the
     * FileProvider.
     */
    @Test
    public void workIsDownloadedAsPdfAndOpened() throws Exception {
        serverHoldsRepairs();
        provision();
        WorkActivity activity = open(1341);
        assertTrue(visible(activity, R.id.webPrintForm));
        // As on a phone, the public Downloads folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());

        shadowOf(activity).clickMenuItem(R.id.webPrintForm);
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        String url = shadowOf(request).getUri().toString();
        assertEquals(server.getBaseUrl() + "service/process/pdf/download/101/1341?entityType=2", url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals("application/pdf", connection.getContentType());
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to open PDF?", shadowOf(offer).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("in.dorsanex.effortplus.fileprovider", open.getData().getAuthority());
        assertTrue(open.getData().getPath(), open.getData().getPath().endsWith(".pdf"));
    }

    /** Job 41's check: without a network no download is asked for. */
    @Test
    public void pdfNeedsTheNetwork() throws Exception {
        serverHoldsRepairs();
        provision();
        WorkActivity activity = open(1341);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        shadowOf(activity).clickMenuItem(R.id.webPrintForm);

        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("Please ensure that you are connected to the Internet"));
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
