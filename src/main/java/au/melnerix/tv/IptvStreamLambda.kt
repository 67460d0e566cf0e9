/*
 * Packs many one-argument callbacks into one Function1 type: invoke casts its argument to the type
 * the chosen classId expects, runs that body, and returns a Boolean, Int, String, Pair, exception
 * or Unit. An argument of the wrong type throws ClassCastException. Any classId without its own
 * branch, negatives included, treats the argument as an OdItem and returns its title.
 */
package au.melnerix.tv

import android.media.MediaCodecInfo
import android.os.Build
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.media3.ui.PlayerView
import java.net.URLEncoder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Several small lambdas sharing one class; classId selects which body runs.
class IptvStreamLambda(private val classId: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0 -> { p1 as IptvStream; Unit }
            // The test is strict: age 60 gives false and 61 gives true, unlike id 3, which is
            // already true at 24.
            1 -> { val it = p1 as GlowPopup; it.age > 60 }
            2 -> { val it = p1 as GraphicsLayerScope; it.compositingStrategy = CompositingStrategy.Offscreen; Unit }
            3 -> { val it = p1 as InvadersBlast; it.age >= 24 }
            4 -> { val it = p1 as SemanticsPropertyReceiver; it.contentDescription = "Favourite"; Unit }
            5 -> { val it = p1 as SemanticsPropertyReceiver; it.contentDescription = "Favourite"; Unit }
            6 -> { val it = p1 as SemanticsPropertyReceiver; it.contentDescription = "Playing"; Unit }
            // Right-pointing triangle: for a 30×20 area the points are (0,0), (30,10) and (0,20).
            7 -> { val it = p1 as DrawScope; Path().apply { moveTo(0f, 0f); lineTo(it.size.width, it.size.height / 2); lineTo(0f, it.size.height); close() }.let { path -> it.drawPath(path, IptvColors.accent) }; Unit }
            8 -> { val it = p1 as SemanticsPropertyReceiver; it.contentDescription = "Playing"; Unit }
            // Names missing from leading get leading.size, so with three entries an unknown name
            // yields 3 and ranks after all of them; id 10 instead yields -1 for a miss.
            9 -> { val it = p1 as String; leading.indexOf(it).let { index -> if (index < 0) leading.size else index } }
            10 -> { val it = p1 as String; trailing.indexOf(it) }
            11 -> { p1 as String }
            12 -> { p1 as String; false }
            13 -> { val it = p1 as SemanticsPropertyReceiver; it.contentDescription = "Playing"; Unit }
            // Case-sensitive: only exactly "English" gives false.
            14 -> { val it = p1 as String; it != "English" }
            15 -> { val it = p1 as String; it }
            16 -> { p1 as IptvStream; Unit }
            // Form encoding: "a b&c" becomes "a+b%26c".
            17 -> { val it = p1 as String; URLEncoder.encode(it, "UTF-8") }
            // The 3-density stroke is centred on the path, so insetting by half of it keeps it
            // inside the bounds: at density 2 on 100×50, topLeft is (3,3), size is 94×44, and
            // dashes are 28 on, 16 off.
            18 -> { val it = p1 as DrawScope; it.drawRect(IptvColors.focus, topLeft = Offset(it.density * 1.5f, it.density * 1.5f), size = Size(it.size.width - it.density * 3f, it.size.height - it.density * 3f), style = Stroke(width = it.density * 3f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(it.density * 14f, it.density * 8f)))); Unit }
            19 -> { val it = p1 as PlayerView; it.player = null; Unit }
            // toInt truncates, so Triple(1.9, 2, 3L) gives "1,2,3".
            20 -> { val (first, second, third) = p1 as Triple<*, *, *>; "${(first as Number).toInt()},${(second as Number).toInt()},${(third as Number).toInt()}" }
            // Eight spokes 45° apart reach 1.6r from the centre; with width 100, r is 30, spokes
            // end 48 out and are 8.4 wide, and a highlight of radius 8.4 sits 10.5 up and left of
            // centre.
            21 -> { val it = p1 as DrawScope; val c = it.center; val r = it.size.width * 0.3f; repeat(8) { i -> val a = (i * PI.toFloat() / 4f).toDouble(); it.drawLine(MinesColors.mine, c, Offset(cos(a).toFloat() * r * 1.6f + c.x, sin(a).toFloat() * r * 1.6f + c.y), r * 0.28f, StrokeCap.Round) }; it.drawCircle(MinesColors.mine, r, c); it.drawCircle(Color.White.copy(alpha = 0.7f), r * 0.28f, Offset(c.x - r * 0.35f, c.y - r * 0.35f)); Unit }
            22 -> { val it = p1 as String; RemoteConfigException(it, 2) }
            23 -> { sportTime(p1 as Long) }
            24 -> { sportTime(p1 as Long) }
            // Before API 29, a codec counts as hardware unless its name starts with a platform
            // software prefix.
            25 -> { val it = p1 as MediaCodecInfo; if (Build.VERSION.SDK_INT >= 29) it.isHardwareAccelerated else !it.name.startsWith("OMX.google.") && !it.name.startsWith("c2.android.") }
            26 -> { p1 as Throwable; Unit }
            27 -> { p1 as Boolean; OD_TABS; Unit }
            28 -> { val it = p1 as OdItem; Pair(it.mediaType, it.tmdbId) }
            else -> { val it = p1 as OdItem; it.title }
        }
    }
}
