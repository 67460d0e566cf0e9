/*
 * Replays one of seven composable calls, chosen by variant, from three stored objects and an Int.
 * Most branches OR the Int with 1 and pass it through updateChangedFlags as the changed mask. In
 * variant 1 the Int is an item index instead.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

import au.melnerix.tv.tv2.AvatarChoice

import kotlin.UnsignedKt

class DashboardLambda135 (
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val integer: Int,
    // selects the call made in invoke()
    private val variant: Int
) : Function2<Any?, Any?, Unit> {

    /**
     * Maps key to second, contentType to third and index to integer, and fixes variant 1. The
     * changed argument is not kept.
     */
    constructor(lazyLayoutItemProvider: LazyLayoutItemProvider, key: Any?, index: Int, contentType: Any?, changed: Int) : this(lazyLayoutItemProvider, key, contentType, index, 1)

    override fun invoke(composer: Any?, changed: Any?) {
        composer as Composer
        changed as Int
        when (variant) {
            0 -> {
                ForecastHint(first as ImageVector, second as String, third as String, composer, updateChangedFlags(integer or 1))
            }
            1 -> {
                // second and third are passed through uncast, since key and contentType are typed
                // Any?, and the mask is updateChangedFlags(1).
                LazyLayoutKt.SkippableItem_JVlU9Rs(first as LazyLayoutItemProvider, second, integer, third, composer, updateChangedFlags(1))
            }
            // A null second throws NullPointerException at the !!, just as in variant 4.
            2 -> {
                (first as LazySaveableStateHolder).SaveableStateProvider(second!!, third as ComposableLambdaImpl, composer, updateChangedFlags(integer or 1))
            }
            // Unlike in the other branches, 1 is ORed in after updateChangedFlags(integer) rather
            // than before it.
            3 -> {
                (first as ComposableLambdaImpl).invoke(second, third, composer, updateChangedFlags(integer) or 1)
            }
            4 -> {
                (first as SaveableStateHolderImpl).SaveableStateProvider(second!!, third as ComposableLambdaImpl, composer, updateChangedFlags(integer or 1))
            }
            5 -> {
                OdFocus.MahjongBoard(first as MahjongUi, second as MahjongGame, third as Modifier, composer, updateChangedFlags(integer or 1))
            }
            else -> {
                UnsignedKt.PictureFace(first as AvatarChoice, second as Modifier, third as ComposableLambdaImpl, composer, updateChangedFlags(integer or 1))
            }
        }
    }
}
