package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.CustomEntity;
import in.dorsanex.effortplus.model.FilterCriteria;
import in.dorsanex.effortplus.model.FilterResult;

/**
 * Access to the custom entities (table custom_entities): the records of user-defined entity types
 * (custom entity specs), by local id. Their attribute values are in attribute_values
 * (entity_id = the local id). save(entity, session, values) remembers the id it wrote as the
 * current id, so the attribute values written next can name it.
 */
public class CustomEntityDao {
    private static CustomEntityDao instance;

    private static final String LIVE = "(deleted IS NULL OR deleted = 'false')";

    private final Context context;
    private Long currentId;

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
                "_id = ?", new String[] { String.valueOf(localId) }, null, null, null);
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
        String selection = "custom_entity_spec_id = ?"
                + " AND (deleted IS NULL OR deleted = 'false')";
        String[] args = new String[]{String.valueOf(customEntitySpecId)};
        if (query != null && query.length() > 0) {
            selection += " AND name LIKE ?";
            args = new String[]{args[0], "%" + query + "%"};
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
                && session.update("custom_entities", values, "_id = ?",
                        new String[] { String.valueOf(entity.getLocalId()) }) > 0) {
            return;
        }
        entity.setLocalId(session.insert("custom_entities", null, values));
    }

    public CustomEntity getCustomEntity(DbSession session, Long localId) {
        if (localId == null) {
            return null;
        }
        Cursor cursor = session.query("custom_entities", null, "_id = ?", new String[] { String.valueOf(localId) },
                null, null, null);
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
     * Updates the entity's row in the session's transaction, or inserts it when it has no local
     * id (the new id is set on it); values, when given, is filled with the row written. The row's
     * id becomes the current id. Returns the number of rows written.
     */
    public int save(CustomEntity entity, DbSession session, ContentValues values) {
        ContentValues row = entity.toContentValues(values);
        int written;
        if (entity.getLocalId() != null
                && session.update("custom_entities", row, "_id = ?",
                        new String[] { String.valueOf(entity.getLocalId()) }) > 0) {
            written = 1;
        } else {
            long id = session.insert("custom_entities", null, row);
            written = id < 0 ? 0 : 1;
            if (id >= 0) {
                entity.setLocalId(id);
            }
        }
        currentId = entity.getLocalId();
        return written;
    }

    /** The local id of the entity saved last, or null. */
    public Long getCurrentId() {
        return currentId;
    }

    /** The time stamp the records written now get. */
    public Date getTimestamp() {
        return new Date();
    }

    /** The names of the entities with these local ids (comma separated), in that order. */
    public List<String> getEntityNames(String idsCsv) {
        List<String> names = new ArrayList<>();
        if (TextUtils.isEmpty(idsCsv)) {
            return names;
        }
        for (String id : TextUtils.split(idsCsv, ",")) {
            id = id.trim();
            if (TextUtils.isDigitsOnly(id) && id.length() > 0) {
                String name = getCustomEntityName(Long.parseLong(id));
                if (name != null) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** The names of the live entities of the type, by name. */
    public List<String> getEntityNames(Long customEntitySpecId) {
        List<String> names = new ArrayList<>();
        if (customEntitySpecId == null) {
            return names;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery("SELECT name FROM custom_entities"
                + " WHERE custom_entity_spec_id = ? AND " + LIVE + " ORDER BY UPPER(name)",
                new String[] { String.valueOf(customEntitySpecId) });
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /** The local id of the entity the server knows under this id, or null. */
    public Long getLocalId(Long remoteId) {
        return remoteId == null ? null : getLong("SELECT _id FROM custom_entities WHERE remote_id = ?"
                + " ORDER BY _id DESC LIMIT 1", String.valueOf(remoteId));
    }

    /** The server's id of the entity, or null while it is not synced. */
    public Long getRemoteId(Long localId) {
        return localId == null ? null : getLong("SELECT remote_id FROM custom_entities WHERE _id = ?",
                String.valueOf(localId));
    }

    /** Whether a live entity of the type has this local id. */
    public boolean entityExists(long customEntitySpecId, long localId) {
        return getLong("SELECT _id FROM custom_entities WHERE _id = ? AND custom_entity_spec_id = ? AND " + LIVE,
                String.valueOf(localId), String.valueOf(customEntitySpecId)) != null;
    }

    /**
     * The query that copies the rows of a table of the app's database (attached as "effort") for
     * one entity type: custom_entities and entities are limited to that type, other tables are
     * copied whole.
     */
    public String buildSelectQuery(String entityTable, Long entitySpecId) {
        String query = "SELECT * FROM effort." + entityTable;
        if (entitySpecId != null && "custom_entities".equals(entityTable)) {
            query += " WHERE custom_entity_spec_id = " + entitySpecId + " AND " + LIVE;
        } else if (entitySpecId != null && "entities".equals(entityTable)) {
            query += " WHERE entity_spec_id = " + entitySpecId + " AND " + LIVE;
        }
        return query;
    }

    /**
     * The where clause (on custom_entities, columns prefixed with prefix) that keeps the entities
     * whose attributes match the criteria that have a value; "" when none has.
     */
    public String buildWhereClause(List<FilterCriteria> criteria, String prefix, long customEntitySpecId) {
        StringBuilder where = new StringBuilder();
        if (criteria == null) {
            return "";
        }
        for (FilterCriteria criterion : criteria) {
            if (TextUtils.isEmpty(criterion.getValue()) || criterion.getAttributeId() == null) {
                continue;
            }
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(prefix).append("_id IN (SELECT entity_id FROM attribute_values WHERE attribute_id = ")
                    .append(criterion.getAttributeId()).append(" AND value = ")
                    .append(DatabaseUtils.sqlEscapeString(criterion.getValue())).append(")");
        }
        return where.toString();
    }

    /**
     * The live entities of the type that pass the where clause (from buildWhereClause).
     */
    public FilterResult getFilterResult(String whereClause, long customEntitySpecId) {
        List<String> ids = new ArrayList<>();
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery("SELECT _id FROM custom_entities"
                + " WHERE custom_entity_spec_id = ? AND " + LIVE
                + (TextUtils.isEmpty(whereClause) ? "" : " AND " + whereClause) + " ORDER BY UPPER(name)",
                new String[] { String.valueOf(customEntitySpecId) });
        try {
            while (cursor.moveToNext()) {
                ids.add(String.valueOf(cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
        return new FilterResult(whereClause, ids);
    }

    /** The ids of a comma-separated list, trimmed, without blanks and repeats, in order. */
    public String normalizeIdsCsv(String idsCsv) {
        Set<String> ids = new LinkedHashSet<>();
        if (idsCsv != null) {
            for (String id : TextUtils.split(idsCsv, ",")) {
                if (!TextUtils.isEmpty(id.trim())) {
                    ids.add(id.trim());
                }
            }
        }
        return TextUtils.join(",", ids);
    }

    private Long getLong(String sql, String... args) {
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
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
                "SELECT " + column + " FROM custom_entities WHERE _id = ?", new String[] { String.valueOf(localId) });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
