/*
 * Wires the section count dialog's buttons once it is shown. An AlertDialog's buttons exist only
 * after show, and replacing their click listeners stops the default auto-dismiss, so the confirm
 * listener can keep the dialog open on bad input.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import in.dorsanex.effortplus.model.SectionField;

class SectionCountDialogListener implements DialogInterface.OnShowListener {
    final FormFragment activity;
    final AlertDialog dialog;
    final EditText text;
    final SectionField field;

    SectionCountDialogListener(FormFragment activity, AlertDialog dialog, EditText text, SectionField field) {
        this.activity = activity;
        this.dialog = dialog;
        this.text = text;
        this.field = field;
    }

    @Override
    public void onShow(DialogInterface shownDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SectionCountConfirmListener(this));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new SectionCountCancelListener(this));
    }
}
