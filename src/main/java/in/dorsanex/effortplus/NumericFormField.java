/*
 * Numeric field controller that reports an empty value as null and normalizes written values:
 * empty becomes null, text containing ":" is stored unchanged, and any other text is parsed as a
 * double and stored as AppUtils.formatTime's output.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.TextUtils;

import in.dorsanex.effortplus.model.FormField;

public class NumericFormField extends TextFieldController {

    public NumericFormField(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    /**
     * Returns null when the field has no value (an empty value too).
     */
    @Override
    public String getValue() {
        if (field.hasValue()) {
            return field.getValue();
        } else {
            return null;
        }
    }

    @Override
    protected void setValue(String value) {
        if (TextUtils.isEmpty(value)) {
            field.setValue(null);
        } else if (value.contains(":")) {
            field.setValue(String.valueOf(value));
        } else {
            Double doubleFormattedValue = null;
                // Text without ":" that is not numeric makes parseDouble throw
                // NumberFormatException, and an empty formatTime result is stored as "".
                doubleFormattedValue = value != null ? Double.parseDouble(value) : null;

            String formatted = AppUtils.formatTime(doubleFormattedValue);
            field.setValue(TextUtils.isEmpty(formatted) ? "" : formatted);
        }
    }
}
