/*
 * Implements one callable whose kind, fixed at construction, picks one of several behaviours that
 * all act on the shared MainActivity: starting an intent, handling remote keys for the quick panel
 * and its Wi-Fi list, handling keys in the setup wizard, opening a site in a player, launching an
 * installed app, opening a YouTube video, building a quick-panel tile's subtitle, publishing
 * download progress, and opening a URL in the web player. Each branch casts the input to the type
 * it expects, so a mismatched input throws a ClassCastException. The key branches return true, the
 * label branch returns a string or null, and the rest return Unit. Kinds 1 and 6 share
 * activity.quickTick: a volume press in kind 1 bumps it, and kind 6 reads it.
 */
package au.melnerix.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.ui.input.key.Key
import androidx.lifecycle.lifecycleScope
import au.melnerix.tv.tv2.Tv2
import au.melnerix.tv.tv2.Tv2Skin
import kotlinx.coroutines.launch

/**
 * Kind values 0 to 7 each select a branch. Any other value falls through to the final branch,
 * which opens a URL in the web player.
 */
class NotificationTrayLambda(private val activity: MainActivity, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        return when (kind) {
            0 -> {
                // The input must be an Intent, and it is started as given.
                activity.startActivity(input as Intent)
                Unit
            }
            1 -> {
                val key = input as Key
                // The tile count goes to every onQuickKeyMove call, along with a horizontal step
                // and a vertical step.
                val total = QuickPanel.TILES.size
                when {
                    // With the Wi-Fi list open, keys go to it instead of the tiles.
                    activity.quickWifi.open -> when {
                        key == Key.Back || key == Key.Escape || key == Key.DirectionLeft -> {
                            val quickWifi = activity.quickWifi
                            quickWifi.open = false
                            quickWifi.generation++
                        }
                        key == Key.DirectionUp -> activity.quickWifi.move(-1)
                        key == Key.DirectionDown -> activity.quickWifi.move(1)
                        key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter -> {
                            val quickWifi = activity.quickWifi
                            // getOrNull skips the press when the focus index is past the current
                            // rows, for example after the list has shrunk.
                            val row = quickWifi.rows().getOrNull(quickWifi.focus)
                            if (row != null) {
                                val id = row.id
                                when {
                                    id == "settings" -> quickWifi.openNetworkSettings()
                                    // Turning Wi-Fi on happens on one press. Turning it off takes
                                    // two presses: with Wi-Fi on, the first OK sets confirm to
                                    // "toggle", and the second finds confirm equal to "toggle",
                                    // clears it and runs the disable command. Only an enabled
                                    // value of exactly false takes the one-press path.
                                    id == "toggle" -> when {
                                        quickWifi.enabled == false -> quickWifi.act(
                                            3500L,
                                            "cmd wifi set-wifi-enabled enabled",
                                            "Turning Wi-Fi on…",
                                        )
                                        quickWifi.confirm != "toggle" -> {
                                            quickWifi.confirm = "toggle"
                                        }
                                        else -> {
                                            quickWifi.confirm = null
                                            quickWifi.act(
                                                2000L,
                                                "cmd wifi set-wifi-enabled disabled",
                                                "Turning Wi-Fi off…",
                                            )
                                        }
                                    }
                                    // A row id such as "net:Home" becomes the SSID "Home". If no
                                    // scanned network has that SSID, the press does nothing.
                                    id.startsWith("net:") -> {
                                        val ssid = id.removePrefix("net:")
                                        val network = quickWifi.nets.firstOrNull { it.ssid == ssid }
                                        if (network != null) {
                                            val saved = quickWifi.saved.firstOrNull { it.ssid == ssid }
                                            when {
                                                // The order of these cases matters. The connected
                                                // network only gets a note. A saved network needs
                                                // two presses to forget, using confirm keyed by the
                                                // row id. A secured network that isn't saved asks
                                                // for a password. An open network joins at once with
                                                // a null password.
                                                ssid == quickWifi.connected -> {
                                                    quickWifi.note = "Already on $ssid."
                                                }
                                                saved != null && quickWifi.confirm != id -> {
                                                    quickWifi.confirm = id
                                                }
                                                saved != null -> {
                                                    quickWifi.confirm = null
                                                    quickWifi.act(
                                                        1500L,
                                                        "cmd wifi forget-network ${saved.id}",
                                                        "Forgetting $ssid…",
                                                    )
                                                }
                                                network.secured -> {
                                                    // Ask for the password in a plain dialog.
                                                    val dialogContext = quickWifi.activity
                                                    val password = EditText(dialogContext)
                                                    password.hint = "Password"
                                                    password.inputType =
                                                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                                    password.setSingleLine(true)
                                                    // Converts 24 dp to pixels. At a density of 2.0 this
                                                    // gives 48 px on the sides and 24 px on top.
                                                    val pad = (24 * dialogContext.resources.displayMetrics.density).toInt()
                                                    val layout = FrameLayout(dialogContext)
                                                    layout.setPadding(pad, pad / 2, pad, 0)
                                                    layout.addView(password)
                                                    AlertDialog.Builder(dialogContext)
                                                        .setTitle("Join $ssid")
                                                        .setView(layout)
                                                        .setPositiveButton("Join", QuickWifiLambda1(password, quickWifi, ssid, 0))
                                                        .setNegativeButton("Cancel", null)
                                                        .show()
                                                    // This runs after show(), so the field takes focus
                                                    // inside the dialog that is now showing.
                                                    password.requestFocus()
                                                }
                                                else -> quickWifi.act(6000L, connect(ssid, null), "Joining $ssid…")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Outside the Wi-Fi list, Back and Escape hide the quick panel itself.
                    key == Key.Back || key == Key.Escape -> {
                        activity.showQuick.value = false
                    }
                    key == Key.DirectionLeft -> activity.onQuickKeyMove(total, -1, 0)
                    key == Key.DirectionRight -> activity.onQuickKeyMove(total, 1, 0)
                    key == Key.DirectionUp -> activity.onQuickKeyMove(total, 0, -1)
                    key == Key.DirectionDown -> activity.onQuickKeyMove(total, 0, 1)
                    key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter -> {
                        // quickFocus indexes TILES directly, and a focus index out of range makes
                        // OK do nothing.
                        val tile = QuickPanel.TILES.getOrNull(activity.quickFocus.value)
                        if (tile != null) {
                            val id = tile.id
                            // The panel is hidden before the tile's action runs, but only for
                            // tiles whose stays flag is false.
                            if (!tile.stays) activity.showQuick.value = false
                            when (id) {
                                // Volume presses move the music stream with the system overlay shown.
                                "volume-up", "volume-down" -> {
                                    (activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { audio ->
                                        runCatching {
                                            // Raises or lowers the music stream by one step and
                                            // shows the system volume overlay. A missing
                                            // AudioManager or a thrown exception is skipped
                                            // silently.
                                            audio.adjustSuggestedStreamVolume(
                                                if (id == "volume-up") AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                                                AudioManager.STREAM_MUSIC,
                                                AudioManager.FLAG_SHOW_UI,
                                            )
                                        }
                                    }
                                    // Increments the counter that kind 6 reads.
                                    activity.quickTick.value = activity.quickTick.value + 1
                                }
                                "all" -> OdFocus.openSystemSettings(activity)
                                "wifi" -> {
                                    val quickWifi = activity.quickWifi
                                    // Clearing confirm means a half-finished forget or turn-off
                                    // from an earlier visit needs two presses again. focus 0
                                    // starts on the first row.
                                    quickWifi.open = true
                                    quickWifi.focus = 0
                                    quickWifi.confirm = null
                                    quickWifi.note = null
                                    quickWifi.refresh(true)
                                }
                                "melnerix" -> activity.openMelnerixSettings()
                                // Cycles to the next skin.
                                "theme" -> {
                                    // Cycles MODERN, RETRO, ORBITAL, WEED, NETFLIX, then back to
                                    // MODERN. This when is an exhaustive expression over the enum,
                                    // so a new skin won't compile until it gets a case here.
                                    val next = when (Tv2.skin) {
                                        Tv2Skin.MODERN -> Tv2Skin.RETRO
                                        Tv2Skin.RETRO -> Tv2Skin.ORBITAL
                                        Tv2Skin.ORBITAL -> Tv2Skin.WEED
                                        Tv2Skin.WEED -> Tv2Skin.NETFLIX
                                        Tv2Skin.NETFLIX -> Tv2Skin.MODERN
                                    }
                                    Tv2.setSkin(activity, next)
                                }
                                else -> activity.openTvPage(QuickPanel.pages(id))
                            }
                        }
                    }
                }
                // Every key returns true, matched or not, so the quick panel consumes all keys
                // while it handles them.
                true
            }
            2 -> {
                val key = input as Key
                when {
                    // Back closes the wizard and clears the step, so it reopens without an old
                    // step.
                    key == Key.Back || key == Key.Escape -> {
                        activity.showWizard.value = false
                        activity.wizardStep.value = null
                    }
                    key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter -> {
                        // Targets starting with "melnerix:" or "settings:" are actions inside the
                        // app. Any other value is treated as a package name and opened on its
                        // app-details settings page.
                        val pkg = activity.wizardStep.value?.targetPackage
                        if (pkg != null) {
                            when (pkg) {
                                "melnerix:selfadb" -> {
                                    // OK is ignored while an earlier setup job is still active.
                                    // The != true check also lets a null job through.
                                    if (activity.selfAdbJob?.isActive != true) {
                                        activity.switchHomeBySelfAdb("Seeing whether this TV already knows MELNERIX…")
                                        // The request time is kept in memory and also written to
                                        // the "wireless_setup" preferences under "wanted_at".
                                        // lastTried is reset so the new attempt starts fresh.
                                        WirelessSetup.wantedAt = System.currentTimeMillis()
                                        WirelessSetup.lastTried = null
                                        activity.getSharedPreferences("wireless_setup", Context.MODE_PRIVATE).edit()
                                            .putLong("wanted_at", WirelessSetup.wantedAt).apply()
                                        // Start the pairing service; a failure is only logged.
                                        val pairing = Intent(activity, PhonePairingService::class.java)
                                        runCatching {
                                            // startForegroundService exists only from API 26, so
                                            // older devices use startService.
                                            if (Build.VERSION.SDK_INT >= 26) {
                                                activity.startForegroundService(pairing)
                                            } else {
                                                activity.startService(pairing)
                                            }
                                        }.exceptionOrNull()?.let { e ->
                                            Log.w("PhonePairing", "page not started: $e")
                                        }
                                        // The job is stored so the guard above can see it. Because
                                        // it runs on lifecycleScope, it is cancelled when the
                                        // activity is destroyed.
                                        activity.selfAdbJob = activity.lifecycleScope.launch {
                                            activity.runSelfAdbSetup()
                                        }
                                    }
                                }
                                "melnerix:busy" -> Unit
                                "settings:accessibility" -> activity.openSettingsPage("android.settings.ACCESSIBILITY_SETTINGS")
                                "settings:about" -> activity.openSettingsPage("android.settings.DEVICE_INFO_SETTINGS")
                                "settings:developer" ->
                                    activity.openSettingsPage("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
                                else -> {
                                    // A failure here, for example a package with no details page,
                                    // is swallowed.
                                    runCatching {
                                        activity.startActivity(
                                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                                .setData(Uri.parse("package:$pkg"))
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                        )
                                    }
                                }
                            }
                        } else {
                            // A step with no target package treats OK the same as Back.
                            activity.showWizard.value = false
                            activity.wizardStep.value = null
                        }
                    }
                }
                true
            }
            3 -> {
                // Only the URL path is checked, so a query string or fragment does not affect the
                // match. The path is lowercased before the suffix test. A null path or a parse
                // error gives "", which no non-empty extension matches, so the site goes to the
                // web player.
                val site = input as Site
                val path = try {
                    Uri.parse(site.url).path?.lowercase() ?: ""
                } catch (e: Exception) {
                    ""
                }
                val cls =
                    if (VIDEO_FILE_EXTENSIONS.any { path.endsWith(it) }) {
                        PlaybackActivity::class.java
                    } else {
                        WebPlayerActivity::class.java
                    }
                // Both player activities receive the same two extras, "extra_title" and
                // "extra_url".
                activity.startActivity(
                    Intent(activity, cls)
                        .putExtra("extra_title", site.name)
                        .putExtra("extra_url", site.url),
                )
                Unit
            }
            4 -> {
                // Opens the package's launcher activity, the TV launcher first.
                val pkg = input as String
                val pm = activity.packageManager
                // The leanback launch intent is tried first, with the regular launcher intent as
                // the fallback.
                val intent = pm.getLeanbackLaunchIntentForPackage(pkg)
                    ?: pm.getLaunchIntentForPackage(pkg)
                // Because of the short-circuit, the start only runs with a non-null intent. A
                // thrown exception counts as not opened and shows the toast.
                val opened = intent != null && runCatching {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }.isSuccess
                if (!opened) {
                    Toast.makeText(activity, "That app couldn't be opened.", Toast.LENGTH_SHORT).show()
                }
                Unit
            }
            5 -> {
                // Aim the deep link at the TizenTube client when it is installed.
                val videoId = input as String
                // The video id goes into the query unescaped.
                val uri = Uri.parse("https://www.youtube.com/watch?v=$videoId")
                val tizenTube = Intent(Intent.ACTION_VIEW, uri)
                    .setPackage("io.gh.sampledev.tizentube.cobalt")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // getPackageInfo throws NameNotFoundException when the package is absent, and that
                // exception becomes false here.
                val installed = try {
                    activity.packageManager.getPackageInfo("io.gh.sampledev.tizentube.cobalt", 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) { false }
                val opened =
                    installed &&
                        runCatching { activity.startActivity(tizenTube) }.isSuccess
                // Otherwise any app that takes the link, and failing that the built-in page.
                if (!opened) {
                    // Without a target package, the system picks any handler for the link. If none
                    // starts, openYouTube is the last resort.
                    val fallback = runCatching {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, uri)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }.isSuccess
                    if (!fallback) activity.openYouTube()
                }
                Unit
            }
            6 -> {
                // Returns the tile's subtitle text, or null when the tile has none or reading it
                // failed.
                val tile = input as String
                // Reading the tick makes the label refresh after a volume press.
                activity.quickTick.value
                when (tile) {
                    "volume-up", "volume-down" -> runCatching {
                        val audio =
                            activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val max =
                            audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                        val cur = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                        // A fixed-volume output has no level of its own to show.
                        if (audio.isVolumeFixed) "Sent to your TV or soundbar" else "Now ${cur * 100 / max}%"
                    }.getOrNull()
                    "wifi" -> runCatching {
                        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        // No active network, or no capabilities for it, reads as "Not connected".
                        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                        when {
                            caps == null -> "Not connected"
                            // Ethernet is checked before Wi-Fi, so a network that reports both
                            // transports shows as cable.
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Connected by cable"
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Connected by Wi-Fi"
                            else -> "Connected"
                        }
                    }.getOrNull()
                    "theme" -> "${Tv2.skinLabel(Tv2.skin)}  ·  OK for the next"
                    else -> null
                }
            }
            7 -> {
                // The input may be null, which clears the stored progress.
                activity.youTubeDownload.value = input as DownloadProgress?
                Unit
            }
            else -> {
                // Any other kind lands here. runOnUiThread lets callers on background threads open
                // the player, with "Page" as its title.
                val url = input as String
                activity.runOnUiThread { activity.openWebPlayer(activity, url, "Page", null) }
                Unit
            }
        }
    }
}
