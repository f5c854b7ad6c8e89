/*
 * FormSection carries one section row between three shapes: the server's JSON (fromJson), a
 * database cursor (readFrom) and ContentValues for a write (toContentValues). Every field is a
 * boxed type, so a value missing from either source stays null instead of turning into 0. Names
 * differ between the shapes: the JSON's id, key and displayOrder become the columns _id,
 * section_key and display_order.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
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

    /**
     * A null object gives null rather than an empty section, so callers must check the result
     * before using it.
     */
    public static FormSection fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FormSection section = new FormSection();
        section.id = AppUtils.getJsonLong(json, "id");
        section.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        section.sectionSpecId = AppUtils.getJsonLong(json, "sectionSpecId");
        section.title = AppUtils.getJsonString(json, "title");
        section.description = AppUtils.getJsonString(json, "description");
        section.key = AppUtils.getJsonString(json, "key");
        // The server calls the position displayOrder; the same value is stored in the
        // display_order column.
        section.position = AppUtils.getJsonInteger(json, "displayOrder");
        section.pageId = AppUtils.getJsonLong(json, "pageId");
        section.groupId = AppUtils.getJsonLong(json, "groupId");
        section.minEntries = AppUtils.getJsonInteger(json, "minEntries");
        return section;
    }

    /**
     * Assigns every field, so a column missing from the projection (index -1) or holding SQL NULL
     * sets that field to null and drops whatever it held before, rather than throwing.
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("section_spec_id");
        sectionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("title");
        title = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("description");
        description = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        // The key sits in section_key, not key.
        index = cursor.getColumnIndex("section_key");
        key = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("display_order");
        position = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("page_id");
        pageId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("group_id");
        groupId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("min_entries");
        minEntries = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Writes into the caller's instance when one is given, so further columns can be added to the
     * same values, and returns it; a null argument gets a fresh instance.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        // _id takes id, which fromJson fills from the JSON's id, so the server's id becomes the
        // row's primary key.
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "section_spec_id", sectionSpecId);
        AppUtils.putString(values, "title", title);
        AppUtils.putString(values, "description", description);
        AppUtils.putString(values, "section_key", key);
        AppUtils.putInteger(values, "display_order", position);
        AppUtils.putLong(values, "page_id", pageId);
        AppUtils.putLong(values, "group_id", groupId);
        AppUtils.putInteger(values, "min_entries", minEntries);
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
        // Null when the JSON had no minEntries or the cursor had no min_entries value, so callers
        // must handle null rather than unbox it straight away.
        return minEntries;
    }
}
