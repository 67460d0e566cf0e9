package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Re-runs InfoPanel with the arguments captured at its last composition.
internal class RetroTvViewsLambda4(
    private val channel: RetroChannel,
    private val prog: RetroProg?,
    private val list: List<RetroProg>,
    private val value: Long,
    private val selected: Boolean,
    private val modifier: Modifier
) {
    @Composable
    operator fun invoke() {
        // prog may be null and is passed on unchanged, so InfoPanel must accept a missing
        // programme.
        InfoPanel(channel, prog, list, value, selected, modifier)
    }
}
