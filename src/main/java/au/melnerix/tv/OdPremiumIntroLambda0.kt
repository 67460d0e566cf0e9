/*
 * Chooses which intro composable the restart lambda re-runs. Variant 0 calls
 * OdFocus.OdPremiumIntro and any other variant calls OdFocus.OdPremiumIntroClip, each with the
 * same state and capture callback.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class OdPremiumIntroLambda0(
    private val state: OdIntroState,
    private val onCaptured: () -> Unit,
    private val variant: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Recomposition entry: re-runs the intro composable with its changed flags forced.
        when (variant) {
            0 -> OdFocus.OdPremiumIntro(state, onCaptured, composer, updateChangedFlags(1))
            else -> OdFocus.OdPremiumIntroClip(state, onCaptured, composer, updateChangedFlags(1))
        }
    }
}
