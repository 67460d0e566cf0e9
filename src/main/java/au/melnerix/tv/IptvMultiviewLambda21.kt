/*
 * Runs one of three pane actions chosen by the constructor that built the object. Bodies 0 and 1
 * save and end the session on the captured stream, or show a not-playing toast when flag is false;
 * body 1 also shows the toast when the stream is null. Body 2 halts the stream if it is open,
 * records flag for it in held and returns true, or returns false when the stream is closed.
 */
package au.melnerix.tv

// Pane callbacks of IptvMultiview share this class; class_ picks the body.
class IptvMultiviewLambda21 private constructor(
    val class_: Int,
    val flag: Boolean,
    val multiview: IptvMultiview,
    val stream: IptvStream?
) : () -> Any? {

    /**
     * Argument order decides the body: stream first gives 2, flag then multiview gives 0, flag
     * then stream gives 1.
     */
    constructor(stream: IptvStream, multiview: IptvMultiview, flag: Boolean) : this(2, flag, multiview, stream)

    constructor(flag: Boolean, multiview: IptvMultiview, stream: IptvStream) : this(0, flag, multiview, stream)

    constructor(flag: Boolean, stream: IptvStream?, multiview: IptvMultiview) : this(1, flag, multiview, stream)

    override fun invoke(): Any? {
        when (class_) {
            0 -> {
                if (flag) {
                    multiview.clearOverlays()
                    multiview.saveOnExit()
                    multiview.endSession(stream, false)
                } else {
                    multiview.m.showToast("This channel isn't playing yet.")
                }

                return Unit
            }

            1 -> {
                val stream = stream
                if (flag && stream != null) {
                    multiview.clearOverlays()
                    multiview.saveOnExit()
                    multiview.endSession(stream, false)
                } else {
                    multiview.m.showToast("This channel isn't playing yet.")
                }

                return Unit
            }

            else -> {
                val current = stream!!
                return if (current.open) {
                    current.halt()
                    multiview.held[current] = flag
                    true
                } else {
                    false
                }
            }
        }
    }
}
