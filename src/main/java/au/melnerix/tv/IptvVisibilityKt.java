/*
 * Holds the default language set, a read-only set whose only member is English.
 */
package au.melnerix.tv;

import kotlin.collections.SetsKt;

import java.util.Set;

public abstract class IptvVisibilityKt {
    /** Languages shown by default. */
    public static final Set<String> IPTV_DEFAULT_LANGUAGES = SetsKt.setOf("English");
}
