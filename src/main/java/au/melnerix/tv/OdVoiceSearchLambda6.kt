/*
 * Each untyped field holds a different object depending on which constructor built the instance,
 * and invoke casts the fields back according to classId. The eleven-argument constructor always
 * sets classId to 0 and stores a focus requester, int array, context, recognizer array and
 * launcher. The twelve-argument constructor keeps the caller's classId and stores an ExoPlayer,
 * two int states, a coroutine scope and a seventh state. In both listener branches, invoke
 * attaches the new listener to the player before it returns the object built from that player and
 * listener.
 */
package au.melnerix.tv

import android.content.Context
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.CoroutineScope

/**
 * Shared lambda body selected by [classId]: 0 starts voice search (in-app recognizer when the
 * argument is true, otherwise the popup); 1 and 2 register a player listener in a DisposableEffect.
 */
class OdVoiceSearchLambda6 : Function1<Any?, Any?> {
    /**
     * Any value other than 0 and 1 falls through to the last branch of invoke, so 2 is never
     * checked explicitly.
     */
    val classId: Int
    /**
     * Holds a FocusRequester when classId is 0 and an ExoPlayer otherwise. The other untyped
     * fields follow the same split.
     */
    val requesterOrPlayer: Any?
    val state: MutableState<*>
    val state1: MutableState<*>
    val intsOrIntState: Any?
    val state2: MutableState<*>
    val contextOrScope: Any?
    val recognizersOrIntState: Any?
    val state3: MutableState<*>
    val state4: MutableState<*>
    val state5: MutableState<*>
    /**
     * Holds the voice-search launcher when classId is 0, and the seventh MutableState, state6, for
     * the listener branches.
     */
    val launcherOrState: Any?

    constructor(
        classId: Int,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>,
        state4: MutableState<*>,
        state5: MutableState<*>,
        state6: MutableState<*>,
        intState: ParcelableSnapshotMutableIntState,
        intState1: ParcelableSnapshotMutableIntState,
        player: ExoPlayer,
        scope: CoroutineScope
    ) {
        this.classId = classId
        this.requesterOrPlayer = player
        this.state = state
        this.state1 = state1
        this.intsOrIntState = intState
        this.state2 = state2
        this.contextOrScope = scope
        this.recognizersOrIntState = intState1
        this.state3 = state3
        this.state4 = state4
        this.state5 = state5
        this.launcherOrState = state6
    }

    constructor(
        requester: FocusRequester,
        ints: IntArray,
        context: Context,
        recognizers: Array<SpeechRecognizer>,
        state: MutableState<*>,
        state1: MutableState<*>,
        state2: MutableState<*>,
        state3: MutableState<*>,
        state4: MutableState<*>,
        state5: MutableState<*>,
        launcher: ManagedActivityResultLauncher<*, *>
    ) {
        this.classId = 0
        this.requesterOrPlayer = requester
        this.intsOrIntState = ints
        this.contextOrScope = context
        this.recognizersOrIntState = recognizers
        this.state = state
        this.state1 = state1
        this.state2 = state2
        this.state3 = state3
        this.state4 = state4
        this.state5 = state5
        this.launcherOrState = launcher
    }

    override fun invoke(p1: Any?): Any? {
        when (classId) {
            0 -> {
                val requester = requesterOrPlayer as FocusRequester
                val ints = intsOrIntState as IntArray
                val context = contextOrScope as Context
                @Suppress("UNCHECKED_CAST")
                val recognizers = recognizersOrIntState as Array<SpeechRecognizer>
                val launcher = launcherOrState as ManagedActivityResultLauncher<*, *>
                val booleanValue = p1 as Boolean
                // runCatching absorbs any exception from the focus request, so voice search still
                // starts.
                runCatching { requester.requestFocus() }
                // The in-app path receives all six states, the int array and the recognizer array,
                // while the popup path uses only the launcher and context.
                if (booleanValue) {
                    OnDemandActivityKt.`OnDemandScreen$voiceInApp`(ints, context, recognizers, state, state1, state2, state3, state4, state5, launcher)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    (state5 as MutableState<Boolean>).value = true
                    OnDemandActivityKt.`OnDemandScreen$voicePopup`(launcher, context)
                }
                return Unit
            }
            1 -> {
                val player = requesterOrPlayer as ExoPlayer
                val intState = intsOrIntState as ParcelableSnapshotMutableIntState
                val scope = contextOrScope as CoroutineScope
                val intState1 = recognizersOrIntState as ParcelableSnapshotMutableIntState
                val state6 = launcherOrState as MutableState<*>
                // The effect scope is checked only by this cast and is otherwise unused, so an
                // argument of any other type throws ClassCastException.
                p1 as DisposableEffectScope
                // Listener mode 0 and dispose number 14 set this branch apart from the last one,
                // which uses mode 1 and number 16.
                val listener = IptvAurumActivityKtIptvScreenListener1(0, state, state1, state2, state3, state4, state5, state6, intState, intState1, player, scope)
                player.addListener(listener)
                // The returned value is the effect's result and carries the player, the number 14
                // and the listener that was just added.
                return MoreGamesKtOnLifecycleEventOnDispose1(player, 14, listener)
            }
            else -> {
                val player = requesterOrPlayer as ExoPlayer
                val intState = intsOrIntState as ParcelableSnapshotMutableIntState
                val scope = contextOrScope as CoroutineScope
                val intState1 = recognizersOrIntState as ParcelableSnapshotMutableIntState
                val state6 = launcherOrState as MutableState<*>
                p1 as DisposableEffectScope
                val listener = IptvAurumActivityKtIptvScreenListener1(1, state, state1, state2, state3, state4, state5, state6, intState, intState1, player, scope)
                player.addListener(listener)
                return MoreGamesKtOnLifecycleEventOnDispose1(player, 16, listener)
            }
        }
    }
}
