package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.dorsanex.effortplus.model.FormField;

/**
 * A field whose value comes from another screen (a capture or a pick). In edit mode it is a
 * button that starts that screen, with the field's view id as request code; otherwise it is
 * selectable text. Both show getText(), or the button getPrompt() while the field is empty.
 */
public abstract class ButtonField extends FormFieldBase2 {

    public ButtonField(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    /** What the field shows for its value; null when it has none. */
    protected abstract String getText();

    /** What the button shows while the field is empty. */
    protected abstract String getPrompt();

    @Override
    public View createView() {
        if (host.isInEditMode()) {
            Button button = new Button(context);
            host.styleLabel(button);
            // The context must implement View.OnClickListener: the click comes back as onFieldClick.
            button.setOnClickListener((View.OnClickListener) context);
            applyRecordStyle(button);
            applyTextStyleById(button, field.getStyleId());
            return button;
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

    @Override
    public void applyRecordStyle(View view) {
        super.applyRecordStyle(view);
        if (view instanceof TextView) {
            String text = getText();
            ((TextView) view).setText(!TextUtils.isEmpty(text) ? text : view instanceof Button ? getPrompt() : "");
        }
    }
}
