package in.dorsanex.common;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * The time picker the forms and searches open: a TimePickerDialog showing the given calendar's
 * hour and minute, in the device's 12/24-hour setting, reporting the pick to the listener. A
 * theme of 0 uses the context's time picker theme.
 */
public class AppTimePickerDialog extends TimePickerDialog {

    public AppTimePickerDialog(int themeResId, Context context, OnTimeSetListener listener, Calendar calendar) {
        super(context, themeResId, listener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(context));
    }
}
