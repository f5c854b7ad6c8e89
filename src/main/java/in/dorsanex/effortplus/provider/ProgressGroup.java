package in.dorsanex.effortplus.provider;

import in.dorsanex.effortplus.TaskProgressItem;
import in.dorsanex.effortplus.model.FormGroup;

import java.util.Date;
import java.util.List;

/**
 * One group of a work's action progress list: the actions of one action group of the work spec
 * (or, as the tools group, the work spec's tool), whether all of them are done and when the last
 * one was.
 */
public class ProgressGroup {

    private long workId;
    private long workSpecId;
    private FormGroup group;
    private boolean toolGroup;
    private boolean completed;
    private Date completedTime;
    private List<TaskProgressItem> items;

    public void setWorkId(long workId) {
        this.workId = workId;
    }

    public void setWorkSpecId(long workSpecId) {
        this.workSpecId = workSpecId;
    }

    /** The action group; null for the tools group. */
    public FormGroup getGroup() {
        return group;
    }

    public void setGroup(FormGroup group) {
        this.group = group;
    }

    public boolean isToolGroup() {
        return toolGroup;
    }

    public void setToolGroup(boolean toolGroup) {
        this.toolGroup = toolGroup;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /** When the group's last action was done; null while the group is not completed. */
    public Date getCompletedTime() {
        return completedTime;
    }

    public void setCompletedTime(Date completedTime) {
        this.completedTime = completedTime;
    }

    public List<TaskProgressItem> getItems() {
        return items;
    }

    public void setItems(List<TaskProgressItem> items) {
        this.items = items;
    }
}
