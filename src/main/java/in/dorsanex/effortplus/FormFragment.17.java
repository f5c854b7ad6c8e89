package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.db.ActivityStore;
import in.dorsanex.effortplus.db.AttachmentStore;
import in.dorsanex.effortplus.db.CalendarStore;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.db.CustomerFieldMapStore;
import in.dorsanex.effortplus.db.CustomerStore;
import in.dorsanex.effortplus.db.CustomerTypeStore;
import in.dorsanex.effortplus.db.EmployeeStore;
import in.dorsanex.effortplus.db.FieldAccessStore;
import in.dorsanex.effortplus.db.FieldConditionStore;
import in.dorsanex.effortplus.db.FieldDependencyStore;
import in.dorsanex.effortplus.db.FieldFormulaStore;
import in.dorsanex.effortplus.db.FieldLimitStore;
import in.dorsanex.effortplus.db.FieldMediaStore;
import in.dorsanex.effortplus.db.FieldRuleStore;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.db.FieldValueStore;
import in.dorsanex.effortplus.db.FormSectionStore;
import in.dorsanex.effortplus.db.FormSpecStore;
import in.dorsanex.effortplus.db.JobStore;
import in.dorsanex.effortplus.db.KeyedFieldStore;
import in.dorsanex.effortplus.db.LeaveStore;
import in.dorsanex.effortplus.db.ListItemStore;
import in.dorsanex.effortplus.db.ListValueStore;
import in.dorsanex.effortplus.db.ProductStore;
import in.dorsanex.effortplus.db.RegionStore;
import in.dorsanex.effortplus.db.RouteStore;
import in.dorsanex.effortplus.db.SectionSpecStore;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.db.SettingsStore;
import in.dorsanex.effortplus.db.TaskStore;
import in.dorsanex.effortplus.db.TerritoryStore;
import in.dorsanex.effortplus.db.WorkStore;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.Customer;
import in.dorsanex.effortplus.model.CustomerFieldMapping;
import in.dorsanex.effortplus.model.DefaultRule;
import in.dorsanex.effortplus.model.FieldDefault;
import in.dorsanex.effortplus.model.FieldMedia;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.ValidationRule;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private long entityId;
    Handler uiHandler;
    private long preselectedEmployeeId;
    private FieldFormulaStore fieldFormulaStore;
    private WorkStore workStore;
    private FieldAccessStore fieldAccessStore;
    ArrayList<DefaultRule> defaultRules;
    private LeaveStore leaveStore;
    ArrayList<FieldDefault> fieldDefaults;
    HashMap<String, FilterResult> cachedFilteringResults;
    private ArrayList<FormField> items;
    private FieldDependencyStore fieldDependencyStore;
    Context context;
    private SettingsStore settingsStore;
    AlertDialog dialog;
    private JobStore jobStore;
    LinearLayout.LayoutParams rowLayoutParams;
    CustomerStore customerStore;
    LinearLayout.LayoutParams itemLayoutParams;
    ContactStore contactStore;
    boolean autoSaveEnabled;
    private ProductStore productStore;
    private TerritoryStore territoryStore;
    private FieldValueStore fieldValueStore;
    private RegionStore regionStore;
    private Button actionButton;
    private AttachmentStore attachmentStore;
    private SectionStore sectionStore;
    private DownloadReceiver downloadReceiver;
    private FieldSpecStore fieldSpecStore;
    private SectionSpecStore sectionSpecStore;
    View rootView;
    private ListItemStore listItemStore;
    private FormSpecStore formSpecStore;
    private boolean allowEdit;
    private ActivityStore activityStore;
    private boolean allowReassign;
    TaskStore taskStore;
    private String workCode;
    private FormSectionStore formSectionStore;
    private FieldLimitStore fieldLimitStore;
    boolean fieldLimitsEnabled;
    private SimpleDateFormat dateFormat;
    private boolean restrictSpecialField;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;
    Context appContext;
    FormField selectedItem;
    private boolean restrictByAccess;
    private FormField rememberSelectedItem;
    private Long pendingId;
    private String mediaPath;
    private boolean trackKeyedFields;
    private boolean editMode;
    private FieldMediaStore fieldMediaStore;
    private KeyedFieldStore keyedFieldStore;
    private long formId;
    private String formLabel;
    private long formSpecId;
    private TextView titleView;
    private CustomerTypeStore customerTypeStore;
    private long accessScopeId;
    EmployeeStore employeeStore;
    private FieldRuleStore fieldRuleStore;
    private boolean newForm;
    private FieldConditionStore fieldConditionStore;
    private RouteStore routeStore;
    boolean fieldRulesEnabled;
    private CalendarStore calendarStore;
    boolean fieldFormulasEnabled;
    private boolean fieldConditionsEnabled;
    private boolean accessCheckEnabled = false;
    private String[] yesNoOptions = {"Pick Yes or No", "Yes", "No"};
    int columnCounter = 0;
    private HashMap<Long, FieldMedia> pendingDownloads = new HashMap<>();
    private int defaultMode = 2;
    private HashMap<String, FormField> fieldsByKey;
    private ArrayList<FormField> expandedItems;
    private ArrayList<FormField> collapsedItems;
    private ArrayList<FormField> originalFields;
    private Long customerTypeId;
    private Long customerId;
    private boolean dirty;

    /**
     * Orders fields by ascending display order. Comparing the longs directly avoids the overflow
     * that subtracting and casting to int could cause. Equal orders return 0, and Collections.sort
     * is stable, so ties keep their insertion order.
     */
    class DisplayOrderComparator implements Comparator<FormField> {
        @Override
        public int compare(FormField first, FormField second) {
            long firstOrder = first.getDisplayOrder();
            long secondOrder = second.getDisplayOrder();
            if (firstOrder > secondOrder) {
                return 1;
            }
            if (firstOrder < secondOrder) {
                return -1;
            }
            return 0;
        }
    }

    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on "download" broadcasts (in any letter case) that carry a localId, and
            // only while the form is new. The id is boxed to Long so it matches the
            // pendingDownloads keys.
            if (intent.getAction().equalsIgnoreCase("download") && FormFragment.this.newForm && intent.hasExtra("localId")) {
                Long localId = intent.getLongExtra("localId", 0L);
                Object pending = FormFragment.this.pendingDownloads.get(localId);
                // Downloads this form did not register are ignored.
                if (pending == null) {
                    return;
                }
                FieldMedia media = (FieldMedia) pending;
                // Copies path and status from the stored record into the media object the field
                // already holds, then redraws so the field shows the result.
                FieldMedia downloaded = FormFragment.this.fieldMediaStore.getByLocalId(localId);
                media.setPath(downloaded.getPath());
                media.setStatus(downloaded.getStatus());
                FormFragment.this.renderForm(true, false, RefreshSource.FromNormal);
            }
        }
    }

    enum RefreshSource {
        FromOnActivityResult,
        FromSectionAdd,
        FromSectionDelete,
        FromNormal,
        FromExpandCollapseIndividual,
        FromExpandCollapseAll
    }

    /**
     * Rebuilds one row per picked customer from the field's value, followed by the add button.
     * Mode 2 disables every control.
     */
    void showPickedCustomers(FormField field, int mode, String label, int unusedFirst, int unusedSecond) {
        LinearLayout layout = (LinearLayout) field.getValueView();
        if (layout != null) {
            layout.removeAllViews();
        }
        String value = field.getValue();
        boolean readOnly;
        if (field.getReadOnly() == null) {
            readOnly = false;
        } else {
            readOnly = field.getReadOnly();
        }
        if (!TextUtils.isEmpty(value)) {
            // the value is a bracketed, comma separated list of customer ids
            String[] ids = value.replace("[", "").replace("]", "").trim().split(",");
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = ids[i].trim();
                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
                    nameParams.leftMargin = 0;
                    nameParams.rightMargin = 0;
                    nameParams.topMargin = 0;
                    nameParams.bottomMargin = 0;
                    TextView nameView = new TextView(context);
                    nameView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    nameView.setPadding(0, 10, 0, 5);
                    nameView.setText(customerStore.getCustomerName(Long.parseLong(ids[i])));
                    row.addView(nameView, nameParams);
                    LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    deleteParams.leftMargin = 6;
                    deleteParams.rightMargin = 0;
                    deleteParams.topMargin = 0;
                    deleteParams.bottomMargin = 0;
                    TextView deleteView = new TextView(context);
                    deleteView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    deleteView.setPadding(0, 10, 0, 5);
                    deleteView.setText(" X ");
                    // The trimmed id is stored on the delete view so the click handler knows which
                    // customer to remove.
                    deleteView.setTag(in.dorsanex.effortplus.R.id.delete_list_item, ids[i]);
                    deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            String tag = (String) clicked.getTag(in.dorsanex.effortplus.R.id.delete_list_item);
                            String current = field.getValue();
                            if (!TextUtils.isEmpty(current) && !TextUtils.isEmpty(tag)) {
                                String[] currentIds = current.split(",");
                                field.setValue(FormUtils.removeFromList(currentIds, tag));
                            }
                            // The field is marked as selected before the form reloads.
                            FormFragment.this.selectedItem = field;
                            FormFragment.this.reloadForm(RefreshSource.FromNormal);
                        }
                    });
                    // A row is active only if the field is not read-only, mode is not 2, and it is
                    // not marked non-editable, locked or non-writable. A null flag counts as
                    // allowing edits.
                    if (!readOnly && (field.getEditable() == null || field.getEditable().intValue() != 0) && mode != 2
                            && (field.getLocked() == null || field.getLocked().intValue() != 1)
                            && (field.getWritable() == null || field.getWritable().intValue() != 0)) {
                        nameView.setEnabled(true);
                        deleteView.setEnabled(true);
                    } else {
                        nameView.setEnabled(false);
                        deleteView.setEnabled(false);
                    }
                    row.addView(deleteView, deleteParams);
                    layout.addView(row, rowLayoutParams);
                    FormUtils.refreshLayout(context, layout);
                }
                layout.setBackgroundColor(context.getResources().getColor(in.dorsanex.effortplus.R.color.light_grey));
            }
        }
        Button button = (Button) field.getAddButton();
        // The add button uses the same checks except writable, so it can stay enabled on a
        // non-writable field.
        if (!readOnly && (field.getEditable() == null || field.getEditable().intValue() != 0) && mode != 2
                && (field.getLocked() == null || field.getLocked().intValue() != 1)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        button.setTextColor(field.getTextColor());
    }

    public void addOrderedField(FormField field) {
        Long order = customerTypeStore.getFieldOrder(field.getUniqueId(), customerTypeId);
        // An order of 0 means the field has no place for this customer type, so it is left out.
        // The list is re-sorted after every add so it stays in display order.
        if (order.longValue() != 0L) {
            field.setDisplayOrder(order);
            expandedItems.add(field);
            Collections.sort(expandedItems, new DisplayOrderComparator());
        }
    }

    /**
     * The employee label setting is lowercased, so the default reads "Pick a employee".
     */
    String getPickEmployeeHint() {
        return "Pick a " + settingsStore.getString("label_employee_singular", "Employee").toLowerCase();
    }

    void setupPickerButton(FormField field, int mode, String text) {
        Button button = (Button) field.getValueView();
        // With no text, the button falls back to the label, e.g. "Pick Product(s)" for a field
        // labelled "Product".
        if (TextUtils.isEmpty(text)) {
            button.setText("Pick " + field.getLabel() + "(s)");
        } else {
            button.setText(text);
        }
        // Enabled under the same rules as picked-customer rows, plus isPickerLocked must return
        // false. A null read-only flag counts as editable.
        if ((field.getReadOnly() == null ? true : !field.getReadOnly().booleanValue())
                && (field.getEditable() == null || field.getEditable().intValue() != 0) && mode != 2
                && !isPickerLocked(field) && (field.getWritable() == null || field.getWritable().intValue() != 0)) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    /**
     * Builds one field per mapped customer attribute for the customer identified by customerId.
     */
    public void loadCustomerFields() {
        CustomerFieldMapStore mapStore = CustomerFieldMapStore.getInstance(getContext());
        Customer customer = customerStore.getCustomer(customerId);
        new ArrayList<>();
        // Uses the customer type's own mappings only when the type is non-zero and has mappings;
        // otherwise every mapping applies. customerTypeId must be non-null, since it is unboxed
        // here.
        for (CustomerFieldMapping mapping : customerTypeId.longValue() != 0L && customerTypeStore.hasFieldMappings(customerTypeId.longValue())
                ? mapStore.getMappings(customerTypeId) : mapStore.getAllMappings()) {
            // Each handled mapping adds one type 100 field whose display value is copied from the
            // customer record.
            FormField field = new FormField();
            field.setType(100);
            int customerField = mapping.getCustomerField();
            // Declared per mapping, so a customer without a territory, region or parent gets a
            // null display value rather than one left from an earlier mapping.
            String name = null;
            switch (customerField) {
                case 1:
                    field.setDisplayValue(customer.getName());
                    addCustomerField(field, mapping);
                    continue;
                case 2:
                    field.setDisplayValue(customer.getCustomerNumber());
                    addCustomerField(field, mapping);
                    continue;
                case 3:
                    field.setDisplayValue(customer.getPhone());
                    addCustomerField(field, mapping);
                    continue;
                case 4:
                    // Location shows only when both coordinates are present, e.g. "Latitude: 12.9
                    // Longitude: 77.6". Otherwise the display value is null.
                    if (customer.getLatitude() != null && customer.getLongitude() != null) {
                        field.setDisplayValue("Latitude: " + customer.getLatitude() + "  Longitude: " + customer.getLongitude());
                    } else {
                        field.setDisplayValue(null);
                    }
                    addCustomerField(field, mapping);
                    continue;
                case 5:
                    field.setDisplayValue(customer.getStreet());
                    addCustomerField(field, mapping);
                    continue;
                case 6:
                    field.setDisplayValue(customer.getArea());
                    addCustomerField(field, mapping);
                    continue;
                case 7:
                    field.setDisplayValue(customer.getCity());
                    addCustomerField(field, mapping);
                    continue;
                case 8:
                    field.setDisplayValue(customer.getLandmark());
                    addCustomerField(field, mapping);
                    continue;
                case 9:
                    field.setDisplayValue(customer.getState());
                    addCustomerField(field, mapping);
                    continue;
                case 10:
                    field.setDisplayValue(customer.getCountry());
                    addCustomerField(field, mapping);
                    continue;
                case 11:
                    field.setDisplayValue(customer.getPincode());
                    addCustomerField(field, mapping);
                    continue;
                case 12:
                    field.setDisplayValue(customer.getEmail());
                    addCustomerField(field, mapping);
                    continue;
                case 13:
                    field.setDisplayValue(customer.getWebsite());
                    addCustomerField(field, mapping);
                    continue;
                case 14:
                    field.setDisplayValue(customer.getFax());
                    addCustomerField(field, mapping);
                    continue;
                case 15:
                    field.setDisplayValue(customer.getContactFirstName());
                    addCustomerField(field, mapping);
                    continue;
                case 16:
                    field.setDisplayValue(customer.getContactLastName());
                    addCustomerField(field, mapping);
                    continue;
                case 17:
                    field.setDisplayValue(customer.getContactPhone());
                    addCustomerField(field, mapping);
                    continue;
                case 18:
                    field.setDisplayValue(customer.getContactMobile());
                    addCustomerField(field, mapping);
                    continue;
                case 19:
                    field.setDisplayValue(customer.getContactEmail());
                    addCustomerField(field, mapping);
                    continue;
                case 20:
                    field.setDisplayValue(customer.getContactDesignation());
                    addCustomerField(field, mapping);
                    continue;
                case 21:
                    field.setDisplayValue(customer.getContactDepartment());
                    addCustomerField(field, mapping);
                    continue;
                case 22:
                    field.setDisplayValue(customer.getDescription());
                    addCustomerField(field, mapping);
                    continue;
                case 23:
                    if (customer.getTerritoryId() != null) {
                        name = territoryStore.getTerritoryName(customer.getTerritoryId());
                    }
                    field.setDisplayValue(name);
                    addCustomerField(field, mapping);
                    continue;
                case 24:
                    if (customer.getRegionId() != null) {
                        name = regionStore.getRegionName(customer.getRegionId());
                    }
                    field.setDisplayValue(name);
                    addCustomerField(field, mapping);
                    continue;
                case 26:
                    if (customer.getParentId() != null) {
                        name = customerStore.getCustomerDisplayName(customer.getParentId());
                    }
                    field.setDisplayValue(name);
                    addCustomerField(field, mapping);
                    continue;
                // Unhandled codes, including 25, add no field.
                default:
                    continue;
            }
        }
    }

    /**
     * Turns field specs into form fields, filling each from its stored value or, if none, from
     * defaults. It then adds one header field per form section in sort order. skipValidation
     * leaves validation rules unchecked.
     */
    @SuppressLint("UseSparseArrays")
    public ArrayList<FormField> buildFormFields(List<FieldSpec> specs, boolean skipValidation) {
        // The list is sized for the specs; the section headers added below may grow it.
        ArrayList<FormField> fields = new ArrayList<>(specs.size());
        boolean hasTypeMappings = customerTypeStore.hasFieldMappings(customerTypeId);
        // Section-header specs are skipped here, because headers come from formSectionStore in the
        // second loop.
        for (FieldSpec spec : specs) {
            // section headers are added separately below
            if (spec.getSectionHeader().intValue() == 1) {
                continue;
            }
            FormField field = new FormField();
            field.setId(spec.getId());
            field.setFieldSpecId(spec.getFieldSpecId());
            field.setFormId(formId);
            field.setType(spec.getType());
            field.setSubType(spec.getSubType());
            field.setMinLength(spec.getMinLength());
            field.setMaxLength(spec.getMaxLength());
            field.setIdentifier(spec.getIdentifier());
            field.setListId(spec.getListId());
            field.setMultiSelect(spec.getMultiSelect());
            field.setHint(spec.getHint());
            field.setPattern(spec.getPattern());
            field.setSectionId(spec.getSectionId());
            field.setLabel(spec.getLabel());
            field.setEditable(spec.getEditable());
            field.setWritable(spec.getWritable());
            field.setDecimalPlaces(spec.getDecimalPlaces());
            field.setMaxValue(spec.getMaxValue());
            field.setMinValue(spec.getMinValue());
            field.setTextColor(context.getResources().getColor(in.dorsanex.effortplus.R.color.black));
            field.setVisible(spec.getVisible());
            field.setUnique(spec.getUnique());
            field.setKey(spec.getKey());
            field.setHelpText(spec.getHelpText());
            field.setFormula(spec.getFormula());
            field.setPrintable(spec.getPrintable());
            field.setLocked(spec.getLocked());
            field.setSearchable(spec.getSearchable());
            field.setMinDate(spec.getMinDate());
            field.setMaxDate(spec.getMaxDate());
            field.setShowInSummary(spec.getShowInSummary());
            field.setDefaultValue(spec.getDefaultValue());
            field.setNestingLevel(0);
            field.setValidationMessage(spec.getValidationMessage());
            field.setUseDefault(spec.getUseDefault());
            field.setBarcode(spec.getBarcode());
            field.setAllowNegative(spec.getAllowNegative());
            field.setSectionHeader(spec.getSectionHeader());
            field.setEntityType(spec.getEntityType());
            field.setRowIndex(spec.getRowIndex());
            field.setColumnIndex(spec.getColumnIndex());
            // A field that is already hidden stays hidden. A visible field is hidden here only
            // when the customer type has no field mappings and the field is not accessible in
            // accessScopeId.
            if (restrictByAccess && accessCheckEnabled) {
                boolean accessible = fieldAccessStore.isFieldAccessible(field.getUniqueId(), accessScopeId);
                if (!field.isVisible()) {
                    field.setVisible(Boolean.FALSE);
                } else if (!hasTypeMappings && !accessible) {
                    field.setVisible(Boolean.FALSE);
                }
            }
            field.setOptions(fieldSpecStore.getOptions(spec.getId(), spec.getListId()));
            FieldValue value = fieldValueStore.getValue(formId, spec.getFieldSpecId());
            String displayValue = "";
            if (value != null) {
                if (fieldConditionsEnabled) {
                    field.setShowConditions(fieldConditionStore.getShowConditions(field.getFieldSpecId()));
                    field.setConditionsMet(fieldConditionStore.evaluateConditions(field));
                    field.setHideConditions(fieldConditionStore.getHideConditions(field.getFieldSpecId()));
                    if (field.hasConditionActions()) {
                        field.setConditionActions(fieldConditionStore.getConditionActions(field, 1));
                    }
                    if (field.hasTargetConditions()) {
                        field.setTargetConditions(fieldConditionStore.getTargetConditions(field.getFieldSpecId()));
                    }
                }
                // A stored null or empty value becomes "", so a field loaded from a stored value
                // never carries a null value.
                field.setValue(TextUtils.isEmpty(value.getValue()) ? "" : value.getValue());
                // Type 35 takes its display text from ListValueStore by catalog and item id, while
                // other types use the stored display value. Either way it falls back to "".
                if (field.getType().intValue() == 35) {
                    ListValueStore listValueStore = ListValueStore.getInstance(context);
                    if (!TextUtils.isEmpty(listValueStore.getDisplayValue(value.getCatalogId(), value.getItemId()))) {
                        displayValue = listValueStore.getDisplayValue(value.getCatalogId(), value.getItemId());
                    }
                    field.setDisplayValue(displayValue);
                } else {
                    if (!TextUtils.isEmpty(value.getDisplayValue())) {
                        displayValue = value.getDisplayValue();
                    }
                    field.setDisplayValue(displayValue);
                }
                field.setValueLabel(value.getValueLabel());
                List<ValidationRule> rules = field.getValidationRules();
                if (rules != null && !skipValidation) {
                    Iterator<ValidationRule> iterator = rules.iterator();
                    String error;
                    // stop at the first rule that reports an error
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        ValidationRule rule = iterator.next();
                        error = FormUtils.evaluateValidation(field, value.getDisplayValue(), rule, items, true, appContext);
                        field.setValidationError(error);
                    } while (error == null);
                }
            } else {
                // This applies only when the hosting intent's action is "fillforcustomers" and it
                // carries the customer extra. Then a type 7 field without a stored value gets that
                // local customer id and is made non-writable. The casts require the fragment's
                // context to be an Activity.
                if (field.getType().intValue() == 7 && "fillforcustomers".equals(((Activity) context).getIntent().getAction())
                        && ((Activity) context).getIntent().hasExtra("localCustomerIdForJob")) {
                    Long localCustomerId = ((Activity) context).getIntent().getLongExtra("localCustomerIdForJob", 0L);
                    if (localCustomerId != null) {
                        field.setValue(localCustomerId.toString());
                        field.setWritable(0);
                    }
                }
                // The assigned-employee field defaults to the current employee's remote id, and a
                // non-zero preselectedEmployeeId replaces it.
                if (field.getType().intValue() == 15
                        && FormUtils.matchesIdentifier(field.getIdentifier(), EffortProvider.SpecialFields.ASSIGNED_EMPLOYEE)) {
                    field.setValue("" + employeeStore.getRemoteEmployeeId(settingsStore.getValue("employeeId")));
                    long employeeId = preselectedEmployeeId;
                    if (employeeId != 0L) {
                        field.setValue(String.valueOf(employeeId));
                    }
                }
                // Field defaults and default rules apply only to new forms, and applyDefaultRule
                // runs after applyFieldDefault.
                if (fieldDefaults != null && hasFieldDefault(field) && newForm) {
                    applyFieldDefault(field);
                }
                if (defaultRules != null && newForm) {
                    applyDefaultRule(field);
                }
                // A literal default becomes the display value only for read-only or use-default
                // fields, and only when getReferencedKeys returns null for it.
                if (!TextUtils.isEmpty(field.getDefaultValue())
                        && (field.getReadOnly() != null && field.getReadOnly() || field.getUseDefault() != null && field.getUseDefault())
                        && getReferencedKeys(field.getDefaultValue()) == null) {
                    field.setDisplayValue(field.getDefaultValue());
                }
            }
            if (spec.getType().intValue() == 12 || spec.getType().intValue() == 22 || spec.getType().intValue() == 27
                    || spec.getType().intValue() == 13 || spec.getType().intValue() == 33) {
                // Media-type fields always end up with a FieldMedia. When none is stored, a blank
                // one bound to this form and spec is created.
                FieldMedia media = fieldMediaStore.getByField(field.getFieldSpecId(), field.getFormId());
                if (media == null) {
                    media = new FieldMedia();
                    media.setFormId(formId);
                    media.setFieldSpecId(spec.getFieldSpecId());
                }
                // A stored path whose file no longer exists is cleared, so the field is treated as
                // having no file. The toast is posted through uiHandler rather than shown
                // directly.
                if (!TextUtils.isEmpty(media.getPath())) {
                    File file = new File(media.getPath());
                    String message = "File is missing at path " + media.getPath() + " for " + field.getLabel();
                    if (!file.exists()) {
                        uiHandler.post(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FormFragment.this.context, message, Toast.LENGTH_LONG).show();
                            }
                        }));
                        media.setPath(null);
                    }
                }
                field.setMedia(media);
            }
            // These checks run after the stored-value and default handling above, so for a new
            // form they replace any display value set there. "now" on a type 11 field gives
            // 24-hour HH:mm, e.g. 14:05. The type 19 variant is skipped when the field already has
            // a timestamp.
            if (newForm && field.getType().intValue() == 3
                    && (Boolean.TRUE.equals(field.getUseDefault()) && "today".equalsIgnoreCase(field.getDefaultValue())
                    || Boolean.TRUE.equals(field.getReadOnly()) && "today".equalsIgnoreCase(field.getDefaultValue()))) {
                field.setDisplayValue(FormUtils.getTodayDate());
            } else if (newForm && field.getType().intValue() == 11
                    && (Boolean.TRUE.equals(field.getUseDefault()) && "now".equalsIgnoreCase(field.getDefaultValue())
                    || Boolean.TRUE.equals(field.getReadOnly()) && "now".equalsIgnoreCase(field.getDefaultValue()))) {
                Date now = new Date();
                field.setDisplayValue(new SimpleDateFormat("HH:mm").format(now));
            } else if (newForm && field.getType().intValue() == 19
                    && (Boolean.TRUE.equals(field.getUseDefault()) && "now".equalsIgnoreCase(field.getDefaultValue())
                    || Boolean.TRUE.equals(field.getReadOnly()) && "now".equalsIgnoreCase(field.getDefaultValue()))
                    && field.getTimestamp() == null) {
                field.setDisplayValue(DateUtils2.getCurrentDateTime());
            }
            if (fieldRulesEnabled) {
                field.setRules(fieldRuleStore.getRules(field, 1));
                if (field.hasRuleActions()) {
                    field.setRuleActions(fieldRuleStore.getRuleActions(field, 1));
                }
                field.setRuleTargets(fieldRuleStore.getRuleTargets(formSpecId, field.getFieldKey()));
            }
            if (fieldConditionsEnabled) {
                field.setShowConditions(fieldConditionStore.getShowConditions(field.getFieldSpecId()));
                field.setConditionsMet(fieldConditionStore.evaluateConditions(field));
                field.setHideConditions(fieldConditionStore.getHideConditions(field.getFieldSpecId()));
                if (field.hasConditionActions()) {
                    field.setConditionActions(fieldConditionStore.getConditionActions(field, 1));
                }
                if (field.hasTargetConditions()) {
                    field.setTargetConditions(fieldConditionStore.getTargetConditions(field.getFieldSpecId()));
                }
            }
            if (fieldFormulasEnabled) {
                field.setFormulas(fieldFormulaStore.getFormulas(field, 1));
                field.setFormulaTargets(fieldFormulaStore.getFormulaTargets(formSpecId, field.getFieldKey()));
            }
            if (fieldLimitsEnabled) {
                field.setLimits(fieldLimitStore.getLimits(field, 1));
                field.setLimitTargets(fieldLimitStore.getLimitTargets(formSpecId, field.getFieldKey()));
            }
            field.setExpanded(true);
            field.setInitialized(true);
            field.setDependents(fieldDependencyStore.getDependents(field, false));
            // With restrictSpecialField on, the field with the LOCKED_ON_CREATE identifier cannot
            // be edited while the form is new.
            if (restrictSpecialField && newForm && field.getIdentifier() != null
                    && field.getIdentifier().equals(EffortProvider.SpecialFields.LOCKED_ON_CREATE)) {
                field.setEditable(0);
            }
            // Only types 1, 3 and 14 with a tracked key are registered here. fieldsByKey must be
            // initialised whenever both flags are set, and a later spec with the same key replaces
            // the earlier entry.
            if (newForm && trackKeyedFields
                    && (spec.getType().intValue() == 1 || spec.getType().intValue() == 3 || spec.getType().intValue() == 14)
                    && keyedFieldStore.isKeyTracked(spec.getKey())) {
                fieldsByKey.put(spec.getKey(), field);
            }
            fields.add(field);
        }
        // Sections are placed one at a time in store order, so each later section is also compared
        // against the sections already inserted.
        for (FormSection section : formSectionStore.getSections(formSpecId)) {
            FormField field = new FormField();
            field.setCollapsed(Boolean.FALSE);
            field.setLabel(section.getLabel());
            field.setId(section.getId());
            field.setSectionHeader(1);
            field.setMinEntries(section.getMinEntries());
            field.setSectionSpecId(section.getSectionSpecId());
            field.setSectionEntries(new LinkedHashMap<>());
            if (fieldRulesEnabled) {
                field.setRules(fieldRuleStore.getRules(field, 3));
            }
            field.hasRuleActions();
            // The section must have at least one field spec, since get(0) throws
            // IndexOutOfBoundsException on an empty list. The header takes its section id from
            // that first field.
            field.setSectionId(((FieldSpec) fieldSpecStore.getSectionFields(formSpecId, section.getSectionSpecId()).get(0)).getSectionId());
            addSectionEntries(field);
            // insert the section before the first field that sorts after it
            int index = 0;
            // The section goes before the first field whose sort index is strictly greater, so on
            // a tie it goes after the existing entry. With sort indexes 1, 2, 5 and a section at
            // 3, the index stops at 2 and the section lands before 5. When nothing sorts after it,
            // the index becomes -1 and the section is appended.
            while (true) {
                if (index >= fields.size()) {
                    index = -1;
                    break;
                }
                if (fields.get(index).getSortIndex().intValue() > field.getSortIndex().intValue()) {
                    break;
                }
                index++;
            }
            if (index == -1) {
                fields.add(field);
            } else {
                fields.add(index, field);
            }
        }
        return fields;
    }
}
