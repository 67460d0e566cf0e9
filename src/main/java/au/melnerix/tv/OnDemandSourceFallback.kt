package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

// Bad-source fallback: when a version fails to play, step to the next
// source and carry on from the same position. No source left → a clean
// message.
@Composable
internal fun OnDemandSourceFallback(
    sources: List<OdSource>,
    sourceFailed: MutableState<Boolean>,
    autoTried: MutableState<Int>,
    sourceNotice: MutableState<String?>,
    exoPlayer: ExoPlayer,
    carryPositionMs: Array<Long>,
    upgradeTo: MutableState<OdSource?>,
    sourceIndex: MutableState<Int>,
    errorMessage: MutableState<String?>,
) {
    // Keyed on the flag, so this reruns only when it flips; the run for false does nothing.
    LaunchedEffect(sourceFailed.value) {
        if (!sourceFailed.value) return@LaunchedEffect
        // autoTried counts switches, not the first source: with 3 sources at most 2 switches
        // happen before giving up.
        if (autoTried.value < sources.size - 1) {
            autoTried.value += 1
            // autoTried + 1 is the attempt number; the first switch among 3 shows (2/3).
            sourceNotice.value =
                "That version wouldn't play - trying another (${autoTried.value + 1}/${sources.size})"
            tryNextSource(
                sources, exoPlayer, carryPositionMs,
                upgradeTo, sourceIndex,
            )
        } else {
            errorMessage.value = "None of the versions found for this would play."
        }
    }
}
