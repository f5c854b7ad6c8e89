/*
 * Cancel button handler for the section count dialog: it dismisses the fragment's dialog and then
 * the alert itself.
 */
package in.dorsanex.effortplus;

import android.view.View;

class SectionCountCancelListener implements View.OnClickListener {
    final SectionCountDialogListener parent;

    SectionCountCancelListener(SectionCountDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        parent.activity.dismissDialog();
        parent.dialog.dismiss();
    }
}
