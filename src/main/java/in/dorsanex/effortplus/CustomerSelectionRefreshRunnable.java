/*
 * Runs on the handler after a counted customer selection: zeroes both counters so later callbacks
 * are absorbed again, marks the field selected, schedules a normal load, refocuses and downloads
 * the field's attachments.
 */
package in.dorsanex.effortplus;

import android.util.Log;

class CustomerSelectionRefreshRunnable implements Runnable {
    final CustomerItemSelectedListener listener;

    CustomerSelectionRefreshRunnable(CustomerItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.activity.isDelayLogging) {
            Log.v("AdvCustomerSearch", "showdata from onItemSelected ");
        }
        listener.activity.bindCount = 0;
        listener.activity.bindCountType1 = 0;
        listener.activity.selectedItem = listener.field;
        listener.activity.scheduleLoad(AdvancedCustomerSearchActivity.RefreshSource.FromNormal);
        listener.activity.focusCurrentField();
        listener.activity.downloadAttachments(listener.field);
    }
}
