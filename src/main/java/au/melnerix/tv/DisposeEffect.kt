/*
 * Implements a Compose DisposableEffectResult whose dispose() undoes one of many kinds of
 * registration, picked by the integer classId and applied to an owner and observer held untyped.
 * Each branch casts both values to the types it expects, so a pair that does not match its id
 * makes dispose throw ClassCastException. The file-level suppression lets branches reach Compose
 * members that are normally invisible, such as transition animation lists and the insets holder's
 * access count.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package au.melnerix.tv

import android.content.ComponentCallbacks2
import android.content.Context
import android.view.View
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.Transition
import androidx.compose.foundation.layout.WindowInsetsHolder
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** DisposableEffectResult whose teardown is selected by [classId]. */
class DisposeEffect(
    private val owner: Any?,
    private val classId: Int,
    private val observer: Any?,
) : DisposableEffectResult {
    /**
     * The casts to generic Transition types cannot be checked at runtime, hence the unchecked
     * suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun dispose() {
        // Any id outside 0..18 falls to the else branch, which treats owner as a View and calls
        // OdScreenAwake.set with false.
        when (classId) {
            0 -> (owner as LifecycleOwner).lifecycle.removeObserver((observer as androidx.lifecycle.LifecycleEventObserver))
            1 -> (owner as InfiniteTransition)._animations.remove((observer as InfiniteTransition.TransitionAnimationState<*, *>))
            2 -> (owner as Transition<*>)._transitions.remove(observer as Transition<*>)
            // A deferred animation that never received data has nothing to remove, so a null data
            // leaves the transition untouched.
            3 -> (owner as Transition<Any?>).let { transition -> (observer as Transition<Any?>.DeferredAnimation<*, *>).data?.let { transition._animations.remove(it.animation) } }
            4 -> (owner as Transition<Any?>)._animations.remove(observer as Transition<Any?>.TransitionAnimationState<*, *>)
            5 -> {
                // The count is decremented before the test: from 2 it becomes 1 and the listeners
                // stay; from 1 it becomes 0 and all three are cleared.
                val holder = owner as WindowInsetsHolder
                val view = observer as View
                // The listeners are removed once the last accessor is gone.
                if (--holder.accessCount == 0) {
                    ViewCompat.setOnApplyWindowInsetsListener(view, null)
                    ViewCompat.setWindowInsetsAnimationCallback(view, null)
                    view.removeOnAttachStateChangeListener(holder.insetsListener)
                }
            }
            // This branch adds the key to previouslyComposedKeys rather than removing a
            // registration.
            6 -> (owner as androidx.compose.foundation.lazy.layout.LazySaveableStateHolder).previouslyComposedKeys.plusAssign((observer as Any))
            7 -> (owner as Context).applicationContext.unregisterComponentCallbacks(observer as ComponentCallbacks2)
            8 -> (owner as Context).applicationContext.unregisterComponentCallbacks(observer as ComponentCallbacks2)
            9 -> (owner as LifecycleOwner).lifecycle.removeObserver((observer as androidx.lifecycle.LifecycleEventObserver))
            // A null lifecycle is skipped by the safe call instead of failing the cast.
            10 -> (owner as androidx.lifecycle.Lifecycle?)?.removeObserver((observer as androidx.lifecycle.LifecycleEventObserver))
            11 -> (owner as androidx.lifecycle.Lifecycle?)?.removeObserver((observer as androidx.lifecycle.LifecycleEventObserver))
            // The owner callback is invoked with null first, then the tone generator is released
            // if one exists.
            12 -> {
                (owner as (Any?) -> Any?).invoke(null)
                (observer as android.media.ToneGenerator?)?.release()
            }
            13 -> (owner as LifecycleOwner).lifecycle.removeObserver((observer as androidx.lifecycle.LifecycleEventObserver))
            // The listener is removed before the player is released.
            14 -> (owner as ExoPlayer).let { player -> player.removeListener((observer as Player.Listener)).also { player.release() } }
            15 -> (owner as LifecycleOwner).lifecycle.removeObserver((observer as androidx.lifecycle.LifecycleEventObserver))
            16 -> (owner as ExoPlayer).let { player -> player.removeListener((observer as Player.Listener)).also { player.release() } }
            17 -> (owner as LifecycleOwner).lifecycle.removeObserver((observer as androidx.lifecycle.LifecycleEventObserver))
            18 -> (owner as LifecycleOwner).lifecycle.removeObserver((observer as androidx.lifecycle.LifecycleEventObserver))
            else -> OdScreenAwake.set((owner as View), observer, false)
        }
    }
}
