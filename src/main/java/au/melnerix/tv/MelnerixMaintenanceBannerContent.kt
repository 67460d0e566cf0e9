/*
 * Calls OdFocus.MelnerixMaintenanceBanner with the stored text against the given composer, using
 * fixed flags of 1 and ignoring the incoming changed value.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class MelnerixMaintenanceBannerContent(private val text: String) : Function2<ComposerImpl, Int, Unit> {
    override operator fun invoke(composer: ComposerImpl, changed: Int) {
        OdFocus.MelnerixMaintenanceBanner(text, composer, Updater.updateChangedFlags(1))
    }
}
