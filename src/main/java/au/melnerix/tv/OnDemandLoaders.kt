package au.melnerix.tv

import androidx.compose.runtime.MutableState

// Fetch the cinemas home once the cinemas filter is picked and nothing is loaded yet; an error leaves it unset.
internal suspend fun loadCinemasHome(homeFilter: MutableState<String?>, cinemasHome: MutableState<OdHome?>) {
    if (homeFilter.value == "cinemas" && cinemasHome.value == null)
    {
        // Stays null on failure, so a later call with the cinemas filter still set tries again.
        cinemasHome.value = try { OnDemandClient.cinemas() } catch (_: Exception) {null}
    }
}

// Load the service list (empty on error), then end the loading state.
internal suspend fun loadServices(services: MutableState<List<CatalogService>>, servicesLoading: MutableState<Boolean>) {
    services.value        = try { au.melnerix.tv.services() } catch (_: Exception) {emptyList()}
    // Runs whether the fetch worked or not, since errors are caught above.
    servicesLoading.value = false
}
