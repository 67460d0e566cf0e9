/*
 * Runs the Deep Shaft game screen: a menu, a one-time how-to, play with a surface shop, pause, and
 * an end screen, all switched by a single phase value. DeepShaftScreen owns every piece of Compose
 * state and hands these state holders to deepSave, deepPause, deepToMenu, DeepBackAction and
 * deepShaftLoop, which change them in place. Key presses only set held flags and menu indices.
 * deepShaftLoop, relaunched on every phase change, copies the held flags into the game and steps
 * it at a fixed rate while the phase is PLAYING. The game object is not Compose state, so the
 * frame counter that the loop bumps is what makes the canvas and side panel redraw. The run is
 * stored as one string under "run", and removing that key is how a finished run stops being
 * offered as "Carry on".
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor

/** The screen's phases, in the order the Back action (DeepBackAction) reads them. */
enum class DeepPhase { MENU, HOWTO, PLAYING, PAUSED, OVER, WON }

/** Pixels per tile on the 1440-wide shaft view (40 tiles across). */
private const val TILE = 36f

/** The shop's rows: refuel, repair, the four parts, close. */
private const val SHOP_ROWS = 7

/** Keeps the run under "run" (or drops it once the run is over); the held keys let go. */
fun deepSave(prefs: DeepPrefs, leftHeld: MutableState<Boolean>, rightHeld: MutableState<Boolean>, game: MutableState<DeepShaftGame>) {
    // Both sideways flags are cleared and the game's own held input is released before saving, so
    // neither a resumed run nor a restored one starts with the ship still driving.
    leftHeld.value = false
    rightHeld.value = false
    game.value.releaseAll()
    // A finished run is removed rather than stored, so a later contains("run") check is false.
    // apply() updates the in-memory preferences at once, which lets callers read contains("run")
    // straight after.
    if (game.value.over) prefs.p.edit().remove("run").apply()
    else prefs.p.edit().putString("run", game.value.save()).apply()
}

/** Pauses on the first row, the run saved. */
fun deepPause(
    leftHeld: MutableState<Boolean>,
    prefs: DeepPrefs,
    rightHeld: MutableState<Boolean>,
    pauseIdx: MutableIntState,
    phase: MutableState<DeepPhase>,
    game: MutableState<DeepShaftGame>,
) {
    // Saving comes before the phase change. The change to PAUSED cancels the running
    // deepShaftLoop, because that loop is keyed on the phase and also exits once the phase is no
    // longer PLAYING.
    deepSave(prefs, leftHeld, rightHeld, game)
    pauseIdx.intValue = 0
    phase.value = DeepPhase.PAUSED
}

/** Back to the menu on its first row, the run saved (or dropped when over). */
fun deepToMenu(
    prefs: DeepPrefs,
    leftHeld: MutableState<Boolean>,
    rightHeld: MutableState<Boolean>,
    heldFalling: MutableState<Boolean>,
    menuIdx: MutableIntState,
    phase: MutableState<DeepPhase>,
    game: MutableState<DeepShaftGame>,
) {
    // deepSave releases only left and right, so the held-down flag is cleared here as well.
    heldFalling.value = false
    deepSave(prefs, leftHeld, rightHeld, game)
    menuIdx.intValue = 0
    phase.value = DeepPhase.MENU
}

/**
 * Deep Shaft: the menu (carry on a saved run, a new run, hardcore, sound, leave), the how-to on
 * the first run, play (Left/Right drive and drill sideways, Up thrusts, Down drills, OK opens the
 * shop at the surface or scans below it), pause (resume, call a tow, menu) and the end of a run.
 * The run is stepped by deepShaftLoop, Back is DeepBackAction, and the run is saved under "run"
 * in the "deepshaft" preferences when pausing, leaving or when the activity pauses
 * ([registerSave] hands the activity its saver).
 */
@Composable
fun DeepShaftScreen(onFinish: () -> Unit, registerSave: (() -> Unit) -> Unit) {
    val context = LocalContext.current
    // Setting values are read from preferences only once, at first composition, and are then kept
    // in state and written back whenever they are toggled.
    val prefs = remember { DeepPrefs(context) }
    val sound = remember { mutableStateOf(prefs.p.getBoolean("sound", true)) }
    val hardcore = remember { mutableStateOf(prefs.p.getBoolean("hardcore", false)) }
    val phase = remember { mutableStateOf(DeepPhase.MENU) }
    // The saved run is restored on entry. When restore yields null, a fresh game is made, seeded
    // from System.nanoTime and the stored hardcore setting.
    val game = remember {
        mutableStateOf(DeepShaftGame.restore(prefs.p.getString("run", null)) ?: DeepShaftGame(System.nanoTime(), hardcore.value))
    }
    // This flag decides whether "Carry on" is enabled. It is refreshed from preferences after each
    // action that may save or drop the run.
    val hasSave = remember { mutableStateOf(prefs.p.contains("run")) }
    val leftHeld = remember { mutableStateOf(false) }
    val rightHeld = remember { mutableStateOf(false) }
    val upHeld = remember { mutableStateOf(false) }
    val heldFalling = remember { mutableStateOf(false) }
    val shopOpen = remember { mutableStateOf(false) }
    val shopIdx = remember { mutableIntStateOf(0) }
    // The loop increments this counter every displayed frame. DeepWorld and DeepHud take it as a
    // parameter, so they recompose even though the game's fields are plain values.
    val frame = remember { mutableIntStateOf(0) }
    val menuIdx = remember { mutableIntStateOf(0) }
    val pauseIdx = remember { mutableIntStateOf(0) }
    val overIdx = remember { mutableIntStateOf(0) }
    // This is a plain array rather than state. DeepWorld writes the eased camera row into it
    // during drawing, and doing so does not trigger another recomposition.
    val camera = remember { FloatArray(1) }
    // The tone generator plays on the music stream at volume 35 and lives as long as the screen
    // does.
    val tones = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 35) }
    DisposableEffect(Unit, SnakeDisposeLambda(tones, 6))

    // The activity saves through this whenever it pauses, while a run is under way.
    SideEffect {
        // SideEffect runs after every successful composition, so the same saver is handed over
        // again each time. The phase is checked when the save actually happens. MENU, OVER and WON
        // never save, because a finished run has already been removed.
        registerSave {
            if (phase.value == DeepPhase.PLAYING || phase.value == DeepPhase.PAUSED || phase.value == DeepPhase.HOWTO) {
                deepSave(prefs, leftHeld, rightHeld, game)
            }
        }
    }
    // Keyed on the phase, so each phase change cancels the previous loop and starts a new one. The
    // new loop returns at once unless the phase is PLAYING.
    LaunchedEffect(phase.value) {
        deepShaftLoop(prefs, phase, game, leftHeld, rightHeld, upHeld, heldFalling, sound, tones, frame, overIdx)
    }

    // With carryOn and a saved run, the game already in memory is kept. Otherwise a new game is
    // made with the current hardcore setting. The camera snaps to the ship's row so the view does
    // not ease in from an old position. The how-to appears until the "howto" flag has been stored.
    val startRun = { carryOn: Boolean ->
        if (!carryOn || !hasSave.value) game.value = DeepShaftGame(System.nanoTime(), hardcore.value)
        hasSave.value = true
        shopOpen.value = false
        camera[0] = game.value.y
        phase.value = if (prefs.p.getBoolean("howto", false)) DeepPhase.PLAYING else DeepPhase.HOWTO
    }
    val back = DeepBackAction(prefs, onFinish, phase, leftHeld, rightHeld, pauseIdx, heldFalling, menuIdx, game)
    // During play, Back first closes an open shop. Only after that does it go to DeepBackAction.
    // On landing in the menu, hasSave is re-read, because leaving may have saved or dropped the
    // run.
    val onBack = {
        if (phase.value == DeepPhase.PLAYING && shopOpen.value) shopOpen.value = false
        else {
            back()
            if (phase.value == DeepPhase.MENU) hasSave.value = prefs.p.contains("run")
        }
    }
    val onKey: (KeyEvent) -> Boolean = onKey@{ e ->
        val d = dpad(e)
        val ok = isOk(e)
        // On key-up, the four directions are consumed. Any other key-up is consumed only when it
        // is the OK key.
        if (e.type == KeyEventType.KeyUp) {
            // Releasing a direction always lets it go, whatever the phase.
            when (e.key) {
                Key.DirectionLeft -> leftHeld.value = false
                Key.DirectionRight -> rightHeld.value = false
                Key.DirectionUp -> upHeld.value = false
                Key.DirectionDown -> heldFalling.value = false
                else -> return@onKey ok
            }
            return@onKey true
        }
        // Only key-up and key-down events are handled; any other event type is passed on.
        if (e.type != KeyEventType.KeyDown) return@onKey false
        // Actions triggered by OK fire only on the first press, so holding OK does not repeat a
        // purchase or a menu choice. Auto-repeated directions still move the row focus.
        val first = e.nativeKeyEvent.repeatCount == 0
        val g = game.value
        when (phase.value) {
            DeepPhase.MENU -> when {
                // mod keeps the index in range 0..4 even for negative sums. For example, Up from
                // row 0 gives (0 − 1).mod(5) = 4, which wraps to "Leave".
                d != null && d.second != 0 -> menuIdx.intValue = (menuIdx.intValue + d.second).mod(5)
                (ok && first) || (d != null && d.first != 0) -> when (menuIdx.intValue) {
                    // "Carry on" does nothing without a saved run, which matches the disabled look
                    // of its button.
                    0 -> if (ok && hasSave.value) startRun(true)
                    1 -> if (ok) startRun(false)
                    2 -> {
                        hardcore.value = !hardcore.value
                        prefs.p.edit().putBoolean("hardcore", hardcore.value).apply()
                    }
                    3 -> {
                        sound.value = !sound.value
                        prefs.p.edit().putBoolean("sound", sound.value).apply()
                    }
                    else -> if (ok) onFinish()
                }
                else -> return@onKey false
            }
            // OK stores the "howto" flag, so later runs go straight to play. Directions are
            // consumed but have no effect here.
            DeepPhase.HOWTO -> if (ok && first) {
                prefs.p.edit().putBoolean("howto", true).apply()
                phase.value = DeepPhase.PLAYING
            } else return@onKey d != null
            DeepPhase.PLAYING -> when {
                shopOpen.value -> when {
                    // The shop is not a phase of its own, so the loop keeps stepping the run while
                    // it is open. Directions here only move the shop focus and never reach the
                    // held flags.
                    d != null && d.second != 0 -> shopIdx.intValue = (shopIdx.intValue + d.second).mod(SHOP_ROWS)
                    // Rows 2 to 5 map to ShaftPart.entries index 0 to 3. For example, row 3 buys
                    // entries[1]. Row 6 closes the shop.
                    ok && first -> when (shopIdx.intValue) {
                        0 -> g.refuel()
                        1 -> g.repair()
                        in 2..5 -> g.buy(ShaftPart.entries[shopIdx.intValue - 2])
                        else -> shopOpen.value = false
                    }
                    else -> return@onKey d != null
                }
                // Pressing one side releases the other, so the two sideways flags are never both
                // set by key-down.
                e.key == Key.DirectionLeft -> { leftHeld.value = true; rightHeld.value = false }
                e.key == Key.DirectionRight -> { rightHeld.value = true; leftHeld.value = false }
                e.key == Key.DirectionUp -> upHeld.value = true
                e.key == Key.DirectionDown -> heldFalling.value = true
                e.key == Key.MediaPlayPause -> deepPause(leftHeld, prefs, rightHeld, pauseIdx, phase, game)
                // The shop opens only when the ship is not underground, is on the ground and is
                // not wrecked. Every other OK press, including one at the surface while wrecked,
                // scans.
                ok && first -> if (!g.underground && g.grounded && g.wrecked == 0) {
                    // At the surface OK opens the shop; below it OK scans.
                    upHeld.value = false; heldFalling.value = false; leftHeld.value = false; rightHeld.value = false
                    shopIdx.intValue = 0
                    shopOpen.value = true
                } else g.scan()
                else -> return@onKey ok
            }
            DeepPhase.PAUSED -> when {
                // The pause list has three rows, and the index wraps the same way the menu does.
                d != null && d.second != 0 -> pauseIdx.intValue = (pauseIdx.intValue + d.second).mod(3)
                ok && first -> when (pauseIdx.intValue) {
                    // Returning to PLAYING relaunches deepShaftLoop through the phase-keyed
                    // effect.
                    0 -> phase.value = DeepPhase.PLAYING
                    1 -> {
                        // A tow ends a hardcore run.
                        g.tow()
                        // The loop does not run while the game is paused, so its end-of-run
                        // handling would never see this run end. The equivalent steps are done
                        // here instead: deepSave removes the save because the run is over, the
                        // end-screen focus resets, and the phase becomes OVER.
                        if (g.over) {
                            deepSave(prefs, leftHeld, rightHeld, game)
                            overIdx.intValue = 0
                            phase.value = DeepPhase.OVER
                        } else phase.value = DeepPhase.PLAYING
                    }
                    else -> {
                        deepToMenu(prefs, leftHeld, rightHeld, heldFalling, menuIdx, phase, game)
                        hasSave.value = prefs.p.contains("run")
                    }
                }
                else -> return@onKey d != null
            }
            DeepPhase.OVER, DeepPhase.WON -> when {
                // Left or Up focuses "New run" (index 0). Right or Down focuses "Menu" (index 1).
                d != null -> overIdx.intValue = if (d.first < 0 || d.second < 0) 0 else 1
                // startRun(false) always builds a fresh game, whatever save may exist.
                ok && first -> if (overIdx.intValue == 0) startRun(false) else {
                    deepToMenu(prefs, leftHeld, rightHeld, heldFalling, menuIdx, phase, game)
                    hasSave.value = prefs.p.contains("run")
                }
                else -> return@onKey false
            }
        }
        // Every branch that falls through to here has handled the key, so it is consumed.
        true
    }
    OdFocus.GameKeyBox(DeepColors.bg, onKey, onBack) {
        when (phase.value) {
            DeepPhase.MENU -> DeepMenu(menuIdx.intValue, hasSave.value, hardcore.value, sound.value)
            DeepPhase.HOWTO -> DeepHowTo()
            else -> {
                // The world canvas is a fixed 1440 wide, and the side panel fills the rest of the
                // row.
                Row(Modifier.fillMaxSize()) {
                    DeepWorld(game.value, frame.intValue, camera)
                    DeepHud(game.value, frame.intValue)
                }
                // The shop is drawn only while PLAYING, so a flag left set on pausing stays hidden
                // until play resumes.
                if (phase.value == DeepPhase.PLAYING && shopOpen.value) {
                    CalmOverlay { DeepShopPanel(game.value, shopIdx.intValue) }
                }
                when (phase.value) {
                    DeepPhase.PAUSED -> CalmOverlay {
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Paused", color = DeepColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(12.dp))
                            DeepButton("Resume", pauseIdx.intValue == 0)
                            // The same row calls tow() in both cases. Only the label differs for a
                            // hardcore run, where a tow ends the run.
                            DeepButton(if (game.value.hardcore) "Give up" else "Call a tow", pauseIdx.intValue == 1)
                            DeepButton("Save and leave", pauseIdx.intValue == 2)
                        }
                    }
                    DeepPhase.OVER, DeepPhase.WON -> CalmOverlay {
                        val g = game.value
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(if (phase.value == DeepPhase.WON) "You reached the bottom!" else "Run over",
                                color = DeepColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                            Text("Deepest ${g.deepest} m  \u00b7  cash \$${g.cash}  \u00b7  spent \$${g.spent}", color = DeepColors.gold, fontSize = 34.sp)
                            // The wreck reason line is shown only when the reason string is
                            // non-empty.
                            if (g.wreckReason.isNotEmpty()) Text(g.wreckReason, color = DeepColors.dim, fontSize = 28.sp)
                            Spacer(Modifier.height(12.dp))
                            DeepButton("New run", overIdx.intValue == 0)
                            DeepButton("Menu", overIdx.intValue == 1)
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}

/**
 * Fixed-step loop: 60 steps a second, at most six per frame, while PLAYING. The held keys drive
 * the ship; each step's events sound; the end of a run drops the save and shows the result.
 */
suspend fun deepShaftLoop(
    prefs: DeepPrefs,
    phase: MutableState<DeepPhase>,
    game: MutableState<DeepShaftGame>,
    leftHeld: MutableState<Boolean>,
    rightHeld: MutableState<Boolean>,
    upHeld: MutableState<Boolean>,
    heldFalling: MutableState<Boolean>,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
    frame: MutableIntState,
    overIdx: MutableIntState,
) {
    // The loop runs only while PLAYING. The effect relaunches on every phase, so this guard ends
    // the other launches at once.
    if (phase.value != DeepPhase.PLAYING) return
    // The first frame time becomes the baseline, so the first delta measures one frame rather than
    // the time since the clock began.
    var lastNanos = withFrameNanos { it }
    var acc = 0L
    while (phase.value == DeepPhase.PLAYING) {
        val frameNanos = withFrameNanos { it }
        // Each frame adds at most 100 ms to the accumulator, which caps how much catch-up a stall
        // can cause. A negative delta adds nothing.
        acc += (frameNanos - lastNanos).coerceIn(0L, 100_000_000L)
        lastNanos = frameNanos
        val g = game.value
        // Held keys are copied in only while the ship is not wrecked, so inputs cannot move a
        // wrecked ship.
        if (g.wrecked == 0) {
            g.held[ShaftDir.LEFT.ordinal] = leftHeld.value
            g.held[ShaftDir.RIGHT.ordinal] = rightHeld.value
            g.held[ShaftDir.UP.ordinal] = upHeld.value
            g.held[ShaftDir.DOWN.ordinal] = heldFalling.value
        }
        var ticks = 0
        // One step is 16,666,666 ns, a sixtieth of a second. At most six steps run per frame, and
        // stepping stops as soon as the run is over.
        while (acc >= 16_666_666L && ticks < 6 && !g.over) {
            g.step()
            acc -= 16_666_666L
            ticks++
        }
        // Any time still owed after the six-step cap, or after the run ends, is dropped. For
        // example, 116.7 ms owed runs six steps and then discards the remainder, instead of
        // carrying catch-up into the next frame.
        if (acc >= 16_666_666L) acc = 0L
        // The events are copied before clearing, so each frame's events are heard once. The when
        // picks only the highest-priority one: ORE and DUG in the same frame play only the ORE
        // beep, and WRECK outranks everything.
        val events = g.events.toSet()
        g.events.clear()
        when {
            DeepShaftGame.Event.WRECK in events || DeepShaftGame.Event.GAS in events -> beep(sound, tones, ToneGenerator.TONE_PROP_NACK, 300)
            DeepShaftGame.Event.BUMP in events || DeepShaftGame.Event.TOO_HARD in events -> beep(sound, tones, ToneGenerator.TONE_PROP_NACK, 80)
            DeepShaftGame.Event.LOW_FUEL in events || DeepShaftGame.Event.HULL_LOW in events -> beep(sound, tones, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200)
            DeepShaftGame.Event.SOLD in events || DeepShaftGame.Event.BOUGHT in events || DeepShaftGame.Event.WON in events -> beep(sound, tones, ToneGenerator.TONE_PROP_ACK, 150)
            DeepShaftGame.Event.ORE in events -> beep(sound, tones, ToneGenerator.TONE_PROP_BEEP2, 60)
            DeepShaftGame.Event.DUG in events -> beep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 20)
        }
        // Bumping the counter is what makes the world and the panel redraw each frame.
        frame.intValue++
        if (g.over) {
            // A finished run releases every held flag and removes the save. The phase change then
            // ends this loop.
            leftHeld.value = false; rightHeld.value = false; upHeld.value = false; heldFalling.value = false
            prefs.p.edit().remove("run").apply()
            overIdx.intValue = 0
            phase.value = if (g.won) DeepPhase.WON else DeepPhase.OVER
        }
    }
}

/** A Deep Shaft button: the label, and the row's value at its end. */
@Composable
fun DeepButton(label: String, focused: Boolean, value: String? = null, enabled: Boolean = true) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .width(620.dp)
            .height(74.dp)
            .background(if (focused) DeepColors.accent else DeepColors.panel, RoundedCornerShape(16.dp))
            .padding(horizontal = 30.dp),
    ) {
        // Focus takes priority over the disabled state, so a disabled row looks the same as any
        // other focused row while it has focus.
        val ink = when {
            focused -> DeepColors.bg
            enabled -> DeepColors.text
            else -> DeepColors.dim
        }
        Text(label, color = ink, fontSize = 30.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The value text is drawn only when a value is given, pushed to the end of the row by the
        // label's weight.
        if (value != null) Text(value, color = if (focused) DeepColors.bg else DeepColors.dim, fontSize = 26.sp)
    }
}

/** The menu: carry on (when a run is saved), new run, hardcore, sound and leave. */
@Composable
fun DeepMenu(focus: Int, hasSave: Boolean, hardcore: Boolean, sound: Boolean) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("DEEP SHAFT", color = DeepColors.accent, fontSize = 92.sp, fontWeight = FontWeight.Black, letterSpacing = 12.sp)
        Text("Drill down, bring the ore up, fit a better ship.", color = DeepColors.dim, fontSize = 28.sp)
        Spacer(Modifier.height(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The rows are drawn in the same 0..4 order that the key handler uses for the menu
            // index. "Carry on" is greyed out and marked when there is no saved run.
            DeepButton("Carry on", focus == 0, if (hasSave) null else "no saved run", hasSave)
            DeepButton("New run", focus == 1)
            DeepButton("Hardcore", focus == 2, if (hardcore) "On" else "Off")
            DeepButton("Sound", focus == 3, if (sound) "On" else "Off")
            DeepButton("Leave", focus == 4)
        }
    }
}

/** How to play, shown before the first run; OK starts. */
@Composable
fun DeepHowTo() {
    Column(Modifier.fillMaxSize().padding(120.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text("How to dig", color = DeepColors.accent, fontSize = 64.sp, fontWeight = FontWeight.Bold)
        for (line in listOf(
            "\u25c0 \u25b6  drive; push into rock to drill sideways",
            "\u25bc  hold to drill down  \u00b7  \u25b2  hold to thrust up",
            "Ore goes into the hold; land at the surface to sell it",
            "OK at the surface opens the shop: fuel, repairs and better parts",
            "OK underground scans the rock around you",
            "Watch the fuel: the deeper you are, the hotter the engine runs",
            "Loose rock falls, gas pockets blow, hard bands need better drills",
            "Back pauses; the run is saved when you leave",
        )) Text(line, color = DeepColors.text, fontSize = 32.sp)
        Spacer(Modifier.height(20.dp))
        Text("Press OK to start", color = DeepColors.gold, fontSize = 34.sp, fontWeight = FontWeight.Bold)
    }
}

/** The side panel: depth, cash, fuel and hull, the hold, the parts and the last message. */
@Composable
fun DeepHud(game: DeepShaftGame, frame: Int) {
    Column(Modifier.fillMaxSize().background(DeepColors.panel).padding(28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("DEPTH", color = DeepColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Text("${game.depthMetres} m", color = DeepColors.text, fontSize = 44.sp, fontWeight = FontWeight.Bold)
        Text("Deepest ${game.deepest} m", color = DeepColors.dim, fontSize = 24.sp)
        Text("CASH", color = DeepColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Text("\$${game.cash}", color = DeepColors.gold, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        // The gauge fills to the fuel-to-tank ratio. Colours are checked critical first, then low,
        // so a critical level shows red even when it also counts as low.
        DeepGauge("FUEL", game.fuel / game.tankSize, if (game.fuelCritical) DeepColors.bad else if (game.fuelLow) DeepColors.accent else DeepColors.good)
        DeepGauge("HULL", game.hull / game.hullMax, if (game.hullCritical) DeepColors.bad else if (game.hullLow) DeepColors.accent else DeepColors.good)
        // The number of hold slots is looked up by the hull part's current tier.
        Text("HOLD ${game.cargo.size}/${DeepShaftGame.HOLD_SLOTS[game.tier(ShaftPart.HULL)]}  \u00b7  \$${game.cargoValue}",
            color = DeepColors.text, fontSize = 26.sp)
        for (part in ShaftPart.entries) {
            Text("${part.label}: ${part.tiers[game.tier(part)]}", color = DeepColors.dim, fontSize = 22.sp)
        }
        if (game.hardcore) Text("HARDCORE", color = DeepColors.bad, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Reading frame keeps the panel in step with the run.
        val message = if (frame >= 0) game.message else null
        if (message != null) Text(message, color = DeepColors.accent, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}

/** A labelled bar filled to [fill] (0..1). */
@Composable
fun DeepGauge(label: String, fill: Float, color: Color) {
    Text(label, color = DeepColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
    Canvas(Modifier.fillMaxWidth().height(26.dp)) {
        drawRoundRect(DeepColors.panelEdge, size = size, cornerRadius = CornerRadius(8f))
        // The fill is clamped, so a ratio of 1.3 draws a full bar and a negative one draws nothing
        // over the background.
        drawRoundRect(color, size = Size(size.width * fill.coerceIn(0f, 1f), size.height), cornerRadius = CornerRadius(8f))
    }
}

/**
 * The surface shop: refuel, repair, the four parts (DeepPartRow) and close, row [focus] marked.
 * Never skipped (nor its rows): the game is no Compose state, so the cash, costs and tiers show
 * what a purchase just changed.
 */
@Composable
@NonSkippableComposable
fun DeepShopPanel(game: DeepShaftGame, focus: Int) {
    Column(
        Modifier.width(900.dp).background(DeepColors.panel, RoundedCornerShape(24.dp)).padding(36.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Surface shop", color = DeepColors.accent, fontSize = 52.sp, fontWeight = FontWeight.Bold)
        Text("Cash \$${game.cash}", color = DeepColors.gold, fontSize = 30.sp)
        // A cost of zero means there is nothing to buy, so the row shows "full" or "whole" instead
        // of a price.
        DeepButton("Refuel", focus == 0, if (game.refuelCost == 0) "full" else "\$${game.refuelCost}")
        DeepButton("Repair", focus == 1, if (game.repairCost == 0) "whole" else "\$${game.repairCost}")
        // The four part rows take focus indices 2 to 5, matching the shop mapping in the key
        // handler. Close takes SHOP_ROWS − 1, which is 6.
        ShaftPart.entries.forEachIndexed { i, part -> DeepPartRow(game, part, focus == i + 2) }
        DeepButton("Close", focus == SHOP_ROWS - 1)
        val message = game.message
        if (message != null) Text(message, color = DeepColors.dim, fontSize = 24.sp)
    }
}

/** One part in the shop: its name, the next tier and its price (or top tier). */
@Composable
@NonSkippableComposable
fun DeepPartRow(game: DeepShaftGame, part: ShaftPart, focused: Boolean) {
    // When either the price or the next tier is missing, the row shows the current tier as the top
    // one. The row is enabled only when a price exists and the cash covers it.
    val price = game.price(part)
    // getOrNull returns null past the last tier instead of throwing an index error.
    val next = part.tiers.getOrNull(game.tier(part) + 1)
    DeepButton(
        part.label, focused,
        if (price == null || next == null) "${part.tiers[game.tier(part)]} (top)" else "$next  \$$price",
        price != null && game.cash >= price,
    )
}

/**
 * The shaft around the ship on the 1440-wide view: sky and grass above row 0, each tile by its
 * rock (dug tiles as tunnel, unseen tiles dimmed, ore and gas shown once seen), falling rocks,
 * bursts, the ship with its drill and flame, the scan ring and popups. [camera] holds the row at
 * the view's centre, eased toward the ship each frame.
 */
@Composable
fun DeepWorld(game: DeepShaftGame, frame: Int, camera: FloatArray) {
    val measurer = rememberTextMeasurer()
    Canvas(Modifier.width(1440.dp).fillMaxHeight()) {
        // Reading the frame here makes the canvas redraw each time the loop bumps it.
        if (frame < 0) return@Canvas
        // k scales 1440 design units to real pixels, and t is the tile size in pixels. For
        // example, a canvas 1440 px wide gives k = 1 and t = 36.
        val k = size.width / 1440f
        val t = TILE * k
        // The camera closes 15% of its gap to the ship each frame. With the ship 10 rows below, it
        // moves 1.5 rows. The easing speed therefore depends on the frame rate.
        camera[0] += (game.y - camera[0]) * 0.15f
        // top is the row shown at the canvas's top edge. For example, a height of 1080 with t = 36
        // shows 30 rows, so camera row 50 gives top = 35.
        val top = camera[0] - size.height / t / 2f
        fun sx(col: Float) = col * t
        fun sy(row: Float) = (row - top) * t
        clipRect {
            // The sky fills from the top of the canvas down to the surface line. The height is
            // clamped at zero so the rectangle never gets a negative size when the surface is
            // above the view.
            drawRect(Brush.verticalGradient(listOf(Color(0xFF2B4A7A), Color(0xFF8FB8E0))), Offset.Zero, Size(size.width, sy(0f).coerceAtLeast(0f)))
            // Starting one row above floor(top) and drawing three extra rows covers the partial
            // rows at both edges.
            val firstRow = floor(top).toInt() - 1
            val rows = (size.height / t).toInt() + 3
            for (row in firstRow until firstRow + rows) {
                if (row < 0) continue
                // 40 columns at 36 units each span the full 1440-unit width.
                for (col in 0 until 40) {
                    val rock = game.rockAt(col, row)
                    val tl = Offset(sx(col.toFloat()), sy(row.toFloat()))
                    // Each tile is drawn one pixel oversized so that rounding leaves no seams
                    // between neighbours.
                    val tile = Size(t + 1f, t + 1f)
                    val seen = game.isKnown(col, row)
                    when (rock) {
                        ShaftRock.OPEN -> drawRect(DeepColors.tunnel(row), tl, tile)
                        ShaftRock.HARDPAN -> drawRect(Color(0xFF6B5B45), tl, tile)
                        ShaftRock.BASALT -> drawRect(Color(0xFF3A3D44), tl, tile)
                        ShaftRock.OBSIDIAN -> drawRect(Color(0xFF1E1626), tl, tile)
                        ShaftRock.CORESTONE -> drawRect(Color(0xFF5A1410), tl, tile)
                        else -> {
                            // Ordinary rock takes the depth-blended strata colour, darkened by a
                            // per-rock factor. For example, slate keeps 66% of each colour
                            // channel. Any other rock keeps the full colour.
                            val base = DeepColors.ground(row)
                            val shade = when (rock) {
                                ShaftRock.CLAY -> 0.9f
                                ShaftRock.STONE -> 0.78f
                                ShaftRock.SLATE -> 0.66f
                                else -> 1f
                            }
                            // Only the red, green and blue channels are scaled; alpha stays as it
                            // was.
                            drawRect(base.copy(red = base.red * shade, green = base.green * shade, blue = base.blue * shade), tl, tile)
                            if (rock == ShaftRock.LOOSE && seen) {
                                drawLine(DeepColors.bg, tl + Offset(t * 0.2f, t * 0.3f), tl + Offset(t * 0.8f, t * 0.7f), 2f * k)
                            }
                            if (rock == ShaftRock.GAS && seen) drawCircle(DeepColors.gas.copy(alpha = 0.5f), t * 0.3f, tl + Offset(t / 2f, t / 2f))
                        }
                    }
                    val ore = game.oreAt(col, row)
                    if (ore != null && seen) {
                        drawCircle(DeepColors.ore[ore.ordinal], t * 0.18f, tl + Offset(t * 0.35f, t * 0.4f))
                        drawCircle(DeepColors.ore[ore.ordinal], t * 0.12f, tl + Offset(t * 0.65f, t * 0.62f))
                    }
                    // Unseen rock gets a dark veil. Ore, loose marks and gas are drawn only when
                    // seen, so hidden tiles show nothing but their base colour.
                    if (!seen && rock != ShaftRock.OPEN) drawRect(Color.Black.copy(alpha = 0.45f), tl, tile)
                }
            }
            // Grass along the surface.
            drawRect(DeepColors.grass, Offset(0f, sy(0f) - 4f * k), Size(size.width, 8f * k))
            for (r in game.rocks) {
                // The wobble offset cycles through −2..1 scaled by k. For example, a wobble of 5
                // gives (5 % 4) − 2 = −1.
                val wobble = if (r.wobble > 0) ((r.wobble % 4) - 2) * k else 0f
                drawRect(DeepColors.steelDark, Offset(sx(r.col.toFloat()) + wobble, sy(r.y)), Size(t, t))
            }
            for (b in game.bursts) {
                val color = when (b.kind) {
                    ShaftBurst.Kind.GAS -> DeepColors.gas
                    ShaftBurst.Kind.HIT -> DeepColors.bad
                    else -> DeepColors.dim
                }
                // The burst radius grows with age while its alpha fades, reaching zero at age 30.
                // At age 15, the radius is 0.7 tiles and the alpha is 0.5.
                drawCircle(color, t * (0.2f + b.age / 30f), Offset(sx(b.x), sy(b.y)), (1f - b.age / 30f).coerceIn(0f, 1f))
            }
            // The ship: a pod on treads with a cockpit, the drill on the side it faces (or below
            // while drilling down), and a flame while thrusting.
            val c = Offset(sx(game.x), sy(game.y))
            val half = 0.4f * t
            if (game.thrusting) {
                drawPath(Path().apply {
                    moveTo(c.x - half * 0.4f, c.y + half); lineTo(c.x + half * 0.4f, c.y + half)
                    // The flame tip flickers through 1.8, 2.0 and 2.2 times half as frame % 3
                    // cycles.
                    lineTo(c.x, c.y + half * (1.8f + (frame % 3) * 0.2f)); close()
                }, DeepColors.accent)
            }
            // A wrecked ship's body is drawn grey instead of in the pod colour.
            drawRoundRect(if (game.wrecked > 0) DeepColors.steelDark else DeepColors.pod, Offset(c.x - half, c.y - half), Size(2f * half, 1.6f * half), CornerRadius(half * 0.4f))
            drawRoundRect(DeepColors.tread, Offset(c.x - half, c.y + half * 0.6f), Size(2f * half, half * 0.4f), CornerRadius(half * 0.2f))
            // The cockpit window shifts toward the side the ship faces.
            drawCircle(DeepColors.glass, half * 0.35f, Offset(c.x + (if (game.facing == ShaftDir.LEFT) -0.3f else 0.3f) * half, c.y - half * 0.35f))
            val drilling = game.drill
            // An active drill's direction overrides facing. Every direction other than DOWN and
            // LEFT is drawn pointing right.
            val dir = drilling?.dir ?: game.facing
            val bit = Path()
            when (dir) {
                ShaftDir.DOWN -> { bit.moveTo(c.x - half * 0.5f, c.y + half); bit.lineTo(c.x + half * 0.5f, c.y + half); bit.lineTo(c.x, c.y + half * 1.6f) }
                ShaftDir.LEFT -> { bit.moveTo(c.x - half, c.y - half * 0.3f); bit.lineTo(c.x - half, c.y + half * 0.5f); bit.lineTo(c.x - half * 1.6f, c.y + half * 0.1f) }
                else -> { bit.moveTo(c.x + half, c.y - half * 0.3f); bit.lineTo(c.x + half, c.y + half * 0.5f); bit.lineTo(c.x + half * 1.6f, c.y + half * 0.1f) }
            }
            bit.close()
            // The bit flickers every two frames while drilling and stays plain steel otherwise.
            drawPath(bit, if (drilling != null && frame % 4 < 2) DeepColors.steelDark else DeepColors.steel)
            if (game.scanAge < 60) {
                // The scan ring grows to seven tiles over 60 ticks and fades as it grows. At
                // scanAge 30, its radius is 3.5 tiles and its alpha is 0.5.
                drawCircle(DeepColors.scan, t * 7f * game.scanAge / 60f, c, (1f - game.scanAge / 60f), style = Stroke(4f * k))
            }
            for (p in game.pops) {
                // Each popup rises one scaled pixel per tick of age and fades out completely by
                // age 60.
                drawText(
                    measurer, p.text, Offset(sx(p.x) - t, sy(p.y) - p.age * k),
                    TextStyle(color = (if (p.good) DeepColors.gold else DeepColors.bad).copy(alpha = (1f - p.age / 60f).coerceIn(0f, 1f)), fontSize = 24.sp, fontWeight = FontWeight.Bold),
                )
            }
            // While wrecked, the whole view is dimmed and the wreck reason is shown with "towing".
            if (game.wrecked > 0) {
                drawRect(Color.Black.copy(alpha = 0.4f), Offset.Zero, size)
                drawText(measurer, "${game.wreckReason}: towing", Offset(size.width / 2f - 200f * k, size.height / 2f),
                    TextStyle(color = DeepColors.bad, fontSize = 44.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
}
