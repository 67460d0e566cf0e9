package au.melnerix.tv

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun IptvMultiview.rebuildPcmWaitPlayerReady(s: IptvStream) {
        // Polls every 100 ms. It also stops on error, on close, or once the stream leaves its
        // slot.
        while (!s.playerReady && s.playError == null && !over && s in st.slots) delay(100)
    }

internal suspend fun IptvMultiview.rebuildPcmGiveUpLate(s: IptvStream) {
                delay(15_000L)
                if (over) return
                // Acts only while this stream is still the pending start. The finally block clears
                // it even if giveUp throws.
                try { if (pendingStart === s && !s.playerReady && s.playError == null) s.giveUp() } finally {
                    if (pendingStart === s && !s.playerReady) clearPending(s)
                }
            }

internal suspend fun IptvMultiview.rebuildPcmWaitAudio(s: IptvStream) {
        while (s.audioPcm == null && !over && s in st.slots) delay(100)
    }

/**
 * Before another pane starts, waits (up to 15 s each) until every playing pane's audio decodes to
 * PCM and marks it in [IptvMultiview.staged]; false when one never does or the multiview closes.
 */
internal suspend fun IptvMultiview.ensurePcmStaged(): Boolean {
    for (s in st.slots.filter { it.playerReady && it.playError == null && it !in staged }) {
        withTimeoutOrNull(15_000L) { rebuildPcmWaitAudio(s) }
        if (over || s.audioPcm == null) return false
        staged += s
    }
    return !over
}
