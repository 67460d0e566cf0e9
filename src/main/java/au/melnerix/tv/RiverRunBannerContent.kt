/*
 * Builds a composable body that draws the river banner for one RiverRunGame. Invoking it calls
 * RiverBanner with that game and the composer, passing 0x1 through updateChangedFlags as the
 * changed flags; both classId branches make the same call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

private class RiverRunBannerContent(
    private val game: RiverRunGame,
    changed: Int,
    private val classId: Int,
) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, updateFlags: Int) {
        when (classId) {
            0 -> {
                val representingColors = updateChangedFlags(0x1 or 0x0)
                RiverBanner(game, composer, representingColors)
            }
            else -> {
                val representingColors = updateChangedFlags(0x1 or 0x0)
                RiverBanner(game, composer, representingColors)
            }
        }
    }

}
