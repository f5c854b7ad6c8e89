package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A column of a form as the form screens lay it out: a repeatable section (a row of
 * section_specs; its layout keys in the row's json column) or a group field (the "column" object
 * of a field spec's JSON). A column may be filled from the rows of an entity table: the group
 * keys name that table (copied into groups_&lt;suffix&gt; of the form's working database) and
 * its id and name columns. Instances are numbered 1..n between the min and max instances.
 *
 * <p>Loading actions: 1 creates an instance per mapped record, 2 applies the stored values with
 * auto save off.
 */
public class ColumnConfig implements Serializable {

    private String id;
    private Long specId;
    private String uniqueId;
    private String label;
    private Integer position;
    private Long pageId;
    private Integer dataType;
    private Integer flags;
    private Integer type;
    private Long entityTypeId;
    private String entityTable;
    private String groupKey;
    private String groupColumn;
    private String groupIdColumn;
    private String groupNameColumn;
    private String groupTable;
    private String idColumn;
    private String nameColumn;
    private Long tableSuffix;
    private String tableName;
    private Boolean group;
    private Boolean groupField;
    private Boolean singleValue;
    private Boolean active;
    private Boolean mapped;
    private Boolean prefilled;
    private Integer loadingAction;
    private Integer minInstances;
    private Integer maxInstances;

    /**
     * A column from its JSON keys (a field spec's "column" object or a section spec's json).
     */
    public static ColumnConfig fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        ColumnConfig config = new ColumnConfig();
        config.readJson(json);
        return config;
    }

    private void readJson(JSONObject json) {
        if (json.has("id")) {
            id = AppUtils.getJsonString(json, "id");
        }
        if (json.has("specId")) {
            specId = AppUtils.getJsonLong(json, "specId");
        }
        if (json.has("uniqueId")) {
            uniqueId = AppUtils.getJsonString(json, "uniqueId");
        }
        if (json.has("label")) {
            label = AppUtils.getJsonString(json, "label");
        }
        if (json.has("position")) {
            position = AppUtils.getJsonInteger(json, "position");
        }
        dataType = AppUtils.getJsonInteger(json, "dataType");
        flags = AppUtils.getJsonInteger(json, "flags");
        type = AppUtils.getJsonInteger(json, "type");
        if (json.has("entityTypeId")) {
            entityTypeId = AppUtils.getJsonLong(json, "entityTypeId");
        }
        entityTable = AppUtils.getJsonString(json, "entityTable");
        groupKey = AppUtils.getJsonString(json, "groupKey");
        groupColumn = AppUtils.getJsonString(json, "groupColumn");
        groupIdColumn = AppUtils.getJsonString(json, "groupIdColumn");
        groupNameColumn = AppUtils.getJsonString(json, "groupNameColumn");
        groupTable = AppUtils.getJsonString(json, "groupTable");
        idColumn = AppUtils.getJsonString(json, "idColumn");
        nameColumn = AppUtils.getJsonString(json, "nameColumn");
        if (json.has("tableSuffix")) {
            tableSuffix = AppUtils.getJsonLong(json, "tableSuffix");
        }
        tableName = AppUtils.getJsonString(json, "tableName");
        group = AppUtils.getJsonBoolean(json, "group");
        groupField = AppUtils.getJsonBoolean(json, "groupField");
        singleValue = AppUtils.getJsonBoolean(json, "singleValue");
        active = AppUtils.getJsonBoolean(json, "active");
        mapped = AppUtils.getJsonBoolean(json, "mapped");
        prefilled = AppUtils.getJsonBoolean(json, "prefilled");
        loadingAction = AppUtils.getJsonInteger(json, "loadingAction");
        if (json.has("minInstances")) {
            minInstances = AppUtils.getJsonInteger(json, "minInstances");
        }
        if (json.has("maxInstances")) {
            maxInstances = AppUtils.getJsonInteger(json, "maxInstances");
        }
    }

    /**
     * Reads a section_specs row: the section's own columns, then its json for the layout keys.
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        specId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        id = specId == null ? null : String.valueOf(specId);
        tableSuffix = specId;
        index = cursor.getColumnIndex("title");
        label = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("display_order");
        position = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("page_id");
        pageId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("entity_spec_id");
        entityTypeId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("min_entries");
        minInstances = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("max_entries");
        maxInstances = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("json");
        String json = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        if (!TextUtils.isEmpty(json)) {
            try {
                readJson(new JSONObject(json));
            } catch (JSONException e) {
                // the section's own columns still give the column
            }
        }
        if (uniqueId == null && specId != null) {
            // the key formulas and the form's elements name a section by
            uniqueId = "S" + specId;
        }
    }

    /** The column's record id as text (a section spec id, or the id of the bound record). */
    public String getId() {
        return id;
    }

    /** The section spec (or entity spec of a group field) the column stands for. */
    public Long getSpecId() {
        return specId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getLabel() {
        return label;
    }

    public Integer getPosition() {
        return position;
    }

    /** The form page (tab) the column is shown on. */
    public Long getPageId() {
        return pageId;
    }

    public Integer getDataType() {
        return dataType;
    }

    public Integer getFlags() {
        return flags;
    }

    /** 1 for a column filled from group membership; 0 when not set. */
    public int getType() {
        return type == null ? 0 : type;
    }

    public Long getEntityTypeId() {
        return entityTypeId;
    }

    /** The table of the active database the column's records come from. */
    public String getEntityTable() {
        return entityTable;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getGroupColumn() {
        return groupColumn;
    }

    public String getGroupIdColumn() {
        return groupIdColumn;
    }

    public String getGroupNameColumn() {
        return groupNameColumn;
    }

    public String getGroupTable() {
        return groupTable;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public String getNameColumn() {
        return nameColumn;
    }

    /** The suffix of the column's groups_ table, and the section spec its instances are kept under. */
    public Long getTableSuffix() {
        return tableSuffix;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isGroup() {
        return Boolean.TRUE.equals(group);
    }

    public boolean isGroupField() {
        return Boolean.TRUE.equals(groupField);
    }

    public boolean isSingleValue() {
        return Boolean.TRUE.equals(singleValue);
    }

    public boolean isActive() {
        return Boolean.TRUE.equals(active);
    }

    public boolean isMapped() {
        return Boolean.TRUE.equals(mapped);
    }

    public boolean isPrefilled() {
        return Boolean.TRUE.equals(prefilled);
    }

    /** 0 when not set. */
    public Integer getLoadingAction() {
        return loadingAction == null ? 0 : loadingAction;
    }

    /** 1 when not set. */
    public Integer getMinInstances() {
        return minInstances == null ? 1 : minInstances;
    }

    /** The min instances when not set. */
    public Integer getMaxInstances() {
        return maxInstances == null ? getMinInstances() : maxInstances;
    }
}
