package in.dorsanex.effortplus;

/**
 * How one validation of a field reports its result: whether errors are shown on the field's
 * label, whether a failure also shows a toast, and the flags the form sets for the run.
 */
public class ValidationState {

    private boolean showErrors = true;
    private boolean silent;
    private boolean requestFocus = true;
    private boolean validateMandatory;
    private boolean evaluated;

    public void setShowErrors(boolean showErrors) {
        this.showErrors = showErrors;
    }

    /**
     * A silent run updates the field's error state but shows no toast.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setRequestFocus(boolean requestFocus) {
        this.requestFocus = requestFocus;
    }

    public void setValidateMandatory(boolean validateMandatory) {
        this.validateMandatory = validateMandatory;
    }

    /**
     * Set when the field's formulas and dependents were already evaluated before this run.
     */
    public void setEvaluated(boolean evaluated) {
        this.evaluated = evaluated;
    }

    /**
     * The error goes on the field's label whenever errors are shown.
     */
    public boolean isLabelError() {
        return showErrors;
    }

    /**
     * A toast is shown only when errors are shown and the run is not silent.
     */
    public boolean isToast() {
        return showErrors && !silent;
    }
}
