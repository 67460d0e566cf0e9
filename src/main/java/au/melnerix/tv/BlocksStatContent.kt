package au.melnerix.tv

import androidx.compose.runtime.Composable

/** Recomposition entry that re-invokes [BlocksStat] with its captured arguments. */
class BlocksStatContent(
    val label: String,
    val detail: String,
    val active: Boolean,
    val fraction: Float,
) : @Composable () -> Unit {
    /**
     * Passes the captured values through unchanged on every recomposition.
     */
    @Composable
    override fun invoke() = BlocksStat(label, detail, active, fraction)
}
