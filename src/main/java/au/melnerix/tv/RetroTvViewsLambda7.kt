package au.melnerix.tv

import androidx.compose.runtime.Composable

// Re-runs BumperCard with the arguments captured at its last composition.
internal class RetroTvViewsLambda7(
    private val channel: RetroChannel,
    private val text: String,
    private val time: Long,
    private val visible: Boolean
) {
    @Composable
    operator fun invoke() {
        // Order matters: these forward positionally to BumperCard's parameters.
        BumperCard(channel, text, time, visible)
    }
}
