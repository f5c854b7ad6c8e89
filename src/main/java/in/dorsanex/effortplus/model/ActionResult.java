package in.dorsanex.effortplus.model;

import android.location.Location;

import java.io.Serializable;

/**
 * A check-in, check-out or check-in-gated action waiting for a location: what to do (action,
 * e.g. "checkin_action", "work_checkout_action", "performAddWorkAction"), on what (the local id
 * of the customer, work or custom entity), the message shown for it and the work action it
 * serves. The screens send it to the location capture as the extra "object" and get it back with
 * the fix, then hand it to AppUtils.performAction / performCheckInAction / verifyCheckIn; the
 * same object goes to CriteriaResultListener.onResult.
 */
public class ActionResult implements Serializable {

    private String action;
    private Long entityId;
    private String message;
    private String details;
    private CheckInContext checkInContext;
    /** Only in this process: a Location doesn't serialize, and the capture returns a fresh one. */
    private transient Location location;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /** The local id of the customer, work or custom entity the action is about. */
    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /** The text shown for the action (its confirmation question or what it is for). */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** What the employee gave with the action (the check-in reason); stored with the check-in. */
    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public CheckInContext getCheckInContext() {
        return checkInContext;
    }

    public void setCheckInContext(CheckInContext checkInContext) {
        this.checkInContext = checkInContext;
    }

    /** A fix already known for the action, used when the caller passes none. */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
