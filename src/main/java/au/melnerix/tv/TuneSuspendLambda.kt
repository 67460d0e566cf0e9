/*
 * Each class is a suspending function object that takes a CoroutineScope and acts on the one value
 * it captured, sometimes after a fixed delay. None of them uses the scope argument. The delayed
 * ones use the cancellable delay, so cancelling during the wait skips the action that follows.
 */
package au.melnerix.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.media3.exoplayer.ExoPlayer

import au.melnerix.tv.tv2.AvatarPickerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.coroutineScope

class TuneSuspendLambda(
    private val old: IptvStream,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A 16 ms pause comes before release, so cancelling within that window leaves the stream
        // unreleased.
        delay(16)
        old.release()
    }
}

class TuneSuspendLambda_7(
    private val old: BricksUi,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The call happens only in the PLAYING phase; any other phase does nothing.
        if (old.phase == BricksPhase.PLAYING) old.run()
    }
}

class TuneSuspendLambda_8(
    private val old: FourUi,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only TV_MOVE and ENDING lead to a call; every other phase is a no-op.
        when (old.phase) {
            FourPhase.TV_MOVE -> old.tvMove()
            FourPhase.ENDING -> old.ending()
            else -> {}
        }
    }
}

class TuneSuspendLambda_9(
    private val old: GameEmulatorActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(4000)
        old.showHint = false
    }
}

class TuneSuspendLambda_10(
    private val old: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(600)
        old.invoke()
    }
}

class TuneSuspendLambda_11(
    private val old: IptvMvPicker,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The number is committed only if 1500 ms pass without cancellation.
        delay(1500)
        old.commitNumber()
    }
}

class TuneSuspendLambda_12(
    private val old: OdIntroState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both flags are read once at the start; after the 60,000 ms wait, active is cleared
        // without checking them again.
        if (old.active && old.clipDone) {
            delay(60_000); old.active = false
        }
    }
}

class TuneSuspendLambda_13(
    private val old: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        old.scrollToItem(0, 0)
    }
}

class TuneSuspendLambda_14(
    private val old: ExoPlayer,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(2_000)
        odResumeVideo(old)
    }
}

class TuneSuspendLambda_15(
    private val old: PatienceUi,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (old.phase == PatiencePhase.AUTO) old.autoFinish()
    }
}

class TuneSuspendLambda_16(
    private val old: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // "live" selects liveTitle; any other string, including an empty one, selects retroTitle.
        send(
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
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The done flag makes a repeat run return at once.
        if (old.done) return
        // coroutineScope waits for every child that loadShots starts on it before the state is
        // marked done.
        coroutineScope {
            old.loadShots(this)
        }
        old.done = true
        // Finishing with no shots counts as failure.
        if (old.shots.isEmpty()) old.failed = true
    }
}

class TuneSuspendLambda_18(
    private val old: AvatarPickerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Loading runs only while the picker is open.
        if (old.isOpen) old.load()
    }
}
