/*
 * Handles OK on the multi-choice picker: joins the checked labels into the button text, rereads
 * and resets the field on the customer search activity, and reloads results only for employee or
 * country lookups before refocusing and downloading attachments.
 */
package in.dorsanex.effortplus;

import android.content.DialogInterface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class PickerConfirmListener implements DialogInterface.OnClickListener {
    final ShowPickerClickListener show;

    PickerConfirmListener(ShowPickerClickListener s1) {
        show = s1;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        List<CharSequence> list = new ArrayList<>();
        // checked and items are matched by index; with items A, B, C and checks true, false, true
        // the title is "A, B".
        for (int i2 = 0; i2 < show.checked.length; i2++) {
            if (show.checked[i2])
                list.add(show.items[i2]);
        }
        String title = TextUtils.join(", ", list);
        // With nothing checked, the button falls back to a "Pick <label>(s)" prompt.
        if (TextUtils.isEmpty(title))
            show.button.setText("Pick " + show.field.getLabel() + "(s)");
        else
            show.button.setText(title);
        show.activity.readFieldValue(show.field, false);
        show.activity.resetAndRefresh(show.field);
        // && binds tighter than ||, so either pair of flag and lookup type triggers the reload.
        if (show.activity.hasEmployeeField && show.field.isEmployeeLookup() || show.activity.hasCountryField && show.field.isCountryLookup()) {
            show.activity.scheduleLoad(AdvancedCustomerSearchActivity.RefreshSource.FromNormal);
        }
        show.activity.focusCurrentField();
        show.activity.downloadAttachments(show.field);
    }
}
