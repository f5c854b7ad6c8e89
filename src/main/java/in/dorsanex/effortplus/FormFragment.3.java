package in.dorsanex.effortplus;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.x3.JobActions;
import in.dorsanex.effortplus.y3.AccessChecker;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.db.AttendanceRecord1Repository;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.CustomEntityDao;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.EnumLookup;
import in.dorsanex.effortplus.y3.FileAnswerDb;
import in.dorsanex.effortplus.y3.FormValidator2;
import in.dorsanex.effortplus.y3.TerritoryRepository;
import in.dorsanex.effortplus.expression.EvalVisitor;
import in.dorsanex.effortplus.expression.ExpressionLexer;
import in.dorsanex.effortplus.expression.ExpressionParser;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.SectionField;
import in.dorsanex.effortplus.model.ValidationRule;
import in.dorsanex.effortplus.provider.EffortProvider;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * Hosts a dynamic form. It builds input rows, launches pickers, recomputes formula fields into
 * their values and views, checks numeric and date validation rules, and trims dependent list
 * selections.
 */
public class FormFragment extends Fragment implements View.OnFocusChangeListener, JobActions,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    AlertDialog dialog;
    private ArrayList<FormField> currentFields;
    private HashMap<String, Object> extraParams = new HashMap<>();
    LinearLayout.LayoutParams rowLayoutParams;
    Context context;
    private String mediaPath;
    DateTimeFormatter calculationEngine;
    CustomerRepository apiStore;
    private EntityLookup categoryStore;
    private TerritoryRepository fieldStyle;
    private EnumLookup enumLookup;
    private AccessChecker accessChecker;
    private CustomEntityDao customEntityDao;
    private ContractStore contractStore;
    private long recordId;

    Context appContext;

    /**
     * Each button's id is its index in keyValues, and its tag holds the same text. The checked id
     * is therefore an index into keyValues. Ids 0..n-1 repeat across groups, so they are unique
     * only within one RadioGroup.
     */
    private void addRadioGroup(Context appContext, FormField formField, LinearLayout rootViewGroup,
                               String[] keyValues) {

        LinearLayout parentLayout = new LinearLayout(appContext);
        parentLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout verticalLayout = new LinearLayout(appContext);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);

        RadioGroup radioGroup = new RadioGroup(appContext);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        for (int x = 0; x < keyValues.length; x++) {
            RadioButton radioButton = new RadioButton(appContext);
            radioButton.setId(x);
            radioButton.setText(keyValues[x]);
            radioButton.setTag(keyValues[x]);
            radioGroup.addView(radioButton, rowLayoutParams);
        }
        verticalLayout.addView(radioGroup);
        parentLayout.addView(verticalLayout, rowLayoutParams);

        rootViewGroup.addView(parentLayout, createLayoutParamsWeighted());
        formField.setRadioGroup(radioGroup);

        setRadioGroupListener(radioGroup, formField);
    }

    /**
     * mediaPath is replaced on every pick, so only one pending pick result can find its path. The
     * parent directory is created up front because newImagePath may point into a folder that does
     * not exist yet.
     */
    private void pickImage(int fileSelectCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        AppUtils.prepareStorage(context.getApplicationContext());
        mediaPath = AppUtils.newImagePath(context);
        File picturesDir = new File(mediaPath);
        File picturesSubDir = new File(picturesDir.getParent());
        if (!picturesSubDir.exists()) {
            picturesSubDir.mkdirs();
        }

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Pick image from"), fileSelectCode);
    }

    /**
     * Request code 20 identifies the contact result, and 9 the permission request. Without the
     * permission this call only asks for it and does not open the picker.
     */
    private void pickContact() {
        if (AppUtils.hasPermissions(EffortProvider.CONTACTS_PERMISSIONS, appContext)) {
            Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, 20);
        } else {
            requestPermissions(EffortProvider.CONTACTS_PERMISSIONS, 9);
        }
    }

    private void pickSignatureImage(int fileSelectCode) {
        AppUtils.prepareStorage(context.getApplicationContext());
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // This overwrites any earlier pending mediaPath with the signature path.
        mediaPath = AppUtils.newSignaturePath(context);
        intent.setType("image/*");

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Pick signature image from"), fileSelectCode);

    }

    private void pickVideo(int fileSelectCode) {
        AppUtils.prepareStorage(context.getApplicationContext());

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");

        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Pick video from"), fileSelectCode);
    }

    private int selectedIndex = -1;

    /**
     * Safe to call repeatedly. dialog is cleared only after a dismiss that did not throw, and any
     * exception from dismiss is swallowed.
     */
    private void dismissDialog() {
        try {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
        }
    }

    private boolean isRefreshing;

    private void evaluateFields() {
        // One visitor serves every field, built over extraParams. fillDependentValue writes into
        // that same map before each non-group field, so fields are handled in list order and later
        // formulas see what earlier ones put there.
        AbstractParseTreeVisitor<Object> visitor = new EvalVisitor(extraParams, 0);

        for (FormField f : currentFields) {

            if (f instanceof SectionField) {
                continue;
            }
            // For group type 1, only the fields of the currently selected group are computed. This
            // path does not call fillDependentValue, does not need isRefreshing, and stores
            // results through applyValue instead of the per-type handling below.
            if (f.getGroupType() == 1) {
                for (FormField field : (List<FormField>) (List) f.getGroupFields().get(f.getSelectedGroup())) {

                    // getRecompute is a nullable Boolean; null counts as false. A true value
                    // forces evaluation even when the field is not marked as a formula.
                    boolean required = field.getRecompute() == null ? false : field.getRecompute();

                    if (isInputType(field)) {
                        if ((required || (field.isFormula() && resolveFormulas(field)))) {
                            ANTLRInputStream aInputStream = null;
                            StringReader stringReader = new StringReader(field.getFormula());

                            try {
                                aInputStream = new ANTLRInputStream(stringReader);
                            } catch (IOException e) {
                                continue;
                            }
                            ExpressionLexer lexer = new ExpressionLexer(aInputStream);
                            CommonTokenStream tokenStream = new CommonTokenStream(lexer);
                            ExpressionParser parser = new ExpressionParser(tokenStream);

                            ExpressionParser.ExpressionContext tree = parser.expression();
                            Object result = null;

                            try {
                                // A throwing evaluation leaves result null. The value is then
                                // applied as null rather than the field being skipped.
                                result = visitor.visit(tree);
                            } catch (Exception e) {

                            }

                            applyValue(result, field);
                        }
                    }
                }
            } else {
                boolean required = f.getRecompute() == null ? false : f.getRecompute();
                fillDependentValue(f, extraParams);
                if (isInputType(f)) {
                    // Outside groups, a plain formula field is recomputed only while isRefreshing
                    // is true. A recompute flag bypasses that.
                    if ((required || (f.isFormula() && (isRefreshing) && resolveFormulas(f)))) {
                        ANTLRInputStream aInputStream = null;
                        StringReader stringReader = new StringReader(f.getFormula());
                        // Formulas containing "E1009" are not parsed as written. The expression
                        // becomes the field's own identifier plus a suffix: "_X" when parseIds
                        // finds more than one id, otherwise the second "_"-separated part of the
                        // formula. For example, "E1009_42" becomes "<identifier>_42". In the
                        // single-id case the formula must contain an underscore, or indexing [1]
                        // throws.
                        if(f.getFormula()!=null && f.getFormula().contains("E1009")){
                            if(FieldValueHandler.parseIds(f.getFormula()).size()>1){
                                stringReader = new StringReader(f.getIdentifier() + "_X");
                            }else{
                                String id = f.getFormula().split("_")[1];
                                stringReader = new StringReader(f.getIdentifier() + "_"+id);
                            }
                        }

                        try {
                            aInputStream = new ANTLRInputStream(stringReader);
                        } catch (IOException e) {
                            Toast.makeText(context, "Could not compute " + f.getLabel(), Toast.LENGTH_LONG).show();
                            continue;
                        }
                        ExpressionLexer lexer = new ExpressionLexer(aInputStream);
                        CommonTokenStream tokenStream = new CommonTokenStream(lexer);
                        ExpressionParser parser = new ExpressionParser(tokenStream);

                        ExpressionParser.ExpressionContext tree = parser.expression();
                        Object result = null;

                        try {
                            // A failed evaluation leaves result null. Below, that clears the
                            // stored value and the shown text.
                            result = visitor.visit(tree);
                        } catch (Exception e) {

                        }

                        String formattedValue = "";

                        if(f.getType() == 26){
                            // The result must print as a number. Any other text makes
                            // Double.valueOf throw NumberFormatException, which nothing here
                            // catches.
                            formattedValue = AppUtils.formatNumber(result==null?null:Double.valueOf(result.toString()));

                            formattedValue = TextUtils.isEmpty(formattedValue)?"":formattedValue;
                            f.setValue(formattedValue);
                        } else if ((f.getType() == 2) || (f.getType() == 16)) {
                            if(f.getType() == 2) {

                                if (result != null) {
                                    // The cast truncates toward zero (7.9 becomes 7, -7.9 becomes
                                    // -7). That integer is used only when precision is 0. A null
                                    // result leaves the value "".
                                    long longValue = (long) Double.parseDouble(result.toString());
                                    if(result != null) {
                                        if (f.getPrecision() > 0) {
                                            formattedValue = AppUtils.formatDecimal(f, f.getPrecision(), result.toString());
                                        } else {
                                            formattedValue = longValue + "";
                                        }
                                    }
                                }
                            } else {
                                formattedValue = result==null?"":result.toString();
                                if(result != null && f.getPrecision() > 0)
                                {
                                    int decimals = f.getPrecision();
                                    formattedValue = AppUtils.formatDecimal(f, decimals, result.toString());
                                }

                            }
                            f.setValue(formattedValue);
                        } else if(f.getType()==15 || f.getType() == 14 || f.getType() == 7 || f.getType() == 32 ||f.getType()==17 || f.getType() == 30) {
                            // These list and entity types keep the result in entityIds, not in
                            // value.
                            f.setEntityIds(result==null?"":result.toString());
                        } else if (f.getType() == 3 || f.getType() == 11 || f.getType() == 19) {
                            // A "now" or "today" formula (any case) never overwrites the stored
                            // date or time here.
                            if(!("now".equalsIgnoreCase(f.getFormula()) ||  "today".equalsIgnoreCase(f.getFormula()))){
                                if(f.getType() == 11) {
                                    formattedValue = AppUtils.formatNumber(result == null ? null: Double.valueOf(result.toString()));
                                    formattedValue = TextUtils.isEmpty(formattedValue)?"":formattedValue;
                                    f.setValue(formattedValue);
                                }
                                else{
                                   f.setValue(result==null?"":result.toString());
                                }
                            }
                        } else {
                            formattedValue = result==null?"":result.toString();
                            f.setValue(formattedValue);
                        }

                        View view = f.getView();
                        if (view instanceof EditText) {
                            EditText textView = (EditText) f.getView();
                            if (textView != null) {
                                String currentTextValue = textView.getText().toString();
                                if(f.getType() == 26 || f.getType() == 11){
                                    String formattedNumber = AppUtils.formatNumber(result == null ? null : Double.valueOf(result.toString()));
                                    // The text is written only when it differs. setText always
                                    // notifies the EditText's TextWatchers and resets the cursor.
                                    if(formattedNumber != null && !formattedNumber.equals(currentTextValue))
                                    {
                                        textView.setText(formattedNumber);
                                    }
                                    else if(formattedNumber == null)
                                    {
                                        textView.setText(null);
                                    }
                                }else if (f.getType() == 2 || f.getType() == 16) {
                                    String resultBD = "";
                                    if(f.getType() == 2) {

                                        if (result != null) {
                                            long longValue = (long) Double.parseDouble(result.toString());
                                            if(result != null) {
                                                if (f.getPrecision() > 0) {
                                                    resultBD = AppUtils.formatDecimal(f, f.getPrecision(), result.toString());
                                                } else {
                                                    resultBD = longValue + "";
                                                }
                                            }
                                        }
                                    } else if(f.getType() == 16){
                                        int decimals = f.getPrecision();
                                        if(result != null)
                                        {
                                            String formattedV = AppUtils.formatDecimal(f,decimals,result.toString());
                                            int finalPrecision = f.getPrecision();
                                            FileAnswerDb fileAnswerDb = new FileAnswerDb(appContext);

                                            // Currency display is the symbol, then the
                                            // locale-grouped number, then zero padding up to the
                                            // field's precision. With precision 2 and num 1234.5,
                                            // Double.toString gives "1234.5", so fractionDigits is
                                            // 1. The default-locale format in a "." locale gives
                                            // "1,234.5", which gets getPadding(1). For 1234.0,
                                            // fractionDigits is also 1, but the format drops the
                                            // fraction ("1,234"), so "." plus getPadding(2) is
                                            // appended. In locales whose decimal mark is not ".",
                                            // the else branch always runs.
                                            boolean showbyCurrency = fileAnswerDb.isCurrencyField(f.getFieldId());
                                            if (showbyCurrency & (f.getType() == 16)) {
                                                String prefix = fileAnswerDb.getCurrencySymbol(f.getFieldId());
                                                String addition = "";
                                                Double num = null;
                                                try{
                                                    num = Double.parseDouble(formattedV);
                                                }catch (NumberFormatException nfe){}
                                                // This return ends the whole evaluation pass, not
                                                // just this field. Fields later in currentFields are
                                                // then left uncomputed.
                                                if(num==null)return;
                                                int decimalIndex = Double.toString(Math.abs(num)).indexOf('.');
                                                int fractionDigits = Double.toString(Math.abs(num)).length() - (decimalIndex+1);
                                                // NumberFormat.getInstance() keeps at most three
                                                // fraction digits by default, so 1.23456 shows as
                                                // "1.235".
                                                String formattednumber = NumberFormat.getInstance().format(num);
                                                // pad the fraction with zeros up to the field's precision
                                                if (formattednumber.contains(".")) {
                                                    int precienitialPoints = finalPrecision - fractionDigits;
                                                    if(precienitialPoints > 0)
                                                        addition = fileAnswerDb.getPadding(precienitialPoints);
                                                } else {
                                                    addition = "."+ fileAnswerDb.getPadding(finalPrecision);
                                                }
                                                resultBD = prefix + formattednumber + addition;
                                            } else {
                                                resultBD = formattedV;
                                            }
                                        }
                                    } else {
                                        resultBD = ""+(result==null?"":result.toString());
                                    }


                                    if(resultBD != null && !resultBD.equals(currentTextValue))
                                    {
                                        textView.setText(resultBD);
                                    }
                                    else if(resultBD == null)
                                    {
                                        textView.setText(null);
                                    }
                                } else if (result != null && !result.toString().equals(currentTextValue)) {
                                    textView.setText(result.toString());
                                } else if (result == null) {
                                    textView.setText(null);
                                }
                                textView.bringToFront();
                            } else {
                                f.setView(null);
                            }
                        } else if (view instanceof Button) {
                            // For button fields the label is looked up by id. Here entityIds or
                            // value must hold a single number, because Long.parseLong or
                            // Integer.parseInt throws on a comma list. Only type 15 resets to a
                            // prompt when empty; the other types keep their old text.
                            if (f.getType() == 15) {

                                if (!TextUtils.isEmpty(f.getEntityIds())) {
                                    String employeeName = calculationEngine.getEmployeeName(Long.parseLong(f.getEntityIds()));
                                    ((Button) view).setText(employeeName);
                                } else {
                                    ((Button) view).setText(getPickEmployeeLabel());
                                }

                            } else if (f.getType() == 14) {
                                if (!TextUtils.isEmpty(f.getEntityIds())) {
                                    String entityValue = categoryStore.getEntityName(Long.parseLong(f.getEntityIds()));
                                    ((Button) view).setText(entityValue);
                                }
                            } else if (f.getType() == 7) {
                                if (!TextUtils.isEmpty(f.getEntityIds())) {
                                    String entityValue = apiStore.getCustomerName(Long.parseLong(f.getEntityIds()));
                                    ((Button) view).setText(entityValue);
                                }
                            }
                            else if (f.getType() == 32) {
                                if (!TextUtils.isEmpty(f.getEntityIds())) {
                                    String entityValue = customEntityDao.getEntityName(Long.parseLong(f.getEntityIds()));
                                    ((Button) view).setText(entityValue);
                                }
                            }
                            else if (f.getType() == 24) {
                                if (!TextUtils.isEmpty(f.getValue())) {
                                    String entityValue = enumLookup.getLabel(Integer.parseInt(f.getValue()));
                                    ((Button) view).setText(entityValue);
                                }
                            }
                            else if (f.getType() == 31) {
                                if (!TextUtils.isEmpty(f.getValue())) {
                                    String entityValue = fieldStyle.getTerritoryName(Long.parseLong(f.getValue()));
                                    ((Button) view).setText(entityValue);
                                }
                            }
                            else if (f.getType() == 3 || f.getType() == 11) {
                                if (!TextUtils.isEmpty(f.getValue())) {
                                    ((Button) view).setText(f.getValue());
                                }
                            }

                        } else if (view instanceof LinearLayout) {
                            // Composite and spinner fields are rebound through their builders with
                            // the field's position and the formatted value, rather than having
                            // their text set directly.
                            if (f.getType() == 19) {
                                String newValue = formatValue(f);
                                bindDateTimeFields(f, f.getPosition(), newValue);
                            }
                            else if (f.getType() == 17) {
                                String newValue = formatValue(f);
                                showValueList(f, f.getPosition(), newValue, 1, selectedIndex);
                            } else if (f.getType() == 30) {
                                String newValue = formatValue(f);
                                renderListValues(f, f.getPosition(), newValue, 1, selectedIndex);
                            } else if(f.getType() == 18) {
                                updateLocationField(f, f.getPosition(), f.getValue(), true);
                            }
                        } else if (view instanceof Spinner) {
                            if (f.getType() == 24) {
                                String newValue = formatValue(f);
                                bindCustomerTypeSpinner(f, f.getPosition(), newValue, 1, true);
                            }else if (f.getType() == 31) {
                                String newValue = formatValue(f);
                                bindTerritorySpinner(f, f.getPosition(), newValue, 1, true);
                            } else if (f.getType() == 20) {
                                String newValue = formatValue(f);
                                bindCountrySpinner(f, f.getPosition(), newValue, 1, true);
                            } else if (f.getType() == 4) {
                                String newValue = formatValue(f);
                                setupChoiceField(f, f.getPosition(), newValue, true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Folds the numeric rules left in list order, each joined by its own join type. The start
     * value is false when the first rule's join type is 0 (OR) and true otherwise (AND). For rules
     * [OR a, AND b]: false||a gives a, then a&&b. The message and level always come from the first
     * rule. An empty list returns false. getValidationRules must not be null.
     */
    private boolean validateFields(FormField formField) {

        List<ValidationRule> validationRules = formField.getValidationRules();

        int count = validationRules.size();
        boolean isValid = false;
        if (count > 0) {
            if (validationRules.get(0).getJoinType() == 0) {
                isValid = false;
            } else {
                isValid = true;
            }
            if (TextUtils.isEmpty(validationRules.get(0).getMessage())) {
                formField.setErrorMessage("Validation failed");
            } else {
                formField.setErrorMessage(validationRules.get(0).getMessage());
            }
            formField.setErrorLevel(validationRules.get(0).getErrorLevel());

            for (ValidationRule validationRule : validationRules) {
                String lValue = null;
                if (validationRule.getLeftValue() != null) {
                    lValue = validationRule.getLeftValue();
                } else {
                    FormField valFormField = findFieldByKey(validationRule.getLeftField());
                    // A rule whose left field is not on the form is skipped and does not affect
                    // the result.
                    if (valFormField == null) continue;
                    // Only number-type left fields (16, 2) supply a value. Any other type passes
                    // null as the left operand.
                    if (valFormField.getType() == 16 || valFormField.getType() == 2) {
                        lValue = valFormField.getValue();
                    }
                }
                final boolean result = AppUtils.validateNumberRule(lValue, formField, validationRule);
                // join type 0 combines with OR, any other with AND
                if (validationRule.getJoinType() == 0) {
                    isValid = isValid || result;
                } else {
                    isValid = isValid && result;
                }
            }
        }
        return isValid;
    }

    /**
     * Date-rule check. A field with a null value is invalid. The same fold as validateFields
     * applies, with the start value set by the first rule's join type.
     */
    private boolean validateWithRules(FormField formField) {

        boolean isValid = false;
        if(formField.getValue() != null)
        {
            List<ValidationRule> validationRules = formField.getValidationRules();
            int count = validationRules.size();
            if (count > 0) {
                Long attributeId = AttendanceRecord1Repository.getInstance(B0()).getAttributeId(formField.getSpecId());
                String endAttr = FormValidator2.getInstance(B0()).getEndAttribute(attributeId);
                String startAttr = FormValidator2.getInstance(B0()).getStartAttribute(attributeId);
                // Start/end attributes of the field's spec pick how operands are found. With
                // neither attribute, they come from literals or date/time fields (3, 11, 19). With
                // exactly one numeric attribute, only the left operand comes from that attribute's
                // date. With both numeric, both operands come from the attributes.
                isValid = validationRules.get(0).getJoinType() != 0;
                if (TextUtils.isEmpty(validationRules.get(0).getMessage())) {
                    formField.setErrorMessage("Validation failed");
                } else {
                    formField.setErrorMessage(validationRules.get(0).getMessage());
                }
                formField.setErrorLevel(validationRules.get(0).getErrorLevel());
                for (ValidationRule validationRule : validationRules) {
                    // A rule without a left value or left formula sets the running result to
                    // false. A later OR rule can still turn it back to true.
                    if (validationRule.getLeftValue() == null && validationRule.getLeftFormula() == null) {
                        isValid = false;
                        continue;
                    }
                    String lValue = null;
                    String rValue = null;
                    boolean bLiteral = false;
                    if (endAttr == null && startAttr == null) {
                        if (validationRule.getRightValue() != null) {
                            rValue = validationRule.getRightValue();
                        } else {
                            FormField valFormField = findFieldByKey(validationRule.getRightField());
                            if (valFormField != null) {
                                if (valFormField.getType() == 3) {
                                    rValue = valFormField.getValue();

                                } else if (valFormField.getType() == 11) {
                                    rValue = valFormField.getValue();
                                } else if (valFormField.getType() == 19) {
                                    rValue = valFormField.getValue();
                                }
                            }
                        }

                        if (validationRule.getLeftValue() != null) {
                            lValue = validationRule.getLeftValue();
                            bLiteral = true;
                        } else {
                            FormField valFormField = findFieldByKey(validationRule.getLeftField());
                            if (valFormField != null) {

                                if (valFormField.getType() == 3) {
                                    lValue = valFormField.getValue();

                                } else if (valFormField.getType() == 11) {
                                    lValue = valFormField.getValue();
                                } else if (valFormField.getType() == 19) {
                                    lValue = valFormField.getValue();
                                }
                            } else continue;
                        }
                    } else if (startAttr == null || endAttr == null || !AppUtils.isNumber(startAttr, true) || !AppUtils.isNumber(endAttr, true)) {
                        if (startAttr != null && AppUtils.isNumber(startAttr, true)) {
                            lValue = j.b.a.b.c_2.h(DateUtils2.startDateFor(Integer.parseInt(startAttr)).trim())[0];
                        } else if (endAttr != null && AppUtils.isNumber(endAttr, true)) {
                            lValue = j.b.a.b.c_2.h(DateUtils2.endDateFor(Integer.parseInt(endAttr)).trim())[0];
                        }
                    } else {
                        lValue = j.b.a.b.c_2.h(DateUtils2.startDateFor(Integer.parseInt(startAttr)).trim())[0];
                        rValue = j.b.a.b.c_2.h(DateUtils2.endDateFor(Integer.parseInt(endAttr)).trim())[0];
                    }
                    boolean result;
                    // The attribute-based check is used once either attribute is numeric.
                    // Otherwise the plain date check is used.
                    if ((endAttr == null && startAttr == null) || (!AppUtils.isNumber(endAttr, true) && !AppUtils.isNumber(startAttr, true))) {
                        result = AppUtils.validateDateRule(lValue, rValue, formField, validationRule, bLiteral, context);
                    }
                    else{
                        result = AppUtils.validateAttributeDateRule(lValue, rValue, formField, validationRule, bLiteral, context);
                    }
                    if (validationRule.getJoinType() == 0) {
                        isValid = isValid || result;
                    } else {
                        isValid = isValid && result;
                    }

                }
            }
        }
        return isValid;
    }
    private AttachmentStore3 linkStore;

    /**
     * For every field that depends on this one, type-17 lists are trimmed to the ids still linked
     * to parentInvoiceId. A parent of 0 clears the selection outright, and entityIds then stays
     * null, so the trim step does not run. For example, "4,9,12" with only 9 linked becomes "9";
     * with none linked it becomes null.
     */
    private void clearDependentValues(FormField formField, long parentInvoiceId) {
        linkStore = AttachmentStore3.getInstance(context);
        List<Long> depvalues = linkStore.getDependentFieldIds(String.valueOf(formField.getFormId()), formField.getIdentifier());

        if (depvalues != null && depvalues.size() > 0) {
            for (Long f : depvalues) {
                int index = 0;
                // index runs in step with the loop, so currentFields.get(index) is the same object
                // as field.
                for (FormField field : currentFields) {
                    if (field.getFieldId().equals(f)) {
                        if (field.getType() == 17) {
                            if (parentInvoiceId == 0) {
                                currentFields.get(index).setEntityIds(null);
                                showValueList(field, 1, null, 1, selectedIndex);
                            }
                            Long value = linkStore.getDependencyId(field.getFieldId(), field.getFormId());

                            if (field.getEntityIds() != null) {

                                String[] dependentValues = TextUtils.split(currentFields.get(index).getEntityIds(), ",");
                                List<String> dependentValuesTbd = new ArrayList<String>();
                                for (String dependentValue : dependentValues) {
                                    boolean isSelected = contractStore.isValueLinked(dependentValue, value, parentInvoiceId);
                                    if (isSelected) {
                                        dependentValuesTbd.add(dependentValue);
                                    }
                                }
                                if (dependentValuesTbd.size() > 0) {
                                    currentFields.get(index).setEntityIds(TextUtils.join(",", dependentValuesTbd));
                                } else {
                                    currentFields.get(index).setEntityIds(null);
                                }
                                showValueList(field, 1, null, 1, selectedIndex);
                            }
                        }
                    }
                    index++;
                }
            }
        }
    }

    /**
     * A null type never counts as a change. Entity types compare entityIds, types 12/13 compare
     * their FieldValue, and all others compare value.
     */
    private boolean isChanged(FormField oldField, FormField newField) {

        if (newField.getType() != null) {
            if (newField.getType() == 7
                    || newField.getType() == 32
                    || newField.getType() == 15
                    || newField.getType() == 14
                    || newField.getType() == 17
                    || newField.getType() == 30) {
                if (!TextUtils.equals(newField.getEntityIds(), oldField.getEntityIds())) {
                    return true;
                }
            } else if (newField.getType() == 12 || newField.getType() == 13){
                // Which local holds which side does not matter, since both checks are symmetric.
                // Items are compared only when both texts are empty. Both FieldValues must be
                // non-null.
                FieldValue valueNew = oldField.getFieldValue();
                FieldValue valueOld = newField.getFieldValue();
                if(TextUtils.isEmpty(valueNew.getText()) && TextUtils.isEmpty(valueOld.getText())){
                    if(!(AppUtils.sameItems(valueNew.getItems(),valueOld.getItems())))
                        return true;
                }
                else if (!TextUtils.equals(valueNew.getText(), valueOld.getText())) {
                    return true;
                }
            } else {

                if (!TextUtils.equals(newField.getValue(), oldField.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }
}
