package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.DayPlanApprovalStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to day_plan_approval_statuses: the approval requests of day plans and the answers to
 * them, one row each, oldest first. The plan's status (day_plans.status) follows its latest row.
 */
public class ApprovalRequestRepository {
    /** The columns in the order DayPlanApprovalStatus.fromCursor reads them. */
    private static final String[] COLUMNS = { "_id", "id", "day_plan_id", "status", "status_message",
            "submitted_by", "submitted_time", "status_changed_by", "status_changed_time", "created_time",
            "modified_time", "remarks", "client_side_id", "client_code", "client_modified_time" };

    private static ApprovalRequestRepository instance;

    private final Context context;

    private ApprovalRequestRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static ApprovalRequestRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ApprovalRequestRepository(context);
        }
        return instance;
    }

    /**
     * The plan's requests and answers, oldest first.
     */
    public List<DayPlanApprovalStatus> getApprovalStatuses(Long dayPlanId) {
        List<DayPlanApprovalStatus> statuses = new ArrayList<DayPlanApprovalStatus>();
        if (dayPlanId == null) {
            return statuses;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("day_plan_approval_statuses",
                COLUMNS, "day_plan_id = ?", new String[] { String.valueOf(dayPlanId) }, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                DayPlanApprovalStatus status = new DayPlanApprovalStatus();
                status.fromCursor(cursor);
                statuses.add(status);
            }
        } finally {
            cursor.close();
        }
        return statuses;
    }

    /**
     * The plan's latest request or answer; null when it was never sent for approval.
     */
    public DayPlanApprovalStatus getApprovalStatus(Long dayPlanId) {
        List<DayPlanApprovalStatus> statuses = getApprovalStatuses(dayPlanId);
        return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
    }

    /**
     * Adds the request (or answer) as the plan's latest, and gives the plan its status.
     */
    public synchronized void saveApprovalStatus(DayPlanApprovalStatus approvalStatus) {
        DbSession session = AppComponents.getInstance(context).writeSession();
        session.beginTransaction();
        try {
            session.insert("day_plan_approval_statuses", null, approvalStatus.toContentValues(null));
            if (approvalStatus.getDayPlanId() != null && approvalStatus.getStatus() != null) {
                ContentValues values = new ContentValues();
                values.put("status", approvalStatus.getStatus());
                session.update("day_plans", values, "_id = ?",
                        new String[] { String.valueOf(approvalStatus.getDayPlanId()) });
            }
            session.setTransactionSuccessful();
        } finally {
            session.endTransaction();
        }
    }
}
