package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ParseException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormRepository2;
import in.dorsanex.effortplus.y3.FormSpecRepository;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.ApprovalRecord2;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.AttributeValue;
import in.dorsanex.effortplus.model.CustomerTag;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormRecord2;
import in.dorsanex.effortplus.model.SectionField;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener,
        TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener,
        androidx.core.app.a_2.c_2 {

    FormRepository2 featureFlags;
    private FollowUpJob searchState;
    boolean autoSearch = true;
    private FormRepository workRepository;
    private FormSpecRepository formRepository;
    private AccessRepository attributeStore;
    InvitationDao formStateStore;
    private AlertStore choiceStore;
    private AttributeDao entityTypeFilter;
    private ArrayList<FormField> currentFields;
    private EntityLookup attachmentHelper;
    private ChoiceLookup dropdownStore;
    private CatalogLookup choiceMapper;
    private long localFormId;
    private boolean isEditable;
    private EnumLookup countryLookup;
    // Numeric values by field key, rebuilt by refreshFieldValues. Keys take the forms "id",
    // "id[record]", "id_attr" and "id_attr[record]".
    private HashMap<String, Double> fieldTotals = new HashMap<String, Double>();
    SaveTiming saveTiming;
    private long followUpWorkStatusId;

    public static String incompleteWorksLabel = "Get incomplete works";
    public static String actionableWorksLabel = "Get actionable works";

    public enum SaveTiming {
        AfterSaveButtonClick, BeforeSaveButtonClick
    }

    // Looks up a field by identifier, searching top-level fields and section records. A null
    // groupIdx is replaced by the first record key of the first section that has records. That
    // index is then reused for every later section.
    private FormField findFieldInGroup(String fieldName, Integer groupIdx) {

        for (FormField currField : currentFields) {

            if (currField instanceof SectionField) {
                SectionField sectionField = (SectionField) currField;
                LinkedHashMap<Integer, List<SectionField>> groupedFields = sectionField.getRecordFields();
                if (groupIdx == null && groupedFields.size() > 0) {
                    groupIdx = (Integer) groupedFields.keySet().toArray()[0];
                }
                List<SectionField> groupFields = null;

                if (groupIdx != null) {
                    groupFields = groupedFields.get(groupIdx);
                }

                if (groupFields != null) {
                    for (SectionField groupField : groupFields) {
                        if (TextUtils.equals(fieldName, groupField.getIdentifier())) {
                            return groupField;
                        }
                    }
                }
            } else {
                if (TextUtils.equals(fieldName, currField.getIdentifier())) {
                    return currField;
                }
            }
        }
        return null;
    }

    // Top-level fields are matched by name, ignoring case. The section lookup uses recordId and
    // recordIndex instead of a group index.
    private FormField findField(String fieldName, Long recordId, int recordIndex) {
        for (FormField formItem : currentFields) {
            if (formItem instanceof SectionField) {
                SectionField sectionField = (SectionField) formItem;
                if (sectionField != null) {
                    // the first section decides the result, even when nothing is found in it
                    return findSectionField(fieldName, recordId, recordIndex);
                }

            } else {
                if (formItem.getName() != null && formItem.getName().equalsIgnoreCase(fieldName))
                    return formItem;
            }
        }
        return null;
    }

    // Gives full width, wrapped height and the margins defined in dimension resources.
    private LinearLayout.LayoutParams createFieldLayoutParams() {
        LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_left);
        fieldLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_right);
        fieldLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_top);
        fieldLayoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.view_margin_bottom);
        return fieldLayoutParams;
    }

    // Pushes the stored value into the view first when isDraft is set, then always reads the view
    // back, so the view's content decides the field value. Each field type maps the displayed text
    // to the stored form in its own way.
    final void readFieldValue(FormField formItem, boolean isDraft) {
        View item = formItem.getView();
        if (item instanceof EditText) {
            try {
                EditText editText = (EditText) item;
                if (isDraft && formItem.getValue() != null) {
                    editText.setText(formItem.getValue());
                }
                // Type 16 text is normalized below. If that text is not a number, the
                // NumberFormatException is caught and the raw text set here is kept.
                formItem.setValue(AppUtils.getText(editText));
                if (formItem.getType() == 16 && !TextUtils.isEmpty(formItem.getValue())) {
                    formItem.setValue(formItem.getValue());
                    Double value = Double.parseDouble(formItem.getValue());
                    if (value != null) {
                        // Locale.US keeps '.' as the decimal separator whatever the device locale.
                        // With "##.00", "5" becomes "5.00", "1234.5" becomes "1234.50" and "0.5"
                        // becomes ".50", since the pattern needs no integer digit.
                        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                        decimalFormat.applyPattern("##.00");
                        formItem.setValue(decimalFormat.format(value));
                    } else {
                        formItem.setValue(null);
                    }
                }
            } catch (NumberFormatException exception) {

            }

        } else if (item instanceof Spinner) {
            Spinner spinner = (Spinner) item;
            if (isDraft && formItem.getValue() != null) {
                try {
                    // Only "Yes" and "No" are restored into a spinner from a draft. Any other
                    // stored value is cleared before the selection is read.
                    if (!"Yes".equals(formItem.getValue()) && !"No".equals(formItem.getValue())) {
                        formItem.setValue(null);
                    } else {
                        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(formItem.getValue());
                        spinner.setSelection(position);
                    }
                } catch (Exception e) {

                }
            }
            // A spinner with no selection gives the string "null" here, which none of the branches
            // below treat as a match.
            String selectedValue = String.valueOf(spinner.getSelectedItem());


            // Type 4 keeps "true" or "false" rather than the label shown. Anything other than
            // "Yes" or "No" becomes null.
            if (formItem.getType() == 4) {
                if ("Yes".equals(selectedValue)) {
                    formItem.setValue("true");
                } else if ("No".equals(selectedValue)) {
                    formItem.setValue("false");
                } else {
                    formItem.setValue(null);
                }
            } else if (formItem.getType() == 5) {
                Long selectedItemId = null;
                // Choice ids come from dropdownStore for fields inside a section and from
                // choiceMapper for all other fields. Both return null for an unknown label.
                if (formItem instanceof SectionField) {
                    selectedItemId = dropdownStore.getItemId(formItem.getChoiceListId(), selectedValue);
                } else {
                    selectedItemId = choiceMapper.getChoiceId(formItem.getChoiceListId(), selectedValue);
                }
                if (selectedItemId != null) {
                    formItem.setValue(selectedItemId + "");
                } else {
                    formItem.setValue(null);
                }
            } else if (formItem.getType() == 24) {
                Integer selectedItemId = countryLookup
                        .getIdByName(selectedValue);

                if (selectedItemId != null) {
                    formItem.setValue(selectedItemId + "");
                } else {
                    formItem.setValue(null);
                }
            } else if (formItem.getType() == 20) {
                // "Pick a country" is the placeholder entry and maps to null. Any other entry is
                // stored as its display text, not as an id.
                if (!selectedValue.equalsIgnoreCase("Pick a country")) {
                    formItem.setValue(selectedValue);
                } else {
                    formItem.setValue(null);
                }
            }
        } else if (formItem.getType() == 6) {
            if (item instanceof Button) {

                // The stored draft value is a list of ids, turned into names for the button text.
                // Example: "3, 7" has its spaces removed and becomes the names of choices 3 and 7
                // joined with ",".
                if (isDraft) {
                    String fieldValueStr = "";
                    // stored value is a comma-separated list of ids
                    if (!TextUtils.isEmpty(formItem.getValue()) && !TextUtils.isEmpty(formItem.getValue())) {
                        String fieldValue = formItem.getValue();
                        if (!TextUtils.isEmpty(fieldValue)) {
                            fieldValue = fieldValue.replace(" ", "");
                            if (!TextUtils.isEmpty(fieldValue)) {
                                String[] splitValueArray = fieldValue.split(",");
                                if (splitValueArray != null) {
                                    for (int index = 0; index < splitValueArray.length; index++) {
                                        splitValueArray[index] = splitValueArray[index].trim();
                                        if (formItem instanceof SectionField) {
                                            // Each entry must parse as a long. Non-numeric text
                                            // makes Long.parseLong throw out of this method.
                                            splitValueArray[index] = dropdownStore
                                                    .getItemName(Long.parseLong(splitValueArray[index]));
                                        } else {
                                            splitValueArray[index] = choiceMapper
                                                    .getChoiceName(Long.parseLong(splitValueArray[index]));
                                        }
                                    }
                                    String joinedString = TextUtils.join(",", splitValueArray);
                                    fieldValueStr = joinedString;
                                }
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(formItem.getValue())) {
                        ((Button) item).setText(fieldValueStr);
                    }
                }

                // The button text is then turned back into ids. Names with no matching choice are
                // dropped without notice, so "A,B" with only A known stores just A's id. Empty
                // text stores null.
                String checkedItemsString = ((Button) item).getText().toString();
                if (!TextUtils.isEmpty(checkedItemsString)) {
                    String[] splitValueArray = checkedItemsString.split(",");
                    ArrayList<String> checkedIds = new ArrayList<String>();
                    for (int index = 0; index < splitValueArray.length; index++) {
                        splitValueArray[index] = splitValueArray[index].trim();
                        if (formItem instanceof SectionField) {
                            Long checkedId = dropdownStore.getItemId(formItem.getChoiceListId(), splitValueArray[index]);
                            if (checkedId != null) {
                                checkedIds.add(checkedId + "");
                            }
                        } else {
                            Long checkedId = choiceMapper.getChoiceId(formItem.getChoiceListId(), splitValueArray[index]);
                            if (checkedId != null) {
                                checkedIds.add(checkedId + "");
                            }
                        }

                    }
                    String joinedString = TextUtils.join(",", checkedIds);
                    checkedItemsString = joinedString;
                } else {
                    checkedItemsString = null;
                }
                if (checkedItemsString != null)
                    formItem.setValue(checkedItemsString);
                else
                    formItem.setValue(null);
            }
        } else if (formItem.getType() == 18) {
            if (formItem.getView() != null) {
                try {
                    // The location text sits in a child view of the field's view, not in the view
                    // itself. Any failure while reading it is swallowed and leaves the value
                    // unchanged.
                    EditText editText = (EditText) formItem.getView().findViewById(R.id.pick_location_edittext);
                    if (isDraft && formItem.getValue() != null) {
                        editText.setText(formItem.getValue());
                    }
                    String value = AppUtils.getText(editText);
                    if (editText != null)
                        formItem.setValue(value);
                } catch (Exception exception) {

                }
            }
        }
    }

    // Rebuilds fieldTotals from scratch on every call and ends with resetState(). Hidden or
    // disabled fields and empty values leave no entry. firstRun is passed as isDraft, so stored
    // values overwrite the views only on the first run.
    final void refreshFieldValues(boolean firstRun) {
        fieldTotals.clear();
        for (FormField formItem : currentFields) {
            if (formItem instanceof SectionField) {
                SectionField sectionField = (SectionField) formItem;

                for (int recordNumber : sectionField.getRecordFields().keySet()) {
                    List<SectionField> recordItems = sectionField.getRecordFields()
                            .get(recordNumber);
                    for (SectionField recordItem : recordItems) {
                        readFieldValue(recordItem, firstRun);

                        if ((recordItem.getType() == 2
                                || recordItem.getType() == 16)
                                && !recordItem.isHidden()) {
                            // Fields inside a section are keyed by identifier plus record number.
                            // Identifier "qty" in record 2 becomes "qty[2]".
                            String currField = recordItem.getIdentifier() + "["
                                    + recordNumber + "]";
                            if (!TextUtils.isEmpty(recordItem.getValue()) && recordItem.isEnabled()) {
                                fieldTotals.put(
                                        currField,
                                        parseNumber(recordItem
                                                .getValue()));
                            } else {
                                fieldTotals.remove(currField);
                            }

                        }

                        // For an entity field (type 14), the primary attribute's value is stored
                        // under the field key. Every attribute of the entity type is also stored,
                        // under "identifier_attributeName[record]".
                        if (recordItem.getType() == 14 && !recordItem.isHidden()) {
                            if (recordItem.isEnabled() && recordItem.getReferenceId() != null) {
                                CustomerTag ct = attachmentHelper
                                        .getEntity(Long.parseLong(recordItem
                                                .getReferenceId()));
                                Attribute entTypeAttr = entityTypeFilter
                                        .getPrimaryAttribute(ct.getEntityTypeId());

                                if (entTypeAttr != null) {
                                    String currField = recordItem.getIdentifier() + "["
                                            + recordNumber + "]";
                                    AttributeValue customerValue = ContractStore.getInstance(
                                            getApplicationContext()).getAttributeValue(
                                            ct.getEntityId(),
                                            entTypeAttr.getAttributeId());
                                    // An attribute that is missing or has empty text removes its
                                    // key instead of storing a value.
                                    if (!recordItem.isEnabled()
                                            || (customerValue != null && TextUtils
                                            .isEmpty(customerValue.getValueText()))
                                            || customerValue == null) {
                                        fieldTotals.remove(currField);
                                    } else {
                                        fieldTotals.put(
                                                currField,
                                                parseNumber(customerValue
                                                        .getValueText()));
                                    }
                                }

                                List<Attribute> entTypeAttrList = entityTypeFilter
                                        .getAttributes(ct.getEntityTypeId());

                                if (entTypeAttrList != null) {

                                    for (Attribute entTypeAttr : entTypeAttrList) {
                                        String currField = recordItem.getIdentifier() + "_"
                                                + entTypeAttr.getAttributeName() + "["
                                                + recordNumber + "]";
                                        AttributeValue customerValue = ContractStore.getInstance(
                                                getApplicationContext()).getAttributeValue(
                                                ct.getEntityId(),
                                                entTypeAttr.getAttributeId());

                                        if (!recordItem.isEnabled()
                                                || (customerValue != null && TextUtils
                                                .isEmpty(customerValue.getValueText()))
                                                || customerValue == null) {
                                            fieldTotals.remove(currField);
                                        } else {
                                            fieldTotals.put(
                                                    currField,
                                                    parseNumber(customerValue
                                                            .getValueText()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                readFieldValue(formItem, firstRun);
                // A null hidden flag on a top-level field counts as visible.
                Boolean isHiddenObject = formItem.isHidden();

                boolean isHidden = true;

                if (isHiddenObject == null) {
                    isHidden = false;
                } else {
                    isHidden = isHiddenObject;
                }

                if ((formItem.getType() == 2
                        || formItem.getType() == 16)
                        && !isHidden) {
                    if (!TextUtils.isEmpty(formItem.getValue()) && formItem.isEnabled()) {
                        fieldTotals.put(formItem.getIdentifier(),
                                parseNumber(formItem.getValue()));
                    } else {
                        fieldTotals.remove(formItem.getIdentifier());
                    }

                }

                if (formItem.getType() == 14 && !isHidden) {
                    if (formItem.isEnabled() && formItem.getReferenceId() != null) {
                        CustomerTag ct = attachmentHelper
                                .getEntity(Long.parseLong(formItem.getReferenceId()));
                        Attribute entTypeAttr = entityTypeFilter.getPrimaryAttribute(ct
                                .getEntityTypeId());

                        if (entTypeAttr != null) {
                            AttributeValue customerValue = ContractStore.getInstance(
                                    getApplicationContext()).getAttributeValue(
                                    ct.getEntityId(), entTypeAttr.getAttributeId());

                            if (!formItem.isEnabled()
                                    || (customerValue != null && TextUtils
                                    .isEmpty(customerValue.getValueText()))
                                    || customerValue == null) {
                                fieldTotals.remove(formItem.getIdentifier());
                            } else {
                                fieldTotals.put(formItem.getIdentifier(),
                                        parseNumber(customerValue.getValueText()));
                            }
                        }

                        List<Attribute> entTypeAttrList = entityTypeFilter
                                .getAttributes(ct.getEntityTypeId());

                        if (entTypeAttrList != null) {

                            for (Attribute entTypeAttr : entTypeAttrList) {
                                // Top-level entity attributes use "identifier_attributeName" with
                                // no record suffix. Example: "cust_Balance".
                                String currField = formItem.getIdentifier() + "_"
                                        + entTypeAttr.getAttributeName();
                                AttributeValue customerValue = ContractStore.getInstance(
                                        getApplicationContext()).getAttributeValue(
                                        ct.getEntityId(),
                                        entTypeAttr.getAttributeId());

                                if (!formItem.isEnabled()
                                        || (customerValue != null && TextUtils
                                        .isEmpty(customerValue.getValueText()))
                                        || customerValue == null) {
                                    fieldTotals.remove(currField);
                                } else {
                                    fieldTotals.put(currField,
                                            parseNumber(customerValue.getValueText()));
                                }
                            }
                        }
                    }
                }
            }
        }
        resetState();
    }

    private void refreshVisibility() {

        FormRecord2 record = workRepository
                .getRecord(localFormId);

        // A null canEdit counts as not editable and takes the second branch.
        if (record != null && record.canEdit() != null && record.canEdit()) {
            showFormActions();
        } else {
            removeMissingFiles();
        }
    }

    // Validates and colors every top-level field and every field of every section record. Colors
    // are removed only when saveTiming is AfterSaveButtonClick.
    final void validateAllFields() {

        boolean shouldRemoveColor = saveTiming == SaveTiming.AfterSaveButtonClick;

        for (FormField formItem : currentFields) {
            if (formItem instanceof SectionField) {
                SectionField sectionField = (SectionField) formItem;
                for (int recordIndex : sectionField.getRecordFields().keySet()) {
                    List<SectionField> recordFields = sectionField
                            .getRecordFields().get(
                                    recordIndex);
                    for (SectionField recordField : recordFields) {
                        EffortApplication.DataValidity formItemValidity = EffortApplication.DataValidity.Invalid;
                        formItemValidity = validateField(recordField, false, shouldRemoveColor);
                        applyValidationColor(formItemValidity,
                                recordField);
                    }
                }
            } else {
                EffortApplication.DataValidity formItemValidity = EffortApplication.DataValidity.Invalid;
                formItemValidity = validateField(formItem, false, shouldRemoveColor);
                applyValidationColor(formItemValidity, formItem);
            }
        }
    }

    private void openWorkflowDetails() {

        Intent intent = new Intent(AdvancedWorkSearchActivity.this,
                WorkFlowDetailsActivity.class);

        // With no approval record for this form, nothing is launched.
        ApprovalRecord2 approvalRecord2 = featureFlags.getApprovalRecord(localFormId);
        if (approvalRecord2 == null)
            return;

        workRepository.getFormSpecId(localFormId);
        formRepository.getFormName(workRepository.getFormSpecId(localFormId));
        intent.putExtra("localFormId", localFormId);
        intent.putExtra("workflowName", formRepository.getFormName(workRepository.getFormSpecId(localFormId)));
        intent.putExtra("formIdentifier", "");
        // Stage number 2 with stage name "Review" gives "2(Review)".
        intent.putExtra("stageName", approvalRecord2.getStageNumber() + "(" + approvalRecord2.getStageName() + ")");
        startActivity(intent);
    }

    // Checks only types 2, 16 (number), 3 (date), 8 (email), 11 (time) and 19 (date-time). Every
    // other type is always accepted.
    private boolean isValidInput(FormField formItem, String inputValue) {
        switch (formItem.getType()) {
            case 2:
                return AppUtils.validateNumber(inputValue, formItem.isRequired()) != EffortApplication.DataValidity.Invalid;
            case 3:
                try {
                    // Only android.net.ParseException is caught here. Any other exception from
                    // parsing passes to the caller.
                    AppUtils.getDateFormat(this).format(AppUtils.parseDate(inputValue));
                } catch (ParseException e1) {
                    return false;
                }
                break;
            case 8:
                return AppUtils.validateEmail(inputValue, formItem.isRequired()) != EffortApplication.DataValidity.Invalid;
            case 11:
                try {
                    // Time input is read by fixed positions: characters 0–1 are the hour and 3–4
                    // the minute. "09:30" gives hour 9 and minute 30. Input shorter than five
                    // characters throws StringIndexOutOfBoundsException, which is not caught.
                    int hour = Integer.parseInt(inputValue.substring(0, 2));
                    int minute = Integer.parseInt(inputValue.substring(3, 5));

                    AppUtils.getTimeFormat(this).format(AppUtils.getTime(hour, minute));
                } catch (ParseException e1) {
                    return false;
                }
                break;
            case 16:
                return AppUtils.validateNumber(inputValue, formItem.isRequired()) != EffortApplication.DataValidity.Invalid;
            case 19:
                try {
                    AppUtils.getDateTimeFormat(this).format(DateUtils2.parseDateTime(inputValue));
                } catch (ParseException e) {
                    return false;
                }
                break;
        }

        return true;
    }

    // Recomputes all field values and totals on each text change. firstRun is false, so stored
    // values do not overwrite what the user is typing.
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            // Skipped while a camera capture is pending.
            if (!cameraCaptureRequested) {
                refreshFieldValues(false);
            }

        }
    }

    // True when the value is at or below at least one milestone. With milestones ["10", "50"], 30
    // gives true (30 <= 50) and 60 gives false. A null or empty list, or a null value, gives
    // false. Every milestone checked must parse as a long, or NumberFormatException is thrown.
    public static boolean isWithinAnyLimit(List<String> milestonesList, Long value) {
        if (milestonesList != null && milestonesList.size() > 0 && value != null) {
            int noOfMilestoneItems = milestonesList.size();
            for (int i = 0; i < noOfMilestoneItems; i++) {
                if (value <= Long.parseLong(milestonesList.get(i))) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    // Makes a read-only field value tappable by type. Customer, entity, employee and form
    // references become underlined blue links. Email, phone and web values get auto-links. An
    // empty reference id leaves the field untouched.
    public static void bindClickableField(final Context context, FormField formField, TextView messageLabel,
                                          TextView messageTextView) {
        switch (formField.getType()) {
            case 7:
                if (!TextUtils.isEmpty(formField.getReferenceId())) {
                    final long customerId = Long.parseLong(formField
                            .getReferenceId());
                    // The customer link is added only if the current user may view that customer.
                    // Otherwise the text is set to black and no listener is added.
                    if (AppUtils.canViewCustomer(PreferenceStore.getInstance(context.getApplicationContext()),
                            CustomerRepository.getInstance(context.getApplicationContext()), customerId)) {
                        // link blue
                        messageTextView.setTextColor(0xFF0000EE);
                        int flags = messageTextView.getPaintFlags();
                        // OR-ing in the underline flag keeps any paint flags already set.
                        flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                        messageTextView.setPaintFlags(flags);
                        View.OnClickListener customerViewClickListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppUtils.logAction("actionClick", "viewCustomer", "From advanced form search",
                                        getClass().getSimpleName());
                                Intent intent = new Intent(context,
                                        CustomerActivity.class);
                                intent.putExtra("_id", customerId);
                                context.startActivity(intent);

                            }
                        };

                        messageTextView.setOnClickListener(customerViewClickListener);
                        // The label and the value both open the customer, so either can be tapped.
                        messageLabel.setOnClickListener(customerViewClickListener);
                        // Leaves the switch so the black color below is not applied to a linked
                        // customer.
                        break;
                    }
                    messageTextView.setTextColor(Color.BLACK);
                }
                break;
            case 8:
                messageTextView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                break;
            case 9:
                messageTextView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                break;
            case 10:
                messageTextView.setAutoLinkMask(Linkify.WEB_URLS);
                break;
            case 14:
                if (!TextUtils.isEmpty(formField.getReferenceId())) {
                    final long entityId = Long.parseLong(formField
                            .getReferenceId());
                    messageTextView.setTextColor(0xFF0000EE);
                    int flags = messageTextView.getPaintFlags();
                    flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                    messageTextView.setPaintFlags(flags);
                    View.OnClickListener employeeViewClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils.logAction("actionClick", "entityView", "From advanced form search",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context,
                                    EntityActivity.class);
                            intent.putExtra("_id", entityId);
                            context.startActivity(intent);

                        }
                    };

                    messageTextView.setOnClickListener(employeeViewClickListener);
                    messageLabel.setOnClickListener(employeeViewClickListener);
                }
                break;
            case 15:
                if (!TextUtils.isEmpty(formField.getReferenceId())) {
                    final long empId = Long.parseLong(formField
                            .getReferenceId());
                    messageTextView.setTextColor(0xFF0000EE);
                    int flags = messageTextView.getPaintFlags();
                    flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                    messageTextView.setPaintFlags(flags);
                    View.OnClickListener employeeViewClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils.logAction("actionClick", "viewEmployee", "From advanced form search",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context,
                                    EmployeeActivity.class);
                            intent.putExtra("_id", empId);
                            context.startActivity(intent);

                        }
                    };

                    messageTextView.setOnClickListener(employeeViewClickListener);
                    messageLabel.setOnClickListener(employeeViewClickListener);
                }
                break;
            case 17: {
                // Type 17 reads the entity id from the value view's tag, not from the reference
                // id. The tag must be set, because toString() is called on it. Only the value view
                // gets the listener, not the label.
                if (!TextUtils.isEmpty(messageTextView.getTag().toString())) {
                    final long id = Long
                            .parseLong(messageTextView.getTag().toString());
                    messageTextView.setTextColor(0xFF0000EE);
                    int flags = messageTextView.getPaintFlags();
                    flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                    messageTextView.setPaintFlags(flags);
                    messageTextView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils.logAction("actionClick", "entityView", "From advanced form search",
                                    getClass().getSimpleName());
                            Intent intent = new Intent(context, EntityActivity.class);
                            intent.putExtra("_id", id);
                            context.startActivity(intent);

                        }
                    });
                }
            }
            break;
            // Type 25 opens this same activity for the referenced form.
            case 25:
                if (!TextUtils.isEmpty(formField.getReferenceId())) {
                    final long formId = Long.parseLong(formField
                            .getReferenceId());
                    messageTextView.setTextColor(0xFF0000EE);
                    int flags = messageTextView.getPaintFlags();
                    flags = flags | Paint.UNDERLINE_TEXT_FLAG;
                    messageTextView.setPaintFlags(flags);
                    View.OnClickListener formViewClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppUtils.logAction("actionClick", "viewform", "From advanced form search",
                                    getClass().getSimpleName());
                            // The form spec id is looked up when the link is tapped, not when it
                            // is bound.
                            FormRepository formSpecRepository = FormRepository
                                    .getInstance(context);

                            long formSpecId = formSpecRepository
                                    .getFormSpecId(formId);

                            Intent intent = new Intent(context,
                                    AdvancedWorkSearchActivity.class);
                            intent.putExtra("_id", formId);
                            intent.putExtra("form_spec_id", formSpecId);
                            context.startActivity(intent);
                        }
                    };
                    messageTextView.setOnClickListener(formViewClickListener);
                    messageLabel.setOnClickListener(formViewClickListener);
                }
                break;
        }
    }
}
