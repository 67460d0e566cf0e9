/*
 * Returns a value read from the stored MutableIntState, and variant chooses how that value is
 * derived.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState

class DashboardKtLambda18(
    val searchBottomLevelPx: MutableIntState,
    // Selects which of the shared lambda bodies runs.
    val variant: Int
) : () -> Any? {

    override fun invoke(): Any? {
        val state = searchBottomLevelPx
        val intValue: Int
        when (variant) {
            // Caps the value at zero, so -12 returns -12 and 30 returns 0.
            0 -> return if (state.intValue < 0) state.intValue else 0
            1 -> intValue = state.intValue
            else -> {
                // Reads HOME_TOP_PAD, then returns the current state value, the same result as
                // variant 1.
                HOME_TOP_PAD
                intValue = state.intValue
            }
        }
        return intValue
    }
}
