/*
 * Four no-argument actions share one class, and each public constructor fixes the classId and
 * reorders its arguments into f$0 to f$4. ClassId 0 resizes a tile after closing the edit menu, 1
 * stops an intro, 2 starts an intro animation once, and 3 applies a pending player seek. The two
 * MutableState slots f$3 and f$4 hold different states in each branch, so each constructor's
 * argument order must match what its branch reads.
 */
package au.melnerix.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobKt

class `DashboardKt$$ExternalSyntheticLambda68` private constructor(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?,
    @JvmField val `f$2`: Any?,
    @JvmField val `f$3`: MutableState<Any?>,
    @JvmField val `f$4`: MutableState<Any?>,
) : Function0<Any?> {

    /**
     * Maps to classId 3: player to f$0, positionState to f$1, offsetState to f$2, pendingSeek to
     * f$3 and playAfterSeek to f$4.
     */
    constructor(
        pendingSeek: MutableState<Any?>,
        playAfterSeek: MutableState<Any?>,
        player: ExoPlayer,
        positionState: MutableState<Any?>,
        offsetState: MutableState<Any?>,
        spareState: MutableState<Any?>,
        otherState: MutableState<Any?>,
    ) : this(3, player, positionState, offsetState, pendingSeek, playAfterSeek)

    /**
     * Maps to classId 1, with jobState in f$3, playingState in f$4, pendingState in f$1 and
     * shownState in f$2.
     */
    constructor(
        introState: OdIntroState,
        jobState: MutableState<Any?>,
        playingState: MutableState<Any?>,
        pendingState: MutableState<Any?>,
        shownState: MutableState<Any?>,
    ) : this(1, introState, pendingState, shownState, jobState, playingState)

    /**
     * Maps to classId 0; menuState and targetState become f$3 and f$4 and are passed to the menu
     * close before the resize is sent.
     */
    constructor(
        onEdit: Function1<HomeEdit, Unit>,
        tile: ExtraTile,
        span: TileSpan,
        menuState: MutableState<Any?>,
        targetState: MutableState<Any?>,
    ) : this(0, onEdit, tile, span, menuState, targetState)

    /**
     * Maps to classId 2, with scope in f$0, animatable in f$1, introState in f$2, runningState in
     * f$3 and doneState in f$4.
     */
    constructor(
        scope: CoroutineScope,
        runningState: MutableState<Any?>,
        animatable: Animatable<*, *>,
        introState: OdIntroState,
        doneState: MutableState<Any?>,
    ) : this(2, scope, animatable, introState, runningState, doneState)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (`$r8$classId`) {
            0 -> {
                val onEdit = `f$0` as Function1<HomeEdit, Unit>
                val tile = `f$1` as ExtraTile
                val span = `f$2` as TileSpan
                `DashboardScreen$closeEditMenu`(`f$3`, `f$4`)
                onEdit.invoke(HomeEdit.Resize(tile.id, span))
            }
            1 -> {
                val introState = `f$0` as OdIntroState
                val pendingState = `f$1` as MutableState<Any?>
                val shownState = `f$2` as MutableState<Any?>
                // The state must hold a Job or null; with null the cancel is skipped, and the
                // other resets still run.
                val job = `f$3`.value as Job?
                job?.cancel(null)
                `f$4`.value = false
                introState.setActive(false)
                pendingState.value = null
                shownState.value = false
            }
            2 -> {
                val scope = `f$0` as CoroutineScope
                val animatable = `f$1` as Animatable<*, *>
                val introState = `f$2` as OdIntroState
                val callback = `TvHiss$$ExternalSyntheticLambda0`(13)
                val tabs = OD_TABS
                val running = `f$3`
                // runningState must hold a non-null Boolean; it is set to true before the launch,
                // so a second call while it is still true launches nothing.
                if (!(running.value as Boolean)) {
                    running.value = true
                    JobKt.`launch$default`(scope, null, null,
                            `ConfigHttp$request$3`(animatable, introState, callback, `f$4`, running, null, 8), 3)
                }
            }
            else -> {
                val player = `f$0` as ExoPlayer
                val positionState = `f$1` as MutableState<Any?>
                val offsetState = `f$2` as MutableState<Any?>
                // With no pending seek the branch does nothing; playAfterSeek is read only after
                // this check and must then hold a Boolean.
                val value = `f$3`.value as Long?
                if (value != null) {
                    val longValue = value
                    val booleanValue = `f$4`.value as Boolean
                    (player as CalmPrefs).seekToCurrentItem(5, longValue)
                    `OnDemandPlayerScreen$lambda$39`(positionState, longValue)
                    // Example: a pending 120000 with playAfterSeek true seeks to 120000, stores it
                    // as the position, clears the pending value so a repeat call does nothing,
                    // sets the offset to 0 and resumes play.
                    `f$3`.value = null
                    offsetState.value = 0L
                    if (booleanValue) {
                        `OnDemandPlayerScreen$playerPlay`(player)
                    }
                }
            }
        }
        return Unit
    }
}
