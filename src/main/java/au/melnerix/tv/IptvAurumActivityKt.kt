/*
 * Two parallel suspend functions move a screen's IPTV state through loading to ready, needs-link
 * or error, writing into caller-owned Compose states. Each clears the switching flag on every
 * exit, and a null lineup also opens the link overlay.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState

/** Loads the lineup for [token] into [phase]. A missing lineup means the TV isn't linked yet,
 *  which also brings up the link overlay. */
suspend fun loadAurumPhase(
    token: String?,
    phase: MutableState<IptvPhaseAurum>,
    switching: MutableState<Boolean>,
    overlay: MutableState<OverlayAurum>,
) {
    val fallback = "Couldn't load your channels."
    // A null token skips the network call, so switching must be cleared before this early return.
    if (token == null) {
        phase.value = IptvPhaseAurum.Error("Sign in to Veltrix first.")
        switching.value = false
        return
    }
    phase.value = IptvPhaseAurum.Loading
    // The try is an expression, so phase receives exactly one final outcome; Loading shows only
    // while lineup suspends.
    phase.value = try {
        val lineup = IptvClient.lineup(token)
        when {
            lineup == null -> IptvPhaseAurum.NeedsLink
            lineup.channels.isEmpty() -> IptvPhaseAurum.Error("Your playlist has no channels in it.")
            else -> IptvPhaseAurum.Ready(lineup)
        }
    } catch (e: Exception) {
        // A message-less exception falls back to the generic text.
        IptvPhaseAurum.Error(e.message ?: fallback)
    }
    switching.value = false
    // Not linked yet: open the link overlay.
    if (phase.value == IptvPhaseAurum.NeedsLink) overlay.value = OverlayAurum.Link
}

/** Classic counterpart of [loadAurumPhase]. */
suspend fun loadClassicPhase(
    token: String?,
    phase: MutableState<IptvPhaseClassic>,
    switching: MutableState<Boolean>,
    overlay: MutableState<OverlayClassic>,
) {
    val fallback = "Couldn't load your channels."
    if (token == null) {
        phase.value = IptvPhaseClassic.Error("Sign in to Veltrix first.")
        switching.value = false
        return
    }
    phase.value = IptvPhaseClassic.Loading
    phase.value = try {
        val lineup = IptvClient.lineup(token)
        when {
            lineup == null -> IptvPhaseClassic.NeedsLink
            lineup.channels.isEmpty() -> IptvPhaseClassic.Error("Your playlist has no channels in it.")
            else -> IptvPhaseClassic.Ready(lineup)
        }
    } catch (e: Exception) {
        IptvPhaseClassic.Error(e.message ?: fallback)
    }
    switching.value = false
    // Only the NeedsLink outcome opens the overlay; errors leave it unchanged.
    if (phase.value == IptvPhaseClassic.NeedsLink) overlay.value = OverlayClassic.Link
}
