/*
 * Single callback asking the implementer to reload what it shows.
 */
package in.dorsanex.effortplus;

public interface Refreshable {

  void refresh();
}
