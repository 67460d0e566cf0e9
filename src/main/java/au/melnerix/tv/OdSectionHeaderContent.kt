/*
 * Calls OdSectionHeader with the stored text and fixed flags of 1 whenever invoked; the incoming
 * changed value is ignored.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class OdSectionHeaderContent(private val text: String) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        OdSectionHeader(text, composer, Updater.updateChangedFlags(1))
    }
}
