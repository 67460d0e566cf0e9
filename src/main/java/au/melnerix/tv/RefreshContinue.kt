package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Reload the Continue row, unless a mutation was running or the generation
 * moved on while the list was being loaded.
 */
internal suspend fun refreshContinue(
    gate: OdMutationGate,
    gen: OdGen,
    context: Context,
    userId: String,
    continueEntries: MutableState<List<OdWatchEntry>>,
    lettingGo: MutableState<String?>,
) {
    // A refresh begun during a mutation is discarded, even if the gate frees before the scan ends.
    val gateWasPre = gate.busy
    val reqId = gen.value
    val result = MelnerixTvHelpers.recent(context, userId) { gate.busy || gen.value != reqId }
    // A mutation may have landed while we scanned.
    if (!gateWasPre && !gate.busy && gen.value == reqId) {
        // Bumping makes any write that captured the older generation drop its result.
        gen.bump()
        continueEntries.value = result
        lettingGo.value = null
    }
}
