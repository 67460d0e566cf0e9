/*
 * Re-runs DashboardKt.GtvDetails for the stored tile and onLaunch on the ComposerImpl passed as
 * the first argument, and ignores the second argument.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class DashboardKtLambda138(
    val tile: ExtraTile,
    val onLaunch: Function1<ExtraTile, Unit>,
    changed: Int,
    // Selects which of the shared lambda bodies runs.
    val variant: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val composer = p0 as ComposerImpl
        // Whatever variant holds, the call and its flags are the same: updateChangedFlags(1).
        when (variant) {
            0 -> {
                DashboardKt.GtvDetails(tile, onLaunch, composer, Updater.updateChangedFlags(1))
            }
            else -> {
                DashboardKt.GtvDetails(tile, onLaunch, composer, Updater.updateChangedFlags(1))
            }
        }
        return Unit
    }
}
