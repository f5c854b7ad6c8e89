/*
 * Runs on the UI handler after a counted form selection: zeroes minValue and maxValue so counting
 * restarts, records the picker field, reloads the form asynchronously, refocuses and prepares the
 * field for editing.
 */
package in.dorsanex.effortplus;

class FormSelectionRefreshRunnable implements Runnable {
    final FormItemSelectedListener listener;

    FormSelectionRefreshRunnable(FormItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean delayLogging = listener.activity.isFirstLoad;
        listener.activity.minValue = 0;
        listener.activity.maxValue = 0;
        listener.activity.pickerViewField = listener.field;
        listener.activity.reloadFormAsync(AdvancedFormSearchActivity.RefreshSource.FromNormal);
        listener.activity.focusCurrentField();
        listener.activity.prepareFieldEdit(listener.field);
    }
}
