package au.melnerix.tv

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodecList
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.SnapSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlin.enums.EnumEntries

/** The next step of the home-screen wizard for [mode]. */
fun currentStep(c: Context, mode: WizardMode): WizardStep {
    val launcherOff = isDisabled(c, "com.google.android.apps.tv.launcherx")
    val setupOff = isDisabled(c, "com.google.android.tungsten.setupwraith")
    // Reading with these flags still finds the launcher when it is disabled.
    val launcherOnDevice = runCatching {
        c.packageManager.getApplicationInfo(
            "com.google.android.apps.tv.launcherx",
            PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_DISABLED_COMPONENTS
        )
    }.isSuccess
    // The pairing steps are reached only in MAKE_HOME mode, with the launcher installed and not
    // both packages already disabled. Every other case runs the disable or enable walk-through.
    if (!launcherOnDevice || mode != WizardMode.MAKE_HOME || (launcherOff && setupOff)) {
        return when (mode) {
            WizardMode.MAKE_HOME -> when {
                !launcherOff -> WizardStep("Turn off the Google TV home screen",
                    "Press OK. On the screen that opens, choose Disable, then press Back to come straight back here. Nothing breaks — you can undo all of this later.",
                    "Open Google TV Home", "com.google.android.apps.tv.launcherx", 1, false, null)
                !setupOff -> WizardStep("One more to go",
                    "Press OK and choose Disable again, then press Back. This second one matters: without it the TV shows a black screen instead of MELNERIX.",
                    "Open Setup Wizard", "com.google.android.tungsten.setupwraith", 2, false, null)
                else -> WizardStep("All done",
                    "Press the HOME button on your remote and MELNERIX will be your home screen. To undo it, come back to this menu any time.",
                    null, null, 2, true, null)
            }
            WizardMode.BACK_TO_GOOGLE -> when {
                launcherOff -> WizardStep("Turn the Google TV home screen back on",
                    "Press OK. On the screen that opens, choose Enable, then press Back to come straight back here.",
                    "Open Google TV Home", "com.google.android.apps.tv.launcherx", 1, false, null)
                setupOff -> WizardStep("One more to go",
                    "Press OK and choose Enable again, then press Back. This puts back the second thing that was switched off.",
                    "Open Setup Wizard", "com.google.android.tungsten.setupwraith", 2, false, null)
                else -> WizardStep("All done",
                    "Press the HOME button on your remote and the Google TV home screen is back.",
                    null, null, 2, true, null)
            }
        }
    }
    val devOn = runCatching {
        Settings.Global.getInt(c.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
    }.getOrDefault(false)
    // Developer options come first, unless debugging or wireless debugging shows they are already
    // usable.
    if (!devOn && !SelfAdb.debuggingOn(c) && !WirelessSetup.wirelessOn(c)) {
        return WizardStep("Unlock developer options",
            "Press OK to open About. Go down to Android TV OS build and press OK on it seven times, until it says you are a developer. Then press Back to come straight back here.",
            "Open About", "settings:about", 1, false, null)
    }
    // The address to type on another device: the first site-local IPv4 address of an
    // interface that is up. Null while the TV is off Wi-Fi.
    val localIp = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress
    }.getOrNull()
    val webAddress = if (localIp != null) "http://$localIp:8717" else null
    val lead = if (webAddress != null) {
        "First, on a phone on the same Wi-Fi, open $webAddress (or scan the code).\n\n"
    } else {
        "Connect this TV to your Wi-Fi first: the next part needs a phone on the same network.\n\n"
    }
    return WizardStep("Pair this TV with MELNERIX",
        lead + "Then press OK here. In Developer options turn on Wireless debugging, " +
            "open it, and choose Pair device with pairing code. Leave the code on the TV and " +
            "type its six digits into your phone. MELNERIX does the rest in about half a minute.\n\n" +
            "Paired before? Then turning Wireless debugging on is all it needs.",
        "Open Developer options", "melnerix:selfadb", 2, false, webAddress)
}

/** Steps one entry forward or back from [current], wrapping round at either end. */
fun <T : Enum<T>> cycle(all: EnumEntries<T>, current: T, dir: Int): T =
    all[(all.indexOf(current) + (if (dir < 0) -1 else 1)).mod(all.size)]

/** Whether the install helper is among the enabled accessibility services. */
fun enabled(c: Context): Boolean =
    runCatching {
        val services = Settings.Secure.getString(c.contentResolver, "enabled_accessibility_services") ?: ""
        val name = ComponentName(c, InstallHelperService::class.java)
        // The setting is a colon-separated list of flattened component names. Comparing parsed
        // names matches both short and full class forms. An unset setting gives one empty entry,
        // which never matches.
        services.split(':').any { ComponentName.unflattenFromString(it) == name }
    }.getOrDefault(false)

/** The stored feature switches, each defaulting to on; null when none are stored or they do not parse. */
fun features(context: Context): Map<String, Boolean>? {
    val json = context.getSharedPreferences("melnerix_account", Context.MODE_PRIVATE)
        .getString("features_json", null) ?: return null
    return runCatching {
        val obj = JSONObject(json)
        // Keys missing from the stored JSON stay on, and stored keys outside MelnerixFeatures.ALL are
        // ignored.
        MelnerixFeatures.ALL.associateWith { obj.optBoolean(it, true) }
    }.getOrNull()
}

/** Waits a second, then for the next frame. */
suspend fun gameSecond() {
    delay(1000L)
    // Suspends until the next frame after the delay, so the following work lines up with drawing.
    withFrameNanos { }
}

/**
 * A league with no loaded events yields an empty list.
 */
val IptvModel.sportEvents
    get() = spEvents[sportLeague.id] ?: emptyList()

val IptvModel.sportLeague: SportLeague
    get() = SPORT_LEAGUES[spLeague.coerceIn(0, SPORT_LEAGUES.lastIndex)]

/** A diamond round the centre, reaching [scale] of the way to the nearer edge. */
fun DrawScope.greenDragonDiamond(scale: Float): Path {
    val path = Path()
    // r is half the shorter side times scale. A 200 by 100 area with scale 0.8 gives r = 40.
    val r = size.minDimension / 2 * scale
    path.moveTo(center.x, center.y - r)
    path.lineTo(center.x + r, center.y)
    path.lineTo(center.x, center.y + r)
    path.lineTo(center.x - r, center.y)
    path.close()
    return path
}

/** Applies an on-screen keyboard key to the search query. */
fun iptvApplyKey(query: String, key: String, max: Int = 40): String = when (key) {
    "DELETE" -> query.dropLast(1)
    "SPACE" -> if (query.isEmpty() || query.endsWith(" ")) query else (query + " ").take(max)
    "CLEAR" -> ""
    else -> (query + key).take(max)
}

/** How many H.264 streams may decode at once: at most four, two on low-RAM devices. */
fun iptvDeviceCap(context: Context): Int {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val lowRam = am != null && am.isLowRamDevice
    val instances = runCatching {
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            .filter { info -> !info.isEncoder && info.supportedTypes.any { it.equals("video/avc", ignoreCase = true) } }
            .filter { info ->
                // Hardware decoders only: asked directly from Android 10, guessed by name before.
                if (Build.VERSION.SDK_INT >= 29) {
                    info.isHardwareAccelerated
                } else {
                    // These prefixes name the platform's software codecs.
                    !(info.name.startsWith("OMX.google.") || info.name.startsWith("c2.android."))
                }
            }
            .map { it.getCapabilitiesForType("video/avc").maxSupportedInstances }
    }.getOrDefault(emptyList())
    // Takes the largest instance count any hardware decoder reports, ignoring zero, capped at 4.
    // Reports of 16 and 3 give 4. With no usable report the answer is 4, and 2 when lowRam.
    val cap = minOf(4, instances.filter { it >= 1 }.maxOrNull() ?: 4)
    return if (lowRam) minOf(cap, 2) else cap
}

@Composable
fun Modifier.iptvFocus(
    focused: Boolean,
    shape: RoundedCornerShape = RoundedCornerShape(IptvRadius.row),
    fill: Color = Color.Transparent,
): Modifier {
    // Both colours share one spec, so fill and ring change together, instantly when motion is
    // reduced.
    val spec: DurationBasedAnimationSpec<Color> = if (iptvReducedMotion()) SnapSpec() else tween(80)
    val fillColor by animateColorAsState(if (focused) IptvColors.focusSurface else fill, spec, label = "iptvFill")
    val ringColor by animateColorAsState(if (focused) IptvColors.focus else Color.Transparent, spec, label = "iptvRing")
    // The border is applied after the background so the ring draws over the fill.
    return background(fillColor, shape).border(3.dp, ringColor, shape)
}

/** The key in [row] below or above column [col] of a six-wide row. */
fun iptvKbKey(col: Int, row: List<String>): Int =
    (col / (6 / row.size)).coerceIn(0, row.lastIndex)

fun iptvKbRows(voice: Boolean): List<List<String>> {
    val top = if (voice) listOf(listOf("VOICE")) else emptyList()
    val keys = List(36) { "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"[it].toString() }
    // The layout is an optional VOICE row, six rows of six letters and digits, then the action
    // row.
    return top + keys.chunked(6) + listOf(listOf("SPACE", "DELETE", "CLEAR"))
}

/**
 * Unix time in whole seconds.
 */
fun iptvNow(): Long = System.currentTimeMillis() / 1000

@Composable
fun iptvReducedMotion(): Boolean {
    val c = LocalContext.current
    // Read once per context rather than on every recomposition.
    return remember(c) {
        runCatching {
            // A scale of 0 means the user turned animations off. An unset value reads as 1.
            Settings.Global.getFloat(c.contentResolver, "animator_duration_scale", 1f) == 0f
        }.getOrDefault(false)
    }
}

fun isDefaultHome(c: Context): Boolean {
    val res = runCatching {
        c.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY)
    }.getOrNull()
    // True only when HOME resolves to this package. A failed lookup gives false.
    return res?.activityInfo?.packageName == c.packageName
}

fun isDisabled(c: Context, pkg: String): Boolean =
    runCatching {
        // A package that is missing or cannot be read counts as not disabled.
        !c.packageManager.getApplicationInfo(
            pkg,
            PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_DISABLED_COMPONENTS
        ).enabled
    }.getOrDefault(false)

/**
 * Auto-repeat events from a held key have a repeat count above zero.
 */
fun KeyEvent.isRepeat(): Boolean = nativeKeyEvent.repeatCount > 0
