/*
 * Submits the reason typed into the checkout dialog. It rejects empty input, saves the reason on
 * the customer record and runs AppUtils.handleCheckOut. It then opens a checkout form for a
 * result, or reports checkout_action to the listener when no form intent exists.
 */
package in.dorsanex.effortplus;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import in.dorsanex.effortplus.y3.CheckInDao;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.Customer;

class ReasonSubmitListener implements View.OnClickListener {

    final AppUtils.CheckoutDialogHolder holder;

    ReasonSubmitListener(AppUtils.CheckoutDialogHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        CustomersActivity.checkInBeforeAction = false;
        // checkInBeforeAction is cleared before this check, so it is reset even when an empty reason is
        // rejected and the dialog stays open.
        if (TextUtils.isEmpty(holder.reasonInput.getText())) {
            Toast.makeText(holder.context, "please enter reason and submit", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a positive id loads the record, and getCustomer must return a record for that id.
        if (holder.customerId != null && holder.customerId > 0) {
            Customer customerRecord = holder.customerRepository.getCustomer(holder.customerId);
            customerRecord.setHasReason(true);
            customerRecord.setReason(holder.reasonInput.getText().toString());
            holder.customerRepository.save(customerRecord, null);
        }
        // Runs even when customerId is null; the form and listener step below needs an id.
        AppUtils.handleCheckOut(holder.customerId, holder.context);
        if (holder.customerId != null) {
            Intent i = AppUtils.getCheckOutFormIntent(holder.activity, holder.customerId, "");
            if (i != null) {
                // With a pending check-in, the stored checkInCustomer id (0 when absent) is marked
                // checked out before the form starts; both branches start the form with
                // holder.requestCode.
                if (holder.pendingCheckIn != null) {
                    CheckInDao.getInstance(holder.context).markCheckedOut(PreferenceStore.getInstance(holder.context)
                            .getLong("checkInCustomer", 0L));
                    holder.activity.startActivityForResult(i, holder.requestCode);
                } else {
                    holder.activity.startActivityForResult(i, holder.requestCode);
                }
            } else if (holder.listener != null) {
                holder.listener.onResult("checkout_action", null, true, false, null);
            }
        }
        holder.dialog.dismiss();
    }
}
