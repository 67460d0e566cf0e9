/*
 * Runs one of several overlay and menu actions chosen by class_ for the captured IptvMultiview.
 * Most bodies close the current overlay or clear all overlays, then add a pane, remove or repick
 * the active pane, or end the session. Body 7 instead answers whether the open-pane limit is
 * reached, and every other body returns Unit.
 */
package au.melnerix.tv

// Overlay callbacks of IptvMultiview share this class; class_ picks the body.
class IptvMultiviewLambda2(val multiview: IptvMultiview, val class_: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (class_) {
            0 -> {
                multiview.closeOverlay()
            }
            1 -> {
                // Four or more slots block adding; below that, expanded is reset to null before
                // addFlow starts with no pane.
                if (multiview.st.slots.size >= 4) {
                    multiview.clearOverlays()
                    multiview.fourPanesNotice()
                } else {
                    multiview.clearOverlays()
                    multiview.expanded = null
                    multiview.addFlow(null)
                }
                return Unit
            }
            2 -> {
                multiview.push(MvOverlay.Clear, 0)
            }
            3 -> {
                val active = multiview.st.active
                // Without an active pane this body does nothing and only returns Unit.
                if (active != null) {
                    multiview.clearOverlays()
                    multiview.remove(active)
                }
                return Unit
            }
            4, 8, 9, 11, 12 -> {
                multiview.closeOverlay()
            }
            5 -> {
                multiview.clearOverlays()
                multiview.saveOnExit()
                multiview.endSession(null as IptvStream?, true)
            }
            6 -> {
                val active = multiview.st.active
                if (active != null) {
                    multiview.clearOverlays()
                    multiview.remove(active)
                }
                return Unit
            }
            7 -> {
                // The learned bound stands in while no maximum is known.
                val knownMax: Number? = multiview.knownMax ?: multiview.learner.bound
                // For example, knownMax null, a bound of 4 and openCount 4 give true; with both
                // limits null the result is always false.
                return knownMax != null && multiview.openCount >= knownMax.toInt()
            }
            10 -> {
                val active = multiview.st.active
                if (active != null) {
                    multiview.clearOverlays()
                    multiview.openPicker(active)
                }

                return Unit
            }
            13 -> {
                val prefs = multiview.m.prefs
                // Each key is removed through its own editor and applied before the session ends.
                val it = prefs.p.edit()
                it.remove("mv_last")
                it.apply()
                val it2 = prefs.p.edit()
                it2.remove("mv_last_source")
                it2.apply()
                multiview.clearOverlays()
                multiview.endSession(null as IptvStream?, true)
            }
            else -> {
                multiview.closeOverlay()
            }
        }
        return Unit
    }
}
