package in.dorsanex.effortplus;

/**
 * What the employee may do with one action of a work right now: nothing at all (hidden), only
 * look at its form (read-only), or not start it yet (disabled), with the message that says why.
 * An action with none of the three may be performed.
 */
public class ActionRestriction {

    private boolean hidden;
    private boolean readOnly;
    private boolean disabled;
    private String message;

    public boolean isHidden() {
        return hidden;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** Why the action is restricted; null when it isn't. */
    public String getMessage() {
        return message;
    }

    void hide(String why) {
        hidden = true;
        message = why;
    }

    void makeReadOnly(String why) {
        readOnly = true;
        message = why;
    }

    void disable(String why) {
        disabled = true;
        message = why;
    }

    boolean isRestricted() {
        return hidden || readOnly || disabled;
    }
}
