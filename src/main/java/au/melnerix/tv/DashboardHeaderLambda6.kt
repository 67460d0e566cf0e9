/*
 * Lays out one header row inside a BoxWithConstraints scope, so its content follows the width it
 * is given and whether the home screen is being rearranged. Width thresholds pick one of three
 * date strings. At the widest setting, a weather icon and its text may follow the date.
 */
package au.melnerix.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2

// Picks the date line that fits the width; while rearranging, the edit hint replaces it.
// The weather line is shown only when there is room and the screen is not being edited.
class DashboardHeaderLambda6(
    private val dateLine: String,
    private val shortDateLine: String,
    private val tinyDateLine: String,
    private val rearranging: Boolean,
    private val subLine: String,
    private val weatherLine: String?,
    private val weather: WeatherNow?,
) {
    @Composable
    operator fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        with(receiver = scope) {
            // One 300 dp cutoff decides both whether the full date is used and whether the weather
            // segment is shown.
            val wide: Boolean = this.maxWidth >= 300.dp
            // Both bounds are inclusive. At 320 dp this gives dateLine, at 200 dp shortDateLine,
            // at exactly 125 dp still shortDateLine, and at 100 dp tinyDateLine.
            val dateText: String = if (wide) {
                this@DashboardHeaderLambda6.dateLine
            } else if (this.maxWidth >= 125.dp) {
                this@DashboardHeaderLambda6.shortDateLine
            } else {
                this@DashboardHeaderLambda6.tinyDateLine
            }
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // While rearranging, this text takes the remaining width through weight, so a long
                // subLine is cut off with an ellipsis. Otherwise it keeps its natural size.
                Text(text = if (rearranging) "Edit home screen  ·  $subLine" else dateText, modifier = if (rearranging) Modifier.weight(weight = 1f) else Modifier, color = if (rearranging) HeldColor else Tv2.palette.text, fontSize = (22).sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                // weather is force-unwrapped below whenever weatherLine is non-null. Callers must
                // therefore pass a non-null weather together with any weatherLine, or this throws.
                if (weatherLine != null && !rearranging && wide) {
                    Text(text = "   ·   ", color = Tv2.textAlpha(82), fontSize = (22).sp, softWrap = false, maxLines = 1)
                    Icon(imageVector = weatherIcon(weather!!.kind), contentDescription = null, modifier = Modifier.size(size = 26.dp), tint = Tv2.palette.accent300)
                    Spacer(modifier = Modifier.width(width = 8.dp))
                    // Only the weather text is weighted, so it absorbs any shortage of width and
                    // ends in an ellipsis while the date keeps its full length.
                    Text(text = weatherLine, modifier = Modifier.weight(weight = 1f), color = Tv2.textAlpha(90), fontSize = (22).sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
