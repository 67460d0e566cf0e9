/*
 * Chooses how the intro's DisposableEffect cleans up. Variant 0 leaves the clip alone while a
 * capture is active, and every other variant always releases and clears the clip.
 */
package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class OdPremiumIntroEffect(
    private val state: OdIntroState,
    private val variant: Int,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        when (variant) {
            0 -> OdPremiumIntroDispose(state, keepActiveCapture = true)
            else -> OdPremiumIntroDispose(state, keepActiveCapture = false)
        }
}
