package in.dorsanex.effortplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import in.dorsanex.effortplus.y3.DataFactory;
import in.dorsanex.effortplus.model.ChildEntry;
import in.dorsanex.effortplus.model.CustomerFilter;
import in.dorsanex.effortplus.model.FormField;

import java.util.List;

/**
 * Handles a spinner choice on the search form. It maps the two Yes/No toggle fields to
 * "true"/"false", clears dependent customer filters, then schedules a form refresh.
 */
class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final AdvancedWorkSearchActivity activity;
    final FormField field;
    final Spinner spinner;

    SpinnerItemSelectedListener(AdvancedWorkSearchActivity activity, FormField field, Spinner spinner) {
        this.activity = activity;
        this.field = field;
        this.spinner = spinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // "Yes" also sets actionSpecFilter to "true", but "No" leaves it alone. Any other item sets the
        // value to null and leaves secondToggleValue unchanged.
        if(field.getLabel().equalsIgnoreCase(AdvancedWorkSearchActivity.incompleteWorksLabel) && spinner instanceof Spinner)
        {
            String value = String.valueOf(spinner.getSelectedItem());
            if("Yes".equals(value))
            {
                field.setValue("true");
                activity.actionSpecFilter.setValue("true");
                activity.incompleteValue = "true";
            }
            else if("No".equals(value))
            {
                field.setValue("false");
                activity.incompleteValue = "false";
            }
            else
            {
                field.setValue(null);
            }
        }
        // Same mapping as the second toggle, but it stores into firstToggleValue.
        if(field.getLabel().equalsIgnoreCase(AdvancedWorkSearchActivity.actionableWorksLabel) && spinner instanceof Spinner)
        {
            String value = String.valueOf(spinner.getSelectedItem());
            if("Yes".equals(value))
            {
                field.setValue("true");
                activity.actionSpecFilter.setValue("true");
                activity.actionableValue = "true";
            }
            else if("No".equals(value))
            {
                field.setValue("false");
                activity.actionableValue = "false";
            }
            else
            {
                field.setValue(null);
            }
        }
        // The filter views and the summary update on every selection, including ones whose refresh
        // is skipped below.
        activity.refreshFieldValues(false);
        activity.validateAllFields();
        // For type 24 fields, each filter with an empty value is reset. A matching form field
        // loses its display value; otherwise the section field is cleared.
        if(field.getType() != null && field.getType().intValue() == 24) {
            List<CustomerFilter> customerFilters = DataFactory.getInstance(activity.context).getFilters(field.getTypeExtra(), field.getFieldSpecId());
            if(customerFilters != null) {
                for (CustomerFilter customerFilter : customerFilters) {
                    if (TextUtils.isEmpty(customerFilter.getValue())) {
                        Long id1 = customerFilter.getFieldId();
                        FormField parentField = activity.findFieldById(id1);
                        if (parentField != null) {
                            parentField.setDisplayValue(null);
                        } else {
                            // An id not found among the form fields must be a section field
                            // spec; that field is cleared in every row of its section.
                            ChildEntry childEntry = activity.fieldHelper.getChildEntry(id1);
                            activity.clearDependentValues(id1, childEntry.getSectionId());
                        }
                    }
                }
            }
        }
        // selections fired while the spinners are being set up are skipped
        if(++activity.countryFieldCount > activity.fieldCount)
        {
            // The counter is pre-incremented: with ignoredSelectionCount 2, the first and second
            // calls skip this block and the third runs it. Posting defers the refresh until this
            // callback returns.
            AppUtils.hideKeyboard(view,activity.context);
            activity.uiHandler.post(new RefreshAfterSelectRunnable(this));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
