package au.melnerix.tv

import androidx.compose.runtime.MutableState

// Without a held watch entry, Back no longer resumes it.
private fun updateBackResumesForWatchEntry(held: MutableState<OdWatchEntry?>, backResumesHeld: MutableState<Boolean>) {
    if (held.value == null) backResumesHeld.value = false
}

// Clear the detail-bound state once the detail is closed.
private fun <T> updateBackResumesForDetail(detail: MutableState<OdDetail?>, dependent: MutableState<T?>) {
    if (detail.value == null) dependent.value = null
}

// When holding, mute the grid player unless it has been taken, then mark it held.
private fun muteHeldPlayer(hold: MutableState<Boolean>, held: MutableState<Boolean>) {
    if (!hold.value) return

    // The taken player keeps its volume; held is set even with no player.
    player?.takeIf { it !== taken }?.let {it.volume = 0f}
    held.value = true
}


// Drop the held id once it no longer matches the open detail.
private fun clearStaleHeld(heldOdId: MutableState<String?>, detail: MutableState<OdDetail?>) {
    if (heldOdId.value != null) {
        // A closed detail gives a null key, which never equals a non-null held id, so the id is
        // dropped.
        val key = detail.value?.let { "${it.mediaType}:${it.tmdbId}" }
        if (key != heldOdId.value)
            heldOdId.value = null
    }
}
