/*
 * Shows each route cursor row, with its columns looked up by name. The row shows the route's name
 * and how many customers it has, counted from the comma-separated customer_ids. The row view
 * carries the route id, and a tap passes that view and the adapter position to the listener set
 * through setOnItemClickListener. Rows are simply not forwarded anywhere when no listener is set.
 */
package dayplan.customers;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.R;

/**
 * The assigned routes of RouteRepository.getRoutes() (_id, name, customer_ids), one a row: the
 * route's name and how many customers it visits. A tapped row carries its id under the tag
 * {@code R.id.route_plan_id} (Long) for the item click listener.
 */
public class RouteAdapter extends CursorRecyclerAdapter<RouteAdapter.RouteViewHolder> {

    /**
     * Told about a tap on a row; the view is the row.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener onItemClickListener;

    public RouteAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_route,
                parent, false);
        return new RouteViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, Cursor cursor) {
        long routeId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String customerIds = cursor.getString(cursor.getColumnIndexOrThrow("customer_ids"));
        // The count is the number of parts between commas. For example, "12,7,30" gives 3, while
        // null or "" gives 0.
        int customerCount = TextUtils.isEmpty(customerIds) ? 0 : TextUtils.split(customerIds, ",").length;
        // The id is stored under a keyed tag, which leaves the view's plain tag free. The listener
        // reads the id back from the row view it receives.
        holder.itemView.setTag(R.id.route_plan_id, routeId);
        holder.nameView.setText(name == null ? "" : name);
        // Exactly one customer takes the singular form. Zero is shown as "0 customers".
        holder.customersView.setText(customerCount == 1 ? "1 customer" : customerCount + " customers");
    }

    class RouteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView customersView;

        RouteViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.routeNameTextView);
            customersView = itemView.findViewById(R.id.routeCustomersTextView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on as it is. It is RecyclerView.NO_POSITION when the row is
            // no longer bound to a current position.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
