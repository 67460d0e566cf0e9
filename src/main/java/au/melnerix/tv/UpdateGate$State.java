/*
 * Holds one volatile flag, so a write on one thread is seen on others.
 */
package au.melnerix.tv;

public final class UpdateGate$State {
    public volatile boolean updateRequired;
}
