/*
 * Opens a multi-choice picker for a field when its button is tapped. The checked array is shared
 * with the dialog and its listeners, so selections written back by PickerMultiChoiceListener show
 * again the next time the picker opens.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import in.dorsanex.effortplus.model.FormField;

class ShowPickerClickListener implements View.OnClickListener {
    final AdvancedCustomerSearchActivity activity;
    final FormField field;
    final boolean[] checked;
    final Button button;
    final String[] items;

    ShowPickerClickListener(AdvancedCustomerSearchActivity a, FormField y, String[] s, boolean[] b, Button d) {
        activity = a;
        field = y;
        items = s;
        checked = b;
        button = d;
    }

    @Override
    public void onClick(View v) {
        AppUtils.hideKeyboard(v, activity.activityContext);
        // The field becomes the activity's selected item before the dialog shows.
        activity.selectedItem = field;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.pick_values);
        // The dialog's initial checks come from the same checked array the listener updates.
        builder.setMultiChoiceItems(items, checked, new PickerMultiChoiceListener(this));
        builder.setPositiveButton("OK", new PickerConfirmListener(this));
        AlertDialog alert = builder.create();
        alert.show();
        // Back presses and outside touches don't close the dialog, so leaving it normally goes
        // through the OK handler.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);

    }
}
