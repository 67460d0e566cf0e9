package au.melnerix.tv

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class GlowMazeGame(
    val start: GlowStart,
) {
    val random: Random = Random.Default
    var level = 1
    var maze = GlowMazes.forLevel(level)
    var score = 0
    var lives = 3
    var seed = BooleanArray(0)
    var flower = BooleanArray(0)
    val player = GlowMover(0, 0, GlowDir.LEFT)
    var hunters: List<GlowHunter> = emptyList()
    var dazzle = 0
    var dying = 0
    var resting = 0
    var clearing = 0
    var flowersLeft = 0
    var bonus: GlowBonusKind? = null
    var bonusLeft = 0
    val _popups = ArrayList<GlowPopup>()
    var clock = 0
    var frames = 0
    var dashLeft = 0
    var dashCooldown = 0

    var levelIntro = false
    /**
     * A set, so each kind of event is held at most once until cleared, in the order first raised.
     */
    val events = LinkedHashSet<Event>()

    enum class Event { EXTRA_LIFE, CATCH, CAUGHT, SEED, FLOWER, BONUS, DASH, CLEAR, OVER }

    var over = false
    var eatenThisLevel = 0
    var chain = 0
    var wish: GlowDir? = null
    var extraLifeGiven = false

    var seedsLeft = 0

    var seedsTotal = 0

    // After every field it sets, so their initialisers don't undo the first level's counts.
    init {
        loadLevel()
    }

    fun addScore(points: Int) {
        score += points
        // The extra life comes once per game, at 10,000 points. Lives stay capped at 5, and the
        // bonus is still counted as given when the cap swallows it.
        if (!extraLifeGiven && score >= 10_000) {
            extraLifeGiven = true
            lives = min(lives + 1, 5)
            events.add(Event.EXTRA_LIFE)
        }
    }

    /**
     * Returns true on the first touch by a hunter that is not dazzled, and stops checking the
     * rest. Hollow and homing hunters never touch.
     */
    fun checkCatches(): Boolean {
        for (hunter in hunters) {
            if (hunter.mode == HunterMode.HOLLOW || hunter.mode == HunterMode.HOMING) continue
            val a = player
            val b = hunter.mover
            val dx = hunter.mover.fy - a.fy
            val dy = hunter.mover.fx - a.fx
            // wrap-aware horizontal distance
            val width = maze.width.toFloat()
            val hx = min(abs(dy), width - abs(dy))
            // A touch is the vertical gap plus the wrap-aware horizontal gap under 0.7 cells. The
            // horizontal gap is the shorter way round, so the two sides of a tunnel count as near.
            if (abs(dx) + hx < 0.7f) {
                if (hunter.mode == HunterMode.DAZZLED) {
                    // Points double with each catch in a row, capping at the fourth: 200, 400,
                    // 800, 1600, then 1600 again.
                    val pts = 200 shl minOf(chain, 3)
                    chain++
                    addScore(pts)
                    _popups.add(GlowPopup(b.fx, b.fy, pts.toString()))
                    hunter.mode = HunterMode.HOMING
                    events.add(Event.CATCH)
                } else {
                    lives -= 1
                    dying = 90
                    dazzle = 0
                    dashLeft = 0
                    events.add(Event.CAUGHT)
                    return true
                }
            }
        }
        return false
    }

    internal fun chooseDir(
        hunter: GlowHunter,
        isDash: Boolean,
    ): GlowDir {
        val m = hunter.mover
        val underway =
            hunter.mode == HunterMode.LEAVING || hunter.mode == HunterMode.HOMING
        val warden =
            if (hunter.kind == HunterKind.WARDEN && hunter.mode == HunterMode.HUNTING) {
                huntTarget(hunter)
            } else {
                null
            }
        // Reversing is allowed only on a dash. A dead end still falls back to reversing below.
        val turns =
            GlowDir.entries.filter { d ->
                (isDash || d != m.dir.opposite()) &&
                    maze.openToHunter(m.x + d.dx, m.y + d.dy, underway)
            }
        // a warden keeps to its side while it hunts, except
        // when it has something in its zone close enough to
        // take — then nothing is out of bounds
        val kept =
            if (warden == null || !hunter.patrolling) {
                turns
            } else {
                val zone = wardenZone()

                fun keeps(d: GlowDir): Boolean {
                    val tx = m.x + d.dx
                    val ty = m.y + d.dy
                    return tx >= 0 &&
                        tx < maze.width &&
                        inZone(tx, ty, zone) &&
                        !isTunnelMouth(tx, ty) &&
                        maze.open(tx, ty)
                }

                val inside = turns.filter { keeps(it) }
                when {
                    // If no allowed turn stays inside, any direction that does is taken, even a
                    // reverse. With none of those either, the plain turns are used.
                    inside.isNotEmpty() -> inside
                    else -> GlowDir.entries.filter { keeps(it) }.ifEmpty { turns }
                }
            }
        if (kept.isEmpty()) return m.dir.opposite()
        // a unique way out is forced; no hunter flips a coin
        // for what is only one road
        if (kept.size == 1) return kept[0]
        return when (hunter.mode) {
            HunterMode.DAZZLED -> {
                // mostly flee the player, sometimes wander at random
                if (random.nextFloat() < 0.3f) {
                    kept[random.nextInt(kept.size)]
                } else {
                    val dist = distances(player.x, player.y, false)
                    // Picks the turn whose next cell is farthest, by path, from the player.
                    kept.maxBy { dist[idx(m.x + it.dx, m.y + it.dy)] }
                }
            }
            else -> {
                val target =
                    when {
                        hunter.mode == HunterMode.LEAVING -> maze.door
                        hunter.mode == HunterMode.HOMING -> Pair(hunter.homeX, hunter.homeY)
                        else -> warden ?: huntTarget(hunter) ?: return kept[random.nextInt(kept.size)]
                    }
                val dist = distances(target.first, target.second, underway)
                val best = kept.minOf { dist[idx(m.x + it.dx, m.y + it.dy)] }
                // equally short roads are chosen between at random
                val tied = kept.filter { dist[idx(m.x + it.dx, m.y + it.dy)] == best }
                tied[random.nextInt(tied.size)]
            }
        }
    }

    // Breadth-first step distances from (tx,ty) to every cell
    // open to hunters; 9999 marks cells that cannot be reached.
    internal fun distances(
        tx: Int,
        ty: Int,
        underway: Boolean,
    ): IntArray {
        val dist = IntArray(maze.width * maze.height) { 9999 }
        val queue = ArrayDeque<Int>()
        dist[idx(tx, ty)] = 0
        queue.addLast(idx(tx, ty))
        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            val cx = cur % maze.width
            val cy = cur / maze.width
            for (d in GlowDir.entries) {
                val nx = cx + d.dx
                val ny = cy + d.dy
                if (!maze.openToHunter(nx, ny, underway)) continue
                if (dist[idx(nx, ny)] == 9999) {
                    dist[idx(nx, ny)] = dist[cur] + 1
                    queue.addLast(idx(nx, ny))
                }
            }
        }
        return dist
    }

    // the point a hunter steers for; null lets the caller
    // pick a random turn
    internal fun huntTarget(hunter: GlowHunter): Pair<Int, Int>? {
        val m = hunter.mover
        val px = player.x
        val py = player.y
        return when (hunter.kind) {
            HunterKind.SHADE -> Pair(px, py)
            HunterKind.GLOOM -> {
                val dist = distances(px, py, false)
                // "Far" is more than 3 steps of path, not straight-line distance.
                if (dist[idx(m.x, m.y)] > 3) {
                    // far from the player: aim ahead along the
                    // player's heading, up to ten cells, stopping
                    // at a wall or at the first side turn
                    var tx = px
                    var ty = py
                    val dir = player.dir
                    for (step in 0 until 10) {
                        val ny = ty + dir.dy
                        if (!maze.open(tx + dir.dx, ny)) break
                        // Horizontal steps wrap through the tunnel. Vertical ones do not.
                        tx = (tx + dir.dx).mod(maze.width)
                        ty = ny
                        if (GlowDir.entries.any { d ->
                                d != dir && d != dir.opposite() && maze.open(d.dx + tx, d.dy + ty)
                            }
                        ) {
                            break
                        }
                    }
                    Pair(tx, ty)
                } else {
                    Pair(px, py)
                }
            }
            HunterKind.BOLT -> {
                if (random.nextFloat() < 0.4f) Pair(px, py) else null
            }
            HunterKind.WARDEN -> {
                // while the player is outside the zone and not
                // close by, patrol the zone's corners; otherwise
                // chase the player
                val zone = wardenZone()
                val dist = distances(px, py, false)
                val mp = dist[idx(m.x, m.y)]
                // Stored on the hunter, so chooseDir keeps the warden inside its zone only while
                // this says it patrols.
                hunter.patrolling = !inZone(px, py, zone) && mp > 4
                if (!hunter.patrolling) {
                    Pair(px, py)
                } else {
                    // patrol stops: the open cell inside the zone
                    // nearest to each of its corners
                    val corners =
                        listOf(
                            Pair(zone[0], zone[1]),
                            Pair(zone[2], zone[1]),
                            Pair(zone[2], zone[3]),
                            Pair(zone[0], zone[3]),
                        ).map { corner ->
                            var nearest = corner
                            var nearestDist = Int.MAX_VALUE
                            for (y in zone[1]..zone[3]) {
                                for (x in zone[0]..zone[2]) {
                                    if (maze.open(x, y) && !isTunnelMouth(x, y)) {
                                        val d = abs(x - corner.first) + abs(y - corner.second)
                                        // Strict less-than means ties go to the first cell
                                        // scanned, row by row. If the zone has no open cell, the
                                        // corner itself is kept.
                                        if (d < nearestDist) {
                                            nearest = Pair(x, y)
                                            nearestDist = d
                                        }
                                    }
                                }
                            }
                            nearest
                        }
                    // once the warden reaches a stop, steer for the next
                    if (abs(m.x - corners[hunter.patrol].first) + abs(m.y - corners[hunter.patrol].second) <= 1) {
                        hunter.patrol = (hunter.patrol + 1) % corners.size
                    }
                    corners[hunter.patrol]
                }
            }
        }
    }

    // a warden's territory as [minX, minY, maxX, maxY]: a
    // quarter of the maze, rotating with the level
    internal fun wardenZone(): IntArray {
        val w = maze.width
        val h = maze.height
        val hw = w / 2
        val hh = h / 2
        // The double modulo keeps the index in 0..3 even for level 0 or below. With a 28×31 maze
        // at level 1 the zone is x 0..14, y 15..30. The zones share the middle row and column.
        return when (((level - 1) % 4 + 4) % 4) {
            0 -> intArrayOf(0, hh, hw, h - 1)
            1 -> intArrayOf(hw, 0, w - 1, hh)
            2 -> intArrayOf(hw, hh, w - 1, h - 1)
            else -> intArrayOf(0, 0, hw, hh)
        }
    }

    fun idx(
        x: Int,
        y: Int,
    ): Int {
        // Rows outside the maze all map to index 0.
        if (y < 0 || y >= maze.height) return 0
        // x wraps both ways. With a width of 28, x = -1 gives column 27, and x = 28 gives column
        // 0.
        val wx = ((x % maze.width) + maze.width) % maze.width
        return y * maze.width + wx
    }

    fun isTunnelMouth(
        x: Int,
        y: Int,
    ) = y in maze.tunnelRows && (x <= 2 || x >= maze.width - 3)

    fun loadLevel() {
        maze = GlowMazes.forLevel(level)
        // '.' marks a seed and 'o' a flower. Every other character is neither.
        seed = BooleanArray(maze.width * maze.height) { i -> maze.ch(i % maze.width, i / maze.width) == '.' }
        flower = BooleanArray(maze.width * maze.height) { i -> maze.ch(i % maze.width, i / maze.width) == 'o' }
        seedsLeft = seed.count { it }
        flowersLeft = flower.count { it }
        seedsTotal = seedsLeft + flowersLeft
        eatenThisLevel = 0
        bonus = null
        placeActors()
    }

    // Where everybody stands, faces, and cools off — used
    // for a fresh level and again when a life is lost.
    fun placeActors() {
        player.x = maze.start.first
        player.y = maze.start.second
        player.t = 0f
        player.dir = GlowDir.LEFT
        player.moving = false
        wish = null
        dazzle = 0
        dashLeft = 0
        dashCooldown = 0
        // hunters start on the hollow's cells in a fixed order
        val cells = maze.hollow.sortedWith(compareBy({ it.second }, { it.first }))
        // release gaps shrink as the levels climb, down to 30
        val gap = max(30, 90 - (level - 1) * 8)
        hunters =
            HunterKind.entries.mapIndexed { i, kind ->
                val cell = cells[i % cells.size]
                val h = GlowHunter(kind, GlowMover(cell.first, cell.second, GlowDir.UP), cell.first, cell.second)
                // Hunter i leaves i gaps after the current clock. GLOOM waits two gaps more. At
                // gap 90 in slot 1, it leaves at clock + 270.
                h.releaseAt = clock + i * gap + if (kind == HunterKind.GLOOM) gap * 2 else 0
                h
            }
    }

    fun turn(dir: GlowDir) {
        if (over) return
        // Free 180 mid-corridor: reverse where we stand.
        if (player.moving && dir == player.dir.opposite()) {
            if (player.t > 0f) {
                // Steps to the cell being entered and flips the progress. At t = 0.25 the player
                // then stands in the next cell at t = 0.75 heading back, which is the same spot on
                // screen.
                val nx = ((player.x + player.dir.dx) % maze.width + maze.width) % maze.width
                player.x = nx
                player.y += player.dir.dy
                player.t = 1f - player.t
            }
            player.dir = dir
            wish = null
            return
        }
        // Slight steering: early in a step, an open side turn from
        // the cell just left is taken at once; otherwise remember it
        val ahead = player.moving && (player.t in 0.001f..0.3f)
        if (ahead && dir != player.dir && maze.open(player.x + dir.dx, player.y + dir.dy)) {
            player.dir = dir
            wish = null
            return
        }
        wish = dir
    }

    companion object {
        @JvmStatic
        internal fun inZone(
            x: Int,
            y: Int,
            z: IntArray,
        ) = x in z[0]..z[2] && y in z[1]..z[3]
    }
}

/** A step in the maze; y grows downwards. */
enum class GlowDir(@JvmField val dx: Int, @JvmField val dy: Int) {
    UP(0, -1), DOWN(0, 1), LEFT(-1, 0), RIGHT(1, 0);

    /** The way back. */
    fun opposite(): GlowDir = when (this) { UP -> DOWN; DOWN -> UP; LEFT -> RIGHT; RIGHT -> LEFT }
}

/** The screen's phases, in the order the Back action (DashboardLambda10, classId 6) reads them. */
enum class GlowPhase { MENU, COUNTDOWN, PLAYING, PAUSED, OVER }

/** What a hunter is doing: waiting in its hollow, leaving it, hunting, dazzled (fleeing), or
 *  going home after being caught while dazzled. */
enum class HunterMode { HOLLOW, LEAVING, HUNTING, DAZZLED, HOMING }

/** The four hunters, in the order they leave the hollow (GLOOM is slot 1, huntTarget's order). */
enum class HunterKind { SHADE, GLOOM, BOLT, WARDEN }

/** How a game starts: the player's and the hunters' speeds in cells a second. The loop reads the
 *  dazzle time by ordinal (9, 7.5 or 6 seconds), so there are three. */
enum class GlowStart(val label: String, val playerSpeed: Float, val hunterSpeed: Float) {
    GENTLE("Gentle", 7.5f, 6f),
    NORMAL("Normal", 8f, 7f),
    WILD("Wild", 8.5f, 8f),
}

/** The bonus that shows below the hollow after the 60th and 140th seed, by level (the last one
 *  repeats), and its points; the board draws each by ordinal. */
enum class GlowBonusKind(val points: Int) {
    DEWDROP(100),
    BERRIES(300),
    ACORN(500),
    HONEYCOMB(700),
    STAR(1000),
}
