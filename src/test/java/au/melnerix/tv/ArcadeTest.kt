package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The retro arcade from its card in the Games menu: the rows of bundled (assets/games/atari) and server
 * ROMs (stubs/data/arcade.tsv, ArcadeHost), installing the cores, a ROM booted in the emulator and its Back menu.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class ArcadeTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()
    private val app get() = RuntimeEnvironment.getApplication()
    private val core get() = ServerCores.coreFile(app, "stella2014")

    @After fun leave() = tv.press("HOME")

    /** The Atari core as installArcade leaves it, so the grid opens without the install screen. */
    private fun installed() = core.apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }

    /** Right along the row to Comet Drift, the server library's first game (after the two bundled ones), once listed. */
    private fun toServerGame() {
        for (i in 1..10) if (!tv.screen().contains("Comet Drift")) tv.keys("DPAD_RIGHT", "wait:500") else break
    }

    /** The bundled games, then the server's; the D-pad moves along the row; Back leaves. */
    @Test
    fun rowsJoinBundledAndServerGames() {
        installed()
        tv.openGame("atari")
        assertEquals(ArcadeActivity::class.java, tv.top.javaClass)
        assertTrue(tv.screen(), tv.screen().contains("Star Garden"))
        toServerGame()
        assertTrue(tv.screen(), tv.screen().contains("Comet Drift"))
        tv.keys("BACK")
        assertTrue(tv.top.javaClass.simpleName, tv.top is MainActivity)
    }

    /** The install screen shows the error it meets (a file where the cores' folder goes), then OK downloads. */
    @Test
    fun installShowsAnErrorThenDownloadsTheCore() {
        core.parentFile!!.apply { parentFile!!.mkdirs(); writeText("in the way") }
        tv.openGame("atari")
        assertTrue(tv.screen(), tv.screen().contains("Install the arcade"))
        tv.keys("DPAD_CENTER")
        tv.waitFor { tv.screen().contains("OK to try again") }
        assertTrue(tv.screen(), tv.screen().contains("OK to try again"))
        core.parentFile!!.delete()
        tv.keys("DPAD_CENTER")
        tv.waitFor { core.isFile }
        assertEquals(65536L, core.length())
        tv.waitFor { tv.screen().contains("Star Garden") }
        assertTrue(tv.screen(), tv.screen().contains("OK to play"))
    }

    /** OK on a server game downloads its ROM and boots it; Back opens Reset, Select, Quit; Quit goes back. */
    @Test
    fun okBootsAServerGameAndBackOpensItsMenu() {
        installed()
        tv.openGame("atari")
        toServerGame()
        tv.keys("DPAD_CENTER")
        tv.waitFor { tv.top is GameEmulatorActivity }
        assertEquals("Comet Drift", tv.top.title)
        assertEquals(4096L, File(app.cacheDir, "roms/atari/Comet_Drift.a26").length())
        tv.keys("BACK")
        val menu = tv.screen()
        assertTrue(menu, menu.contains("Reset") && menu.contains("Select") && menu.contains("Quit"))
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertEquals(ArcadeActivity::class.java, tv.top.javaClass)
    }
}
