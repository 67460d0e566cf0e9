/*
 * Holds one deferred call to a composable as a function of a composer and an int. The constructor
 * captures two untyped arguments, a boolean and an id. invoke picks the target composable by the
 * id, casts the arguments to that composable's parameter types and passes on the given composer.
 */
package au.melnerix.tv

import au.melnerix.tv.tv2.AdvRowView
import au.melnerix.tv.tv2.Tv2AdvRow
import kotlin.jvm.functions.Function2

/**
 * Shared restart lambda for several composables; [classId] picks which one
 * is recomposed with [first], [flag] and [second].
 */
internal class ContentRowLambda(
    private val first: Any?,
    private val flag: Boolean,
    private val second: Any?,
    private val classId: Int,
) : Function2<androidx.compose.runtime.ComposerImpl, Int, kotlin.Unit> {
    /**
     * p2 is never read, and every branch builds its flags from a constant.
     */
    override fun invoke(
        p1: androidx.compose.runtime.ComposerImpl,
        p2: Int,
    ) {
        // Ids 0 to 5 each map to one composable, and any other id, negative included, falls
        // through to AdvRowView.
        when (classId) {
            0 -> OdFocus.SportChannelRow(first as SportMatch, flag, second as androidx.compose.ui.Modifier, p1, androidx.compose.runtime.Updater.updateChangedFlags(1))
            1 -> ArcadeScreen(first as kotlin.collections.List<*>, flag, second as kotlin.jvm.functions.Function0<kotlin.Unit>, p1, androidx.compose.runtime.Updater.updateChangedFlags(1))
            // For ids 2 to 4 the cast second argument comes before flag, unlike ids 0, 1 and 5.
            2 -> GameCard(first as GameInfo, second as GameCardState, flag, p1, androidx.compose.runtime.Updater.updateChangedFlags(1))
            // Only this branch passes 3073 instead of 1 to updateChangedFlags.
            3 -> GtvPace.DeepPartRow(first as DeepShaftGame, second as ShaftPart, flag, p1, androidx.compose.runtime.Updater.updateChangedFlags(3073))
            4 -> OdFocus.MvVideo(first as IptvStream, second as MvRect, flag, p1, androidx.compose.runtime.Updater.updateChangedFlags(1))
            5 -> OdFocus.MelnerixWaitingScreen(first as String, flag, second as kotlin.jvm.functions.Function0<kotlin.Unit>, p1, androidx.compose.runtime.Updater.updateChangedFlags(1))
            else -> AdvRowView(first as Tv2AdvRow, flag, second as Int?, p1, androidx.compose.runtime.Updater.updateChangedFlags(1))
        }
    }
}
