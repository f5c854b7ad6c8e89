package dayplan.customers.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dayplan.customers.CursorRecyclerAdapter;
import in.dorsanex.effortplus.R;

/**
 * The list of a work screen's drawer: one row per entry of the work's history, from a cursor
 * with the columns {@code _id}, {@code name}, {@code description} (a second line, may be null)
 * and {@code employee_id} (the local employees._id of the person the entry is about, may be
 * null). A tapped row is marked as the selected one and reported, with its person's id, to the
 * {@link RefreshableView}.
 */
public class HistoryCursorAdapter extends CursorRecyclerAdapter<HistoryCursorAdapter.HistoryViewHolder> {

    /**
     * The screen that shows the list and acts on a tapped row.
     */
    public interface RefreshableView {
        /**
         * A row was tapped: its view, position and {@code employee_id}.
         */
        void onItemSelected(View view, int position, Long id);
    }

    private RefreshableView refreshableView;
    private Long selectedId;

    /**
     * The cursor holds the rows the history store gave for the work (workId) and its history key.
     */
    public HistoryCursorAdapter(Context context, Cursor cursor, long workId, String historyKey) {
        super(context, cursor);
    }

    public void setRefreshableView(RefreshableView refreshableView) {
        this.refreshableView = refreshableView;
    }

    /**
     * Marks the rows of this {@code employee_id} as the selected ones (none for null).
     */
    public void setSelectedId(Long id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    /**
     * Drops the rows and closes their cursor; the selection is kept for the next cursor.
     */
    public void clear() {
        changeCursor(null);
    }

    /**
     * Drops the rows and the selection, as when the drawer closes.
     */
    public void reset() {
        selectedId = null;
        clear();
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history,
                parent, false);
        return new HistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, Cursor cursor) {
        int employeeColumn = cursor.getColumnIndex("employee_id");
        Long employeeId = employeeColumn < 0 || cursor.isNull(employeeColumn) ? null : cursor.getLong(employeeColumn);
        int nameColumn = cursor.getColumnIndex("name");
        String name = nameColumn < 0 ? null : cursor.getString(nameColumn);
        int descriptionColumn = cursor.getColumnIndex("description");
        String description = descriptionColumn < 0 ? null : cursor.getString(descriptionColumn);
        holder.itemView.setTag(employeeId);
        holder.itemView.setActivated(employeeId != null && employeeId.equals(selectedId));
        holder.nameView.setText(name == null ? "" : name);
        holder.descriptionView.setText(description);
        holder.descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView descriptionView;

        HistoryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.historyNameTextView);
            descriptionView = itemView.findViewById(R.id.historyDescriptionTextView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (refreshableView != null) {
                refreshableView.onItemSelected(view, getAdapterPosition(), (Long) view.getTag());
            }
        }
    }
}
