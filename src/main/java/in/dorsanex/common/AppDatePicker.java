package in.dorsanex.common;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * The date picker the forms and searches open: a DatePickerDialog showing the given calendar's
 * day, reporting the pick to the listener. A theme of 0 uses the context's date picker theme.
 */
public class AppDatePicker extends DatePickerDialog {

    public AppDatePicker(int themeResId, Context context, OnDateSetListener listener, Calendar calendar) {
        super(context, themeResId, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }
}
