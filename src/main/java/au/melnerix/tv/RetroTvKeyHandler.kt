/*
 * Turns remote-control key-downs into actions on a retro TV screen, acting as a function from
 * KeyEvent to a consumed-or-not Boolean. Every piece of state it reads or changes is a holder
 * passed in from outside, so what it writes shows up in whatever observes those holders. It checks
 * keys in a fixed order: committing a typed number, collecting digits, channel and media keys that
 * work in every mode, then keys that depend on the mode. The mode is the details dialogue if it is
 * open, otherwise full-screen watching, otherwise the guide. Channel changes all go through tune
 * with the same long argument list, differing only in the target index.
 */
package au.melnerix.tv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import au.melnerix.tv.OdFocus.isRepeat
import au.melnerix.tv.OdFocus.menuStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// The TV key handler of RetroTvScreen. It reads nothing off the composition;
// every value it needs arrives through this constructor.
internal class RetroTvKeyHandler(
    private val selProg: RetroProg?,
    private val selCh: RetroChannel?,
    private val digits: MutableState<String>,
    private val channels: MutableState<List<RetroChannel>>,
    private val player: ExoPlayer,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val lastTuneAt: MutableLongState,
    private val tuned: MutableIntState,
    private val lastTuned: MutableIntState,
    private val tuneGen: MutableIntState,
    private val failures: MutableIntState,
    private val playing: MutableState<RetroNow?>,
    private val snow: MutableState<Boolean>,
    private val tuningCard: MutableState<Boolean>,
    private val noSignal: MutableState<String?>,
    private val paused: MutableState<Boolean>,
    private val behindMs: MutableLongState,
    private val numberUntil: MutableLongState,
    private val tunedAt: MutableLongState,
    private val selRow: MutableIntState,
    private val now: MutableLongState,
    private val anchor: MutableLongState,
    private val viewStart: MutableLongState,
    private val loadedTo: MutableLongState,
    private val topRow: MutableIntState,
    private val watching: MutableState<Boolean>,
    private val barsUntil: MutableLongState,
    private val playJob: MutableState<Job?>,
    private val ready: HashMap<String, RetroTvScreenReady>,
    private val playingItem: Array<MediaItem?>,
    private val preloaded: HashSet<MediaItem>,
    private val preloader: DefaultPreloadManager,
    private val notFoundUntil: MutableLongState,
    private val digitsGen: MutableIntState,
    private val details: MutableState<Boolean>,
    private val barFocus: MutableIntState,
) : (KeyEvent) -> Boolean {
    // Returns true when the key was used and false when it should be passed on. The digit and
    // global branches return early, so they work even while the details dialogue is open.
    override operator fun invoke(e: KeyEvent): Boolean {
        // Key-ups are never consumed. Auto-repeat still arrives as ACTION_DOWN, so holding a key
        // keeps acting.
        if (e.nativeKeyEvent.action != android.view.KeyEvent.ACTION_DOWN) return false
        // OK commits the typed channel number straight away.
        if (digits.value.isNotEmpty() && (e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter)) {
            // The typed text is matched against the channels' own numbers, not their list
            // positions. For example, with numbers 2, 7 and 10, typing "7" or "07" parses to 7 and
            // gives index 1.
            val numbers = channels.value.map { it.number }
            // A number that isn't in the list makes indexOf give -1, which takeIf turns into null.
            // A string that doesn't parse also ends up null.
            val ch = digits.value.toIntOrNull()?.let { n -> numbers.indexOf(n).takeIf { it >= 0 } }
            // On a miss, nothing is tuned and notFoundUntil is set 1.5 seconds ahead instead.
            if (ch != null) {
                tune(
                    player, prefs, scope, channels, lastTuneAt, tuned, lastTuned,
                    tuneGen, failures, playing, snow, tuningCard, noSignal,
                    paused, behindMs, numberUntil, tunedAt,
                    selRow, now, anchor, viewStart, loadedTo, topRow,
                    watching, barsUntil, playJob,
                    ready, playingItem, preloaded, preloader, ch
                )
            } else notFoundUntil.longValue = System.currentTimeMillis() + 1500
            // The typed number is cleared on both paths, so a failed lookup never carries into the
            // next entry; digitsGen moves on so the dial's wait restarts on the empty dial and ends.
            digits.value = ""; digitsGen.intValue++
            return true
        }
        // Number keys collect up to the last three digits of a channel number.
        when (e.key) {
            // Each digit key, from the main row or the number pad, maps to its character. Any
            // other key gives null and skips the let block.
            Key.Zero, Key.NumPad0 -> '0'; Key.One, Key.NumPad1 -> '1'; Key.Two, Key.NumPad2 -> '2'
            Key.Three, Key.NumPad3 -> '3'; Key.Four, Key.NumPad4 -> '4'; Key.Five, Key.NumPad5 -> '5'
            Key.Six, Key.NumPad6 -> '6'; Key.Seven, Key.NumPad7 -> '7'; Key.Eight, Key.NumPad8 -> '8'
            Key.Nine, Key.NumPad9 -> '9'
            else -> null
        }?.let {
            // Only the last three typed characters are kept, so typing 1, 2, 3, 4 leaves "234".
            // Bumping digitsGen on every digit restarts the dial's wait.
            digits.value = (digits.value + it).takeLast(3); digitsGen.intValue++; return true
        }
        // These keys act the same in every mode, including while the details dialogue is open,
        // because this check comes before the mode branches.
        when (e.key) {
            Key.ChannelUp -> {
                val n = channels.value.size
                // mod keeps the index inside 0 until n and wraps around. For example, with 5
                // channels and tuned at 4, the next index is 0. With no channels, index 0 is
                // passed.
                val next = if (n > 0) (tuned.intValue + 1).mod(n) else 0
                tune(
                    player, prefs, scope, channels, lastTuneAt, tuned, lastTuned,
                    tuneGen, failures, playing, snow, tuningCard, noSignal,
                    paused, behindMs, numberUntil, tunedAt,
                    selRow, now, anchor, viewStart, loadedTo, topRow,
                    watching, barsUntil, playJob,
                    ready, playingItem, preloaded, preloader, next
                ); return true
            }

            Key.ChannelDown -> {
                val n = channels.value.size
                // The previous index wraps the other way: with tuned at 0 and 5 channels, (0 -
                // 1).mod(5) gives 4, which plain % would not.
                val prev = if (n > 0) (tuned.intValue - 1).mod(n) else 0
                tune(
                    player, prefs, scope, channels, lastTuneAt, tuned, lastTuned,
                    tuneGen, failures, playing, snow, tuningCard, noSignal,
                    paused, behindMs, numberUntil, tunedAt,
                    selRow, now, anchor, viewStart, loadedTo, topRow,
                    watching, barsUntil, playJob,
                    ready, playingItem, preloaded, preloader, prev
                ); return true
            }

            Key.LastChannel -> {
                // A negative lastTuned means there is no earlier channel. The key is still
                // consumed but nothing is tuned.
                if (lastTuned.intValue >= 0)
                    tune(
                        player, prefs, scope, channels, lastTuneAt, tuned, lastTuned,
                        tuneGen, failures, playing, snow, tuningCard, noSignal,
                        paused, behindMs, numberUntil, tunedAt,
                        selRow, now, anchor, viewStart, loadedTo, topRow,
                        watching, barsUntil, playJob,
                        ready, playingItem, preloaded, preloader, lastTuned.intValue
                    )
                return true
            }

            Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                // Play/Pause always toggles. Play toggles only while paused, and Pause only while
                // playing, so pressing the key for the state already in force does nothing.
                if (e.key == Key.MediaPlayPause || paused.value == (e.key == Key.MediaPlay)) togglePause(player, playing, paused)
                // The bars are refreshed for 4 seconds only while watching. The key is consumed in
                // either mode.
                if (watching.value) barsUntil.longValue =
                    System.currentTimeMillis() + 4000; return true
            }

            // Rewind and fast-forward move playback by 15 seconds in each direction through skip.
            Key.MediaRewind -> {
                skip(player, playing, behindMs, -15_000L); return true
            }

            Key.MediaFastForward -> {
                skip(player, playing, behindMs, 15_000L); return true
            }
        }
        // The details dialogue takes every key but Back (RetroTvBackHandler closes it) while it is
        // open: OK closes it and tunes to the selected row when its programme is on air.
        return if (details.value) {
            // Every other key is swallowed below, so nothing reaches the guide or watch handling
            // while the dialogue is up.
            if (e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter) {
                // OK always closes the dialogue, whether or not a tune follows.
                details.value = false
                // A tune happens only when the selected programme is on air at now and its row
                // isn't the channel already tuned. Otherwise OK just closes the dialogue.
                if (selProg != null && selProg.isOn(now.longValue) && selRow.intValue != tuned.intValue)
                    tune(
                        player, prefs, scope, channels, lastTuneAt, tuned, lastTuned,
                        tuneGen, failures, playing, snow, tuningCard, noSignal,
                        paused, behindMs, numberUntil, tunedAt,
                        selRow, now, anchor, viewStart, loadedTo, topRow,
                        watching, barsUntil, playJob,
                        ready, playingItem, preloaded, preloader, selRow.intValue
                    )
            }
            // This value is the result of the whole dialogue branch. Back is the one key left
            // unconsumed, so the back handler still sees it.
            e.key != Key.Back
        } else if (watching.value) {
            // whether the bars were up before this key; any key keeps them up
            val barsShown = System.currentTimeMillis() < barsUntil.longValue
            // The deadline is pushed out even for keys this branch returns false for, so any key
            // press keeps the bars up.
            barsUntil.longValue = System.currentTimeMillis() + 4000
            // Up and Down change channel here with the same wrap-around as the channel keys,
            // instead of moving a guide row.
            when (e.key) {
                Key.DirectionUp -> {
                    val n = channels.value.size
                    val next = if (n > 0) (tuned.intValue + 1).mod(n) else 0
                    tune(
                        player, prefs, scope, channels, lastTuneAt, tuned, lastTuned,
                        tuneGen, failures, playing, snow, tuningCard, noSignal,
                        paused, behindMs, numberUntil, tunedAt,
                        selRow, now, anchor, viewStart, loadedTo, topRow,
                        watching, barsUntil, playJob,
                        ready, playingItem, preloaded, preloader, next
                    ); true
                }

                Key.DirectionDown -> {
                    val n = channels.value.size
                    val prev = if (n > 0) (tuned.intValue - 1).mod(n) else 0
                    tune(
                        player, prefs, scope, channels, lastTuneAt, tuned, lastTuned,
                        tuneGen, failures, playing, snow, tuningCard, noSignal,
                        paused, behindMs, numberUntil, tunedAt,
                        selRow, now, anchor, viewStart, loadedTo, topRow,
                        watching, barsUntil, playJob,
                        ready, playingItem, preloaded, preloader, prev
                    ); true
                }

                // Bar focus moves only when the bars were already visible, so the first press
                // while they are hidden just reveals them. The focus stops at 0 and does not wrap.
                Key.DirectionLeft -> {
                    if (barsShown) barFocus.intValue =
                        (barFocus.intValue - 1).coerceAtLeast(0)
                    true
                }

                // Focus stops at the last WatchButton entry and does not wrap past it.
                Key.DirectionRight -> {
                    if (barsShown) barFocus.intValue =
                        (barFocus.intValue + 1).coerceAtMost(WatchButton.entries.lastIndex)
                    true
                }

                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    if (barsShown) {
                        // bar focus owns the centre key: the highlighted button
                        when (WatchButton.entries[barFocus.intValue]) {
                            // The Guide button hands off to backToGuide, the same call the Guide
                            // key makes.
                            WatchButton.Guide -> backToGuide(
                                watching, tuned, selRow, now, anchor, viewStart, loadedTo, topRow,
                                channels
                            )

                            WatchButton.Pause -> togglePause(player, playing, paused)
                            WatchButton.Back15 -> skip(player, playing, behindMs, -15_000L)
                            WatchButton.Fwd15 -> skip(player, playing, behindMs, 15_000L)
                            // As with the LastChannel key, nothing happens when there is no
                            // earlier channel.
                            WatchButton.LastChannel -> if (lastTuned.intValue >= 0) tune(
                                player, prefs, scope, channels, lastTuneAt, tuned, lastTuned,
                                tuneGen, failures, playing, snow, tuningCard, noSignal,
                                paused, behindMs, numberUntil, tunedAt,
                                selRow, now, anchor, viewStart, loadedTo, topRow,
                                watching, barsUntil, playJob,
                                ready, playingItem, preloaded, preloader, lastTuned.intValue
                            )

                            WatchButton.Spelunk -> {
                                // The candidates are every channel index except the tuned one
                                // whose ready flag is set. For example, with 4 channels, tuned at
                                // 1 and ready on 0, 1 and 3, the candidates are [0, 3].
                                val cands =
                                    channels.value.indices.filter { it != tuned.intValue && channels.value[it].ready }
                                // When no other ready channel exists, the button does nothing.
                                // Otherwise one candidate is picked at random.
                                if (cands.isNotEmpty()) tune(
                                    player, prefs, scope, channels, lastTuneAt, tuned, lastTuned,
                                    tuneGen, failures, playing, snow, tuningCard, noSignal,
                                    paused, behindMs, numberUntil, tunedAt,
                                    selRow, now, anchor, viewStart, loadedTo, topRow,
                                    watching, barsUntil, playJob,
                                    ready, playingItem, preloaded, preloader, cands.random()
                                )
                            }
                        }
                    }
                    // While the bars are hidden, OK only brings them up.
                    true
                }

                Key.Guide -> {
                    backToGuide(
                        watching, tuned, selRow, now, anchor, viewStart, loadedTo, topRow, channels
                    )
                    true
                }

                Key.Info -> {
                    // point the guide selection at the tuned channel and the current time
                    selRow.intValue = tuned.intValue.coerceAtLeast(0)
                    // A tuned value of -1 is clamped to row 0, and the anchor moves to the current
                    // time.
                    anchor.longValue = now.longValue
                    // The dialogue opens only when retroTvScreenCh returns a channel for the tuned
                    // index. The guide selection is moved either way.
                    if (retroTvScreenCh(channels, tuned.intValue) != null) details.value = true
                    true
                }

                else -> false
            }
        } else when (e.key) {
            Key.DirectionUp -> {
                // menuStep works out the new row from the current row, the row count, the
                // direction and whether this is an auto-repeat. keepSelectionInView then adjusts
                // the view to follow it.
                selRow.intValue = menuStep(selRow.intValue, channels.value.size, true, e.isRepeat())
                keepSelectionInView(anchor, now, viewStart, loadedTo, selRow, topRow, channels)
                true
            }

            Key.DirectionDown -> {
                selRow.intValue = menuStep(selRow.intValue, channels.value.size, false, e.isRepeat())
                keepSelectionInView(anchor, now, viewStart, loadedTo, selRow, topRow, channels)
                true
            }

            Key.DirectionRight -> {
                // Without a selected channel the list is empty and nothing moves.
                val progs = selCh?.programmes ?: emptyList()
                // only step to programmes starting more than 50 minutes before the loaded horizon
                val next =
                    progs.getOrNull(progs.indexOf(selProg) + 1)?.takeIf { it.startsAt < loadedTo.longValue - 3_000_000 }
                // The next programme is the one after selProg in the list. If selProg is null or
                // not in the list, indexOf gives -1 and the first programme is chosen. For
                // example, with loadedTo at 10:00, only programmes starting before 9:10 qualify.
                if (next != null) {
                    // The anchor is set one millisecond past the next programme's start, so it
                    // lies strictly after that start time.
                    anchor.longValue = next.startsAt + 1; keepSelectionInView(
                        anchor, now, viewStart, loadedTo, selRow, topRow, channels
                    )
                }
                true
            }

            Key.DirectionLeft -> {
                val progs = selCh?.programmes ?: emptyList()
                // The previous programme is a target only if it hasn't ended by now. A null
                // selProg gives index -2 and nothing moves.
                val prev = progs.getOrNull(progs.indexOf(selProg) - 1)?.takeIf { it.endsAt > now.longValue }
                if (prev != null) {
                    // The anchor is clamped to now, so stepping left never moves it into the past.
                    anchor.longValue = prev.startsAt.coerceAtLeast(now.longValue); keepSelectionInView(
                        anchor, now, viewStart, loadedTo, selRow, topRow, channels
                    )
                }
                true
            }
            // OK/Enter = "play". Current programme tunes; a future one opens the
            // details dialog instead.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // A null selProg leaves everything unchanged, but the key is still consumed. A
                // programme not on air at now opens the dialogue; this covers past programmes as
                // well as future ones.
                if (selProg != null) if (!selProg.isOn(now.longValue)) details.value = true
                else if (selRow.intValue == tuned.intValue) {
                    // already on this channel — go back to watching instead of retuning
                    watching.value = true; barsUntil.longValue = System.currentTimeMillis() + 4000; barFocus.intValue = 0
                } else tune(
                    player, prefs, scope, channels, lastTuneAt, tuned, lastTuned,
                    tuneGen, failures, playing, snow, tuningCard, noSignal,
                    paused, behindMs, numberUntil, tunedAt,
                    selRow, now, anchor, viewStart, loadedTo, topRow, watching,
                    barsUntil, playJob, ready, playingItem, preloaded, preloader, selRow.intValue
                )
                // OK is consumed in the guide whatever the outcome.
                true
            }

            Key.Info -> {
                // Info opens the dialogue only when a channel is selected.
                if (selCh != null) details.value = true
                true
            }

            // Guide in guide mode also calls backToGuide, so the key behaves the same in both
            // modes.
            Key.Guide -> {
                backToGuide(
                    watching, tuned, selRow, now, anchor, viewStart, loadedTo, topRow, channels
                )
                true
            }

            // Back is not handled here; it is left unconsumed.
            else -> false
        }
    }
}
