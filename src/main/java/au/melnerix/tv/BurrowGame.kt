package au.melnerix.tv

import kotlin.math.abs
import kotlin.random.Random

/**
 * Holds one whole game as public mutable fields. load resets a level from text rows, and the step
 * methods below (beetle steering, pebble routing, stone states) update those fields and add to
 * events as things happen.
 */
class BurrowGame(val start: BurrowStart) {

    enum class Event { DIG, PEBBLE, BOUNCE, BEETLE_HIT, CRUSH, PLAYER_HIT,
        WOBBLE, SHATTER, EXTRA_LIFE, NEST_ARRIVE, LEVEL_CLEAR, GAME_OVER, GEM, TRUFFLE }

    val random: Random = Random.Default

    var width = 22
    var height = 13
    var level = 1
    var score = 0
    var lives = 3
    var frames = 0
    var over = false
    var clearing = 0
    var dying = 0                    // >0: winding down after a death
    /**
     * Nothing here clears this set, so the caller has to drain it. Because it is a set, several
     * digs in one step show up as one DIG.
     */
    val events = mutableSetOf<Event>()

    var truffle = false
    var truffleUsed = false
    var truffleLeft = 0
    /**
     * Counts stones shattered this level; load resets it along with truffleUsed, so the truffle
     * can be earned once per level.
     */
    var shattered = 0
    var clearedByBeetles = false

    /**
     * Row-major grids, with cell (x, y) at y * width + x. 286 is the default 22 × 13, and load
     * reallocates both arrays to fit the rows it reads.
     */
    var dug = BooleanArray(286)
    var gem = BooleanArray(286)
    var nestX = 0
    var nestY = 0
    var startX = 0
    var startY = 0

    val player = BurrowMover(0, 0)
    var facing = BurrowDir.RIGHT
    val beetles = mutableListOf<BurrowBeetle>()
    val stones = mutableListOf<BurrowStone>()
    val pops = mutableListOf<BurrowPop>()
    var digging = false   // true while carving into fresh ground
    var pebble: BurrowPebble? = null
    var reload = 0

    var beetlesTotal = 0
    var beetlesSpawned = 0
    var beetlesDefeated = 0
    var spawnTimer = 0
    var gemsLeft = 0
    var intro = 0
    /**
     * The score at which the next extra life comes; it goes up by 20000 each time it is passed.
     */
    var nextExtra = 20000
    val spawning = true
    /**
     * Per-cell distances read by chooseBeetleDir for beetles that do not dig; a cell holding
     * Int.MAX_VALUE counts as having no known path.
     */
    val dist = IntArray(286)

    init { load(generate(level, random)) }

    // --- geometry -----------------------------------------------------------

    fun inBounds(x: Int, y: Int) = x in 0 until width && y in 0 until height
    /**
     * Cells off the grid count as not dug, so callers need no separate bounds check.
     */
    fun isDug(x: Int, y: Int) = inBounds(x, y) && dug[y * width + x]

    fun open(x: Int, y: Int) =
        inBounds(x, y) && dug[y * width + x] && !stoneBlocks(x, y)

    fun stoneBlocks(x: Int, y: Int): Boolean =
        stones.any {
            // A falling stone that has started into the next cell (f > 0) blocks both its own cell
            // and the one below. Shattering stones block nothing.
            it.state != BurrowStone.State.SHATTER &&
                (it.x == x && (it.y == y ||
                    (it.state == BurrowStone.State.FALL && it.f > 0f && it.y + 1 == y)))
        }

    // --- setup --------------------------------------------------------------

    fun load(rows: List<String>) {
        height = rows.size
        // Width is taken from the first row, so every row is expected to be the same length.
        width = rows[0].length
        dug = BooleanArray(width * height)
        gem = BooleanArray(width * height)
        stones.clear(); beetles.clear(); pops.clear()
        pebble = null; reload = 0
        for (y in 0 until height) for (x in 0 until width) {
            // Any other character, such as '#', leaves the cell as undug soil with nothing in it.
            when (val c = rows[y][x]) {
                '.', '+', 'N', 'P' -> {
                    dug[y * width + x] = true
                    if (c == '+') gem[y * width + x] = true
                    if (c == 'N') { nestX = x; nestY = y }
                    if (c == 'P') { startX = x; startY = y }
                }
                '*' -> gem[y * width + x] = true
                'o' -> stones.add(BurrowStone().apply { this.x = x; this.y = y; state = BurrowStone.State.REST })
            }
        }
        gemsLeft = gem.count { it }
        // Example: level 3 on WILD gives 4 + 3 + 2 = 9 beetles. GENTLE at level 1 gives 4, and the
        // result is always held between 3 and 14.
        beetlesTotal = (4 + level + start.extraBeetles).coerceIn(3, 14)
        beetlesSpawned = 0
        beetlesDefeated = 0
        spawnTimer = 120
        shattered = 0
        truffle = false
        truffleUsed = false
        player.x = startX
        player.y = startY
        player.dir = null
        player.t = 0f
        digging = false
        facing = BurrowDir.RIGHT
        // With held and queued cleared, no move starts until new input arrives.
        held = null
        queued = null
    }

    // --- input --------------------------------------------------------------

    var held: BurrowDir? = null
    var queued: BurrowDir? = null

    /**
     * A queued tap wins over a held direction and is used up once read. The mole turns to face the
     * new direction even when the move is refused at the edge or by a stone. Stepping into soil
     * digs the cell at once and sets digging.
     */
    fun beginPlayerMove() {
        val dir = queued ?: held ?: return
        queued = null
        facing = dir
        val tx = player.x + dir.dx
        val ty = player.y + dir.dy
        if (!inBounds(tx, ty) || stoneBlocks(tx, ty)) return
        val fresh = !isDug(tx, ty)
        digging = fresh
        if (fresh) {
            dug[ty * width + tx] = true
            events.add(Event.DIG)
        }
        player.dir = dir
        player.t = 0f
    }

    // --- beetles ------------------------------------------------------------

    fun chooseBeetleDir(beetle: BurrowBeetle, dir: BurrowDir?) {
        val m = beetle.m
        if (beetle.digger) {
            // diggers head for the player along the longer axis first, carving through soil
            val dx = player.nearX - m.x
            val dy = player.nearY - m.y
            val horizontal = if (dx < 0) BurrowDir.LEFT else BurrowDir.RIGHT
            val vertical = if (dy < 0) BurrowDir.UP else BurrowDir.DOWN
            // The two preferred directions come first, then all four as fallbacks, and distinct
            // drops the repeats. Example: dx = -5, dy = 2 tries LEFT, DOWN, UP, RIGHT.
            val order = (if (abs(dx) >= abs(dy)) listOf(horizontal, vertical) else listOf(vertical, horizontal)) +
                BurrowDir.entries
            // Reversing is never chosen. If every other way is off the grid or blocked by a stone,
            // m.dir is left as it was.
            val next = order.distinct().firstOrNull {
                it != dir?.opposite() && inBounds(m.x + it.dx, m.y + it.dy) && !stoneBlocks(m.x + it.dx, m.y + it.dy)
            } ?: return
            val i = (m.y + next.dy) * width + m.x + next.dx
            // The target cell is carved now, before the beetle moves. digMoves counts only cells
            // that were still soil.
            if (!dug[i]) {
                dug[i] = true
                beetle.digMoves++
            }
            m.dir = next
            return
        }
        // Ordinary beetles consider only open cells, and going straight back is allowed here.
        val options = BurrowDir.entries.filter { open(m.x + it.dx, m.y + it.dy) }
        if (options.isEmpty()) return
        val distTo = { d: BurrowDir -> dist[(m.y + d.dy) * width + m.x + d.dx] }
        val best = options.minBy(distTo)
        // chance of taking the shortest way grows with the level
        if (distTo(best) != Int.MAX_VALUE &&
            random.nextFloat() < ((level - 1) * 0.06f + 0.55f).coerceAtMost(0.92f)
        ) {
            m.dir = best
            return
        }
        // The random pick avoids going straight back unless that is the only open way.
        val forward = options.filter { it != dir?.opposite() }
        m.dir = forward.ifEmpty { options }.random(random)
    }

    // --- pebble -------------------------------------------------------------

    fun routePebble(pebble: BurrowPebble, dir: BurrowDir, silent: Boolean): Boolean {
        // The pebble keeps straight on where it can. Otherwise it turns to a random open side, and
        // reverses only as a last resort.
        val m = pebble.m as BurrowMover
        if (open(m.x + dir.dx, m.y + dir.dy)) {
            m.dir = dir
            return true
        }
        val sides = BurrowDir.entries.filter { it != dir && it != dir.opposite() && open(m.x + it.dx, m.y + it.dy) }
        val next = sides.randomOrNull(random)
            ?: dir.opposite().takeIf { open(m.x + it.dx, m.y + it.dy) }
            ?: return false
        // Silent turns are not counted. A counted turn raises BOUNCE, and the fourth one returns
        // false even when a way is open.
        if (!silent) {
            pebble.bounces++
            events.add(Event.BOUNCE)
            if (pebble.bounces > 3) return false
        }
        m.dir = next
        return true
    }

    fun addScore(amount: Int, x: Float, y: Float) {
        score += amount
        pops.add(BurrowPop(amount, x, y))
        // This is a loop so that one award can pass several thresholds. Lives stop at 5, but the
        // threshold still moves on. Example: 19800 + 500 gives one life and moves nextExtra to
        // 40000.
        while (score >= nextExtra) {
            nextExtra += 20000
            if (lives < 5) { lives++; events.add(Event.EXTRA_LIFE) }
        }
    }

    fun hitWithPebble(p: BurrowPebble): Boolean {
        val at = p.m as BurrowMover
        // The pebble hits the first beetle in the list whose fractional position is within 0.7
        // cells of its own.
        val i = beetles.indexOfFirst { kotlin.math.hypot(
            (it.m.fx - at.fx).toDouble(), (it.m.fy - at.fy).toDouble()).toFloat() < 0.7f }
        if (i < 0) return false
        val beetle = beetles[i]
        beetles.removeAt(i)
        beetlesDefeated++
        addScore(200, beetle.m.fx, beetle.m.fy)
        events.add(Event.BEETLE_HIT)
        // A hit takes the pebble away and sets reload to 150.
        pebble = null
        reload = 150
        return true
    }

    // --- boulders -----------------------------------------------------------

    fun stepStone(s: BurrowStone) {
        // Stones go REST → WOBBLE → FALL, then back to REST or on to SHATTER. SHATTER removes the
        // stone from stones, so a caller looping over stones should loop over a copy.
        when (s.state) {
            BurrowStone.State.REST -> {
                if (supportGone(s)) {
                    val below = s.y + 1
                    val dir = player.dir
                    // the player standing in or moving into the gap holds it up
                    val onTop = player.x == s.x && player.y == below ||
                        dir != null && player.x + dir.dx == s.x && player.y + dir.dy == below
                    if (!onTop) {
                        s.state = BurrowStone.State.WOBBLE
                        // After 50 calls the stone checks its support again and goes back to rest
                        // if the gap has been filled meanwhile.
                        s.timer = 50
                        events.add(Event.WOBBLE)
                    }
                }
            }
            BurrowStone.State.WOBBLE -> {
                if (--s.timer <= 0) {
                    if (supportGone(s)) {
                        s.state = BurrowStone.State.FALL
                        s.f = 0f; s.fallen = 0
                    } else s.state = BurrowStone.State.REST
                }
            }
            BurrowStone.State.FALL -> {
                // At 0.14 a call, the stone takes 8 calls to fall one cell.
                s.f += 0.14f
                val bottom = s.y + s.f + 1f
                fun crush(m: BurrowMover): Boolean =
                    abs(m.fx - s.x) < 0.6f && m.fy >= s.y + s.f - 0.01f && bottom - m.fy > 0.35f
                for (beetle in beetles.toList()) {
                    if (crush(beetle.m)) {
                        beetles.remove(beetle)
                        beetlesDefeated++
                        addScore(500 shl s.kills.coerceAtMost(3), beetle.m.fx, beetle.m.fy)
                        s.kills++
                        events.add(Event.CRUSH)
                    }
                }
                // The dying check makes sure one fall costs at most one life while the death winds
                // down.
                if (crush(player) && dying <= 0) {
                    lives--
                    dying = 100
                    events.add(Event.PLAYER_HIT)
                    held = null; queued = null
                }
                // Keeping the remainder holds the speed steady; for example, f = 1.12 becomes 0.12
                // in the new cell.
                if (s.f >= 1f) {
                    s.f -= 1f
                    s.y++
                    s.fallen++
                    if (!supportGone(s)) {
                        s.f = 0f
                        // A stone that dropped one cell comes to rest and can fall again later;
                        // one that dropped two or more cells shatters.
                        if (s.fallen < 2) {
                            s.state = BurrowStone.State.REST
                        } else {
                            s.state = BurrowStone.State.SHATTER
                            s.timer = 30
                            events.add(Event.SHATTER)
                            shattered++
                            if (shattered >= 2 && !truffleUsed) { truffleUsed = true; truffle = true; truffleLeft = 600 }
                        }
                    }
                }
            }
            BurrowStone.State.SHATTER -> if (--s.timer <= 0) stones.remove(s)
        }
    }

    fun supportGone(s: BurrowStone): Boolean {
        val my = s.y + 1
        // The cell below gives support when it is off the grid or undug. A dug cell still gives
        // support when another stone that is not shattering sits in it or is falling into it.
        if (!inBounds(s.x, my) || !dug[my * width + s.x]) return false
        return stones.none {
            it !== s && it.state != BurrowStone.State.SHATTER &&
                it.x == s.x && (it.y == my || (it.state == BurrowStone.State.FALL && it.y + 1 == my))
        }
    }
}

/** A step on the garden grid; y grows downwards. */
enum class BurrowDir(@JvmField val dx: Int, @JvmField val dy: Int) {
    UP(0, -1), DOWN(0, 1), LEFT(-1, 0), RIGHT(1, 0);

    /** The way back. */
    fun opposite(): BurrowDir = when (this) { UP -> DOWN; DOWN -> UP; LEFT -> RIGHT; RIGHT -> LEFT }
}

/** The screen's phases, in the order the Back action (DashboardLambda10, classId 3) reads them. */
enum class BurrowPhase { MENU, COUNTDOWN, PLAYING, PAUSED, OVER }

/** The garden a game starts in: the beetles' [pace] (1 = normal speed and spawning) and the
 *  beetles added to each level's count. */
enum class BurrowStart(val label: String, val pace: Float, val extraBeetles: Int) {
    /**
     * Gentle takes one beetle off each level's count and Wild adds two, before load clamps the
     * total to 3..14.
     */
    GENTLE("Gentle", 0.8f, -1),
    NORMAL("Normal", 1f, 0),
    WILD("Wild", 1.25f, 2),
}

/**
 * A garden for [level], as [BurrowGame.load] reads it: 13 rows of 22 cells, '#' soil, '.' tunnel,
 * 'N' the beetles' nest in the top row, 'P' the mole's start near the bottom, '*' a gem in the
 * soil, '+' a gem lying in a tunnel, 'o' a loose stone. Deeper levels have more tunnels, gems and
 * stones.
 */
fun generate(level: Int, random: Random): List<String> {
    val w = 22
    val h = 13
    val g = Array(h) { CharArray(w) { '#' } }
    // Tunnels: two to five runs across distinct rows, five to ten cells long.
    val rows = (2 until h - 2).shuffled(random).take((2 + level / 2).coerceAtMost(5)).sorted()
    for (r in rows) {
        val len = random.nextInt(5, 11)
        // x0 is chosen so the run fits on the row; with len 10 it falls in 0..12.
        val x0 = random.nextInt(0, w - len + 1)
        for (x in x0 until x0 + len) g[r][x] = '.'
    }
    // The nest sits in the top row; its shaft drops to the highest tunnel and along it to the
    // tunnel's nearest cell.
    val nestX = random.nextInt(4, w - 4)
    val first = rows.first()
    for (y in 1..first) g[y][nestX] = '.'
    // The shaft meets the highest tunnel row; the tunnel cell nearest the shaft column is found,
    // and every cell between the two is opened.
    val reach = (0 until w).filter { g[first][it] == '.' }.minBy { abs(it - nestX) }
    for (x in minOf(reach, nestX)..maxOf(reach, nestX)) g[first][x] = '.'
    g[0][nestX] = 'N'
    // The mole starts in a small pocket at the bottom middle.
    val px = w / 2
    val py = h - 2
    g[py][px - 1] = '.'
    g[py][px + 1] = '.'
    g[py][px] = 'P'
    val soil = (2 until h).flatMap { y -> (0 until w).map { x -> x to y } }
        .filter { (x, y) -> g[y][x] == '#' && !(x in px - 1..px + 1 && y >= py - 2) }
        .shuffled(random)
    // Gems: ten plus the level, up to twenty; one in five lies in a tunnel.
    val gems = (10 + level).coerceAtMost(20)
    // Gems take the first cells of the shuffled list and stones take the cells after them, so the
    // two never share a cell.
    for ((x, y) in soil.take(gems)) g[y][x] = '*'
    (0 until w).flatMap { x -> rows.map { y -> x to y } }.filter { (x, y) -> g[y][x] == '.' }
        .shuffled(random).take(gems / 5).forEach { (x, y) -> g[y][x] = '+' }
    // Stones: three plus one every second level, up to eight, in the soil left.
    for ((x, y) in soil.drop(gems).take((3 + level / 2).coerceAtMost(8))) g[y][x] = 'o'
    return g.map { String(it) }
}
