package au.melnerix.tv

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import au.melnerix.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/** The games past the first few, each from its card in the Games menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class GamesMoreTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()
    private val app get() = RuntimeEnvironment.getApplication()
    /** Frames at the TV's 60 Hz rather than Robolectric's 1 ms: games redraw every frame. */
    @Before fun frames() = ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The rows of the drawn screen that hold a pixel of [color]. */
    private fun drawnRows(color: Color): List<Int> {
        val bmp = File("target/games-more-test.png").also { tv.png(it) }.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return (0 until bmp.height).filter { y -> (0 until bmp.width).any { px[y * bmp.width + it] == color.toArgb() } }
    }

    /** The letters on Word Guess's board (the lines of one letter just before its title), in order. */
    private fun board() = Regex("((?:. [A-Z]\n)*). WORD GUESS").find(tv.screen())!!.groupValues[1].filter { it in 'A'..'Z' }

    /** Home, the Arcade tile's Games menu (three cards a row, in Games.ALL's order), the card [id] and OK. */

    /** A saved game carried on, a card drawn and sent home, the rest finishes itself; the win is counted. */
    @Test
    fun patienceCarriesOnAndWins() {
        // Spades' foundation up to the jack, the other suits home, the king on the table, the queen in the stock.
        prefs("patience").edit().putString("saved", "1|7;11;;" + (0..10).joinToString(",") + ";" +
            (13..25).joinToString(",") + ";" + (26..38).joinToString(",") + ";" + (39..51).joinToString(",") +
            ";12;;;;;;;0,0,0,0,0,0,0").commit()
        tv.openGame("patience")
        assertEquals(PatienceActivity::class.java, tv.top.javaClass)
        assertTrue(tv.screen(), tv.screen().contains("Carry on (draw one)"))
        // Carry on; up to the stock, OK draws the queen; right to the waste, a held OK sends it home.
        tv.keys("DPAD_CENTER", "DPAD_UP", "DPAD_CENTER", "DPAD_RIGHT", "hold:DPAD_CENTER", "wait:1500")
        assertTrue(tv.screen(), tv.screen().contains("All home!"))
        assertEquals(1, PatiencePrefs(app, "patience").wins(1))
    }

    /** The daily word, a wrong guess and the answer typed and entered; the stats count the day. */
    @Test
    fun wordGuessDailyWordWins() {
        tv.openGame("wordguess")
        assertEquals(WordGuessActivity::class.java, tv.top.javaClass)
        // Daily word; a letter typed saves the board, which names the answer; Delete takes the letter back.
        tv.keys("DPAD_CENTER", "text:q")
        assertEquals("Q", board())
        val answer = prefs("wordguess").getString("daily", null)!!.substringBefore('|')
        val wrong = app.assets.open("wordguess_answers.txt").bufferedReader().readLines()
            .map { it.trim().uppercase() }.first { it.length == 5 && it != answer }
        // Down twice from Q is the keyboard's Enter key.
        tv.keys("DEL", "text:${wrong.lowercase()}", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertEquals(wrong, board())
        tv.keys("text:${answer.lowercase()}", "DPAD_CENTER", "wait:500")
        val stats = loadWordGuessStats(prefs("wordguess").getString("stats", null))
        assertEquals(1, stats.played)
        assertEquals(1, stats.won)
        assertEquals(1, stats.spread[1])
        assertTrue(tv.screen(), tv.screen().contains("Solved it in 2 guesses"))
    }

    /** A letter typed with the picker, the word checked, the grid revealed and solved. */
    @Test
    fun crosswordTypesChecksAndSolves() {
        tv.openGame("crossword")
        assertEquals(CrosswordActivity::class.java, tv.top.javaClass)
        val puzzle = CrosswordPuzzles.ALL[0]
        val letter = puzzle.letter((0 until puzzle.size).first { !puzzle.isBlock(it) }) - 'A'
        // Play, OK opens the letter picker (seven keys a row), the first square's letter, Back closes the picker.
        tv.keys("DPAD_CENTER", "DPAD_CENTER")
        repeat(letter / 7) { tv.press("DPAD_DOWN") }
        repeat(letter % 7) { tv.press("DPAD_RIGHT") }
        tv.keys("DPAD_CENTER", "BACK", "BACK", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("All good so far"))
        // Back opens the actions again: Reveal grid.
        tv.keys("BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("Solved!"))
        assertTrue(CrosswordPrefs(app, "crossword").solved(puzzle.id))
    }

    /** A saved deal with one pair left carried on, the pair picked, the board cleared, the time kept. */
    @Test
    fun mahjongClearsTheLastPair() {
        val faces = IntArray(32) { -1 }.also { it[0] = 5; it[1] = 5 }
        // "connect" marks the save as this version's (older saves are dropped on the first start).
        prefs("mahjong").edit().putBoolean("connect", true).putString("saved", "C1|SMALL|${faces.joinToString(",")}|0|42|").commit()
        tv.openGame("mahjong")
        assertEquals(MahjongActivity::class.java, tv.top.javaClass)
        // Carry on: the clock runs on from the saved 42 s in the top bar.
        tv.keys("DPAD_CENTER", "wait:3000")
        assertTrue(tv.screen(), Regex("TIME\n. 0:4[3-9]\n").containsMatchIn(tv.screen()))
        tv.keys("DPAD_CENTER", "DPAD_RIGHT", "DPAD_CENTER", "wait:1000")
        assertTrue(tv.screen(), tv.screen().contains("CLEARED"))
        assertEquals(1, prefs("mahjong").getInt("cleared_SMALL", 0))
        assertTrue(MahjongPrefs(app, "mahjong").bestTime(MahjongSize.SMALL) >= 42L)
    }

    /** A new Easy puzzle (one solution), a saved game carried on with one square left, the digit entered; the time kept. */
    @Test
    fun sudokuNewPuzzleAndSolve() {
        tv.openGame("sudoku")
        assertEquals(SudokuActivity::class.java, tv.top.javaClass)
        // New puzzle (the first row without a game) is made off the main thread.
        tv.keys("DPAD_CENTER", "wait:3000")
        val saved = SudokuPrefs(app, "sudoku").saved!!.split("|")
        assertEquals("EASY", saved[0])
        assertTrue(saved[4].count { it == '1' } >= SudokuLevel.EASY.clues)
        assertEquals(1, countSolutions(IntArray(81) { saved[5][it] - '0' }, 2))
        // Back pauses, the pause's Menu saves, Leave; then every square but one filled in the save.
        tv.keys("BACK", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        val solution = saved[3]
        val empty = (0 until 81).first { saved[4][it] == '0' }
        val values = solution.substring(0, empty) + "0" + solution.substring(empty + 1)
        SudokuPrefs(app, "sudoku").saved = (saved.take(5) + values + saved[6]).joinToString("|")
        // Leave, and Sudoku's card again.
        tv.keys("BACK", "DPAD_CENTER")
        // Carry on; the cursor starts on the middle square: walk to the empty one (the board wraps), OK opens the picker.
        tv.press("DPAD_CENTER")
        repeat((empty / 9 - 4).mod(9)) { tv.press("DPAD_DOWN") }
        repeat((empty % 9 - 4).mod(9)) { tv.press("DPAD_RIGHT") }
        tv.press("DPAD_CENTER")
        val digit = solution[empty] - '1'
        repeat(digit / 3) { tv.press("DPAD_DOWN") }
        repeat(digit % 3) { tv.press("DPAD_RIGHT") }
        tv.press("DPAD_CENTER")
        assertTrue(tv.screen(), tv.screen().contains("Solved!"))
        assertEquals(1, prefs("sudoku").getInt("solved_EASY", 0))
    }

    /** Presses [keys] one by one until the screen shows [end] (the keys after it are not pressed); the screen then. */
    private fun playUntil(end: String, keys: List<String>): String {
        for (k in keys) if (tv.screen().contains(end)) break else tv.press(k)
        return tv.screen().also { assertTrue(it, it.contains(end)) }
    }

    private fun playUntil(end: String, tries: Int, vararg keys: String) = playUntil(end, List(tries) { keys.toList() }.flatten())

    /** Play, the count-in, shots until an invader falls; Back pauses, Quit banks the score as the best. */
    @Test
    fun invadersScoresAndKeepsTheBest() {
        tv.openGame("invaders")
        assertEquals(InvadersActivity::class.java, tv.top.javaClass)
        tv.keys("DPAD_CENTER", "wait:3000")
        val score = { Regex("SCORE\n[> ]*(\\d+)").find(tv.screen())!!.groupValues[1].toInt() }
        for (i in 1..30) if (score() == 0) tv.keys("DPAD_CENTER", "wait:1000") else break
        val scored = score()
        assertTrue(scored > 0)
        tv.keys("BACK")
        // The pause menu's lines stand one under another: Paused, Resume (selected, accent), Quit to menu (dim).
        val (title, resume, quit) = listOf(InvadersColors.text, InvadersColors.accent, InvadersColors.dim).map(::drawnRows)
        assertTrue("$title $resume $quit", title.max() < resume.min() && resume.max() < quit.min())
        tv.keys("DPAD_DOWN", "DPAD_CENTER")
        assertTrue(prefs("invaders").getInt("best", 0) >= scored)
    }

    /** Play, the count-in, dig down and throw pebbles until the lives are gone; the best kept. */
    @Test
    fun burrowPlaysToGameOver() {
        tv.openGame("burrow")
        assertEquals(BurrowActivity::class.java, tv.top.javaClass)
        tv.keys("DPAD_CENTER", "wait:3000")
        val over = playUntil("Game over", 40, "hold:DPAD_DOWN", "DPAD_CENTER")
        val score = Regex("Score (\\d+)  ·  level (\\d+)").find(over)!!.groupValues[1].toInt()
        assertEquals(score, prefs("burrow").getInt("best", 0))
    }

    /** Play, the count-in, fire held while the river runs until the last craft is lost; the best kept. */
    @Test
    fun riverRunPlaysToGameOver() {
        tv.openGame("riverrun")
        assertEquals(RiverRunActivity::class.java, tv.top.javaClass)
        tv.keys("DPAD_CENTER", "wait:3000")
        val over = playUntil("Game over", 40, "hold:DPAD_CENTER")
        val score = Regex("Score (\\d+)").find(over.substringAfter("Game over"))!!.groupValues[1].toInt()
        assertEquals(score, prefs("riverrun").getInt("best", 0))
    }

    /** Play, the count-in, papers thrown while riding until the round ends; the best kept. */
    @Test
    fun paperRoundPlaysToTheEnd() {
        tv.openGame("paperround")
        assertEquals(PaperRoundActivity::class.java, tv.top.javaClass)
        tv.keys("DPAD_CENTER", "wait:3000")
        val over = playUntil("Game over", 60, "DPAD_CENTER", "DPAD_RIGHT", "wait:1000")
        val score = Regex("score (\\d+)").find(over.substringAfter("Game over"))!!.groupValues[1].toInt()
        assertEquals(score, prefs("paperround").getInt("best", 0))
    }
}
