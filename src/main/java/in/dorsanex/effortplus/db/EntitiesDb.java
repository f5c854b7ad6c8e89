package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;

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
                "SELECT name FROM entities WHERE _id = ?", new String[] {String.valueOf(entityId)});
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

    /**
     * The live entities of the spec (its local id), columns _id and name, by name; with a
     * non-empty query only those whose name contains it.
     */
    public Cursor getEntitiesCursor(long entitySpecId, String query) {
        String selection = "entity_spec_id = ? AND " + LIVE;
        String[] args = {String.valueOf(entitySpecId)};
        if (query != null && query.length() > 0) {
            selection += " AND name LIKE ?";
            args = new String[]{args[0], "%" + query + "%"};
        }
        return AppComponents.getInstance(context).readSession().query("entities", new String[]{"_id", "name"},
                selection, args, null, null, "UPPER(name)");
    }

    /**
     * The field values of the entity, columns _id, label (the field spec's label, else its id) and
     * value.
     */
    public Cursor getEntityFieldsCursor(long entityId) {
        return AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT f._id AS _id, COALESCE(s.label, CAST(f.field_spec_id AS TEXT)) AS label, f.value AS value"
                        + " FROM entity_fields f LEFT JOIN field_specs s ON s._id = f.field_spec_id"
                        + " WHERE f.entity_id = ? ORDER BY f._id", new String[] {String.valueOf(entityId)});
    }

    /**
     * The name of the entity spec (its local id), or null.
     */
    public String getEntitySpecName(long entitySpecId) {
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT name FROM entity_specs WHERE _id = ?", new String[] {String.valueOf(entitySpecId)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The server's id of the entity (stock rows name entities by it); the local id while it has
     * none.
     */
    public Long getEntityId(DbSession session, long localId) {
        Cursor cursor = session.rawQuery("SELECT remote_id FROM entities WHERE _id = ?",
                new String[] {String.valueOf(localId)});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : localId;
        } finally {
            cursor.close();
        }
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
