package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.SectionEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to customer_fields (see {@link SectionEntry}): the settings of the customer screen's
 * fields (rows without a customer type) and the placement of customer fields and customer-form
 * fields per customer type.
 */
public class CustomerFieldMapStore {
    private static final String SCREEN = "customer_type_id IS NULL";

    private static CustomerFieldMapStore instance;

    private final Context context;

    private CustomerFieldMapStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static CustomerFieldMapStore getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerFieldMapStore(context);
        }
        return instance;
    }

    private List<SectionEntry> find(String selection, String... selectionArgs) {
        List<SectionEntry> entries = new ArrayList<SectionEntry>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query("customer_fields", null, selection,
                selectionArgs, null, null, "position, display_order, _id");
        try {
            while (cursor.moveToNext()) {
                SectionEntry entry = new SectionEntry();
                entry.load(cursor);
                entries.add(entry);
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * The settings of every customer screen field.
     */
    public List<SectionEntry> getSections() {
        return find(SCREEN + " AND field_id IS NOT NULL");
    }

    /**
     * The customer screen fields that must be filled.
     */
    public List<SectionEntry> getRequiredFields() {
        return find(SCREEN + " AND field_id IS NOT NULL AND required = 'true'");
    }

    /**
     * The customer screen fields whose value no other customer may hold.
     */
    public List<SectionEntry> getUniqueFields() {
        return find(SCREEN + " AND field_id IS NOT NULL AND is_unique = 'true'");
    }

    /**
     * The customer screen fields that are hidden (visibility 0).
     */
    public List<SectionEntry> getHiddenFields() {
        return find(SCREEN + " AND field_id IS NOT NULL AND visibility = 0");
    }

    /**
     * The customer fields placed in the customer form of this type.
     */
    public List<SectionEntry> getMappings(Long customerTypeId) {
        return find("customer_type_id = ? AND field_id IS NOT NULL", String.valueOf(customerTypeId));
    }

    /**
     * The customer fields placed in the customer form of any type (type 0).
     */
    public List<SectionEntry> getAllMappings() {
        return find("customer_type_id = 0 AND field_id IS NOT NULL");
    }

    /**
     * Whether the type places any field of its own.
     */
    public boolean hasFieldMappings(Long customerTypeId) {
        if (customerTypeId == null) {
            return false;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT 1 FROM customer_fields WHERE customer_type_id = ?", new String[] {String.valueOf(customerTypeId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The display order of a customer-form field in the type's form; 0 when the type doesn't place
     * it (the form then leaves it out).
     */
    public Long getFieldOrder(String fieldSpecUniqueId, Long customerTypeId) {
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT display_order FROM customer_fields WHERE field_spec_unique_id = ? AND customer_type_id = ?",
                new String[] { fieldSpecUniqueId == null ? "" : fieldSpecUniqueId, String.valueOf(customerTypeId) });
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? Long.valueOf(cursor.getLong(0)) : Long.valueOf(0);
        } finally {
            cursor.close();
        }
    }
}
