/*
 * Receives the throwable a job ended with, or null, and may reset the busy flag of an
 * OdMutationGate.
 */
package au.melnerix.tv

import java.util.concurrent.CancellationException

class OnDemandActivityKtExternalSyntheticLambda31
/* synthetic */ constructor(
    val gate: OdMutationGate,
    private val classId: Int
) : Function1<Throwable?, Unit> {

    // a cancelled job releases the gate
    override fun invoke(p1: Throwable?) = when (classId) {
        // A null argument or any error that is not a cancellation leaves busy unchanged.
        // Subclasses of CancellationException also pass the is check.
        0 -> Unit.also { if (p1 is CancellationException) gate.busy = false }
        else -> Unit.also { if (p1 is CancellationException) gate.busy = false }
    }
}
