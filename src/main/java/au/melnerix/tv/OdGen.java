/*
 * bump increments value and returns the new value, so a fresh counter first yields 1.
 */
package au.melnerix.tv;

public final class OdGen {
    public long value;

    public final long bump() {
        long next = this.value + 1;
        this.value = next;
        return next;
    }
}
