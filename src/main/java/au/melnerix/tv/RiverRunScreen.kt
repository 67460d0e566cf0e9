/*
 * Runs the River Run game screen: all run state lives in remembered Compose states (phase, the
 * game, one flag per held key, a frame counter, a focus index per menu), and the screen reads them
 * to draw. Two effects keyed on the phase run the count-in beeps and the step loop, which is
 * handed the held-key flags and the game. Key events take two paths: during the count-in and play
 * they only record which keys are down, while in the menu, pause and game-over phases they move
 * focus and act on a first press. The best score is banked in preferences before a new game
 * replaces the run and before going back to the menu.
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
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor

/** The screen's phases, in the order the Back action (RiverRunPhaseAction) reads them. */
enum class RiverPhase { MENU, COUNTDOWN, PLAYING, PAUSED, OVER }

/** How a run starts: the course level it begins at, the lives, and the tank (a bigger tank burns
 *  slower: fuel lasts [tank] times 20 seconds). */
enum class RiverStart(val label: String, val level: Int, val lives: Int, val tank: Float) {
    /**
     * The menu cycles these in declaration order, so reordering them changes what Left/Right steps
     * to; by the tank rule EASY's 2 gives 40 seconds of fuel and HARD's 1 gives 20.
     */
    EASY("Easy", 0, 5, 2f),
    NORMAL("Normal", 1, 4, 1.5f),
    HARD("Hard", 3, 3, 1f),
}

/** Things on the river: their size in river units and the points for shooting one. */
enum class RiverKind(val w: Float, val h: Float, val points: Int) {
    /**
     * Width and height are full extents: RiverField centres each thing on its position, so a BOAT
     * at x = 800 spans 745 to 855 river units.
     */
    BOAT(110f, 40f, 30),
    DRONE(70f, 50f, 60),
    FUEL(70f, 110f, 80),
}

/** What ended a life: the bank, a standing bridge, an empty tank, a boat or drone. */
enum class RiverCrash { BANK, BRIDGE, FUEL, HIT }

/** A tone when the sound is on; a failed tone is dropped so sound never stops the game. */
fun riverRunScreenBeep(sound: MutableState<Boolean>, tones: ToneGenerator, tone: Int, ms: Int) = beep(sound, tones, tone, ms)

/** Banks the run's score under "best" when it beats the kept one. */
fun riverRunScreenKeepBest(prefs: RiverPrefs, game: MutableState<RiverRunGame>) {
    // Only a strictly higher score is written, so a tie leaves the stored value alone; the stored
    // best is read afresh on each call.
    if (game.value.score > prefs.p.getInt("best", 0)) prefs.p.edit().putInt("best", game.value.score).apply()
}

/** The craft, nose up, centred on (x, y) at scale [s] (1 = the river's units): 48 wide at the
 *  wings, 60 long; [ghost] draws it faint (blinking back in after a crash). */
fun riverCraft(scope: DrawScope, x: Float, y: Float, s: Float, ghost: Boolean) {
    // The same alpha is used for the body and the trim, so a ghost craft is faint throughout.
    val alpha = if (ghost) 0.35f else 1f
    val body = Path().apply {
        // Negative y offsets point up the screen, so the nose is at y - 30s; the outline runs down
        // the right side, and the left side repeats it with x mirrored.
        moveTo(x, y - 30f * s)
        lineTo(x + 6f * s, y - 14f * s); lineTo(x + 24f * s, y + 4f * s); lineTo(x + 24f * s, y + 12f * s)
        lineTo(x + 7f * s, y + 8f * s); lineTo(x + 12f * s, y + 28f * s); lineTo(x - 12f * s, y + 28f * s)
        lineTo(x - 7f * s, y + 8f * s); lineTo(x - 24f * s, y + 12f * s); lineTo(x - 24f * s, y + 4f * s)
        lineTo(x - 6f * s, y - 14f * s); close()
    }
    scope.drawPath(body, RiverColors.craft, alpha)
    // The trim is a 6 by 30 stripe from y - 12s to y + 18s, drawn after the body so it lies on
    // top.
    scope.drawRect(RiverColors.craftTrim, Offset(x - 3f * s, y - 12f * s), Size(6f * s, 30f * s), alpha)
}

/**
 * River Run: the menu (start, sound), a count-in, play (Left/Right steer, Up/Down throttle, hold
 * OK to fire), pause and game over; the run is stepped by riverRunLoop, Back is
 * RiverRunPhaseAction, and the best score is kept under "best" in the "riverrun" preferences.
 */
@Composable
fun RiverRunScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { RiverPrefs(context) }
    // A missing key makes !! throw and an unknown name makes valueOf throw; runCatching turns both
    // into NORMAL.
    val start = remember {
        mutableStateOf(runCatching { RiverStart.valueOf(prefs.p.getString("start", null)!!) }.getOrDefault(RiverStart.NORMAL))
    }
    val sound = remember { mutableStateOf(prefs.p.getBoolean("sound", true)) }
    val phase = remember { mutableStateOf(RiverPhase.MENU) }
    // The game is built once with the stored start; newGame later rebuilds it with whatever start
    // is chosen then.
    val game = remember { mutableStateOf(RiverRunGame(start.value)) }
    // These flags are written only by onKey during the count-in and play, and read by
    // riverRunLoop.
    val rightHeld = remember { mutableStateOf(false) }
    val leftHeld = remember { mutableStateOf(false) }
    val upHeld = remember { mutableStateOf(false) }
    val downHeld = remember { mutableStateOf(false) }
    val okHeld = remember { mutableStateOf(false) }
    // The frame count is handed to riverRunLoop and read by RiverField and RiverHud, so their
    // drawing follows it.
    val frame = remember { mutableIntStateOf(0) }
    val countdown = remember { mutableIntStateOf(3) }
    val menuIdx = remember { mutableIntStateOf(0) }
    val pauseIdx = remember { mutableIntStateOf(0) }
    val overIdx = remember { mutableIntStateOf(0) }
    val newBest = remember { mutableStateOf(false) }
    val tones = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 35) }
    DisposableEffect(Unit, SnakeDisposeLambda(tones, 6))

    // Each effect acts only in its own phase and restarts when the phase changes.
    LaunchedEffect(phase.value) { riverCountdownBeeps(phase, countdown, sound, tones) }
    // Because the key is phase.value, any phase change cancels this loop and launches it again
    // with the same state objects.
    LaunchedEffect(phase.value) {
        riverRunLoop(prefs, phase, game, rightHeld, leftHeld, upHeld, downHeld, okHeld, sound, tones, frame, newBest, overIdx)
    }

    // The best is kept before the game is replaced, or the finished run's score would be lost;
    // countdown is reset before the phase changes so the count-in starts at 3.
    val newGame = {
        riverRunScreenKeepBest(prefs, game)
        game.value = RiverRunGame(start.value)
        newBest.value = false
        countdown.intValue = 3
        phase.value = RiverPhase.COUNTDOWN
    }
    // The game is left as it is; only newGame replaces it.
    val toMenu = {
        riverRunScreenKeepBest(prefs, game)
        menuIdx.intValue = 0
        phase.value = RiverPhase.MENU
    }
    // The same action serves Back through GameKeyBox and Play/Pause during play.
    val onBack = RiverRunPhaseAction(onExit, phase, rightHeld, leftHeld, upHeld, downHeld, okHeld, frame, prefs, game, menuIdx)
    val onKey: (KeyEvent) -> Boolean = onKey@{ e ->
        val d = dpad(e)
        val ok = isOk(e)
        val down = e.type == KeyEventType.KeyDown
        // Held keys steer, throttle and fire while counting in and playing; the loop reads them.
        if (phase.value == RiverPhase.COUNTDOWN || phase.value == RiverPhase.PLAYING) {
            // Only key-down and key-up events change the flags; any other event type goes
            // unconsumed.
            if (e.type != KeyEventType.KeyDown && e.type != KeyEventType.KeyUp) return@onKey false
            when {
                // Each flag follows its key, true on down and false on up, so repeated downs while
                // held keep it true.
                e.key == Key.DirectionLeft -> leftHeld.value = down
                e.key == Key.DirectionRight -> rightHeld.value = down
                e.key == Key.DirectionUp -> upHeld.value = down
                e.key == Key.DirectionDown -> downHeld.value = down
                ok -> okHeld.value = down
                // Play/Pause acts only on key-down; its key-up falls to the else branch and is not
                // consumed.
                e.key == Key.MediaPlayPause && down -> onBack()
                else -> return@onKey false
            }
            return@onKey true
        }
        // Outside play only key-down acts; the key-up of OK or a direction is still consumed so
        // neither half of a handled press leaks out.
        if (!down) return@onKey ok || d != null
        // Acting only on a first press keeps a held OK from repeating an action, while held
        // directions still repeat.
        val first = e.nativeKeyEvent.repeatCount == 0
        when (phase.value) {
            RiverPhase.MENU -> when {
                // Up/Down moves focus over the four rows with mod, so stepping -1 from row 0 gives
                // 3 rather than -1.
                d != null && d.second != 0 -> menuIdx.intValue = (menuIdx.intValue + d.second).mod(4)
                (ok && first) || (d != null && d.first != 0) -> when (menuIdx.intValue) {
                    // Rows 0 and 3 act only on OK; a Left/Right there is consumed but does
                    // nothing.
                    0 -> if (ok) newGame()
                    1 -> {
                        val all = RiverStart.entries
                        // Left/Right steps by d.first and OK steps by 1; from HARD (ordinal 2) a
                        // step of 1 gives (2 + 1) mod 3 = 0, EASY. The choice is saved at once.
                        start.value = all[(start.value.ordinal + (d?.first ?: 1)).mod(all.size)]
                        prefs.p.edit().putString("start", start.value.name).apply()
                    }
                    2 -> {
                        // OK and Left/Right both flip the sound, and the new value is saved at
                        // once.
                        sound.value = !sound.value
                        prefs.p.edit().putBoolean("sound", sound.value).apply()
                    }
                    else -> if (ok) onExit()
                }
                else -> return@onKey false
            }
            RiverPhase.PAUSED -> when {
                // Three rows, wrapping with mod 3 like the menu.
                d != null && d.second != 0 -> pauseIdx.intValue = (pauseIdx.intValue + d.second).mod(3)
                ok && first -> when (pauseIdx.intValue) {
                    // Resuming counts in again.
                    0 -> {
                        // The game is not rebuilt, so the run resumes where it paused after a
                        // fresh count-in from 3.
                        countdown.intValue = 3
                        phase.value = RiverPhase.COUNTDOWN
                    }
                    1 -> newGame()
                    else -> toMenu()
                }
                else -> return@onKey d != null
            }
            RiverPhase.OVER -> when {
                // Two rows, so no wrapping: any Left or negative vertical step picks Play again
                // (0), and every other direction picks Menu (1).
                d != null -> overIdx.intValue = if (d.first < 0 || d.second < 0) 0 else 1
                ok && first -> if (overIdx.intValue == 0) newGame() else toMenu()
                else -> return@onKey false
            }
            else -> return@onKey false
        }
        true
    }
    OdFocus.GameKeyBox(RiverColors.bg, onKey, onBack) {
        if (phase.value == RiverPhase.MENU) {
            // The best is read from preferences on every recomposition, so a best banked by
            // riverRunScreenKeepBest shows up here.
            RiverMenu(menuIdx.intValue, start.value, sound.value, prefs.p.getInt("best", 0))
        } else {
            Row(Modifier.fillMaxSize()) {
                // The field is 1600 dp wide, and RiverField maps 1600 river units across it, so
                // one river unit is one dp; the HUD takes the rest of the row.
                RiverField(game.value, frame.intValue, Modifier.width(1600.dp).fillMaxHeight())
                // The HUD shows the larger of the stored best and the live score, so a record run
                // shows as best before it is banked.
                RiverHud(game.value, frame.intValue, prefs.p.getInt("best", 0))
            }
            // Drawn after the row, so it sits over the field; its 1600 dp width centres it on the
            // river.
            RiverBanner(game.value)
            when (phase.value) {
                // The overlays come last, so they cover the field, HUD and banner.
                RiverPhase.COUNTDOWN -> CalmOverlay {
                    Text("${countdown.intValue}", color = RiverColors.accent, fontSize = 160.sp, fontWeight = FontWeight.Black)
                }
                RiverPhase.PAUSED -> CalmOverlay {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Paused", color = RiverColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        RiverButton("Resume", pauseIdx.intValue == 0)
                        RiverButton("New game", pauseIdx.intValue == 1)
                        RiverButton("Menu", pauseIdx.intValue == 2)
                    }
                }
                RiverPhase.OVER -> CalmOverlay {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Game over", color = RiverColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Score ${game.value.score}" + if (newBest.value) "  \u00b7  new best!" else "",
                            color = if (newBest.value) RiverColors.gold else RiverColors.dim, fontSize = 34.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        RiverButton("Play again", overIdx.intValue == 0)
                        RiverButton("Menu", overIdx.intValue == 1)
                    }
                }
                else -> {}
            }
        }
    }
}

/** A River Run button: the label, and the row's value at its end. */
@Composable
fun RiverButton(label: String, focused: Boolean, value: String? = null) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .width(560.dp)
            .height(80.dp)
            .background(if (focused) RiverColors.accent else RiverColors.edge, RoundedCornerShape(18.dp))
            .padding(horizontal = 34.dp),
    ) {
        Text(label, color = if (focused) RiverColors.bg else RiverColors.text, fontSize = 32.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (value != null) {
            // The value sits between angle marks to show that Left/Right changes it.
            Text("\u2039  $value  \u203a", color = if (focused) RiverColors.bg else RiverColors.dim, fontSize = 28.sp)
        }
    }
}

/** The menu: Play, Start, Sound and Leave, row [focus] marked, and the best score. */
@Composable
fun RiverMenu(focus: Int, start: RiverStart, sound: Boolean, best: Int) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("RIVER RUN", color = RiverColors.text, fontSize = 92.sp, fontWeight = FontWeight.Black, letterSpacing = 12.sp)
        Text("Fly up the river: shoot, refuel, bring the bridges down.", color = RiverColors.dim, fontSize = 28.sp)
        Spacer(Modifier.height(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            RiverButton("Play", focus == 0)
            RiverButton("Start", focus == 1, "${start.label} \u00b7 ${start.lives} lives")
            RiverButton("Sound", focus == 2, if (sound) "On" else "Off")
            RiverButton("Leave", focus == 3)
        }
        Spacer(Modifier.height(22.dp))
        Text("Best $best", color = RiverColors.gold, fontSize = 28.sp)
        Text("\u25c0 \u25b6 steer  \u00b7  \u25b2 \u25bc throttle  \u00b7  hold OK to fire  \u00b7  Back pauses",
            color = RiverColors.dim, fontSize = 24.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** The side panel: score, best, the fuel gauge and the reserve lives (RiverRunDrawFunction). */
@Composable
fun RiverHud(game: RiverRunGame, frame: Int, best: Int) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("SCORE", color = RiverColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Text(game.score.toString(), color = RiverColors.text, fontSize = 44.sp, fontWeight = FontWeight.Bold)
        Text("BEST", color = RiverColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Text(maxOf(best, game.score).toString(), color = RiverColors.gold, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        Text("FUEL", color = RiverColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Canvas(Modifier.size(260.dp, 36.dp), onDraw = RiverRunDrawFunction(game, 0))
        Text("LIVES", color = RiverColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Canvas(Modifier.size(260.dp, 69.dp), onDraw = RiverRunDrawFunction(game, 1))
        // A section below 0 is clamped, so the display starts at 1.
        Text("SECTION ${RiverRunGame.sectionOf(game.playerY).coerceAtLeast(0) + 1}", color = RiverColors.dim, fontSize = 22.sp)
    }
}

/** A banner over the river: why the craft went down while it waits to come back, and the section
 *  reached for two seconds after a checkpoint or a new start. */
@Composable
fun RiverBanner(game: RiverRunGame) {
    val crash = game.lastCrash
    val text = when {
        // A crash reason takes priority over the section banner, and only while the craft waits to
        // come back; the else branch covers BANK.
        game.respawn > 0 && crash != null -> when (crash) {
            RiverCrash.HIT -> "Hit!"
            RiverCrash.FUEL -> "Out of fuel"
            RiverCrash.BRIDGE -> "Hit the bridge"
            else -> "Hit the bank"
        }
        game.banner > 0 -> "Section ${RiverRunGame.sectionOf(game.playerY).coerceAtLeast(0) + 1}"
        else -> return
    }
    Box(Modifier.width(1600.dp).padding(top = 80.dp), contentAlignment = Alignment.TopCenter) {
        Text(text, color = RiverColors.text, fontSize = 56.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.background(Color(0x99000000), RoundedCornerShape(20.dp)).padding(horizontal = 36.dp, vertical = 12.dp))
    }
}

/** The river in view: land, water and islands row by row, the bridges, the boats, drones and fuel
 *  depots, the shots, the blasts and the craft (blinking while it waits to come back). */
@Composable
fun RiverField(game: RiverRunGame, frame: Int, modifier: Modifier) {
    Canvas(modifier) {
        // Reading frame makes every step of the loop draw anew.
        if (frame < 0) return@Canvas
        // 1600 river units across; y grows up the river, the camera at the bottom edge.
        val k = size.width / 1600f
        // Maps river y to screen y with the camera at the bottom edge: with a height of 1000 px, k
        // = 1 and camera 500, y = 500 maps to 1000 (the bottom) and y = 1500 maps to 0 (the top).
        fun sy(y: Float) = size.height - (y - game.camera) * k
        // Clipping keeps the rows and bridges that overhang the canvas from painting over the HUD.
        clipRect {
            drawRect(RiverColors.land)
            // One buffer is reused for every row: b[0] and b[1] are the water's edges, and b[2]
            // and b[3] are an island's edges.
            val b = FloatArray(4)
            // Rows are 20 units tall, and drawing starts one row below the camera's row: camera
            // 510 gives floor(25.5) = 25, so the first row is 24; the 3 extra rows cover partial
            // rows at both ends.
            val first = floor(game.camera / 20f).toInt() - 1
            val rows = (size.height / k / 20f).toInt() + 3
            for (row in first until first + rows) {
                game.slice(row, b)
                // Since y grows upward, a row's top on screen is its upper edge, (row + 1) * 20.
                val top = sy((row + 1) * 20f)
                // The extra pixel overlaps the next row and hides seams between rows.
                val h = 20f * k + 1f
                // The sand is 8 units wider on each side, and the water drawn over it leaves a
                // sandy fringe.
                drawRect(RiverColors.sand, Offset((b[0] - 8f) * k, top), Size((b[1] - b[0] + 16f) * k, h))
                drawRect(RiverColors.water, Offset(b[0] * k, top), Size((b[1] - b[0]) * k, h))
                // An island is drawn only where it is wider than one unit.
                if (b[3] - b[2] > 1f) drawRect(RiverColors.landDark, Offset(b[2] * k, top), Size((b[3] - b[2]) * k, h))
            }
            for (sec in game.sectionsInView()) {
                if (sec.bridgeUp) {
                    game.banks(sec.bridgeY, b)
                    val y = sy(sec.bridgeY)
                    // The bridge reaches 20 units past each bank and is 44 units tall, with a
                    // 16-unit road through its middle.
                    drawRect(RiverColors.bridge, Offset((b[0] - 20f) * k, y - 22f * k), Size((b[1] - b[0] + 40f) * k, 44f * k))
                    drawRect(RiverColors.road, Offset((b[0] - 20f) * k, y - 8f * k), Size((b[1] - b[0] + 40f) * k, 16f * k))
                }
                for (t in sec.things) {
                    // Things that were shot stay in the list but are skipped.
                    if (!t.alive) continue
                    val c = Offset(t.x * k, sy(t.y))
                    val w = t.kind.w * k
                    val h = t.kind.h * k
                    val corner = Offset(c.x - w / 2f, c.y - h / 2f)
                    when (t.kind) {
                        RiverKind.BOAT -> {
                            drawRoundRect(RiverColors.hull, corner, Size(w, h), CornerRadius(h / 2f))
                            drawRoundRect(RiverColors.deck, Offset(c.x - w / 4f, c.y - h / 4f), Size(w / 2f, h / 2f), CornerRadius(h / 4f))
                        }
                        RiverKind.DRONE -> {
                            // A drone is a circle of diameter h crossed by a bar the full width w
                            // and h/5 tall.
                            drawCircle(RiverColors.drone, h / 2f, c)
                            drawRect(RiverColors.drone, Offset(corner.x, c.y - h / 10f), Size(w, h / 5f))
                        }
                        RiverKind.FUEL -> {
                            drawRoundRect(RiverColors.fuel, corner, Size(w, h), CornerRadius(8f * k))
                            // Three dark stripes sit at the quarter heights of the depot, each 60%
                            // of its width.
                            for (i in 1..3) drawRect(RiverColors.fuelInk, Offset(corner.x + w * 0.2f, corner.y + h * i / 4f - 3f * k), Size(w * 0.6f, 6f * k))
                        }
                    }
                }
            }
            // Each shot is a 6 by 28 unit bar centred on its position.
            for (s in game.shots) drawRect(RiverColors.gold, Offset(s.x * k - 3f * k, sy(s.y) - 14f * k), Size(6f * k, 28f * k))
            for (blast in game.blasts) {
                // The radius grows with age from 40% of the base (40 small, 80 large): a small
                // blast at age 10 has radius 40 * 0.9 = 36, and the alpha 1 - age/20 fades to 0 at
                // age 20, with coerceIn holding it within 0 to 1 past that.
                val grown = (if (blast.kind == RiverBlast.Kind.SMALL) 40f else 80f) * (0.4f + blast.age / 20f)
                drawCircle(RiverColors.boom, grown * k, Offset(blast.x * k, sy(blast.y)), (1f - blast.age / 20f).coerceIn(0f, 1f))
            }
            // While the craft waits to come back it blinks faintly where it went down.
            if (game.respawn == 0 || (game.respawn / 8) % 2 == 0) {
                // Scale k makes the craft's units match the river's.
                riverCraft(this, game.playerX * k, sy(game.playerY), k, game.respawn > 0)
            }
        }
    }
}
