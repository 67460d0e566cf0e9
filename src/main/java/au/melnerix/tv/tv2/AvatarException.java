/*
 * Checked exception that carries a message and, through the second constructor, the failure that
 * caused it.
 */
package au.melnerix.tv.tv2;

public final class AvatarException extends Exception {

    public AvatarException(String message) {
        super(message);
    }

    public AvatarException(String message, Throwable cause) {
        super(message, cause);
    }

}
