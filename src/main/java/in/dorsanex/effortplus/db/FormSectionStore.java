package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.FormSection;

/**
 * Access to the sections of form specs (table section_specs; groups in form_sections).
 */
public class FormSectionStore {
    private static FormSectionStore instance;

    private final Context context;

    private FormSectionStore(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FormSectionStore getInstance(Context context) {
        if (instance == null) {
            instance = new FormSectionStore(context);
        }
        return instance;
    }

    /**
     * The sections of the form spec, in display order.
     */
    public List<FormSection> getSections(Long formSpecId) {
        List<FormSection> sections = new ArrayList<>();
        if (formSpecId == null) {
            return sections;
        }
        // The sync keeps a form's sections as section specs of the form (entity spec).
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT _id, entity_spec_id AS form_spec_id, _id AS section_spec_id, title, display_order, page_id,"
                        + " min_entries FROM section_specs WHERE entity_spec_id = ?"
                        + " ORDER BY display_order, _id", new String[] {String.valueOf(formSpecId)});
        try {
            while (cursor.moveToNext()) {
                FormSection section = new FormSection();
                section.readFrom(cursor);
                sections.add(section);
            }
        } finally {
            cursor.close();
        }
        return sections;
    }

    /**
     * The section specs of the form spec's sections, in display order.
     */
    public List<Long> getConfigIds(long formSpecId) {
        List<Long> ids = new ArrayList<>();
        for (FormSection section : getSections(formSpecId)) {
            if (section.getSectionSpecId() != null) {
                ids.add(section.getSectionSpecId());
            }
        }
        return ids;
    }

    /**
     * The group the section (spec) belongs to in the form spec; 0 when it is not grouped.
     */
    public Long getGroupId(Long sectionSpecId, Long formSpecId) {
        Long groupId = getLong("SELECT group_id FROM form_sections WHERE form_spec_id = ?"
                + " AND section_spec_id = ? AND group_id IS NOT NULL LIMIT 1", String.valueOf(formSpecId),
                String.valueOf(sectionSpecId));
        return groupId == null ? 0L : groupId;
    }

    /** Whether the form spec's sections are organized in groups. */
    public boolean hasGroups(Long formSpecId) {
        return getLong("SELECT _id FROM form_sections WHERE form_spec_id = ?"
                + " AND group_id IS NOT NULL LIMIT 1", String.valueOf(formSpecId)) != null;
    }

    /** Whether a grouped section of the form spec must still be filled (min entries above 0). */
    public boolean isGroupPending(Long formSpecId) {
        return getLong("SELECT _id FROM form_sections WHERE form_spec_id = ?"
                + " AND group_id IS NOT NULL AND min_entries > 0 LIMIT 1", String.valueOf(formSpecId)) != null;
    }

    /** The group of the section when it must still be filled; 0 otherwise. */
    public long getPendingId(Long sectionSpecId, Long formSpecId) {
        Long groupId = getLong("SELECT group_id FROM form_sections WHERE form_spec_id = ?"
                + " AND section_spec_id = ? AND min_entries > 0 AND group_id IS NOT NULL LIMIT 1",
                String.valueOf(formSpecId), String.valueOf(sectionSpecId));
        return groupId == null ? 0L : groupId;
    }

    private Long getLong(String sql, String... args) {
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The title of the section spec, or null.
     */
    public String getSectionName(Long sectionSpecId) {
        if (sectionSpecId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT title FROM form_sections WHERE section_spec_id = ?"
                        + " UNION ALL SELECT title FROM section_specs WHERE _id = ? LIMIT 1",
                new String[] {String.valueOf(sectionSpecId), String.valueOf(sectionSpecId)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
