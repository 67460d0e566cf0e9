package au.melnerix.tv

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The Invaders game: menu, count-in, play, pause and game-over screens. */
@Composable
fun InvadersScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { InvadersPrefs(context) }
    var start by remember {
        // A missing value throws at !! and an unknown name throws in valueOf(); both fall back to
        // NORMAL.
        mutableStateOf(runCatching { InvadersStart.valueOf(prefs.p.getString("start", null)!!) }.getOrDefault(InvadersStart.NORMAL))
    }
    var sound by remember { mutableStateOf(prefs.p.getBoolean("sound", true)) }
    var phase by remember { mutableStateOf(InvadersPhase.MENU) }
    var game by remember { mutableStateOf(InvadersGame(start)) }
    var tick by remember { mutableIntStateOf(0) }
    var countdown by remember { mutableIntStateOf(3) }
    var menuSel by remember { mutableIntStateOf(0) }
    var pauseSel by remember { mutableIntStateOf(0) }
    var overSel by remember { mutableIntStateOf(0) }
    var newBest by remember { mutableStateOf(false) }
    // Held arrow keys, read by the game loop every frame.
    var holdLeft by remember { mutableStateOf(false) }
    var holdRight by remember { mutableStateOf(false) }
    val audio = remember {
        // The constructor can throw on some devices; null leaves the game silent, and beep()
        // checks for it.
        runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 35) }.getOrNull()
    }
    fun beep(tone: Int, ms: Int) {
        // A failed tone is dropped so sound never stops the game.
        if (sound && audio != null) runCatching { audio.startTone(tone, ms) }
    }
    /** Bank a high score the moment it is beaten. */
    fun keepBest() {
        if (game.score > prefs.p.getInt("best", 0)) prefs.p.edit().putInt("best", game.score).apply()
    }
    DisposableEffect(Unit) {
        // Frees the tone generator when the screen leaves composition.
        onDispose { audio?.release() }
    }
    // Counts the run in before play starts.
    LaunchedEffect(phase) {
        // The effect restarts on every phase change, so only COUNTDOWN runs it.
        if (phase != InvadersPhase.COUNTDOWN) return@LaunchedEffect
        while (countdown > 0) {
            beep(ToneGenerator.TONE_PROP_BEEP, 120)
            delay(800)
            // From 3 this gives three short beeps about 2.4 s apart in total, then the longer
            // start beep.
            countdown--
        }
        beep(ToneGenerator.TONE_PROP_BEEP2, 250)
        phase = InvadersPhase.PLAYING
    }
    // Runs the invasion while playing; a new game object restarts the loop.
    LaunchedEffect(phase, game) {
        while (phase == InvadersPhase.PLAYING) {
            // About 15 game steps a second.
            delay(66)
            if (holdLeft) game.moveLeft()
            if (holdRight) game.moveRight()
            val events = game.step()
            tick++
            var over = false
            events.forEach { e ->
                when (e) {
                    InvadersEvent.PlayerHit -> {
                        beep(ToneGenerator.TONE_PROP_NACK, 260)
                        // Lives are checked only after a hit, so the game ends on the hit that
                        // takes the last life.
                        if (game.lives <= 0) over = true
                    }
                    InvadersEvent.EnemyDown -> beep(ToneGenerator.TONE_PROP_BEEP, 32)
                    InvadersEvent.UfoDown -> { beep(ToneGenerator.TONE_PROP_BEEP2, 160); keepBest() }
                    InvadersEvent.Cleared -> { beep(ToneGenerator.TONE_PROP_BEEP2, 300); keepBest() }
                    InvadersEvent.AliensWon -> over = true
                    else -> Unit
                }
            }
            if (over) {
                // This must be worked out before keepBest() writes the score, or it would always
                // compare the score with itself.
                newBest = game.score > prefs.p.getInt("best", 0)
                keepBest()
                overSel = 0
                // Leaving PLAYING ends this loop and restarts the effect with the new phase.
                phase = InvadersPhase.GAME_OVER
            }
        }
    }

    BackHandler {
        // Arrow releases are only tracked while playing, so a hold left set here would keep the
        // ship moving after resuming.
        holdLeft = false
        holdRight = false
        when (phase) {
            InvadersPhase.MENU -> onExit()
            InvadersPhase.PLAYING -> { pauseSel = 0; phase = InvadersPhase.PAUSED }
            else -> { keepBest(); menuSel = 0; phase = InvadersPhase.MENU }
        }
    }
    val rootFocus = remember { FocusRequester() }
    // The root box must hold focus to receive remote key events.
    LaunchedEffect(Unit) { rootFocus.requestFocus() }
    Box(
        modifier = Modifier.fillMaxSize().background(InvadersColors.bg).focusRequester(rootFocus).focusable().onKeyEvent { ev ->
            val key = ev.key
            val down = ev.type == KeyEventType.KeyDown
            // Arrows are consumed on both press and release while playing, so the hold flags track
            // the key state.
            if (phase == InvadersPhase.PLAYING && key == Key.DirectionLeft) {
                holdLeft = down
                return@onKeyEvent true
            }
            if (phase == InvadersPhase.PLAYING && key == Key.DirectionRight) {
                holdRight = down
                return@onKeyEvent true
            }
            // Other key releases are passed on unhandled.
            if (!down) return@onKeyEvent false
            val ok = key == Key.DirectionCenter || key == Key.Enter || key == Key.Spacebar
            val upKey = key == Key.DirectionUp
            val downKey = key == Key.DirectionDown
            when (phase) {
                InvadersPhase.MENU -> when {
                    // Adding 3 modulo 4 steps up with wrap-around, so 0 goes to 3.
                    upKey -> menuSel = (menuSel + 3) % 4
                    downKey -> menuSel = (menuSel + 1) % 4
                    ok -> when (menuSel) {
                        // The countdown is reset because the last count-in left it at 0.
                        0 -> { game = InvadersGame(start); tick = 0; newBest = false; countdown = 3; phase = InvadersPhase.COUNTDOWN }
                        1 -> {
                            // Steps to the next start option, wrapping from the last back to the
                            // first, and saves the choice.
                            start = InvadersStart.entries[(start.ordinal + 1) % InvadersStart.entries.size]
                            prefs.p.edit().putString("start", start.name).apply()
                        }
                        2 -> { sound = !sound; prefs.p.edit().putBoolean("sound", sound).apply() }
                        else -> onExit()
                    }
                    else -> return@onKeyEvent false
                }
                InvadersPhase.PLAYING -> if (ok) {
                    game.shoot()
                    beep(ToneGenerator.TONE_PROP_ACK, 40)
                } else {
                    return@onKeyEvent false
                }
                InvadersPhase.PAUSED -> when {
                    // The pause menu has two entries, so up and down both toggle between 0 and 1.
                    upKey || downKey -> pauseSel = 1 - pauseSel
                    ok -> if (pauseSel == 0) {
                        phase = InvadersPhase.PLAYING
                    } else {
                        // Banks the score before the run is abandoned.
                        keepBest(); menuSel = 0; phase = InvadersPhase.MENU
                    }
                    else -> return@onKeyEvent false
                }
                InvadersPhase.GAME_OVER -> when {
                    upKey || downKey -> overSel = 1 - overSel
                    ok -> if (overSel == 0) {
                        game = InvadersGame(start); tick = 0; newBest = false; countdown = 3; phase = InvadersPhase.COUNTDOWN
                    } else {
                        menuSel = 0; phase = InvadersPhase.MENU
                    }
                    else -> return@onKeyEvent false
                }
                else -> Unit
            }
            // Any key that reaches here has been handled.
            true
        },
        contentAlignment = Alignment.TopStart,
    ) {
        if (phase == InvadersPhase.MENU) {
            InvadersMenu(menuSel, start, sound, prefs.p.getInt("best", 0))
        } else {
            // Reading tick subscribes this content to the frame counter, so the field and HUD
            // redraw each time the loop steps the game.
            tick
            // Shows the running score as best once it passes the saved value, even before it is
            // banked.
            InvadersHud(game, prefs.p.getInt("best", 0).coerceAtLeast(game.score))
            InvadersField(game, tick, Modifier.align(Alignment.Center).padding(top = 110.dp))
            when (phase) {
                InvadersPhase.COUNTDOWN -> InvadersOverlay {
                    Text("$countdown", color = InvadersColors.accent, fontSize = 120.sp, fontWeight = FontWeight.Black)
                }
                InvadersPhase.PLAYING -> {
                    // The wave banner shows only while the next wave rests, never before wave 1.
                    if (game.resting > 0 && game.wave > 1) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("WAVE ${game.wave}", color = InvadersColors.accent, fontSize = 96.sp,
                                fontWeight = FontWeight.Black, letterSpacing = 12.sp)
                        }
                    }
                }
                InvadersPhase.PAUSED -> InvadersOverlay {
                    Text("Paused", color = InvadersColors.text, fontSize = 48.sp, fontWeight = FontWeight.Bold)
                    listOf("Resume", "Quit to menu").forEachIndexed { index, label ->
                        Text(label, color = if (index == pauseSel) InvadersColors.accent else InvadersColors.dim, fontSize = 28.sp)
                    }
                }
                InvadersPhase.GAME_OVER -> InvadersOverlay {
                    Text("Game over", color = InvadersColors.text, fontSize = 48.sp, fontWeight = FontWeight.Bold)
                    Text("SCORE ${game.score}   BEST ${prefs.p.getInt("best", 0)}", color = InvadersColors.text, fontSize = 28.sp)
                    if (newBest) Text("New best!", color = InvadersColors.accent, fontSize = 28.sp)
                    listOf("Play again", "Menu").forEachIndexed { index, label ->
                        Text(label, color = if (index == overSel) InvadersColors.accent else InvadersColors.dim, fontSize = 28.sp)
                    }
                }
                else -> {}
            }
        }
    }
}

@Composable
fun InvadersStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(start = 56.dp)) {
        Text(label.uppercase(), color = InvadersColors.dim, fontSize = 18.sp, letterSpacing = 2.sp)
        Text(value, color = InvadersColors.text, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun IptvCanvas(content: @Composable () -> Unit) =
    ScreenFit(960f, 540f, IptvColors.player, content)
