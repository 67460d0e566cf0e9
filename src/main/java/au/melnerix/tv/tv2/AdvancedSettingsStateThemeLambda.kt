/*
 * Every pick starts from the Tv2Custom captured at construction, not the current stored one, so
 * fields changed since then by other paths are written back with their captured values.
 */
package au.melnerix.tv.tv2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Applies a picked accent (classId 0) or corner style (otherwise) on top of [custom]. */
class AdvancedSettingsStateThemeLambda(private val state: AdvancedSettingsState, private val custom: Tv2Custom, private val classId: Int) :
    (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        val index = value as Int
        when (classId) {
            0 -> {
                val ctx = state.context
                val color: Color? = TV2_ACCENTS[index].first
                // toArgb gives a signed Int; widening to Long and masking keeps the unsigned
                // 32-bit value, so -16777216 becomes 4278190080. A null colour stays null.
                val argb = color?.let { it.toArgb().toLong() and 0xFF_FF_FF_FFL }
                Tv2.setCustom(ctx, custom.copy(argb))
            }

            else -> {
                val ctx = state.context
                // The index is a Tv2Corners ordinal; an index out of range throws.
                val corners = Tv2Corners.values()[index]
                Tv2.setCustom(ctx, custom.copy(custom.component1(), custom.component2(), corners))
            }
        }
        return Unit
    }
}
