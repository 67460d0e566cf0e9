package au.melnerix.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import au.melnerix.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README): plays the Android host for the app under Robolectric. It launches the activity named
 * by -Dstart.activity (default: the launcher's MAIN/LEANBACK_LAUNCHER entry), presses the keys of -Dstart.keys, starts
 * and finishes activities as the system would, and after each step prints the text on screen (focused items marked
 * with `>`) and writes a PNG of the screen to target/start/. The backend stand-in (stubs/) runs beside it.
 * Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A plain Application stands in for the manifest's MelnerixApplication until that class is in the build.
@Config(qualifiers = "w960dp-h540dp-land-xhdpi", application = android.app.Application::class)
class StartHarness {
    private val out = File("target/start").absoluteFile
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val top get() = stack.last().get()

    @Test
    fun start() {
        StubServer.ensureStarted()
        out.deleteRecursively(); out.mkdirs()
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("start.activity").orEmpty()
        val intent = if (name.isNotEmpty()) {
            Intent().setClassName(app, if (name.contains('.')) name else "au.melnerix.tv.$name")
        } else {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
                .let { i -> i.setClassName(app, app.packageManager.queryIntentActivities(i, 0).first().activityInfo.name) }
        }
        launch(intent)
        show(0, "start ${intent.component?.shortClassName}")
        val keys = System.getProperty("start.keys").orEmpty().split(' ').filter { it.isNotEmpty() }
        keys.forEachIndexed { n, key ->
            press(key)
            show(n + 1, key)
        }
    }

    private fun launch(intent: Intent) {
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
    private fun host() {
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

    private fun settle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        do {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
            left -= 50
        } while (left > 0)
        looper.idle()
    }

    private fun press(key: String) {
        when {
            key.startsWith("wait:") -> settle(key.removePrefix("wait:").toLong())
            key.startsWith("text:") -> {
                val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(key.removePrefix("text:").toCharArray())
                events.forEach { top.dispatchKeyEvent(it); shadowOf(Looper.getMainLooper()).idle() }
            }
            key == "HOME" -> launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClassName(RuntimeEnvironment.getApplication(), "au.melnerix.tv.MainActivity"))
            else -> {
                val code = KeyEvent.keyCodeFromString(if (key.startsWith("KEYCODE_")) key else "KEYCODE_$key")
                require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $key" }
                val now = SystemClock.uptimeMillis()
                top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
                top.dispatchKeyEvent(KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0))
                if (key == "BACK" && !top.isFinishing) shadowOf(Looper.getMainLooper()).idle()
            }
        }
        settle(500)
        host()
    }

    private fun roots(): List<View> {
        val wm = WindowManagerGlobal.getInstance()
        return wm.viewRootNames.mapNotNull { wm.getRootView(it) }.filter { it.isShown }
    }

    private fun show(step: Int, what: String) {
        settle(300)
        host()
        val text = StringBuilder("== step $step: $what -> ${if (stack.isEmpty()) "(no activity)" else top.javaClass.simpleName}\n")
        val views = if (stack.isEmpty()) emptyList() else roots().ifEmpty { listOf(top.window.decorView) }
        views.forEach { dump(it, text) }
        print(text)
        File(out, "screen.txt").appendText(text.toString())
        if (views.isEmpty()) return
        val decor = views.first()
        val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        views.forEach { v ->
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        File(out, "step-$step.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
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
