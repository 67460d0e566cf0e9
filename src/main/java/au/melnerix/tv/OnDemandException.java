/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package au.melnerix.tv;

public final class OnDemandException extends Exception {

  public OnDemandException(String message) {
    super(message);
  }
}
