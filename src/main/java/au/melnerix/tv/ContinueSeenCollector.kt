/*
 * Collects a stream of Long values and reloads the Continue list through refreshContinue only when
 * a value differs from the last one kept in seen, so repeated emissions do nothing.
 */
package au.melnerix.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class ContinueSeenCollector(
    private val seen: Ref.LongRef,
    private val scope: CoroutineScope,
    private val gate: OdMutationGate,
    private val continueGen: OdGen,
    private val context: Context,
    private val userId: String,
    private val continueEntries: MutableState<List<OdWatchEntry>>,
    private val lettingGo: MutableState<String?>,
) : FlowCollector<Long> {
  override suspend fun emit(value: Long) {
    // seen is a shared reference, so the last value outlives this collector.
    if (value != seen.element) {
      seen.element = value
      refreshContinue(
          gate,
          continueGen,
          context,
          userId,
          continueEntries,
          lettingGo,
      )
    }
  }
}
