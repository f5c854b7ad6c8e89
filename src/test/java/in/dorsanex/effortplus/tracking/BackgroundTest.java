/*
 * Runs the app's background entry points the way Android would. Alarms are read from
 * ShadowAlarmManager and fired through their PendingIntents, and broadcasts go through the app
 * context. Results are checked in the fake server's record store, the posted notifications or the
 * local database. Each test starts from provision(), signIn() or a location fix, then backdates
 * stored settings such as last_attempted_sync_time to move past a period instead of waiting.
 * idleUntil polls where the result comes from background work; a single main-looper idle is used
 * where the assertion follows directly from the receiver.
 */
package in.dorsanex.effortplus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.ActionableWorksNotificationReceiver;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.FcmService;
import in.dorsanex.effortplus.FusedTrackReceiver;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.RemarksRemindersReceiver;
import in.dorsanex.effortplus.SyncAlarmReceiver;
import in.dorsanex.effortplus.SyncService;
import in.dorsanex.effortplus.WorkActivity;
import in.dorsanex.effortplus.WorkInvitationReceiver;
import in.dorsanex.effortplus.WorksActivity;
import in.dorsanex.effortplus.model.Work;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 73 and 75–78: the sync alarm, the reminders and notifications, the push token service. */
public class BackgroundTest extends TrackingTest {

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** A work of spec 601 (the synced Installation spec), stored as the sync stores works. */
    private long work(String json) throws Exception {
        // The work is parsed and saved the way the sync stores works; its local id is read after
        // saving.
        Work work = Work.fromJson(new JSONObject(json), app, false);
        WorkRepository.getInstance(app).saveWork(work, null, true);
        return work.getLocalId();
    }

    private static String minutesAgo(int minutes) {
        // 60000L makes the product a long; 20 minutes gives 1,200,000 ms before now, formatted
        // with DateUtils2.
        return DateUtils2.formatDateTime(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    @Test
    public void syncAlarmSendsWhatWaitsOncePerPeriod() throws Exception {
        provision();
        AppUtils.saveLocation(app, fix("gps", 12.9716, 77.5946), true, 1, null, null);
        AppUtils.saveLocation(app, fix("gps", 12.9721, 77.5950), true, 1, null, null);

        // The home screen arms the alarm; Android fires it.
        AppUtils.scheduleSync(app);
        // scheduleSync arms the alarm; its saved intent shows it targets SyncAlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SyncAlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // Within the period after the last attempt (the provisioning sync): nothing is sent.
        alarm.operation.send();
        // Fired right after the provisioning sync, the alarm falls within the period, so the
        // server holds 0 locations.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.getStore().records("locations").size());

        // 20 minutes later (sync every 15): both track points reach the server.
        settings("last_attempted_sync_time", minutesAgo(20));
        alarm.operation.send();
        assertTrue(idleUntil(() -> recordCount("locations") == 2));
        assertEquals(12.9716, server.getStore().records("locations").get(0).getDouble("latitude"), 1e-9);
    }

    /**
     * Wraps any exception from the store as unchecked, so the count can sit inside idleUntil's
     * condition lambda.
     */
    private int recordCount(String kind) {
        try {
            return server.getStore().records(kind).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void inactiveEmployeesSyncAtMostDaily() throws Exception {
        provision();
        AppUtils.saveLocation(app, fix("gps", 12.9716, 77.5946), true, 1, null, null);
        // An inactive employee with the last sync 20 minutes ago sends nothing; backdating
        // localSyncTime by 25 hours, past a day, lets the next firing send the one point.
        settings("isEmployeeInactive", "true", "last_attempted_sync_time", minutesAgo(20),
                "localSyncTime", minutesAgo(20));
        app.sendBroadcast(new Intent(app, SyncAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recordCount("locations"));

        settings("localSyncTime", minutesAgo(25 * 60));
        app.sendBroadcast(new Intent(app, SyncAlarmReceiver.class));
        assertTrue(idleUntil(() -> recordCount("locations") == 1));
    }

    @Test
    public void pendingInvitationsAreNotifiedAtMostHourly() throws Exception {
        signIn();
        // Two pending invitations are stored.
        work("{\"workId\": 1501, \"workSpecId\": 601, \"name\": \"Pump service\", \"invitation\": true, \"invitationState\": 1}");
        work("{\"workId\": 1502, \"workSpecId\": 601, \"name\": \"Boiler check\", \"invitation\": true, \"invitationState\": 1}");
        // Notifications left over from the sign-in are cleared, so only what the alarm posts is
        // counted.
        notifications().cancelAll();

        // The sign-in armed the hourly invitations alarm; Android fires it.
        PendingIntent alarm = alarmsOf(WorkInvitationReceiver.class).get(0).operation;
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        // Two invitations give a single summary notification.
        assertEquals(1, posted.size());
        assertEquals("You have pending work invitations.", shadowOf(posted.get(0)).getContentText());

        // Dismissed, and the alarm comes again within the hour: no new notification.
        notifications().cancelAll();
        // A second firing within the hour posts nothing, even though the earlier notification was
        // dismissed.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void actionableWorksAreNotifiedAndTheAlarmComesBack() throws Exception {
        // The sync brought Asha's work, the home screen found it actionable; the sign-in armed the
        // works reminder, and Android fires it.
        signIn();
        notifications().cancelAll();
        // Only the first alarm aimed at the receiver is fired.
        alarmsOf(ActionableWorksNotificationReceiver.class).get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("1 work waits for your action.", shadowOf(posted.get(0)).getContentText());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(WorksActivity.class.getName(), open.getComponent().getClassName());
        // The list it opens holds it.
        RecyclerView list = Robolectric.buildActivity(WorksActivity.class, open).setup().get()
                .findViewById(R.id.recycler_view);
        // The adapter fills asynchronously, so the count is polled until the one actionable work
        // appears.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 1));
        ShadowAlarmManager.ScheduledAlarm again = alarmsOf(ActionableWorksNotificationReceiver.class).get(0);
        // Firing re-arms the reminder about three hours ahead; one minute either way allows for
        // the time the test takes.
        long inThreeHours = System.currentTimeMillis() + 3 * 60 * 60 * 1000L;
        assertTrue(Math.abs(again.getTriggerAtMs() - inThreeHours) < 60000L);
    }

    @Test
    public void remarksReminderOpensTheWorkOnceDueForItsOwner() throws Exception {
        // Two works with a remark whose reminder came due a minute ago: Asha's, and one she made for Vikram.
        long due = (System.currentTimeMillis() - 60000L) / 1000 * 1000;
        // The server is restarted with just these two works, so the first sync brings their
        // reminders.
        restartServerWith(new JSONObject().put("works", new JSONArray()
                .put(new JSONObject("{\"workId\": 1501, \"workSpecId\": 601, \"name\": \"Pump service\", \"assignTo\": 101,"
                        + " \"employeeId\": 101, \"createdBy\": 103, \"remarks\": \"Carry the spare gasket\"}")
                        .put("reminderDate", DateUtils2.formatDateTime(new Date(due))))
                .put(new JSONObject("{\"workId\": 1502, \"workSpecId\": 601, \"name\": \"Boiler check\", \"assignTo\": 102,"
                        + " \"employeeId\": 102, \"createdBy\": 101, \"remarks\": \"Call the site manager\"}")
                        .put("reminderDate", DateUtils2.formatDateTime(new Date(due))))));
        provision();
        long mine = WorkRepository.getInstance(app).getWorkByRemoteId(1501L).getLocalId();

        // The sync set one alarm per reminder, for its date; Android fires them.
        List<ShadowAlarmManager.ScheduledAlarm> reminders = alarmsOf(RemarksRemindersReceiver.class);
        // One alarm per reminder is set, for the work the provisioned employee created as well as
        // for the one assigned to her.
        assertEquals(2, reminders.size());
        assertEquals(due, reminders.get(0).getTriggerAtMs());
        notifications().cancelAll();
        for (ShadowAlarmManager.ScheduledAlarm reminder : reminders) {
            // fireAlarm delivers each alarm's PendingIntent as Android would at its time.
            shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(reminder);
        }
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        // Only the work assigned to employee 101, the provisioned employee, is notified. The
        // notification's id is that work's local id cast to int, its title the spec's name and its
        // text the remark.
        assertEquals(1, posted.size());
        Notification reminder = shadowOf(notifications()).getNotification((int) mine);
        assertEquals("118", reminder.getChannelId());
        assertEquals("Installation", shadowOf(reminder).getContentTitle());
        assertEquals("Carry the spare gasket", shadowOf(reminder).getContentText());
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(WorkActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(mine, open.getLongExtra("_id", 0));
        assertEquals(601L, open.getLongExtra("workSpecId", 0));

        // The next sync brings the works again with the same reminders: none is set twice.
        AppUtils.startSync(app, false, false, "test");
        // The next sync starts in the background, so the test waits until isSyncRunning turns
        // false before checking alarms.
        assertTrue(idleUntil(() -> !SyncService.isSyncRunning()));
        // The fired reminders are not set again by a sync that brings them unchanged.
        assertTrue(alarmsOf(RemarksRemindersReceiver.class).isEmpty());
    }

    @Test
    public void theFusedTrackAlarmHoldsItsBroadcastUntilTheTrackIsSaved() throws Exception {
        // In the background, Android may end the process once a broadcast is finished.
        locationOn();
        simulate(fix("network", 12.9716, 77.5946));
        shadowOf(Looper.getMainLooper()).idle();
        Intent alarm = new Intent(app, FusedTrackReceiver.class);
        // The FusedTrackReceiver instance the tracking start registered is taken from the app's
        // registered receivers.
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().stream().map(w -> w.broadcastReceiver)
                .filter(r -> r instanceof FusedTrackReceiver).findFirst().get();
        app.sendBroadcast(alarm);
        // runOneTask delivers only the broadcast. The receiver has gone async, and its pending
        // result stays unfinished while the track is saved.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shadowOf(receiver).wentAsync());
        Future<?> finished = shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture();
        assertFalse(finished.isDone());
        // Idling lets the save finish, which finishes the pending result and leaves the network
        // fix in locations with purpose 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(finished.isDone());
        assertEquals("[provider=network, latitude=12.9716]", rows("SELECT provider, latitude FROM locations WHERE purpose = 1").toString());
    }

    @Test
    public void pushTokenRefreshReachesFcmService() {
        // The manifest resolves this action to exactly one service in the app's package,
        // FcmService.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(1, services.size());
        assertEquals(FcmService.class.getName(), services.get(0).serviceInfo.name);
        FcmService service = Robolectric.buildService(FcmService.class).create().get();
        assertEquals(null, service.onBind(new Intent("com.google.firebase.INSTANCE_ID_EVENT")));
    }
}
