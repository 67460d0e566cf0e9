/*
 * Reacts to host lifecycle events for the on-demand player. On stop it saves through saveNow, sets
 * the shared paused flag, pauses playback and schedules stopRunnable. On start it clears the flag,
 * cancels that pending task and calls prepare() again if bgStopped shows the player was stopped
 * meanwhile. All other events are ignored.
 */
package au.melnerix.tv

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

class OdPlayerLifecycleObserver(
    val pausedByBackground: BooleanArray,
    val player: ExoPlayer,
    val bgHandler: Handler,
    val stopRunnable: WebLivePlayerTask,
    val bgStopped: Ref.BooleanRef,
    val context: Context,
    val saveState: MutableState<*>,
    val saveKey: String
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event === Lifecycle.Event.ON_STOP) {
            // Saving runs first, before playback is paused or anything is scheduled.
            saveNow(player, context, saveState, saveKey)
            // Slot 0 of the shared array is the flag; the start branch sets it back to false.
            pausedByBackground[0] = true
            val prefs = player as Player
            (prefs as ExoPlayer).setPlayWhenReady(false)
            // Stop the player entirely if it stays in the background for a minute
            bgHandler.postDelayed(stopRunnable, 60000L)
            return
        }
        if (event === Lifecycle.Event.ON_START) {
            pausedByBackground[0] = false
            // Removing the callback means that a stop followed by a start within 60000 ms never
            // runs stopRunnable, so prepare() is needed only when bgStopped was set.
            bgHandler.removeCallbacks(stopRunnable)
            if (bgStopped.element) {
                // The flag is cleared before prepare(), so a later start does not prepare the
                // player a second time.
                bgStopped.element = false
                (player as ExoPlayer).prepare()
            }
        }
    }
}
