/*
 * Binds each holiday cursor row by column position. The row shows the name, a date line and the
 * description. The date line comes from formatDays, which takes the start and end times parsed by
 * DateUtils2 and formats them with the app's date format from AppUtils.getDateFormat. The
 * description view is hidden when the description is null or empty, so no blank line is left.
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

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The rows of EffortProvider.Holidays ([0] _id, [1] name, [2] description, [3] start_time,
 * [4] end_time), one holiday a row: its name, its day (or first and last day) and its
 * description.
 */
public class HolidaysAdapter extends CursorRecyclerAdapter<HolidaysAdapter.HolidayViewHolder> {

    public HolidaysAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public HolidayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_holiday,
                parent, false);
        return new HolidayViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HolidayViewHolder holder, Cursor cursor) {
        String name = cursor.getString(1);
        String description = cursor.getString(2);
        holder.nameView.setText(name == null ? "" : name);
        holder.dateView.setText(formatDays(DateUtils2.parseDateTime(cursor.getString(3)),
                DateUtils2.parseDateTime(cursor.getString(4))));
        holder.descriptionView.setText(description == null ? "" : description);
        holder.descriptionView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    /**
     * The start day, or "start - end" when the holiday ends on a later day. An end at midnight
     * belongs to the day before it.
     */
    private String formatDays(Date start, Date end) {
        // A start that is missing or cannot be parsed gives an empty date line, even when an end
        // is present.
        if (start == null) {
            return "";
        }
        SimpleDateFormat format = AppUtils.getDateFormat(context);
        String startDay = format.format(start);
        // A missing end, or one at or before the start, shows only the start day.
        if (end == null || !end.after(start)) {
            return startDay;
        }
        // One millisecond is taken off the end so that a midnight end counts as the day before.
        // For example, a start at midnight of day D with an end at midnight of D+1 becomes D+1
        // minus 1 ms, which is still on day D, so only D is shown. An end at midnight of D+2 gives
        // "D - D+1".
        String endDay = format.format(new Date(end.getTime() - 1));
        return startDay.equals(endDay) ? startDay : startDay + " - " + endDay;
    }

    static class HolidayViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView dateView;
        private final TextView descriptionView;

        HolidayViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.holidayNameTextView);
            dateView = itemView.findViewById(R.id.holidayDateTextView);
            descriptionView = itemView.findViewById(R.id.holidayDescriptionTextView);
        }
    }
}
