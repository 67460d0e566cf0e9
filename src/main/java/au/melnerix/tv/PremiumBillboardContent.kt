/*
 * Composable body that renders PremiumBillboard for one billboard row. It stores the row index,
 * title, optional preview target and featured flag, plus two callbacks that take an index: one for
 * billboard items and one for on-demand apps.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class PremiumBillboardContent(
    private val billboard: OdRow.Billboard,
    private val index: Int,
    private val title: String,
    private val target: OdPreviewTarget?,
    private val featured: Boolean,
    private val function: Function2<OdBillboardItem, Int, Unit>,
    private val function1: Function2<OnDemandApp, Int, Unit>,
    private val `$changed`: Int
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        // The changed argument is ignored; the stored flags get bit 1 set before
        // updateChangedFlags.
        PremiumBillboard(
            billboard,
            index,
            title,
            target,
            featured,
            function,
            function1,
            composer,
            Updater.updateChangedFlags(this.`$changed` or 1)
        )
    }
}
