/*
 * Drives one of two arcade games from display frames inside a coroutine: variant 0 runs the burrow
 * game and any other value runs the glow maze. Each frame adds elapsed time to an accumulator,
 * which is drained in fixed ticks. Every tick advances the game model held in the game state and
 * then plays at most one tone for that tick's events. When the game ends, a higher score is saved
 * under "best", overIdx is reset, and after 600 ms the shared phase state switches to OVER. The
 * phase, game, sound, frame, newBest and overIdx states are shared with the screen that launched
 * this loop.
 */
package au.melnerix.tv

import android.media.ToneGenerator
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * $prefs, phase and game must hold the types of the game chosen by $variant; every use casts them,
 * so a mismatch throws ClassCastException.
 */
class BurrowScreenFrameLoop(
  private val `$prefs`: Any,
  private val phase: MutableState<Enum<*>>,
  private val game: MutableState<Any>,
  private val sound: MutableState<Any?>,
  private val tones: ToneGenerator,
  private val frame: MutableIntState,
  private val newBest: MutableState<Boolean>,
  private val overIdx: MutableIntState,
  private val `$variant`: Int,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(p0: CoroutineScope): Unit = when (`$variant`) {
    0 -> runBurrow()
    else -> runGlow()
  }

  // Fixed 60 Hz steps; at most 6 per frame, then the backlog is dropped.
  private suspend fun runBurrow() {
    val prefs: BurrowPrefs = `$prefs` as BurrowPrefs
    // Launching while not PLAYING does nothing. The first frame time only sets a baseline, so the
    // first loop pass measures one real frame.
    if (phase.value as BurrowPhase != BurrowPhase.PLAYING) return
    var last: Long = withFrameNanos { it }
    var acc: Long = 0L
    while (phase.value as BurrowPhase == BurrowPhase.PLAYING && !(game.value as BurrowGame).over) {
      val now: Long = withFrameNanos { it }
      // Elapsed time is clamped to 0–100 ms, so a long stall adds at most about 6 ticks' worth and
      // a backwards clock adds nothing.
      acc = acc + (now - last).coerceIn(0L, 100000000L)
      var steps: Int = 0
      while (acc >= 16666666L && steps < 6 && !(game.value as BurrowGame).over) {
        acc = acc - 16666666L
        steps++
        stepBurrow()
        val events: Set<BurrowGame.Event> = (game.value as BurrowGame).events
        // Only the first matching event in this order sounds. A player hit outranks everything
        // else, and gems and wobbles sound only when nothing louder happened that tick.
        if (BurrowGame.Event.PLAYER_HIT in events) burrowBeep(sound, tones, ToneGenerator.TONE_PROP_NACK, 450,)
        else if (BurrowGame.Event.LEVEL_CLEAR in events) burrowBeep(sound, tones, 41, 300,)
        else if (BurrowGame.Event.EXTRA_LIFE in events) burrowBeep(sound, tones, 41, 300,)
        else if (BurrowGame.Event.CRUSH in events) burrowBeep(sound, tones, 41, 200,)
        else if (BurrowGame.Event.TRUFFLE in events) burrowBeep(sound, tones, 41, 200,)
        else if (BurrowGame.Event.BEETLE_HIT in events) burrowBeep(sound, tones, ToneGenerator.TONE_PROP_ACK, 80,)
        else if (BurrowGame.Event.SHATTER in events) burrowBeep(sound, tones, ToneGenerator.TONE_PROP_PROMPT, 120,)
        else if (BurrowGame.Event.GEM in events) burrowBeep(sound, tones, ToneGenerator.TONE_PROP_BEEP2, 40,)
        else if (BurrowGame.Event.WOBBLE in events) burrowBeep(sound, tones, 33, 60,)
      }
      // When the 6-step cap is hit, leftover time is thrown away instead of being caught up on
      // later frames.
      if (steps == 6) acc = 0L
      // Bumped once per displayed frame, whether zero or several ticks ran.
      frame.intValue++
      last = now
    }
    // The loop also exits when the phase leaves PLAYING. In that case nothing is saved and the
    // phase is left alone.
    if (!(game.value as BurrowGame).over) return
    // Only a strictly higher score replaces the stored best; a tie leaves newBest unchanged.
    if ((game.value as BurrowGame).score > prefs.p.getInt("best", 0)) {
      prefs.p.edit().putInt("best", (game.value as BurrowGame).score,).apply()
      newBest.value = true
    }
    overIdx.intValue = 0
    delay(600L,)
    phase.value = BurrowPhase.OVER
  }

  /**
   * One tick. Events are cleared and popups aged first. The clearing, intro and dying timers each
   * consume a whole tick and return before any movement. After that the order is: player, distance
   * map, stones, pebble, spawning, beetles, truffle timer, collision, level check.
   */
  private fun stepBurrow(): Unit {
    val g: BurrowGame = game.value as BurrowGame
    val dist: IntArray = g.dist
    val events: MutableSet<BurrowGame.Event> = g.events
    val stones: MutableList<BurrowStone> = g.stones
    val beetles: MutableList<BurrowBeetle> = g.beetles
    val player: BurrowMover = g.player
    val lane: BurrowStart = g.start
    events.clear()
    g.frames++
    for (p in g.pops) p.age++
    g.pops.removeAll { it.age > 34 }
    if (g.over) return
    if (g.clearing > 0) {
      g.clearing--
      if (g.clearing == 0) {
        g.level++
        g.load(generate(g.level, g.random,),)
        g.intro = 90
      }
      return
    }
    if (g.intro > 0) {
      g.intro--
      return
    }
    if (g.dying > 0) {
      // During death only stones that are not at rest keep moving; the player and beetles are
      // frozen.
      for (s in stones.filter { it.state != BurrowStone.State.REST }) g.stepStone(s,)
      g.dying--
      if (g.dying == 0) {
        if (g.lives <= 0) {
          g.over = true
          events.add(BurrowGame.Event.GAME_OVER,)
        } else {
          // Live beetles are removed and taken off the spawned count so they are spawned again: 5
          // spawned with 2 alive leaves 3.
          g.beetlesSpawned = g.beetlesSpawned - beetles.size
          beetles.clear()
          g.pebble = null
          g.reload = 0
          g.spawnTimer = 120
          var openX: Int = g.startX
          var openY: Int = g.startY
          // Respawn on the nearest dug cell that no stone blocks.
          if (g.stoneBlocks(openX, openY,)) {
            var best: Int = Int.MAX_VALUE
            // Ties keep the first cell found in row-major order, because an equal distance is
            // skipped. If no cell qualifies, the start cell is used even though it is blocked.
            for (y in 0 until g.height) for (x in 0 until g.width) {
              val d: Int = abs(x - g.startX,) + abs(y - g.startY,)
              if (!g.dug[y * g.width + x] || g.stoneBlocks(x, y,) || d >= best) continue
              best = d
              openX = x
              openY = y
            }
          }
          g.dug[openY * g.width + openX] = true
          player.x = openX
          player.y = openY
          player.dir = null
          player.t = 0f
          g.digging = false
        }
      }
      return
    }
    if (player.dir == null) g.beginPlayerMove()
    player.dir?.let { dir ->
      val want: BurrowDir? = g.queued ?: g.held
      // Reversing mid-step flips to the target cell with t = 1 - t, so the on-screen position does
      // not jump. For example, moving right from x 4 at t 0.3 becomes x 5 moving left at t 0.7.
      // Only a queued input is consumed; a held one stays.
      if (want == dir.opposite()) {
        player.x = player.x + dir.dx
        player.y = player.y + dir.dy
        player.dir = want
        player.t = 1f - player.t
        g.facing = want
        g.digging = false
        if (g.queued == want) g.queued = null
      }
      // Digging advances 0.06 per tick (about 17 ticks per cell), and open tunnel advances 7.8/90
      // ≈ 0.087 (about 12 ticks). Overshoot past 1 is dropped on arrival.
      player.t = player.t + if (g.digging) 0.06f else 7.8f / 90f
      if (player.t >= 1f) {
        val at: BurrowDir = player.dir!!
        player.x = player.x + at.dx
        player.y = player.y + at.dy
        player.t = 0f
        player.dir = null
        val i: Int = player.y * g.width + player.x
        if (g.gem[i]) {
          g.gem[i] = false
          g.gemsLeft--
          g.addScore(50, player.x.toFloat(), player.y.toFloat(),)
          events.add(BurrowGame.Event.GEM,)
        }
        if (g.truffle && player.x == g.nestX && player.y == g.nestY) {
          g.truffle = false
          g.addScore(1000, player.x.toFloat(), player.y.toFloat(),)
          events.add(BurrowGame.Event.TRUFFLE,)
        }
        if (g.dying == 0) g.beginPlayerMove()
      }
    }
    // Breadth-first distances from the player through open cells.
    dist.fill(Int.MAX_VALUE,)
    // The search starts from the player's nearest cell. Cells that cannot be reached stay at
    // Int.MAX_VALUE, which the beetle logic below reads as "cut off from the player".
    val queue: ArrayDeque<Int> = ArrayDeque()
    val start: Int = player.nearY * g.width + player.nearX
    dist[start] = 0
    queue.addLast(start,)
    while (queue.isNotEmpty()) {
      val i: Int = queue.removeFirst()
      val cx: Int = i % g.width
      val cy: Int = i / g.width
      for (dir in BurrowDir.entries) {
        val nx: Int = cx + dir.dx
        val ny: Int = cy + dir.dy
        if (!g.open(nx, ny,)) continue
        val j: Int = ny * g.width + nx
        if (dist[j] != Int.MAX_VALUE) continue
        dist[j] = dist[i] + 1
        queue.addLast(j,)
      }
    }
    // Iterates over a copy so stepStone can change the list.
    for (s in stones.toList()) g.stepStone(s,)
    val pebble: BurrowPebble? = g.pebble
    if (pebble != null) {
      pebble.life++
      val m: BurrowMover = pebble.m as BurrowMover
      // The pebble moves 0.34 cell per tick and lasts 80 ticks. A hit is tested on every cell it
      // enters, and routePebble decides whether it keeps flying.
      m.t = m.t + 0.34f
      var live: Boolean = pebble.life <= 80
      var hit: Boolean = false
      while (live && m.t >= 1f) {
        val d: BurrowDir = m.dir!!
        m.x = m.x + d.dx
        m.y = m.y + d.dy
        m.t = m.t - 1f
        if (g.hitWithPebble(pebble,)) {
          hit = true
          break
        }
        live = g.routePebble(pebble, d, false,)
      }
      if (!hit) {
        // A pebble that expires without hitting starts a 150-tick (2.5 s) reload. A live pebble is
        // also tested for a hit between cells.
        if (!live) {
          g.pebble = null
          g.reload = 150
        } else g.hitWithPebble(pebble,)
      }
    }
    if (g.pebble == null && g.reload > 0) g.reload--
    if (g.spawning && g.beetlesSpawned < g.beetlesTotal) {
      g.spawnTimer--
      if (g.spawnTimer <= 0) {
        // The interval in seconds is 5 - 0.3 × (level - 1), floored at 2.2, then scaled by 60 /
        // pace. At level 3 with pace 1 that is 4.4 s, or 264 ticks.
        g.spawnTimer = ((5f - (g.level - 1) * 0.30f).coerceAtLeast(2.2f) * 60 / lane.pace).toInt()
        // Cap = 2 + level/2, plus 1 on WILD, at most 6; level 3 on WILD gives 4. When the cap is
        // reached or the nest is blocked, the timer still resets but no spawn is counted.
        val cap: Int = (2 + g.level / 2 + (if (lane == BurrowStart.WILD) 1 else 0)).coerceAtMost(6)
        if (beetles.size < cap && !g.stoneBlocks(g.nestX, g.nestY,)) {
          beetles.add(BurrowBeetle(g.nestX, g.nestY,),)
          g.beetlesSpawned++
        }
      }
    }
    for (b in beetles.toList()) {
      if (b.emerge > 0) {
        b.emerge--
        continue
      }
      b.anim++
      val m: BurrowMover = b.m
      if (!b.digger) {
        // Frustration rises by 1 for each tick the beetle's cell is unreachable from the player,
        // and otherwise drops by 3, floored at 0.
        if (dist[m.nearY * g.width + m.nearX] == Int.MAX_VALUE) b.frustration++ else b.frustration = (b.frustration - 3).coerceAtLeast(0,)
        // The threshold is max(10 - level, 4) seconds at 60 / pace, so 480 ticks at level 2 with
        // pace 1. At most (level - 1)/3 + 1 diggers are allowed, up to 3; level 4 allows 2.
        if (b.frustration > ((10 - g.level).coerceAtLeast(4) * 60 / lane.pace).toInt()) {
          val diggers: Int = if (beetles.isEmpty()) 0 else beetles.count { it.digger }
          if (diggers < ((g.level - 1) / 3 + 1).coerceAtMost(3)) {
            b.digger = true
            b.digMoves = 0
          }
        }
      }
      if (m.dir == null) g.chooseBeetleDir(b, null,)
      m.dir?.let { dir ->
        val speed: Float = ((2.6f + (g.level - 1) * 0.22f).coerceAtMost(4.6f,) * lane.pace / 60f) * if (b.digger) 0.7f else 1f
        val old: Float = m.t
        m.t = old + speed
        if (m.t >= 1f) {
          // The overshoot past the cell is kept and applied to the new direction if one is chosen.
          val carry: Float = m.t - 1f
          m.x = m.x + dir.dx
          m.y = m.y + dir.dy
          val y: Int = m.y
          m.t = 0f
          m.dir = null
          // A digger keeps digging until it reaches a cell next to the player's open network.
          var kept: Boolean = false
          if (b.digger) {
            // A digger keeps digging only while digMoves is below 14 and its cell is still
            // unreachable.
            if (b.digMoves < 14 && dist[y * g.width + m.x] == Int.MAX_VALUE) {
              kept = true
              for (d in BurrowDir.entries) if (g.open(m.x + d.dx, y + d.dy,) && dist[(y + d.dy) * g.width + m.x + d.dx] != Int.MAX_VALUE) {
                kept = false
                break
              }
            }
            if (!kept) {
              b.digger = false
              b.frustration = 0
            }
          }
          g.chooseBeetleDir(b, dir,)
          if (m.dir != null) m.t = carry
        }
      }
    }
    if (g.truffle) {
      g.truffleLeft--
      if (g.truffleLeft <= 0) g.truffle = false
    }
    if (g.dying == 0) {
      // A hit is a Euclidean distance under 0.7 cells between float positions; beetles that are
      // still emerging never hit.
      val hit: Boolean = beetles.any { b ->
        b.emerge <= 0 && hypot((b.m.fx - player.fx).toDouble(), (b.m.fy - player.fy).toDouble(),).toFloat() < 0.7f
      }
      if (hit && g.dying <= 0) {
        g.lives--
        g.dying = 100
        events.add(BurrowGame.Event.PLAYER_HIT,)
        g.held = null
        g.queued = null
      }
    }
    if (g.dying == 0 && (g.gemsLeft == 0 || g.beetlesDefeated >= g.beetlesTotal)) {
      // Clearing by beetles is recorded when gems remain. Because clearing returns early on later
      // ticks, the level*500 bonus is paid once.
      g.clearedByBeetles = g.gemsLeft > 0
      g.addScore(g.level * 500, player.fx, player.fy,)
      g.clearing = 150
      events.add(BurrowGame.Event.LEVEL_CLEAR,)
      g.held = null
      g.queued = null
    }
  }

  // Fixed 60 Hz steps; at most 6 per frame, then the backlog is dropped.
  private suspend fun runGlow() {
    // Same timing scheme as the burrow loop, with the glow maze types.
    val prefs: GlowPrefs = `$prefs` as GlowPrefs
    if (phase.value as GlowPhase != GlowPhase.PLAYING) return
    var last: Long = withFrameNanos { it }
    var acc: Long = 0L
    while (phase.value as GlowPhase == GlowPhase.PLAYING && !(game.value as GlowMazeGame).over) {
      val now: Long = withFrameNanos { it }
      acc = acc + (now - last).coerceIn(0L, 100000000L)
      var steps: Int = 0
      while (acc >= 16666666L && steps < 6 && !(game.value as GlowMazeGame).over) {
        acc = acc - 16666666L
        steps++
        stepGlow()
        val events: Set<GlowMazeGame.Event> = (game.value as GlowMazeGame).events
        if (GlowMazeGame.Event.CAUGHT in events) glowMazeBeep(sound, tones, ToneGenerator.TONE_PROP_NACK, 500,)
        else if (GlowMazeGame.Event.CLEAR in events) glowMazeBeep(sound, tones, 41, 400,)
        else if (GlowMazeGame.Event.EXTRA_LIFE in events) glowMazeBeep(sound, tones, 41, 300,)
        else if (GlowMazeGame.Event.CATCH in events) glowMazeBeep(sound, tones, 41, 160,)
        else if (GlowMazeGame.Event.FLOWER in events) glowMazeBeep(sound, tones, 93, 200,)
        else if (GlowMazeGame.Event.BONUS in events) glowMazeBeep(sound, tones, 41, 200,)
        else if (GlowMazeGame.Event.DASH in events) glowMazeBeep(sound, tones, ToneGenerator.TONE_PROP_BEEP2, 60,)
        else if (GlowMazeGame.Event.SEED in events) {
          // Seed clicks sound only when seedsLeft is even, so every other seed is silent.
          if ((game.value as GlowMazeGame).seedsLeft % 2 == 0) glowMazeBeep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 15,)
        }
      }
      if (steps == 6) acc = 0L
      frame.intValue++
      last = now
    }
    if ((game.value as GlowMazeGame).over) {
      if ((game.value as GlowMazeGame).score > prefs.p.getInt("best", 0)) {
        prefs.p.edit().putInt("best", (game.value as GlowMazeGame).score,).apply()
        newBest.value = true
      }
      overIdx.intValue = 0
      delay(600L,)
      phase.value = GlowPhase.OVER
    }
  }

  /**
   * One tick. Unlike the burrow step, nothing ages once the game is over. The clearing, dying and
   * resting timers gate play. Then the timers run, the player moves, catches are checked, the
   * hunters move, catches are checked again, and the clear test runs.
   */
  private fun stepGlow(): Unit {
    val g: GlowMazeGame = game.value as GlowMazeGame
    val lane: GlowStart = g.start
    val pops: MutableList<GlowPopup> = g._popups
    val events: MutableSet<GlowMazeGame.Event> = g.events
    events.clear()
    if (g.over) return
    g.frames++
    for (p in pops) p.age++
    pops.removeAll { it.age > 34 }
    if (g.clearing > 0) {
      g.clearing--
      if (g.clearing == 0) {
        // The next level loads with 120 resting ticks and levelIntro set. After a death, play
        // resumes with 60 resting ticks instead.
        g.level++
        g.loadLevel()
        g.resting = 120
        g.levelIntro = true
      }
      return
    }
    if (g.dying > 0) {
      g.dying--
      if (g.dying == 0) {
        if (g.lives <= 0) {
          g.over = true
          events.add(GlowMazeGame.Event.OVER,)
        } else {
          g.placeActors()
          g.resting = 60
          g.levelIntro = false
        }
      }
      return
    }
    if (g.resting > 0) {
      g.resting--
      return
    }
    g.clock++
    if (g.dashLeft > 0) {
      g.dashLeft--
      if (g.dashLeft == 0) g.dashCooldown = 300
    } else if (g.dashCooldown > 0) g.dashCooldown--
    if (g.bonus != null) {
      g.bonusLeft--
      if (g.bonusLeft <= 0) g.bonus = null
    }
    if (g.dazzle > 0) {
      g.dazzle--
      if (g.dazzle == 0) g.hunters.filter { it.mode == HunterMode.DAZZLED }.forEach { it.mode = HunterMode.HUNTING }
    }
    run {
      val p: GlowMover = g.player
      // An idle player starts toward the wish if that cell is open, otherwise continues its
      // current direction if that is open. If neither is open, return@run ends only the player's
      // part of the tick, and hunters still move. p.dir must be non-null here.
      if (!p.moving) {
        val wish: GlowDir? = g.wish
        if (wish != null && g.maze.open(p.x + wish.dx, p.y + wish.dy,)) {
          p.dir = wish
          p.moving = true
          g.wish = null
        } else if (!g.maze.open(p.x + (p.dir as GlowDir).dx, p.y + (p.dir as GlowDir).dy,)) return@run
        else p.moving = true
      } else if (p.t == 0f) {
        val wish: GlowDir? = g.wish
        if (wish != null && g.maze.open(p.x + wish.dx, p.y + wish.dy,)) {
          p.dir = wish
          g.wish = null
        }
      }
      // Speed grows 2.5% per level for up to 6 levels (+15% at most), and a dash multiplies it by
      // 1.6. With playerSpeed 8 at level 4 while dashing: 8 × 1.075 × 1.6 ≈ 13.8 cells/s, about
      // 0.23 per tick.
      val base: Float = lane.playerSpeed * (1f + 0.025f * (g.level - 1).coerceAtMost(6,))
      val rate: Float = base * if (g.dashLeft > 0) 1.6f else 1f
      var carry: Float = rate / 60f
      // The carry loop lets a fast player cross several cells in one tick, collecting pickups in
      // each cell it enters.
      while (carry > 0f && p.moving) {
        val room: Float = 1f - p.t
        if (carry < room) {
          p.t = p.t + carry
          return@run
        }
        carry = carry - room
        val dx: Int = (p.dir as GlowDir).dx
        val dy: Int = (p.dir as GlowDir).dy
        // Horizontal wrap-around through the tunnel.
        p.x = ((p.x + dx).mod(g.maze.width)).mod(g.maze.width,)
        p.y = p.y + dy
        p.t = 0f
        val idx: Int = p.y * g.maze.width + p.x
        if (g.seed[idx]) {
          g.seed[idx] = false
          g.seedsLeft--
          g.eatenThisLevel++
          g.addScore(10,)
          events.add(GlowMazeGame.Event.SEED,)
          // A bonus appears after the 60th and the 140th seed of a level and lasts 540 ticks. Its
          // kind follows the level, and the last kind repeats beyond the list.
          if (g.eatenThisLevel == 60 || g.eatenThisLevel == 140) {
            g.bonus = GlowBonusKind.entries[(g.level - 1).coerceAtMost(GlowBonusKind.entries.size - 1,)]
            g.bonusLeft = 540
          }
        }
        if (g.flower[idx]) {
          g.flower[idx] = false
          g.flowersLeft--
          g.addScore(50,)
          events.add(GlowMazeGame.Event.FLOWER,)
          // Dazzle lasts 9, 7.5 or 6 s by lane ordinal, minus 0.6 s per level, floored at 2.5 s.
          // Lane 1 at level 3 gives 6.3 s, or 378 ticks.
          val base: Float = when (lane.ordinal) {
            0 -> 9.0f
            1 -> 7.5f
            2 -> 6.0f
            else -> throw NoWhenBranchMatchedException()
          }
          g.dazzle = ((base - (g.level - 1) * 0.6f).coerceAtLeast(2.5f,) * 60).toInt()
          g.chain = 0
          // Hunting hunters reverse, flipping mid-cell the same way the burrow player does.
          // Already dazzled hunters do not reverse, but they share the refreshed timer.
          for (h in g.hunters) if (h.mode == HunterMode.HUNTING || h.mode == HunterMode.DAZZLED) {
            if (h.mode == HunterMode.HUNTING) {
              val mv: GlowMover = h.mover
              if (mv.t > 0f) {
                mv.x = ((mv.x + (mv.dir as GlowDir).dx).mod(g.maze.width)).mod(g.maze.width,)
                mv.y = mv.y + (mv.dir as GlowDir).dy
                mv.t = 1f - mv.t
              }
              mv.dir = (mv.dir as GlowDir).opposite()
            }
            h.mode = HunterMode.DAZZLED
          }
        }
        val bonus: GlowBonusKind? = g.bonus
        if (bonus != null && p.x == g.maze.bonusSpot.first && p.y == g.maze.bonusSpot.second) {
          g.addScore(bonus.points,)
          pops.add(GlowPopup(p.x.toFloat(), p.y.toFloat(), bonus.points.toString(),),)
          g.bonus = null
          events.add(GlowMazeGame.Event.BONUS,)
        }
        val wish: GlowDir? = g.wish
        if (wish != null && g.maze.open(p.x + wish.dx, p.y + wish.dy,)) {
          p.dir = wish
          g.wish = null
        } else if (!g.maze.open(p.x + (p.dir as GlowDir).dx, p.y + (p.dir as GlowDir).dy,)) p.moving = false
      }
    }
    // If a catch is resolved after the player moves, the hunters skip this tick.
    if (g.checkCatches()) return
    for (h in g.hunters) {
      val mv: GlowMover = h.mover
      val kind: HunterKind = h.kind
      if (h.mode == HunterMode.HOLLOW) {
        // A hunter leaves the house once clock reaches releaseAt. GLOOM may also leave earlier, as
        // soon as 40 seeds have been eaten this level.
        if (g.clock < h.releaseAt && (kind != HunterKind.GLOOM || g.eatenThisLevel < 40)) continue
        h.mode = HunterMode.LEAVING
        mv.dir = g.chooseDir(h, true,)
      }
      // Base speed rises 6% per level but is capped at 97% of the player's lane speed.
      var base: Float = (lane.hunterSpeed * (1f + 0.06f * (g.level - 1))).coerceAtMost(lane.playerSpeed * 0.97f,)
      // Chosen by mode ordinal: ordinals 0–1 move at 60%, 2 at base with kind tweaks, 3 at 55%,
      // and 4 at a fixed 12 cells/s. Kind ordinal 3 speeds up as the maze empties, from 0.8 to
      // 1.25 of base; half cleared gives 1.025.
      base = when (h.mode.ordinal) {
        0, 1 -> base * 0.6f
        2 -> when (kind.ordinal) {
          1 -> base * 0.95f
          3 -> {
            val total: Int = g.seedsTotal
            val left: Int = g.seedsLeft + g.flowersLeft
            val cleared: Float = 1f - if (total == 0) 0f else left.toFloat() / total
            base * (0.8f + cleared * 0.45f)
          }
          else -> base
        }
        3 -> base * 0.55f
        4 -> 12f
        else -> throw NoWhenBranchMatchedException()
      }
      // Tunnel mouths slow hunters to 60%, except HOMING ones.
      if (g.isTunnelMouth(mv.x, mv.y,) && h.mode != HunterMode.HOMING) base *= 0.6f
      var carry: Float = base / 60f
      while (carry > 0f) {
        val room: Float = 1f - mv.t
        if (carry < room) {
          mv.t = mv.t + carry
          break
        }
        carry = carry - room
        mv.x = ((mv.x + (mv.dir as GlowDir).dx).mod(g.maze.width)).mod(g.maze.width,)
        mv.y = mv.y + (mv.dir as GlowDir).dy
        mv.t = 0f
        val vibrating: Boolean = h.mode == HunterMode.LEAVING && mv.x == g.maze.door.first && mv.y == g.maze.door.second
        // A LEAVING hunter reaching the door joins as DAZZLED if dazzle is active, otherwise as
        // HUNTING. A HOMING hunter reaching an 'H' cell becomes LEAVING again. A new direction is
        // chosen at every cell.
        if (vibrating) h.mode = if (g.dazzle > 0) HunterMode.DAZZLED else HunterMode.HUNTING
        else if (h.mode == HunterMode.HOMING && g.maze.ch(mv.x, mv.y) == 'H') h.mode = HunterMode.LEAVING
        mv.dir = g.chooseDir(h, false,)
      }
    }
    // A second check catches contacts caused by the hunters' own moves; its result is not needed
    // because the tick ends here anyway.
    g.checkCatches()
    // Not dying is required, so a caught player cannot clear the level on the same tick. The
    // clearing gate then prevents the 250 × level award from repeating.
    if (g.seedsLeft == 0 && g.flowersLeft == 0 && g.dying == 0) {
      g.clearing = 120
      g.score = g.score + 250 * g.level
      events.add(GlowMazeGame.Event.CLEAR,)
    }
  }
}
