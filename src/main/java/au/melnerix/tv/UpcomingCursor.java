package au.melnerix.tv;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.SnapshotIntStateKt;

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
    public final MutableIntState atState = SnapshotIntStateKt.mutableIntStateOf(0);

    /** The place along the strip (Kotlin callers read and write it as `at`). */
    public int getAt() {
        return atState.getIntValue();
    }

    public void setAt(int at) {
        atState.setIntValue(at);
    }
}
