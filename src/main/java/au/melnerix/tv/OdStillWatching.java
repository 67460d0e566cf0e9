package au.melnerix.tv;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class OdStillWatching {
    /**
     * Order matters because DEFAULT is taken by position; the Idle values are 60, 90, 120 and 180
     * minutes.
     */
    public static final List CHOICES = CollectionsKt.listOf(new OdStillWatching[]{new OdStillWatching$Episodes(1),
            new OdStillWatching$Episodes(2), new OdStillWatching$Episodes(3), new OdStillWatching$Episodes(5),
            new OdStillWatching$Idle(3600000L), new OdStillWatching$Idle(5400000L), new OdStillWatching$Idle(7200000L),
            new OdStillWatching$Idle(10800000L), OdStillWatching$Never.INSTANCE});
    /**
     * Index 2 is Episodes(3).
     */
    public static final OdStillWatching DEFAULT = (OdStillWatching) CHOICES.get(2);
    public final java.lang.String id;

    public OdStillWatching(java.lang.String id) {
        this.id = id;
    }
}
