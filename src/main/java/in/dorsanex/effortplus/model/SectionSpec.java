/*
 * Describes one section of an entity form as the server defines it: a title, the owning entity
 * spec, display order, entry limits, page, two linked section specs, four flags and a visibility
 * value. fromJson reads the server's JSON, toContentValues writes a database row and fromCursor
 * reads one back; nothing turns it back into JSON. After either reader, none of the four Boolean
 * fields is null, because an absent, null or false input becomes false.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;

public class SectionSpec implements Serializable
{
	/**
	 * Written as the row's _id, so the server's section spec id also serves as the local key.
	 */
	private Long sectionSpecId;
	private String title;
	private Long entitySpecId;
	private Integer displayOrder;
	private Integer minEntries;
	private Integer maxEntries;
	private Integer pageId;
	private Long initialEntitySectionSpecId;
	private Long skeletonEntitySectionSpecId;
	private Boolean instanceNumbering;

	private String autoCreateFieldTypeExtra;
	private Boolean autoCreateSectionInstance;
	
	/**
	 * fromJson always sets this to false, whatever the JSON holds. It can become true only through
	 * fromCursor or a stored row.
	 */
	private Boolean sectionOrientationHorizontal;
	private String groupByCategories;
	private Boolean manualSelection;
	private Integer visible;

	/**
	 * The title comes from the key sectionTitle, and the entry limits from minEntrys and
	 * maxEntrys. These key names must match the server payload exactly, or the fields stay as the
	 * AppUtils getters leave them for a missing key.
	 */
	public static SectionSpec fromJson(JSONObject jObj, Context ctx)
	{
		SectionSpec sectionSpec = new SectionSpec();
		sectionSpec.sectionSpecId = AppUtils.getJsonLong(jObj, "sectionSpecId");
		sectionSpec.title = AppUtils.getJsonString(jObj, "sectionTitle");
		sectionSpec.entitySpecId = AppUtils.getJsonLong(jObj, "entitySpecId");
		sectionSpec.displayOrder = AppUtils.getJsonInteger(jObj, "displayOrder");
		sectionSpec.minEntries = AppUtils.getJsonInteger(jObj, "minEntrys");
		sectionSpec.maxEntries = AppUtils.getJsonInteger(jObj, "maxEntrys");
		sectionSpec.pageId = AppUtils.getJsonInteger(jObj, "pageId");
		sectionSpec.initialEntitySectionSpecId = AppUtils.getJsonLong(jObj, "initialEntitySectionSpecId");
		sectionSpec.skeletonEntitySectionSpecId = AppUtils.getJsonLong(jObj, "skeletonEntitySectionSpecId");


		Boolean instanceNumbering = AppUtils.getJsonBoolean(jObj, "instanceNumbering");
		// Maps null and false to false and true to true. For example, a payload without
		// instanceNumbering yields false rather than null. The same pattern is applied to
		// autoCreateSectionInstance and manualSelection below.
		sectionSpec.instanceNumbering = (instanceNumbering != null && instanceNumbering) ? instanceNumbering : false;

		Boolean autoCreateSectionInstance = AppUtils.getJsonBoolean(jObj, "autoCreateSectionInstance");
		sectionSpec.autoCreateSectionInstance = (autoCreateSectionInstance != null && autoCreateSectionInstance) ? autoCreateSectionInstance : false;

		sectionSpec.autoCreateFieldTypeExtra = AppUtils.getJsonString(jObj, "autoCreateFieldTypeExtra");

		sectionSpec.sectionOrientationHorizontal = false;
		sectionSpec.groupByCategories = AppUtils.getJsonString(jObj, "groupByCategories");

		Boolean manualSelection = AppUtils.getJsonBoolean(jObj, "manualSelection");
		sectionSpec.manualSelection = (manualSelection != null && manualSelection) ? manualSelection : false;

		// visible is kept as an Integer, read and stored as a number rather than a Boolean, and is
		// not normalized the way the flags are.
		sectionSpec.visible = AppUtils.getJsonInteger(jObj, "visible");

		return sectionSpec;
	}

	public String getAutoCreateFieldTypeExtra() {
		return autoCreateFieldTypeExtra;
	}

	public Boolean getAutoCreateSectionInstance() {
		return autoCreateSectionInstance;
	}

	/**
	 * Uses the values passed in, or new ones when null is passed. _id is put only when
	 * sectionSpecId is set, and every other field goes in under its snake_case column key.
	 */
	public ContentValues toContentValues(ContentValues values)
	{
		if(values == null)
		{
			values = new ContentValues();
		}
		if (this.sectionSpecId != null)
		{
			values.put("_id", this.sectionSpecId);
		}
		AppUtils.putString(values, "title", this.title);
		AppUtils.putLong(values, "entity_spec_id", this.entitySpecId);
		AppUtils.putInteger(values, "display_order", this.displayOrder);
		AppUtils.putInteger(values, "min_entries", this.minEntries);
		AppUtils.putInteger(values, "max_entries", this.maxEntries);
		AppUtils.putInteger(values, "page_id", pageId);
		AppUtils.putLong(values, "initial_entity_section_spec_id", initialEntitySectionSpecId);
		AppUtils.putLong(values, "skeleton_entity_section_spec_id", skeletonEntitySectionSpecId);
		AppUtils.putBoolean(values, "instance_numbering", instanceNumbering);
		AppUtils.putString(values, "auto_create_field_type_extra", autoCreateFieldTypeExtra);
		AppUtils.putBoolean(values, "auto_create_section_instance", autoCreateSectionInstance);
		AppUtils.putBoolean(values, "section_orientation_horizontal", sectionOrientationHorizontal);
		AppUtils.putString(values, "group_by_categories", groupByCategories);
		AppUtils.putBoolean(values, "manual_selection", manualSelection);
		AppUtils.putInteger(values, "visible", visible);
		return values;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public Long getEntitySpecId() {
		return entitySpecId;
	}

	public Long getSectionSpecId() {
		return sectionSpecId;
	}

	public Boolean getInstanceNumbering() {
		return instanceNumbering;
	}

	public Integer getMaxEntries() {
		return maxEntries;
	}

	public Integer getMinEntries() {
		return minEntries;
	}

	public Integer getPageId() {
		return pageId;
	}

	public String getTitle() {
		return title;
	}

	public Integer getVisible() {
		return visible;
	}

	/**
	 * Column positions do not follow field order. min_entries must sit at 3, max_entries at 4 and
	 * display_order at 5, with the flags and text extras from 9 to 15, so the projection has to be
	 * built to match these indexes.
	 */
	public void fromCursor(final Cursor cursor)
	{
		this.sectionSpecId = cursor.isNull(0) ? null : cursor.getLong(0);
		this.title = cursor.getString(1);
		this.entitySpecId = cursor.isNull(2) ? null : cursor.getLong(2);
		this.displayOrder = cursor.isNull(5) ? null : cursor.getInt(5);
		this.minEntries = cursor.isNull(3) ? null : cursor.getInt(3);
		this.maxEntries = cursor.isNull(4) ? null : cursor.getInt(4);
		this.pageId = cursor.isNull(6) ? null : cursor.getInt(6);
		this.initialEntitySectionSpecId = cursor.isNull(7) ? null : cursor.getLong(7);
		this.skeletonEntitySectionSpecId = cursor.isNull(8) ? null : cursor.getLong(8);

		// Boolean.parseBoolean yields true only for the text "true", in any letter case. A column
		// holding 1 or any other text reads as false, and SQL NULL also becomes false here, so
		// these four fields are never null after this method.
		this.instanceNumbering = cursor.isNull(9) ? false : Boolean.parseBoolean(cursor.getString(9));
		this.autoCreateSectionInstance = cursor.isNull(10) ? false : Boolean.parseBoolean(cursor.getString(10));
		this.autoCreateFieldTypeExtra = cursor.isNull(11) ? null : cursor.getString(11);
		this.sectionOrientationHorizontal = cursor.isNull(12) ? false : Boolean.parseBoolean(cursor.getString(12));
		this.groupByCategories = cursor.isNull(13) ? null : cursor.getString(13);
		this.manualSelection = cursor.isNull(14) ? false : Boolean.parseBoolean(cursor.getString(14));
		this.visible = cursor.isNull(15) ? null : cursor.getInt(15);
	}

	@Override
	public String toString() {
		return "SectionSpec{" +
				"id=" + sectionSpecId +
				", title='" + title + '\'' +
				", entitySpecId=" + entitySpecId +
				", displayOrder=" + displayOrder +
				", minEntries=" + minEntries +
				", maxEntries=" + maxEntries +
				", pageId=" + pageId +
				", initialEntitySectionSpecId=" + initialEntitySectionSpecId +
				", skeletonEntitySectionSpecId=" + skeletonEntitySectionSpecId +
				", instanceNumbering=" + instanceNumbering +
				", autoCreateFieldTypeExtra='" + autoCreateFieldTypeExtra + '\'' +
				", autoCreateSectionInstance=" + autoCreateSectionInstance +
				", sectionOrientationHorizontal=" + sectionOrientationHorizontal +
				", groupByCategories=" + groupByCategories +
				", manualSelection=" + manualSelection +
				", visible=" + visible +
				'}';
	}
}
