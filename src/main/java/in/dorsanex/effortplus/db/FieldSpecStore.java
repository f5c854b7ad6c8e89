package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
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
        return first(find(session(), "_id = ?", new String[] {String.valueOf(fieldSpecId)}, null));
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
        return first(find(session, "_id = ? AND form_spec_id = ?",
                new String[] {String.valueOf(fieldSpecId), String.valueOf(formSpecId)}, null));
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
        return first(find(session(), "form_spec_id = ? AND (unique_id = ? OR identifier = ?)",
                new String[]{String.valueOf(formSpecId), key, key}, null));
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
        return getLong("SELECT MAX(_id) FROM field_specs WHERE unique_id = ? AND section_spec_id = ?",
                new String[]{uniqueId, String.valueOf(sectionSpecId)});
    }

    /**
     * The id of the field of the form spec with this unique id or identifier, or null.
     */
    public Long getFieldSpecId(Long formSpecId, String key) {
        FieldSpec spec = getFieldSpec(formSpecId, key);
        return spec == null ? null : spec.getId();
    }

    /**
     * The id of the form spec's first field (display order) of that field type, such as its
     * customer field; null when it has none.
     */
    public Long getFieldSpecId(Long formSpecId, Long type) {
        return getFieldSpecId(session(), formSpecId, type);
    }

    public Long getFieldSpecId(DbSession session, Long formSpecId, Long type) {
        if (formSpecId == null || type == null) {
            return null;
        }
        FieldSpec spec = first(find(session, "form_spec_id = ? AND type = ?",
                new String[] {String.valueOf(formSpecId), String.valueOf(type)}, "display_order, _id"));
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
        return find(session(), "form_spec_id = ?"
                + (withSectionFields ? "" : " AND section_spec_id IS NULL")
                + (searchableOnly ? " AND searchable = 'true'" : ""), new String[] {String.valueOf(formSpecId)},
                "display_order, _id");
    }

    /**
     * The fields of one section of the form spec, by display order.
     */
    public List<FieldSpec> getSectionFieldSpecs(Long formSpecId, Long sectionSpecId) {
        if (formSpecId == null || sectionSpecId == null) {
            return new ArrayList<>();
        }
        return find(session(), "form_spec_id = ? AND section_spec_id = ?",
                new String[] {String.valueOf(formSpecId), String.valueOf(sectionSpecId)}, "display_order, _id");
    }

    /**
     * The fields of the section spec (whatever form spec they came with), by display order.
     */
    public List<FieldSpec> getSectionFieldSpecs(Long sectionSpecId) {
        if (sectionSpecId == null) {
            return new ArrayList<>();
        }
        return find(session(), "section_spec_id = ?", new String[] {String.valueOf(sectionSpecId)},
                "display_order, _id");
    }

    /**
     * The id of the section's field of that type that picks records of entitySpecId (its
     * reference spec), else of the section's first field of that type; 0 when none. The section
     * is given by its id as text.
     */
    public long getFieldId(Long entitySpecId, int type, String sectionSpecId) {
        if (sectionSpecId == null || !sectionSpecId.matches("\\d+")) {
            return 0L;
        }
        List<FieldSpec> specs = find(session(), "section_spec_id = ? AND type = ?",
                new String[] {sectionSpecId, String.valueOf(type)}, "display_order, _id");
        for (FieldSpec spec : specs) {
            if (entitySpecId != null && entitySpecId.equals(spec.getReferenceSpecId())) {
                return spec.getId();
            }
        }
        return specs.isEmpty() ? 0L : specs.get(0).getId();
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
     * Whether the newest field with this unique id is locked (its value is kept even where the
     * field is read-only).
     */
    public boolean isLocked(String uniqueId) {
        Long fieldSpecId = getFieldSpecId(uniqueId);
        FieldSpec spec = getFieldSpec(fieldSpecId);
        return spec != null && spec.getLocked() != null && spec.getLocked() == 1;
    }

    /**
     * The field of the section spec with this unique id or identifier, or null.
     */
    public ChildEntry getSectionFieldSpec(Long sectionSpecId, String key) {
        if (sectionSpecId == null || key == null) {
            return null;
        }
        FieldSpec spec = first(find(session(), "section_spec_id = ?"
                + " AND (unique_id = ? OR identifier = ?)", new String[]{String.valueOf(sectionSpecId), key, key},
                "_id DESC"));
        return spec instanceof ChildEntry ? (ChildEntry) spec : null;
    }

    /**
     * The id of the form spec's own (not section) field with this unique id, or null.
     */
    public Long findFormFieldId(String uniqueId, Long formSpecId) {
        if (uniqueId == null || formSpecId == null) {
            return null;
        }
        return getLong("SELECT _id FROM field_specs WHERE form_spec_id = ?"
                + " AND section_spec_id IS NULL AND unique_id = ? ORDER BY _id DESC LIMIT 1",
                new String[]{String.valueOf(formSpecId), uniqueId});
    }

    /**
     * The id of the form spec's section field with this unique id, or null.
     */
    public Long findEntityFieldId(String uniqueId, Long formSpecId) {
        if (uniqueId == null || formSpecId == null) {
            return null;
        }
        return getLong("SELECT _id FROM field_specs WHERE form_spec_id = ?"
                + " AND section_spec_id IS NOT NULL AND unique_id = ? ORDER BY _id DESC LIMIT 1",
                new String[]{String.valueOf(formSpecId), uniqueId});
    }

    /**
     * Whether specId names a section of the form spec (one of its fields is in that section).
     */
    public boolean isSectionSpec(long formSpecId, long specId) {
        return getLong("SELECT _id FROM field_specs WHERE form_spec_id = ? AND section_spec_id = ? LIMIT 1",
                new String[] {String.valueOf(formSpecId), String.valueOf(specId)}) != null;
    }

    /**
     * The currency (shown before the value) of the field; null when it has none.
     */
    public String getCurrency(Long fieldSpecId) {
        FieldSpec spec = getFieldSpec(fieldSpecId);
        return spec == null ? null : spec.getCurrency();
    }

    /** The currency of the newest field with this unique id, or null. */
    public String getCurrency(String uniqueId) {
        return getCurrency(getFieldSpecId(uniqueId));
    }

    /**
     * Whether the field's number is shown as an amount: currency prefix, grouped digits and the
     * fraction padded to the field's places.
     */
    public boolean isCurrencyField(Long fieldSpecId) {
        return !TextUtils.isEmpty(getCurrency(fieldSpecId));
    }

    public boolean isCurrencyField(String uniqueId) {
        return isCurrencyField(getFieldSpecId(uniqueId));
    }

    /**
     * The field's help text (behind its help icon), or null.
     */
    public String getHelpText(Long fieldSpecId) {
        FieldSpec spec = getFieldSpec(fieldSpecId);
        return spec == null ? null : spec.getHelpText();
    }

    /** The help text of the newest field with this unique id, or null. */
    public String getHelpText(String uniqueId) {
        return getHelpText(getFieldSpecId(uniqueId));
    }

    /**
     * The earliest date the field accepts (its spec's minDate), or null.
     */
    public String getMinDate(Long fieldSpecId) {
        FieldSpec spec = getFieldSpec(fieldSpecId);
        return spec == null ? null : spec.getMinDate();
    }

    /**
     * The latest date the field accepts (its spec's maxDate), or null.
     */
    public String getMaxDate(Long fieldSpecId) {
        FieldSpec spec = getFieldSpec(fieldSpecId);
        return spec == null ? null : spec.getMaxDate();
    }

    /**
     * The spec whose date attributes (JSON startAttribute/endAttribute: period codes for
     * DateUtils2.startDateFor/endDateFor) bound the field: the field itself when it has one, else
     * null.
     */
    public Long getAttributeId(Long fieldSpecId) {
        return getJsonString(fieldSpecId, "startAttribute") != null
                || getJsonString(fieldSpecId, "endAttribute") != null ? fieldSpecId : null;
    }

    public String getStartAttribute(Long fieldSpecId) {
        return getJsonString(fieldSpecId, "startAttribute");
    }

    public String getEndAttribute(Long fieldSpecId) {
        return getJsonString(fieldSpecId, "endAttribute");
    }

    private String getJsonString(Long fieldSpecId, String key) {
        FieldSpec spec = getFieldSpec(fieldSpecId);
        if (spec == null || TextUtils.isEmpty(spec.getJson())) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(spec.getJson());
            return json.isNull(key) ? null : json.optString(key, null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The zeros that pad an amount's fraction: digits zeros ("" for 0 or less).
     */
    public String getPadding(int digits) {
        StringBuilder padding = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            padding.append('0');
        }
        return padding.toString();
    }

    /**
     * The value the picked entity holds for the field (its entity_fields row), or null.
     */
    public String getLookupValue(Long fieldSpecId, Long entityId) {
        if (fieldSpecId == null || entityId == null) {
            return null;
        }
        Cursor cursor = session().rawQuery("SELECT value FROM entity_fields WHERE entity_id = ?"
                + " AND field_spec_id = ? ORDER BY _id DESC LIMIT 1",
                new String[] {String.valueOf(entityId), String.valueOf(fieldSpecId)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public boolean hasLookupValue(Long fieldSpecId, Long entityId) {
        return getLookupValue(fieldSpecId, entityId) != null;
    }

    /**
     * Whether a field of the spec takes its value from a lookup (its JSON lookupSource is set).
     */
    public boolean hasLookupFields(long formSpecId) {
        for (FieldSpec spec : getFieldSpecs(formSpecId, true, false)) {
            if (!TextUtils.isEmpty(spec.getLookupSource())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For the fields of the spec that the latest version of its form (formKey) has under another
     * id: this spec's field id -> the latest version's field id (matched by unique id).
     */
    public HashMap<Long, Long> getRemappedFieldIds(String formKey, Long formSpecId) {
        HashMap<Long, Long> ids = new HashMap<>();
        if (formKey == null || formSpecId == null) {
            return ids;
        }
        Cursor cursor = session().rawQuery("SELECT old._id, new._id FROM field_specs old JOIN field_specs new"
                + " ON new.unique_id = old.unique_id AND new._id != old._id"
                + " WHERE old.form_spec_id = ? AND new.form_spec_id = (SELECT MAX(_id)"
                + " FROM form_specs WHERE unique_id = ? AND (deleted IS NULL OR deleted = 'false'))",
                new String[]{String.valueOf(formSpecId), formKey});
        try {
            while (cursor.moveToNext()) {
                ids.put(cursor.getLong(0), cursor.getLong(1));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * The code (identifier) of the newest field with this label; null when none.
     */
    public String getCode(String label) {
        if (label == null) {
            return null;
        }
        FieldSpec spec = first(find(session(), "label = ?", new String[]{label}, "_id DESC"));
        return spec == null ? null : spec.getIdentifier();
    }

    /**
     * The fields of the form spec shown in its summary (JSON showInSummary), by display order.
     */
    public ArrayList<FieldSpec> getSummaryFields(Long formSpecId) {
        ArrayList<FieldSpec> fields = new ArrayList<>();
        for (FieldSpec spec : getFieldSpecs(formSpecId, false, false)) {
            if (Boolean.TRUE.equals(spec.getShowInSummary())) {
                fields.add(spec);
            }
        }
        return fields;
    }

    /**
     * The labels of the fields with these ids (comma separated), joined with ", "; unknown ids
     * are left out.
     */
    public String getFieldLabels(String idsCsv) {
        List<String> labels = new ArrayList<>();
        if (idsCsv != null) {
            for (String id : TextUtils.split(idsCsv, ",")) {
                id = id.trim();
                if (!id.isEmpty() && TextUtils.isDigitsOnly(id)) {
                    String label = getFieldName(Long.parseLong(id));
                    if (label != null) {
                        labels.add(label);
                    }
                }
            }
        }
        return TextUtils.join(", ", labels);
    }

    /**
     * How many fields of the form spec share the group key (the entries of that group).
     */
    public int getEntryCount(Long formSpecId, String groupKey) {
        int count = 0;
        if (groupKey == null) {
            return count;
        }
        for (FieldSpec spec : getFieldSpecs(formSpecId, true, false)) {
            if (groupKey.equals(spec.getGroupKey())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The id of the newest section field with this unique id (or identifier), or null.
     */
    public Long findEntitySpecId(String fieldKey) {
        if (fieldKey == null) {
            return null;
        }
        return getLong("SELECT MAX(_id) FROM field_specs WHERE section_spec_id IS NOT NULL"
                + " AND (unique_id = ? OR identifier = ?)", new String[]{fieldKey, fieldKey});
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
        return formSpecId != null && getLong("SELECT _id FROM field_specs WHERE form_spec_id = ?"
                + " AND searchable = 'true' LIMIT 1", new String[] {String.valueOf(formSpecId)}) != null;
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
        Cursor cursor = session().rawQuery("SELECT " + column + " FROM field_specs WHERE _id = ?",
                new String[] {String.valueOf(fieldSpecId)});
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
