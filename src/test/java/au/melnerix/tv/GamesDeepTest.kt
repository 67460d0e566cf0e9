package au.melnerix.tv

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.collection.ScatterMap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.platform.AbstractComposeView
import au.melnerix.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/**
 * Mines and Deep Shaft: games whose screens ask for a frame every frame while played. Robolectric's
 * Choreographer runs a requested frame at once (pushing the clock on by the frame delay), so such a screen never lets
 * the looper go idle; once in the game the frames are paused to the clock (one per 16 ms of it), as on a TV.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class GamesDeepTest {
    companion object {
        @JvmStatic @BeforeClass fun stub() = StubServer.ensureStarted()
    }

    private val tv = TvHost()
    private val app get() = RuntimeEnvironment.getApplication()
    @Before fun frames() = ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    /** The pause outlives the test (the next one's home would run on paused frames). */
    @After fun running() = ShadowChoreographer.setPaused(false)

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Home, the Arcade tile's Games menu (three cards a row, in Games.ALL's order), the card [id] and OK; frames then follow the clock. */
    private fun open(id: String) {
        tv.openGame(id)
        ShadowChoreographer.setPaused(true)
    }

    /** A key put down (or let go) on the top activity, then [ms] of the clock. */
    private fun key(code: Int, down: Boolean = true, up: Boolean = true, ms: Long = 100) {
        val now = SystemClock.uptimeMillis()
        if (down) tv.top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        if (up) tv.top.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        tv.settle(ms)
    }

    /** Settles until [done] (the game's delays run on the wall clock), for at most 10 s of it. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) tv.settle(200)
    }

    /** The values the top activity's screen keeps remembered (its state holders), read from its compositions. */
    private fun remembered(): List<Any?> {
        fun views(v: View): Sequence<View> =
            sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
        fun Any.get(name: String) = javaClass.getMethod(name).apply { isAccessible = true }.invoke(this)!!
        // A composition's slots, and those of the layouts composed inside it (BoxWithConstraints in ScreenFit).
        fun slots(composition: Any): List<Any?> {
            val own = (composition.get("getSlotTable\$runtime").get("getSlots") as Array<*>).toList()
            return own + own.filterIsInstance<SubcomposeLayoutState>().flatMap { layout ->
                (layout.field("_state").field("nodeToNodeState") as ScatterMap<*, *>).asMap().values.flatMap { slots(it!!.get("getComposition")) }
            }
        }
        val view = views(tv.top.window.decorView).filterIsInstance<AbstractComposeView>().first()
        val wrapped = AbstractComposeView::class.java.getDeclaredField("composition").apply { isAccessible = true }.get(view)!!
        return slots(wrapped.get("getOriginal"))
    }

    /** A new Easy board, a flag planted and lifted, the timer, a win (best time kept), then a loss. */
    @Test
    fun minesWinsThenLoses() {
        open("mines")
        assertEquals(MinesActivity::class.java, tv.top.javaClass)
        val ui = remembered().filterIsInstance<MinesUi>().first()
        // New game (the menu's first row with no game yet); OK opens the middle tile and lays the mines round it.
        tv.keys("DPAD_CENTER", "DPAD_CENTER")
        val g = ui.game!!
        assertEquals(MinesPhase.PLAYING, ui.phase)
        assertTrue(g.laid && g.open[ui.cursor] && g.opened > 0)
        // The board shows what the OK opened: a digit for each open tile next to mines.
        val digits = tv.screen().lines().count { it.drop(2).matches(Regex("[1-8]")) }
        assertEquals((0 until g.size).count { g.open[it] && g.count[it] > 0 }, digits)
        // Walks the cursor to [to] with the D-pad.
        fun walk(to: Int) {
            while (ui.cursor % g.w != to % g.w) key(if (ui.cursor % g.w < to % g.w) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT)
            while (ui.cursor / g.w != to / g.w) key(if (ui.cursor / g.w < to / g.w) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP)
        }
        // A held OK plants a flag on a closed tile; OK on it then opens nothing; held again lifts it.
        val closed = (0 until g.size).first { !g.open[it] }
        walk(closed)
        tv.press("hold:DPAD_CENTER")
        assertTrue(g.flag[closed])
        tv.press("DPAD_CENTER")
        assertFalse(g.open[closed])
        tv.press("hold:DPAD_CENTER")
        assertFalse(g.flag[closed])
        // The timer counts whole seconds of play.
        until { g.seconds >= 2 }
        assertTrue("${g.seconds}", g.seconds >= 2)
        // Every safe tile but one opened as if played (seeded), the last one opened by keys: won, the time kept.
        // (A flag on the last keeps the others' spread from opening it.)
        val last = (0 until g.size).last { !g.mine[it] && !g.open[it] }
        g.flag[last] = true
        (0 until g.size).filter { !g.mine[it] && it != last }.forEach { g.reveal(it) }
        g.flag[last] = false
        walk(last)
        tv.press("DPAD_CENTER")
        until { ui.phase == MinesPhase.OVER }
        assertTrue(g.won)
        assertEquals(MinesPhase.OVER, ui.phase)
        assertTrue(ui.newBest)
        assertTrue(tv.screen().contains("Cleared!"))
        assertTrue(tv.screen().contains("your best time!"))
        assertEquals(g.seconds, prefs("mines").getLong("best_EASY", 0))
        assertEquals(g.seconds, MinesPrefs(app, "mines").best(MinesLevel.EASY))
        // Play again; OK opens the middle tile, then OK on a mine: lost, the best time stays.
        tv.keys("DPAD_CENTER", "DPAD_CENTER")
        val again = ui.game!!
        assertTrue(again !== g && again.laid)
        walk((0 until again.size).first { again.mine[it] })
        tv.press("DPAD_CENTER")
        until { ui.phase == MinesPhase.OVER }
        assertTrue(again.lost)
        assertTrue(tv.screen().contains("Boom!"))
        assertEquals(MinesPhase.OVER, ui.phase)
        assertEquals(g.seconds, MinesPrefs(app, "mines").best(MinesLevel.EASY))
    }

    /** A saved run carried on; drill down for ore, fly up and sell it, the shop's drill, save and leave, resumed later. */
    @Test
    fun deepShaftDigsSellsShopsAndResumes() {
        // A run at the surface with $500, on a shaft whose second row under the ship holds ore (seeded as a saved run).
        val seed = (1L..500L).first { DeepShaftGame(it, false).oreAt(20, 1) != null }
        val start = DeepShaftGame(seed, false).apply { cash = 500 }
        prefs("deepshaft").edit().putBoolean("howto", true).putString("run", start.save()).commit()
        open("deepshaft")
        assertEquals(DeepShaftActivity::class.java, tv.top.javaClass)
        // Carry on (the menu's first row).
        tv.keys("DPAD_CENTER")
        val game = remembered().filterIsInstance<MutableState<*>>().first { it.value is DeepShaftGame }
        val g = game.value as DeepShaftGame
        assertEquals(seed, g.seed)
        assertEquals(500, g.cash)
        // Down held: the ship drills down through the ore.
        key(KeyEvent.KEYCODE_DPAD_DOWN, up = false, ms = 1500)
        key(KeyEvent.KEYCODE_DPAD_DOWN, down = false)
        assertTrue(g.underground && g.deepest >= 4)
        val ore = g.cargoValue
        assertTrue(g.cargo.isNotEmpty())
        // Up held out of the hole, right while still up, then let go: it lands beside the hole and the hold is sold.
        key(KeyEvent.KEYCODE_DPAD_UP, up = false, ms = 2000)
        key(KeyEvent.KEYCODE_DPAD_RIGHT, up = false, ms = 800)
        key(KeyEvent.KEYCODE_DPAD_UP, down = false, ms = 1500)
        key(KeyEvent.KEYCODE_DPAD_RIGHT, down = false, ms = 500)
        assertFalse(g.underground)
        assertTrue(g.cargo.isEmpty())
        assertEquals(500 + ore, g.cash)
        assertTrue(tv.screen().contains("HOLD 0/6  \u00b7  \$0"))
        // OK at the surface opens the shop; down to the drill, OK buys the Hardened bit; Back closes the shop.
        tv.keys("DPAD_CENTER", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        assertEquals(1, g.tier(ShaftPart.DRILL))
        assertEquals(300 + ore, g.cash)
        // The shop shows the purchase: the cash left and the drill's next tier.
        val shop = tv.screen().substringAfter("Surface shop")
        assertTrue(shop, shop.contains("Cash \$${300 + ore}") && shop.contains("Carbide bit  \$600"))
        tv.press("BACK")
        // Back pauses (the run is saved); Save and leave; Back leaves the game.
        tv.press("BACK")
        assertTrue(tv.screen().contains("Paused"))
        tv.keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")
        val saved = JSONObject(prefs("deepshaft").getString("run", null)!!)
        assertEquals(300 + ore, saved.getInt("cash"))
        assertEquals(1, saved.getJSONArray("tiers").getInt(ShaftPart.DRILL.ordinal))
        tv.press("BACK")
        assertFalse(tv.top is DeepShaftActivity)
        // The card again, later: Carry on resumes the saved run.
        ShadowChoreographer.setPaused(false)
        tv.keys("DPAD_CENTER", "wait:500")
        ShadowChoreographer.setPaused(true)
        assertEquals(DeepShaftActivity::class.java, tv.top.javaClass)
        tv.keys("DPAD_CENTER")
        val resumed = remembered().filterIsInstance<MutableState<*>>().first { it.value is DeepShaftGame }.value as DeepShaftGame
        assertTrue(resumed !== g)
        assertEquals(300 + ore, resumed.cash)
        assertEquals(1, resumed.tier(ShaftPart.DRILL))
        assertEquals(g.deepest, resumed.deepest)
    }

    @Test
    fun deepShaftStackedLooseRocksFallInTurn() {
        // Two loose rocks over an open tile in column 5, stone under it: the lower rock shakes loose,
        // falls and wakes the upper one, and both come to rest on the stone.
        val g = DeepShaftGame(1L, false)
        for (row in 19..23) g.rock[row * 40 + 5] = when (row) {
            20, 21 -> ShaftRock.LOOSE
            22 -> ShaftRock.OPEN
            else -> ShaftRock.STONE
        }.ordinal.toByte()
        g.wakeAbove(5, 22)
        repeat(240) { g.step() }
        assertEquals(listOf(ShaftRock.OPEN, ShaftRock.STONE, ShaftRock.STONE), (20..22).map { g.rockAt(5, it) })
    }
}
