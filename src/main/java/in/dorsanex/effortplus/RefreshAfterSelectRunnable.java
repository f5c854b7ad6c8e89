package in.dorsanex.effortplus;

/**
 * Runs after the selection callback. It zeroes both counters so later selections are no longer
 * skipped, then refreshes the form for the changed field.
 */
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
        boolean rebuild = owner.activity.rebuildRequired;
        owner.activity.ignoredSelectionCount = 0;
        owner.activity.selectionCount = 0;
        owner.activity.currentField = owner.field;
        owner.activity.setChangeSource(AdvancedWorkSearchActivity.ChangeSource.FromNormal);
        owner.activity.refreshForm();
        owner.activity.onFieldValueChanged(owner.field);
    }
}
