/*
 * A serializable contract with one method, release, which takes no arguments.
 */
package in.dorsanex.effortplus.x3;

import java.io.Serializable;

public interface Clearable extends Serializable {
  void release();
}
