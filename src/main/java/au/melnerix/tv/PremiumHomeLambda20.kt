/*
 * Recomposition callback that calls PremiumClip again with the stored values: preview target,
 * content and overlay lambdas, modifier, the two Long values, the trailer and favourite callbacks,
 * and the playing flag. Either classId leads to the same call.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/* compiled from: PremiumHome.kt */
class PremiumHomeLambda20(
    val previewTarget: OdPreviewTarget?,
    val hero: Boolean,
    val content: Function2<Any?, Any?, Any?>?,
    val overlay: Function2<Any?, Any?, Any?>?,
    val modifier: Modifier?,
    val startValue: Long,
    val endValue: Long,
    val onTrailerPlayingChange: Function1<Any?, Any?>?,
    val onFavouriteChange: Function0<Any?>?,
    val playing: Boolean,
    val changed: Int,
    val default: Int,
    val classId: Int
) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(impl: ComposerImpl, ignored: Int) {
        val i = classId
        when (i) {
            0 -> {
                val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
                // Only the changed flags get the lowest bit set before Updater.updateChangedFlags;
                // the default mask is passed as stored. With changed = 0 and default = 16,
                // PremiumClip receives the result for 1, plus 16 unchanged.
                PremiumHomeKt.PremiumClip(previewTarget, hero, content, overlay, modifier, startValue, endValue,
                    onTrailerPlayingChange, onFavouriteChange, playing, impl, updateChangedFlags, default)
            }
            else -> {
                val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
                PremiumHomeKt.PremiumClip(previewTarget, hero, content, overlay, modifier, startValue, endValue,
                    onTrailerPlayingChange, onFavouriteChange, playing, impl, updateChangedFlags, default)
            }
        }
    }
}
