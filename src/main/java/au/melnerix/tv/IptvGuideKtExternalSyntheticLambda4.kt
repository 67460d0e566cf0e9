/*
 * Stores an untyped item and a Float. On invoke, it casts the item to the type each target expects
 * and wraps the Float as a Dp, then calls GuideSidebar for id 0, OdInitialBadge for id 1, or
 * ChannelIcon for any other id.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp

class IptvGuideKtExternalSyntheticLambda4(
    private val item: Any,
    private val value: Float,
    flags: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (classId) {
            0 -> {
                // The casts are checked at run time. An item of the wrong type for the chosen id
                // throws ClassCastException, so whoever builds this object must pair id and item
                // correctly.
                GuideSidebar(
                    item as IptvModel,
                    Dp(value),
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            1 -> {
                OdInitialBadge(
                    item as String,
                    Dp(value),
                    composer,
                    updateChangedFlags(
                        1,
                    ),
                )
            }
            else -> {
                ChannelIcon(
                    item as RetroChannel,
                    Dp(value),
                    composer,
                    updateChangedFlags(
                        49,
                    ),
                )
            }
        }
    }
}
