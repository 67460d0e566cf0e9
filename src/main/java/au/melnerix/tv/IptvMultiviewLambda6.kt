/*
 * Handles stream events for IptvMultiview according to class_. Body 0 records a successful start,
 * updating the stream's recall and settling a pending start. Body 1 sets pendingStart, and any
 * other value returns whether the channel passed as p0 is eligible.
 */
package au.melnerix.tv

// Stream callbacks of IptvMultiview share this class; class_ picks the body.
class IptvMultiviewLambda6(val multiview: IptvMultiview, val class_: Int) : (Any?) -> Any? {
    override fun invoke(p0: Any?): Any? {
        when (class_) {
            0 -> {
                val stream = p0 as IptvStream
                val channel = stream.channel
                // A stream without a channel is ignored entirely.
                if (channel != null) {
                    multiview.pendingIds.remove(stream)
                    val recalls = multiview.recalls
                    val recall = recalls[stream]
                    // A stream with no recall yet starts from IptvRecall(null, null) before
                    // onSuccess is applied.
                    recalls[stream] = (recall ?: IptvRecall(null, null)).onSuccess(channel.id)
                    // Only the pending stream cancels the open job, and with pendingNetNew a
                    // refresh job starts unless one is still active.
                    if (stream === multiview.pendingStart) {
                        multiview.openJob?.cancel(null)
                        if (multiview.pendingNetNew) {
                            val snapJob = multiview.snapJob
                            if (snapJob == null || !snapJob.isActive) {
                                multiview.snapJob = multiview.track { multiview.readyRefreshAfterDelay() }
                            }
                        }
                        // While a new pane is being watched, pending state is cleared when watching ends.
                        if (multiview.pendingNetNew) {
                            val watchJob = multiview.watchJob
                            if (watchJob == null || !watchJob.isActive) {
                                multiview.clearPending(stream)
                            }
                        } else {
                            multiview.clearPending(stream)
                        }
                    }
                }
                return Unit
            }

            1 -> {
                multiview.pendingStart = p0 as IptvStream?
                return Unit
            }

            else -> {
                val optionFirst: Boolean = multiview.m.eligible(p0 as IptvChannel)
                return optionFirst
            }
        }
    }
}
