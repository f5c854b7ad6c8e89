/*
 * Links a numeric field value to a customer or employee record. A click launches a list screen for
 * a result keyed by the field's view id. The result handler checks the returned local id against a
 * repository, and the shown text is that record's name from the same repository. The field type
 * alone picks the repository, screen and extra key, so all four methods ask isEmployee instead of
 * caching the choice.
 */
package in.dorsanex.effortplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import in.dorsanex.effortplus.model.FormField;
import in.dorsanex.effortplus.y3.CustomerRepository;
import in.dorsanex.effortplus.y3.EmployeeRepository;
import in.dorsanex.effortplus.y3.PreferenceStore;

/**
 * A customer (type 7) or employee (type 15) field: the button opens CustomersActivity or
 * EmployeesActivity with action pick; the picked localCustomerId / localEmployeeId becomes the
 * value when that record exists, as in FormFragment.
 */
public class PickerField extends ButtonField {

    public PickerField(Context context, FormHost host, FormField field) {
        super(context, host, field);
    }

    private boolean isEmployee() {
        return field.getType() == 15;
    }

    @Override
    protected String getText() {
        if (field.isValueEmpty()) {
            return null;
        }
        // The stored value is the local record id as decimal text, as onActivityResult writes it.
        Long id = Long.parseLong(field.getValue());
        return isEmployee() ? EmployeeRepository.getInstance(host.getApplicationContext()).getEmployeeName(id)
                : CustomerRepository.getInstance(host.getApplicationContext()).getCustomerName(id);
    }

    @Override
    protected String getPrompt() {
        return isEmployee() ? "Pick a Employee" : "Pick a " + PreferenceStore.getInstance(host.getApplicationContext())
                .getLabel("label_customer_singular", "Customer").toLowerCase();
    }

    @Override
    public void onFieldClick(View view) {
        // The field's view id is the request code, so the host can route the result back to this
        // field. The context must be an Activity for the cast below.
        Intent intent = new Intent(context, isEmployee() ? EmployeesActivity.class : CustomersActivity.class);
        intent.setAction("pick");
        ((Activity) context).startActivityForResult(intent, field.getViewId());
    }

    /** Only results that are not cancelled arrive here (AdvancedFormActivity stops those). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing intent or extra gives 0, which counts as no pick. Both id 0 and an id whose
        // record is no longer stored set the value to null.
        long id = data == null ? 0 : data.getLongExtra(isEmployee() ? "localEmployeeId" : "localCustomerId", 0);
        boolean exists = id != 0 && (isEmployee() ? EmployeeRepository.getInstance(host.getApplicationContext()).employeeExists(id)
                : CustomerRepository.getInstance(host.getApplicationContext()).customerExists(id));
        setValue(exists ? String.valueOf(id) : null);
        // The display value is refreshed from the new value before saving, so the saved row
        // carries the looked-up name, or null, next to the id.
        field.setDisplayValue(getText());
        field.save(host.getDatabase());
    }
}
