package au.melnerix.tv.tv2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Background presets of the Advanced "Look & theme" Background row; a null colour keeps the skin's own
 * (Tv2.applySkin: a chosen wheel colour beats the preset, which beats the skin).
 */
enum class Tv2Background(val label: String, val stage: Color?, val bg: Color?, val bgDeep: Color?) {
    DEFAULT("Layout's own", null, null, null),
}

/** Card corners: however the layout draws them, always rounded, or always square (Tv2.shape). */
enum class Tv2Corners(val label: String) {
    DEFAULT("As the layout draws them"),
    ROUNDED("Rounded"),
    SHARP("Sharp"),
}

/** What the colour wheel edits. A background is kept dark so text stays readable, so its brightness tops out lower. */
enum class Tv2WheelTarget(val title: String, val minValue: Float, val maxValue: Float) {
    ACCENT("Accent colour", 0.2f, 1f),
    BACKGROUND("Background", 0f, 0.4f),
}

/**
 * One colour wheel edit: hue (degrees), saturation and brightness ([value], within the target's range),
 * and which of the three sliders (0 hue, 1 saturation, 2 brightness) Left/Right adjust.
 */
data class Tv2WheelEdit(
    val target: Tv2WheelTarget,
    val hue: Float,
    val saturation: Float,
    val value: Float,
    val slider: Int,
) {
    /** The colour as an unsigned 32-bit ARGB long, the form Tv2Custom stores. */
    val argb: Long get() = Color.hsv(hue, saturation, value).toArgb().toLong() and 0xffffffffL

    /** One step of the selected slider in [dir] (-1 or 1); [big] (key held) takes bigger steps. Hue wraps round. */
    fun adjust(dir: Int, big: Boolean): Tv2WheelEdit = when (slider) {
        0 -> copy(hue = ((hue + dir * (if (big) 30f else 5f)) % 360f + 360f) % 360f)
        1 -> copy(saturation = (saturation + dir * (if (big) 0.2f else 0.05f)).coerceIn(0f, 1f))
        else -> copy(value = (value + dir * (if (big) 0.2f else 0.05f)).coerceIn(target.minValue, target.maxValue))
    }
}
