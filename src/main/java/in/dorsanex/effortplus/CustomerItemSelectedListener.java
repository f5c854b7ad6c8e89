/*
 * Reacts to a selection on the customer search screen by refreshing derived values and
 * revalidating, clearing dependents mapped by filters, then counting the callback. Once the count
 * on the activity passes its bindCount, it hides the keyboard and posts
 * CustomerSelectionRefreshRunnable, which resets both counters.
 */
package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import in.dorsanex.effortplus.y3.DataFactory;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.FormField;

import java.util.List;

class CustomerItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final AdvancedCustomerSearchActivity activity;
    final FormField field;

    CustomerItemSelectedListener(AdvancedCustomerSearchActivity a, FormField y) {
        activity = a;
        field = y;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, final View view, int i2, long l) {
        activity.refreshDerivedValues(false);
        activity.validateAllFields();
        // Only fields of type 24 look up CustomerFilter mappings, keyed by the field's spec id and
        // current value.
        if (field.getType().intValue() == 24) {
            DataFactory dataFactory = DataFactory.getInstance(activity.activityContext);
            List<CustomerFilter> mapping = dataFactory.getFilters(field.getFieldSpecId(), field.getValue());
            if (mapping != null) {
                for (CustomerFilter y : mapping) {
                    // A mapping with an empty value marks a dependent field to clear: a field the
                    // activity finds gets a null value, otherwise the child entry for that id
                    // supplies the default passed to clearValueById.
                    if (TextUtils.isEmpty(y.getValue())) {
                        Long key = y.getFieldId();
                        FormField dependentField = null;
                        dependentField = activity.findFieldById(key);
                        if (dependentField != null) {
                            dependentField.setValue(null);
                        } else {
                            ChildEntry child = activity.photoManager.getChildEntry(key);
                            activity.clearValueById(key, child.getDefaultValue());
                        }
                    }
                }
            }
        }
        activity.bindCountType1++;
        // Callbacks up to bindCount only update values; with bindCount 1, the first call raises
        // the counter to 1 and stops, the second reaches 2 and posts the refresh.
        if (activity.bindCountType1 > activity.bindCount) {
            AppUtils.hideKeyboard(view, activity.activityContext);
            // Posting defers the reload until the current selection callback has returned.
            AppUtils.handler.post(new CustomerSelectionRefreshRunnable(this));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
