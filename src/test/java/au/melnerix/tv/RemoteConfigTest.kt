package au.melnerix.tv

import au.melnerix.stub.StubServer
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The remote config's tile switches, synced at start and after sign-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class RemoteConfigTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()

    /**
     * Retro TV is open (from its home tile) when the config switches it off: the next start's sync (what
     * MelnerixApplication runs) closes it (TileGuard) and home no longer has its tile. The account's own grants keep it.
     */
    @Test
    fun tileSwitchedOffClosesItsScreenAndLeavesHome() {
        tv.home()
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER", "wait:3000")
        assertEquals("RetroTvActivity", tv.top.javaClass.simpleName)
        // The stand-in reads its config again on every request.
        val config = File("stubs/data/config.properties")
        val kept = config.readText()
        try {
            config.writeText(kept.replace("\nfeature.retrotv=true\n", "\nfeature.retrotv=false\n"))
            val app = RuntimeEnvironment.getApplication() as MelnerixApplication
            app.appScope.launch { RemoteConfigRepository.syncAndApply(app) }
            tv.waitFor { tv.top is MainActivity }
            assertEquals("Retro TV isn't on your MELNERIX account.", ShadowToast.getTextOfLatestToast())
            assertEquals(false, (tv.top as MainActivity).tileAccessState.value["retrotv"])
            assertEquals(true, OdFocus.features(app)?.get("retrotv"))
            // From the first tile (HOME puts the focus there), row 2 is YouTube, LIVE and then the next tile, Premium.
            tv.keys("HOME", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
            tv.waitFor { tv.top !is MainActivity }
            assertEquals("OnDemandActivity", tv.top.javaClass.simpleName)
        } finally {
            config.writeText(kept)
        }
    }
}
