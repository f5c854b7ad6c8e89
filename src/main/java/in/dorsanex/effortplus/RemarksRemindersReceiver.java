/*
 * Receives a reminder broadcast and, once the reminder time has passed, posts a notification for a
 * work item. The work must still be open and belong to, or be assigned to, the signed-in employee.
 * The notification shows the work spec's name and the remark, and opens WorkActivity in view mode
 * for that work.
 */
package in.dorsanex.effortplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import in.dorsanex.effortplus.db.WorkSpecRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.y3.WorkRepository;
import in.dorsanex.effortplus.model.Work;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Shows a notification for a remarks reminder once the reminder time has passed.
 * Tapping the notification opens the work screen.*/
public class RemarksRemindersReceiver extends BroadcastReceiver {

    /**
     * These fields are written again on each onReceive; nothing read here carries meaning between
     * broadcasts.
     */
    String remarks;
    Long workSpecId;
    Long workId;
    Long reminderDate;
    WorkSpecRepository workSpecStore;
    WorkRepository workRepository;
    String workName = "";
    String remarksText = "";
    PreferenceStore prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The repositories and preferences are fetched before the action check, so they are
        // obtained even for actions that are then ignored.
        String action = intent.getAction();
        workSpecStore = WorkSpecRepository.getInstance(context);
        workRepository = WorkRepository.getInstance(context);
        prefs = PreferenceStore.getInstance(context);
        if (TextUtils.equals(action, "reminderStart")) {
            // Each missing long extra defaults to 0, so a missing reminder date counts as already
            // passed.
            if(intent.getExtras() != null){
                remarks = intent.getExtras().getString("remarks");
                workSpecId = intent.getExtras().getLong("workSpecid",0);
                workId = intent.getExtras().getLong("workId",0);
                reminderDate = intent.getExtras().getLong("remiderDate",0);
            }
            Work work = workRepository.getWork(workId);
            Long currEmployeeId = prefs.getLong("employeeId");
            boolean isAssignedToThisEmployee = false;
            // The assigned list is split on commas and each entry is compared exactly with the
            // employee ID as text. For example, "12,45,7" matches 45, but "12, 45" does not,
            // because that entry is " 45".
            if (work != null && !TextUtils.isEmpty(work.getAssignedEmployeeIds())) {
                List<String> employeeIds = new ArrayList<>(Arrays.asList(TextUtils.split(work.getAssignedEmployeeIds(), ",")));
                if (employeeIds.contains(String.valueOf(currEmployeeId))) {
                    isAssignedToThisEmployee = true;
                }
            }
            // All four conditions must hold: the current time is past the reminder date, the work
            // exists, it is not closed, and the employee owns the work or is assigned to it.
            // Otherwise nothing is posted.
            if(System.currentTimeMillis() > reminderDate  && work != null && ! work.isClosed() && (AppUtils.areEqual(work.getEmployeeId(), currEmployeeId) || isAssignedToThisEmployee)){
                workName = workSpecStore.getWorkSpecName(workSpecId);
                remarksText = remarks;
                NotificationCompat.Builder builder;
                PendingIntent pendingIntent;
                NotificationManager notificationManager;
                String channelId = "118";
                String channelName = "remarks_reminder";
                Intent showIntent;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The work ID, cut down to an int, is the request code, so each work gets its
                    // own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of one that
                    // already exists. An ID beyond int range keeps only its low 32 bits, so two
                    // such IDs can share a slot.
                    int reqCode = workId.intValue();
                    showIntent = new Intent(context,WorkActivity.class);
                    showIntent.putExtra("editMode", false);
                    showIntent.putExtra("workSpecId", workSpecId);
                    showIntent.putExtra("_id", workId);
                    pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), reqCode, showIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                } else {
                    int reqCode = workId.intValue();
                    showIntent = new Intent(context,WorkActivity.class);
                    showIntent.putExtra("editMode", false);
                    showIntent.putExtra("workSpecId", workSpecId);
                    showIntent.putExtra("_id", workId);
                    // Below API 23 the same intent is built without FLAG_IMMUTABLE, which those
                    // versions do not have.
                    pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), reqCode, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // Custom-brand builds use their own drawable; all other builds use the icon
                // returned by AppUtils.getAppIcon.
                int effortIcon = AppUtils.isCustomBrand() ? R.drawable.kalpataru : AppUtils.getAppIcon();

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // From API 26 on, a channel is created before the builder is tied to it; creating
                // a channel whose ID already exists does not add a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel;
                    notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                    builder = new NotificationCompat.Builder(context, channelId);
                } else {
                    builder = new NotificationCompat.Builder(context.getApplicationContext());
                }
                // Auto-cancel removes the notification when it is tapped, and -1 turns on every
                // default (sound, vibration and lights).
                builder.setAutoCancel(true);
                builder.setDefaults(-1);
                builder.setContentTitle(workName);
                builder.setContentText(remarksText);
                builder.setTicker(remarksText);
                builder.setSmallIcon(effortIcon);
                builder.setContentIntent(pendingIntent);
                Notification notification = builder.build();
                // The notification ID is also the work ID cut down to an int, so a later reminder
                // for the same work replaces the earlier one rather than adding another.
                notificationManager.notify(workId.intValue(),notification);
            }

        }
    }
}
