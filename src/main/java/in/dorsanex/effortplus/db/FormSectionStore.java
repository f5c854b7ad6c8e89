package in.dorsanex.effortplus.db;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.model.FormSection;

/**
 * Access to the sections of form specs (table form_sections).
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
        Cursor cursor = AppComponents.getInstance(context).readSession().query("form_sections", null,
                "form_spec_id = " + formSpecId, null, null, null, "display_order, _id");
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
     * The title of the section spec, or null.
     */
    public String getSectionName(Long sectionSpecId) {
        if (sectionSpecId == null) {
            return null;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().rawQuery(
                "SELECT title FROM form_sections WHERE section_spec_id = " + sectionSpecId
                        + " UNION ALL SELECT title FROM section_specs WHERE _id = " + sectionSpecId + " LIMIT 1", null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
