package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import in.dorsanex.effortplus.y3.AccessChecker;
import in.dorsanex.effortplus.db.AttachmentStore3;
import in.dorsanex.effortplus.y3.CatalogLookup;
import in.dorsanex.effortplus.y3.ChoiceLookup;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FileAnswerDb;
import in.dorsanex.effortplus.db.JobCacheStore;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SectionField;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that writes values into form fields and their views, reads the views back into the
 * fields, and gathers the results into extraParams. The numeric field types pick the formatting,
 * the view update and the lookup used for each field.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, androidx.core.app.a_2.c_2 {
    private ChoiceLookup choiceLookup;
    private ArrayList<FormField> currentFields;
    Context context;
    CustomerRepository apiStore;
    private EnumLookup enumLookup;
    private TerritoryRepository fieldStyle;
    private CatalogLookup entityLookup;
    private EntityLookup categoryStore;
    private CustomEntityDao customEntityDao;
    Context appContext;
    private Long parentId;
    private AttachmentStore3 attachmentStore3;
    private JobCacheStore cacheStore;
    DateTimeFormatter calculationEngine;
    private AccessChecker accessChecker;
    /**
     * Starts at -1, meaning no item is selected. It is passed unchanged to the list renderers.
     */
    private int selectedIndex = -1;
    /**
     * Keyed by field key. Values are mostly Strings, but type 11 fields are stored as a parsed
     * double.
     */
    private HashMap<String, Object> extraParams = new HashMap<>();
    private boolean isRefreshing;

    /**
     * Stores a value into the field model first and then updates the field's view to match. A
     * non-numeric value for types 26, 11 or 2 throws NumberFormatException from the Double
     * parsing.
     */
    private void applyValue(Object value, FormField field) {
        String src = "";
        if (field.getType() == 26) {
            src = value == null ? null : value.toString();
            src = AppUtils.formatDouble(src == null ? null : Double.valueOf(src));
            field.setValue(TextUtils.isEmpty(src) ? "" : src);
        } else if (field.getType() == 2 || field.getType() == 16) {
            if (field.getType() == 2) {
                if (value != null) {
                    // The long cast truncates toward zero. With no decimal digits configured,
                    // "12.9" becomes "12" and "-3.7" becomes "-3".
                    long longValue = (long) Double.parseDouble(value.toString());
                    src = field.getDecimalDigits() > 0 ? AppUtils.formatDecimal(field, field.getDecimalDigits(), value.toString()) : longValue + "";
                } else {
                    src = "";
                }
            } else if (field.getType() == 16) {
                src = (value == null ? "" : (field.getDecimalDigits() > 0 ? AppUtils.formatDecimal(field, field.getDecimalDigits(), value.toString()) : value.toString()));
            }
            field.setValue(src);
        } else if (field.getType() == 14 || field.getType() == 7 || field.getType() == 32
                || field.getType() == 15 || field.getType() == 17 || field.getType() == 30) {
            // These types keep the incoming value as a reference value, not as the plain value.
            field.setReferenceValue(value == null ? "" : value.toString());
        } else if (field.getType() == 3 || field.getType() == 11 || field.getType() == 19) {
            // A "now" or "today" default, in any letter case, wins: the incoming value is dropped
            // and the field keeps what it has.
            if ("now".equalsIgnoreCase(field.getDefaultValue()) || "today".equalsIgnoreCase(field.getDefaultValue())) {
                // ignore value
            } else {
                if (field.getType() == 11) {
                   src = AppUtils.formatDouble(value == null ? null : Double.valueOf(value.toString()));
                    field.setValue(TextUtils.isEmpty(src) ? "" : src);
                } else {
                    field.setValue(value == null ? "" : value.toString());
                }
            }
        } else {
            String textValue = value == null ? "" : value.toString();
            field.setValue(textValue);
        }
        final View view = field.getView();
        if (view instanceof EditText) {
            final EditText editText = (EditText) field.getView();
            if (editText != null) {
                String previousInput = editText.getText().toString();
                if (field.getType() == 26 || field.getType() == 11) {
                    String editTextValue = AppUtils.formatDouble(value == null ? null : Double.valueOf(value.toString()));
                    // The text is rewritten only when it differs from what is shown, so an
                    // unchanged value leaves the text and cursor alone. A null result clears the
                    // box.
                    if (editTextValue != null && !editTextValue.equals(previousInput)) {
                        editText.setText(editTextValue);
                    } else if (editTextValue == null) {
                        editText.setText(null);
                    }
                } else if (field.getType() == 2 || field.getType() == 16) {
                    String editTextValue = "";
                    if (field.getType() == 2) {
                        if (value != null) {
                            long longValue = (long) Double.parseDouble(value.toString());
                            editTextValue = field.getDecimalDigits() > 0 ? AppUtils.formatDecimal(field, field.getDecimalDigits(), value.toString()) : "" + longValue;
                        }
                    } else if (field.getType() == 16) {
                        int decimalDigits = field.getDecimalDigits();
                        if (value != null) {
                            editTextValue = AppUtils.formatDecimal(field, decimalDigits, value.toString());
                        }
                    }
                    if (editTextValue != null && !editTextValue.equals(previousInput)) {
                        editText.setText(editTextValue);
                    } else if (editTextValue == null) {
                        editText.setText(null);
                    }
                } else if (value != null && !value.toString().equals(previousInput)) {
                    editText.setText(value.toString());
                } else if (value == null) {
                    editText.setText(null);
                }
                editText.bringToFront();
            } else {
                field.setView(null);
            }
        } else if (view instanceof Button) {
            // Buttons show a name looked up from the stored id. Long.parseLong throws if the
            // reference id is not numeric. Only type 15 shows a fallback label when the id is
            // empty; the other types leave the button text untouched.
            if (field.getType() == 15) {
                if (!TextUtils.isEmpty(field.getReferenceId())) {
                    String name = calculationEngine.getEmployeeName(Long.parseLong(field.getReferenceId()));
                    ((Button) view).setText(name);
                } else {
                    ((Button) view).setText(getPickEmployeeLabel());
                }
            } else if (field.getType() == 14) {
                if (!TextUtils.isEmpty(field.getReferenceId())) {
                    String name = categoryStore.getCategoryName(Long.parseLong(field.getReferenceId()));
                    ((Button) view).setText(name);
                }
            } else if (field.getType() == 7) {
                if (!TextUtils.isEmpty(field.getReferenceId())) {
                    String customerName = apiStore.getCustomerName(Long.parseLong(field.getReferenceId()));
                    ((Button) view).setText(customerName);
                }
            } else if (field.getType() == 32) {
                if (!TextUtils.isEmpty(field.getReferenceId())) {
                    String entityName = customEntityDao.getEntityName(Long.parseLong(field.getReferenceId()));
                    ((Button) view).setText(entityName);
                }
            } else if (field.getType() == 24) {
                // For types 24 and 31 the id is held in the value itself, not in the reference id.
                if (!TextUtils.isEmpty(field.getValue())) {
                    String entityName = enumLookup.getLabel(Integer.parseInt(field.getValue()));
                    ((Button) view).setText(entityName);
                }
            } else if (field.getType() == 31) {
                if (!TextUtils.isEmpty(field.getValue())) {
                    String territoryName = fieldStyle.getTerritoryName(Long.parseLong(field.getValue()));
                    ((Button) view).setText(territoryName);
                }
            } else if ((field.getType() == 3 || field.getType() == 11) && !TextUtils.isEmpty(field.getValue())) {
                ((Button) view).setText(field.getValue());
            }
        } else if (view instanceof LinearLayout) {
            // Composite views are rebuilt in place at the field's own position from the formatted
            // value.
            if (field.getType() == 19) {
                String yMd = formatValue(field);
                bindDateTimeFields(field, field.getPosition(), yMd);
            } else if (field.getType() == 17) {
                String yMd = formatValue(field);
                showValueList(field, field.getPosition(), yMd, 1, selectedIndex);
            } else if (field.getType() == 30) {
                String yMd = formatValue(field);
                renderListValues(field, field.getPosition(), yMd, 1, selectedIndex);
            } else if (field.getType() == 18) {
                updateLocationField(field, field.getPosition(), field.getValue(), true);
            }
        } else if (view instanceof Spinner) {
            if (field.getType() == 24) {
                String yMd = formatValue(field);
                bindCustomerTypeSpinner(field, field.getPosition(), yMd, 1, true);
            } else if (field.getType() == 31) {
                String yMd = formatValue(field);
                bindTerritorySpinner(field, field.getPosition(), yMd, 1, true);
            } else if (field.getType() == 20) {
                String yMd = formatValue(field);
                bindCountrySpinner(field, field.getPosition(), yMd, 1, true);
            } else if (field.getType() == 4) {
                String yMd = formatValue(field);
                setupChoiceField(field, field.getPosition(), yMd, true);
            }
        }

    }

    // Checks whether a field of the current form or a stored item refers to the given key
    private boolean isReferenced(String referenceKey) {
        // Only fields of these types with a non-null reference count as referring to the key.
        for (FormField field : currentFields) {
            if (field.getType() != null &&
                    (field.getType() == 12
                            || field.getType() == 22
                            || field.getType() == 27
                            || field.getType() == 13
                            || field.getType() == 33
                          )) {
                if (field.getReference() != null && TextUtils.equals(referenceKey, field.getReference().getFieldKey())) {
                    return true;
                }
            }
        }

        // The stores are checked only when no current field matched, and the first hit returns.
        if (cacheStore.isReferenced(referenceKey)) {
            return true;
        }

        if (attachmentStore3.isReferenced(referenceKey)) {
            return true;
        }
        return false;
    }


    private void pickDocument(final int code) {
        // Runs before the chooser is launched. The result comes back to onActivityResult with the
        // given request code.
        AppUtils.prepareFilePick(context.getApplicationContext());
        String mimeTypes[] = new String[]{
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                "application/vnd.ms-excel",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                "text/plain",
                ".ppa",
                ".pps",
                "application/pdf",
                "application/zip",
                "application/vnd.oasis.opendocument.spreadsheet",
                "application/vnd.oasis.opendocument.presentation"
        };

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // From KitKat on, one wildcard type plus EXTRA_MIME_TYPES allows several types. Older
        // builds get a single "|"-joined string instead.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            String mimeTypesStr = "";
            for (String mimeType : mimeTypes) {
                mimeTypesStr += mimeType + "|";
            }
            // Drops the trailing separator, so "a|b|" becomes "a|b". The array is never empty, so
            // the substring cannot go negative.
            intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
        }
        startActivityForResult(Intent.createChooser(intent, "Pick document from"), code);
    }



    /**
     * Reads a field's view back into the field. The instanceof checks for EditText and Spinner
     * come first, so the type 6, 30 and 18 branches below only run for views that are neither.
     */
    final void readFieldValue(FormField field) {
        View inputView = field.getView();
        if (inputView instanceof EditText){
            // A NumberFormatException anywhere in this block is swallowed. The field then keeps
            // whatever value was set before the throw.
            try {
                EditText editText = (EditText) inputView;
                field.setValue(AppUtils.getText(editText));

                if (((field.getType() == 16) || (field.getType() == 2)) && !TextUtils.isEmpty(field.getValue())) {


                if(field.getValue() != null && !TextUtils.isEmpty(field.getValue())) {
                    if (!TextUtils.isEmpty(AppUtils.getText(editText))) {
                        // Keeps only digits and dots, so "1,234.50" becomes "1234.50". Signs and
                        // currency prefixes are dropped as well.
                        field.setValue(AppUtils.getText(editText).replaceAll("[^0-9.]",""));
                    } else {
                        field.setValue(field.getValue());
                    }
                    int decimalNumber = field.getDecimalDigits();
                    String str = AppUtils.formatDecimal(field, decimalNumber, field.getValue());

                    FileAnswerDb fileAnswerDb = new FileAnswerDb(appContext);
                    boolean allow_truncate_values = fileAnswerDb.isTruncateEnabled(field.getFieldId());
                    boolean override_setting = (field.getType() == 16);
                    // The prefixed, grouped display is used only for type 16 fields whose
                    // truncation setting is on.
                    boolean is_trucate = override_setting & allow_truncate_values;
                    if (is_trucate) {

                        // From here the field value keeps the formatDecimal result. Only the text
                        // box gets the prefix, the locale grouping and the padding.
                        String StartingString = fileAnswerDb.getPrefix(field.getFieldId());
                        field.setValue(str);
                        Double unitDouble = null;
                        try {
                            unitDouble = Double.parseDouble(field.getValue());
                        } catch (NumberFormatException e) {
                            // left null when the value is not a number
                        }
                        if (unitDouble == null) {
                            // For a non-numeric value the field keeps str and the text box is left
                            // as typed.
                            return;
                        }
                        // Counts the digits after the dot in Double.toString. For 12.5 the text is
                        // "12.5", the dot sits at index 2, and the length is 4, giving 1.
                        String unitString = Double.toString(Math.abs(unitDouble));
                        int decimalLength = unitString.indexOf('.');
                        int decimalSymbolCount = unitString.length() - decimalLength - 1;
                        // Uses the default locale. In an English locale 1234.5 formats as
                        // "1,234.5", while 12.0 formats as "12" with no dot.
                        String dec_value = NumberFormat.getInstance().format(unitDouble);
                        String EndingString = "";
                        boolean isNumber = dec_value.contains(".");

                        if (isNumber) {
                            // Pads up to the configured digits. With 2 digits, 12.5 has 1 digit,
                            // so getZeroPadding(1) is appended. A whole number gets "." plus
                            // padding for all the digits instead.
                            int remaindingDigit = decimalNumber - decimalSymbolCount;
                            if (remaindingDigit > 0) {
                                EndingString = fileAnswerDb.getZeroPadding(remaindingDigit);
                            }
                        } else {
                            EndingString = "." + fileAnswerDb.getZeroPadding(decimalNumber);
                        }
                        editText.setText(StartingString + dec_value + EndingString);
                    } else {
                        field.setValue(str);
                        editText.setText(str);
                    }
                }
                else{
                    field.setValue(null);
                }
            }
            }
            catch(NumberFormatException nfe){
            }
        }
        else if (inputView instanceof Spinner){
            Spinner spinner = (Spinner) inputView;
            // With nothing selected, String.valueOf yields "null", which none of the lookups below
            // should match.
            String label = String.valueOf(spinner.getSelectedItem());

            if (field.getType()==4){

                // The labels are matched exactly and with case. Any other label, including an
                // unselected spinner, stores null.
                if ("Yes".equals(label)) {
                    field.setValue("true");
                } else if ("No".equals(label)) {
                    field.setValue("false");
                } else {
                    field.setValue(null);
                }
            }
            else if (field.getType()==24){
                // Each label is mapped back to its id. An unknown label stores null.
                Integer enuvalue = enumLookup.getValue(label);
                if (enuvalue != null) {
                    field.setValue(""+enuvalue);
                } else {
                    field.setValue(null);
                }
            }
            else if (field.getType()==31){
                Long territoryId = fieldStyle.getTerritoryId(label);
                if (territoryId != null) {
                    field.setValue(""+territoryId);
                } else {
                    field.setValue(null);
                }
            }
            else if (field.getType()==5){
                Long unitId = entityLookup.getOptionId(field.getFieldId(), label);
                if (unitId != null) {
                    field.setValue(""+unitId);
                } else {
                    field.setValue(null);
                }
            }
            else if (field.getType()==20){
                // The placeholder label, in any letter case, stores null rather than being sent as
                // a country.
                if (!"Pick a country".equalsIgnoreCase(label)) {
                    field.setValue(label);
                } else {
                    field.setValue(null);
                }
            }


        }
        else if (field.getType()==6){
            if (inputView instanceof Button) {
                Button button = (Button) inputView;
                String str = ((Button) button).getText().toString();
                String ids = null;
                if (!TextUtils.isEmpty(str)) {
                    // The button shows comma-separated option labels. Each is trimmed and mapped
                    // to its id, and unknown labels are dropped. If none match, the value becomes
                    // "" rather than null; empty button text stores null.
                    String[] options = str.split(",");
                    List<String> idList = new ArrayList<String>();

                    for(int index = 0; index < options.length; index++) {
                        options[index] = options[index].trim();
                        Long unitId = entityLookup.getOptionId(field.getFieldId(), options[index]);
                        if(unitId != null) {
                            idList.add(""+unitId);
                        }
                    }

                    ids = TextUtils.join(",", idList);
                }

                if (ids != null) {
                    field.setValue(ids);
                } else {
                    field.setValue(null);
                }
            }
        }
        else if (field.getType()==30){
            if (inputView instanceof Button) {
                Button button = (Button) inputView;
                String str = ((Button) button).getText().toString();
                String ids = null;
                if (!TextUtils.isEmpty(str)) {
                    String[] options = str.split(",");
                    List<String> idList = new ArrayList<String>();

                    for(int index = 0; index < options.length; index++) {
                        options[index] = options[index].trim();
                        Long unitId = entityLookup.getOptionId(field.getFieldId(), options[index]);
                        if(unitId != null) {
                            idList.add(""+unitId);
                        }
                    }

                    ids = TextUtils.join(",", idList);
                }

                if (ids != null) {
                    field.setValue(ids);
                } else {
                    field.setValue(null);
                }
            }
        }
        else if(field.getType()==18){
            if(field.getView() != null) {
                try {
                    // The location text lives in a child EditText. Any failure here leaves the
                    // field value unchanged.
                    EditText pickLocationButton = (EditText) field.getView().findViewById(R.id.pick_location_edittext);
                    if (pickLocationButton != null) {

                        field.setValue(AppUtils.getText(pickLocationButton));
                    }
                } catch(Exception ex) {

                }
            }
        }
        else if (inputView instanceof RadioGroup){
            RadioGroup radioGroup = (RadioGroup) inputView;
            if (field.getType()==4){

                // Relies on the Yes and No buttons having ids 1 and 2. Any other checked id,
                // including -1 for none, stores null.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case 1: {
                        field.setValue("true");
                        break;
                    }
                    case 2: {
                        field.setValue("false");
                        break;
                    }
                    default: {
                        field.setValue(null);
                        break;
                    }
                }
            }

            else if (field.getType()==5){
                int selectedId = radioGroup.getCheckedRadioButtonId();
                // With nothing checked, the field value is left as it was.
                if (selectedId != -1) {
                    // Uses the checked id as a child index, so each button's id must equal its
                    // position in the group. The tag holds the option label.
                    String label = (String) radioGroup.getChildAt(selectedId).getTag();
                    Long unitId = null;
                    // Section fields resolve their options through choiceLookup, and all other
                    // fields through entityLookup.
                    if (field instanceof SectionField) {
                        unitId = choiceLookup.getOptionId(field.getFieldId(),label);
                    }
                    else {
                        unitId = entityLookup.getOptionId(field.getFieldId(),label);
                    }
                    if (unitId != null) {
                        field.setValue(""+unitId);
                    } else {
                        field.setValue(null);
                    }
                }
            }
        }
    }

    // Collects the current field values into extraParams
    final void collectValues() {
        // Cleared first so that keys from an earlier pass cannot survive. Removal of keys for
        // emptied fields below depends on this.
        extraParams.clear();
        for (FormField field : currentFields) {
            if (field instanceof SectionField) {
                continue;
            }
            if(field.getGroupType() == 1) {
                // The sub-field map must hold a list under the field's sub-field key; a missing
                // entry throws in the loop.
                List<FormField> fieldsList = (List<FormField>) (List) field.getSubFields().get(field.getSubFieldKey());
                for (final FormField subFormField : fieldsList) {
                    // Values are read before the include check, so excluded sub-fields still get
                    // their model refreshed.
                    readFieldValue(subFormField);

                    if ((subFormField.getInclude() != null && !subFormField.getInclude()) ) { // excluded field
                        continue;
                    }
                    // A null read-only flag counts as editable.
                    boolean readOnly = (subFormField.isReadOnly() == null) ? false : subFormField.isReadOnly();

                    // The generic string put comes first. A type-specific branch below may then
                    // overwrite the same key; for type 11, "12.50" is replaced by the double 12.5.
                    if (isInputType(subFormField) && !readOnly) {
                        if (!TextUtils.isEmpty(subFormField.getValue()) && subFormField.isVisible()) {
                            extraParams.put(subFormField.getKey(), subFormField.getValue());
                        } else {
                            extraParams.remove(subFormField.getKey());
                        }
                    }

                    if ((subFormField.getType() == 11) && !readOnly && subFormField.isVisible()) {
                        if (!TextUtils.isEmpty(subFormField.getValue()) && subFormField.isVisible()) {
                            double value = AppUtils.parseDouble(subFormField.getValue());
                            extraParams.put(subFormField.getKey(), value);
                        } else {
                            extraParams.remove(subFormField.getKey());
                        }
                    } else if ((subFormField.getType() == 14) && !readOnly && subFormField.isVisible()) {
                        // Inside a group, category values are told whether a positive parent id
                        // exists. At top level this is always false.
                        if (null != parentId && parentId > 0) {
                            FieldValueHandler.putCategoryValue(-1, subFormField, extraParams, context,true);
                        } else {
                            FieldValueHandler.putCategoryValue(-1, subFormField, extraParams, context,false);
                        }
                    } else if ((subFormField.getType() == 17) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putListValue(-1, subFormField, extraParams, context);
                    } else if ((subFormField.getType() == 30) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putListValue(-1, subFormField, extraParams, context);
                    } else if ((subFormField.getType() == 24) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putCustomerTypeValue(-1, subFormField, extraParams, context);
                    } else if ((subFormField.getType() == 31) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putTerritoryValue(-1, subFormField, extraParams, context);
                    } else if ((subFormField.getType() == 7) && !readOnly && subFormField.isVisible()) {
                        System.currentTimeMillis();
                        FieldValueHandler.putCustomerValue(subFormField, -1, extraParams, context);
                    } else if ((subFormField.getType() == 32) && !readOnly && subFormField.isVisible()) {
                        System.currentTimeMillis();
                        FieldValueHandler.putCustomEntityValue(subFormField, -1, extraParams, context);
                    } else if ((subFormField.getType() == 15) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putEmployeeValue(subFormField, -1, extraParams, context);
                    } else if ((subFormField.getType() == 25) && !readOnly && subFormField.isVisible()) {
                        FieldValueHandler.putDynamicLocationValue(-1, subFormField, extraParams, context);
                    }
                    else if (subFormField.getType() != 13 && subFormField.getType() != 12 && subFormField.getType() != 22 && subFormField.getType() != 27 && subFormField.getType() != 5 && subFormField.getType() != 6 &&
                            subFormField.getType() != 25) {
                        if (!TextUtils.isEmpty(subFormField.getValue()) && subFormField.isVisible()) {
                            extraParams.put(subFormField.getKey(), subFormField.getValue());
                        } else {
                            extraParams.remove(subFormField.getKey());
                        }
                    }
                }
            }
            else {
                readFieldValue(field);

                // The template reset runs before the include check, so excluded fields can still
                // trigger it. It runs for read-only fields, or for refreshable fields while a
                // refresh is in progress.
                if (field.getDefaultValue() != null && field.getDefaultValue().contains("E1009")) {
                    boolean isRefresh = (field.isReadOnly() == null) ? false : field.isReadOnly();
                    if(isRefresh || (field.isRefreshable() != null && field.isRefreshable() && isRefreshing)) {
                        FieldValueHandler.resetTemplateFields(currentFields, field, -1, extraParams, context);
                    }
                }

                if  ((field.getInclude() != null && !field.getInclude()) ) { // excluded field
                    continue;
                }
                boolean readOnly = (field.isReadOnly() == null) ? false : field.isReadOnly();

                if (isInputType(field) && !readOnly) {
                    if (!TextUtils.isEmpty(field.getValue()) && field.isVisible()) {
                        extraParams.put(field.getKey(), field.getValue());
                    } else {
                        extraParams.remove(field.getKey());
                    }
                }

                if ((field.getType() == 11) && !readOnly && field.isVisible()) {
                    if (!TextUtils.isEmpty(field.getValue()) && field.isVisible()) {
                        double value = AppUtils.parseDouble(field.getValue());
                        extraParams.put(field.getKey(), value);
                    } else {
                        extraParams.remove(field.getKey());
                    }
                } else if ((field.getType() == 14) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putCategoryValue(-1, field, extraParams, context,false);
                } else if ((field.getType() == 17) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putListValue(-1, field, extraParams, context);
                } else if ((field.getType() == 30) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putMultiListValue(-1, field, extraParams, context);
                } else if ((field.getType() == 24) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putCustomerTypeValue(-1, field, extraParams, context);
                } else if ((field.getType() == 31) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putTerritoryValue(-1, field, extraParams, context);
                } else if ((field.getType() == 7) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putCustomerValue(field, -1, extraParams, context);
                } else if ((field.getType() == 32) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putCustomEntityValue(field, -1, extraParams, context);
                } else if ((field.getType() == 15) && !readOnly && field.isVisible()) {
                    FieldValueHandler.putEmployeeValue(field, -1, extraParams, context);
                }
                else if (field.getType() != 13 && field.getType() != 12 && field.getType() != 22 && field.getType() != 27 && field.getType() != 5 && field.getType() != 6 &&
                        field.getType() != 25) {
                    if (!TextUtils.isEmpty(field.getValue()) && field.isVisible()) {
                        extraParams.put(field.getKey(), field.getValue());
                    } else {
                        extraParams.remove(field.getKey());
                    }
                }
            }
        }
        // Runs only after every field has been read and extraParams is complete.
        evaluateFields();
    }




}
