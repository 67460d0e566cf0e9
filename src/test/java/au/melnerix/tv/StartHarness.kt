package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/**
 * The start command (README): plays the Android host for the app under Robolectric ([TvHost]). It launches the
 * activity named by -Dstart.activity (default: the launcher's MAIN/LEANBACK_LAUNCHER entry), presses the keys of
 * -Dstart.keys, and after each step prints the text on screen (focused items marked with `>`) and writes a PNG of
 * the screen to target/start/. The backend stand-in (stubs/) runs beside it. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartHarness {
    private val out = File("target/start").absoluteFile
    private val tv = TvHost()

    companion object {
        // Up before the app is: its first HTTPS request fixes the JVM's trust store, which the stand-in writes.
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    @Test
    fun start() {
        out.deleteRecursively(); out.mkdirs()
        // Frames at the TV's 60 Hz, each when the clock reaches it (rather than at once, every 1 ms): games step by the
        // frame clock, and a screen asking for a frame every frame would otherwise never let a wait end.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowChoreographer.setPaused(true)
        tv.stockHome()
        val intent = tv.start(System.getProperty("start.activity").orEmpty())
        show(0, "start ${intent.component?.shortClassName}")
        val keys = System.getProperty("start.keys").orEmpty().split(' ').filter { it.isNotEmpty() }
        keys.forEachIndexed { n, key ->
            tv.press(key)
            tv.startServices()
            show(n + 1, key)
        }
    }

    private fun show(step: Int, what: String) {
        val screen = tv.screen()
        val text = "== step $step: $what -> ${if (tv.stack.isEmpty()) "(no activity)" else tv.top.javaClass.simpleName}\n$screen"
        print(text)
        File(out, "screen.txt").appendText(text)
        tv.png(File(out, "step-$step.png"))
    }
}
