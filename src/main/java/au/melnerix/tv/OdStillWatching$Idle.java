package au.melnerix.tv;

public final class OdStillWatching$Idle extends au.melnerix.tv.OdStillWatching {
    public final long ms;

    public OdStillWatching$Idle(long ms) {
        // Id uses whole minutes, truncated: 3600000 ms gives "idle60m", 90000 gives "idle1m".
        super("idle" + (ms / 60000) + "m");
        this.ms = ms;
    }
}
