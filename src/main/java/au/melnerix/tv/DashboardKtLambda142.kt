/*
 * Re-runs DashboardKt.ArtWidget with the seven stored values on the ComposerImpl passed as the
 * first argument. It ignores the second argument and always returns Unit.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

class DashboardKtLambda142(
    val enabled: Boolean,
    val modifier: Modifier,
    val onClick: Function0<Unit>,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val progress: Float?,
    changed: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val composer = p0 as ComposerImpl
        // The flags are built from the fixed value 3121, not from changed.
        DashboardKt.ArtWidget(enabled, modifier, onClick, title, subtitle, imageUrl, progress, composer, Updater.updateChangedFlags(3121))
        return Unit
    }
}
