package au.melnerix.tv;

import androidx.compose.animation.core.Animation;

/**
 * The id is built from count, and count is kept alongside it.
 */
public final class OdStillWatching$Episodes extends au.melnerix.tv.OdStillWatching {
    public final int count;

    public OdStillWatching$Episodes(int count) {
        super(Animation.m(count, "ep"));
        this.count = count;
    }
}
