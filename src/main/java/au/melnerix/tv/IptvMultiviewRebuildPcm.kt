package au.melnerix.tv

import kotlinx.coroutines.delay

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
