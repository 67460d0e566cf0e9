/*
 * Runs one of two callbacks chosen by the constructor. Body 0 starts a pane on the channel whose
 * id was captured. When the id resolves, it runs the captured function, drops the stream from the
 * blocked, removed, missing and full records, starts the stream, and tracks an open job and, in
 * some cases, a job that watches the other panes. Body 1 updates Compose state: with flag set,
 * state becomes true; otherwise state1 gets the pair's first value. In both cases state2 becomes
 * OdZone.Play.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableState

// Two callbacks share this class; class_ picks the body and how the captured values are read.
class IptvMultiviewLambda31 private constructor(
    val class_: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val flag: Boolean
) : () -> Any? {

    constructor(
        multiview: IptvMultiview,
        id: String,
        function: Function0<*>,
        stream: IptvStream,
        flag: Boolean
    ) : this(0, multiview, id, function, stream, flag)

    constructor(
        flag: Boolean,
        pair: Pair<*, *>?,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>
    ) : this(1, pair, state, state1, state2, flag)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (class_) {
            0 -> {
                val multiview = first as IptvMultiview
                val id = second as String
                val function = third as Function0<*>
                val stream = fourth as IptvStream
                // An id missing from byId, or a null index, skips the whole start, so none of the
                // records are cleared.
                val chan = multiview.m.index?.byId?.get(id)
                if (chan != null) {
                    function.invoke()
                    multiview.blocked.remove(stream)
                    multiview.removed.remove(stream)
                    multiview.missingIds.remove(stream)
                    multiview.confirmedFull.remove(stream)
                    multiview.pendingNetNew = flag
                    // Other panes that are playing fine, watched while the new pane starts.
                    val exceptStartStrict: List<IptvStream> =
                        if (flag && multiview.knownMax == null && !multiview.ignoringLimit) {
                            multiview.st.slots.filter { it !== stream && it.open && it.playError == null }
                        } else {
                            emptyList()
                        }
                    // The time is read before begin, so the watch measures from the start of the
                    // open.
                    val start: Long = System.currentTimeMillis()
                    stream.begin(chan)
                    // The previous open job is cancelled first, so openJob refers only to the
                    // newest one.
                    multiview.openJob?.cancel(null)

                    // Gives the open 15 s (rebuildPcmGiveUpLate); the ready callback cancels it.
                    multiview.openJob = multiview.track { multiview.rebuildPcmGiveUpLate(stream) }
                    if (exceptStartStrict.isNotEmpty()) {
                        multiview.watchJob?.cancel(null)

                        // Any earlier watch job is cancelled first, and watched names the stream
                        // that is now being watched.
                        multiview.watched = stream
                        multiview.watchJob = multiview.track {
                            multiview.startWatch(stream, start, exceptStartStrict)
                        }
                    }
                }
                return Unit
            }
            else -> {
                val pair = first as Pair<*, *>?
                val state = second as MutableState<Any?>
                val state1 = third as MutableState<Any?>
                val state2 = fourth as MutableState<Any?>
                if (flag) {
                    state.value = true
                } else {
                    // A null pair sets state1 to null.
                    state1.value = pair?.first as String?
                }

                state2.value = OdZone.Play
                return Unit
            }
        }
    }
}
