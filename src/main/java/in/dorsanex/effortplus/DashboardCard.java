package in.dorsanex.effortplus;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.model.WorkSpec;
import in.dorsanex.effortplus.y3.WorkRepository;

/**
 * The counts of one work spec's card on the dashboard (MyEffortActivity): the activity row
 * (today, incomplete, overdue) and the funnel (assigned, touched, not touched). Each count is the
 * number of works WorksActivity lists for the same key.
 */
public class DashboardCard {
    private Long workSpecId;
    private String name;
    private int todayCount;
    private int incompleteCount;
    private int overdueCount;
    private int assignedCount;
    private int touchedCount;
    private int untouchedCount;

    /**
     * The cards of the work specs, in their order, at most maxCards of them; deleted specs are
     * left out.
     */
    public static List<DashboardCard> build(Context context, List<WorkSpec> workSpecs, int maxCards) {
        List<DashboardCard> cards = new ArrayList<>();
        if (workSpecs == null) {
            return cards;
        }
        WorkRepository works = WorkRepository.getInstance(context);
        for (WorkSpec workSpec : workSpecs) {
            if (cards.size() >= maxCards) {
                break;
            }
            if (workSpec == null || workSpec.getId() == null || workSpec.isDeleted()) {
                continue;
            }
            long id = workSpec.getId();
            DashboardCard card = new DashboardCard();
            card.workSpecId = workSpec.getId();
            card.name = workSpec.getName();
            card.todayCount = works.getDashboardCount(id, "WORK_TODAY");
            card.incompleteCount = works.getDashboardCount(id, "WORK_INCOMPLETE");
            card.overdueCount = works.getDashboardCount(id, "WORK_OVERDUE");
            card.assignedCount = works.getDashboardCount(id, "LEAD_ASSIGNED");
            card.touchedCount = works.getDashboardCount(id, "LEAD_TOUCHED");
            card.untouchedCount = works.getDashboardCount(id, "LEAD_UNTOUCHED");
            cards.add(card);
        }
        return cards;
    }

    public Long getWorkSpecId() {
        return workSpecId;
    }

    public String getName() {
        return name;
    }

    public int getTodayCount() {
        return todayCount;
    }

    public int getIncompleteCount() {
        return incompleteCount;
    }

    public int getOverdueCount() {
        return overdueCount;
    }

    public int getAssignedCount() {
        return assignedCount;
    }

    public int getTouchedCount() {
        return touchedCount;
    }

    public int getUntouchedCount() {
        return untouchedCount;
    }
}
