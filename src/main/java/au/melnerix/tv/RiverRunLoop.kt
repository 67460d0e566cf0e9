/*
 * Runs one River Run from Compose frame callbacks. Each frame copies the held keys into the game's
 * steer, throttle and firing fields. It then runs fixed steps that scroll the river, move shots
 * and movers, refuel, detect crashes and checkpoints, and retire old sections. Each step's events
 * list picks at most one tone. The loop returns once the phase leaves PLAYING or the game is over.
 * Calling it again continues from whatever state the game holds.
 */
package au.melnerix.tv

import android.media.ToneGenerator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay

// Fixed-step game loop: 60 steps per second, at most six per frame. When the
// run ends the best score is stored and the phase moves to OVER.
suspend fun riverRunLoop(
    prefs: RiverPrefs,
    phase: MutableState<RiverPhase>,
    game: MutableState<RiverRunGame>,
    rightHeld: MutableState<Boolean>,
    leftHeld: MutableState<Boolean>,
    upHeld: MutableState<Boolean>,
    downHeld: MutableState<Boolean>,
    okHeld: MutableState<Boolean>,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
    frame: androidx.compose.runtime.MutableIntState,
    newBest: MutableState<Boolean>,
    overIdx: androidx.compose.runtime.MutableIntState,
) {
    // Outside PLAYING the call returns at once and changes nothing.
    if (phase.value != RiverPhase.PLAYING) return  // paused → frame loop stops
    // The first frame only sets the time baseline, so time spent paused or before the start never
    // counts as elapsed.
    var lastNanos = withFrameNanos { it }
    var acc = 0L
    while (phase.value == RiverPhase.PLAYING && !game.value.over) {
        val frameNanos = withFrameNanos { it }
        // Each frame gap is clamped to 0–100 ms. A two-second stall counts as 100 ms, which is six
        // steps' worth.
        val delta = (frameNanos - lastNanos).coerceIn(0L, 100_000_000L)
        lastNanos = frameNanos
        acc += delta
        // Steer and throttle are each −1, 0 or 1; holding both opposite keys cancels to 0.
        game.value.steer = (if (rightHeld.value) 1 else 0) - (if (leftHeld.value) 1 else 0)
        game.value.throttle = (if (upHeld.value) 1 else 0) - (if (downHeld.value) 1 else 0)
        // Holding OK keeps firing.
        game.value.firing = okHeld.value
        var ticks = 0
        // 16,666,666 ns is one 60 Hz step.
        while (acc >= 16_666_666L && ticks < 6 && !game.value.over) {
            val g = game.value
            val sections = g.sections
            // The start's tank divides the fuel burn below, so a larger tank lasts longer.
            val mult = g.start.tank
            val courseTop = g.start.level
            val blasts = g._blasts
            val events = g._events
            if (!g.over) {
                // Events are cleared at the start of every step, so the sound cue below only sees
                // what this step raised.
                events.clear()
                g.frames++
                blasts.forEach { it.age++ }
                // A blast is removed once its age passes 20 steps.
                blasts.removeAll { it.age > 20 }
                if (g.banner > 0) g.banner--
                if (g.cooldown > 0) g.cooldown--
                if (g.respawn > 0) {
                    // While respawn counts down, nothing else moves. On reaching 0 the game either
                    // ends, when no lives remain, or re-enters.
                    g.respawn--
                    if (g.respawn == 0) {
                        if (g.lives <= 0) { g.over = true; events.add(RiverRunGame.Event.OVER) }
                        else {
                            // Re-entry: clear the sections, restart at the checkpoint.
                            sections.clear(); g.camera = g.checkpoint * 4800f
                            // The craft is recentred at x 800, the middle of the 30–1570 steering
                            // range, with a full tank. The camera was just set to checkpoint ×
                            // 4800, for example 9600 for checkpoint 2.
                            g.playerX = 800f; g.fuel = 1f
                            // Speed jumps straight to the cruise value instead of easing toward
                            // it.
                            g.speed = RiverRunGame.cruise(
                                (RiverRunGame.sectionOf(g.playerY).coerceAtLeast(0)) + courseTop,
                            )
                            // banner 120 keeps the banner up for 120 steps, two seconds.
                            g.lastCrash = null; g.banner = 120
                            events.add(RiverRunGame.Event.RESPAWN)
                        }
                    }
                } else {
                    // ── river scroll: speed eases toward the cruise target set by the throttle
                    val sectionIndex = RiverRunGame.sectionOf(game.value.playerY).coerceAtLeast(0)
                    // Cruise speed comes from the current section offset by the start level.
                    var target = RiverRunGame.cruise(sectionIndex + courseTop)
                    val rivThrottle = game.value.throttle
                    // Full throttle raises the target by 3.5, braking lowers it by 2.5.
                    if (rivThrottle > 0) target += 3.5f else if (rivThrottle < 0) target -= 2.5f
                    // Speed changes by at most 0.25 per step. From 4 toward a target of 7.5 it
                    // needs 14 steps.
                    val chase = (target - game.value.speed).coerceIn(-0.25f, 0.25f)
                    game.value.speed += chase
                    game.value.camera += game.value.speed
                    val player = game.value.playerX + game.value.steer * 9f
                    // Steering moves the craft 9 units per step, clamped to 30–1570.
                    game.value.playerX = player.coerceIn(30f, 1570f)
                    val oldFuel = game.value.fuel
                    // 0.00083333335 is 1/1200 of a tank per step. With tank 1 a full tank lasts
                    // 1200 steps, 20 s; with tank 2 it lasts 40 s.
                    val burn = 0.00083333335f / mult   // ~20s per tank
                    val fuel = game.value.fuel - burn
                    game.value.fuel = if (fuel < 0f) 0f else fuel
                    // ── firing
                    if (game.value.firing) game.value.fire()

                    // ── shots vs things, shots vs bridges
                    val bb = game.value.q
                    val secs = game.value.sectionsInView()
                    val shotIter = game.value._shots.iterator()
                    while (shotIter.hasNext()) {
                        val s = shotIter.next()
                        // The position before moving is kept so each test covers the whole span
                        // swept this step and a fast shot cannot pass over a target.
                        val sy = s.y; val sx = s.x
                        // A shot climbs 26 units per step on top of the scroll speed.
                        s.y += 26f + game.value.speed
                        var done = false
                        // The labelled run lets a hit leave both nested loops at once. done then
                        // skips the off-screen test for a shot already removed.
                        kotlin.run targets@{
                            for (sec in secs) {
                                for (t in sec.things) {
                                if (!t.alive) continue
                                // Horizontal hit: the shot is within half the target's width plus
                                // 4.
                                if (kotlin.math.abs(sx - t.x) > t.kind.w / 2 + 4) continue
                                // Vertical hit: the swept span from sy to the new s.y overlaps the
                                // target's height.
                                if (s.y < t.y - t.kind.h / 2 || sy > t.y + t.kind.h / 2) continue
                                t.alive = false
                                game.value.addScore(t.kind.points)
                                blasts.add(
                                    RiverBlast(
                                        t.x, t.y, RiverBlast.Kind.SMALL, t.kind.points,
                                    ),
                                )
                                events.add(RiverRunGame.Event.KILL)
                                // Each shot destroys at most one target or bridge.
                                shotIter.remove(); done = true; return@targets
                                }
                                // Bridge destruction.
                                if (sec.bridgeUp && s.y >= sec.bridgeY - 22f &&
                                    sy <= sec.bridgeY + 22f
                                ) {
                                    // A standing bridge falls only to a shot crossing its ±22 band
                                    // near the river. With banks at 400 and 1200, any sx between
                                    // 380 and 1220 counts.
                                    game.value.banks(sec.bridgeY, bb)
                                    if (sx > bb[0] - 20 && sx < bb[1] + 20) {
                                        sec.bridgeUp = false
                                        game.value.addScore(100)
                                        blasts.add(
                                            RiverBlast(
                                                sx, sec.bridgeY, RiverBlast.Kind.BRIDGE,
                                                100,
                                            ),
                                        )
                                        events.add(RiverRunGame.Event.BRIDGE_DOWN)
                                        shotIter.remove(); done = true; return@targets
                                    }
                                }
                            }
                        }
                        if (done) continue
                        // Shots more than 900 units above the camera are dropped.
                        if (s.y > game.value.camera + 860f + 40f) {
                            shotIter.remove()
                        }
                    }

                    // ── movers: boats turn at the banks, the rest at the screen edges
                    run {
                        val ms = game.value.sectionsInView()
                        for (sec in ms) for (t in sec.things) {
                            if (!t.alive || t.vx == 0f) continue
                            // Movers outside camera − 100 to camera + 980 stay frozen.
                            if (t.y < game.value.camera - 100 ||
                                t.y > game.value.camera + 860f + 120f
                            ) continue
                            val nx = t.x + t.vx
                            val half = t.kind.w / 2
                            // Non-boats must keep their centre more than 30 units plus half their
                            // width inside the 0–1600 width.
                            val moved = when (t.kind) {
                                // A boat moves only if both hull ends and its centre stay in water
                                // at the new x.
                                RiverKind.BOAT ->
                                    game.value.inWater(nx - half, t.y) &&
                                        game.value.inWater(half + nx, t.y) &&
                                        game.value.inWater(nx, t.y)
                                else -> nx > half + 30f && nx < 1600f - half - 30f
                            }
                            // A blocked mover does not move this step; it reverses and tries the
                            // other way next step.
                            if (moved) t.x = nx
                            else t.vx = -t.vx
                        }
                    }

                    // ── fuel pickup grants
                    run {
                        val fs = game.value.sectionsInView()
                        var gotFuel = false
                        kotlin.run fuelPick@{
                            for (sec in fs) {
                                for (t in sec.things) {
                                    if (t.alive && t.kind == RiverKind.FUEL && game.value.overlaps(t, 8f, 8f)) {
                                        // At most one depot adds 0.0125 per step. Net of burn with
                                        // tank 1, going from 0.25 to full takes about 64 steps,
                                        // roughly a second.
                                        val newFuel = game.value.fuel + 0.0125f
                                        game.value.fuel = if (newFuel > 1f) 1f else newFuel
                                        gotFuel = true; return@fuelPick
                                    }
                                }
                            }
                        }
                        // FUELING is raised on every step spent over a depot; the tone only sounds
                        // on every 12th frame.
                        if (gotFuel) events.add(RiverRunGame.Event.FUELING)
                    }
                    // LOW_FUEL fires only on the step where fuel crosses 0.25 downward, not while
                    // it stays low.
                    if (game.value.fuel <= 0.25f && oldFuel > 0.25f) events.add(RiverRunGame.Event.LOW_FUEL)
                    if (game.value.fuel <= 0f) game.value.crash(RiverCrash.FUEL)

                    // ── craft collisions vs banks, things and bridges
                    if (game.value.respawn == 0) {
                        val py = game.value.playerY
                        // Four probe points are tested: below centre, both wingtips at ±24 and the
                        // nose. If any leaves the water, the craft crashes into the bank.
                        if (!(game.value.inWater(game.value.playerX, py + 30 - 4) &&
                                game.value.inWater(game.value.playerX - 24, py - 12) &&
                                game.value.inWater(game.value.playerX + 24, py - 12) &&
                                game.value.inWater(game.value.playerX, py - 30))
                        ) {
                            // Craft edge out of the water → bank crash.
                            game.value.crash(RiverCrash.BANK)
                        } else {
                            kotlin.run collide@{
                                val cs = game.value.sectionsInView()
                                for (sec in cs) {
                                    for (t in sec.things) {
                                        // Fuel depots never cause a collision.
                                        if (!t.alive || t.kind == RiverKind.FUEL) continue
                                        if (!game.value.overlaps(t, 14f, 20f)) continue
                                        t.alive = false
                                        blasts.add(
                                            RiverBlast(t.x, t.y, RiverBlast.Kind.SMALL, 0),
                                        )
                                        // The first collision destroys the object, scores nothing
                                        // and ends the collision checks for this step.
                                        game.value.crash(RiverCrash.HIT)
                                        return@collide
                                    }
                                    // A standing bridge within 46 units of the craft's y crashes
                                    // it.
                                    if (sec.bridgeUp && kotlin.math.abs(sec.bridgeY - py) < 46f) {
                                        game.value.crash(RiverCrash.BRIDGE)
                                        return@collide
                                    }
                                }
                            }
                        }
                    }

                    // ── checkpoint: passed the downed bridge of the checkpoint section
                    if (game.value.respawn == 0) {
                        // A checkpoint is passed once its section's bridge is down and the craft
                        // is 52 units beyond it. At most one checkpoint advances per step.
                        val cp = game.value.sectionAt(game.value.checkpoint)
                        if (!cp.bridgeUp &&
                            game.value.playerY > cp.bridgeY + 22f + 30f
                        ) {
                            game.value.checkpoint++; game.value.banner = 120
                            events.add(RiverRunGame.Event.CHECKPOINT)
                        }
                    }

                    // ── retire sections now far behind the camera
                    val sit = sections.keys.iterator()
                    while (sit.hasNext()) {
                        val k = sit.next()
                        // Keys below the camera's section minus 1 are dropped. With the camera in
                        // section 5, keys 0–3 go and 4 stays.
                        if (k < RiverRunGame.sectionOf(game.value.camera) - 1) sit.remove()
                    }
                }
            }
            // One sound cue per step, highest priority first.
            val ev = game.value._events
            // Only the highest-priority event present in this step sounds, so a crash masks a kill
            // raised in the same step.
            if (ev.contains(RiverRunGame.Event.CRASH)) {
                riverRunScreenBeep(sound, tones, ToneGenerator.TONE_PROP_NACK, 450)
            } else if (ev.contains(RiverRunGame.Event.CHECKPOINT)) {
                riverRunScreenBeep(sound, tones, ToneGenerator.TONE_CDMA_CONFIRM, 300)
            } else if (ev.contains(RiverRunGame.Event.EXTRA_LIFE)) {
                riverRunScreenBeep(sound, tones, ToneGenerator.TONE_CDMA_CONFIRM, 300)
            } else if (ev.contains(RiverRunGame.Event.BRIDGE_DOWN)) {
                riverRunScreenBeep(sound, tones, ToneGenerator.TONE_CDMA_CONFIRM, 200)
            } else if (ev.contains(RiverRunGame.Event.LOW_FUEL)) {
                riverRunScreenBeep(sound, tones, ToneGenerator.TONE_PROP_BEEP2, 250)
            } else if (ev.contains(RiverRunGame.Event.KILL)) {
                riverRunScreenBeep(sound, tones, ToneGenerator.TONE_PROP_ACK, 50)
            } else if (ev.contains(RiverRunGame.Event.FUELING) && game.value.frames % 12 == 0) {
                riverRunScreenBeep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 20)
            }

            // The remainder carries into the next frame, so sub-step time isn't lost.
            acc -= 16_666_666L
            ticks++
        }
        // After a six-step burst the backlog is discarded, so a slow device runs slower rather
        // than chasing lost time.
        if (ticks == 6) acc = 0L
        // The frame counter advances once per rendered frame, not once per step.
        frame.intValue++
    }
    // A pause also ends the loop; the score is saved only when the game is over.
    if (game.value.over) {
        // Only a strictly higher score replaces "best", which defaults to 0; a tie leaves newBest
        // unset.
        if (game.value.score > prefs.p.getInt("best", 0)) {
            prefs.p.edit().putInt("best", game.value.score).apply()
            newBest.value = true
        }
        overIdx.intValue = 0
        // The OVER phase appears 600 ms after the run ends.
        delay(600)
        phase.value = RiverPhase.OVER
    }
}
