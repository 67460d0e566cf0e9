/*
 * Reacts to lifecycle events in one of two ways chosen by typeId. With typeId 0 it runs the
 * callback held in a MutableState whenever the event equals use1. With any other typeId it waits
 * for ON_CREATE and then hands the activity's OnBackInvokedDispatcher to an
 * OnBackPressedDispatcher.
 */
package au.melnerix.tv

import android.window.OnBackInvokedDispatcher
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Lifecycle observers selected by [typeId]: 0 runs the current callback on a matching
 * event, otherwise the back dispatcher is bound to the activity's invoked dispatcher on create.
 */
class MoreGamesLambda7 : LifecycleEventObserver {

    override fun onStateChanged(src: LifecycleOwner, ev: Lifecycle.Event) {
        when (typeId) {
            // The state is read at event time, so replacing its value changes the callback without
            // re-registering the observer.
            0 -> if (ev == use1) (use2 as MutableState<() -> Unit>).value()
            else -> {
                val dispatcher = use1 as OnBackPressedDispatcher
                val activity = use2 as ComponentActivity
                if (ev == Lifecycle.Event.ON_CREATE) {
                    val invoker: OnBackInvokedDispatcher = ComponentActivity.Api33Impl.getOnBackInvokedDispatcher(activity)
                    dispatcher.invokedDispatcher = invoker
                    // Registration is refreshed right after attaching, so the new dispatcher
                    // reflects callbacks that were already enabled before ON_CREATE.
                    dispatcher.updateBackInvokedCallbackState(dispatcher.hasEnabledCallbacks)
                }
            }
        }
    }

    val typeId: Int
    /**
     * use1 is the awaited event for typeId 0 and the OnBackPressedDispatcher otherwise; use2 is
     * the callback state or the activity.
     */
    constructor(use1: Any?, typeId: Int, use2: Any?) {
        this.typeId = typeId
        this.use1 = use1
        this.use2 = use2
    }
    val use1: Any?
    val use2: Any?
}
