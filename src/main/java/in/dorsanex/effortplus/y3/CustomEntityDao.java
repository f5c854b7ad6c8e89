package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.CustomEntity;

/**
 * Access to the custom entities (table custom_entities), by local id.
 */
public class CustomEntityDao {
    private static CustomEntityDao instance;

    private final Context context;

    private CustomEntityDao(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static CustomEntityDao getInstance(Context context) {
        if (instance == null) {
            instance = new CustomEntityDao(context);
        }
        return instance;
    }

    /**
     * The custom entity, or null.
     */
    public CustomEntity getCustomEntity(Long localId) {
        if (localId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("custom_entities", null,
                "_id = " + localId, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            CustomEntity entity = new CustomEntity();
            entity.readFrom(cursor);
            return entity;
        } finally {
            cursor.close();
        }
    }

    /**
     * The live custom entities of the spec, columns _id, name and identifiers, by name; with a
     * non-empty query only those whose name contains it.
     */
    public Cursor getCustomEntitiesCursor(long customEntitySpecId, String query) {
        String selection = "custom_entity_spec_id = " + customEntitySpecId
                + " AND (deleted IS NULL OR deleted = 'false')";
        String[] args = null;
        if (query != null && query.length() > 0) {
            selection += " AND name LIKE ?";
            args = new String[]{"%" + query + "%"};
        }
        return AppComponents.getInstance(context).readSession().query("custom_entities",
                new String[]{"_id", "name", "identifiers"}, selection, args, null, null, "UPPER(name)");
    }

    /**
     * Updates the entity's row, or inserts it when it has no local id yet (the new id is set on it).
     */
    public void save(CustomEntity entity) {
        DbSession session = AppComponents.getInstance(context).writeSession();
        ContentValues values = entity.toContentValues(null);
        if (entity.getLocalId() != null
                && session.update("custom_entities", values, "_id = " + entity.getLocalId(), null) > 0) {
            return;
        }
        entity.setLocalId(session.insert("custom_entities", null, values));
    }

    public boolean customEntityExists(Long localId) {
        return getString(localId, "_id") != null;
    }

    /**
     * The name shown for the custom entity, or null.
     */
    public String getCustomEntityName(Long localId) {
        return getString(localId, "name");
    }

    /**
     * The identifiers of the entity's form, shown under its name.
     */
    public String getIdentifiers(Long localId) {
        return getString(localId, "identifiers");
    }

    /**
     * The entity's location as "latitude,longitude", or null.
     */
    public String getLocation(Long localId) {
        return getString(localId, "location");
    }

    private String getString(Long localId, String column) {
        if (localId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT " + column + " FROM custom_entities WHERE _id = " + localId, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
