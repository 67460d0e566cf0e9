/*
 * Draws a colour editor from the current state of a Tv2WheelEdit, showing its target's title, a
 * preview swatch with a hex code, a hue/saturation wheel and three sliders. The panel only reads
 * the edit's hue, saturation, value, slider index, target and argb, and draws them. The wheel uses
 * native Android shaders, and each slider is a WheelSlider given a 0..1 fraction and a gradient
 * built from the same hue, saturation and brightness values.
 */
package au.melnerix.tv.tv2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Thirteen stops at 0, 30, …, 360 degrees; the last wraps to 0 through the modulo, so the hue bar
 * runs red to red.
 */
val HUES = (0..12).map { Color.hsv((it * 30f) % 360f, 1f, 1f) }

/**
 * Colour editor: a hue/saturation wheel plus hue, saturation and brightness sliders.
 * Controller-first: UP/DOWN picks the slider, LEFT/RIGHT adjusts it (hold for big steps),
 * OK keeps, Back cancels.
 */
@Composable
fun Tv2ColorWheelPanel(edit: Tv2WheelEdit) {
    // The slider index picks the focused slider: 0 is hue, 1 is saturation and 2 is brightness.
    val hue = edit.hue; val sat = edit.saturation; val bri = edit.value; val slider = edit.slider
    val target = edit.target
    Row(horizontalArrangement = Arrangement.spacedBy(56.dp), verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clip(Tv2.shape(16.dp)).background(Color(0xF2101010))
            .border(1.dp, Color(0x33FFFFFF), Tv2.shape(16.dp)).padding(48.dp)) {
        // Hue/saturation wheel, darkened by brightness, with a marker at the current colour.
        Canvas(Modifier.size(380.dp)) {
            // The radius comes from the smaller side, so the wheel fits inside the 380dp square.
            val r = size.minDimension / 2f; val cx = size.width / 2f; val cy = size.height / 2f
            // With null positions the seven colours are spaced evenly, putting red at 0°, yellow
            // at 60° and green at 120°, the same as HSV hue, so the marker angle below lands on
            // the matching colour.
            val sweep = android.graphics.SweepGradient(cx, cy,
                intArrayOf(0xFFFF0000.toInt(), 0xFFFFFF00.toInt(), 0xFF00FF00.toInt(), 0xFF00FFFF.toInt(),
                    0xFF0000FF.toInt(), 0xFFFF00FF.toInt(), 0xFFFF0000.toInt()), null)
            // White fading to transparent over the radius washes the centre to white, so distance
            // from the centre reads as saturation.
            val radial = android.graphics.RadialGradient(cx, cy, r,
                intArrayOf(android.graphics.Color.WHITE, 0x00FFFFFF), null, android.graphics.Shader.TileMode.CLAMP)
            drawIntoCanvas { c ->
                val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
                // One Paint draws both circles, and the radial circle goes second so it lies over
                // the sweep.
                p.shader = sweep; c.nativeCanvas.drawCircle(cx, cy, r, p)
                p.shader = radial; c.nativeCanvas.drawCircle(cx, cy, r, p)
            }
            // Brightness 1 gives alpha 0.28 and brightness 0 gives alpha 1, so the wheel is never
            // shown without some darkening.
            val br = 1f - 0.72f * bri
            drawCircle(Color.Black.copy(alpha = br), r, Offset(cx, cy))
            // Since y grows downward, hue 90 with saturation 0.5 puts the marker straight below
            // the centre at half the radius.
            val a = Math.toRadians(hue.toDouble()); val dist = r * sat
            val px = cx + (dist * cos(a)).toFloat(); val py = cy + (dist * sin(a)).toFloat()
            // A thin black ring drawn over a wider white ring keeps the marker visible on both
            // light and dark colours.
            drawCircle(Color.White, 16.dp.toPx(), Offset(px, py), style = Stroke(4.dp.toPx()))
            drawCircle(Color.Black, 16.dp.toPx(), Offset(px, py), style = Stroke(2.dp.toPx()))
        }
        Column(verticalArrangement = Arrangement.spacedBy(22.dp), modifier = Modifier.width(560.dp)) {
            Text(target.title, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(96.dp).clip(Tv2.shape(12.dp)).background(Color(edit.argb))
                    .border(2.dp, Color(0x55FFFFFF), Tv2.shape(12.dp)))
                // The mask drops alpha and the padding keeps leading zeros: 0x00FF00 becomes
                // "ff00", then "00FF00".
                val hex = (edit.argb and 0xFFFFFF).toString(16).padStart(6, '0').uppercase()
                Text("#$hex", color = Color(0xFFE5E5E5), fontSize = 28.sp, fontWeight = FontWeight.Medium)
            }
            // The three sliders.
            WheelSlider("Hue", hue / 360f, slider == 0,
                gradient = Brush.horizontalGradient(HUES))
            WheelSlider("Saturation", sat, slider == 1,
                gradient = Brush.horizontalGradient(listOf(
                    Color.hsv(hue, 0f, bri), Color.hsv(hue, 1f, bri))))
            // Brightness is scaled into the target's range: with min 0.2, max 1 and brightness
            // 0.6, the fraction is 0.5.
            val bu = target.minValue; val bv = target.maxValue
            WheelSlider("Brightness", (bri - bu) / (bv - bu), slider == 2,
                gradient = Brush.horizontalGradient(listOf(
                    Color.hsv(hue, sat, bu), Color.hsv(hue, sat, bv))))
            Text("▲▼ choose · ◀ ▶ adjust (hold for big steps) · OK keep · Back cancel",
                color = Color(0xFFA0A0A0), fontSize = 18.sp)
        }
    }
}

/**
 * Draws a titled pill-shaped bar filled with the given gradient and a white knob; when focused,
 * the title turns white and bold and the border thickens to 3dp white.
 */
@Composable
fun WheelSlider(
    title: String, fraction: Float, focused: Boolean, gradient: Brush,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = if (focused) Color.White else Color(0xFFA0A0A0),
            fontSize = 22.sp, fontWeight = if (focused) FontWeight.Bold else FontWeight.Medium)
        Box(Modifier.fillMaxWidth().height(28.dp).clip(Tv2.pillShape()).background(gradient)
            .border(if (focused) 3.dp else 1.dp,
                if (focused) Color.White else Color(0x33FFFFFF), Tv2.pillShape()),
            contentAlignment = Alignment.CenterStart) {
            // The knob sits at the end of a box sized to the fraction, clamped to 0.02..1, so
            // out-of-range values stop at the bar's ends.
            Box(Modifier.fillMaxWidth(fraction.coerceIn(0.02f, 1f))
                .fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
                Box(Modifier.size(28.dp).clip(Tv2.pillShape()).background(Color.White)
                    .border(2.dp, Color.Black, Tv2.pillShape()))
            }
        }
    }
}
