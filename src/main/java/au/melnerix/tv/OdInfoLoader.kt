package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

/** Fetches a title's detail, or a season's episode list, into [info]. */
private class OdInfoLoader(
    private val playing: OdPlaying,
    private val info: MutableState<Any?>,
) {
  /** Title detail, fetched only if not loaded yet; null on failure. */
  suspend fun loadDetail() {
    // An already loaded value is kept. A failed fetch leaves null, so the next call tries again.
    if (info.value != null) {
      return
    }
    info.value =
        try {
          OnDemandClient.api.title(playing.mediaType, playing.tmdbId)
        } catch (e: Exception) {
          null
        }
  }

  /** Episode list of the season being watched; empty on failure. */
  suspend fun loadSeasons() {
    info.value =
        try {
          // With no season set, the return leaves info unchanged.
          OnDemandClient.api.season(playing.mediaType, playing.tmdbId, playing.season ?: return)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          emptyList()
        }
  }
}
