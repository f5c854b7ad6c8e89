/*
 * Shows one checkable row for each action spec id in the given list. Each row is labelled with the
 * name that ActionSpecRepository returns for that id. The ticks are read from, and written
 * straight into, the static set WorkActivity.selectedActionIds, so the work screen sees every
 * change as it happens without any call back. Each bind removes the holder's old listener before
 * it sets the check state, and then attaches a new listener for that row's id.
 */
package app.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.WorkActivity;
import in.dorsanex.effortplus.model.ActionSpec;
import in.dorsanex.effortplus.y3.ActionSpecRepository;

import java.util.List;
import java.util.Set;

/**
 * The actions of a work spec as a checkable list, by action spec id, for the work screen's
 * "sort by action" sheet: each row shows the action's name and ticks the actions to filter the
 * completed actions by.
 */
public class ActionSelectionAdapter extends RecyclerView.Adapter<ActionSelectionAdapter.ActionViewHolder> {

    private final Context context;
    private final List<Long> actionSpecIds;

    public ActionSelectionAdapter(Context context, List<Long> actionSpecIds) {
        this.context = context;
        this.actionSpecIds = actionSpecIds;
    }

    /** The ticked action spec ids: the work screen's selection. */
    private Set<Long> getSelectedActionIds() {
        return WorkActivity.selectedActionIds;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never called and never reads from a
        // null list.
        return actionSpecIds == null ? 0 : actionSpecIds.size();
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_action_selection,
                parent, false);
        return new ActionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        final Long actionSpecId = actionSpecIds.get(position);
        // The name is looked up again on every bind. A spec that cannot be found, or one without a
        // name, shows an empty label.
        ActionSpec actionSpec = ActionSpecRepository.getInstance(context.getApplicationContext())
                .getActionSpec(actionSpecId);
        // A recycled holder still carries the listener of the row it showed before. Without this
        // line, setChecked would fire that listener and add or remove the other row's id in the
        // shared set.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(actionSpec == null || actionSpec.getName() == null ? "" : actionSpec.getName());
        holder.checkBox.setChecked(getSelectedActionIds().contains(actionSpecId));
        // The listener captures this row's own id, so a toggle changes only that id. Adding an id
        // already in the set, or removing one not in it, leaves the set unchanged.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getSelectedActionIds().add(actionSpecId);
                } else {
                    getSelectedActionIds().remove(actionSpecId);
                }
            }
        });
    }

    static class ActionViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;

        ActionViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.actionSelectionCheckBox);
        }
    }
}
