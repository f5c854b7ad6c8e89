/*
 * Confirm handler for the section count dialog. It checks that the typed count fits under the
 * section's maximum entries and, if so, schedules that many new sections on the fragment.
 */
package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

class SectionCountConfirmListener implements View.OnClickListener {
    final SectionCountDialogListener parent;

    SectionCountConfirmListener(SectionCountDialogListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        String textValue = parent.text.getText().toString();
        // An empty box is treated like cancel.
        if (TextUtils.isEmpty(textValue)) {
            parent.activity.dismissDialog();
            parent.dialog.dismiss();
            return;
        }

        int size = parent.field.getInstances().size();

        // The box must hold a whole number, or parseInt throws.
        final int count = Integer.parseInt(textValue);
        // Example: with a maximum of 5 and 3 sections, count 2 passes because 5 >= 5. Count 3
        // fails, and the dialog stays open with a toast.
        if (parent.field.getMaxEntries() >= size + count) {
            parent.dialog.dismiss();
            for (int iter = 0; iter < count; iter++) {
                // Each call gets the total and its 1-based position, so count 3 makes calls
                // numbered 1, 2 and 3.
                parent.activity.addSectionDelayed(parent.field, count, iter + 1, false, null, null);
            }

            // With count 0 the loop adds nothing, so the fragment's dialog is dismissed directly.
            if (count == 0) {
                parent.activity.dismissDialog();
            }
        } else {
            Toast.makeText(parent.activity.context, "You entered more than maximum section entries: "
                    + parent.field.getMaxEntries(), Toast.LENGTH_LONG).show();
        }
    }
}
