/*
 * Commits a typed channel number after a pause. It waits, parses the digit buffer and tunes the
 * first channel whose number matches, or shows a "No channel" toast, then clears the buffer. It
 * runs as a suspending block that takes a coroutine scope, which it does not use.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class IptvAurumNumberEffect(private val channels: List<IptvChannel>, private val numBuf: MutableState<String>, private val prefs: IptvPrefs, private val current: MutableState<IptvChannel?>, private val previous: MutableState<IptvChannel?>, private val playGen: MutableIntState, private val playError: MutableState<String?>, private val attempt: MutableIntState, private val useAlt: MutableState<Boolean>, private val forceHls: MutableState<Boolean>, private val lineup: IptvLineup?, private val player: ExoPlayer, private val context: Context, private val bannerUntil: MutableLongState, private val toast: MutableState<String?>, private val classId: Int) : suspend (CoroutineScope) -> Unit {
override suspend fun invoke(scope: CoroutineScope) {
    // With nothing typed, it returns at once without waiting.
    if (numBuf.value.isEmpty()) return
    // Commit sooner once four digits have been typed
    delay(if (numBuf.value.length >= 4) 400L else 1500L)
    // toIntOrNull gives null for text that is not a number or is outside Int range, so no channel
    // matches and the toast path runs; "0042" parses to 42 and matches channel 42.
    val n = numBuf.value.toIntOrNull()
    val chan = channels.firstOrNull { n != null && it.num == n }
    if (chan != null) {
        if (classId == 0) tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, chan, true)
        else tune(prefs, current, previous, playGen, playError, attempt, useAlt, forceHls, lineup, player, context, bannerUntil, chan, true)
    } else toast.value = "No channel ${numBuf.value}"
    // Cleared on both paths, so the next digit starts a new number.
    numBuf.value = ""
}
}
