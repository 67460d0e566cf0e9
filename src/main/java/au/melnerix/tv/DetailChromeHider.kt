package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class DetailChromeHider(
    private val chromeHidden: MutableState<Boolean>,
    private val detailItem: MutableState<OdDetail?>,
    private val clipShowing: MutableState<Boolean>,
    private val sheet: MutableState<Any?>,
    private val subtitlePanel: MutableState<Any?>,
) {
  /**
   * Resetting before the checks means every early return leaves the chrome shown; only an
   * uninterrupted eight-second wait hides it.
   */
  suspend fun run() {
    chromeHidden.value = false // a fresh detail page always starts with the menu up
    // A sheet/menu/picker on top keeps the bar up; a clip that never started keeps it up too.
    if (detailItem.value == null || !clipShowing.value || sheet.value != null ||
                    subtitlePanel.value != null
            )
            return
    delay(8_000) // idle past this and the top chrome hides
    chromeHidden.value = true
  }
}
