/*
 * Fetches recommendations for the detail held in clipShowing, passing sheet's flag, and stores the
 * list in subtitlePanel.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState

class DetailRecommendationsLoader(
    private val clipShowing: MutableState<OdDetail?>,
    private val sheet: MutableState<Boolean>,
    private val subtitlePanel: MutableState<List<Any?>>,
) {
  /**
   * Each run fetches once and overwrites the previous list.
   */
  suspend fun run() {
    // No detail or a failed fetch both leave the recommendations empty.
    subtitlePanel.value =
            clipShowing.value?.let {
              try {
                OnDemandClient.api.recommendations(it.mediaType, it.tmdbId, sheet.value)
              } catch (e: Exception) {
                emptyList()
              }
            } ?: emptyList()
  }
}
