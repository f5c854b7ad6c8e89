package app.customers.adapter;

import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import dayplan.customers.CursorRecyclerAdapter;
import in.dorsanex.effortplus.CustomersActivity;
import in.dorsanex.effortplus.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The customers of EffortProvider.Customers for CustomersActivity, one row each: name, contact
 * person, address and, when sorted by nearness, the distance. A row is tagged with the customer's
 * _id (Long) and a tap goes to the item click listener. The screen's action decides the extras:
 * the multi-pick actions (add_day_planer, pick_multi_customers, add_customers_to_route_plan) show
 * a check box tagged with the id as a String, whose changes go to the context as well; adding to
 * a day plan also takes a visit time slot (from and to, "hh:mm a") per customer, given back by
 * {@link #getSelectedTimes()}; the single-pick actions (pick, pickFromReports) show a view icon
 * tagged {@code R.id.customer_view_item_id} whose tap also goes to the item click listener.
 */
public class CustomersAdapter extends CursorRecyclerAdapter<CustomersAdapter.CustomerViewHolder>
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Told about a tap on a row or on its view icon; the view is the one tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final String action;
    private final boolean allowDelete;
    private final HashMap<Long, List<String>> selectedTimes;
    /** Ids bound at least once, and those of them that were ticked then and may not be unticked. */
    private final HashSet<String> boundIds = new HashSet<String>();
    private final HashSet<String> lockedIds = new HashSet<String>();
    private boolean sortedByName = true;
    private OnItemClickListener onItemClickListener;

    /**
     * @param action        the customers screen's action (null when just browsing)
     * @param dayPlanId     the day plan customers are picked for, if any
     * @param allowDelete   whether a customer ticked before the screen opened may be unticked
     * @param selectedTimes visit time slots picked earlier, by customer id (null for none)
     */
    public CustomersAdapter(Context context, Cursor cursor, String action, Long dayPlanId,
                            boolean allowDelete, HashMap<Long, List<String>> selectedTimes) {
        super(context, cursor);
        this.action = action;
        this.allowDelete = allowDelete;
        this.selectedTimes = selectedTimes != null ? selectedTimes : new HashMap<Long, List<String>>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Whether the rows are in name order; otherwise they are in distance order and show it.
     */
    public void setSortedByName(boolean sortedByName) {
        this.sortedByName = sortedByName;
        notifyDataSetChanged();
    }

    /**
     * Rebinds the rows, for state that changed outside the cursor.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * The visit time slots picked so far: customer id to [from, to], each "hh:mm a".
     */
    public HashMap<Long, List<String>> getSelectedTimes() {
        return selectedTimes;
    }

    private boolean isMultiPick() {
        return "add_day_planer".equalsIgnoreCase(action) || "pick_multi_customers".equalsIgnoreCase(action)
                || "add_customers_to_route_plan".equalsIgnoreCase(action);
    }

    private boolean isSinglePick() {
        return "pick".equals(action) || "pickFromReports".equals(action);
    }

    private boolean isChecked(String customerId) {
        return Boolean.TRUE.equals(CustomersActivity.checkedCustomers.get(customerId));
    }

    @Override
    public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_customer,
                parent, false);
        return new CustomerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CustomerViewHolder holder, Cursor cursor) {
        Long customerId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        holder.itemView.setTag(customerId);

        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        holder.nameView.setText(name == null ? "" : name);
        bindText(holder.contactView, join(" ", cursor.getString(cursor.getColumnIndexOrThrow("pc_first_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("pc_last_name"))));
        bindText(holder.addressView, join(", ", cursor.getString(cursor.getColumnIndexOrThrow("street")),
                cursor.getString(cursor.getColumnIndexOrThrow("area")),
                cursor.getString(cursor.getColumnIndexOrThrow("city"))));
        int distanceColumn = cursor.getColumnIndexOrThrow("distance");
        bindText(holder.distanceView, sortedByName || cursor.isNull(distanceColumn) ? null
                : formatDistance(cursor.getDouble(distanceColumn)));

        holder.checkBox.setOnCheckedChangeListener(null);
        if (isMultiPick()) {
            String id = String.valueOf(customerId);
            boolean checked = isChecked(id);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setTag(id);
            holder.checkBox.setChecked(checked);
            // A customer ticked before this screen (already in the plan) stays ticked unless
            // removing is allowed.
            if (boundIds.add(id) && checked && !allowDelete) {
                lockedIds.add(id);
            }
            holder.checkBox.setEnabled(!lockedIds.contains(id));
            holder.checkBox.setOnCheckedChangeListener(this);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        if ("add_day_planer".equalsIgnoreCase(action) && isChecked(String.valueOf(customerId))) {
            List<String> times = selectedTimes.get(customerId);
            holder.timeSlotView.setVisibility(View.VISIBLE);
            holder.timeSlotView.setTag(customerId);
            holder.timeSlotView.setText(times == null || times.size() < 2 ? "Set visit time"
                    : "Visit " + times.get(0) + " - " + times.get(1));
        } else {
            holder.timeSlotView.setVisibility(View.GONE);
        }

        holder.viewImageView.setVisibility(isSinglePick() ? View.VISIBLE : View.GONE);
        holder.viewImageView.setTag(customerId);
        holder.viewImageView.setTag(R.id.customer_view_item_id, customerId);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (context instanceof CompoundButton.OnCheckedChangeListener) {
            ((CompoundButton.OnCheckedChangeListener) context).onCheckedChanged(buttonView, isChecked);
        }
        notifyDataSetChanged();
    }

    /**
     * Asks for the visit's start and then its end time, and keeps both for the customer.
     */
    private void pickTimeSlot(final Long customerId) {
        final SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        final Calendar time = Calendar.getInstance();
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                final String fromTime = format.format(time.getTime());
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        time.set(Calendar.MINUTE, minute);
                        List<String> times = new ArrayList<String>();
                        times.add(fromTime);
                        times.add(format.format(time.getTime()));
                        selectedTimes.put(customerId, times);
                        notifyDataSetChanged();
                    }
                }, hourOfDay, minute, false).show();
            }
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false).show();
    }

    private static void bindText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static String join(String separator, String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(part.trim());
            }
        }
        return text.toString();
    }

    /**
     * The stored distance (metres) as "850 m away" or "2.4 km away".
     */
    private static String formatDistance(double metres) {
        if (metres < 1000) {
            return String.format(Locale.getDefault(), "%d m away", Math.round(metres));
        }
        return String.format(Locale.getDefault(), "%.1f km away", metres / 1000);
    }

    class CustomerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CheckBox checkBox;
        private final TextView nameView;
        private final TextView contactView;
        private final TextView addressView;
        private final TextView distanceView;
        private final TextView timeSlotView;
        private final ImageView viewImageView;

        CustomerViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.customerCheckBox);
            nameView = itemView.findViewById(R.id.customerNameTextView);
            contactView = itemView.findViewById(R.id.customerContactTextView);
            addressView = itemView.findViewById(R.id.customerAddressTextView);
            distanceView = itemView.findViewById(R.id.customerDistanceTextView);
            timeSlotView = itemView.findViewById(R.id.customerTimeSlotTextView);
            viewImageView = itemView.findViewById(R.id.customerViewImageView);
            itemView.setOnClickListener(this);
            viewImageView.setOnClickListener(this);
            timeSlotView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickTimeSlot((Long) view.getTag());
                }
            });
        }

        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
