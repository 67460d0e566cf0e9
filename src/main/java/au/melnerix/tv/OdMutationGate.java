/*
 * Holds one mutable busy flag, false on construction, with no synchronization of its own.
 */
package au.melnerix.tv;

public final class OdMutationGate {
    public boolean busy;
}
