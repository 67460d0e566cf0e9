package au.melnerix.tv;

import java.util.HashMap;

import kotlin.UnsignedKt;

public final class OdSubtitleOffsets {
    public static final OdSubtitleOffsets INSTANCE;
    public static final HashMap offsets;

    static {
        OdSubtitleOffsets instance = new OdSubtitleOffsets();
        INSTANCE = instance;
        offsets = new HashMap();
    }

    /**
     * A missing id reads as 0, so removing an entry and storing zero are equivalent.
     */
    public final synchronized long get(int id) {
        java.lang.Long l = (java.lang.Long) offsets.get(id);
        if (l != null) {
            return l.longValue();
        }
        return 0L;
    }

    public final synchronized void set(int id, long offsetMs) {
        java.lang.Integer key;
        HashMap map;
        if (offsetMs == 0) {
            offsets.remove(id);
        } else {
            key = id;
            map = offsets;
            // Stored offsets are clamped to ±600000 ms, which is ten minutes either way.
            map.put(key, java.lang.Long.valueOf(UnsignedKt.coerceIn(offsetMs, -600000L, 600000L)));
        }
    }
}
