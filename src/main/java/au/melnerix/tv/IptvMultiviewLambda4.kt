/*
 * Adds a channel to the multiview through commitAdd with the captured label. Body 0 opens the
 * picker instead when no channel was captured, and body 1 clears overlays first.
 */
package au.melnerix.tv

// Two add-channel callbacks of IptvMultiview share this class; class_ picks the body.
class IptvMultiviewLambda4 private constructor(
    val class_: Int,
    val channel: IptvChannel?,
    val multiview: IptvMultiview,
    val label: String
) : () -> Any? {

    constructor(channel: IptvChannel?, multiview: IptvMultiview, label: String) : this(0, channel, multiview, label)

    /**
     * This constructor takes a non-null channel, so the !! in body 1 always succeeds.
     */
    constructor(multiview: IptvMultiview, channel: IptvChannel, label: String) : this(1, channel, multiview, label)

    override fun invoke(): Any? {
        when (class_) {
            0 -> {
                if (channel == null) {
                    multiview.openPicker(null as IptvStream?)
                } else {
                    multiview.commitAdd(channel, label)
                }
            }
            else -> {
                multiview.clearOverlays()
                multiview.commitAdd(channel!!, label)
            }
        }

        return Unit
    }
}
