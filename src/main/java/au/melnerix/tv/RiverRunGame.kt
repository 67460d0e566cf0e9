/*
 * Runs one river-run session. It holds the ship, camera, lives, score, fuel and control inputs,
 * and builds the river lazily in 4800-unit sections. Each section is built once, from a random
 * generator derived from the game's seed and the section index. slice and banks read a section's
 * bank edges per row and interpolate between rows, and inWater and overlaps use them for hit
 * tests. fire, crash and addScore change the session state and record what happened in an
 * insertion-ordered event set.
 */
package au.melnerix.tv

import kotlin.math.abs
import kotlin.math.floor
import kotlin.random.Random

/** The river is built in sections of 240 rows, 20 units apart (4800 units per section). */
class RiverRunGame(val start: RiverStart) {

    /**
     * Chosen fresh for each game; every section's generator is derived from it, so a section's
     * layout depends only on this seed and its index.
     */
    val seed = Random.nextLong()

    val withThings = true

    var frames = 0
    var camera = 0f
    /**
     * The ship stays 150 units ahead of the camera; camera 1000 puts it at y 1150.
     */
    val playerY: Float get() = camera + 150f
    var playerX = 800f
    /**
     * Level 0 cruises at 4.5; level 7 would reach 6.6 and is capped at 6.5.
     */
    var speed = cruise(start.level)

    var lives = start.lives
    var score = 0
    var fuel = 1f

    var throttle = 0
    var steer = 0
    var firing = false

    internal val _shots = ArrayList<RiverShot>()
    val shots: List<RiverShot> get() = _shots
    internal val _blasts = ArrayList<RiverBlast>()
    val blasts: List<RiverBlast> get() = _blasts

    var respawn = 0

    var lastCrash: RiverCrash? = null

    var over = false

    /** Sections below this index are generated with their bridge already down. */
    var checkpoint = 0

    /**
     * As a set, the same event raised twice is held once, and the linked set keeps the order
     * events were first added.
     */
    internal val _events = LinkedHashSet<RiverRunGame.Event>()
    val events: Set<RiverRunGame.Event> get() = _events

    enum class Event { CRASH, GAME_OVER, BRIDGE, EXTRA_LIFE, LEVEL_COMPLETE, NEW_BEST, SHOT,
        // raised by the game loop (riverRunLoop)
        OVER, RESPAWN, KILL, BRIDGE_DOWN, FUELING, LOW_FUEL, CHECKPOINT }

    // ---- the world, generated in chunks --------------------------------------

    internal val sections = HashMap<Int, RiverSection>()

    /**
     * getOrPut caches each section, so generation runs once per index. The difficulty level is n
     * plus the starting level. At level 0 widths range 600 to 1150 with fork chance 0.3; at level
     * 10 they clamp to 300 to 760 with fork chance 0.65.
     */
    fun sectionAt(n: Int): RiverSection = sections.getOrPut(n) {
        val level = n + start.level
        val rng = Random(seed * 1_000_003L + n)
        val openL = FloatArray(240); val openR = FloatArray(240)
        val isleL = FloatArray(240); val isleR = FloatArray(240)
        val lv = level.toFloat()
        val openW = (1150f - 40f * lv).coerceAtLeast(760f)
        val narrowW = (600f - 40f * lv).coerceAtLeast(300f)
        val forkProb = (0.08f * lv + 0.3f).coerceAtMost(0.65f)

        var centre = 800f; var open = 360f; var isl = 0f
        var wAim = 360f; var cAim = 800f; var iAim = 0; var fAim = 0f
        for (r in 0 until 240) {
            // Both ends of a section stay a plain straight channel so sections join up.
            if (r in 14 until 160) {
                // Every 18 to 39 rows new targets are drawn: a width, a centre that lets that
                // width fit inside 70..1530, and an island only from row 50 on, when the width
                // exceeds 700.
                if (--iAim <= 0) {
                    iAim = rng.nextInt(18, 40)
                    wAim = (openW - narrowW) * rng.nextFloat() + narrowW
                    cAim = (2f * rng.nextFloat() - 1f) * ((1460f - wAim) / 2f) + 800f
                    fAim = if (r >= 50 && wAim > 700f && rng.nextFloat() < forkProb) (wAim - 380f).coerceAtMost(440f)
                           else 0f
                }
            } else {
                // The ends aim at a 360-wide channel centred on 800, matching the 620..980 edges
                // slice gives for rows before the start.
                cAim = 800f; wAim = 360f; fAim = 0f
            }
            // Centre and width move toward their targets by at most 7 and 10 units per row, and
            // the centre is then clamped so the channel stays within 70..1530.
            val stepped = (cAim - centre).coerceIn(-7f, 7f) + centre
            open = (wAim - open).coerceIn(-10f, 10f) + open
            val half = open / 2
            centre = stepped.coerceIn(70f + half, 1530f - half)
            // Capping the island at open minus 380 leaves each side channel at least 190 units
            // wide.
            val isleMax = (open - 380f).coerceAtLeast(0f)
            isl = ((fAim.coerceAtMost(isleMax) - isl).coerceIn(-14f, 14f) + isl).coerceIn(0f, isleMax)
            if (isl < 6f && fAim == 0f) isl = 0f
            openL[r] = centre - half; openR[r] = centre + half
            val isleHalf = isl / 2
            isleL[r] = centre - isleHalf; isleR[r] = centre + isleHalf
        }
        // nine-row moving average over every edge
        for (field in listOf(openL, openR, isleL, isleR)) {
            // Averaging reads from a copy so smoothed values don't feed later rows; indices are
            // clamped, so end rows count repeatedly.
            val src = field.copyOf()
            for (i in field.indices) {
                var s = 0f
                for (j in (i - 4)..(i + 4)) { s += src[j.coerceIn(0, field.size - 1)] }
                field[i] = s / 9
            }
        }
        val things = if (withThings) generateThings(rng, n, isleL, isleR, openL, openR, level) else ArrayList()
        val section = RiverSection(n, openL, openR, isleL, isleR, things)
        // A section below the checkpoint is created with its bridge already down.
        if (n < checkpoint) section.bridgeUp = false
        section
    }

    private fun generateThings(
        rng: Random, n: Int, isleL: FloatArray, isleR: FloatArray, openL: FloatArray, openR: FloatArray, level: Int,
    ): ArrayList<RiverThing> {
        val out = ArrayList<RiverThing>()
        val lv = level.toFloat()
        // Rows between things shrink with level (26 at level 0, floored at 11); fuel spacing grows
        // (64 rows at level 0, capped at 112).
        val step = (26 - level * 2).coerceAtLeast(11)
        val gap = (level * 8 + 64).coerceAtMost(112)
        val droneProb = if (level < 1) 0f else (0.05f * lv + 0.18f).coerceAtMost(0.45f)
        val boatMoveProb = (0.1f * lv + 0.35f).coerceAtMost(0.8f)
        var nextFuel = 36
        var r = 26
        while (r < 224) {
            // A fuel item goes in once r reaches nextFuel, and the next one is due gap rows later,
            // give or take 8.
            val fuel = r >= nextFuel
            if (fuel) nextFuel = r + gap + rng.nextInt(-8, 9)
            val kind = when { fuel -> RiverKind.FUEL; rng.nextFloat() < droneProb -> RiverKind.DRONE; else -> RiverKind.BOAT }
            // with an island, pick one of the two channels beside it
            val bands = if (isleR[r] - isleL[r] > 0f)
                listOf(openL[r] to isleL[r], isleR[r] to openR[r]) else listOf(openL[r] to openR[r])
            val (a, b) = bands[rng.nextInt(0, bands.size)]
            val hw = kind.w / 2f + 24f
            // hw keeps a 24-unit margin beyond half the thing's width from each edge; if the band
            // is too narrow, the thing is centred.
            val x = if (b - a > hw * 2f) (b - a - hw * 2f) * rng.nextFloat() + (a + hw) else (a + b) / 2f
            val gait = when (kind) {
                RiverKind.BOAT -> if (rng.nextFloat() < boatMoveProb) (0.25f * lv + 1.2f).coerceAtMost(3.5f) else 0f
                RiverKind.DRONE -> (lv * 0.35f + 3f).coerceAtMost(6f)
                RiverKind.FUEL -> 0f
            }
            // The world y is row times 20 plus 4800 per section, and a random sign sets the
            // direction of movement.
            out += RiverThing(kind, x, r * 20f + n * 4800f, if (rng.nextBoolean()) gait else -gait)
            r += step + rng.nextInt(0, step / 2 + 1)
        }
        return out
    }

    /**
     * Covers 200 units behind the camera to 1060 ahead, never below section 0.
     */
    fun sectionsInView(): List<RiverSection> =
        (sectionOf(camera - 200f).coerceAtLeast(0)..sectionOf(camera + 860f + 200f)).map { sectionAt(it) }

    // ---- the banks under a given point ---------------------------------------

    private val here = FloatArray(4) // openL, openR, isleL, isleR
    private val next = FloatArray(4)

    /** Bank edges of one row; rows before the start are a straight channel. */
    fun slice(row: Int, out: FloatArray) {
        if (row < 0) { out[0] = 620f; out[1] = 980f; out[2] = 800f; out[3] = 800f; return }
        // Negative rows return earlier, so the division and modulo here never see negatives.
        val section = sectionAt(row / 240)
        val r = row % 240
        out[0] = section.left[r]; out[1] = section.right[r]; out[2] = section.isleL[r]; out[3] = section.isleR[r]
    }

    /** Bank edges at a river y, interpolated between the rows around it. */
    fun banks(y: Float, out: FloatArray) {
        // y 130 gives pos 6.5, so rows 6 and 7 are blended at t 0.5.
        val pos = y / 20f
        val row = floor(pos).toInt()
        val t = pos - row
        slice(row, here)
        slice(row + 1, next)
        for (i in 0..3) out[i] = (next[i] - here[i]) * t + here[i]
    }

    private val scratch = FloatArray(4)

    /** Bank edges the game loop reads at a bridge row. */
    internal val q = FloatArray(4)

    fun inWater(x: Float, y: Float): Boolean {
        banks(y, scratch)
        // A point exactly on a bank counts as dry, and so does a point inside an island wider than
        // one unit.
        if (x <= scratch[0] || x >= scratch[1]) return false
        val forking = scratch[3] - scratch[2] > 1f
        return !(forking && x > scratch[2] && x < scratch[3])
    }

    /**
     * Box test: the player is inside the thing's half-extents widened by the pads.
     */
    fun overlaps(thing: RiverThing, padX: Float, padY: Float): Boolean =
        abs(thing.x - playerX) < thing.kind.w / 2 + padX && abs(thing.y - playerY) < thing.kind.h / 2 + padY

    // ---- the player's ship -----------------------------------------------------

    fun fire() {
        // At most three shots at once; each starts 30 units ahead of the ship and sets a 9-step
        // cooldown.
        if (over || respawn > 0 || cooldown > 0 || _shots.size >= 3) return
        _shots.add(RiverShot(playerX, playerY + 30f)); cooldown = 9
    }

    fun crash(cause: RiverCrash?) {
        // While respawn is counting down, further crashes are ignored, so one collision costs a
        // single life.
        if (respawn > 0) return
        lives--; lastCrash = cause; respawn = 110
        firing = false; _shots.clear()
        _blasts.add(RiverBlast(playerX, playerY, RiverBlast.Kind.CRAFT, 0))
        _events.add(Event.CRASH)
    }

    fun addScore(points: Int) {
        score += points
        // Only one extra life per call, even if the points cross two 10000 thresholds.
        if (score >= nextLife) {
            lives++; nextLife += 10000
            _events.add(Event.EXTRA_LIFE)
        }
    }

    var banner = 0
    var cooldown = 0
    var nextLife = 10000

    companion object {
        fun cruise(level: Int): Float = (level * 0.3f + 4.5f).coerceAtMost(6.5f)

        fun sectionOf(y: Float): Int = floor(y / 4800f).toInt()
    }
}
