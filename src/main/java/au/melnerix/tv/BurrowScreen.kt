/*
 * Runs the Burrow game on Compose. BurrowScreen keeps all game state in remembered Compose states:
 * phase, game, frame counter, countdown, the menu, pause and game-over focus indexes, sound and
 * the new-best flag. It hands the same state objects to the frame loop, the key handler and the
 * Back handler, which change them. Drawing only reads them: the menu in the MENU phase, otherwise
 * the garden and side panel side by side, a banner for level clear, intro or a lost life, and an
 * overlay for the count-in, pause or game over. burrowNewGame resets those states for a fresh
 * round, and the drawing helpers map grid cells to pixels with one row of sky on top.
 */
package au.melnerix.tv

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin

/** A tone when the sound is on; a failed tone is dropped so sound never stops the game. */
fun burrowBeep(sound: MutableState<*>, tones: ToneGenerator, tone: Int, ms: Int) {
    // The comparison with true counts a null or non-Boolean value as off, and runCatching swallows
    // any exception startTone throws.
    if (sound.value == true) runCatching { tones.startTone(tone, ms) }
}

/** A new game in the chosen garden, counted in from 3 (the screen's newGame, which the key
 *  handler calls). Leaving an unfinished game for a new one still banks its score. */
fun burrowNewGame(
    prefs: BurrowPrefs,
    game: MutableState<BurrowGame>,
    start: MutableState<BurrowStart>,
    frame: MutableIntState,
    newBest: MutableState<Boolean>,
    countdown: MutableIntState,
    phase: MutableState<BurrowPhase>,
) {
    // This must run before the next line replaces game.value, since it is handed the game state
    // and would otherwise see the fresh game.
    burrowKeepBest(prefs, game)
    // The new game uses the garden chosen now in start, so a garden change in the menu takes
    // effect here.
    game.value = BurrowGame(start.value)
    frame.intValue = 0
    newBest.value = false
    countdown.intValue = 3
    // Phase is set last, after the frame counter, flag and countdown are reset; the effects keyed
    // on phase.value restart on the recomposition that follows and find those values already in
    // place.
    phase.value = BurrowPhase.COUNTDOWN
}

/**
 * The mole, [size] across, centred on [center] and facing [dir]: a round body, a pink snout and
 * two digging paws that scrape while [digging] ([anim] drives the scrape); [alpha] fades it.
 */
fun drawMole(scope: DrawScope, center: Offset, size: Float, dir: BurrowDir, anim: Int, digging: Boolean, alpha: Float) {
    // Every part of the mole is scaled from this half-size r, so one size argument sizes the whole
    // drawing.
    val r = size / 2f
    // The mole is drawn facing right and the whole drawing is rotated about its centre; with y
    // pointing down, positive degrees turn clockwise, so DOWN is 90 and UP is 270.
    val deg = when (dir) {
        BurrowDir.RIGHT -> 0f
        BurrowDir.DOWN -> 90f
        BurrowDir.LEFT -> 180f
        BurrowDir.UP -> 270f
    }
    // The paws slide forward and back by up to 12% of r; for example anim 0 gives 0, and anim near
    // 2.6 gives sin(1.57), about 1, so 0.12r. When not digging they rest at 0.
    val scrape = if (digging) sin(anim * 0.6f) * r * 0.12f else 0f
    scope.rotate(deg, center) {
        drawOval(BurrowColors.mole, Offset(center.x - r * 0.85f, center.y - r * 0.7f), Size(r * 1.6f, r * 1.4f), alpha = alpha)
        drawOval(BurrowColors.moleLight, Offset(center.x - r * 0.45f, center.y - r * 0.35f), Size(r * 0.9f, r * 0.7f), alpha = alpha)
        for (side in listOf(-1f, 1f)) {
            // One paw sits above and one below the body's axis, at 0.55r either side, both shifted
            // forward by the scrape.
            drawCircle(BurrowColors.snout, r * 0.18f, Offset(center.x + r * 0.45f + scrape, center.y + side * r * 0.55f), alpha = alpha)
        }
        // The nose tip sits 0.82r ahead of the centre, at the front edge of the body oval.
        drawCircle(BurrowColors.snout, r * 0.16f, Offset(center.x + r * 0.82f, center.y), alpha = alpha)
        drawCircle(Color.Black, r * 0.07f, Offset(center.x + r * 0.45f, center.y - r * 0.22f), alpha = alpha)
        drawCircle(Color.Black, r * 0.07f, Offset(center.x + r * 0.45f, center.y + r * 0.22f), alpha = alpha)
    }
}

/**
 * Burrow: the menu (garden, sound), a count-in, play (the D-pad digs while held, OK throws a
 * pebble), pause and game over; BurrowScreenFrameLoop's burrow variant steps it,
 * BurrowKeyHandler takes the keys, DashboardLambda10 (classId 3) is Back, and the best score is
 * kept under "best" in the "burrow" preferences.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun BurrowScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { BurrowPrefs(context) }
    val start = remember {
        // A missing key makes the !! throw and an unknown name makes valueOf throw; runCatching
        // turns both into the NORMAL garden.
        mutableStateOf(runCatching { BurrowStart.valueOf(prefs.p.getString("start", null)!!) }.getOrDefault(BurrowStart.NORMAL))
    }
    val sound = remember { mutableStateOf(prefs.p.getBoolean("sound", true)) }
    val phase = remember { mutableStateOf(BurrowPhase.MENU) }
    val game = remember { mutableStateOf(BurrowGame(start.value)) }
    val frame = remember { mutableIntStateOf(0) }
    val countdown = remember { mutableIntStateOf(3) }
    val menuIdx = remember { mutableIntStateOf(0) }
    val pauseIdx = remember { mutableIntStateOf(0) }
    val overIdx = remember { mutableIntStateOf(0) }
    val newBest = remember { mutableStateOf(false) }
    // Created once per screen by remember; it plays on the music stream at volume 35 on
    // ToneGenerator's 0 to 100 scale.
    val tones = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 35) }
    DisposableEffect(Unit, SnakeDisposeLambda(tones, 2))

    // Each effect acts only in its own phase and restarts when the phase changes.
    LaunchedEffect(phase.value) { burrowCountdownBeeps(phase, countdown, sound, tones) }
    // The loop is built on this effect's coroutine through invoke(this), so a phase change or
    // leaving the screen cancels it. The casts to broader state types are what the function's
    // UNCHECKED_CAST suppression covers.
    LaunchedEffect(phase.value) {
        BurrowScreenFrameLoop(
            prefs, phase as MutableState<Enum<*>>, game as MutableState<Any>, sound as MutableState<Any?>,
            tones, frame, newBest, overIdx, 0,
        ).invoke(this)
    }

    // Both handlers are rebuilt on each recomposition but capture the same remembered state
    // objects, so no state is lost.
    val onKey = BurrowKeyHandler(prefs, onBack, game, phase, sound, tones, pauseIdx, menuIdx, start, frame, newBest, countdown, overIdx)
    val back = DashboardLambda10(onBack, phase, game, pauseIdx, prefs, menuIdx)
    OdFocus.GameKeyBox(BurrowColors.bg, onKey, back) {
        // The menu replaces the whole play view, so the garden and overlays are not drawn in the
        // MENU phase.
        if (phase.value == BurrowPhase.MENU) {
            BurrowMenu(menuIdx.intValue, start.value, sound.value, prefs.p.getInt("best", 0))
        } else {
            val g = game.value
            Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                // The panel is measured first; the garden takes the width left, at its own aspect.
                BurrowGarden(g, frame.intValue, Modifier.weight(1f))
                // The panel's width decides how much room the weighted garden gets.
                BurrowHud(g, frame.intValue)
            }
            when {
                // Only one banner shows at a time, in this order: a level clear beats the intro,
                // and the intro beats a lost life.
                g.clearing > 0 -> BurrowBanner("Level ${g.level} clear",
                    if (g.clearedByBeetles) "Every beetle beaten" else "Every gem dug up")
                g.intro > 0 -> BurrowBanner("Level ${g.level}", "${g.beetlesTotal} beetles  \u00b7  ${g.gemsLeft} gems")
                // Once the game is over this banner is hidden, leaving the game-over overlay.
                g.dying > 0 && !g.over -> BurrowBanner("Ouch!", if (g.lives > 0) "${g.lives} left" else "No lives left")
                else -> {}
            }
            when (phase.value) {
                BurrowPhase.COUNTDOWN -> CalmOverlay {
                    Text("${countdown.intValue}", color = BurrowColors.accent, fontSize = 160.sp, fontWeight = FontWeight.Black)
                }
                BurrowPhase.PAUSED -> CalmOverlay {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Paused", color = BurrowColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                        Text("Level ${g.level}  \u00b7  ${start.value.label} garden", color = BurrowColors.dim, fontSize = 28.sp)
                        Spacer(Modifier.height(10.dp))
                        // The three buttons' positions 0, 1 and 2 are the values pauseIdx takes to
                        // mark focus.
                        BurrowButton("Resume", pauseIdx.intValue == 0)
                        BurrowButton("New game", pauseIdx.intValue == 1)
                        BurrowButton("Menu", pauseIdx.intValue == 2)
                    }
                }
                BurrowPhase.OVER -> CalmOverlay {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Game over", color = BurrowColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Score ${g.score}  \u00b7  level ${g.level}" + if (newBest.value) "  \u00b7  new best!" else "",
                            color = if (newBest.value) BurrowColors.gold else BurrowColors.dim, fontSize = 34.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Focus here is overIdx 0 for Play again and 1 for Menu.
                        BurrowButton("Play again", overIdx.intValue == 0)
                        BurrowButton("Menu", overIdx.intValue == 1)
                    }
                }
                else -> {}
            }
        }
    }
}

/** A Burrow button: the label, and the row's value at its end. */
@Composable
fun BurrowButton(label: String, focused: Boolean, value: String? = null) {
    // Every button has the same fixed 560 by 80 dp size, so focus changes only its colours and
    // never moves the layout.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .width(560.dp)
            .height(80.dp)
            .background(if (focused) BurrowColors.accent else BurrowColors.panel, RoundedCornerShape(18.dp))
            .padding(horizontal = 34.dp),
    ) {
        Text(label, color = if (focused) BurrowColors.bg else BurrowColors.text, fontSize = 32.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // Rows with a value show it between single angle quotes; rows without one, such as Play,
        // show the label alone.
        if (value != null) {
            Text("\u2039  $value  \u203a", color = if (focused) BurrowColors.bg else BurrowColors.dim, fontSize = 28.sp)
        }
    }
}

/** The menu: Play, Garden, Sound and Leave (BurrowKeyHandler's rows), row [focus] marked, and the
 *  best score. */
@Composable
fun BurrowMenu(focus: Int, start: BurrowStart, sound: Boolean, best: Int) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("BURROW", color = BurrowColors.accent, fontSize = 92.sp, fontWeight = FontWeight.Black, letterSpacing = 12.sp)
        Text("Dig for gems, pelt the beetles, and let the stones fall on them.", color = BurrowColors.dim, fontSize = 28.sp)
        Spacer(Modifier.height(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Focus values 0 to 3 follow this order from top to bottom.
            BurrowButton("Play", focus == 0)
            BurrowButton("Garden", focus == 1, start.label)
            BurrowButton("Sound", focus == 2, if (sound) "On" else "Off")
            BurrowButton("Leave", focus == 3)
        }
        Spacer(Modifier.height(22.dp))
        Text("Best $best", color = BurrowColors.gold, fontSize = 28.sp)
        Text("Hold the D-pad to dig  \u00b7  OK throws a pebble  \u00b7  Back pauses",
            color = BurrowColors.dim, fontSize = 24.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** A label over its value in the side panel. */
@Composable
fun BurrowStat(label: String, value: String) {
    Column {
        Text(label, color = BurrowColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Text(value, color = BurrowColors.text, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}

/** The side panel: score, level, gems and beetles left, the lives (BurrowActivityLambda6) and
 *  the pebble's reload gauge (InvadersActivityLambda6). */
@Composable
fun BurrowHud(game: BurrowGame, frame: Int) {
    Column(Modifier.fillMaxHeight().padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        BurrowStat("SCORE", game.score.toString())
        BurrowStat("LEVEL", game.level.toString())
        BurrowStat("GEMS", game.gemsLeft.toString())
        // Beetles left is worked out as the level's total less those beaten, not read from a
        // stored count.
        BurrowStat("BEETLES", "${game.beetlesTotal - game.beetlesDefeated}")
        Text("LIVES", color = BurrowColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        // Reading frame redraws the widgets on every step of the loop.
        if (frame >= 0) Canvas(Modifier.size(260.dp, 44.dp), onDraw = BurrowActivityLambda6(game))
        Text("PEBBLE", color = BurrowColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Canvas(Modifier.size(72.dp), onDraw = InvadersActivityLambda6(game))
    }
}

/** A banner over the garden: a [title] and a line under it. */
@Composable
fun BurrowBanner(title: String, subtitle: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.padding(top = 60.dp).background(Color(0x99000000), RoundedCornerShape(20.dp)).padding(horizontal = 36.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = BurrowColors.text, fontSize = 52.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = BurrowColors.dim, fontSize = 28.sp)
        }
    }
}

/**
 * The garden: a strip of sky and grass over the soil (darker layers further down), the dug
 * tunnels, gems, the nest (with the truffle while it is out), stones (wobbling, falling,
 * shattering), the pebble, the beetles, the mole and the score pops.
 */
@Composable
fun BurrowGarden(game: BurrowGame, frame: Int, modifier: Modifier) {
    // The measurer is remembered across recompositions; the score pops below are measured with it
    // on every draw.
    val measurer = rememberTextMeasurer()
    // One row of sky above the garden's rows.
    Canvas(modifier.aspectRatio(game.width / (game.height + 1f))) {
        // Reading frame makes every step of the loop draw anew.
        if (frame < 0) return@Canvas
        val g = game
        val cell = size.width / g.width
        val top = cell
        // Maps grid coordinates, fractional ones included, to the pixel centre of that cell, below
        // the sky row.
        fun at(fx: Float, fy: Float) = Offset(fx * cell + cell / 2f, top + fy * cell + cell / 2f)
        drawRect(BurrowColors.sky, size = Size(size.width, top))
        // Grass fills the bottom 30% of the sky row, with a darker strip over its last 8%.
        drawRect(BurrowColors.grass, Offset(0f, top * 0.7f), Size(size.width, top * 0.3f))
        drawRect(BurrowColors.grassDark, Offset(0f, top * 0.92f), Size(size.width, top * 0.08f))
        for (y in 0 until g.height) for (x in 0 until g.width) {
            val i = y * g.width + x
            val o = Offset(x * cell, top + y * cell)
            // Soil layers split the rows into equal bands by integer division; with 4 layers and
            // 15 rows, y 0 to 3 gives layer 0, y 4 to 7 gives 1, and y 14 gives 56/15 = 3.
            val layer = BurrowColors.soils[(y * BurrowColors.soils.size / g.height).coerceAtMost(BurrowColors.soils.size - 1)]
            // Cells alternate between a layer's light and dark colour in a checkerboard, and each
            // rectangle is drawn one pixel larger to cover seams between fractional cell edges.
            drawRect(if ((x + y) % 2 == 0) layer.first else layer.second.copy(alpha = 0.9f), o, Size(cell + 1f, cell + 1f))
            if (g.dug[i]) {
                // The rim fills the whole cell and a rounded tunnel inset 6% on each side goes
                // over it, leaving a thin rim border.
                drawRect(BurrowColors.tunnelRim, o, Size(cell + 1f, cell + 1f))
                drawRoundRect(BurrowColors.tunnel, o + Offset(cell * 0.06f, cell * 0.06f), Size(cell * 0.88f, cell * 0.88f), CornerRadius(cell * 0.2f))
            }
            if (g.gem[i]) {
                val c = at(x.toFloat(), y.toFloat())
                val r = cell * 0.24f
                // The gem is a diamond whose four points lie 0.24 of a cell from the cell's
                // centre.
                val gem = Path().apply {
                    moveTo(c.x, c.y - r); lineTo(c.x + r, c.y); lineTo(c.x, c.y + r); lineTo(c.x - r, c.y); close()
                }
                // Gem colours cycle by x plus y, so neighbouring gems differ.
                drawPath(gem, BurrowColors.gems[(x + y) % BurrowColors.gems.size])
            }
        }
        val nest = at(g.nestX.toFloat(), g.nestY.toFloat())
        drawCircle(BurrowColors.nest, cell * 0.42f, nest, alpha = 0.6f)
        drawCircle(BurrowColors.tunnel, cell * 0.26f, nest)
        if (g.truffle) {
            // The truffle blinks in its last two seconds.
            if (g.truffleLeft > 120 || (g.truffleLeft / 8) % 2 == 0) {
                drawCircle(BurrowColors.gold, cell * 0.3f, nest)
                drawCircle(BurrowColors.stoneDark, cell * 0.22f, nest)
            }
        }
        for (s in g.stones) {
            // Only a wobbling stone shakes, sideways by up to 6% of a cell along a sine of its
            // timer.
            val wobble = if (s.state == BurrowStone.State.WOBBLE) sin(s.timer * 1.2f) * cell * 0.06f else 0f
            // s.f adds the fractional drop to the stone's row, so a falling stone moves smoothly
            // between cells.
            val c = at(s.x.toFloat(), s.y + s.f) + Offset(wobble, 0f)
            if (s.state == BurrowStone.State.SHATTER) {
                // The pieces spread and fade over the 30 ticks.
                val spread = (30 - s.timer) / 30f
                // Even k sends a piece left and odd k right; k below 2 sends it up, so the four
                // pieces take the four diagonals.
                for (k in 0 until 4) {
                    val dx = (if (k % 2 == 0) -1 else 1) * cell * 0.3f * spread
                    val dy = (if (k < 2) -1 else 1) * cell * 0.2f * spread
                    drawCircle(BurrowColors.stone, cell * 0.16f, c + Offset(dx, dy), alpha = 1f - spread)
                }
            } else {
                drawCircle(BurrowColors.stoneDark, cell * 0.44f, c)
                drawCircle(BurrowColors.stone, cell * 0.38f, c + Offset(-cell * 0.04f, -cell * 0.04f))
            }
        }
        g.pebble?.let { p ->
            val m = p.m as BurrowMover
            drawCircle(BurrowColors.pebble, cell * 0.14f, at(m.fx, m.fy))
        }
        for (b in g.beetles) {
            val c = at(b.m.fx, b.m.fy)
            // A beetle still coming out of the nest is faint.
            val alpha = if (b.emerge > 0) 0.4f else 1f
            // The shadow oval bobs up and down with the beetle's own animation counter, which
            // reads as moving legs.
            val legs = sin(b.anim * 0.5f) * cell * 0.05f
            // Diggers and ordinary beetles share one shape and differ only in colour.
            drawOval(if (b.digger) BurrowColors.diggerDark else BurrowColors.beetleDark,
                Offset(c.x - cell * 0.4f, c.y - cell * 0.32f + legs), Size(cell * 0.8f, cell * 0.64f), alpha = alpha)
            drawOval(if (b.digger) BurrowColors.digger else BurrowColors.beetle,
                Offset(c.x - cell * 0.34f, c.y - cell * 0.3f), Size(cell * 0.68f, cell * 0.56f), alpha = alpha)
            drawCircle(Color.White, cell * 0.07f, c + Offset(-cell * 0.12f, -cell * 0.1f), alpha = alpha)
            drawCircle(Color.White, cell * 0.07f, c + Offset(cell * 0.12f, -cell * 0.1f), alpha = alpha)
        }
        val p = g.player
        // The mole blinks while it winds down after a hit.
        if (g.dying == 0 || (g.dying / 6) % 2 == 0) {
            drawMole(this, at(p.fx, p.fy), cell * 0.9f, g.facing, g.frames, g.digging, if (g.dying > 0) 0.6f else 1f)
        }
        for (pop in g.pops) {
            // Each pop's text is measured anew on every draw, since its points can differ.
            val layout = measurer.measure("+${pop.points}", TextStyle(color = BurrowColors.gold, fontSize = 22.sp, fontWeight = FontWeight.Black))
            // A pop rises one cell and fades as its age goes from 0 to 34; at age 17 it is half a
            // cell up at half alpha.
            val c = at(pop.x, pop.y - pop.age / 34f)
            drawText(layout, topLeft = Offset(c.x - layout.size.width / 2f, c.y - layout.size.height / 2f), alpha = 1f - pop.age / 34f)
        }
    }
}
