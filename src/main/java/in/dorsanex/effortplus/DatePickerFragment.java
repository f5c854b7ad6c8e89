/*
 * Shows a DatePickerDialog that opens on the "initialDate" argument and is optionally bounded by
 * "afterValue" and "beforeValue", which are day counts measured from now. When the user sets a
 * date, it gives the picker the "viewId" argument as its id and hands the date to the hosting
 * activity. That activity must implement DatePickerDialog.OnDateSetListener or the cast fails.
 */
package in.dorsanex.effortplus;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Date initialDate = (Date) args.getSerializable("initialDate");

		final String afterValue = args.getString("afterValue");
		final String beforeValue = args.getString("beforeValue");
		Calendar c = Calendar.getInstance();
		c.setTime(initialDate);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
		if (afterValue != null) {
			// The day count becomes milliseconds: afterValue "7" gives now + 7 × 86,400,000 =
			// 604,800,000 ms as the latest selectable moment.
			datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + (Long.parseLong(afterValue) * 24 * 60 * 60 * 1000));
		}
		if (beforeValue != null) {
			// beforeValue days back set the earliest selectable moment; a non-numeric string
			// throws NumberFormatException here.
			datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() -  (Long.parseLong(beforeValue) * 24 * 60 * 60 * 1000));
		}

		return datePickerDialog;
	}

	@Override
	public void onDateSet(DatePicker picker, int year, int month, int day) {
		// Forward the chosen date to the hosting activity
		Bundle args = getArguments();
		int viewId = args.getInt("viewId");
		// The picker takes the view id sent by the opening field before the activity's listener
		// receives it.
		picker.setId(viewId);
		((DatePickerDialog.OnDateSetListener) getActivity()).onDateSet(picker, year, month, day);
	}
}
