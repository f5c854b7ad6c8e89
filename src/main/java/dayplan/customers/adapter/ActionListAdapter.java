package dayplan.customers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.ActionRestriction;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.TaskProgressItem;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.model.ActionStatus;
import in.dorsanex.effortplus.provider.ProgressGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A work's actions by group, as the work screen lists them: a heading per group (its name, and
 * when all its actions are done, the time of the last) and a row per action with how far it has
 * got. A tapped action row goes to the item click listener, tagged with what opening the action
 * needs: R.id.form_spec_id (String, the form's unique id; none without a form),
 * R.id.local_form_id (Long, the filled form, 0 when none), R.id.work_local_id (Long),
 * R.id.action_spec_id (Long), R.id.is_end_action (Boolean) and R.id.time_line_view_group_heading
 * (String, the group's name). Rows of the tools group are not tappable. Each action is shown as
 * AppUtils.getActionRestriction finds it for the work: hidden ones are left out, read-only and
 * disabled ones are dimmed (a tap still goes to the listener, which tells why).
 */
public class ActionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told about a tap on an action row; the view is the row.
     */
    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    private static final int TYPE_GROUP = 0;
    private static final int TYPE_ITEM = 1;

    private final Context context;
    private final List<ProgressGroup> groups;
    /** The rows: each a ProgressGroup (heading) or a TaskProgressItem (action). */
    private final List<Object> rows = new ArrayList<Object>();
    private Set<Long> hiddenFieldIds = Collections.emptySet();
    private Set<Long> excludedFormIds = Collections.emptySet();
    private ItemClickListener onItemClickListener;

    public ActionListAdapter(Context context, List<ProgressGroup> groups) {
        this.context = context;
        this.groups = groups;
        buildRows();
    }

    /**
     * The action spec ids whose actions are not shown (the restriction's hidden set).
     */
    public void setHiddenFieldIds(Set<Long> hiddenFieldIds) {
        this.hiddenFieldIds = hiddenFieldIds == null ? Collections.<Long>emptySet() : hiddenFieldIds;
        buildRows();
    }

    /**
     * The local ids of the work's action statuses that the list shows (the restriction's listed
     * set).
     */
    public void setExcludedFormIds(Set<Long> excludedFormIds) {
        this.excludedFormIds = excludedFormIds == null ? Collections.<Long>emptySet() : excludedFormIds;
        buildRows();
    }

    private ActionRestriction restrictionOf(TaskProgressItem item) {
        return AppUtils.getActionRestriction(context.getApplicationContext(), item.getWorkId(),
                item.getWorkSpecId(), item.getAction().getId(), hiddenFieldIds, excludedFormIds);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private void buildRows() {
        rows.clear();
        if (groups != null) {
            for (ProgressGroup group : groups) {
                List<TaskProgressItem> items = new ArrayList<TaskProgressItem>();
                if (group.getItems() != null) {
                    for (TaskProgressItem item : group.getItems()) {
                        if (item.getAction() == null || !restrictionOf(item).isHidden()) {
                            items.add(item);
                        }
                    }
                }
                if (!items.isEmpty()) {
                    rows.add(group);
                    rows.addAll(items);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof ProgressGroup ? TYPE_GROUP : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_GROUP) {
            return new GroupViewHolder(inflater.inflate(R.layout.list_item_action_group, parent, false));
        }
        return new ItemViewHolder(inflater.inflate(R.layout.list_item_action_progress, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupViewHolder) {
            bindGroup((GroupViewHolder) holder, (ProgressGroup) rows.get(position));
        } else {
            bindItem((ItemViewHolder) holder, (TaskProgressItem) rows.get(position));
        }
    }

    private void bindGroup(GroupViewHolder holder, ProgressGroup group) {
        String name = group.getGroup() != null ? group.getGroup().getName() : group.isToolGroup() ? "Tools" : "";
        holder.nameView.setText(name == null ? "" : name);
        holder.timeView.setText(group.isCompleted() && group.getCompletedTime() != null
                ? AppUtils.formatDateTime(group.getCompletedTime()) : "");
    }

    private void bindItem(ItemViewHolder holder, TaskProgressItem item) {
        ActionSpec action = item.getAction();
        ActionStatus status = item.getActionStatus();
        View row = holder.itemView;
        row.setTag(R.id.form_spec_id, action == null ? null : action.getFormSpecUniqueId());
        row.setTag(R.id.time_line_view_group_heading, item.getGroupName());
        row.setTag(R.id.local_form_id, status == null || status.getFormId() == null ? Long.valueOf(0L)
                : status.getFormId());
        row.setTag(R.id.work_local_id, item.getWorkId());
        row.setTag(R.id.action_spec_id, action == null ? null : action.getId());
        row.setTag(R.id.is_end_action, action != null && action.isWorkEndAction());
        row.setClickable(action != null);
        if (action != null) {
            ActionRestriction restriction = restrictionOf(item);
            row.setAlpha(restriction.isReadOnly() || restriction.isDisabled() ? 0.5f : 1f);
        } else {
            row.setAlpha(1f);
        }

        holder.nameView.setText(action == null ? item.getGroupName() : action.getName());
        String statusText = describe(item.getStatus());
        if (item.getCompletedTime() != null) {
            statusText = statusText + " " + AppUtils.formatDateTime(item.getCompletedTime());
        }
        holder.statusView.setText(statusText);
    }

    private static String describe(TaskProgressItem.ProgressStatus status) {
        if (status == null) {
            return "";
        }
        switch (status) {
            case DRAFT:
                return "Draft";
            case COMPLETED:
                return "Completed";
            case DEVIATION:
                return "Completed with deviation";
            case VALIDATION:
                return "Completed, to validate";
            case ACCOUNTANT_FEEDBACK:
                return "Completed, feedback pending";
            default:
                return "Pending";
        }
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView timeView;

        GroupViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.actionGroupNameTextView);
            timeView = itemView.findViewById(R.id.actionGroupTimeTextView);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView statusView;

        ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.actionNameTextView);
            statusView = itemView.findViewById(R.id.actionStatusTextView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION
                    && ((TaskProgressItem) rows.get(position)).getAction() != null) {
                onItemClickListener.onItemClick(view, position);
            }
        }
    }
}
