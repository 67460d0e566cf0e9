/*
 * Holds the picker state and a kind number, so that one restart function can call again whichever
 * picker composable recomposition needs. The kind picks the call, and every branch passes on the
 * same state and the given composer.
 */
package au.melnerix.tv.tv2

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

/** Restarts one part of the avatar picker on recomposition; [kind] selects which part. */
class AvatarPickerLambda0(
    private val state: AvatarPickerState,
    private val kind: Int,
) : (ComposerImpl, Int) -> Unit {
    override fun invoke(composer: ComposerImpl, flags: Int) {
        // Kinds 0, 1 and 2 are matched exactly. Any other value, negatives included, falls through
        // to Tabs.
        when (kind) {
            0 -> {
                AvatarPicker(
                    state,
                    composer,
                    updateChangedFlags(1)
                )
            }

            1 -> {
                SearchKeys(
                    state,
                    composer,
                    updateChangedFlags(1)
                )
            }

            2 -> {
                PreviewPane(
                    state,
                    composer,
                    updateChangedFlags(1)
                )
            }

            else -> {
                Tabs(
                    state,
                    composer,
                    updateChangedFlags(1)
                )
            }
        }
    }
}
