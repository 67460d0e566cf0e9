/*
 * Declares an effect body that takes the player plus track, subtitle and language state, but whose
 * invoke returns Unit at once without reading or changing any of it.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.tv2.Tv2PlayerSettings
import kotlinx.coroutines.CoroutineScope

/**
 * pendingReselect and keepSubtitle are plain arrays, and most of the state holders are typed Any?,
 * so their contents are not type-checked here.
 */
private class TrackReportEffect(
    private val fakeTracksGen: MutableIntState,
    private val pendingReselect: Array<OdTextTrack?>,
    private val settings: Tv2PlayerSettings,
    private val keepSubtitle: Array<Any?>,
    private val textTracks: MutableState<Any?>,
    private val exoPlayer: ExoPlayer,
    private val subDefaultApplied: MutableState<Any?>,
    private val preferredAudioLanguage: MutableState<Any?>,
    private val infoNow: MutableState<Any?>,
    private val currentPlaying: MutableState<Any?>,
    private val preferredSubLanguage: MutableState<Any?>,
    private val reportedTracks: MutableState<Any?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = Unit
}
