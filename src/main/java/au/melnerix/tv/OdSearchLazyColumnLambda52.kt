/*
 * Fills a LazyColumn with one row per element of list, using a content-type lambda built over the
 * list. Every row receives the same captured showItem, pos, target, flag and callback.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.internal.ComposableLambdaImpl
import au.melnerix.tv.tv2.SettingsScreenKtRowsPaneItemsIndexed2
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class OdSearchLazyColumnLambda52(
    val list: List<*>,
    val showItem: Boolean,
    val pos: GridPos,
    val target: OdPreviewTarget,
    val isFlagged: Boolean,
    val function: Function2<*, *, *>
) : Function1<LazyListIntervalContent, Unit> {
    override fun invoke(LazyColumn: LazyListIntervalContent) {
        val it = list
        // The item count is the list size and no keys are given, so rows are identified by
        // position and an empty list adds no rows.
        LazyColumn.items(
            count = it.size,
            key = null,
            contentType = SettingsScreenKtRowsPaneItemsIndexed2(it, 15),
            itemContent = ComposableLambdaImpl(
                OnDemandActivityKtOdSearchResultsItemsIndexed3(it, showItem, pos, target, isFlagged, function),
                true,
                2039820996
            )
        )
    }
}
