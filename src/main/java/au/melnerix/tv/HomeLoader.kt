/*
 * Loads home content for userId and keeps retrying until the result is not null.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class HomeLoader(
    private val userId: String,
    private val homeLoading: MutableState<Boolean>,
    private val kids: MutableState<Boolean>,
    private val home: MutableState<OdHome?>,
) {
  suspend fun run() {
    homeLoading.value = true
    // Retry with backoff, doubling from 2s and capped at 30s, until a load succeeds.
    var backoff = 2000L
    while (true) {
      home.value =
          try {
            OnDemandClient.home(userId, kids.value)
          } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine ends the loop instead of
            // counting as a failed load.
            throw e
          } catch (e: Exception) {
            null
          }
      // Cleared after the first attempt, so retries run without the loading flag.
      homeLoading.value = false
      if (home.value != null) return
      delay(backoff)
      // The waits go 2s, 4s, 8s and 16s, then stay at 30s.
      backoff = (backoff * 2).coerceAtMost(30_000L)
    }
  }
}
