/*
 * Declares the single callback for reporting a changed check-in record, with its recent time and a
 * time-calculation flag.
 */
package in.dorsanex.effortplus;

import in.dorsanex.effortplus.model.CheckInContext;

public interface ActivityCallbacks {
    void onRecordChanged(CheckInContext checkInContext, String recentTime, boolean timeCalculation);
}
