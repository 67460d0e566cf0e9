/*
 * Fetches the next page of this service's vault items and appends it to the list, or marks the
 * vault exhausted when the page is empty or fails; the loading flag is cleared whether the fetch
 * succeeds, fails or is cancelled.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun loadMoreVaultItems(
    svc: CatalogService, vaultPage: MutableState<Int>, vaultMediaType: MutableState<String>, vaultHasMore: MutableState<Boolean>, vaultItems: MutableState<List<OdItem>>, vaultLoadingMore: MutableState<Boolean>
) {
    val next = vaultPage.value + 1
    // A failed page counts as no more items.
    val more = try {
        serviceItems(svc.slug, vaultMediaType.value, next, true)
            .map { it.toOdItem() }
    } catch (e: CancellationException) {
        vaultLoadingMore.value = false
        // Rethrown so cancellation still propagates.
        throw e
    } catch (e: Exception) {
        emptyList()
    }
    if (more.isEmpty()) vaultHasMore.value = false
    else {
        vaultItems.value = vaultItems.value + more
        // Advanced only after items arrive, so for example page 2 becomes 3 here.
        vaultPage.value = next
    }
    vaultLoadingMore.value = false
}
