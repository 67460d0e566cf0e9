package au.melnerix.tv;

import java.util.List;

/**
 * Pairs the subs list with ok; both are stored as given.
 */
public final class OdShiftResult {
    public final List subs;
    public final Object ok;

    public OdShiftResult(List subs, List ok) {
        this.subs = subs;
        this.ok = ok;
    }
}
