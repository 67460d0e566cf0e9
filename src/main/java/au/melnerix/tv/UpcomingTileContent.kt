/*
 * Draws the upcoming tile by reading three shared MutableState holders during composition, so a
 * change to any of them recomposes it. It passes them to UpcomingWidget with the cursor and the
 * showcase-posters preference.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class UpcomingTileContent(
    private val upcomingCursor: UpcomingCursor,
    private val homePrefs: HomePrefs,
    private val upcomingNow: MutableState<Any?>,
    private val upcomingFull: MutableState<Any?>,
    private val upcomingHero: MutableState<Any?>,
) {
    /**
     * The holders are typed Any?, so every read is a cast: upcomingNow must hold a List of OdItem,
     * whose element type the cast does not check.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(active: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
        // The list comes first in UpcomingWidget. A null in either Boolean state throws on the
        // cast.
        UpcomingWidget(
            upcomingNow.value as List<OdItem>,
            active,
            kind,
            modifier,
            onClick,
            upcomingCursor,
            upcomingFull.value as Boolean,
            upcomingHero.value as Boolean,
            homePrefs.showcasePosters,
        )
    }
}
