/*
 * A one-method contract for something that can be reloaded on request.
 */
package in.dorsanex.effortplus.x3;

public interface Refreshable {
  void reload();
}
