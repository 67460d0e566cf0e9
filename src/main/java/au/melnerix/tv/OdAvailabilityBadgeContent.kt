/*
 * Calls OdAvailabilityBadge with the stored text and fixed flags of 1 whenever invoked; the
 * incoming changed value is ignored.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class OdAvailabilityBadgeContent(private val text: String) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        OdAvailabilityBadge(text, composer, Updater.updateChangedFlags(1))
    }
}
