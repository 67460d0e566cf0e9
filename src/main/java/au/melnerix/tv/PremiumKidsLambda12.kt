package au.melnerix.tv

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString

/**
 * Semantics block exposing an item's title as its text; both kinds do the same.
 */
class PremiumKidsLambda12(val item: OdItem, val kind: Int) : (SemanticsPropertyReceiver) -> Unit {

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        when (kind) {
            // The title is read each time the block runs, not when it is created.
            0 -> receiver.text = AnnotatedString(item.title)
            else -> receiver.text = AnnotatedString(item.title)
        }
    }
}
