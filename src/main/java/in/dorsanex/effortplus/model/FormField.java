package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.FormHost;
import in.dorsanex.effortplus.R;
import in.dorsanex.effortplus.data.EntityStore;
import in.dorsanex.effortplus.db.FieldRuleStore;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.expression.EvalVisitor;
import in.dorsanex.effortplus.expression.ExpressionLexer;
import in.dorsanex.effortplus.expression.ExpressionParser;
import in.dorsanex.effortplus.expression.FieldNameVisitor;
import in.dorsanex.effortplus.y3.ConfigLoader;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A field of a form being filled: a copy of its field spec (FieldSpec) with the value the user
 * gives it and the views that show it. FormFragment and the advanced form and search screens
 * build one per field spec, fill it from the stored value (FieldValue2) or the spec's defaults,
 * draw it, read the views back into it and save it.
 *
 * <p>The value is one text: plain text, a number, a date ("yyyy-MM-dd"), a time, a date-time
 * (DateUtils2), "lat,lng" for a location, or the local id(s) of the picked records, comma
 * separated, for lookup types (7 customer, 14/17 entity, 15 employee, 25 form, 30 customers,
 * 32 custom entity). Media types (12, 13, 22, 27, 33) keep their file in the attachment.
 *
 * <p>Views: the input view (the control or the layout of controls that holds the value), the row
 * layout it sits in, its label, the secondary view (the button last used on a media field, or
 * the time button of a date-time field; focus goes there for media and date-time types) and the
 * fallback view (the field's main button, focused when there is no secondary view).
 *
 * <p>A section header (sectionHeader 1) keeps the fields of its section by section id in
 * getSectionFields().
 *
 * <p>It is Serializable for the screens' saved state; the views are not kept.
 *
 * <p>AdvancedFormActivity keeps its fields (and its sections, section instances and other form
 * elements, told apart by getEntityType()) as rows of an in-memory table, created by
 * createTable(SQLiteDatabase): save(db) writes the element (its view id is the row id), the static
 * finders read elements back. The row keeps the element whole (serialized) beside the columns the
 * finders ask by.
 */
public class FormField implements Serializable {

    // the spec
    private Long id;
    private Long fieldSpecId;
    private Long formId;
    private Long formSpecId;
    private Long sectionId;
    private Long sectionSpecId;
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
    private Boolean required;
    private Boolean visible;
    private Boolean displayFlag;
    private Integer editable;
    private Integer writable;
    private Integer locked;
    private Boolean unique;
    private Boolean printable;
    private Boolean searchable;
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
    private Integer minEntries;
    private Integer maxEntries;
    private Long groupId;
    private Boolean hasCriteria;
    private Boolean defaultValueSet;

    // the value
    private String value;
    private String displayValue;
    private String valueLabel;
    private Long valueId;
    private String computedValue;
    private FieldValue attachment;
    private String errorMessage;
    private HashMap<String, String> formulaValues;
    private String expression;
    private String fetchedUrl;
    private String localId;
    private String extraValue;

    // state
    private Boolean hidden;
    private Boolean enabled;
    private Boolean disabled;
    private Boolean readOnly;
    private Boolean applicable;
    private Boolean collapsed;
    private boolean expanded;
    private boolean expandable;
    private boolean initialized;
    private boolean rulesLoaded;
    private Boolean modified;
    private Integer nestingLevel;
    private Integer instanceIndex;
    private Integer position;
    private Integer pendingAction;
    private Integer ruleAction;
    private Boolean colorApplied;
    private boolean headerVisible;
    private Long parentId;
    private Long recordId;
    private Boolean multiValued;
    private int textColor;
    private int labelColor;
    private Integer backgroundColor;
    private String colorHex;
    private List<FieldRule> rules;
    private List<FieldRule> colorRules;
    private List<FieldRule> childRefs;
    private int entryCount;
    private List<String> options;
    private Set<String> ruleActions;
    private String ruleTargets;
    private Set<String> showConditions;
    private Set<String> hideConditions;
    private Set<String> conditionActions;
    private Set<String> targetConditions;
    private Set<String> linkedFieldNames;
    private boolean fieldMapping;
    private Set<String> mappedKeys;
    private Set<String> mappedValues;
    private Set<String> mappedDefaults;
    private Set<String> contacts;
    private Set<String> contactDetails;
    private String contactKeys;
    private Set<String> formulas;
    private String formulaTargets;
    private Set<String> limits;
    private String limitTargets;
    private Set<String> links;
    private String linkKeys;
    private Set<String> accounts;
    private String accountKeys;
    private List<ValidationRule> validationRules;
    private Integer errorLevel;
    private EffortApplication.ValidationResult validationResult;
    private Set<String> dependents;
    private Set<String> dateDependents;
    private Set<String> pickDependents;
    private Set<String> pickConditions;
    private String pickValues;
    private LinkedHashMap<Object, List<FormField>> sectionFields;

    // AdvancedFormActivity's element table
    private Integer viewId;
    private Integer formType;
    private Integer flags;
    private Long pageId;
    private Long entityId;
    private Integer dataType;
    private String tableName;
    private String lastValue;
    private String lookupValue;
    private boolean deleted;
    private boolean dirty;
    private boolean changed;
    private boolean hasDependencies;

    // read by the screens, set by nothing yet: the values a new field starts with
    private Boolean optional;
    private boolean alwaysShown;
    private boolean rebuildNeeded;
    private Integer refreshMode;
    private Boolean refreshable;
    private Boolean recompute;
    private Boolean refreshOnPick;
    private Boolean skipAutoSelect;
    private Boolean skipValidation;
    private Boolean include;
    private boolean linked;
    private boolean collapsible;
    private Integer lineCount;
    private Integer minLines;
    private Integer mode;
    private Integer displayStyle;
    private Integer displayAsRadio;
    private String displayCodeId;
    private String parentIds;
    private String dependencyKey;
    private String filterType;
    private String contentName;
    private String permissionKey;
    private String linkedKey;
    private String tabKey;
    private Long workId;
    private boolean highlighted;
    private boolean enabledForForm;
    private boolean resolveNeeded;
    private Integer validationType;
    private Long styleId;
    private String colorSource;
    private String colorCondition;
    private String colorFormula;
    private String trigger;
    private boolean autoMatch;
    private boolean visibilityRule;
    private boolean textOnly;
    private boolean otpVerified;
    private Long fieldStatusId;
    private FieldStatus startAlert;
    private FieldStatus endAlert;
    private boolean childFields;
    private String linkedEntity;
    private Integer filledCount;
    private Integer allowCreate;
    private Long timestamp;
    private Boolean autoSelect;
    private FormField reference;
    private FormField parentSpec;

    // the views
    private transient View view;
    private transient View secondaryView;
    private transient View fallbackView;
    private transient LinearLayout layout;
    private transient View labelView;
    private transient TextInputLayout inputLayout;
    private transient LinearLayout sectionLayout;
    private transient View dividerView;

    // ---- the spec

    /** The field spec's id (FieldSpec.getId()). */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFieldSpecId() {
        return fieldSpecId;
    }

    public void setFieldSpecId(Long fieldSpecId) {
        this.fieldSpecId = fieldSpecId;
    }

    /** The local id of the form the field belongs to. */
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

    public Long getSectionId() {
        return sectionId;
    }

    public void setSectionId(Long sectionId) {
        this.sectionId = sectionId;
    }

    public Long getSectionSpecId() {
        return sectionSpecId;
    }

    public void setSectionSpecId(Long sectionSpecId) {
        this.sectionSpecId = sectionSpecId;
    }

    /** The spec's unique id: the key rules, files and lookups name the field by. */
    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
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

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getSubType() {
        return subType;
    }

    public void setSubType(Integer subType) {
        this.subType = subType;
    }

    /** For lookup types, the id (as text) of the entity spec, form spec or groups looked up. */
    public String getTypeExtra() {
        return typeExtra;
    }

    public void setTypeExtra(String typeExtra) {
        this.typeExtra = typeExtra;
    }

    /**
     * What the element is in AdvancedFormActivity's table: 0 a section, 1 a field, 2 a column (a
     * repeated section or group field), 3 a reminder, 4 a field that looks up a list, -1 a form.
     */
    public Integer getEntityType() {
        return entityType;
    }

    public void setEntityType(Integer entityType) {
        this.entityType = entityType;
    }

    /** The sort position; 0 when the spec gives none. */
    public Long getDisplayOrder() {
        return displayOrder == null ? 0L : displayOrder;
    }

    public void setDisplayOrder(Long displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder == null ? null : displayOrder.longValue();
    }

    /** 1 for a section header. */
    public Integer getSectionHeader() {
        return sectionHeader;
    }

    public void setSectionHeader(Integer sectionHeader) {
        this.sectionHeader = sectionHeader;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setColumnIndex(Integer columnIndex) {
        this.columnIndex = columnIndex;
    }

    public Long getListId() {
        return listId;
    }

    public void setListId(Long listId) {
        this.listId = listId;
    }

    /** Never null: a spec without the flag is not required. */
    public Boolean getRequired() {
        return required != null && required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    /** A field without the flag is visible. */
    public boolean isVisible() {
        return visible == null || visible;
    }

    /** isVisible() as 1 or 0. */
    public Integer getVisible() {
        return isVisible() ? 1 : 0;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /** The spec's display flag as 1 or 0 (a spec without it gives 1), apart from a rule's hiding (isVisible). */
    public Integer getDisplayFlag() {
        return displayFlag == null || displayFlag ? 1 : 0;
    }

    public void setDisplayFlag(Boolean displayFlag) {
        this.displayFlag = displayFlag;
    }

    /** 0 when the field cannot be edited; a spec without the flag gives 1. */
    public Integer getEditable() {
        return editable == null ? 1 : editable;
    }

    public boolean isEditable() {
        return getEditable() != 0;
    }

    public void setEditable(Integer editable) {
        this.editable = editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable ? 1 : 0;
    }

    /** 0 when the value may not be changed (for example a customer given by the caller). */
    public Integer getWritable() {
        return writable;
    }

    public void setWritable(Integer writable) {
        this.writable = writable;
    }

    /** 1 when the field is locked. */
    public Integer getLocked() {
        return locked;
    }

    public boolean isLocked() {
        return locked != null && locked == 1;
    }

    public void setLocked(Integer locked) {
        this.locked = locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked ? 1 : 0;
    }

    public void setUnique(Boolean unique) {
        this.unique = unique;
    }

    public void setPrintable(Boolean printable) {
        this.printable = printable;
    }

    /** Whether the user may pick a value (the field is writable). */
    public boolean isSelectable() {
        return writable == null || writable != 0;
    }

    public boolean isSearchable() {
        return searchable != null && searchable;
    }

    public void setSearchable(Boolean searchable) {
        this.searchable = searchable;
    }

    public boolean getShowInSummary() {
        return showInSummary != null && showInSummary;
    }

    public void setShowInSummary(Boolean showInSummary) {
        this.showInSummary = showInSummary;
    }

    public void setMultiSelect(Boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setMultiline(Boolean multiline) {
        this.multiline = multiline;
    }

    public void setBarcode(Boolean barcode) {
        this.barcode = barcode;
    }

    public Boolean isScanEnabled() {
        return scanEnabled;
    }

    public void setScanEnabled(Boolean scanEnabled) {
        this.scanEnabled = scanEnabled;
    }

    public void setAllowNegative(Boolean allowNegative) {
        this.allowNegative = allowNegative;
    }

    public void setAllowDecimals(Boolean allowDecimals) {
        this.allowDecimals = allowDecimals;
    }

    /** 1 when a file may be picked from the gallery, 0 when not, null when the setting decides. */
    public Integer getAllowGallery() {
        return allowGallery == null ? null : allowGallery ? 1 : 0;
    }

    public void setAllowGallery(Boolean allowGallery) {
        this.allowGallery = allowGallery;
    }

    /** Never null. */
    public Boolean getUseDefault() {
        return useDefault != null && useDefault;
    }

    public void setUseDefault(Boolean useDefault) {
        this.useDefault = useDefault;
    }

    /** 0 when the spec gives none. */
    public int getMinLength() {
        return minLength == null ? 0 : minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
    }

    /** 0 when the spec gives none. */
    public int getMaxLength() {
        return maxLength == null ? 0 : maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    /** Digits after the decimal point; 0 when the spec gives none. */
    public int getDecimalPlaces() {
        return decimalPlaces == null ? 0 : decimalPlaces;
    }

    public void setDecimalPlaces(Integer decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinDate(String minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(String maxDate) {
        this.maxDate = maxDate;
    }

    /** The largest file size, in KB, an image of the field may have; null for no limit. */
    public Integer getImageMaxSize() {
        return imageMaxSize;
    }

    public void setImageMaxSize(Integer imageMaxSize) {
        this.imageMaxSize = imageMaxSize;
    }

    /** Whether files of the field are held to getImageMaxSize() (images are compressed to it). */
    public Boolean getLimitSize() {
        return imageMaxSize != null && imageMaxSize > 0;
    }

    public void setImageQuality(Integer imageQuality) {
        this.imageQuality = imageQuality;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setValidationPattern(String validationPattern) {
        this.validationPattern = validationPattern;
    }

    /** The message shown when the value does not match the pattern. */
    public String getValidationMessage() {
        return validationMessage;
    }

    public void setValidationMessage(String validationMessage) {
        this.validationMessage = validationMessage;
    }

    public void setInputMask(String inputMask) {
        this.inputMask = inputMask;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** As the spec says, or else whether there is a default value. */
    public boolean hasDefaultValue() {
        return defaultValueSet != null ? defaultValueSet : !TextUtils.isEmpty(defaultValue);
    }

    public void setHasDefaultValue(Boolean hasDefaultValue) {
        this.defaultValueSet = hasDefaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultExpression() {
        return defaultExpression;
    }

    public void setDefaultExpression(String defaultExpression) {
        this.defaultExpression = defaultExpression;
    }

    public String getFormula() {
        return formula;
    }

    public boolean hasFormula() {
        return !TextUtils.isEmpty(formula);
    }

    /** A field with a formula is computed, not typed. Never null. */
    public Boolean isComputed() {
        return hasFormula();
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setFormulaFields(String formulaFields) {
        this.formulaFields = formulaFields;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    public void setLookupSource(String lookupSource) {
        this.lookupSource = lookupSource;
    }

    public void setLookupFilter(String lookupFilter) {
        this.lookupFilter = lookupFilter;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    /** For a section header: the number of instances a new form starts with. */
    public Integer getMinEntries() {
        return minEntries;
    }

    public void setMinEntries(Integer minEntries) {
        this.minEntries = minEntries;
    }

    /** For a section header: the most instances it may have. */
    public Integer getMaxEntries() {
        return maxEntries;
    }

    public void setMaxEntries(Integer maxEntries) {
        this.maxEntries = maxEntries;
    }

    /** The group (of a section spec) the field belongs to. */
    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    /** Whether the field has filter criteria (mapped lookups) to apply. */
    public boolean hasCriteria() {
        return hasCriteria != null && hasCriteria;
    }

    public void setHasCriteria(Boolean hasCriteria) {
        this.hasCriteria = hasCriteria;
    }

    // ---- the value

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean hasValue() {
        return !TextUtils.isEmpty(value);
    }

    public boolean isValueEmpty() {
        return TextUtils.isEmpty(value);
    }

    public boolean isValueNull() {
        return value == null;
    }

    /** The value shown before the last change (AdvancedFormActivity's field views). */
    public void setLastValue(String lastValue) {
        this.lastValue = lastValue;
    }

    /** The value a lookup gave the field. */
    public void setLookupValue(String lookupValue) {
        this.lookupValue = lookupValue;
    }

    /** A number field (2 number, 16 decimal). */
    public boolean isNumericField() {
        return type != null && (type == 2 || type == 16);
    }

    /** A field of a section (it has a section id). */
    public boolean isSectionField() {
        return sectionId != null;
    }

    /** Whether the user has changed the value (so a formula no longer overwrites it). */
    public boolean isUserEdited() {
        return modified != null && modified;
    }

    /** Whether the field has no value yet, so its default formula is to be computed. */
    public boolean isInitialComputation() {
        return value == null;
    }

    /** A field that holds a file (12 image, 13 signature, 22 audio, 27 video, 33 document). */
    public boolean isFileField() {
        return type != null && (type == 12 || type == 13 || type == 22 || type == 27 || type == 33);
    }

    /** The name of the field's file as picked. */
    public String getOriginalFileName() {
        return attachment == null ? null : attachment.getFileName();
    }

    public Long getFileSize() {
        return attachment == null ? null : attachment.getFileSize();
    }

    /** The local path of the field's file. */
    public String getFilePath() {
        return attachment == null ? null : attachment.getLocalPath();
    }

    public String getMimeType() {
        return attachment == null ? null : attachment.getMimeType();
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public boolean hasDisplayValue() {
        return !TextUtils.isEmpty(displayValue);
    }

    public void setValueLabel(String valueLabel) {
        this.valueLabel = valueLabel;
    }

    public void setValueId(Long valueId) {
        this.valueId = valueId;
    }

    /** The result of the field's formula, as text. */
    public String getComputedValue() {
        return computedValue;
    }

    public void setComputedValue(String computedValue) {
        this.computedValue = computedValue;
    }

    /** The file of a media field. */
    public FieldValue getAttachment() {
        return attachment;
    }

    public void setAttachment(FieldValue attachment) {
        this.attachment = attachment;
    }

    /** Why the value was last found invalid; null when it was not. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** The values of the fields the formula names, as last evaluated. */
    public HashMap<String, String> getFormulaValues() {
        return formulaValues;
    }

    public void setFormulaValues(HashMap<String, String> formulaValues) {
        this.formulaValues = formulaValues;
    }

    /** The condition (over other fields' values) under which the field is shown. */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The URL the field's value was last fetched from. */
    public String getFetchedUrl() {
        return fetchedUrl;
    }

    public void setFetchedUrl(String fetchedUrl) {
        this.fetchedUrl = fetchedUrl;
    }

    /** The schedule field the field stands for (EffortProvider.ScheduleFields), if any. */
    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    /** More of the value, as FieldValue2 stores it (extra_value). */
    public String getExtraValue() {
        return extraValue;
    }

    public void setExtraValue(String extraValue) {
        this.extraValue = extraValue;
    }

    // ---- state

    /** Hidden by a rule. Never null. */
    public Boolean isHidden() {
        return hidden != null && hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /** A field is enabled unless set otherwise. */
    public boolean isEnabled() {
        return enabled == null || enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /** Never null. */
    public Boolean getDisabled() {
        return disabled != null && disabled;
    }

    /** Never null. */
    public Boolean getReadOnly() {
        return readOnly != null && readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /** Whether the field's show conditions hold; a field without conditions applies. Never null. */
    public Boolean isApplicable() {
        return applicable == null || applicable;
    }

    public void setApplicable(Boolean applicable) {
        this.applicable = applicable;
    }

    public boolean isCollapsed() {
        return collapsed != null && collapsed;
    }

    public void setCollapsed(Boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /** Whether the field has been filled from the spec and the stored value. */
    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setRulesLoaded(boolean rulesLoaded) {
        this.rulesLoaded = rulesLoaded;
    }

    public void setModified(Boolean modified) {
        this.modified = modified;
    }

    /** How deep the field sits in nested sections (0 at the top). */
    public Integer getNestingLevel() {
        return nestingLevel;
    }

    public void setNestingLevel(Integer nestingLevel) {
        this.nestingLevel = nestingLevel;
    }

    /** For a field of a repeated section, the instance it belongs to. */
    public Integer getInstanceIndex() {
        return instanceIndex;
    }

    public void setInstanceIndex(Integer instanceIndex) {
        this.instanceIndex = instanceIndex;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    /** The action (play, delete, capture, pick …) whose button was last used on the field. */
    public Integer getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(Integer pendingAction) {
        this.pendingAction = pendingAction;
    }

    /** Whether the only item of the field's list is picked for the user. */
    public void setAutoSelect(Boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public void setRuleAction(Integer ruleAction) {
        this.ruleAction = ruleAction;
    }

    public void setColorApplied(Boolean colorApplied) {
        this.colorApplied = colorApplied;
    }

    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible = headerVisible;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /** A section with no parent section. */
    public boolean isRoot() {
        return parentId == null;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    /** A multi-select field that keeps several values. */
    public boolean isMultiValued() {
        return multiValued != null && multiValued;
    }

    public void setMultiValued(Boolean multiValued) {
        this.multiValued = multiValued;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** The colour a colour rule gave the field, as hex digits without '#'; null for none. */
    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    /** The field's rules (FieldRule kind 1: conditions on other fields and the action they trigger). */
    public List<FieldRule> getRules() {
        return rules;
    }

    public boolean hasRules() {
        return rules != null && !rules.isEmpty();
    }

    public void setRules(List<FieldRule> rules) {
        this.rules = rules;
    }

    /** The field's colour rules (FieldRule kind 6), in order; empty when it has none. */
    public List<FieldRule> getColorRules() {
        if (colorRules == null) {
            colorRules = new ArrayList<>();
        }
        return colorRules;
    }

    /** Whether the field is coloured by colour rules. */
    public boolean isCustomColored() {
        return hasColorRules();
    }

    public boolean hasColorRules() {
        return colorRules != null && !colorRules.isEmpty();
    }

    /** The field's reference checks (FieldRule kind 7), in order; empty when it has none. */
    public List<FieldRule> getChildRefs() {
        if (childRefs == null) {
            childRefs = new ArrayList<>();
        }
        return childRefs;
    }

    /** How many answers the field's section group holds (FieldSpecStore.getEntryCount). */
    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    /** The texts of the field's list options. */
    public void setOptions(List<String> options) {
        this.options = options;
    }

    /** The keys of the fields the field's rule actions change. */
    public boolean hasRuleActions() {
        return ruleActions != null && !ruleActions.isEmpty();
    }

    public void setRuleActions(Set<String> ruleActions) {
        this.ruleActions = ruleActions;
    }

    /** The fields whose rules read this one (their keys, comma separated). */
    public void setRuleTargets(String ruleTargets) {
        this.ruleTargets = ruleTargets;
    }

    /** The keys of the fields whose values decide when the field is shown / hidden. */
    public void setShowConditions(Set<String> showConditions) {
        this.showConditions = showConditions;
    }

    public void setHideConditions(Set<String> hideConditions) {
        this.hideConditions = hideConditions;
    }

    /** Whether the field has show or hide conditions (then their actions are loaded). */
    public boolean hasConditionActions() {
        return showConditions != null && !showConditions.isEmpty()
                || hideConditions != null && !hideConditions.isEmpty();
    }

    public void setConditionActions(Set<String> conditionActions) {
        this.conditionActions = conditionActions;
    }

    /** Whether the field's conditions act on other fields (then their targets are loaded). */
    public boolean hasTargetConditions() {
        return conditionActions != null && !conditionActions.isEmpty();
    }

    public void setTargetConditions(Set<String> targetConditions) {
        this.targetConditions = targetConditions;
    }

    /** The names of the linked form's fields this field maps. */
    public void setLinkedFieldNames(Set<String> linkedFieldNames) {
        this.linkedFieldNames = linkedFieldNames;
    }

    /** Whether the field maps values from a linked form. */
    public void setFieldMapping(boolean fieldMapping) {
        this.fieldMapping = fieldMapping;
    }

    public void setMappedKeys(Set<String> mappedKeys) {
        this.mappedKeys = mappedKeys;
    }

    /** Whether mapped values are to be loaded: the field maps and has mapped keys. */
    public boolean hasMappedValues() {
        return fieldMapping && mappedKeys != null && !mappedKeys.isEmpty();
    }

    public void setMappedValues(Set<String> mappedValues) {
        this.mappedValues = mappedValues;
    }

    /** Whether mapped defaults are to be loaded: the field maps. */
    public boolean hasMappedDefaults() {
        return fieldMapping;
    }

    public void setMappedDefaults(Set<String> mappedDefaults) {
        this.mappedDefaults = mappedDefaults;
    }

    /** The contact fields of a contact-type field. */
    public void setContacts(Set<String> contacts) {
        this.contacts = contacts;
    }

    /** Whether the field has contacts (then their details are loaded). */
    public boolean hasContactDetails() {
        return contacts != null && !contacts.isEmpty();
    }

    public void setContactDetails(Set<String> contactDetails) {
        this.contactDetails = contactDetails;
    }

    public void setContactKeys(String contactKeys) {
        this.contactKeys = contactKeys;
    }

    /** The keys of the fields the field's formulas read, and of those whose formulas read it. */
    public void setFormulas(Set<String> formulas) {
        this.formulas = formulas;
    }

    public void setFormulaTargets(String formulaTargets) {
        this.formulaTargets = formulaTargets;
    }

    /** The keys of the fields the field's limits read, and of those whose limits read it. */
    public void setLimits(Set<String> limits) {
        this.limits = limits;
    }

    public void setLimitTargets(String limitTargets) {
        this.limitTargets = limitTargets;
    }

    /** The fields a link-type field links. */
    public void setLinks(Set<String> links) {
        this.links = links;
    }

    public void setLinkKeys(String linkKeys) {
        this.linkKeys = linkKeys;
    }

    /** The account fields of an account-type field. */
    public void setAccounts(Set<String> accounts) {
        this.accounts = accounts;
    }

    public void setAccountKeys(String accountKeys) {
        this.accountKeys = accountKeys;
    }

    /** The field's validation rules; empty when it has none. */
    public List<ValidationRule> getValidationRules() {
        if (validationRules == null) {
            validationRules = new ArrayList<>();
        }
        return validationRules;
    }

    /** How serious the last failed validation is (ValidationRule.getErrorLevel(); 2 only warns). */
    public Integer getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(Integer errorLevel) {
        this.errorLevel = errorLevel;
    }

    /** The result of the field's last validation. */
    public void setValidationResult(EffortApplication.ValidationResult validationResult) {
        this.validationResult = validationResult;
    }

    /** Whether an error is shown on the field. */
    public boolean isErrorShown() {
        return errorMessage != null;
    }

    /** The keys of the fields to refresh when this one changes; null until loaded. */
    public Set<String> getDependents() {
        return dependents;
    }

    public boolean hasDependents() {
        return hasDependencies || dependents != null && !dependents.isEmpty();
    }

    public void setDependents(Set<String> dependents) {
        this.dependents = dependents;
    }

    /** The fields whose date conditions read this one. */
    public boolean hasDateDependents() {
        return dateDependents != null && !dateDependents.isEmpty();
    }

    public void setDateDependents(Set<String> dateDependents) {
        this.dateDependents = dateDependents;
    }

    /** The fields whose pick-on-focus rules read this one. */
    public boolean hasPickDependents() {
        return pickDependents != null && !pickDependents.isEmpty();
    }

    public void setPickDependents(Set<String> pickDependents) {
        this.pickDependents = pickDependents;
    }

    public void setPickConditions(Set<String> pickConditions) {
        this.pickConditions = pickConditions;
    }

    public void setPickValues(String pickValues) {
        this.pickValues = pickValues;
    }

    /** For a section header: its fields, by section id. */
    public LinkedHashMap<Object, List<FormField>> getSectionFields() {
        return sectionFields;
    }

    public void setSectionFields(LinkedHashMap<Object, List<FormField>> sectionFields) {
        this.sectionFields = sectionFields;
    }

    // ---- AdvancedFormActivity's element table

    /** The element's id in the table, also the id of its view. */
    public Integer getViewId() {
        return viewId;
    }

    /**
     * Gives a new element its view id before its first save (the form element takes 201, so the
     * elements after it get ids above 201, which the screen also uses as request codes).
     */
    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    /** The form type of the form the field is in (7: a form that keeps its currency and lookups). */
    public Integer getFormType() {
        return formType;
    }

    public void setFormType(Integer formType) {
        this.formType = formType;
    }

    /** Rule action flags (AppUtils.hasFlag): 1 read-only, 2 hidden, 3 mandatory. */
    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    /** The page (tab) the element is on. */
    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setHasDependencies(boolean hasDependencies) {
        this.hasDependencies = hasDependencies;
    }

    /** A copy of the element (views left out), e.g. to compare before and after an edit. */
    public FormField copy() {
        FormField copy = fromBytes(toBytes(this));
        if (copy != null) {
            copy.viewId = viewId;
        }
        return copy;
    }

    /**
     * Tags a view drawn for the field: the tag names its part ("input", "label", "date" …) for
     * findViewWithTag, and R.id.tag_view_id holds the field's view id.
     */
    public void setViewTag(View view, String tag) {
        view.setTag(tag);
        if (viewId != null) {
            view.setTag(R.id.tag_view_id, viewId);
        }
    }

    // ---- with the form that draws the field (AdvancedFormActivity and its field views)

    /** The field's spec (a ChildEntry for a field of a section). */
    public FieldSpec getSpec(FormHost host) {
        return FieldSpecStore.getInstance(host.getApplicationContext()).getFieldSpec(fieldSpecId);
    }

    /** The column config of a repeated section or group field (null for a plain field). */
    public ColumnConfig getColumnConfig(FormHost host) {
        return ConfigLoader.getInstance(host.getApplicationContext()).getConfig(fieldSpecId);
    }

    /** Read-only in this form: the form is not being edited, or the field is read-only. */
    public boolean isReadOnly(FormHost host) {
        return host.isReadOnly() || !host.isInEditMode() || getReadOnly();
    }

    public boolean isHiddenFor(FormHost host) {
        return !isVisible(host);
    }

    /** Shown in this form: visible and not hidden by a rule. */
    public boolean isVisible(FormHost host) {
        return isVisible() && !isHidden();
    }

    /**
     * The values the field's formula reads: the form's values (FormHost.getFieldValues(), keyed
     * "formId_elementId"), each also under its element id alone, and the values of the form's
     * fields by unique id (a section entry's as "uniqueId_instance").
     */
    public HashMap<String, Object> getVariableValues(FormHost host) {
        HashMap<String, Object> values = new HashMap<>();
        for (FormField field : findAll(host.getDatabase(), null)) {
            if (field.uniqueId != null && field.value != null) {
                values.put(field.uniqueId, field.value);
            }
        }
        if (instanceIndex != null) {
            for (FormField field : findAll(host.getDatabase(), instanceIndex)) {
                if (field.uniqueId != null && field.value != null) {
                    values.put(field.uniqueId + "_" + instanceIndex, field.value);
                }
            }
        }
        Map<String, Object> fieldValues = host.getFieldValues();
        if (fieldValues != null) {
            for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
                int separator = entry.getKey().indexOf('_');
                if (separator >= 0 && !values.containsKey(entry.getKey().substring(separator + 1))) {
                    values.put(entry.getKey().substring(separator + 1), entry.getValue());
                }
            }
        }
        return values;
    }

    /** Takes the field's stored value (null: keeps what it has). */
    public void loadValue(FormHost host, FieldValue2 stored) {
        if (stored == null) {
            return;
        }
        value = stored.getValue();
        displayValue = stored.getDisplayValue();
        extraValue = stored.getExtraValue();
        valueId = stored.getLocalId();
    }

    /** The keys of the fields the field's formula reads (null when it reads none). */
    public Set<String> getCompareTo(FormHost host) {
        if (TextUtils.isEmpty(formula)) {
            return null;
        }
        try {
            return new FieldNameVisitor().visit(parse(formula));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ExpressionParser.ParseContext parse(String expression) {
        return new ExpressionParser(new CommonTokenStream(new ExpressionLexer(new ANTLRInputStream(expression))))
                .parse();
    }

    private Object evaluate(String expression, FormHost host) {
        if (TextUtils.isEmpty(expression)) {
            return null;
        }
        try {
            return new EvalVisitor(getVariableValues(host), instanceIndex == null ? 0 : instanceIndex)
                    .visit(parse(expression));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Computes the formula over the form's values; the result becomes the value (no result, null). */
    public void compute(FormHost host) {
        Object result = evaluate(formula, host);
        value = result == null ? null : result.toString();
        displayValue = value;
    }

    /** Puts the field's value into the form's values (keyed "formId_uniqueId") for the fields that read it. */
    public void refreshDependents(Map<String, Object> values) {
        if (values != null && uniqueId != null) {
            values.put(formId + "_" + uniqueId, value);
        }
    }

    /**
     * Sets the colour from the colour formula when the colour condition holds (or there is none);
     * otherwise clears it.
     */
    public void evaluateColor(FormHost host) {
        Object condition = TextUtils.isEmpty(colorCondition) ? Boolean.TRUE : evaluate(colorCondition, host);
        if (Boolean.TRUE.equals(condition) && !TextUtils.isEmpty(colorFormula)) {
            Object color = evaluate(colorFormula, host);
            colorHex = color == null ? colorFormula : color.toString();
        } else {
            colorHex = null;
        }
    }

    // ---- read, set by nothing yet

    public Long getStyleId() {
        return styleId;
    }

    /** The key of the element whose colour the field takes. */
    public String getColorSource() {
        return colorSource;
    }

    public boolean hasColorSource() {
        return !TextUtils.isEmpty(colorSource);
    }

    public String getColorCondition() {
        return colorCondition;
    }

    public String getColorFormula() {
        return colorFormula;
    }

    /** The form name whose data the field is matched against (auto-match). */
    public String getTrigger() {
        return trigger;
    }

    public boolean isAutoMatch() {
        return autoMatch;
    }

    public boolean hasVisibilityRule() {
        return visibilityRule;
    }

    public boolean isTextOnly() {
        return textOnly;
    }

    public boolean isOtpVerified() {
        return otpVerified;
    }

    /** Whether the field's value is validated (every field is, unless set otherwise). */
    public boolean isValidatable() {
        return true;
    }

    /** Whether a read-only field is shown in view mode (it is, unless set otherwise). */
    public boolean isVisibleWhenReadOnly() {
        return true;
    }

    public Long getFieldStatusId() {
        return fieldStatusId;
    }

    /** The status (alert) the field's spec starts it with (startAlertId), or null. */
    public void setStartAlert(FieldStatus startAlert) {
        this.startAlert = startAlert;
    }

    /** The status (alert) the field's spec ends it with (endAlertId), or null. */
    public void setEndAlert(FieldStatus endAlert) {
        this.endAlert = endAlert;
    }

    /** The status the field is shown in: its start alert, or null when it has none. */
    public FieldStatus getFieldStatus() {
        return startAlert;
    }

    public boolean hasChildFields() {
        return childFields;
    }

    public Boolean isOptional() {
        return optional;
    }

    public boolean isAlwaysShown() {
        return alwaysShown;
    }

    public boolean isRebuildNeeded() {
        return rebuildNeeded;
    }

    public Integer getRefreshMode() {
        return refreshMode;
    }

    public Boolean isRefreshable() {
        return refreshable;
    }

    /** Refreshable in this form: set refreshable and not read-only here. */
    public boolean isRefreshable(FormHost host) {
        return Boolean.TRUE.equals(refreshable) && !isReadOnly(host);
    }

    /**
     * Whether the field is in the form's element table (it has its view id), so its value and
     * views can be read.
     */
    public boolean isReady() {
        return viewId != null;
    }

    public Boolean getRecompute() {
        return recompute;
    }

    public Boolean getRefreshOnPick() {
        return refreshOnPick;
    }

    public Boolean getSkipAutoSelect() {
        return skipAutoSelect;
    }

    public Boolean getSkipValidation() {
        return skipValidation;
    }

    public Boolean getInclude() {
        return include;
    }

    public boolean isLinked() {
        return linked;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public Integer getLineCount() {
        return lineCount;
    }

    public Integer getMinLines() {
        return minLines;
    }

    public Integer getMode() {
        return mode;
    }

    public Integer getDisplayStyle() {
        return displayStyle;
    }

    public Integer getDisplayAsRadio() {
        return displayAsRadio;
    }

    public String getDisplayCodeId() {
        return displayCodeId;
    }

    public String getParentIds() {
        return parentIds;
    }

    public String getDependencyKey() {
        return dependencyKey;
    }

    public String getFilterType() {
        return filterType;
    }

    public String getContentName() {
        return contentName;
    }

    public String getPermissionKey() {
        return permissionKey;
    }

    public String getLinkedKey() {
        return linkedKey;
    }

    public String getTabKey() {
        return tabKey;
    }

    public Long getWorkId() {
        return workId;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isEnabledForForm() {
        return enabledForForm;
    }

    public boolean needsResolve() {
        return resolveNeeded;
    }

    /** 2 when a failed validation only warns. */
    public Integer getValidationType() {
        return validationType;
    }

    public String getLinkedEntity() {
        return linkedEntity;
    }

    public Integer getFilledCount() {
        return filledCount;
    }

    public Integer getAllowCreate() {
        return allowCreate;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public FormField getReference() {
        return reference;
    }

    public FormField getParentSpec() {
        return parentSpec;
    }

    /** An employee picker (type 15). */
    public boolean isEmployeeLookup() {
        return type != null && type == 15;
    }

    /** A country list (type 20). */
    public boolean isCountryLookup() {
        return type != null && type == 20;
    }

    /** A custom entity picker (type 14). */
    public boolean isEntityField() {
        return type != null && type == 14;
    }

    /** A location (type 18). */
    public boolean isLocationField() {
        return type != null && type == 18;
    }

    /** Fields are open to every user unless set otherwise. */
    public boolean isUserAccessible() {
        return true;
    }

    // ---- the views

    /** The control, or the layout of controls, that holds the value. */
    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * The button last used on a media field (or a field's extra button, such as scan), or the
     * time button of a date-time field.
     */
    public View getSecondaryView() {
        return secondaryView;
    }

    public void setSecondaryView(View secondaryView) {
        this.secondaryView = secondaryView;
    }

    /** The field's main button, focused when there is no secondary view. */
    public View getFallbackView() {
        return fallbackView;
    }

    public void setFallbackView(View fallbackView) {
        this.fallbackView = fallbackView;
    }

    /** The row the field's label and views sit in. */
    public LinearLayout getLayout() {
        return layout;
    }

    public void setLayout(LinearLayout layout) {
        this.layout = layout;
    }

    /** The label: a TextView, or the TextInputLayout of a text field. */
    public View getLabelView() {
        return labelView;
    }

    public void setLabelView(View labelView) {
        this.labelView = labelView;
    }

    public TextInputLayout getInputLayout() {
        return inputLayout;
    }

    public void setInputLayout(TextInputLayout inputLayout) {
        this.inputLayout = inputLayout;
    }

    /** For a section header: the layout its fields are drawn in. */
    public LinearLayout getSectionLayout() {
        return sectionLayout;
    }

    public void setSectionLayout(LinearLayout sectionLayout) {
        this.sectionLayout = sectionLayout;
    }

    /**
     * For a section: takes a view drawn for it, giving it the section's colour; it becomes the
     * view getDividerView() returns.
     */
    public void applyStyle(View view) {
        if (view != null && colorHex != null) {
            view.setBackgroundColor(Color.parseColor("#" + colorHex));
        }
        dividerView = view;
    }

    /** The last view applyStyle took. */
    public View getDividerView() {
        return dividerView;
    }

    // ---- AdvancedFormActivity's form building (fields, groups, columns and their instances)

    /**
     * Takes the element's place in the form spec. A column (entity type 2) stands for its
     * section: the section spec is its field spec id, form id and section, and it is shown on the
     * section's page. Any other element belongs to the form itself (form id = the form spec) and
     * gets its field spec id from its unique id when it has none.
     */
    public void applySpec(FormHost host, long formSpecId) {
        this.formSpecId = formSpecId;
        Context context = host.getApplicationContext();
        if (entityType != null && entityType == 2) {
            for (ColumnConfig column : EntityStore.getInstance(context).getColumns(formSpecId)) {
                if (TextUtils.equals(column.getUniqueId(), uniqueId) && TextUtils.equals(column.getLabel(), label)) {
                    fieldSpecId = column.getSpecId();
                    formId = column.getSpecId();
                    sectionSpecId = column.getSpecId();
                    sectionId = column.getSpecId();
                    pageId = column.getPageId();
                    minEntries = column.getMinInstances();
                    maxEntries = column.getMaxInstances();
                    break;
                }
            }
            return;
        }
        if (fieldSpecId == null && uniqueId != null) {
            fieldSpecId = FieldSpecStore.getInstance(context).getFieldSpecId((Long) formSpecId, uniqueId);
        }
        formId = formSpecId;
    }

    /**
     * The rule flags (getFlags) the screen applies after checking the field's value rules: a
     * field whose first rule shows it (action 0) is hidden while its rules fail (flag 2). A field
     * with rules has them checked as it is shown (hasVisibilityRule).
     */
    public void loadRuleFlags(FormHost host, long formSpecId) {
        List<FieldRule> fieldRules = FieldRuleStore.getInstance(host.getApplicationContext())
                .getRules(formSpecId, fieldSpecId, entityType);
        flags = fieldRules != null && fieldRules.get(0).getAction() == 0 ? 2 : null;
        visibilityRule = fieldRules != null;
    }

    /**
     * Takes the value the job being filled gives a field of that type: its customer for a
     * customer field (7), its entity for an entity field (14).
     */
    public void loadFromJob(FormHost host, FollowUpJob job, Integer fieldType) {
        if (job == null || fieldType == null) {
            return;
        }
        Long id = fieldType == 7 ? job.getCustomerId() : fieldType == 14 ? job.getEntityId() : null;
        if (id != null) {
            value = String.valueOf(id);
        }
    }

    /**
     * For the form of a work action: a field with no value takes the work's value of that field
     * (work_fields). A draft keeps only what was saved with it. The host's getEmployeeId() is the
     * local id of the work whose action is being filled.
     */
    public void loadWorkValue(FormHost host, boolean draft) {
        Long localWorkId = host.getEmployeeId();
        if (draft || value != null || localWorkId == null || fieldSpecId == null) {
            return;
        }
        Cursor cursor = AppComponents.getInstance(host.getApplicationContext()).readSession().rawQuery(
                "SELECT value, display_value FROM work_fields WHERE local_work_id = ?"
                        + " AND field_spec_id = ? ORDER BY _id DESC LIMIT 1", DbSession.args(localWorkId, fieldSpecId));
        try {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
                displayValue = cursor.getString(1);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * For a field linked to another form (a sign-out field filled from the pending sign-out
     * mappings): the mapping whose identifier is the field's key names the source field, whose
     * value in the source record's form (source.getLocalFormId()) the field takes.
     */
    public void loadMappedValue(FormHost host, List<FieldMapping> mappings, String fieldKey, FormEntryRecord source) {
        if (mappings == null || fieldKey == null || source == null || source.getLocalFormId() == null) {
            return;
        }
        for (FieldMapping mapping : mappings) {
            if (fieldKey.equalsIgnoreCase(mapping.getIdentifier())) {
                loadValue(host, FieldValueRepository.getInstance(host.getApplicationContext())
                        .getFieldValue(source.getLocalFormId(), mapping.getFieldKey()));
                return;
            }
        }
    }

    /**
     * The rows of a discount or free-of-charge table of an order form (the visible instances of
     * the table the id names), one item each. A row's cells fill the item's properties their
     * identifiers name (productId or product, itemId, itemName, variantId, customerId, typeId,
     * slabId, unit or uom, quantity or qty, price, amount, discount, discountType); the row id is
     * the instance index.
     */
    public static List<DiscountItem> listDiscountItems(SQLiteDatabase db, Long tableId) {
        List<DiscountItem> items = new ArrayList<>();
        if (tableId == null) {
            return items;
        }
        for (FormField row : findInstances(db, tableId, true)) {
            DiscountItem item = new DiscountItem();
            item.setId(String.valueOf(row.getInstanceIndex()));
            for (FormField cell : findInstanceFields(db, tableId, row.getInstanceIndex())) {
                if (cell.identifier != null) {
                    setItemProperty(item, cell.identifier.toLowerCase(), cell);
                }
            }
            items.add(item);
        }
        return items;
    }

    private static void setItemProperty(DiscountItem item, String name, FormField cell) {
        String value = cell.value;
        switch (name) {
            case "productid":
            case "product":
                item.setProductId(value);
                break;
            case "itemid":
                item.setItemId(value);
                break;
            case "itemname":
                item.setItemName(TextUtils.isEmpty(cell.displayValue) ? value : cell.displayValue);
                break;
            case "variantid":
                item.setVariantId(value);
                break;
            case "customerid":
                item.setCustomerId(value);
                break;
            case "typeid":
                item.setTypeId(value);
                break;
            case "slabid":
                item.setSlabId(value);
                break;
            case "unit":
            case "uom":
                item.setUnit(value);
                break;
            case "quantity":
            case "qty":
                item.setQuantity(value);
                break;
            case "price":
                item.setPrice(value);
                break;
            case "amount":
                item.setAmount(toDouble(value));
                break;
            case "discount":
                item.setDiscount(toDouble(value));
                break;
            case "discounttype":
                item.setDiscountType(value);
                break;
            default:
                break;
        }
    }

    private static Double toDouble(String value) {
        try {
            return TextUtils.isEmpty(value) ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Copies what the form screens keep of a field spec onto the element. */
    private void copySpec(FieldSpec spec) {
        fieldSpecId = spec.getId();
        uniqueId = spec.getUniqueId();
        identifier = spec.getIdentifier();
        label = spec.getLabel();
        type = spec.getType();
        listId = spec.getListId();
        visible = spec.getVisible();
        required = spec.getRequired();
        readOnly = spec.isReadOnly();
        editable = spec.getEditable();
        formula = spec.getFormula();
        decimalPlaces = spec.getDecimalPlaces();
        multiSelect = spec.getMultiSelect();
        hint = spec.getHint();
        defaultValue = spec.getDefaultValue();
        displayOrder = spec.getDisplayOrder();
        minValue = spec.getMinValue();
        maxValue = spec.getMaxValue();
    }

    /**
     * The group id that fields of the group take as their parent: the group itself when the form
     * has it (a group element, entity type 3); null otherwise (the field stands at the top).
     */
    public static Long findGroupId(SQLiteDatabase db, Long groupId) {
        if (groupId == null) {
            return null;
        }
        return query(db, "entity_type = 3 AND group_id = ?", DbSession.args(groupId)).isEmpty() ? null : groupId;
    }

    /**
     * The fields and columns in the same section instance as a field (outside sections, the
     * other top-level ones), without the field's own elements.
     */
    public static List<FormField> findSiblings(SQLiteDatabase db, Integer instanceIndex, Long fieldSpecId) {
        return query(db, "entity_type IN (1, 2, 4) AND " + instanceClause(instanceIndex)
                + (fieldSpecId == null ? "" : " AND (field_spec_id IS NULL OR field_spec_id <> ?)"),
                DbSession.args(instanceIndex, fieldSpecId));
    }

    public static List<FormField> findSiblings(SQLiteDatabase db, Integer instanceIndex, FormField field) {
        return findSiblings(db, instanceIndex, field == null ? null : field.getFieldSpecId());
    }

    /**
     * findInstanceFields by a section key as formulas name sections: "S" and the section spec
     * id ("S401"), or the unique id of a field of the section.
     */
    public static List<FormField> findInstanceFields(SQLiteDatabase db, String sectionKey, Integer instanceIndex) {
        return findInstanceFields(db, findSectionSpecId(db, sectionKey), instanceIndex);
    }

    /**
     * The section spec a column key names: "S" and the section spec id, the unique id of a column
     * element, or the unique id of a field of the section; null when none.
     */
    private static Long findSectionSpecId(SQLiteDatabase db, String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (key.matches("S\\d+")) {
            return Long.parseLong(key.substring(1));
        }
        FormField field = first(query(db, "unique_id = ? AND section_spec_id IS NOT NULL", new String[]{key}));
        return field == null ? null : field.getSectionSpecId();
    }

    /** Adds a new instance (the next instance index) of the column named by its key or section spec. */
    public static void createInstance(FormHost host, String columnKey, Long sectionSpecId, Long recordId,
                                      String displayValue, String value, Long recordFieldSpecId) {
        addInstance(host, sectionSpecId != null ? sectionSpecId : findSectionSpecId(host.getDatabase(), columnKey),
                null, recordId, displayValue, value, recordFieldSpecId, null);
    }

    /** As createInstance, with the given instance index (a stored instance, or the n-th of a group). */
    public static void createIndexedInstance(FormHost host, String columnKey, Long sectionSpecId, Long recordId,
                                             String displayValue, String value, Long recordFieldSpecId,
                                             int instanceIndex) {
        addInstance(host, sectionSpecId != null ? sectionSpecId : findSectionSpecId(host.getDatabase(), columnKey),
                instanceIndex, recordId, displayValue, value, recordFieldSpecId, null);
    }

    /**
     * Adds an instance of the section for a picked record (its id goes into the instance's record
     * field); instanceIndex null takes the next one, parentId null puts it under its section.
     */
    public static void create(FormHost host, long sectionSpecId, Integer instanceIndex, Long recordFieldSpecId,
                              String displayValue, String value, Long parentId, long recordId) {
        addInstance(host, sectionSpecId, instanceIndex, recordId, displayValue, value, recordFieldSpecId, parentId);
    }

    /**
     * Adds one instance of the section: an element per field of it, under the section (parent,
     * form id and section spec = the section spec), numbered instanceIndex (null: the next one).
     * The record field (recordFieldSpecId, or else the section's first lookup field) takes the
     * value (else the record id) and the display value.
     */
    private static void addInstance(FormHost host, Long sectionSpecId, Integer instanceIndex, Long recordId,
                                    String displayValue, String value, Long recordFieldSpecId, Long parentId) {
        if (sectionSpecId == null) {
            return;
        }
        SQLiteDatabase db = host.getDatabase();
        int index = instanceIndex != null ? instanceIndex : nextInstanceIndex(db, sectionSpecId);
        List<FieldSpec> specs = FieldSpecStore.getInstance(host.getApplicationContext()).getSectionFieldSpecs(sectionSpecId);
        Long recordField = recordFieldSpecId != null && recordFieldSpecId > 0 ? recordFieldSpecId : null;
        for (int i = 0; recordField == null && i < specs.size(); i++) {
            Integer specType = specs.get(i).getType();
            if (specType != null && (specType == 7 || specType == 14 || specType == 17 || specType == 25 || specType == 32)) {
                recordField = specs.get(i).getId();
            }
        }
        for (FieldSpec spec : specs) {
            FormField field = new FormField();
            field.entityType = 1;
            field.copySpec(spec);
            field.formSpecId = host.getFormId();
            field.formId = sectionSpecId;
            field.sectionSpecId = sectionSpecId;
            field.sectionId = sectionSpecId;
            field.parentId = parentId != null ? parentId : sectionSpecId;
            field.instanceIndex = index;
            field.recordId = recordId;
            if (recordField != null && recordField.equals(spec.getId())) {
                field.value = value != null ? value : recordId == null ? null : String.valueOf(recordId);
                field.displayValue = displayValue;
            }
            field.save(db);
        }
    }

    private static int nextInstanceIndex(SQLiteDatabase db, long sectionSpecId) {
        Cursor cursor = db.rawQuery("SELECT MAX(instance_id) FROM " + TABLE + " WHERE section_spec_id = ?",
                DbSession.args(sectionSpecId));
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) + 1 : 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds one field for an option of a group column (a group, or a mapped record): labelled
     * with the option's name, keyed (identifier) by its id, under formId (the column's record),
     * holding the id as its value unless reset. entityFieldSpecId is the column's entity field.
     */
    public static void createField(FormHost host, ColumnConfig column, String label, String key, long formId,
                                   long entityFieldSpecId, boolean reset) {
        FormField field = new FormField();
        field.entityType = 1;
        field.formSpecId = host.getFormId();
        field.formId = formId;
        field.parentId = formId;
        field.fieldSpecId = entityFieldSpecId > 0 ? entityFieldSpecId : null;
        field.label = label;
        field.identifier = key;
        field.type = column.getDataType();
        field.position = column.getPosition();
        field.value = reset ? null : key;
        field.displayValue = reset ? null : label;
        field.save(host.getDatabase());
    }

    /**
     * Adds the value element of a key (a group or item id, kept as its field spec id, so
     * exists(db, formId, key) finds it) under formId, with its name and value.
     */
    public static void createFieldValue(FormHost host, Long formId, Long recordId, Long key, String name,
                                        String value, Long parentId) {
        FormField field = new FormField();
        field.entityType = 1;
        field.formSpecId = host.getFormId();
        field.formId = formId;
        field.recordId = recordId;
        field.fieldSpecId = key;
        field.identifier = name;
        field.value = value;
        field.parentId = parentId;
        field.save(host.getDatabase());
    }

    /**
     * Adds an element of the field spec (from its spec) under the parent field spec, with the
     * given value, display value, record and instance.
     */
    public static void addElement(FormHost host, Long parentId, Long fieldSpecId, String value, String displayValue,
                                  Long recordId, Integer instanceIndex) {
        FieldSpec spec = FieldSpecStore.getInstance(host.getApplicationContext()).getFieldSpec(fieldSpecId);
        FormField field = new FormField();
        field.entityType = 1;
        if (spec != null) {
            field.copySpec(spec);
        }
        field.fieldSpecId = fieldSpecId;
        field.formSpecId = host.getFormId();
        field.formId = host.getFormId();
        field.parentId = parentId;
        field.value = value;
        field.displayValue = displayValue;
        field.recordId = recordId;
        field.instanceIndex = instanceIndex;
        field.save(host.getDatabase());
    }

    /** The ids (id column) of a mapped column's records, in the order of their names. */
    public static List<String> getMappedNames(FormHost host, ColumnConfig column) {
        return mappedColumn(host, column, 0);
    }

    /** The names (name column) of a mapped column's records, in the same order as getMappedNames. */
    public static List<String> getMappedPaths(FormHost host, ColumnConfig column) {
        return mappedColumn(host, column, 1);
    }

    private static List<String> mappedColumn(FormHost host, ColumnConfig column, int index) {
        List<String> values = new ArrayList<>();
        Cursor cursor = host.getDatabase().rawQuery("SELECT DISTINCT " + column.getIdColumn() + " AS group_ids, "
                + column.getNameColumn() + " AS group_names FROM groups_" + column.getTableSuffix()
                + " ORDER BY UPPER(group_names)", null);
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(index));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * The records of the query's table (its table name, in the app's database) that point at the
     * query's record: whose entity field of the query's field type (14, an entity field) holds
     * the record id. Empty without a table or record.
     */
    public static List<Long> findLinkedRecordIds(FormHost host, FormField query) {
        List<Long> ids = new ArrayList<>();
        if (TextUtils.isEmpty(query.tableName) || query.recordId == null) {
            return ids;
        }
        Cursor cursor = AppComponents.getInstance(host.getApplicationContext()).readSession().rawQuery(
                "SELECT DISTINCT f.entity_id FROM entity_fields f JOIN field_specs s ON s._id = f.field_spec_id"
                        + " WHERE s.type = ? AND f.value = ?"
                        + " AND f.entity_id IN (SELECT _id FROM " + query.tableName + ") ORDER BY f.entity_id",
                DbSession.args(query.type == null ? 14 : query.type, query.recordId));
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * The records picked on the form in the entity field the query names (its entityId, a field
     * spec id; within its form id when set): the numeric values of those elements, each once.
     */
    public static List<Long> findSelectedRecordIds(FormHost host, FormField query) {
        List<Long> ids = new ArrayList<>();
        for (FormField field : findByFieldSpecId(host.getDatabase(), query.entityId, false)) {
            if (query.formId != null && !query.formId.equals(field.formId)) {
                continue;
            }
            if (field.value != null && field.value.trim().matches("\\d+")) {
                Long id = Long.valueOf(field.value.trim());
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    // ---- AdvancedFormActivity's element table (an in-memory database)

    private static final String TABLE = "form_entities";
    private static final String STATE_KEY = "form_entities";

    /** Creates the element table. */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "view_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "entity_type INTEGER, parent_id INTEGER, unique_id TEXT, identifier TEXT, "
                + "field_spec_id INTEGER, form_spec_id INTEGER, form_id INTEGER, section_spec_id INTEGER, "
                + "section_id INTEGER, group_id INTEGER, instance_id INTEGER, type INTEGER, value TEXT, "
                + "visible INTEGER, position INTEGER, data BLOB)");
    }

    /** Writes the element; a new one gets its view id here. */
    public void save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        putLong(values, "entity_type", entityType == null ? null : entityType.longValue());
        putLong(values, "parent_id", parentId);
        values.put("unique_id", uniqueId);
        values.put("identifier", identifier);
        putLong(values, "field_spec_id", fieldSpecId);
        putLong(values, "form_spec_id", formSpecId);
        putLong(values, "form_id", formId);
        putLong(values, "section_spec_id", sectionSpecId);
        putLong(values, "section_id", sectionId);
        putLong(values, "group_id", groupId);
        putLong(values, "instance_id", instanceIndex == null ? null : instanceIndex.longValue());
        putLong(values, "type", type == null ? null : type.longValue());
        values.put("value", value);
        values.put("visible", isVisible() ? 1 : 0);
        putLong(values, "position", position == null ? null : position.longValue());
        if (viewId == null) {
            long id = db.insert(TABLE, null, values);
            viewId = (int) id;
        }
        values.put("data", toBytes(this));
        if (db.update(TABLE, values, "view_id = ?", DbSession.args(viewId)) == 0) {
            // a view id given before the first save
            values.put("view_id", viewId);
            db.insert(TABLE, null, values);
        }
    }

    private static void putLong(ContentValues values, String key, Long value) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, value);
        }
    }

    private static byte[] toBytes(FormField field) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(field);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("form element not serializable", e);
        }
    }

    private static FormField fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            return (FormField) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    private static List<FormField> query(SQLiteDatabase db, String where, String[] args) {
        List<FormField> fields = new ArrayList<>();
        Cursor cursor = db.query(TABLE, new String[]{"view_id", "data"}, where, args, null, null,
                "position, view_id");
        try {
            while (cursor.moveToNext()) {
                FormField field = fromBytes(cursor.getBlob(1));
                if (field != null) {
                    field.viewId = cursor.getInt(0);
                    fields.add(field);
                }
            }
        } finally {
            cursor.close();
        }
        return fields;
    }

    private static FormField first(List<FormField> fields) {
        return fields.isEmpty() ? null : fields.get(0);
    }

    /** "instance_id IS NULL", or "instance_id = ?" whose argument is the index (DbSession.args drops a null one). */
    private static String instanceClause(Integer instanceIndex) {
        return instanceIndex == null ? "instance_id IS NULL" : "instance_id = ?";
    }

    /** Deletes the element with that view id. */
    public static void delete(SQLiteDatabase db, Integer viewId) {
        if (viewId != null) {
            db.delete(TABLE, "view_id = ?", DbSession.args(viewId));
        }
    }

    /** Deletes the elements of the field spec. */
    public static void deleteByFieldSpecId(SQLiteDatabase db, Long fieldSpecId) {
        if (fieldSpecId != null) {
            db.delete(TABLE, "field_spec_id = ?", DbSession.args(fieldSpecId));
        }
    }

    public static FormField findByViewId(SQLiteDatabase db, Integer viewId) {
        return viewId == null ? null : first(query(db, "view_id = ?", DbSession.args(viewId)));
    }

    /**
     * The element of the field with that unique id in that section instance; with no instance,
     * the field outside sections, else its first instance.
     */
    public static FormField findByUniqueId(SQLiteDatabase db, String uniqueId, Integer instanceIndex) {
        if (uniqueId == null) {
            return null;
        }
        FormField field = first(query(db, "unique_id = ? AND " + instanceClause(instanceIndex),
                DbSession.args(uniqueId, instanceIndex)));
        if (field == null && instanceIndex == null) {
            field = first(query(db, "unique_id = ?", new String[]{uniqueId}));
        }
        return field;
    }

    /** As findByUniqueId, by the field's identifier (the name print templates use). */
    public static FormField findByIdentifier(SQLiteDatabase db, String identifier, Integer instanceIndex) {
        if (identifier == null) {
            return null;
        }
        FormField field = first(query(db, "identifier = ? AND " + instanceClause(instanceIndex),
                DbSession.args(identifier, instanceIndex)));
        if (field == null && instanceIndex == null) {
            field = first(query(db, "identifier = ?", new String[]{identifier}));
        }
        return field;
    }

    /** The element of the field spec in that section instance (see findByUniqueId). */
    public static FormField findByFieldSpecId(SQLiteDatabase db, Long fieldSpecId, Integer instanceIndex) {
        if (fieldSpecId == null) {
            return null;
        }
        FormField field = first(query(db, "field_spec_id = ? AND " + instanceClause(instanceIndex),
                DbSession.args(fieldSpecId, instanceIndex)));
        if (field == null && instanceIndex == null) {
            field = first(query(db, "field_spec_id = ?", DbSession.args(fieldSpecId)));
        }
        return field;
    }

    /** As findByFieldSpecId, of that field type only. */
    public static FormField findTypedField(SQLiteDatabase db, Long fieldSpecId, Integer instanceIndex, int type) {
        if (fieldSpecId == null) {
            return null;
        }
        return first(query(db, "field_spec_id = ? AND type = ?" + (instanceIndex == null ? "" : " AND instance_id = ?"),
                DbSession.args(fieldSpecId, type, instanceIndex)));
    }

    /** Every element of the field spec (in every instance); only visible ones when asked. */
    public static List<FormField> findByFieldSpecId(SQLiteDatabase db, Long fieldSpecId, boolean visibleOnly) {
        return query(db, "field_spec_id = ?" + (visibleOnly ? " AND visible = 1" : ""),
                DbSession.args(fieldSpecId == null ? 0 : fieldSpecId));
    }

    /**
     * The elements of the field spec (or with that unique id) whose view ids are not in the comma
     * separated list.
     */
    public static List<FormField> findExcluding(SQLiteDatabase db, Long fieldSpecId, String uniqueId, String viewIds) {
        String where = "(field_spec_id = ? OR unique_id = ?)";
        List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(fieldSpecId == null ? 0 : fieldSpecId),
                uniqueId == null ? "" : uniqueId));
        if (!TextUtils.isEmpty(viewIds)) {
            String[] ids = viewIds.split(",");
            where += " AND view_id NOT IN ("
                    + DbSession.placeholders(ids.length) + ")";
            args.addAll(Arrays.asList(ids));
        }
        return query(db, where, args.toArray(new String[0]));
    }

    /** The fields of that type whose value is that one. */
    public static List<FormField> findByTypeAndValue(SQLiteDatabase db, int type, String value) {
        return query(db, "type = ? AND value = ?", DbSession.args(type, value == null ? "" : value));
    }

    /** Every element. */
    public static List<FormField> findAll(SQLiteDatabase db) {
        return query(db, null, null);
    }

    /** Whether the section with that id has fields and all of them are customer fields (type 7). */
    public static boolean isCustomerOnly(SQLiteDatabase db, Long sectionId) {
        if (sectionId == null) {
            return false;
        }
        List<FormField> fields = query(db, "section_id = ? AND (entity_type = 1 OR entity_type = 4)",
                DbSession.args(sectionId));
        if (fields.isEmpty()) {
            return false;
        }
        for (FormField field : fields) {
            if (field.type == null || field.type != 7) {
                return false;
            }
        }
        return true;
    }

    /**
     * The fields and columns of one section instance; with no instance, those outside sections
     * (not the form, its pages or groups).
     */
    public static List<FormField> findAll(SQLiteDatabase db, Integer instanceIndex) {
        return query(db, "entity_type IN (1, 2, 4) AND " + instanceClause(instanceIndex), DbSession.args(instanceIndex));
    }

    /** The elements inside the element (section, group or column) with that id. */
    public static List<FormField> findChildren(SQLiteDatabase db, Long parentId) {
        return query(db, "parent_id = ?", DbSession.args(parentId == null ? 0 : parentId));
    }

    /** The fields outside any group (the page of a form without sections). */
    public static List<FormField> findTopLevel(SQLiteDatabase db) {
        return query(db, "parent_id IS NULL AND entity_type = 1", null);
    }

    /** As findChildren; only visible ones when asked. */
    public static List<FormField> findChildren(SQLiteDatabase db, Long parentId, boolean visibleOnly) {
        return query(db, "parent_id = ?" + (visibleOnly ? " AND visible = 1" : ""),
                DbSession.args(parentId == null ? 0 : parentId));
    }

    /**
     * The instances of a section: for each instance, its first element, in instance order (only
     * visible ones when asked).
     */
    public static List<FormField> findInstances(SQLiteDatabase db, Long sectionSpecId, boolean visibleOnly) {
        List<FormField> instances = new ArrayList<>();
        List<Integer> seen = new ArrayList<>();
        for (FormField field : query(db, "section_spec_id = ? AND instance_id IS NOT NULL"
                + (visibleOnly ? " AND visible = 1" : ""), DbSession.args(sectionSpecId == null ? 0 : sectionSpecId))) {
            if (!seen.contains(field.instanceIndex)) {
                seen.add(field.instanceIndex);
                instances.add(field);
            }
        }
        return instances;
    }

    /** The fields of one instance of a section (named by its spec id or by a field's unique id). */
    public static List<FormField> findInstanceFields(SQLiteDatabase db, Long sectionSpecId, Integer instanceIndex) {
        return query(db, "section_spec_id = ? AND " + instanceClause(instanceIndex),
                DbSession.args(sectionSpecId == null ? 0 : sectionSpecId, instanceIndex));
    }

    /** The elements of the form with that local id. */
    public static List<FormField> findByFormId(SQLiteDatabase db, Long formId) {
        return query(db, "form_id = ?", DbSession.args(formId == null ? 0 : formId));
    }

    /** The sections (pages) of the form. */
    public static List<FormField> findSections(SQLiteDatabase db) {
        return query(db, "entity_type = 0", null);
    }

    /** The fields (not sections, columns or other elements). */
    public static List<FormField> findFields(SQLiteDatabase db) {
        return query(db, "entity_type = 1 OR entity_type = 4", null);
    }

    /** The columns: repeated sections and group fields. */
    public static List<FormField> findColumns(SQLiteDatabase db) {
        return query(db, "entity_type = 2", null);
    }

    /** The fields of that field type. */
    public static List<FormField> findByType(SQLiteDatabase db, int type) {
        return query(db, "type = ?", DbSession.args(type));
    }

    /** Whether the form has an element of that field spec. */
    public static boolean exists(SQLiteDatabase db, Long formId, long fieldSpecId) {
        return !query(db, "form_id = ? AND field_spec_id = ?", DbSession.args(formId == null ? 0 : formId, fieldSpecId))
                .isEmpty();
    }

    /** The value of the form's field with that identifier, or null. */
    public static String findFieldValue(SQLiteDatabase db, Long formId, String identifier) {
        FormField field = first(query(db, "form_id = ? AND identifier = ?",
                DbSession.args(formId == null ? 0 : formId, identifier == null ? "" : identifier)));
        return field == null ? null : field.value;
    }

    /** The identifiers (template tags) of the form's fields. */
    public static List<String> findIdentifiers(SQLiteDatabase db, Long formId) {
        List<String> identifiers = new ArrayList<>();
        for (FormField field : formId == null ? findAll(db) : findByFormId(db, formId)) {
            if (!TextUtils.isEmpty(field.identifier)) {
                identifiers.add(field.identifier);
            }
        }
        return identifiers;
    }

    /** The view id of the (first) element of the field spec, or null. */
    public static Integer findViewId(SQLiteDatabase db, Long fieldSpecId) {
        FormField field = findByFieldSpecId(db, fieldSpecId, (Integer) null);
        return field == null ? null : field.viewId;
    }

    /** The elements of the form spec; only visible ones when asked. */
    public static List<FormField> findByFormSpecId(SQLiteDatabase db, Long formSpecId, boolean visibleOnly) {
        return query(db, "form_spec_id = ?" + (visibleOnly ? " AND visible = 1" : ""),
                DbSession.args(formSpecId == null ? 0 : formSpecId));
    }

    /** Whether the value changed between the two states of an element. */
    public static boolean hasValueChanged(FormField before, FormField after) {
        return !isSameValue(before, after);
    }

    /** Whether two elements hold the same value and display value. */
    public static boolean isSameValue(FormField a, FormField b) {
        if (a == null || b == null) {
            return a == b;
        }
        return TextUtils.equals(a.value, b.value) && TextUtils.equals(a.displayValue, b.displayValue);
    }

    /** Keeps the table in the saved state of the screen. */
    public static void saveState(Context context, SQLiteDatabase db, Bundle state) {
        state.putSerializable(STATE_KEY, new ArrayList<>(findAll(db)));
    }

    /** Refills the table from the saved state, keeping each element's view id. */
    @SuppressWarnings("unchecked")
    public static void restoreState(Context context, SQLiteDatabase db, Bundle state) {
        if (state == null || !(state.getSerializable(STATE_KEY) instanceof ArrayList)) {
            return;
        }
        db.delete(TABLE, null, null);
        for (FormField field : (ArrayList<FormField>) state.getSerializable(STATE_KEY)) {
            Integer id = field.viewId;
            field.viewId = null;
            field.save(db);
            if (id != null && !id.equals(field.viewId)) {
                ContentValues values = new ContentValues();
                values.put("view_id", id);
                db.update(TABLE, values, "view_id = ?", DbSession.args(field.viewId));
                field.viewId = id;
            }
        }
    }

    /** The file name at the end of a path. */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }
}
