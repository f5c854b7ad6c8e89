package in.dorsanex.effortplus;

import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.ActionStatus;

import java.util.Date;

/**
 * One row of a work's action progress list: an action of the work (or, in the tools group, a
 * tool's user), with how far it has got.
 */
public class TaskProgressItem {

    /**
     * How far an action has got: not started, saved as a draft, done, or done with a deviation,
     * a validation finding or feedback to give.
     */
    public enum ProgressStatus {
        PENDING,
        DRAFT,
        COMPLETED,
        DEVIATION,
        VALIDATION,
        ACCOUNTANT_FEEDBACK
    }

    private long workId;
    private long workSpecId;
    private ActionSpec action;
    private ActionStatus actionStatus;
    private Long groupId;
    private String groupName;
    private Long toolId;
    private Long userId;
    private ProgressStatus status;
    private Date completedTime;
    private boolean visible = true;

    public long getWorkId() {
        return workId;
    }

    public void setWorkId(long workId) {
        this.workId = workId;
    }

    public long getWorkSpecId() {
        return workSpecId;
    }

    public void setWorkSpecId(long workSpecId) {
        this.workSpecId = workSpecId;
    }

    /** The action spec; null for a tool's row. */
    public ActionSpec getAction() {
        return action;
    }

    public void setAction(ActionSpec action) {
        this.action = action;
    }

    /** The action's status on the work; null while it is pending. */
    public ActionStatus getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(ActionStatus actionStatus) {
        this.actionStatus = actionStatus;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    /** The group's name; for a tool's row, the tool user's name. */
    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public ProgressStatus getStatus() {
        return status;
    }

    public void setStatus(ProgressStatus status) {
        this.status = status;
    }

    public Date getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(Date completedTime) {
        this.completedTime = completedTime;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible == null || visible;
    }
}
