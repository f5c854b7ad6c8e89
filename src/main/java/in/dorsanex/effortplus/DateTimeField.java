package in.dorsanex.effortplus;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.model.FieldSpec;
import in.dorsanex.effortplus.model.FormField;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Field to show date and time. The view consists on two buttons that open
 * the date and time pickers.
 * When the field is not in edit mode the date and time are shown in a TextView.
 */
public class DateTimeField extends FormFieldBase2 {

    public DateTimeField(Context context, FormHost formHost, FormField fieldCallback) {
        super(context, formHost, fieldCallback);
    }

    /**
     * The picker opens at the stored value, or at the current moment when the field is empty.
     */
    private Date getDatePickerDate() {
        if (!field.isValueEmpty()) {
            return DateUtils2.parseDateTime(field.getValue());
        }
        return new Date();
    }

    private Date getTimePickerDate() {
        if (!field.isValueEmpty()) {
            return DateUtils2.parseDateTime(field.getValue());
        }
        return new Date();
    }

    /**
     * Creates a new dateTimeString with the given time and the same date as the initial one.
     *
     * @param dateTimeText Initial date
     * @param hourOfDay Desired hour of day
     * @param minute Desired minute
     * @return A new date string with the desired time
     */
    static public String withTime(String dateTimeText, int hourOfDay, int minute) {
        // When dateTimeText is empty the calendar keeps the current moment, so the date parts come
        // from today. For example, withTime("", 9, 30) gives today at 09:30.
        Calendar oldDateTime = Calendar.getInstance();
        if (!TextUtils.isEmpty(dateTimeText)) {
            Date dateTime = DateUtils2.parseDateTime(dateTimeText);
            oldDateTime.setTime(dateTime);
        }

        int year = oldDateTime.get(Calendar.YEAR);
        int month = oldDateTime.get(Calendar.MONTH);
        int dayOfMonth = oldDateTime.get(Calendar.DAY_OF_MONTH);

        // Clearing resets every field, including seconds and milliseconds. The set call below does
        // not touch those, so without this they would carry over from the parsed value or from the
        // current time.
        oldDateTime.clear();
        // The result always has zero seconds and milliseconds, and only the hour and minute differ
        // from the input's date.
        oldDateTime.set(year, month, dayOfMonth, hourOfDay, minute);
        return DateUtils2.formatDateTime(oldDateTime.getTime());
    }

    /**
     * Creates a new dateTimeString with the given date and the same time as the initial one.
     *
     * @param dateTimeText Initial date
     * @param year Desired year
     * @param month Desired month
     * @param day Desired day of month
     * @return A new date string with the desired date
     */
    static public String withDate(String dateTimeText, int year, int month, int day) {
        Calendar oldDateTime = Calendar.getInstance();
        if (!TextUtils.isEmpty(dateTimeText)) {
            Date dateTime = DateUtils2.parseDateTime(dateTimeText);
            oldDateTime.setTime(dateTime);
        }

        // The hour and minute are kept from the input, or from the current time if the input is
        // empty. Seconds are dropped by the clear below.
        int hourOfDay = oldDateTime.get(Calendar.HOUR_OF_DAY);
        int minute = oldDateTime.get(Calendar.MINUTE);

        oldDateTime.clear();
        oldDateTime.set(year, month, day, hourOfDay, minute);
        return DateUtils2.formatDateTime(oldDateTime.getTime());
    }

    @Override
    public boolean refreshView(View v) {
        return false;
    }

    /**
     * Shows the date picker
     */
    private void showDatePicker() {
        DatePickerFragment newFragment = new DatePickerFragment();
        Bundle b = new Bundle();
        b.putSerializable("initialDate", getDatePickerDate());
        b.putInt("viewId", field.getViewId());
        newFragment.setArguments(b);
        // context must be an instance of the activity type cast to here. Any other context throws
        // ClassCastException.
        newFragment.show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), "datePicker");
    }

    /**
     * Shows the time picker
     */
    private void showTimePicker() {
        TimePickerFragment newFragment = new TimePickerFragment();
        Bundle b = new Bundle();
        b.putSerializable("initialTime", getTimePickerDate());
        b.putInt("viewId", field.getViewId());
        newFragment.setArguments(b);
        newFragment.show(((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager(), "timePicker");
    }

    private void addPickerButton(LinearLayout dateTimeLayout, LinearLayout.LayoutParams layoutParams, String pickerType) {

        Button button = new Button(context);
        host.styleLabel(button);
        // The pickerType tag ("date" or "time") is what onFieldClick and applyRecordStyle match
        // on, so these literals must stay in step.
        field.setViewTag(button, pickerType);
        // context must also implement View.OnClickListener, otherwise this cast throws.
        button.setOnClickListener((View.OnClickListener) context);
        applyTextStyleById(button, field.getStyleId());

        dateTimeLayout.addView(button, layoutParams);
    }

    @Override
    public void onFieldClick(View view) {
        super.onFieldClick(view);
        // The tag is cast to String, so a view carrying a non-String tag would throw here.
        if (TextUtils.equals((String) view.getTag(), "date")) {
            showDatePicker();
        }else if (TextUtils.equals((String) view.getTag(), "time")) {
            showTimePicker();
        }
    }

    /**
     * Creates a date time view. In edit mode it contains two buttons, of the contrary it
     * contains a TextView.
     *
     * @return The date time view
     */
    @Override
    public View createView() {

        if (host.isInEditMode()) {
            LinearLayout dateTimeLayout = new LinearLayout(context);
            field.setViewTag(dateTimeLayout, "date_time_layout");
            LinearLayout.LayoutParams layoutParams;
            // While saving, the two buttons sit side by side, each taking half the width (zero
            // width, weight 0.5). Otherwise they are stacked at full width.
            if (host.isSaving()){
                layoutParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                dateTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                dateTimeLayout.setOrientation(LinearLayout.VERTICAL);
            }
            addPickerButton(dateTimeLayout, layoutParams, "date");
            addPickerButton(dateTimeLayout, layoutParams, "time");
            // This fills in the button texts by looking the buttons up by tag, so it must run
            // after both buttons are added.
            applyRecordStyle(dateTimeLayout);
            return dateTimeLayout;
        } else {
            TextView textView = new TextView(context);
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            // setTextIsSelectable exists only from API level 11.
            if (Build.VERSION.SDK_INT >= 11) {
                textView.setTextIsSelectable(true);
            }
            applyRecordStyle(textView);
            applyTextStyleById(textView,field.getStyleId());
            return textView;
        }
    }

    public static String formatNowAsDate(Context context, FieldSpec fieldSpec) {
        String dateTimeStr = null;

        // Only a default value of "now", in any letter case, yields text. Any other default, or
        // none, returns null.
        if (!fieldSpec.hasDefaultValue() || !"now".equalsIgnoreCase(fieldSpec.getDefaultValue())) {
            return null;
        }
        DateFormat dateFormat = AppUtils.getDateFormat(context);
        dateTimeStr = dateFormat.format(new Date());
        return dateTimeStr;
    }

    /**
     * Produces a human-readable format for the current time.
     *
     * @param context Android application context
     * @param fieldSpec Date/Time Field specification
     * @return A time string
     */
    public static String formatNowAsTime(Context context, FieldSpec fieldSpec) {
        String timeStr = null;

        if (!fieldSpec.hasDefaultValue() || !"now".equalsIgnoreCase(fieldSpec.getDefaultValue())) {
            return null;
        }
        DateFormat dateFormat = AppUtils.getTimeFormat(context);
        timeStr = dateFormat.format(new Date());
        return timeStr;
    }

    /**
     * If the date/time field is configured to be initialized with the current date/time,
     * this returns that date/time, otherwise returns null.
     *
     * @param fieldSpec Date/Time Field specification
     * @return Now date/time in a standard format, or null.
     */
    public static String nowText(FieldSpec fieldSpec) {
        String dateTimeStr = null;

        if (!fieldSpec.hasDefaultValue() || !"now".equalsIgnoreCase(fieldSpec.getDefaultValue())) {
            return null;
        }
        dateTimeStr = DateUtils2.getCurrentDateTime();
        return dateTimeStr;
    }

    /**
     * Gets the time text formatted according to the application's settings.
     *
     * @return A time string
     */
    public String getTimeText() {
        if (field.isValueNull()) {
            return null;
        }
        DateFormat dateFormat = AppUtils.getTimeFormat(context.getApplicationContext());
        return dateFormat.format(DateUtils2.parseDateTime(field.getValue()));
    }

    /**
     * Gets the date text formatted according to the application's settings.
     *
     * @return A date string
     */
    public String getDateText() {
        if (field.isValueNull()) {
            return null;
        }
        DateFormat dateFormat = AppUtils.getDateFormat(context.getApplicationContext());
        return dateFormat.format(DateUtils2.parseDateTime(field.getValue()));
    }

    /**
     * Updates the date button. If the date text is empty, it is told the user
     * to pick a date.
     */
    public void updateDateButton(Button dateButton) {
        // The button is disabled when the field is read-only for this host or not editable.
        if (field.isReadOnly(host) || !field.isEditable()) {
            host.setViewEnabled(dateButton, false);
        } else {
            host.setViewEnabled(dateButton, true);
        }

        String dateText;
        if (!field.isValueEmpty()) {
            dateText = getDateText();
        } else {
            // For an empty value the current date is only shown as the label. Nothing is stored.
            dateText = formatNowAsDate(this.context.getApplicationContext(), field.getSpec(host));
        }
        // A null text, from a missing "now" default, falls back to the prompt.
        if (TextUtils.isEmpty(dateText)) {
            dateText = "Pick a date";
        }
        dateButton.setText(dateText);
    }

    /**
     * Updates the time button. If the time text is empty, it is told the user
     * to pick a time.
     */
    public void updateTimeButton(Button timeButton) {
        if (field.isReadOnly(host) || !field.isEditable()) {
            host.setViewEnabled(timeButton, false);
        } else {
            host.setViewEnabled(timeButton, true);
        }

        String timeText;
        if (!field.isValueEmpty()) {
            timeText = getTimeText();
        } else {
            // For an empty value the current time is only shown as the label. Nothing is stored.
            timeText = formatNowAsTime(this.context.getApplicationContext(), field.getSpec(host));
        }
        if (TextUtils.isEmpty(timeText)) {
            timeText = "Pick a time";
        }
        timeButton.setText(timeText);
    }

    /**
     * Updates the date/time TextView or the date and time buttons.
     *
     */
    @Override
    public void applyRecordStyle(View v) {
        super.applyRecordStyle(v);
        if (v == null) {
            return;
        }
        // In view mode v is the plain TextView. In edit mode it is the layout holding the buttons
        // tagged "date" and "time".
        if (v instanceof TextView) {
            ((TextView) v).setText(getValue());
        } else {
            Button dateButton = (Button) v.findViewWithTag("date");
            Button timeButton = (Button) v.findViewWithTag("time");
            updateDateButton(dateButton);
            updateTimeButton(timeButton);
        }
    }

    @Override
    public String getValue() {
        // Returns null, not an empty string, when no value is set. Otherwise the value is
        // formatted with the app's date-time format.
        if (field.isValueEmpty()) {
            return null;
        }
        DateFormat dateFormat = AppUtils.getDateTimeFormat(context.getApplicationContext());
        return dateFormat.format(DateUtils2.parseDateTime(field.getValue()));
    }
}
