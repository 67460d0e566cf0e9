/*
 * One function class whose classId selects one of five unrelated callbacks. target holds the
 * captured object, flag is a switch, and arg is the receiver the caller passes in. Case 0 parses
 * QuickWifi's shell batch, case 1 draws GlowMazeGame's dash bar, cases 2 and 3 set graphics-layer
 * transforms, and any other id sets semantics text.
 */
package au.melnerix.tv

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

// Each classId is a separate callback sharing this class.
class QuickWifiLambda0(val target: Any?, val flag: Boolean, val classId: Int) : (Any?) -> Any? {
    constructor(flag: Boolean, target: Any?, classId: Int) : this(target, flag, classId)

    override fun invoke(arg: Any?): Any? {
        val quick = flag
        val unit = Unit
        val captured = target
        when (classId) {
            0 -> {
                val wifi = captured as QuickWifi
                @Suppress("UNCHECKED_CAST")
                val out = arg as List<String>?
                if (out == null) {
                    wifi.loading = false; wifi.shell = false
                    wifi.note = if (Build.VERSION.SDK_INT >= 31 && WirelessSetup.wirelessOn(wifi.activity))
                        "This TV hasn't been paired with MELNERIX, so Wi-Fi can't be switched from here. Pair it once: Settings, Make MELNERIX the home screen."
                    else if (SelfAdb.debuggingOn(wifi.activity))
                        "This TV hasn't been paired with MELNERIX, so Wi-Fi can't be switched from here. Pair it once: Settings, Make MELNERIX the home screen."
                    else "To switch Wi-Fi and see networks here, pair this TV with MELNERIX once (Settings, Make MELNERIX the home screen) and leave Wireless debugging on."
                    wifi.focus = 0
                } else {
                    wifi.shell = true
                    wifi.enabled = when {
                        // (?m) lets ^ match at any line start. If neither line is found, enabled
                        // stays null, which rows treats as on.
                        Regex("(?m)^Wifi is enabled").containsMatchIn(out[0]) -> true
                        Regex("(?m)^Wifi is disabled").containsMatchIn(out[0]) -> false
                        else -> null
                    }
                    // Optional quotes are dropped: Wifi is connected to "Home" gives Home. A blank
                    // name or <unknown ssid> leaves connected null.
                    wifi.connected = Regex("""(?m)^Wifi is connected to "?(.*?)"?\s*$""")
                        .find(out[0])?.groupValues?.get(1)?.takeIf { it.isNotBlank() && it != "<unknown ssid>" }
                    // Only lines starting with a numeric id are kept. A rest longer than 32
                    // characters is cut at 32; otherwise its last whitespace-separated token is
                    // removed, so 3  Office  X gives id 3 and name Office.
                    wifi.saved = out[1].lines().mapNotNull { line ->
                        val m = Regex("""^(\d+)\s+(.*)$""").find(line.trimEnd()) ?: return@mapNotNull null
                        val rest = m.groupValues[2]
                        val name = if (rest.length > 32) rest.substring(0, 32)
                        else rest.replace(Regex("""\s+\S+$"""), "")
                        val n = name.trim().removeSurrounding("\"")
                        val entry = WifiSaved(m.groupValues[1].toInt(), n)
                        if (n.isNotEmpty()) entry else null
                    }
                    // Scan results: BSSID, frequency, RSSI, one more column, then the SSID and its flags
                    val row = Regex("""^\s*(?:[0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}\s+\d+\s+(-?\d+)\S*\s+\S+\s{4}(.*)$""")
                    wifi.nets = out[2].lines().mapNotNull { line ->
                        val m = row.find(line) ?: return@mapNotNull null
                        // The SSID ends where the flags' "  [" starts, or at column 32 when padding follows it.
                        val tail = m.groupValues[2]
                        val cut = tail.indexOf("  [").let { if (it < 0) tail.length else it }
                        // Example: the tail Cafe  [WPA2-PSK] gives cut 4 and name Cafe. It counts
                        // as secured because the text after the cut contains WPA.
                        val s = if (tail.length > 34 && tail.startsWith("  ", 32)) 32 else cut
                        val name = tail.substring(0, s).trim()
                        if (name.isEmpty()) return@mapNotNull null
                        WifiNetwork(
                            rssi = m.groupValues[1].toIntOrNull() ?: return@mapNotNull null,
                            secured = tail.substring(s).contains(Regex("WPA|WEP|SAE|PSK|EAP")), ssid = name)
                    }.groupBy { it.ssid }.map { (_, v) -> v.maxBy { it.rssi } }
                        .sortedBy { -it.rssi }
                    wifi.focus = wifi.focus.coerceIn(0, (wifi.rows().size - 1).coerceAtLeast(0))
                    // On a rescan with Wi-Fi not known to be off, loading stays true.
                    // refresh(rescan = true) runs again after 3.5 s if generation is unchanged and
                    // the panel is open, and it comes back through this same case.
                    if (quick && wifi.enabled != false) {
                        val g2 = wifi.generation
                        wifi.activity.lifecycleScope.launch { delay(3500)
                            if (g2 == wifi.generation && wifi.open) { wifi.note = null; wifi.refresh(rescan = true) } }
                    } else wifi.loading = false
                }
            }
            1 -> {
                val game = captured as GlowMazeGame
                val m = arg as DrawScope
                // This is the fraction of the bar to fill: dashLeft / 50 while dashing, otherwise
                // the cooldown's progress. For example, dashCooldown 150 gives 1 - 0.5 = 0.5.
                val charge = if (game.dashLeft > 0) game.dashLeft / 50f else 1f - game.dashCooldown / 300f
                val barHeight = 16f
                val top = m.size.height / 2 - barHeight / 2
                // The full-width track is drawn first so the fill sits on top. Both are 16 px
                // tall, vertically centred and fully rounded.
                m.drawRoundRect(GlowColors.button, Offset(0f, top),
                    Size(m.size.width, barHeight), CornerRadius(barHeight / 2, barHeight / 2))
                m.drawRoundRect(if (quick || game.dashLeft > 0) GlowColors.accent else GlowColors.dim,
                    Offset(0f, top),
                    Size(m.size.width * charge, barHeight), CornerRadius(barHeight / 2, barHeight / 2))
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val scale = captured as State<Float>
                val m = arg as GraphicsLayerScope; m.scaleX = scale.value; m.scaleY = scale.value
                // Scaling about the bottom centre keeps the base fixed. With flag set, the layer
                // also rises by 4% of HERO_TILE_H.
                m.transformOrigin = TransformOrigin(0.5f, 1f)
                val lift = if (quick) 1f else 0f
                m.translationY = -with(m) { HERO_TILE_H.toPx() * 0.04f } * lift
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val t = captured as Animatable<Float, AnimationVector1D>
                val m = arg as GraphicsLayerScope
                val p = t.value
                // At p of 0 or below, alpha is 0 but scale is still set. With flag, alpha stays 1
                // until p 0.8, then falls linearly to 0 at 1 (p 0.9 gives 0.5). Without flag,
                // alpha peaks at p 0.5 (p 0.25 gives 0.5).
                if (p <= 0f) m.alpha = 0f
                else {
                    val a = if (quick) {
                        if (p > 0.8f) ((1f - p) / 0.2f).coerceIn(0f, 1f) else 1f
                    } else (1f - abs(p - 0.5f) * 2f).coerceIn(0f, 1f)
                    m.alpha = a
                }
                // Scale follows sin(pπ): it goes from 1 to 1.25 and back with flag, otherwise from
                // 0.6 to 1.2 and back; p 0.5 gives the peak.
                val s = if (quick) 1f + sin(p * PI.toFloat()) * 0.25f
                else 0.6f + sin(p * PI.toFloat()) * 0.6f
                m.scaleX = s; m.scaleY = s
            }
            else -> {
                val text = captured as String
                val node = arg as SemanticsPropertyReceiver
                if (quick) node.text = AnnotatedString(text)
            }
        }
        return unit
    }
}
