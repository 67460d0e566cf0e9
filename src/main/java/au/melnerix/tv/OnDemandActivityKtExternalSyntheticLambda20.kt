/*
 * Fills a lazy list with a header built from the person and loading flag, then one item per entry.
 * An extra item follows when loading has finished with no entries, and one fixed item always comes
 * last.
 */
package au.melnerix.tv

import androidx.compose.animation.core.Animation
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.internal.ComposableLambdaImpl

import au.melnerix.tv.tv2.SettingsScreenKtRowsPaneItemsIndexed2
import au.melnerix.tv.tv2.SettingsScreenKtRowsPaneItemsIndexed3

class OnDemandActivityKtExternalSyntheticLambda20
/* synthetic */ constructor(
    val entries: List<Any?>,
    val isLoading: Boolean,
    val person: OdPerson,
    val position: GridPos
) : Function1<LazyListIntervalContent, Unit> {

    override fun invoke(content: LazyListIntervalContent) {
        val header = `DashboardKt$ScheduleWidget$1`(person, isLoading, 1)
        Animation.`item$default`(content, ComposableLambdaImpl(header, true, -2120558534))
        val size = entries.size
        val contentType = SettingsScreenKtRowsPaneItemsIndexed2(entries, 14)
        val itemContent = SettingsScreenKtRowsPaneItemsIndexed3(entries, position, 1)
        // The key argument is null, so items are keyed by position. contentType and each row's
        // content both read entries, and the rows also receive position.
        content.items(size, null, contentType, ComposableLambdaImpl(itemContent, true, 2039820996))
        // extra item when nothing is loading and the list is empty
        if (!isLoading && entries.isEmpty()) {
            val emptyItem = `DashboardKt$IptvTile$1$1`(5, person)
            Animation.`item$default`(content, ComposableLambdaImpl(emptyItem, true, -1937709739))
        }
        // This closing item is added on every call, whether loading or not.
        Animation.`item$default`(content, `ComposableSingletons$OnDemandActivityKt`.`_lambda$_326089167`)
    }
}
