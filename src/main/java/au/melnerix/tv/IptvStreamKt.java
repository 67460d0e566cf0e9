package au.melnerix.tv;

import java.util.Set;

import kotlin.collections.SetsKt;

/** HTTP statuses that mark a stream request as risky. */
public abstract class IptvStreamKt {
    /**
     * Holds boxed Integers, so a lookup with an int status autoboxes and matches.
     */
    public static final Set IPTV_RISKY_STATUSES = SetsKt.setOf((Object[]) new Integer[]{401, 403, 429, 503, 509});
}
