/*
 * Moves one filled field value between the server's JSON, a form_section_values row and
 * ContentValues. fromJson and toJson use the server keys, and readFrom and toContentValues use the
 * column names. The same field can carry a different name on each side: formId is clientFormId in
 * JSON and local_form_id in the table, and fieldSpecId is sectionFieldSpecId in JSON. label and
 * name are set only through their setters and reach neither the JSON nor the table.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of the value of one field of one section instance in a filled form (table
 * form_section_values): the section spec, the section field spec, the instance (1 for the
 * first), the stored value and the text shown for it.
 */
public class EntityValue implements Serializable {

    /**
     * The row's own _id, which neither JSON method reads or writes.
     */
    private Long localId;
    private Long formId;
    private Long formSpecId;
    private Long sectionSpecId;
    /**
     * Filled only from the table or a setter, because the JSON carries no local field id.
     */
    private Long fieldId;
    private Long fieldSpecId;
    private Integer instanceId;
    private String value;
    private String displayValue;
    /**
     * extraValue and type come in from JSON, but toJson sends neither back.
     */
    private String extraValue;
    private Integer type;
    /** Not stored: the field's label and key, sent with an online submission. */
    private String label;
    private String name;

    public static EntityValue fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        // localId, fieldId, label and name stay null here because the JSON has no keys for them.
        EntityValue entityValue = new EntityValue();
        entityValue.formId = AppUtils.getJsonLong(json, "clientFormId");
        entityValue.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        entityValue.sectionSpecId = AppUtils.getJsonLong(json, "sectionSpecId");
        entityValue.fieldSpecId = AppUtils.getJsonLong(json, "sectionFieldSpecId");
        entityValue.instanceId = AppUtils.getJsonInteger(json, "instanceId");
        entityValue.value = AppUtils.getJsonString(json, "fieldValue");
        entityValue.displayValue = AppUtils.getJsonString(json, "displayValue");
        entityValue.extraValue = AppUtils.getJsonString(json, "extraValue");
        entityValue.type = AppUtils.getJsonInteger(json, "type");
        return entityValue;
    }

    /**
     * The server's JSON for this value; null for an empty value, which the caller sends as a
     * cleared field when it must.
     */
    public JSONObject toJson(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so a missing value and a blanked value both
        // give null. For example, a value of "" returns null even when displayValue is set.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            // Android's JSONObject.put removes the key when given null, so an unset formId or
            // other id is left out of the object instead of being sent as null.
            json.put("clientFormId", formId);
            json.put("formSpecId", formSpecId);
            json.put("sectionSpecId", sectionSpecId);
            json.put("sectionFieldSpecId", fieldSpecId);
            json.put("instanceId", instanceId);
            json.put("fieldValue", value);
            // displayValue is always sent, as "" when null, unlike the ids above.
            json.put("displayValue", displayValue == null ? "" : displayValue);
            // canIgnoreUpdate is always 0 here, and fieldId, extraValue and type are not sent.
            json.put("canIgnoreUpdate", 0);
            return json;
        } catch (JSONException e) {
            // A JSONException gives the same null as an empty value, so the caller can't tell the
            // two cases apart.
            return null;
        }
    }

    public void readFrom(Cursor cursor) {
        // Each column is looked up by name. A missing column (index -1) or a NULL leaves the field
        // null, so a query that selects only some columns still loads.
        int index;
        index = cursor.getColumnIndex("_id");
        localId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("local_form_id");
        formId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("section_spec_id");
        sectionSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_id");
        fieldId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("instance_id");
        instanceId = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("value");
        value = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("display_value");
        displayValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("extra_value");
        extraValue = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("type");
        type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when localId is
     * set.
     */
    public ContentValues toContentValues(ContentValues values) {
        // A passed ContentValues is filled in place and returned, so the caller gets back the same
        // object it gave.
        if (values == null) {
            values = new ContentValues();
        }
        // The columns here match readFrom's one for one, so a new column must be added to both
        // methods to survive a round trip.
        AppUtils.putLong(values, "_id", localId);
        // formId goes to local_form_id, the same column readFrom reads it from, so a row read and
        // written back keeps its form link.
        AppUtils.putLong(values, "local_form_id", formId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "section_spec_id", sectionSpecId);
        AppUtils.putLong(values, "field_id", fieldId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putInteger(values, "instance_id", instanceId);
        AppUtils.putString(values, "value", value);
        AppUtils.putString(values, "display_value", displayValue);
        AppUtils.putString(values, "extra_value", extraValue);
        AppUtils.putInteger(values, "type", type);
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

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public void setSectionSpecId(Long sectionSpecId) {
        this.sectionSpecId = sectionSpecId;
    }

    /** The local id of the section field spec. */
    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    /** The server's id of the section field spec. */
    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    /** The section instance (1 for the first). */
    public Integer getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Integer instanceId) {
        this.instanceId = instanceId;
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

    /** A second value some field types keep (e.g. the unit of a quantity). */
    public String getExtraValue() {
        return extraValue;
    }

    public void setExtraValue(String extraValue) {
        this.extraValue = extraValue;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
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
