package au.melnerix.tv

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The screen's phases, in the order the Back action (DashboardLambda10, classId 2) reads them. */
enum class BlocksPhase { MENU, COUNTDOWN, PLAYING, PAUSED, OVER }

/** The level a game starts at (the fall speeds up one level per ten lines from there). */
enum class BlocksStart(val label: String, val level: Int) {
    ONE("Level 1", 1),
    FIVE("Level 5", 5),
    TEN("Level 10", 10),
}

/** A tone when the sound is on; a failed tone is dropped so sound never stops the game. */
fun blocksScreenBeep(sound: MutableState<Boolean>, tones: ToneGenerator, tone: Int, ms: Int) = beep(sound, tones, tone, ms)

/** Answers the frame's lock event: a tick for a lock, a tone and the rows' flash for a clear, a
 *  longer tone for four lines, the level glow for a level up. */
fun blocksScreenReact(
    game: MutableState<BlocksGame>,
    sound: MutableState<Boolean>,
    tones: ToneGenerator,
    levelGlow: MutableFloatState,
    flashRows: MutableState<List<Int>>,
    flash: MutableFloatState,
) {
    val g = game.value
    if (g.lastCleared.isNotEmpty()) {
        flashRows.value = g.lastCleared
        flash.floatValue = 1f
    }
    when (g.lastEvent) {
        BlocksGame.Event.LOCKED -> blocksScreenBeep(sound, tones, ToneGenerator.TONE_PROP_BEEP, 30)
        BlocksGame.Event.CLEARED -> blocksScreenBeep(sound, tones, ToneGenerator.TONE_PROP_ACK, 90)
        BlocksGame.Event.FOUR -> blocksScreenBeep(sound, tones, ToneGenerator.TONE_PROP_BEEP2, 300)
        BlocksGame.Event.LEVEL_UP -> {
            levelGlow.floatValue = 1f
            blocksScreenBeep(sound, tones, ToneGenerator.TONE_PROP_BEEP2, 400)
        }
        else -> {}
    }
}

/** Banks the game's score under "best" when it beats the kept one (the Back action's keepBest). */
fun blocksScreenKeepBest(prefs: BlocksPrefs, game: MutableState<*>) {
    val g = game.value as BlocksGame
    if (g.score > prefs.p.getInt("best", 0)) prefs.p.edit().putInt("best", g.score).apply()
}

/** A new game from the chosen start level, counted in from 3. */
private fun blocksNewGame(
    prefs: BlocksPrefs, game: MutableState<BlocksGame>, start: BlocksStart, newBest: MutableState<Boolean>,
    flash: MutableFloatState, countdown: MutableIntState, phase: MutableState<BlocksPhase>,
) {
    // Leaving an unfinished game for a new one still banks its score.
    blocksScreenKeepBest(prefs, game)
    game.value = BlocksGame(start.level)
    newBest.value = false
    flash.floatValue = 0f
    countdown.intValue = 3
    phase.value = BlocksPhase.COUNTDOWN
}

/** The menu rows, in order: Play, Start, Ghost, Sound, Leave. */
private const val BLOCKS_MENU_ROWS = 5

/**
 * Blocks: the menu (start level, ghost piece, sound), a count-in, play (Left/Right move, Up turns,
 * Down drops a row, OK drops the piece), pause and game over, with the best score kept under
 * "best" in the "blocks" preferences.
 */
@Composable
fun BlocksScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { BlocksPrefs(context) }
    val start = remember {
        mutableStateOf(runCatching { BlocksStart.valueOf(prefs.p.getString("start", null)!!) }.getOrDefault(BlocksStart.ONE))
    }
    val ghost = remember { mutableStateOf(prefs.p.getBoolean("ghost", true)) }
    val sound = remember { mutableStateOf(prefs.p.getBoolean("sound", true)) }
    val phase = remember { mutableStateOf(BlocksPhase.MENU) }
    val game = remember { mutableStateOf(BlocksGame(start.value.level)) }
    val frame = remember { mutableIntStateOf(0) }
    val countdown = remember { mutableIntStateOf(3) }
    val menuIdx = remember { mutableIntStateOf(0) }
    val pauseIdx = remember { mutableIntStateOf(0) }
    val overIdx = remember { mutableIntStateOf(0) }
    val newBest = remember { mutableStateOf(false) }
    val levelGlow = remember { mutableFloatStateOf(0f) }
    val flashRows = remember { mutableStateOf<List<Int>>(emptyList()) }
    val flash = remember { mutableFloatStateOf(0f) }
    val tones = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 35) }
    DisposableEffect(Unit, SnakeDisposeLambda(tones, 1))

    // Each effect acts only in its own phase and restarts when the phase changes.
    LaunchedEffect(phase.value) { blocksCountdownBeeps(phase, countdown, sound, tones) }
    LaunchedEffect(phase.value) {
        blocksScreenLoop(prefs, phase, game, sound, tones, levelGlow, flashRows, flash, frame, newBest, overIdx)
    }

    val newGame = { blocksNewGame(prefs, game, start.value, newBest, flash, countdown, phase) }
    val toMenu = {
        blocksScreenKeepBest(prefs, game)
        menuIdx.intValue = 0
        phase.value = BlocksPhase.MENU
    }
    val onKey: (KeyEvent) -> Boolean = onKey@{ e ->
        if (e.type != KeyEventType.KeyDown) return@onKey isOk(e) || dpad(e) != null
        val d = dpad(e)
        val ok = isOk(e)
        // A held key repeats moves in play; menus act on the first press only.
        val first = e.nativeKeyEvent.repeatCount == 0
        val g = game.value
        when (phase.value) {
            BlocksPhase.MENU -> when {
                d != null && d.second != 0 -> menuIdx.intValue = (menuIdx.intValue + d.second).mod(BLOCKS_MENU_ROWS)
                (ok && first) || (d != null && d.first != 0) -> {
                    val dir = d?.first ?: 1
                    when (menuIdx.intValue) {
                        0 -> if (ok) newGame()
                        1 -> {
                            start.value = BlocksStart.entries[(start.value.ordinal + dir).mod(BlocksStart.entries.size)]
                            prefs.p.edit().putString("start", start.value.name).apply()
                        }
                        2 -> {
                            ghost.value = !ghost.value
                            prefs.p.edit().putBoolean("ghost", ghost.value).apply()
                        }
                        3 -> {
                            sound.value = !sound.value
                            prefs.p.edit().putBoolean("sound", sound.value).apply()
                        }
                        else -> if (ok) onExit()
                    }
                }
                else -> return@onKey false
            }
            BlocksPhase.COUNTDOWN -> if (d == null && !ok) return@onKey false
            BlocksPhase.PLAYING -> when {
                d != null && d.first != 0 -> g.move(d.first)
                d != null && d.second < 0 -> if (first) g.rotate(1)
                d != null -> g.stepDown()
                ok -> if (first) g.hardDrop()
                else -> return@onKey false
            }
            BlocksPhase.PAUSED -> when {
                d != null && d.second != 0 -> pauseIdx.intValue = (pauseIdx.intValue + d.second).mod(3)
                ok && first -> when (pauseIdx.intValue) {
                    // Resuming counts in again.
                    0 -> {
                        countdown.intValue = 3
                        phase.value = BlocksPhase.COUNTDOWN
                    }
                    1 -> newGame()
                    else -> toMenu()
                }
                else -> return@onKey d != null
            }
            BlocksPhase.OVER -> when {
                d != null -> overIdx.intValue = if (d.first < 0 || d.second < 0) 0 else 1
                ok && first -> if (overIdx.intValue == 0) newGame() else toMenu()
                else -> return@onKey false
            }
        }
        frame.intValue++
        true
    }
    // Back (DashboardLambda10, classId 2): the menu leaves, a count-in or play pauses, the pause and
    // the end bank the score and go to the menu.
    val onBack: () -> Unit = {
        when (phase.value.ordinal) {
            0 -> onExit()
            1, 2 -> {
                pauseIdx.intValue = 0
                phase.value = BlocksPhase.PAUSED
            }
            3, 4 -> toMenu()
        }
    }
    OdFocus.GameKeyBox(BlocksColors.bg, onKey, onBack) {
        if (phase.value == BlocksPhase.MENU) {
            BlocksMenu(menuIdx.intValue, start.value, ghost.value, sound.value, prefs.p.getInt("best", 0))
        } else {
            // Reading frame redraws the well each time the loop or a key moves the game.
            frame.intValue
            Row(
                Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(56.dp, Alignment.CenterHorizontally),
            ) {
                BlocksStats(game.value, prefs.p.getInt("best", 0), levelGlow.floatValue)
                BlocksWell(game.value, frame.intValue, ghost.value, flashRows.value, flash.floatValue)
                BlocksNext(game.value)
            }
            when (phase.value) {
                BlocksPhase.COUNTDOWN -> CalmOverlay {
                    Text("${countdown.intValue}", color = BlocksColors.accent, fontSize = 160.sp, fontWeight = FontWeight.Black)
                }
                BlocksPhase.PAUSED -> CalmOverlay {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Paused", color = BlocksColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        BlocksButton("Resume", pauseIdx.intValue == 0)
                        BlocksButton("New game", pauseIdx.intValue == 1)
                        BlocksButton("Menu", pauseIdx.intValue == 2)
                    }
                }
                BlocksPhase.OVER -> CalmOverlay {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Game over", color = BlocksColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Score ${game.value.score}" + if (newBest.value) "  \u00b7  new best!" else "",
                            color = if (newBest.value) BlocksColors.gold else BlocksColors.dim, fontSize = 34.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        BlocksButton("Play again", overIdx.intValue == 0)
                        BlocksButton("Menu", overIdx.intValue == 1)
                    }
                }
                else -> {}
            }
        }
    }
}

/** A Blocks button: the label, and the row's value at its end. */
@Composable
fun BlocksButton(label: String, focused: Boolean, value: String? = null) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .width(560.dp)
            .height(80.dp)
            .background(if (focused) BlocksColors.accent else BlocksColors.panel, RoundedCornerShape(18.dp))
            .padding(horizontal = 34.dp),
    ) {
        Text(label, color = if (focused) BlocksColors.bg else BlocksColors.text, fontSize = 32.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (value != null) {
            Text("\u2039  $value  \u203a", color = if (focused) BlocksColors.bg else BlocksColors.dim, fontSize = 28.sp)
        }
    }
}

/** The menu: Play, Start, Ghost, Sound and Leave, row [focus] marked, and the best score. */
@Composable
fun BlocksMenu(focus: Int, start: BlocksStart, ghost: Boolean, sound: Boolean, best: Int) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("BLOCKS", color = BlocksColors.text, fontSize = 92.sp, fontWeight = FontWeight.Black, letterSpacing = 12.sp)
        Text("Fill whole rows to clear them.", color = BlocksColors.dim, fontSize = 28.sp)
        Spacer(Modifier.height(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BlocksButton("Play", focus == 0)
            BlocksButton("Start", focus == 1, start.label)
            BlocksButton("Ghost piece", focus == 2, if (ghost) "On" else "Off")
            BlocksButton("Sound", focus == 3, if (sound) "On" else "Off")
            BlocksButton("Leave", focus == 4)
        }
        Spacer(Modifier.height(22.dp))
        Text("Best $best", color = BlocksColors.gold, fontSize = 28.sp)
        Text("\u25c0 \u25b6 move  \u00b7  \u25b2 turn  \u00b7  \u25bc drop a row  \u00b7  OK drop  \u00b7  Back pauses",
            color = BlocksColors.dim, fontSize = 24.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** The side panel: score, level (glowing for [glow] after a level up), lines and best. */
@Composable
fun BlocksStats(game: BlocksGame, best: Int, glow: Float) {
    Column(Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text("BLOCKS", color = BlocksColors.accent, fontSize = 44.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
        BlocksStat("Score", game.score.toString(), false, 0f)
        BlocksStat("Level", game.level.toString(), glow > 0f, glow)
        BlocksStat("Lines", game.lines.toString(), false, 0f)
        BlocksStat("Best", maxOf(best, game.score).toString(), false, 0f)
    }
}

/** A label over a value; an [active] value is tinted gold by [fraction]. */
@Composable
fun BlocksStat(label: String, detail: String, active: Boolean, fraction: Float) {
    Column {
        Text(label.uppercase(), color = BlocksColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Text(detail, color = if (active) lerp(BlocksColors.text, BlocksColors.gold, fraction) else BlocksColors.text,
            fontSize = 44.sp, fontWeight = FontWeight.Bold)
    }
}

/** The well: 10 by 20 cells drawn by BlocksCanvas, with the ghost piece and the cleared rows' flash. */
@Composable
fun BlocksWell(game: BlocksGame, index: Int, showGhost: Boolean, rows: List<Int>, flash: Float) {
    Canvas(
        Modifier.size(440.dp, 880.dp)
            .background(BlocksColors.well, RoundedCornerShape(8.dp))
            .border(3.dp, BlocksColors.edge, RoundedCornerShape(8.dp)),
        onDraw = BlocksCanvas(index, game, showGhost, flash, rows),
    )
}

/** The next piece from the bag. */
@Composable
fun BlocksNext(game: BlocksGame) {
    Column(Modifier.width(320.dp)) {
        Text("NEXT", color = BlocksColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Spacer(Modifier.height(10.dp))
        val next = game.bag.first()
        Box(Modifier.size(200.dp).background(BlocksColors.panel, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(160.dp)) {
                val cell = size.width / 4
                val cells = next.rotations[0]
                // Centred on the cells the piece fills, not on its rotation grid.
                val left = (4 - (cells.maxOf { it.x } - cells.minOf { it.x } + 1)) / 2f - cells.minOf { it.x }
                val top = (4 - (cells.maxOf { it.y } - cells.minOf { it.y } + 1)) / 2f - cells.minOf { it.y }
                for (c in cells) {
                    drawRoundRect(
                        BlocksColors.of(next), Offset((c.x + left) * cell + 3f, (c.y + top) * cell + 3f),
                        Size(cell - 6f, cell - 6f), CornerRadius(cell * 0.16f),
                    )
                }
            }
        }
    }
}
