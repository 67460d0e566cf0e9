package au.melnerix.tv

import kotlinx.coroutines.delay

/**
 * Serial start: starts every tile in [order] one at a time, waiting for each start to settle
 * before the next begins. A tile whose channel is no longer in the lineup index is flagged
 * Removed. Open tiles are skipped unless [skipOpenCheck] is set. When the loop finishes and the
 * active tile is blocked or terminal, a playable tile is selected instead.
 */
suspend fun IptvMultiview.startSerial(order: ArrayList<IptvStream>, skipOpenCheck: Boolean, recovery: Boolean) {
    for (next in order) {
        var tile = next
        // Checked on every tile, so shutting down mid-loop stops further starts and skips the
        // final selection.
        if (over) return
        if (tile !in st.slots || tile.channel == null) continue
        val channelId = channelIdOf(tile) ?: continue
        // A null index also fails this test, so every tile is then flagged Removed.
        if (m.index?.byId?.containsKey(channelId) != true) {
            removed[tile] = true; blocked[tile] = MvBlock.Removed
            continue
        }
        if (tile.open && !skipOpenCheck) continue

        // Other tiles that are open and playing without error.
        fun heldNow() = st.slots.count { it !== tile && it.open && it.playError == null }

        if (heldNow() > 0) {
            // Another tile is already playing, so this one must become a pane and have PCM staged
            // before it can start.
            if (!tile.pane) tile = swapToPane(tile)
            if (!ensurePcmStaged()) {
                blocked[tile] = MvBlock.Waiting
                continue
            }
            // The swap or staging can drop the tile from the slots, so check it again.
            if (tile !in st.slots) continue
        }
        // Counted again because the slots may have changed while staging.
        val held = heldNow() > 0
        // Set by the pre-start check when it refuses the start.
        var blockedBy: MvBlock? = null
        val stream = tile
        val reason = if (recovery) MvStartReason.Auto else MvStartReason.Resume
        val plan = plan(
            stream, channelId, reason, held || recovery, held,
            check = { checkStart(stream, recovery)?.also { blockedBy = it } == null },
        )
        when (coord.startVia(plan)) {
            MvStartResult.Started ->
                // Launched. Wait until this tile's start settles before starting the next one.
                while (pendingStart === stream && !over && stream in st.slots) delay(100)
            MvStartResult.Stale ->
                if (stream in st.slots && m.index?.byId?.containsKey(channelId) != true) {
                    removed[stream] = true; blocked[stream] = MvBlock.Removed
                }
            // blockedBy is filled only when the pre-start check refused; otherwise the crash is
            // treated as Waiting.
            MvStartResult.Refused -> blocked[stream] = blockedBy ?: MvBlock.Waiting
        }
    }
    // Select a playable tile at the end when the active one is blocked or terminal.
    if (over) return
    val a = st.active
    if (a != null && (blocked[a] != null || isTerminal(a))) {
        // If no tile is playable, the active tile stays as it is.
        st.slots.indexOfFirst { it.playerReady && blocked[it] == null && !isTerminal(it) }
            .takeIf { it >= 0 }?.let { select(it) }
    }
}
