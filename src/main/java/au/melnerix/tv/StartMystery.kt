package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import au.melnerix.tv.tv2.Tv2PlayerStore
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** The mystery pick: random posters from the pool cycle with a slowing pace, land on the
 *  target, and after a short pause its detail opens. The mystery state is also cleared
 *  when the work is cancelled. */
suspend fun startMystery(
    target: OdItem,
    context: Context,
    userId: String,
    memberName: String,
    mysteryMusic: OdMysteryMusic,
    pool: List<OdItem>,
    rnd: Random,
    mysteryState: MutableState<OdMystery?>,
    detailKind: Array<Any?>,
    detailColMemory: MutableMap<Int, Int>,
    scope: CoroutineScope,
    detailItem: MutableState<OdDetail?>,
    detailPos: MutableState<GridPos>,
    castOpen: MutableState<Boolean>,
    subtitlePanel: MutableState<Int?>,
    detailChromeHidden: MutableState<Boolean>,
    detailClipShowing: MutableState<Boolean>,
    selectedSeason: MutableState<Int>,
    resolveError: MutableState<String?>,
    detailLoading: MutableState<Boolean>,
) {
                        try {
                            // Posters reshuffle fast at first and slow down step by step,
                            // never showing the same one twice in a row or the target early.
                            var delayMs = 55L
                            var shown: OdItem? = null
                            // Fourteen steps starting at 55 ms, each delay times 1.16 and
                            // truncated: 55, 63, 73, 84 … 308, 357 ms, about 2.3 s of cycling in
                            // total. An empty pool makes random() throw.
                            repeat(14) {
                                var next = pool.random(rnd)
                                // The reroll only runs with more than two posters. With two or
                                // fewer, excluding both the last poster and the target could leave
                                // nothing to pick and never end, so repeats and an early target
                                // are allowed there.
                                if (pool.size > 2) while (next == shown || next == target) next = pool.random(rnd)
                                shown = next
                                mysteryState.value = OdMystery(next, false)
                                delay(delayMs)
                                delayMs = (delayMs * 1.16).toLong()
                            }
                            mysteryState.value = OdMystery(target, true)
                            // Tada, if the setting is on and the sound is loaded.
                            if (Tv2PlayerStore.load(context, userId).kidsMysteryMusic) {
                                // The sound is skipped if the player was released or the tada id
                                // has not finished loading.
                                if (!mysteryMusic.released && mysteryMusic.loaded.contains(mysteryMusic.tadaId)) {
                                    mysteryMusic.pool.play(mysteryMusic.tadaId, 0.45f, 0.45f, 2, 0, 1.0f)
                                }
                            }
                            delay(1000) // …and a beat on the target before it opens
                            // Cleared before openDetail so the mystery overlay is gone when the
                            // detail appears.
                            mysteryState.value = null
                            openDetail(detailKind, detailColMemory, scope, detailItem, detailPos, castOpen, subtitlePanel, detailChromeHidden, detailClipShowing, selectedSeason, resolveError, detailLoading, target, null)
                        } catch (e: CancellationException) {
                            // kotlinx CancellationException is this same class, so coroutine
                            // cancellation lands here. The state is cleared and the exception
                            // rethrown so cancellation still propagates.
                            mysteryState.value = null
                            throw e
                        }
}
