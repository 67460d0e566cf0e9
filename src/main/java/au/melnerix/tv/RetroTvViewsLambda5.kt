/*
 * Lets one holder class replay either of two composable calls, keeping the arguments as untyped
 * fields that invoke casts back to the target's parameter types.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Re-runs DetailsCard (kind 0) or InfoBanner (any other kind) with the captured arguments.
internal class RetroTvViewsLambda5(
    private val first: Any,
    private val second: Any,
    private val time: Long,
    private val modifier: Modifier,
    private val kind: Int
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        when (kind) {
            // The casts assume kind matches what was stored; a mismatched pairing throws
            // ClassCastException during composition.
            0 -> DetailsCard(first as RetroChannel, second as RetroProg, time, modifier)
            else -> InfoBanner(first as IptvChannel, second as List<Nothing>, time, modifier)
        }
    }
}
