/*
 * Keeps the arguments of one GtvGameCard, WidgetFrame, ContinueWidget, GameOverlay or SnakeMenu
 * call and replays it when invoked with a composer. Three constructors fix classId themselves. The
 * game constructor takes it from the caller, giving 0 for GtvGameCard or 2 for ContinueWidget.
 * empty always holds the constructor's one Boolean argument. fourth holds either the changed mask
 * or a plain value, depending on classId.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

// Recomposition callback for GtvGameCard, WidgetFrame, ContinueWidget, GameOverlay or SnakeMenu,
// chosen by classId.
class DashboardLambda96 : (Any?, Any?) -> Any {
    val classId: Int
    /**
     * Holds the game, content lambda, app list, title or SnakeMode, depending on classId.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Int
    /**
     * Holds playing, onlineReady, selected or enabled, depending on the constructor. It does not
     * say whether anything is empty.
     */
    val empty: Boolean

    /**
     * value is stored in fourth and changed is dropped, so the GameOverlay branch uses mask 1.
     */
    constructor(value: Int, changed: Int, title: String, subtitle: String, art: List<*>, playing: Boolean) {
        classId = 3
        this.first = title
        this.second = subtitle
        this.third = art
        this.fourth = value
        this.empty = playing
    }

    /**
     * As with GameOverlay, value is stored in fourth and changed is not kept.
     */
    constructor(value: Int, mode: SnakeMode, start: SnakeStart, onlineReady: Boolean, prefs: SnakePrefs, changed: Int) {
        classId = 4
        this.fourth = value
        this.first = mode
        this.second = start
        this.empty = onlineReady
        this.third = prefs
    }

    /**
     * The caller's classId must be 0 (first is a GameInfo) or 2 (first is a List) to match the
     * casts in invoke.
     */
    constructor(game: Any?, selected: Boolean, modifier: Modifier, onClick: () -> Unit, changed: Int, classId: Int) {
        this.classId = classId
        this.first = game
        this.empty = selected
        this.second = modifier
        this.third = onClick
        this.fourth = changed
    }

    /**
     * The content lambda goes into first, while the modifier and onClick take the same slots as in
     * the game constructor.
     */
    constructor(enabled: Boolean, modifier: Modifier, onClick: () -> Unit, content: ComposableLambdaImpl, changed: Int) {
        classId = 1
        this.empty = enabled
        this.second = modifier
        this.third = onClick
        this.first = content
        this.fourth = changed
    }

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (classId) {
            0 -> {
                // The cast fails unless the game constructor was given a GameInfo.
                val game = first as GameInfo
                GtvGameCard(
                    game,
                    empty,
                    second as Modifier,
                    third as () -> Unit,
                    p1 as ComposerImpl,
                    Updater.updateChangedFlags(fourth or 1),
                )
            }
            // The changed mask in fourth gets its lowest bit set, as in the GtvGameCard and
            // ContinueWidget branches.
            1 -> {
                WidgetFrame(
                    empty,
                    second as Modifier,
                    third as () -> Unit,
                    first as ComposableLambdaImpl,
                    p1 as ComposerImpl,
                    Updater.updateChangedFlags(fourth or 1),
                )
            }
            2 -> {
                // first is taken as a List here, not a GameInfo.
                val apps = first as List<*>
                ContinueWidget(
                    apps,
                    empty,
                    second as Modifier,
                    third as () -> Unit,
                    p1 as ComposerImpl,
                    Updater.updateChangedFlags(fourth or 1),
                )
            }
            3 -> {
                val title = first as String
                val status = second as String
                val art = third as List<*>
                // fourth goes in as the plain value, not as a changed mask.
                GtvPace.GameOverlay(
                    fourth,
                    Updater.updateChangedFlags(1),
                    p1 as ComposerImpl,
                    title,
                    status,
                    art,
                    empty,
                )
            }
            else -> {
                val mode = first as SnakeMode
                val start = second as SnakeStart
                val prefs = third as SnakePrefs
                // fourth is passed first as the value, and the flags are the fixed mask 1.
                SnakeMenu(
                    fourth,
                    mode,
                    start,
                    empty,
                    prefs,
                    p1 as ComposerImpl,
                    Updater.updateChangedFlags(1),
                )
            }
        }
        // Every branch ends here and returns Unit to satisfy the Any return type.
        return Unit
    }
}
