package au.melnerix.tv

import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * A round of Deep Shaft: a shaft [W] tiles wide and [ROWS] tiles deep, generated from [seed],
 * that the ship drills through for ore.
 */
class DeepShaftGame(val seed: Long, val hardcore: Boolean) {

    /**
     * Generation reads the seeded random stream in a fixed order, so adding, removing or
     * reordering any draw below changes every later tile for the same seed.
     */
    companion object {
        private const val W = 40 // columns in the shaft
        private const val ROWS = 400 // rows in the shaft
        val BANDS = intArrayOf(48, 118, 196, 286)

        val BAND_ROCK =
            arrayOf(ShaftRock.HARDPAN, ShaftRock.BASALT, ShaftRock.OBSIDIAN, ShaftRock.CORESTONE)

        val DRILL_POWER = floatArrayOf(1.0f, 1.45f, 2.0f, 2.7f, 3.5f)
        val HULL_MAX = intArrayOf(30, 45, 65, 90, 125)
        val TANK_SIZE = floatArrayOf(12f, 18f, 26f, 36f, 50f)
        val HOLD_SLOTS = intArrayOf(6, 9, 13, 18, 25)
        val LIFT = floatArrayOf(4.5f, 5.5f, 6.6f, 7.8f, 9.2f)

        const val FUEL_RATE = 1.0f
        const val REPAIR_RATE = 2.0f
    }

    var over = false

    // Row-major tile grids, indexed row * W + col. rock holds a ShaftRock ordinal.
    val rock = ByteArray(ROWS * W)
    val ore = ByteArray(ROWS * W) // 0 = no ore, else ShaftOre ordinal + 1
    val known = BooleanArray(ROWS * W)

    init {
        val random = Random(seed)
        for (row in 0 until ROWS) {
            for (col in 0 until W) {
                val index = row * W + col
                // The first two rows of each band are solid band rock.
                val band = BANDS.indexOfFirst { row == it || row == it + 1 }
                if (band >= 0) {
                    rock[index] = BAND_ROCK[band].ordinal.toByte()
                    continue
                }

                // Odds of soil, clay and stone by depth; whatever is left over is slate.
                val roll = random.nextFloat()
                val (soil, clay, stone) = when {
                    row < 3 -> Triple(1f, 0f, 0f)
                    // From row 3 to 49 soil, clay and stone always sum past 1, so slate never
                    // appears; at row 3 soil is 0.817 and clay 0.168.
                    row < 50 -> Triple(0.85f - 0.011f * row, row * 0.006f + 0.15f, 1f)
                    row < 120 -> Triple(0.15f, 0.35f, 1f)
                    // These odds sum to 0.95, leaving 5% slate; below row 200 slate takes 50%.
                    row < 200 -> Triple(0f, 0.2f, 0.75f)
                    else -> Triple(0f, 0.05f, 0.45f)
                }
                var cell = when {
                    roll < soil -> ShaftRock.SOIL
                    roll < soil + clay -> ShaftRock.CLAY
                    roll < soil + clay + stone -> ShaftRock.STONE
                    else -> ShaftRock.SLATE
                }

                // Hazards stay away from the bands; other cells may carry ore.
                val hazard = random.nextFloat()
                // Keeps hazards off the row above a band and the row below its two solid rows;
                // band 48 covers rows 47 to 50.
                val nearBand = BANDS.any { row in it - 1..it + 2 }
                if (row >= 6 && !nearBand && hazard < 0.022f) {
                    cell = ShaftRock.LOOSE
                } else if (row >= 30 && !nearBand && hazard < row * 0.03f / ROWS + 0.034f) {
                    cell = ShaftRock.GAS
                } else if (row >= 1) {
                    // Hazard tiles never carry ore. The odds are 13.9% at row 1, easing to 9% at
                    // row 40, then rising to about 12.5% at row 399.
                    val chance = 0.035f * row / ROWS + 0.09f + (if (row < 40) (1f - row / 40f) * 0.05f else 0f)
                    if (random.nextFloat() < chance) {
                        // Weighted pick: each ore peaks around its own depth and is absent above its start.
                        val pick = random.nextFloat()
                        val weights = ShaftOre.entries.map { candidate ->
                            if (row < candidate.from) {
                                0f
                            } else {
                                // The distance from the peak is measured in units of 45 rows, so
                                // 45 rows away keeps about 37% of the weight. The 0.01 floor keeps
                                // every started ore possible.
                                val d = (row - candidate.peak) / 45f
                                candidate.weight * exp(-(d * d)) + 0.01f
                            }
                        }
                        var left = weights.sum() * pick
                        var chosen = -1
                        for ((k, w) in weights.withIndex()) {
                            left -= w
                            // Ores with zero weight are skipped even when the remainder is already
                            // zero, for example when pick is 0.
                            if (left <= 0f && w > 0f) {
                                chosen = k
                                break
                            }
                        }
                        // Rounding can leave a sliver over; fall back to the last ore with any weight.
                        if (chosen < 0) chosen = weights.indexOfLast { it > 0f }.coerceAtLeast(0)
                        ore[index] = (ShaftOre.entries[chosen].ordinal + 1).toByte()
                    }
                }
                rock[index] = cell.ordinal.toByte()
            }
        }

        // Carve small open pockets that keep clear of the bands.
        repeat(70) {
            // Rows run from 12 to 395 and heights are 1 or 2, so a pocket never reaches past row
            // 396.
            val top = random.nextInt(0, 384) + 12
            val col = random.nextInt(0, 36)
            val width = random.nextInt(0, 4) + 2
            val height = random.nextInt(0, 2) + 1
            // A pocket must end at least two rows above a band or start at least one row below its
            // second row. For band 48 that means ending by row 46 or starting at row 51.
            if (BANDS.all { top - 1 > it + 1 || top + height < it }) {
                for (r in top until top + height) {
                    for (c in col until min(W, col + width)) {
                        val index = r * W + c
                        rock[index] = ShaftRock.OPEN.ordinal.toByte()
                        ore[index] = 0
                    }
                }
            }
        }

        // Rock of ordinal 5 resting directly on open space is swapped for ordinal 3.
        for (r in 0 until ROWS - 1) {
            for (c in 0 until W) {
                val index = r * W + c
                if (rock[index] == 5.toByte() && rock[(r + 1) * W + c] == ShaftRock.OPEN.ordinal.toByte()) {
                    rock[index] = 3
                }
            }
        }
    }

    /**
     * The ship is centred in column 20, with its bottom edge (y + 0.4) resting on top of row 0.
     */
    var x = W / 2f + 0.5f
    var y = -0.4f // in rows
    var vx = 0f
    var vy = 0f
    var facing = ShaftDir.RIGHT
    var grounded = true

    var cash = 60
    var deepest = 0
    val tiers = IntArray(ShaftPart.entries.size)
    var fuel = TANK_SIZE[0]
    var hull = HULL_MAX[0].toFloat()
    val cargo = ArrayList<ShaftOre>()
    var scanAge = Int.MAX_VALUE / 2
    var scanCooldown = 0
    var wrecked = 0
    var wreckReason = ""

    var message: String? = null
    var messageLeft = 0

    /**
     * Each event is kept once, in the order it was first raised.
     */
    val events = LinkedHashSet<Event>()
    var spent = 0
    var frames = 0

    val rocks = ArrayList<ShaftFallingRock>()
    var drill: ShaftDrill? = null
    val bursts = ArrayList<Any>()
    val pops = ArrayList<Any>()

    // Whether each movement key is currently held.
    val held = BooleanArray(4)

    // Whether thrust is being applied.
    var thrusting = false

    // Latches for the low-fuel, critical-fuel and hull warnings.
    var warnedLow = false
    var warnedCritical = false
    var warnedHull = false

    val underground: Boolean get() = y + 0.4f > 0.05f

    val row: Int get() = floor(y).toInt()

    /**
     * Each row counts as 2 metres. The 0.01 makes a bottom edge sitting exactly on a boundary
     * count the row below; y = 4.6 gives 10 m.
     */
    val depthMetres: Int get() = (floor(y + 0.4f + 0.01f).toInt() * 2).coerceAtLeast(0)

    val tankSize: Float get() = TANK_SIZE[tier(ShaftPart.TANK)]

    val hullMax: Int get() = HULL_MAX[tier(ShaftPart.HULL)]

    val cargoValue: Int get() = cargo.sumOf { it.value }

    /** Estimated fuel for climbing back to the surface from the current depth. */
    val fuelHome: Float
        get() {
            if (!underground) return 0f
            // The need grows with the depth of the ship's bottom and shrinks with thruster lift.
            // At y = 9.6 on tier 0 this is heat(row) × 0.667.
            return GtvPace.heat(row) * ((y + 0.4f) / LIFT[tier(ShaftPart.THRUSTER)] * 0.3f)
        }

    val fuelLow: Boolean get() = fuel < tankSize * 0.25f || underground && fuel < fuelHome * 1.6f + 0.5f

    val fuelCritical: Boolean get() = fuel < tankSize * 0.1f || underground && fuel < fuelHome * 1.15f + 0.2f

    val hullLow: Boolean get() = hull < hullMax * 0.3f

    val hullCritical: Boolean get() = hull < hullMax * 0.15f

    val refuelCost: Int
        get() = kotlin.math.ceil(((tankSize - fuel).coerceAtLeast(0f) * FUEL_RATE - 0.001f).toDouble()).toInt().coerceAtLeast(0)

    val repairCost: Int
        get() = kotlin.math.ceil(((hullMax - hull).coerceAtLeast(0f) * REPAIR_RATE - 0.001f).toDouble()).toInt().coerceAtLeast(0)

    fun tier(part: ShaftPart): Int = tiers[part.ordinal]

    /** The price of the next tier of [part], or null at the top tier. */
    fun price(part: ShaftPart): Int? = part.prices.getOrNull(tier(part) + 1)

    fun rockAt(col: Int, row: Int): ShaftRock {
        // Columns off either side and rows below the shaft read as corestone walls; in-range
        // columns above row 0 read as open sky.
        if (col in 0 until W && row < ROWS) {
            if (row < 0) return ShaftRock.OPEN
            return ShaftRock.entries[rock[row * W + col].toInt()]
        }
        return ShaftRock.CORESTONE
    }

    fun oreAt(col: Int, row: Int): ShaftOre? {
        if (col in 0 until W && row in 0 until ROWS) {
            val value = ore[row * W + col].toInt()
            if (value != 0) return ShaftOre.entries[value - 1]
        }
        return null
    }

    fun solid(col: Int, row: Int): Boolean = rockAt(col, row) != ShaftRock.OPEN

    fun isKnown(col: Int, row: Int): Boolean =
        col in 0 until W && row in 0 until ROWS && known[row * W + col]

    fun say(messageLeft: Int, text: String) {
        message = text
        this.messageLeft = messageLeft
    }

    /** Moves sideways by [dx] and returns the side of a wall that stopped the ship, if any. */
    fun moveX(dx: Float): ShaftDir? {
        x += dx
        // These are the rows spanned by the ship's 0.8-tall body. The 0.001 inset stops a body
        // edge lying exactly on a boundary from counting the next row.
        val top = floor(y - 0.4f + 0.001f).toInt()
        val bottom = floor(y + 0.4f - 0.001f).toInt()
        // A held key still checks the wall while the ship is not moving.
        if (dx > 0f || (dx >= 0f && held[ShaftDir.RIGHT.ordinal])) {
            val ahead = floor(x + 0.4f).toInt()
            if ((top..bottom).any { solid(ahead, it) }) {
                val edge = ahead.toFloat()
                // The ship is snapped flush against the wall face, and only velocity into the wall
                // is cleared.
                if (x + 0.4f >= edge - 0.001f) {
                    x = edge - 0.4f
                    vx = min(vx, 0f)
                    return ShaftDir.RIGHT
                }
            }
        }
        if (dx < 0f || (dx <= 0f && held[ShaftDir.LEFT.ordinal])) {
            // The 0.001 lets a ship already flush against a left wall still detect it.
            val behind = floor(x - 0.4f - 0.001f).toInt()
            if ((top..bottom).any { solid(behind, it) }) {
                val edge = (behind + 1).toFloat()
                if (x - 0.4f <= edge + 0.001f) {
                    x = edge + 0.4f
                    vx = max(vx, 0f)
                    return ShaftDir.LEFT
                }
            }
        }
        return null
    }

    /** Starts drilling the tile on the [facing] side, or says which drill the rock needs. */
    fun tryDrill(facing: ShaftDir) {
        val col = floor(x).toInt()
        val (targetCol, targetRow) = when (facing) {
            ShaftDir.UP -> return
            ShaftDir.DOWN -> col to floor(y + 0.4f + 0.01f).toInt()
            ShaftDir.LEFT -> floor(x - 0.4f - 0.01f).toInt() to row
            ShaftDir.RIGHT -> floor(x + 0.4f + 0.01f).toInt() to row
        }
        if (!(facing == ShaftDir.DOWN || targetRow >= 0) || targetCol !in 0 until W || targetRow !in 0 until ROWS) return
        val target = rockAt(targetCol, targetRow)
        if (target == ShaftRock.OPEN) return
        val needs = target.needs
        if (needs <= tier(ShaftPart.DRILL)) {
            if (fuel <= 0f) return
            // Where the ship comes to rest once the tile is gone.
            val (restX, restY) = if (facing == ShaftDir.DOWN) {
                // The ship comes to rest centred in the drilled column with its bottom on that
                // row's floor; row 5 gives y = 5.6.
                targetCol + 0.5f to targetRow + 1 - 0.4f
            } else {
                targetCol + 0.5f to y
            }
            if (facing != ShaftDir.DOWN) this.facing = facing
            drill = ShaftDrill(
                targetCol, targetRow, facing, x, y, restX, restY,
                target.dig / DRILL_POWER[tier(ShaftPart.DRILL)], target,
            )
            vx = 0f
            vy = 0f
            thrusting = false
            return
        }
        val drillName = ShaftPart.DRILL.tiers[needs]
        val shown = message
        // The hint is not re-issued while a message naming that drill is still shown.
        if (shown == null || !shown.contains(drillName)) {
            say(150, "${target.label}: needs the $drillName")
        }
        events += Event.TOO_HARD
    }

    /** Loose rock above the given tile starts falling, unless it already is. */
    fun wakeAbove(col: Int, row: Int) {
        val above = row - 1
        if (rockAt(col, above) == ShaftRock.LOOSE &&
            rocks.none { it.col == col && floor(it.y + 0.01f).toInt() == above }
        ) {
            rocks.add(ShaftFallingRock(col, above))
        }
    }

    fun refuel(): Int {
        val whole = refuelCost
        if (whole == 0) {
            fuel = tankSize; return 0
        }
        if (cash >= whole) {
            cash -= whole; fuel = tankSize; events += Event.BOUGHT; return whole
        }
        // Any cash left buys part of a tank at FUEL_RATE per unit, and all of it is spent.
        fuel = (fuel + cash / FUEL_RATE).coerceAtMost(tankSize)
        val spent = cash; cash = 0; if (spent > 0) events += Event.BOUGHT
        return spent
    }

    fun repair(): Int {
        val whole = repairCost
        if (whole == 0) {
            hull = hullMax.toFloat(); return 0
        }
        if (cash >= whole) {
            cash -= whole; hull = hullMax.toFloat(); events += Event.BOUGHT; return whole
        }
        // At REPAIR_RATE 2, 10 cash restores 5 hull.
        hull = (hull + cash / REPAIR_RATE).coerceAtMost(hullMax.toFloat())
        val spent = cash; cash = 0; if (spent > 0) events += Event.BOUGHT
        return spent
    }

    /** Brings the ship back to the surface for a fee; in hardcore mode the round ends instead. */
    fun tow() {
        if (hardcore) {
            over = true
            return
        }
        // This is computed before the hold is cleared so the message can report the loss.
        val lost = underground && cargo.isNotEmpty()
        if (underground) cargo.clear()
        // The fee is 10% plus 25, never more than the cash held: 300 pays 55, and 20 pays 20.
        val fee = min(cash, cash / 10 + 25)
        cash -= fee
        fuel = max(fuel, tankSize * 0.35f)
        hull = max(hull, ceil(hullMax * 0.35f))
        x = W / 2f + 0.5f
        y = -0.4f
        vx = 0f
        vy = 0f
        facing = ShaftDir.RIGHT
        grounded = true
        events += Event.TOWED
        say(150, "Towed home: -\$$fee" + (if (lost) ", and the hold was lost" else ""))
    }

    fun wreck(reason: String) {
        wrecked = 100
        wreckReason = reason
        // Hull is clamped at 0 so damage past zero is not kept.
        drill = null; thrusting = false; vx = 0f; hull = hull.coerceAtLeast(0f)
        events += Event.WRECK
        // Keys held at the moment of the wreck stop acting.
        releaseAll()
    }

    fun releaseAll() { held.fill(false) }
}

/** The ways the digger faces and drills; [DeepShaftGame.held] keeps one key flag per direction by ordinal. */
enum class ShaftDir { LEFT, RIGHT, UP, DOWN }
