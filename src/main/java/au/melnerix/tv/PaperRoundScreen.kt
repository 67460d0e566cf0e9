/*
 * Runs the Paper Round game screen and draws the street it is played on. PaperRoundScreen keeps
 * every piece of game state in remembered Compose state holders and passes the same holders to the
 * key handler, the Back action and two effects keyed on the phase. One effect runs the countdown
 * beeps and the other runs paperRoundLoop, which steps the game at a fixed rate, sounds its events
 * and moves the phase on. Each pass of the loop bumps a frame counter, and the street and HUD
 * canvases read it, so they redraw while the game object changes in place. drawStreetFitted scales
 * a layout built for a 1920-wide canvas, and drawStreet paints it back to front.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Paper Round: the menu (Play, Sound, Leave), a count-in, the ride (Up/Down change lane,
 * Left/Right held slow down or speed up, OK throws), pause, the day's summary and game over.
 * Keys are PaperRoundKeyHandler, Back is PaperBackAction, the ride is stepped by paperRoundLoop,
 * and the best score is kept under "best" in the "paperround" preferences.
 */
@Composable
fun PaperRoundScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { PaperPrefs(context) }
    // The sound flag starts from the stored "sound" boolean and is on when nothing is stored;
    // after that, only this state holder changes.
    val sound = remember { mutableStateOf(prefs.p.getBoolean("sound", true)) }
    val phase = remember { mutableStateOf(PaperPhase.MENU) }
    // The game is held in a state so that a new round can replace it; during the ride the loop
    // changes the same object in place rather than assigning a new one.
    val game = remember { mutableStateOf(PaperRoundGame()) }
    val leftHeld = remember { mutableStateOf(false) }
    val rightHeld = remember { mutableStateOf(false) }
    // Because step() changes the game object without replacing it, Compose cannot see those
    // changes; this counter is the value the canvases read so that they redraw after each loop
    // pass.
    val frame = remember { mutableIntStateOf(0) }
    // The count-in starts at 3.
    val countdown = remember { mutableIntStateOf(3) }
    val menuIdx = remember { mutableIntStateOf(0) }
    val pauseIdx = remember { mutableIntStateOf(0) }
    val overIdx = remember { mutableIntStateOf(0) }
    val newBest = remember { mutableStateOf(false) }
    // A single tone generator on the music stream at volume 35 is kept for the whole screen and
    // shared by the beeps and the loop.
    val tones = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 35) }
    DisposableEffect(Unit, SnakeDisposeLambda(tones, 6))
    val measurer = rememberTextMeasurer()

    // Each effect acts only in its own phase and restarts when the phase changes.
    LaunchedEffect(phase.value) { paperCountdownBeeps(phase, countdown, sound, tones) }
    // When the loop sets the phase to OVER or SUMMARY, this effect is cancelled and launched
    // again, and the new run returns at once because the phase is no longer PLAYING.
    LaunchedEffect(phase.value) {
        paperRoundLoop(prefs, phase, game, leftHeld, rightHeld, sound, tones, frame, newBest, overIdx)
    }

    // Both handlers are built again on each recomposition, but they capture the same remembered
    // holders, so the state they change stays the same.
    val onKey = PaperRoundKeyHandler(prefs, onExit, leftHeld, rightHeld, phase, game, sound, tones, pauseIdx, frame, countdown, menuIdx, newBest, overIdx)
    val onBack = PaperBackAction(prefs, onExit, phase, leftHeld, rightHeld, pauseIdx, game, menuIdx)
    OdFocus.GameKeyBox(PaperColors.bg, { onKey(it) }, onBack) {
        // The menu replaces the whole screen, so no street or HUD is drawn behind it.
        if (phase.value == PaperPhase.MENU) {
            PaperMenu(menuIdx.intValue, sound.value, prefs.best)
            return@GameKeyBox
        }
        val round = game.value
        // The street is drawn first and the HUD row second, so the HUD sits on top of the sky.
        PaperStreet(round, frame.intValue, Modifier.fillMaxSize(), measurer)
        PaperHud(round, frame.intValue)
        when (phase.value) {
            PaperPhase.COUNTDOWN -> CalmOverlay {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Day ${round.day}", color = PaperColors.text, fontSize = 56.sp, fontWeight = FontWeight.Bold)
                    // The count left, drawn large.
                    Text(countdown.intValue.toString(), color = PaperColors.accent, fontSize = 180.sp, fontWeight = FontWeight.Black)
                    Text("\u2191 \u2193 change lane  \u00b7  \u2190 \u2192 slow / fast  \u00b7  OK throw  \u00b7  Back pause",
                        color = PaperColors.text, fontSize = 26.sp)
                }
            }
            // The three buttons are pause rows 0, 1 and 2, and the row whose number equals
            // pauseIdx is shown as focused.
            PaperPhase.PAUSED -> CalmOverlay {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Paused", color = PaperColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    PaperButton("Resume", pauseIdx.intValue == 0)
                    PaperButton("New game", pauseIdx.intValue == 1)
                    PaperButton("Menu", pauseIdx.intValue == 2)
                }
            }
            PaperPhase.SUMMARY -> CalmOverlay {
                val summary = round.summary
                // If the summary is null, the overlay is shown with nothing in it.
                if (summary != null) PaperSummary(summary, round.score)
            }
            PaperPhase.OVER -> CalmOverlay {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Game over", color = PaperColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                    // For example, day 3 with a score of 1200 and a new best gives "Day 3 · score
                    // 1200 · new best!", drawn in the accent colour.
                    Text(
                        "Day ${round.day}  \u00b7  score ${round.score}" + if (newBest.value) "  \u00b7  new best!" else "",
                        color = if (newBest.value) PaperColors.accent else PaperColors.dim, fontSize = 34.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    PaperButton("Play again", overIdx.intValue == 0)
                    PaperButton("Menu", overIdx.intValue == 1)
                }
            }
            else -> {}
        }
    }
}

/**
 * Fixed-step ride loop: 60 steps a second, at most six per frame, while PLAYING. The held keys
 * steer the speed; each step's events sound; a finished day shows the summary and a lost round
 * banks the best and shows game over.
 */
suspend fun paperRoundLoop(
    prefs: PaperPrefs,
    phase: MutableState<PaperPhase>,
    game: MutableState<PaperRoundGame>,
    leftHeld: MutableState<Boolean>,
    rightHeld: MutableState<Boolean>,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
    frame: MutableIntState,
    newBest: MutableState<Boolean>,
    overIdx: MutableIntState,
) {
    // Each relaunch of the effect outside PLAYING ends here, so only a run started in PLAYING
    // rides.
    if (phase.value != PaperPhase.PLAYING) return
    // The first frame time is used only as a baseline, so the first measured delta is one real
    // frame and not the time since zero.
    var lastNanos = withFrameNanos { it }
    var acc = 0L
    while (phase.value == PaperPhase.PLAYING) {
        val frameNanos = withFrameNanos { it }
        // Each frame's delta is clamped to between 0 and 100 ms, so after a stall the loop adds at
        // most 100 ms, which is six steps.
        acc += (frameNanos - lastNanos).coerceIn(0L, 100_000_000L)
        lastNanos = frameNanos
        val g = game.value
        // Right minus left: holding both gives 0.
        g.steer = (if (rightHeld.value) 1 else 0) - (if (leftHeld.value) 1 else 0)
        var ticks = 0
        // One step is 16,666,666 ns, about 1/60 s. Stepping stops as soon as the round is over or
        // the day is done, so nothing advances past that point.
        while (acc >= 16_666_666L && ticks < 6 && !g.over && !g.dayDone) {
            g.step()
            acc -= 16_666_666L
            ticks++
        }
        // Time that six steps could not use is dropped rather than carried over. For example, 16
        // ms left over plus a clamped 100 ms gives 116 ms; six steps use about 100 ms, and the
        // 16.67 ms that remains reaches the threshold, so acc becomes 0. This also clears time
        // left unused after the round ends.
        if (acc >= 16_666_666L) acc = 0L
        val events = g.consumeEvents()
        // At most one sound plays per frame, chosen by priority: crash or over first, then a miss,
        // then a win or a finished day, then a landing, then a lane change.
        when {
            PaperRoundGame.Event.CRASH in events || PaperRoundGame.Event.OVER in events ->
                beep(sound, tones, ToneGenerator.TONE_PROP_NACK, 200)
            PaperRoundGame.Event.MISS in events -> beep(sound, tones, ToneGenerator.TONE_PROP_NACK, 90)
            PaperRoundGame.Event.WIN in events || PaperRoundGame.Event.DAY in events ->
                beep(sound, tones, ToneGenerator.TONE_PROP_ACK, 200)
            PaperRoundGame.Event.LAND in events -> beep(sound, tones, ToneGenerator.TONE_PROP_BEEP2, 60)
            PaperRoundGame.Event.LANE in events -> beep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 20)
        }
        // The counter is bumped after the steps, so the canvases redraw with this frame's state.
        frame.intValue++
        if (g.over) {
            // The held keys are released so that the next ride does not start out steering.
            leftHeld.value = false; rightHeld.value = false
            paperKeepBest(prefs, game, newBest)
            // Game over opens with row 0 ("Play again") focused, and the phase change ends the
            // while loop.
            overIdx.intValue = 0
            phase.value = PaperPhase.OVER
        } else if (g.dayDone) {
            leftHeld.value = false; rightHeld.value = false
            phase.value = PaperPhase.SUMMARY
        }
    }
}

/** A Paper Round button: the label, and the row's value at its end. */
@Composable
fun PaperButton(label: String, focused: Boolean, value: String? = null) {
    // The button has a fixed size of 560 by 80 dp. The label has weight 1 and takes the free
    // width, which pushes the value to the right end. Focus swaps the background to the accent
    // colour and the text to the background colour.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .width(560.dp)
            .height(80.dp)
            .background(if (focused) PaperColors.accent else PaperColors.button, RoundedCornerShape(18.dp))
            .padding(horizontal = 34.dp),
    ) {
        Text(label, color = if (focused) PaperColors.bg else PaperColors.text, fontSize = 32.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (value != null) {
            // The value is drawn between single angle quotes.
            Text("\u2039  $value  \u203a", color = if (focused) PaperColors.bg else PaperColors.dim, fontSize = 28.sp)
        }
    }
}

/** The menu: Play, Sound and Leave (PaperRoundKeyHandler's rows 0 to 2), row [focus] marked, and the best. */
@Composable
fun PaperMenu(focus: Int, sound: Boolean, best: Int) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("PAPER ROUND", color = PaperColors.text, fontSize = 92.sp, fontWeight = FontWeight.Black, letterSpacing = 12.sp)
        Text("Ride the street and get every subscriber their paper.", color = PaperColors.dim, fontSize = 28.sp)
        Spacer(Modifier.height(28.dp))
        // The three buttons are drawn in row order 0, 1, 2, which must match the indices that
        // menuIdx takes.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PaperButton("Play", focus == 0)
            PaperButton("Sound", focus == 1, if (sound) "On" else "Off")
            PaperButton("Leave", focus == 2)
        }
        Spacer(Modifier.height(22.dp))
        Text("Best $best", color = PaperColors.accent, fontSize = 28.sp)
        Text("\u2191 \u2193 change lane  \u00b7  \u2190 \u2192 slow / fast  \u00b7  OK throw  \u00b7  Back pause",
            color = PaperColors.dim, fontSize = 24.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** The bar over the sky: day, score, papers in the bag, the day's misses and the crash markers. */
@Composable
fun PaperHud(game: PaperRoundGame, frame: Int) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("DAY ${game.day}", color = PaperColors.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Text("SCORE ${game.score}", color = PaperColors.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        // The paper count turns red when the bag is empty.
        Text("PAPERS ${game.papers}", color = if (game.papers == 0) PaperColors.bad else PaperColors.text, fontSize = 34.sp)
        Text("SERVED ${game.delivered}/${game.subscribers}", color = PaperColors.good, fontSize = 34.sp)
        // The misses are shown against MAX_MISSES and turn red from the first one.
        Text("MISSED ${game.misses}/${PaperRoundGame.MAX_MISSES}", color = if (game.misses > 0) PaperColors.bad else PaperColors.dim, fontSize = 34.sp)
        // The spacer takes all the remaining width, which pushes the marker canvas to the right
        // edge.
        Spacer(Modifier.weight(1f))
        // Reading frame redraws the markers every step.
        Canvas(Modifier.size(140.dp, 40.dp)) { if (frame >= 0) PaperRoundGameAction(game, 2)(this) }
    }
}

/** The day's tally (PaperDaySummary) and the round's score; OK rides the next day. */
@Composable
fun PaperSummary(summary: PaperDaySummary, score: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Day ${summary.day} done", color = PaperColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
        Text("Delivered ${summary.delivered} of ${summary.subscribers}", color = PaperColors.good, fontSize = 36.sp)
        Text("Mailboxes ${summary.mailboxes}  \u00b7  doorsteps ${summary.doorsteps}  \u00b7  lawns ${summary.lawns}",
            color = PaperColors.text, fontSize = 30.sp)
        Text("Windows broken ${summary.windows}", color = PaperColors.dim, fontSize = 30.sp)
        Text("Papers left ${summary.papersLeft}  \u00b7  bonus ${summary.bonus}", color = PaperColors.accent, fontSize = 30.sp)
        Text("Score $score", color = PaperColors.text, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // This is the only button and is always drawn as focused.
        PaperButton("Next day", true)
    }
}

/** The street (drawStreetFitted) filling [modifier]'s area. */
@Composable
fun PaperStreet(game: PaperRoundGame, frame: Int, modifier: Modifier, measurer: TextMeasurer) {
    Canvas(modifier) {
        // Reading frame makes every step of the loop draw anew.
        if (frame < 0) return@Canvas
        drawStreetFitted(game, measurer)
    }
}

/** The street, laid out for a 1920-wide canvas, scaled to this one (IptvBrowserLambda's paper-round body, classId 6). */
fun DrawScope.drawStreetFitted(game: PaperRoundGame, measurer: TextMeasurer) {
    // For example, a canvas 1280 wide gives a scale of about 0.667. The scale is taken about the
    // top-left corner, so the layout stays anchored there.
    val scale = size.width / 1920.0f
    scale(scale, scale, Offset.Zero) { drawStreet(game, measurer) }
}

/**
 * The street at the bike's place: the sky, the houses with their lawns, doors, windows and
 * mailboxes (lit and coloured for subscribers, papers where they landed, broken windows), the
 * pavement and the road with its lanes, bundles and obstacles, the rider, the papers in flight
 * and the popups. World x maps to the screen so the bike stays at [PaperRoundGame.BIKE_X].
 */
fun DrawScope.drawStreet(game: PaperRoundGame, measurer: TextMeasurer) {
    // World x is mapped to the screen by subtracting the bike's world x and adding BIKE_X, so a
    // point at the bike's own x always lands at BIKE_X.
    fun sx(x: Float) = x - game.bikeX + PaperRoundGame.BIKE_X
    // The bands run top to bottom: sky from 0 to 160, lawn from 160 to 490, pavement from 490 to
    // 600, kerb from 600 to 610 and road from 610 to 1080.
    drawRect(Brush.verticalGradient(listOf(PaperColors.skyTop, PaperColors.skyLow), 0f, 160f), Offset.Zero, Size(1920f, 160f))
    drawRect(PaperColors.lawn, Offset(0f, 160f), Size(1920f, 330f))
    for (i in 0 until 6) drawRect(PaperColors.lawnStripe, Offset(0f, 370f + i * 20f), Size(1920f, 8f))
    drawRect(PaperColors.pavement, Offset(0f, 490f), Size(1920f, 110f))
    // Slabs move with the ride.
    val slabShift = game.bikeX % 120f
    // The first slab line starts at -slabShift, so the lines slide left as bikeX grows. For
    // example, a bikeX of 250 gives a shift of 10, with lines at -10, 110, 230 and so on.
    var sxSlab = -slabShift
    while (sxSlab < 1920f) {
        drawLine(PaperColors.slab, Offset(sxSlab, 490f), Offset(sxSlab, 600f), 3f)
        sxSlab += 120f
    }
    drawRect(PaperColors.kerb, Offset(0f, 600f), Size(1920f, 10f))
    drawRect(PaperColors.road, Offset(0f, 610f), Size(1920f, 470f))
    // The lane dashes repeat every 160 units (80 drawn, 80 gap) and scroll in the same way as the
    // slabs.
    val dashShift = game.bikeX % 160f
    for (lineY in listOf(720f, 840f)) {
        var dx = -dashShift
        while (dx < 1920f) {
            drawRect(PaperColors.dash, Offset(dx, lineY - 3f), Size(80f, 6f))
            dx += 160f
        }
    }

    for (h in game.houses) {
        val x0 = sx(h.x)
        // A house's parts reach from x0 to about x0+416, so houses that are wholly off screen are
        // skipped.
        if (x0 < -460f || x0 > 1960f) continue
        // Taking look modulo the six wall colours gives an index that also fits the roofs and
        // doors, which hold six colours each.
        val look = h.look % PaperColors.walls.size
        drawRect(PaperColors.hedge, Offset(x0, 330f), Size(22f, 40f))
        drawRect(PaperColors.path, Offset(x0 + 195f, 360f), Size(30f, 130f))
        val roof = Path().apply {
            // The roof is a triangle from x0+40 to x0+380 with its peak at y 80. Its base is at
            // 162, so it overlaps the top of the wall at 160.
            moveTo(x0 + 40f, 162f); lineTo(x0 + 210f, 80f); lineTo(x0 + 380f, 162f); close()
        }
        drawPath(roof, PaperColors.roofs[look])
        drawRect(PaperColors.walls[look], Offset(x0 + 60f, 160f), Size(300f, 200f))
        for (w in PaperRoundGame.WINDOW_DX) {
            // The WINDOW_DX values are window centres: each window is 60 square, starting 30 to
            // the left of its centre.
            val tl = Offset(x0 + w - 30f, 200f)
            drawRect(if (h.subscriber) PaperColors.lit else PaperColors.unlit, tl, Size(60f, 60f))
            drawRect(PaperColors.ink, tl, Size(60f, 60f), style = androidx.compose.ui.graphics.drawscope.Stroke(4f))
            // A broken window gets an X drawn corner to corner.
            if (h.windowBroken) {
                drawLine(PaperColors.ink, tl, tl + Offset(60f, 60f), 3f)
                drawLine(PaperColors.ink, tl + Offset(60f, 0f), tl + Offset(0f, 60f), 3f)
            }
        }
        drawRect(if (h.subscriber) PaperColors.doors[look] else PaperColors.dullDoor, Offset(x0 + 185f, 272f), Size(50f, 88f))
        drawLine(PaperColors.ink, Offset(x0 + 400f, 440f), Offset(x0 + 400f, 490f), 5f)
        drawRect(if (h.subscriber) PaperColors.mailbox else PaperColors.dullBox, Offset(x0 + 384f, 418f), Size(32f, 24f))
        // A delivered paper is drawn where it landed: the mailbox, the doorstep or the lawn. Any
        // other value draws nothing.
        when (h.got) {
            PaperLanding.MAILBOX -> drawPaper(Offset(x0 + 400f, 412f))
            PaperLanding.DOOR -> drawPaper(Offset(x0 + 210f, 350f))
            PaperLanding.LAWN -> drawPaper(Offset(x0 + 150f, 410f))
            else -> {}
        }
    }

    for (b in game.bundles) {
        // Bundles that have been taken are not drawn.
        if (b.taken) continue
        val x = sx(b.x)
        if (x > -200f && x < 2100f) PaperRoundLambda13(x, b, game, 0)(this)
    }
    // Obstacles are sorted by y, so those lower on the road are drawn later and cover those above
    // them. A new sorted list is built on each draw.
    for (o in game.obstacles.sortedBy { it.y }) {
        val x = sx(o.x)
        if (x > -200f && x < 2100f) PaperRoundLambda13(x, o, game, 4)(this)
    }
    // This is drawn after the obstacles and before the papers in flight, so it covers the former
    // and is covered by the latter.
    PaperRoundGameAction(game, 1)(this)
    // Papers in flight keep their world y; only their x is mapped to the screen.
    for (f in game.flying) drawPaper(Offset(sx(f.x), f.y))
    for (p in game.pops) {
        // Popups rise by one unit per age and fade out over 60. For example, age 30 gives an alpha
        // of 0.5 and draws the text 30 above its y, and any age past 60 clamps the alpha to 0.
        val alpha = (1f - p.age / 60f).coerceIn(0f, 1f)
        drawText(
            measurer, p.text, Offset(sx(p.x) - 60f, p.y - p.age),
            TextStyle(color = (if (p.good) PaperColors.good else PaperColors.bad).copy(alpha = alpha), fontSize = 30.sp, fontWeight = FontWeight.Bold),
        )
    }
}
