package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;

/**
 * The app's settings: key/value rows of the settings table, written by provisioning, login and
 * sync, and by the screens for their own state. Values are text: booleans "true"/"false", numbers
 * in decimal. Every read goes to the database, so a value written on any session is seen at once.
 *
 * <p>The forms taking a {@link DbSession} first read or write through that session (inside its
 * transaction, or on another database file).
 */
public class PreferenceStore {
    /** The setting that chooses AdvancedFormActivity over the plain form screen. */
    private static final String ADVANCED_FORMS_KEY = "advancedFormsEnabled";

    private static PreferenceStore instance;

    private final Context context;

    private PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept (as its application context).
     */
    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            instance = new PreferenceStore(appContext);
        }
        return instance;
    }

    // ---- strings

    /**
     * The stored value, or null when the key has no row (or a NULL value).
     */
    public String getString(String key) {
        return getString(AppComponents.getInstance(context).readSession(), key);
    }

    /**
     * The stored value, or defaultValue when the key has no row or a NULL value.
     */
    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    /**
     * The value stored in the session's database, or null when there is none (or no session).
     */
    public String getString(DbSession session, String key) {
        if (session == null) {
            return null;
        }
        Cursor cursor = session.query("settings", new String[] { "value" }, "key = ?",
                new String[] { key }, null, null, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A display label (label_* keys): the stored text, or defaultValue when it is missing or
     * blank.
     */
    public String getLabel(String key, String defaultValue) {
        String value = getString(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    // ---- booleans

    /**
     * False unless the stored value is "true".
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * defaultValue when the key has no value, else whether the value is "true" (any case).
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    // ---- numbers

    /**
     * defaultValue when the key has no value or the value is not a whole number.
     */
    public int getInt(String key, int defaultValue) {
        Long value = parseLong(getString(key));
        return value != null ? value.intValue() : defaultValue;
    }

    /**
     * The stored number, or null when the key has no value or the value is not a whole number.
     */
    public Long getLong(String key) {
        return parseLong(getString(key));
    }

    /**
     * The stored number, or defaultValue when the key has no value or the value is not a whole
     * number.
     */
    public Long getLong(String key, long defaultValue) {
        Long value = getLong(key);
        return value != null ? value : Long.valueOf(defaultValue);
    }

    /**
     * The number stored in the session's database, or null when there is none.
     */
    public Long getLong(DbSession session, String key) {
        return parseLong(getString(session, key));
    }

    private static Long parseLong(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                // a number written as a decimal ("12.0") still reads as its whole part
                return Long.valueOf((long) Double.parseDouble(text));
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    // ---- writes

    /**
     * Stores value (null clears it) under key in the app's database.
     */
    public void putString(String key, String value) {
        putString(AppComponents.getInstance(context).writeSession(), key, value, false);
    }

    /**
     * Stores value (null clears it) under key through session, inside any transaction open on it.
     * With notifyChange, the provider's settings URI is told about the change.
     */
    public synchronized void putString(DbSession session, String key, String value, boolean notifyChange) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        int updated = session.update("settings", values, "key = ?", new String[] { key });
        if (updated == 0) {
            session.insert("settings", null, values);
        }
        if (notifyChange) {
            context.getContentResolver().notifyChange(
                    in.dorsanex.effortplus.provider.EffortProvider.AppSettings.CONTENT_URI, null);
        }
    }

    // ---- derived settings

    /**
     * The signed-in employee's server id (setting employeeId), or null before login.
     */
    public Long getEmployeeId() {
        return getLong("employeeId");
    }

    /**
     * The signed-in employee's name (setting employeeName), or null before login.
     */
    public String getEmployeeName() {
        return getString("employeeName");
    }

    /**
     * Whether forms open in AdvancedFormActivity (the default) rather than the plain form screen.
     */
    public boolean isAdvancedFormsEnabled() {
        return getBoolean(ADVANCED_FORMS_KEY, true);
    }
}
