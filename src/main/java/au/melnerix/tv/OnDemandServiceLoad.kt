package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

/**
 * Load page 1 of the selected Rentals/Purchases service filtered by [mediaType]. No selection →
 * empty list (no network). A failed fetch also yields an empty list.
 */
suspend fun loadServiceItems(
    selectedService: MutableState<CatalogService?>,
    items: MutableState<List<OdItem>>,
    loading: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    mediaType: MutableState<String>,
) {
    // Read once so the fetch and the empty check use the same service even if the selection
    // changes.
    val slugSnapshot = selectedService.value?.slug
    if (slugSnapshot == null) {
        items.value = emptyList()
        return
    }
    loading.value = true
    page.value = 1
    hasMore.value = true
    var got = emptyList<OdItem>()
    try {
        // Only page 1 is fetched here, matching the page reset above.
        got = serviceItems(slugSnapshot, mediaType.value, 1, true).map { it.toOdItem() }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
    }
    items.value = got
    // An empty first page, including one from a failed fetch, stops further paging.
    hasMore.value = items.value.isNotEmpty()
    loading.value = false
}
