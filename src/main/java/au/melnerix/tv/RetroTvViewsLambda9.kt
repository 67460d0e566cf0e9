package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType

// Re-runs RetroHeader (kind 0) or MelnerixLaunchLogo (any other kind) with the captured arguments.
internal class RetroTvViewsLambda9(
    private val value: Long,
    private val modifier: Modifier,
    private val kind: Int
) {
    @Composable
    operator fun invoke() {
        // For kind 0, value goes to RetroHeader as is. Otherwise its bits are read as a packed
        // TextUnit: the low 32 bits hold the logo size in sp.
        when (kind) {
            0 -> RetroHeader(value, modifier)
            else -> MelnerixLaunchLogo(TextUnit(Float.fromBits(value.toInt()), TextUnitType.Sp), modifier)
        }
    }
}
