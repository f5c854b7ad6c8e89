package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.AlarmStore;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AlertStore2;
import in.dorsanex.effortplus.db.AlertStore4;
import in.dorsanex.effortplus.y3.AttachmentManager;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.y3.AttachmentStore5;
import in.dorsanex.effortplus.y3.AttachmentStore6;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.ConfigStore;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomEntityStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.DbHelper;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FormFilterDao;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormStore;
import in.dorsanex.effortplus.db.FormStore2;
import in.dorsanex.effortplus.y3.FormValidator2;
import in.dorsanex.effortplus.y3.GroupStore;
import in.dorsanex.effortplus.y3.PermissionChecker;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.db.SyncStore;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.model.Attachment;
import in.dorsanex.effortplus.model.ChildRef;
import in.dorsanex.effortplus.model.CustomEntityValue;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FilterResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.FormValue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Fragment that builds a form's fields from their specs and shows their stored values. It also
 * handles picker results, attachment downloads and image compression.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {

    TextView labelViewUnused;
    private TextView labelView;
    android.widget.LinearLayout.LayoutParams itemLayoutParams;
    LinearLayout.LayoutParams rowLayoutParams;
    Handler uiHandler;
    private TerritoryRepository fieldStyle;
    private FormRepository recordStore;
    DateTimeFormatter calculationEngine;
    private ConfigStore configStore;
    CustomerRepository apiStore;
    private CatalogLookup entityLookup;
    private EntityLookup categoryStore;
    EnumLookup enumLookup;
    private AlarmStore alarmStore;
    private FormStore formStore;
    private CustomEntityDao customEntityDao;
    private FormValidator2 entityStore;
    private ActionSpecDao formFieldRepo;
    private DbHelper dataStore2;
    private ActionRecordRepository dataStore;
    private GroupStore groupStore;
    private PreferenceReader contactStoreRef;
    private FormFilterDao accountStore;
    private ChoiceLookup choiceLookup;
    private FormStore2 definitionStore;
    private ContractStore contractStore;
    private AttachmentStore3 linkStore;
    private AlertStore2 alertStore2;
    private SyncStore syncStore;
    private AlertStore alertStore;
    private AlertStore4 configOptionsRepo;
    private PermissionChecker permissionChecker;
    private AttachmentStore5 attachmentStore;
    private AttachmentManager fieldNameMap;
    private AttachmentStore6 attachmentStore3;
    private PreferenceStore settings;

    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat dateFormat;
    private Long formTemplateId;
    private Long currentWorkId;
    private String formLabel;
    private long formId;
    private long fileId;
    private long entityId;
    private long lastLookupId;
    private Long lastId;
    private long createdTime;
    private boolean captureRequested;
    private String mediaPath;
    private boolean forceRefresh;
    private boolean canEdit;
    private boolean fromCustomEntity;
    private int defaultMode = 2;
    boolean isRefreshing;
    CustomEntityStore entityTypeDao;
    /**
     * Keyed by field key and filled by updateSelectionButton.
     */
    HashMap<String, FilterResult> cachedFilteringResults;

    Context context;
    private boolean editMode;
    private boolean restrictedAccessEnabled;
    private boolean customerSummaryViewEnabled = false;
    private int selectedIndex = -1;
    private Button actionButton;
    private FormField activeField;
    View rootView;
    /**
     * Index 0 is the prompt shown when nothing is chosen.
     */
    private String[] yesNoOptions = {"Pick Yes or No", "Yes", "No"};
    int columnCounter = 0;
    /**
     * Keyed by attachment local id. DownloadReceiver acts only on ids found here.
     */
    private HashMap<Long, FieldValue> pendingDownloads = new HashMap<>();
    private DownloadReceiver downloadReceiver;

    ArrayList<FormSection> sections;
    AlertDialog dialog;
    private ArrayList<FormField> currentFields;
    private ArrayList<FormField> deleteQueue;
    private ArrayList<FormField> expandedItems;
    private ArrayList<FormField> collapsedItems;
    ArrayList<Attachment> attachments;
    FormField selectedItem;
    private boolean dirty;
    boolean accountFieldsEnabled;
    boolean contactFieldsEnabled;
    boolean linkFieldsEnabled;
    private boolean fieldNamesEnabled;

    /**
     * Builds a section header label. For a row, the label takes an equal share of the row width
     * and is added only to its own inner layout. Otherwise it becomes a tappable collapse header.
     */
    public TextView buildLabelView(final Context context, final FormField field, final LinearLayout last, boolean isRequired, boolean forRow) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBackgroundColor(context.getResources().getColor(R.color.light_grey));
        LinearLayout.LayoutParams params;
        if (forRow) {
            params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        } else {
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.leftMargin = (int) context.getResources().getDimensionPixelSize(R.dimen.label_margin_left);
        params.rightMargin = (int) context.getResources().getDimensionPixelSize(R.dimen.label_margin_right);
        params.topMargin = (int) context.getResources().getDimensionPixelSize(R.dimen.label_margin_top);
        params.bottomMargin = (int) context.getResources().getDimensionPixelSize(R.dimen.label_margin_bottom);
        TextView label = new TextView(context);
        if (forRow) {
            label.setGravity(Gravity.CENTER);
        }
        label.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        String labelName = alarmStore.getSectionLabel(field.getSectionId());
        label.setText(labelName + (isRequired ? "*" : ""));
        FormField firstChild = null;

        if (!forRow) {
            List<FormField> repetitiveItems = (List<FormField>) field.getSectionFields().get(field.getSectionId());
            int labelAssigned = 0;
            for (int i = 0; i < repetitiveItems.size(); ++i) {
                if (repetitiveItems.get(i).getDisplayValue() != null || repetitiveItems.get(i).getValue() != null) {
                    if (labelAssigned == 0) {
                        firstChild = repetitiveItems.get(i);
                    }
                    labelAssigned++;
                }
            }
            boolean collapsableRepetitive = false;
            for (int i = 0; i < repetitiveItems.size(); ++i) {
                // Only the first filled collapsible field gets its header shown, and the loop
                // stops there.
                if ((repetitiveItems.get(i).getDisplayValue() != null || repetitiveItems.get(i).getValue() != null) && repetitiveItems.get(i).isCollapsible()) {
                    repetitiveItems.get(i).setHeaderVisible(true);
                    collapsableRepetitive = true;
                    break;
                }
            }
            // The header is attached only when at least one field has a value and one filled field
            // is collapsible. Otherwise the label is returned without being added to any view.
            if (labelAssigned > 0 && collapsableRepetitive) {
                linearLayout.addView(label, itemLayoutParams);
                if (!forRow) {
                    // get(0) is reached only when labelAssigned is above zero, so the list is not
                    // empty here. The icon follows the first field's expanded state, whichever
                    // field that is.
                    label.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            repetitiveItems.get(0).isExpanded() ? R.drawable.ic_navigation_collapse_inverse : R.drawable.ic_navigation_expand_inverse, 0);
                }
                linearLayout.setLayoutParams(createViewLayoutParamsTopMargin());
                label.setTag(firstChild);
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list is fetched again at click time because loading a section puts a
                        // new list into the map. The list captured when the header was built may
                        // no longer be the one shown.
                        List<FormField> repetitiveItems = (List<FormField>) field.getSectionFields().get(field.getSectionId());
                        for (int i = 0; i < repetitiveItems.size(); ++i) {
                            // Each field flips its own flag, so fields that were out of step
                            // before the toggle stay out of step after it.
                            repetitiveItems.get(i).setExpanded(!repetitiveItems.get(i).isExpanded());
                        }
                        last.removeAllViews();
                        reloadForm(RefreshSource.FromExpandCollapseIndividual);
                    }
                });
                last.addView(linearLayout);
            }
            return label;
        } else {
            linearLayout.addView(label, params);
            return label;
        }
    }

    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only download broadcasts received while editing are handled, and the action match
            // ignores case.
            if (intent.getAction().equalsIgnoreCase("download") && editMode) {
                if (intent.hasExtra("localId")) {
                    Long contentId = intent.getLongExtra("localId", 0);
                    // Ids not registered in pendingDownloads are ignored, so broadcasts for other
                    // attachments change nothing here.
                    FieldValue content = pendingDownloads.get(contentId);
                    if (content == null) {
                        return;
                    }
                    FieldValue d = attachmentStore3.getByLocalId(contentId);
                    // The in-memory value takes the stored record's local path and remote id
                    // before the form is refreshed to show them.
                    content.setLocalPath(d.getLocalPath());
                    content.setRemoteId(d.getRemoteId());
                    refreshForm(true, false, RefreshSource.FromNormal);
                }
            }
        }
    }

    // Shrinks the image to the field's size limit (in kB), then refreshes the form.
    private class CompressImageTask extends AsyncTask<Void, Void, Void> {
        String path;
        Integer maximumSize;
        FormField field;

        CompressImageTask(String path, FormField field) {
            this.path = path;
            this.field = field;
            // A limit is set only when compression is on and the size limit is positive; otherwise
            // doInBackground leaves the file alone. For example, 500 kB gives 512000 bytes.
            if (field.isCompressionEnabled() != null && field.isCompressionEnabled() && field.getMaxSizeKb() != null && field.getMaxSizeKb() > 0) {
                this.maximumSize = field.getMaxSizeKb() * 1024;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (maximumSize != null && maximumSize > 0) {
                AppUtils.compressImage(context, path, maximumSize);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            FieldValue content = field.getAttachment();
            // The size is read again from disk because compression may have rewritten the file.
            content.setFileSize(new File(content.getLocalPath()).length());
            content.setProcessingPath(null);
            // A field with neither an input view nor a container has no widgets yet, so it takes
            // the other refresh mode.
            if(field != null && field.getInputView() == null && field.getContainerView() == null) {
                refreshForm(false, true, RefreshSource.FromNormal);
            } else {
                refreshForm(true, false, RefreshSource.FromNormal);
            }
        }

    }

    /**
     * Rebuilds the field list for one section from its specs and stored values. The new list
     * replaces the one held for that section in the shared map.
     */
    public void loadFieldValues(final FormField field) {
        final List<FormField> fields = new ArrayList<>();
        List<FieldSpec> definitions = dataStore.getSectionFieldSpecs(entityId, field.getSectionId());
        // Group membership is read once per section and used by the visibility rule below.
        boolean group = groupStore.isGroupMember(this.lastId);
        // With no specs, the section keeps its previous field list.
        if (definitions == null) {
            return;
        }
        for (final FieldSpec definition : definitions) {
            final FormField item = new FormField();

            item.setFormSpecId(definition.getFormSpecId());
            item.setFieldSpecId(definition.getFieldSpecId());
            item.setFormId(formId);
            item.setType(definition.getType());
            item.setDisplayType(definition.getDisplayType());
            item.setRequired(definition.getRequired());
            item.setDescription(definition.getDescription());
            item.setHint(definition.getHint());
            item.setGroupKey(definition.getGroupKey());
            item.setLabel(definition.getLabel());
            item.setDisplayOrder(definition.getDisplayOrder());
            item.setMinValue(definition.getMinValue());
            item.setMaxValue(definition.getMaxValue());
            item.setMinLength(definition.getMinLength());
            item.setMaxLength(definition.getMaxLength());
            item.setValidationPattern(definition.getValidationPattern());
            item.setValidationMessage(definition.getValidationMessage());
            item.setDecimalPlaces(definition.getDecimalPlaces());
            item.setDefaultExpression(definition.getDefaultExpression());
            item.setUnique(definition.getUnique());
            item.setTextColor(n1().getColor(R.color.black));
            item.setSearchable(definition.getSearchable());
            item.setScanEnabled(definition.getScanEnabled());
            item.setMultiline(definition.getMultiline());
            item.setAllowGallery(definition.getAllowGallery());
            item.setImageQuality(definition.getImageQuality());
            item.setImageMaxSize(definition.getImageMaxSize());
            item.setFormula(definition.getFormula());
            item.setFormulaFields(definition.getFormulaFields());
            item.setLookupSource(definition.getLookupSource());
            item.setLookupFilter(definition.getLookupFilter());
            item.setIdentifier(definition.getIdentifier());
            item.setInstanceIndex(0);
            item.setExpanded(false);
            item.setMinDate(definition.getMinDate());
            item.setMaxDate(definition.getMaxDate());
            item.setCurrency(definition.getCurrency());
            item.setUnit(definition.getUnit());
            item.setAllowDecimals(definition.getAllowDecimals());
            item.setExternalKey(definition.getExternalKey());
            item.setInputMask(definition.getInputMask());
            item.setVisible(definition.getVisible());
            item.setAlignment(definition.getAlignment());

            // hide fields the user is not allowed to see
            if (restrictedAccessEnabled && customerSummaryViewEnabled) {
                // Fields that are not user accessible are always hidden. Other fields are hidden
                // only when the user is outside the group and the permission key is not allowed
                // for lastLookupId.
                boolean isEnabled = configStore.isAllowed(item.getPermissionKey(), this.lastLookupId);
                if (!item.isUserAccessible()) {
                    item.setVisible(false);
                } else if (group == false && isEnabled == false) {
                    item.setVisible(false);
                }
            }

            item.setEntryCount(dataStore.getEntryCount(definition.getFormSpecId(), definition.getGroupKey()));

            FormValue value = formFieldRepo.getFormValue(formId, definition.getFieldSpecId());
            if (value != null) {
                if (fieldNamesEnabled) {
                    item.setLinkedFieldNames(fieldNameMap.getFieldNames(item.getFieldSpecId()));
                    item.setFieldMapping(fieldNameMap.getMapping(item));
                    item.setMappedKeys(fieldNameMap.getKeys(item.getFieldSpecId()));
                    if (item.hasMappedValues()) {
                        item.setMappedValues(fieldNameMap.getValues(item, 1));
                    }
                    if (item.hasMappedDefaults()) {
                        item.setMappedDefaults(fieldNameMap.getDefaults(item.getFieldSpecId()));
                    }
                }
                // Blank stored values become empty strings, not null. A field with a saved row
                // therefore counts as filled wherever value or display value is tested against
                // null, as in the section header logic.
                item.setValue(TextUtils.isEmpty(value.getValue()) ? "" : value.getValue());
                item.setDisplayValue(TextUtils.isEmpty(value.getDisplayValue()) ? "" : value.getDisplayValue());
                item.setValueId(value.getId());
                List<ChildRef> childRefList = item.getChildRefs();
                if (childRefList != null) {
                    // The first child reference that yields a message wins. If every reference
                    // yields null, the message ends up null.
                    for (ChildRef childRef : childRefList) {
                        String result = AppUtils.evaluateChildRef(item, value.getDisplayValue(), childRef, currentFields, false, context);
                        item.setChildRefMessage(result);
                        if (result != null) {
                            break;
                        }
                    }
                }
            } else if (editMode && item.getType() == 3 && (item.isAutoFill() || item.isReadOnly())) {
                if ("today".equalsIgnoreCase(item.getDefaultExpression())) {
                    item.setDisplayValue(AppUtils.getTodayDate());
                }
            } else if (editMode && item.getType() == 11 && (item.isAutoFill() || item.isReadOnly())) {
                if ("now".equalsIgnoreCase(item.getDefaultExpression())) {
                    Date date = getTimeOfDay();
                    // This is a 24-hour format, so 2:05 pm is shown as 14:05.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    String timeString = formatter.format(date);
                    item.setDisplayValue(timeString);
                }
            } else if (editMode && item.getType() == 19 && (item.isAutoFill() || item.isReadOnly())) {
                if ("now".equalsIgnoreCase(item.getDefaultExpression())) {
                    item.setDisplayValue(DateUtils2.getCurrentDateTime());
                }
            }

            // A read-only or auto-fill field whose default expression yields no variables shows
            // the expression itself as its text. This step runs after the stored value is applied,
            // so it replaces a stored display value too.
            if (!TextUtils.isEmpty(item.getDefaultExpression()) && ((item.isReadOnly() != null && item.isReadOnly()) || (item.isAutoFill() != null && item.isAutoFill()))) {
                Set<String> variables = parseVariables(item.getDefaultExpression());
                if (variables == null) {
                    item.setDisplayValue(item.getDefaultExpression());
                }
            }

            if (definition.getType() == 12 || definition.getType() == 22 ||
                    definition.getType() == 27 || definition.getType() == 13 ||
                    definition.getType() == 33) {
                // Attachment-type fields always receive an attachment object. When none is stored,
                // a fresh one bound to this form and spec is used, so later code can read it
                // without a null check, as the compress task does.
                FieldValue content = attachmentStore3.getAttachment(item.getFieldSpecId(), item.getInstanceKey());
                if (content == null) {
                    content = new FieldValue();
                    content.setFormId(formId);
                    content.setFieldSpecId(definition.getFieldSpecId());
                }
                if (!TextUtils.isEmpty(content.getLocalPath())) {
                    File f = new File(content.getLocalPath());
                    String message = "File is missing at path " + content.getLocalPath() + " for " + item.getLabel();
                    if (!f.exists()) {
                        // post runs the wrapper's run method on the handler's thread. The Thread
                        // object is never started, so no extra thread is created and the toast is
                        // shown from the handler.
                        uiHandler.post(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }));
                        // The path is cleared after the warning, so the field is treated as having
                        // no local file.
                        content.setLocalPath(null);
                    }
                }
                item.setAttachment(content);
            }

            if (contactFieldsEnabled) {
                item.setContacts(contactStoreRef.getContacts(item, 1));
                if (item.hasContactDetails()) {
                    item.setContactDetails(contactStoreRef.getContactDetails(item, 1));
                }
                item.setContactKeys(contactStoreRef.getContactKeys(entityId, item.getFieldKey()));
            }
            if (contactFieldsEnabled) {
                item.setContacts(contactStoreRef.getContacts(item, 1));
                if (item.hasContactDetails()) {
                    item.setContactDetails(contactStoreRef.getContactDetails(item, 1));
                }
                item.setContactKeys(contactStoreRef.getContactKeys(entityId, item.getFieldKey()));
            }
            if (fieldNamesEnabled) {
                item.setLinkedFieldNames(fieldNameMap.getFieldNames(item.getFieldSpecId()));
                item.setFieldMapping(fieldNameMap.getMapping(item));
                item.setMappedKeys(fieldNameMap.getKeys(item.getFieldSpecId()));
                if (item.hasMappedValues()) {
                    item.setMappedValues(fieldNameMap.getValues(item, 1));
                }
                if (item.hasMappedDefaults()) {
                    item.setMappedDefaults(fieldNameMap.getDefaults(item.getFieldSpecId()));
                }
            }
            if (linkFieldsEnabled) {
                item.setLinks(linkStore.getLinks(item, 1));
                item.setLinkKeys(linkStore.getLinkKeys(entityId, item.getFieldKey()));
            }
            if (accountFieldsEnabled) {
                item.setAccounts(accountStore.getAccounts(item, 1));
                item.setAccountKeys(accountStore.getAccountKeys(entityId, item.getFieldKey()));
            }
            item.setRendered(true);
            item.setHeaderVisible(true);
            // Validation runs last so it sees the value, default and attachment set above.
            item.setValidationResult(entityStore.validate(item, false));
            item.setStartAlert(alertStore2.getAlert(definition.getStartAlertId()));
            item.setEndAlert(alertStore2.getAlert(definition.getEndAlertId()));

            fields.add(item);
        }

        // Views still holding the previous list for this section must fetch it again from the map.
        field.getSectionFields().put(field.getSectionId(), fields);
    }

    /**
     * Fills in resolved text for each custom entity value that names a source field. Lookup-type
     * sources hold a numeric id in their value, and a non-numeric value throws
     * NumberFormatException from parseLong. An empty value, or a source field that cannot be
     * found, leaves the resolved value null. Values without a source key are left untouched.
     */
    protected ArrayList<CustomEntityValue> resolveDisplayValues(final FormField field, final int order, final Integer subOrder) {
        collectValues();
        ArrayList<CustomEntityValue> typeField = dataStore2.getCustomEntityValues(this.entityId, field.getFieldSpecId(), order);
        if (typeField != null) {
            for (CustomEntityValue item : typeField) {
                if (!TextUtils.isEmpty(item.getSourceFieldKey())) {
                    FormField controlField = findFieldByKey(item.getSourceFieldKey());
                    String resolvedValue = null;
                    if (controlField != null) {
                        switch (controlField.getType()) {
                            case 3:
                            case 4:
                                resolvedValue = controlField.getDisplayValue();
                                break;
                            case 7: {
                                resolvedValue = !TextUtils.isEmpty(controlField.getValue()) ? "" + apiStore.getCustomerName(Long.parseLong(controlField.getValue())) : resolvedValue;
                                break;
                            }
                            case 11:
                                resolvedValue = controlField.getDisplayValue();
                                break;
                            case 25: {
                                FieldSpec controlField1 = dataStore.getFieldSpec(item.getFieldSpecId());
                                FieldSpec derivedField = ActionRecordRepository.getInstance(context).findFieldSpec(item.getLinkedSpecId());
                                FieldSpec derivedField1 = AlertStore.getInstance(context).findFieldSpec(item.getLinkedSpecId());
                                // The form name is used only when the value is non-empty, this
                                // spec is type 25, and a linked spec from either store is type 25.
                                // Otherwise the field's formatted value is used.
                                resolvedValue = !TextUtils.isEmpty(controlField.getValue()) && controlField1.getType() == 25 &&
                                        (derivedField != null && derivedField.getType() == 25 ||
                                                derivedField1 != null && derivedField1.getType() == 25) ? "" + recordStore.getFormName(Long.valueOf(Long.parseLong(controlField.getValue()))) : formatValue(controlField);
                                break;
                            }
                            case 15: {
                                resolvedValue = !TextUtils.isEmpty(controlField.getValue()) ? "" + calculationEngine.getDisplayName(Long.parseLong(controlField.getValue())) : resolvedValue;
                                break;
                            }
                            case 14: {
                                resolvedValue = !TextUtils.isEmpty(controlField.getValue()) ? "" + categoryStore.getEntityName(Long.parseLong(controlField.getValue())) : resolvedValue;
                                break;
                            }
                            case 32: {
                                resolvedValue = !TextUtils.isEmpty(controlField.getValue()) ? "" + customEntityDao.getTitle(Long.parseLong(controlField.getValue())) : resolvedValue;
                                break;
                            }
                            default:
                                resolvedValue = formatValue(controlField);
                        }
                    }
                    item.setResolvedValue(resolvedValue);
                }
            }
        }
        return typeField;
    }

    /**
     * Refreshes a selection button's value, text and enabled state. Only parentFieldType 1 builds
     * an option list. For any other type the list stays empty, so the current value is kept
     * unchanged.
     */
    void updateSelectionButton(final FormField item, final int mode, String selectedValue, int parentFieldType, int selectedOption) {

        Button actionButton = (Button) item.getInputView();

        if (!item.isSelectable()) {
            item.setValue(null);
            item.setDisplayValue(null);
            selectedValue = "";
        } else {
            List<String> options = new ArrayList<>();
            if (parentFieldType == 1) {
                String selectedCategory = categoryStore.getSelectedFilter((ArrayList) getFieldOptions(item, 1), "", Long.parseLong(item.getCategoryTypeId()));
                FilterResult filterResult = cachedFilteringResults.get(item.getFieldKey());
                // The cached result is dropped when the current value fails the isAnyAtLeast check
                // against its option ids. It is rebuilt when the selected filter key differs from
                // the cached one, ignoring case.
                if (!TextUtils.isEmpty(item.getValue()) && filterResult != null && !isAnyAtLeast(filterResult.getOptionIds(), Long.parseLong(item.getValue()))) {
                    filterResult = null;
                }
                if (filterResult == null || filterResult != null && selectedCategory != null && !selectedCategory.equalsIgnoreCase(filterResult.getFilterKey())) {
                    filterResult = categoryStore.getFilterResult(selectedCategory, Long.parseLong(item.getCategoryTypeId()));
                }
                // Results are cached per field key, so later calls reuse them while the filter key
                // stays the same.
                filterResult.setFieldKey(item.getFieldKey());
                cachedFilteringResults.put(item.getFieldKey(), filterResult);
                options = filterResult.getOptionIds();
            }

            // a single option is picked automatically, a value no longer offered is cleared
            if (options != null && options.size() <= 1) {
                // Protected fields keep their value even when only one option is offered.
                if (options != null && options.size() == 1 && !isProtectedItem(item)) {
                    item.setValue(options.get(0));
                    selectedValue = formatValue(item);
                }
            } else if (AppUtils.indexOfValue(options, item.getValue()) == -1) {
                item.setValue(null);
                item.setDisplayValue(null);
                selectedValue = "";
            }
        }

        // An empty selection shows a prompt built from the field label.
        if (TextUtils.isEmpty(selectedValue)) {
            actionButton.setText("Pick " + item.getLabel());
        } else {
            actionButton.setText(selectedValue);
        }

        // A null read-only flag counts as editable, and null editable or access flags count as
        // allowed. Mode 2 always disables the button.
        if ((item.isReadOnly() == null ? true : !item.isReadOnly()) &&
                (item.getEditableFlag() == null || item.getEditableFlag() != 0) &&
                !isProtectedItem(item) && mode != 2 &&
                (item.getAccessFlag() == null || item.getAccessFlag() != 0)) {
            actionButton.setEnabled(true);
        } else {
            actionButton.setEnabled(false);
        }

        int textColor = item.getTextColor();
        actionButton.setTextColor(textColor);
    }

    /**
     * Each call saves the form for the current user and returns the result.
     */
    @Override
    public Long getSelectedId() {
        return saveFormForCurrentUser(false, false);
    }
}
