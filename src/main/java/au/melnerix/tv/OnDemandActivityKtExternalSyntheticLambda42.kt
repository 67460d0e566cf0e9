/*
 * Holds the full argument list of one OdVaultScreen call, including the two lists, the catalog
 * service, the title, the five flags, the grid position and the back callback. It replays that
 * call with the composer it is given.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class OnDemandActivityKtExternalSyntheticLambda42
/* synthetic */ constructor(
    val items: List<Any?>,
    val flag: Boolean,
    val service: CatalogService,
    val title: String,
    val extras: List<Any?>,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
    val position: GridPos,
    val flag4: Boolean,
    val onBack: () -> Unit,
    unused: Int,
    private val classId: Int
) : Function2<Any?, Any?, Unit> {

    // Arguments are passed positionally in the order they were captured. p1 is cast to
    // ComposerImpl and throws if it is anything else, while p2 is never read.
    override fun invoke(p1: Any?, p2: Any?) = when (classId) {
        0 -> Unit.also {
            OnDemandActivityKt.OdVaultScreen(
                items, flag, service, title, extras, flag1, flag2, flag3,
                position, flag4, onBack,
                p1 as ComposerImpl, Updater.updateChangedFlags(1)
            )
        }
        else -> Unit.also {
            OnDemandActivityKt.OdVaultScreen(
                items, flag, service, title, extras, flag1, flag2, flag3,
                position, flag4, onBack,
                p1 as ComposerImpl, Updater.updateChangedFlags(1)
            )
        }
    }
}
