/*
 * Renders one button by choosing among seven button composables by classId and passing each the
 * same stored label, enabled flag, description and default mask. The flags argument of invoke is
 * never read. Only the stored changed value feeds the flags passed on.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class ButtonRowLambda(
    private val changed: Int,
    private val defaultMask: Int,
    private val classId: Int,
    private val label: String,
    private val description: String,
    private val enabled: Boolean,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, flags: Int) {
        // The flags are computed once, before the branch, so every button receives the same value
        // for the same stored changed.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 0x1)
        // Ids 0 to 5 each pick one button; any other id, such as 9 or -1, falls through to
        // RiverButton.
        when (classId) {
            0 -> MenuButton(label, enabled, description, composer, updateChangedFlags, defaultMask)
            1 -> GtvPace.BlocksButton(label, enabled, description, composer, updateChangedFlags, defaultMask)
            2 -> GtvPace.BurrowButton(label, enabled, description, composer, updateChangedFlags, defaultMask)
            3 -> GtvPace.GlowButton(label, enabled, description, composer, updateChangedFlags, defaultMask)
            4 -> OdFocus.InvadersButton(label, enabled, description, composer, updateChangedFlags, defaultMask)
            5 -> PaperButton(label, enabled, description, composer, updateChangedFlags, defaultMask)
            else -> au.melnerix.tv.RiverButton(label, enabled, description, composer, updateChangedFlags, defaultMask)
        }
    }
}
