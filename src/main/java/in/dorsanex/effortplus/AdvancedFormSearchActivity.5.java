package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.k;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.x3.ApiClientCallbacks;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.DependencyResolver;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.data.ReferenceRepository;
import in.dorsanex.effortplus.y3.SectionStore;
import in.dorsanex.effortplus.formula.FieldNameVisitor;
import in.dorsanex.effortplus.formula.FormulaLexer;
import in.dorsanex.effortplus.formula.FormulaParser;
import in.dorsanex.effortplus.model.AutoSelectRule;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormValue;
import in.dorsanex.effortplus.model.SectionField;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedFormSearchActivity extends BaseActivity implements
        View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2,
        View.OnClickListener, DatePickerDialog.OnDateSetListener,
        androidx.core.app.a_2.c_2, ApiClientCallbacks {

    Context context;
    private ReferenceRepository referenceRepository;
    private boolean hasFieldMappingCriteriaEnabled;
    private CustomerRepository customerRepository;
    private long formId;
    private SectionStore sectionStore;
    private View rootView;
    private ArrayList<FormField> currentFields;
    private long workLocalFormId;
    private DateTimeFormatter dropdownLookup;
    private FormRepository formRepository;
    private DependencyResolver actionRepository;
    private ActionRecordRepository codeTranslator;
    private ContactStore answerHelper;
    AlertStore fieldTypeHelper;
    private EntityLookup approvalStore;
    private boolean allowEditFields;
    private SimpleDateFormat dateFormat2;
    private FollowUpJob stageJob;
    private boolean hasAlertCreationEnabled;
    // Both lists must be assigned before fillFieldValue and loadSavedValue run, because those
    // methods iterate them without a null check.
    private ArrayList<AutoSelectRule> fieldDefinitions = null;
    private ArrayList<DependencyRule> itemValues = null;

    // Parses data from the expression rule and returns the visitor's result. The cast assumes that
    // result is a Set<String>; any non-Set result throws ClassCastException.
    Set<String> parseToSet(String data) {
        ANTLRInputStream inputStream = new ANTLRInputStream(data);
        FormulaLexer formulaLexer = new FormulaLexer(inputStream);
        CommonTokenStream tokens = new CommonTokenStream(formulaLexer);
        FormulaParser parser = new FormulaParser(tokens);
        FormulaParser.ExpressionContext tree = parser.expression();
        FieldNameVisitor evaluator = new FieldNameVisitor();
        return (Set<String>) evaluator.visit(tree);
    }

    // Returns the field after fi in form order, skipping by recursion any field for which
    // isFieldReady is false. Returns null at the end of the form or when fi is not found.
    // Top-level fields are matched by label; section fields by section key, instance index and
    // label.
    FormField findNextField(FormField fi) {

        boolean sectionFound = fi instanceof SectionField;

        if (!sectionFound) {
            for (int fieldIdx = 0; fieldIdx < currentFields.size(); ++fieldIdx) {
                FormField f = currentFields.get(fieldIdx);
                if (f.getLabel() != null && f.getLabel().equals(fi.getLabel())) {
                    int nextIdx = fieldIdx + 1;
                    if (nextIdx < currentFields.size()) {
                        // A following plain field is used directly. A following section is entered
                        // at the first field of its first instance, in key iteration order.
                        if (!(currentFields.get(nextIdx) instanceof SectionField)) {
                            if (isFieldReady(currentFields.get(nextIdx)))
                                return currentFields.get(nextIdx);
                            return findNextField(currentFields.get(nextIdx));
                        }
                        SectionField nextSection = (SectionField) currentFields.get(nextIdx);
                        // An empty section is handed back to this method as fi, so the
                        // SectionField branch below resolves it.
                        if (nextSection.getInstanceFields().size() <= 0)
                            return findNextField(currentFields.get(nextIdx));

                        // continue with the first field of the section's first instance
                        Iterator<Integer> iterator = nextSection.getInstanceFields().keySet().iterator();
                        if (iterator.hasNext()) {
                            int firstInstance = iterator.next();
                            if (isFieldReady(nextSection.getInstanceFields().get(firstInstance).get(0)))
                                return nextSection.getInstanceFields().get(firstInstance).get(0);
                            return findNextField(nextSection.getInstanceFields().get(firstInstance).get(0));
                        }
                    }
                }
            }
        } else {

            if (fi.getLabel() != null) {
                SectionField sf = (SectionField) fi;
                SectionField section;
                int sectionIdx = 0;
                // Linear scan for the top-level section whose key matches fi's. sectionIdx then
                // marks where to resume after the last instance.
                while (true) {
                    if (sectionIdx >= currentFields.size()) {
                        section = null;
                        sectionIdx = 0;
                        break;
                    }
                    if (currentFields.get(sectionIdx) instanceof SectionField) {
                        section = (SectionField) currentFields.get(sectionIdx);
                        if (section.getSectionKey() != null && section.getSectionKey().equals(sf.getSectionKey())) {
                            break;
                        }
                    }
                    ++sectionIdx;
                }

                List<SectionField> sectionLayout = section.getInstanceFields().get(sf.getInstanceIndex());
                if ((sectionLayout != null) && (sectionLayout.size() > 0)) {
                    for (int idx = 0; idx < sectionLayout.size(); ++idx) {
                        FormField f = sectionLayout.get(idx);

                        if (f.getLabel() != null && f.getLabel().equals(fi.getLabel())) {
                            if ((idx + 1) < sectionLayout.size()) {
                                if (sectionLayout.get(idx + 1) instanceof SectionField) {
                                    if (isFieldReady(sectionLayout.get(idx + 1)))
                                        return sectionLayout.get(idx + 1);

                                    return (findNextField(sectionLayout.get(idx + 1)));
                                }
                            } else {
                                // nextSectionId becomes the key iterated right after the current
                                // instance, and stays -1 when the current instance is iterated
                                // last. maxSection is the largest key seen, starting from 0.
                                boolean nextSectionFound = false;
                                int nextSectionId = -1;
                                int maxSection = 0;
                                for (Integer instance : section.getInstanceFields().keySet()) {
                                    if (nextSectionFound) {
                                        nextSectionId = instance;
                                        nextSectionFound = false;
                                    }
                                    if (AppUtils.isSameInteger(sf.getInstanceIndex(), instance)) {
                                        nextSectionFound = true;
                                    }
                                    if (instance > maxSection)
                                        maxSection = instance;
                                }

                                // With instances 0, 1 and 2, current instance 1 gives
                                // nextSectionId 2 and maxSection 2, so the walk enters instance 2.
                                // Current instance 2 is not below 2, so the walk leaves the
                                // section for the next top-level entry.
                                if (sf.getInstanceIndex() < maxSection) {
                                    List<SectionField> nextSectionLayout = section.getInstanceFields().get(nextSectionId);
                                    if ((nextSectionLayout != null) && (nextSectionLayout.size() > 0)) {
                                        if (isFieldReady(nextSectionLayout.get(0)))
                                            return nextSectionLayout.get(0);

                                        return (findNextField(nextSectionLayout.get(0)));
                                    }
                                } else {
                                    // last instance: move on to the field after the section
                                    int nextIdx = 1 + sectionIdx;
                                    if (nextIdx < currentFields.size()) {
                                        if (!(currentFields.get(nextIdx) instanceof SectionField)) {
                                            if (isFieldReady(currentFields.get(nextIdx)))
                                                return currentFields.get(nextIdx);
                                            return findNextField(currentFields.get(nextIdx));
                                        }
                                        SectionField nextSection = (SectionField) currentFields.get(nextIdx);
                                        if (nextSection.getInstanceFields().size() <= 0)
                                            return findNextField(currentFields.get(nextIdx));

                                        Iterator<Integer> iterator = nextSection.getInstanceFields().keySet().iterator();
                                        if (iterator.hasNext()) {
                                            int firstInstance = iterator.next();
                                            if (isFieldReady(nextSection.getInstanceFields().get(firstInstance).get(0)))
                                                return nextSection.getInstanceFields().get(firstInstance).get(0);
                                            return findNextField(nextSection.getInstanceFields().get(firstInstance).get(0));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached when the label is not in this instance, or the instance layout is
                // missing or empty.
                return null;
            }

            // A section without a label is matched by equals against the top-level list and
            // followed by whatever comes next there.
            for (int idx = 0; idx < currentFields.size(); ++idx) {
                FormField f = currentFields.get(idx);
                if (f.equals(fi)) {
                    if ((idx + 1) < currentFields.size()) {
                        if (isFieldReady(currentFields.get(idx + 1)))
                            return currentFields.get(idx + 1);
                        return findNextField(currentFields.get(idx + 1));
                    }
                }
            }
        }
        return null;
    }

    void bindEditTextAction(final EditText editText, final FormField field) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView _view, int actionId, KeyEvent event) {
                // rootView is set before focusField, so it already holds this edit text while
                // focusField runs. Returning true marks the editor action as consumed.
                rootView = editText;
                focusField(_view, field);
                return true;
            }
        });
    }

    void bindSpinnerListener(Spinner spinner, FormField field) {
        spinner.setOnItemSelectedListener(new FormItemSelectedListener(this, field));
    }


    void fillFieldValue(FormField field, int code) {
        AutoSelectRule selectedField = null;
        // There is no break, so when several rules share the name, the last one in the list wins.
        // loadSavedValue keeps the first match instead.
        for (AutoSelectRule fd : fieldDefinitions) {
            String fr;
            if (code == 1)
                fr = codeTranslator.translate(field.getSpecId());
            else
                fr = fieldTypeHelper.describe(field.getSpecId());
            // The comparison ignores case. Code 1 resolves the field's name through
            // codeTranslator; any other code uses fieldTypeHelper.
            if (fr.equalsIgnoreCase(fd.getFieldName())) {
                selectedField = fd;
            }
        }
        if (selectedField != null) {

            if (field.getType() == 7) {
                // The source value is read as a Long and kept as its decimal string in the raw
                // value. A null value leaves the field unchanged.
                Long stageId = (Long) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId());
                if (stageId != null)
                    field.setRawValue(stageId.toString());
            }

            else if (field.getType() == 1) {
                // Source ids above minCustomFieldId are read from the job's custom fields, and the
                // method returns before the built-in source-id handling below. Ids at or below it,
                // or a job without custom fields, fall through.
                if (selectedField.getSourceFieldId() > AppUtils.minCustomFieldId) {

                    if (stageJob != null && stageJob.getCustomFields() != null) {
                        FieldSpec fs = codeTranslator.findFieldSpec(selectedField.getSourceFieldId());
                        if (fs.getType() == 14) {
                            String lkval = (String) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId());
                            // The stored value is parsed as a long, so a non-numeric string throws
                            // NumberFormatException.
                            if (lkval != null)
                                field.setValue(approvalStore.getDisplayName(Long.parseLong(lkval)));
                        } else if (fs.getType() == 4) {
                            String bval = (String) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId());
                            // Only the exact strings "true" and "false" map to Yes and No.
                            // Anything else, including null, clears the value.
                            if (("true").equals(bval)) {
                                field.setValue("Yes");

                            } else if (("false").equals(bval)) {
                                field.setValue("No");

                            } else {
                                field.setValue(null);
                            }

                        } else {
                            field.setValue((String) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId()));
                        }
                        return;
                    }
                }
                if (selectedField.getSourceFieldId() == AppUtils.dateFieldId || selectedField.getSourceFieldId() == AppUtils.dateTimeFieldId) {
                    field.setValue(AppUtils.formatDate((Date) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId())));
                } else if (selectedField.getSourceFieldId() == AppUtils.lookupFieldId) {
                    Long lookupValue = (Long) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId());
                    if (lookupValue != null)
                        field.setValue(dropdownLookup.formatLong(lookupValue));
                } else {
                    field.setValue((String) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId()));
                }

            }

            else if (field.getType() == 9) {
                field.setValue((String) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId()));
            }

            else if (field.getType() == 3) {

                field.setValue(AppUtils.formatDisplayDate(AppUtils.toDisplayDate((Date) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId()))));
            }

            else if (field.getType() == 11) {

                // Only hour and minute are kept; the date part and the seconds of the source value
                // are dropped before formatting with dateFormat2.
                Date time = (Date) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(time);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                field.setValue(dateFormat2.format(AppUtils.toTimeOfDay(hour, minute)));
            }

            else if (field.getType() == 14) {

                // This type stores the source string as the raw value, not the displayed value.
                field.setRawValue(((String) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId())));
            }

            else if (field.getType() == 4) {

                field.setValue(((String) AppUtils.readFieldValue(context, stageJob, selectedField.getSourceFieldId())));
            }
        }
    }

    @Override
    public void onResult(k dueResult) {

        Status dueStatus = dueResult.C0();

        // Only code 6 is acted on; every other status is ignored.
        switch (dueStatus.w1()) {

            // resolution required
            case 6:

                // A failure to send the intent is swallowed, and the activity stays as it is.
                try {
                    dueStatus.A1(AdvancedFormSearchActivity.this, 456);
                } catch (IntentSender.SendIntentException ignored) {
                }
                break;
        }
    }

    void loadSavedValue(FormField field, int ft) {
        DependencyRule selectedField = null;
        // The first rule whose name matches the field name, ignoring case, is used.
        for (DependencyRule fd : itemValues) {
            String fieldRef = field.getName();
            if (fieldRef != null && fieldRef.equalsIgnoreCase(fd.getFieldName())) {
                selectedField = fd;
                break;
            }
        }

        if (selectedField != null) {

            // A form field id for the rule's source takes priority, and the entity value is read
            // only when there is none. Both paths need a non-zero workLocalFormId.
            Long entityId = formRepository.findSpecId(workLocalFormId);
            Long optionId = codeTranslator.findFormFieldId(selectedField.getSourceId(), entityId);
            if (optionId != null) {
                if (workLocalFormId != 0L && optionId != null) {
                    FormValue fieldValue = actionRepository.findValue(workLocalFormId, optionId);
                    if (fieldValue != null) {
                        copyItemValue(field, fieldValue, null);
                    }
                }
            } else {
                Long customerId = fieldTypeHelper.findEntityFieldId(selectedField.getSourceId(), entityId);
                if (workLocalFormId != 0L && customerId != null) {
                    EntityValue entityValue = answerHelper.findEntityValue(workLocalFormId, customerId);
                    if (entityValue != null) {
                        copyItemValue(field, null, entityValue);
                    }

                }
            }
        }
    }


    String findFieldValue(String name, boolean isEditField) {
        for (FormField f : currentFields) {
            if (!(f instanceof SectionField)) {
                String fr = codeTranslator.translate(f.getSpecId());
                // Matches case-sensitively on the translated spec name, and only among top-level
                // fields. The first match wins; the method returns null if there is none.
                if (fr.equals(name)) {
                    // In edit mode, type 3 gives the raw value and other types give the value.
                    // Otherwise the result comes from getDisplayValue.
                    if (isEditField) {
                        if (f.getType() == 3)
                            return f.getRawValue();
                        else
                            return f.getValue();
                    } else {
                        return getDisplayValue(f);
                    }
                }
            }
        }
        return null;
    }

    public void setFieldValues(String fieldName, String value, long revisitId, int countValue) {
        // A RuntimeException from any field ends the loop, leaving later fields unchanged, and is
        // not reported to the caller.
        try {

            for (FormField f : currentFields) {
                if (f instanceof SectionField) {
                    SectionField sf = (SectionField) f;


                    // countValue -1 writes the value into every field with that name in every
                    // instance of every section. Any other value targets one instance through
                    // findItemInSectionByName.
                    if (countValue == -1) {
                        if ((sf.getInstanceFields() != null) && (sf.getInstanceFields().keySet() != null) && (sf.getInstanceFields().keySet().size() > 0)) {
                            for (int itemCount : sf.getInstanceFields().keySet()) {
                                List<SectionField> spsl = sf.getInstanceFields().get(itemCount);

                                if ((spsl != null) && (spsl.size() > 0)) {

                                    for (int fieldCount = 0; fieldCount < spsl.size(); ++fieldCount) {

                                        SectionField form_field = (SectionField) spsl.get(fieldCount);
                                        if ((form_field.getName().equalsIgnoreCase(fieldName))) {

                                            applyItemValue(form_field, value);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // This lookup depends only on the arguments, so it runs once for each
                        // section in currentFields.
                        FormField tf = findItemInSectionByName(fieldName, revisitId, countValue);

                        applyItemValue(tf, value);
                    }
                } else {
                    // Top-level names are compared ignoring case.
                    if (f.getName().equalsIgnoreCase(fieldName)) {
                        applyItemValue(f, value);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
    }


    // Editable text takes the field's own color; buttons take the primary color.
    void applyTextColor(FormField field) {
        View view = field.getView();
        if (view != null) {
            if (view instanceof EditText) {
                ((EditText) view).setTextColor(field.getTextColor());
            } else if (view instanceof Button) {
                ((Button) view).setTextColor(getPrimaryColor());
            } else if (view instanceof Spinner) {
                Spinner spinner = ((Spinner) view);
                // The selected view is null until the spinner has a laid-out selection, and then
                // nothing is colored.
                if (spinner.getSelectedView() != null)
                    ((TextView) spinner.getSelectedView()).setTextColor(field.getTextColor());
            } else if (view instanceof LinearLayout) {

                // These ids must exist in the field's layout, because findViewById returns null
                // for an id it does not find.
                if (field.getType() == 12) {
                    Button viewBtn = (Button) field.getLayout().findViewById(R.id.view_button);
                    Button deleteBtn = (Button) field.getLayout().findViewById(R.id.delete_button);
                    Button captureBtn = (Button) field.getLayout().findViewById(R.id.capture_button);
                    Button pickBtn = (Button) field.getLayout().findViewById(R.id.pick_button);
                    viewBtn.setTextColor(getPrimaryColor());
                    deleteBtn.setTextColor(getPrimaryColor());
                    captureBtn.setTextColor(getPrimaryColor());
                    pickBtn.setTextColor(getPrimaryColor());
                } else if (field.getType() == 13) {
                    Button viewBtn = (Button) field.getLayout().findViewById(R.id.view_button);
                    Button deleteBtn = (Button) field.getLayout().findViewById(R.id.delete_button);
                    Button captureBtn = (Button) field.getLayout().findViewById(R.id.capture_button);
                    Button pickBtn = (Button) field.getLayout().findViewById(R.id.pick_button);
                    viewBtn.setTextColor(getPrimaryColor());
                    deleteBtn.setTextColor(getPrimaryColor());
                    captureBtn.setTextColor(getPrimaryColor());
                    pickBtn.setTextColor(getPrimaryColor());
                } else if (field.getType() == 18) {
                    EditText tv = (EditText) field.getLayout().findViewById(R.id.pick_location_edittext);
                    Button captureBtn = (Button) field.getLayout().findViewById(R.id.pick_location_button);

                    tv.setTextColor(field.getTextColor());
                    captureBtn.setTextColor(getPrimaryColor());
                } else if (field.getType() == 17) {
                    View view1 = field.getActionView();
                    if (view1 != null)
                        ((Button) view1).setTextColor(getPrimaryColor());
                }
            }
        }
    }


    @Override
    public void I0(TabLayout.f_2 tab) {
        // findFocus returns null when no view inside the form layout has focus, and then nothing
        // is hidden.
        View focBtn = findViewById(R.id.formLinearLayout).findFocus();
        if (focBtn != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focBtn.getWindowToken(), 0);
        }
    }

    FormField getFieldFromView(View callerView) {
        // The tag holds the FormField the view was built for. It is resolved to the field
        // currently in the form by label, plus the instance index for section fields. An untagged
        // view gives null.
        FormField fi = (FormField) callerView.getTag();

        if (fi != null) {
            Integer countValue = null;
            if (fi instanceof SectionField) {
                countValue = ((SectionField) fi).getInstanceIndex();
            }

            return (findItemByLabel(fi.getLabel(), countValue));
        } else
            return fi;
    }

    public void showCancelConfirmation(final long fieldId) {
        // Any exception while building or showing the dialog, such as showing it from a finishing
        // activity, is swallowed, so no dialog appears.
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.cancel_online_form));
            // OK clears the form's online status and closes the activity. Cancel returns to the
            // retry dialog for the same fieldId.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    formRepository.updateOnlineStatus(formId, false);


                    finish();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showRetryDialog(fieldId);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception ignored) {
        }
    }

}
