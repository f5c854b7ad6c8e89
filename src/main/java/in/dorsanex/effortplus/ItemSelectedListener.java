/*
 * Spinner selection handler for a FormFragment field. It restyles the shown item, collects and
 * validates values, and for type 24 fields clears dependent answers that no longer match their
 * filters. It then counts selections against the fragment's expandCount and, once past it, posts
 * an ItemSelectedRefreshTask that reloads the form on the fragment's handler.
 */
package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import in.dorsanex.effortplus.y3.DataFactory;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.FormField;

import java.util.List;

class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final FormFragment activity;
    final FormField field;
    ItemSelectedListener(FormFragment activity, FormField field) {
        this.activity = activity;
        this.field = field;
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's first child is the view showing the current selection.
        activity.applyFieldStyle((TextView)parent.getChildAt(0), field);

        activity.collectValues();

        activity.validateAllFields();

        if (field.getType().intValue() == 24) {
            List<CustomerFilter> customerFilterList = DataFactory.getInstance(activity.appContext).getFilters(field.getFormSpecId(), field.getFieldSpecId());

            if (customerFilterList != null) {
                for(CustomerFilter customerFilter : customerFilterList) {
                    // Only filters without a fixed value are checked; their target is either a
                    // field in this form or a child entry.
                    if (TextUtils.isEmpty(customerFilter.getFilterValue())) {
                        Long customFieldId = customerFilter.getFieldId();
                        FormField formField = activity.findFieldById(customFieldId);
                        if (formField != null) {
                            // A value is checked only when the target has one, this field has a
                            // filter type and the target is not type 30. Both the value and the
                            // filter type must parse as numbers, or this throws.
                            if (formField.getValue() != null && !TextUtils.isEmpty(field.getFilterType()) && formField.getType().intValue() != 30) {
                                boolean dateMatches = activity.apiStore.matchesFilter(Long.parseLong(formField.getValue()), Integer.parseInt(field.getFilterType()));
                                if (!dateMatches) {
                                    // clear the entry
                                    formField.setValue(null);
                                }
                            }
                        } else {
                            // Targets not found in the form are looked up as child entries, and
                            // the fragment clears their invalid answers; getChildEntry must find
                            // one.
                            ChildEntry childEntry = activity.dataStore.getChildEntry(customFieldId);
                            activity.clearInvalidAnswers(customFieldId, childEntry.getType(), field);
                        }
                    }
                }
            }
        }

        // The counter rises with each selection, and a refresh runs only once it passes
        // expandCount. Example: with expandCount 2 the first two selections do nothing more, the
        // third posts the refresh, and the refresh resets both to 0.
        if (++activity.columnCounter > activity.expandCount) {
            AppUtils.hideKeyboard(view, activity.appContext);
            activity.uiHandler.post(new ItemSelectedRefreshTask(this));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
