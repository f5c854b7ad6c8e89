package in.dorsanex.effortplus.y3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.CustomFieldDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to customer_types: the customer types, in name order, their names and ids both ways
 * (customer-type fields of forms store the id and show the name), and which of them the customers
 * list shows (checked). Deleted types are left out everywhere.
 */
public class EnumLookup {
    private static final String LIVE = "(deleted IS NULL OR deleted = 'false')";

    private static EnumLookup instance;

    private final Context context;

    private EnumLookup(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static EnumLookup getInstance(Context context) {
        if (instance == null) {
            instance = new EnumLookup(context);
        }
        return instance;
    }

    private DbSession readSession() {
        return AppComponents.getInstance(context).readSession();
    }

    /**
     * Every customer type, in name order.
     */
    public List<CustomFieldDefinition> getAll() {
        List<CustomFieldDefinition> types = new ArrayList<CustomFieldDefinition>();
        Cursor cursor = readSession().query("customer_types", null, LIVE, null, null, null, "UPPER(name), _id");
        try {
            while (cursor.moveToNext()) {
                CustomFieldDefinition type = new CustomFieldDefinition();
                type.load(cursor);
                types.add(type);
            }
        } finally {
            cursor.close();
        }
        return types;
    }

    /**
     * The names of every customer type, in the order of {@link #getAll()}.
     */
    public List<String> getCustomerTypes() {
        List<String> names = new ArrayList<String>();
        for (CustomFieldDefinition type : getAll()) {
            names.add(type.getName());
        }
        return names;
    }

    private ArrayList<Integer> getIds(String selection, String... args) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        Cursor cursor = readSession().query("customer_types", new String[] { "_id" },
                LIVE + (selection == null ? "" : " AND " + selection), args, null, null, "UPPER(name), _id");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * The ids of every customer type, in the order of {@link #getAll()}.
     */
    public ArrayList<Integer> getTypeIds() {
        return getIds(null);
    }

    /**
     * The ids of the types the customers list shows.
     */
    public ArrayList<Integer> getCheckedTypeIds() {
        return getIds("checked = 'true'");
    }

    public int getCheckedTypeCount() {
        return getCheckedTypeIds().size();
    }

    /**
     * The ids of the types that have at least one customer not deleted.
     */
    public ArrayList<Integer> getFilteredTypeIds() {
        return getIds("_id IN (SELECT customer_type_id FROM customers WHERE deleted = 'false')");
    }

    private static String clause(List<Integer> ids) {
        return "(" + TextUtils.join(",", ids) + ")";
    }

    /**
     * The checked type ids as an SQL list, "(1,2)"; "()" when none.
     */
    public String getCheckedTypeIdsClause() {
        return clause(getCheckedTypeIds());
    }

    /**
     * Every type id as an SQL list, "(1,2,3)".
     */
    public String getAllTypeIdsClause() {
        return clause(getTypeIds());
    }

    /**
     * The type ids a type filter lets through, as an SQL list: the type itself, or with
     * condition 2 every other type.
     */
    public String getTypeIdsForFilter(int customerTypeId, int condition) {
        if (condition == 2) {
            return clause(getIds("_id != ?", String.valueOf(customerTypeId)));
        }
        return "(" + customerTypeId + ")";
    }

    /**
     * Shows or hides the type's customers in the customers list.
     */
    public void setTypeChecked(Integer customerTypeId, boolean checked) {
        if (customerTypeId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("checked", String.valueOf(checked));
        AppComponents.getInstance(context).writeSession().update("customer_types", values,
                "_id = ?", new String[] { String.valueOf(customerTypeId) });
    }

    /**
     * The type's name; null for null or an unknown id.
     */
    public String getTypeName(Integer customerTypeId) {
        if (customerTypeId == null) {
            return null;
        }
        Cursor cursor = readSession().query("customer_types", new String[] { "name" }, LIVE + " AND _id = ?",
                new String[] { String.valueOf(customerTypeId) }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The id of the type with this name (ignoring case); null when there is none.
     */
    public Integer getTypeId(String name) {
        if (name == null) {
            return null;
        }
        Cursor cursor = readSession().query("customer_types", new String[] { "_id" },
                LIVE + " AND UPPER(name) = UPPER(?)", new String[] { name }, null, null, "_id");
        try {
            return cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
