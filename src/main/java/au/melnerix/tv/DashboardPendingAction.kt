/*
 * runPending waits 120 ms once launching is set, runs the stored action, then clears both states.
 * loadTabs instead stores PremiumGenres.load's result in pendingAction.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class DashboardPendingAction(
    private val launching: MutableState<Boolean>?,
    private val pendingAction: MutableState<Any?>,
) {
    constructor(pendingAction: MutableState<Any?>) : this(null, pendingAction)

    suspend fun runPending() {
        // Returns at once when launching is null, as with the one-argument constructor, so the
        // later !! only runs with a flag present.
        if (launching?.value != true) return
        delay(120)
        (pendingAction.value as (() -> Unit)?)?.invoke()
        launching!!.value = false
        pendingAction.value = null
    }

    suspend fun loadTabs() = pendingAction.run {
        value = PremiumGenres.load(::loadGenres)
    }
}
