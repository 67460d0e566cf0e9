package au.melnerix.tv

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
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

        /** One step of [step]: 60 a second. */
        const val DT = 1f / 60f
        /** Rows per second squared pulling the ship and falling rocks down. */
        const val GRAVITY = 9f

        /** A run saved by [save], or null when [text] does not hold one. */
        fun restore(text: String?): DeepShaftGame? = runCatching {
            val o = JSONObject(text!!)
            val game = DeepShaftGame(o.getLong("seed"), o.getBoolean("hardcore"))
            Base64.decode(o.getString("rock"), Base64.NO_WRAP).copyInto(game.rock)
            Base64.decode(o.getString("ore"), Base64.NO_WRAP).copyInto(game.ore)
            Base64.decode(o.getString("known"), Base64.NO_WRAP).forEachIndexed { i, b -> game.known[i] = b.toInt() != 0 }
            val tiers = o.getJSONArray("tiers")
            for (i in 0 until tiers.length()) game.tiers[i] = tiers.getInt(i)
            val cargo = o.getJSONArray("cargo")
            for (i in 0 until cargo.length()) game.cargo.add(ShaftOre.valueOf(cargo.getString(i)))
            game.x = o.getDouble("x").toFloat()
            game.y = o.getDouble("y").toFloat()
            game.cash = o.getInt("cash")
            game.deepest = o.getInt("deepest")
            game.spent = o.getInt("spent")
            game.fuel = o.getDouble("fuel").toFloat()
            game.hull = o.getDouble("hull").toFloat()
            game.grounded = false
            game
        }.getOrNull()
    }

    /** What a step or an action did, for the screen's sounds. */
    enum class Event { TOO_HARD, BOUGHT, TOWED, WRECK, DUG, ORE, FULL, SOLD, GAS, ROCK, BUMP, LOW_FUEL, HULL_LOW, SCAN, WON }

    /** Set when the ship reaches the shaft's bottom row. */
    var won = false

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
    val bursts = ArrayList<ShaftBurst>()
    val pops = ArrayList<ShaftPop>()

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
            return heat(row) * ((y + 0.4f) / LIFT[tier(ShaftPart.THRUSTER)] * 0.3f)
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
            rocks.add(ShaftFallingRock(col, above.toFloat()))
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

    /** The run as text for [restore]: the ship, its parts, hold and cash, and the shaft as dug. */
    fun save(): String = JSONObject().apply {
        put("seed", seed)
        put("hardcore", hardcore)
        put("rock", Base64.encodeToString(rock, Base64.NO_WRAP))
        put("ore", Base64.encodeToString(ore, Base64.NO_WRAP))
        put("known", Base64.encodeToString(ByteArray(known.size) { if (known[it]) 1 else 0 }, Base64.NO_WRAP))
        put("tiers", JSONArray(tiers.toList()))
        put("cargo", JSONArray(cargo.map { it.name }))
        put("x", x.toDouble())
        put("y", y.toDouble())
        put("cash", cash)
        put("deepest", deepest)
        put("spent", spent)
        put("fuel", fuel.toDouble())
        put("hull", hull.toDouble())
    }.toString()

    /** Buys the next tier of [part]; a new tank comes full and a new hull whole. */
    fun buy(part: ShaftPart): Boolean {
        val cost = price(part) ?: return false
        if (cash < cost) {
            say(120, "Not enough cash for the ${part.tiers[tier(part) + 1]}")
            return false
        }
        cash -= cost
        spent += cost
        tiers[part.ordinal]++
        if (part == ShaftPart.TANK) fuel = tankSize
        if (part == ShaftPart.HULL) hull = hullMax.toFloat()
        events += Event.BOUGHT
        return true
    }

    /** Shows the tiles around the ship for a while; it then needs ten seconds to recharge. */
    fun scan(): Boolean {
        if (scanCooldown > 0) return false
        scanAge = 0
        scanCooldown = 600
        reveal(7)
        events += Event.SCAN
        return true
    }

    /** Marks the tiles within [r] of the ship as seen. */
    fun reveal(r: Int) {
        val c = floor(x).toInt()
        for (rr in row - r..row + r) for (cc in c - r..c + r) {
            if (cc in 0 until W && rr in 0 until ROWS) known[rr * W + cc] = true
        }
    }

    /** Hull damage from [reason]; an empty hull wrecks the ship. */
    fun damage(amount: Float, reason: String) {
        hull -= amount
        bursts += ShaftBurst(x, y, ShaftBurst.Kind.HIT)
        events += Event.BUMP
        if (hull <= 0f) wreck(reason)
    }

    private fun burn(rate: Float) {
        fuel = (fuel - rate * heat(row) * DT).coerceAtLeast(0f)
    }

    /**
     * One step of the run: messages, bursts and popups age, loose rock shakes then falls, a
     * wrecked ship waits to be towed, a drill in progress carries the ship into the tile, and
     * otherwise the held keys move, thrust and drill while gravity pulls. At the surface the hold
     * is sold.
     */
    fun step() {
        if (over) return
        frames++
        if (messageLeft > 0) {
            messageLeft--
            if (messageLeft == 0) message = null
        }
        scanAge++
        if (scanCooldown > 0) scanCooldown--
        bursts.forEach { it.age++ }
        bursts.removeAll { it.age > 30 }
        pops.forEach { it.age++ }
        pops.removeAll { it.age > 60 }
        stepRocks()
        if (wrecked > 0) {
            wrecked--
            if (wrecked == 0) tow()
            return
        }
        val d = drill
        if (d != null) {
            d.t += DT
            burn(0.25f)
            val p = (d.t / d.secs).coerceAtMost(1f)
            x = d.sx + (d.tx - d.sx) * p
            y = d.sy + (d.ty - d.sy) * p
            if (frames % 6 == 0) bursts += ShaftBurst(d.col + 0.5f, d.row + 0.5f, ShaftBurst.Kind.DUST)
            if (d.t >= d.secs) finishDrill(d)
            else if (fuel <= 0f) wreck("Out of fuel")
            checkWarnings()
            return
        }

        val want = (if (held[ShaftDir.RIGHT.ordinal]) 1f else 0f) - (if (held[ShaftDir.LEFT.ordinal]) 1f else 0f)
        if (want > 0f) facing = ShaftDir.RIGHT
        if (want < 0f) facing = ShaftDir.LEFT
        vx += (want * 4f - vx) * (if (grounded) 0.25f else 0.08f)
        val wall = moveX(vx * DT)
        if (wall != null && grounded && held[wall.ordinal]) tryDrill(wall)

        thrusting = held[ShaftDir.UP.ordinal] && fuel > 0f
        if (thrusting) vy += (-LIFT[tier(ShaftPart.THRUSTER)] - vy) * 0.1f
        else vy = (vy + GRAVITY * DT).coerceAtMost(10f)
        moveY(vy * DT)
        if (drill == null && grounded && held[ShaftDir.DOWN.ordinal]) tryDrill(ShaftDir.DOWN)

        burn(if (thrusting) 0.3f else if (want != 0f) 0.1f else 0.04f)
        reveal(2)
        deepest = max(deepest, depthMetres)
        if (!underground && grounded && cargo.isNotEmpty()) {
            val value = cargoValue
            cash += value
            cargo.clear()
            pops += ShaftPop(x, y - 1f, "+\$$value", true)
            events += Event.SOLD
        }
        if (fuel <= 0f && underground && grounded) wreck("Out of fuel")
        checkWarnings()
    }

    /** Vertical move by [dy] rows: lands on the floor (hard landings hurt) or stops at a ceiling. */
    private fun moveY(dy: Float) {
        y = max(y + dy, -6f)
        val left = floor(x - 0.4f + 0.001f).toInt()
        val right = floor(x + 0.4f - 0.001f).toInt()
        if (dy >= 0f) {
            val below = floor(y + 0.4f).toInt()
            if ((left..right).any { solid(it, below) } && y + 0.4f >= below - 0.001f) {
                val impact = vy
                y = below - 0.4f
                vy = 0f
                grounded = true
                // Only a near free fall hurts, at most 6 for a fall at full speed (10 rows a second).
                if (impact > 8f) damage((impact - 8f) * 3f, "A hard landing")
            } else {
                grounded = false
            }
        } else {
            grounded = false
            val above = floor(y - 0.4f).toInt()
            if ((left..right).any { solid(it, above) }) {
                y = above + 1 + 0.4f
                vy = 0f
            }
        }
    }

    /** The drilled tile is gone: its ore goes into the hold if there is room, gas goes off. */
    private fun finishDrill(d: ShaftDrill) {
        val index = d.row * W + d.col
        val found = oreAt(d.col, d.row)
        rock[index] = ShaftRock.OPEN.ordinal.toByte()
        ore[index] = 0
        drill = null
        x = d.tx
        y = d.ty
        vx = 0f
        vy = 0f
        grounded = d.dir == ShaftDir.DOWN
        events += Event.DUG
        if (found != null) {
            if (cargo.size < HOLD_SLOTS[tier(ShaftPart.HULL)]) {
                cargo += found
                pops += ShaftPop(d.col + 0.5f, d.row.toFloat(), "+${found.label}", true)
                events += Event.ORE
            } else {
                say(120, "The hold is full: head up and sell")
                events += Event.FULL
            }
        }
        if (d.rock == ShaftRock.GAS) {
            bursts += ShaftBurst(d.col + 0.5f, d.row + 0.5f, ShaftBurst.Kind.GAS)
            events += Event.GAS
            damage(15f, "A gas pocket")
        }
        wakeAbove(d.col, d.row)
        reveal(2)
        deepest = max(deepest, depthMetres)
        if (d.row == ROWS - 1 && !won) {
            won = true
            over = true
            events += Event.WON
        }
    }

    /** Loose rock shakes for its wobble, leaves its tile, falls, and stops on the rock below. */
    private fun stepRocks() {
        val iterator = rocks.iterator()
        val woken = ArrayList<Pair<Int, Int>>()
        while (iterator.hasNext()) {
            val r = iterator.next()
            if (r.wobble > 0) {
                r.wobble--
                val tile = floor(r.y + 0.01f).toInt()
                if (r.wobble == 0 && rockAt(r.col, tile) == ShaftRock.LOOSE) {
                    rock[tile * W + r.col] = ShaftRock.OPEN.ordinal.toByte()
                    woken += r.col to tile
                }
                continue
            }
            r.vy = (r.vy + GRAVITY * DT).coerceAtMost(10f)
            r.y += r.vy * DT
            if (wrecked == 0 && abs(r.col + 0.5f - x) < 0.9f && r.y + 1f > y - 0.4f && r.y < y + 0.4f) {
                iterator.remove()
                events += Event.ROCK
                damage(12f, "A falling rock")
                continue
            }
            val below = floor(r.y + 1f).toInt()
            if (solid(r.col, below)) {
                val rest = below - 1
                if (rest in 0 until ROWS) rock[rest * W + r.col] = ShaftRock.STONE.ordinal.toByte()
                bursts += ShaftBurst(r.col + 0.5f, rest + 0.5f, ShaftBurst.Kind.DUST)
                iterator.remove()
            }
        }
        woken.forEach { (c, t) -> wakeAbove(c, t) }
    }

    /** Warns once each time fuel or hull drops into low territory. */
    private fun checkWarnings() {
        if (fuelLow && !warnedLow) {
            warnedLow = true
            say(150, "Fuel low: head up")
            events += Event.LOW_FUEL
        } else if (!fuelLow) warnedLow = false
        if (fuelCritical && !warnedCritical) {
            warnedCritical = true
            say(150, "Fuel critical!")
            events += Event.LOW_FUEL
        } else if (!fuelCritical) warnedCritical = false
        if (hullLow && !warnedHull) {
            warnedHull = true
            say(150, "Hull damaged: get repaired")
            events += Event.HULL_LOW
        } else if (!hullLow) warnedHull = false
    }
}

/** The ways the digger faces and drills; [DeepShaftGame.held] keeps one key flag per direction by ordinal. */
enum class ShaftDir { LEFT, RIGHT, UP, DOWN }

/**
 * What the shaft is made of, by ordinal as [DeepShaftGame.rock] stores it: its name, the drill
 * tier it [needs] (an index into [ShaftPart.DRILL]'s tiers) and how long it takes to [dig] with
 * the first drill (seconds; better drills divide it by their power).
 */
enum class ShaftRock(val label: String, val needs: Int, val dig: Float) {
    OPEN("Open", 0, 0f),
    SOIL("Soil", 0, 0.35f),
    CLAY("Clay", 0, 0.5f),
    STONE("Stone", 0, 0.8f),
    SLATE("Slate", 0, 1.1f),
    LOOSE("Loose rock", 0, 0.6f),
    GAS("Gas pocket", 0, 0.6f),
    HARDPAN("Hardpan", 1, 1.6f),
    BASALT("Basalt", 2, 2.2f),
    OBSIDIAN("Obsidian", 3, 2.8f),
    CORESTONE("Corestone", 4, 3.5f),
}

/**
 * Ore in the rock, in the order of [DeepColors.ore]: its name, the first row it can appear on
 * ([from]), the row where it is commonest ([peak]), its share there ([weight]) and what the
 * surface shop pays for one ([value]).
 */
enum class ShaftOre(val label: String, val from: Int, val peak: Int, val weight: Float, val value: Int) {
    COPPER("Copper", 0, 10, 1.0f, 15),
    TIN("Tin", 5, 30, 0.9f, 25),
    IRON("Iron", 20, 60, 0.9f, 40),
    EMERALD("Emerald", 45, 100, 0.6f, 80),
    SILVER("Silver", 70, 140, 0.6f, 120),
    GOLD("Gold", 110, 180, 0.5f, 200),
    RUBY("Ruby", 150, 230, 0.4f, 320),
    SAPPHIRE("Sapphire", 190, 270, 0.35f, 480),
    AMETHYST("Amethyst", 240, 320, 0.3f, 700),
    STARSTONE("Starstone", 290, 380, 0.25f, 1100),
}

/**
 * The ship's parts sold at the surface shop, each in five tiers ([DeepShaftGame.tiers] holds the
 * tier of each by ordinal): the tier names and the price of each tier (tier 0 comes with the ship).
 */
enum class ShaftPart(val label: String, val tiers: List<String>, val prices: IntArray) {
    TANK("Fuel tank", listOf("Can", "Drum", "Tank", "Big tank", "Bladder"), intArrayOf(0, 120, 320, 800, 1800)),
    HULL("Hull", listOf("Tin hull", "Steel hull", "Plated hull", "Armoured hull", "Titan hull"), intArrayOf(0, 150, 400, 950, 2100)),
    THRUSTER("Thruster", listOf("Puffer", "Booster", "Jet", "Twin jet", "Rocket"), intArrayOf(0, 140, 380, 900, 2000)),
    DRILL("Drill", listOf("Steel bit", "Hardened bit", "Carbide bit", "Diamond bit", "Plasma bit"), intArrayOf(0, 200, 600, 1500, 3500)),
}

/** Fuel burns faster the deeper the ship is: 1 at the surface, 3 at the bottom row. */
fun heat(row: Int): Float = 1f + row.coerceIn(0, 400) / 200f
