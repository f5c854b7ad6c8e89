/*
 * On OK, gathers the ticked choices in list order, shows them on the field's button, and has the
 * fragment read and re-evaluate the field. The form reloads only when the field has dependents and
 * allowReassign, allowEdit2 or allowEdit is set. Focus and attachment handling follow in every
 * case.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;

class MultiChoiceOkListener implements DialogInterface.OnClickListener {
    final MultiChoiceClickListener parent;
    MultiChoiceOkListener(MultiChoiceClickListener parent) {
        this.parent = parent;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        ArrayList<String> values = new ArrayList<String>();
        for(int iter = 0; iter < parent.checked.length; iter++) {
            if (parent.checked[iter]) {
                values.add(parent.choices[iter]);
            }
        }

        // Example: choices A, B, C ticked true, false, true give A, C. With nothing ticked, the
        // button falls back to the pick prompt with the field label.
        String buttonValue = TextUtils.join(", ", values);

        if (TextUtils.isEmpty(buttonValue)) {
            parent.button.setText("Pick " + parent.field.getLabel() + "(s)");
        } else {
            parent.button.setText(buttonValue);
        }

        parent.activity.readFieldValue(parent.field);

        parent.activity.refreshState(parent.field);

        if ((parent.activity.allowReassign && parent.field.hasDependents()) ||
                (parent.activity.allowEdit2 && parent.field.hasDependents())) {
            parent.activity.reloadForm(FormFragment.RefreshSource.FromNormal);
        } else if (parent.activity.allowEdit && parent.field.hasDependents()) {
            parent.activity.reloadForm(FormFragment.RefreshSource.FromNormal);
        }

        parent.activity.requestFieldFocus();
        parent.activity.processAttachments(parent.field);
    }
}
