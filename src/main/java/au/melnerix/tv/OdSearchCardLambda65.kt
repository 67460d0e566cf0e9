/*
 * Calls OdSearchCard again with the captured item, focus state, preview target, flag and callback.
 * It ignores the incoming int and always passes changed flags built from the constant 1.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import kotlin.jvm.functions.Function2

class OdSearchCardLambda65(
    val item: OdItem,
    val isFocused: Boolean,
    val target: OdPreviewTarget?,
    val isFlagged: Boolean,
    val function: Function2<*, *, *>?,
    pos: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p0: ComposerImpl, p1: Int) {
        OnDemandActivityKt.OdSearchCard(item, isFocused, target, isFlagged, function, p0, Updater.updateChangedFlags(1))
    }
}
