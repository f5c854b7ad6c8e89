package in.dorsanex.effortplus.data;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.EntityField;

/**
 * Access to the field values of entities (table entity_fields).
 */
public class EntityFieldRepository {
    private static EntityFieldRepository instance;

    private final Context context;

    private EntityFieldRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static EntityFieldRepository getInstance(Context context) {
        if (instance == null) {
            instance = new EntityFieldRepository(context);
        }
        return instance;
    }

    /**
     * The entity's value of the field with this unique id (any version of its spec), or null.
     */
    public EntityField getEntityField(Long entityId, String fieldUniqueId) {
        if (entityId == null || fieldUniqueId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery("SELECT * FROM entity_fields"
                + " WHERE entity_id = ? AND field_spec_id IN (SELECT _id FROM field_specs"
                + " WHERE unique_id = ?) ORDER BY _id DESC LIMIT 1",
                new String[]{String.valueOf(entityId), fieldUniqueId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            EntityField field = new EntityField();
            field.readFrom(cursor);
            return field;
        } finally {
            cursor.close();
        }
    }
}
