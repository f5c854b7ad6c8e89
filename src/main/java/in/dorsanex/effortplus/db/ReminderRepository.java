package in.dorsanex.effortplus.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.RemarksRemindersReceiver;
import in.dorsanex.effortplus.model.Work;

import java.util.Date;

/**
 * Access to reminders (the reminders set on works): a work's remark with its reminder date, one
 * row per work (remote_id the work's server id), and the alarm that shows the remark then.
 */
public class ReminderRepository {
    private static ReminderRepository instance;

    private final Context context;

    private ReminderRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ReminderRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ReminderRepository(context);
        }
        return instance;
    }

    /**
     * Keeps the work's remark with its reminder date and, unless the work had that very reminder
     * already, sets the alarm (RemarksRemindersReceiver, action reminderStart) for that date; a
     * reminder that came again with the work is not shown twice.
     */
    public void save(DbSession session, Work work, String remarks, Date reminderDate) {
        String remoteId = String.valueOf(work.getRemoteId());
        String time = DateUtils2.formatDateTime(reminderDate);
        try (Cursor cursor = session.query("reminders", new String[] {"message", "reminder_time"},
                "remote_id = ?", new String[] {remoteId}, null, null, null)) {
            if (cursor.moveToFirst() && TextUtils.equals(cursor.getString(0), remarks)
                    && TextUtils.equals(cursor.getString(1), time)) {
                return;
            }
        }
        session.delete("reminders", "remote_id = ?", new String[] {remoteId});
        ContentValues values = new ContentValues();
        values.put("remote_id", work.getRemoteId());
        values.put("message", remarks);
        values.put("reminder_time", time);
        session.insert("reminders", null, values);

        Intent intent = new Intent("reminderStart").setClass(context, RemarksRemindersReceiver.class)
                .putExtra("remarks", remarks).putExtra("workSpecid", work.getWorkSpecId())
                .putExtra("workId", work.getLocalId().longValue()).putExtra("remiderDate", reminderDate.getTime());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, reminderDate.getTime(), PendingIntent.getBroadcast(context,
                work.getLocalId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
