package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.melnerix.tv.tv2.Tv2

/**
 * Holds SnakeWidget's arguments so the call repeats with identical inputs.
 */
class SnakeWidgetContent(
    private val visible: Boolean,
    private val kind: SlotKind,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val `$changed`: Int
) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        // Bit 1 is ORed into the stored flags; incoming changed is ignored.
        SnakeWidget(
            visible,
            kind,
            modifier,
            onClick,
            composer,
            Updater.updateChangedFlags(this.`$changed` or 1)
        )
    }
}

// Snake tile inside its widget frame, scaled to fit the available space.
@Composable
internal fun BoxWithConstraintsScope.SnakeWidgetFrameContent(best: MutableState<Int>) {
    // Content is laid out at 190x120 dp and scaled to the frame, so the sizes below are relative
    // to that box.
    FitBox(190.dp, 120.dp, Modifier.fillMaxSize()) { SnakeWidgetContent(best) }
}

@Composable
internal fun BoxScope.SnakeWidgetContent(best: MutableState<Int>) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.size(150.dp, 60.dp)) {
            // Preview: a short snake body and one food cell.
            val cell = size.height / 6f
            // The cell is a sixth of the 60 dp height (10 dp). Six segments start two cells in, at
            // x = 20..70 dp, and each is 0.9 of a cell so a small gap separates them.
            for (i in 0 until 6) {
                drawRect(
                    Color(0xFF4CAF50),
                    topLeft = Offset(cell * (2 + i), size.height / 2f - cell / 2f),
                    size = Size(cell * 0.9f, cell * 0.9f),
                )
            }
            // Food sits two cells in from the right edge, so its centre is at x = 130 dp on the
            // 150 dp canvas, clear of the body.
            drawCircle(Color(0xFFE53935), radius = cell / 2f, center = Offset(size.width - cell * 2f, size.height / 2f))
        }
        Spacer(Modifier.height(8.dp))
        Text("Snake", color = Tv2.palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // A best of zero or less shows "Play" rather than "Best 0".
        Text(
            if (best.value > 0) "Best ${best.value}" else "Play",
            color = Tv2.textAlpha(75),
            fontSize = 15.sp,
            maxLines = 1,
        )
    }
}

@Composable
internal fun AnimatedVisibilityScope.AmbientContent(weather: MutableState<WeatherNow?>) {
    AmbientView(weather.value)
}

@Composable
internal fun AnimatedVisibilityScope.OdOutNowContent(outNow: MutableState<String?>) {
    // Holds the last non-null title while the banner animates out.
    val shown = remember { mutableStateOf("") }
    // This is written only when the value is non-null, so a null leaves the last title showing. It
    // stays "" if no title ever arrived.
    outNow.value?.let { shown.value = it }
    OdOutNowBanner(shown.value)
}

@Composable
internal fun AnimatedVisibilityScope.PremiumNoticeContent(notice: MutableState<Pair<String, *>?>) {
    // Holds the last non-null notice while the chip animates out.
    val shown = remember { mutableStateOf("") }
    // Only the pair's first element is shown. A null notice keeps the previous text.
    notice.value?.let { shown.value = it.first }
    PremiumNoticeChip(shown.value, null)
}
