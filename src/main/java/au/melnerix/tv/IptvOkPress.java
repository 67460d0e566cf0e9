package au.melnerix.tv;

/** Tracks a Center press so its long-press event is delivered at most once per down/up pair. */
public final class IptvOkPress {
    /** Is this Center inside a live down→up pair? */
    public boolean armed;
    /** Has the pair already delivered the long event? */
    public boolean fired;

    /**
     * Only a first, non-repeat event with action 0 arms a new pair. A repeat or any other action
     * tries to spend the long event instead.
     */
    public final IptvOkEvent down(int action, boolean repeat) {
        if (action != 0 || repeat) {
            return fire();
        }
        armed = true;
        fired = false;
        return IptvOkEvent.None;
    }

    /** The long signal if THIS press still owes one, else inert. Spends it so only the first call fires. */
    public final IptvOkEvent fire() {
        // Returns None before any arming and after the first Long, so one pair yields at most one
        // Long.
        if (!armed || fired) {
            return IptvOkEvent.None;
        }
        fired = true;
        return IptvOkEvent.Long;
    }
}
