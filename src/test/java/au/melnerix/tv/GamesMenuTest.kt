package au.melnerix.tv

import android.content.ComponentName
import au.melnerix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The Games menu, the best on its cards, the Snake widget on home. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class GamesMenuTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()
    private val app get() = RuntimeEnvironment.getApplication()

    /** The Arcade tile (third row, second tile) opens the Games menu. */
    private fun gamesMenu() = drawn("DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")

    /**
     * Presses [keys] on home with the screen drawn before and after each, as the start command does: home's tiles sit in
     * a BoxWithConstraints, composed and laid out only when drawn under Robolectric, and the D-pad over them follows
     * their rows (without frames the Arcade tile's OK did not open the menu in some runs).
     */
    private fun drawn(vararg keys: String) {
        frame()
        keys.forEach { tv.press(it); frame() }
    }

    private fun frame() = tv.png(File("target/games-menu-test.png"))

    /** D-pad moves over the 3-column grid, OK starts the game, Back closes; a game that can't open says so. */
    @Test
    fun gamesMenuStartsAGameAndClosesOnBack() {
        tv.home()
        gamesMenu()
        assertTrue(tv.screen(), tv.screen().contains("Deep Shaft"))
        // Right then down: the second row's middle card, Games.ALL[4].
        tv.keys("DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER")
        assertEquals(Games.ALL[4].activity, tv.top.javaClass)
        tv.keys("BACK")
        assertEquals(MainActivity::class.java, tv.top.javaClass)
        // A game the system can't start: its toast, and the menu stays open.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).removeActivity(ComponentName(app, Games.ALL[4].activity))
        tv.keys("DPAD_CENTER")
        assertEquals(MainActivity::class.java, tv.top.javaClass)
        assertEquals("Deep Shaft couldn't be opened.", ShadowToast.getTextOfLatestToast())
        assertTrue(tv.screen().contains("Deep Shaft"))
        tv.keys("BACK")
        assertTrue(tv.screen(), !tv.screen().contains("Deep Shaft"))
    }

    /** A best kept while a game runs shows on its card when home resumes. */
    @Test
    fun cardShowsTheBestReadOnResume() {
        tv.home()
        gamesMenu()
        assertTrue(tv.screen(), Regex("Snake\n. Play\n").containsMatchIn(tv.screen()))
        tv.keys("DPAD_CENTER")
        assertEquals(SnakeActivity::class.java, tv.top.javaClass)
        SnakePrefs(app).saveBest(SnakeMode.WRAP, 12)
        tv.keys("BACK")
        assertEquals(MainActivity::class.java, tv.top.javaClass)
        assertTrue(tv.screen(), Regex("Snake\n. Best 12\n").containsMatchIn(tv.screen()))
    }

    /** A layout holding the Snake widget shows Snake's best on home; OK on it opens Snake. */
    @Test
    fun snakeWidgetShowsTheBestAndOpensSnake() {
        tv.home()
        val s = OdFocus.loadSession(app)!!
        HomeLayout.savePrefs(app, s.serverUrl, s.username,
            HomeLayout.loadPrefs(app, s.serverUrl, s.username).let { it.copy(widgets = it.widgets + "widget:snake") })
        SnakePrefs(app).saveBest(SnakeMode.WRAP, 12)
        // Home reads its layout again when it resumes: here, on the way back from Snake's card.
        gamesMenu()
        drawn("DPAD_CENTER", "BACK", "BACK")
        val home = tv.screen()
        assertTrue(home, Regex("Snake\n. Best 12\n").containsMatchIn(home) && !home.contains("Glow Maze"))
        // Focus stayed on the Arcade tile's old place (Premium, now that the widget is second); up twice is the widget.
        drawn("DPAD_UP", "DPAD_UP", "DPAD_CENTER")
        assertEquals(SnakeActivity::class.java, tv.top.javaClass)
    }
}
