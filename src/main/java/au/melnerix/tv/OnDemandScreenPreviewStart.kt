/*
 * Wraps previewStart(previewStarts, t) as a raw suspend function that takes a scope and a
 * continuation. Each branch starts its block straight on the caller's continuation. It returns the
 * value at once, or COROUTINE_SUSPENDED when the result arrives later through $completion.
 */
package au.melnerix.tv

import android.content.SharedPreferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

internal class OnDemandScreenPreviewStart(
    private val t: OdPreviewTarget,
    private val previewStarts: SharedPreferences,
    private val classId: Int,
) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override operator fun invoke(coroutineScope: CoroutineScope, `$completion`: Continuation<Any?>): Any? {
        // Every classId other than 0, negative values included, takes the second branch.
        return when (classId) {
            // Waits for the preview start and completes with Unit
            0 -> suspend<Any?> {
                previewStart(previewStarts, t)
                Unit
            }.startCoroutineUninterceptedOrReturn(`$completion`)
            // Completes with the preview start's own result
            else -> suspend<Any?> {
                previewStart(previewStarts, t)
            }.startCoroutineUninterceptedOrReturn(`$completion`)
        }
    }
}
