/*
 * Stores a model and a channel so that PreviewCaption can be composed later from a two-argument
 * call. Every classId reaches the same PreviewCaption call with a change mask of 1, so the id does
 * not change what is drawn.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

class IptvGuidePreviewLambda private constructor(private val first: Any?, private val second: Any?, private val classId: Int) : Function2<Any?, Any?, Unit> {
    constructor(model: IptvModel, channel: IptvChannel, flags: Int, classId: Int) : this(model, channel, classId)
    override fun invoke(composer: Any?, changedFlags: Any?) {
        val c = composer as ComposerImpl
        val changed = Updater.updateChangedFlags(1)
        when (classId) {
            0 -> PreviewCaption(first as IptvModel, second as IptvChannel, c, changed)
            1 -> PreviewCaption(first as IptvModel, second as IptvChannel, c, changed)
            else -> PreviewCaption(first as IptvModel, second as IptvChannel, c, changed)
        }
    }
}
