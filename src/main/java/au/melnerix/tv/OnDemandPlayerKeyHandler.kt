/*
 * Turns each Compose key event into writes on the screen's shared MutableState cells and calls on
 * the ExoPlayer, so the handler keeps no state of its own between events. The Boolean and list
 * parameters are read-only values taken when the handler is built, while the MutableState cells
 * are shared with the screen and change under it. invoke works through a fixed order of checks and
 * stops at the first match. Seeking, scrubbing and panel Up/Down act on key down. Everything after
 * them acts on key up, in this order: the sleep card, the still-watching card, the panel, the look
 * editor, up-next, global keys, the skip chip, clean mode and then the focused zone.
 */
package au.melnerix.tv

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

// D-pad key handler for the on-demand player. It works on the screen's state
// cells directly and returns true when the key is consumed. Left/Right seek
// (directly, or as a paused scrub when thumbnails are available), Enter
// commits a scrub, and the remaining keys walk the overlay's zones and cards.
internal class OnDemandPlayerKeyHandler(
    private val introActive: Boolean,
    private val cardUp: Boolean,
    private val showUpNext: Boolean,
    private val showSkip: Boolean,
    private val scrubbing: Boolean,
    private val seekStepMs: Long,
    private val quickSeekMs: Long,
    private val scrubThumbs: OdScrubThumbs?,
    private val panelStops: List<Int>,
    private val panelRows: List<OdPanelRow>,
    private val onBack: () -> Unit,
    private val hasNext: Boolean,
    private val topIcons: List<OdTopIcon>,
    private val chips: List<OdChip>,
    private val autoCount: MutableState<Int>,
    private val lastKeyAtMs: MutableState<Long>,
    private val userInteracted: MutableState<Boolean>,
    private val lastInteractionAt: MutableState<Long>,
    private val seekKeyDown: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val durationMs: MutableState<Long>,
    private val zone: MutableState<OdZone>,
    private val mode: MutableState<OdMode>,
    private val exoPlayer: ExoPlayer,
    private val isPlaying: MutableState<Boolean>,
    private val scrubWasPlaying: MutableState<Boolean>,
    private val context: Context,
    private val currentPlaying: MutableState<OdPlaying?>,
    private val userId: String?,
    private val scrubFrom: MutableState<Long?>,
    private val scrubTo: MutableState<Long>,
    private val positionMs: MutableState<Long>,
    private val seekAt: MutableState<Long>,
    private val panelFocus: MutableState<Int>,
    private val panelFocusRow: MutableState<OdPanelRow?>,
    private val sleepCard: MutableState<Boolean>,
    private val sleepState: MutableState<OdSleepState>,
    private val stillCard: MutableState<Boolean>,
    private val stillFocus: MutableState<Int>,
    private val onNext: () -> Unit,
    private val upNextFired: MutableState<Boolean>,
    private val lineUpAt: MutableState<Long?>,
    private val panelFrom: MutableState<OdMode>,
    private val playing: OdPlaying,
    private val textTracks: MutableState<List<OdTextTrack>>,
    private val subOffsetMs: MutableState<Long>,
    private val preferredSubLanguage: MutableState<String?>,
    private val preferredAudioLanguage: MutableState<String?>,
    private val sources: MutableList<OdSource>,
    private val carryPositionMs: Array<Long?>,
    private val upgradeTo: MutableState<OdSource?>,
    private val sourceIndex: MutableState<Int>,
    private val sleepNowMs: MutableState<Long>,
    private val lookIndex: MutableState<Int>,
    private val subLook: MutableState<OdSubtitleLook>,
    private val upNextDismissed: MutableState<Boolean>,
    private val showCreditsNext: Boolean,
    private val skipRange: Pair<String, Long>?,
    private val skipDismissedFor: MutableState<String?>,
    private val topIndex: MutableState<Int>,
    private val canHold: Boolean,
    private val onBrowse: () -> Unit,
    private val onHold: (posMs: Long, durMs: Long) -> Unit,
    private val chipIndex: MutableState<Int>,
    private val selectedText: OdTextTrack?,
    private val altTrack: OdTextTrack?,
    private val subLanguage: String?,
    private val onlineSubsMissing: MutableState<Boolean>,
    private val subsReload: MutableIntState,
) : (KeyEvent) -> Boolean {
  // Returns false only for Back, for non-KeyUp events that get past the key-down branches, and for
  // keys the Top, Play and Chips zones do not handle. Every other path consumes the event.
  override fun invoke(e: KeyEvent): Boolean {
    val native = e.nativeKeyEvent
    // Remote Center, keyboard Enter and keypad Enter all count as the same activate key for every
    // branch below.
    val enter = e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter
    if (e.key == Key.Back) return false // caught by BackHandler
    // The intro card is modal: every other key is consumed.
    if (introActive) return true

    // Any key counts as interaction and resets the auto-advance count.
    autoCount.value = 0
    // lastKeyAtMs uses the monotonic elapsedRealtime clock, but lastInteractionAt uses wall-clock
    // time, so anything reading these cells must compare each one against the matching clock.
    lastKeyAtMs.value = SystemClock.elapsedRealtime()
    userInteracted.value = true
    lastInteractionAt.value = System.currentTimeMillis()

    // Clamps the target to [0, duration], or to [0, Long.MAX_VALUE] when the duration is not yet
    // known. For example, at 5,000 ms a backward seek of 10,000 gives -5,000, which lands at 0.
    // positionMs gets the same target so the state matches the seek at once.
    fun directSeek(forward: Boolean, ms: Long) {
      val delta = if (forward) ms else -ms
      val dur = durationMs.value
      val limit = if (dur > 0) dur else Long.MAX_VALUE
      val target = (exoPlayer.playerPosition() + delta).coerceIn(0L, limit)
      exoPlayer.seekTo(target)
      positionMs.value = target
    }
    val horizontal = e.key == Key.DirectionLeft || e.key == Key.DirectionRight

    // Key UP ends a held seek direction.
    if (horizontal && e.type == KeyEventType.KeyUp && seekKeyDown.value) {
      seekKeyDown.value = false
      return true
    }

    // Seeking is blocked while a card or up-next is shown, on the error overlay, while the
    // duration is unknown (0 or less), and while the skip chip has focus.
    val seekEnabled =
        !cardUp && !showUpNext && errorMessage.value == null && durationMs.value > 0 &&
            !(showSkip && zone.value == OdZone.Skip)

    // scrubbing alone is enough to get in, whatever the mode, so an active scrub keeps taking
    // Left/Right.
    if (
        horizontal &&
            e.type == KeyEventType.KeyDown &&
            seekEnabled &&
            (mode.value == OdMode.Clean ||
                (mode.value == OdMode.Controls && zone.value == OdZone.Play) ||
                scrubbing)
    ) {
      val forward = e.key == Key.DirectionRight
      // Controls mode uses seekStepMs. Clean mode, or a scrub that continues in another mode, uses
      // quickSeekMs.
      val step = if (mode.value == OdMode.Controls) seekStepMs else quickSeekMs
      // Accelerate a held key: only every third repeat moves, and the jump
      // grows with the repeat count.
      val repeats = native.repeatCount
      // Traced with a step of 10,000: repeat 0 jumps 10,000; repeats 1 and 2 give null (no move);
      // repeats 3, 6 and 9 jump 10,000; repeats 12 to 27 that are multiples of 3 jump 30,000;
      // repeat 30 and above jump 60,000; repeat 31 gives null.
      val jump: Long? =
          when {
            repeats <= 0 -> step
            repeats % 3 != 0 -> null
            repeats < 12 -> step
            repeats < 30 -> step * 3
            else -> step * 6
          }
      // Without thumbnails the player itself is seeked.
      if (!scrubbing && (scrubThumbs == null || !scrubThumbs.showable)) {
        // A null jump still refreshes seekAt and seekKeyDown, so a held key stays marked as
        // seeking between the repeats that move.
        jump?.let { ms -> directSeek(forward, ms) }
        seekAt.value = System.currentTimeMillis()
        seekKeyDown.value = true
        return true
      }
      // With thumbnails the first press starts a scrub: pause and freeze
      // the target at the current position.
      if (!scrubbing) {
        // The play state is saved in scrubWasPlaying before playWhenReady is cleared, and both
        // scrub ends start at the same position.
        val pos = exoPlayer.playerPosition()
        scrubWasPlaying.value = isPlaying.value
        exoPlayer.playWhenReady = false
        scrubFrom.value = pos
        scrubTo.value = pos
      }
      // While scrubbing, a press only moves the target.
      jump?.let { ms ->
        scrubTo.value =
            (scrubTo.value + if (forward) ms else -ms)
                .coerceIn(0L, durationMs.value)
      }
      // The moved target is clamped to [0, durationMs]; the duration is positive here because
      // seekEnabled requires it.
      seekAt.value = System.currentTimeMillis()
      seekKeyDown.value = true
      return true
    }

    // This branch is reached by non-horizontal keys during a scrub, or by Left/Right when seeking
    // is blocked. An Enter key down is also swallowed, so only the release commits.
    if (scrubbing) {
      // Releasing Enter commits the scrub target and resumes playback.
      if (enter && e.type == KeyEventType.KeyUp) {
        val target = scrubTo.value
        exoPlayer.seekTo(target)
        positionMs.value = target
        scrubFrom.value = null
        // Clearing scrubFrom and zeroing seekAt resets the cells that the scrub start and each
        // move had set.
        seekAt.value = 0L
        exoPlayer.playerPlay()
        return true
      }
      return true // modal while scrubbing
    }

    // Up/Down move the focus within the open panel.
    if (
        !cardUp &&
            (e.key == Key.DirectionUp || e.key == Key.DirectionDown) &&
            mode.value == OdMode.Panel
    ) {
      // Only KeyDown moves the focus, but KeyUp is consumed too, so the release never reaches the
      // key-up handling. The repeat flag lets menuStep treat held keys differently.
      if (e.type == KeyEventType.KeyDown) {
        panelFocus.value =
            OdFocus.menuStep(
                panelFocus.value,
                panelStops.size,
                e.key == Key.DirectionUp,
                native.repeatCount > 0,
            )
        // The focused row is found in two steps: the focus index picks a stop, and the stop picks
        // a row. An out-of-range step gives -1, and the row then becomes null.
        panelFocusRow.value = panelRows.getOrNull(panelStops.getOrNull(panelFocus.value) ?: -1)
      }
      return true
    }
    // Everything below acts on key UP only.
    if (e.type != KeyEventType.KeyUp) return false

    // Sleep-timer card: Center dismisses it and resumes playback.
    if (sleepCard.value) {
      // Non-Center keys are swallowed while the sleep card is up, and the card stays open.
      if (enter) {
        sleepCard.value = false
        sleepState.value = OdSleepState() // off
        exoPlayer.playerPlay()
      }
      return true
    }

    // Still-watching card: arrows toggle the focus, Center acts.
    if (stillCard.value) {
      if (e.key == Key.DirectionLeft ||
          e.key == Key.DirectionRight ||
          e.key == Key.DirectionUp ||
          e.key == Key.DirectionDown
      ) {
        // The focus switches between 0 and 1, so there are two buttons.
        stillFocus.value = 1 - stillFocus.value
        return true
      }
      if (enter) {
        // Focus 0 clears the card, resets the auto-advance count and plays the next item. Any
        // other value leaves through onBack.
        if (stillFocus.value == 0) {
          stillCard.value = false
          autoCount.value = 0
          playNextNow(onNext, upNextFired, exoPlayer, context, currentPlaying, userId)
        } else onBack()
        return true
      }
      return true // modal card
    }

    if (mode.value == OdMode.Panel) {
      return when {
        // Left or Escape closes the panel through closePanel, which is also given lineUpAt,
        // panelFrom and the mode and zone cells.
        e.key == Key.DirectionLeft || e.key == Key.Escape -> {
          closePanel(lineUpAt, panelFrom, mode, zone)
          true
        }
        enter -> {
          val tmdb = playing.tmdbId
          // The same stop-then-row lookup as the Up/Down branch. Here a null row falls to the else
          // case and does nothing.
          val row = panelRows.getOrNull(panelStops.getOrNull(panelFocus.value) ?: -1)
          val p = exoPlayer
          when {
            row is OdPanelRow.Sub ->
                pickSubtitle(playing, textTracks, subOffsetMs, p, preferredSubLanguage, row.track)
            row is OdPanelRow.Audio -> {
              // Force the picked audio track and remember its language.
              val opt = row.opt
              // An override for the group's track type forces the chosen track index in place of
              // the automatic choice. The language is remembered only when the option has one.
              p.trackSelectionParameters =
                  p.trackSelectionParameters
                      .buildUpon()
                      .setOverrideForType(TrackSelectionOverride(opt.group.mediaTrackGroup, opt.index))
                      .build()
              opt.trackLanguage?.let { preferredAudioLanguage.value = it }
            }
            row == OdPanelRow.Earlier -> stepSubOffset(playing, subOffsetMs, -1)
            row == OdPanelRow.Later -> stepSubOffset(playing, subOffsetMs, +1)
            row == OdPanelRow.ResetTiming -> {
              subOffsetMs.value = 0L
              OdSubtitleOffsets.set(tmdb, 0L)
            }
            // Arms a "line up" point at the current playhead. The next Line row uses it and then
            // clears it.
            row == OdPanelRow.SyncToLine -> lineUpAt.value = p.playerPosition()
            row is OdPanelRow.Line -> {
              // Offset = the armed "line up" position (or the playhead)
              // minus the cue's start, clamped to ±10 minutes.
              val cue = row.cue
              val head = lineUpAt.value ?: p.playerPosition()
              // With head 125,000 and a cue start of 120,000, the offset is 5,000. With head
              // 1,000,000 and a cue start of 0, the result is clamped to 600,000. The value is
              // applied and also stored for this tmdb id.
              val off = (head - cue.startMs).coerceIn(-600_000L, 600_000L)
              subOffsetMs.value = off
              OdSubtitleOffsets.set(tmdb, off)
              lineUpAt.value = null
            }
            row == OdPanelRow.NextVersion -> {
              tryNextSource(sources, p, carryPositionMs, upgradeTo, sourceIndex)
            }
            // Center steps through the sleep options.
            row == OdPanelRow.SleepTimer -> {
              // The next option is taken from the enum values, starting at the current option.
              val option = stepFrom(OdSleepOption.values(), sleepState.value.option, true)
              val now = SystemClock.elapsedRealtime()
              // Ordinal 0 turns the timer off; ordinal 5 arms without a deadline.
              sleepState.value =
                  when (option.ordinal) {
                    0 -> OdSleepState()
                    5 -> OdSleepState(option)
                    else -> OdSleepState(option, option.minutes * 60_000L + now)
                  }
              // Deadlines are computed on the elapsedRealtime clock; for example, 30 minutes gives
              // now + 1,800,000. sleepNowMs is refreshed on the same clock right after.
              sleepNowMs.value = SystemClock.elapsedRealtime()
            }
            else -> Unit // a section header — nothing to activate
          }
          true
        }
        // Panel open, key unhandled — consumed.
        else -> true
      }
    }

    // Subtitle look editor: Left/Right pick a size or background, Center applies.
    if (mode.value == OdMode.Look) {
      // lookIndex is one linear index: sizes first, then backgrounds. With 3 sizes and 2 styles,
      // total is 5, and index 4 maps to OD_LOOK_STYLES[1].
      val total = OD_LOOK_SIZES.size + OD_LOOK_STYLES.size
      when {
        e.key == Key.DirectionLeft -> lookIndex.value = (lookIndex.value - 1).coerceAtLeast(0)
        // Left and Right stop at the ends instead of wrapping.
        e.key == Key.DirectionRight -> lookIndex.value = (lookIndex.value + 1).coerceAtMost(total - 1)
        e.key == Key.Escape -> {
          mode.value = OdMode.Controls
          zone.value = OdZone.Chips
        }
        enter -> {
          val look =
              if (lookIndex.value < OD_LOOK_SIZES.size) {
                subLook.value.copy(size = OD_LOOK_SIZES[lookIndex.value])
              } else {
                subLook.value.copy(background = OD_LOOK_STYLES[lookIndex.value - OD_LOOK_SIZES.size])
              }
          // The preferences file is keyed by userId, with "guest" when it is null. The enum names
          // are stored, and apply() writes them in the background.
          subLook.value = look
          // Saved immediately, per user.
          context
              .getSharedPreferences("melnerix_premium_player_" + (userId ?: "guest"), Context.MODE_PRIVATE)
              .edit()
              .putString("sub_size", look.size.name)
              .putString("sub_bg", look.background.name)
              .apply()
        }
      }
      // The look editor is modal; every key-up is consumed.
      return true
    }

    // While up-next shows, Center plays the next item and any other key dismisses the card; both
    // are consumed.
    if (showUpNext) {
      return if (enter) {
        playNextNow(onNext, upNextFired, exoPlayer, context, currentPlaying, userId)
        true
      } else {
        upNextDismissed.value = true
        true
      }
    }

    // Escape outside panels and cards leaves through onBack.
    if (e.key == Key.Escape) {
      onBack()
      return true
    }
    // MediaNext is consumed even when there is no next item.
    if (e.key == Key.MediaNext) {
      if (hasNext) {
        playNextNow(onNext, upNextFired, exoPlayer, context, currentPlaying, userId)
      }
      return true
    }
    if (e.key == Key.DirectionUp && errorMessage.value != null) {
      // On the error overlay, Up tries the next source.
      tryNextSource(sources, exoPlayer, carryPositionMs, upgradeTo, sourceIndex)
      return true
    }

    // Skip chip focused: Center skips (or plays the next item during the
    // credits), any other key returns to the controls.
    if (showSkip && zone.value == OdZone.Skip) {
      // Any non-Center key leaves the chip by switching to Controls. Only Up also moves focus to
      // Play, so other keys leave zone set to Skip.
      if (!enter) {
        mode.value = OdMode.Controls
        if (e.key == Key.DirectionUp) zone.value = OdZone.Play
        return true
      }
      if (showCreditsNext) {
        playNextNow(onNext, upNextFired, exoPlayer, context, currentPlaying, userId)
      } else {
        // With no skipRange the key is consumed and nothing happens. Otherwise the range's key is
        // recorded in skipDismissedFor after the seek to its end.
        skipRange?.let { range ->
          val (key, endMs) = range
          exoPlayer.seekTo(endMs)
          skipDismissedFor.value = key
        }
      }
      return true
    }

    // From clean mode any key opens the controls; Center also toggles playback.
    if (mode.value == OdMode.Clean) {
      // Center toggles playback only once the duration is known. Any key-up in Clean mode still
      // opens the controls on the Play zone.
      if (enter && durationMs.value > 0) {
        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.playerPlay()
      }
      mode.value = OdMode.Controls
      zone.value = OdZone.Play
      return true
    }

    when (zone.value) {
      OdZone.Top -> {
        when {
          e.key == Key.DirectionLeft -> topIndex.value = (topIndex.value - 1).coerceAtLeast(0)
          e.key == Key.DirectionRight ->
              topIndex.value = (topIndex.value + 1).coerceAtMost(topIcons.lastIndex)
          e.key == Key.DirectionDown -> zone.value = OdZone.Play
          enter ->
              when (topIcons.getOrNull(topIndex.value)) {
                // When holding is allowed, Back and Episodes both go through hold and differ only
                // by the last flag. Otherwise they call onBack and onBrowse.
                OdTopIcon.Back ->
                    if (canHold) hold(canHold, exoPlayer, onHold, currentPlaying, durationMs, mode, false)
                    else onBack()
                OdTopIcon.Restart -> {
                  // Restart moves the stored position to 0 as well as the player, then starts
                  // playback.
                  exoPlayer.seekTo(0L)
                  positionMs.value = 0L
                  exoPlayer.playerPlay()
                }
                OdTopIcon.Episodes ->
                    if (canHold) hold(canHold, exoPlayer, onHold, currentPlaying, durationMs, mode, true)
                    else onBrowse()
                OdTopIcon.NextEpisode -> playNextNow(onNext, upNextFired, exoPlayer, context, currentPlaying, userId)
                null -> Unit
              }
          else -> return false
        }
      }
      OdZone.Play -> {
        when {
          e.key == Key.DirectionUp -> {
            zone.value = OdZone.Top
            // Entering Top or Chips always puts focus on the first item, whatever was focused
            // before.
            topIndex.value = 0
          }
          e.key == Key.DirectionDown -> {
            zone.value = OdZone.Chips
            chipIndex.value = 0
          }
          enter -> {
            if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.playerPlay()
          }
          // Left/Right reach here only as key-ups or when seeking is blocked. They are swallowed
          // so they do not escape the screen.
          e.key == Key.DirectionLeft || e.key == Key.DirectionRight -> Unit // consumed
          else -> return false
        }
      }
      OdZone.Chips -> {
        when {
          e.key == Key.DirectionLeft -> chipIndex.value = (chipIndex.value - 1).coerceAtLeast(0)
          e.key == Key.DirectionRight ->
              chipIndex.value = (chipIndex.value + 1).coerceAtMost(chips.lastIndex)
          e.key == Key.DirectionUp -> zone.value = OdZone.Play
          // Down from the chips reaches Skip only while the skip chip is shown; otherwise it is
          // consumed with no move.
          e.key == Key.DirectionDown -> if (showSkip) zone.value = OdZone.Skip
          enter -> when (chips.getOrNull(chipIndex.value)) {
            null, OdChip.Audio -> Unit
            OdChip.Subs -> {
              // The Subs chip checks three cases in order: turn off the selected subtitle, else
              // pick altTrack, else, if the online-missing flag is set, load subtitles online in
              // subLanguage. If none of these applies, nothing happens.
              if (selectedText != null) {
                // Subtitles are on: turn them off.
                pickSubtitle(playing, textTracks, subOffsetMs, exoPlayer, preferredSubLanguage, null)
              } else if (altTrack != null) {
                pickSubtitle(playing, textTracks, subOffsetMs, exoPlayer, preferredSubLanguage, altTrack)
              } else if (onlineSubsMissing.value) {
                // No track to pick: load subtitles online in the wanted language.
                preferredSubLanguage.value = subLanguage
                loadOnlineSubs(onlineSubsMissing, exoPlayer, carryPositionMs, subsReload)
              }
            }
            OdChip.Speed -> {
              panelFrom.value = OdMode.Controls
              // Panel focus lands on the currently selected subtitle.
              val firstLineIdx =
                  panelRows.indexOfFirst { it is OdPanelRow.Sub && it.track == textTracks.value.firstOrNull { t -> t.selected } }
              focusPanel(panelStops, panelRows, panelFocus, panelFocusRow, panelStops.indexOf(firstLineIdx).coerceAtLeast(0))
              mode.value = OdMode.Panel
            }
            OdChip.Style -> {
              // Open the look editor on the current size; ExtraLarge is shown as Large.
              val size = subLook.value.size
              // A size not in OD_LOOK_SIZES gives index -1, which is raised to 0.
              val i = OD_LOOK_SIZES.indexOf(if (size == OdSubSize.ExtraLarge) OdSubSize.Large else size).coerceAtLeast(0)
              lookIndex.value = i
              mode.value = OdMode.Look
            }
          }
          else -> return false
        }
      }
      // Reached only when showSkip is false, because the skip case returned earlier; the key is
      // consumed.
      OdZone.Skip -> Unit
    }
    return true
  }
}
