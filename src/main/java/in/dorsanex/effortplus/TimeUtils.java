package in.dorsanex.effortplus;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

/**
 * The text of a time of day picked for a time field: the stored value ("HH:mm") and what the
 * field shows (the device's 12 or 24 hour format).
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /** "HH:mm", e.g. 9 and 5 give "09:05". */
    public static String formatTime(int hourOfDay, int minute) {
        return String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
    }

    /** The time in the device's time format, e.g. "9:05 AM". */
    public static String formatTimeLocalized(Context context, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }
}
