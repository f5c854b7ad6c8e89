/*
 * Applies the choices made in the picker dialog when OK is pressed. It reads the shared checked
 * and items arrays of its owning ChoicePickerClickListener and writes the joined labels onto the
 * button. The activity then reads and validates the field, refreshes the form and reports the
 * change.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;

class ChoicePickerConfirmListener implements DialogInterface.OnClickListener {
    final ChoicePickerClickListener owner;

    ChoicePickerConfirmListener(ChoicePickerClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        arg0.dismiss();
        ArrayList<String> selected = new ArrayList<String>();
        // Selections keep the order of items: items A, B, C with checked true, false, true put A,
        // B on the button, and nothing checked shows Pick <label>(s) instead.
        for (int j = 0; j < owner.checked.length; j++) {
            if (owner.checked[j]) {
                selected.add(owner.items[j]);
            }
        }
        String text = TextUtils.join(", ", selected);
        if (TextUtils.isEmpty(text)) {
            owner.button.setText("Pick " + owner.field.getLabel() + "(s)");
        } else {
            owner.button.setText(text);
        }
        owner.activity.readFieldValue(owner.field, false);
        owner.activity.validateField(owner.field);
        // The change source becomes FromNormal only for a field with pick or date dependents, and
        // only while those rules are on. Otherwise it keeps its earlier value for refreshForm.
        if ((owner.activity.allowFocusPick && owner.field.hasPickDependents())
                        || (owner.activity.allowFocusDate && owner.field.hasDateDependents())) {
                    owner.activity.setChangeSource(AdvancedWorkSearchActivity.RefreshSource
                            .FromNormal);

        }
        owner.activity.refreshForm();
        owner.activity.onFieldChanged(owner.field);
    }
}
