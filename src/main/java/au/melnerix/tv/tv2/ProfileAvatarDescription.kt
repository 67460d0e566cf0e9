/*
 * Acts as a semantics block that labels a profile picture for accessibility services using the
 * choice's label.
 */
package au.melnerix.tv.tv2

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** Accessible label for a profile picture. */
class ProfileAvatarDescription(private val choice: AvatarChoice) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // For example, the built-in Blue choice reads "Profile picture: Blue".
        receiver.contentDescription = "Profile picture: ${choice.label}"
    }
}
