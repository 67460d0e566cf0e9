package au.melnerix.tv

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.foundation.DefaultDebugIndication
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.MarqueeModifierNode
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNodeImpl
import androidx.compose.ui.platform.WeakCache
import androidx.compose.ui.text.font.AsyncFontListLoader
import androidx.media3.exoplayer.ExoPlayer
import androidx.profileinstaller.DeviceProfileWriter

import au.melnerix.tv.tv2.AvatarPickerState

import coil.compose.AsyncImagePainter
import coil.util.bringIntoView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.mapLatest

class TuneSuspendLambda(
    private val old: IptvStream,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Waits 16 ms, about one frame at 60 Hz, before releasing.
        delay(16)
        old.release()
    }
}

class IndicationCollectLambda(
    private val old: DefaultDebugIndication.DefaultDebugIndicationInstance,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Counters rather than flags, so overlapping interactions of one kind keep the flag set
        // until the last of them ends; Release and Cancel both close a Press.
        var pressCount = 0
        var hoverCount = 0
        var focusCount = 0
        old.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> pressCount++
                is PressInteraction.Release -> pressCount--
                is PressInteraction.Cancel -> pressCount--
                is HoverInteraction.Enter -> hoverCount++
                is HoverInteraction.Exit -> hoverCount--
                is FocusInteraction.Focus -> focusCount++
                is FocusInteraction.Unfocus -> focusCount--
            }
            old.isPressed = pressCount > 0
            old.isHovered = hoverCount > 0
            old.isFocused = focusCount > 0
            // Redraws after every interaction, including kinds the when above ignores.
            old.invalidateDraw()
        }
    }
}

class TuneSuspendLambda_1(
    private val old: FocusableNode,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        old.bringIntoView(null)
    }
}

class TuneSuspendLambda_2(
    private val old: MarqueeModifierNode,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // collectLatest cancels the running animation when the params change and restarts it with
        // the new ones.
        snapshotFlow { old.marqueeParams }.collectLatest { old.runAnimation(it) }
    }
}

class TuneSuspendLambda_3(
    private val old: DeviceProfileWriter,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        @Suppress("UNCHECKED_CAST")
        val actions = old.mCurProfile as Channel<suspend () -> Unit>
        // coroutineScope returns only after the channel is closed and every launched action has
        // finished; a failing action cancels the rest.
        coroutineScope {
            // Each action runs in its own child, so a slow one does not hold up reading the next.
            for (action in actions) launch { action() }
        }
    }
}

class TuneSuspendLambda_4(
    private val old: WeakCache<*>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        @Suppress("UNCHECKED_CAST")
        val state = old.referenceQueue as AnimationState<Float, AnimationVector1D>
        state.animateTo(
            targetValue = 0f,
            spring(stiffness = 400f, visibilityThreshold = 0.5f),
            sequentialAnimation = true,
        )
    }
}

class TuneSuspendLambda_5(
    private val old: SuspendingPointerInputModifierNodeImpl,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(old._pointerInputEventHandler) { old.invoke() }
    }
}

class TuneSuspendLambda_6(
    private val old: AsyncFontListLoader,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        old.load()
    }
}

class TuneSuspendLambda_7(
    private val old: BricksUi,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (old.phase == BricksPhase.PLAYING) old.run()
    }
}

class TuneSuspendLambda_8(
    private val old: FourUi,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Other phases do nothing.
        when (old.phase) {
            FourPhase.TV_MOVE -> old.tvMove()
            FourPhase.ENDING -> old.ending()
            else -> {}
        }
    }
}

class TuneSuspendLambda_9(
    private val old: GameEmulatorActivity,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(4000)
        old.showHint = false
    }
}

class TuneSuspendLambda_10(
    private val old: () -> Unit,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(600)
        old.invoke()
    }
}

class TuneSuspendLambda_11(
    private val old: IptvMvPicker,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(1500)
        // Reached only if the 1500 ms wait is not cancelled.
        old.commitNumber()
    }
}

class TuneSuspendLambda_12(
    private val old: OdIntroState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both flags are read once, at launch, and not checked again after the wait.
        if (old.active && old.clipDone) {
            // Deactivates after 60 000 ms, one minute; if the coroutine is cancelled first, active
            // is left unchanged.
            delay(60_000); old.active = false
        }
    }
}

class TuneSuspendLambda_13(
    private val old: LazyListState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Jumps straight to the first item at offset 0, with no animation.
        old.scrollToItem(0, 0)
    }
}

class TuneSuspendLambda_14(
    private val old: ExoPlayer,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(2_000)
        odResumeVideo(old)
    }
}

class TuneSuspendLambda_15(
    private val old: PatienceUi,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (old.phase == PatiencePhase.AUTO) old.autoFinish()
    }
}

class TuneSuspendLambda_16(
    private val old: String,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PM.send(
            old,
            if (old == "live")
                liveTitle
            else
                retroTitle,
            false,
            false,
        )
    }
}

class TuneSuspendLambda_17(
    private val old: RadarState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Once loading has completed, later runs skip it.
        if (old.done) return
        coroutineScope {
            // coroutineScope waits for every child loadShots starts in it before done is set.
            old.loadShots(this)
        }
        // If this coroutine is cancelled during loading, done stays false and the next run loads
        // again.
        old.done = true
        // A completed load with no shots is treated as a failure.
        if (old.shots.isEmpty()) old.failed = true
    }
}

class TuneSuspendLambda_18(
    private val old: AvatarPickerState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (old.isOpen) old.load()
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
class TuneSuspendLambda_19(
    private val old: AsyncImagePainter,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // mapLatest cancels an execute still in progress when the request changes, so an outdated
        // result never reaches updateState.
        snapshotFlow { old.request }
            .mapLatest { request -> old.execute(request) }
            .collect { state -> old.updateState(state) }
    }
}
