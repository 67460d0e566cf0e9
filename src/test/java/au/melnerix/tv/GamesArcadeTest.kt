package au.melnerix.tv

import au.melnerix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Bricks and Gems, each from its card in the Games menu to its end. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class GamesArcadeTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()
    private val app get() = RuntimeEnvironment.getApplication()
    /** Frames at the TV's 60 Hz rather than Robolectric's 1 ms: games redraw every frame. */
    @Before fun frames() = ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))

    /** Home, the Arcade tile's Games menu (three cards a row, in Games.ALL's order), the card [id] and OK. */

    /**
     * From here on a frame comes only as the clock moves on. Robolectric's running choreographer moves the clock a
     * frame and draws at once whenever a frame is asked for, so a game loop waiting for a key (the Bricks ball on the
     * paddle, an endless Gems board) never lets the looper idle and the next key is never pressed.
     */
    private fun framesByTheClock() = ShadowChoreographer.setPaused(true)
    @After fun running() = ShadowChoreographer.setPaused(false)

    /** Presses [keys] one by one until [end] holds (the keys after it are not pressed). */
    private fun playUntil(end: () -> Boolean, keys: List<String>) { for (k in keys) if (end()) break else tv.press(k) }

    /** Play, OK launches the ball, the paddle held away from it until the lives are gone; the best kept. */
    @Test
    fun bricksPlaysToGameOver() {
        tv.openGame("bricks")
        assertEquals(tv.screen(), BricksActivity::class.java, tv.top.javaClass)
        framesByTheClock()
        tv.press("DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("LIVES"))
        // OK launches the ball; the paddle, held to one side and then the other, misses it.
        val keys = List(8) { listOf("DPAD_CENTER", if (it % 2 == 0) "hold:DPAD_LEFT" else "hold:DPAD_RIGHT", "wait:2500") }
        playUntil({ tv.screen().contains("Game over") }, keys.flatten())
        val over = tv.screen()
        assertTrue(over, over.contains("Game over"))
        val score = Regex("Score (\\d+)").find(over.substringAfter("Game over"))!!.groupValues[1].toInt()
        assertTrue(over, score > 0)
        assertEquals(score, app.getSharedPreferences("bricks", 0).getInt("best", 0))
    }

    /** Endless mode, gems swapped until a match scores, the pause's End game; the best of the mode kept. */
    @Test
    fun gemsScoresAndEndsAnEndlessGame() {
        tv.openGame("gems")
        assertEquals(tv.screen(), GemsActivity::class.java, tv.top.javaClass)
        framesByTheClock()
        // Mode (second row) to Endless, up to Play.
        tv.keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_UP", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("Endless"))
        val prefs = GemsPrefs(app, "gems")
        // From the middle up to the top left corner, then row by row: OK picks up the gem, the d-pad swaps it with
        // the next one (a swap that makes no line springs back), until a swap scores.
        val walk = "UUULLL" + (0 until 8).joinToString("D") { if (it % 2 == 0) "RRRRRRR" else "LLLLLLL" }
        val dir = mapOf('U' to "DPAD_UP", 'D' to "DPAD_DOWN", 'L' to "DPAD_LEFT", 'R' to "DPAD_RIGHT")
        playUntil({ prefs.best(GemsMode.ENDLESS) > 0 }, walk.flatMap { listOf("DPAD_CENTER", dir.getValue(it)) })
        // Back pauses (a gem picked up after the scoring swap is let go by the first Back) and stops the cascade;
        // End game (third row) ends it, the score so far kept as the mode's best.
        playUntil({ tv.screen().contains("Carry on") }, listOf("BACK", "BACK"))
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        val over = tv.screen()
        val best = prefs.best(GemsMode.ENDLESS)
        assertTrue(over, best > 0 && over.contains("New best!"))
        assertTrue(over, over.contains("Score $best  \u00b7  best $best"))
    }
}
