package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.FieldSpec;

/**
 * Access to the field specs (table field_specs): the fields of a form spec and of its sections.
 * A spec's id is the server's field spec id; a field is also named by its unique id (the same in
 * every version of the form) or its identifier (unique within the form spec).
 */
public class FieldSpecStore {
    private static final String TABLE = "field_specs";
    private static FieldSpecStore instance;

    private final Context context;

    private FieldSpecStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FieldSpecStore getInstance(Context context) {
        if (instance == null) {
            instance = new FieldSpecStore(context);
        }
        return instance;
    }

    private DbSession session() {
        return AppComponents.getInstance(context).readSession();
    }

    /**
     * The spec with this id, or null.
     */
    public FieldSpec getFieldSpec(Long fieldSpecId) {
        if (fieldSpecId == null) {
            return null;
        }
        return first(find(session(), "_id = " + fieldSpecId, null, null));
    }

    /**
     * The spec with this id, when it belongs to the form spec; null otherwise.
     */
    public FieldSpec getFieldSpec(Long formSpecId, Long fieldSpecId) {
        return getFieldSpec(session(), formSpecId, fieldSpecId);
    }

    public FieldSpec getFieldSpec(DbSession session, Long formSpecId, Long fieldSpecId) {
        if (formSpecId == null || fieldSpecId == null) {
            return null;
        }
        return first(find(session, "_id = " + fieldSpecId + " AND form_spec_id = " + formSpecId, null, null));
    }

    /**
     * The spec of the section field with this id, or null (also when the field is not in a
     * section).
     */
    public ChildEntry getChildEntry(Long fieldSpecId) {
        FieldSpec spec = getFieldSpec(fieldSpecId);
        return spec instanceof ChildEntry ? (ChildEntry) spec : null;
    }

    /**
     * The field of the form spec with this unique id or identifier, or null.
     */
    public FieldSpec getFieldSpec(Long formSpecId, String key) {
        if (formSpecId == null || key == null) {
            return null;
        }
        return first(find(session(), "form_spec_id = " + formSpecId + " AND (unique_id = ? OR identifier = ?)",
                new String[]{key, key}, null));
    }

    /**
     * The id of the newest spec with this unique id, or null.
     */
    public Long getFieldSpecId(String uniqueId) {
        if (uniqueId == null) {
            return null;
        }
        return getLong("SELECT MAX(_id) FROM field_specs WHERE unique_id = ?", new String[]{uniqueId});
    }

    /**
     * The id of the newest field of the section spec with this unique id, or null.
     */
    public Long getSectionFieldSpecId(String uniqueId, Long sectionSpecId) {
        if (uniqueId == null || sectionSpecId == null) {
            return null;
        }
        return getLong("SELECT MAX(_id) FROM field_specs WHERE unique_id = ? AND section_spec_id = " + sectionSpecId,
                new String[]{uniqueId});
    }

    /**
     * The id of the field of the form spec with this unique id or identifier, or null.
     */
    public Long getFieldSpecId(Long formSpecId, String key) {
        FieldSpec spec = getFieldSpec(formSpecId, key);
        return spec == null ? null : spec.getId();
    }

    /**
     * The form spec's own fields (not those of its sections), by display order. searchableOnly
     * keeps the fields a search can be made by; withSectionFields adds the sections' fields.
     */
    public List<FieldSpec> getFieldSpecs(Long formSpecId, boolean withSectionFields, boolean searchableOnly) {
        if (formSpecId == null) {
            return new ArrayList<>();
        }
        return find(session(), "form_spec_id = " + formSpecId
                + (withSectionFields ? "" : " AND section_spec_id IS NULL")
                + (searchableOnly ? " AND searchable = 'true'" : ""), null, "display_order, _id");
    }

    /**
     * The fields of one section of the form spec, by display order.
     */
    public List<FieldSpec> getSectionFieldSpecs(Long formSpecId, Long sectionSpecId) {
        if (formSpecId == null || sectionSpecId == null) {
            return new ArrayList<>();
        }
        return find(session(), "form_spec_id = " + formSpecId + " AND section_spec_id = " + sectionSpecId,
                null, "display_order, _id");
    }

    /**
     * The section spec of the section field with this unique id, or null.
     */
    public Long getSectionSpecId(String uniqueId) {
        if (uniqueId == null) {
            return null;
        }
        return getLong("SELECT section_spec_id FROM field_specs WHERE unique_id = ? ORDER BY _id DESC LIMIT 1",
                new String[]{uniqueId});
    }

    /**
     * The fields of the customer form the customer list can be filtered by.
     */
    public List<FieldSpec> getListFilterFields() {
        return find(session(), "list_filter = 'true' AND form_spec_id = (SELECT MAX(_id) FROM form_specs"
                + " WHERE entity_type = 4 AND (deleted IS NULL OR deleted = 'false'))", null, "display_order, _id");
    }

    /**
     * Whether the form spec has a field a search can be made by.
     */
    public boolean hasSearchableFields(Long formSpecId) {
        return formSpecId != null && getLong("SELECT _id FROM field_specs WHERE form_spec_id = " + formSpecId
                + " AND searchable = 'true' LIMIT 1", null) != null;
    }

    /**
     * The field's label, or null for an unknown spec.
     */
    public String getFieldName(Long fieldSpecId) {
        return getString(fieldSpecId, "label");
    }

    public String getIdentifier(Long fieldSpecId) {
        return getString(fieldSpecId, "identifier");
    }

    private String getString(Long fieldSpecId, String column) {
        if (fieldSpecId == null) {
            return null;
        }
        Cursor cursor = session().rawQuery("SELECT " + column + " FROM field_specs WHERE _id = " + fieldSpecId, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private Long getLong(String sql, String[] args) {
        Cursor cursor = session().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static FieldSpec first(List<FieldSpec> specs) {
        return specs.isEmpty() ? null : specs.get(0);
    }

    private List<FieldSpec> find(DbSession session, String selection, String[] args, String orderBy) {
        List<FieldSpec> specs = new ArrayList<>();
        Cursor cursor = session.query(TABLE, null, selection, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                int section = cursor.getColumnIndex("section_spec_id");
                FieldSpec spec = section >= 0 && !cursor.isNull(section) ? new ChildEntry() : new FieldSpec();
                spec.readFrom(cursor);
                specs.add(spec);
            }
        } finally {
            cursor.close();
        }
        return specs;
    }
}
