package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.CustomType;

/**
 * Access to the custom entity specs (table custom_entity_specs): the types of custom entity.
 */
public class CustomEntityStore {
    private static CustomEntityStore instance;

    private final Context context;

    private CustomEntityStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static CustomEntityStore getInstance(Context context) {
        if (instance == null) {
            instance = new CustomEntityStore(context);
        }
        return instance;
    }

    /**
     * The custom entity spec with this id, or null.
     */
    public CustomType getCustomType(Long customTypeId) {
        if (customTypeId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("custom_entity_specs", null,
                "_id = ?", new String[] { String.valueOf(customTypeId) }, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            CustomType type = new CustomType();
            type.readFrom(cursor);
            return type;
        } finally {
            cursor.close();
        }
    }

    /**
     * The lock settings of the custom entity spec: the "lockSettings" object of its server JSON
     * as text values (e.g. enforceCustomEntityCheckIn -> "true"); empty when it has none.
     */
    public HashMap<String, String> getLockSettings(Long customTypeId) {
        HashMap<String, String> settings = new HashMap<>();
        CustomType type = getCustomType(customTypeId);
        if (type == null || TextUtils.isEmpty(type.getJson())) {
            return settings;
        }
        try {
            JSONObject lock = new JSONObject(type.getJson()).optJSONObject("lockSettings");
            if (lock != null) {
                Iterator<String> keys = lock.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    settings.put(key, lock.isNull(key) ? null : lock.get(key).toString());
                }
            }
        } catch (JSONException e) {
            // no settings
        }
        return settings;
    }
}
