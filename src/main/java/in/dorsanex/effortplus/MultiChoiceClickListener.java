/*
 * Opens a modal multi-select dialog for a form field when its button is clicked. The same checked
 * array goes to the dialog and is later read by MultiChoiceOkListener, so ticks persist between
 * openings and the OK listener sees the latest state.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import in.dorsanex.effortplus.model.FormField;

class MultiChoiceClickListener implements View.OnClickListener {
    final FormFragment activity;
    final FormField field;
    final String[] choices;
    final boolean[] checked;
    final Button button;
    MultiChoiceClickListener(FormFragment activity, FormField field, String[] choices, boolean[] checked, Button button) {
        this.activity = activity;
        this.field = field;
        this.choices = choices;
        this.checked = checked;
        this.button = button;

    }
    @Override
    public void onClick(View view) {
        AppUtils.hideKeyboard(view, activity.appContext);
        activity.selectedItem = field;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
        builder.setTitle(R.string.pick_values);
        builder.setMultiChoiceItems(choices, checked, new MultiChoiceItemListener(this));
        builder.setPositiveButton("OK", new MultiChoiceOkListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
        // Cancelling is disabled for both the back key and outside taps, so the dialog closes only
        // through OK.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }
}
