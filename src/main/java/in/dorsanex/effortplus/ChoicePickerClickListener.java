/*
 * Opens a multi-choice dialog for one form field of AdvancedWorkSearchActivity when the field's
 * button is clicked. The checked array is shared with MultiChoiceListener, which flips its entries
 * as the user taps, and with ChoicePickerConfirmListener, which reads it on OK, so choices carry
 * over to the next opening. The field becomes the activity's current field before the dialog
 * shows.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import in.dorsanex.effortplus.model.FormField;

class ChoicePickerClickListener implements View.OnClickListener {
    final AdvancedWorkSearchActivity activity;
    final FormField field;
    final String[] items;
    final boolean[] checked;
    final Button button;

    ChoicePickerClickListener(AdvancedWorkSearchActivity activity, FormField field, String[] items, boolean[] checked, Button button) {
        this.activity = activity;
        this.field = field;
        this.items = items;
        this.checked = checked;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        AppUtils.hideKeyboard(v, activity.context);
        activity.currentField = field;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.pick_values);
        builder.setMultiChoiceItems(items, checked, new MultiChoiceListener(this));
        builder.setPositiveButton("OK", new ChoicePickerConfirmListener(this));
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Cancelling is turned off, so the dialog closes only through OK.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
}
