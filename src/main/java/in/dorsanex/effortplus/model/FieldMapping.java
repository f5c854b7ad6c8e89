/*
 * Moves one field mapping between the server's JSON, a field_mappings row and ContentValues.
 * fromJson and readFrom fill the same seven fields, and toContentValues writes them back under the
 * column names readFrom reads. Only identifier, fieldKey, label and name have getters, so outside
 * code reads a mapping through those four.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.AppUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a field mapping (table field_mappings): a field of a form spec whose value is
 * taken from a field of a linked (source) form — the work's, job's or parent form's. identifier
 * is the link key the form's field names, fieldKey the source field (unique id or identifier).
 */
public class FieldMapping implements Serializable {

    /**
     * id comes from the JSON key "id" and is written to _id, so the server's id is stored as the
     * row id.
     */
    private Long id;
    private Long formSpecId;
    private Long sourceFormSpecId;
    private String identifier;
    private String fieldKey;
    private String label;
    private String name;

    public static FieldMapping fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        // Every field comes from the JSON, including id, so a mapping built here already holds all
        // seven of the table's fields.
        FieldMapping mapping = new FieldMapping();
        mapping.id = AppUtils.getJsonLong(json, "id");
        mapping.formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        mapping.sourceFormSpecId = AppUtils.getJsonLong(json, "sourceFormSpecId");
        mapping.identifier = AppUtils.getJsonString(json, "identifier");
        mapping.fieldKey = AppUtils.getJsonString(json, "fieldKey");
        mapping.label = AppUtils.getJsonString(json, "label");
        mapping.name = AppUtils.getJsonString(json, "name");
        return mapping;
    }

    public void readFrom(Cursor cursor) {
        // A column the cursor lacks gives index -1, and a NULL column is checked with isNull. In
        // either case the field is left null.
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("source_form_spec_id");
        sourceFormSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("identifier");
        identifier = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("field_key");
        fieldKey = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("label");
        label = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("name");
        name = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public ContentValues toContentValues(ContentValues values) {
        // A null ContentValues is replaced with a new one, and a passed one is filled in place and
        // returned.
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "source_form_spec_id", sourceFormSpecId);
        AppUtils.putString(values, "identifier", identifier);
        AppUtils.putString(values, "field_key", fieldKey);
        AppUtils.putString(values, "label", label);
        AppUtils.putString(values, "name", name);
        return values;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }
}
