package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Re-runs TvSnow with the arguments captured at its last composition.
internal class RetroTvViewsLambda22(
    private val modifier: Modifier,
    private val width: Int,
    private val height: Int,
    private val enabled: Boolean
) {
    @Composable
    operator fun invoke() {
        // The arguments are fixed at construction, so every call repeats the same composition.
        TvSnow(modifier, width, height, enabled)
    }
}
