package au.melnerix.tv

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import au.melnerix.tv.tv2.Tv2

/** The best Snake score over every mode, 0 when none is kept. */
fun snakeBestOfAll(prefs: SnakePrefs): Int = SnakeMode.entries.maxOf { prefs.best(it) }

/** The Snake widget on home: a mini snake and the best score; OK opens Snake. */
@Composable
fun SnakeWidget(visible: Boolean, kind: SlotKind, modifier: Modifier, onClick: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { SnakePrefs(context) }
    val best = remember { mutableStateOf(snakeBestOfAll(prefs)) }
    // Re-read on every resume, so a best set in the game shows on return to home.
    OdFocus.OnLifecycleEvent(Lifecycle.Event.ON_RESUME) { best.value = snakeBestOfAll(prefs) }
    WidgetFrame(visible, modifier, onClick) { SnakeWidgetFrameContent(best) }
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
