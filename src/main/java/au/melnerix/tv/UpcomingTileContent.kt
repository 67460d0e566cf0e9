package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function6

class UpcomingTileContent(
    private val upcomingCursor: UpcomingCursor,
    private val homePrefs: HomePrefs,
    private val upcomingNow: MutableState<Any?>,
    private val upcomingFull: MutableState<Any?>,
    private val upcomingHero: MutableState<Any?>,
) : Function6<Boolean, SlotKind, Modifier, Function0<Unit>, ComposerImpl, Int, Unit> {
    override fun invoke(active: Boolean, kind: SlotKind, modifier: Modifier, onClick: Function0<Unit>, composer: ComposerImpl, changed: Int) {
        var dirty = changed
        if (changed and 6 == 0) dirty = dirty or (if (composer.changed(active)) 4 else 2)
        if (changed and 48 == 0) dirty = dirty or (if (composer.changed(kind.ordinal)) 32 else 16)
        if (changed and 384 == 0) dirty = dirty or (if (composer.changed(modifier)) 256 else 128)
        if (changed and 3072 == 0) dirty = dirty or (if (composer.changedInstance(onClick)) 2048 else 1024)
        // Skips only when all four parameter slots report "same" (2 in each 3-bit slot) and the
        // force bit 0 is clear.
        if (dirty and 0x2493 == 9362 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // shl 3 moves each flag up one slot because the list comes first in UpcomingWidget.
            // The 0xFFF0 mask clears the list slot so UpcomingWidget compares it itself. A null in
            // either Boolean state throws on the cast.
            UpcomingWidget(
                upcomingNow.value as List<EpisodeAlbumItem>,
                active,
                kind,
                modifier,
                onClick,
                upcomingCursor,
                upcomingFull.value as Boolean,
                upcomingHero.value as Boolean,
                homePrefs.showcasePosters,
                composer,
                dirty shl 3 and 65520
            )
        }
    }
}
