package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Re-runs RetroHeader (kind 0) or MelnerixLaunchLogo (any other kind) with the captured arguments.
internal class RetroTvViewsLambda9(
    private val value: Long,
    private val modifier: Modifier,
    private val kind: Int
) {
    @Composable
    operator fun invoke() {
        // For kind 0, value goes to RetroHeader as is. Otherwise its bits are read as a packed
        // Color.
        when (kind) {
            0 -> RetroHeader(value, modifier)
            else -> MelnerixLaunchLogo(Color(value.toULong()), modifier)
        }
    }
}
