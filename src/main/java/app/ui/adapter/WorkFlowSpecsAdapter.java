package app.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import dayplan.customers.CursorRecyclerAdapter;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.WorkFlowSpecsActivity;

/**
 * The workflow specs of EffortProvider.WorkFlowSpecs ([0] _id, [1] title), one checkable row each.
 * A row's check box is tagged with the spec id as a String; a change goes to the context when it
 * listens for check changes, as WorkFlowSpecsActivity does.
 */
public class WorkFlowSpecsAdapter extends CursorRecyclerAdapter<WorkFlowSpecsAdapter.SpecViewHolder>
        implements CompoundButton.OnCheckedChangeListener {

    public WorkFlowSpecsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public SpecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_work_flow_spec,
                parent, false);
        return new SpecViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SpecViewHolder holder, Cursor cursor) {
        String specId = String.valueOf(cursor.getLong(0));
        // No listener while the state is set, so binding reports no change.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setTag(specId);
        holder.checkBox.setText(cursor.isNull(1) ? "" : cursor.getString(1));
        holder.checkBox.setChecked(isChecked(specId));
        holder.checkBox.setOnCheckedChangeListener(this);
    }

    private boolean isChecked(String specId) {
        return Boolean.TRUE.equals(WorkFlowSpecsActivity.checkedItems.get(specId));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (context instanceof CompoundButton.OnCheckedChangeListener) {
            ((CompoundButton.OnCheckedChangeListener) context).onCheckedChanged(buttonView, isChecked);
        }
    }

    static class SpecViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;

        SpecViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.workFlowSpecCheckBox);
        }
    }
}
