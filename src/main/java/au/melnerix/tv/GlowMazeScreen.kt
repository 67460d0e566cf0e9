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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** A tone when the sound is on; a failed tone is dropped so sound never stops the game. */
fun glowMazeBeep(sound: MutableState<*>, tones: ToneGenerator, tone: Int, ms: Int) {
    if (sound.value == true) runCatching { tones.startTone(tone, ms) }
}

/** A new game with the chosen start, counted in from 3 (the screen's newGame, which the key
 *  listener calls). Leaving an unfinished game for a new one still banks its score. */
fun glowMazeNewGame(
    prefs: GlowPrefs,
    game: MutableState<GlowMazeGame>,
    start: MutableState<GlowStart>,
    frame: MutableIntState,
    newBest: MutableState<Boolean>,
    countdown: MutableIntState,
    phase: MutableState<GlowPhase>,
) {
    glowMazeKeepBest(prefs, game)
    game.value = GlowMazeGame(start.value)
    frame.intValue = 0
    newBest.value = false
    countdown.intValue = 3
    phase.value = GlowPhase.COUNTDOWN
}

/** A hedge cell: inside the maze and neither path, hollow nor gate (the board's hedge test). */
fun hedgeWall(maze: GlowMaze, x: Int, y: Int): Boolean =
    x in 0 until maze.width && y in 0 until maze.height && maze.ch(x, y) == '#'

/** The x positions to draw something at [fx] in a maze [width] cells wide: a second copy shows
 *  on the other side while it passes through a tunnel mouth. */
fun wrapCopies(width: Int, fx: Float): List<Float> = when {
    fx < 0f -> listOf(fx, fx + width)
    fx > width - 1f -> listOf(fx, fx - width)
    else -> listOf(fx)
}

/** A seed at [c]: a soft glow and a bright core, [scale] is the tile over 60, [pulse] 0.6..1. */
fun drawSeed(scope: DrawScope, c: Offset, scale: Float, pulse: Float) {
    scope.drawCircle(GlowColors.seed.copy(alpha = 0.25f), 11f * scale * pulse, c)
    scope.drawCircle(GlowColors.seed, 5f * scale * pulse, c)
}

/** A moonflower of radius [r] at [c]: a halo, five petals and a gold heart, pulsing with [pulse]. */
fun drawMoonflower(scope: DrawScope, c: Offset, r: Float, pulse: Float) {
    val rr = r * pulse
    scope.drawCircle(
        brush = Brush.radialGradient(listOf(GlowColors.moon.copy(alpha = 0.45f), Color.Transparent), center = c, radius = rr * 1.8f),
        radius = rr * 1.8f, center = c,
    )
    for (i in 0 until 5) {
        val a = (i * 72f - 90f) * 0.017453292f
        scope.drawCircle(GlowColors.moon, rr * 0.38f, c + Offset(cos(a), sin(a)) * (rr * 0.5f))
    }
    scope.drawCircle(GlowColors.gold, rr * 0.3f, c)
}

/**
 * A hunter of radius [r] at [center]: a round-headed wisp in its kind's colour with a wavy hem
 * moving with [phase]; dazzled ones are pale (white while [blink]), homing ones are only eyes.
 * The eyes look along [dir].
 */
fun drawHunter(
    scope: DrawScope,
    kind: HunterKind,
    mode: HunterMode,
    center: Offset,
    r: Float,
    phase: Float,
    blink: Boolean,
    dir: GlowDir?,
) {
    if (mode != HunterMode.HOMING) {
        val body = when {
            mode == HunterMode.DAZZLED -> if (blink) Color.White else GlowColors.dazzled
            else -> GlowColors.of(kind)
        }
        scope.drawCircle(body.copy(alpha = 0.25f), r * 1.35f, center)
        val path = Path()
        path.moveTo(center.x - r, center.y)
        path.arcTo(androidx.compose.ui.geometry.Rect(center.x - r, center.y - r, center.x + r, center.y + r), 180f, 180f, false)
        path.lineTo(center.x + r, center.y + r * 0.8f)
        // The hem: four scallops that ripple with the phase.
        for (i in 4 downTo 1) {
            val x = center.x - r + (i - 0.5f) * r / 2f
            val wave = sin(phase * 6f + i) * r * 0.12f
            path.quadraticTo(x, center.y + r * 0.55f + wave, center.x - r + (i - 1) * r / 2f, center.y + r * 0.8f)
        }
        path.close()
        scope.drawPath(path, body)
    }
    val look = Offset((dir?.dx ?: 0) * r * 0.12f, (dir?.dy ?: 0) * r * 0.12f)
    for (side in listOf(-1f, 1f)) {
        val eye = center + Offset(side * r * 0.36f, -r * 0.15f)
        scope.drawCircle(Color.White, r * 0.24f, eye)
        scope.drawCircle(if (mode == HunterMode.DAZZLED) GlowColors.hollow else Color(0xFF1A2A6C), r * 0.12f, eye + look)
    }
}

/** The firefly (the player) of radius [r] at [center], heading [deg] degrees (0 = right): a glow
 *  that fades with [fade], wings that beat with [time], and a lit tail. */
fun drawFirefly(deg: Float, r: Float, time: Float, fade: Float, center: Offset, scope: DrawScope) {
    scope.drawCircle(
        brush = Brush.radialGradient(listOf(GlowColors.accent.copy(alpha = 0.5f * fade), Color.Transparent), center = center, radius = r * 2.2f),
        radius = r * 2.2f, center = center,
    )
    scope.rotate(deg, center) {
        val beat = 0.6f + 0.4f * sin(time * 40f)
        for (side in listOf(-1f, 1f)) {
            drawOval(
                GlowColors.moon.copy(alpha = 0.55f * fade),
                topLeft = Offset(center.x - r * 0.5f, center.y + side * r * 0.2f - (if (side < 0) r * 0.9f * beat else 0f)),
                size = Size(r * 0.8f, r * 0.9f * beat),
            )
        }
        drawOval(GlowColors.dim.copy(alpha = fade), topLeft = Offset(center.x - r * 0.2f, center.y - r * 0.35f), size = Size(r * 1.1f, r * 0.7f))
        drawCircle(GlowColors.accent.copy(alpha = fade), r * 0.45f, Offset(center.x - r * 0.45f, center.y))
        drawCircle(GlowColors.text.copy(alpha = fade), r * 0.08f, Offset(center.x + r * 0.7f, center.y - r * 0.12f))
    }
}

/**
 * Glow Maze: the menu (start, sound), a count-in, play (the D-pad steers, OK dashes), pause and
 * game over; BurrowScreenFrameLoop's glow variant steps it, GlowMazeKeyListener takes the keys,
 * DashboardLambda10 (classId 6) is Back, and the best score is kept under "best" in the
 * "glowmaze" preferences.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun GlowMazeScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { GlowPrefs(context) }
    val start = remember {
        mutableStateOf(runCatching { GlowStart.valueOf(prefs.p.getString("start", null)!!) }.getOrDefault(GlowStart.NORMAL))
    }
    val sound = remember { mutableStateOf(prefs.p.getBoolean("sound", true)) }
    val phase = remember { mutableStateOf(GlowPhase.MENU) }
    val game = remember { mutableStateOf(GlowMazeGame(start.value)) }
    val frame = remember { mutableIntStateOf(0) }
    val countdown = remember { mutableIntStateOf(3) }
    val menuIdx = remember { mutableIntStateOf(0) }
    val pauseIdx = remember { mutableIntStateOf(0) }
    val overIdx = remember { mutableIntStateOf(0) }
    val newBest = remember { mutableStateOf(false) }
    val tones = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 35) }
    DisposableEffect(Unit, SnakeDisposeLambda(tones, 3))

    // Each effect acts only in its own phase and restarts when the phase changes.
    LaunchedEffect(phase.value) { glowCountdownBeeps(phase, countdown, sound, tones) }
    LaunchedEffect(phase.value) {
        BurrowScreenFrameLoop(
            prefs, phase as MutableState<Enum<*>>, game as MutableState<Any>, sound as MutableState<Any?>,
            tones, frame, newBest, overIdx, 1,
        ).invoke(this)
    }

    val onKey = GlowMazeKeyListener(prefs, onExit, phase, game, pauseIdx, menuIdx, start, frame, newBest, countdown, sound, overIdx)
    val onBack = DashboardLambda10(onExit, phase, pauseIdx, prefs, game, menuIdx, 6)
    OdFocus.GameKeyBox(GlowColors.bg, onKey, onBack) {
        if (phase.value == GlowPhase.MENU) {
            GlowMenu(menuIdx.intValue, start.value, sound.value, prefs.p.getInt("best", 0))
        } else {
            Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                GlowBoard(game.value, frame.intValue, Modifier.fillMaxHeight())
                GlowHud(game.value, frame.intValue)
            }
            GlowBanner(game.value)
            when (phase.value) {
                GlowPhase.COUNTDOWN -> CalmOverlay {
                    Text("${countdown.intValue}", color = GlowColors.accent, fontSize = 160.sp, fontWeight = FontWeight.Black)
                }
                GlowPhase.PAUSED -> CalmOverlay { GlowOverlayContent(game, pauseIdx, 0).invoke() }
                GlowPhase.OVER -> CalmOverlay {
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Game over", color = GlowColors.text, fontSize = 64.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Score ${game.value.score}  \u00b7  level ${game.value.level}" + if (newBest.value) "  \u00b7  new best!" else "",
                            color = if (newBest.value) GlowColors.gold else GlowColors.dim, fontSize = 34.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        GlowButton("Play again", overIdx.intValue == 0)
                        GlowButton("Menu", overIdx.intValue == 1)
                    }
                }
                else -> {}
            }
        }
    }
}

/** A Glow Maze button: the label, and the row's value at its end. */
@Composable
fun GlowButton(label: String, focused: Boolean, value: String? = null) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .width(560.dp)
            .height(80.dp)
            .background(if (focused) GlowColors.accent else GlowColors.button, RoundedCornerShape(18.dp))
            .padding(horizontal = 34.dp),
    ) {
        Text(label, color = if (focused) GlowColors.bg else GlowColors.text, fontSize = 32.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (value != null) {
            Text("\u2039  $value  \u203a", color = if (focused) GlowColors.bg else GlowColors.dim, fontSize = 28.sp)
        }
    }
}

/** The menu: Play, Start, Sound and Leave (GlowMazeKeyListener's rows), row [focus] marked, and
 *  the best score. */
@Composable
fun GlowMenu(focus: Int, start: GlowStart, sound: Boolean, best: Int) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("GLOW MAZE", color = GlowColors.accent, fontSize = 92.sp, fontWeight = FontWeight.Black, letterSpacing = 12.sp)
        Text("Light up the hedge maze: eat the seeds, and the moonflowers dazzle the hunters.", color = GlowColors.dim, fontSize = 28.sp)
        Spacer(Modifier.height(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            GlowButton("Play", focus == 0)
            GlowButton("Start", focus == 1, start.label)
            GlowButton("Sound", focus == 2, if (sound) "On" else "Off")
            GlowButton("Leave", focus == 3)
        }
        Spacer(Modifier.height(22.dp))
        Text("Best $best", color = GlowColors.gold, fontSize = 28.sp)
        Text("D-pad steer (press early to turn)  \u00b7  OK dash  \u00b7  Back pauses",
            color = GlowColors.dim, fontSize = 24.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** A label over its value in the side panel. */
@Composable
fun GlowStat(label: String, value: String) {
    Column {
        Text(label, color = GlowColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        Text(value, color = GlowColors.text, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}

/** The side panel: score, level, the maze, lives and the dash bar (QuickWifiLambda0 id 1; lit
 *  while a dash is ready). */
@Composable
fun GlowHud(game: GlowMazeGame, frame: Int) {
    Column(Modifier.fillMaxHeight().padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        GlowStat("SCORE", game.score.toString())
        GlowStat("LEVEL", game.level.toString())
        GlowStat("MAZE", game.maze.name)
        GlowStat("LIVES", "\u25cf ".repeat(game.lives.coerceAtLeast(0)).trim().ifEmpty { "-" })
        Text("DASH", color = GlowColors.dim, fontSize = 20.sp, letterSpacing = 2.sp)
        // Reading frame redraws the bar on every step of the loop.
        val ready = frame >= 0 && game.dashLeft <= 0 && game.dashCooldown <= 0
        Canvas(Modifier.size(260.dp, 24.dp)) { QuickWifiLambda0(game, ready, 1).invoke(this) }
    }
}

/** A banner over the maze: the level and maze as it starts, "Ready" after a lost life, "Caught!"
 *  while the player fades and "Maze clear!" while the level ends. */
@Composable
fun GlowBanner(game: GlowMazeGame) {
    val text = when {
        game.clearing > 0 -> "Maze clear!"
        game.dying > 0 -> "Caught!"
        game.resting > 0 -> if (game.levelIntro) "Level ${game.level}  \u00b7  ${game.maze.name}" else "Ready"
        else -> return
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Text(text, color = GlowColors.text, fontSize = 52.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(top = 60.dp).background(Color(0x99000000), RoundedCornerShape(20.dp)).padding(horizontal = 36.dp, vertical = 12.dp))
    }
}

/** The maze, sized to its cells (GlowMazeLambda draws it); each hedge cell keeps three leaves
 *  placed once per maze, and the firefly's heading eases from frame to frame. */
@Composable
fun GlowBoard(game: GlowMazeGame, frame: Int, modifier: Modifier) {
    val maze = game.maze
    val leaves = remember(maze) {
        val r = Random(maze.name.hashCode())
        List(maze.width * maze.height) { i ->
            if (hedgeWall(maze, i % maze.width, i / maze.width)) List(3) { Triple(r.nextFloat(), r.nextFloat(), r.nextFloat()) } else emptyList()
        }
    }
    val heading = remember { FloatArray(1) { 180f } }
    val measurer = rememberTextMeasurer()
    Canvas(modifier.aspectRatio(maze.width / maze.height.toFloat())) {
        // Reading frame makes every step of the loop draw anew.
        if (frame < 0) return@Canvas
        GlowMazeLambda(maze, game, leaves, heading, measurer).invoke(this)
    }
}
