/*
 * Re-runs DashboardKt.AdaptiveArt with the stored arguments on the ComposerImpl passed first and
 * ignores the second argument. Bit 0 of changed is set before it is passed on, so 4 becomes 5.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class DashboardKtLambda136(
    val rank: Int,
    val url: String,
    val maxWidth: Float?,
    val changed: Int,
    val default: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val composer = p0 as ComposerImpl
        DashboardKt.AdaptiveArt(rank, url, maxWidth, composer, Updater.updateChangedFlags(changed or 1), default)
        return Unit
    }
}
