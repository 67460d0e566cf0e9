/*
 * Holds every argument of one OdSearchScreen call and makes that call again when invoked. This
 * lets the search screen be composed again with the same query, tabs, results and callbacks.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class OnDemandActivityKtExternalSyntheticLambda27
/* synthetic */ constructor(
    val query: String,
    val tabs: List<Any?>,
    val results: List<Any?>,
    val onSelect: () -> Unit,
    val columns: Int,
    val showHeader: Boolean,
    val showFooter: Boolean,
    val previewTarget: OdPreviewTarget,
    val isLoading: Boolean,
    val content: (Any?, Any?) -> Unit,
    val enabled: Boolean,
    val subtitle: String,
    unused: Int
) : Function2<Any?, Any?, Unit> {

    // p1 must be a ComposerImpl, or the cast throws ClassCastException; p2 is not read.
    override fun invoke(p1: Any?, p2: Any?) = Unit.also {
        OnDemandActivityKt.OdSearchScreen(
            query, tabs, results, onSelect, columns, showHeader, showFooter,
            previewTarget, isLoading, content, enabled, subtitle,
            p1 as ComposerImpl, Updater.updateChangedFlags(3073)
        )
    }
}
