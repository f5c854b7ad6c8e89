/*
 * Closes the checkout dialog first. Then it reports checkout_action to the listener, if one is
 * set, when no customer id is held or when AppUtils.canCheckOut allows it.
 */
package in.dorsanex.effortplus;

import android.view.View;

class CheckoutSkipListener implements View.OnClickListener {

    final AppUtils.CheckoutDialogHolder holder;

    CheckoutSkipListener(AppUtils.CheckoutDialogHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.dialog.dismiss();
        if (holder.listener != null &&
                (holder.customerId == null || AppUtils.canCheckOut(holder.customerId, holder.pendingCheckIn))) {
            holder.listener.onResult("checkout_action", null, true, false, null);
        }
    }
}
