/*
 * Maps lifecycle events to one of three behaviours chosen by classId, and casts target to the type
 * each behaviour expects. classId 0 counts resumes and 2 drives IptvModel playback; any other
 * value keeps a resumed flag. For the model, stop tears playback down, start brings it back, and
 * resume only restores focus.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Lifecycle observer whose behaviour is selected by [classId]; [target] is the observed object. */
class DashboardLifecycleObserver(
    private val classId: Int,
    private val target: Any,
) : LifecycleEventObserver {
    override fun onStateChanged(
        owner: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        when (classId) {
            0 -> {
                val state = target as MutableIntState
                // Bump the counter on every resume.
                if (event == Lifecycle.Event.ON_RESUME) {
                    state.intValue += 1
                }
            }
            2 -> {
                val model = target as IptvModel
                when (event) {
                    // Stop first drops pending tune requests. It then cancels every tracked
                    // multiview job, empties the multiview's queues and buffers, and stops each
                    // slot's stream. The main player is stopped whether or not a multiview exists.
                    Lifecycle.Event.ON_STOP -> {
                        model.guideTunes.pending = null
                        model.guideTunePendingState = null
                        val mv = model.mv
                        if (mv != null) {
                            val replaceJobs = mv.replaceJobs
                            for (job in listOf(
                                mv.serialJob,
                                mv.watchJob,
                                mv.checkJob,
                                mv.numJob,
                                mv.okJob,
                                mv.backJob,
                                mv.addJob,
                                mv.openJob,
                                mv.chJob,
                                mv.snapJob,
                            )) {
                                // Job fields can be null, so the safe call skips the empty ones.
                                job?.cancel()
                            }
                            mv.chPreview = null
                            // Replacement jobs are cancelled before the map is cleared, so no job
                            // is still running once its entry is removed.
                            for (job in replaceJobs.values) {
                                job.cancel()
                            }
                            replaceJobs.clear()
                            mv.held.clear()
                            mv.staged.clear()
                            mv.checking = false
                            mv.clearPending(null)
                            mv.coord.reset()
                            mv.numBuf = ""
                            for (stream in mv.st.slots) {
                                stream.onStop()
                            }
                        }
                        model.main.onStop()
                    }
                    // Start mirrors stop. With a multiview, its slots are restarted unless mv.over
                    // is set. Without one, main is marked started and restarts its channel if it
                    // has one.
                    Lifecycle.Event.ON_START -> {
                        val mv = model.mv
                        if (mv != null) {
                            if (!mv.over) {
                                // Restart the active stream first, then the remaining slots that have a channel.
                                val others = mv.st.slots.filter { it !== mv.st.active }
                                // Example: slots A, B and C, where B is active and C has no
                                // channel, give the order B, A.
                                val streams = (listOfNotNull(mv.st.active) + others).filter { it.channel != null }
                                // Storing the job that track returns in serialJob lets the next
                                // stop cancel this restart.
                                mv.serialJob = mv.track { mv.startSerial(ArrayList(streams), false, false) }
                            }
                        } else {
                            val main = model.main
                            main.started = true
                            val channel = main.channel
                            if (channel != null) {
                                main.startStream(channel)
                            }
                        }
                    }
                    // Resume only moves focus, because streams are restarted on start, which comes
                    // before resume.
                    Lifecycle.Event.ON_RESUME -> model.focusRoot()
                    else -> Unit
                }
            }
            else -> {
                // Any classId other than 0 and 2 lands here: resume sets the flag true, pause sets
                // it false, and other events leave it unchanged.
                @Suppress("UNCHECKED_CAST")
                val state = target as MutableState<Boolean>
                if (event == Lifecycle.Event.ON_RESUME) {
                    state.value = true
                }
                if (event == Lifecycle.Event.ON_PAUSE) {
                    state.value = false
                }
            }
        }
    }
}
