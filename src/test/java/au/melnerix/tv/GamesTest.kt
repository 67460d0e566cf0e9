package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Issue 26: the Games menu (J1) and Snake (J18). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class GamesTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()
    private val app get() = RuntimeEnvironment.getApplication()

    /** The Arcade tile (third row, second tile) opens the Games menu. */
    private fun gamesMenu() = tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")

    /** J1 + J18: Snake from its card in the Games menu: Play, the count-in, pause, resume, the run's end, its best kept. */
    @Test
    fun snakePausesDiesAndKeepsTheBest() {
        tv.home()
        gamesMenu()
        tv.keys("DPAD_CENTER", "DPAD_CENTER", "wait:3500", "DPAD_CENTER")
        assertEquals(SnakeActivity::class.java, tv.top.javaClass)
        assertTrue(tv.screen().contains("Paused"))
        // Resume counts in again; Up turns the snake towards the top wall, where the run ends.
        tv.keys("DPAD_CENTER", "DPAD_UP", "wait:6000")
        val over = tv.screen().substringAfter("Game over\n", "")
        assertTrue(tv.screen(), over.isNotEmpty())
        val score = over.lineSequence().first().removePrefix("> ").trim().toInt()
        assertEquals(score, SnakePrefs(app).best(SnakeMode.CLASSIC))
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        assertTrue(tv.screen().contains("Best Classic $score"))
    }
}
