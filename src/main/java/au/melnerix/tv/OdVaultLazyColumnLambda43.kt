/*
 * Fills a LazyColumn with one row per vault entry in list, giving each row isSelected and pos. A
 * single fixed item follows when showItem is set. The per-row lambda does not receive showItem.
 */
package au.melnerix.tv

import androidx.compose.animation.core.Animation
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.internal.ComposableLambdaImpl
import au.melnerix.tv.tv2.SettingsScreenKtSectionsColumnItemsIndexed2
import java.util.ArrayList
import kotlin.jvm.functions.Function1

class OdVaultLazyColumnLambda43(
    val list: ArrayList<*>,
    val showItem: Boolean,
    val isSelected: Boolean,
    val pos: GridPos
) : Function1<LazyListIntervalContent, Unit> {
    override fun invoke(LazyColumn: LazyListIntervalContent) {
        val it = list
        // The count is the list size and no keys are given, so an empty list produces no entry
        // rows, although the extra item can still appear.
        LazyColumn.items(
            count = it.size,
            key = null,
            contentType = SettingsScreenKtSectionsColumnItemsIndexed2(2, it),
            itemContent = ComposableLambdaImpl(OnDemandActivityKtOdVaultScreenItemsIndexed3(it, isSelected, pos), true, 2039820996)
        )
        // Extra item appended after the vault entries
        if (this.showItem) {
            LazyColumn.item(content = `ComposableSingletons$OnDemandActivityKt`.`lambda$2142791152`)
        }
    }
}
