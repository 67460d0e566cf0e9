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

/** The Games menu, Snake, Blocks, 2048, Glow Maze, Four in a Row. */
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

    /** Snake from its card in the Games menu: Play, the count-in, pause, resume, the run's end, its best kept. */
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

    /** The number after "Score " on screen. */
    private fun score() = Regex("Score (\\d+)").find(tv.screen())!!.groupValues[1].toInt()

    /** Blocks from its card (second row): Play, the count-in, OK drops pieces in the middle until they top out, its best kept. */
    @Test
    fun blocksTopsOutAndKeepsTheBest() {
        tv.home()
        gamesMenu()
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        assertEquals(BlocksActivity::class.java, tv.top.javaClass)
        tv.keys("DPAD_CENTER", "wait:2500")
        for (i in 0 until 40) { if (tv.screen().contains("Game over")) break; tv.keys("DPAD_CENTER") }
        assertTrue(tv.screen(), tv.screen().contains("Play again"))
        val score = score()
        assertEquals(score, app.getSharedPreferences("blocks", 0).getInt("best", 0))
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("Best $score"))
    }

    /** 2048 carries on a saved game from its menu; the last slide leaves no move, the best kept, the save dropped. */
    @Test
    fun twenty48CarriesOnASavedGameToItsEnd() {
        app.getSharedPreferences("twenty48", 0).edit()
            .putString("saved", "1200|0|8,16,8,0,64,32,64,32,8,16,8,16,16,8,16,8").commit()
        tv.home()
        gamesMenu()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertEquals(Twenty48Activity::class.java, tv.top.javaClass)
        assertTrue(tv.screen(), tv.screen().contains("> Carry on"))
        tv.keys("DPAD_CENTER", "DPAD_RIGHT")
        assertTrue(tv.screen(), tv.screen().contains("No more moves"))
        assertTrue(tv.screen().contains("Score 1200"))
        val p = app.getSharedPreferences("twenty48", 0)
        assertEquals(1200, p.getInt("best", 0))
        assertEquals(null, p.getString("saved", null))
    }

    /** Glow Maze: Play, the count-in, the hunters catch the player standing still, the end, its best kept. */
    @Test
    fun glowMazeHuntersEndTheGame() {
        tv.home()
        gamesMenu()
        tv.keys("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertEquals(GlowMazeActivity::class.java, tv.top.javaClass)
        tv.keys("DPAD_CENTER", "wait:3000")
        for (i in 0 until 15) { if (tv.screen().contains("Game over")) break; tv.keys("wait:3000") }
        assertTrue(tv.screen(), tv.screen().contains("Play again"))
        assertEquals(score(), app.getSharedPreferences("glowmaze", 0).getInt("best", 0))
    }

    /** Four in a Row: discs dropped column by column from the left, the TV answers until the game ends, the tally kept. */
    @Test
    fun fourInARowPlaysTheTvToAnEnd() {
        tv.home()
        gamesMenu()
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertEquals(FourActivity::class.java, tv.top.javaClass)
        tv.keys("DPAD_CENTER", "DPAD_LEFT", "DPAD_LEFT", "DPAD_LEFT")
        assertTrue(tv.screen(), tv.screen().contains("Your turn"))
        for (i in 0 until 40) {
            if (tv.screen().contains("Play again")) break
            tv.keys(*if (i % 3 == 2) arrayOf("DPAD_RIGHT", "DPAD_CENTER", "wait:800") else arrayOf("DPAD_CENTER", "wait:800"))
        }
        val screen = tv.screen()
        assertTrue(screen, screen.contains("Play again"))
        val prefs = FourPrefs(app, "four")
        val tally = listOf("won", "lost", "drawn").map { prefs.count(it, FourLevel.MEDIUM) }
        assertEquals(1, tally.sum())
        assertTrue(screen, screen.contains("Medium: you ${tally[0]}  \u00b7  TV ${tally[1]}  \u00b7  drawn ${tally[2]}"))
    }

}
