package au.melnerix.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random

/** The watch bar's buttons, in focus order. */
enum class WatchButton(val label: String) {
    Guide("GUIDE"), Back15("15"), Pause("PAUSE"), Fwd15("15"), LastChannel("LAST CH"),
    /** A random ready channel other than the tuned one. */
    Spelunk("SPELUNK"),
}

/** The tag on a channel that keeps its past programmes to rewind into. */
@Composable
fun RewindBadge() {
    Box(Modifier.background(RetroColors.Gold).padding(horizontal = 3.dp)) { RText("REWIND", 6.sp, RetroColors.Yellow) }
}

/** Static: [cols] x [rows] cells of random grey, drawn afresh every frame while [animated]. */
@Composable
fun TvSnow(modifier: Modifier, cols: Int = 64, rows: Int = 40, animated: Boolean = true) {
    var frame by remember { mutableIntStateOf(0) }
    if (animated) LaunchedEffect(Unit) { while (true) withFrameNanos { frame++ } }
    Canvas(modifier) {
        val rnd = Random(frame)
        val w = size.width / cols
        val h = size.height / rows
        for (y in 0 until rows) for (x in 0 until cols) {
            val v = rnd.nextFloat()
            drawRect(Color(v, v, v), Offset(x * w, y * h), Size(w, h))
        }
    }
}

/** CRT scanlines: a dark 1 px line every 3 px, shifted down by [offset] px. */
@Composable
fun Scanlines(offset: Float = 0f, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        var y = offset % 3f
        while (y < size.height) {
            drawRect(Color.Black.copy(alpha = 0.25f), Offset(0f, y), Size(size.width, 1f))
            y += 3f
        }
    }
}

/** The slate while a channel tunes: "TUNING", the channel, and the programme's synopsis when known. */
@Composable
fun TuningSlate(channel: RetroChannel?, synopsis: String?, scale: Float) {
    Box(Modifier.fillMaxSize().background(Color(0xFF0E1440)), contentAlignment = Alignment.Center) {
        Scanlines(modifier = Modifier.fillMaxSize())
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            RText("TUNING...", (17 * scale).sp, RetroColors.Yellow, Star4000Large)
            if (channel != null) RText("CH ${channel.number} \u00b7 ${channel.name.uppercase()}", (8 * scale).sp, RetroColors.Text)
            if (synopsis != null) {
                Spacer(Modifier.height((3 * scale).dp))
                RText(synopsis, (7 * scale).sp, RetroColors.Muted, maxLines = 3)
            }
        }
    }
}

/** A bevelled square holding one of the channel strip's arrows. */
@Composable
fun StripButton(icon: ImageVector) {
    Box(Modifier.background(RetroColors.Panel).border(1.dp, RetroColors.BevelLight).padding(1.dp)) {
        Image(icon, contentDescription = null, colorFilter = ColorFilter.tint(RetroColors.Text), modifier = Modifier.size(14.dp))
    }
}
