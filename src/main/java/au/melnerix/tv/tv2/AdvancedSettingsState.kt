/*
 * Holds the state behind the Advanced Settings screen and builds its section list. allSections
 * rebuilds every section and row on each call from the player settings, home prefs, shared
 * preferences and tile snapshots, and both drawing and onKeyEvent index into that list with
 * sectionIndex and rowIndex. onKeyEvent sends each key to the innermost open layer, checked in
 * this order: colour wheel, option picker, search keyboard and results, a section's rows, then the
 * section list. Each row carries its own callbacks, which write through Tv2, updateHome, shared
 * preferences or onPlayerSettingsChanged; settings stored outside this object bump version so
 * snapshot readers rebuild. open must run before keys are handled, and close saves the spot that
 * the next open restores and undoes any preview the picker or wheel left behind.
 */
package au.melnerix.tv.tv2

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import au.melnerix.tv.AppCrashReports
import au.melnerix.tv.AppTileStyle
import au.melnerix.tv.DisplayFit
import au.melnerix.tv.GreetingStyle
import au.melnerix.tv.GridPos
import au.melnerix.tv.HeaderStyle
import au.melnerix.tv.HomeLayout
import au.melnerix.tv.HomePrefs
import au.melnerix.tv.HomeStyle
import au.melnerix.tv.summary
import au.melnerix.tv.OdFocus
import au.melnerix.tv.OdFocus.isRepeat
import au.melnerix.tv.last
import au.melnerix.tv.since
import au.melnerix.tv.PinnedApp
import au.melnerix.tv.PremiumKeyboard
import au.melnerix.tv.ServerAssets
import au.melnerix.tv.PreviewDiagnostics
import au.melnerix.tv.RemoteConfigRepository
import au.melnerix.tv.ShowcaseHeight
import au.melnerix.tv.TempUnit
import au.melnerix.tv.TileSize
import au.melnerix.tv.UpdateInstaller
import au.melnerix.tv.Weather
import au.melnerix.tv.WhatsNewData
import au.melnerix.tv.WidgetPlace
import au.melnerix.tv.load
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** All the state the Advanced Settings host holds onto, and the one place that
 *  turns it into the section list. Read-state is held in snapshot State so the
 *  host composable re-reads on change. */
class AdvancedSettingsState(
    val context: Context,
    val serverUrl: String,
    val username: String,
    val userId: String,
    val onPlayerSettingsChanged: (Tv2PlayerSettings) -> Unit = {},
    val onHomeChanged: () -> Unit = {},
    /** Rewatch the home screen tour. */
    val onShowTour: (() -> Unit)? = null,
    /** Only the Premium player sections, without the home screen, TV and
     *  diagnostics pages. */
    val premium: Boolean = false,
) {
    // Set by a Back or Escape key-down that reaches onKeyEvent. Only a key-up that finds it set
    // calls onBack, so a release whose press was handled elsewhere does nothing here.
    var backArmed = false
    // True while the user is in a section's rows after choosing a search hit. onBack and Left then
    // return to the search results instead of the section list.
    var cameFromSearch = false
    // Zero while the stop-managing row is unarmed. Its first activation stores the current time
    // here, and the next one resets it to zero and gives up device ownership.
    var releaseArmedAt = 0L

    /** How many of [allSections] belong to this page; the rest are copies of
     *  the main Settings sections, reachable from search. */
    var visibleSections = 0

    /** The look before the colour wheel opened, put back on cancel. */
    var wheelOriginal: Tv2Custom? = null

    // Only open and close change this. close returns at once when it is already false, so a second
    // close saves no spot and does not bump closedCount.
    var isOpen by mutableStateOf(false)
        private set
    // False means focus is on the section names or the search bar. True means focus is on row
    // rowIndex inside section sectionIndex.
    var inRows by mutableStateOf(false)
    // Index into the list allSections returns. Values at or above visibleSections point at the
    // copied main Settings sections, which only search reaches.
    var sectionIndex by mutableIntStateOf(0)
    // After each key handled by the picker or the rows, clampRow lowers this when it is past the
    // current section's last row.
    var rowIndex by mutableIntStateOf(0)

    /** The profile's player settings. */
    var player by mutableStateOf(Tv2PlayerStore.load(context, userId))
    // Home layout prefs for this server and username. Only updateHome and reload replace it, and
    // updateHome saves each new value before calling onHomeChanged.
    var home by mutableStateOf(HomeLayout.loadPrefs(context, serverUrl, username))
        private set

    /** Bumped whenever settings stored outside this object change, so the
     *  rows reading them rebuild. */
    var version by mutableIntStateOf(0)

    /** Apps installed on this TV; null while they are still being listed. */
    var installed by mutableStateOf<List<PinnedApp>?>(null)

    /** Lists the installed apps for the app rows each time the overlay opens. */
    suspend fun show(open: Boolean) {
        if (!open) return
        // The list is computed on the Default dispatcher; the assignment below runs back
        // on the caller's dispatcher.
        val apps = withContext(Dispatchers.Default) {
            ServerAssets.loadFocus(context)
        }
        installed = apps
    }
    // Non-null while the colour wheel is open. onKeyEvent then sends every key-down to the wheel
    // and returns before any other layer sees it.
    var wheel by mutableStateOf<Tv2WheelEdit?>(null)
    // Non-null while an option picker is open. It holds the section and row it belongs to, the
    // highlighted index, and the skin and look from when it opened, which restoreLook puts back.
    var picker by mutableStateOf<Tv2AdvPicker?>(null)
    // Focus is on the search bar above the section list. Up from the first section sets it, and
    // Right or OK from it opens the keyboard.
    var onSearchEntry by mutableStateOf(false)
    // The search keyboard and results are showing. Typed characters and keyboard presses edit
    // query.
    var searching by mutableStateOf(false)
    // Matched against every row by results. Each edit resets resultIndex to 0 so the highlight
    // starts on the best hit.
    var query by mutableStateOf("")
    // Highlight on the on-screen keyboard. It starts on row 1 because onKeyEvent never lets it
    // move up onto row 0.
    var keyPos by mutableStateOf(GridPos(1, 0))
    // Focus is in the result list rather than on the keyboard. Left returns it to the keyboard.
    var inResults by mutableStateOf(false)
    var resultIndex by mutableIntStateOf(0)
    // Goes up by one on each close that actually runs, so observers see a fresh value every time
    // the page shuts.
    var closedCount by mutableIntStateOf(0)
        private set

    // Taken on creation and by reload, so rebuilding the tile catalog in allSections reads these
    // copies instead of loading again each time.
    var sitesSnapshot = load(context)
    var accessSnapshot = RemoteConfigRepository.tileAccess(context)

    /** Section names paired with their rows — the single source of truth for
     *  both rendering and key handling. */
    fun allSections(): ArrayList<Tv2AdvSection> {
        // Set in exactly one of the two branches below: the full page, or the Premium-only page.
        val sections: List<Tv2AdvSection>
        if (!premium) {
            // Tile catalog from the snapshots plus the pinned apps and widgets. Each tile's access
            // is looked up by id in accessSnapshot.
            val tiles = HomeLayout.catalog(sitesSnapshot, { id -> accessSnapshot[id] ?: true }, home.pinnedApps, home.widgets)
            // Read once per build. Each row's callback copies from this value, and the next build
            // picks up whatever was saved.
            val custom = Tv2.custom
            // Finds the palette entry whose colour, masked to an unsigned 32-bit ARGB long, equals
            // the stored accent. An entry with a null colour matches a null accent. With no match
            // the result is -1, which means a colour from the wheel.
            val accentIndex = TV2_ACCENTS.indexOfFirst { (colour, _) ->
                colour?.let { it.toArgb().toLong() and 0xffffffffL } == custom.accentArgb
            }
            val backgrounds = Tv2Background.values()
            // A stored backgroundArgb means a colour chosen on the wheel. No preset is then
            // selected and the row shows Custom.
            val backgroundIndex = if (custom.backgroundArgb != null) -1 else backgrounds.indexOf(custom.background)
            // When no palette entry matches, the value reads Custom and the current accent is
            // passed as its colour. The wheel callback handles the extra option that comes after
            // the palette choices.
            val accentRow = Tv2AdvRow(
                "Accent colour",
                "Buttons, progress bars, the logo. Pick from the palette, or \"Your own\" for the colour wheel.",
                if (accentIndex < 0) "Custom" else null,
                null,
                Tv2.palette.accent,
                TV2_ACCENTS.map { it.second },
                accentIndex,
                { i ->
                    Tv2.setCustom(
                        context,
                        custom.copy(accentArgb = TV2_ACCENTS[i].first?.let { it.toArgb().toLong() and 0xffffffffL }),
                    )
                },
                TV2_ACCENTS.map { it.first },
                { openWheel(Tv2WheelTarget.ACCENT) },
                if (accentIndex < 0) Tv2.palette.accent else null,
                livePreview = true,
            )
            // Picking a preset clears backgroundArgb, so the preset replaces any earlier wheel
            // colour.
            val backgroundRow = Tv2AdvRow(
                "Background",
                "The colour behind everything. \"Your own\" opens the colour wheel (kept dark so text stays readable).",
                if (backgroundIndex < 0) "Custom" else null,
                null,
                Tv2.palette.bg,
                backgrounds.map { it.label },
                backgroundIndex,
                { i -> Tv2.setCustom(context, custom.copy(background = backgrounds[i], backgroundArgb = null)) },
                backgrounds.map { it.bg },
                { openWheel(Tv2WheelTarget.BACKGROUND) },
                if (backgroundIndex < 0) Tv2.palette.bg else null,
                livePreview = true,
            )
            val corners = Tv2Corners.values()
            // With livePreview set, the picker applies each highlighted choice straight away.
            // onBack and close undo it through restoreLook if the picker is cancelled.
            val lookRows = listOf(
                accentRow,
                backgroundRow,
                choiceRow(
                    "Corners", "Rounded, sharp, or however the layout draws them.", corners.map { it.label },
                    Tv2Corners.values().indexOf(custom.corners), null,
                ) { i -> Tv2.setCustom(context, custom.copy(corners = corners[i])) },
            )
            // Look & theme comes first. One section follows for each name in
            // TV2_ADVANCED_SECTIONS, each filled by playerRows.
            val playerSections = listOf(Tv2AdvSection("Look & theme", lookRows)) +
                TV2_ADVANCED_SECTIONS.map { Tv2AdvSection(it, playerRows(it)) }

            val extras = buildList<Tv2AdvRow> {
                val minutes = listOf(0, 1, 3, 5, 10)
                // A saved delay that is not in the list gives -1. The row then shows the first
                // entry, Never.
                val minuteIndex = minutes.indexOf(home.ambientMinutes)
                add(
                    choiceRow(
                        "When left alone",
                        "After this long with no buttons pressed, the home screen dims to a big clock and the weather. Any button brings it back. The TV's own screensaver can still come on later.",
                        minutes.map { if (it == 0) "Never" else "$it min" },
                        if (minuteIndex < 0) 0 else minuteIndex, null,
                    ) { i -> updateHome(home.copy(ambientMinutes = minutes[i]), false) },
                )
                add(
                    switchRow(
                        "Showcase posters",
                        "The Showcase across the top goes through one title at a time over its picture. On adds the line-up of posters under the words.",
                        home.showcasePosters, "Shown", "Hidden",
                    ) { on -> updateHome(home.copy(showcasePosters = on), false) },
                )
                add(
                    switchRow(
                        "Showcase: new to watch",
                        "Films from your list that have just come out at home.", home.showcaseNew,
                    ) { on -> updateHome(home.copy(showcaseNew = on), false) },
                )
                // The channels style has its own showcase options, so these two switches appear
                // only for the other styles.
                if (home.style != HomeStyle.CHANNELS) {
                    add(
                        switchRow("Showcase: My List", "What you've saved in Premium.", home.showcaseMyList) { on ->
                            updateHome(home.copy(showcaseMyList = on), false)
                        },
                    )
                    add(
                        switchRow("Showcase: coming soon", "What's on its way, with its date.", home.showcaseComing) { on ->
                            updateHome(home.copy(showcaseComing = on), false)
                        },
                    )
                }
                // Offered only when a tour callback was passed to the constructor.
                onShowTour?.let { tour ->
                    add(
                        Tv2AdvRow(
                            "Home screen tour",
                            "The quick walkthrough a new install gets. Watch it again to see how it looks.",
                            null,
                            {
                                // Closing first saves the spot and undoes any live preview before
                                // the tour takes over the screen.
                                close()
                                tour()
                            },
                        ),
                    )
                }
                // The app tile style only matters once at least one app is pinned, so the row is
                // left out until then.
                if (home.pinnedApps.isNotEmpty()) {
                    val styles = AppTileStyle.values()
                    add(
                        choiceRow(
                            "App tiles",
                            "How your apps' pictures sit in their tiles. Whole banner never cuts or stretches anything.",
                            styles.map { it.label }, styles.indexOf(home.appTiles), null,
                        ) { i -> updateHome(home.copy(appTiles = styles[i]), false) },
                    )
                }
            }
            val extrasSection = Tv2AdvSection("Home screen extras", extras)

            // One switch per catalog tile. Shown means the tile id is absent from home.hidden, and
            // toggling adds or removes only that id.
            val tileRows = tiles.map { info ->
                switchRow(
                    info.label, "Show or hide this tile on the home screen.",
                    !home.hidden.contains(info.id), "Shown", "Hidden",
                ) { shown ->
                    updateHome(home.copy(hidden = if (shown) home.hidden - info.id else home.hidden + info.id), false)
                }
            }
            val tilesSection = Tv2AdvSection("Home tiles", tileRows)

            // A local copy lets the when below smart-cast the snapshot State value.
            val apps = installed
            // While apps are still being listed (null), or when there are none, the section gets
            // one informational row. Otherwise each app becomes a pin switch.
            val appRows = when {
                apps == null -> listOf(Tv2AdvRow("Looking for apps\u2026", "Every app on this TV will be listed here."))
                apps.isEmpty() -> listOf(Tv2AdvRow("No other apps found", "Apps installed on this TV show up here."))
                else -> apps.map { app ->
                    switchRow(
                        app.label, "Put this app on the home screen as its own tile.",
                        home.pinnedApps.any { it.packageName == app.packageName }, "On home", "Off",
                    ) { on ->
                        val others = home.pinnedApps.filter { it.packageName != app.packageName }
                        // Turning an app on appends it after the other pins, so re-pinning moves
                        // it to the end. Turning it off drops every entry with that package name.
                        updateHome(home.copy(pinnedApps = if (on) others + app else others), false)
                    }
                }
            }
            val appsSection = Tv2AdvSection("Your apps", appRows)

            val release = Build.VERSION.RELEASE
            val metrics = context.resources.displayMetrics
            // The display mode may be unavailable. runCatching then falls back to the metrics the
            // app itself receives.
            val mode = runCatching {
                (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.mode
            }.getOrNull()
            val physicalWidth = mode?.physicalWidth ?: metrics.widthPixels
            val physicalHeight = mode?.physicalHeight ?: metrics.heightPixels
            // Classified by the longer side. 3840x2160 gives 4K, 1920x1080 gives 1080p and
            // 1280x720 gives 720p. Anything smaller shows its shorter side, so 1024x600 becomes
            // 600p.
            val output = when {
                max(physicalWidth, physicalHeight) >= 3800 -> "4K"
                max(physicalWidth, physicalHeight) >= 1900 -> "1080p"
                max(physicalWidth, physicalHeight) >= 1260 -> "720p"
                else -> "${min(physicalWidth, physicalHeight)}p"
            }
            val fitHelp = "If anything is cut off at the edges of the TV, shrink everything a little. For this TV, not just this profile. (On LG TVs, Picture > Aspect Ratio > Just Scan also helps.) " +
                "This TV: $output output (${physicalWidth}x$physicalHeight), the app gets ${metrics.widthPixels}x${metrics.heightPixels} pixels" +
                " - every screen is scaled to fit it."
            // Matches the current factor to an option within 0.005 to allow for float rounding.
            // With no match the index is -1, and the value passed after it shows the factor's own
            // label either way.
            val fitIndex = DisplayFit.OPTIONS.indexOfFirst { abs(it - DisplayFit.factor) < 0.005f }
            val fitRow = choiceRow(
                "Screen fit", fitHelp, DisplayFit.OPTIONS.map { DisplayFit.label(it) }, fitIndex,
                DisplayFit.label(DisplayFit.factor),
            ) { i -> AdvancedSettingsStateSetter(this@AdvancedSettingsState, 7)(i) }
            // Stored in app-wide preferences outside this object. The switch therefore bumps
            // version so every row reading those files rebuilds.
            val notesRow = switchRow(
                "Update notes in the bell",
                "After an update, a note in the bell saying what changed. Off, updates are quiet; What's new below has the whole list whenever you want it.",
                context.applicationContext.getSharedPreferences("nf_update_notice", 0).getBoolean("notes_in_bell", false),
            ) { on ->
                context.applicationContext.getSharedPreferences("nf_update_notice", 0).edit()
                    .putBoolean("notes_in_bell", on).apply()
                version += 1
            }
            // The help text depends on whether UpdateInstaller reports that this device can
            // install silently.
            val autoHelp = if (UpdateInstaller.canInstallSilently(context)) {
                "A new version downloads in the background and installs itself once the home screen has been left alone for 2 minutes - never during a film. For this TV, not just this profile."
            } else {
                "Needs Android 12 or newer - this TV is on Android $release, so Android will still ask before each update."
            }
            // Read so these rows rebuild when version changes.
            version
            // Shows as on only when auto-install is saved and the classic installer is not in use.
            // Switching to the Install screen therefore also shows this as off.
            val autoRow = switchRow(
                "Install updates automatically", autoHelp,
                context.getSharedPreferences("update_installer", 0).getBoolean("auto_install", false) &&
                    !UpdateInstaller.useClassic(context),
            ) { on ->
                context.getSharedPreferences("update_installer", 0).edit().putBoolean("auto_install", on).apply()
                version += 1
            }
            val installerPrefs = context.getSharedPreferences("update_installer", 0)
            // The classic flag is checked first, so the text tells a manual choice of the Install
            // screen apart from an automatic fallback after session_failed.
            val howHelp = when {
                installerPrefs.getBoolean("classic_installer", false) ->
                    "Through Android's \"Install\" screen, the way TIVORA always used to."
                installerPrefs.getBoolean("session_failed", false) ->
                    "Switched to Android's \"Install\" screen because installing directly failed on this TV. Choose Direct to try it again."
                else ->
                    "Directly, without Android's \"Install\" screen where this TV allows it. If that ever fails, TIVORA falls back to the Install screen by itself."
            }
            // Read again so howRow also rebuilds after any installer switch bumps version.
            version
            // Direct is on when useClassic is false. Choosing either side also clears
            // session_failed, so choosing Direct again gives direct installing another try.
            val howRow = switchRow(
                "How updates install", howHelp, !UpdateInstaller.useClassic(context), "Direct", "Install screen",
            ) { direct ->
                context.getSharedPreferences("update_installer", 0).edit()
                    .putBoolean("classic_installer", !direct)
                    .putBoolean("session_failed", false)
                    .apply()
                version += 1
            }
            // Below SDK 31 with OdFocus enabled, that text wins. Otherwise device ownership below
            // SDK 31 is checked, then silent-install support, to pick the text.
            val silentHelp = if (OdFocus.enabled(context) && Build.VERSION.SDK_INT < 31) {
                "TIVORA helper (in Android's Accessibility settings) is on, so TIVORA confirms its own updates on Android's \"Install\" screen by itself. It never acts on any other app."
            } else {
                // A missing service or any thrown error counts as not device owner.
                val deviceOwner = runCatching {
                    (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager)
                        ?.isDeviceOwnerApp(context.packageName) == true
                }.getOrDefault(false)
                when {
                    deviceOwner && Build.VERSION.SDK_INT < 31 ->
                        "TIVORA manages this TV (device owner), so it installs its own updates with no \"Install\" screen. Update now just installs."
                    UpdateInstaller.canInstallSilently(context) ->
                        "This TV (Android $release) lets TIVORA install its own updates with no \"Install\" screen - Update now just installs."
                    else ->
                        "This TV is on Android $release: Android shows its \"Install\" screen for each update. Android 12 and newer can skip it."
                }
            }
            val tvRows = listOf(fitRow, notesRow, autoRow, howRow, Tv2AdvRow("Installing without asking", silentHelp))
            // Needs two activations. The first moves releaseArmedAt from zero to the current time.
            // The second sets it back to zero, calls clearDeviceOwnerApp with any failure
            // swallowed, and bumps version so stillOwner is checked again.
            val stopRow = Tv2AdvRow(
                "Stop managing this TV",
                "TIVORA is this TV's device owner, which is how it updates itself with no \"Install\" screen. Press OK twice to give the TV back: updates will ask again, and setting it up again needs a computer.",
                null,
                {
                    // The first OK arms it, the second gives the TV back.
                    if (releaseArmedAt == 0L) {
                        releaseArmedAt = System.currentTimeMillis()
                    } else {
                        releaseArmedAt = 0L
                        runCatching {
                            (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                                .clearDeviceOwnerApp(context.packageName)
                        }
                        version += 1
                    }
                },
            )
            version
            // Checked again on every rebuild that follows a version bump, so the stop row
            // disappears once ownership is gone.
            val stillOwner = runCatching {
                (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager)
                    ?.isDeviceOwnerApp(context.packageName) == true
            }.getOrDefault(false)
            val tvSection = Tv2AdvSection("This TV", tvRows + listOfNotNull(if (stillOwner) stopRow else null))

            // One row per release notes entry, its notes joined as bullet lines in the help text.
            val whatsNewRows = WhatsNewData.ENTRIES.map { entry ->
                var title = if (entry.version == "1.1") "This version (1.1)" else "Version ".plus(entry.version)
                if ("12 Nov".isNotBlank()) title += " \u00b7 12 Nov"
                Tv2AdvRow(title, entry.notes.joinToString("\n") { "\u2022 $it" })
            }
            val whatsNewSection = Tv2AdvSection("What's new", whatsNewRows)

            val resetRows = listOf(
                Tv2AdvRow(
                    "Reset colours", "Back to the layout's own accent, background and corners.", null,
                    { Tv2.setCustom(context, Tv2Custom()) },
                ),
                Tv2AdvRow(
                    "Reset home screen", "Every tile back, TIVORA as the big tile, no pinned apps.", null,
                    { updateHome(HomePrefs(), true) },
                ),
                Tv2AdvRow(
                    "Reset player & search settings",
                    "Previews, playback, subtitles and player controls back to how they started.", null,
                    {
                        // A fresh default settings object replaces the profile's settings, is
                        // kept in the player store and is passed on, the same way a player
                        // choice row reports its change.
                        player = Tv2PlayerSettings()
                        Tv2PlayerStore.save(context, userId, player)
                        onPlayerSettingsChanged(player)
                    },
                ),
            )
            val resetSection = Tv2AdvSection("Reset", resetRows)

            val versionRow = Tv2AdvRow("Version", "The TIVORA this TV is running.", "1.1")
            // The value text is whatever summary returns at build time.
            val memoryRow = Tv2AdvRow(
                "Memory",
                "What TIVORA is using of what Android allows it. Run out and Android closes the app.",
                summary(),
            )
            // What happened, where, and the app's own stack frames first.
            val crashText: String? = run {
                // A pending report wins. Otherwise the saved last.json is read. With neither, the
                // text is null and the default help is shown.
                val report = AppCrashReports.pending(context)
                    ?: AppCrashReports.read(File(AppCrashReports.dir(context), "last.json"))
                    ?: return@run null
                val message = report.optString("message")
                val screen = report.optString("screen")
                // Only lines that start with "at " after trimming count as stack frames.
                val frames = report.optString("stack").lines().map { it.trim() }.filter { it.startsWith("at ") }
                // Frames inside the app's own package, with repeats removed.
                val own = frames.filter { it.startsWith("at au.melnerix.") }.distinct()
                val top = frames.firstOrNull()
                // When the top frame is outside the app, it takes a line of its own as In:, so
                // four app frames are kept. Otherwise five are kept.
                val ownShown = own.take(if (top != null && !top.startsWith("at au.melnerix.")) 4 else 5)
                // The top frame becomes an In: line only when it lies outside the app and some app
                // frames exist. With no app frames, the first four frames of any kind are shown
                // instead.
                val inLine = top
                    ?.takeUnless { it.startsWith("at au.melnerix.") || ownShown.isEmpty() }
                    ?.let { "In: ".plus(it.removePrefix("at ")) }
                val stack = (listOfNotNull(inLine) + (if (ownShown.isEmpty()) frames.take(4) else ownShown))
                    .joinToString("\n")
                // Blank parts drop out, and an all-blank result becomes null so crashHelp falls
                // back to the default text.
                listOfNotNull(
                    message.ifBlank { null },
                    screen.ifBlank { null }?.let { "On: ".plus(it) },
                    stack.ifBlank { null },
                ).joinToString("\n").ifBlank { null }
            }
            val crashHelp = crashText
                ?: "When TIVORA closes on a crash, or freezes for a couple of seconds, what happened shows here - and is sent to the TIVORA server."
            // Read separately so the status below can tell an unsent report from one already
            // saved.
            val pending = AppCrashReports.pending(context)
            val crashMeta = run {
                val report = pending
                    ?: AppCrashReports.read(File(AppCrashReports.dir(context), "last.json"))
                    ?: return@run "None"
                // A missing or zero occurredAt leaves the time out of the summary.
                val at = report.optLong("occurredAt", 0L).takeIf { it > 0L }?.let {
                    SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(it))
                }
                val exception = report.optString("exception")
                // Trims a class name in two steps: a.b.Outer$Inner becomes Outer$Inner, then
                // Inner. A blank exception name becomes Crash.
                val shortName = exception.substringAfterLast('.', exception)
                val kind = shortName.substringAfterLast('$', shortName).ifBlank { "Crash" }
                val screen = report.optString("screen").ifBlank { null }
                // Anything still pending counts as not sent, even if the saved copy says
                // otherwise.
                val status = when {
                    pending != null -> "not sent yet"
                    report.optBoolean("sent") -> "sent"
                    else -> "kept here"
                }
                // Joined with middle dots in the order time, kind, screen, version, status. A
                // missing time or screen is skipped.
                listOfNotNull(at, kind, screen, "v" + report.optString("versionName"), status).joinToString(" \u00b7 ")
            }
            val diagnosticsRows = listOf(
                versionRow,
                memoryRow,
                Tv2AdvRow("Last crash or freeze", crashHelp, crashMeta),
                Tv2AdvRow("Last preview", PreviewDiagnostics.last),
                Tv2AdvRow("Recent previews", PreviewDiagnostics.recent),
            )
            sections = playerSections + listOf(
                extrasSection, tilesSection, appsSection, tvSection, whatsNewSection, resetSection,
                Tv2AdvSection("Diagnostics", diagnosticsRows),
            )
        } else {
            // The Premium page starts with the look switch and the first Premium player row. The
            // best-quality switch follows, then the remaining Premium rows.
            val lookRows = listOf(
                switchRow(
                    "Premium look", "TIVORA Premium in its own black and gold, or styled like Netflix.",
                    Tv2.premiumNetflix, "Netflix", "Premium",
                ) { netflix -> AdvancedSettingsStateSetter(this@AdvancedSettingsState, 11)(netflix) },
            ) + playerRows("Premium").take(1)
            version
            // Best quality is a preference for this device, read fresh on each rebuild and true
            // when never set.
            val premiumRows = lookRows + switchRow(
                "Best quality (Premium)",
                "Picks the best version this TV can show - 4K, Dolby Vision/HDR, Dolby Atmos. Needs fast internet. For this TV.",
                context.getSharedPreferences("od_quality", 0).getBoolean("best", true),
            ) { on ->
                context.getSharedPreferences("od_quality", 0).edit().putBoolean("best", on).apply()
                // Bumped so the best-quality row, which reads preferences outside this object,
                // rebuilds with the new value.
                version += 1
            } + playerRows("Premium").drop(1)
            // Playback and Subtitles & audio appear here as sections of their own, because
            // standardSections returns nothing when premium is set.
            sections = listOf(
                Tv2AdvSection("Premium", premiumRows),
                Tv2AdvSection("Playback", playerRows("Playback")),
                Tv2AdvSection("Subtitles & audio", playerRows("Subtitles & audio")),
            ) + TV2_ADVANCED_SECTIONS.map { Tv2AdvSection(it, playerRows(it)) }
        }
        // Marks where this page's own sections end, before the copies are appended. open, close
        // and the key handling use it to tell the two kinds apart.
        visibleSections = sections.size
        // The main Settings copies go last, with names prefixed "Settings · " so search results
        // show where each hit lives.
        return ArrayList(sections + standardSections().map { Tv2AdvSection("Settings \u00b7 ".plus(it.name), it.rows) })
    }

    /** Filter a section list down to entries whose title, section name or
     *  help text contains every token in the query. Empty query returns []
     *  so the search page does not show anything before the user types.
     *  Title matches rank first, help-only matches last. */
    fun results(sections: ArrayList<Tv2AdvSection>): List<Tv2SettingsEntry> {
        val q = query
        val all = ArrayList<Tv2SettingsEntry>()
        // Each entry keeps its section and row index in the given list, so choosing a hit jumps
        // straight there.
        sections.forEachIndexed { si, sec ->
            sec.rows.forEachIndexed { ri, row ->
                all.add(Tv2SettingsEntry(si, ri, sec.name, row.title, row.help))
            }
        }
        // The query and every field pass through searchText before comparing, so all matching is
        // done on the same form of the text.
        val s = searchText(q).trim()
        // Split on single spaces with empty pieces dropped, so "sub  size" gives two tokens.
        val tokens = s.split(' ').filter { it.isNotBlank() }
        if (tokens.isEmpty()) return emptyList()
        return all
            .mapNotNull { e ->
                val t = searchText(e.title)
                val n = searchText(e.sectionName)
                val h = searchText(e.help)
                val allText = "$t $n $h"
                // Each token may be found in any of the three fields. An entry missing any token
                // is dropped.
                if (!tokens.all { allText.contains(it) }) return@mapNotNull null
                // Ranks 0 when the title starts with the whole trimmed query, 1 when every token
                // is in the title, 2 when each token is in the title or section name, and 3 when
                // some token is only in the help. Equal ranks are then ordered by title.
                val score = when {
                    t.startsWith(s) -> 0
                    tokens.all { t.contains(it) } -> 1
                    tokens.all { t.contains(it) || n.contains(it) } -> 2
                    else -> 3
                }
                score to e
            }
            .sortedWith(compareBy({ it.first }, { it.second.title }))
            .map { it.second }
    }

    /** Clamp the selected row to a valid index for the current section's row
     *  count. */
    fun clampRow() {
        // Rebuilds the sections to learn the current row count. A missing or empty section puts
        // rowIndex at 0.
        val rows = allSections().getOrNull(sectionIndex)?.rows ?: emptyList()
        if (rowIndex > rows.size - 1) rowIndex = max(0, rows.size - 1)
    }

    /** Open — reload the settings, reset navigation state, and go back to the
     *  spot remembered on the last close. */
    fun open() {
        // Reloads first so the sections rebuilt below reflect what is stored now.
        reload()
        sectionIndex = 0
        rowIndex = 0
        inRows = false
        backArmed = false
        picker = null
        wheel = null
        searching = false
        onSearchEntry = false
        inResults = false
        cameFromSearch = false
        // Spots are stored per trimmed, lower-cased username, so names differing only in case or
        // surrounding spaces share one spot.
        val spot = SettingsMemory.recall("advanced:" + username.trim().lowercase(Locale.ROOT))
        if (spot != null) {
            // Only this page's own sections are used, so a restored spot never lands on a copied
            // section.
            val sections = allSections().take(visibleSections)
            val section = spot.section
            // close saves a null section when the user left from search, so focus returns to the
            // search bar.
            if (section == null) {
                onSearchEntry = true
            } else {
                // SettingsMemory.indexOf receives the section names together with the saved name
                // and index, and from them gives the index to restore.
                sectionIndex = SettingsMemory.indexOf(sections.map { it.name }, section, spot.sectionIndex)
                val rows = sections.getOrNull(sectionIndex)?.rows ?: emptyList()
                rowIndex = SettingsMemory.indexOf(rows.map { it.title }, spot.row, spot.rowIndex)
                // Rows reopen only if they were open at close and the section still has rows.
                inRows = spot.inRows && rows.isNotEmpty()
            }
        }
        isOpen = true
    }

    /** close — also revert any live preview the picker or colour wheel left
     *  behind, and remember where the user was for the next open. */
    fun close() {
        // Without this guard a second close would save the spot again and bump closedCount twice.
        if (!isOpen) return
        // A colour the wheel was previewing reverts: OK commits by already
        // being set, and anything else must not leak half-changed.
        if (wheel != null) wheelOriginal?.let { Tv2.setCustom(context, it) }
        wheel = null
        wheelOriginal = null
        // Only a live-preview row changed the look while its options were browsed, so only then is
        // the earlier look put back.
        picker?.let { open ->
            val row = allSections().getOrNull(open.section)?.rows?.getOrNull(open.row)
            if (row != null && row.livePreview) restoreLook(open)
            picker = null
        }
        // The search bar, the search page and a copied section all count as search. The spot is
        // then saved without a section name, so open returns to the search bar.
        val fromSearch = onSearchEntry || searching || sectionIndex >= visibleSections
        val section = allSections().getOrNull(sectionIndex)
        SettingsMemory.remember(
            "advanced:" + username.trim().lowercase(Locale.ROOT),
            SettingsMemory.Spot(
                if (fromSearch) null else section?.name,
                sectionIndex,
                section?.rows?.getOrNull(rowIndex)?.title,
                rowIndex,
                inRows && !fromSearch,
            ),
        )
        isOpen = false
        // Bumped only after isOpen is false, so observers of closedCount see the page already
        // shut.
        closedCount += 1
    }

    /** back — wheel cancel, picker cancel, search close, out of the rows, then
     *  close. */
    fun onBack() {
        // Each Back press cancels only the innermost open layer.
        when {
            wheel != null -> {
                // Puts back the look from before the wheel opened, undoing every preview it
                // applied.
                wheelOriginal?.let { Tv2.setCustom(context, it) }
                wheel = null
                wheelOriginal = null
            }
            picker != null -> {
                picker?.let { open ->
                    val row = allSections().getOrNull(open.section)?.rows?.getOrNull(open.row)
                    // As in close, only a live-preview row needs its look put back.
                    if (row != null && row.livePreview) restoreLook(open)
                }
                picker = null
            }
            // Leaves search but does not touch onSearchEntry, so focus goes back to the search bar
            // where the search started.
            searching -> searching = false
            // Reopens the search page with focus in the results, with query and resultIndex as
            // they were left.
            inRows && cameFromSearch -> {
                // Pop back out of the row into the search hits — the user came
                // here from a find and Back should return them, not close.
                inRows = false
                cameFromSearch = false
                onSearchEntry = true
                searching = true
                inResults = true
            }
            inRows -> inRows = false
            else -> close()
        }
    }

    /** Routes a key to the colour wheel, the picker, the search page or the
     *  section list, whichever is showing. */
    fun onKeyEvent(event: KeyEvent) {
        // Back and Escape are handled on both key-down and key-up, before anything else.
        if (event.key == Key.Back || event.key == Key.Escape) {
            // Back acts on its release, and only after its own press arrived here.
            if (event.type == KeyEventType.KeyDown) backArmed = true
            if (event.type == KeyEventType.KeyUp && backArmed) {
                backArmed = false
                onBack()
            }
            return
        }
        // Every other key acts on key-down, repeats included.
        if (event.type != KeyEventType.KeyDown) return
        wheel?.let { w ->
            val d = event.nativeKeyEvent.repeatCount > 2
            when (event.key) {
                // Up and Down pick one of three sliders, 0 to 2, stopping at both ends.
                Key.DirectionUp -> wheel = w.copy(slider = max(0, w.slider - 1))
                Key.DirectionDown -> wheel = w.copy(slider = min(2, w.slider + 1))
                Key.DirectionLeft -> previewWheel(w.adjust(-1, d))
                Key.DirectionRight -> previewWheel(w.adjust(1, d))
                // OK applies the current edit once more and drops wheelOriginal, so the colour
                // already set stays and is not reverted.
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    previewWheel(w)
                    wheel = null
                    wheelOriginal = null
                }
                else -> {}
            }
            return
        }
        picker?.let { openPicker ->
            val section = openPicker.section
            val index = openPicker.index
            val row = openPicker.row
            // The row is looked up again from a fresh build. If it is gone or is no longer a
            // picker, the picker just closes.
            val target = allSections().getOrNull(section)?.rows?.getOrNull(row)
            if (target != null && target.isPicker) {
                val count = target.pickerCount
                val opts = target.choices ?: emptyList()
                when (event.key) {
                    Key.DirectionUp -> onPickerKeyMove(openPicker, count, target, opts, 0, -1)
                    Key.DirectionDown -> onPickerKeyMove(openPicker, count, target, opts, 0, 1)
                    Key.DirectionLeft -> onPickerKeyMove(openPicker, count, target, opts, -1, 0)
                    Key.DirectionRight -> onPickerKeyMove(openPicker, count, target, opts, 1, 0)
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        picker = null
                        // An index past the choice labels is the extra custom slot, so it runs the
                        // custom callback instead of choosing.
                        if (index >= opts.size) target.onCustom?.invoke() else target.onChoose?.invoke(index)
                    }
                    else -> {}
                }
            } else {
                picker = null
            }
            // Choosing may change how many rows the section has, so the row index is clamped
            // again.
            clampRow()
            return
        }
        if (searching) {
            // Computed before this key changes query, so moving and OK work on the list the user
            // was looking at.
            val entries = results(allSections())
            // Typed characters from a hardware keyboard: letters and digits go through
            // PremiumKeyboard.type upper-cased, and a space is sent as SPACE.
            val ch = event.nativeKeyEvent.unicodeChar.toChar()
            when {
                ch.isLetterOrDigit() || ch == ' ' -> {
                    query = PremiumKeyboard.type(query, if (ch == ' ') "SPACE" else ch.uppercaseChar().toString())
                    resultIndex = 0
                }
                event.key == Key.Backspace -> {
                    query = query.dropLast(1)
                    resultIndex = 0
                }
                inResults -> {
                    when (event.key) {
                        Key.DirectionUp, Key.DirectionDown -> {
                            // OdFocus.menuStep works out the new index from the current one, the
                            // result count, the direction and whether the key is repeating.
                            resultIndex = OdFocus.menuStep(
                                resultIndex, entries.size,
                                event.key == Key.DirectionUp, event.isRepeat(),
                            )
                        }
                        Key.DirectionLeft -> inResults = false
                        // Jumps to the hit's section and row with the rows open. cameFromSearch
                        // makes Back return to these results.
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            entries.getOrNull(resultIndex)?.let {
                                searching = false
                                onSearchEntry = false
                                sectionIndex = it.section
                                rowIndex = it.row
                                inRows = true
                                cameFromSearch = true
                            }
                        }
                    }
                }
                else -> when (event.key) {
                    Key.DirectionUp, Key.DirectionDown,
                    Key.DirectionLeft, Key.DirectionRight -> {
                        // Right only moves while there is a key to its right;
                        // past the last one it goes over to the results.
                        val nextPos: GridPos? =
                            if (event.key == Key.DirectionRight) {
                                // Right moves only while a key lies to its right in the current
                                // keyboard row. At the last key nextPos is null.
                                if (keyPos.col < (PremiumKeyboard.rows.getOrNull(keyPos.row)?.lastIndex ?: 0)) {
                                    PremiumKeyboard.move(keyPos, event.key)
                                } else {
                                    null
                                }
                            } else {
                                PremiumKeyboard.move(keyPos, event.key)
                            }
                        // At the right edge, focus moves to the results only when there are some.
                        // With none, Right does nothing.
                        if (nextPos == null && event.key == Key.DirectionRight) {
                            if (entries.isNotEmpty()) {
                                inResults = true
                                // Keeps the previous highlight if it still fits the current result
                                // count.
                                resultIndex = resultIndex.coerceIn(0, entries.size - 1)
                                return
                            }
                        } else if (nextPos != null && nextPos.row >= 1) {
                            // The keyboard never moves up onto row 0.
                            keyPos = nextPos
                        }
                    }
                    // OK types the highlighted key's label. A position with no key does nothing.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        PremiumKeyboard.rows.getOrNull(keyPos.row)?.getOrNull(keyPos.col)?.label?.let {
                            query = PremiumKeyboard.type(query, it)
                            resultIndex = 0
                        }
                    }
                    else -> {}
                }
            }
            return
        }
        val sections = allSections()
        if (inRows) {
            // Out-of-range indices give an empty row list and a null row, so every branch below
            // checks for null.
            val rows = sections.getOrNull(sectionIndex)?.rows.orEmpty()
            val row = rows.getOrNull(rowIndex)
            when (event.key) {
                Key.DirectionUp, Key.DirectionDown -> {
                    rowIndex = OdFocus.menuStep(
                        rowIndex, rows.size,
                        event.key == Key.DirectionUp, event.isRepeat(),
                    )
                }
                // Left steps a stepper row down. Otherwise, on a copied section reached from
                // search, it goes back to the results. Otherwise it leaves the rows.
                Key.DirectionLeft -> {
                    if (row != null && row.isStepper) row.step(false)
                    else if (sectionIndex >= visibleSections && cameFromSearch) onBack()
                    else { inRows = false; cameFromSearch = false }
                }
                // Right steps a stepper up or opens a picker. Other rows ignore it.
                Key.DirectionRight -> {
                    if (row != null) {
                        if (row.isStepper) row.step(true)
                        else if (row.isPicker) openPicker(row)
                    }
                }
                // OK opens a picker. Otherwise it runs the row's action, or steps a stepper up
                // when the row has no action.
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    if (row != null) {
                        if (row.isPicker) {
                            openPicker(row)
                        } else {
                            val activate = row.onActivate
                            if (activate != null) activate() else if (row.isStepper) row.step(true)
                        }
                    }
                }
                else -> {}
            }
            // A row callback may change how many rows the section has, for example the showcase
            // switches that depend on the style.
            clampRow()
            return
        }
        when (event.key) {
            Key.DirectionUp -> {
                when {
                    onSearchEntry -> {
                        // Up from the search bar wraps to the last section.
                        if (visibleSections > 0) {
                            // A held key only wraps once the hold has settled.
                            val now = System.nanoTime() / 1_000_000L
                            // A single press wraps at once. While the key is held, the code
                            // records when the hold began and the time of the latest repeat in
                            // PM.since and PM.last. A gap over 300 ms counts as a new hold, and
                            // the wrap happens only after 450 ms of holding.
                            if (!event.isRepeat()) {
                                since = 0L
                            } else {
                                if (since == 0L || now - last > 300L) since = now
                                last = now
                                if (now - since < 450L) return
                                since = 0L
                            }
                            onSearchEntry = false
                            // Wraps to the last of this page's own sections. The copies are never
                            // reached by Up.
                            sectionIndex = visibleSections - 1
                            rowIndex = 0
                        }
                    }
                    sectionIndex > 0 -> { sectionIndex -= 1; rowIndex = 0 }
                    else -> onSearchEntry = true
                }
            }
            Key.DirectionDown -> {
                if (!onSearchEntry) {
                    // Moving down through this page's own sections returns straight away, without
                    // the hold check.
                    if (sectionIndex < visibleSections - 1) {
                        sectionIndex += 1
                        rowIndex = 0
                        return
                    }
                    // Down past the last section wraps to the search bar, once
                    // a held key has settled.
                    val now = System.nanoTime() / 1_000_000L
                    // Same hold check as for Up: a single press wraps at once, and a held key
                    // wraps only once the hold has lasted 450 ms.
                    if (!event.isRepeat()) {
                        since = 0L
                    } else {
                        if (since == 0L || now - last > 300L) since = now
                        last = now
                        if (now - since < 450L) return
                        since = 0L
                    }
                    onSearchEntry = true
                } else {
                    // Down from the search bar always lands on the first section.
                    onSearchEntry = false
                    if (sectionIndex != 0) {
                        sectionIndex = 0
                        rowIndex = 0
                    }
                }
            }
            Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> when {
                onSearchEntry -> {
                    searching = true
                    inResults = false
                    keyPos = PremiumKeyboard.home
                }
                // A section with no rows cannot be entered.
                sections.getOrNull(sectionIndex)?.rows?.isNotEmpty() == true -> inRows = true
            }
            else -> {}
        }
    }

    /** openPicker — seed a picker for the given row. The picker's initial
     *  index is the row's current choice, or the last option ("Your own")
     *  when the value is custom. */
    fun openPicker(row: Tv2AdvRow) {
        val count = row.choices?.size ?: 0
        // A valid choiceIndex is used as given. Otherwise a row with a custom callback opens on
        // pickerCount - 1, the custom slot. For example, three choices with index -1 and onCustom
        // set open on the custom option. Any other row opens on 0.
        val initial = row.choiceIndex.let { provided ->
            when {
                provided in 0 until count -> provided
                row.onCustom != null -> row.pickerCount - 1
                else -> 0
            }
        }
        // The skin and look stored here are what restoreLook goes back to when the picker is
        // cancelled.
        picker = Tv2AdvPicker(section = sectionIndex, row = rowIndex, index = initial,
            skinBefore = Tv2.skin, customBefore = Tv2.custom)
    }

    /** openWheel — seed an HSV wheel from the current accent or background;
     *  the look before it is kept so a cancel can put it back. */
    fun openWheel(target: Tv2WheelTarget) {
        // Saved before the wheel appears, so close or onBack can put the whole look back.
        wheelOriginal = Tv2.custom
        val argb = if (target == Tv2WheelTarget.ACCENT)
            Tv2.palette.accent else Tv2.palette.bg
        val hsv = FloatArray(3)
        // Compose colour components are floats from 0 to 1. They are scaled to 0..255 integers for
        // the platform HSV conversion.
        android.graphics.Color.colorToHSV(
            android.graphics.Color.argb(
                (argb.alpha * 255).toInt(),
                (argb.red * 255).toInt(),
                (argb.green * 255).toInt(),
                (argb.blue * 255).toInt(),
            ), hsv,
        )
        // Hue and saturation carry over unchanged. The value is clamped into the target's
        // minValue..maxValue, and the first slider starts selected.
        wheel = Tv2WheelEdit(
            target,
            hsv[0],
            hsv[1],
            hsv[2].coerceIn(target.minValue, target.maxValue),
            0,
        )
    }

    /** One row per player setting of the given section. */
    fun playerRows(section: String): ArrayList<Tv2AdvRow> {
        // Rows follow the order of TV2_SETTING_DEFS, filtered to the given section name.
        val defs = TV2_SETTING_DEFS.filter { it.section == section }
        val rows = ArrayList<Tv2AdvRow>(defs.size)
        for (def in defs) {
            // The stored choice index is clamped into the options, so -1 shows the first option.
            rows.add(
                choiceRow(
                    def.title, def.help, def.options,
                    def.indexOf(player).coerceIn(0, def.options.size - 1), null,
                ) { i ->
                    player = def.apply(player, i)
                    // Each choice replaces player, is kept in the player store (as IptvBrowserLambda's
                    // case 16 does) and passes the new settings on straight away.
                    Tv2PlayerStore.save(context, userId, player)
                    onPlayerSettingsChanged(player)
                },
            )
        }
        return rows
    }

    /** reload — refresh the player and home settings and the tile snapshots,
     *  then bump [version]. */
    fun reload() {
        // The four stores are read again and version is bumped last, so rows reading outside
        // settings rebuild once.
        player = Tv2PlayerStore.load(context, userId)
        home = HomeLayout.loadPrefs(context, serverUrl, username)
        sitesSnapshot = load(context)
        accessSnapshot = RemoteConfigRepository.tileAccess(context)
        version += 1
    }

    /** The main Settings sections, searchable from here as well. */
    fun standardSections(): List<Tv2AdvSection> {
        // The Premium page carries its own Playback and Subtitles sections, so no copies are added
        // for it.
        if (premium) return emptyList()
        val playback = Tv2AdvSection("Playback", playerRows("Playback"))
        val subtitles = Tv2AdvSection("Subtitles & audio", playerRows("Subtitles & audio"))
        val custom = Tv2.custom
        // A look that matches no scheme exactly gives -1 and the value Your own mix.
        val schemeIndex = TV2_SCHEMES.indexOfFirst { it.custom == custom }
        val skins = Tv2Skin.values()
        // Changing the layout shows immediately through livePreview. A cancelled picker puts the
        // earlier skin back.
        val layoutRow = Tv2AdvRow(
            "Layout",
            "How TIVORA and the home screen are laid out and drawn. Your colours stay as they are.",
            null, null, null,
            skins.map { Tv2.skinLabel(it) },
            skins.indexOf(Tv2.skin),
            { i -> Tv2.setSkin(context, skins[i]) },
            null, null, null,
            livePreview = true,
        )
        val schemeRow = Tv2AdvRow(
            "Colour scheme",
            "An accent and background picked to go together, on any layout.",
            if (schemeIndex < 0) "Your own mix" else null,
            null, null,
            TV2_SCHEMES.map { it.name },
            schemeIndex,
            { i -> Tv2.setCustom(context, TV2_SCHEMES[i].custom) },
            TV2_SCHEMES.map { scheme -> scheme.custom.accentArgb?.let { Color(it) } },
            null, null,
            livePreview = true,
        )
        val look = Tv2AdvSection("Look", listOf(layoutRow, schemeRow))

        // The catalog is built from the same snapshots as in allSections, so tile labels agree
        // between the two.
        val tiles = HomeLayout.catalog(sitesSnapshot, { id -> accessSnapshot[id] ?: true }, home.pinnedApps, home.widgets)
        val labels = LinkedHashMap<String, String>()
        for (info in tiles) labels[info.id] = info.label
        // Options are the default (null), every tile except ondemand, then "none". null already
        // stands for ondemand, as featuredLabel shows.
        val featuredIds: List<String?> = listOf<String?>(null) + tiles.map { it.id }.filter { it != "ondemand" } + "none"

        // No choice means the default tile; "none" means no big tile at all.
        fun featuredLabel(id: String?): String {
            // A null id is labelled as the ondemand tile. An id with no label gets a fixed
            // fallback text.
            if (id == "none") return "None"
            return labels[id ?: "ondemand"] ?: "TIVORA Premium"
        }

        val styles = HomeStyle.values()
        val homeRows = buildList<Tv2AdvRow> {
            add(
                choiceRow(
                    "Layout",
                    "One big tile with the rest beside it, every tile the same size, Mixed sizes (each tile Normal, Wide or Big: hold OK on a tile, then its size), or Showcase rows: the Showcase on top with rows that scroll sideways under it.",
                    styles.map { it.label }, styles.indexOf(home.style), null,
                ) { i -> updateHome(home.copy(style = styles[i]), false) },
            )
            // Row placement options apply only to the CHANNELS style.
            if (home.style == HomeStyle.CHANNELS) {
                val heights = ShowcaseHeight.values()
                add(
                    choiceRow(
                        "Showcase height",
                        "How much of the first screen the Showcase takes. The whole screen puts every row below it, a press Down away.",
                        heights.map { it.label }, heights.indexOf(home.showcaseHeight), null,
                    ) { i -> updateHome(home.copy(showcaseHeight = heights[i]), false) },
                )
                val positions = listOf("Hidden", "1st", "2nd", "3rd", "4th", "5th")
                for (id in HomeLayout.CHANNEL_ALL) {
                    val name = HomeLayout.CHANNEL_LABELS[id] ?: id
                    // Position 0 means Hidden. Any other value is the list position plus one,
                    // capped at 5, so a sixth or later row shows as 5th.
                    var position = home.channelRows.indexOf(id)
                    if (position < 0) {
                        position = 0
                    } else {
                        position += 1
                        if (position > 5) position = 5
                    }
                    add(
                        choiceRow(
                            "$name row",
                            "Where the $name row sits under the Showcase, or Hidden to leave it out.",
                            positions, position, null,
                        ) { i ->
                            val rest = home.channelRows.filter { it != id }
                            // Removes the row, then reinserts it at i - 1, capped at the end of
                            // the list. With rows [a, b, c], moving c to 1st gives [c, a, b].
                            // Choosing 5th with two other rows appends it.
                            val ordered = if (i == 0) rest else rest.toMutableList().apply { add(min(i - 1, size), id) }
                            updateHome(home.copy(channelRows = ordered), false)
                        },
                    )
                }
            }
            val sizes = TileSize.values()
            // Tile size is left out for CHANNELS, which lays out its rows differently.
            if (home.style != HomeStyle.CHANNELS) {
                add(
                    choiceRow(
                        "Tile size",
                        "Small fits more tiles (three rows); Large shows fewer, bigger ones. Medium is as it always was.",
                        sizes.map { it.label }, sizes.indexOf(home.tileSize), null,
                    ) { i -> updateHome(home.copy(tileSize = sizes[i]), false) },
                )
            }
            val places = WidgetPlace.values()
            // Widget placement is only kept for MOSAIC, and other styles show MIXED. Any choice
            // switches the style to MOSAIC.
            val place = if (home.style == HomeStyle.MOSAIC) home.widgetPlace else WidgetPlace.MIXED
            add(
                choiceRow(
                    "Widgets",
                    "Where your widgets go: among the apps, all together at the top, or on their own page under the apps (press Down past the last row). The screen scrolls to show everything. Uses the Mixed sizes layout.",
                    places.map { it.label }, places.indexOf(place), null,
                ) { i -> updateHome(home.copy(style = HomeStyle.MOSAIC, widgetPlace = places[i]), false) },
            )
            // The big tile choice exists only in the FEATURED style.
            if (home.style == HomeStyle.FEATURED) {
                add(
                    choiceRow(
                        "Big tile", "Which app gets the big tile - make YouTube the star, or have none.",
                        featuredIds.map { featuredLabel(it) }, featuredIds.indexOf(home.featured),
                        featuredLabel(home.featured),
                    ) { i -> updateHome(home.copy(featured = featuredIds[i]), false) },
                )
            }
        }

        val headers = HeaderStyle.values()
        val greetings = GreetingStyle.values()
        val units = TempUnit.values()
        val topBarRows = buildList<Tv2AdvRow> {
            add(
                choiceRow(
                    "Top bar",
                    "Compact puts the date and weather on one slim line beside the clock, giving the tiles more room. Greeting shows the big \"Good evening\" with the date under it.",
                    headers.map { it.label }, headers.indexOf(home.header), null,
                ) { i -> updateHome(home.copy(header = headers[i]), false) },
            )
            add(
                choiceRow(
                    "Greeting", "\"Good evening\", \"Good evening, $username\", or no greeting at all.",
                    greetings.map { it.label }, greetings.indexOf(home.greeting), null,
                ) { i -> updateHome(home.copy(greeting = greetings[i]), false) },
            )
            add(
                switchRow(
                    "Weather button",
                    "A weather icon in the top bar: move onto it to see the weather now, press OK for the full forecast and to look up other places.",
                    home.weatherButton,
                ) { on -> updateHome(home.copy(weatherButton = on), false) },
            )
            add(
                switchRow(
                    "Weather always on",
                    "Today's temperature and sky next to the date, all the time.", home.weather,
                ) { on -> updateHome(home.copy(weather = on), false) },
            )
            // Place and unit matter only when weather is shown somewhere.
            if (home.weather || home.weatherButton) {
                // Read so the place label follows a change of place.
                version
                add(
                    Tv2AdvRow(
                        "Weather location",
                        "Pick your suburb or town for accurate weather - automatic only knows the nearest city.",
                        Weather.placeLabel(context),
                        AdvancedSettingsStateAction(this@AdvancedSettingsState, 2),
                    ),
                )
                add(
                    choiceRow(
                        "Temperature", "Automatic uses \u00b0F in the US, \u00b0C everywhere else.",
                        units.map { it.label }, units.indexOf(home.tempUnit), null,
                    ) { i -> updateHome(home.copy(tempUnit = units[i]), false) },
                )
            }
        }
        // Top bar rows share the Home screen section with the layout rows.
        return listOf(playback, subtitles, look, Tv2AdvSection("Home screen", homeRows + topBarRows))
    }

    /** Saves the home settings; [clear] also wipes the saved home layout. */
    fun updateHome(prefs: HomePrefs, clear: Boolean) {
        // Set before saving, so rows rebuilt during the save or the callback already see the new
        // prefs.
        home = prefs
        HomeLayout.savePrefs(context, serverUrl, username, prefs)
        // Only the reset row passes clear, which also removes the saved layout after the new prefs
        // are written.
        if (clear) HomeLayout.clear(context, serverUrl, username)
        onHomeChanged()
    }

    // ── internals ────────────────────────────────────────────

    /** Restore-on-cancel helper shared by picker's live-preview revert. */
    fun restoreLook(p: Tv2AdvPicker) {
        val cur = Tv2.skin
        val wanted = p.skinBefore
        val customWanted = p.customBefore
        // Each part is set only when it differs, so a picker that changed nothing writes nothing.
        if (cur != wanted) Tv2.setSkin(context, wanted)
        if (Tv2.custom != customWanted) Tv2.setCustom(context, customWanted)
    }

    fun previewWheel(edit: Tv2WheelEdit) {
        wheel = edit
        // Edits apply over the look from before the wheel opened, so only the edited colour ever
        // differs from it.
        val base = wheelOriginal ?: Tv2.custom
        Tv2.setCustom(
            context,
            if (edit.target == Tv2WheelTarget.ACCENT) {
                base.copy(accentArgb = edit.argb)
            } else {
                base.copy(backgroundArgb = edit.argb)
            },
        )
    }

    /** Moves the picker's highlight through its grid of options (three
     *  columns, four with swatches); a live-preview row shows the new choice
     *  straight away. */
    private fun onPickerKeyMove(
        open: Tv2AdvPicker,
        count: Int,
        row: Tv2AdvRow,
        choices: List<String>,
        dx: Int,
        dy: Int,
    ) {
        val index = open.index
        // Four columns when the choices have swatches, three otherwise, but never more than
        // pickerCount and never fewer than one.
        val columns = min(if (row.choiceSwatches != null) 4 else 3, row.pickerCount).coerceAtLeast(1)
        var next = 0
        if (count > 0) {
            val last = count - 1
            next = index.coerceIn(0, last)
            if (dx != 0) {
                // Left and Right stay within one grid row. With three columns, index 2 moving
                // right gives column 3, so nothing moves.
                val col = next % columns + dx
                val moved = next + dx
                if (col >= 0 && col < columns && moved >= 0 && moved < count) next = moved
            } else if (dy != 0) {
                // Up and Down move a whole row. With 7 options in 3 columns, Down from 5 gives 8,
                // past the end. Since row 1 is above the last row 2, it lands on 6. Up from the
                // top row gives a negative index and nothing moves.
                val moved = dy * columns + next
                if (moved >= 0) {
                    if (moved >= count) {
                        // Down from a short last row lands on the last option.
                        if (next / columns < last / columns) next = last
                    } else {
                        next = moved
                    }
                }
            }
        }
        if (next != index) {
            picker = Tv2AdvPicker(open.section, open.row, next, open.skinBefore, open.customBefore)
            if (row.livePreview) {
                // Highlighting the custom slot past the choices puts the earlier look back instead
                // of previewing a choice.
                if (next < choices.size) row.onChoose?.invoke(next) else restoreLook(open)
            }
        }
    }

    companion object {
        /**
         * A plain labelled choice with no action, no swatch colour and no choice swatches.
         */
        fun choiceRow(
            title: String,
            help: String,
            choices: List<String>,
            index: Int,
            value: String?,
            onChoose: (Int) -> Unit,
        ): Tv2AdvRow = Tv2AdvRow(title, help, value, null, null, choices, index, onChoose)

        /** A two-way choice; the first label is "on". */
        fun switchRow(
            title: String,
            help: String,
            on: Boolean,
            onLabel: String = "On",
            offLabel: String = "Off",
            onChange: (Boolean) -> Unit,
        ): Tv2AdvRow = choiceRow(title, help, listOf(onLabel, offLabel), if (on) 0 else 1, null) { onChange(it == 0) }
    }
}
