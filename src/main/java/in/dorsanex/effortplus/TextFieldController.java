package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import in.dorsanex.effortplus.model.FormField;

/**
 * A field typed in as text. In edit mode it is an EditText whose text becomes the value when it
 * loses focus; otherwise it is selectable text. Number types (2 and 16) take decimal input.
 */
public class TextFieldController extends FormFieldBase2 {

    public TextFieldController(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    @Override
    public View createView() {
        if (host.isInEditMode()) {
            EditText editText = new EditText(context);
            host.styleLabel(editText);
            Integer type = field.getType();
            if (type != null && (type == 2 || type == 16)) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            // The host reads the text back when the field loses focus.
            editText.setOnFocusChangeListener(host);
            applyRecordStyle(editText);
            applyTextStyleById(editText, field.getStyleId());
            return editText;
        } else {
            TextView textView = new TextView(context);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            if (Build.VERSION.SDK_INT >= 11) {
                textView.setTextIsSelectable(true);
            }
            applyRecordStyle(textView);
            applyTextStyleById(textView, field.getStyleId());
            return textView;
        }
    }

    /**
     * Shows the current value, or nothing for an empty one.
     */
    @Override
    public void applyRecordStyle(View view) {
        super.applyRecordStyle(view);
        if (view instanceof TextView) {
            String value = getValue();
            ((TextView) view).setText(value == null ? "" : value);
        }
    }

    /**
     * In edit mode the typed text becomes the value. Reports true only when the value changed.
     */
    @Override
    public boolean refreshView(View view) {
        if (!(view instanceof EditText) || !host.isInEditMode() || field.isReadOnly(host)) {
            return super.refreshView(view);
        }
        String oldValue = field.getValue();
        setValue(getTextOf(view));
        // Typed text is shown as it is: it is also the display value (titles, follow-ups, prints).
        field.setDisplayValue(field.getValue());
        super.refreshView(view);
        return !TextUtils.equals(oldValue, field.getValue());
    }
}
