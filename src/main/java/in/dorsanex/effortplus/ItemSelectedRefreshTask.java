/*
 * Deferred refresh posted by ItemSelectedListener. In order, it resets the selection counters,
 * marks the changed field as selected, reloads the form, restores focus and handles the field's
 * attachments.
 */
package in.dorsanex.effortplus;

import android.util.Log;

class ItemSelectedRefreshTask implements Runnable {
    final ItemSelectedListener listener;
    ItemSelectedRefreshTask(ItemSelectedListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        if (listener.activity.firstLoad) {
            Log.v("FormActivity", "showdata from onItemSelected ");
        }
        // Resetting both counters first means later selections count from zero again.
        listener.activity.expandCount = 0;
        listener.activity.columnCounter = 0;
        listener.activity.selectedItem = listener.field;
        listener.activity.reloadForm(FormFragment.RefreshSource.FromNormal);
        listener.activity.requestFieldFocus();
        listener.activity.processAttachments(listener.field);
    }
}
