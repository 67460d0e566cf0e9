/*
 * Gives a list a no-argument callback that asks for the next page of items from the selected vault
 * service, and runs the fetch in a coroutine on the given scope.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OnDemandLoadMoreVaultRef(
    private val scope: CoroutineScope,
    private val vaultSelectedService: MutableState<CatalogService?>,
    private val vaultLoadingMore: MutableState<Boolean>,
    private val vaultHasMore: MutableState<Boolean>,
    private val vaultPage: MutableState<Int>,
    private val vaultMediaType: MutableState<String>,
    private val vaultItems: MutableState<List<OdItem>>,
) : () -> Unit {
        override fun invoke() {
            // The service is read before launching, so the fetch uses the selection made at call
            // time even if it changes later.
            val svc = vaultSelectedService.value ?: return
            // A call is ignored while a load is already running or after the last load reported no
            // more pages, so repeated calls start at most one fetch at a time.
            if (vaultLoadingMore.value || !vaultHasMore.value) return
            // This is set before the launch, so a second call that arrives before the coroutine
            // runs is already rejected; invoke never clears it.
            vaultLoadingMore.value = true
            scope.launch {
                loadMoreVaultItems(
                    svc = svc,
                    vaultPage = vaultPage,
                    vaultMediaType = vaultMediaType,
                    vaultHasMore = vaultHasMore,
                    vaultItems = vaultItems,
                    vaultLoadingMore = vaultLoadingMore,
                )
            }
        }
}
