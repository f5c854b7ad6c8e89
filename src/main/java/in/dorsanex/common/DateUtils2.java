package in.dorsanex.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app keeps them in text: stored columns, date-time field values and settings use
 * {@link #DATE_TIME_FORMAT} (device time zone; it sorts as text, so SQL can compare it), date
 * fields the day part alone. Parsing is tolerant: it also reads the value without seconds, the
 * bare day and the ISO forms the server sends. Nothing here throws on bad text: a parse gives
 * null, and a format of null gives null.
 */
public final class DateUtils2 {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** The server's ISO 8601 form, with the zone offset. */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /** Accepted when reading, tried in this order. */
    private static final String[] READ_FORMATS = {
        DATE_TIME_FORMAT,
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        ISO_FORMAT,
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        DATE_FORMAT,
    };

    private DateUtils2() {
    }

    /** The date as stored ({@link #DATE_TIME_FORMAT}); null for null. */
    public static String formatDateTime(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
    }

    /** Stored date or date-time text as a Date; null for null, blank or unreadable text. */
    public static Date parseDateTime(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String format : READ_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(value, position);
            // The whole text must be read: "2024-05-01 10:30" is not the day "2024-05-01".
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /** A date-time value cut to the minute ("yyyy-MM-dd HH:mm"); null for null or unreadable text. */
    public static String toHourMinute(String text) {
        Date date = parseDateTime(text);
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    /** Now, as stored. */
    public static String getCurrentDateTime() {
        return formatDateTime(new Date());
    }

    /** Today's date ({@link #DATE_FORMAT}). */
    public static String getTodayDateString() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /** The first second of the day so many days before today, as stored (0 = today). */
    public static String getDayStart(int daysAgo) {
        return formatDateTime(dayAt(-daysAgo, 0, 0, 0));
    }

    /** The last second of the day so many days before today, as stored (0 = today). */
    public static String getDayEnd(int daysAgo) {
        return formatDateTime(dayAt(-daysAgo, 23, 59, 59));
    }

    /** The start of a window reaching so many days back from today: that day's first second. */
    public static String startDateFor(int daysBefore) {
        return getDayStart(daysBefore);
    }

    /** The end of a window reaching so many days ahead of today: that day's last second. */
    public static String endDateFor(int daysAfter) {
        return formatDateTime(dayAt(daysAfter, 23, 59, 59));
    }

    /** The date in the server's ISO 8601 form with the zone offset; null for null. */
    public static String toIsoString(Date date) {
        return date == null ? null : new SimpleDateFormat(ISO_FORMAT, Locale.US).format(date);
    }

    private static Date dayAt(int daysFromToday, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
