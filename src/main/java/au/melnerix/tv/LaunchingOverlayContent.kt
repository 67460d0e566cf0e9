/*
 * Calls LaunchingOverlay with the stored text against the given composer, using fixed flags of 1
 * and ignoring the incoming changed value.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class LaunchingOverlayContent(private val text: String) : Function2<ComposerImpl, Int, Unit> {
    override fun invoke(composer: ComposerImpl, changed: Int) {
        val changed1 = Updater.updateChangedFlags(1)
        LaunchingOverlay(text, composer, changed1)
    }
}
