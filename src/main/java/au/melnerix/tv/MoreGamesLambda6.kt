/*
 * Holds seven composable calls in one function object, chosen by typeId, with three captured
 * object values and two ints. Branches 2 to 5 OR use5 with 1 to form the changed mask and pass
 * use4 as an ordinary argument. Branches 0, 1 and the default instead use use4 as the mask and
 * append use5 unchanged as the last argument. The specialised constructors fix typeIds 0, 1, 3 and
 * 6; 6 and any other unmatched value reach the ProfileAvatarFace branch.
 */
package au.melnerix.tv

import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnedItemList
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import kotlin.UnsignedKt

/**
 * Composable call-site lambdas selected by [typeId]; [use1]..[use3] are the captured
 * values, [use4] and [use5] the captured ints.
 */
class MoreGamesLambda6 : Function2<Any?, Any?, Any?> {

    /**
     * p1 must be the composer and p2 is never read.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (typeId) {
            5 -> TvGridKt.TitleStrip(use1 as String, use4, use2 as GridPos, use3 as ComposableLambdaImpl, p1 as ComposerImpl, Updater.updateChangedFlags(use5 or 1))
            4 -> PremiumKidsKt.PremiumKidsHero(use1 as OdRow.KidsHero, use4, use2 as OdMystery, use3 as List<*>, p1 as ComposerImpl, Updater.updateChangedFlags(use5 or 1))
            3 -> OdFocus.MahjongTile(use4, use1 as TileLook, use2 as MjMetrics, use3 as Modifier, p1 as ComposerImpl, Updater.updateChangedFlags(use5 or 1))
            // use1 is passed uncast as the pinnable item's key and use4 as its index.
            2 -> LazyLayoutKt.LazyLayoutPinnableItem(use1, use4, use2 as LazyLayoutPinnedItemList, use3 as ComposableLambdaImpl, p1 as ComposerImpl, Updater.updateChangedFlags(use5 or 1))
            // The argument order differs from storage: use3 is the modifier, use1 the alignment
            // and use2 the content, matching the typeId 1 constructor.
            1 -> OffsetKt.BoxWithConstraints(use3 as Modifier, use1 as BiasAlignment, use2 as ComposableLambdaImpl, p1 as ComposerImpl, Updater.updateChangedFlags(use4 or 1), use5)
            0 -> OdFocus.GameHelp(use1 as String, use2 as CalmPalette, use3 as Modifier, p1 as ComposerImpl, Updater.updateChangedFlags(use4 or 1), use5)
            else -> UnsignedKt.ProfileAvatarFace(use1 as String, use3 as Modifier, use2 as ComposableLambdaImpl, p1 as ComposerImpl, Updater.updateChangedFlags(use4 or 1), use5)
        }
        return Unit
    }

    val typeId: Int

    /**
     * Builds the MahjongTile call, with use4 as the tile's int argument and use5 feeding the
     * changed mask.
     */
    constructor(use4: Int, look: TileLook, metrics: MjMetrics, modifier: Modifier, use5: Int) {
        this.typeId = 3
        this.use4 = use4
        this.use1 = look
        this.use2 = metrics
        this.use3 = modifier
        this.use5 = use5
    }

    constructor(modifier: Modifier, alignment: BiasAlignment, impl: ComposableLambdaImpl, use4: Int, use5: Int) {
        this.typeId = 1
        this.use3 = modifier
        this.use1 = alignment
        this.use2 = impl
        this.use4 = use4
        this.use5 = use5
    }

    /**
     * General form: typeId must agree with what use1 to use3 hold, since invoke casts without
     * checks.
     */
    constructor(use1: Any?, use4: Int, use2: Any?, use3: Any?, use5: Int, typeId: Int) {
        this.typeId = typeId
        this.use1 = use1
        this.use4 = use4
        this.use2 = use2
        this.use3 = use3
        this.use5 = use5
    }

    /**
     * typeId 6 has no case of its own and reaches the default ProfileAvatarFace branch.
     */
    constructor(s: String, modifier: Modifier, impl: ComposableLambdaImpl, use4: Int, use5: Int) {
        this.typeId = 6
        this.use1 = s
        this.use3 = modifier
        this.use2 = impl
        this.use4 = use4
        this.use5 = use5
    }

    constructor(s: String, palette: CalmPalette, modifier: Modifier, use4: Int, use5: Int) {
        this.typeId = 0
        this.use1 = s
        this.use2 = palette
        this.use3 = modifier
        this.use4 = use4
        this.use5 = use5
    }

    val use1: Any?
    val use2: Any?
    val use3: Any?
    val use4: Int
    /**
     * This is either part of the changed mask (branches 2 to 5) or a trailing argument passed
     * unchanged (branches 0, 1 and the default).
     */
    val use5: Int
}
