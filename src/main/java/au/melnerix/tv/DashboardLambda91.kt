/*
 * Holds an item or terminal, a Float size and a focus flag, and replays one of three composables
 * when given a composer. classId is passed in by the caller, and every branch passes the same
 * update of mask 1.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.unit.Dp

// Recomposition callback for ComingSoonBackdrop, UpcomingPoster or MvTerminalCard, chosen by classId.
class DashboardLambda91 : (Any?, Any?) -> Any {
    val classId: Int
    val first: Any?
    val second: Float
    /**
     * Holds the focused argument from either constructor.
     */
    val rail: Boolean

    /**
     * changed is accepted but not stored.
     */
    constructor(item: OdItem, wide: Float, focused: Boolean, changed: Int, classId: Int) {
        this.classId = classId
        this.first = item
        this.second = wide
        this.rail = focused
    }

    /**
     * terminal is typed Any?, yet classId 3 or above casts it to MvPaneState.Terminal, while
     * classIds 0 to 2 cast first to OdItem, so classId must match what is passed.
     */
    constructor(terminal: Any?, focused: Boolean, wide: Float, changed: Int, classId: Int) {
        this.classId = classId
        this.first = terminal
        this.rail = focused
        this.second = wide
    }

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (classId) {
            0 -> {
                val t = first as OdItem
                // second goes in as a raw Float here, while the UpcomingPoster and MvTerminalCard
                // branches wrap it in Dp.
                ComingSoonBackdrop(
                    second,
                    Updater.updateChangedFlags(1),
                    p1 as ComposerImpl,
                    t,
                    rail,
                )
            }
            1 -> {
                val item = first as OdItem
                UpcomingPoster(
                    Dp(second),
                    Updater.updateChangedFlags(1),
                    p1 as ComposerImpl,
                    item,
                    rail,
                )
            }
            2 -> {
                val p = first as OdItem
                // Runs the same call as classId 0.
                ComingSoonBackdrop(
                    second,
                    Updater.updateChangedFlags(1),
                    p1 as ComposerImpl,
                    p,
                    rail,
                )
            }
            else -> {
                val terminal = first as MvPaneState.Terminal
                // The argument order differs from the other branches: the composer comes before
                // the flags.
                OdFocus.MvTerminalCard(
                    terminal,
                    rail,
                    Dp(second),
                    p1 as ComposerImpl,
                    Updater.updateChangedFlags(1),
                )
            }
        }
        return Unit
    }
}
