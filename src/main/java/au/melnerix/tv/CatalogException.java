/*
 * Checked exception with an optional message; the no-argument form leaves the message null.
 */
package au.melnerix.tv;

public final class CatalogException extends Exception {
    public CatalogException() {}

    public CatalogException(String message) {
        super(message);
    }
}
