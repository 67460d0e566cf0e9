/*
 * Stores each LayoutCoordinates it receives into slot 0 of the shared bounds array, where holders
 * of that array can read it.
 */
package au.melnerix.tv

import androidx.compose.ui.layout.LayoutCoordinates

class DashboardKtLambda22(
    val bounds: Array<LayoutCoordinates?>,
    // Selects which of the shared lambda bodies runs.
    val variant: Int
) : (Any?) -> Any? {

    override fun invoke(obj: Any?): Any? {
        val it = obj as LayoutCoordinates
        when (variant) {
            // Every variant overwrites the same slot, so bounds must have at least one element.
            0 -> bounds[0] = it
            else -> bounds[0] = it
        }
        return Unit
    }
}
