package au.melnerix.tv

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

// Re-runs one of the multiview composables that take the model and the multiview when its scope recomposes.
class MvModelRestart(
    val model: IptvModel,
    val multiview: IptvMultiview,
    changed: Int,
    val variant: Int,
) : (Composer, Int) -> Unit {

    /**
     * The flags passed to invoke are ignored. Each call builds its flags from the fixed value 1.
     */
    override fun invoke(composer: Composer, flags: Int) {
        when (variant) {
            0 -> OdFocus.IptvMultiviewLayers(model, multiview, composer, Updater.updateChangedFlags(1))
            1 -> OdFocus.MvHeaderAndMeta(model, multiview, composer, Updater.updateChangedFlags(1))
            // Variants 1 and 2 both re-run MvHeaderAndMeta. Any variant above 2 re-runs
            // MvOverlayLayer.
            2 -> OdFocus.MvHeaderAndMeta(model, multiview, composer, Updater.updateChangedFlags(1))
            else -> OdFocus.MvOverlayLayer(model, multiview, composer, Updater.updateChangedFlags(1))
        }
    }
}
