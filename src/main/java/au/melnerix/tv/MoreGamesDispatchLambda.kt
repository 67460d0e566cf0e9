/*
 * Packs the arguments of one of four composable calls into a single recomposition lambda. Each
 * secondary constructor fixes a classId and spreads its arguments over three untyped slots, one
 * boolean and two ints. invoke casts the slots back and re-issues the matching call with the given
 * composer.
 */
package au.melnerix.tv

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

/** Shared recomposition lambda; [classId] selects which composable is re-invoked. */
class MoreGamesDispatchLambda private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val flag: Boolean,
    private val firstInt: Int,
    private val secondInt: Int,
) : Function2<ComposerImpl, Int, Unit> {

    /**
     * Id 3: secondInt reaches QuickPageList as its changed flags, with bit 0 set.
     */
    constructor(
        firstInt: Int,
        secondInt: Int,
        title: String,
        subtitle: String,
        items: List<*>,
        flag: Boolean,
    ) : this(3, title, subtitle, items, flag, firstInt, secondInt)

    /**
     * Id 2: index is kept in firstInt and rect in third, so invoke reorders them back into
     * MvPane's parameter order.
     */
    constructor(
        multiview: IptvMultiview,
        stream: IptvStream,
        index: Int,
        rect: MvRect,
        flag: Boolean,
        changed: Int,
    ) : this(2, multiview, stream, rect, flag, index, changed)

    /**
     * Id 0: changed goes to firstInt and defaults to secondInt.
     */
    constructor(
        label: String,
        value: String,
        palette: CalmPalette,
        flag: Boolean,
        changed: Int,
        defaults: Int,
    ) : this(0, label, value, palette, flag, changed, defaults)

    constructor(
        flag: Boolean,
        index: Int,
        kb: IptvKb,
        modifier: Modifier,
        content: ComposableLambdaImpl,
        changed: Int,
    ) : this(1, kb, modifier, content, flag, index, changed)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        composer: ComposerImpl,
        `$force`: Int
    ) {
        // Each cast relies on the slot layout that the constructor chose for that id. Any id other
        // than 0, 1 or 2 goes to QuickPageList. Only case 0 passes secondInt through unchanged, as
        // a defaults mask.
        when (classId) {
            0 -> OdFocus.GameStat(first as String, second as String, third as CalmPalette, flag, composer, Updater.updateChangedFlags(firstInt or 1), secondInt)
            1 -> {
                val kb = first as IptvKb
                val modifier = second as Modifier
                val content = third as ComposableLambdaImpl
                MvResultList(flag, firstInt, kb, modifier, content, composer, Updater.updateChangedFlags(secondInt or 1))
            }
            2 -> OdFocus.MvPane(first as IptvMultiview, second as IptvStream, firstInt, third as MvRect, flag, composer, Updater.updateChangedFlags(secondInt or 1))
            else -> QuickPageList(firstInt, Updater.updateChangedFlags(secondInt or 1), composer, first as String, second as String, third as List<Nothing>, flag)
        }
    }
}
