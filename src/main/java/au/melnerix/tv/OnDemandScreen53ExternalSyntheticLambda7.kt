package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Two Enter handlers sharing one class, chosen by [classId]: 0 opens the detail page of the title
 * being played and focuses its episodes (or similar titles) row; 1 acts on the crossword screen
 * according to its current phase.
 */
@Suppress("UNCHECKED_CAST")
class OnDemandScreen53ExternalSyntheticLambda7 : Function0<Unit> {
  /**
   * Selects the branch in invoke. Both constructors fill the same arg slots with different types,
   * so each branch must cast the slots the way its own constructor filled them.
   */
  private val classId: Int
  private val `arg$1`: Any?
  private val `arg$2`: MutableState<*>
  private val `arg$3`: Any?
  private val `arg$4`: Any?
  private val `arg$5`: Any?
  private val `arg$6`: MutableState<*>
  private val `arg$7`: MutableState<*>
  private val `arg$8`: MutableState<*>
  private val `arg$9`: Any?
  private val `arg$10`: Any?
  private val `arg$11`: Any?
  private val `arg$12`: MutableState<*>
  private val `arg$13`: MutableState<*>
  private val `arg$14`: MutableState<*>

  public constructor(
    playing: OdPlaying,
    waitingForRefine: MutableState<Any?>,
    curateCards: Array<Any?>,
    figOpen: Map<Any?, Any?>,
    scope: CoroutineScope,
    figSeq: MutableState<Any?>,
    refineGen: MutableState<Any?>,
    refig: MutableState<Any?>,
    cast: MutableState<Any?>,
    cards: MutableState<Any?>,
    trailers: MutableState<Any?>,
    shareLink: MutableState<Any?>,
    inSeen: MutableState<Any?>,
    focusRow: MutableState<Any?>,
  ) {
    this.classId = 0
    this.`arg$1` = playing
    this.`arg$2` = waitingForRefine
    this.`arg$3` = curateCards
    this.`arg$4` = figOpen
    this.`arg$5` = scope
    this.`arg$6` = figSeq
    this.`arg$7` = refineGen
    this.`arg$8` = refig
    this.`arg$9` = cast
    this.`arg$10` = cards
    this.`arg$11` = trailers
    this.`arg$12` = shareLink
    this.`arg$13` = inSeen
    this.`arg$14` = focusRow
  }

  /**
   * Slots here are not filled in parameter order. invoke reads them back by slot, so moving an
   * assignment changes which state a branch uses.
   */
  public constructor(
    bins: List<Any?>,
    loadedPhotos: CrosswordPrefs,
    calmSounds: CalmSounds,
    copied: Function0<Unit>,
    starredNote: MutableState<Any?>,
    fill: MutableState<Any?>,
    row: MutableIntState,
    col: MutableIntState,
    key: MutableIntState,
    options: MutableState<Any?>,
    phase: MutableIntState,
    option: MutableState<Any?>,
    result: MutableIntState,
    root: MutableIntState,
  ) {
    this.classId = 1
    this.`arg$1` = bins
    this.`arg$9` = loadedPhotos
    this.`arg$10` = calmSounds
    this.`arg$11` = copied
    this.`arg$2` = starredNote
    this.`arg$6` = fill
    this.`arg$12` = row
    this.`arg$13` = col
    this.`arg$14` = key
    this.`arg$7` = options
    this.`arg$3` = phase
    this.`arg$8` = option
    this.`arg$4` = result
    this.`arg$5` = root
  }

  public override fun invoke() {
    when (classId) {
      0 -> {
        val playing = `arg$1` as OdPlaying
        val season = playing.season
        val mediaType = playing.mediaType
        val detailState = `arg$2` as MutableState<Any?>
        val seasonState = `arg$11` as MutableState<Any?>
        // The open page counts as this title only when both tmdbId and mediaType match. Otherwise
        // the detail is opened again for the title being played.
        val shown = detailState.value as OdDetail?
        if (shown != null && shown.tmdbId == playing.tmdbId && shown.mediaType == mediaType) {
          // The detail page already shows this title; only follow the season being played.
          if (season != null && (seasonState.value as Number).toInt() != season) {
            seasonState.value = season
          }
        } else {
          val item = OdItem(playing.tmdbId, playing.mediaType, playing.source.title, null, playing.posterPath, null, "")
          openDetail(
            `arg$3` as Array<Any?>,
            `arg$4` as MutableMap<Int, Int>,
            `arg$5` as CoroutineScope,
            detailState as MutableState<OdDetail?>,
            `arg$6` as MutableState<GridPos>,
            `arg$7` as MutableState<Boolean>,
            `arg$8` as MutableState<Int?>,
            `arg$9` as MutableState<Boolean>,
            `arg$10` as MutableState<Boolean>,
            seasonState as MutableState<Int>,
            `arg$12` as MutableState<String?>,
            `arg$13` as MutableState<Boolean>,
            item,
            playing.season,
          )
        }
        (`arg$14` as MutableState<Any?>).value = OdFocusRow(
          if (mediaType == "tv") OdDetailRow.Episodes::class else OdDetailRow.Similar::class,
          season,
          playing.episode,
        )
      }
      else -> {
        val menuKeys = `arg$1` as List<Any?>
        val prefs = `arg$9` as CrosswordPrefs
        val sounds = `arg$10` as CalmSounds
        val leave = `arg$11` as Function0<Unit>
        val menuIndex = `arg$12` as MutableIntState
        val puzzleIndex = `arg$13` as MutableIntState
        val redraw = `arg$14` as MutableIntState
        val pickIndex = `arg$3` as MutableIntState
        val messageSeq = `arg$4` as MutableIntState
        val actionIndex = `arg$5` as MutableIntState
        val gameState = `arg$2` as MutableState<Any?>
        val phaseState = `arg$6` as MutableState<Any?>
        val message = `arg$8` as MutableState<Any?>
        val game = gameState.value as CrosswordGame?
        when ((phaseState.value as CrosswordPhase).ordinal) {
          // Main menu.
          0 -> {
            // menuIndex must be a valid index into menuKeys. Keys other than "play", "leave" and
            // "sound" do nothing.
            when (menuKeys[menuIndex.intValue] as String) {
              "play" -> {
                val puzzle = CrosswordPuzzles.ALL[puzzleIndex.intValue]
                val saved = prefs.p.getString("progress_" + puzzle.id, null)
                // Saved progress: puzzle id|letters ('.' for blank)|wrong cells|revealed cells|cursor|"A" for across|seconds.
                val loaded = if (saved != null) {
                  // Any bad field yields null and a fresh game instead. That covers too few parts,
                  // an unknown puzzle id, letters not matching the puzzle size, or a non-numeric
                  // number.
                  runCatching {
                    val parts = saved.split("|")
                    // The restored game uses the puzzle id stored in the string, not the selected
                    // puzzle.
                    val savedPuzzle = CrosswordPuzzles.ALL.firstOrNull { it.id == parts[0] }!!
                    require(parts[1].length == savedPuzzle.size)
                    val restored = CrosswordGame(savedPuzzle)
                    var i = 0
                    for (c in parts[1]) {
                      restored.letters[i] = if (c == '.') ' ' else c
                      i++
                    }
                    if (parts[2].isNotEmpty()) {
                      restored.wrong.addAll(parts[2].split(",").map { it.toInt() })
                    }
                    if (parts[3].isNotEmpty()) {
                      restored.revealed.addAll(parts[3].split(",").map { it.toInt() })
                    }
                    // Set before the cursor check, because entryAt is asked about this direction.
                    restored.across = parts[5] == "A"
                    val cursor = parts[4].toInt()
                    val restoredPuzzle = restored.puzzle
                    // A cursor that is out of range or on a block is ignored, and the new game's
                    // default cursor stays. If no entry runs through the cursor in the saved
                    // direction, the other direction is used.
                    if (cursor >= 0 && cursor < restoredPuzzle.size && !restoredPuzzle.isBlock(cursor)) {
                      restored.cursor = cursor
                      if (restoredPuzzle.entryAt(cursor, restored.across) == null) {
                        restored.across = !restored.across
                      }
                    }
                    restored.seconds = parts[6].toLong()
                    restored
                  }.getOrNull()
                } else {
                  null
                }
                gameState.value = loaded ?: CrosswordGame(puzzle)
                prefs.p.edit().putString("last", puzzle.id).apply()
                redraw.intValue = redraw.intValue + 1
                phaseState.value = CrosswordPhase.PLAYING
              }
              "leave" -> leave.invoke()
              "sound" -> {
                val soundState = `arg$7` as MutableState<Any?>
                // The toggled value is written to prefs and applied to sounds, so both agree with
                // the on-screen state.
                soundState.value = !(soundState.value as Boolean)
                prefs.sound = soundState.value as Boolean
                sounds.on = soundState.value as Boolean
              }
            }
          }
          // Playing: revealed cells cannot be edited, others open the letter picker.
          1 -> if (game != null && game.revealed.contains(game.cursor)) {
            sounds.nope()
          } else {
            phaseState.value = CrosswordPhase.PICKING
            sounds.pick()
          }
          // Letter picker.
          2 -> if (game != null) {
            val letters = game.letters
            val pick = PICK_KEYS[pickIndex.intValue]
            if (pick == "Clear") {
              game.erase()
              sounds.move()
              crosswordScreenChanged(gameState, phaseState, message, redraw, messageSeq, sounds, prefs)
            } else if (pick == "Done") {
              phaseState.value = CrosswordPhase.PLAYING
            } else {
              val typed = pick[0]
              // Only keys whose uppercased first char is A to Z write a letter. Other keys still
              // play the move sound and run changed. On a revealed cell the cursor advances
              // without overwriting it, and a typed letter clears that cell's wrong mark.
              if (typed.uppercaseChar() in 'A'..'Z') {
                if (game.revealed.contains(game.cursor)) {
                  game.advance()
                } else {
                  letters[game.cursor] = typed.uppercaseChar()
                  game.wrong.remove(game.cursor)
                  game.advance()
                }
              }
              sounds.move()
              crosswordScreenChanged(gameState, phaseState, message, redraw, messageSeq, sounds, prefs)
              // Close the picker once the current entry has no blank cell left.
              if (phaseState.value == CrosswordPhase.PICKING && game.entry.cells.none { letters[it] == ' ' }) {
                phaseState.value = CrosswordPhase.PLAYING
              }
            }
          }
          // Action menu.
          3 -> if (game != null) {
            val puzzle = game.puzzle
            // Every action returns to the board first. Action 7 then overrides this with the menu.
            phaseState.value = CrosswordPhase.PLAYING
            when (actionIndex.intValue) {
              1 -> {
                // Action 1 checks the current entry and action 2 the whole grid. For example, 1
                // wrong gives "1 letter to look at again", 3 gives "3 letters to look at again",
                // and 0 gives "All good so far".
                val wrongCount = game.check(game.entry.cells)
                crosswordScreenSay(
                  message,
                  messageSeq,
                  if (wrongCount != 0) "$wrongCount letter${if (wrongCount == 1) "" else "s"} to look at again" else "All good so far",
                )
              }
              2 -> {
                val wrongCount = game.check(game.allCells())
                crosswordScreenSay(
                  message,
                  messageSeq,
                  if (wrongCount != 0) "$wrongCount letter${if (wrongCount == 1) "" else "s"} to look at again" else "All good so far",
                )
              }
              3 -> {
                // Actions 3, 4 and 5 reveal the cursor cell, the current entry and the whole grid.
                game.reveal(listOf(game.cursor))
                crosswordScreenChanged(gameState, phaseState, message, redraw, messageSeq, sounds, prefs)
              }
              4 -> {
                game.reveal(game.entry.cells)
                crosswordScreenChanged(gameState, phaseState, message, redraw, messageSeq, sounds, prefs)
              }
              5 -> {
                game.reveal(game.allCells())
                crosswordScreenChanged(gameState, phaseState, message, redraw, messageSeq, sounds, prefs)
              }
              6 -> {
                // Clears the saved progress and restarts the same puzzle.
                prefs.saveProgress(puzzle.id, null)
                gameState.value = CrosswordGame(puzzle)
                redraw.intValue = redraw.intValue + 1
              }
              7 -> {
                // Saves before leaving, then selects the first menu item.
                crosswordScreenSave(gameState, prefs)
                menuIndex.intValue = 0
                phaseState.value = CrosswordPhase.MENU
              }
              else -> {}
            }
            // Runs after every action index, including ones with no branch.
            redraw.intValue = redraw.intValue + 1
          }
          // Move on to the next puzzle and back to the menu.
          4 -> {
            val all = CrosswordPuzzles.ALL
            // Wraps to the first puzzle. With 5 puzzles, index 4 becomes 0. A null game gives
            // indexOf -1, so this also lands on 0.
            puzzleIndex.intValue = (all.indexOf(game?.puzzle) + 1) % all.size
            menuIndex.intValue = 0
            phaseState.value = CrosswordPhase.MENU
          }
          else -> throw NoWhenBranchMatchedException()
        }
      }
    }
  }
}
