/*
 * Starts a lifecycle observer for a player screen when a DisposableEffect begins. Both branches
 * build IptvAurumActivityKtExternalSyntheticLambda10 over the same player, states, focus requester
 * and effect scope. They differ only in the variant id given to it, 0 or 1, and the number given
 * to OnLifecycleEventOnDispose, 15 or 17.
 */
package au.melnerix.tv

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

class IptvAurumActivityKtExternalSyntheticLambda3(
    val owner: LifecycleOwner,
    val player: ExoPlayer,
    val state: MutableState<*>,
    val intState: ParcelableSnapshotMutableIntState,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val requester: FocusRequester,
    val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        when (classId) {
            0 -> {
                val scope = value as DisposableEffectScope
                val observer = IptvAurumActivityKtExternalSyntheticLambda10(player,
                    scope, state, intState, secondState, thirdState, requester, 0)
                val lifecycleOwner = owner
                // The observer is attached to the owner's lifecycle before the dispose result is
                // built, and that result receives both the owner and this same observer.
                lifecycleOwner.lifecycle.addObserver(observer)
                return OnLifecycleEventOnDispose(lifecycleOwner, 15, observer)
            }
            else -> {
                val scope = value as DisposableEffectScope
                val observer = IptvAurumActivityKtExternalSyntheticLambda10(player,
                    scope, state, intState, secondState, thirdState, requester, 1)
                val lifecycleOwner = owner
                lifecycleOwner.lifecycle.addObserver(observer)
                return OnLifecycleEventOnDispose(lifecycleOwner, 17, observer)
            }
        }
    }
}
