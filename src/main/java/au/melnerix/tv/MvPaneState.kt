/*
 * Closed set of pane states; only Opening, Reconnecting and Terminal carry text, Terminal as a
 * title and body.
 */
package au.melnerix.tv

sealed interface MvPaneState {
    data object Loading : MvPaneState
    data class Opening(val text: String) : MvPaneState
    data object Buffering : MvPaneState
    data class Reconnecting(val text: String) : MvPaneState
    data object Healthy : MvPaneState
    data class Terminal(val title: String, val body: String) : MvPaneState
}
