/*
 * Records each checkbox toggle of the picker dialog into the shared checked array at the clicked
 * position.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;

class PickerMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final ShowPickerClickListener show;

    PickerMultiChoiceListener(ShowPickerClickListener s1) {
        show = s1;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
        show.checked[i] = b;
    }
}
