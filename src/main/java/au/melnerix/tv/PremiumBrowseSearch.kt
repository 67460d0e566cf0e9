/*
 * Searches the on-demand catalogue from page 1, passing the current sound setting.
 */
package au.melnerix.tv

import androidx.compose.runtime.State

internal class PremiumBrowseReSearch(private val sound: State<Boolean>) {
    suspend fun invoke(q: String) = OnDemandClient.api.search(q, 1, sound.value)
}
