package au.melnerix.tv;

import coil.size.Dimension;

import java.util.Set;

/**
 * Set lookups are exact, so language names must match this spelling and case.
 */
public abstract class IptvVisibilityKt {
    /** Languages shown by default. */
    public static final Set IPTV_DEFAULT_LANGUAGES = Dimension.setOf("English");
}
