package in.dorsanex.effortplus.model;

import java.io.Serializable;

/**
 * The work action waiting for a check-in: which action of which work, and the work's status when
 * it was chosen (its form is the draft to reopen). It travels with a check-in to the location
 * capture and back (inside an ActionResult), so the action can go on once the employee is checked
 * in.
 */
public class CheckInContext implements Serializable {

    private ActionSpec actionSpec;
    private Work work;
    private WorkStatus workStatus;

    public ActionSpec getActionSpec() {
        return actionSpec;
    }

    public void setActionSpec(ActionSpec actionSpec) {
        this.actionSpec = actionSpec;
    }

    public Work getWork() {
        return work;
    }

    public void setWork(Work work) {
        this.work = work;
    }

    /** The work's status when the action was chosen; its form (getFormId) is the action's draft. */
    public WorkStatus getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(WorkStatus workStatus) {
        this.workStatus = workStatus;
    }

    @Override
    public String toString() {
        return "CheckInContext{actionSpecId=" + (actionSpec == null ? null : actionSpec.getId())
                + ", workId=" + (work == null ? null : work.getLocalId())
                + ", formId=" + (workStatus == null ? null : workStatus.getFormId()) + "}";
    }
}
