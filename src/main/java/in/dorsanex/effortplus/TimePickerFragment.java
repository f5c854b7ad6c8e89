package in.dorsanex.effortplus;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Arguments must carry a Date under "initialTime" and an int under "viewId".
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Date initialTime = (Date) getArguments().getSerializable("initialTime");
        Calendar calendar = Calendar.getInstance();
        // A missing initialTime gives null, and setTime(null) throws NullPointerException.
        calendar.setTime(initialTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int newMinute = calendar.get(Calendar.MINUTE);
        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog timePickerDialog =
                new TimePickerDialog(getActivity(), this, hour, newMinute,
                        true);

        return timePickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // The picker takes the stored view id so the listener can tell which field was set. The
        // object returned by getActivity() must implement OnTimeSetListener, or the cast throws.
        view.setId(getArguments().getInt("viewId"));
        ((TimePickerDialog.OnTimeSetListener) getActivity()).onTimeSet(view, hour, minute);
    }
}
