package au.melnerix.tv

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.media.ImageReader
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.shadows.ShadowSurfaceView
import java.util.WeakHashMap
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecList
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import au.melnerix.stub.AdbDaemon
import android.provider.Settings
import org.robolectric.util.ReflectionHelpers
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowViewRootImpl
import java.io.File
import kotlinx.coroutines.runBlocking
import java.nio.ByteBuffer
import java.time.Duration
import java.time.Instant
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Plays the Android host for the app under Robolectric, for the start command and the tests: launches activities,
 * starts and finishes them as the system would, presses keys, and reads the text on screen (focused items `>`).
 */
class TvHost {
    val stack = ArrayList<ActivityController<out Activity>>()
    val top get() = stack.last().get()
    var adbd: AdbDaemon? = null

    init {
        // Compose's main-thread dispatcher outlives Robolectric's reset between tests in a JVM, and a dispatch the reset
        // dropped from the looper leaves it marked as scheduled, so nothing on it (recomposition) runs again: schedule anew.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (f in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) ReflectionHelpers.setField(ui, f, false)
        ui.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** Launches [name] (an activity of the app), or the launcher's MAIN/LEANBACK_LAUNCHER entry when empty. */
    fun start(name: String = ""): Intent {
        decoders()
        val app = RuntimeEnvironment.getApplication()
        val intent = if (name.isNotEmpty()) {
            Intent().setClassName(app, if (name.contains('.')) name else "au.melnerix.tv.$name")
        } else {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
                .let { i -> i.setClassName(app, app.packageManager.queryIntentActivities(i, 0).first().activityInfo.name) }
        }
        launch(intent)
        settle(300)
        host()
        return intent
    }

    /**
     * The decoders a device has, as stand-ins, for the coded media of the stand-ins' streams: the live channels' MPEG-1
     * Layer II (plain TS and HLS) and Retro TV's tapes' H.263 picture. Their tones (WAV, the tapes' PCM) are PCM already,
     * which ExoPlayer hands to its audio sink without a decoder. Added again per test, as Robolectric resets them.
     */
    fun decoders() {
        for (mime in listOf("audio/mpeg-L2", "video/3gpp")) {
            val name = "stand-in.decoder.$mime"
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, PassThrough))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat().apply {
                    setString(MediaFormat.KEY_MIME, mime)
                    if (mime.startsWith("video/")) { setInteger(MediaFormat.KEY_WIDTH, 176); setInteger(MediaFormat.KEY_HEIGHT, 144) }
                }).apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }.build()).build())
        }
        // Read again: the app's start may have read the lists before.
        ReflectionHelpers.setStaticField(MediaCodecList::class.java, "sAllCodecInfos", null)
        ReflectionHelpers.setStaticField(MediaCodecList::class.java, "sRegularCodecInfos", null)
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * A pass-through decoder (each frame's bytes go out as they came, as PCM nobody hears), paced to the frames' length
     * by the wall clock, at most half a second ahead: Robolectric's AudioTrack counts what is written as played, so
     * unpaced a live stream would play out in seconds and count as ended. Per decoding thread: when the frames so far are due.
     */
    private object PassThrough : ShadowMediaCodec.CodecConfig.Codec {
        private val due = ThreadLocal.withInitial { 0L }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val at = input.position()
            // An MPEG audio frame header: sample rate by version (1, 2, 2.5) and index; a Layer II frame is 1152 samples.
            val rate = if (input.remaining() < 4 || input.get(at).toInt() and 0xFF != 0xFF) 0
                else intArrayOf(44100, 48000, 32000, 0)[(input.get(at + 2).toInt() shr 2) and 3] shr intArrayOf(2, 0, 1, 0)[(input.get(at + 1).toInt() shr 3) and 3]
            output.put(input)
            if (rate == 0) return
            val now = Instant.now().run { epochSecond * 1_000_000_000L + nano }
            due.set(maxOf(due.get(), now) + 1152 * 1_000_000_000L / rate)
            val ahead = (due.get() - now) / 1_000_000 - 500
            if (ahead > 0) try { Thread.sleep(ahead) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        }
    }

    fun launch(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val existing = stack.indexOfFirst { it.get().javaClass == cls }
        if (existing >= 0 && (cls.simpleName == "MainActivity" || intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)) {
            while (stack.size > existing + 1) stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().newIntent(intent).resume()
        } else {
            stack.lastOrNull()?.pause()?.stop()
            stack += Robolectric.buildActivity(cls, intent).setup()
        }
    }

    /** Starts what the app asked to start and drops finished activities, as the system does. */
    fun host() {
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: stack.lastOrNull()?.let { shadowOf(it.get()).nextStartedActivity } ?: break
            val component = next.component ?: next.resolveActivity(RuntimeEnvironment.getApplication().packageManager)
            if (component == null || component.packageName != RuntimeEnvironment.getApplication().packageName) {
                println("host: no activity here for $next")
                continue
            }
            launch(next.setComponent(component))
            settle(300)
        }
        while (stack.isNotEmpty() && top.isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
        }
    }

    /** Runs the services the app asked the system to start (the phone pairing page), which [host] leaves to a caller. */
    fun startServices(): List<Service> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        .map { it.component!!.className }.distinct().toList()
        .map { Robolectric.buildService(Class.forName(it).asSubclass(Service::class.java)).create().startCommand(0, 1).get() }

    /** OK pressed by hand, so what it starts is read here rather than opened as [press] does; null when nothing. */
    fun okStarts(): Intent? {
        val now = SystemClock.uptimeMillis()
        top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        top.dispatchKeyEvent(KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        settle(1500)
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: shadowOf(top).nextStartedActivity
    }

    fun settle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        do {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
            left -= 50
        } while (left > 0)
        looper.idle()
        // Compose lays out again on the next drawn frame, and Robolectric draws none: lay out as a frame would.
        roots().forEach { (it as? ViewGroup)?.let(::layOut) }
        roots().forEach(::showSurfaces)
        looper.idle()
    }

    private val surfaces = WeakHashMap<SurfaceView, ImageReader>()

    /**
     * Gives each SurfaceView shown (a player's picture) a surface, as the system does once it is laid out: Robolectric's
     * holder has none and never says it was created. An ImageReader's surface is a valid one here, as a player needs.
     */
    private fun showSurfaces(v: View) {
        if (v is ViewGroup) for (i in 0 until v.childCount) showSurfaces(v.getChildAt(i))
        if (v !is SurfaceView || v.width == 0 || surfaces.containsKey(v)) return
        // The reader is kept with its view: its surface lasts as long as it does.
        val surface = ImageReader.newInstance(176, 144, PixelFormat.RGBA_8888, 2).also { surfaces[v] = it }.surface
        val holder = object : SurfaceHolder by v.holder { override fun getSurface() = surface }
        Shadow.extract<ShadowSurfaceView>(v).fakeSurfaceHolder.callbacks.toList().forEach {
            it.surfaceCreated(holder); it.surfaceChanged(holder, PixelFormat.RGBA_8888, v.width, v.height)
        }
    }

    private fun layOut(v: ViewGroup) {
        if (v is ViewRootForTest) v.measureAndLayoutForTest() else for (i in 0 until v.childCount) (v.getChildAt(i) as? ViewGroup)?.let(::layOut)
    }

    /**
     * A key name (`DPAD_DOWN`, `BACK`, digits), `hold:KEY` or `hold:KEY:ms` (held past 600 ms of both clocks, or for ms, with repeats), `HOME`,
     * `text:abc`, `wait:ms`, or `disable:PKG`/`enable:PKG` (Disable/Enable chosen on PKG's app-details page,
     * then Back), `global:NAME=VALUE` (a Settings.Global value set on a system page, then Back).
     */
    fun press(key: String) {
        when {
            key.startsWith("wait:") -> settle(key.removePrefix("wait:").toLong())
            key.startsWith("text:") -> {
                val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(key.removePrefix("text:").toCharArray())
                events.forEach { send(it); shadowOf(Looper.getMainLooper()).idle() }
            }
            // The user's change on a system page (the host doesn't show them), then Back: Disable/Enable on a package's
            // app-details page, or a Settings.Global value (Developer options, USB debugging).
            key.startsWith("disable:") || key.startsWith("enable:") || key.startsWith("global:") -> {
                val app = RuntimeEnvironment.getApplication()
                if (key.startsWith("global:")) Settings.Global.putString(app.contentResolver, key.substringAfter(':').substringBefore('='), key.substringAfter('='))
                else setEnabled(key.substringAfter(':'), key.startsWith("enable:"))
                stack.last().pause().resume()
            }
            key == "HOME" -> launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClassName(RuntimeEnvironment.getApplication(), "au.melnerix.tv.MainActivity"))
            else -> {
                val held = key.startsWith("hold:")
                val name = key.removePrefix("hold:").substringBefore(':')
                val code = KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name")
                require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $key" }
                val now = SystemClock.uptimeMillis()
                send(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
                if (held) {
                    // Held past 600 ms by the looper clock and by the wall clock (coroutine delays), then one repeat.
                    settle(1400)
                    send(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1))
                    val ms = key.removePrefix("hold:").substringAfter(':', "0").toLong()
                    if (ms > 1400) { settle(ms - 1400); send(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 2)) }
                }
                send(KeyEvent(now, if (held) SystemClock.uptimeMillis() else now + 50, KeyEvent.ACTION_UP, code, 0))
                if (key == "BACK" && !top.isFinishing) shadowOf(Looper.getMainLooper()).idle()
            }
        }
        settle(500)
        host()
    }

    /**
     * A key goes to the window on top: the top activity, or a dialog showing over it. A dialog's window gets it through
     * its ViewRootImpl, as the system's input does, so that D-pad keys move the focus between its Views there; the
     * window is given the focus first (Robolectric focuses activity windows only). So does an activity's window with no
     * view focused (a screen whose first focus request came too early): an unhandled D-pad key then gives it the focus.
     */
    private fun send(event: KeyEvent) {
        val root = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window?.decorView?.isAttachedToWindow == true }
            ?.window?.decorView?.viewRootImpl ?: top.window.decorView.takeIf { it.findFocus() == null }?.viewRootImpl
            ?: return run { top.dispatchKeyEvent(event) }
        if (!root.view.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        root.dispatchInputEvent(event)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun keys(vararg keys: String) = keys.forEach { press(it) }

    /** Installs an app with a launcher entry named [label], as PackageManager lists it. */
    fun install(pkg: String, label: String): ComponentName {
        val app = ComponentName(pkg, "$pkg.Main")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        pm.addActivityIfNotPresent(app)
        pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return app
    }

    /** Turns [pkg] on, or off as the user does (Disable on its app-details page, or `pm disable-user`). */
    private fun setEnabled(pkg: String, on: Boolean) = RuntimeEnvironment.getApplication().packageManager.setApplicationEnabledSetting(pkg,
        if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0)

    /**
     * The Google TV's own home apps, as the TV has them: its launcher, whose HOME entry the TV prefers, and the setup
     * wizard, whose HOME entry takes over when the launcher alone is off; the TV's adb daemon; and a few ordinary apps.
     */
    fun stockHome() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        val stock = listOf("com.google.android.apps.tv.launcherx" to 2, "com.google.android.tungsten.setupwraith" to 1)
        // The TV's adb daemon (stubs/), whose `pm disable-user`/`pm enable` switch them in the package manager.
        adbd = AdbDaemon.start(stock.associate { it.first to true }, ::setEnabled)
        for ((pkg, priority) in stock) {
            val home = ComponentName(pkg, "$pkg.Home")
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true } })
            pm.addActivityIfNotPresent(home)
            pm.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT); this.priority = priority })
        }
        // The TV's ordinary apps, with launcher entries (stubs/data/apps.tsv: package, label).
        File(System.getProperty("stub.dir", "stubs"), "data/apps.tsv").readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .forEach { line -> line.split('\t').let { install(it[0], it[1]) } }
    }

    /**
     * Launches the app to home, signing in with the stand-in's [code] when asked (the account outlives Robolectric's
     * reset within one JVM), waits for the tiles (the stand-in's sites come with the account's answers, before the
     * Premium and Arcade tiles) and the home tour of a fresh install, and closes the tour (Back).
     */
    fun home(grid: Boolean = true, code: String = "MXTV2345") {
        start()
        // Typed again while signed out (the sign-in screen's text is not always read): first the sign-in screen or a
        // session is waited for, then the session.
        val signedIn = { (top as? MainActivity)?.sessionState?.value != null }
        repeat(3) {
            for (i in 1..10) if (!signedIn() && !screen().contains("Codes last 15 minutes.")) settle(1000) else break
            // Up first: it leaves the keyboard's cursor on its top row and focuses a screen that lost its first focus.
            if (!signedIn()) keys("DPAD_UP", "text:$code", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000")
            for (i in 1..10) if (!signedIn()) settle(1000) else break
        }
        // Read from the app's state: the screen text does not always reach the tiles and the tour card (drawn in a
        // BoxWithConstraints) under Robolectric.
        val ready = { (top as? MainActivity)?.run { tourStep.value != null && tileAccessState.value.isNotEmpty() && sitesState.value.isNotEmpty() } == true }
        for (i in 1..40) if (!ready()) settle(1000) else break
        settle(1000)
        if ((top as? MainActivity)?.tourStep?.value != null) keys("BACK")
        // The walks from home go by the grid (3 a row): the account's Showcase rows layout is set to Grid as Settings' Layout row does.
        val main = top as? MainActivity
        main?.sessionState?.value?.let { s -> main.advancedFor(s).run { if (grid && home.style == HomeStyle.CHANNELS) updateHome(home.copy(style = HomeStyle.GRID), false) } }
        settle(500)
    }

    /** From home by keys: the Arcade tile, then the game [id]'s card on the Games menu (3 a row, in Games.ALL order). */
    fun openGame(id: String) {
        home()
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")
        val at = Games.ALL.indexOfFirst { it.id == id }
        repeat(at / 3) { press("DPAD_DOWN") }
        repeat(at % 3) { press("DPAD_RIGHT") }
        keys("DPAD_CENTER", "wait:500")
        waitFor(500) { top !is MainActivity }
    }

    /**
     * From home by keys: the MELNERIX Premium tile (third row, first), until its home shows Continue Watching. A fresh
     * JVM's first home can still take the keys elsewhere (seen once): home again and retry once.
     */
    fun openPremium(code: String = "MXTV2345") {
        for (attempt in 1..2) {
            home(code = code)
            keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
            waitFor { top.javaClass.simpleName == "OnDemandActivity" && "Continue Watching" in screen() }
            if (top.javaClass.simpleName == "OnDemandActivity") break
        }
    }

    /** From home by keys: the LIVE tile (second row, middle), then the look it opens and its first load. */
    fun openLive() {
        home()
        keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")
        waitFor { top !is MainActivity }
        press("wait:3000")
    }

    /**
     * Waits while one of Retro TV's channels [ids] is in its bumper or less than 90 s from its tape's end: the
     * stand-in plays the schedule by the wall clock, and a channel between tapes shows its bumper card, not the tape.
     */
    fun clearOfBumpers(vararg ids: String) {
        while (true) {
            val wait = ids.maxOf { id ->
                val n = runBlocking { RetroTvClient.now(id) }
                if (n.bump || n.durationMs - n.offsetMs < 90_000) n.next.first().startsAt - n.startsAt - n.offsetMs + 1000 else 0
            }
            if (wait <= 0) return
            Thread.sleep(wait)
        }
    }

    /** Waits, [ms] at a time and ten times at most, until [until] holds (an activity opened, a state reached). */
    fun waitFor(ms: Long = 1000, until: () -> Boolean) {
        for (i in 1..10) if (!until()) press("wait:$ms") else break
    }

    private fun roots(): List<View> {
        val wm = WindowManagerGlobal.getInstance()
        return wm.viewRootNames.mapNotNull { wm.getRootView(it) }.filter { it.isShown }
    }

    /** The text on screen, one line per item, focused items marked `>`. */
    fun screen(): String {
        settle(300)
        host()
        val text = StringBuilder()
        if (stack.isNotEmpty()) roots().ifEmpty { listOf(top.window.decorView) }.forEach { dump(it, text) }
        return text.toString()
    }

    fun png(file: File) = render()?.let { bmp -> file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }

    private fun render(): Bitmap? {
        val views = if (stack.isEmpty()) emptyList() else roots().ifEmpty { listOf(top.window.decorView) }
        if (views.isEmpty()) return null
        val decor = views.first()
        val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        views.forEach { v ->
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        return bmp
    }

    private fun dump(v: View, text: StringBuilder) {
        if (!v.isShown) return
        when {
            v is ViewRootForTest -> semantics(v.semanticsOwner.unmergedRootSemanticsNode, false, text)
            v is TextView && v.text.isNotEmpty() -> text.append(if (v.isFocused) "> " else "  ").append(v.text).append('\n')
            v is TextView && v.isFocused -> text.append("> [").append(v.hint ?: "").append("]\n")
        }
        if (v is ViewGroup && v !is ViewRootForTest) for (i in 0 until v.childCount) dump(v.getChildAt(i), text)
    }

    private fun semantics(n: SemanticsNode, focusedAbove: Boolean, text: StringBuilder) {
        val focused = focusedAbove || n.config.getOrNull(SemanticsProperties.Focused) == true
        val words = (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[$it]") }
            ?: n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
        if (words.isNotEmpty()) text.append(if (focused) "> " else "  ").append(words.joinToString(" ")).append('\n')
        else if (focused && !focusedAbove) text.append("> (focused)\n")
        n.children.forEach { semantics(it, focused, text) }
    }
}
