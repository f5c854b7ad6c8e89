/*
 * Form search counterpart of the customer selection listener: refreshes form values and
 * revalidates, clears dependents named by filter mappings, then counts the callback on the
 * activity's maxValue. When it passes minValue, the keyboard is hidden and
 * FormSelectionRefreshRunnable is posted on the activity's uiHandler.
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

class FormItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final AdvancedFormSearchActivity activity;
    final FormField field;

    FormItemSelectedListener(AdvancedFormSearchActivity activity,FormField y) {
        this.activity = activity;
        this.field = y;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, final View view, int i2, long l) {
        activity.refreshFormValues(false);
        activity.validateAllFields();
        // Filter mappings are fetched only for fields of type 24, using the field's spec id and
        // current value.
        if (field.getType().intValue() == 24) {
            DataFactory dataFactory = DataFactory.getInstance(activity.appContext);
            List<CustomerFilter> mapping = dataFactory.getFilters(field.getFieldSpecId(), field.getValue());
            if (mapping != null) {
                for (CustomerFilter y : mapping) {
                    // Each mapping with an empty value clears its target: a field the activity
                    // finds is set to null, otherwise clearFieldValue gets the id and the child
                    // entry's section id.
                    if (TextUtils.isEmpty(y.getValue())) {
                        Long key = y.getFieldId();
                        FormField dependentField =  activity.findItemById(key);
                        if (dependentField != null) {
                            dependentField.setValue(null);
                        } else {
                            ChildEntry child = activity.fieldTypeHelper.getChildEntry(key);
                            activity.clearFieldValue(key, child.getSectionId());
                        }
                    }
                }
            }
        }
        activity.maxValue++;
        // With minValue 0, the first call makes maxValue 1 and posts at once; with minValue 2,
        // only the third call posts.
        if (activity.maxValue > activity.minValue) {
            AppUtils.hideKeyboard(view, activity.appContext);
            activity.uiHandler.post(new FormSelectionRefreshRunnable(this));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
