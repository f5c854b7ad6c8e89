package in.dorsanex.effortplus.y3;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import in.dorsanex.effortplus.AppComponents;
import in.dorsanex.effortplus.DbSession;
import in.dorsanex.effortplus.EffortApplication.ValidationResult;
import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.model.ValidationRule;

/**
 * Access to the validation rules of fields (table field_validations), and the first check of a
 * field: whether it holds a value and may be empty.
 */
public class FormValidator2 {
    private static FormValidator2 instance;

    private final Context context;

    private FormValidator2(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call is kept and later ones are ignored.
     */
    public static FormValidator2 getInstance(Context context) {
        if (instance == null) {
            instance = new FormValidator2(context);
        }
        return instance;
    }

    /**
     * The validation rules of the field in the form spec, in order; empty when it has none.
     */
    public List<ValidationRule> findRules(Long formSpecId, Long fieldSpecId) {
        List<ValidationRule> rules = new ArrayList<>();
        if (fieldSpecId == null) {
            return rules;
        }
        Cursor cursor = AppComponents.getInstance(context).readSession().query("field_validations", null,
                "field_spec_id = ?" + (formSpecId == null ? "" : " AND (form_spec_id IS NULL OR form_spec_id = ?)"),
                DbSession.args(fieldSpecId, formSpecId),
                null, null, "display_order, _id");
        try {
            while (cursor.moveToNext()) {
                ValidationRule rule = new ValidationRule();
                rule.readFrom(cursor);
                rules.add(rule);
            }
        } finally {
            cursor.close();
        }
        return rules;
    }

    /**
     * ValidWithData when the field holds a value, ValidWithoutData when it is empty and not
     * required, Invalid when it is empty and required (or strict is set).
     */
    public ValidationResult validate(FormField field, boolean strict) {
        if (!TextUtils.isEmpty(field.getValue())) {
            return ValidationResult.ValidWithData;
        }
        return strict || Boolean.TRUE.equals(field.getRequired())
                ? ValidationResult.Invalid : ValidationResult.ValidWithoutData;
    }
}
