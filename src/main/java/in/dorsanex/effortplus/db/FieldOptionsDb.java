package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;

/**
 * Access to the options of form fields (list and choice fields) (table field_options): each option has an id (the server's),
 * a code and the name the user picks. Options belong to a field, named by its spec id or by
 * the id of the list it picks from.
 */
public class FieldOptionsDb {
    private static FieldOptionsDb instance;

    private final Context context;

    private FieldOptionsDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FieldOptionsDb getInstance(Context context) {
        if (instance == null) {
            instance = new FieldOptionsDb(context);
        }
        return instance;
    }

    /** The options of one field or list: its id goes in twice. */
    private static final String OWNER = "(field_spec_id = ? OR list_id = ?)";

    /**
     * The name of the option, or null for an unknown id.
     */
    public String getOptionValue(Long optionId) {
        if (optionId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT name FROM field_options WHERE _id = ?", new String[] {String.valueOf(optionId)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The names of the options of the field or list, in display order.
     */
    public List<String> getOptionValues(Long ownerId) {
        if (ownerId == null) {
            return new ArrayList<>();
        }
        return getOptionValuesWhere(OWNER, String.valueOf(ownerId), String.valueOf(ownerId));
    }

    /**
     * The names of the field's options: those of its list when it has one, else its own.
     */
    public List<String> getOptions(Long fieldSpecId, Long listId) {
        if (listId != null) {
            return getOptionValuesWhere("list_id = ?", String.valueOf(listId));
        }
        return fieldSpecId == null ? new ArrayList<String>()
                : getOptionValuesWhere("field_spec_id = ?", String.valueOf(fieldSpecId));
    }

    /**
     * The names of the options this condition selects, in display order.
     */
    private List<String> getOptionValuesWhere(String condition, String... args) {
        List<String> names = new ArrayList<>();
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT name FROM field_options WHERE " + condition + " ORDER BY display_order, _id", args);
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
     * The display codes of a code list (its option names, comma separated), or null when the list
     * has none.
     */
    public String getDisplayCodes(String codeListId) {
        if (codeListId == null || codeListId.isEmpty() || !TextUtils.isDigitsOnly(codeListId)) {
            return null;
        }
        List<String> names = getOptionValues(Long.parseLong(codeListId));
        return names.isEmpty() ? null : TextUtils.join(",", names);
    }

    /**
     * The ids of the options of the field or list, in display order.
     */
    public List<Long> getOptionIds(Long ownerId) {
        List<Long> ids = new ArrayList<>();
        if (ownerId == null) {
            return ids;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT _id FROM field_options WHERE " + OWNER + " ORDER BY display_order, _id",
                new String[] {String.valueOf(ownerId), String.valueOf(ownerId)});
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * The id of the option of the field or list with this name (or code), or null.
     */
    public Long getOptionId(Long ownerId, String name) {
        if (ownerId == null || name == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT _id FROM field_options WHERE " + OWNER + " AND (name = ? OR code = ?)"
                        + " ORDER BY display_order, _id LIMIT 1",
                new String[]{String.valueOf(ownerId), String.valueOf(ownerId), name, name});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The id of the option with this name (or code) of the field whose spec has this identifier
     * or unique id, or null.
     */
    public Long getOptionId(String fieldKey, String name) {
        if (fieldKey == null || name == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT o._id FROM field_options o JOIN field_specs f ON f._id = o.field_spec_id"
                        + " WHERE (f.identifier = ? OR f.unique_id = ?) AND (o.name = ? OR o.code = ?)"
                        + " ORDER BY o.display_order, o._id LIMIT 1", new String[]{fieldKey, fieldKey, name, name});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The name of the list (catalog) with this id, or null.
     */
    public String getCatalogName(Long listId) {
        if (listId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT name FROM lists WHERE _id = ?", new String[] {String.valueOf(listId)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
