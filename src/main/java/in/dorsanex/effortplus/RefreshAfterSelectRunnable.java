/*
 * Runs a form refresh that is posted to the activity's UI handler after a spinner selection. It
 * zeroes both selection counters, makes the spinner's field current and marks the change as
 * FromNormal, then refreshes the form and reports the change.
 */
package in.dorsanex.effortplus;

class RefreshAfterSelectRunnable implements Runnable
{
    final SpinnerItemSelectedListener owner;
    RefreshAfterSelectRunnable(SpinnerItemSelectedListener owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        boolean rebuild = owner.activity.refreshScheduled;
        owner.activity.fieldCount = 0;
        owner.activity.countryFieldCount = 0;
        owner.activity.currentField = owner.field;
        owner.activity.setChangeSource(AdvancedWorkSearchActivity.RefreshSource.FromNormal);
        owner.activity.refreshForm();
        owner.activity.onFieldChanged(owner.field);
    }
}
