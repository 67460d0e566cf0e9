/*
 * Delays five minutes, then hands every state holder unchanged to releaseHeld, but only if the
 * same watch entry object is still held.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Releases the held watch entry once it has stayed the same for five minutes.
 */
internal suspend fun runOnDemandWatchRelease(
    query: MutableState<OdWatchEntry?>,
    held: IntArray,
    outNowItems: MutableIntState,
    searchResults: MutableState<Boolean>,
    searchPeopleFound: MutableState<OdPlaying?>,
    searchLoading: MutableState<Boolean>,
    kids: MutableState<Boolean>,
    home: MutableState<Boolean>,
    scope: CoroutineScope,
    gate: OdMutationGate,
    gen: OdGen,
    ctx: Context,
    deviceId: String?,
    cinemasHome: MutableState<List<OdWatchEntry>>,
) {
    // Capturing the entry now gives the later identity check a baseline; nothing held means
    // nothing to release.
    val we0 = query.value ?: return
    delay(300_000L)
    // Identity, not equals: a new but equal entry, or null, skips the release.
    if (query.value === we0) {
        releaseHeld(held, query, outNowItems, searchResults, searchPeopleFound, searchLoading, kids, home, scope, gate, gen, ctx, deviceId, cinemasHome, fromWake=true)
    }
}
