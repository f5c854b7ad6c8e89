package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Row model of the value of one field in a filled form (table form_fields): the stored value (an
 * id for lookup types), the text shown for it, and for list fields the catalog item it names.
 * The advanced searches also use it, unsaved, to carry one search criterion (field, value, type,
 * foreign key) to the server.
 */
public class FieldValue2 implements Serializable {

    private Long localId;
    private Long formId;
    private Long formSpecId;
    private Long fieldId;
    private Long fieldSpecId;
    private String value;
    private String displayValue;
    private String valueLabel;
    private String extraValue;
    private Integer instanceId;
    private Integer type;
    private Long catalogId;
    private Long itemId;
    private Date updatedTime;
    private Boolean dirty;
    /** Not stored: the search criterion's lookup key and field identifier. */
    private String foreignKey;
    private String identifier;
    /** Not stored: the field's label and key, sent with an online submission. */
    private String label;
    private String name;

    public static FieldValue2 fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FieldValue2 fieldValue = new FieldValue2();
        fieldValue.formId = AppUtils.getJsonLong(json, "clientFormId");
        fieldValue.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        fieldValue.fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        fieldValue.value = AppUtils.getJsonString(json, "fieldValue");
        fieldValue.displayValue = AppUtils.getJsonString(json, "displayValue");
        fieldValue.valueLabel = AppUtils.getJsonString(json, "valueLabel");
        fieldValue.extraValue = AppUtils.getJsonString(json, "extraValue");
        fieldValue.type = AppUtils.getJsonInteger(json, "type");
        fieldValue.catalogId = AppUtils.getJsonLong(json, "catalogId");
        fieldValue.itemId = AppUtils.getJsonLong(json, "itemId");
        fieldValue.updatedTime = AppUtils.getJsonDate(json, "modifiedTime");
        fieldValue.dirty = false;
        return fieldValue;
    }

    /**
     * The server's JSON for this value. A search criterion (forSearch) carries the field, its
     * type and the value to match; a value to upload carries the form it belongs to. Returns null
     * for an empty value, which the caller sends as a cleared field when it must.
     */
    public JSONObject toJson(Context context, boolean forSearch) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("fieldSpecId", fieldSpecId);
            json.put("fieldValue", value);
            if (forSearch) {
                json.put("type", type);
                json.put("foreignKey", foreignKey);
                json.put("identifier", identifier);
                json.put("itemId", itemId);
            } else {
                json.put("clientFormId", formId);
                json.put("formSpecId", formSpecId);
                json.put("displayValue", displayValue == null ? "" : displayValue);
                json.put("extraValue", extraValue);
                json.put("canIgnoreUpdate", 0);
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads the form_fields columns the cursor holds, by name.
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_form_id");
        formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_id");
        fieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("value");
        value = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("display_value");
        displayValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("value_label");
        valueLabel = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("extra_value");
        extraValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("instance_id");
        instanceId = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("type");
        type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("catalog_id");
        catalogId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("item_id");
        itemId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("modified_time");
        updatedTime = index < 0 ? null : DateUtils2.parseDateTime(cursor.getString(index));
        index = cursor.getColumnIndex("dirty");
        dirty = index >= 0 && Boolean.parseBoolean(cursor.getString(index));
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when localId is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", localId);
        AppUtils.putLong(values, "local_form_id", formId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "field_id", fieldId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putString(values, "value", value);
        AppUtils.putString(values, "display_value", displayValue);
        AppUtils.putString(values, "value_label", valueLabel);
        AppUtils.putString(values, "extra_value", extraValue);
        AppUtils.putInteger(values, "instance_id", instanceId);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putLong(values, "catalog_id", catalogId);
        AppUtils.putLong(values, "item_id", itemId);
        AppUtils.putDate(values, "modified_time", updatedTime);
        AppUtils.putBoolean(values, "dirty", dirty);
        return values;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    /** The local id of the form the value belongs to. */
    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    /** The local id of the field spec (FieldSpec.getId()). */
    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    /** The server's id of the field spec. */
    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    /** The label of the chosen option, for list fields. */
    public String getValueLabel() {
        return valueLabel;
    }

    public void setValueLabel(String valueLabel) {
        this.valueLabel = valueLabel;
    }

    /** A second value some field types keep (e.g. the unit of a quantity). */
    public String getExtraValue() {
        return extraValue;
    }

    public void setExtraValue(String extraValue) {
        this.extraValue = extraValue;
    }

    /** The section instance the value belongs to, for a field repeated in sections. */
    public Integer getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Integer instanceId) {
        this.instanceId = instanceId;
    }

    /** The field's type (12 image, 13 signature, 22/27/33 other media ...). */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(Long catalogId) {
        this.catalogId = catalogId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    /** When the value was last written, in epoch milliseconds; 0 when unknown. */
    public long getUpdatedTime() {
        return updatedTime == null ? 0L : updatedTime.getTime();
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public Boolean isDirty() {
        return dirty;
    }

    public void setDirty(Boolean dirty) {
        this.dirty = dirty;
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
