/*
 * Runs one of two callbacks chosen by the constructor. Body 0 stores in replaceJobs, keyed by the
 * stream, a tracked job that runs ScheduleReplace.replace with the captured strings, start reason
 * and flag. Body 1 calls hold with the captured player, callback and Compose states, always
 * passing false as the last argument.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

// Two callbacks share this class; class_ picks the body and how the captured values are read.
class IptvMultiviewLambda9 private constructor(
    val class_: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val flag: Boolean,
    val fifth: Any?
) : () -> Any? {

    constructor(
        multiview: IptvMultiview,
        stream: IptvStream,
        s: String,
        s1: String,
        z: Boolean,
        reason: MvStartReason
    ) : this(0, multiview, stream, s, s1, z, reason)

    /**
     * Body 1 reads z as flag, along with player and function, and passes state, state3 and state4
     * to hold as the playing, Long and mode states.
     */
    constructor(
        z: Boolean,
        player: ExoPlayer,
        function: Function2<*, *, *>,
        zs: BooleanArray,
        context: Context,
        state: MutableState<*>,
        s: String,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>,
        state4: MutableState<*>
    ) : this(1, player, function, state, state3, z, state4)

    override fun invoke(): Any? {
        when (class_) {
            0 -> {
                val multiview = first as IptvMultiview
                val stream = second as IptvStream
                val s = third as String
                val s1 = fourth as String
                val reason = fifth as MvStartReason
                // A later call for the same stream overwrites its map entry with the new job.
                multiview.replaceJobs[stream] = multiview.track {
                    // s1 is passed last, after flag, while s goes third.
                    ScheduleReplace().replace(multiview, stream, s, reason, flag, s1)
                }
            }
            else -> {
                val player = first as ExoPlayer
                val function = second as Function2<*, *, *>
                val state = third as MutableState<*>
                val state1 = fourth as MutableState<*>
                val state2 = fifth as MutableState<*>
                @Suppress("UNCHECKED_CAST")
                hold(
                    flag, player, function as (OdWatchEntry, Boolean) -> Unit, state as androidx.compose.runtime.State<OdPlaying>,
                    state1 as MutableState<Long>, state2 as MutableState<OdMode>, false,
                )
            }
        }
        return Unit
    }
}
