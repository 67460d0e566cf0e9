/*
 * Bundles several no-argument actions into one callable, choosing the action by classId. Branch 0
 * opens the on-demand screen, or calls play() when that feature is off. Branch 5 opens the
 * forecast. Every other branch handles one game's phase: it plays, pauses, or saves and returns to
 * the menu. Six untyped slots hold the captured values, and each branch casts them back. The
 * secondary constructors fix the slot order: pauseFocus goes in slot0, play in slot1, phase in
 * slot2, game in slot3, prefs in slot4 and menuFocus in slot5, so the branches can read them the
 * same way.
 */
package au.melnerix.tv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The slots must hold what the chosen branch casts them to, or the cast throws ClassCastException
 * when invoked. Only the raw types are checked; generic arguments such as MutableState<Boolean>
 * are not. Branch 0 is reachable only through the primary constructor.
 */
@Suppress("unused_parameter")
class DashboardLambda10(private val slot0: Any?, private val slot1: Any?, private val slot2: Any?, private val slot3: Any?, private val slot4: Any?, private val slot5: Any?, private val classId: Int) : Function0<kotlin.Unit> {

    /**
     * This constructor reorders its arguments: origin goes to slot1, shown to slot2 and detail to
     * slot3, matching the casts in branch 5.
     */
    constructor(forecastOffset: MutableIntState, forecastShown: MutableState<Boolean>, forecastDetail: MutableState<Boolean>, forecastOrigin: MutableState<WeatherNow?>, forecastReturn: MutableState<WeatherNow?>, forecastIndex: MutableIntState) :
        this(forecastOffset, forecastOrigin, forecastShown, forecastDetail, forecastReturn, forecastIndex, 5)

    /**
     * This is the only game constructor with a fixed id, 3, the burrow branch.
     */
    constructor(play: Function0<*>, phase: MutableState<*>, game: MutableState<*>, pauseFocus: MutableIntState, prefs: BurrowPrefs, menuFocus: MutableIntState) :
        this(pauseFocus, play, phase, game, prefs, menuFocus, 3)

    /**
     * This keeps the same slot layout as the constructor above, but the caller supplies classId.
     */
    constructor(play: Function0<*>, phase: MutableState<*>, pauseFocus: MutableIntState, game: MutableState<*>, prefs: CalmPrefs, menuFocus: MutableIntState, classId: Int) :
        this(pauseFocus, play, phase, game, prefs, menuFocus, classId)

    /**
     * This differs from the constructor above only in parameter order and in taking prefs untyped,
     * so it can build any game branch with the same slot layout.
     */
    constructor(play: Function0<*>, phase: MutableState<*>, pauseFocus: MutableIntState, prefs: Any?, game: MutableState<*>, menuFocus: MutableIntState, classId: Int) :
        this(pauseFocus, play, phase, game, prefs, menuFocus, classId)

    // The phase branches switch on the enum's declaration order.
    override fun invoke(): kotlin.Unit {
        when (this.classId) {
            0 -> {
                val cursor = this.slot0 as UpcomingCursor
                val play = this.slot1 as () -> kotlin.Unit
                val api = this.slot2 as MutableState<Boolean>
                val docked = this.slot3 as MutableState<List<OdItem>>
                val prefs = this.slot4 as Map<String, Boolean?>
                val context = this.slot5 as android.content.Context
                // The docked list is consulted only when api.value is true. getOrNull turns an
                // out-of-range cursor into null. For example, cursor.at = 5 with three docked
                // items gives null, which leads to the cinemas tab.
                val item =
                    if (api.value) docked.value.getOrNull(cursor.at) else null
                // A missing key or a null value counts as enabled. Only an explicit false falls
                // back to play().
                val onDemandOn = prefs["ondemand"] ?: true
                if (!onDemandOn) { play(); return kotlin.Unit }
                // runCatching swallows any exception from building the intent or starting the
                // activity. A failed launch is silent, and play() is not called in its place.
                runCatching {
                    val intent = android.content.Intent(context, OnDemandActivity::class.java)
                    if (item != null) {
                        intent.putExtra("od_open_tmdb_id", item.tmdbId)
                            .putExtra("od_open_media_type", item.mediaType)
                            .putExtra("od_open_title", item.title)
                            .putExtra("od_open_poster", item.posterPath)
                    } else {
                        // With no item chosen, the screen opens on a tab instead of a specific
                        // title.
                        intent.putExtra("od_open_tab", "cinemas")
                    }
                    context.startActivity(intent)
                }
            }
            2 -> {
                val play = this.slot1 as () -> kotlin.Unit
                val phase = this.slot2 as MutableState<BlocksPhase>
                val pauseFocus = this.slot0 as MutableIntState
                val prefs = this.slot4 as BlocksPrefs
                val game = this.slot3 as MutableState<Any?>
                val menuFocus = this.slot5 as MutableIntState
                // Ordinal 0 calls play(), ordinals 1 and 2 pause with focus on the first pause
                // option, and ordinals 3 and 4 keep the best result and show the menu. Any other
                // ordinal does nothing.
                when (phase.value.ordinal) {
                    0 -> play()
                    1, 2 -> {
                        pauseFocus.intValue = 0
                        phase.value = BlocksPhase.PAUSED
                    }
                    3, 4 -> {
                        // The keep-best call runs while the phase is still the old one, before the
                        // switch to MENU.
                        blocksScreenKeepBest(prefs, game)
                        phase.value = BlocksPhase.MENU
                        menuFocus.intValue = 0
                    }
                }
            }
            3 -> {
                val play = this.slot1 as () -> kotlin.Unit
                val phase = this.slot2 as MutableState<BurrowPhase>
                val game = this.slot3 as MutableState<BurrowGame>
                val pauseFocus = this.slot0 as MutableIntState
                val prefs = this.slot4 as BurrowPrefs
                val menuFocus = this.slot5 as MutableIntState
                when (phase.value.ordinal) {
                    0 -> play()
                    1, 2 -> {
                        val current = game.value
                        // The held and queued fields are cleared on the current game object in
                        // place. game.value itself is not reassigned.
                        current.held = null
                        current.queued = null
                        pauseFocus.intValue = 0
                        phase.value = BurrowPhase.PAUSED
                    }
                    3, 4 -> {
                        burrowKeepBest(prefs, game)
                        phase.value = BurrowPhase.MENU
                        menuFocus.intValue = 0
                    }
                }
            }
            4 -> {
                val play = this.slot1 as () -> kotlin.Unit
                val phase = this.slot2 as MutableState<CrosswordPhase>
                val pauseFocus = this.slot0 as MutableIntState
                val game = this.slot3 as MutableState<Any?>
                val prefs = this.slot4 as CrosswordPrefs
                val menuFocus = this.slot5 as MutableIntState
                // Unlike the blocks branch, ordinal 2 resumes play instead of pausing again.
                when (phase.value.ordinal) {
                    0 -> play()
                    1 -> {
                        pauseFocus.intValue = 0
                        phase.value = CrosswordPhase.PAUSED
                    }
                    2 -> phase.value = CrosswordPhase.PLAYING
                    3, 4 -> {
                        // The game is saved before focus and phase move to the menu.
                        crosswordScreenSave(game, prefs)
                        menuFocus.intValue = 0
                        phase.value = CrosswordPhase.MENU
                    }
                }
            }
            5 -> {
                val forecastOffset = this.slot0 as MutableIntState
                val forecastShown = this.slot2 as MutableState<Boolean>
                val forecastDetail = this.slot3 as MutableState<Boolean>
                val forecastOrigin = this.slot1 as MutableState<WeatherNow?>
                val forecastReturn = this.slot4 as MutableState<WeatherNow?>
                val forecastIndex = this.slot5 as MutableIntState
                // The offset is written before openForecast runs. It is not passed to that call.
                forecastOffset.intValue = -7
                openForecast(forecastShown, forecastDetail, forecastOrigin, forecastReturn, forecastIndex)
            }
            6 -> {
                val play = this.slot1 as () -> kotlin.Unit
                val phase = this.slot2 as MutableState<GlowPhase>
                val pauseFocus = this.slot0 as MutableIntState
                val prefs = this.slot4 as GlowPrefs
                val game = this.slot3 as MutableState<Any?>
                val menuFocus = this.slot5 as MutableIntState
                when (phase.value.ordinal) {
                    0 -> play()
                    1, 2 -> {
                        pauseFocus.intValue = 0
                        phase.value = GlowPhase.PAUSED
                    }
                    3, 4 -> {
                        glowMazeKeepBest(prefs, game)
                        phase.value = GlowPhase.MENU
                        menuFocus.intValue = 0
                    }
                }
            }
            7 -> {
                val play = this.slot1 as () -> kotlin.Unit
                val phase = this.slot2 as MutableState<SudokuPhase>
                val pauseFocus = this.slot0 as MutableIntState
                val board = this.slot3 as MutableState<Any?>
                val prefs = this.slot4 as SudokuPrefs
                val menuFocus = this.slot5 as MutableIntState
                // In the sudoku branch, ordinal 1 is an explicit no-op, ordinal 2 pauses, ordinal
                // 3 resumes, and ordinals 4 and 5 save and show the menu.
                when (phase.value.ordinal) {
                    0 -> play()
                    1 -> {}
                    2 -> {
                        pauseFocus.intValue = 0
                        phase.value = SudokuPhase.PAUSED
                    }
                    3 -> phase.value = SudokuPhase.PLAYING
                    4, 5 -> {
                        // The board is cast to its nullable game type here because saveSudoku
                        // takes that type. The generic cast is unchecked.
                        saveSudoku(board as MutableState<SudokuGame?>, prefs)
                        menuFocus.intValue = 0
                        phase.value = SudokuPhase.MENU
                    }
                }
            }
            else -> {
                // This branch serves classId 1 and every id not matched above. With ordinals 0 to
                // 3 only, it pauses from ordinal 1 and saves from ordinals 2 and 3.
                val play = this.slot1 as () -> kotlin.Unit
                val phase = this.slot2 as MutableState<WordGuessPhase>
                val pauseFocus = this.slot0 as MutableIntState
                val prefs = this.slot4 as WordGuessPrefs
                val game = this.slot3 as MutableState<Any?>
                val menuFocus = this.slot5 as MutableIntState
                when (phase.value.ordinal) {
                    0 -> play()
                    1 -> {
                        pauseFocus.intValue = 0
                        phase.value = WordGuessPhase.PAUSED
                    }
                    2, 3 -> {
                        wordGuessSave(prefs, game)
                        menuFocus.intValue = 0
                        phase.value = WordGuessPhase.MENU
                    }
                }
            }
        }
        return kotlin.Unit
    }
}
