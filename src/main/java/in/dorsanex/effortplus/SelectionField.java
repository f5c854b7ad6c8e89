package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import in.dorsanex.effortplus.model.FormField;

import java.util.ArrayList;
import java.util.List;

/**
 * A field whose value is picked from a list. In edit mode it is a spinner over the options the
 * subclass supplies, with an empty first entry for no value; otherwise it shows the display value.
 * The value stored for an option is what lookupTerritoryName gives for its text.
 */
public abstract class SelectionField extends FormFieldBase2 {

    public SelectionField(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    /**
     * The option texts, in the order the spinner lists them. Null means none.
     */
    protected abstract List<String> getOptions();

    /**
     * The text shown for the current value.
     */
    public String getDisplayValue() {
        return field.getDisplayValue();
    }

    /**
     * The value stored when the option with this text is picked; by default the text itself.
     */
    protected String lookupTerritoryName(String option) {
        return option;
    }

    @Override
    public View createView() {
        if (host.isInEditMode()) {
            List<String> items = new ArrayList<String>();
            items.add("");
            List<String> options = getOptions();
            if (options != null) {
                items.addAll(options);
            }
            Spinner spinner = new Spinner(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            String displayValue = TextUtils.isEmpty(field.getValue()) ? null : getDisplayValue();
            int position = displayValue == null ? 0 : items.indexOf(displayValue);
            spinner.setSelection(position < 0 ? 0 : position);
            // The host hears the touch first, so it can tell a user's pick from the initial one.
            spinner.setOnTouchListener(host);
            spinner.setOnItemSelectedListener(host);
            applyRecordStyle(spinner);
            return spinner;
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
            String displayValue = getDisplayValue();
            ((TextView) view).setText(displayValue == null ? "" : displayValue);
        }
    }

    /**
     * In edit mode the picked option becomes the value; the empty first entry clears it. Reports
     * true only when the value changed.
     */
    @Override
    public boolean refreshView(View view) {
        if (!(view instanceof Spinner) || !host.isInEditMode() || field.isReadOnly(host)) {
            return super.refreshView(view);
        }
        Spinner spinner = (Spinner) view;
        String oldValue = field.getValue();
        int position = spinner.getSelectedItemPosition();
        if (position <= 0) {
            setValue(null);
        } else {
            setValue(lookupTerritoryName((String) spinner.getItemAtPosition(position)));
        }
        field.setDisplayValue(getDisplayValue());
        super.refreshView(view);
        return !TextUtils.equals(oldValue, field.getValue());
    }
}
