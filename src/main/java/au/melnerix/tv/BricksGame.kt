package au.melnerix.tv

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Playfield size; positions are in these units and speeds in units per 60Hz frame.
 */
const val BRICKS_W = 1600f
const val BRICKS_H = 900f
const val BALL_R = 12f
const val PADDLE_H = 22f
/**
 * Paddle top edge. A ball falling past BRICKS_H + BALL_R is lost.
 */
const val PADDLE_Y = BRICKS_H - 54f

enum class BricksPower { WIDE, MULTI, SLOW }

class BricksBall(var x: Float, var y: Float, var vx: Float, var vy: Float)
/**
 * Only y changes after creation; x stays where the drop started.
 */
class BricksDrop(val power: BricksPower, var x: Float, var y: Float)

/**
 * hp counts down per hit; maxHp is kept for the break bonus. Only hp changes after construction.
 * Position, row and maxHp stay fixed.
 */
class Brick(val x: Float, val y: Float, var hp: Int, val maxHp: Int, val row: Int) {
    val w = 122f
    val h = 42f
}

/** The whole game as plain mutable state. */
class BricksGame {
    val random = Random.Default

    var paddleX = BRICKS_W / 2
    var wideFrames = 0
    var slowFrames = 0
    var stuck = true             // ball rides the paddle while set
    var lives = 3
    var score = 0
    var level = 1
    var over = false
    var resting = 0              // counts down once per step; set when a level is built

    /** Events raised by a step; the sound layer reacts to them afterwards. */
    enum class Event { BOUNCE, HIT, BREAK, POWER, LEVEL, LIFE_LOST, OVER }

    val balls = mutableListOf<BricksBall>()
    val bricks = mutableListOf<Brick>()
    val drops = mutableListOf<BricksDrop>()

    /** Cleared and refilled every step. */
    val events = mutableSetOf<Event>()

    // held controls
    var steer = 0                // -1 / 0 / +1

    init {
        buildLevel()
    }

    fun buildLevel() {
        bricks.clear(); drops.clear()
        // Rows grow by one every two levels, capped at 8: level 1 gives 5, level 3 gives 6, level
        // 7 and later give 8.
        val rows = (5 + (level - 1) / 2).coerceAtMost(8)
        // Formations cycle per level.
        val pattern = (level - 1) % 4
        repeat(rows) { r ->
            repeat(12) { c ->
                val keep = when (pattern) {
                    0 -> true                                   // the classic wall
                    // The centre is 5.5 across 12 columns, so row 0 keeps columns 5–6 and row 1
                    // keeps 4–7, widening by one each side per row.
                    1 -> kotlin.math.abs(c - 5.5f) <= r + 0.5f  // triangle
                    2 -> (r + c) % 2 == 0 || r == rows - 1      // checkerboard
                    else -> r == 0 || r == rows - 1 || c <= 1 || c >= 10 || (r % 2 == 0 && c % 3 == 0)
                }
                if (!keep) return@repeat
                // From level 5 the top row takes 3 hits; from level 2 rows 0–1 take 2.
                val hp = when {
                    level >= 5 && r == 0 -> 3
                    level >= 2 && r < 2 -> 2
                    else -> 1
                }
                // 130 spacing with 122-wide bricks leaves gaps of 8. Column 11 ends at 1576, so
                // both sides keep a margin of 24.
                bricks.add(Brick(24 + c * 130f, 90 + r * 50f, hp, hp, r))
            }
        }
        balls.clear()
        // One unit above the paddle, so the ball starts clear of it.
        balls.add(BricksBall(paddleX, PADDLE_Y - BALL_R - 1, 0f, 0f))
        stuck = true
        wideFrames = 0; slowFrames = 0
        resting = 90
    }

    /** Base speed climbs 0.6 px/frame per level up to a cap; the SLOW
     *  power scales the ball directly, never the frame loop. */
    val speed get() = (9f + (level - 1) * 0.6f).coerceAtMost(14f) * (if (slowFrames > 0) 0.65f else 1f)

    /** Fixed step — one 60Hz frame of simulation. */
    fun step() {
        // A finished game never changes state again.
        if (over) return
        if (resting > 0) resting--
        // Paddle: wide power stretches it in BOTH directions — so the
        // clamp must use the wide width or the power silently caps at
        // base width.
        val halfPad = (if (wideFrames > 0) 300f else 190f) / 2f
        // Clamps the centre so the whole paddle stays on screen, e.g. 95..1505 at base width.
        paddleX = (paddleX + steer * 17f).coerceIn(halfPad, BRICKS_W - halfPad)

        if (stuck) {
            balls.forEach { it.x = paddleX; it.y = PADDLE_Y - BALL_R - 1 }
        } else {
            for (ball in balls.toList()) {
                // Speed is re-normalised every frame, and the vertical
                // speed kept at least a quarter of it.
                val spd = speed
                val mag = hypot(ball.vx.toDouble(), ball.vy.toDouble()).toFloat()
                // A zero-length velocity is left as it is, which avoids dividing by zero.
                if (mag > 0f) { ball.vx = ball.vx / mag * spd; ball.vy = ball.vy / mag * spd }
                if (abs(ball.vy) < spd * 0.25f) {
                    // At speed 9 the floor is 2.25 vertical, leaving about 8.71 horizontal so the
                    // total stays 9. A vy of zero counts as downward.
                    ball.vy = if (ball.vy < 0) -spd * 0.25f else spd * 0.25f
                    ball.vx = (if (ball.vx < 0) -1f else 1f) * sqrt((spd * spd - ball.vy * ball.vy).toDouble()).toFloat()
                }
                // Small substeps (at most 4px each) so a fast ball can't
                // tunnel through a brick.
                val steps = ceil((spd / 4f).toDouble()).toFloat().toInt().coerceAtLeast(1)
                repeat(steps) {
                    // Kept so a brick hit can tell whether contact was on the brick's side.
                    val prevX = ball.x
                    ball.x = prevX + ball.vx / steps
                    ball.y += ball.vy / steps
                    // walls
                    if (ball.x < BALL_R) { ball.x = BALL_R; ball.vx = abs(ball.vx); events.add(Event.BOUNCE) }
                    if (ball.x > BRICKS_W - BALL_R) { ball.x = BRICKS_W - BALL_R; ball.vx = -abs(ball.vx); events.add(Event.BOUNCE) }
                    if (ball.y < BALL_R) { ball.y = BALL_R; ball.vy = abs(ball.vy); events.add(Event.BOUNCE) }
                    // paddle — English off the hit position, capped at
                    // 60 degrees off vertical.
                    if (ball.vy > 0) {
                        val pw = if (wideFrames > 0) 300f else 190f
                        val hitX = ball.x.coerceIn(paddleX - pw / 2, paddleX + pw / 2)
                        val hitY = ball.y.coerceIn(PADDLE_Y, PADDLE_Y + PADDLE_H)
                        val paddleDist = (ball.x - hitX) * (ball.x - hitX) + (ball.y - hitY) * (ball.y - hitY)
                        // Circle-versus-box test: a hit when the nearest paddle point lies within
                        // the ball radius.
                        if (paddleDist <= BALL_R * BALL_R) {
                            // Offset from centre as -1..1. A hit 47.5 right of centre on the 190
                            // paddle gives 0.5, so 30 degrees, and at speed 9 that is vx 4.5 and
                            // vy about -7.79.
                            val rel = ((ball.x - paddleX) / (pw / 2)).coerceIn(-1f, 1f)
                            val angle = Math.toRadians(rel * 60.0).toFloat()
                            val spd = speed
                            ball.vx = spd * sin(angle)
                            ball.vy = -spd * cos(angle)
                            // Sets the ball on the paddle top so it leaves without overlapping.
                            ball.y = PADDLE_Y - BALL_R
                            events.add(Event.BOUNCE)
                        }
                    }
                    // bricks: first hit in this small substep resolves
                    val hit = bricks.firstOrNull {
                        // point-vs-box distance per axis: clamp each
                        // coordinate into the box, then measure out.
                        val nearestX = ball.x.coerceIn(it.x, it.x + it.w)
                        val nearestY = ball.y.coerceIn(it.y, it.y + it.h)
                        (ball.x - nearestX) * (ball.x - nearestX) + (ball.y - nearestY) * (ball.y - nearestY) <= BALL_R * BALL_R
                    }
                    if (hit != null) {
                        // resolve on the axis the ball came from
                        val fromSide = prevX < hit.x || prevX > hit.x + hit.w
                        if (fromSide) {
                            ball.vx = -ball.vx
                            ball.x = if (prevX < hit.x) hit.x - BALL_R else hit.x + hit.w + BALL_R
                        } else {
                            ball.vy = -ball.vy
                            // After the flip, upward motion means the ball struck from above, so
                            // it is placed above the brick.
                            ball.y = if (ball.vy < 0) hit.y - BALL_R else hit.y + hit.h + BALL_R
                        }
                        // Each hit pays 10 and a break adds maxHp * 10, so a 2-hp brick pays 40 in
                        // all.
                        hit.hp--
                        score += 10
                        events.add(Event.HIT)
                        if (hit.hp <= 0) {
                            bricks.remove(hit)
                            score += hit.maxHp * 10
                            events.add(Event.BREAK)
                            // the odd brick yields a power-up
                            if (random.nextFloat() < 0.14f) {
                                drops.add(BricksDrop(BricksPower.entries[random.nextInt(BricksPower.entries.size)], hit.x + hit.w / 2, hit.y + hit.h / 2))
                            }
                        }
                    }
                }
            }
            // lost balls
            balls.removeAll { it.y > BRICKS_H + BALL_R }
        }

        // drops fall; caught ones pay out
        val halfPadNow = (if (wideFrames > 0) 300f else 190f) / 2f
        // Drops fall 4.5 a frame. One is caught when it is within 17 of the paddle band vertically
        // and within half the paddle plus 45 across.
        val caught = drops.onEach { it.y += 4.5f }
            .filter { it.y + 17 >= PADDLE_Y && it.y - 17 <= PADDLE_Y + PADDLE_H && abs(it.x - paddleX) <= halfPadNow + 45 }
        for (d in caught) {
            events.add(Event.POWER)
            score += 50
            when (d.power) {
                // 900 frames is 15 seconds at 60Hz; a second catch restarts the timer instead of
                // adding to it.
                BricksPower.WIDE -> wideFrames = 15 * 60
                BricksPower.SLOW -> slowFrames = 10 * 60
                BricksPower.MULTI -> {
                    // two more balls off the first, fanned ±35 degrees
                    val seed = balls.firstOrNull()
                    // Does nothing while the ball rides the paddle or when no ball is left.
                    if (seed != null && !stuck) {
                        val s = speed
                        for (deg in listOf(-35.0, 35.0)) {
                            val a = Math.toRadians(deg).toFloat()
                            // Both start at the first ball's position, heading upward at full
                            // speed.
                            balls.add(BricksBall(seed.x, seed.y, s * sin(a), -s * cos(a)))
                        }
                    }
                }
            }
        }
        // Caught drops are matched by reference, since BricksDrop does not override equals.
        drops.removeAll { it.y > BRICKS_H + 24 || caught.contains(it) }

        if (wideFrames > 0) wideFrames--
        if (slowFrames > 0) slowFrames--

        // no balls left — down a life, reserve again, or this run's over
        if (balls.isEmpty()) {
            lives--
            events.add(Event.LIFE_LOST)
            if (lives <= 0) {
                over = true
                events.add(Event.OVER)
            } else {
                drops.clear()
                balls.clear()
                balls.add(BricksBall(paddleX, PADDLE_Y - BALL_R - 1, 0f, 0f))
                stuck = true
                wideFrames = 0
                slowFrames = 0   // powers don't cross a death
            }
            return
        }

        if (bricks.isEmpty()) {      // wall smashed — next level, faster
            // The bonus uses the level just cleared: clearing level 1 pays 100.
            score += 100 * level
            level++
            events.add(Event.LEVEL)
            // Rebuilds bricks and resets the ball and powers; score, lives and paddle position
            // carry over.
            buildLevel()
        }
    }
}
