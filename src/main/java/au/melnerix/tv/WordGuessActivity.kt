/*
 * Runs a five-letter word-guessing game for a TV remote, with a daily word, practice words and
 * saved progress. WordGuessScreen holds all game and navigation state and routes every key-down
 * through a phase switch: MENU, PLAYING, PAUSED or OVER. Key input reaches press(), which changes
 * the shared WordGuessGame in place, calls save() and then bumps a row counter. GuessGrid and
 * Keyboard are never skipped and read that counter, so they redraw after each change. Daily
 * results update a pipe-separated stats record once per day, and WordGuessActivity hosts the
 * screen on a fixed 1920x1080 canvas.
 */
package au.melnerix.tv

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.delay
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

private const val EPOCH_DAY = 20454L   // the first daily word

/** On-screen keyboard; '\n' is Enter and '\b' is delete. */
val KEY_ROWS = listOf(
    "QWERTYUIOP".toList(),
    "ASDFGHJKL".toList(),
    listOf('\n') + "ZXCVBNM".toList() + '\b',
)

/**
 * Must be composed with focus available, since it asks for focus once on launch and handles all
 * key input itself; onBack is called from the menu's Leave item and from Back on the menu.
 */
@Composable
fun WordGuessScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { WordGuessPrefs(ctx, "wordguess") }
    // Both word lists are read once per composition lifetime. A missing or unreadable asset
    // becomes an empty string and so an empty list; the answer list then falls back to a single
    // word, while the guess list may stay empty.
    val words = remember {
        fun asset(name: String): String =
            runCatching { ctx.assets.open(name).bufferedReader().use { it.readText() } }.getOrDefault("")
        val answers = asset("wordguess_answers.txt").lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        val guesses = asset("wordguess_guesses.txt").lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        WordGuessWords(answers.ifEmpty { listOf("peace") }, guesses)
    }
    // Sound starts in the saved on/off setting; the effect below releases the player when the
    // screen leaves composition.
    val sounds = remember { CalmSounds().apply { on = prefs.sound } }
    DisposableEffect(Unit) { onDispose { sounds.release() } }
    val p = WordGuessColors.palette
    var day by remember { mutableStateOf(today()) }
    // refresh the day when the screen comes back
    OdFocus.OnLifecycleEvent(Lifecycle.Event.ON_RESUME) { day = today() }

    var game by remember { mutableStateOf<WordGuessGame?>(null) }
    var sound by remember { mutableStateOf(prefs.sound) }
    var phase by remember { mutableStateOf(WordGuessPhase.MENU) }
    var kr by remember { mutableIntStateOf(0) }   // key row
    var kc by remember { mutableIntStateOf(0) }   // key col
    var menuFocus by remember { mutableIntStateOf(0) }
    var pauseFocus by remember { mutableIntStateOf(0) }
    var overFocus by remember { mutableIntStateOf(0) }
    var hint by remember { mutableStateOf<String?>(null) }
    // Bumping this counter restarts the two-second clearing timer below, even when the new hint
    // has the same text as the old one.
    var hintSerial by remember { mutableIntStateOf(0) }
    var row by remember { mutableIntStateOf(0) }
    val shake = remember { Animatable(0f) }
    // Starts at 0 so the shake effect's first launch does nothing; each rejected guess increments
    // it to run one shake.
    var shakeSerial by remember { mutableIntStateOf(0) }
    val okPress = remember { OkPress() }

    // Resumes the stored daily game only if it belongs to the current day; otherwise it builds a
    // fresh one. The answer index wraps with mod, so it is never negative: with 100 answers, day
    // EPOCH_DAY + 3 picks index 3 and day EPOCH_DAY - 1 picks index 99.
    fun dailyGame(): WordGuessGame {
        prefs.p.getString("daily", null)?.let { load(it) }
            ?.takeIf { it.day == day }?.let { return it }
        val order = words.dailyOrder
        return WordGuessGame(order[(day - EPOCH_DAY).mod(order.size.toLong()).toInt()], day)
    }

    // Evaluated on every recomposition, so it reloads the stored daily game each time; the daily
    // counts as done if stats were recorded today or the stored game is finished.
    val dailyDone = prefs.stats.lastDay == day || dailyGame().over

    // Only the newest hint survives: a new serial cancels the pending delay before it can clear a
    // later hint.
    LaunchedEffect(hintSerial) { hint?.let { delay(2000); hint = null } }
    LaunchedEffect(shakeSerial) {
        if (shakeSerial > 0) {
            // Nine 38 ms steps swing the grid between +10 and -10 dp, about 342 ms in all, and
            // then end at rest.
            for (step in intArrayOf(1, -1, 1, -1, 1, -1, 1, -1, 0)) {
                shake.animateTo(step * 10f, tween(38))
            }
            shake.snapTo(0f)
        }
    }

    // A daily game is written under "daily" even when it is over, so a finished daily reloads as
    // over and keeps the menu showing Done. A finished practice game clears its save instead of
    // storing it.
    fun save() {
        val g = game ?: return
        if (g.day != null) prefs.p.edit().putString("daily", g.save()).apply()
        else prefs.saved = if (g.over) null else g.save()
    }

    // Sets the key cursor to the top-left key and clears any hint; a game that is already over,
    // such as a finished daily, opens straight onto the result screen.
    fun play(g: WordGuessGame) {
        game = g; kr = 0; kc = 0; hint = null; hintSerial++
        phase = if (g.over) WordGuessPhase.OVER else WordGuessPhase.PLAYING; overFocus = 0
    }

    fun press(ch: Char) {
        val g = game ?: return
        val day = g.day
        when (ch) {
            '\b' -> {
                // Delete removes one letter only while the game is running; on an empty row or a
                // finished game it does nothing, silently.
                val result = if (!g.over && g.typing.isNotEmpty()) {
                    g.typing = g.typing.dropLast(1); WordGuessGame.Result.TYPED
                } else WordGuessGame.Result.NOTHING
                if (result == WordGuessGame.Result.TYPED) sounds.move()
            }
            '\n' -> {
                // Checks run in order: a finished game ignores Enter, then length, then the word
                // list. The answer itself is accepted even when the valid list lacks it, so an
                // empty guess list still lets the answer be played.
                val result = when {
                    g.over -> WordGuessGame.Result.NOTHING
                    g.typing.length < 5 -> WordGuessGame.Result.TOO_SHORT
                    g.typing.uppercase() !in words.valid && g.typing != g.answer -> WordGuessGame.Result.NOT_A_WORD
                    else -> {
                        g.guesses.add(g.typing); g.typing = ""
                        // The game's own won and over flags decide the outcome, read only after
                        // the guess has been recorded.
                        if (g.won) WordGuessGame.Result.WON
                        else if (g.over) WordGuessGame.Result.LOST
                        else WordGuessGame.Result.GUESSED
                    }
                }
                when (result) {
                    WordGuessGame.Result.TOO_SHORT -> { hint = "Five letters, please"; hintSerial++; sounds.nope(); shakeSerial++ }
                    WordGuessGame.Result.NOT_A_WORD -> { hint = "Not in the word list"; hintSerial++; sounds.nope(); shakeSerial++ }
                    WordGuessGame.Result.GUESSED -> sounds.pick()
                    WordGuessGame.Result.WON, WordGuessGame.Result.LOST -> {
                        // Only daily games touch the stats; practice wins just increment the
                        // separate "practice_wins" count.
                        if (day != null) {
                            val s = prefs.stats
                            // Replaying an already recorded day skips the update. Example: won on
                            // day 10 after a result on day 9 with streak 4 gives streak 5; a gap
                            // gives streak 1; a loss resets to 0.
                            if (day != s.lastDay) {     // once per day, not per replay
                                s.played += 1
                                if (g.won) {
                                    s.won += 1
                                    // Zero-based slot in the guess spread: a win on the third
                                    // guess adds 1 to spread[2]; coerceIn keeps the index within
                                    // the six slots.
                                    val guessed = g.guesses.size - 1
                                    s.streak = if (s.lastDay == day - 1) s.streak + 1 else 1
                                    s.bestStreak = maxOf(s.bestStreak, s.streak)
                                    s.spread[guessed.coerceIn(0, 5)] += 1
                                } else s.streak = 0
                                s.lastDay = day
                            }
                            // Stored as played|won|streak|best|comma-separated spread|lastDay, for
                            // example "3|2|1|2|0,1,1,0,0,0|12"; it is rewritten even when the day
                            // guard above skipped the update.
                            prefs.p.edit().putString("stats", listOf(
                                s.played, s.won, s.streak, s.bestStreak, s.spread.joinToString(","), s.lastDay
                            ).joinToString("|")).apply()
                        } else if (g.won) prefs.p.edit().putInt("practice_wins", prefs.p.getInt("practice_wins", 0) + 1).apply()
                        if (g.won) sounds.win() else sounds.nope()
                        overFocus = 0; phase = WordGuessPhase.OVER
                    }
                    else -> {}
                }
            }
            else -> {
                val result = if (!g.over && g.typing.length < 5 && ch.uppercaseChar() in 'A'..'Z') {
                    g.typing += ch.uppercaseChar(); WordGuessGame.Result.TYPED
                } else WordGuessGame.Result.NOTHING
                if (result == WordGuessGame.Result.TYPED) sounds.move() else sounds.nope()
            }
        }
        // Every key press is saved and redraws the board, including rejected ones, so the saved
        // game always matches the screen.
        save()
        row += 1
    }

    // System Back is handled here rather than in onKeyEvent, which ignores Key.Back. Back from the
    // result screen also saves before it returns to the menu.
    BackHandler {
        when (phase) {
            WordGuessPhase.MENU -> onBack()
            WordGuessPhase.PLAYING -> { phase = WordGuessPhase.PAUSED; pauseFocus = 0 }
            WordGuessPhase.PAUSED -> phase = WordGuessPhase.PLAYING
            else -> { save(); game = null; phase = WordGuessPhase.MENU; menuFocus = 0 }
        }
    }

    val requester = remember { FocusRequester() }
    // The Box below must hold focus for D-pad and keyboard events to reach onKeyEvent.
    LaunchedEffect(Unit) { requester.requestFocus() }

    // The "carry" item appears only when an unfinished game can be loaded from "saved", which
    // shifts the indices of later items; menuFocus always indexes into this list.
    val saved = prefs.p.getString("saved", null)?.let { load(it) }?.takeIf { !it.over }
    val items = listOfNotNull("daily", "practice", if (saved != null) "carry" else null, "sound", "leave")

    Box(
        modifier = Modifier.fillMaxSize().background(WordGuessColors.bg)
            .focusRequester(requester).focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown || e.key == Key.Back) return@onKeyEvent false
                // Consumes every key-down other than Back, whatever the phase, so unhandled keys
                // don't reach other handlers.
                when (phase) {
                    WordGuessPhase.MENU -> when (e.key) {
                        // Wraps around: with five items, Up from index 0 gives (0 - 1 + 5) % 5 =
                        // 4.
                        Key.DirectionUp -> menuFocus = (menuFocus - 1 + items.size) % items.size
                        Key.DirectionDown -> menuFocus = (menuFocus + 1) % items.size
                        Key.DirectionCenter, Key.Enter -> when (items[menuFocus]) {
                            "daily" -> play(dailyGame())
                            "practice" -> play(WordGuessGame(words.dailyOrder.random(), null))
                            "carry" -> saved?.let { play(it) }
                            "sound" -> { sound = !sound; prefs.sound = sound; sounds.on = sound }
                            "leave" -> onBack()
                        }
                        else -> {}
                    }
                    WordGuessPhase.PLAYING -> when (e.key) {
                        Key.DirectionUp, Key.DirectionDown -> {
                            val r = kr + if (e.key == Key.DirectionUp) -1 else 1
                            if (r in KEY_ROWS.indices) {
                                // land on the key nearest to the current one's centre
                                val x = keyCenter(kr, kc)
                                // Distances use keyCenter units. Down from A (centre 1.0) to the
                                // bottom row gives Enter (0.7, distance 0.3) over Z (2.0); on a
                                // tie, minBy keeps the lower column.
                                kc = KEY_ROWS[r].indices.minBy { abs(keyCenter(r, it) - x) }
                                kr = r
                                sounds.move()
                            }
                        }
                        Key.DirectionLeft -> if (kc > 0) { kc -= 1; sounds.move() }
                        Key.DirectionRight -> if (kc < KEY_ROWS[kr].lastIndex) { kc += 1; sounds.move() }
                        Key.DirectionCenter, Key.Enter -> {
                            val ch = KEY_ROWS[kr][kc]
                            // Holding OK sends repeated key-downs. Events with repeatCount 0 or 1
                            // press the focused key, and each later repeat deletes one letter.
                            if (e.nativeKeyEvent.repeatCount >= 2) press('\b') else press(ch)
                        }
                        Key.Delete, Key.Backspace -> press('\b')
                        Key.MediaPlayPause -> { phase = WordGuessPhase.PAUSED; pauseFocus = 0 }
                        else -> {
                            val uc = e.nativeKeyEvent.unicodeChar
                            // Letters typed on a hardware keyboard are forwarded as they come;
                            // press uppercases them and ignores them once five are typed.
                            if (uc in 'a'.code..'z'.code || uc in 'A'.code..'Z'.code) press(uc.toChar())
                        }
                    }
                    WordGuessPhase.PAUSED -> when (e.key) {
                        Key.DirectionUp -> pauseFocus = 0
                        Key.DirectionDown -> pauseFocus = 1
                        // Option 0 resumes the game; option 1 saves it and goes to the menu, where
                        // it can be carried on or reopened as the daily.
                        Key.DirectionCenter, Key.Enter, Key.MediaPlayPause ->
                            if (pauseFocus == 0) phase = WordGuessPhase.PLAYING
                            else { save(); game = null; phase = WordGuessPhase.MENU; menuFocus = 0 }
                        else -> {}
                    }
                    WordGuessPhase.OVER -> when (e.key) {
                        Key.DirectionUp -> overFocus = 0
                        Key.DirectionDown -> overFocus = 1
                        Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                            // Either choice starts a practice word, even after a daily game; Menu
                            // drops the game without saving, since press already saved it.
                            if (overFocus == 0) play(WordGuessGame(words.dailyOrder.random(), null))
                            else { game = null; phase = WordGuessPhase.MENU; menuFocus = 0 }
                        }
                        else -> {}
                    }
                }
                true
            },
        contentAlignment = Alignment.TopStart,
    ) {
        row // read so in-place edits of the game redraw the screen
        val g = game
        // The menu is also shown whenever no game is loaded, whatever the phase says.
        if (phase == WordGuessPhase.MENU || g == null) {
            WordGuessMenu(items, menuFocus, sound, prefs, day, dailyDone, words, saved)
            return@Box
        }
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 110.dp, vertical = 70.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only the grid is offset by the shake; the title and keyboard stay still.
            Box(modifier = Modifier.offset(x = shake.value.dp)) { GuessGrid(g, row) }
            Spacer(Modifier.width(90.dp))
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text("WORD GUESS", color = p.accent, fontSize = 48.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
                Text(
                    g.day?.let { "Word of the day  ·  No. ${it - EPOCH_DAY + 1}" } ?: "Practice",
                    color = p.dim, fontSize = 30.sp,
                )
                Spacer(Modifier.height(40.dp))
                // Passing -1 as the row means no key matches, so no key is highlighted while
                // paused or over.
                Keyboard(g, if (phase == WordGuessPhase.PLAYING) kr else -1, kc, row)
                Spacer(Modifier.height(30.dp))
                Text(
                    hint ?: "OK types a letter  ·  Hold OK to delete  ·  Back to pause",
                    color = if (hint != null) p.text else p.dim,
                    fontSize = if (hint != null) 32.sp else 24.sp,
                    fontWeight = if (hint != null) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        // Drawn last inside the Box, so the pause panel and result overlay sit on top of the
        // board.
        when (phase) {
            WordGuessPhase.PAUSED -> CalmMenuPanel(
                "Paused", listOf("Carry on" to null, "Menu" to null), pauseFocus, p,
                "Your guesses are saved",
            )
            WordGuessPhase.OVER -> WordGuessOver(g, overFocus, prefs, day)
            else -> {}
        }
    }
}

/** Centre of a key, in key widths, on a board ten keys wide. */
private fun keyCenter(row: Int, col: Int): Float {
    // Enter and delete are 1.6 keys wide; the rest are 1. The bottom row totals 7 + 3.2 = 10.2, so
    // it starts at -0.1 and Enter's centre is at 0.7.
    val widths = KEY_ROWS[row].map { if (it != '\b' && it != '\n') 1f else 1.6f }
    // Each row is centred on ten units. Row one has nine keys, starts at 0.5 and puts A's centre
    // at 1.0.
    val start = (10f - widths.sum()) / 2f
    return start + widths.take(col).sum() + widths[col] / 2f
}

/** Days since the epoch in the device's time zone. */
fun today(): Long =
    (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())).floorDiv(86_400_000L)

/**
 * Shows the logo, the menu items, the streak line and the colour key. It reads stats directly on
 * each composition, so values written by press appear when the screen recomposes.
 */
@Composable
fun WordGuessMenu(
    items: List<String>, menuFocus: Int, sound: Boolean, prefs: WordGuessPrefs,
    day: Long, dailyDone: Boolean, words: WordGuessWords, game: WordGuessGame?,
) {
    val p = WordGuessColors.palette
    val stats = prefs.stats
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Five tiles, one colour for each letter of the word below.
            listOf(
                WordGuessColors.correct, WordGuessColors.absent, WordGuessColors.present,
                WordGuessColors.absent, WordGuessColors.correct,
            ).forEachIndexed { i, color ->
                Box(
                    Modifier.size(78.dp).clip(RoundedCornerShape(12.dp)).background(color),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("GUESS"[i].toString(), color = p.text, fontSize = 44.sp, fontWeight = FontWeight.Black)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("WORD GUESS", color = p.text, fontSize = 96.sp, fontWeight = FontWeight.Black, letterSpacing = 12.sp)
        Text("Six tries to find the five-letter word.", color = p.dim, fontSize = 28.sp)
        Spacer(Modifier.height(34.dp))
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            for ((i, id) in items.withIndex()) {
                when (id) {
                    "daily" -> CalmButton(
                        "Word of the day", menuFocus == i, p,
                        if (dailyDone) "Done ✓" else "No. ${day - EPOCH_DAY + 1}",
                    )
                    "practice" -> CalmButton("New practice word", menuFocus == i, p)
                    "carry" -> CalmButton(
                        "Carry on practice (${game?.guesses?.size} of 6)", menuFocus == i, p,
                    )
                    "sound" -> CalmButton("Sound", menuFocus == i, p, if (sound) "On" else "Off")
                    "leave" -> CalmButton("Leave", menuFocus == i, p)
                }
            }
        }
        Spacer(Modifier.height(26.dp))
        // A streak is shown only if the last recorded day is today or yesterday; if the last
        // result is two or more days old, it shows 0 because the streak is broken.
        val tonight = if (stats.lastDay >= day - 1) stats.streak else 0
        Text(
            "Daily streak ${tonight}  ·  best ${stats.bestStreak}  ·  played ${stats.played}  ·  practice words won ${prefs.p.getInt("practice_wins", 0)}",
            color = p.dim, fontSize = 24.sp,
        )
        Text(
            "Green: right place   ·   Gold: in the word   ·   Grey: not in it",
            color = p.dim, fontSize = 22.sp, modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Shows a large value above a small uppercase label, centred in a column.
 */
@Composable
fun OverStat(label: String, value: String) {
    val p = WordGuessColors.palette
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = p.text, fontSize = 46.sp, fontWeight = FontWeight.Bold)
        Text(label.uppercase(), color = p.dim, fontSize = 18.sp, letterSpacing = 2.sp)
    }
}

/**
 * Result overlay: the outcome, the two choices indexed by overFocus, and a bar chart of the daily
 * guess spread with the current win's bar highlighted.
 */
@Composable
fun WordGuessOver(game: WordGuessGame, overFocus: Int, prefs: WordGuessPrefs, day: Long) {
    val p = WordGuessColors.palette
    val stats = prefs.stats
    CalmOverlay {
        val dailyResult = game.day != null
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (game.won) "Brilliant" else game.answer.uppercase(),
                color = p.text, fontSize = 46.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Text(
                if (game.won) "Solved it in ${game.guesses.size} guesses" else "The word was",
                color = p.dim, fontSize = 28.sp,
            )
            Spacer(Modifier.height(30.dp))
            val nextLabel = if (dailyResult) "Keep going with practice words" else "Another practice word"
            CalmButton(nextLabel, overFocus == 0, p)
            CalmButton("Menu", overFocus == 1, p)
            Spacer(Modifier.height(20.dp))
            // If all six counts are zero, the divisor becomes 1, so the bar widths below never
            // divide by zero.
            val maxSpread = (stats.spread.max().takeIf { it > 0 } ?: 1).toFloat()
            stats.spread.forEachIndexed { i, count ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("${i + 1}", color = p.dim, fontSize = 24.sp, modifier = Modifier.width(22.dp))
                    Box(Modifier.weight(1f).height(26.dp).clip(RoundedCornerShape(6.dp)).background(WordGuessColors.absent)) {
                        // Bar width is the count's share of the largest count: 3 against a maximum
                        // of 6 fills half the track.
                        Box(
                            Modifier.fillMaxWidth(count / maxSpread).height(26.dp).background(
                                if (game.won && game.guesses.size - 1 == i) WordGuessColors.correct else WordGuessColors.absent
                            ),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            if (count > 0) Text("$count", color = p.text, fontSize = 20.sp, modifier = Modifier.padding(end = 7.dp))
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // The same broken-streak rule as on the menu.
            val streak = if (stats.lastDay >= day - 1) stats.streak else 0
            Text("Daily streak $streak  ·  played ${stats.played}", color = p.dim, fontSize = 24.sp)
        }
    }
}

// Never skipped: the game changes in place, and the row count only tells it to redraw.
@Composable
@NonSkippableComposable
fun Keyboard(game: WordGuessGame, kr: Int, kc: Int, rows: Int) {
    val p = WordGuessColors.palette
    // Rebuilt on each composition from all submitted guesses; for each letter it keeps the
    // greatest mark by WordGuessMark's ordering, starting from KEY.
    val known = HashMap<Char, WordGuessMark>()
    for (g in game.guesses) g.asIterable().zip(score(g, game.answer)).forEach { (letter, mark) ->
        known[letter] = maxOf(known[letter] ?: WordGuessMark.KEY, mark)
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        for ((r, ks) in KEY_ROWS.withIndex()) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                ks.forEachIndexed { c, ch ->
                    val focused = r == kr && c == kc
                    val wide = ch == '\n' || ch == '\b'
                    // Letters that have not been guessed, plus Enter and delete, keep the KEY
                    // colour.
                    val color = WordGuessColors.of(known[ch] ?: WordGuessMark.KEY)
                    Box(
                        modifier = Modifier.size(if (wide) 136.dp else 82.dp, 100.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (focused) p.accent else color)
                            .border(if (focused) 4.dp else 0.dp, p.text, RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            when (ch) { '\n' -> "Enter"; '\b' -> "⌫"; else -> ch.toString() },
                            color = if (focused) p.onAccent else p.text,
                            fontSize = if (ch == '\n') 26.sp else 38.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

// Never skipped: the game changes in place, and the row count only tells it to redraw.
@Composable
@NonSkippableComposable
fun GuessGrid(game: WordGuessGame, row: Int) {
    val p = WordGuessColors.palette
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(6) { r ->
            val guess = game.guesses.getOrNull(r)
            val marks = guess?.let { score(it, game.answer) }
            // The row being typed is the first one with no guess yet. Once the game is over, no
            // row shows the letters in progress.
            val currentRow = r == game.guesses.size && !game.over
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                repeat(5) { i ->
                    val letter = guess?.getOrNull(i) ?: (if (currentRow) game.typing.getOrNull(i) else null)
                    val color = marks?.let { WordGuessColors.of(it[i]) } ?: WordGuessColors.empty
                    Box(
                        modifier = Modifier.size(116.dp).clip(RoundedCornerShape(16.dp)).background(color)
                            .border(if (marks == null) 3.dp else 0.dp,
                                if (letter != null) p.dim else WordGuessColors.emptyEdge, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (letter != null) Text(
                            letter.toString(), color = p.text, fontSize = 62.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/** Hosts Word Guess on a 1920x1080 canvas; leaving the screen finishes the activity. */
class WordGuessActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen awake while you're playing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The screen's onBack is finish, so leaving from the menu closes the activity.
        setContent { ScreenFit(1920f, 1080f, WordGuessColors.bg) { WordGuessScreen(::finish) } }
    }
}

/** The screen's save for a caller holding the board in a state: daily under "daily", practice under "saved". */
fun wordGuessSave(prefs: WordGuessPrefs, game: androidx.compose.runtime.MutableState<*>) {
    // Does nothing unless the state holds a WordGuessGame; otherwise it uses the same daily or
    // practice branching as the screen's own save.
    val g = game.value as? WordGuessGame ?: return
    if (g.day != null) prefs.p.edit().putString("daily", g.save()).apply()
    else prefs.saved = if (g.over) null else g.save()
}
