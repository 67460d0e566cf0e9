/*
 * Holds the arguments of one IptvScrollBar call. invoke draws the same scrollbar from modifier,
 * fraction, first, visible and total, whatever classId holds.
 */
package au.melnerix.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class IptvBrowserLambda4(
    val modifier: Modifier,
    val fraction: Float,
    val first: Int,
    val visible: Int,
    val total: Int,
    val changed: Int,
    val classId: Int,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> { IptvScrollBar(modifier, fraction, first, visible, total) }
            else -> { IptvScrollBar(modifier, fraction, first, visible, total) }
        }
    }
}
