/*
 * Runs one of about thirty bodies, chosen by kind, using two captured values plus the one or two
 * arguments the caller supplies. Most branches forward the captured values to a screen composable
 * along with the invoking composer. Others size lazy grid columns, compose lazy items, run
 * subcomposed measurement, accumulate scrolling or clean up the slot table. Kind 2 builds a new
 * instance of this class with kind 3, so the measured content runs under the same skip check as
 * kinds 5, 7 and 10. Kinds 2, 4 and 6 return a value, and every other branch returns Unit.
 */
package au.melnerix.tv

import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.internal.throwIllegalArgumentException
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory.CachedItemContent
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.lazy.layout.SkippableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasurePolicy
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScopeImpl
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.material3.DefaultBasicAlertDialogOverride
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.ComposeNodeLifecycleCallback
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MovableContent
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.RememberObserverHolder
import androidx.compose.runtime.ReusableRememberObserverHolder
import androidx.compose.runtime.SlotWriter
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.RememberEventDispatcher
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.platform.WeakCache
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import kotlin.jvm.internal.Ref


/** Shared two-argument body for many lambdas; [kind] selects which captured call runs. */
class IptvMenusLambda6(
    private val first: Any?,
    private val kind: Int,
    private val second: Any?
) : Function2<Any?, Any?, Any?> {

    /**
     * The leading argument is dropped, and the rest are reordered into the primary constructor's
     * first, kind, second order.
     */
    constructor(unused: Int, kind: Int, first: Any?, second: Any?) : this(first, kind, second)

    override fun invoke(input: Any?, extra: Any?): Any? {
        when (kind) {
            // In the composable branches, the caller's first argument is the composer. The second
            // argument is ignored wherever no skip check is made.
            0 -> ActionsMenu(
                first as IptvModel,
                second as IptvModal.Actions,
                input as ComposerImpl,
                Updater.updateChangedFlags(1)
            )
            1 -> {
                val floatRef = first as Ref.FloatRef
                val scrollScope = second as ScrollScope
                val dy = input as Float
                // first holds the total already scrolled and input holds the new running total, so
                // only the difference is requested. With 10 stored and 25 given, scrollBy(15) runs
                // and whatever it reports as consumed is added. That leaves 25 when all of it is
                // taken, or less when scrolling stops short.
                floatRef.element += scrollScope.scrollBy(dy - floatRef.element)
            }
            2 -> {
                val policy = first as MeasurePolicy
                val content = second as ComposableLambdaImpl
                val subcomposeMeasureScope = input as SubcomposeMeasureScope
                val constraints = extra as Constraints
                // The scope pairs the subcompose scope with the incoming constraints, so the
                // content can read the size limits it is measured against.
                val boxScope = BoxWithConstraintsScopeImpl(subcomposeMeasureScope, constraints)
                // Re-enters this class as kind 3 to run the content inside the box scope.
                val lambda = IptvMenusLambda6(content, 3, boxScope)
                val composable = ComposableLambdaImpl(lambda, true, -431986394)
                return with(policy) {
                    // The content is subcomposed under the single slot id Unit, so each measure
                    // pass reuses the same slot. The resulting measurables are then measured by
                    // the captured policy with the same constraints.
                    subcomposeMeasureScope.measure(
                        subcomposeMeasureScope.subcompose(Unit, composable),
                        constraints
                    )
                }
            }
            3 -> {
                val composerImpl = input as ComposerImpl
                val i2 = extra as Int
                // shouldExecute receives whether the low two bits differ from 2, and the lowest
                // flag bit. The content runs when the composer decides work is needed and otherwise
                // skips to the group end, the same pattern used by kinds 5, 7 and 10.
                if (composerImpl.shouldExecute((i2 and 3) != 2, i2 and 1)) {
                    (first as ComposableLambdaImpl).invoke(second as BoxWithConstraintsScopeImpl,
                        composerImpl, 0
                    )
                } else {
                    composerImpl.skipToGroupEnd()
                }
            }
            4 -> {
                val fixed = first as GridCells.Fixed
                val horizontal = second as Arrangement.Horizontal
                val density = input as Density
                val constraints = extra as Constraints
                // A grid cannot split infinite width into columns, so unbounded constraints are
                // rejected before any arithmetic.
                if (constraints.maxWidth == Int.MAX_VALUE) {
                    throwIllegalArgumentException("LazyVerticalGrid's width should be bound by parent.")
                }
                val maxWidth = constraints.maxWidth
                val spacing = density.roundToPx(horizontal.spacing)
                val count = fixed.count
                // The spacing between columns is removed first, and the rest is split evenly. With
                // width 100, spacing 4 and 3 columns, available is 92, base is 30 and remainder is
                // 2. The sizes are then 31, 31 and 30, which together with the two gaps fill
                // exactly 100.
                val available = maxWidth - (count - 1) * spacing
                val base = available / count
                val remainder = available % count
                // The first `remainder` columns take one extra pixel each.
                val sizeList = ArrayList<Int>(count)
                for (column in 0 until count) {
                    sizeList.add((if (column < remainder) 1 else 0) + base)
                }
                val sizes = sizeList.toIntArray()
                val positions = IntArray(sizes.size)
                with(horizontal) {
                    // The arrangement writes each column's start offset into positions, always
                    // laid out left to right.
                    density.arrange(maxWidth, sizes, LayoutDirection.Ltr, positions)
                }
                // The column sizes and their offsets are returned together in one object.
                return WeakCache(sizes, 5, positions)
            }
            5 -> {
                val factory = first as LazyLayoutItemContentFactory
                val cached = second as CachedItemContent
                val composer2 = input as ComposerImpl
                val i3 = extra as Int
                if (composer2.shouldExecute((i3 and 3) != 2, i3 and 1)) {
                    // The provider is read fresh on every run, so the current item list is used
                    // rather than the one the cached content was created with.
                    val invoke = factory.itemProvider.invoke() as LazyLayoutItemProvider
                    var index: Int = cached.index
                    val key: Any = cached.key

                    // The item may have moved; look it up again by key.
                    if (index >= invoke.itemCount || invoke.getKey(index) != key) {
                        index = invoke.getIndex(key)
                        if (index != -1) {
                            cached.index = index
                        }
                    }
                    if (index != -1) {
                        // Found and missing items open replace groups with different keys, so the
                        // composer never mixes the item's content with the empty branch. Both
                        // groups are closed by the end call below.
                        composer2.startReplaceGroup(-1664741271)
                        SkippableItem(invoke, factory.saveableStateHolder, index, cached.key, composer2, 0)
                    } else {
                        composer2.startReplaceGroup(-1668376610)
                    }
                    composer2.end(false)
                    val changedInstance = composer2.changedInstance(cached)
                    var rememberedValue = composer2.rememberedValue()
                    // The effect callback is rebuilt only when the cached object differs from the
                    // remembered one or nothing is remembered yet. Otherwise the same instance is
                    // kept.
                    if (changedInstance || rememberedValue === Composer.Companion.Empty) {
                        rememberedValue = BricksGameLambda1(12, cached)
                        composer2.updateRememberedValue(rememberedValue)
                    }
                    // Because the effect is keyed by the item key, it is disposed and restarted
                    // whenever that key changes.
                    Updater.DisposableEffect(
                        key,
                        rememberedValue as (DisposableEffectScope) -> DisposableEffectResult,
                        composer2
                    )
                } else {
                    composer2.skipToGroupEnd()
                }
            }
            6 -> {
                val factory = first as LazyLayoutItemContentFactory
                val policy = second as LazyLayoutMeasurePolicy
                val subcomposeMeasureScope = input as SubcomposeMeasureScope
                val constraints = extra as Constraints
                return with(policy) {
                    // The measure scope combines the item factory with the subcompose scope, so
                    // the policy can compose and measure items on demand during this pass.
                    LazyLayoutMeasureScopeImpl(factory, subcomposeMeasureScope).measure(constraints)
                }
            }
            7 -> {
                val composerImpl = input as ComposerImpl
                val i4 = extra as Int
                if (composerImpl.shouldExecute((i4 and 3) != 2, i4 and 1)) {
                    (first as ComposableLambdaImpl).invoke(second as LazySaveableStateHolder,
                        composerImpl, 0
                    )
                } else {
                    composerImpl.skipToGroupEnd()
                }
            }
            8 -> (first as DefaultBasicAlertDialogOverride).BasicAlertDialog(second as MergedDispatcher,
                input as ComposerImpl, Updater.updateChangedFlags(1)
            )
            9 -> ProvideTextStyle(first as TextStyle, second as ComposableLambdaImpl,
                input as ComposerImpl, Updater.updateChangedFlags(1)
            )
            10 -> {
                val composer3 = input as ComposerImpl
                val i5 = extra as Int
                if (composer3.shouldExecute((i5 and 3) != 2, i5 and 1)) {
                    (first as MovableContent<*>).content.invoke(second,
                        composer3, 0
                    )
                } else {
                    composer3.skipToGroupEnd()
                }
            }
            11 -> {
                val dispatcher = first as RememberEventDispatcher
                val slotWriter = second as SlotWriter
                val i7 = input as Int
                // input is the slot index and extra is the data stored there. Node lifecycle
                // callbacks are queued in the dispatcher's leaving list without removing slot
                // data, and reusable holders are left alone.
                if (extra is ComposeNodeLifecycleCallback) {
                    dispatcher.leaving.add(extra)
                } else if (extra !is ReusableRememberObserverHolder) {
                    if (extra is RememberObserverHolder) {
                        // Plain remember holders are removed from the slot at that index before
                        // the dispatcher is told they are forgotten.
                        Updater.removeData(slotWriter, i7, extra)
                        dispatcher.forgetting(extra)
                    } else if (extra is RecomposeScopeImpl) {
                        Updater.removeData(slotWriter, i7, extra)
                        // Recompose scopes are likewise removed and then released. Any other data
                        // type passes through untouched.
                        extra.release()
                    }
                }
            }
            // This branch and kind 25 pass fixed flags of 7, and the last branch passes 49, while
            // the other screen branches pass 1.
            12 -> {
                ArcadeInstallScreen(
                    first as Function0<Unit>,
                    second as Function0<Unit>,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(7)
                )
            }
            13 -> WeatherDropDown(
                first as WeatherNow,
                second as androidx.compose.ui.geometry.Rect,
                input as ComposerImpl,
                Updater.updateChangedFlags(1)
            )
            14 -> {
                GtvPace.DeepShaftScreen(
                    first as Function0<Unit>,
                    second as Function1<Long, Unit>,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            15 -> {
                GtvPace.FourMenu(
                    first as FourUi,
                    second as FourPrefs,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            16 -> {
                GtvPace.FourBoard(
                    first as FourUi,
                    second as FourGame,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            17 -> {
                GtvPace.GemsMenu(
                    first as GemsUi,
                    second as GemsPrefs,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            18 -> {
                GtvPace.GemsBoard(
                    first as GemsUi,
                    second as GemsGame,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            19 -> {
                IptvLookScreen(
                    first as Function0<Unit>,
                    second as FollowedSport,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            20 -> {
                IptvEmptyCard(
                    first as IptvModel,
                    second as Modifier,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            21 -> {
                DetailsSheet(
                    first as IptvModel,
                    second as IptvModal.Details,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            22 -> {
                OdFocus.MvEntryLayer(
                    first as IptvModel,
                    second as MvEntrySheet,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            23 -> {
                IptvPickerPage(
                    first as IptvModel,
                    second as IptvPickKind,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            24 -> {
                OdFocus.MahjongLine(
                    first as List<MahjongCell>,
                    second as MjMetrics,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            25 -> {
                OdFocus.MahjongPlay(
                    first as MahjongUi,
                    second as MahjongGame,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(7)
                )
            }
            26 -> {
                OdFocus.MinesMenu(
                    first as MinesUi,
                    second as MinesPrefs,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            27 -> {
                OdFocus.MelnerixSignInScreen(
                    first as MergedDispatcher,
                    second as (Boolean) -> Unit,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            28 -> {
                // first may be null, since it is cast to a nullable Int.
                OdFilmReadyChip(
                    first as Int?,
                    second as Modifier,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(1)
                )
            }
            else -> {
                // Any kind outside 0 to 28, including negative values, runs this branch.
                OverlayKeyHandler(
                    first as (KeyEvent) -> Boolean,
                    second as ComposableLambdaImpl,
                    input as ComposerImpl,
                    Updater.updateChangedFlags(49)
                )
            }
        }
        // Branches that produce no value share this return, while kinds 2, 4 and 6 return earlier.
        return Unit
    }
}
