package in.dorsanex.effortplus;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import com.google.android.material.tabs.TabLayout;
import in.dorsanex.effortplus.expression.ExpressionLexer;
import in.dorsanex.effortplus.expression.ExpressionParser;
import in.dorsanex.effortplus.expression.FormExpressionVisitor;
import in.dorsanex.effortplus.y3.AccessRepository;
import in.dorsanex.effortplus.y3.ActionRecordRepository;
import in.dorsanex.effortplus.y3.ActionSpecDao;
import in.dorsanex.effortplus.y3.AlertStore;
import in.dorsanex.effortplus.y3.AttachmentStore3;
import in.dorsanex.effortplus.y3.AttributeDao;
import in.dorsanex.effortplus.y3.ContactStore;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.DateTimeFormatter;
import in.dorsanex.effortplus.y3.EntityLookup;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.InvitationDao;
import in.dorsanex.effortplus.y3.PreferenceReader;
import in.dorsanex.effortplus.y3.WorkStatusRepository;
import in.dorsanex.effortplus.model.Attribute;
import in.dorsanex.effortplus.model.ColumnConfig;
import in.dorsanex.effortplus.model.CustomerCriteria;
import in.dorsanex.effortplus.model.DependencyRule;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FollowUpJob;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.FormSection;
import in.dorsanex.effortplus.model.SectionField;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Screen for building and filling a search form. Plain fields come from FieldSpec lists and
 * repeatable sections from ColumnConfig entries; it also moves focus from field to field and hides
 * the keyboard on tab changes.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class AdvancedWorkSearchActivity extends BaseActivity implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener, TabLayout.c_2, View.OnClickListener, DatePickerDialog.OnDateSetListener, ActivityCompat.OnRequestPermissionsResultCallback {
    AlertStore choiceStore;
    private List<FormSection> fieldGroups;
    private List<ColumnConfig> formItems;
    private ArrayList<FormField> currentFields;
    private ArrayList<FieldValue2> workItems;
    private boolean isEditable;
    private long localFormId;
    private long formSpecId;
    private long workLocalFormId;
    private TextView titleView;
    private PreferenceReader conditionEvaluator;
    private AttachmentStore3 calculator;
    private FormRepository workRepository;
    private ActionRecordRepository fieldHelper;
    private ActionSpecDao actionHelper;
    private DateTimeFormatter employeeRepository1;
    private ContactStore actionStore;
    private CustomerRepository customerLookup;
    private EntityLookup attachmentHelper;
    private ArrayList<DependencyRule> conditions = null;
    private InvitationDao formStateStore;
    boolean allowFocusPick;
    boolean allowFocusDate;
    private AccessRepository attributeStore;
    private WorkStatusRepository formStore;
    private FollowUpJob searchState;

    // Finds the first rule in conditions whose c() equals the field's x(), ignoring case.
    // conditions must be set before this runs. A mapped FieldValue2 is preferred, and an
    // EntityValue from choiceStore is the fallback. When workLocalFormId is 0, nothing is applied.
    void applyLookupValue(FormField formField, int sectionValue) {
        DependencyRule fieldLookup = null;
        // check if field belongs to a lookup or not.
        for (DependencyRule fieldLookup1 : conditions) {
            // Fields with a null x() never match a rule.
            if (formField.x() != null && formField.x().equalsIgnoreCase(fieldLookup1.c())) {
                fieldLookup = fieldLookup1;
                break;
            }
        }
        if (fieldLookup != null) { // field belongs to a lookup
            // find the corresponding lookup value in current case
            Long workLookupValue = workRepository.B(workLocalFormId);
            Long formMappedFieldSpecId = fieldHelper.o(fieldLookup.i(), workLookupValue);
            if (formMappedFieldSpecId != null) {
                if (workLocalFormId != 0 && formMappedFieldSpecId != null) {
                    FieldValue2 fieldValue2 = actionHelper.t(workLocalFormId, formMappedFieldSpecId);
                    if (fieldValue2 != null) {
                        applyEntityValue(formField, fieldValue2, null);
                    }
                }
            } else {
                Long lookupId = choiceStore.i(fieldLookup.i(), workLookupValue);
                if (workLocalFormId != 0 && lookupId != null) {
                    EntityValue entityField = actionStore.j(workLocalFormId, lookupId);
                    if (entityField != null) {
                        applyEntityValue(formField, null, entityField);
                    }
                }
            }
        }
    }

    // A sectionValue of -1 updates every field named fieldName in every instance of every section.
    // Any other value calls findOrCreateField for that instance once per SectionField in
    // currentFields.
    public void setFieldValue(String fieldName, String fieldValue, long id, int sectionValue) {
        try {
            FormField field;
            for (FormField formField : currentFields) {
                if (formField instanceof SectionField) {
                    SectionField formSection = (SectionField) formField;
                    if (sectionValue == -1) {
                        if (formSection.w2() != null && formSection.w2().keySet() != null && formSection.w2().keySet().size() > 0) {
                            for (Integer sectionNumber : formSection.w2().keySet()) {
                                List<SectionField> sectionFields = formSection.w2().get(sectionNumber);
                                if (sectionFields != null && sectionFields.size() > 0) {
                                    for (int i = 0; i < sectionFields.size(); i++) {
                                        field = sectionFields.get(i);
                                        if (field.x().equalsIgnoreCase(fieldName)) {
                                            applyFieldValue(field, fieldValue);

                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        field = findOrCreateField(fieldName, id, sectionValue);
                        applyFieldValue(field, fieldValue);
                    }
                } else if (formField.x().equalsIgnoreCase(fieldName)) {
                    applyFieldValue(formField, fieldValue);
                }
            }
        } catch (RuntimeException re) {
            // ignored
        }
    }

    // On a tab change, hides the soft keyboard if a view inside the form layout has focus.
    @Override
    public void I0(TabLayout.Tab tab) {
        View focusedView = findViewById(R.id.formLinearLayout).findFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    // Creates one FormField per FieldSpec, then one SectionField per ColumnConfig. Each section
    // goes before the first entry whose n() is greater than its own.
    @SuppressLint("UseSparseArrays")
    public ArrayList<FormField> buildItems(List<FieldSpec> fields) {
        // One entry per spec and per section, so 5 specs and 2 sections give a capacity of 7.
        ArrayList<FormField> returnFields = new ArrayList<>(fields.size() + formItems.size());
        FormField field;
        for (FieldSpec fs : fields) {
            field = new FormField();
            field.s1(fs.p());
            field.e1(fs.v());
            field.J1(localFormId);
            field.e2(fs.W());
            field.f2(fs.X());
            field.N0(fs.d());
            field.Z0(fs.c());
            field.t1(fs.q());
            field.Y1(fs.T());
            field.F1(fs.B());
            field.y1(fs.w());
            field.V1(fs.Q());
            field.V0(fs.j());
            field.Q1(fs.K());
            field.p2(fs.c0());
            field.W0(fs.k());
            field.T1(fs.P());
            field.P1(fs.H());
            field.N1(fs.F());
            field.S0(fs.i());
            field.M0(getResources().getColor(R.color.black));
            field.f1(fs.Y());
            field.g2(fs.n());
            field.X1(fs.S());

            // q2 is TRUE only when both w() and d0() are true. If w() is true but d0() is not, q2
            // is left as it was. If w() is null or false, q2 is FALSE.
            if (fs.w() != null && fs.w()) {
                if (fs.d0() != null && fs.d0()) {
                    field.q2(Boolean.TRUE);
                }
            } else {
                field.q2(Boolean.FALSE);
            }

            this.applyFieldValues(field, this.workItems);
            // This runs after applyFieldValues, so a stored value for this form replaces whatever
            // L1, U1 and K1 held before.
            FieldValue2 fieldValue = actionHelper.t(this.localFormId, fs.v());
            if (fieldValue != null) {
                field.L1(fieldValue.k());
                field.U1(fieldValue.m());
                field.K1(fieldValue.j());
            }

            // When allowFocusPick is false, n2, m2 and o2 are never set. m2 is set only when G0()
            // is true.
            if (this.allowFocusPick) {
                Set<String> focusFieldNames = conditionEvaluator.g(field, 1);
                field.n2(focusFieldNames);

                if (field.G0()) {
                    Set<String> cond = conditionEvaluator.d(field, 1);
                    field.m2(cond);
                }

                // assign pick on focus call values
                String pickOnFocusValues = conditionEvaluator.h(this.formSpecId, field.g0());

                field.o2(pickOnFocusValues);
            }

            // When allowFocusDate is false, k1 and l1 are never set.
            if (this.allowFocusDate) {
                Set<String> focusFieldNames = this.calculator.h(field, 1);
                field.k1(focusFieldNames);
                String expression = this.calculator.i(this.formSpecId, field.g0());
                field.l1(expression);
            }

            field.D1(true);
            field.E1(true);

            returnFields.add(field);
        }

        for (ColumnConfig column : formItems) {
            SectionField sectionField = new SectionField();
            sectionField.X2(column.k());
            sectionField.Y2(column.t());
            sectionField.S2(column.o());
            sectionField.R2(column.n());
            sectionField.P2(column.l());

            sectionField.V0(column.e());
            sectionField.L0(false);
            sectionField.Q1(column.p());

            // The list returned by z() is appended to, so it must be mutable.
            List<Integer> sectionValues = this.actionStore.z(this.localFormId, column.k());

            // Adds instance numbers until the list holds B2() entries. Stored [0, 1] with B2() = 4
            // gives [0, 1, 2, 3]. Each appended value equals its position, so stored [5] with B2()
            // = 3 gives [5, 1, 2].
            for (int i = sectionValues.size(); i < ((SectionField) sectionField).B2(); i++) {
                sectionValues.add(i);
            }

            ((SectionField) sectionField).N2(new LinkedHashMap<Integer, List<SectionField>>());
            ((SectionField) sectionField).O2(new LinkedHashMap<Integer, Integer>());

            for (Integer sectionValue : sectionValues) {
                this.loadAnswers((SectionField) sectionField, sectionValue);
            }

            /* SHIFTING SECTION FIELD */
            int k = -1;
            // The comparison is strict, so on equal n() the section goes after the existing entry.
            // Sections added earlier take part in the scan. Fields with n() 1, 2, 5 and a section
            // with n() 3 put the section at index 2.
            for (int j = 0; j < returnFields.size(); j++) {
                if (returnFields.get(j).n() > (sectionField).n()) {
                    k = j;
                    break;
                }
            }

            if (k == -1) {
                returnFields.add(sectionField);
            } else {
                returnFields.add(k, sectionField);
            }
        }

        return returnFields;
    }

    // Sets n() on each returned criteria whose i() is non-empty, using the display value of the
    // matching field. If no field matches, n() is set to null. Criteria with an empty i() keep
    // their n(). Returns null when e() returns null.
    protected List<CustomerCriteria> loadFormValues(FormField fieldSpec, int sectionValue, Integer sectionNumber) {
        // Runs before the field values are read below.
        this.refreshFieldValues(false);

        List<CustomerCriteria> returnValues = this.calculator.e(this.formSpecId, fieldSpec.w(),
                sectionValue);
        // load returning values
        if (returnValues != null) {
            String value;

            for (CustomerCriteria criteria : returnValues) {
                if (!TextUtils.isEmpty(criteria.i())) {
                    FormField field = this.findFieldInGroup(criteria.i(), sectionNumber);
                    int fieldType;

                    if (field != null) {
                        fieldType = field.m0();

                        // Types 3, 4 and 11 use c0() directly. Types 7, 15 and 14 resolve the id
                        // held in T() through a lookup.
                        if (fieldType == 3 || fieldType == 4) {
                            value = field.c0();
                        } else if (fieldType == 7) {
                            value = null;
                            if (!TextUtils.isEmpty(field.T()))
                                value = "" + customerLookup.a0(Long.parseLong(field.T()));
                        } else if (fieldType == 11) {
                            value = field.c0();
                        } else if (fieldType == 15) {
                            value = null;
                            if (!TextUtils.isEmpty(field.T()))
                                value = "" + employeeRepository1.N(Long.parseLong(field.T()));
                        } else if (fieldType == 14) {
                            Attribute attribute = AttributeDao.l(getApplicationContext()).c(criteria.g());
                            FieldSpec mappedField = ActionRecordRepository.E(getApplicationContext()).g(criteria.d());
                            FieldSpec mappedAlertField = AlertStore.n(getApplicationContext()).d(criteria.d());
                            // The && checks short-circuit, so attribute is read only when T() is
                            // non-empty, and it must then be non-null. The attachment lookup is
                            // used only when the attribute and at least one mapped spec are type
                            // 14.
                            if (!TextUtils.isEmpty(field.T()) && attribute.m() == 14 && ((mappedField != null
                                    && mappedField.W() == 14) || (mappedAlertField != null && mappedAlertField.W() == 14))) {
                                value = "" + attachmentHelper.a0(Long.parseLong(field.T()));
                            } else {
                                value = this.getDisplayValue(field);
                            }
                        } else {
                            value = this.getDisplayValue(field);
                        }
                    } else {
                        value = null;
                    }
                    criteria.n(value);
                }
            }
        }

        return returnValues;
    }

    // Input views get the field colour from d(). Buttons get the primary colour. A spinner with no
    // selected view is left unchanged.
    void applyTextColor(FormField field) {
        View valueView = field.s0();
        int color;

        if (valueView != null) {
            if (valueView instanceof EditText) {
                color = field.d();
                ((EditText) valueView).setTextColor(color);
            } else if (valueView instanceof Button) {
                color = this.getPrimaryColor();
                ((Button) valueView).setTextColor(color);
            } else if (valueView instanceof Spinner) {
                Spinner spinner = (Spinner) valueView;
                if (spinner.getSelectedView() != null) {
                    color = field.d();
                    ((TextView) spinner.getSelectedView()).setTextColor(color);
                }
            } else if (valueView instanceof LinearLayout) {
                if (field.m0() == 12) {
                    // Types 12 and 13 share a layout of four buttons under R(). All four must
                    // exist there, or setTextColor throws.
                    Button viewButton = field.R().findViewById(R.id.view_button);
                    Button deleteButton = field.R().findViewById(R.id.delete_button);
                    Button captureButton = field.R().findViewById(R.id.capture_button);
                    Button pickButton = field.R().findViewById(R.id.pick_button);

                    color = this.getPrimaryColor();
                    viewButton.setTextColor(color);
                    deleteButton.setTextColor(color);
                    captureButton.setTextColor(color);
                    pickButton.setTextColor(color);
                } else if (field.m0() == 13) {
                    Button viewButton = field.R().findViewById(R.id.view_button);
                    Button deleteButton = field.R().findViewById(R.id.delete_button);
                    Button captureButton = field.R().findViewById(R.id.capture_button);
                    Button pickButton = field.R().findViewById(R.id.pick_button);

                    color = this.getPrimaryColor();
                    viewButton.setTextColor(color);
                    deleteButton.setTextColor(color);
                    captureButton.setTextColor(color);
                    pickButton.setTextColor(color);
                } else if (field.m0() == 18) {
                    // Type 18 colours its text box like an input and its search button like a
                    // button.
                    EditText pickPlaceEditText = field.R().findViewById(R.id.pick_location_edittext);
                    Button searchButton = field.R().findViewById(R.id.pick_location_button);

                    color = field.d();
                    pickPlaceEditText.setTextColor(color);

                    color = this.getPrimaryColor();
                    searchButton.setTextColor(color);
                } else if (field.m0() == 17) {
                    // For type 17, i0() is cast to Button. It must be a Button whenever it is
                    // non-null.
                    View layout = field.i0();
                    if (layout != null) {
                        Button pickButton = (Button) layout;
                        color = this.getPrimaryColor();
                        pickButton.setTextColor(color);
                    }
                }
            }
        }
    }

    // parses the expression and returns the set built by the visitor
    Set<String> parseVariables(String expressionStringBuilder) {
        Set<String> data;

        ANTLRInputStream input = new ANTLRInputStream(expressionStringBuilder);

        ExpressionLexer lexer = new ExpressionLexer(input);

        CommonTokenStream tokens = new CommonTokenStream(lexer);

        ExpressionParser parser = new ExpressionParser(tokens);

        ExpressionParser.ExpressionParseTree tree = parser.b();
        FormExpressionVisitor visitor = new FormExpressionVisitor();
        // The visitor must return a Set<String> for this tree. Any other result throws
        // ClassCastException here.
        data = (Set<String>) visitor.visit(tree);

        return data;
    }

    // Returns the next active field in display order, or null if there is none. It steps into a
    // section's first instance and on to the next instance, and skips inactive fields by calling
    // itself again.
    FormField findNextItem(FormField currentField) {
        FormField nextField = null;

        // A plain field is found by its g0() id. If the current field's g0() is null nothing
        // matches, so the result is null.
        if (currentField instanceof SectionField == false) {
            for (int i = 0; i < this.currentFields.size(); i++) {
                FormField field = this.currentFields.get(i);

                if (field.g0() != null && field.g0().equals(currentField.g0())) {
                    if ((i + 1) < this.currentFields.size()) {
                        if (this.currentFields.get(i + 1) instanceof SectionField == false) { // normal field
                            if (this.isFieldActive(this.currentFields.get(i + 1))) {
                                nextField = this.currentFields.get(i + 1);
                            } else {
                                nextField = this.findNextItem(this.currentFields.get(i + 1));
                            }
                        } else { // section field
                            SectionField field1 = (SectionField) this.currentFields.get(i + 1);
                            // Entering a section goes to the first field of its first key in w2().
                            // That is the insertion order set up by buildItems and loadAnswers.
                            if (field1.w2().size() > 0) {
                                Iterator<Integer> iterator = field1.w2().keySet().iterator();

                                if (iterator.hasNext()) {
                                    int number = iterator.next();
                                    // Each instance list reached here must be non-empty, because
                                    // get(0) throws on an empty list.
                                    if (this.isFieldActive(field1.w2().get(number).get(0))) {
                                        nextField = field1.w2().get(number).get(0);
                                    } else {
                                        nextField = this.findNextItem(field1.w2().get(number).get(0));
                                    }
                                }
                            } else {
                                nextField = this.findNextItem(this.currentFields.get(i + 1));
                            }
                        }
                    }
                    break;
                }
            }
        } else if (currentField instanceof SectionField) { // current field is section field
            // A SectionField with a g0() is a field inside one instance. G2() matches it to its
            // owning section and E2() names its instance.
            if (currentField.g0() != null) { // field inside a section
                int sectionIndex = 0;

                // find the section that holds the current field
                SectionField field = (SectionField) currentField;
                SectionField field1 = null;
                // The owning section must be in currentFields. Otherwise field1 stays null and the
                // lookup below throws.
                for (int i = 0; i < this.currentFields.size(); i++) {
                    if (this.currentFields.get(i) instanceof SectionField) {
                        SectionField field2 = (SectionField) this.currentFields.get(i);

                        if (field2.G2() != null && field2.G2().equals(field.G2())) {
                            field1 = field2;

                            sectionIndex = i;

                            break;
                        }
                    }
                }

                // field1 is the required section field

                List<SectionField> fields = field1.w2().get(field.E2());

                if (fields != null && fields.size() > 0) {
                    for (int i = 0; i < fields.size(); i++) {
                        FormField field3 = fields.get(i);

                        if (field3.g0() != null && field3.g0().equals(currentField.g0())) {
                            if ((i + 1) < fields.size()) {
                                if (fields.get(i + 1) instanceof SectionField) {
                                    if (this.isFieldActive(fields.get(i + 1))) {
                                        nextField = fields.get(i + 1);
                                    } else {
                                        nextField = this.findNextItem(fields.get(i + 1));
                                    }
                                }
                            } else { // there is no following field in current set
                                // Finds the key after E2() in iteration order (k) and the largest
                                // key (max). With keys 0, 2, 5 and E2() = 2, k = 5 and max = 5.
                                // With E2() = 5, k stays -1 and the walk leaves the section.
                                int k = -1;
                                int max = 0;
                                boolean isFound = false;

                                for (Integer number : field1.w2().keySet()) {
                                    if (isFound == true) {
                                        isFound = false;
                                        k = number;
                                    }

                                    if (Utils.areEqual(field.E2(), number)) {
                                        isFound = true;
                                    }

                                    if (number > max) {
                                        max = number;
                                    }
                                }

                                // Leaving the section depends on E2() being the largest key, not
                                // the last one in order.
                                if (field.E2() < max) {
                                    // jump to the next set
                                    List<SectionField> nextFields = field1.w2().get(k);
                                    if (nextFields != null && nextFields.size() > 0) {
                                        if (this.isFieldActive(nextFields.get(0))) {
                                            nextField = nextFields.get(0);
                                        } else {
                                            nextField = this.findNextItem(nextFields.get(0));
                                        }
                                    }
                                } else { // jump to the item after the section
                                    // When the section is the last entry in currentFields,
                                    // nextField stays null.
                                    if ((sectionIndex + 1) < this.currentFields.size()) {
                                        if (this.currentFields.get(sectionIndex + 1) instanceof SectionField == false) {
                                            if (this.isFieldActive(this.currentFields.get(sectionIndex + 1))) {
                                                nextField = this.currentFields.get(sectionIndex + 1);
                                            } else {
                                                nextField = this.findNextItem(this.currentFields.get(sectionIndex + 1));
                                            }
                                        } else {
                                            SectionField field2 = (SectionField) this.currentFields.get(sectionIndex + 1);

                                            if (field2.w2().size() > 0) {
                                                Iterator<Integer> iterator = field2.w2().keySet().iterator();

                                                if (iterator.hasNext()) {
                                                    int number = iterator.next();
                                                    if (this.isFieldActive(field2.w2().get(number).get(0))) {
                                                        nextField = field2.w2().get(number).get(0);
                                                    } else {
                                                        nextField = this.findNextItem(field2.w2().get(number).get(0));
                                                    }
                                                }
                                            } else {
                                                nextField = this.findNextItem(this.currentFields.get(sectionIndex + 1));
                                            }
                                        }
                                    }
                                }
                            }

                            break;
                        }
                    }
                }
            } else { // section field without an id
                // A section with no g0() is matched by equals(). The entry after it is returned as
                // it stands, even when that entry is itself a section.
                for (int i = 0; i < this.currentFields.size(); i++) {
                    if (this.currentFields.get(i).equals(currentField)) {
                        if ((i + 1) < this.currentFields.size()) {
                            if (this.isFieldActive(this.currentFields.get(i + 1))) {
                                nextField = this.currentFields.get(i + 1);
                            } else {
                                try {
                                    nextField = this.findNextItem(this.currentFields.get(i + 1));
                                } finally {

                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

        return nextField;
    }

}
