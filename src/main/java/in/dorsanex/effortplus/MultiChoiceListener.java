/*
 * Records each tap in the picker dialog by writing the new state into the owner's shared checked
 * array at the tapped index.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;

class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final ChoicePickerClickListener owner;

    MultiChoiceListener(ChoicePickerClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        owner.checked[which] = isChecked;
    }
}
