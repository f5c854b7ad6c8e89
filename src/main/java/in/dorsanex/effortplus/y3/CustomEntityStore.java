package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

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
                "_id = " + customTypeId, null, null, null, null);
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
}
