/*
 * Recomposition callback that keeps the arguments of one of two composables in shared untyped
 * slots. When the Compose runtime invokes it with a composer, it casts the slots back and calls
 * that composable again. The secondary constructor used fixes classId, and each constructor maps
 * its arguments into the slots in its own order, so a slot means different things per variant.
 * Both branches set the lowest bit of the stored flags before passing them through
 * Updater.updateChangedFlags.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater

/**
 * Recomposition callback shared by a premium row section (classId 0)
 * and a retro picture cover (classId 1).
 */
class PremiumHomeLambda11 private constructor(
    val classId: Int,
    val guide: Boolean,
    val title: String?,
    val subject: Any?,
    val position: Int,
    val allowCaps: Boolean,
    val focused: Boolean,
    val detail: Any?,
    val action: Any?,
    val changed: Int
) : Function2<ComposerImpl, Int, Unit> {

    /**
     * Picture-cover variant: channel goes into subject, caption into detail, subtitle into action,
     * the changed flags into position and the defaults into changed. With changed = 6 and default
     * = 2, position holds 6 and changed holds 2.
     */
    constructor(
        channel: RetroChannel?, guide: Boolean, allowCaps: Boolean, title: String?, focused: Boolean,
        caption: String?, subtitle: String?, changed: Int, default: Int
    ) : this(1, guide, title, channel, changed, allowCaps, focused, caption, subtitle, default)

    constructor(
        guide: Boolean, title: String?, cards: List<Any?>?, position: Int, allowCaps: Boolean, focused: Boolean,
        previewTarget: OdPreviewTarget?, onCardClick: Function4<Any?, Any?, Any?, Any?, Any?>?, changed: Int
    ) : this(0, guide, title, cards, position, allowCaps, focused, previewTarget, onCardClick, changed)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(impl: ComposerImpl, ignored: Int) {
        when (classId) {
            0 -> {
                val list = subject as List<Any?>?
                val target = detail as OdPreviewTarget?
                val function = action as Function4<Any?, Any?, Any?, Any?, Any?>?
                val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
                PremiumHomeKt.PremiumRowSection(guide, title, list, position, allowCaps, focused, target, function, impl,
                    updateChangedFlags)
            }
            else -> {
                val channel = subject as RetroChannel?
                val caption = detail as String?
                val subtitle = action as String?
                // In this variant the position slot carries the changed flags and the last slot the defaults
                val updateChangedFlags = Updater.updateChangedFlags(position or 1)
                RetroTvViewsKt.PictureCover(channel, guide, allowCaps, title, focused, caption, subtitle, impl,
                    updateChangedFlags, changed)
            }
        }
    }
}
