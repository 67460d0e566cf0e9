/*
 * Captures one event, three booleans and a modifier, and invoke replays SportEventRow with them in
 * that order plus the passed composer.
 */
package au.melnerix.tv

import kotlin.jvm.functions.Function2

/** Restart lambda that recomposes a SportEventRow. */
internal class SportEventRowLambda(
    private val event: SportEvent,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val modifier: androidx.compose.ui.Modifier,
) : Function2<androidx.compose.runtime.ComposerImpl, Int, Unit> {
    override fun invoke(p1: androidx.compose.runtime.ComposerImpl, p2: Int) {
        // The flags come from the constant 1, and p2 is never read.
        val flags = androidx.compose.runtime.Updater.updateChangedFlags(1)
        OdFocus.SportEventRow(event, flag1, flag2, flag3, modifier, p1, flags)
    }
}
