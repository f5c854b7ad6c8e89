/*
 * Tests for answering work invitations. The server is first seeded with two invitation works and
 * their forms, and provision() syncs them down to the app. Each test opens the invitations screen
 * for the spec and waits for both cards to load. The tests cover accepting and rejecting through a
 * confirm dialog, opening a work by tapping its card, and refusing answers while starting work is
 * required but the day is not started. Outcomes are checked in the local works table and, for
 * answers, in the server's store.
 */
package in.dorsanex.effortplus.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.WorkActivity;
import in.dorsanex.effortplus.WorkAndActionInvitationsActivity;
import in.dorsanex.effortplus.y3.PreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 43: answering the work invitations the sync brought. */
public class WorkInvitationsTest extends WorkTestBase {

    /** Two works Meera invites Asha to; the sync brings them down. */
    private void invitedToTwoWorks() throws Exception {
        // The server must hold these records before provision() so that the first sync brings them
        // down.
        serverAlsoHolds("works", invitation(work(1321, "Cooling tower inspection", 101, 902, 1221L)),
                invitation(work(1322, "AHU replacement", 101, 901, 1222L)),
                "forms", form(1221, 101, "Cooling tower inspection"), form(1222, 101, "AHU replacement"));
        provision();
    }

    private static JSONObject invitation(JSONObject work) throws Exception {
        // invitationAccepted 0 marks an unanswered invitation; the tests expect 1 after accepting,
        // -1 after rejecting, and 0 when an answer is refused.
        return work.put("invitation", true).put("invitationState", 1).put("invitationAccepted", 0)
                .put("invitationTime", "2024-03-01 10:00:00");
    }

    private WorkAndActionInvitationsActivity openInvitations() throws Exception {
        Intent intent = new Intent(app, WorkAndActionInvitationsActivity.class).putExtra("work_spec_id", WORK_SPEC)
                .putExtra("title", "Installation");
        WorkAndActionInvitationsActivity screen = Robolectric.buildActivity(WorkAndActionInvitationsActivity.class,
                intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The list loads asynchronously, so the test polls until both invitations are in the
        // adapter.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 2));
        return screen;
    }

    /** The card of the work with this name (the list laid out first, as a frame would). */
    private static View card(RecyclerView list, String name) {
        // A RecyclerView creates no child views until it is measured and laid out; without this
        // step getChildCount() is 0 and card() finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        // Returns null when no laid-out card shows the name, and the caller's next findViewById
        // would then fail.
        return null;
    }

    private void answer(View card, int button) {
        card.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each answer first opens a confirm dialog; okButton confirms it.
        dialog.findViewById(R.id.okButton).performClick();
        // Runs posted main-thread work so the list has updated before the caller checks the item
        // count.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptingAndRejectingAnswerTheInvitationsAndSyncTheAnswers() throws Exception {
        invitedToTwoWorks();
        WorkAndActionInvitationsActivity screen = openInvitations();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        String first = shown(card(list, "Cooling tower inspection"));
        assertTrue(first, first.contains("Installation"));
        assertTrue(first, first.contains("2024-03-04 09:00 - 18:00"));

        answer(card(list, "Cooling tower inspection"), R.id.accept_button);
        // The answered invitation leaves the list at once, so only one card remains.
        assertEquals(1, list.getAdapter().getItemCount());
        answer(card(list, "AHU replacement"), R.id.reject_button);
        assertEquals(0, list.getAdapter().getItemCount());

        assertEquals("1", value("SELECT invitation_accepted FROM works WHERE remote_id = 1321"));
        assertEquals("-1", value("SELECT invitation_accepted FROM works WHERE remote_id = 1322"));
        // Once the list is empty, the no-invitation view is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noInvitation).getVisibility());
        // the answers went up with the sync the screen asked for
        assertTrue(idleUntil(() -> invitationAnswer(1321) == 1 && invitationAnswer(1322) == -1));
    }

    private int invitationAnswer(long workId) {
        try {
            // Scans the server's works records for the one whose workId matches.
            for (JSONObject work : server.getStore().records("works")) {
                if (work.optLong("workId") == workId) {
                    return work.optInt("invitationAccepted");
                }
            }
            // Returns 0 when the record is missing, which reads the same as unanswered, so
            // idleUntil simply keeps polling.
            return 0;
        } catch (Exception e) {
            // The checked exception is wrapped so this method can be called inside the idleUntil
            // lambda.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void tappingAnInvitationOpensItsWork() throws Exception {
        invitedToTwoWorks();
        WorkAndActionInvitationsActivity screen = openInvitations();

        // The tap goes to the card body, not the accept or reject buttons.
        card(screen.findViewById(R.id.recycler_view), "AHU replacement").findViewById(R.id.card_view).performClick();

        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), opened.getComponent().getClassName());
        // The opened screen receives the work's local id, not its remote id.
        assertEquals(localId(1322), opened.getLongExtra("_id", 0));
        assertEquals(WORK_SPEC, opened.getLongExtra("workSpecId", 0));
    }

    /** While starting work is required and the day isn't started, invitations can't be answered. */
    @Test
    public void answeringBeforeStartingWorkIsRefused() throws Exception {
        invitedToTwoWorks();
        PreferenceStore.getInstance(app).putString("startWorkMandatoryForActivities", "true");
        PreferenceStore.getInstance(app).putString("working", "false");
        WorkAndActionInvitationsActivity screen = openInvitations();

        card(screen.findViewById(R.id.recycler_view), "AHU replacement").findViewById(R.id.accept_button).performClick();

        // The check runs before any dialog opens, so no confirm dialog appears and a toast is
        // shown instead.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Please start work before doing any activity", ShadowToast.getTextOfLatestToast());
        // The stored answer is still 0, so nothing was recorded.
        assertEquals("0", value("SELECT invitation_accepted FROM works WHERE remote_id = 1322"));
    }
}
