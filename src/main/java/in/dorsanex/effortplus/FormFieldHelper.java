/*
 * Builds, checks and stores one form field's row. buildView lays out a label, a help icon, an
 * optional refresh button and the input view from FieldViewHandler, and tags them so later calls
 * can find them again. validate runs a fixed chain of checks that stops at the first failure; each
 * check writes its message onto the shared field, saves it and leaves display to reportValidation.
 * Some checks also bump static counters and a warning buffer on AdvancedFormActivity. saveField
 * then writes or deletes the stored value and any attachment inside the caller's DbSession,
 * choosing section or plain stores by the field's spec.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.db.FieldValueRepository;
import in.dorsanex.effortplus.db.FormFilesDb;
import in.dorsanex.effortplus.db.FormSectionValuesDb;
import in.dorsanex.effortplus.model.FieldAnswer;
import in.dorsanex.effortplus.model.FieldValue;
import in.dorsanex.effortplus.y3.AlertStore2;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.FieldAnswerStore;
import in.dorsanex.effortplus.y3.FormRepository;
import in.dorsanex.effortplus.y3.FormValidator2;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.EntityValue;
import in.dorsanex.effortplus.model.FieldStatus;
import in.dorsanex.effortplus.model.FieldValue2;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.ValidationRule;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormFieldHelper extends FormFieldBase {
    /**
     * Set from the "cardviewStyleForms" preference each time buildView runs; it decides whether
     * buildView returns the outer card container or the bare row.
     */
    private boolean useCardView;
    /**
     * Instance initializers run after the superclass constructor returns, so the context inherited
     * from FormFieldBase is already set when this is evaluated.
     */
    private PreferenceStore preferences = PreferenceStore.getInstance(context);

    public FormFieldHelper(Context context, FormHost host, LinearLayout parentView, FormField field) {
        super(context, host, parentView, field);
    }

    /**
     * Passes empty values and every field whose type is not 8; only a non-empty type 8 value is
     * matched against the address pattern, and a mismatch saves the error on the field before
     * returning false.
     */
    private boolean validateEmail(ValidationState state) {
        String label;
        if (!TextUtils.isEmpty(field.getLabel())) {
            label = field.getLabel();
        } else {
            label = field.getSpec(host).getLabel();
        }
        if (field.isValueEmpty()) {
            return true;
        }
        if (field.getType() != 8) {
            return true;
        }
        String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        if (Pattern.matches(regex, field.getValue())) {
            return true;
        } else {
            field.setErrorMessage(label + " has invalid email address.");
            field.save(host.getDatabase());
            return false;
        }
    }

    /**
     * Applies the form's stored validation rules to non-empty fields of types 2, 3, 11, 16 and 19.
     * A rule that "holds" here marks a problem, so a true combined result sets the error and
     * returns false.
     */
    private boolean validateRules(ValidationState state) {
        String label;
        if (!TextUtils.isEmpty(field.getLabel())) {
            label = field.getLabel();
        } else {
            label = field.getSpec(host).getLabel();
        }
        if (field.isValueEmpty()) {
            return true;
        }
        switch (field.getType()) {
            case 2:
            case 3:
            case 11:
            case 16:
            case 19:
                break;
            default:
                return true;
        }
        // Rules are looked up by form id and the field's record id; an empty list means the field
        // has nothing to check and passes.
        List<ValidationRule> rules = FormValidator2.getInstance(host.getApplicationContext()).findRules(host.getFormId(), field.getRecordId());
        if (rules.isEmpty()) {
            return true;
        }
        // The first rule's join type sets the mode for the whole list. Mode 0 starts from false
        // and ORs, any other mode starts from true and ANDs, so with rules that hold, hold and
        // fail, mode 0 gives true (flagged) and mode 1 gives false (passes).
        int combineMode = rules.get(0).getJoinType();
        boolean resultValue = combineMode != 0;
        for (ValidationRule rule : rules) {
            boolean ruleMet;
            if (combineMode == 0) {
                ruleMet = false;
            } else {
                ruleMet = true;
            }
            // The switch above already limits types to these five, so one of the two branches
            // always replaces the default ruleMet.
            if (field.getType() == 2 || field.getType() == 16) {

                ruleMet = validateNumber(field, rule);


            } else if (field.getType() == 3 || field.getType() == 19 || field.getType() == 11) {
                // Section fields look up their spec id by unique id and section id, plain fields
                // by unique id alone; the id then gives the stored minimum and maximum date
                // strings.
                Long linkId;
                if (field.isSectionField()) {
                    linkId = FieldSpecStore.getInstance(context).getSectionFieldSpecId(field.getUniqueId(), field.getSectionId());
                } else {
                    linkId = FieldSpecStore.getInstance(context).getFieldSpecId(field.getUniqueId());
                }
                String startDate = FieldSpecStore.getInstance(context).getMinDate(linkId);
                String endDate = FieldSpecStore.getInstance(context).getMaxDate(linkId);
                // Both branches make the same call; validateDate itself decides from startDate and
                // endDate which comparison to use.
                if (startDate != null || endDate != null) {
                    ruleMet = validateDate(field, rule, startDate, endDate);

                } else {
                    ruleMet = validateDate(field, rule, startDate, endDate);

                }
            }
            // Mode 0 flags the field when any rule matches, other modes only when every rule matches
            if (combineMode == 0) {
                resultValue = resultValue || ruleMet;
            } else {
                resultValue = resultValue && ruleMet;
            }
        }
        // Message, error level and the counters come from the first rule only, whichever rules
        // actually held; a blank message falls back to the generic text built from the label.
        if (resultValue) {
            String message = rules.get(0).getMessage();
            if (TextUtils.isEmpty(message)) {
                message = "Field validation specified for " + label
                        + " failed";
            }
            field.setErrorMessage(message);
            field.setErrorLevel(rules.get(0).getErrorLevel());
            // Level 2 is treated as a warning: its text joins the shared warning buffer,
            // activeFormCount grows and the field's own error is cleared, so reportValidation
            // shows no toast for it. Any other level counts as blocking. Both paths still return
            // false, which stops the remaining checks in validate.
            if (rules.get(0).getErrorLevel() == 2) {
                AdvancedFormActivity.warningMessage.append(" *  " + message + "\n");
                AdvancedFormActivity.activeFormCount = AdvancedFormActivity.activeFormCount + 1;
                field.setErrorMessage(null);
            } else {
                AdvancedFormActivity.blockingWarningCount = AdvancedFormActivity.blockingWarningCount + 1;
            }
            field.save(host.getDatabase());
            return false;
        }
        return true;
    }

    /**
     * Length limits apply only to non-empty fields of types 1 and 9. Each limit is optional: a
     * null minimum or maximum from the spec skips that side.
     */
    private boolean validateLength(ValidationState state) {
        String label;
        if (!TextUtils.isEmpty(field.getLabel())) {
            label = field.getLabel();
        } else {
            label = field.getSpec(host).getLabel();
        }
        if (field.isValueEmpty()) {
            return true;
        }
        Integer fieldType = field.getType();
        if (fieldType != 1 && fieldType != 9) {
            return true;
        }
        // Check for minimum length
        Integer minLength = field.getSpec(host).getMinLength();
        // With a minimum of 3, "ab" (length 2) fails with "... cannot be shorter than 3
        // characters." and the maximum is never checked.
        if (minLength != null && field.getValue().length() < minLength) {
            field.setErrorMessage(label + " cannot be shorter than " + minLength
                    + " characters.");
            field.save(host.getDatabase());
            return false;
        }
        // Check for maximum length
        Integer maxLength = field.getSpec(host).getMaxLength();
        if (maxLength != null && field.getValue().length() > maxLength) {
            field.setErrorMessage(label + " cannot be longer than " + maxLength
                    + " characters.");
            field.save(host.getDatabase());
            return false;
        }
        return true;
    }

    /**
     * Only non-empty type 18 fields are checked; the value must be two comma-separated numbers
     * once spaces around each part are removed.
     */
    private boolean validateLocation(ValidationState state) {
        String label;
        if (!TextUtils.isEmpty(field.getLabel())) {
            label = field.getLabel();
        } else {
            label = field.getSpec(host).getLabel();
        }
        if (field.isValueEmpty()) {
            return true;
        }
        if (field.getType() != 18) {
            return true;
        }
        String trimmedLocation = "";
        // Each part is trimmed and the parts are rejoined with commas, so " 12.5 , 77.6 " becomes
        // "12.5,77.6". A value with three parts keeps all three and then fails the two-part
        // pattern.
        String[] parts = field.getValue().split(",");
        for (int i = 0; parts != null && i < parts.length; i++) {
            trimmedLocation = trimmedLocation + parts[i].trim() + "" + (i == parts.length - 1 ? "" : ",");
        }
        // Accepts an optional sign, one or two integer digits and optional decimals, then a comma
        // and an optional sign with one to three integer digits and optional decimals; "12.5,77.6"
        // matches and "123.4,5" does not.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("^([-+]?\\d{1,2}([.]\\d+)?),\\s*([-+]?\\d{1,3}([.]\\d+)?)$");
        Matcher matcher = pattern.matcher(trimmedLocation);
        if (matcher.matches()) {
            return true;
        } else {
            field.setErrorMessage(label + " has invalid location.");
            field.save(host.getDatabase());
            return false;
        }
    }

    /**
     * Checks the stored minimum and maximum values for non-empty fields of types 2 and 16; a null
     * bound skips that side.
     */
    private boolean validateNumberRange(ValidationState state) {
        String label;
        if (!TextUtils.isEmpty(field.getLabel())) {
            label = field.getLabel();
        } else {
            label = field.getSpec(host).getLabel();
        }
        if (field.isValueEmpty()) {
            return true;
        }
        Integer fieldType = field.getType();
        if (fieldType != 16
                && fieldType != 2) {
            return true;
        }
        // validate runs validateNumeric first, so a value reaching this parse for these types has
        // already parsed as a double.
        Double value = Double.parseDouble(field.getValue());
        // Check for minimum value
        Double minLength = field.getSpec(host).getMinValue();
        if (minLength != null && value < minLength) {
            field.setErrorMessage(label + " cannot be less than " + minLength
                    + ".");
            field.save(host.getDatabase());
            return false;
        }
        // Check for maximum value
        Double maxLength = field.getSpec(host).getMaxValue();
        if (maxLength != null && value > maxLength) {
            field.setErrorMessage(label + " cannot be greater than " + maxLength
                    + ".");
            field.save(host.getDatabase());
            AdvancedFormActivity.blockingWarningCount = AdvancedFormActivity.blockingWarningCount + 1;
            return false;
        }
        return true;
    }

    /**
     * Fails only a non-empty type 9 field whose spec has a non-zero OTP status and which is not
     * yet marked verified; a null status counts the same as 0.
     */
    private boolean validateOtp(ValidationState state) {
        String label;
        if (!TextUtils.isEmpty(field.getLabel())) {
            label = field.getLabel();
        } else {
            label = field.getSpec(host).getLabel();
        }
        if (field.isValueEmpty()) {
            return true;
        }
        if (field.getType() != 9) {
            return true;
        }
        if (field.getSpec(host).getOtpStatus() == null || field.getSpec(host).getOtpStatus() == 0) {
            return true;
        }
        if (field.isOtpVerified()) {
            return true;
        }
        field.setErrorMessage("OTP verification of " + label + " is still pending.");
        field.save(host.getDatabase());
        return false;
    }

    /**
     * An empty value passes unless the field is computed and required, in which case the spec's
     * validation message becomes the error. Non-empty values are checked against the spec's
     * pattern only when one is set.
     */
    private boolean validatePattern(ValidationState state) {
        if (field.isValueEmpty() && !field.isComputed()) {
            return true;
        }
        if (field.isValueEmpty()
                && field.isComputed()
                && field.getRequired()) {
            field.setErrorMessage(field.getSpec(host).getValidationMessage());
            field.save(host.getDatabase());
            return false;
        }
        if (field.isValueEmpty()) {
            return true;
        }
        String regex;
        regex = field.getSpec(host).getPattern();
        if (TextUtils.isEmpty(regex)) {
            return true;
        }
        // Pattern.matches must match the whole value, not just a part of it; an invalid stored
        // pattern makes it throw PatternSyntaxException.
        if (Pattern.matches(regex, field.getValue())) {
            return true;
        } else {
            field.setErrorMessage(field.getSpec(host).getValidationMessage());
            field.save(host.getDatabase());
            return false;
        }
    }

    /**
     * Fails when the field is required, empty (or the literal text "null", which gets its own
     * wording) and not calculated.
     */
    private boolean validateRequired(ValidationState state) {
        String label;
        if (!TextUtils.isEmpty(field.getLabel())) {
            label = field.getLabel();
        } else {
            label = field.getSpec(host).getLabel();
        }
        // Computed fields are exempt because their value is not typed in; a required field holding
        // the four letters "null" is treated as empty.
        if (field.getRequired()
                && (field.isValueEmpty() || "null".equals(field.getValue()))
                && !field.isComputed()) {
            if (field.getValue() != null && field.getValue().equals("null")) {
                field.setErrorMessage(label
                        + " value cannot be null ");
            } else {
                field.setErrorMessage(label
                        + " is required but not supplied.");
            }
            field.save(host.getDatabase());
            // Every required-field failure adds one to the blocking count on AdvancedFormActivity,
            // alongside saving the message on the field.
            AdvancedFormActivity.blockingWarningCount = AdvancedFormActivity.blockingWarningCount + 1;
            return false;
        }
        return true;
    }

    /**
     * Only non-empty fields of types 2 and 16 must parse as numbers; this runs before
     * validateLength, validateNumberRange and validateRules, whose number parsing relies on it.
     */
    private boolean validateNumeric(ValidationState state) {
        if (field.isValueEmpty()) {
            return true;
        }
        Integer fieldType = field.getType();
        if (fieldType != 16
                && fieldType != 2) {
            return true;
        }
        if (isNumeric(field.getValue())) {
            return true;
        }
        String label = !TextUtils.isEmpty(field.getLabel()) ? field.getLabel() : field.getSpec(host).getLabel();
        field.setErrorMessage(label + " must be a number.");
        field.save(host.getDatabase());
        return false;
    }

    /**
     * A new FieldViewHandler is created on every call here and in the other delegating methods, so
     * no handler state carries over from one call to the next.
     */
    private View buildInputView() {
        return FieldViewHandler.create(context, host, field).createView();
    }

    /**
     * Builds the label text view inside the given layout parameters. Hidden fields get an empty
     * label, and visible ones are centered vertically before the status-based styling from
     * applyTextStyle is applied.
     */
    private View createLabelView(LinearLayout.LayoutParams layoutParams) {
        String label;
        if (!TextUtils.isEmpty(field.getLabel())) {
            label = field.getLabel();
        } else {
            label = field.getSpec(host).getLabel();
        }
        TextView labelView = new TextView(context);
        labelView.setLayoutParams(layoutParams);
        if (host.isInEditMode()) {
            if (field.isHiddenFor(host)) {
                labelView.setText(null);
            } else {
                // In edit mode the asterisk is added only when the field has its own label and the
                // spec asks for one; a field without its own label shows the spec's default label
                // instead of the spec label computed above.
                if (!TextUtils.isEmpty(field.getLabel())) {
                    labelView.setText(label
                            + (field.getSpec(host).hasAsterisk() ? "*"
                            : ""));
                } else {
                    labelView.setText(field.getSpec(host)
                            .getDefaultLabel());
                }
                labelView.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            if (field.isHiddenFor(host)) {
                labelView.setText(null);
            } else {
                labelView.setText(label);
                labelView.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        applyTextStyle(labelView);
        return labelView;
    }

    /**
     * Checks if a string is numeric or not
     *
     * @param str
     * @return true if numeric, false otherwise
     */
    private boolean isNumeric(String str) {
        try {
            // Double.parseDouble trims surrounding whitespace and also accepts forms such as
            // "1e3", "NaN" and "Infinity", so all of these count as numeric; a null argument
            // throws and is caught, giving false.
            Double.parseDouble(str);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * The label is found by its "label" tag under the root view; when no root view exists the
     * lookup gives null and setViewError does nothing.
     */
    protected void showLabelError() {
        View labelView = findLabelView();
        setViewError(labelView);
    }

    /**
     * EditText is tested before TextView because it is a subclass; a Spinner shows the error on
     * its currently selected item view.
     */
    protected void setViewError(View view) {
        if (view instanceof EditText) {
            ((EditText) view).setError(field.getErrorMessage());
        } else if (view instanceof Spinner) {
            TextView spinnerText = (TextView) ((Spinner) view).getSelectedView();
            spinnerText.setError(field.getErrorMessage());
        } else if (view instanceof TextView) {
            ((TextView) view).setError(field.getErrorMessage());
        }
    }

    /** A column (a section): its values are its fields', so it has no value, check or row. */
    private boolean isColumn() {
        return field.getEntityType() != null && field.getEntityType() == 2;
    }

    /**
     * Hidden fields and columns always pass, and fields that are neither validatable nor computed
     * are skipped. The checks then run in a fixed order and the first failure reports and returns
     * false, so at most one message is set per call; on success the error is cleared and saved.
     */
    @Override
    protected boolean validate(ValidationState state) {
        if (!field.isVisible(host) || isColumn()) {
            return true;
        }
        if (!field.isValidatable() && !field.isComputed()) {
            return true;
        }
        if (!validateRequired(state)) {
            reportValidation(state);
            return false;
        }
        // This must stay ahead of validateNumberRange and validateRules, which call
        // Double.parseDouble on the value without catching the exception.
        if (!validateNumeric(state)) {
            reportValidation(state);
            return false;
        }
        if (!validateLength(state)) {
            reportValidation(state);
            return false;
        }
        if (!validateNumberRange(state)) {
            reportValidation(state);
            return false;
        }
        if (!validatePattern(state)) {
            reportValidation(state);
            return false;
        }
        if (!validateOtp(state)) {
            reportValidation(state);
            return false;
        }
        if (!validateEmail(state)) {
            reportValidation(state);
            return false;
        }
        if (!validateLocation(state)) {
            reportValidation(state);
            return false;
        }
        if (!validateRules(state)) {
            reportValidation(state);
            return false;
        }
        // Clearing and saving here removes an error left by an earlier failed run once the value
        // passes every check.
        field.setErrorMessage(null);
        field.save(host.getDatabase());
        reportValidation(state);
        return true;
    }

    /**
     * Shows the field's current error on the label when the state asks for it, and as a long toast
     * when toasts are wanted, the field reports its error as shown and the level is not 2.
     */
    private void reportValidation(ValidationState state) {

        if (state.isLabelError()) {
            showLabelError();
        }
        if (state.isToast()
                && field.isErrorShown()
                && !Integer.valueOf(2).equals(field.getErrorLevel())) {
            Toast.makeText(context, field.getErrorMessage(), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The returned row is horizontalContainer, or with card style the outer container holding a
     * card that holds the row. Its children are the label group (label, help icon, optional
     * refresh button) and then the input view, each tagged for later lookups.
     */
    @Override
    public View buildView() {
        // Outside edit mode, a read-only field not shown when read-only gets no view, so callers
        // must accept null. A column (a section, entity type 2) has no row of its own here.
        if ((!host.isInEditMode() && field.isValueEmpty() && !field.isVisibleWhenReadOnly()) || isColumn()) {
            return null;
        }

        // The card is always built but is only attached when card style is on and an input view
        // exists.
        CardView mainContainer = new CardView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mainContainer.setLayoutParams(layoutParams);
        mainContainer.setCardElevation(3);
        mainContainer.setUseCompatPadding(true);


        LinearLayout container = new LinearLayout(context);
        LinearLayout horizontalContainer = new LinearLayout(context);
        // The row takes the field's view id and the "field_layout" tag, which other code can use
        // to find the whole row.
        horizontalContainer.setId(field.getViewId());
        field.setViewTag(horizontalContainer, "field_layout");

        horizontalContainer.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams fieldLayout, labelLayout;

        // Default help text for image fields; the type checks below replace or extend it.
        String infoText = "Allowed file types (jpg, jpeg, png, gif, svg)";


        // Visible fields normally sit side by side, with the label group and the input each
        // getting weight 0.5 from fieldLayout; while the host is saving, the row turns vertical
        // and both take full width. Hidden fields give the input weight 1 and let the label wrap.
        if (!field.isHiddenFor(host)) {
            if (host.isSaving()) {
                fieldLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                horizontalContainer.setOrientation(LinearLayout.VERTICAL);

            } else {
                fieldLayout = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                horizontalContainer.setOrientation(LinearLayout.HORIZONTAL);
            }
            labelLayout = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        } else {
            fieldLayout = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            horizontalContainer.setOrientation(LinearLayout.HORIZONTAL);
            labelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout questionAndHelpElement = new LinearLayout(context);
        questionAndHelpElement.setOrientation(LinearLayout.HORIZONTAL);
        View labelView = createLabelView(labelLayout);
        // labelLayout is applied first and replaced below by fieldLayout for visible fields, so
        // the label group and the input share the same LayoutParams object.
        questionAndHelpElement.setLayoutParams(labelLayout);
        labelView.setPadding(0, 0, 0, 0);
        field.setViewTag(labelView, "label");
        labelView.setOnClickListener(host);
        questionAndHelpElement.addView(labelView);

        // The help icon is always added; it is hidden further down when no help text results.
        ImageView helpImage = new ImageView(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins(0, 0, 10, 0);
        helpImage.setLayoutParams(linearParams);
        helpImage.setImageResource(R.drawable.show_help_text_icon);
        questionAndHelpElement.addView(helpImage);

        // Kind 7 fields read their stored hint from FieldSpecStore and other fields from
        // FieldSpecStore; otherwise both branches build the same text.
        if (Integer.valueOf(7).equals(field.getEntityType())) {
            Long recordId = field.getRecordId();
            FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
            if (host.isInEditMode()) {
                String typeHint = field.getType() == 22 ? "Allowed file types (mp3, ogg, wav, m4a)" : null;
                if (field.getType() == 27) {
                    typeHint = "Allowed file types (mp4, ogv, webm) Maxsize: " + preferences.getInt("pickVideoFileSizeRestriction", 20) + "MB";
                }
                // Type 12 keeps the image text and adds the size only when the spec's limit is
                // positive. Every other type takes typeHint, which is null unless the type is 22
                // or 27, and type 33 then overrides with the document list and a given or fixed
                // size limit.
                if (field.getType() == 12) {
                    Integer maxSize = field.getSpec(host).getImageMaxSize();
                    if (maxSize != null && maxSize > 0) {
                        infoText = "Allowed file types (jpg, jpeg, png, gif, svg) Maxsize: " + maxSize + "KB";
                    }
                } else {
                    infoText = typeHint;
                }
                if (field.getType() == 33) {
                    Integer maxSize = field.getSpec(host).getImageMaxSize();
                    if (maxSize != null && maxSize > 0) {
                        infoText = "Allowed file types (xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: " + maxSize + "KB";
                    } else {
                        infoText = "Allowed file types (xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: 10MB ";
                    }
                }
            } else {
                infoText = null;
            }


            // The stored help text is read for the record id in both branches; only the position
            // of this read differs between them.
            String hint = fieldSpecStore.getHelpText(recordId);
            // Stored help goes first and the type hint follows on a new line. A type 12 field with
            // limit 500 and help "Take photo" gives "Take photo\nAllowed file types (jpg, jpeg,
            // png, gif, svg) Maxsize: 500KB". Outside edit mode only the stored help remains.
            if (infoText != null) {
                if (hint != null) {
                    infoText = fieldSpecStore.getHelpText(recordId) + "\n" + infoText;
                }
            } else if (fieldSpecStore.getHelpText(recordId) != null) {
                infoText = fieldSpecStore.getHelpText(recordId);
            } else {
                infoText = hint;
            }
            // Text that is empty or only whitespace hides the icon, so the dialog below is only
            // reachable when there is something to show.
            if (TextUtils.isEmpty(infoText) || infoText.trim().isEmpty()) {
                helpImage.setVisibility(View.GONE);
            } else {
                helpImage.setVisibility(View.VISIBLE);
            }
        } else {
            Long recordId = field.getRecordId();
            FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
            String hint = fieldSpecStore.getHelpText(recordId);
            if (host.isInEditMode()) {
                String typeHint = field.getType() == 22 ? "Allowed file types (mp3, ogg, wav, m4a)" : null;
                if (field.getType() == 27) {
                    typeHint = "Allowed file types (mp4, ogv, webm) Maxsize: " + preferences.getInt("pickVideoFileSizeRestriction", 20) + "MB";
                }
                if (field.getType() == 12) {
                    Integer maxSize = field.getSpec(host).getImageMaxSize();
                    if (maxSize != null && maxSize > 0) {
                        infoText = "Allowed file types (jpg, jpeg, png, gif, svg) Maxsize: " + maxSize + "KB";
                    }
                } else {
                    infoText = typeHint;
                }
                if (field.getType() == 33) {
                    Integer maxSize = field.getSpec(host).getImageMaxSize();
                    if (maxSize != null && maxSize > 0) {
                        infoText = "Allowed file types (xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: " + maxSize + "KB";
                    } else {
                        infoText = "Allowed file types (xls, doc, docx, xlsx, ods, pdf, ppt, pptx, ppa, pps, odp, msg, sheet, ms-excel) Maxsize: 10MB ";
                    }
                }
            } else {
                infoText = null;
            }
            if (infoText != null) {
                if (hint != null) {
                    infoText = fieldSpecStore.getHelpText(recordId) + "\n" + infoText;
                }
            } else if (fieldSpecStore.getHelpText(recordId) != null) {
                infoText = fieldSpecStore.getHelpText(recordId);
            } else {
                infoText = hint;
            }
            if (TextUtils.isEmpty(infoText) || infoText.trim().isEmpty()) {
                helpImage.setVisibility(View.GONE);
            } else {
                helpImage.setVisibility(View.VISIBLE);
            }
        }
        // A local copy is needed because the anonymous listener can only capture an effectively
        // final variable, and infoText is reassigned above.
        String finalInfoText = infoText;
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alert = new AlertDialog.Builder(context)
                        .setTitle("Info")
                        .setMessage(finalInfoText)
                        .setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).create();
                // Touches outside the dialog do not dismiss it; only the CLOSE button does.
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        });

        if (!field.isHiddenFor(host)) {
            questionAndHelpElement.setLayoutParams(fieldLayout);
        } else {
            questionAndHelpElement.setLayoutParams(labelLayout);
        }

        // The refresh button appears only in edit mode, for refreshable or computed fields and for
        // type 23. Its clicks go to the host like the label's, and onFieldClick recognizes it by
        // its "refresh_button" tag.
        if (host.isInEditMode() && (field.isRefreshable(host) || field.isComputed() || field.getType() == 23)) {
            ImageButton refreshButton = new ImageButton(context);
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonLayout.gravity = Gravity.CENTER_VERTICAL;
            refreshButton.setLayoutParams(buttonLayout);
            refreshButton.setPadding(0, 0, 0, 0);
            refreshButton.setImageDrawable(host.getHighlightDrawable());
            refreshButton.setBackgroundColor(Color.TRANSPARENT);
            refreshButton.setOnClickListener(host);
            field.setViewTag(refreshButton, "refresh_button");
            questionAndHelpElement.addView(refreshButton);
        }

        horizontalContainer.addView(questionAndHelpElement);

        // The input view may be null, in which case the row keeps only the label group.
        View inputView = buildInputView();
        useCardView = preferences.getBoolean("cardviewStyleForms", false);
        if (inputView != null) {
            if (useCardView) {
                container.setLayoutParams(layoutParams);
                container.addView(mainContainer);
                // The two branches differ only in the vertical padding of 30 given to types 24,
                // 31, 20, 5 and 4; both tag the input and place it in the row inside the card.
                if (field.getType() == 24 || field.getType() == 31 || field.getType() == 20 || field.getType() == 5 || field.getType() == 4) {
                    inputView.setLayoutParams(fieldLayout);
                    inputView.setPadding(0, 30, 0, 30);
                    field.setViewTag(inputView, "input");
                    horizontalContainer.addView(inputView);
                    mainContainer.addView(horizontalContainer);
                } else {
                    inputView.setLayoutParams(fieldLayout);
                    field.setViewTag(inputView, "input");
                    horizontalContainer.addView(inputView);
                    mainContainer.addView(horizontalContainer);
                }
                // Side padding is added only in card style, keeping the content off the card's
                // edges.
                horizontalContainer.setPadding(20, 0, 20, 0);
            } else {
                inputView.setLayoutParams(fieldLayout);
                field.setViewTag(inputView, "input");
                horizontalContainer.addView(inputView);
            }
        }
        if (useCardView) {
            return container;
        }
        return horizontalContainer;
    }

    /**
     * Searches the field's root view for the "input" tag set in buildView; the root view is
     * assumed present here, unlike findLabelViewIn, which checks for null.
     */
    private View findInputView() {
        View rootView = getRootView();
        return findInputViewIn(rootView);
    }

    private View findInputViewIn(View rootView) {
        return rootView.findViewWithTag("input");
    }

    private View findLabelView() {
        View rootView = getRootView();
        return findLabelViewIn(rootView);
    }

    private View findLabelViewIn(View rootView) {
        if (rootView == null) {
            return null;
        }
        return rootView.findViewWithTag("label");
    }

    /**
     * Activity results are passed to a fresh FieldViewHandler for this field, which owns the
     * input's behavior.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FieldViewHandler.create(context, host, field).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onFieldClick(View view) {
        // Clicks are told apart by the view's tag: the label and refresh button get their own
        // handling, and every other view goes to FieldViewHandler. The tag is cast to String, so
        // these views must carry string tags or none.
        String tag = (String) view.getTag();
        // Tapping the label repeats any stored error as a toast and moves focus to the input view.
        if ("label".equalsIgnoreCase(tag)) {
            if (!TextUtils.isEmpty(field.getErrorMessage())) {
                Toast.makeText(context, field.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
            View inputView = findInputView();
            if (inputView != null) {
                inputView.requestFocus();
            }
            return;
        }
        if ("refresh_button".equalsIgnoreCase(tag)) {
            // A refreshable field redraws its own visibility; otherwise a computed field passes
            // every field stored in the database to host.hideField. Any stored error is then shown
            // again.
            if (field.isRefreshable(host)) {
                refreshVisibility();
            } else if (field.isComputed()) {
                for (FormField f : FormField.findAll(host.getDatabase())) {
                    host.hideField(f);
                }
            }
            if (!TextUtils.isEmpty(field.getErrorMessage())) {
                Toast.makeText(context, field.getErrorMessage(), Toast.LENGTH_LONG).show();
            }
            return;
        }
        FieldViewHandler.create(context, host, field).onFieldClick(view);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FieldViewHandler.create(context, host, field).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void saveField(DbSession session, long actionId, Integer changeSetId) {
        // Columns have no stored value of their own, so nothing is written or deleted for them.
        if (isColumn()) {
            return;
        }
        // Locked fields are always saved. Unlocked fields have their stored value deleted instead
        // of written when they are empty, or kind 7 with an owner that is not customer-only. A
        // field that cannot be typed over (a unique reference, a preset customer) keeps its value:
        // the form reloads it when edited.
        if (!FieldSpecStore.getInstance(host.getApplicationContext()).isLocked(field.getUniqueId()) && (field.isValueEmpty() || (Integer.valueOf(7).equals(field.getEntityType()) && !FormField.isCustomerOnly(host.getDatabase(), field.getSectionId())))) {
            // When "enableLogsForCustomerForm" is on, "dbLoggingEnabled" is switched on in the
            // same session just for this delete and switched off again afterwards.
            PreferenceStore preferences = PreferenceStore.getInstance(host.getApplicationContext());
            if (preferences.getBoolean("enableLogsForCustomerForm", false)) {
                preferences.putString(session, "dbLoggingEnabled", String.valueOf(true), false);
            }
            EffortApplication.logToDbIfEnabled("Deleting field in formFieldHelper", String.valueOf(actionId));
            deleteFieldRecord(session, actionId, changeSetId);
            if (preferences.getBoolean("enableLogsForCustomerForm", false)) {
                preferences.putString(session, "dbLoggingEnabled", String.valueOf(false), false);
            }
            // Only file-backed specs have an attachment record, so only those delete or save one
            // alongside the value.
            if (field.getSpec(host).isFileBacked()) {
                deleteFileRecord(session, actionId, changeSetId);
            }
        } else {
            saveFieldValue(session, actionId, changeSetId);
            if (field.getSpec(host).isFileBacked()) {
                saveFieldRecord(session, actionId, changeSetId);
            }
        }
    }

    /**
     * Section (ChildEntry) specs store an EntityValue in the section store keyed by the change set
     * id, and other specs store a FieldValue2 keyed by the instance index. Either path may also
     * mark a customer as recently used and save a FieldAnswer.
     */
    private void saveFieldValue(DbSession session, long actionId, Integer changeSetId) {
        FormRepository formrepo = FormRepository.getInstance(context);
        if (field.getSpec(host) instanceof ChildEntry) {
            EntityValue value = new EntityValue();
            fillSectionBase(value);
            fillSectionValue(value, actionId, changeSetId);
            FormSectionValuesDb.getInstance(host.getApplicationContext()).saveEntityValue(session, value);
            // Types 7 and 30 mark the customer named by the field's file path as recently used;
            // the plain branch below tests the spec's type for 7 but the field's type for 30.
            if (field.getType() == 7 || field.getType() == 30) {
                CustomerRepository.getInstance(host.getApplicationContext()).setRecentlyUsed(session, field.getFilePath(), true);
            }
            // A type 35 value is copied into a FieldAnswer for the host's customer and form, with
            // the customer name attached when one is found.
            if (field.getType() == 35) {
                FieldAnswer answer = new FieldAnswer();
                FieldAnswerStore store = FieldAnswerStore.getInstance(host.getApplicationContext());
                if (CustomerRepository.getInstance(host.getApplicationContext()).getCustomerName(host.getCustomerId()) != null) {
                    answer.setCustomerName(CustomerRepository.getInstance(host.getApplicationContext()).getCustomerName(host.getCustomerId()));
                }
                // An existing answer id for this customer and record is reused as the local id;
                // when none exists the local id stays null.
                if (store.findAnswerId(host.getCustomerId(), field.getRecordId()) != null) {
                    answer.setLocalId(store.findAnswerId(host.getCustomerId(), field.getRecordId()));
                } else {
                    answer.setLocalId(null);
                }
                // Only the section branch records the parent and owner ids; the plain branch below
                // leaves them unset.
                answer.setParentId(((long) field.getParentId().intValue()));
                answer.setRecordId(field.getRecordId());
                answer.setOwnerId(field.getSectionId());
                answer.setFormId(host.getFormId());
                answer.setCustomerId(host.getCustomerId());
                answer.setValue(field.getValue());
                store.save(session, answer);
            }
        } else {
            FieldValue2 value = new FieldValue2();
            fillFieldBase(value);
            fillFieldValue(value, actionId);
            FieldValueRepository.getInstance(host.getApplicationContext()).saveFieldValue(session, value);
            if (field.getSpec(host).getType() == 7
                    || field.getType() == 30) {
                CustomerRepository.getInstance(host.getApplicationContext()).setRecentlyUsed(session, field.getFilePath(), true);
            }
            if (value.getType() == 35) {
                FieldAnswer answer = new FieldAnswer();
                FieldAnswerStore store = FieldAnswerStore.getInstance(host.getApplicationContext());
                if (CustomerRepository.getInstance(host.getApplicationContext()).getCustomerName(host.getCustomerId()) != null) {
                    answer.setCustomerName(CustomerRepository.getInstance(host.getApplicationContext()).getCustomerName(host.getCustomerId()));
                }
                if (store.findAnswerId(host.getCustomerId(), field.getRecordId()) != null) {
                    answer.setLocalId(store.findAnswerId(host.getCustomerId(), field.getRecordId()));
                }
                answer.setRecordId(field.getRecordId());
                answer.setFormId(host.getFormId());
                answer.setCustomerId(host.getCustomerId());
                answer.setValue(field.getValue());
                store.save(session, answer);
            }
        }
    }

    /**
     * Writes the attachment record for file-backed fields through FormFilesDb, with capture time
     * stamped at the moment of saving when the host enables it.
     */
    private void saveFieldRecord(DbSession session, long actionId, Integer changeSetId) {
        if (field.getSpec(host) instanceof ChildEntry) {
            FieldValue value = new FieldValue();
            fillAttachmentBase(value);
            fillAttachmentValue(value, actionId, changeSetId);
            if (host.isCaptureTimeEnabled()) {
                value.setCaptureTime(System.currentTimeMillis());
            }
            FormFilesDb.getInstance(host.getApplicationContext()).saveAttachment(value);
        } else {
            FieldValue value = new FieldValue();
            fillFileBase(value);
            fillFileValue(value, actionId);
            if (host.isCaptureTimeEnabled()) {
                value.setCaptureTime(System.currentTimeMillis());
            }
            FormFilesDb.getInstance(host.getApplicationContext()).saveAttachment(value);
        }
    }

    /**
     * These fill helpers set the ids shared by every record kind: type, spec id and record id for
     * values, plus the section spec id for section values.
     */
    private void fillFieldBase(FieldValue2 value) {
        value.setType(field.getType());
        value.setFieldSpecId(field.getSpec(host).getFieldSpecId());
        value.setFieldId(field.getRecordId());
    }

    private void fillFileBase(FieldValue value) {
        value.setFieldId(field.getRecordId());
        value.setFieldSpecId(field.getSpec(host).getFieldSpecId());
    }

    private void fillSectionBase(EntityValue value) {
        value.setSectionSpecId(field.getSectionId());
        value.setFieldSpecId(field.getSpec(host).getFieldSpecId());
        value.setFieldId(field.getRecordId());
    }

    private void fillAttachmentBase(FieldValue value) {
        value.setFieldId(field.getRecordId());
        value.setFieldSpecId(field.getSpec(host).getFieldSpecId());
    }

    /**
     * Plain values use the field's instance index as instance id and the action id as form id.
     */
    private void fillFieldValue(FieldValue2 value, long actionId) {
        value.setFormId(actionId);
        value.setDisplayValue(field.getDisplayValue());
        value.setValue(field.getValue());
        value.setInstanceId(field.getInstanceIndex());
    }

    /**
     * File details are filled only for file fields; numeric fields also take their value as a
     * media id.
     */
    private void fillFileValue(FieldValue value, long actionId) {
        value.setFormId(actionId);
        value.setLocalPath(field.getFilePath());
        if (field.isFileField()) {
            value.setMimeType(field.getMimeType());
            value.setFileSize(field.getFileSize());
            // A new or replaced file waits for the transfer service; one the server has stays sent.
            value.setUploaded(isSent(field.getAttachment()));
            // The size read from disk replaces the one set from the field just above; File.length
            // gives 0 when the path does not exist.
            value.setFileSize(new File(field.getFilePath()).length());
            if (!TextUtils.isEmpty(field.getOriginalFileName())) {
                value.setFileName(field.getOriginalFileName());
                value.setModifiedTime(new Date());
            } else {
                value.setFileName(FormField
                        .getFileNameFromPath(field.getFilePath()));
                value.setModifiedTime(new Date());
            }
        }
        // Long.parseLong throws NumberFormatException when a numeric field's value is not a whole
        // number.
        if (field.isNumericField()) {
            value.setMediaId(Long.parseLong(field.getValue()));
        }

    }

    /** Whether the field's file is the one the server already has (uploaded, not replaced since). */
    private static boolean isSent(FieldValue attachment) {
        return attachment != null && Boolean.TRUE.equals(attachment.isUploaded()) && !Boolean.TRUE.equals(attachment.isDirty());
    }

    /**
     * Section values take the change set id passed as fieldId as their instance id, instead of the
     * instance index used for plain values.
     */
    private void fillSectionValue(EntityValue value, long actionId, int fieldId) {
        value.setFormId(actionId);
        value.setDisplayValue(field.getDisplayValue());
        value.setValue(field.getValue());
        value.setInstanceId(fieldId);
    }

    /**
     * Same as fillFileValue, but the instance id is set from the change set id, matching the
     * section value it belongs to.
     */
    private void fillAttachmentValue(FieldValue value, long actionId, int fieldId) {
        value.setFormId(actionId);
        value.setLocalPath(field.getFilePath());
        value.setInstanceId(fieldId);
        if (field.isFileField()) {
            value.setMimeType(field.getMimeType());
            value.setFileSize(field.getFileSize());
            // A new or replaced file waits for the transfer service; one the server has stays sent.
            value.setUploaded(isSent(field.getAttachment()));
            value.setFileSize(new File(field.getFilePath()).length());
            if (!TextUtils.isEmpty(field.getOriginalFileName())) {
                value.setFileName(field.getOriginalFileName());
                value.setModifiedTime(new Date());
            } else {
                value.setFileName(FormField
                        .getFileNameFromPath(field.getFilePath()));
                value.setModifiedTime(new Date());
            }
        }
        if (field.isNumericField()) {
            value.setMediaId(Long.parseLong(field.getValue()));
        }
    }

    /**
     * Deletes the stored value from the section store or the plain store, matching where
     * saveFieldValue writes it; the section delete also needs the change set id.
     */
    private void deleteFieldRecord(DbSession session, long actionId, Integer changeSetId) {
        if (field.getSpec(host) instanceof ChildEntry) {
            FormSectionValuesDb.getInstance(host.getApplicationContext()).deleteSectionValues(session, actionId, field.getRecordId(), changeSetId, "deleting section fields in formFieldHelper");
        } else {
            FieldValueRepository.getInstance(host.getApplicationContext()).deleteValue(session, actionId, field.getRecordId(), "deleting fields in formFieldHelper");
        }
    }

    /**
     * Removes the attachment record that saveFieldRecord would have written, choosing the section
     * or plain variant the same way.
     */
    private void deleteFileRecord(DbSession session, long actionId, Integer changeSetId) {
        if (field.getSpec(host) instanceof ChildEntry) {
            FormFilesDb.getInstance(host.getApplicationContext()).deleteAttachment(session, field.getRecordId(), actionId, changeSetId, false);
        } else {
            FormFilesDb.getInstance(host.getApplicationContext()).deleteAttachment(session, field.getRecordId(), actionId, false);
        }
    }

    /**
     * Styles the label from the field's status record: size code "s", "m" or "l", then color,
     * typeface style and underline. A null status id, a missing status or other size codes leave
     * the corresponding setting as it was.
     */
    private void applyTextStyle(TextView view) {
        Long statusId = field.getFieldStatusId();
        if (statusId != null) {
            FieldStatus status = AlertStore2.getInstance(context.getApplicationContext()).getStatus(statusId);
            if (status != null) {
                String size = status.getTextSize();
                if (!TextUtils.isEmpty(size)) {
                    switch (size) {
                        case "s":
                            // The text appearance is applied first because a TextAppearance style
                            // can set the text color, which the status color below then overrides.
                            view.setTextAppearance(context,
                                    android.R.style.TextAppearance_Small);
                            break;

                        case "m":
                            view.setTextAppearance(context,
                                    android.R.style.TextAppearance_Medium);
                            break;

                        case "l":
                            view.setTextAppearance(context,
                                    android.R.style.TextAppearance_Large);
                            break;
                    }
                }
                // A color or style of 0 is treated as unset and leaves the view as it is.
                int color = status.getTextColor();
                if (color != 0) {
                    view.setTextColor(color);
                }
                int style = status.getTextStyle();
                if (style != 0) {
                    view.setTypeface(view.getTypeface(), style);
                }
                // The underline flag is ORed into the existing paint flags so other flags are
                // kept; a null underline setting is treated as false.
                if (status.isUnderlined() != null
                        && status.isUnderlined()) {
                    view.setPaintFlags(view.getPaintFlags()
                            | Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        }
    }

    /**
     * Returns whether the left date meets the operator against r1: 25 is at or before, 26 at or
     * after, 13 before, 12 after, 15 equal, 16 not equal, and 14 lies within r1 to r2 inclusive.
     * Any other operator returns true.
     */
    private boolean compareDates(int operator, Date l, Date r1, Date r2) {
        switch (operator) {
            case 25:
                return l.compareTo(r1) <= 0;

            case 26:
                return l.compareTo(r1) >= 0;

            case 13:
                return l.compareTo(r1) < 0;

            case 12:
                return l.compareTo(r1) > 0;

            case 15:
                return l.compareTo(r1) == 0;

            case 16:
                return l.compareTo(r1) != 0;

            case 14:
                return l.compareTo(r1) >= 0 && l.compareTo(r2) <= 0;

        }
        return true;
    }

    /**
     * Used when a numeric date bound is configured. With both bounds, operators 13 and 12 hold
     * when l falls before r1 or after r2; with one bound they compare only to r1. Other operators
     * return true.
     */
    private boolean compareDatesRange(int operator, Date l, Date r1, Date r2) {
        if (r2 != null) {
            if (operator == 13 || operator == 12) {
                return l.compareTo(r1) < 0 || l.compareTo(r2) > 0;
            }
        } else {
            if (operator == 13) {
                return l.compareTo(r1) < 0;

            } else if (operator == 12) {
                return l.compareTo(r1) > 0;

            }
        }
        return true;
    }

    /**
     * Returns whether a date rule holds for the field, with true counting as met in validateRules.
     * The left date comes from the field, sometimes combined with a paired field, and the right
     * date from another field, the rule's value or the stored bounds. Missing or unparsable pieces
     * generally return true.
     */
    private boolean validateDate(FormField field, ValidationRule rule, String startDate, String endDate) {
        Date ruleDate = null;
        Date rightDate = null;
        Date leftDate;
        // Fields with these unique ids never meet a date rule.
        if (TextUtils.equals(field.getUniqueId(), "3794c4db-3210-470c-a962-07ffd9ebb9df") || TextUtils.equals(field.getUniqueId(), "03c29e6d-3bb7-4d5e-8fa1-0d2c75339021") || TextUtils.equals(field.getUniqueId(), "8a7befbc-c5cd-4eb1-95ed-e29d628cbf0a") || TextUtils.equals(field.getUniqueId(), "fe8aed98-0145-46a8-b413-0f60f2e35024")) {
            return false;
        }
        // Some fields take their date part from a paired field and are parsed as date-time
        String checkDate = null;
        // For these unique ids, the paired field's value is used as the date part when that paired
        // field is numeric; otherwise the rule counts as met.
        if (TextUtils.equals(field.getUniqueId(), "eaea92db-36d0-406f-9512-37c56fe993e9")) {
            FormField callback = FormField.findByUniqueId(host.getDatabase(), "3794c4db-3210-470c-a962-07ffd9ebb9df", null);
            if (callback != null && callback.isNumericField()) {
                checkDate = callback.getValue();
            } else {
                return true;
            }
        } else if (TextUtils.equals(field.getUniqueId(), "930c3b29-d528-4621-b551-d83dcac9ef11")) {
            FormField callback = FormField.findByUniqueId(host.getDatabase(), "03c29e6d-3bb7-4d5e-8fa1-0d2c75339021", null);
            if (callback != null && callback.isNumericField()) {
                checkDate = callback.getValue();
            } else {
                return true;
            }
        } else if (TextUtils.equals(field.getUniqueId(), "b9b30365-3952-41b6-91c8-0783996f3ca2")) {
            FormField callback = FormField.findByUniqueId(host.getDatabase(), "8a7befbc-c5cd-4eb1-95ed-e29d628cbf0a", null);
            if (callback != null && callback.isNumericField()) {
                checkDate = callback.getValue();
            } else {
                return true;
            }
        } else if (TextUtils.equals(field.getUniqueId(), "2fb18a4d-dd00-49ac-8d23-59cca3069d2a")) {
            FormField callback = FormField.findByUniqueId(host.getDatabase(), "fe8aed98-0145-46a8-b413-0f60f2e35024", null);
            if (callback != null && callback.isNumericField()) {
                checkDate = callback.getValue();
            } else {
                return true;
            }
        }
        if (TextUtils.isEmpty(checkDate)) {
            leftDate = parseDate(field.getValue(), field.getType(), false);
        } else {
            // The paired value and this field's value are joined with a space and parsed as type
            // 19 whatever the field's own type is.
            leftDate = parseDate(checkDate + " " + field.getValue(), 19, false);
        }

        // String.valueOf(null) is "null" while an empty string stays "", so this branch is taken
        // only when the rule's right value is null; the comparison field is then looked up for the
        // same instance index.
        if (TextUtils.isEmpty(rule.getRightValue()) && (String.valueOf(rule.getRightValue())).equals("null")) {
            FormField compareField = FormField.findByUniqueId(host.getDatabase(), rule.getRightField(), field.getInstanceIndex());
            if (compareField == null || compareField.isValueEmpty()) {
                return true;
            }
            String checkCompDate = null;
            if (TextUtils.equals(compareField.getUniqueId(), "0e242e40-63f6-433c-bb18-9c57d9d1bb2c")) {
                FormField compCallback = FormField.findByUniqueId(host.getDatabase(), "3b7c3c78-0b9c-4c60-9cec-46ba53773492", null);
                if (compCallback != null && compCallback.isNumericField()) {
                    checkCompDate = compCallback.getValue();
                } else {
                    return true;
                }
            } else if (TextUtils.equals(compareField.getUniqueId(), "2b054b5c-8b38-4033-a8a5-713758446c92")) {
                FormField compCallback = FormField.findByUniqueId(host.getDatabase(), "d3b9061e-4744-4d7f-8ae9-1ad63cedf330", null);
                if (compCallback != null && compCallback.isNumericField()) {
                    checkCompDate = compCallback.getValue();
                } else {
                    return true;
                }
            } else if (TextUtils.equals(compareField.getUniqueId(), "bde4e663-b5b0-41b0-a18d-88b2ca107578")) {
                FormField compCallback = FormField.findByUniqueId(host.getDatabase(), "fcf3970c-67ed-4e0e-a862-4a93e8d8ecd6", null);
                if (compCallback != null && compCallback.isNumericField()) {
                    checkCompDate = compCallback.getValue();
                } else {
                    return true;
                }
            } else if (TextUtils.equals(compareField.getUniqueId(), "2f966869-1d0a-471c-86a0-4a28ae8a4ec8")) {
                FormField compCallback = FormField.findByUniqueId(host.getDatabase(), "87d249e0-598d-4f4a-981a-77cc0a13be37", null);
                if (compCallback != null && compCallback.isNumericField()) {
                    checkCompDate = compCallback.getValue();
                } else {
                    return true;
                }
            }
            if (TextUtils.isEmpty(checkCompDate)) {
                ruleDate = parseDate(compareField.getValue(), compareField.getType(), false);
            } else {
                ruleDate = parseDate(checkCompDate + " " + compareField.getValue(), 19, false);
            }
        } else if (startDate == null && endDate == null) {
            // With no stored bounds, the rule's right value is parsed using this field's type.
            ruleDate = parseDate(rule.getRightValue(), field.getType(), true);
        } else if (endDate != null && startDate != null && AppUtils.isNumber(endDate, true) && AppUtils.isNumber(startDate, true)) {
            // Numeric bounds are turned into date strings by DateUtils2; with both present,
            // ruleDate comes from the end bound and rightDate from the start bound.
            ruleDate = parseDate(DateUtils2.endDateFor(Integer.parseInt(endDate)), field.getType(), true);
            rightDate = parseDate(DateUtils2.startDateFor(Integer.parseInt(startDate)), field.getType(), true);
        } else if (endDate != null && AppUtils.isNumber(endDate, true)) {
            ruleDate = parseDate(DateUtils2.endDateFor(Integer.parseInt(endDate)), field.getType(), true);
        } else if (startDate != null && AppUtils.isNumber(startDate, true)) {
            ruleDate = parseDate(DateUtils2.startDateFor(Integer.parseInt(startDate)), field.getType(), true);
        }
        // If no right-hand date could be built or parsed, the rule counts as met.
        if (ruleDate == null) {
            return true;
        }

        // Operator 14 needs a second date, from the rule's second value or, when that is empty,
        // from the second field for the same instance; without one the rule counts as met.
        if (rule.getOperator() == 14) {
            if (TextUtils.isEmpty(rule.getSecondValue())) {
                FormField compareField = FormField.findByUniqueId(host.getDatabase(), rule.getSecondField(), field.getInstanceIndex());
                if (compareField != null && !compareField.isValueEmpty()) {
                    rightDate = parseDate(compareField.getValue(), compareField.getType(), false);
                } else {
                    return true;
                }
            } else {
                rightDate = parseDate(rule.getSecondValue(), field.getType(), true);
            }
            if (rightDate == null) {
                return true;
            }
        }
        // Plain comparison applies when no bounds exist or neither bound is numeric; otherwise the
        // range comparison is used.
        if (startDate == null && endDate == null || !AppUtils.isNumber(endDate, true) && !AppUtils.isNumber(startDate, true)) {
            return compareDates(rule.getOperator(), leftDate, ruleDate, rightDate);
        }
        return compareDatesRange(rule.getOperator(), leftDate, ruleDate, rightDate);
    }

    /**
     * Returns whether a numeric rule holds: the field's value against the rule's right value or,
     * when that is empty, against the right field for the same instance. An empty right field, an
     * unparsable right side or an operator outside 0 to 5 all return true.
     */
    private boolean validateNumber(FormField field, ValidationRule rule) {

        // Not caught here: validateNumeric has already passed this value for types 2 and 16 before
        // validateRules calls this method.
        double ruleValue = Double.parseDouble(field.getValue());
        double otherValue = 0;
        boolean parsed = true;
        String v = rule.getRightValue();
        if (TextUtils.isEmpty(v)) {
            FormField compareField = FormField.findByUniqueId(host.getDatabase(), rule.getRightField(), field.getInstanceIndex());
            if (compareField != null && !compareField.isValueEmpty()) {
                try {
                    otherValue = Double.parseDouble(compareField.getValue());
                } catch (Throwable e) {
                    parsed = false;
                }
            } else {
                return true;
            }

        } else {
            try {
                otherValue = Double.parseDouble(rule.getRightValue());
            } catch (Throwable e) {
                parsed = false;
            }
        }
        if (parsed) {
            switch (rule.getOperator()) {
                case 0:
                    // Example: a value of 12, right value "10" and operator 2 give 12 > 10, so the
                    // rule holds; operator 5 would give 12 <= 10, so it does not.
                    return ruleValue == otherValue;

                case 1:
                    return ruleValue != otherValue;

                case 2:
                    return ruleValue > otherValue;

                case 3:
                    return ruleValue < otherValue;

                case 5:
                    return ruleValue <= otherValue;

                case 4:
                    return ruleValue >= otherValue;

            }
        }
        return true;
    }

    /**
     * Types 3, 19 and 11 parse a date, a date-time and a time of day; any other type returns null.
     * The isrule flag does not change the parser used for type 19.
     */
    private Date parseDate(String date, int fieldType, boolean isrule) {
        Date checkDate = null;
        switch (fieldType) {
            case 3:
                checkDate = AppUtils.parseDate(date);
                break;

            case 19:
                if (isrule) {
                    checkDate = DateUtils2.parseDateTime(date);
                } else {
                    checkDate = DateUtils2.parseDateTime(date);
                }
                break;

            case 11:
                checkDate = AppUtils.parseTimeOnly(date);
                break;

        }
        return checkDate;
    }

    /**
     * Called to update the visibility of the field to its desired state.
     */
    @Override
    protected void updateVisibility() {
        // Nothing happens until the field has a root view. A visible field has its input refreshed
        // by FieldViewHandler before the row is shown; a hidden field's row is removed from layout
        // with GONE.
        View parent = getRootView();
        if (parent == null) {
            return;
        }
        if (field.isVisible(host)) {
            View inputView = findInputView();
            FieldViewHandler.create(context, host, field).refreshView(inputView);
            parent.setVisibility(View.VISIBLE);
        } else {
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Called to update the visibility of the field on a user-driven refresh.
     */
    @Override
    protected void refreshVisibility() {
        // Unlike updateVisibility, the record style is applied to the input whether or not the
        // field is visible, and the input's content is not refreshed.
        View parent = getRootView();
        if (parent == null) {
            return;
        }
        View inputView = findInputView();
        FieldViewHandler.create(context, host, field).applyRecordStyle(inputView);
        if (field.isVisible(host)) {
            parent.setVisibility(View.VISIBLE);
        } else {
            parent.setVisibility(View.GONE);
        }
    }
}
