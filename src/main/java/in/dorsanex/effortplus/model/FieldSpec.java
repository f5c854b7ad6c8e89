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
    private Long groupId;
    private Integer selectionMode;
    private Integer otpStatus;
    private boolean computed;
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
        fieldSpecId = AppUtils.getJsonLong(json, "fieldSpecId");
        formSpecId = AppUtils.getJsonLong(json, "formSpecId");
        sectionId = AppUtils.getJsonLong(json, "sectionSpecId");
        uniqueId = AppUtils.getJsonString(json, "uniqueId");
        identifier = AppUtils.getJsonString(json, "identifier");
        label = AppUtils.getJsonString(json, "label");
        type = AppUtils.getJsonInteger(json, "type");
        subType = AppUtils.getJsonInteger(json, "subType");
        typeExtra = AppUtils.getJsonString(json, "typeExtra");
        entityType = AppUtils.getJsonInteger(json, "entityType");
        displayOrder = AppUtils.getJsonLong(json, "displayOrder");
        sectionHeader = AppUtils.getJsonInteger(json, "sectionHeader");
        rowIndex = AppUtils.getJsonInteger(json, "rowIndex");
        columnIndex = AppUtils.getJsonInteger(json, "columnIndex");
        listId = AppUtils.getJsonLong(json, "listId");
        listSpecId = AppUtils.getJsonLong(json, "listSpecId");
        referenceSpecId = AppUtils.getJsonLong(json, "referenceSpecId");
        startAlertId = AppUtils.getJsonLong(json, "startAlertId");
        endAlertId = AppUtils.getJsonLong(json, "endAlertId");
        required = AppUtils.getJsonBoolean(json, "required");
        visible = AppUtils.getJsonBoolean(json, "visible");
        editable = AppUtils.getJsonInteger(json, "editable");
        writable = AppUtils.getJsonInteger(json, "writable");
        locked = AppUtils.getJsonInteger(json, "locked");
        unique = AppUtils.getJsonBoolean(json, "unique");
        printable = AppUtils.getJsonBoolean(json, "printable");
        searchable = AppUtils.getJsonBoolean(json, "searchable");
        listFilter = AppUtils.getJsonBoolean(json, "listFilter");
        showInSummary = AppUtils.getJsonBoolean(json, "showInSummary");
        multiSelect = AppUtils.getJsonBoolean(json, "multiSelect");
        multiline = AppUtils.getJsonBoolean(json, "multiline");
        barcode = AppUtils.getJsonBoolean(json, "barcode");
        scanEnabled = AppUtils.getJsonBoolean(json, "scanEnabled");
        allowNegative = AppUtils.getJsonBoolean(json, "allowNegative");
        allowDecimals = AppUtils.getJsonBoolean(json, "allowDecimals");
        allowGallery = AppUtils.getJsonBoolean(json, "allowGallery");
        useDefault = AppUtils.getJsonBoolean(json, "useDefault");
        minLength = AppUtils.getJsonInteger(json, "minLength");
        maxLength = AppUtils.getJsonInteger(json, "maxLength");
        decimalPlaces = AppUtils.getJsonInteger(json, "decimalPlaces");
        precision = AppUtils.getJsonInteger(json, "precision");
        minValue = AppUtils.getJsonDouble(json, "minValue");
        maxValue = AppUtils.getJsonDouble(json, "maxValue");
        minDate = AppUtils.getJsonString(json, "minDate");
        maxDate = AppUtils.getJsonString(json, "maxDate");
        imageMaxSize = AppUtils.getJsonInteger(json, "imageMaxSize");
        imageQuality = AppUtils.getJsonInteger(json, "imageQuality");
        hint = AppUtils.getJsonString(json, "hint");
        helpText = AppUtils.getJsonString(json, "helpText");
        description = AppUtils.getJsonString(json, "description");
        pattern = AppUtils.getJsonString(json, "pattern");
        validationPattern = AppUtils.getJsonString(json, "validationPattern");
        validationMessage = AppUtils.getJsonString(json, "validationMessage");
        inputMask = AppUtils.getJsonString(json, "inputMask");
        defaultValue = AppUtils.getJsonString(json, "defaultValue");
        defaultExpression = AppUtils.getJsonString(json, "defaultExpression");
        formula = AppUtils.getJsonString(json, "formula");
        formulaFields = AppUtils.getJsonString(json, "formulaFields");
        displayType = AppUtils.getJsonString(json, "displayType");
        alignment = AppUtils.getJsonString(json, "alignment");
        currency = AppUtils.getJsonString(json, "currency");
        unit = AppUtils.getJsonString(json, "unit");
        externalKey = AppUtils.getJsonString(json, "externalKey");
        lookupSource = AppUtils.getJsonString(json, "lookupSource");
        lookupFilter = AppUtils.getJsonString(json, "lookupFilter");
        groupKey = AppUtils.getJsonString(json, "groupKey");
        groupId = AppUtils.getJsonLong(json, "groupId");
        selectionMode = AppUtils.getJsonInteger(json, "selectionMode");
        otpStatus = AppUtils.getJsonInteger(json, "otpStatus");
    }

    /**
     * Reads a field_specs row: the local id and the whole spec from the json column.
     */
    public void readFrom(Cursor cursor) {
        int index;
        index = cursor.getColumnIndex("_id");
        id = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("json");
        json = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        if (!TextUtils.isEmpty(json)) {
            try {
                readJson(new JSONObject(json));
            } catch (JSONException e) {
                // the columns below still give the spec's identity
            }
        }
        index = cursor.getColumnIndex("field_spec_id");
        fieldSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("form_spec_id");
        formSpecId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("section_spec_id");
        sectionId = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
        index = cursor.getColumnIndex("unique_id");
        uniqueId = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("identifier");
        identifier = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("label");
        label = index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
        index = cursor.getColumnIndex("type");
        type = index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
        index = cursor.getColumnIndex("display_order");
        displayOrder = index < 0 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * Fills the given ContentValues, or a new one when null. _id is written only when id is set.
     */
    public ContentValues toContentValues(ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        AppUtils.putLong(values, "_id", id != null ? id : fieldSpecId);
        AppUtils.putLong(values, "field_spec_id", fieldSpecId);
        AppUtils.putLong(values, "form_spec_id", formSpecId);
        AppUtils.putLong(values, "section_spec_id", sectionId);
        AppUtils.putString(values, "unique_id", uniqueId);
        AppUtils.putString(values, "identifier", identifier);
        AppUtils.putString(values, "label", label);
        AppUtils.putInteger(values, "type", type);
        AppUtils.putLong(values, "display_order", displayOrder);
        AppUtils.putBoolean(values, "searchable", searchable);
        AppUtils.putBoolean(values, "list_filter", listFilter);
        AppUtils.putString(values, "json", json);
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
        return sectionHeader == null ? 0 : sectionHeader;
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

    /** Whether the field's label is marked "*" when editing: the field is required. */
    public boolean hasAsterisk() {
        return Boolean.TRUE.equals(required);
    }

    /** The label an edited field shows when it has no label of its own: the spec's label, "*" added when required. */
    public String getDefaultLabel() {
        return (label == null ? "" : label) + (hasAsterisk() ? "*" : "");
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

    /** A field whose value may not be changed (writable 0). */
    public boolean isReadOnly() {
        return writable != null && writable == 0;
    }

    /** 1 when the field locks once a value is saved. */
    public Integer getLocked() {
        return locked;
    }

    public Boolean getUnique() {
        return unique;
    }

    /** getUnique(), never null. */
    public boolean isUnique() {
        return Boolean.TRUE.equals(unique);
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

    /** getAllowGallery() as 1 (allowed) or 0 (not); null when the spec does not say. */
    public Integer getPickFromGallery() {
        return allowGallery == null ? null : allowGallery ? 1 : 0;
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

    /** The group (of a form section) the field is shown in; null when none. */
    public Long getGroupId() {
        return groupId;
    }

    /** How a form-link field (type 25) picks forms: 1 several at once, else one. */
    public Integer getSelectionMode() {
        return selectionMode;
    }

    /** Whether a text field (type 9) must be verified by OTP before the form is saved (0 or null: no). */
    public Integer getOtpStatus() {
        return otpStatus;
    }

    /** Whether the field's value is a file (media types 12, 13, 22, 27, 33), kept in form_files too. */
    public boolean isFileBacked() {
        return type != null && (type == 12 || type == 13 || type == 22 || type == 27 || type == 33);
    }

    /** Marks the spec as computed: its value comes from the form, not from typing (type 23 fields). */
    public void setComputed(boolean computed) {
        this.computed = computed;
    }

    /** The spec as the server sent it (JSON text), or null. */
    public String getJson() {
        return json;
    }
}
