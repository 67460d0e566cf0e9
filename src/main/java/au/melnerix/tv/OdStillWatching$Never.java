package au.melnerix.tv;

/**
 * Single shared instance with id "never"; the constructor stays public.
 */
public final class OdStillWatching$Never extends au.melnerix.tv.OdStillWatching {
    public static final au.melnerix.tv.OdStillWatching$Never INSTANCE = new au.melnerix.tv.OdStillWatching$Never("never");

    public OdStillWatching$Never(java.lang.String id) {
        super(id);
    }
}
