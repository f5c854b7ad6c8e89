/*
 * Finishes a check-in after the delay that CustomerCheckInClickListener sets, reading the context,
 * customer, location and callback from that listener. It marks the tag's status, records the
 * check-in without reason data, schedules a checkout reminder, can save the start time, and then
 * notifies the listener.
 */
package in.dorsanex.effortplus;

import in.dorsanex.effortplus.model.CustomerTag;

class DelayedCheckInRunnable implements Runnable {

    final CustomerCheckInClickListener clickListener;
    final CustomerTag customerTag;

    DelayedCheckInRunnable(CustomerCheckInClickListener clickListener, CustomerTag customerTag) {
        this.clickListener = clickListener;
        this.customerTag = customerTag;
    }

    @Override
    public void run() {
        AppUtils.updateCheckInStatus(clickListener.context, customerTag, true, false);
        AppUtils.recordCheckIn(clickListener.context, clickListener.customerId, null, null,
                clickListener.includeReason, clickListener.location, clickListener.actionResult, clickListener.action);
        // The default is 15 * 60 * 1000 = 900000 ms, so with no stored value a check-in at time T
        // schedules the reminder for T + 900000.
        long time = clickListener.preferences.getLong("timeSpentAtCustomer", 15 * 60 * 1000);
        AppUtils.scheduleCheckOutReminder(clickListener.context, System.currentTimeMillis() + time, clickListener.customerId);
        if (clickListener.preferences.getBoolean("showTimeSpentAtCustomerLocation", true)) {
            long currentTime = System.currentTimeMillis();
            // Saved as the decimal string of the current epoch milliseconds.
            clickListener.preferences.putString("checkincustomercurrenttime", "" + currentTime);
        }
        if (clickListener.listener != null) {
            clickListener.listener.onResult(clickListener.action, clickListener.checkInContext, false, false, clickListener.actionResult);
        }
    }
}
