/*
 * Asks the client to refresh for a token and shows the result as a toast, then waits and bumps
 * reloadToken.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun IptvAurumRunSetting2(
    token: String,
    toast: MutableState<String?>,
    reloadToken: MutableIntState,
) {
    runCatching { withContext(Dispatchers.IO) { IptvClient.refresh(token) } }
        .onSuccess { toast.value = "Refreshing - give it a minute" }
        .onFailure { toast.value = it.message }
    // The 20-second wait happens whether or not the refresh call succeeded.
    delay(20_000)
    reloadToken.value++
}
