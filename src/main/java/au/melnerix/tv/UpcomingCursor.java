package au.melnerix.tv;

import androidx.compose.runtime.ParcelableSnapshotMutableIntState;

/**
 * The cursor's place along the upcoming strip, when it last moved, and whether it is paused.
 */
public final class UpcomingCursor {
    public long movedAtMs;
    public boolean paused;
    /**
     * Only this field is snapshot state, so Compose readers update when it changes; movedAtMs and
     * paused do not trigger that.
     */
    public final ParcelableSnapshotMutableIntState atState = new ParcelableSnapshotMutableIntState(0);
}
