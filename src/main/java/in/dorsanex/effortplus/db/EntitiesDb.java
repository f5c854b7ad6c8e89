package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;

/**
 * Access to the entities entity fields pick from (table entities, grouped by entity_specs). An
 * entity spec is named by its unique id or its id (a field spec's type extra holds one of them).
 */
public class EntitiesDb {
    private static final String SPEC = "entity_spec_id IN (SELECT _id FROM entity_specs"
            + " WHERE unique_id = ? OR CAST(_id AS TEXT) = ?)";
    private static final String LIVE = "(deleted IS NULL OR deleted = 'false')";
    private static EntitiesDb instance;

    private final Context context;

    private EntitiesDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static EntitiesDb getInstance(Context context) {
        if (instance == null) {
            instance = new EntitiesDb(context);
        }
        return instance;
    }

    /**
     * The entity's name, or null for an unknown id.
     */
    public String getEntityName(Long entityId) {
        if (entityId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT name FROM entities WHERE _id = " + entityId, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The names of the entities of the spec, by name.
     */
    public List<String> getEntityNames(String entitySpecKey) {
        List<String> names = new ArrayList<>();
        if (entitySpecKey == null) {
            return names;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT name FROM entities WHERE " + SPEC + " AND " + LIVE + " ORDER BY UPPER(name)",
                new String[]{entitySpecKey, entitySpecKey});
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * The id of the entity of the spec with this name, or null.
     */
    public Long getEntityId(String entitySpecKey, String name) {
        return getLong("_id", entitySpecKey, name);
    }

    /**
     * The server's id of the entity of the spec with this name, or null.
     */
    public Long getEntityRemoteId(String name, String entitySpecKey) {
        return getLong("remote_id", entitySpecKey, name);
    }

    private Long getLong(String column, String entitySpecKey, String name) {
        if (entitySpecKey == null || name == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT " + column + " FROM entities WHERE " + SPEC + " AND name = ? AND " + LIVE + " LIMIT 1",
                new String[]{entitySpecKey, entitySpecKey, name});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
