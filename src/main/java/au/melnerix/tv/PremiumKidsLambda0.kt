/*
 * Replays one recorded call to either composable: the constructor used sets kind and fills three
 * untyped slots, and invoke casts each slot back by kind before passing it on with the given
 * composer.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/**
 * Recomposition restart shared by [KidsSwitchOverlay] (kind 0) and [OdPersonSheet] (kind 1).
 */
class PremiumKidsLambda0 : (ComposerImpl, Int) -> Unit {
    /**
     * Chooses both the target composable and the casts in invoke; any value other than 0 reaches
     * OdPersonSheet.
     */
    val kind: Int
    val first: Any?
    val flag: Boolean
    val second: Any?
    val third: Any?

    constructor(person: OdPerson, flag: Boolean, list: List<*>, pos: GridPos, changed: Int) {
        kind = 1
        first = person
        this.flag = flag
        // The list is stored untyped and later cast to List<Nothing> for OdPersonSheet.
        second = list
        third = pos
    }

    constructor(
        flag: Boolean,
        onCovered: () -> Unit,
        ready: () -> Boolean,
        onDone: () -> Unit,
        changed: Int
    ) {
        kind = 0
        this.flag = flag
        first = onCovered
        second = ready
        third = onDone
    }

    /**
     * The casts hold because each constructor stores values of the types its kind expects.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: ComposerImpl, changed: Int) {
        when (kind) {
            0 -> KidsSwitchOverlay(
                flag,
                first as () -> Unit,
                second as () -> Boolean,
                third as () -> Unit,
                composer,
                Updater.updateChangedFlags(49)
            )
            else -> OdPersonSheet(
                first as OdPerson,
                flag,
                second as List<Nothing>,
                third as GridPos,
                composer,
                Updater.updateChangedFlags(1)
            )
        }
    }
}
