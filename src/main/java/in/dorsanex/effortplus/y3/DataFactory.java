package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.CustomerFilter;

/**
 * Access to the field filters (table field_filters): the customer filter of a customer picker
 * field and the fields a list field drives.
 */
public class DataFactory {
    private static final String TABLE = "field_filters";
    private static DataFactory instance;

    private final Context context;

    private DataFactory(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static DataFactory getInstance(Context context) {
        if (instance == null) {
            instance = new DataFactory(context);
        }
        return instance;
    }

    /** The customer filter of the field with this unique id, or null. */
    public CustomerFilter getFilter(String fieldUniqueId) {
        if (fieldUniqueId == null) {
            return null;
        }
        return first(find("field_unique_id = ? AND kind = ?",
                new String[]{fieldUniqueId, String.valueOf(CustomerFilter.KIND_CUSTOMER)}));
    }

    /** The customer filter of the field, or null. */
    public CustomerFilter getFilter(Long fieldSpecId) {
        if (fieldSpecId == null) {
            return null;
        }
        return first(find("field_spec_id = ? AND kind = ?",
                new String[]{String.valueOf(fieldSpecId), String.valueOf(CustomerFilter.KIND_CUSTOMER)}));
    }

    /** The links of the list field that apply to this value (or to every value). */
    public List<CustomerFilter> getFilters(Long fieldSpecId, String value) {
        if (fieldSpecId == null) {
            return new ArrayList<>();
        }
        return find("field_spec_id = ? AND kind = ? AND (value IS NULL OR value = '' OR value = ?)", new String[]{
                String.valueOf(fieldSpecId), String.valueOf(CustomerFilter.KIND_LINK), String.valueOf(value)});
    }

    /** The links of the list field of the form spec. */
    public List<CustomerFilter> getFilters(Long formSpecId, Long fieldSpecId) {
        if (fieldSpecId == null) {
            return new ArrayList<>();
        }
        String[] args = DbSession.args(fieldSpecId, CustomerFilter.KIND_LINK, formSpecId);
        return formSpecId == null ? find("field_spec_id = ? AND kind = ?", args)
                : find("field_spec_id = ? AND kind = ? AND (form_spec_id IS NULL OR form_spec_id = ?)", args);
    }

    /** The links of the list field (the first argument, the field's type extra, is not needed). */
    public List<CustomerFilter> getFilters(String typeExtra, Long fieldSpecId) {
        return getFilters((Long) null, fieldSpecId);
    }

    /** The option filters of the field with this unique id. */
    public List<CustomerFilter> getListFilters(String fieldUniqueId) {
        if (fieldUniqueId == null) {
            return new ArrayList<>();
        }
        return find("field_unique_id = ? AND kind = ?",
                new String[]{fieldUniqueId, String.valueOf(CustomerFilter.KIND_LIST)});
    }

    /** The links of the list field that name a section, for the form spec. */
    public List<CustomerFilter> getSectionLinks(Long fieldSpecId, long formSpecId) {
        if (fieldSpecId == null) {
            return new ArrayList<>();
        }
        return find("field_spec_id = ? AND kind = ? AND section_id IS NOT NULL"
                + " AND (form_spec_id IS NULL OR form_spec_id = ?)", new String[]{String.valueOf(fieldSpecId),
                String.valueOf(CustomerFilter.KIND_LINK), String.valueOf(formSpecId)});
    }

    private static CustomerFilter first(List<CustomerFilter> filters) {
        return filters.isEmpty() ? null : filters.get(0);
    }

    private List<CustomerFilter> find(String selection, String[] args) {
        List<CustomerFilter> filters = new ArrayList<>();
        Cursor cursor = AppComponents.getInstance(context).readSession().query(TABLE, null, selection, args,
                null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                CustomerFilter filter = new CustomerFilter();
                filter.readFrom(cursor);
                filters.add(filter);
            }
        } finally {
            cursor.close();
        }
        return filters;
    }
}
