package au.melnerix.tv

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The rule sets: CLASSIC ends the run at a wall; WRAP carries the snake round to the other side. */
enum class SnakeMode(val label: String) {
    CLASSIC("Classic"),
    WRAP("Wrap-around"),
}

/** The start speed: the first tick length, which shortens as apples are eaten. */
enum class SnakeStart(val label: String, val tickMs: Long) {
    RELAXED("Relaxed", 190L),
    NORMAL("Normal", 150L),
    QUICK("Quick", 115L),
}

/** A heading and its step on the board. */
enum class SnakeDir(val dx: Int, val dy: Int) {
    UP(0, -1),
    DOWN(0, 1),
    LEFT(-1, 0),
    RIGHT(1, 0),
}

/** The screen's phases, in the order the Back action (SnakeActionLambda) reads them. */
enum class SnakePhase { MENU, COUNTDOWN, PLAYING, PAUSED, OVER }

/** A new run in the chosen mode and speed, counted in from 3. */
fun snakeNewGame(
    prefs: SnakePrefs,
    game: MutableState<SnakeGame>,
    mode: State<SnakeMode>,
    start: State<SnakeStart>,
    frame: MutableIntState,
    newBest: MutableState<Boolean>,
    countdown: MutableIntState,
    phase: MutableState<SnakePhase>,
) {
    // Leaving an unfinished run for a new one still banks its score.
    snakeKeepBest(prefs, game, mode)
    game.value = SnakeGame(mode.value, start.value)
    frame.intValue++
    newBest.value = false
    countdown.intValue = 3
    phase.value = SnakePhase.COUNTDOWN
}

/** Banks the run's score as the mode's best when it beats it. */
fun snakeKeepBest(prefs: SnakePrefs, game: State<SnakeGame>, mode: State<SnakeMode>) {
    if (game.value.score > prefs.best(game.value.mode)) prefs.saveBest(game.value.mode, game.value.score)
}

/** [snakeKeepBest] for the Back action, which holds the game and mode states untyped. */
@Suppress("UNCHECKED_CAST")
fun snakeScreenKeepBest(prefs: SnakePrefs, game: MutableState<Any?>, mode: MutableState<Any?>) =
    snakeKeepBest(prefs, game as State<SnakeGame>, mode as State<SnakeMode>)

/** Frees a game screen's tone generator when the screen leaves; [screen] names the screen
 *  (0 Snake, 1 Blocks, 2 Burrow, 3 Glow, 4 Invaders, 5 Paper, 6 River). */
class SnakeScreenOnDispose(private val tones: ToneGenerator, val screen: Int) : DisposableEffectResult {
    override fun dispose() {
        runCatching { tones.release() }
    }
}

/** Snake: the menu, a count-in, play, pause and game over, with a best score per mode. */
@Composable
fun SnakeScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { SnakePrefs(context) }
    // An unknown or missing saved choice falls back to the first entry.
    val mode = remember {
        mutableStateOf(runCatching { SnakeMode.valueOf(prefs.p.getString("mode", null)!!) }.getOrDefault(SnakeMode.CLASSIC))
    }
    val start = remember {
        mutableStateOf(runCatching { SnakeStart.valueOf(prefs.p.getString("start", null)!!) }.getOrDefault(SnakeStart.NORMAL))
    }
    val sound = remember { mutableStateOf(prefs.p.getBoolean("sound", true)) }
    val phase = remember { mutableStateOf(SnakePhase.MENU) }
    val game = remember { mutableStateOf(SnakeGame(mode.value, start.value)) }
    val frame = remember { mutableIntStateOf(0) }
    val flash = remember { mutableIntStateOf(0) }
    val countdown = remember { mutableIntStateOf(3) }
    val menuIdx = remember { mutableIntStateOf(0) }
    val pauseIdx = remember { mutableIntStateOf(0) }
    val overIdx = remember { mutableIntStateOf(0) }
    val newBest = remember { mutableStateOf(false) }
    val tones = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 35) }
    DisposableEffect(Unit, SnakeDisposeLambda(tones, 0))

    // Each effect acts only in its own phase and restarts when the phase changes.
    LaunchedEffect(phase.value) { snakeCountdownBeeps(phase, countdown, sound, tones) }
    LaunchedEffect(phase.value) { snakeRunLoop(prefs, phase, game, overIdx, frame, sound, tones, flash, mode, newBest) }

    val onKey = remember {
        SnakeKeyHandler(prefs, onClose, phase, game, pauseIdx, menuIdx, mode, start, frame, newBest, countdown, sound, overIdx)
    }
    @Suppress("UNCHECKED_CAST")
    val onBack = remember {
        SnakeActionLambda(onClose, phase as MutableState<Any?>, pauseIdx, prefs, game as MutableState<Any?>,
            mode as MutableState<Any?>, menuIdx)
    }
    OdFocus.GameKeyBox(SnakeColors.bg, onKey, onBack) {
        if (phase.value == SnakePhase.MENU) {
            SnakeMenu(menuIdx.intValue, mode.value, start.value, sound.value, prefs)
        } else {
            // Reading frame redraws the board and HUD each time the loop steps the game.
            frame.intValue
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                SnakeHud(game.value, prefs.best(mode.value), mode.value)
                SnakeBoard(game.value, 1680, 952, Modifier.padding(top = 4.dp), flash.intValue, frame.intValue)
            }
            when (phase.value) {
                SnakePhase.COUNTDOWN -> SnakeOverlay {
                    Text("${countdown.intValue}", color = SnakeColors.accent, fontSize = 160.sp, fontWeight = FontWeight.Black)
                }
                SnakePhase.PAUSED -> SnakeOverlay {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Paused", color = SnakeColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        MenuButton("Resume", pauseIdx.intValue == 0)
                        MenuButton("New game", pauseIdx.intValue == 1)
                        MenuButton("Menu", pauseIdx.intValue == 2)
                    }
                }
                SnakePhase.OVER -> SnakeOverlay { GameOverContent(prefs, game, newBest, mode, overIdx) }
                else -> {}
            }
        }
    }
}

/** Dims the board and centres [content] over it. */
@Composable
private fun SnakeOverlay(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0xB3000000)), contentAlignment = Alignment.Center) { content() }
}

/** A Snake menu button: the label, and the row's value at its end. */
@Composable
fun MenuButton(label: String, focused: Boolean, description: String = "") {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .width(620.dp)
            .height(84.dp)
            .background(if (focused) SnakeColors.accent else SnakeColors.board, RoundedCornerShape(18.dp))
            .padding(horizontal = 36.dp),
    ) {
        Text(label, color = if (focused) SnakeColors.bg else SnakeColors.text, fontSize = 34.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (description.isNotEmpty()) {
            Text("\u2039  $description  \u203a", color = if (focused) SnakeColors.bg else SnakeColors.dim,
                fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** The Snake menu: Play, Mode, Start speed, Sound and Leave, row [value] focused. */
@Composable
fun SnakeMenu(value: Int, mode: SnakeMode, start: SnakeStart, sound: Boolean, prefs: SnakePrefs) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("SNAKE", color = SnakeColors.accent, fontSize = 120.sp, fontWeight = FontWeight.Black, letterSpacing = 16.sp)
        Text("Eat the apples, grow longer, don't bite yourself.", color = SnakeColors.dim, fontSize = 30.sp)
        Spacer(Modifier.height(36.dp))
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            MenuButton("Play", value == 0)
            MenuButton("Mode", value == 1, mode.label)
            MenuButton("Start speed", value == 2, start.label)
            MenuButton("Sound", value == 3, if (sound) "On" else "Off")
            MenuButton("Leave", value == 4)
        }
        Spacer(Modifier.height(30.dp))
        Text(
            SnakeMode.entries.joinToString("   \u00b7   ") { "Best ${it.label} ${prefs.best(it)}" },
            color = SnakeColors.dim, fontSize = 26.sp,
        )
        Text("D-pad steers  \u00b7  OK pauses  \u00b7  Golden apples are worth more", color = SnakeColors.dim,
            fontSize = 24.sp, modifier = Modifier.padding(top = 6.dp))
    }
}

/** The line above the board: the game, the mode, score, apples, level and the mode's best. */
@Composable
fun SnakeHud(game: SnakeGame, best: Int, mode: SnakeMode) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 120.dp, vertical = 24.dp),
    ) {
        Text("SNAKE", color = SnakeColors.accent, fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
        Text("   ${mode.label}", color = SnakeColors.dim, fontSize = 28.sp, modifier = Modifier.weight(1f))
        SnakeStat("Score", game.score.toString())
        SnakeStat("Apples", game.apples.toString())
        SnakeStat("Level", (game.apples / 5 + 1).toString())
        // The running score shows as best once it passes the saved one.
        SnakeStat("Best", maxOf(best, game.score).toString())
    }
}

@Composable
private fun SnakeStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(start = 56.dp)) {
        Text(label.uppercase(), color = SnakeColors.dim, fontSize = 18.sp, letterSpacing = 2.sp)
        Text(value, color = SnakeColors.text, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The board, [width] by [height] dp: the checkerboard, the apple, a pulsing golden apple and the
 * snake (drawn by IptvBrowserLambda's Snake body). The frame glows gold for a moment after a
 * golden apple ([flash] counts them). [frame] is the game's step count: the board is drawn
 * anew at each step, and only a golden apple on the board runs an animation between steps.
 */
@Composable
fun SnakeBoard(game: SnakeGame, width: Int, height: Int, modifier: Modifier = Modifier, flash: Int = 0, frame: Int = 0) {
    val pulse = if (game.golden != null) rememberInfiniteTransition(label = "golden").animateFloat(
        0.8f, 1.15f, infiniteRepeatable(tween(450), RepeatMode.Reverse), label = "golden",
    ) else remember { mutableFloatStateOf(1f) }
    val glow = remember { mutableStateOf(0) }
    LaunchedEffect(flash) {
        if (flash == 0) return@LaunchedEffect
        glow.value = flash
        kotlinx.coroutines.delay(400)
        glow.value = 0
    }
    Canvas(
        modifier
            .size(width.dp, height.dp)
            .background(SnakeColors.board)
            .border(3.dp, if (glow.value != 0) SnakeColors.gold else SnakeColors.grid),
    ) { frame; IptvBrowserLambda(0, 0, game, pulse).invoke(this) }
}
