/*
 * Bundles one composable call into a reusable two-argument function. Each instance holds a value,
 * an integer and a case number, and invoke casts the value and calls the composable chosen by that
 * case, taking the composer from the first argument. Most cases pass the integer as a plain
 * argument with fixed changed flags of 1. Cases 1, 10 and the default instead fold the integer
 * into the changed flags. Cases 2 and 3 render one item of a lazy list or grid and read the
 * changed flags from the second argument.
 */
package au.melnerix.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListInterval
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.grid.LazyGridInterval
import androidx.compose.foundation.lazy.grid.LazyGridItemProviderImpl
import androidx.compose.foundation.lazy.grid.LazyGridItemScopeImpl
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

import au.melnerix.tv.OdFocus.HomeTourSpotlight
import au.melnerix.tv.OdFocus.InvadersHud
import au.melnerix.tv.OdFocus.PauseWhenHidden
import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.SearchKeyboard

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * Shared two-argument composable thunk. [classId] picks which composable is called;
 * [objArg] and [intArg] are the values it was created with.
 */
class HomeTourLambda0(
    val objArg: Any,
    val intArg: Int,
    val classId: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Builds case 0, the tour spotlight, and stores the target rectangle as the value. The
     * trailing tag only tells this overload apart and is not kept.
     */
    constructor(
        intArg: Int,
        target: Rect,
        @Suppress("UNUSED_PARAMETER") tag: Int,
    ) : this(target, intArg, 0)
    /**
     * Same as the primary constructor; the extra tag is not kept.
     */
    constructor(
        objArg: Any,
        intArg: Int,
        classId: Int,
        @Suppress("UNUSED_PARAMETER") tag: Int,
    ) : this(objArg, intArg, classId)

    /**
     * Always returns Unit. The second argument is read only by the lazy item cases, and each cast
     * throws if the stored value does not match the case.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> HomeTourSpotlight(intArg, objArg as Rect, p1 as ComposerImpl, updateChangedFlags(1))
            1 -> Box(objArg as Modifier, p1 as ComposerImpl, updateChangedFlags(intArg or 1))
            2 -> {
                // Lazy list item at [intArg]: runs the interval's item content with the
                // index relative to the interval start.
                val provider = objArg as LazyListItemProviderImpl
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                // The composer decides whether the item body runs, from the low bit of changed and
                // whether its low two bits differ from 2. When the body is skipped, skipToGroupEnd
                // keeps what was composed before.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // intervals[intArg] finds the interval that holds this global index, so an
                    // interval starting at 10 turns index 13 into local index 3.
                    provider.intervalContent.intervals[intArg].let { interval ->
                        (interval.value as LazyListInterval).item.invoke(
                            provider.itemScope, intArg - interval.startIndex, composer, 0,
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            3 -> {
                // Lazy grid item at [intArg] — same shape.
                val provider = objArg as LazyGridItemProviderImpl
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // Unlike the list case, this passes the shared grid item scope and fixed
                    // changed flags of 6 to the item content.
                    provider.intervalContent.intervals[intArg].let { interval ->
                        (interval.value as LazyGridInterval).item.invoke(
                            LazyGridItemScopeImpl, intArg - interval.startIndex, composer, 6,
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> BricksField(objArg as BricksGame, intArg, p1 as ComposerImpl, updateChangedFlags(1))
            5 -> BurrowHud(objArg as BurrowGame, intArg, p1 as ComposerImpl, updateChangedFlags(1))
            6 -> CrosswordGrid(objArg as CrosswordGame, intArg, p1 as ComposerImpl, updateChangedFlags(1))
            7 -> DeepHud(objArg as DeepShaftGame, intArg, p1 as ComposerImpl, updateChangedFlags(1))
            8 -> GlowHud(objArg as GlowMazeGame, intArg, p1 as ComposerImpl, updateChangedFlags(1))
            9 -> InvadersHud(objArg as InvadersGame, intArg, p1 as ComposerImpl, updateChangedFlags(1))
            10 -> PauseWhenHidden(@Suppress("UNCHECKED_CAST") (objArg as Function0<Unit>), p1 as ComposerImpl, updateChangedFlags(intArg or 1))
            11 -> PaperHud(objArg as PaperRoundGame, intArg, p1 as ComposerImpl, updateChangedFlags(1))
            12 -> PaperSummary(objArg as PaperDaySummary, intArg, p1 as ComposerImpl, updateChangedFlags(1))
            13 -> RiverHud(objArg as RiverRunGame, intArg, p1 as ComposerImpl, updateChangedFlags(1))
            14 -> GuessGrid(objArg as WordGuessGame, intArg, p1 as ComposerImpl, updateChangedFlags(1))
            else -> SearchKeyboard(objArg as AdvancedSettingsState, p1 as ComposerImpl, updateChangedFlags(intArg or 1))
        }
        return Unit
    }
}
