/*
 * Keeps a screen-fit scale factor in observable Compose state, and supplies the list of factors on
 * offer and a text label for each.
 */
package au.melnerix.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

// Adjustable screen-fit scale, held in Compose state rather than persisted.
object DisplayFit {

    // Selectable fit factors, full screen first.
    @JvmField
    val OPTIONS: List<Float> = listOf(1.00f, 0.98f, 0.96f, 0.94f, 0.92f, 0.90f)

    // Current fit factor.
    var factor by mutableFloatStateOf(1.0f)

    // Label for a factor: "Full screen", else its percentage.
    @JvmStatic
    fun label(f: Float): String {
        // Comparing against 0.999 instead of exactly 1.0 lets a float a hair under 1 still read as
        // full screen; 0.94f gives round(94.0) = 94 for the percentage.
        if (f >= 0.999f) return "Full screen"
        return "${Math.round(f * 100)}%"
    }
}
