package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;

/**
 * Access to the options of section fields (list and choice fields inside sections) (table section_field_options): each option has an id (the server's),
 * a code and the name the user picks. Options belong to a section field, named by its spec id or by
 * the id of the list it picks from.
 */
public class SectionFieldOptionsDb {
    private static SectionFieldOptionsDb instance;

    private final Context context;

    private SectionFieldOptionsDb(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static SectionFieldOptionsDb getInstance(Context context) {
        if (instance == null) {
            instance = new SectionFieldOptionsDb(context);
        }
        return instance;
    }

    /** The options of one section field or list: its id goes in twice. */
    private static final String OWNER = "(section_field_spec_id = ? OR list_id = ?)";

    /**
     * The name of the option, or null for an unknown id.
     */
    public String getOptionValue(Long optionId) {
        if (optionId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT name FROM section_field_options WHERE _id = ?", new String[] {String.valueOf(optionId)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The names of the options of the section field or list, in display order.
     */
    public List<String> getOptionValues(Long ownerId) {
        List<String> names = new ArrayList<>();
        if (ownerId == null) {
            return names;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT name FROM section_field_options WHERE " + OWNER + " ORDER BY display_order, _id",
                new String[] {String.valueOf(ownerId), String.valueOf(ownerId)});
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
     * The id of the option of the section field or list with this name (or code), or null.
     */
    public Long getOptionId(Long ownerId, String name) {
        if (ownerId == null || name == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT _id FROM section_field_options WHERE " + OWNER + " AND (name = ? OR code = ?)"
                        + " ORDER BY display_order, _id LIMIT 1",
                new String[]{String.valueOf(ownerId), String.valueOf(ownerId), name, name});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }
}
