/*
 * Holds a subtitle list and a Boolean list, storing both references exactly as passed.
 */
package au.melnerix.tv;

import java.util.List;

public final class OdShiftResult {
    public final List<OdOnlineSubtitle> subs;
    public final List<Boolean> ok;

    public OdShiftResult(List<OdOnlineSubtitle> subs, List<Boolean> ok) {
        this.subs = subs;
        this.ok = ok;
    }
}
