package au.melnerix.tv

import kotlin.math.abs
import kotlin.random.Random

/** The three invader rows' kinds, top row first. */
enum class InvaderKind { SQUID, CRAB, OCTOPUS }

/** The screen's phases. */
enum class InvadersPhase { MENU, COUNTDOWN, PLAYING, PAUSED, GAME_OVER }

/** The difficulty chosen in the menu: the lives a game starts with and how much faster the march
 *  steps (frames taken off each march step). */
enum class InvadersStart(val label: String, val lives: Int, val pace: Int) {
    EASY("Easy", 5, -6),
    NORMAL("Normal", 3, 0),
    HARD("Hard", 3, 8),
    ;

    /** The menu's line for this start: its lives and how the march's pace differs. */
    val blurb: String
        get() = "$lives lives" + when {
            pace < 0 -> ", slower march"
            pace > 0 -> ", faster march"
            else -> ""
        }
}

/** What a step of the game reports to the screen. */
enum class InvadersEvent { PlayerHit, EnemyDown, UfoDown, Cleared, AliensWon }

class InvadersGame(val start: InvadersStart) {
    var frames = 0
    val random: Random = Random.Default
    var score = 0
    var lives = start.lives
    var extraLifeGiven = false
    var wave = 1
    var over = false
    var landed = false

    // the march: 5 rows of 11 invaders, stored row by row.
    val alive = BooleanArray(55)
    var aliveCount = 0
    var ox = 0f
    var oy = 0f
    var marchDir = 1
    var cooldown = 0
    var pose = 0

    // march-pacing.
    var marchIn = 0

    var ufo: InvadersUfo? = null
    var ufoIn = 0
    var playerX = 800f
    var steer = 0
    val _shots = ArrayList<Any>()
    val _bombs = ArrayList<Any>()
    val _blasts = ArrayList<Any>()
    var respawn = 0

    // shields: one 16-row by 22-column block bitmap per bunker.
    val shields = ArrayList<BooleanArray>(4).apply { repeat(4) { add(BooleanArray(352)) } }

    /**
     * A set, so repeated events in one frame collapse while their order is kept.
     */
    val _events = LinkedHashSet<Event>()

    init {
        newWave()
    }

    var resting = 0

    enum class Event { EXTRA_LIFE, WAVE }

    // Frames between march steps: slower with more invaders left, faster with later waves and the chosen pace.
    val marchEvery: Int
        get() = (aliveCount * 46 / 55 + 2 - (wave - 1) * 3 - start.pace).coerceAtLeast(2)

    fun addScore(points: Int) {
        score += points
        if (!extraLifeGiven && score >= 1500) {
            extraLifeGiven = true
            lives++
            _events.add(Event.EXTRA_LIFE)
        }
    }

    // Knocks a hole in the first intact block met by a shot spanning [top, bottom] at x; true if a block was hit.
    fun chipShield(x: Float, top: Float, bottom: Float, upward: Boolean, radius: Int): Boolean {
        // The bunker band is 16 rows of 7, from 636 to 636 + 112 = 748.
        if (bottom < 636f || top > 748f) return false
        for (bunker in 0 until 4) {
            // Each bunker is 22 * 7 = 154 wide, centred on a fifth of 1600; bunker 0 spans 243 to
            // 397.
            val col = ((x - shieldX(bunker)) / 7f).toInt()
            // toInt rounds toward zero, so a point just left of a bunker still gives col 0; the x
            // check drops it.
            if (x < shieldX(bunker) || col < 0 || col >= 22) continue
            val firstRow = ((top - 636f) / 7f).toInt().coerceIn(0, 15)
            val lastRow = ((bottom - 636f) / 7f).toInt().coerceIn(0, 15)
            // a rising shot meets the bottom of the bunker first
            val rows = if (upward) lastRow downTo firstRow else firstRow..lastRow
            val cells = shields[bunker]
            for (row in rows) {
                if (!cells[row * 22 + col]) continue
                for (dr in -radius..radius) {
                    for (dc in -radius..radius) {
                        val r = row + dr
                        val c = col + dc
                        // the struck block always goes, its neighbours two times in three
                        if (r in 0 until 16 && c in 0 until 22 && (dr == 0 && dc == 0 || random.nextInt(3) != 0)) {
                            cells[r * 22 + c] = false
                        }
                    }
                }
                // Only the first filled cell on the shot's path is chipped.
                return true
            }
        }
        return false
    }

    /** Held Left / Right: the next step moves the cannon that way. */
    fun moveLeft() { steer = -1 }

    fun moveRight() { steer = 1 }

    /** Fires from the cannon: at most two shots in flight, limited by the cooldown, none while over or respawning. */
    fun shoot() {
        if (!over && respawn <= 0 && cooldown <= 0 && _shots.size < 2) {
            _shots.add(InvadersShot(playerX))
            cooldown = 10
        }
    }

    fun invaderX(col: Int): Float = col * 104f + ox

    /** Top of an invader row: rows are 60 apart from the march's top [oy]. An invader's cell is 66 by 44 from its x and y. */
    fun invaderY(row: Int): Float = row * 60f + oy

    /**
     * One frame of play: the cannon moves by the held steer, shots rise, bombs fall, the march steps when its pace
     * comes round and the saucer crosses now and then. Returns what the screen sounds or ends on.
     */
    fun step(): List<InvadersEvent> {
        if (over) return emptyList()
        frames++
        _events.clear()
        val out = ArrayList<InvadersEvent>()
        if (cooldown > 0) cooldown--
        // The cannon, 78 wide on the 1600 field, is held still while it respawns.
        if (respawn > 0) respawn-- else playerX = (playerX + steer * 24f).coerceIn(63f, 1537f)
        steer = 0
        for (blast in _blasts.toList()) {
            blast as InvadersBlast
            // Saucer blasts hold their points a while longer than a burst.
            if (++blast.age > (if (blast.kind == `InvadersBlast$Kind`.UFO) 30 else 8)) _blasts.remove(blast)
        }
        // Shots rise 36 a frame; each meets the first of a bunker, an invader or the saucer in its path.
        for (shot in _shots.toList()) {
            shot as InvadersShot
            shot.y -= 36f
            val ufoNow = ufo
            // A rising shot meets the lowest row first.
            val hit = (4 downTo 0).firstNotNullOfOrNull { row ->
                (0 until 11).firstOrNull { col ->
                    isAlive(row, col) && shot.x >= invaderX(col) && shot.x < invaderX(col) + 66f &&
                        shot.y < invaderY(row) + 44f && shot.y + 36f > invaderY(row)
                }?.let { row to it }
            }
            when {
                shot.y < 0f -> _shots.remove(shot)
                chipShield(shot.x, shot.y, shot.y + 36f, true, 1) -> _shots.remove(shot)
                hit != null -> {
                    val (hitRow, hitCol) = hit
                    _shots.remove(shot)
                    alive[hitRow * 11 + hitCol] = false
                    aliveCount--
                    addScore(when (kindOf(hitRow)) { InvaderKind.SQUID -> 30; InvaderKind.CRAB -> 20; InvaderKind.OCTOPUS -> 10 })
                    _blasts.add(InvadersBlast(invaderX(hitCol) + 33f, invaderY(hitRow) + 22f, `InvadersBlast$Kind`.ENEMY, 0))
                    out.add(InvadersEvent.EnemyDown)
                }
                ufoNow != null && shot.y < 80f && abs(shot.x - ufoNow.x) < 44f -> {
                    _shots.remove(shot)
                    addScore(ufoNow.points)
                    _blasts.add(InvadersBlast(ufoNow.x, 60f, `InvadersBlast$Kind`.UFO, ufoNow.points))
                    ufo = null
                    out.add(InvadersEvent.UfoDown)
                }
            }
        }
        if (aliveCount == 0) {
            out.add(InvadersEvent.Cleared)
            newWave()
            return out
        }
        // Bombs fall 12 a frame into a bunker, the cannon or off the field.
        for (bomb in _bombs.toList()) {
            bomb as InvadersBomb
            bomb.y += 12f
            when {
                bomb.y > 860f -> _bombs.remove(bomb)
                chipShield(bomb.x, bomb.y - 12f, bomb.y + 20f, false, 1) -> _bombs.remove(bomb)
                respawn <= 0 && bomb.y + 20f >= 762f && bomb.y <= 810f && abs(bomb.x - playerX) < 39f -> {
                    lives--
                    respawn = 45
                    _bombs.clear()
                    _blasts.add(InvadersBlast(playerX, 786f, `InvadersBlast$Kind`.PLAYER, 0))
                    if (lives <= 0) over = true
                    out.add(InvadersEvent.PlayerHit)
                    return out
                }
            }
        }
        // A new wave holds still while its banner shows.
        if (resting > 0) {
            resting--
            return out
        }
        // The march: a quarter column sideways each step; at an edge it drops 28 and turns instead.
        if (--marchIn <= 0) {
            marchIn = marchEvery
            pose = 1 - pose
            val cols = (0 until 11).filter { col -> (0 until 5).any { isAlive(it, col) } }
            val left = invaderX(cols.first()) + marchDir * 26f
            val right = invaderX(cols.last()) + 66f + marchDir * 26f
            if (left < 24f || right > 1576f) {
                oy += 28f
                marchDir = -marchDir
            } else {
                ox += marchDir * 26f
            }
            // Invaders marching through a bunker eat away the blocks they cover.
            for (i in 0 until 55) {
                val top = invaderY(i / 11)
                if (!alive[i] || top + 44f < 636f) continue
                for (bunker in 0 until 4) for (cell in 0 until 352) {
                    val x = shieldX(bunker) + cell % 22 * 7f
                    val y = 636f + cell / 22 * 7f
                    if (x + 7f > invaderX(i % 11) && x < invaderX(i % 11) + 66f && y + 7f > top && y < top + 44f) shields[bunker][cell] = false
                }
            }
            val lowest = (4 downTo 0).first { row -> (0 until 11).any { isAlive(row, it) } }
            // Invaders that reach the cannon's line have won.
            if (invaderY(lowest) + 44f >= 762f) {
                landed = true
                over = true
                out.add(InvadersEvent.AliensWon)
                return out
            }
        }
        // A bomb from the lowest invader of a random column, more in flight in later waves.
        if (_bombs.size < 2 + wave / 2 && random.nextInt(12) == 0) {
            val col = random.nextInt(11)
            (4 downTo 0).firstOrNull { isAlive(it, col) }?.let { row ->
                _bombs.add(InvadersBomb(random.nextInt(3), invaderX(col) + 33f, invaderY(row) + 44f))
            }
        }
        // The saucer crosses the top lane from either side, 8 a frame.
        val saucer = ufo
        if (saucer == null) {
            if (--ufoIn <= 0) {
                val dir = if (random.nextBoolean()) 1 else -1
                ufo = InvadersUfo(if (dir > 0) -44f else 1644f, dir, UFO_POINTS[random.nextInt(UFO_POINTS.size)])
                ufoIn = random.nextInt(600) + 1200
            }
        } else {
            saucer.x += saucer.dir * 8f
            if (saucer.x < -44f || saucer.x > 1644f) ufo = null
        }
        return out
    }

    fun isAlive(row: Int, col: Int): Boolean = alive[row * 11 + col]

    fun newWave() {
        // The first call from init has frames at 0, so only a cleared board later moves to the
        // next wave.
        if (aliveCount == 0 && frames > 0) {
            wave++
            _events.add(Event.WAVE)
        }
        alive.fill(true)
        aliveCount = 55
        ox = 247f
        // Each wave starts 28 lower, up to wave 6; wave 3 gives 2 * 28 + 96 = 152.
        oy = (wave - 1).coerceAtMost(5) * 28f + 96f
        marchDir = 1
        pose = 0
        // This comes after aliveCount is reset, so the pace is worked out from a full 55; at wave
        // 1, pace 0 that is 55 * 46 / 55 + 2 = 48 frames.
        marchIn = marchEvery
        _shots.clear()
        _bombs.clear()
        ufo = null
        // The first saucer comes after 1200 to 1799 frames.
        ufoIn = random.nextInt(600) + 1200
        resting = 100
        for (cells in shields) {
            for (row in 0 until 16) {
                for (col in 0 until 22) {
                    val mirror = 21 - col
                    cells[row * 22 + col] = when {
                        // bevelled top corners
                        row < 4 && (col < 4 - row || mirror < 4 - row) -> false
                        // arch cut out of the bottom middle
                        row >= 11 && col in 7 until 15 -> false
                        row >= 10 && col in 8 until 14 -> false
                        else -> true
                    }
                }
            }
        }
    }

    companion object {
        @JvmField
        val UFO_POINTS = intArrayOf(50, 100, 150, 300)

        @JvmStatic
        fun kindOf(row: Int): InvaderKind = when (row) {
            0 -> InvaderKind.SQUID
            1, 2 -> InvaderKind.CRAB
            else -> InvaderKind.OCTOPUS
        }

        // Left edge of a bunker; the four bunkers are spaced evenly across the field.
        @JvmStatic
        fun shieldX(bunker: Int): Float = (bunker + 1) * 1600f / 5 - 77f
    }
}
