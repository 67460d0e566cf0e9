package au.melnerix.tv

import android.media.ToneGenerator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A menu button of the calm puzzle skins: the label, and the row's value at its end; the
 *  focused one is filled with the accent. */
@Composable
fun CalmButton(label: String, focused: Boolean, palette: CalmPalette, value: String? = null) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .widthIn(min = 520.dp)
            .background(if (focused) palette.accent else palette.card, RoundedCornerShape(18.dp))
            .padding(horizontal = 34.dp, vertical = 16.dp),
    ) {
        Text(label, color = if (focused) palette.onAccent else palette.text, fontSize = 32.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (value != null) {
            Spacer(Modifier.width(28.dp))
            Text(value, color = if (focused) palette.onAccent else palette.dim, fontSize = 30.sp)
        }
    }
}

/** Dims the game behind it and centres [content] over it. */
@Composable
fun CalmOverlay(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center, content = content)
}

/** A time in seconds as m:ss, or h:mm:ss from an hour on. */
fun calmClock(seconds: Long): String {
    val s = seconds.coerceAtLeast(0L)
    val h = s / 3600
    return if (h > 0) "%d:%02d:%02d".format(h, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** A best time, or "-" when none is kept (0). */
fun fmtTime(seconds: Long): String = if (seconds > 0L) calmClock(seconds) else "-"

/** Plays a tone when the sound is on; a tone that fails to play is skipped. */
fun beep(sound: MutableState<Boolean>, tones: ToneGenerator?, tone: Int, ms: Int) {
    if (sound.value) runCatching { tones?.startTone(tone, ms) }
}

/** OK on a remote: the centre key, Enter or the number-pad Enter. */
fun isOk(e: KeyEvent): Boolean =
    e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter

/** [isOk] for a platform key event. */
fun isOk(e: android.view.KeyEvent): Boolean = when (e.keyCode) {
    android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER,
    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> true
    else -> false
}

/** A D-pad key as its (dx, dy) step, or null for any other key. */
fun dpad(e: KeyEvent): Pair<Int, Int>? = when (e.key) {
    Key.DirectionLeft -> -1 to 0
    Key.DirectionRight -> 1 to 0
    Key.DirectionUp -> 0 to -1
    Key.DirectionDown -> 0 to 1
    else -> null
}

/**
 * The focus after a D-pad step in a grid of [size] items, [cols] to a row: left and right stay in
 * the row, up and down keep the column, and a step down into a shorter last row lands on its last
 * item. A step off the grid keeps the focus where it is.
 */
fun gridStep(focus: Int, size: Int, cols: Int, dx: Int, dy: Int): Int {
    if (size <= 0) return 0
    val col = focus % cols + dx
    if (col !in 0 until cols) return focus
    val next = focus + dx + dy * cols
    return when {
        next in 0 until size -> next
        dy > 0 && (size - 1) / cols > focus / cols -> size - 1
        else -> focus
    }
}
