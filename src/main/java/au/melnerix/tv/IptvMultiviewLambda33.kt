/*
 * Runs one of two IptvMultiview callbacks. Body 0 replaces the slot-guard check job and sets
 * checking. Body 1 clears overlays, resets expanded when flag is set and then runs function.
 */
package au.melnerix.tv

// Two callbacks of IptvMultiview share this class; class_ picks the body.
class IptvMultiviewLambda33(
    val multiview: IptvMultiview,
    val flag: Boolean,
    val function: Function0<*>,
    val class_: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (class_) {
            0 -> {
                // Only one check job is kept, because the old one is cancelled before the new one
                // is tracked.
                multiview.checkJob?.cancel(null)

                multiview.checking = true
                multiview.checkJob = multiview.track {
                    IptvMultiviewGuard1(multiview, flag) { function() }.slotGuard(this)
                }
            }

            else -> {
                multiview.clearOverlays()
                if (flag) {
                    multiview.expanded = null
                }

                function.invoke()
            }
        }

        return Unit
    }
}
