package au.melnerix.tv

import androidx.compose.runtime.Composable

/** An extra home tile with an action and composable content. */
internal data class ExtraTile(val id: String, val label: String, val action: () -> Unit, val content: @Composable () -> Unit)
