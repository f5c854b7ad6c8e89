/*
 * A one-method sink that takes a message string to show.
 */
package in.dorsanex.effortplus.x3;

public interface MessageSink {
  void showMessage(String string);
}
