/*
 * Names the overlay states as a closed set; each case holds just the data its overlay needs.
 */
package au.melnerix.tv

internal sealed interface MvOverlay {
    data object None : MvOverlay
    data object Clear : MvOverlay
    data object Picker : MvOverlay
    data class Swap(val source: IptvStream, val target: Int) : MvOverlay
    data class Recovery(val stream: IptvStream) : MvOverlay
    data class Details(val channel: IptvChannel) : MvOverlay
    data class PaneActions(val stream: IptvStream, val fromFull: Boolean) : MvOverlay
    /**
     * Only body and rows are required; title defaults to null and start to 0.
     */
    data class Notice(
        val title: String? = null,
        val body: String,
        val rows: List<MvRow>,
        val start: Int = 0,
    ) : MvOverlay
    data object Leave : MvOverlay
}
