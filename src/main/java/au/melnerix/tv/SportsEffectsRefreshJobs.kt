package au.melnerix.tv

import androidx.compose.runtime.MutableState

// When opened, reloads the followed sport keys for the current profile.
internal suspend fun syncFollowedSports(
    model: IptvModel,
    open: Boolean,
) {
    if (!open) return
    // Turning the keys into a set drops duplicate follows.
    model.spFollowed = TrayStore.follows(model.context, TrayStore.currentProfile(model.context)).map { it.key }.toSet()
}

// When opened, sets the dashboard flag back to false.
internal suspend fun refreshDashboardOnOpen(
    state: MutableState<Boolean>,
    open: Boolean,
) {
    if (!open) return
    state.value = false
}

// When closed, resets the state to 0.
internal suspend fun resetTabsOnClose(
    state: MutableState<Long>,
    open: Boolean,
) {
    // Runs only on close, so reopening keeps the current value.
    if (open) return
    state.value = 0L
}
