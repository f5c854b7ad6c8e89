/*
 * Handles a tap on a customer action in a dialog. The tapped view's CustomerTag identifies the
 * entity, and the action string chooses between checkout and check-in. A checkout may first
 * require being near the customer; when the device is not near, the checkout is either forced or
 * refused. A check-in either opens a reason dialog or posts a DelayedCheckInRunnable, which reads
 * this listener's fields. Every path after the tag check dismisses the dialog.
 */
package in.dorsanex.effortplus;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import in.dorsanex.effortplus.x3.CriteriaResultListener;
import in.dorsanex.effortplus.y3.PreferenceStore;
import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.CheckInContext;
import in.dorsanex.effortplus.model.CustomerTag;

class CustomerCheckInClickListener implements View.OnClickListener {

    /**
     * Held unchanged so that DelayedCheckInRunnable can still read them after the click has
     * returned.
     */
    final Context context;
    final PreferenceStore preferences;
    final String action;
    final Location location;
    final long customerId;
    final CheckInContext checkInContext;
    final CriteriaResultListener listener;
    final ActionResult actionResult;
    final AlertDialog dialog;
    final boolean includeReason;

    CustomerCheckInClickListener(Context context, PreferenceStore preferences, String action,
                                 Location location, long customerId, CheckInContext checkInContext,
                                 CriteriaResultListener listener, ActionResult actionResult,
                                 AlertDialog dialog, boolean includeReason) {
        this.context = context;
        this.preferences = preferences;
        this.action = action;
        this.location = location;
        this.customerId = customerId;
        this.checkInContext = checkInContext;
        this.listener = listener;
        this.actionResult = actionResult;
        this.dialog = dialog;
        this.includeReason = includeReason;
    }

    @Override
    public void onClick(View v) {
        CustomerTag tag = (CustomerTag) v.getTag();
        // A missing tag or entity shows a toast and leaves the dialog open.
        if (tag == null || tag.getEntity() == null) {
            Toast.makeText(context, "entity missing", Toast.LENGTH_SHORT).show();
            return;
        }
        AppUtils.logEvent("actionClick", "CustomerCheckout", "From customers list", CustomerCheckInClickListener.class.getSimpleName());
        boolean proximityCheckOutEnabled = preferences.getBoolean("enableProximityForCustomerCheckOut", false);
        boolean forceCustomerCheckOut = preferences.getBoolean("forceCustomerCheckOut", false);
        // Used only in the refusal message; it defaults to 0 metres.
        int defaultMandatoryCheckRadius = preferences.getInt("defaultLocationMandatoryCheckRadius", 0);
        boolean check = true;
        // The proximity test applies only to checkout_action, compared ignoring case; for every
        // other action check stays true.
        if (proximityCheckOutEnabled && !TextUtils.isEmpty(action)
                && "checkout_action".equalsIgnoreCase(action)) {
            check = AppUtils.isNearCustomer(context, location, customerId);
            if (!check) {
                if (forceCustomerCheckOut) {
                    // A forced checkout is handed to AppUtils.forceCheckOut with check set to
                    // false.
                    AppUtils.forceCheckOut(check, customerId, action, checkInContext, listener, context, location,
                            actionResult, tag, true, null, null);
                } else {
                    // Example: a radius of 200 gives "Employee has to be within 200 metres of
                    // checkin location to check out".
                    String message = "Employee has to be within " + defaultMandatoryCheckRadius +
                            " metres of checkin location to check out";
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        // A refused checkout passes true as the third flag, while the normal
                        // checkout below passes false.
                        listener.onResult(action, checkInContext, true, false, actionResult);
                    }
                }
                dialog.dismiss();
                return;
            }
        }
        if (!check) {
            dialog.dismiss();
            return;
        }
        // An empty or null action is handled as a checkout.
        if (TextUtils.isEmpty(action) || "checkout_action".equalsIgnoreCase(action)) {
            AppUtils.updateCheckInStatus(context, tag, true, false);
            if (listener != null) {
                listener.onResult(action, checkInContext, false, false, actionResult);
            }
        } else {
            boolean checkInReasonEnabled = preferences.getBoolean("checkInReasonEnabled", false);
            if (checkInReasonEnabled) {
                AppUtils.showCheckInReasonDialog(context, customerId, listener, action, checkInContext, includeReason, location, actionResult);
            } else {
                // Runs 500 ms later on AppUtils.handler; the dialog is dismissed below before the
                // runnable runs.
                AppUtils.handler.postDelayed(new DelayedCheckInRunnable(this, tag), 500);
            }
        }
        dialog.dismiss();
    }

}
