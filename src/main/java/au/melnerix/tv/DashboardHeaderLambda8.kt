/*
 * Lays out a header sub-row inside a BoxWithConstraints scope. The first text is chosen from the
 * width and the edit state. A weather summary built from the current conditions follows it
 * whenever weather is known. The first text uses 21 sp when the greeting is shown and 26 sp when
 * it is not.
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

// Shows the short date when narrow (unless rearranging), otherwise the sub-line,
// followed by the current weather when it is known and the screen is not being edited.
class DashboardHeaderLambda8(
    private val rearranging: Boolean,
    private val shortDateLine: String,
    private val subLine: String,
    private val showGreeting: Boolean,
    private val weather: WeatherNow?,
) {
    @Composable
    operator fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        with(receiver = scope) {
            // The short date is used only when not rearranging and narrower than 300 dp. For
            // example, 280 dp gives shortDateLine, while 300 dp or any width during rearranging
            // gives subLine.
            val line: String = if (!rearranging && this.maxWidth < 300.dp) {
                this@DashboardHeaderLambda8.shortDateLine
            } else {
                this@DashboardHeaderLambda8.subLine
            }
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(text = line, modifier = if (rearranging) Modifier.weight(weight = 1f) else Modifier, color = if (rearranging) Tv2.palette.text else Tv2.textAlpha(80), fontSize = (if (showGreeting) 21 else 26).sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                val now = weather
                // Unlike the other header row, this weather segment has no width check and appears
                // at any width.
                if (now != null && !rearranging) {
                    // The separator uses 18 sp to match the weather text rather than the larger
                    // first line.
                    Text(text = "  ·  ", color = Tv2.textAlpha(70), fontSize = (18).sp)
                    Icon(imageVector = weatherIcon(now.kind), contentDescription = null, modifier = Modifier.size(size = 22.dp), tint = Tv2.palette.accent300)
                    Spacer(modifier = Modifier.width(width = 8.dp))
                    // Temperature and unit, place, description and rain forecast are joined, and
                    // null parts are dropped. The rain text is also dropped when it equals "No
                    // rain expected" exactly. For example, 21 with "°C", a null place, "Sunny" and
                    // "No rain expected" gives "21°C  ·  Sunny".
                    Text(text = listOfNotNull("${now.temperature}${now.unit}", now.place, now.description, if (now.rainNext == "No rain expected") null else now.rainNext).joinToString(separator = "  ·  "), modifier = Modifier.weight(weight = 1f), color = Tv2.textAlpha(75), fontSize = (18).sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
