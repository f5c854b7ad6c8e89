/*
 * A serializable listener with the same onResult signature as CriteriaResultCallback, but the two
 * types do not extend each other.
 */
package in.dorsanex.effortplus.x3;

import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.CheckInContext;

import java.io.Serializable;

public interface CriteriaResultListener extends Serializable {
  void onResult(String message, CheckInContext checkInContext, boolean cancelable,
      boolean retryable, ActionResult criteriaResult);
}
