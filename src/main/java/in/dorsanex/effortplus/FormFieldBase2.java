/*
 * Abstract base for form field controllers: a subclass builds the view, and this class recomputes
 * the field's value, sets the view's enabled state and colors it, and stores the result through
 * the host's database. In edit mode, refreshView and applyRecordStyle run recalculate and then
 * updateVisibility. applyRecordStyle also evaluates color rules and can copy the color from
 * another field. recalculate may first try an auto-match that picks the best record id through
 * ContractStore. It then parses the field's formula with an ANTLR lexer and parser, evaluates it
 * with EvalVisitor, and formats the result by field type. The FormField model is the shared state
 * that every step reads and writes.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.y3.AlertStore2;
import in.dorsanex.effortplus.y3.ContractStore;
import in.dorsanex.effortplus.y3.FormLookup;
import in.dorsanex.effortplus.expression.EvalVisitor;
import in.dorsanex.effortplus.expression.ExpressionLexer;
import in.dorsanex.effortplus.expression.ExpressionParser;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FieldStatus;
import in.dorsanex.effortplus.model.FormField;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;

public abstract class FormFieldBase2 {

    /**
     * Supplies the form name, database, selected record, edit mode and view lookup that the
     * methods below rely on.
     */
    protected FormHost host;
    /**
     * The model this controller reads and writes; recalculate and applyRecordStyle persist it with
     * save on the host database.
     */
    protected FormField field;
    protected Context context;

    public FormFieldBase2(Context context, FormHost host, FormField field) {
        this.context = context;
        this.host = host;
        this.field = field;
    }

    public abstract View createView();

    private void updateVisibility(View view) {
        if (field.hasVisibilityRule()) {
            // Visibility is sampled before and after showFieldError, and the field's view is shown
            // or hidden only when that call changed the result.
            boolean isVisible = field.isVisible(host);
            host.showFieldError(field);
            if (isVisible != field.isVisible(host)) {
                View fieldView = host.getFieldView(field);
                if (fieldView != null) {
                    fieldView.setVisibility(field.isVisible(host) ? View.VISIBLE : View.GONE);
                }
            }
        }

        // applyVisibility goes to host.setViewEnabled, so this toggles whether the view is
        // enabled, not whether it is shown.
        if (field.isReadOnly(host) || !field.isEditable()) {
            applyVisibility(view, false);
        } else {
            applyVisibility(view, true);
        }

        // Type 23 is the type that recalculate formats as currency; here its spec is flagged as
        // computed.
        if (field.getType() == 23) {
            field.getSpec(host).setComputed(true);
        }
    }

    public String getValue() {
        return field.getValue();
    }

    /**
     * Returns null when the formula text cannot be read, after showing a toast, or when evaluation
     * throws; otherwise it returns whatever the visitor produced.
     */
    protected Object evaluateExpression(HashMap<String, Object> variableValues) {
        int precision = 0;
        // The instance index, when present, is passed to EvalVisitor as its precision argument;
        // otherwise 0 is passed.
        if (field.getInstanceIndex() != null) {
            precision = field.getInstanceIndex().intValue();
        }

        EvalVisitor eval = new EvalVisitor(variableValues, precision);
        Object result = null;
        StringReader reader = new StringReader(field.getSpec(host).getFormula());
        ANTLRInputStream input = null;
        try {
            input = new ANTLRInputStream(reader);
        } catch (IOException e) {
            Toast.makeText(host.getContext(), "Could not compute " + field.getSpec(host).getLabel(), Toast.LENGTH_LONG).show();
            return null;
        }

        ExpressionLexer lexer = new ExpressionLexer(input);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ExpressionParser parser = new ExpressionParser(tokens);
        // Only the visit is inside the try, so an exception thrown by parse() reaches the caller,
        // while an evaluation exception just leaves the result null.
        ExpressionParser.ParseContext tree = parser.parse();
        try {
            result = eval.visit(tree);
        } catch (Exception e) {
            // evaluation errors leave the result null
        }
        return result;
    }

    /**
     * The cast means any view that is not a TextView throws ClassCastException; null gives an
     * empty string and anything else its trimmed text.
     */
    protected String getTextOf(View view) {
        TextView textView = (TextView) view;
        if (textView == null)
            return "";
        else
            return textView.getText().toString().trim();
    }

    /**
     * Only when the host's view for this field is a LinearLayout, a controller is built for it
     * through the factory and validated with errors hidden and silent mode on.
     */
    protected void applyLinearLayoutOptions() {
        View frameLayout = host.getFieldView(field);
        if (frameLayout instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) frameLayout;
            FormFieldBase formField = FieldControllerFactory.create(context, host, linearLayout, field);
            ValidationState validationState = new ValidationState();
            validationState.setShowErrors(false);
            validationState.setSilent(true);
            formField.validate(validationState);
        }
    }

    /**
     * With no color, an EditText gets the default background and any other view goes transparent;
     * otherwise "#" is prefixed, so "FF0000" becomes "#FF0000", and Color.parseColor throws
     * IllegalArgumentException on an invalid string.
     */
    protected void setBackgroundFromHex(View view, String colorHex, Integer transparency) {

        if (view == null)
            return;

        if (TextUtils.isEmpty(colorHex)) {
            if (view instanceof EditText) {
                if (Build.VERSION.SDK_INT >= 16) {
                    // The background of a new EditText is copied so that clearing a color restores
                    // the platform's default field background instead of a flat color.
                    view.setBackground(new EditText(context).getBackground());
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            view.setBackgroundColor(Color.parseColor("#" + colorHex));
        }
    }

    /**
     * Recomputes the value in up to three steps: an optional auto-match that stores a matched
     * record id as the computed value, then either the simple-type formula path or the non-simple
     * path, which formats the result by type.
     */
    public void recalculate() {
        FieldSpec fieldSpec = field.getSpec(host);

        ContractStore contractStore = ContractStore.getInstance(host.getApplicationContext());
        FormLookup formLookup = FormLookup.getInstance(host.getApplicationContext());

        // The auto-match runs only when the field is set to auto-match and the host accepts the
        // field's trigger for this form.
        if (field.isAutoMatch() && host.matchesValue(host.getFormName(),
                this.field.getTrigger())) {
            String trigger = this.field.getTrigger();

            // Six sibling fields are found by unique id built from the trigger and form name; the
            // last four are fetched for this field's instance index, the first two without one.
            FormField nameFe = FormField.findByUniqueId(host.getDatabase(), host.buildFilter(trigger, host.getFormName(),
                    7, 1), null);

            FormField numericFe = FormField.findByUniqueId(host.getDatabase(), host.buildFilter(trigger, host.getFormName(),
                    3, 1), null);

            FormField imagesFe1 = FormField.findByUniqueId(host.getDatabase(), host.buildFilter(trigger, host.getFormName(),
                    2, 2), field.getInstanceIndex());

            FormField imageLookup1 = FormField.findByUniqueId(host.getDatabase(), host.buildFilter(trigger, host.getFormName(),
                    16, 2), field.getInstanceIndex());

            FormField erpLookupUrlMaterial = FormField.findByUniqueId(host.getDatabase(), host.buildLookupUrl(trigger, host.getFormName(),
                    14, 2, "Product"), field.getInstanceIndex());

            FormField erpLookupUrlUom = FormField.findByUniqueId(host.getDatabase(), host.buildLookupUrl(trigger, host.getFormName(),
                    14, 2, "UOM"), field.getInstanceIndex());

            // Matching goes ahead only when all six fields exist and have values; otherwise this
            // step changes nothing.
            if (numericFe != null && numericFe.getValue() != null &&
                    erpLookupUrlMaterial != null && erpLookupUrlMaterial.getValue() != null &&
                    imagesFe1 != null && imagesFe1.getValue() != null &&
                    nameFe != null && nameFe.getValue() != null &&
                    imageLookup1 != null && imageLookup1.getValue() != null &&
                    erpLookupUrlUom != null && erpLookupUrlUom.getValue() != null) {
                String targetFormName = formLookup.getTargetFormName(host.getFormName());
                String formElementName = formLookup.getTargetElementId(host.getFormName());
                // A linked form uses the binding-based match, which also needs a target form id
                // and a target element name; otherwise the simple match runs against this form's
                // data.
                boolean isLookup = formLookup.isLinked(host.getFormName());
                String bestMatchId = null;
                Long targetFormId = null;
                Long formElementId = null;
                targetFormId = formLookup.findFormId(host.getSelectedId(), targetFormName);
                if (isLookup) {
                    if (targetFormId != null && formElementName != null) {
                        // Long.valueOf throws NumberFormatException if the target element name is
                        // not numeric.
                        formElementId = Long.valueOf(formElementName);
                        bestMatchId = findBestMatchId(host.getFormName(), targetFormId, formElementId, formLookup, contractStore,
                                nameFe.getValue(), numericFe.getValue(), imagesFe1.getValue(), erpLookupUrlMaterial.getValue(),
                                imageLookup1.getValue(), erpLookupUrlUom.getValue());
                    }
                } else {
                    bestMatchId = findBestMatchIdSimple(host.getFormName(), contractStore, nameFe.getValue(),
                            numericFe.getValue(), imagesFe1.getValue(), erpLookupUrlMaterial.getValue(),
                            imageLookup1.getValue(), erpLookupUrlUom.getValue());
                }
                // On a match, the id becomes the computed value and the plain value is cleared, so
                // lastValue records what getValue() returns after clearing; with no match, only
                // the computed value is cleared. Both cases mark the field unmodified and save it.
                if (bestMatchId != null) {
                    this.field.setComputedValue(bestMatchId);
                    this.field.setValue(null);
                    this.field.setLastValue(getValue());
                    this.field.setModified(false);
                    this.field.save(host.getDatabase());
                } else {
                    this.field.setComputedValue(null);
                    this.field.setModified(false);
                    this.field.save(host.getDatabase());
                }

            }
        }

        // Simple types use their formula, or their default formula only on the initial
        // computation. The result becomes the value (and the computed value). A null result
        // changes nothing. The early return keeps the non-simple branch from also running.
        if (FieldSpec.isSimpleType(fieldSpec.getType()) &&
                (fieldSpec.hasFormula() || fieldSpec.hasDefaultFormula() && field.isInitialComputation())) {
            // This runs even after an auto-match above, so a non-null result overwrites the
            // computed value that step saved.
            Object result = evaluateExpression(field.getVariableValues(host));
            if (result != null) {
                this.field.setComputedValue(result.toString());
                this.field.setValue(result.toString());
                this.field.setLastValue(getValue());
                this.field.save(host.getDatabase());
            }
            return;
        }

        // Non-simple types evaluate when they have a formula the user has not edited, when they
        // are type 23, or on the initial computation with a default formula; a user edit therefore
        // blocks only the first case.
        if (!FieldSpec.isSimpleType(fieldSpec.getType()) &&
                (fieldSpec.hasFormula() && !field.isUserEdited() ||
                fieldSpec.getType() == 23 ||
                fieldSpec.hasDefaultFormula() && field.isInitialComputation())) {
            HashMap<String, Object> variableValues = field.getVariableValues(host);
            Object result = evaluateExpression(variableValues);
            // Each of the four handles comes from FieldSpecStore.getInstance(context); form type 7
            // reads through the attachment and alert handles, and other form types through the
            // other two.
            FieldSpecStore fileAnswerDb = FieldSpecStore.getInstance(context);
            FieldSpecStore fileAttachmentDb = FieldSpecStore.getInstance(context);
            FieldSpecStore actionRecordRepository = FieldSpecStore.getInstance(context);
            FieldSpecStore alertStore = FieldSpecStore.getInstance(context);
            if (result != null) {
                // Type 23 parses the result as a double and formats it with the currency stored
                // for the field's form id; a non-numeric result throws NumberFormatException.
                if (fieldSpec.getType() == 23) {
                    if (field.getFormType() == 7) {
                        setValue(CurrencyFormatter.format(Double.parseDouble(result.toString()),
                                fileAttachmentDb.getCurrency(field.getFormId())));
                    } else {
                        setValue(CurrencyFormatter.format(Double.parseDouble(result.toString()),
                                fileAnswerDb.getCurrency(field.getFormId())));
                    }
                } else if (fieldSpec.getType() == 2 || fieldSpec.getType() == 16) {
                    // If the precision is missing or -1, type 16 uses 2 decimals and type 2 uses
                    // 0. For example, 3.456 becomes "3.46" for type 16 and "3" for type 2,
                    // formatted in the default locale.
                    Integer precision = fieldSpec.getPrecision();
                    if (precision == null || precision == -1) {
                        precision = (fieldSpec.getType() == 16) ? 2 : 0;
                    }
                    setValue(String.format("%." + precision + "f", Double.parseDouble(result.toString())));
                } else {
                    // For type 1, a stored lookup value for the form and the selected record
                    // replaces the formula result; if that lookup returns null, the value is left
                    // as it was.
                    if (field.getFormType() == 7 && fieldSpec.getType() == 1 &&
                            fileAttachmentDb.hasLookupValue(field.getFormId(), host.getSelectedId())) {
                        String value = alertStore.getLookupValue(field.getFormId(), host.getSelectedId());
                        if (value != null) {
                            setValue(value);
                            this.field.setLookupValue(value);
                        }
                    } else if (field.getFormType() != 7 && fieldSpec.getType() == 1 &&
                            fileAnswerDb.hasLookupValue(field.getFormId(), host.getSelectedId())) {
                        String value = actionRecordRepository.getLookupValue(field.getFormId(), host.getSelectedId());
                        if (value != null) {
                            setValue(value);
                            this.field.setLookupValue(value);
                        }
                    } else {
                        setValue(result.toString());
                    }
                }
                // After any non-null result, the computed value is cleared and lastValue takes the
                // new value before the field is saved.
                this.field.setComputedValue(null);
                this.field.setLastValue(getValue());
                this.field.save(host.getDatabase());
            } else if (result == null && fieldSpec.getType() == 23) {
                if (field.getFormType() == 7) {
                    setValue(CurrencyFormatter.format(0.0,
                            fileAttachmentDb.getCurrency(field.getFormId())));
                } else {
                    setValue(CurrencyFormatter.format(0.0,
                            fileAnswerDb.getCurrency(field.getFormId())));
                }
                this.field.setComputedValue(null);
                this.field.setLastValue(getValue());
                this.field.save(host.getDatabase());
            } else if (result == null && fieldSpec.getType() == 1) {
                String value = null;
                if (field.getFormType() == 7 &&
                        fileAttachmentDb.hasLookupValue(field.getFormId(), host.getSelectedId())) {
                    value = alertStore.getLookupValue(field.getFormId(), host.getSelectedId());
                    if (value != null) {
                        setValue(value);
                    }
                } else if (field.getFormType() != 7 &&
                        fileAnswerDb.hasLookupValue(field.getFormId(), host.getSelectedId())) {
                    value = actionRecordRepository.getLookupValue(field.getFormId(), host.getSelectedId());
                    if (value != null) {
                        setValue(value);
                    }
                }
                if (value != null) {
                    this.field.setLookupValue(value);
                    this.field.save(host.getDatabase());
                }
            }
        }
    }

    /**
     * Narrows ContractStore candidates step by step: resolve the bound column path, filter by
     * productId, minimum score and menuId, filter by type using itemNameString, then score the
     * rest and take a lowest-scoring key. Any empty step returns null, and itemTypeId and
     * itemNameId must parse as doubles.
     */
    private String findBestMatchId(String targetFormName, Long targetFormId, Long formElementId, FormLookup formLookup,
                                   ContractStore contractStore, String itemNameString, String transactonType, String itemTypeId, String productId,
                                   String itemNameId, String menuId) {

        String bestMatchingId = null;
        // Bindings are fetched with second argument 1 for the target form and 4 for the element,
        // and matching needs both to be non-empty.
        HashMap<Integer, Long> bindings = formLookup.getFieldIds(targetFormId, 1);
        HashMap<Integer, Long> targetBindings = formLookup.getFieldIds(formElementId, 4);
        if (bindings.size() > 0 && targetBindings.size() > 0) {
            String foundColumnPath = contractStore.findBoundColumnPath(bindings,
                    targetFormId, targetFormName,
                    contractStore.findBoundTargetColumn(targetBindings, formElementId, targetFormName, transactonType));

            double minScore = Double.parseDouble(itemTypeId);
            if (!TextUtils.isEmpty(foundColumnPath)) {
                List<Long> datesList = contractStore.filterBoundCandidates(bindings, targetFormName, foundColumnPath,
                        productId, minScore, menuId);

                if (datesList != null && datesList.size() > 0) {
                    List<Long> sortedList = contractStore.filterBoundByType(bindings, targetFormName, datesList,
                            itemNameString);
                    if (sortedList != null && sortedList.size() > 0) {
                        // rank the list
                        double maxScore = Double.parseDouble(itemNameId);
                        Map<Long, Double> scoreMap = contractStore.scoreBoundCandidates(bindings, targetFormName,
                                sortedList, maxScore, itemTypeId);

                        // find the last entry with the min score
                        Double minElement = Collections.min(scoreMap.values());
                        Long bestColumnPathId = null;
                        for (Long key : scoreMap.keySet()) {
                            Double value = scoreMap.get(key);
                            if (value.equals(minElement)) {
                                bestColumnPathId = key;
                            }
                        }

                        if (bestColumnPathId != null) {
                            bestMatchingId = bestColumnPathId.toString();
                        }
                    }
                }
            }
        }
        return bestMatchingId;
    }

    /**
     * Same narrowing as findBestMatchId, but keyed only by form name and without bindings;
     * itemType is the minimum score and defaultItemNameId the maximum score.
     */
    private String findBestMatchIdSimple(String formName, ContractStore contractStore,
                                         String itemNameString, String transactionType, String itemType, String productId,
                                         String defaultItemNameId, String menuId) {
        String bestMatchingId = null;
        String foundColumnPath = contractStore.findColumnPath(formName,
                contractStore.findTargetColumn(formName, transactionType));

        double minScore = Double.parseDouble(itemType);
        if (!TextUtils.isEmpty(foundColumnPath)) {
            List<Long> datesList = contractStore.filterCandidates(formName, foundColumnPath,
                    productId, minScore, menuId);
            if (datesList != null && datesList.size() > 0) {
                List<Long> sortedList = contractStore.filterByType(formName, datesList,
                        itemNameString);
                if (sortedList != null && sortedList.size() > 0) {
                    // rank the list
                    double maxScore = Double.parseDouble(defaultItemNameId);
                    Map<Long, Double> scoreMap = contractStore.scoreCandidates(formName,
                            sortedList, maxScore, itemType);

                    // find the last entry with the min score
                    Double minElement = Collections.min(scoreMap.values());
                    Long bestColumnPathId = null;
                    for (Long key : scoreMap.keySet()) {
                        Double value = scoreMap.get(key);
                        if (value.equals(minElement)) {
                            bestColumnPathId = key;
                        }
                    }

                    if (bestColumnPathId != null) {
                        bestMatchingId = bestColumnPathId.toString();
                    }
                }
            }
        }
        return bestMatchingId;
    }

    /**
     * Empty here; a subclass may override this to react to clicks on the field.
     */
    public void onFieldClick(View view) {
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    protected void applyVisibility(View view, boolean isVisible) {
        host.setViewEnabled(view, isVisible);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Applies only the parts of the status that are set: "s", "m" and "l" map to the platform
     * small, medium and large appearances, and other codes are ignored.
     */
    protected void applyTextStyle(TextView view, FieldStatus status) {
        if (status == null)
            return;

        String textFormat = status.getTextSize();
        if (!TextUtils.isEmpty(textFormat)) {
            switch (textFormat) {
                case "s":
                    view.setTextAppearance(context, android.R.style.TextAppearance_Small);
                    break;
                case "m":
                    view.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    break;
                case "l":
                    view.setTextAppearance(context, android.R.style.TextAppearance_Large);
                    break;
            }
        }

        // Color is set after the text appearance because setTextAppearance also sets a text color
        // that would override it; link color follows only outside edit mode.
        int textColor = status.getTextColor();
        if (textColor != 0) {
            view.setTextColor(textColor);
            if (!host.isInEditMode())
                view.setLinkTextColor(textColor);
        }

        int textStyle = status.getTextStyle();
        if (textStyle != 0) {
            // The style is combined with the current typeface, and the underline flag is only ever
            // added, never cleared, by this method.
            view.setTypeface(view.getTypeface(), textStyle);
        }

        if (status.isUnderlined() != null && status.isUnderlined()) {
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    protected void applyTextStyleById(TextView view, Long id) {
        if (id != null) {
            // The status comes from AlertStore2; a null id leaves the view as it is.
            applyTextStyle(view, AlertStore2.getInstance(context.getApplicationContext()).getStatus(id));
        }
    }

    /**
     * recalculate's non-simple path writes through this method so that subclass normalization
     * applies, while its simple-type path calls field.setValue directly.
     */
    protected void setValue(String value) {
        field.setValue(value);
    }

    public void refresh() {
        refreshView(host.createFieldView(field));
    }

    /**
     * Recalculates and reapplies the enabled state only in edit mode, and returns false in every
     * case.
     */
    public boolean refreshView(View view) {
        if (view == null)
            return false;

        //In Edit Mode
        if (host.isInEditMode()) {
            recalculate();
            updateVisibility(view);
        }
        return false;
    }

    public void refreshCurrent() {
        applyRecordStyle(host.createFieldView(field));
    }

    /**
     * Does what refreshView does and then applies color: a color condition or formula is evaluated
     * and saved before the background is set.
     */
    public void applyRecordStyle(View view) {
        if (view == null)
            return;

        if (host.isInEditMode()) {
            recalculate();
            updateVisibility(view);
        }

        if (!TextUtils.isEmpty(field.getColorCondition()) || !TextUtils.isEmpty(field.getColorFormula())) {
            field.evaluateColor(host);
            field.save(host.getDatabase());
            setBackgroundFromHex(view, field.getColorHex(), field.getInstanceIndex());
        }

        if (field.hasColorSource()) {
            // A color source field, when found for this instance index, sets the background after
            // the step above and so overrides it; if it has no color, the default background
            // returns.
            FormField colorHost = FormField.findByUniqueId(host.getDatabase(), field.getColorSource(), field.getInstanceIndex());
            if (colorHost != null) {
                String color = colorHost.getColorHex();
                setBackgroundFromHex(view,color,field.getInstanceIndex());
            }
        }
    }
}
