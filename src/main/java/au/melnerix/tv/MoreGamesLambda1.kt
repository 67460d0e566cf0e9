/*
 * Packs twenty-two composable calls into one two-argument function object. A constructor fixes
 * typeId and up to three captured values, and invoke later casts them back and forwards them with
 * the composer passed as p1. Most branches build the changed mask from use3 or from the constant 1
 * through Updater.updateChangedFlags, and p2 is read only by case 5. Any typeId outside 0 to 21
 * reaches the SnakeHud branch. The casts assume the constructor stored values of the matching
 * types, so a mismatched typeId fails with a ClassCastException when invoke runs.
 */
package au.melnerix.tv

import androidx.compose.animation.core.Transition
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.lazy.LazyListItemProviderImpl
import androidx.compose.foundation.lazy.grid.LazyGridItemProviderImpl
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.lifecycle.Lifecycle

/**
 * Composable call-site lambdas selected by [typeId]; [use1] and [use2] are the captured
 * values and [use3] the captured index or changed flags.
 */
class MoreGamesLambda1 : Function2<Any?, Any?, Any?> {

    /**
     * Dispatches on typeId and always returns Unit. Where a branch writes use3 or 1, the lowest
     * bit of the captured mask is set before updateChangedFlags. Branches that pass 1 alone ignore
     * any captured mask and hand use3 on as an ordinary argument, such as the int of the game
     * fields.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (typeId) {
            21 -> TvGridKt.RiverField(use1 as RiverRunGame, use3, use2 as Modifier, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            20 -> TvGridKt.PaperStreet(use1 as PaperRoundGame, use3, use2 as Modifier, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            19 -> OnDemandPlayerScreenKt.OdSubtitleLookPage(use1 as OdSubtitleLook, use3, use2 as Modifier, p1 as ComposerImpl, Updater.updateChangedFlags(385))
            18 -> {
                val keyboard = PremiumKeyboard
                OnDemandActivityKt.OdSearchKeyboard(use1 as Modifier, use2 as () -> Unit, p1 as ComposerImpl, Updater.updateChangedFlags(use3 or 1))
            }
            17 -> IptvSideMenuKt.IptvKeyHints(use1 as List<*>, use2 as Modifier, p1 as ComposerImpl, Updater.updateChangedFlags(use3 or 1))
            16 -> IptvClassicActivityKt.SettingsPanel(use1 as IptvStatus, use2 as ArrayList<*>, use3, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            15 -> OdFocus.InvadersField(use1 as InvadersGame, use3, use2 as Modifier, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            14 -> GtvPace.GlowBoard(use1 as GlowMazeGame, use3, use2 as Modifier, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            13 -> GtvPace.DeepWorld(use1 as DeepShaftGame, use3, use2 as FloatArray, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            12 -> DashboardKt.DownloadProgressText(use1 as String, use2 as DownloadProgress, p1 as ComposerImpl, Updater.updateChangedFlags(use3 or 1))
            11 -> GtvPace.BurrowBanner(use1 as String, use2 as String, p1 as ComposerImpl, Updater.updateChangedFlags(use3 or 1))
            10 -> GtvPace.BurrowGarden(use1 as BurrowGame, use3, use2 as Modifier, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            9 -> GtvPace.AppsFolderContent(use1 as List<*>, use3, use2 as Set<*>, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            // Here the mask is updated from use3 first and only then has its lowest bit set, which
            // is the reverse order of the neighbouring branches.
            8 -> (use1 as ComposableLambdaImpl).invoke(use2, p1 as ComposerImpl, Updater.updateChangedFlags(use3) or 1)
            7 -> Updater.CompositionLocalProvider(use1 as Array<ProvidedValue<*>>, use2 as Function2<*, *, *>, p1 as ComposerImpl, Updater.updateChangedFlags(use3 or 1))
            6 -> Updater.CompositionLocalProvider(use1 as ProvidedValue<*>, use2 as ComposableLambdaImpl, p1 as ComposerImpl, Updater.updateChangedFlags(use3 or 1))
            5 -> {
                val provider = use1 as LazyLayoutItemProvider
                val composer = p1 as ComposerImpl
                val changed = p2 as Int
                // Here p2, not use3, is the changed mask. When its low two bits are not 2, the
                // first argument is true and the item is composed. For example, changed = 3 always
                // composes, while changed = 2 leaves the decision to the composer, which may skip
                // to the group end.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The item at index use3 is composed with use2 as its key, so use2 must be
                    // non-null or the !! throws a NullPointerException.
                    provider.Item(use3, use2!!, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            // The grid and list providers in cases 4 and 3 also need a non-null use2 as the key,
            // with use3 as the item index.
            4 -> (use1 as LazyGridItemProviderImpl).Item(use3, use2!!, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            3 -> (use1 as LazyListItemProviderImpl).Item(use3, use2!!, p1 as ComposerImpl, Updater.updateChangedFlags(1))
            2 -> ImageKt.Canvas(use1 as Modifier, use2 as DrawScope.() -> Unit, p1 as ComposerImpl, Updater.updateChangedFlags(use3 or 1))
            1 -> (use1 as Transition<Any?>).animateTo(use2, p1 as ComposerImpl, Updater.updateChangedFlags(use3 or 1))
            0 -> OdFocus.OnLifecycleEvent(use1 as Lifecycle.Event, use2 as () -> Unit, p1 as ComposerImpl, Updater.updateChangedFlags(use3 or 1))
            else -> TvGridKt.SnakeHud(use1 as SnakeGame, use3, use2 as SnakeMode, p1 as ComposerImpl, Updater.updateChangedFlags(1))
        }
        return Unit
    }

    /**
     * Selects the branch of invoke. The specialised constructors fix it to 5, 18 or 16, and the
     * others take it from the caller.
     */
    val typeId: Int

    /**
     * General form: the caller-supplied typeId must agree with the types stored in use1 and use2,
     * since nothing checks them before invoke.
     */
    constructor(use3: Int, typeId: Int, use1: Any?, use2: Any?) {
        this.typeId = typeId
        this.use1 = use1
        this.use2 = use2
        this.use3 = use3
    }

    /**
     * Captures a lazy item call for case 5; use3 becomes the item index and use2 the key handed to
     * Item.
     */
    constructor(use3: Int, provider: LazyLayoutItemProvider, use2: Any?) {
        this.typeId = 5
        this.use1 = provider
        this.use3 = use3
        this.use2 = use2
    }

    constructor(modifier: Modifier, function: () -> Unit, use3: Int) {
        this.typeId = 18
        val keyboard = PremiumKeyboard
        this.use1 = modifier
        this.use2 = function
        this.use3 = use3
    }

    /**
     * Builds case 16. The extra argument is not stored, and use3 reaches SettingsPanel as an
     * ordinary argument rather than as a changed mask.
     */
    constructor(status: IptvStatus, list: ArrayList<*>, use3: Int, extra: Int) {
        this.typeId = 16
        this.use1 = status
        this.use2 = list
        this.use3 = use3
    }

    /**
     * Stores the same fields as the four-argument general constructor but in a different parameter
     * order; extra is not stored.
     */
    constructor(use1: Any?, use3: Int, use2: Any?, extra: Int, typeId: Int) {
        this.typeId = typeId
        this.use1 = use1
        this.use3 = use3
        this.use2 = use2
    }

    /**
     * use1 and use2 hold the captured arguments as Any? and are cast back per branch. use3 is
     * either an ordinary int argument or the captured changed mask, depending on the branch.
     */
    val use1: Any?
    val use2: Any?
    val use3: Int
}
