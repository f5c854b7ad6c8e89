/*
 * Copies each tick into the shared checked array at the clicked item's index, which is the same
 * index used in choices.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;

class MultiChoiceItemListener implements DialogInterface.OnMultiChoiceClickListener {
    final MultiChoiceClickListener parent;
    MultiChoiceItemListener(MultiChoiceClickListener parent) {
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int item, boolean isChecked) {
        parent.checked[item] = isChecked;
    }
}
