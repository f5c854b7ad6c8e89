package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.Territory;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to territories and their types (each territory row names its type): lookups by id and
 * name both ways, the territories the customers list is narrowed to (selected), and territory
 * centre points.
 */
public class TerritoryRepository {
    private static TerritoryRepository instance;

    private final Context context;

    private TerritoryRepository(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static TerritoryRepository getInstance(Context context) {
        if (instance == null) {
            instance = new TerritoryRepository(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    private String getString(String sql, String... args) {
        Cursor cursor = readSession().rawQuery(sql, args.length == 0 ? null : args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private List<String> getStrings(String sql) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = readSession().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    values.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * Every territory, in name order.
     */
    public List<Territory> getTerritories() {
        List<Territory> territories = new ArrayList<Territory>();
        Cursor cursor = readSession().query("territories", null, null, null, null, null, "UPPER(name), _id");
        try {
            while (cursor.moveToNext()) {
                Territory territory = new Territory();
                territory.load(cursor);
                territories.add(territory);
            }
        } finally {
            cursor.close();
        }
        return territories;
    }

    /**
     * The territory's name; null for null or an unknown id.
     */
    public String getTerritoryName(Long territoryId) {
        if (territoryId == null) {
            return null;
        }
        return getString("SELECT name FROM territories WHERE _id = ?", String.valueOf(territoryId));
    }

    /**
     * The id of the territory with this name (ignoring case); null when there is none.
     */
    public Long getTerritoryId(String name) {
        if (name == null) {
            return null;
        }
        String id = getString("SELECT _id FROM territories WHERE UPPER(name) = UPPER(?) ORDER BY _id", name);
        return id == null ? null : Long.valueOf(id);
    }

    /**
     * The ids of the territories the customers list is narrowed to (selected), comma-separated.
     */
    public String getSelectedTerritoryIds() {
        return TextUtils.join(",", getStrings("SELECT _id FROM territories WHERE selected = 'true'"));
    }

    /**
     * The territory's centre latitude; 0 when it has none.
     */
    public Double getLatitude(Integer territoryId) {
        String latitude = territoryId == null ? null
                : getString("SELECT latitude FROM territories WHERE _id = ?", String.valueOf(territoryId));
        return latitude == null ? Double.valueOf(0) : Double.valueOf(latitude);
    }

    /**
     * The territory's centre longitude; 0 when it has none.
     */
    public Double getLongitude(Integer territoryId) {
        String longitude = territoryId == null ? null
                : getString("SELECT longitude FROM territories WHERE _id = ?", String.valueOf(territoryId));
        return longitude == null ? Double.valueOf(0) : Double.valueOf(longitude);
    }

    /**
     * The territories mapped to the employee as work locations (setting mappedTerritories, their
     * ids comma-separated), for the sign-in proximity check; null when none are mapped. The
     * settings hold the current employee's mapping only, so any other employee has none.
     */
    public List<Integer> getMappedLocationIds(Long employeeId) {
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        String mapped = preferences.getString("mappedTerritories");
        if (employeeId == null || !employeeId.equals(preferences.getEmployeeId()) || TextUtils.isEmpty(mapped)) {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        for (String id : mapped.split(",")) {
            try {
                ids.add(Integer.valueOf(id.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return ids.isEmpty() ? null : ids;
    }

    /**
     * The names of the territory types, in name order.
     */
    public List<String> getTypeNames() {
        return getStrings("SELECT DISTINCT type_name FROM territories WHERE type_name IS NOT NULL ORDER BY UPPER(type_name)");
    }

    /**
     * The name of a territory type; null when no territory is of that type.
     */
    public String getTypeName(Long typeId) {
        if (typeId == null) {
            return null;
        }
        return getString("SELECT type_name FROM territories WHERE type_id = ? LIMIT 1", String.valueOf(typeId));
    }

    /**
     * The id of the territory type with this name (ignoring case); null when there is none.
     */
    public Long getTypeId(String typeName) {
        if (typeName == null) {
            return null;
        }
        String id = getString("SELECT type_id FROM territories WHERE UPPER(type_name) = UPPER(?) LIMIT 1", typeName);
        return id == null ? null : Long.valueOf(id);
    }

    /**
     * Stores a territory from the server on the caller's session: its row (keyed by the server id)
     * is updated, or inserted when there is none. A territory without an id is ignored.
     */
    public void save(DbSession session, Territory territory) {
        if (territory == null || territory.getId() == null) {
            return;
        }
        ContentValues values = territory.toContentValues(null);
        if (session.update("territories", values, "_id = ?", new String[] { String.valueOf(territory.getId()) }) == 0) {
            session.insert("territories", null, values);
        }
    }
}
