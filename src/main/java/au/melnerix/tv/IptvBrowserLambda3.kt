/*
 * Holds the arguments of one IptvPlatedLogo call. invoke passes every field except changed, in
 * declared order.
 */
package au.melnerix.tv

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class IptvBrowserLambda3(
    val text: String,
    val modifier: Modifier,
    val plateColor: Long,
    val tint: Long,
    val shape: RoundedCornerShape,
    val padding: Float,
    val onClick: () -> Unit,
    val changed: Int,
) {
    @Composable
    operator fun invoke() = IptvPlatedLogo(text, modifier, plateColor, tint, shape, padding, onClick)
}
