package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * How the row models move values between their fields, database rows and server JSON, following
 * the schema's conventions: booleans are stored as the text 'true'/'false' (NULL reads as
 * false), dates as text in {@link #DB_DATE_FORMAT}, which sorts in time order. The put methods
 * skip null values, so a partial model updates only the columns it holds. The cursor getters look
 * the column up by name and read null when the projection lacks it.
 */
public final class RowValues {

    /** The stored date format (device time zone); it sorts as text. */
    public static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Date formats accepted from the server, tried in this order. */
    private static final String[] JSON_DATE_FORMATS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        DB_DATE_FORMAT,
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd",
    };

    private RowValues() {
    }

    public static void putString(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putLong(ContentValues values, String key, Long value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putInteger(ContentValues values, String key, Integer value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putDouble(ContentValues values, String key, Double value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putBoolean(ContentValues values, String key, Boolean value) {
        if (value != null) {
            values.put(key, value.toString());
        }
    }

    public static void putDate(ContentValues values, String key, Date value) {
        if (value != null) {
            values.put(key, formatDate(value));
        }
    }

    /**
     * The date as stored in the database; null for null.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(DB_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * A stored date back as a Date; null for null or text in another format.
     */
    public static Date parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(DB_DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return parseServerDate(text);
        }
    }

    private static int index(Cursor cursor, String column) {
        return cursor.getColumnIndex(column);
    }

    public static String getString(Cursor cursor, String column) {
        int i = index(cursor, column);
        return i < 0 || cursor.isNull(i) ? null : cursor.getString(i);
    }

    public static Long getLong(Cursor cursor, String column) {
        int i = index(cursor, column);
        return i < 0 || cursor.isNull(i) ? null : cursor.getLong(i);
    }

    public static Integer getInteger(Cursor cursor, String column) {
        int i = index(cursor, column);
        return i < 0 || cursor.isNull(i) ? null : cursor.getInt(i);
    }

    public static Double getDouble(Cursor cursor, String column) {
        int i = index(cursor, column);
        return i < 0 || cursor.isNull(i) ? null : cursor.getDouble(i);
    }

    /**
     * 'true' reads as true; NULL, a missing column and any other text read as false.
     */
    public static boolean getBoolean(Cursor cursor, String column) {
        return Boolean.parseBoolean(getString(cursor, column));
    }

    public static Date getDate(Cursor cursor, String column) {
        return parseDate(getString(cursor, column));
    }

    /**
     * Null when the key is absent or JSON null.
     */
    public static String getJsonString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    public static Long getJsonLong(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer getJsonInteger(JSONObject json, String key) {
        Long value = getJsonLong(json, key);
        return value == null ? null : value.intValue();
    }

    public static Double getJsonDouble(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A JSON boolean or the text "true"/"false"; null when absent or JSON null.
     */
    public static Boolean getJsonBoolean(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * A date sent as epoch milliseconds or as text in one of the server's formats; null when
     * absent, JSON null or unparseable.
     */
    public static Date getJsonDate(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        Object value = json.opt(key);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return parseServerDate(value.toString());
    }

    /**
     * Text in one of the server's date formats as a Date; null when none fits.
     */
    public static Date parseServerDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : JSON_DATE_FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                parser.setLenient(false);
                return parser.parse(trimmed);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
