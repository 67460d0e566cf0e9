package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs
import kotlin.math.floor
import kotlin.random.Random

class PaperRoundGame {

    companion object {
        private const val LANE_H = 120f
        private const val ROAD_TOP = 540f

        const val BIKE_X = 420f

        const val MAX_MISSES = 5
        private const val START_PAPERS = 8
        val WINDOW_DX = floatArrayOf(110f, 310f)
    }

    enum class Event { LAND, MISS, CRASH, DAY, WIN, OVER, LANE, THROW }

    var day = 1
    var score = 0; internal set
    var misses = 0; internal set
    var papers = 0; internal set
    var mailboxes = 0; internal set
    var doorsteps = 0; internal set
    var lawns = 0; internal set
    var windows = 0; internal set
    var crashes = 0; internal set
    var frames = 0; internal set

    var lane = 2
        internal set
    var bikeY = ROAD_TOP + 2 * LANE_H


    var bikeX = 0f; internal set

    var speed = 0f; internal set

    var fallen = 0; internal set


    var safe = 0; internal set

    var cooldown = 0


    var houses = listOf<PaperHouse>()
        internal set
    val obstacles = mutableListOf<PaperObstacle>()
    val bundles = mutableListOf<PaperBundle>()
    val flying = mutableListOf<PaperFlight>()
    val pops = mutableListOf<PaperPop>()

    var steer = 0

    var dayDone = false; internal set
    var over = false; internal set
    var summary: PaperDaySummary? = null
        private set

    val delivered: Int
        get() = houses.count { it.subscriber && it.got != null && !it.missed }

    val subscribers: Int
        get() = houses.count { it.subscriber }

    /**
     * The set holds each event kind once per consume, in the order it was first raised.
     */
    internal val events = linkedSetOf<Event>()
    internal fun consumeEvents(): Set<Event> {
        val out = events.toSet()
        events.clear()
        return out
    }

    private val rng = Random.Default

    /**
     * This block must stay below the rng and events initializers, since startDay reads rng and
     * initializers run in source order.
     */
    init { startDay() }

    private val cruise: Float
        get() = (330f + (day - 1) * 35f).coerceAtMost(620f)

    fun changeLane(d: Int): Boolean {
        // No lane change happens while the day is finished or the rider is down. The clamp keeps
        // lanes 0 to 3, and a move that goes nowhere raises no event.
        if (over || dayDone || fallen > 0) return false
        val nl = (lane + d).coerceIn(0, 3)
        if (nl == lane) return false
        lane = nl
        events += Event.LANE
        return true
    }

    internal fun target(x: Float): Triple<PaperHouse?, PaperLanding, Float> {
        // Houses stand 440 apart from x = 900, so x = 1530 picks house 1 at 1340, giving dx = 190,
        // a door hit. A landing in a house's first 22 units or off the street counts as lawn.
        val h = houses.getOrNull(floor((x - 900f) / 440f).toInt())
            ?.takeIf { x - it.x >= 22f }
            ?: return Triple(null, PaperLanding.LAWN, 410f)
        val dx = x - h.x
        if (abs(dx - 400f) <= 30f)
            return Triple(h, PaperLanding.MAILBOX, 440f)
        if (abs(dx - 210f) <= 50f)
            return Triple(h, PaperLanding.DOOR, 350f)
        for (w in WINDOW_DX) if (abs(dx - w) <= 40f)
            return Triple(h, PaperLanding.WINDOW, 230f)
        return Triple(h, PaperLanding.LAWN, 410f)
    }


    /** Bike speeds for steer -1 (held back), 0 (cruise) and 1 (held on). */
    private fun wantSpeed(): Float = cruise * when {
        steer < 0 -> 0.55f
        steer > 0 -> 1.5f
        else -> 1f
    }

    /**
     * One step of the ride (60 a second): the bike rolls on and drifts to its lane, sleeping dogs
     * and skaters wake as it nears, a touch on an obstacle brings the rider down, bundles are
     * picked up, papers in flight land, houses ridden past unserved count as misses, and the day
     * ends past the last house.
     */
    fun step() {
        if (over || dayDone) return
        frames++
        if (cooldown > 0) cooldown--
        pops.forEach { it.age++ }
        pops.removeAll { it.age > 60 }

        if (fallen > 0) {
            // Down: the bike stops; back up, the rider is safe for two seconds.
            speed = 0f
            fallen--
            if (fallen == 0) safe = 120
        } else {
            if (safe > 0) safe--
            val want = wantSpeed()
            speed += (want - speed).coerceIn(-12f, 8f)
            bikeX += speed / 60f
        }
        val laneY = ROAD_TOP + lane * LANE_H
        bikeY += (laneY - bikeY).coerceIn(-12f, 12f)

        for (o in obstacles) {
            if (!o.awake && o.x - bikeX < 900f) o.awake = true
            if (o.awake) when (o.kind) {
                PaperObstacleKind.SKATER -> o.x -= 2.5f
                PaperObstacleKind.DOG -> o.y += (bikeY - o.y).coerceIn(-1.5f, 1.5f)
                else -> {}
            }
            if (fallen == 0 && safe == 0) {
                val reach = if (o.kind == PaperObstacleKind.CAR) 150f else 56f
                if (abs(o.x - bikeX) < reach && abs(o.y - bikeY) < 44f) crash()
            }
        }
        for (b in bundles) {
            if (!b.taken && fallen == 0 && abs(b.x - bikeX) < 56f && abs(b.y - bikeY) < 56f) {
                b.taken = true
                papers += 5
                pop(b.x, b.y - 80f, "+5 papers", true)
            }
        }
        obstacles.removeAll { PaperRoundGameAction(this, 0)(it) as Boolean }
        bundles.removeAll { PaperRoundGameAction(this, 3)(it) as Boolean }

        // Papers fly on with the speed they left with and climb toward the houses; each lands
        // where it first reaches the height of what lies under it.
        val landed = flying.filter { f ->
            f.x += f.speed / 60f + 4f
            f.y -= 9f
            val (h, spot, y) = target(f.x)
            if (f.y > y) return@filter false
            land(h, spot, f.x, y)
            true
        }
        flying.removeAll(landed)

        for (h in houses) {
            if (!h.passed && h.x + 440f < bikeX - 200f) {
                h.passed = true
                if (h.wanting) miss(h, false)
            }
        }
        if (!over && bikeX > 900f + houses.size * 440f + 200f) endDay()
    }

    private fun crash() {
        fallen = 60
        speed = 0f
        crashes++
        steer = 0
        events += Event.CRASH
        pop(bikeX, bikeY - 110f, "Crash!", false)
        // Three crashes end the round (the three markers of PaperRoundGameAction).
        if (crashes >= 3 && !over) {
            over = true
            events += Event.OVER
        }
    }

    /** Scores a paper landing on [spot] of [h] (or the street when [h] is null) at ([x], [y]). */
    private fun land(h: PaperHouse?, spot: PaperLanding, x: Float, y: Float) {
        if (h == null) return
        if (spot == PaperLanding.WINDOW) {
            if (h.windowBroken) return
            h.windowBroken = true
            windows++
            if (h.subscriber) {
                // A subscriber's broken window loses the house for the day.
                pop(x, y - 40f, "Window!", false)
                if (!h.missed) miss(h, true)
            } else {
                score += 50
                pop(x, y - 40f, "Smash! +50", true)
                events += Event.LAND
            }
            return
        }
        if (!h.wanting) return
        h.got = spot
        val points = when (spot) {
            PaperLanding.MAILBOX -> { mailboxes++; 250 }
            PaperLanding.DOOR -> { doorsteps++; 100 }
            else -> { lawns++; 50 }
        }
        score += points
        pop(x, y - 40f, "+$points", true)
        events += Event.LAND
    }

    /** The day's tally: papers left over earn 10 each, every subscriber served earns 500 more. */
    private fun endDay() {
        dayDone = true
        val perfect = delivered == subscribers
        val bonus = papers * 10 + if (perfect) 500 else 0
        score += bonus
        summary = PaperDaySummary(day, subscribers, delivered, mailboxes, doorsteps, lawns, windows, papers, bonus)
        events += if (perfect) Event.WIN else Event.DAY
    }

    internal fun miss(h: PaperHouse, thrown: Boolean) {
        h.missed = true
        misses++
        if (!thrown) pop(h.x + 210f, 60f, "Missed!", false)
        events += Event.MISS
        // The game ends only once, however many misses follow.
        if (misses >= MAX_MISSES && !over) {
            over = true
            events += Event.OVER
        }
    }

    internal fun pop(x: Float, y: Float, text: String, good: Boolean) {
        pops += PaperPop(x, y, text, good)
    }

    fun startDay() {
        dayDone = false
        summary = null
        misses = 0; mailboxes = 0; doorsteps = 0; lawns = 0; windows = 0
        bikeX = 0f
        lane = 2
        bikeY = ROAD_TOP + 2 * LANE_H
        speed = cruise * 0.6f
        fallen = 0
        safe = 0
        cooldown = 0
        flying.clear()
        pops.clear()
        papers = START_PAPERS

        // Day 1 has 20 houses with subscription odds of 0.53. From day 7 both stay at 44 and 0.7.
        val count = (16 + day * 4).coerceAtMost(44)
        val subRate = (0.5f + day * 0.03f).coerceAtMost(0.7f)
        houses = (0 until count).map { i ->
            PaperHouse(i, 900f + i * 440f, rng.nextFloat() < subRate, rng.nextInt(6))
        }
        obstacles.clear()
        bundles.clear()
        val d = day.toFloat()

        // On day 1 gaps run from 760 to 1320, and the minimum holds at 360 from day 8.
        val gapMin = (820f - 60f * d).coerceAtLeast(360f)
        val gapSpan = (620f - 30f * d).coerceAtLeast(260f)
        var x = 1500f
        var sinceBundle = 1100f
        // Obstacles keep coming until 640 units past the last house.
        val end = 900f + houses.size * 440f + 200f
        while (x < end) {
            val roll = rng.nextFloat()
            val kind = when {
                // On day 1 a roll below 0.22 falls through to a drain.
                day >= 2 && roll < 0.22f -> PaperObstacleKind.SKATER
                roll < 0.44f -> PaperObstacleKind.DRAIN
                roll < 0.72f -> PaperObstacleKind.CAR
                else -> PaperObstacleKind.DOG
            }
            val lr = when (kind) {
                PaperObstacleKind.SKATER -> 1 + rng.nextInt(3)
                PaperObstacleKind.DRAIN -> 1
                PaperObstacleKind.CAR -> 0
                PaperObstacleKind.DOG -> listOf(0, 2, 3)[rng.nextInt(3)]
            }
            obstacles += PaperObstacle(x, ROAD_TOP + lr * LANE_H, kind)

            val gap = gapMin + rng.nextFloat() * gapSpan
            sinceBundle += gap
            // The first bundle waits for at least 1100 more units of gaps. Bundles sit halfway to
            // the next obstacle and never in lane 1, where drains lie.
            if (sinceBundle > 2200f) {
                bundles += PaperBundle(x + gap / 2f, ROAD_TOP + listOf(0, 2, 3)[rng.nextInt(3)] * LANE_H)
                sinceBundle = 0f
            }
            x += gap
        }
    }
}

/** The screen's phases: the menu, the count-in, riding, down after a crash, paused, the day's
 *  summary, and game over. */
enum class PaperPhase { MENU, COUNTDOWN, PLAYING, FALLING, PAUSED, SUMMARY, OVER }

/** Where a paper lands at a house (or the street's lawn when it lands by no house). */
enum class PaperLanding { LAWN, MAILBOX, DOOR, WINDOW }

/** What is in the way on the street, in the order the street drawing (PaperRoundLambda13) reads. */
enum class PaperObstacleKind { DRAIN, CAR, DOG, SKATER }

/** A thrown paper in the air: where it is and the bike's speed it left with. */
class PaperFlight(var x: Float, var y: Float, val speed: Float)

/** Banks the round's score under "best" when it beats the kept one. */
fun paperKeepBest(prefs: PaperPrefs, game: MutableState<PaperRoundGame>, newBest: MutableState<Boolean>? = null) {
    if (game.value.score > prefs.best) {
        prefs.p.edit().putInt("best", game.value.score).apply()
        newBest?.value = true
    }
}

/** A new round from day one, counted in from 3 (the last round's score banked first). */
fun paperNewGame(
    prefs: PaperPrefs,
    game: MutableState<PaperRoundGame>,
    frame: MutableIntState,
    newBest: MutableState<Boolean>,
    countdown: MutableIntState,
    phase: MutableState<PaperPhase>,
) {
    paperKeepBest(prefs, game)
    game.value = PaperRoundGame()
    frame.intValue++
    newBest.value = false
    countdown.intValue = 3
    phase.value = PaperPhase.COUNTDOWN
}

/** Back to the menu on its first row, the round's score banked. */
fun paperToMenu(prefs: PaperPrefs, game: MutableState<PaperRoundGame>, phase: MutableState<PaperPhase>, menuIdx: MutableIntState) {
    paperKeepBest(prefs, game)
    menuIdx.intValue = 0
    phase.value = PaperPhase.MENU
}

/** A folded paper centred at [at]: a white roll with a grey band. */
fun DrawScope.drawPaper(at: Offset) {
    drawRoundRect(PaperColors.paper, Offset(at.x - 22f, at.y - 7f), Size(44f, 14f), CornerRadius(5f, 5f))
    drawLine(Color(0xFF8C939E), Offset(at.x - 4f, at.y - 7f), Offset(at.x - 4f, at.y + 7f), 3f)
}
