package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Row model of a field spec (table field_specs): one field of a form spec, or of a section of it
 * (sectionId set). The row's _id is the server's fieldSpecId (so getId() and getFieldSpecId()
 * are the same id). The columns hold what the DAO
 * looks fields up by; every attribute, as the server sent it, is kept in the json column and read
 * back from it.
 *
 * <p>Types: 1 text, 2 number, 3 date, 4 list, 5 entity, 7 customer, 11 time, 12 image, 13
 * signature, 14 custom entity, 15 employee, 19 date-time, 22/27/33 other media, 25 form link,
 * 32 job.
 */
public class FieldSpec implements Serializable {

    private Long id;
    private Long fieldSpecId;
    private Long formSpecId;
    private Long sectionId;
    private String uniqueId;
    private String identifier;
    private String key;
    private String label;
    private Integer type;
    private Integer subType;
    private String typeExtra;
    private Integer entityType;
    private Long displayOrder;
    private Integer sectionHeader;
    private Integer rowIndex;
    private Integer columnIndex;
    private Long listId;
    private Long listSpecId;
    private Long referenceSpecId;
    private Long startAlertId;
    private Long endAlertId;
    private Boolean required;
    private Boolean visible;
    private Integer editable;
    private Integer writable;
    private Integer locked;
    private Boolean unique;
    private Boolean printable;
    private Boolean searchable;
    private Boolean listFilter;
    private Boolean showInSummary;
    private Boolean multiSelect;
    private Boolean multiline;
    private Boolean barcode;
    private Boolean scanEnabled;
    private Boolean allowNegative;
    private Boolean allowDecimals;
    private Boolean allowGallery;
    private Boolean useDefault;
    private Integer minLength;
    private Integer maxLength;
    private Integer decimalPlaces;
    private Integer precision;
    private Double minValue;
    private Double maxValue;
    private String minDate;
    private String maxDate;
    private Integer imageMaxSize;
    private Integer imageQuality;
    private String hint;
    private String helpText;
    private String description;
    private String pattern;
    private String validationPattern;
    private String validationMessage;
    private String inputMask;
    private String defaultValue;
    private String defaultExpression;
    private String formula;
    private String formulaFields;
    private String displayType;
    private String alignment;
    private String currency;
    private String unit;
    private String externalKey;
    private String lookupSource;
    private String lookupFilter;
    private String groupKey;
    private String json;

    /**
     * Builds the spec from the server's JSON for one field.
     */
    public static FieldSpec fromJson(JSONObject json, Context context) {
        if (json == null) {
            return null;
        }
        FieldSpec spec = new FieldSpec();
        spec.readJson(json);
        spec.json = json.toString();
        return spec;
    }

    private void readJson(JSONObject json) {
        fieldSpecId = RowValues.getJsonLong(json, "fieldSpecId");
        formSpecId = RowValues.getJsonLong(json, "formSpecId");
        sectionId = RowValues.getJsonLong(json, "sectionSpecId");
        uniqueId = RowValues.getJsonString(json, "uniqueId");
        identifier = RowValues.getJsonString(json, "identifier");
        key = RowValues.getJsonString(json, "key");
        label = RowValues.getJsonString(json, "label");
        type = RowValues.getJsonInteger(json, "type");
        subType = RowValues.getJsonInteger(json, "subType");
        typeExtra = RowValues.getJsonString(json, "typeExtra");
        entityType = RowValues.getJsonInteger(json, "entityType");
        displayOrder = RowValues.getJsonLong(json, "displayOrder");
        sectionHeader = RowValues.getJsonInteger(json, "sectionHeader");
        rowIndex = RowValues.getJsonInteger(json, "rowIndex");
        columnIndex = RowValues.getJsonInteger(json, "columnIndex");
        listId = RowValues.getJsonLong(json, "listId");
        listSpecId = RowValues.getJsonLong(json, "listSpecId");
        referenceSpecId = RowValues.getJsonLong(json, "referenceSpecId");
        startAlertId = RowValues.getJsonLong(json, "startAlertId");
        endAlertId = RowValues.getJsonLong(json, "endAlertId");
        required = RowValues.getJsonBoolean(json, "required");
        visible = RowValues.getJsonBoolean(json, "visible");
        editable = RowValues.getJsonInteger(json, "editable");
        writable = RowValues.getJsonInteger(json, "writable");
        locked = RowValues.getJsonInteger(json, "locked");
        unique = RowValues.getJsonBoolean(json, "unique");
        printable = RowValues.getJsonBoolean(json, "printable");
        searchable = RowValues.getJsonBoolean(json, "searchable");
        listFilter = RowValues.getJsonBoolean(json, "listFilter");
        showInSummary = RowValues.getJsonBoolean(json, "showInSummary");
        multiSelect = RowValues.getJsonBoolean(json, "multiSelect");
        multiline = RowValues.getJsonBoolean(json, "multiline");
        barcode = RowValues.getJsonBoolean(json, "barcode");
        scanEnabled = RowValues.getJsonBoolean(json, "scanEnabled");
        allowNegative = RowValues.getJsonBoolean(json, "allowNegative");
        allowDecimals = RowValues.getJsonBoolean(json, "allowDecimals");
        allowGallery = RowValues.getJsonBoolean(json, "allowGallery");
        useDefault = RowValues.getJsonBoolean(json, "useDefault");
        minLength = RowValues.getJsonInteger(json, "minLength");
        maxLength = RowValues.getJsonInteger(json, "maxLength");
        decimalPlaces = RowValues.getJsonInteger(json, "decimalPlaces");
        precision = RowValues.getJsonInteger(json, "precision");
        minValue = RowValues.getJsonDouble(json, "minValue");
        maxValue = RowValues.getJsonDouble(json, "maxValue");
        minDate = RowValues.getJsonString(json, "minDate");
        maxDate = RowValues.getJsonString(json, "maxDate");
        imageMaxSize = RowValues.getJsonInteger(json, "imageMaxSize");
        imageQuality = RowValues.getJsonInteger(json, "imageQuality");
        hint = RowValues.getJsonString(json, "hint");
        helpText = RowValues.getJsonString(json, "helpText");
        description = RowValues.getJsonString(json, "description");
        pattern = RowValues.getJsonString(json, "pattern");
        validationPattern = RowValues.getJsonString(json, "validationPattern");
        validationMessage = RowValues.getJsonString(json, "validationMessage");
        inputMask = RowValues.getJsonString(json, "inputMask");
        defaultValue = RowValues.getJsonString(json, "defaultValue");
        defaultExpression = RowValues.getJsonString(json, "defaultExpression");
        formula = RowValues.getJsonString(json, "formula");
        formulaFields = RowValues.getJsonString(json, "formulaFields");
        displayType = RowValues.getJsonString(json, "displayType");
        alignment = RowValues.getJsonString(json, "alignment");
        currency = RowValues.getJsonString(json, "currency");
        unit = RowValues.getJsonString(json, "unit");
        externalKey = RowValues.getJsonString(json, "externalKey");
        lookupSource = RowValues.getJsonString(json, "lookupSource");
        lookupFilter = RowValues.getJsonString(json, "lookupFilter");
        groupKey = RowValues.getJsonString(json, "groupKey");
    }

    /**
     * Reads a field_specs row: the local id and the whole spec from the json column.
     */
    public void readFrom(Cursor cursor) {
        id = RowValues.getLong(cursor, "_id");
        json = RowValues.getString(cursor, "json");
        if (!TextUtils.isEmpty(json)) {
            try {
                readJson(new JSONObject(json));
            } catch (JSONException e) {
                // the columns below still give the spec's identity
            }
        }
        fieldSpecId = RowValues.getLong(cursor, "field_spec_id");
        formSpecId = RowValues.getLong(cursor, "form_spec_id");
        sectionId = RowValues.getLong(cursor, "section_spec_id");
        uniqueId = RowValues.getString(cursor, "unique_id");
        identifier = RowValues.getString(cursor, "identifier");
        label = RowValues.getString(cursor, "label");
        type = RowValues.getInteger(cursor, "type");
        displayOrder = RowValues.getLong(cursor, "display_order");
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when id is set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        RowValues.putLong(values, "_id", id != null ? id : fieldSpecId);
        RowValues.putLong(values, "field_spec_id", fieldSpecId);
        RowValues.putLong(values, "form_spec_id", formSpecId);
        RowValues.putLong(values, "section_spec_id", sectionId);
        RowValues.putString(values, "unique_id", uniqueId);
        RowValues.putString(values, "identifier", identifier);
        RowValues.putString(values, "label", label);
        RowValues.putInteger(values, "type", type);
        RowValues.putLong(values, "display_order", displayOrder);
        RowValues.putBoolean(values, "searchable", searchable);
        RowValues.putBoolean(values, "list_filter", listFilter);
        RowValues.putString(values, "json", json);
        return values;
    }

    /**
     * Whether fields of the type hold plain text or numbers (no lookup, media or section).
     */
    public static boolean isSimpleType(Integer type) {
        if (type == null) {
            return false;
        }
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 11:
            case 19:
                return true;
            default:
                return false;
        }
    }

    public boolean hasFormula() {
        return !TextUtils.isEmpty(formula);
    }

    public boolean hasDefaultFormula() {
        return !TextUtils.isEmpty(defaultExpression);
    }

    public boolean hasDefaultValue() {
        return !TextUtils.isEmpty(defaultValue);
    }

    /** The spec's id (the row's _id, the server's fieldSpecId). */
    public Long getId() {
        return id;
    }

    /** The server's id of the spec. */
    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }

    /** The section spec the field belongs to; null for a plain field. */
    public Long getSectionId() {
        return sectionId;
    }

    /** The unique id of the field, the same in every version of the form. */
    public String getUniqueId() {
        return uniqueId;
    }

    /** The name formulas and filters refer to the field by. */
    public String getIdentifier() {
        return identifier;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public Integer getType() {
        return type;
    }

    public Integer getSubType() {
        return subType;
    }

    /** What a lookup field looks up (e.g. the entity spec). */
    public String getTypeExtra() {
        return typeExtra;
    }

    public Integer getEntityType() {
        return entityType;
    }

    public Long getDisplayOrder() {
        return displayOrder;
    }

    /** 1 for the spec of a section header. */
    public Integer getSectionHeader() {
        return sectionHeader;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public Integer getColumnIndex() {
        return columnIndex;
    }

    /** The list (options catalog) a list field picks from. */
    public Long getListId() {
        return listId;
    }

    public Long getListSpecId() {
        return listSpecId;
    }

    public Long getReferenceSpecId() {
        return referenceSpecId;
    }

    public Long getStartAlertId() {
        return startAlertId;
    }

    public Long getEndAlertId() {
        return endAlertId;
    }

    public Boolean getRequired() {
        return required;
    }

    public Boolean getVisible() {
        return visible;
    }

    /** 0 when the field cannot be edited. */
    public Integer getEditable() {
        return editable;
    }

    /** 0 when the field's value is never written. */
    public Integer getWritable() {
        return writable;
    }

    /** 1 when the field locks once a value is saved. */
    public Integer getLocked() {
        return locked;
    }

    public Boolean getUnique() {
        return unique;
    }

    public Boolean getPrintable() {
        return printable;
    }

    public Boolean getSearchable() {
        return searchable;
    }

    /** Whether the customer list can be filtered by the field. */
    public Boolean getListFilter() {
        return listFilter;
    }

    public Boolean getShowInSummary() {
        return showInSummary;
    }

    public Boolean getMultiSelect() {
        return multiSelect;
    }

    public Boolean getMultiline() {
        return multiline;
    }

    public Boolean getBarcode() {
        return barcode;
    }

    public Boolean getScanEnabled() {
        return scanEnabled;
    }

    public Boolean getAllowNegative() {
        return allowNegative;
    }

    public Boolean getAllowDecimals() {
        return allowDecimals;
    }

    public Boolean getAllowGallery() {
        return allowGallery;
    }

    public Boolean getUseDefault() {
        return useDefault;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public String getMinDate() {
        return minDate;
    }

    public String getMaxDate() {
        return maxDate;
    }

    public Integer getImageMaxSize() {
        return imageMaxSize;
    }

    public Integer getImageQuality() {
        return imageQuality;
    }

    public String getHint() {
        return hint;
    }

    public String getHelpText() {
        return helpText;
    }

    public String getDescription() {
        return description;
    }

    public String getPattern() {
        return pattern;
    }

    public String getValidationPattern() {
        return validationPattern;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public String getInputMask() {
        return inputMask;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDefaultExpression() {
        return defaultExpression;
    }

    public String getFormula() {
        return formula;
    }

    public String getFormulaFields() {
        return formulaFields;
    }

    public String getDisplayType() {
        return displayType;
    }

    public String getAlignment() {
        return alignment;
    }

    public String getCurrency() {
        return currency;
    }

    public String getUnit() {
        return unit;
    }

    public String getExternalKey() {
        return externalKey;
    }

    public String getLookupSource() {
        return lookupSource;
    }

    public String getLookupFilter() {
        return lookupFilter;
    }

    public String getGroupKey() {
        return groupKey;
    }
}
