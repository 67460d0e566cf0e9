package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * While a seek target is set and the duration is known, asks [thumbs] for the scrub thumbnails
 * around the shown position.
 */
internal suspend fun CoroutineScope.scrubThumbsWant(
    thumbs: OdScrubThumbs?,
    shownPositionMs: Long,
    scrubStepMs: Long,
    seekAt: MutableState<Long>,
    durationMs: MutableState<Long>,
) {
    // A zero seekAt means no seek target is set, and a duration of zero or less is not yet known,
    // so no thumbnails are asked for.
    if (seekAt.value != 0L && durationMs.value > 0L) {
        thumbs?.want(odScrubSpots(shownPositionMs, scrubStepMs, durationMs.value))
    }
}
