/*
 * Holds a model and an id, and invoke replays one of two composables with that model and the
 * passed composer without reading its int argument.
 */
package au.melnerix.tv

import kotlin.jvm.functions.Function2

/** Restart lambda: recomposes IptvSports for class id 0, SportsEffects otherwise. */
internal class IptvSportsContentLambda(
    private val model: IptvModel,
    private val classId: Int,
) : Function2<androidx.compose.runtime.ComposerImpl, Int, kotlin.Unit> {
    override fun invoke(
        p1: androidx.compose.runtime.ComposerImpl,
        p2: Int,
    ) {
        // Id 0 selects IptvSports, and every other id selects SportsEffects.
        when (classId) {
            0 -> OdFocus.IptvSports(model, p1, androidx.compose.runtime.Updater.updateChangedFlags(1))
            else -> OdFocus.SportsEffects(model, p1, androidx.compose.runtime.Updater.updateChangedFlags(1))
        }
    }
}
