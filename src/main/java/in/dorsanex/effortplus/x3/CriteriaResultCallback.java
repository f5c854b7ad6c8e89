/*
 * A serializable callback whose onResult receives a message, a CheckInContext, cancelable and
 * retryable flags, and an ActionResult.
 */
package in.dorsanex.effortplus.x3;

import in.dorsanex.effortplus.model.ActionResult;
import in.dorsanex.effortplus.model.CheckInContext;

import java.io.Serializable;

public interface CriteriaResultCallback extends Serializable {
  void onResult(String message, CheckInContext checkInContext, boolean cancelable,
      boolean retryable, ActionResult criteriaResult);
}
