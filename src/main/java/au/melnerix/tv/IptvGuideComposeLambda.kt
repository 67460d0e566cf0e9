/*
 * Packs the arguments of one of several composable calls into a single two-argument function
 * object, so the call can be replayed later with only a composer. Each constructor fills three
 * untyped slots, an int and a bits slot, and records a classId. invoke casts the slots back to the
 * types that classId expects and calls GuideRow, an Icon variant, CategoriesPanel or
 * OdFocus.GameKeyBox_KTwxG1Y. Each constructor's slot layout must match its invoke branch, or the
 * casts fail at run time.
 */
package au.melnerix.tv

import androidx.compose.material3.Icon_ww6aTOc
import androidx.compose.material3.Icon_ww6aTOc_2
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector

class IptvGuideComposeLambda private constructor(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val flags: Int,
    private val bits: Any?,
    private val classId: Int
) : Function2<Any?, Any?, Unit> {
    constructor(flags: Int, changed: Int, bits: Long, modifier: Modifier, channel: IptvChannel, model: IptvModel) : this(first = model, second = channel, third = modifier, flags = flags, bits = bits, classId = 0)
    // classId 1 draws an ImageVector icon, 2 a Painter icon.
    constructor(icon: Any?, cd: String?, modifier: Modifier, tint: Color, flags: Int, classId: Int) : this(first = icon, second = cd, third = modifier, flags = flags, bits = tint, classId = classId)
    /**
     * The tab index travels in flags and uiAt in bits, and invoke hands both back to
     * CategoriesPanel in that order.
     */
    constructor(rows: List<*>, tab: Int, channels: LinkedHashMap<String?, List<IptvChannel>>, names: Map<String?, String>, uiAt: Long, changed: Int) : this(first = rows, flags = tab, second = channels, third = names, bits = uiAt, classId = 3)
    constructor(bits: Long, handler: Function1<*, *>, action: Function0<*>, content: ComposableLambdaImpl, flags: Int) : this(first = handler, second = action, third = content, flags = flags, bits = bits, classId = 4)
    /**
     * Branches 1, 2 and 4 merge the stored flags with 1 for the change mask. Branches 0 and 3 pass
     * only 1, because there flags holds an argument rather than a mask. Any classId other than 0
     * to 3 falls to the last branch.
     */
    override fun invoke(composer: Any?, changed: Any?) {
        when (classId) {
            0 -> GuideRow(first as IptvModel, second as IptvChannel, flags, third as Modifier, bits as Long, composer as ComposerImpl, Updater.updateChangedFlags(1))
            1 -> Icon_ww6aTOc(first as ImageVector, second as String?, third as Modifier, bits as Color, composer as ComposerImpl, Updater.updateChangedFlags(flags or 1))
            2 -> Icon_ww6aTOc_2(first as Painter, second as String?, third as Modifier, bits as Color, composer as ComposerImpl, Updater.updateChangedFlags(flags or 1))
            3 -> CategoriesPanel(first as List<IptvCategory?>, flags, second as LinkedHashMap<String?, List<IptvChannel>>, third as Map<String?, String>, bits as Long, composer as ComposerImpl, Updater.updateChangedFlags(1))
            else -> OdFocus.GameKeyBox_KTwxG1Y(bits as Long, first as Function1<*, *>, second as Function0<*>, third as ComposableLambdaImpl, composer as ComposerImpl, Updater.updateChangedFlags(flags or 1))
        }
    }
}
