package in.dorsanex.effortplus;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads the id extras the form screen is started with. getLong/getInteger give null for an id
 * that was not given: a missing extra, one put as null, or one holding the "none" value (ids are
 * never 0). getLongExtra/getIntExtra give the default instead, as Intent does.
 */
public class IntentExtras {

    private IntentExtras() {
    }

    private static Number number(Intent intent, String key) {
        Bundle extras = intent == null ? null : intent.getExtras();
        Object value = extras == null ? null : extras.get(key);
        return value instanceof Number ? (Number) value : null;
    }

    /** The extra; null when it was not given or holds none. */
    public static Long getLong(Intent intent, String key, long none) {
        Number value = number(intent, key);
        return value == null || value.longValue() == none ? null : value.longValue();
    }

    /** The extra; null when it was not given or holds none. */
    public static Integer getInteger(Intent intent, String key, int none) {
        Number value = number(intent, key);
        return value == null || value.intValue() == none ? null : value.intValue();
    }

    /** The extra; defaultValue when it was not given. */
    public static Long getLongExtra(Intent intent, String key, long defaultValue) {
        Number value = number(intent, key);
        return value == null ? defaultValue : value.longValue();
    }

    /** The extra; defaultValue when it was not given. */
    public static Integer getIntExtra(Intent intent, String key, int defaultValue) {
        Number value = number(intent, key);
        return value == null ? defaultValue : value.intValue();
    }
}
