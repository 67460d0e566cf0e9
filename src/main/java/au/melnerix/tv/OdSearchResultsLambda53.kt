/*
 * Calls OdSearchResults again with the captured list, title, focus, preview target, flag,
 * callback, weight element and Function0, rebuilding the changed flags from changedFlags.
 */
package au.melnerix.tv

import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class OdSearchResultsLambda53(
    val list: List<*>,
    val title: String,
    val isFocused: Boolean,
    val target: OdPreviewTarget,
    val isFlagged: Boolean,
    val function: Function2<*, *, *>,
    val element: LayoutWeightElement,
    val pos: Function0<*>,
    val changedFlags: Int
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(p0: ComposerImpl, p1: Int) {
        val it = list
        // OR-ing with 1 sets the lowest bit before updateChangedFlags, so a changedFlags of 6
        // becomes 7 and a changedFlags of 0 becomes 1.
        OnDemandActivityKt.OdSearchResults(it, title, isFocused, target, isFlagged, function, element, pos, p0, Updater.updateChangedFlags(changedFlags or 1))
    }
}
