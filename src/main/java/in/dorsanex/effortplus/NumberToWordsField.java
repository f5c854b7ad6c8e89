/*
 * Shows a text form field that is editable in edit mode and selectable read-only text otherwise.
 * In edit mode the EditText sits in a horizontal LinearLayout, and both are tagged so later calls
 * can find the text from either view. refreshView copies the typed text into the field's value and
 * display value, refreshes dependent fields and reports whether the value changed.
 * applyRecordStyle recomputes computed fields, colours their background, and then shows getValue.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortplus.model.FormField;

public class NumberToWordsField extends FormFieldBase2 {

	public NumberToWordsField(Context context, FormHost host, FormField callback) {
		super(context, host, callback);
	}

	@Override
	public View createView() {
		if (host.isInEditMode()) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			field.setViewTag(linearLayout, "number_to_words_field_layout");
			EditText editText = new EditText(context);
			host.styleLabel(editText);
			field.setViewTag(editText, "number_to_words_field");
			// The cast throws ClassCastException unless the context implements
			// View.OnFocusChangeListener.
			editText.setOnFocusChangeListener((View.OnFocusChangeListener) context);
			// A width of 0 with weight 1 makes the EditText take all the free width of the row.
			linearLayout.addView(editText, layoutParams);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			applyTextStyleById(editText, field.getStyleId());
			applyRecordStyle(linearLayout);
			return linearLayout;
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
	protected void applyVisibility(View view, boolean visible) {
		// Ignores the visible flag and does not call the base version; it only disables the text
		// view that findNumberTextView returns.
		findNumberTextView(view).setEnabled(false);
	}

	@Override
	public boolean refreshView(View view) {
		super.refreshView(view);
		if (view == null) {
			return false;
		}
		// findViewWithTag also checks the view itself, so this works whether it is given the
		// layout or the EditText.
		EditText editText = view.findViewWithTag("number_to_words_field");
		if (!field.isReadOnly(host)) {
			String oldValue = field.getValue();
			// Clearing the computed value first makes the typed text, not an earlier computation,
			// the field's value.
			field.setComputedValue(null);
			field.setValue(getTextOf(editText));
			field.setDisplayValue(getTextOf(editText));
			field.refreshDependents(host.getFieldValues());
			// TextUtils.equals treats two nulls as equal, so going from unset to empty-and-unset
			// reports no change.
			return !TextUtils.equals(oldValue, field.getValue());
		} else {
			return false;
		}
	}

	/**
	 * Recomputes and refreshes dependents only for computed fields, but always sets the background
	 * from the field's colour and instance index.
	 */
	private void updateValue(View view) {
		if (field.isComputed()) {
			field.compute(host);
			field.refreshDependents(host.getFieldValues());
		}
		setBackgroundFromHex(view, field.getColorHex(), field.getInstanceIndex());

	}

	/**
	 * Returns the view itself when it is a TextView, otherwise the descendant tagged
	 * "number_to_words_field"; a null view gives null.
	 */
	private TextView findNumberTextView(View view) {
		if (view == null) {
			return null;

		}
		if (view instanceof TextView) {
			return (TextView) view;
		} else {
			return (TextView) view.findViewWithTag("number_to_words_field");
		}
	}

	@Override
	public void applyRecordStyle(View view) {
		super.applyRecordStyle(view);
		TextView textView = findNumberTextView(view);
		if (textView == null) {
			return;
		}
		// Dynamic fields recompute and recolour the background before the value is shown.
		if (field.isComputed()) {
			updateValue(view);
		}
		textView.setText(getValue());
	}
}
