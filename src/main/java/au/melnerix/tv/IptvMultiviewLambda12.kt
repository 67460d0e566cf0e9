/*
 * Runs one of several pane actions chosen by class_ for the captured IptvMultiview and pane
 * stream. Body 0 restarts a pane on its current channel, or shows a notice with an OK row when the
 * channel is gone. Bodies 1 to 5 open the picker, remove the pane or recall it, and some of them
 * clear overlays first. Bodies 0 to 5 return Unit, while any other class_ returns a Boolean that
 * is true when automatic retry is not forbidden for the stream.
 */
package au.melnerix.tv

// Pane callbacks of IptvMultiview share this class; class_ picks the body.
class IptvMultiviewLambda12(val multiview: IptvMultiview, val stream: IptvStream, val class_: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (class_) {
            0 -> {
                val channel = stream.channel
                if (channel == null) {
                    multiview.notice(
                        "Channel removed from your playlist. Choose another channel for this pane.",
                        listOf(MvRow("OK", true) { IptvMultiviewLambda2(multiview, 12)() })
                    )
                } else {
                    val short = channel.id
                    // The pane counts as present only if removed[stream] is not true and the id is
                    // in byId. A missing entry in removed counts as not removed, and a null index
                    // or byId fails the == true test.
                    if (multiview.removed[stream] != true && multiview.m.index?.byId?.containsKey(short) == true) {
                        // A pane that is open and has been ready before retries at once with
                        // false, and any other pane goes through guard first.
                        if (stream.open && stream.everReady) {
                            multiview.clearOverlays()
                            multiview.track {
                                multiview.startRetryPlan(stream, short, false)
                            }
                        } else {
                            // Once the guard passes, the pane starts again on its channel, taking a stream.
                            multiview.guard(true, stream) {
                                multiview.track { multiview.startRetryPlan(stream, channel.id, true) }
                            }
                        }
                    } else {
                        multiview.notice(
                            "Channel removed from your playlist. Choose another channel for this pane.",
                            listOf(MvRow("OK", true) { IptvMultiviewLambda2(multiview, 14)() })
                        )
                    }
                }
                return Unit
            }

            1 -> {
                multiview.clearOverlays()
                multiview.openPicker(stream)
                return Unit
            }

            2 -> {
                multiview.clearOverlays()
                multiview.remove(stream)
                return Unit
            }

            3 -> {
                multiview.openPicker(stream)
                return Unit
            }

            4 -> {
                multiview.recallPane(stream)
                return Unit
            }

            5 -> {
                multiview.remove(stream)
                return Unit
            }

            else -> {
                return !multiview.autoRetryForbidden(stream)
            }
        }
    }
}
