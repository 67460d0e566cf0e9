package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * An extra home tile with an action and composable content; the content draws the tile focused or
 * not, in its slot kind, with its modifier and click.
 */
internal data class ExtraTile(
    val id: String,
    val label: String,
    val action: () -> Unit,
    val content: @Composable (Boolean, SlotKind, Modifier, () -> Unit) -> Unit,
)
