/*
 * Shows a form field that holds a date. An editable form gets a button that opens a date picker,
 * and a read-only form gets selectable text. onFieldClick looks up the field's day limits in
 * FieldSpecStore, using the section id as well for section fields, and passes them with the stored
 * date or today's date to DatePickerFragment. applyRecordStyle shows the stored value, the spec's
 * "today" default, or a placeholder. The static helpers format dates in the app's date format or
 * as yyyy-MM-dd.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import in.dorsanex.effortplus.db.FieldSpecStore;
import in.dorsanex.effortplus.model.FormField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateField extends FormFieldBase2 {

	public DateField(Context context, FormHost host, FormField callback) {
		super(context, host, callback);
	}

	@Override
	public View createView() {
		if (host.isInEditMode()) {

			Button button = new Button(context);
			host.styleLabel(button);
			// The cast throws ClassCastException at run time unless the context implements
			// View.OnClickListener.
			button.setOnClickListener((View.OnClickListener) context);
			applyRecordStyle(button);
			applyTextStyleById(button, field.getStyleId());
			return button;
		} else {
			TextView textView = new TextView(context);
			textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			// setTextIsSelectable exists from API 11, so on older devices the text is simply not
			// selectable.
			if (Build.VERSION.SDK_INT >= 11) {
				textView.setTextIsSelectable(true);
			}
			applyRecordStyle(textView);
			applyTextStyleById(textView, field.getStyleId());
			return textView;
		}
	}

	@Override
	public void onFieldClick(View v) {
		super.onFieldClick(v);
		Long fieldSpecId;
		// Section fields are keyed by unique id plus section id, and other fields by unique id
		// alone; either id feeds the limit lookups below.
		if(field.isSectionField()) {
			FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
			fieldSpecId = fieldSpecStore.getSectionFieldSpecId(field.getUniqueId(), field.getSectionId());

		}else {
			FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
			fieldSpecId = fieldSpecStore.getFieldSpecId(field.getUniqueId());
		}
		FieldSpecStore fieldSpecStore = FieldSpecStore.getInstance(context);
		// getMaxDate fills afterValue and getMinDate fills beforeValue; DatePickerFragment parses
		// each as a whole number of days relative to now.
		String afterValue = fieldSpecStore.getMaxDate(fieldSpecId);
		String beforeValue = fieldSpecStore.getMinDate(fieldSpecId);

		DialogFragment newFragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putSerializable("initialDate", getInitialDate());
		args.putInt("viewId", field.getViewId());

		// Only non-null limits go into the bundle, so the fragment reads null for a missing one
		// and leaves that bound unset.
		if (afterValue != null || beforeValue != null) {
			if (afterValue != null) {
				args.putString("afterValue", afterValue);
			}
			if (beforeValue != null) {
				args.putString("beforeValue", beforeValue);
			}
		}
		newFragment.setArguments(args);
		// The context must be an AppCompatActivity for the fragment manager cast to succeed.
		newFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "datePicker");
	}

	@Override
	public boolean refreshView(View view) {
		// Reports no change without reading the view, unlike NumberToWordsField, which copies
		// typed text into the field here.
		return false;
	}

	@Override
	public void applyRecordStyle(View view) {
		super.applyRecordStyle(view);
		if (view == null) {
			return;
		}
		String dateString;
		// With no stored value, a spec default of "today" shows today's date in the app format;
		// any other spec gives null, which shows the "Pick a date" placeholder.
		if (!field.isValueEmpty()) {
			dateString = getValue();
		} else {
			dateString = formatTodayLocalized(context.getApplicationContext(), field.getSpec(host));
		}

		((TextView) view).setText(TextUtils.isEmpty(dateString) ? "Pick a date" : dateString);
	}


	/**
	 * Returns today's date only when the spec has a default equal to "today" in any letter case;
	 * otherwise it returns null.
	 */
	public static String formatTodayLocalized(Context context, in.dorsanex.effortplus.model.FieldSpec fieldSpec) {
		if (fieldSpec.hasDefaultValue() && "today".equalsIgnoreCase(fieldSpec.getDefaultValue())) {
			java.text.SimpleDateFormat dateFormat = AppUtils.getDateFormat(context);
			return dateFormat.format(new Date());
		}
		return null;
	}

	/**
	 * month is zero-based, as Calendar expects, so month 0 is January.
	 */
	public static String formatDateLocalized(Context context, int year, int month, int day) {
		java.text.SimpleDateFormat dateFormat = AppUtils.getDateFormat(context);
		return dateFormat.format(toDate(year, month, day));
	}

	/**
	 * Follows the same "today" rule as formatTodayLocalized but uses the fixed yyyy-MM-dd pattern,
	 * independent of the app's date format.
	 */
	public static String formatTodayIso(in.dorsanex.effortplus.model.FieldSpec fieldSpec) {
		if (fieldSpec.hasDefaultValue() && "today".equalsIgnoreCase(fieldSpec.getDefaultValue())) {
			java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
			return dateFormat.format(new Date());
		}
		return null;
	}

	public static String formatDate(int year, int month, int day) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(toDate(year, month, day));
	}

	@Override
	public String getValue() {

		// Turns the stored value into display form: it parses the value with AppUtils.parseDate
		// and re-formats it in the app's date format; an empty field gives null.
		if(field.isValueEmpty()){
			return null;
		}else{
			java.text.SimpleDateFormat dateFormat = AppUtils.getDateFormat(context.getApplicationContext());
			return dateFormat.format(AppUtils.parseDate(field.getValue()));
		}
	}

	private Date getInitialDate() {
		// The picker opens on the stored date, or on the current moment when the field is empty.
		if (!field.isValueEmpty()) {
			return AppUtils.parseDate(field.getValue());
		} else {
			return new Date();
		}
	}

	/**
	 * clear() resets every calendar field first, so the result is midnight of that day in the
	 * default time zone, with no time of day left over.
	 */
	public static Date toDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day);
		return c.getTime();
	}
}
