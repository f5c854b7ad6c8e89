package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a section of a form spec (table form_sections): where a section spec (a group of
 * fields that may repeat) sits in the form, with its title, position and the page (tab) it is
 * shown on.
 */
public class FormSection implements Serializable {

    private Long id;
    private Long formSpecId;
    private Long sectionSpecId;
    private String title;
    private String description;
    private String key;
    private Integer position;
    private Long pageId;
    private Long groupId;
    private Integer minEntries;

    public static FormSection fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FormSection section = new FormSection();
        section.id = RowValues.getJsonLong(json, "id");
        section.formSpecId = RowValues.getJsonLong(json, "formSpecId");
        section.sectionSpecId = RowValues.getJsonLong(json, "sectionSpecId");
        section.title = RowValues.getJsonString(json, "title");
        section.description = RowValues.getJsonString(json, "description");
        section.key = RowValues.getJsonString(json, "key");
        section.position = RowValues.getJsonInteger(json, "displayOrder");
        section.pageId = RowValues.getJsonLong(json, "pageId");
        section.groupId = RowValues.getJsonLong(json, "groupId");
        section.minEntries = RowValues.getJsonInteger(json, "minEntries");
        return section;
    }

    public void readFrom(Cursor cursor) {
        id = RowValues.getLong(cursor, "_id");
        formSpecId = RowValues.getLong(cursor, "form_spec_id");
        sectionSpecId = RowValues.getLong(cursor, "section_spec_id");
        title = RowValues.getString(cursor, "title");
        description = RowValues.getString(cursor, "description");
        key = RowValues.getString(cursor, "section_key");
        position = RowValues.getInteger(cursor, "display_order");
        pageId = RowValues.getLong(cursor, "page_id");
        groupId = RowValues.getLong(cursor, "group_id");
        minEntries = RowValues.getInteger(cursor, "min_entries");
    }

    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        RowValues.putLong(values, "_id", id);
        RowValues.putLong(values, "form_spec_id", formSpecId);
        RowValues.putLong(values, "section_spec_id", sectionSpecId);
        RowValues.putString(values, "title", title);
        RowValues.putString(values, "description", description);
        RowValues.putString(values, "section_key", key);
        RowValues.putInteger(values, "display_order", position);
        RowValues.putLong(values, "page_id", pageId);
        RowValues.putLong(values, "group_id", groupId);
        RowValues.putInteger(values, "min_entries", minEntries);
        return values;
    }

    public Long getId() {
        return id;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** The key the form's tabs know the section by. */
    public String getKey() {
        return key;
    }

    /** The section's place in the form (display order). */
    public Integer getPosition() {
        return position;
    }

    /** The page (tab) the section is shown on. */
    public Long getPageId() {
        return pageId;
    }

    public Long getGroupId() {
        return groupId;
    }

    /** How many instances the section must have at least. */
    public Integer getMinEntries() {
        return minEntries;
    }
}
